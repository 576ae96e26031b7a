// Stand-in for org.webrtc.RtpSender: the local track a peer connection sends, with its parameters.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private final java.util.List<String> streamIds;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, java.util.List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() {
        return track;
    }

    public java.util.List<String> getStreams() {
        return streamIds;
    }

    /**
     * This stub hands out the stored object itself, while WebRTC returns a fresh copy that must go
     * through setParameters.
     */
    public synchronized RtpParameters getParameters() {
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null) return false;
        this.parameters = parameters;
        return true;
    }
}
