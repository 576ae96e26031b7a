package com.pelririo.nelkano.secondscreen;

/** Connection state of the sender towards one receiver. */
enum SecondScreenState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
    BUSY,
    INCOMPATIBLE
}
