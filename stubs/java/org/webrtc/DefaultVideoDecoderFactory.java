// Stand-in for org.webrtc.DefaultVideoDecoderFactory: frames cross the in-process link decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
