package core.rpgmaker.backends.rgss.data;

/** A Tone (or Color read the same way): red, green, blue and gray components. */
public record RgssColorToneSummary(int red, int green, int blue, int gray) {
}
