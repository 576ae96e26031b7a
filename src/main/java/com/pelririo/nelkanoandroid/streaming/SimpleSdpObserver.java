/*
 * Re-exposes the webrtc SimpleSdpObserver in this package, adding no behavior.
 */
package com.pelririo.nelkanoandroid.streaming;

public class SimpleSdpObserver extends com.pelririo.nelkano.webrtc.SimpleSdpObserver {
}
