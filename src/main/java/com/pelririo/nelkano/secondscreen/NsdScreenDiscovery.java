/*
 * Finds second-screen receivers on the local network with DNS-SD and keeps a live list of them.
 * start() takes a multicast lock and begins discovery, and each matching service is queued for
 * resolution with one resolve in flight at a time. Each resolved host and port becomes a
 * SecondScreenDevice keyed by service name, and lost services are removed. Every change hands the
 * listener a fresh copy of the values in insertion order. stop(), also reached through close(),
 * ends discovery, drops queued resolves, empties the list and releases the lock.
 */
package com.pelririo.nelkano.secondscreen;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NsdScreenDiscovery implements AutoCloseable {
    static final String SERVICE_TYPE = "_nelkano-screen._tcp.";

    interface Listener {
        void onDevicesChanged(List<SecondScreenDevice> devices);
        void onDiscoveryError(String message);
    }

    private final NsdManager nsdManager;
    private final WifiManager.MulticastLock multicastLock;
    private final Listener listener;
    /**
     * Keyed by service name, so a service that resolves again replaces its entry in place rather
     * than adding a second one; guarded by its own monitor.
     */
    private final Map<String, SecondScreenDevice> devices = new LinkedHashMap<>();
    /** Services waiting for the one resolve the platform allows at a time; guarded by itself. */
    private final ArrayDeque<NsdServiceInfo> pendingResolves = new ArrayDeque<>();
    /**
     * True while a resolveService call is outstanding; read and written only under the
     * pendingResolves lock.
     */
    private boolean resolving;
    /**
     * Non-null while discovery runs, and serves as the flag that makes a second start() return at
     * once.
     */
    private NsdManager.DiscoveryListener discoveryListener;

    NsdScreenDiscovery(Context context, Listener listener) {
        this.listener = listener;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is for receiving the multicast DNS-SD traffic; without a WifiManager, discovery
        // still starts but without the lock.
        multicastLock = wifi == null
                ? null
                : wifi.createMulticastLock("nelkano-second-screen-discovery");
        if (multicastLock != null) {
            // Not reference counted, so the single release in stop() frees it.
            multicastLock.setReferenceCounted(false);
        }
    }

    void start() {
        if (discoveryListener != null) {
            return;
        }
        if (nsdManager == null) {
            listener.onDiscoveryError("Este dispositivo no ofrece descubrimiento de red");
            return;
        }
        if (multicastLock != null && !multicastLock.isHeld()) {
            multicastLock.acquire();
        }
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) { }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Matching on the prefix without the trailing dot accepts the type whether or not
                // it is reported with one.
                if (serviceInfo == null || !serviceInfo.getServiceType().startsWith("_nelkano-screen._tcp")) {
                    return;
                }
                resolve(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                if (serviceInfo == null) {
                    return;
                }
                synchronized (devices) {
                    // Removal uses the service name, the same key resolve stores under, so a
                    // device that carries a TXT id is still found here.
                    devices.remove(serviceInfo.getServiceName());
                    publishLocked();
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) { }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                NsdScreenDiscovery.this.listener.onDiscoveryError("No se pudo iniciar la busqueda (" + errorCode + ")");
                stop();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
        };
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void resolve(NsdServiceInfo serviceInfo) {
        synchronized (pendingResolves) {
            // Only one resolve may be outstanding; later services wait in FIFO order until
            // resolveNext starts them.
            if (resolving) {
                pendingResolves.add(serviceInfo);
                return;
            }
            resolving = true;
        }
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failed resolve is not retried, but the queue still has to advance.
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // The next queued resolve is started before this result is checked, so the queue
                // keeps moving even when this service is rejected below.
                resolveNext();
                if (serviceInfo.getHost() == null || serviceInfo.getPort() <= 0) {
                    return;
                }
                // Receivers may advertise a stable id in their TXT record; fall back to the service name.
                String id = attribute(serviceInfo, "id");
                if (id.isEmpty()) {
                    id = serviceInfo.getServiceName();
                }
                SecondScreenDevice device = new SecondScreenDevice(
                        id,
                        serviceInfo.getServiceName(),
                        serviceInfo.getHost(),
                        serviceInfo.getPort());
                synchronized (devices) {
                    // publishLocked runs the listener callback while this monitor is held, on the
                    // resolve callback's thread.
                    devices.put(serviceInfo.getServiceName(), device);
                    publishLocked();
                }
            }
        });
    }

    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (pendingResolves) {
            // Clearing the flag and polling in one locked step lets the next service enter
            // resolve() as a fresh request, which is then made outside the lock.
            resolving = false;
            next = pendingResolves.poll();
        }
        if (next != null) {
            resolve(next);
        }
    }

    private static String attribute(NsdServiceInfo serviceInfo, String key) {
        byte[] value = serviceInfo.getAttributes().get(key);
        if (value == null) {
            return "";
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    private void publishLocked() {
        // Must be called holding the devices lock; the copy lets the listener keep the list while
        // the map goes on changing.
        listener.onDevicesChanged(new ArrayList<>(devices.values()));
    }

    void stop() {
        NsdManager.DiscoveryListener active = discoveryListener;
        discoveryListener = null;
        synchronized (pendingResolves) {
            pendingResolves.clear();
        }
        if (active != null) {
            try {
                // Runtime exceptions from stopping are ignored so the list is still cleared and
                // the lock released.
                nsdManager.stopServiceDiscovery(active);
            } catch (RuntimeException ignored) { }
        }
        synchronized (devices) {
            devices.clear();
            publishLocked();
        }
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @Override
    public void close() {
        stop();
    }
}
