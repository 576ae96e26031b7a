/*
 * Tree node for parsed Ruby with a type, source text, line and children; count walks the whole
 * subtree below it.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Nodo de AST Ruby con lista de hijos inmutable. */
public final class RgssRubyAstNode {
    private final RgssRubyNodeType type;
    private final String text;
    private final int line;
    private final List<RgssRubyAstNode> children;

    public RgssRubyAstNode(RgssRubyNodeType type, String text, int line, List<RgssRubyAstNode> children) {
        this.type = type;
        this.text = text;
        this.line = line;
        // Copying the list before wrapping it means later changes to the caller's list don't show
        // in the node; a null list means no children.
        this.children = children == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(children));
    }

    public static RgssRubyAstNode leaf(RgssRubyNodeType type, String text, int line) {
        return new RgssRubyAstNode(type, text, line, Collections.emptyList());
    }

    public RgssRubyNodeType type() { return type; }
    public String text() { return text; }
    public int line() { return line; }
    public List<RgssRubyAstNode> children() { return children; }

    /**
     * Counts matches in this node and all its descendants, depth first. For a matching root with
     * two children, one of which matches, the result is 2.
     */
    public int count(RgssRubyNodeType wanted) {
        int total = type == wanted ? 1 : 0;
        for (RgssRubyAstNode child : children) total += child.count(wanted);
        return total;
    }
}
