// Stand-in for org.webrtc.DefaultVideoEncoderFactory: the codecs this stand-in offers are fixed
// (VP8, H264); the factory only records the options it was built with.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
