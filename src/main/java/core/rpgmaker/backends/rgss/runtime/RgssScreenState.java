/*
 * Holds screen-wide effect state as an immutable value: tone, flash colour, fade alpha, shake
 * power and weather type. Each with method returns a new instance that differs in one field and
 * goes back through the constructor, so the same null replacement and clamping apply to every
 * change. DEFAULT is the all-zero starting point.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssColorToneSummary;

public final class RgssScreenState {
    public static final RgssScreenState DEFAULT =
            new RgssScreenState(new RgssColorToneSummary(0, 0, 0, 0), new RgssColorToneSummary(0, 0, 0, 0), 0, 0, 0);

    private final RgssColorToneSummary tone;
    private final RgssColorToneSummary flashColor;
    private final int fadeAlpha;
    private final int shakePower;
    private final int weatherType;

    public RgssScreenState(RgssColorToneSummary tone,
                           RgssColorToneSummary flashColor,
                           int fadeAlpha,
                           int shakePower,
                           int weatherType) {
        // A null tone or flash becomes an all-zero summary, so the accessors never return null.
        this.tone = tone == null ? new RgssColorToneSummary(0, 0, 0, 0) : tone;
        this.flashColor = flashColor == null ? new RgssColorToneSummary(0, 0, 0, 0) : flashColor;
        // Fade alpha is clamped to 0..255, so 300 becomes 255 and -10 becomes 0; shake power and
        // weather type are only floored at 0.
        this.fadeAlpha = clamp(fadeAlpha, 0, 255);
        this.shakePower = Math.max(0, shakePower);
        this.weatherType = Math.max(0, weatherType);
    }

    public RgssColorToneSummary tone() {
        return tone;
    }

    public RgssColorToneSummary flashColor() {
        return flashColor;
    }

    public int fadeAlpha() {
        return fadeAlpha;
    }

    public int shakePower() {
        return shakePower;
    }

    public int weatherType() {
        return weatherType;
    }

    public RgssScreenState withTone(RgssColorToneSummary nextTone) {
        return new RgssScreenState(nextTone, flashColor, fadeAlpha, shakePower, weatherType);
    }

    public RgssScreenState withFlash(RgssColorToneSummary nextFlash) {
        return new RgssScreenState(tone, nextFlash, fadeAlpha, shakePower, weatherType);
    }

    /**
     * The new value is clamped like any other, so withFadeAlpha(400) yields fadeAlpha 255.
     */
    public RgssScreenState withFadeAlpha(int nextFadeAlpha) {
        return new RgssScreenState(tone, flashColor, nextFadeAlpha, shakePower, weatherType);
    }

    public RgssScreenState withShakePower(int nextShakePower) {
        return new RgssScreenState(tone, flashColor, fadeAlpha, nextShakePower, weatherType);
    }

    public RgssScreenState withWeatherType(int nextWeatherType) {
        return new RgssScreenState(tone, flashColor, fadeAlpha, shakePower, nextWeatherType);
    }

    /**
     * Applies the upper bound first and then the lower one, so the result equals min whenever min
     * is greater than max; here it is only called with 0 and 255.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
