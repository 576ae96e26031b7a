// Stand-in for org.webrtc.audio.JavaAudioDeviceModule. There is no microphone here: while a peer
// connection built with this module sends an audio track and is connected, a capture thread hands
// a 10 ms PCM16 buffer of silence (this host has no microphone to record) to the
// AudioBufferCallback every 10 ms, the way WebRTC's recorder does, and
// passes what the callback leaves in it to the track.
package org.webrtc.audio;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
                      int bytesRead, long captureTimeNs);
    }

    public static class Builder {
        private int inputSampleRate = 48000;
        private int outputSampleRate = 48000;
        private boolean stereoInput;
        private boolean stereoOutput;
        private AudioBufferCallback audioBufferCallback;

        Builder(Context context) {
        }

        public Builder setInputSampleRate(int rate) { inputSampleRate = rate; return this; }
        /**
         * This stub stores the output rate and stereo output but never hands them to the module,
         * while WebRTC's builder uses them for playback.
         */
        public Builder setOutputSampleRate(int rate) { outputSampleRate = rate; return this; }
        public Builder setUseStereoInput(boolean stereo) { stereoInput = stereo; return this; }
        public Builder setUseStereoOutput(boolean stereo) { stereoOutput = stereo; return this; }
        /**
         * This stub ignores both hardware effect flags, while WebRTC's builder turns on the
         * platform echo canceler and noise suppressor when they are asked for.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setAudioBufferCallback(AudioBufferCallback callback) { audioBufferCallback = callback; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(inputSampleRate, stereoInput ? 2 : 1, audioBufferCallback);
        }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** android.media.AudioFormat.ENCODING_PCM_16BIT */
    private static final int ENCODING_PCM_16BIT = 2;

    private final int sampleRate;
    private final int channels;
    private final AudioBufferCallback callback;
    private volatile boolean recordEnabled = true;
    private volatile boolean released;
    private Thread captureThread;

    private JavaAudioDeviceModule(int sampleRate, int channels, AudioBufferCallback callback) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.callback = callback;
    }

    public void setAudioRecordEnabled(boolean enabled) {
        recordEnabled = enabled;
    }

    /** Called by the stand-in's PeerConnection when a connection sending audio connects. */
    public synchronized void startCapture(Consumer<ByteBuffer> sink) {
        if (released || captureThread != null) return;
        captureThread = new Thread(() -> {
            int bytes = sampleRate / 100 * channels * 2;
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted() && !released) {
                buffer.clear();
                for (int i = 0; i < bytes; i++) buffer.put(i, (byte) 0);
                long captureTimeNs = System.nanoTime();
                if (callback != null) {
                    callback.onBuffer(buffer, ENCODING_PCM_16BIT, channels, sampleRate, bytes, captureTimeNs);
                }
                buffer.position(0).limit(bytes);
                sink.accept(buffer.asReadOnlyBuffer());
                next += 10_000_000L;
                long sleepNs = next - System.nanoTime();
                if (sleepNs > 0) {
                    try {
                        Thread.sleep(sleepNs / 1_000_000L, (int) (sleepNs % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "webrtc-stand-in-audio-record");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    public synchronized void stopCapture() {
        if (captureThread != null) captureThread.interrupt();
        captureThread = null;
    }

    public int sampleRate() {
        return sampleRate;
    }

    public int channels() {
        return channels;
    }

    @Override
    public void release() {
        released = true;
        stopCapture();
    }
}
