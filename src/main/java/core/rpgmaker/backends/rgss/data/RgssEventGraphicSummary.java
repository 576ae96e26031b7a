package core.rpgmaker.backends.rgss.data;

/** An RPG::Event::Page::Graphic. */
public record RgssEventGraphicSummary(int tileId, String characterName, int direction,
                                      int pattern, int opacity, int blendType) {
}
