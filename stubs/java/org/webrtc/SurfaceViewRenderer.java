// Stand-in for org.webrtc.SurfaceViewRenderer: a SurfaceView that takes a video track's frames.
// There is no EGL surface on this JVM, so frames are not drawn through the GlDrawer; the renderer
// counts them, keeps the last frame size and fires the RendererEvents callbacks.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicLong;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final AtomicLong renderedFrames = new AtomicLong();
    private volatile RendererCommon.RendererEvents events;
    private volatile RendererCommon.GlDrawer drawer;
    private volatile boolean initialized;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.events = rendererEvents;
        this.drawer = drawer;
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized || frame == null) return;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        boolean first = renderedFrames.getAndIncrement() == 0;
        boolean resized = width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation;
        frameWidth = width;
        frameHeight = height;
        frameRotation = frame.getRotation();
        RendererCommon.RendererEvents current = events;
        if (current != null) {
            if (first) current.onFirstFrameRendered();
            if (resized) current.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
    }

    /** Frames this renderer has taken since init. */
    public long renderedFrames() {
        return renderedFrames.get();
    }

    public void release() {
        initialized = false;
        RendererCommon.GlDrawer current = drawer;
        drawer = null;
        if (current != null) current.release();
    }
}
