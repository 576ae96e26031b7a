package core.rpgmaker.backends.rgss.data;

/** An RPG::MapInfo. */
public record RgssMapInfoSummary(String name, int parentId, int order, boolean expanded,
                                 int scrollX, int scrollY) {
}
