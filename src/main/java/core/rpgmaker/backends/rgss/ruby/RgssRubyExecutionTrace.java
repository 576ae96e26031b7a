/*
 * Records what an interpreted Ruby run did. Each recording method except note bumps its own
 * counter and appends a prefixed text event to one ordered list, so counts and log stay in step.
 * note only logs text. Callers read each counter, the events through a read-only view, or a
 * one-line summary.
 */
package core.rpgmaker.backends.rgss.ruby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssRubyExecutionTrace {
  private int methodCalls;
  private int stubCalls;
  private int assignments;
  private int unsupportedCalls;
  private int conditionalChecks;
  private final List<String> events = new ArrayList<>();

  public void methodCall(String owner, String name) {
    methodCalls++;
    events.add("method:" + owner + "#" + name);
  }

  public void stubCall(String name) {
    stubCalls++;
    events.add("stub:" + name);
  }

  public void stubCall(String name, List<RgssRubyValue> arguments) {
    stubCalls++;
    // Arguments are rendered with display() and joined by commas without spaces, so name foo with
    // two arguments gives "stub:foo(a,b)", where a and b are their display texts; an empty list
    // gives "stub:foo()".
    StringBuilder event = new StringBuilder("stub:").append(name).append('(');
    for (int i = 0; i < arguments.size(); i++) {
      if (i > 0) {
        event.append(',');
      }
      event.append(arguments.get(i).display());
    }
    events.add(event.append(')').toString());
  }

  public void assignment(String name) {
    assignments++;
    events.add("assign:" + name);
  }

  public void unsupportedCall(String name) {
    unsupportedCalls++;
    events.add("unsupported:" + name);
  }

  public void conditionalCheck(String name, boolean value) {
    conditionalChecks++;
    events.add("if:" + name + "=" + value);
  }

  public void note(String text) {
    events.add("note:" + text);
  }

  public int methodCalls() {
    return methodCalls;
  }

  public int stubCalls() {
    return stubCalls;
  }

  public int assignments() {
    return assignments;
  }

  public int unsupportedCalls() {
    return unsupportedCalls;
  }

  public int conditionalChecks() {
    return conditionalChecks;
  }

  /**
   * The view shows later additions but rejects changes made through it.
   */
  public List<String> events() {
    return Collections.unmodifiableList(events);
  }

  public String summary() {
    return "methodCalls=" + methodCalls
        + " stubCalls=" + stubCalls
        + " assignments=" + assignments
        + " conditionals=" + conditionalChecks
        + " unsupportedCalls=" + unsupportedCalls;
  }
}
