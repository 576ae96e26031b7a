/*
 * Turns the flat token list of one method body into a tree of nodes by recursive descent over
 * logical lines. A block loop looks at each line's first token and hands control to a construct
 * parser for if, begin, loops, case or do blocks. Each construct parser calls the block loop again
 * for its inner bodies, passing the keywords that may end them, and then steps past the closing
 * end line. Lines that open no construct are classified as single statements. Every parser returns
 * the nodes it built along with the index of the first token it did not consume, and callers
 * advance by that index.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses Ruby method bodies into a small structural RGSS AST.
 *
 * <p>The parser understands line statements, {@code if}/{@code unless}/{@code else}/{@code elsif},
 * {@code begin}/{@code rescue}/{@code ensure}/{@code end}, loops, {@code do} blocks and {@code case}/{@code when}.
 * It does not evaluate expressions or model Ruby precedence.</p>
 */
public final class RgssRubyMethodParser {
    /**
     * Parses the range [start, end) with no stop keywords, so parsing only halts at the range
     * bound. The top-level nodes are wrapped in one METHOD_BODY node with empty text, tagged with
     * the given line.
     */
    public RgssRubyAstNode parseBody(List<RgssRubyToken> tokens, int start, int end, int line) {
        ParseResult result = parseBlock(tokens, start, end, Collections.emptyList());
        return new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "", line, result.nodes);
    }

    /**
     * Core loop over logical lines. A line whose first token is a keyword in stopKeywords ends the
     * block without being consumed: the result points at that token and names it, so the caller
     * can pick the next clause. Otherwise the checks run in a fixed order, and only lines matched
     * by no construct reach addStatement. Running out of tokens returns an empty stop keyword.
     */
    private ParseResult parseBlock(List<RgssRubyToken> tokens, int start, int end, List<String> stopKeywords) {
        List<RgssRubyAstNode> nodes = new ArrayList<RgssRubyAstNode>();
        int index = start;
        while (index < end) {
            // Blank lines are skipped so that the first token is real content and a stop keyword
            // is seen even after empty lines.
            while (index < end && tokens.get(index).type() == RgssRubyTokenType.NEWLINE) {
                index++;
            }
            if (index >= end) {
                break;
            }
            // lineEnd is the NEWLINE or EOF index closing this logical line, or end. It serves as
            // the exclusive bound of the header, and lineEnd + 1 is where the next line starts.
            int lineEnd = lineEnd(tokens, index, end);
            RgssRubyToken first = tokens.get(index);
            // Only keywords in stopKeywords stop the block. With the empty list from parseBody, a
            // stray end reaches addStatement and is dropped there.
            if (first.type() == RgssRubyTokenType.KEYWORD && stopKeywords.contains(first.text())) {
                return new ParseResult(nodes, index, first.text());
            }
            // lineHasToken matches by text anywhere in the logical line, so return list.map do |x|
            // lands here before the other checks.
            if (first.type() == RgssRubyTokenType.KEYWORD
                    && "return".equals(first.text())
                    && lineHasToken(tokens, index, lineEnd, "do")) {
                ParseResult result = parseReturnBlockCall(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            if (first.type() == RgssRubyTokenType.KEYWORD && ("if".equals(first.text()) || "unless".equals(first.text()))) {
                ParseResult result = parseIf(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            if (first.type() == RgssRubyTokenType.KEYWORD && "begin".equals(first.text())) {
                ParseResult result = parseBegin(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            if (first.type() == RgssRubyTokenType.KEYWORD && ("while".equals(first.text()) || "until".equals(first.text()))) {
                ParseResult result = parseLoop(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            if (first.type() == RgssRubyTokenType.KEYWORD && "for".equals(first.text())) {
                ParseResult result = parseLoop(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            if (first.type() == RgssRubyTokenType.KEYWORD && "case".equals(first.text())) {
                ParseResult result = parseCase(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            // Only lines whose first token is not a keyword become block calls here. Keyword
            // headers such as while were already routed above.
            if (first.type() != RgssRubyTokenType.KEYWORD && lineHasToken(tokens, index, lineEnd, "do")) {
                ParseResult result = parseBlockCall(tokens, index, lineEnd, end);
                nodes.add(result.nodes.get(0));
                index = result.nextIndex;
                continue;
            }
            // Returns null unless the line has the shape target = begin, in which case the begin
            // clauses on the following lines are consumed too.
            ParseResult beginAssignment = parseBeginAssignment(tokens, index, lineEnd, end);
            if (beginAssignment != null) {
                nodes.add(beginAssignment.nodes.get(0));
                index = beginAssignment.nextIndex;
                continue;
            }
            addStatement(tokens, index, lineEnd, nodes);
            // Steps past the closing NEWLINE or EOF. If lineEnd returned end, index becomes end +
            // 1 and the loop stops.
            index = lineEnd + 1;
        }
        return new ParseResult(nodes, index, "");
    }

    /**
     * Builds an IF node whose first child is the then body. An elsif is parsed recursively
     * starting at the elsif token, so the chain nests: if a ... elsif b ... else ... end becomes
     * IF a with an else child holding IF b, whose own else child holds the final body. The nested
     * call consumes the shared end line.
     */
    private ParseResult parseIf(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        RgssRubyToken keyword = tokens.get(start);
        // The condition is the rest of the header line as joined text. With "unless" it is negated
        // as a whole in parentheses, so "unless a" becomes "!(a)".
        String condition = statementText(tokens, start + 1, headerLineEnd);
        if ("unless".equals(keyword.text())) {
            condition = "!(" + condition + ")";
        }
        // The then body stops at the first elsif, else or end that starts a line at this level.
        // Nested constructs consume their own end, so inner ones never stop it early.
        ParseResult thenBlock = parseBlock(tokens, headerLineEnd + 1, end, List.of("elsif", "else", "end"));
        List<RgssRubyAstNode> branches = new ArrayList<RgssRubyAstNode>();
        branches.add(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "then", keyword.line(), thenBlock.nodes));
        int next = thenBlock.nextIndex;
        if ("elsif".equals(thenBlock.stopKeyword)) {
            int elsifEnd = lineEnd(tokens, next, end);
            ParseResult elsifResult = parseIf(tokens, next, elsifEnd, end);
            branches.add(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "else", keyword.line(), elsifResult.nodes));
            next = elsifResult.nextIndex;
        } else if ("else".equals(thenBlock.stopKeyword)) {
            // Text after else on the same line is skipped along with it, because the else body
            // starts on the next logical line.
            int elseHeaderEnd = lineEnd(tokens, next, end);
            ParseResult elseBlock = parseBlock(tokens, elseHeaderEnd + 1, end, List.of("end"));
            branches.add(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "else", keyword.line(), elseBlock.nodes));
            next = elseBlock.nextIndex;
        }
        // The end line is consumed only if it is actually there. When the range runs out first,
        // the node is returned without it.
        if (next < end && tokenText(tokens, next, "end")) {
            next = lineEnd(tokens, next, end) + 1;
        }
        return new ParseResult(List.of(new RgssRubyAstNode(RgssRubyNodeType.IF, condition, keyword.line(), branches)), next, "");
    }

    /**
     * Builds a CONTROL_FLOW begin node whose children are, in order, the main body, one
     * CONTROL_FLOW per rescue clause and an optional ensure body. Each rescue node's text is its
     * whole header line joined with spaces, keyword included, and it holds a single body child.
     */
    private ParseResult parseBegin(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        RgssRubyToken keyword = tokens.get(start);
        List<RgssRubyAstNode> branches = new ArrayList<RgssRubyAstNode>();
        ParseResult body = parseBlock(tokens, headerLineEnd + 1, end, List.of("rescue", "ensure", "end"));
        branches.add(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "body", keyword.line(), body.nodes));
        int next = body.nextIndex;
        // A rescue body stops at another rescue, so any number of rescue clauses are collected in
        // source order before ensure.
        while (next < end && tokenText(tokens, next, "rescue")) {
            int rescueHeaderEnd = lineEnd(tokens, next, end);
            String rescueText = statementText(tokens, next, rescueHeaderEnd);
            ParseResult rescueBlock = parseBlock(tokens, rescueHeaderEnd + 1, end, List.of("rescue", "ensure", "end"));
            branches.add(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, rescueText, tokens.get(next).line(),
                    List.of(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "body", tokens.get(next).line(), rescueBlock.nodes))));
            next = rescueBlock.nextIndex;
        }
        // At most one ensure clause is read, and only after all rescue clauses.
        if (next < end && tokenText(tokens, next, "ensure")) {
            int ensureHeaderEnd = lineEnd(tokens, next, end);
            ParseResult ensure = parseBlock(tokens, ensureHeaderEnd + 1, end, List.of("end"));
            branches.add(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "ensure", tokens.get(next).line(), ensure.nodes));
            next = ensure.nextIndex;
        }
        if (next < end && tokenText(tokens, next, "end")) {
            next = lineEnd(tokens, next, end) + 1;
        }
        return new ParseResult(List.of(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, "begin", keyword.line(), branches)), next, "");
    }

    /**
     * Handles while, until and for alike. The node text is the keyword plus the rest of the header
     * joined with spaces, so while x < 3, tokenised as x, <, 3, yields 'while x < 3'. The single
     * child is the body up to the matching end, and any do on the header stays in the text.
     */
    private ParseResult parseLoop(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        RgssRubyToken keyword = tokens.get(start);
        String condition = statementText(tokens, start + 1, headerLineEnd);
        ParseResult body = parseBlock(tokens, headerLineEnd + 1, end, List.of("end"));
        int next = body.nextIndex;
        if (next < end && tokenText(tokens, next, "end")) {
            next = lineEnd(tokens, next, end) + 1;
        }
        return new ParseResult(List.of(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, keyword.text() + " " + condition,
                keyword.line(), List.of(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "body", keyword.line(), body.nodes)))),
                next, "");
    }

    /**
     * Builds a CONTROL_FLOW node with text case plus the subject, and one CONTROL_FLOW child per
     * when or else clause. Clause text is else, or when followed by the joined values: when 1, 2
     * gives 'when 1 , 2'. Each clause body stops at the next when, else or end, and the loop
     * resumes at that token.
     */
    private ParseResult parseCase(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        RgssRubyToken keyword = tokens.get(start);
        String subject = statementText(tokens, start + 1, headerLineEnd);
        List<RgssRubyAstNode> branches = new ArrayList<RgssRubyAstNode>();
        int index = headerLineEnd + 1;
        while (index < end) {
            while (index < end && tokens.get(index).type() == RgssRubyTokenType.NEWLINE) {
                index++;
            }
            // The closing end is not consumed here; the shared check after the loop steps past it.
            // A case with no clauses stops at once with no branches.
            if (index >= end || tokenText(tokens, index, "end")) {
                break;
            }
            int lineEnd = lineEnd(tokens, index, end);
            RgssRubyToken first = tokens.get(index);
            if (first.type() == RgssRubyTokenType.KEYWORD && ("when".equals(first.text()) || "else".equals(first.text()))) {
                String text = "else".equals(first.text()) ? "else" : "when " + statementText(tokens, index + 1, lineEnd);
                ParseResult body = parseBlock(tokens, lineEnd + 1, end, List.of("when", "else", "end"));
                branches.add(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, text, first.line(),
                        List.of(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "body", first.line(), body.nodes))));
                index = body.nextIndex;
            } else {
                index = lineEnd + 1;
            }
        }
        if (index < end && tokenText(tokens, index, "end")) {
            index = lineEnd(tokens, index, end) + 1;
        }
        return new ParseResult(List.of(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, "case " + subject, keyword.line(),
                branches)), index, "");
    }

    /**
     * Turns a line like items.each do |i| into a CONTROL_FLOW node. Its text is block followed by
     * the whole header line, do and parameters included, and its body is the lines up to the
     * matching end.
     */
    private ParseResult parseBlockCall(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        RgssRubyToken first = tokens.get(start);
        String callText = statementText(tokens, start, headerLineEnd);
        ParseResult body = parseBlock(tokens, headerLineEnd + 1, end, List.of("end"));
        int next = body.nextIndex;
        if (next < end && tokenText(tokens, next, "end")) {
            next = lineEnd(tokens, next, end) + 1;
        }
        return new ParseResult(List.of(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, "block " + callText, first.line(),
                List.of(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "body", first.line(), body.nodes)))),
                next, "");
    }

    /**
     * Works like parseBlockCall, but the leading return is dropped and the header is rewritten as
     * an assignment to __return. With each piece as its own token, return list.map do |x| gives
     * 'block __return = list . map do | x |'.
     */
    private ParseResult parseReturnBlockCall(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        RgssRubyToken first = tokens.get(start);
        String callText = "__return = " + statementText(tokens, start + 1, headerLineEnd);
        ParseResult body = parseBlock(tokens, headerLineEnd + 1, end, List.of("end"));
        int next = body.nextIndex;
        if (next < end && tokenText(tokens, next, "end")) {
            next = lineEnd(tokens, next, end) + 1;
        }
        return new ParseResult(List.of(new RgssRubyAstNode(RgssRubyNodeType.CONTROL_FLOW, "block " + callText, first.line(),
                List.of(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "body", first.line(), body.nodes)))),
                next, "");
    }

    /**
     * Recognises target = begin ... end and its compound forms. The operator must be the leftmost
     * top-level assignment, have a target before it and be directly followed by begin; otherwise
     * null is returned and the caller treats the line as an ordinary statement. The ASSIGNMENT
     * node's text joins target, operator and begin with no spaces, such as 'x=begin'.
     */
    private ParseResult parseBeginAssignment(List<RgssRubyToken> tokens, int start, int headerLineEnd, int end) {
        int assignment = findTopLevelAssignment(tokens, start, headerLineEnd);
        if (assignment <= start || assignment + 1 >= headerLineEnd || !tokenText(tokens, assignment + 1, "begin")) {
            return null;
        }
        // parseBegin starts at the begin token but reuses this line's end, so the begin body
        // starts on the next line and its later clauses are consumed.
        ParseResult begin = parseBegin(tokens, assignment + 1, headerLineEnd, end);
        String target = statementText(tokens, start, assignment);
        String operator = tokens.get(assignment).text();
        RgssRubyAstNode assignmentNode = new RgssRubyAstNode(RgssRubyNodeType.ASSIGNMENT,
                target + operator + "begin", tokens.get(start).line(), begin.nodes);
        return new ParseResult(List.of(assignmentNode), begin.nextIndex, "");
    }

    /**
     * Classifies one logical line and appends at most one node. Nothing is appended for blank
     * lines, lines holding only closing brackets, commas or semicolons, and lone clause keywords.
     * The checks run in order: trailing if or unless modifier, leading keyword, assignment, safe
     * navigation, call target, literal start, and UNKNOWN as the fallback.
     */
    private void addStatement(List<RgssRubyToken> tokens, int start, int lineEnd, List<RgssRubyAstNode> nodes) {
        // Leading and trailing NEWLINE tokens are trimmed so that the empty check and the first
        // token see real content. A statement wrapped over several lines may still hold inner
        // newlines.
        while (start < lineEnd && tokens.get(start).type() == RgssRubyTokenType.NEWLINE) {
            start++;
        }
        while (lineEnd > start && tokens.get(lineEnd - 1).type() == RgssRubyTokenType.NEWLINE) {
            lineEnd--;
        }
        if (start >= lineEnd || isIgnorablePunctuationStatement(tokens, start, lineEnd)) {
            return;
        }
        RgssRubyToken first = tokens.get(start);
        // A modifier at start does not count, so only modifier > start applies. For example,
        // return x if y becomes an IF node with condition y and a then child holding RETURN x. The
        // part before the modifier is classified by a recursive call, so the same rules apply to
        // it.
        int modifier = findTopLevelModifier(tokens, start, lineEnd);
        if (modifier > start) {
            List<RgssRubyAstNode> statementNodes = new ArrayList<RgssRubyAstNode>();
            addStatement(tokens, start, modifier, statementNodes);
            // If the part before the modifier yields no node, as with a lone end, the modifier is
            // ignored and the whole line is classified below.
            if (!statementNodes.isEmpty()) {
                String modifierText = tokens.get(modifier).text();
                String condition = statementText(tokens, modifier + 1, lineEnd);
                if ("unless".equals(modifierText)) {
                    condition = "!(" + condition + ")";
                }
                nodes.add(new RgssRubyAstNode(RgssRubyNodeType.IF, condition, tokens.get(modifier).line(),
                        List.of(new RgssRubyAstNode(RgssRubyNodeType.METHOD_BODY, "then", tokens.get(modifier).line(),
                                statementNodes))));
                return;
            }
        }
        if (first.type() == RgssRubyTokenType.KEYWORD) {
            // A bare return gives a RETURN node with empty text, because the range after the
            // keyword is empty.
            if ("return".equals(first.text())) {
                nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.RETURN, statementText(tokens, start + 1, lineEnd), first.line()));
                return;
            }
            if ("def".equals(first.text()) || "raise".equals(first.text()) || "super".equals(first.text())
                    || "yield".equals(first.text())) {
                nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.CALL, statementText(tokens, start, lineEnd), first.line()));
                return;
            }
            // This IF leaf keeps only the condition, without the keyword, and has no branches.
            if ("if".equals(first.text()) || "unless".equals(first.text())) {
                nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.IF, statementText(tokens, start + 1, lineEnd), first.line()));
                return;
            } else if ("alias".equals(first.text())
                    || "while".equals(first.text())
                    || "until".equals(first.text())
                    || "for".equals(first.text())
                    || "begin".equals(first.text())
                    || "case".equals(first.text())
                    || "when".equals(first.text())
                    || "break".equals(first.text())
                    || "next".equals(first.text())) {
                // Control keywords that reach this point, such as break, next or alias, keep their
                // full line text as a CONTROL_FLOW leaf.
                nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.CONTROL_FLOW, statementText(tokens, start, lineEnd), first.line()));
                return;
            } else if ("elsif".equals(first.text())
                    || "else".equals(first.text())
                    || "rescue".equals(first.text())
                    || "ensure".equals(first.text())
                    || "end".equals(first.text())) {
                // Clause keywords that no enclosing construct consumed produce no node and are
                // dropped.
                return;
            }
        }
        // Uses the leftmost top-level assignment operator. The text joins target, operator and
        // value with no spaces around the operator, so a += b gives 'a+=b', while spaces between
        // other tokens remain.
        int assignment = findTopLevelAssignment(tokens, start, lineEnd);
        if (assignment > start) {
            nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.ASSIGNMENT,
                    statementText(tokens, start, assignment) + tokens.get(assignment).text()
                            + statementText(tokens, assignment + 1, lineEnd),
                    first.line()));
            return;
        }
        String text = statementText(tokens, start, lineEnd);
        // A safe-navigation operator, whether split into two tokens or not, marks the line as a
        // call even when readCall would find no target.
        if (text.contains("& .") || text.contains("&.")) {
            nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.CALL, text, first.line()));
            return;
        }
        // Only whether readCall finds a target matters here; the node stores the whole line text,
        // not the extracted target.
        String call = readCall(tokens, start, lineEnd);
        if (!call.isEmpty()) {
            nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.CALL, text, first.line()));
            return;
        }
        // This check runs after readCall, so a line such as -x is already a CALL, because readCall
        // passes over the leading operator and reads x.
        if (isLiteralExpressionStart(first)) {
            nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.LITERAL, text, first.line()));
            return;
        }
        nodes.add(RgssRubyAstNode.leaf(RgssRubyNodeType.UNKNOWN, text, first.line()));
    }

    /**
     * True when every token other than NEWLINE is a closing bracket, comma or semicolon operator.
     * Any other token type or operator makes the line a real statement.
     */
    private static boolean isIgnorablePunctuationStatement(List<RgssRubyToken> tokens, int start, int end) {
        for (int i = start; i < end; i++) {
            RgssRubyToken token = tokens.get(i);
            if (token.type() == RgssRubyTokenType.NEWLINE) {
                continue;
            }
            if (token.type() != RgssRubyTokenType.OPERATOR) {
                return false;
            }
            String text = token.text();
            if (!")".equals(text)
                    && !"]".equals(text)
                    && !"}".equals(text)
                    && !",".equals(text)
                    && !";".equals(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opening brackets and sign operators count as literal starts, so (a), [1, 2] and -1 become
     * LITERAL when readCall finds no target first.
     */
    private static boolean isLiteralExpressionStart(RgssRubyToken token) {
        if (token.type() == RgssRubyTokenType.NUMBER
                || token.type() == RgssRubyTokenType.STRING
                || token.type() == RgssRubyTokenType.SYMBOL) {
            return true;
        }
        if (token.type() == RgssRubyTokenType.KEYWORD) {
            return "true".equals(token.text()) || "false".equals(token.text()) || "nil".equals(token.text());
        }
        return token.type() == RgssRubyTokenType.OPERATOR
                && ("(".equals(token.text())
                || "[".equals(token.text())
                || "{".equals(token.text())
                || "+".equals(token.text())
                || "-".equals(token.text())
                || "!".equals(token.text()));
    }

    /**
     * Returns the index of the first if or unless keyword outside any (), [] or {} pair, or -1 if
     * there is none. Depth is clamped at zero, so a stray closer cannot hide later keywords.
     * Keywords inside brackets are ignored, so foo(a if b) has no top-level modifier.
     */
    private static int findTopLevelModifier(List<RgssRubyToken> tokens, int start, int lineEnd) {
        int depth = 0;
        for (int i = start; i < lineEnd; i++) {
            RgssRubyToken token = tokens.get(i);
            if (token.type() == RgssRubyTokenType.OPERATOR) {
                if ("(".equals(token.text()) || "[".equals(token.text()) || "{".equals(token.text())) {
                    depth++;
                } else if (")".equals(token.text()) || "]".equals(token.text()) || "}".equals(token.text())) {
                    depth = Math.max(0, depth - 1);
                }
                continue;
            }
            if (depth == 0 && token.type() == RgssRubyTokenType.KEYWORD
                    && ("if".equals(token.text()) || "unless".equals(token.text()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first OPERATOR token at bracket depth zero whose whole text equals
     * operator, or -1. A bracket token itself is never returned, so each assignment form has to be
     * searched separately.
     */
    private static int findTopLevelOperator(List<RgssRubyToken> tokens, int start, int lineEnd, String operator) {
        int depth = 0;
        for (int i = start; i < lineEnd; i++) {
            RgssRubyToken token = tokens.get(i);
            if (token.type() == RgssRubyTokenType.OPERATOR) {
                if ("(".equals(token.text()) || "[".equals(token.text()) || "{".equals(token.text())) {
                    depth++;
                } else if (")".equals(token.text()) || "]".equals(token.text()) || "}".equals(token.text())) {
                    depth = Math.max(0, depth - 1);
                } else if (depth == 0 && operator.equals(token.text())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Picks the smallest index above start among the seven assignment operators, or -1 if there is
     * none. A match at start is rejected because it has no target. In a ||= b = c, the ||= at
     * index 1 wins over the = at index 3.
     */
    private static int findTopLevelAssignment(List<RgssRubyToken> tokens, int start, int lineEnd) {
        int assignment = findTopLevelOperator(tokens, start, lineEnd, "=");
        int plusAssignment = findTopLevelOperator(tokens, start, lineEnd, "+=");
        int minusAssignment = findTopLevelOperator(tokens, start, lineEnd, "-=");
        int multiplyAssignment = findTopLevelOperator(tokens, start, lineEnd, "*=");
        int divideAssignment = findTopLevelOperator(tokens, start, lineEnd, "/=");
        int orAssignment = findTopLevelOperator(tokens, start, lineEnd, "||=");
        int andAssignment = findTopLevelOperator(tokens, start, lineEnd, "&&=");
        int best = -1;
        for (int candidate : List.of(assignment, plusAssignment, minusAssignment, multiplyAssignment,
                divideAssignment, orAssignment, andAssignment)) {
            if (candidate > start && (best < 0 || candidate < best)) {
                best = candidate;
            }
        }
        return best;
    }

    // Reads a leading dotted or scoped call target such as "self.foo" or "::Module::bar".
    private static String readCall(List<RgssRubyToken> tokens, int start, int lineEnd) {
        StringBuilder builder = new StringBuilder();
        // sawSegment records that an identifier, constant or self was read. expectSegment is true
        // at the start and after each . or ::, when another segment may follow.
        boolean sawSegment = false;
        boolean expectSegment = true;
        // Before the first segment, tokens other than . and ( are passed over, so [a, b] yields a.
        // After the first segment, any token that does not extend the chain ends the scan, so puts
        // x stops at x and gives puts.
        for (int i = start; i < lineEnd; i++) {
            RgssRubyToken token = tokens.get(i);
            if (token.type() == RgssRubyTokenType.IDENTIFIER
                    || token.type() == RgssRubyTokenType.CONSTANT
                    || token.type() == RgssRubyTokenType.KEYWORD && "self".equals(token.text())) {
                if (sawSegment && !expectSegment) {
                    break;
                }
                builder.append(token.text());
                sawSegment = true;
                expectSegment = false;
                continue;
            }
            if (token.type() == RgssRubyTokenType.OPERATOR && (".".equals(token.text()) || "::".equals(token.text()))) {
                // A leading :: is kept before the first segment, giving ::Module::bar, while a
                // leading . ends the scan with an empty result.
                if (!sawSegment && expectSegment && "::".equals(token.text())) {
                    builder.append(token.text());
                    continue;
                }
                if (!sawSegment) {
                    break;
                }
                builder.append(token.text());
                expectSegment = true;
                continue;
            }
            if (token.type() == RgssRubyTokenType.OPERATOR && "(".equals(token.text()) || sawSegment) {
                break;
            }
        }
        // Without any segment the result is empty, even if a leading :: was appended.
        return sawSegment ? builder.toString() : "";
    }

    /**
     * Joins token texts with single spaces, skipping NEWLINE and EOF, so a statement wrapped over
     * several lines becomes one line and an empty range gives an empty string. Original spacing is
     * not kept: foo(1) comes out as 'foo ( 1 )' when it is four tokens.
     */
    private static String statementText(List<RgssRubyToken> tokens, int start, int end) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++) {
            RgssRubyToken token = tokens.get(i);
            if (token.type() == RgssRubyTokenType.NEWLINE || token.type() == RgssRubyTokenType.EOF) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(token.text());
        }
        return builder.toString();
    }

    /**
     * Returns the index of the NEWLINE that ends the logical line beginning at start, the index of
     * an EOF token, or end if neither comes first. Newlines inside (), [] or {} do not end the
     * line. Neither does a newline whose next non-blank token is a . operator, so a method chain
     * continued on the next line stays one statement.
     */
    private static int lineEnd(List<RgssRubyToken> tokens, int start, int end) {
        int depth = 0;
        for (int i = start; i < end; i++) {
            RgssRubyToken token = tokens.get(i);
            if (token.type() == RgssRubyTokenType.OPERATOR) {
                String text = token.text();
                if ("(".equals(text) || "[".equals(text) || "{".equals(text)) {
                    depth++;
                } else if (")".equals(text) || "]".equals(text) || "}".equals(text)) {
                    depth = Math.max(0, depth - 1);
                }
            }
            if (token.type() == RgssRubyTokenType.NEWLINE && depth == 0) {
                if (continuesWithLeadingDot(tokens, i + 1, end)) {
                    continue;
                }
                return i;
            }
            // An EOF token ends the line even inside open brackets.
            if (token.type() == RgssRubyTokenType.EOF) {
                return i;
            }
        }
        return end;
    }

    /**
     * Looks past any run of blank lines. Only an operator whose text is exactly . continues the
     * line.
     */
    private static boolean continuesWithLeadingDot(List<RgssRubyToken> tokens, int index, int end) {
        while (index < end && tokens.get(index).type() == RgssRubyTokenType.NEWLINE) {
            index++;
        }
        return index < end
                && tokens.get(index).type() == RgssRubyTokenType.OPERATOR
                && ".".equals(tokens.get(index).text());
    }

    /**
     * Compares text only, ignoring token type, and is bounds-checked, so callers may probe an
     * index one past the last token.
     */
    private static boolean tokenText(List<RgssRubyToken> tokens, int index, String text) {
        return index >= 0 && index < tokens.size() && text.equals(tokens.get(index).text());
    }

    /**
     * Matches by text only, over the whole logical line, including bracketed parts and any token
     * type.
     */
    private static boolean lineHasToken(List<RgssRubyToken> tokens, int start, int lineEnd, String text) {
        for (int i = start; i < lineEnd; i++) {
            if (text.equals(tokens.get(i).text())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outcome of one parse step: the nodes built, nextIndex as the first token not consumed, and
     * stopKeyword naming the stop keyword that ended a block. The stop token is left at nextIndex
     * for the caller to consume.
     */
    private static final class ParseResult {
        private final List<RgssRubyAstNode> nodes;
        private final int nextIndex;
        private final String stopKeyword;

        private ParseResult(List<RgssRubyAstNode> nodes, int nextIndex, String stopKeyword) {
            this.nodes = nodes;
            this.nextIndex = nextIndex;
            // Empty when the range ran out. A null is normalised to empty, so callers compare with
            // equals without a null check.
            this.stopKeyword = stopKeyword == null ? "" : stopKeyword;
        }
    }
}
