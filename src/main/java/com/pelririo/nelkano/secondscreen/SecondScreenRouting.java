package com.pelririo.nelkano.secondscreen;

import com.pelririo.nelkano.module.api.EmulationScreen;

/** Which screen stays on this device while the other is sent away. */
final class SecondScreenRouting {
    private SecondScreenRouting() {}

    /** The local display keeps the screen that is not sent: TOP for BOTTOM and BOTTOM for TOP. */
    static EmulationScreen localForRemote(EmulationScreen remote) {
        return remote == EmulationScreen.BOTTOM ? EmulationScreen.TOP : EmulationScreen.BOTTOM;
    }

    /** Only the bottom (touch) screen takes touches on the receiver. */
    static boolean remoteAcceptsTouch(EmulationScreen remote) {
        return remote == EmulationScreen.BOTTOM;
    }
}
