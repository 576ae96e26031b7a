package core.rpgmaker.backends.rgss.data;

/** An RPG::AudioFile: file name (without extension), volume and pitch in percent. */
public record RgssAudioFileSummary(String name, int volume, int pitch) {
    public RgssAudioFileSummary {
        name = name == null ? "" : name;
    }

    /** A blank name means "no sound", as RPG Maker leaves it for unset audio. */
    public boolean isEmpty() {
        return name.isBlank();
    }
}
