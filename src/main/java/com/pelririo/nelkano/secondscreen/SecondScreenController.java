/*
 * Ties one receiver connection to the running emulation session and to the host's display routing,
 * touch and presentation services. connect() opens a sender connection. Once it authenticates, the
 * host is told to show the other screen locally in fullscreen, and frames of the chosen remote
 * screen are taken from the frame hub into a sender created on the first matching frame. Touch
 * messages coming back over the data channel reach the host only while the remote shows the bottom
 * screen. Connection objects are guarded by the controller's monitor, while session, host, state
 * and remote screen are volatile and read without it.
 */
package com.pelririo.nelkano.secondscreen;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelririo.nelkano.module.api.EmulationFrameHub;
import com.pelririo.nelkano.module.api.EmulationScreen;
import com.pelririo.nelkano.module.api.EmulationSession;
import com.pelririo.nelkano.module.api.EmulationSystem;
import com.pelririo.nelkano.module.api.ModuleHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class SecondScreenController implements AutoCloseable {
    interface Listener {
        void onSecondScreenStateChanged(SecondScreenState state, String message);
    }

    static final String ROUTE_OWNER = "nelkano-second-screen";

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PairingStore pairingStore;
    private final Runnable uiInvalidator;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final EmulationFrameHub.Subscription frameSubscription;
    private volatile ModuleHost host;
    private volatile EmulationSession session = EmulationSession.NONE;
    private volatile SecondScreenState state = SecondScreenState.DISCONNECTED;
    private volatile String statusMessage = "Sin conectar";
    private volatile EmulationScreen remoteScreen = EmulationScreen.TOP;
    /**
     * These fields, together with authenticated, closing and the sender size, are guarded by the
     * controller's monitor.
     */
    private LocalSenderConnection connection;
    private LocalWebRtcSender rtcSender;
    private LocalSignalChannel signaling;
    private boolean authenticated;
    private boolean closing;
    private int senderWidth;
    private int senderHeight;

    SecondScreenController(Application application, EmulationFrameHub frameHub, Runnable uiInvalidator) {
        this.application = application;
        pairingStore = new PairingStore(application);
        this.uiInvalidator = uiInvalidator;
        // The hub asks acceptsFrame before handing a frame to onFrame; the subscription is closed
        // in close().
        frameSubscription = frameHub.subscribe(this::acceptsFrame, this::onFrame);
    }

    void attachHost(ModuleHost nextHost) {
        host = nextHost;
        // Applies or clears the route at once, in case a connection is already authenticated.
        applyRouteIfPossible();
    }

    void detachHost() {
        ModuleHost previous = host;
        host = null;
        if (previous != null) {
            // Touch is released for the current system, then the route and fullscreen request are
            // dropped, all before the host reference is lost.
            previous.remoteTouch().releaseTouch(session.system);
            previous.displayRouting().clearRoute(ROUTE_OWNER);
            previous.presentation().clearFullscreen(ROUTE_OWNER);
        }
    }

    void updateSession(EmulationSession nextSession) {
        EmulationSession previous = session;
        // A null session is stored as NONE so the fields can be read without null checks.
        session = nextSession == null ? EmulationSession.NONE : nextSession;
        // When the session ends, the receiver is sent an idle signal before the sender is closed.
        if (previous.active && !session.active) {
            sendIdle();
            closeRtcSender();
        }
        // On a system change, touch is released on the old system and the sender is closed; the
        // next accepted frame creates a new sender.
        if (previous.system != session.system) {
            releaseRemoteTouch(previous.system);
            closeRtcSender();
        }
        applyRouteIfPossible();
    }

    synchronized void connect(SecondScreenDevice device) {
        // Tears down any earlier connection without publishing a DISCONNECTED state.
        disconnectInternal(false);
        closing = false;
        connection = new LocalSenderConnection(
                pairingStore,
                device,
                new LocalSenderConnection.Listener() {
                    @Override
                    public void onAuthenticated(LocalSignalChannel channel) {
                        synchronized (SecondScreenController.this) {
                            // Set under the lock before applyRouteIfPossible, which checks
                            // authenticated to decide whether to route.
                            authenticated = true;
                            signaling = channel;
                        }
                        // Stored only after authentication, so a pairing that fails never becomes
                        // the last receiver.
                        pairingStore.rememberLastReceiver(device.id);
                        applyRouteIfPossible();
                        uiInvalidator.run();
                    }

                    @Override
                    public void onSignal(LocalSignal signal) {
                        LocalWebRtcSender sender;
                        synchronized (SecondScreenController.this) {
                            // Signals that arrive before any sender exists are dropped.
                            sender = rtcSender;
                        }
                        if (sender != null) {
                            sender.handleSignal(signal);
                        }
                    }

                    @Override
                    public void onState(SecondScreenState next, String message) {
                        updateState(next, message);
                    }

                    @Override
                    public void onClosed() {
                        // Closes triggered by our own teardown must not recurse into disconnect().
                        synchronized (SecondScreenController.this) {
                            if (closing) {
                                return;
                            }
                        }
                        disconnect();
                    }
                });
        // Runs while the monitor is held, so listener callbacks that lock it from another thread
        // wait until connect() returns.
        connection.connect();
    }

    synchronized void disconnect() {
        disconnectInternal(true);
    }

    private void disconnectInternal(boolean notify) {
        // Raised for the whole teardown so connection.close() below returns early in onClosed;
        // lowered again at the end.
        closing = true;
        releaseRemoteTouch(session.system);
        ModuleHost activeHost = host;
        if (activeHost != null) {
            activeHost.displayRouting().clearRoute(ROUTE_OWNER);
            activeHost.presentation().clearFullscreen(ROUTE_OWNER);
        }
        closeRtcSender();
        LocalSenderConnection localConnection = connection;
        if (localConnection != null) {
            localConnection.close();
        }
        connection = null;
        signaling = null;
        authenticated = false;
        // Resets to TOP so the next connection starts on the default screen.
        remoteScreen = EmulationScreen.TOP;
        if (notify) {
            updateState(SecondScreenState.DISCONNECTED, "Sin conectar");
        }
        closing = false;
        uiInvalidator.run();
    }

    synchronized void swapScreens() {
        // Swapping needs an authenticated link and a dual-screen system; otherwise the call is
        // ignored.
        if (!authenticated || !session.system.hasDualScreens()) {
            return;
        }
        releaseRemoteTouch(session.system);
        // Toggles between TOP and BOTTOM; the sender is closed so the next frame of the other
        // screen builds a new one at that screen's size.
        remoteScreen = remoteScreen == EmulationScreen.TOP ? EmulationScreen.BOTTOM : EmulationScreen.TOP;
        closeRtcSender();
        applyRouteIfPossible();
        uiInvalidator.run();
    }

    SecondScreenState state() {
        return state;
    }

    String statusMessage() {
        return statusMessage;
    }

    boolean isConnected() {
        return authenticated && state == SecondScreenState.CONNECTED;
    }

    EmulationScreen remoteScreen() {
        return remoteScreen;
    }

    PairingStore pairingStore() {
        return pairingStore;
    }

    void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private boolean acceptsFrame(EmulationSystem system, EmulationScreen screen) {
        return authenticated
                && session.active
                && session.system == system
                && system.hasDualScreens()
                && remoteScreen == screen;
    }

    private void onFrame(EmulationFrameHub.ArgbFrame frame) {
        // Checked again because the link, session or remote screen may have changed since the
        // hub's filter call.
        if (!acceptsFrame(frame.system, frame.screen)) {
            return;
        }
        LocalWebRtcSender sender;
        synchronized (this) {
            // The sender is ensured and read under the lock, but the frame is submitted outside it
            // so submission does not hold the controller's monitor.
            ensureSenderLocked(frame.width, frame.height);
            sender = rtcSender;
        }
        if (sender != null) {
            sender.submitFrame(frame.pixels, frame.width, frame.height, frame.timestampNs);
        }
    }

    // Recreates the sender whenever the frame size changes.
    private void ensureSenderLocked(int width, int height) {
        // A frame of the same size reuses the sender; a 256x192 frame after 400x240 frames closes
        // the old sender and creates one at 256x192.
        if (rtcSender != null && senderWidth == width && senderHeight == height) {
            return;
        }
        closeRtcSender();
        // Without an authenticated signaling channel the sender stays null and the frame is
        // dropped.
        if (!authenticated || signaling == null) {
            return;
        }
        senderWidth = width;
        senderHeight = height;
        rtcSender = new LocalWebRtcSender(
                application,
                signaling,
                width,
                height,
                new LocalWebRtcSender.Listener() {
                    @Override
                    public void onDataReady() {
                        // The route description is sent on both data-ready and connected;
                        // sendRoute does nothing once the sender is gone.
                        sendRoute();
                    }

                    @Override
                    public void onConnected() {
                        sendRoute();
                    }

                    @Override
                    public void onDisconnected() { }

                    @Override
                    public void onData(String text) {
                        handleRemoteData(text);
                    }
                });
    }

    private void sendRoute() {
        LocalWebRtcSender sender;
        synchronized (this) {
            sender = rtcSender;
        }
        if (sender == null) {
            return;
        }
        // Tells the receiver the system and screen it shows, the sender's frame size and whether
        // it may send touch; any JSON or send failure is dropped.
        JSONObject message = new JSONObject();
        try {
            message.put("type", "route");
            message.put("system", session.system.name());
            message.put("screen", remoteScreen.name());
            message.put("width", senderWidth);
            message.put("height", senderHeight);
            message.put("touch", SecondScreenRouting.remoteAcceptsTouch(remoteScreen));
            sender.sendData(message.toString());
        } catch (Exception ignored) { }
    }

    private void handleRemoteData(String text) {
        try {
            JSONObject message = new JSONObject(text);
            // Touch is accepted only while the remote shows the bottom screen; other message types
            // are ignored.
            if (!"touch".equals(message.optString("type")) || remoteScreen != EmulationScreen.BOTTOM) {
                return;
            }
            boolean pressed = message.optBoolean("pressed", false);
            ModuleHost activeHost = host;
            if (activeHost == null) {
                return;
            }
            if (pressed) {
                // Missing coordinates default to 0; the values go to the host as received.
                activeHost.remoteTouch().sendTouch(
                        session.system,
                        message.optInt("x", 0),
                        message.optInt("y", 0),
                        true);
            } else {
                activeHost.remoteTouch().releaseTouch(session.system);
            }
        } catch (Exception ignored) { }
    }

    private void applyRouteIfPossible() {
        ModuleHost activeHost = host;
        if (activeHost == null) {
            return;
        }
        // Routing needs an authenticated link and an active dual-screen session; in any other case
        // the route and fullscreen request are cleared, so the method can run after every change.
        if (authenticated && session.active && session.system.hasDualScreens()) {
            // The local display shows the screen SecondScreenRouting.localForRemote maps from the
            // remote one.
            EmulationScreen local = SecondScreenRouting.localForRemote(remoteScreen);
            activeHost.displayRouting().routeLocalScreen(ROUTE_OWNER, session.system, local);
            activeHost.presentation().requestFullscreen(ROUTE_OWNER);
        } else {
            activeHost.displayRouting().clearRoute(ROUTE_OWNER);
            activeHost.presentation().clearFullscreen(ROUTE_OWNER);
        }
    }

    private void releaseRemoteTouch(EmulationSystem releasedSystem) {
        ModuleHost activeHost = host;
        // A null system or a single-screen system skips the release.
        if (activeHost != null && releasedSystem != null && releasedSystem.hasDualScreens()) {
            activeHost.remoteTouch().releaseTouch(releasedSystem);
        }
    }

    private synchronized void sendIdle() {
        if (authenticated && signaling != null) {
            // Sent on the signaling channel rather than the data channel, so it needs no sender.
            signaling.send(new LocalSignal("idle"));
        }
    }

    private synchronized void closeRtcSender() {
        if (rtcSender != null) {
            rtcSender.close();
        }
        rtcSender = null;
        senderWidth = 0;
        senderHeight = 0;
    }

    private void updateState(SecondScreenState nextState, String message) {
        state = nextState;
        statusMessage = message == null ? "" : message;
        // Listeners run on the main thread and read the fields when the task runs, so quick
        // successive updates may each report the latest state.
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onSecondScreenStateChanged(state, statusMessage);
            }
            uiInvalidator.run();
        });
    }

    @Override
    public void close() {
        // Tears down without a DISCONNECTED notice, then stops frame delivery and drops all
        // listeners.
        disconnectInternal(false);
        frameSubscription.close();
        listeners.clear();
    }
}
