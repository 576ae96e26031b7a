/*
 * Gives every SdpObserver callback an empty body, so a failed create or set is silently ignored
 * unless a subclass overrides onCreateFailure or onSetFailure.
 */
package com.pelririo.nelkano.webrtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** No-op SdpObserver; subclasses override only the callbacks they need. */
public class SimpleSdpObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
