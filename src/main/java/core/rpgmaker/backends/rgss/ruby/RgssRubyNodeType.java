/*
 * Node kinds tagging each parsed block, statement or unrecognised line.
 */
package core.rpgmaker.backends.rgss.ruby;

public enum RgssRubyNodeType {
    METHOD_BODY,
    CALL,
    ASSIGNMENT,
    RETURN,
    IF,
    CONTROL_FLOW,
    LITERAL,
    UNKNOWN
}
