package core.rpgmaker.backends.rgss.marshal;

/** An object written by its class's _dump (RGSS Table, Color, Tone): class name and raw bytes. */
public record RubyUserData(String className, byte[] data) {
}
