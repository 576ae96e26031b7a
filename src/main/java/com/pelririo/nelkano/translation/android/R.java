package com.pelririo.nelkano.translation.android;

public final class R {
    private R() {
    }
}
