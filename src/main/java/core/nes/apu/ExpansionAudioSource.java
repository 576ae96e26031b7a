package core.nes.apu;

/**
 * Sonido extra de un cartucho (Disk System, MMC5) que el APU mezcla con sus canales.
 */
public interface ExpansionAudioSource {
    /**
     * Advances the source by CPU cycles.
     */
    void clockExpansionAudio(int cpuCycles);

    /**
     * Current output, where 1.0 is as loud as all APU channels at full volume.
     */
    float expansionAudioOutput();
}
