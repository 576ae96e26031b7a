// Stand-in for org.webrtc.AudioTrack: hands PCM to its sinks and, while a peer connection
// carrying it is connected, to the remote side's track.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();
    final List<AudioTrack> remoteTracks = new CopyOnWriteArrayList<>();

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }

    public void setVolume(double volume) {
    }

    public void addSink(AudioTrackSink sink) {
        if (sink != null) sinks.add(sink);
    }

    void deliver(ByteBuffer pcm, int sampleRate, int channels) {
        if (disposed || !enabled()) return;
        int frames = pcm.remaining() / (2 * Math.max(1, channels));
        for (AudioTrackSink sink : sinks) {
            sink.onData(pcm.duplicate(), 16, sampleRate, channels, frames, System.currentTimeMillis());
        }
        for (AudioTrack remote : remoteTracks) remote.deliver(pcm, sampleRate, channels);
    }
}
