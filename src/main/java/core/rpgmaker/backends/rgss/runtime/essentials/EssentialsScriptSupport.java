/*
 * Adapts Essentials script checks to the RgssCompatibilityScriptSupport interface the runtime
 * calls. The other methods forward to EssentialsScriptUtil, with scriptItemId prefixing its input
 * first. evaluateCondition wraps the caller's State in an EssentialsConditionEvaluator.State whose
 * methods each forward to the same-named State method. The evaluator therefore reads values
 * through the caller rather than from a copy.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.runtime.profile.RgssCompatibilityScriptSupport;

public final class EssentialsScriptSupport implements RgssCompatibilityScriptSupport {
  /**
   * One evaluator per instance, reused by every evaluateCondition call.
   */
  private final EssentialsConditionEvaluator conditionEvaluator = new EssentialsConditionEvaluator();

  @Override
  public boolean hasConditionalBranchSideEffect(String script) {
    return EssentialsScriptUtil.hasConditionalBranchSideEffect(script);
  }

  @Override
  public boolean evaluateCondition(State state, String condition) {
    return conditionEvaluator.evaluate(new EssentialsConditionEvaluator.State() {
      @Override
      public int playerX() {
        return state.playerX();
      }

      @Override
      public int playerY() {
        return state.playerY();
      }

      @Override
      public int eventX() {
        return state.eventX();
      }

      @Override
      public int eventY() {
        return state.eventY();
      }

      @Override
      public int mapId() {
        return state.mapId();
      }

      @Override
      public int eventId() {
        return state.eventId();
      }

      @Override
      public int playerDirection() {
        return state.playerDirection();
      }

      @Override
      public boolean switchValue(int id) {
        return state.switchValue(id);
      }

      @Override
      public boolean selfSwitchValue(int mapId, int eventId, String letter) {
        return state.selfSwitchValue(mapId, eventId, letter);
      }

      @Override
      public int variableValue(int id) {
        return state.variableValue(id);
      }

      @Override
      public int gold() {
        return state.gold();
      }

      @Override
      public int itemCount(int id) {
        return state.itemCount(id);
      }

      @Override
      public boolean hasPartyMembers() {
        return state.hasPartyMembers();
      }

      @Override
      public int partySize() {
        return state.partySize();
      }
    }, condition);
  }

  @Override
  public boolean isSafeGenericRubyEventScript(String script) {
    return EssentialsScriptUtil.isSafeGenericRubyEventScript(script);
  }

  @Override
  public boolean isIgnoredMoveRouteToken(String token) {
    return EssentialsScriptUtil.isIgnoredMoveRouteToken(token);
  }

  @Override
  public boolean isMoveLearningHelperName(String targetName) {
    return EssentialsScriptUtil.isMoveLearningHelperName(targetName);
  }

  @Override
  public int scriptItemId(String script) {
    // The ":" prefix makes scriptItemName read a bare name as a symbol, and null or blank input
    // becomes ":SCRIPT_ITEM". E.g. "\"Potion\"" becomes ":\"Potion\"", where the colon is followed
    // by a quote, so no symbol is found and the quoted Potion is used.
    return EssentialsScriptUtil.scriptItemId(":" + (script == null || script.isBlank() ? "SCRIPT_ITEM" : script));
  }
}
