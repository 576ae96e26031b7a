package com.pelririo.nelkano.secondscreen;

import java.net.InetAddress;

/** A receiver found on the LAN: its advertised id, service name and socket address. */
final class SecondScreenDevice {
    final String id;
    final String name;
    final InetAddress address;
    final int port;

    SecondScreenDevice(String id, String name, InetAddress address, int port) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.address = address;
        this.port = port;
    }
}
