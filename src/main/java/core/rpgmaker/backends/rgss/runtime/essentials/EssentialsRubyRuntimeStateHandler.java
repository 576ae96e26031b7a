/*
 * Answers runtime-state helper calls from scripts using party data, numbered game variables and
 * switches reached through the bridge. isHelper checks the fixed name set. handle writes a tag on
 * every call before branching. Each branch then derives a result from party state, or updates
 * counters and messages. Some branches share variables, so call order matters: pbDeluxeTriggers
 * increments the variable that pbAIRandom adds to the frame count, and pbGetTime and pbGetTimeNow
 * each advance one stored counter.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Set;

/** RGSS-compatibility handler for Pokemon Essentials runtime-state helpers. */
public final class EssentialsRubyRuntimeStateHandler {
  private static final Set<String> HELPERS = Set.of(
      "pbOwnedByPlayer", "pbSeenForm", "pbGetPokemon", "pbAbleCount",
      "pbDeluxeTriggers", "pbGetTimeNow", "pbGetTime",
      "pbGetMessageFromHash", "pbAIRandom", "pbApplyBattleRule",
      "pbGetOwnerName", "pbChoosePokemonForTradePC", "pbStartTradePC");

  private final RgssRubyCompatibilityHandlers.RuntimeStateBridge bridge;

  public EssentialsRubyRuntimeStateHandler(RgssRubyCompatibilityHandlers.RuntimeStateBridge bridge) {
    this.bridge = bridge;
  }

  public boolean isHelper(String methodName) {
    return HELPERS.contains(methodName);
  }

  public RgssRubyValue handle(String methodName, List<RgssRubyValue> args) {
    // Set before any branch, so every call leaves this tag, including unknown names that return
    // nil.
    bridge.setLastAction("ruby-runtime-state-helper:" + methodName);
    // Both names ignore their arguments and answer true whenever the party has at least one
    // member.
    if ("pbOwnedByPlayer".equals(methodName) || "pbSeenForm".equals(methodName)) {
      return bridge.partySize() > 0 ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
    }
    if ("pbGetPokemon".equals(methodName)) {
      // The requested id falls back to the first party member when it is missing, not positive, or
      // not in the party. For example, asking for 7 when 7 is absent and the first member is 3
      // yields the battler for 3. Nil comes back only when the first member id is not positive
      // either.
      int actorId = args.isEmpty() ? bridge.firstPartyMemberId() : args.get(0).asInt(bridge.firstPartyMemberId());
      if (actorId <= 0 || !bridge.partyMemberExists(actorId)) {
        actorId = bridge.firstPartyMemberId();
      }
      if (actorId <= 0) {
        return RgssRubyValue.NIL;
      }
      return bridge.battler(actorId, bridge.actorDisplayName(actorId), true);
    }
    if ("pbAbleCount".equals(methodName)) {
      int count = 0;
      // Stats are ensured before each HP read. Only members with HP above 0 are counted.
      for (int actorId : bridge.partyMemberIds()) {
        bridge.ensurePartyStats(actorId);
        if (bridge.partyHp(actorId) > 0) {
          count++;
        }
      }
      return RgssRubyValue.number(count);
    }
    if ("pbDeluxeTriggers".equals(methodName)) {
      bridge.incrementVariable(100170, 1);
      return RgssRubyValue.TRUE;
    }
    if ("pbGetTimeNow".equals(methodName) || "pbGetTime".equals(methodName)) {
      // Time is a counter kept in a variable, not a clock reading. Each call adds 1 and stores the
      // result, with a minimum of 1: a stored 5 returns and stores 6, and a stored -3 gives 1.
      // pbGetTime with a positive first argument also copies the value into that variable id.
      int timeValue = Math.max(1, bridge.variable(100140) + 1);
      bridge.setVariable(100140, timeValue);
      if ("pbGetTime".equals(methodName) && !args.isEmpty()) {
        int targetVariableId = args.get(0).asInt(0);
        if (targetVariableId > 0) {
          bridge.setVariable(targetVariableId, timeValue);
        }
      }
      return RgssRubyValue.number(timeValue);
    }
    if ("pbGetMessageFromHash".equals(methodName)) {
      // With no argument the text is "Message". The normalized text is both stored as the last
      // message and returned.
      String message = args.isEmpty() ? "Message" : args.get(0).display();
      message = bridge.normalizeMessageText(message);
      bridge.setLastMessage(message);
      return RgssRubyValue.string(message);
    }
    if ("pbAIRandom".equals(methodName)) {
      // The frame count plus the pbDeluxeTriggers counter is reduced modulo the limit. floorMod
      // keeps the result in 0..limit-1 even for a negative sum: frames 250, counter 3 and limit
      // 100 give 53. A limit of 0 or below returns 0 and never reaches the modulo.
      int limit = args.isEmpty() ? 100 : args.get(0).asInt(100);
      return RgssRubyValue.number(limit > 0
          ? Math.floorMod(bridge.graphicsFrameCount() + bridge.variable(100170), limit) : 0);
    }
    if ("pbApplyBattleRule".equals(methodName)) {
      bridge.incrementVariable(100022, 1);
      return RgssRubyValue.TRUE;
    }
    if ("pbGetOwnerName".equals(methodName)) {
      String ownerName = bridge.playerName();
      // A null or blank player name becomes "Player".
      return RgssRubyValue.string(ownerName == null || ownerName.isBlank() ? "Player" : ownerName);
    }
    if ("pbChoosePokemonForTradePC".equals(methodName)) {
      // The raw first member id is stored in the variable. The returned number is clamped to 0
      // when there is no member.
      int actorId = bridge.firstPartyMemberId();
      bridge.incrementVariable(100070, 1);
      bridge.setVariable(100071, actorId);
      bridge.setLastMessage(actorId > 0 ? "Pokemon selected for trade." : "No Pokemon available for trade.");
      return RgssRubyValue.number(Math.max(0, actorId));
    }
    if ("pbStartTradePC".equals(methodName)) {
      // Always creates a new party member with a fixed species code and ensures its stats. It then
      // shares counter 100070 with pbChoosePokemonForTradePC, raises a switch and adds 18 wait
      // frames.
      int actorId = bridge.nextPartyActorId();
      bridge.addPartyMember(actorId, "TRADED_POKEMON");
      bridge.ensurePartyStats(actorId);
      bridge.incrementVariable(100070, 1);
      bridge.setVariable(100072, actorId);
      bridge.setSwitch(100071, true);
      bridge.addWaitFrames(18);
      bridge.setLastMessage("Trade completed: TRADED_POKEMON joined the party.");
      return RgssRubyValue.TRUE;
    }
    return RgssRubyValue.NIL;
  }

  public interface Bridge {
    int partySize();

    int firstPartyMemberId();

    Iterable<Integer> partyMemberIds();

    boolean partyMemberExists(int actorId);

    String actorDisplayName(int actorId);

    RgssRubyValue battler(int actorId, String fallbackName, boolean alive);

    void ensurePartyStats(int actorId);

    int partyHp(int actorId);

    void incrementVariable(int variableId, int delta);

    void addPartyMember(int actorId, String speciesCode);

    int nextPartyActorId();

    void setLastMessage(String message);

    String normalizeMessageText(String message);

    void setLastAction(String action);

    int variable(int variableId);

    void setVariable(int variableId, int value);

    void setSwitch(int switchId, boolean value);

    void addWaitFrames(int frames);

    int graphicsFrameCount();

    String playerName();
  }
}
