/*
 * Immutable description of one Ruby method found in a script: owner, name, script name and index,
 * line, singleton flag, parameter names and parsed body. The two shorter constructors delegate to
 * the full one with an empty parameter list; the first also passes a null body.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssRubyMethodInfo {
  private final String owner;
  private final String name;
  private final String scriptName;
  private final int scriptIndex;
  private final int line;
  private final boolean singleton;
  private final List<String> parameters;
  private final RgssRubyAstNode body;

  public RgssRubyMethodInfo(
      String owner,
      String name,
      String scriptName,
      int scriptIndex,
      int line,
      boolean singleton) {
    this(owner, name, scriptName, scriptIndex, line, singleton, Collections.<String>emptyList(), null);
  }

  public RgssRubyMethodInfo(
      String owner,
      String name,
      String scriptName,
      int scriptIndex,
      int line,
      boolean singleton,
      RgssRubyAstNode body) {
    this(owner, name, scriptName, scriptIndex, line, singleton, Collections.<String>emptyList(), body);
  }

  public RgssRubyMethodInfo(
      String owner,
      String name,
      String scriptName,
      int scriptIndex,
      int line,
      boolean singleton,
      List<String> parameters,
      RgssRubyAstNode body) {
    this.owner = owner;
    this.name = name;
    this.scriptName = scriptName;
    this.scriptIndex = scriptIndex;
    this.line = line;
    this.singleton = singleton;
    // The list is copied before wrapping, so later changes to the caller's list do not show here
    // and callers cannot modify it. A null list becomes empty.
    this.parameters = Collections.unmodifiableList(new ArrayList<String>(parameters == null ? Collections.<String>emptyList() : parameters));
    this.body = body;
  }

  public String owner() {
    return owner;
  }

  public String name() {
    return name;
  }

  public String scriptName() {
    return scriptName;
  }

  public int scriptIndex() {
    return scriptIndex;
  }

  public int line() {
    return line;
  }

  public boolean singleton() {
    return singleton;
  }

  public List<String> parameters() {
    return parameters;
  }

  public RgssRubyAstNode body() {
    return body;
  }

  /**
   * Counts only direct children of the body node, not nested statements; a method with no body
   * reports 0.
   */
  public int bodyStatementCount() {
    return body == null ? 0 : body.children().size();
  }
}
