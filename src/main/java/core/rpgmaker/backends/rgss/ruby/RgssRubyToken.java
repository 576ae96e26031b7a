package core.rpgmaker.backends.rgss.ruby;

/** One token of the Ruby lexer, with its 1-based line and column. */
public record RgssRubyToken(RgssRubyTokenType type, String text, int line, int column) {
}
