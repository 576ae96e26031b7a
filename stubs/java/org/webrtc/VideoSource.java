// Stand-in for org.webrtc.VideoSource: takes captured frames, counts them and hands them to the
// tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final AtomicLong capturedFrames = new AtomicLong();
    private volatile boolean capturing;
    private volatile boolean disposed;
    private volatile int targetWidth;
    private volatile int targetHeight;
    private volatile int targetFps;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed || frame == null) return;
            capturedFrames.incrementAndGet();
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * This stub only records the target and passes frames on unscaled and undropped, while WebRTC
     * adapts frames to it.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        targetWidth = width;
        targetHeight = height;
        targetFps = fps;
    }

    /** Frames this source has taken from its capturer. */
    public long capturedFrames() {
        return capturedFrames.get();
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
