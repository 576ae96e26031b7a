/*
 * Audio mixer whose only behaviour is returning a fixed identifier.
 */
package core.rpgmaker.backends.rgss.audio;

public final class RgssAudioMixer {
    public String id() { return "rgss-audio-pending"; }
}
