package com.pelririo.nelkano.webrtc;

public final class R {
    private R() {
    }
}
