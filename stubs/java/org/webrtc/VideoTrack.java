// Stand-in for org.webrtc.VideoTrack: hands every frame of its source to its sinks and, while a
// peer connection carrying it is connected, to the remote side's track.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    final List<VideoTrack> remoteTracks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        if (sink != null) sinks.add(sink);
    }

    void deliver(VideoFrame frame) {
        if (disposed || !enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
        for (VideoTrack remote : remoteTracks) remote.deliver(frame);
    }
}
