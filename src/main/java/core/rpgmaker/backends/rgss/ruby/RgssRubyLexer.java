/*
 * Turns RGSS Ruby script text into a flat token list in one left-to-right pass, tracking the
 * 1-based line and column where each token starts. Whitespace and comments are dropped, line
 * breaks become NEWLINE tokens, and the list always ends with EOF. The order of the branches
 * decides which one claims a character. A slash starts a regex only when the previous real token
 * implies an expression is beginning; otherwise it falls through to the operator branch.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RgssRubyLexer {
  private static final Set<String> KEYWORDS = Set.of(
      "alias", "and", "begin", "break", "case", "class", "def", "defined", "do", "else", "elsif",
      "end", "ensure", "false", "for", "if", "in", "module", "next", "nil", "not", "or", "raise",
      "redo", "rescue", "retry", "return", "self", "super", "then", "true", "undef", "unless",
      "until", "when", "while", "yield");

  public List<RgssRubyToken> tokenize(String source) {
    List<RgssRubyToken> tokens = new ArrayList<>();
    int i = 0;
    int line = 1;
    int col = 1;
    while (i < source.length()) {
      char ch = source.charAt(i);
      // Carriage returns are skipped without moving the column, so CRLF endings behave like LF.
      if (ch == '\r') {
        i++;
        continue;
      }
      if (ch == '\n') {
        tokens.add(new RgssRubyToken(RgssRubyTokenType.NEWLINE, "\n", line, col));
        i++;
        line++;
        col = 1;
        continue;
      }
      if (Character.isWhitespace(ch)) {
        i++;
        col++;
        continue;
      }
      // A block comment is recognised only at column 1. Line breaks inside it make no NEWLINE
      // tokens. The rest of the =end line is dropped too, but its newline still yields one.
      // Without =end, the comment runs to the end of the source.
      if (col == 1 && source.startsWith("=begin", i)) {
        i += 6;
        col += 6;
        while (i < source.length()) {
          if (col == 1 && source.startsWith("=end", i)) {
            while (i < source.length() && source.charAt(i) != '\n') {
              i++;
              col++;
            }
            break;
          }
          char commentChar = source.charAt(i++);
          if (commentChar == '\n') {
            line++;
            col = 1;
          } else if (commentChar != '\r') {
            col++;
          }
        }
        continue;
      }
      // The newline is left unread so it still yields a NEWLINE token.
      if (ch == '#') {
        while (i < source.length() && source.charAt(i) != '\n') {
          i++;
          col++;
        }
        continue;
      }
      // The literal, with its slashes and any trailing flag letters such as the i in /ab/i, is
      // stored as a STRING token.
      if (ch == '/' && isRegexContext(tokens)) {
        int start = i++;
        int startLine = line;
        int startCol = col++;
        boolean escaped = false;
        while (i < source.length()) {
          char regexChar = source.charAt(i++);
          col++;
          if (escaped) {
            escaped = false;
            continue;
          }
          if (regexChar == '\\') {
            escaped = true;
            continue;
          }
          if (regexChar == '/') {
            while (i < source.length() && Character.isLetter(source.charAt(i))) {
              i++;
              col++;
            }
            break;
          }
          // An unterminated regex ends at the line break, which is consumed with it.
          if (regexChar == '\n') {
            line++;
            col = 1;
            break;
          }
        }
        tokens.add(new RgssRubyToken(RgssRubyTokenType.STRING, source.substring(start, Math.min(i, source.length())), startLine, startCol));
        continue;
      }
      // Token text keeps the quotes and escapes. A backslash hides the next character, so "a\"b"
      // ends only at the last quote. An unterminated string runs to the end of the source.
      if (ch == '"' || ch == '\'') {
        int start = i++;
        int startLine = line;
        int startCol = col++;
        boolean escaped = false;
        while (i < source.length()) {
          char next = source.charAt(i++);
          col++;
          if (next == '\n') {
            line++;
            col = 1;
          }
          if (escaped) {
            escaped = false;
            continue;
          }
          if (next == '\\') {
            escaped = true;
            continue;
          }
          if (next == ch) {
            break;
          }
        }
        tokens.add(new RgssRubyToken(RgssRubyTokenType.STRING, source.substring(start, Math.min(i, source.length())), startLine, startCol));
        continue;
      }
      // A double colon fails this test and falls through to the operator branch. The column is
      // recomputed from the end because col has already moved past the symbol.
      if (ch == ':' && i + 1 < source.length() && isIdentifierStart(source.charAt(i + 1))) {
        int start = i;
        i += 2;
        col += 2;
        while (i < source.length() && isIdentifierPart(source.charAt(i))) {
          i++;
          col++;
        }
        tokens.add(new RgssRubyToken(RgssRubyTokenType.SYMBOL, source.substring(start, i), line, col - (i - start)));
        continue;
      }
      // Numbers absorb letters, digits and underscores, so 0x1F stays whole. They take at most one
      // dot, and only when a digit follows it: 1.5 is one token, but in 1.to_s the dot ends the
      // number.
      if (Character.isDigit(ch)) {
        int start = i;
        int startCol = col;
        i++;
        col++;
        boolean dot = false;
        while (i < source.length()) {
          char next = source.charAt(i);
          if (next == '.' && !dot && i + 1 < source.length() && Character.isDigit(source.charAt(i + 1))) {
            dot = true;
            i++;
            col++;
          } else if (Character.isLetterOrDigit(next) || next == '_') {
            i++;
            col++;
          } else {
            break;
          }
        }
        tokens.add(new RgssRubyToken(RgssRubyTokenType.NUMBER, source.substring(start, i), line, startCol));
        continue;
      }
      // A trailing ! stays in the word, as in save!, unless it begins !=, so x!=y splits into x,
      // != and y. Names like @Foo are IDENTIFIER, since the uppercase test sees the sigil.
      if (isIdentifierStart(ch) || ch == '@' || ch == '$') {
        int start = i;
        int startCol = col;
        i++;
        col++;
        while (i < source.length() && isIdentifierPart(source.charAt(i))
            && !(source.charAt(i) == '!' && i + 1 < source.length() && source.charAt(i + 1) == '=')) {
          i++;
          col++;
        }
        String word = source.substring(start, i);
        RgssRubyTokenType type = KEYWORDS.contains(word)
            ? RgssRubyTokenType.KEYWORD
            : (Character.isUpperCase(word.charAt(0))
                ? RgssRubyTokenType.CONSTANT
                : RgssRubyTokenType.IDENTIFIER);
        tokens.add(new RgssRubyToken(type, word, line, startCol));
        continue;
      }
      // Matching is longest first: ||= or &&=, then a pair from isSupportedOperator, else the
      // single character. Any other unrecognised character also becomes a one-character OPERATOR
      // token.
      String operator = String.valueOf(ch);
      int operatorCol = col;
      if (i + 2 < source.length()) {
        String triple = source.substring(i, i + 3);
        if ("||=".equals(triple) || "&&=".equals(triple)) {
          tokens.add(new RgssRubyToken(RgssRubyTokenType.OPERATOR, triple, line, col));
          i += 3;
          col += 3;
          continue;
        }
      }
      if (i + 1 < source.length()) {
        String two = source.substring(i, i + 2);
        if (isSupportedOperator(two)) {
          operator = two;
          i++;
          col++;
        }
      }
      tokens.add(new RgssRubyToken(RgssRubyTokenType.OPERATOR, operator, line, operatorCol));
      i++;
      col++;
    }
    tokens.add(new RgssRubyToken(RgssRubyTokenType.EOF, "", line, col));
    return tokens;
  }

  /**
   * Only the last non-NEWLINE token decides. After if, unless, return, when or elsif, or after an
   * opening bracket, =, ==, !=, !, &&, ||, a comma, ? or :, it is a regex. After anything else,
   * such as b in b / c, it is division. With no real token yet, a regex is assumed.
   */
  private static boolean isRegexContext(List<RgssRubyToken> tokens) {
    if (tokens.isEmpty()) {
      return true;
    }
    for (int i = tokens.size() - 1; i >= 0; i--) {
      RgssRubyToken token = tokens.get(i);
      if (token.type() == RgssRubyTokenType.NEWLINE) {
        continue;
      }
      String text = token.text();
      if (token.type() == RgssRubyTokenType.KEYWORD) {
        return "if".equals(text) || "unless".equals(text) || "return".equals(text) || "when".equals(text) || "elsif".equals(text);
      }
      return token.type() == RgssRubyTokenType.OPERATOR
          && ("[".equals(text) || "(".equals(text) || "{".equals(text)
              || "=".equals(text) || "==".equals(text) || "!=".equals(text) || "!".equals(text)
              || "&&".equals(text) || "||".equals(text) || ",".equals(text) || "?".equals(text) || ":".equals(text));
    }
    return true;
  }

  private static boolean isIdentifierStart(char ch) {
    return Character.isLetter(ch) || ch == '_';
  }

  private static boolean isIdentifierPart(char ch) {
    // Allows Ruby method suffixes such as "empty?" and "save!".
    return Character.isLetterOrDigit(ch) || ch == '_' || ch == '?' || ch == '!';
  }

  /**
   * Pairs not listed here, such as << or **, come out as two single-character tokens.
   */
  private static boolean isSupportedOperator(String text) {
    return "::".equals(text) || "==".equals(text) || "!=".equals(text) || "<=".equals(text)
        || ">=".equals(text) || "=>".equals(text) || "&&".equals(text) || "||".equals(text)
        || "+=".equals(text) || "-=".equals(text) || "*=".equals(text) || "/=".equals(text);
  }
}
