package com.pelririo.nelkano.translation.api;

public final class R {
    private R() {}
}
