/*
 * Initializes the native WebRTC library once per process under a static lock, then gives each
 * instance its own EGL context and a PeerConnectionFactory whose video encoders and decoders are
 * built on that context. close disposes the factory before releasing the EGL context they share.
 */
package com.pelririo.nelkano.webrtc;

import android.content.Context;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Owns one PeerConnectionFactory and its EGL context.
 *
 * <p>The native WebRTC library is initialized once per process.
 */
public final class WebRtcRuntime implements AutoCloseable {
    private static final Object INITIALIZATION_LOCK = new Object();
    /**
     * Guarded by INITIALIZATION_LOCK, so concurrent constructors initialize the library only once.
     */
    private static boolean initialized;

    private final PeerConnectionFactory factory;
    private final EglBase eglBase;

    public WebRtcRuntime(Context context) {
        this(context, null);
    }

    public WebRtcRuntime(Context context, AudioDeviceModule audioDeviceModule) {
        synchronized (INITIALIZATION_LOCK) {
            if (!initialized) {
                // The application context is used so initialization does not hold on to the
                // caller's Activity or Service.
                PeerConnectionFactory.InitializationOptions options =
                        PeerConnectionFactory.InitializationOptions
                                .builder(context.getApplicationContext())
                                .createInitializationOptions();
                PeerConnectionFactory.initialize(options);
                initialized = true;
            }
        }

        eglBase = EglBase.create();
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                        eglBase.getEglBaseContext(),
                        true,
                        true
                ))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(
                        eglBase.getEglBaseContext()
                ));
        // With null, the builder's own audio device setup applies.
        if (audioDeviceModule != null) builder.setAudioDeviceModule(audioDeviceModule);
        factory = builder.createPeerConnectionFactory();
    }

    public PeerConnectionFactory factory() {
        return factory;
    }

    public EglBase.Context eglContext() {
        return eglBase.getEglBaseContext();
    }

    @Override
    public void close() {
        // The factory goes first because its codec factories were created from this EGL context.
        factory.dispose();
        eglBase.release();
    }
}
