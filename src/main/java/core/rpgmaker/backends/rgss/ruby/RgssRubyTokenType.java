/*
 * Token categories a Ruby script tokenizer assigns, closed by an end-of-input marker.
 */
package core.rpgmaker.backends.rgss.ruby;

public enum RgssRubyTokenType {
    IDENTIFIER,
    CONSTANT,
    KEYWORD,
    NUMBER,
    STRING,
    SYMBOL,
    OPERATOR,
    NEWLINE,
    EOF
}
