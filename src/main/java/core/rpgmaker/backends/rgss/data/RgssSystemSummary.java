package core.rpgmaker.backends.rgss.data;

/** What the launcher reads of a project's System data: its title (empty when unknown). */
public record RgssSystemSummary(String gameTitle) {
}
