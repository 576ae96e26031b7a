/*
 * Answers storage, species, summary, scene and trade helper calls by name, acting on the party
 * through the bridge. isHelper checks the fixed name set. handle writes a generic tag first, then
 * runs the branch for the name. Most branches pick an actor id (the first party member or the next
 * free id), resolve a species code from an argument with a fixed fallback, update party data and
 * numbered variables, set a last message, and return a battler, a number or a scene object.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** RGSS-compatibility handler for Pokemon Essentials storage, species, summary and trade helpers. */
public final class EssentialsRubyStorageHandler {
  private static final Set<String> HELPERS = Set.of("pbStorePokemon", "pbChangeSpecies",
      "pbSummary", "pbScene", "pbStartTrade", "pbNatureChangingMint");

  private final RgssRubyCompatibilityHandlers.StorageBridge bridge;

  public EssentialsRubyStorageHandler(RgssRubyCompatibilityHandlers.StorageBridge bridge) {
    this.bridge = bridge;
  }

  public boolean isHelper(String methodName) {
    return HELPERS.contains(methodName);
  }

  public RgssRubyValue handle(String methodName, List<RgssRubyValue> args) {
    // Written for every call. The mint branch replaces it on success with a tag that includes the
    // nature name.
    bridge.setLastAction("ruby-pokemon-storage-helper:" + methodName);
    if ("pbNatureChangingMint".equals(methodName)) {
      int actorId = bridge.firstPartyMemberId();
      // The counter and variable 100106 are updated before the empty-party check, so a failed mint
      // still counts and stores 0.
      String natureName = args.isEmpty() ? "MINT" : bridge.partyMemberSymbolName(args.get(0), "MINT");
      bridge.incrementVariable(100105, 1);
      bridge.setVariable(100106, Math.max(0, actorId));
      if (actorId <= 0) {
        bridge.setLastMessage("No Pokemon available for nature mint.");
        return RgssRubyValue.FALSE;
      }
      bridge.ensurePartyStats(actorId);
      // The message uses the first member's name, with "Pokemon" as the fallback. The nature name
      // appears only in the message and the tag.
      bridge.setLastMessage(bridge.partyMemberName(actorId, "Pokemon") + " nature adjusted: " + natureName + ".");
      bridge.setLastAction("ruby-pokemon-storage-helper:pbNatureChangingMint:" + natureName);
      return RgssRubyValue.TRUE;
    }
    if ("pbStorePokemon".equals(methodName)) {
      // Always allocates a new actor id, so repeated calls keep adding members. The new id is kept
      // in variable 100060.
      int actorId = bridge.nextPartyActorId();
      String speciesCode = args.isEmpty() ? "STORED_POKEMON" : bridge.partyMemberSymbolName(args.get(0), "STORED_POKEMON");
      bridge.addPartyMember(actorId, speciesCode);
      bridge.ensurePartyStats(actorId);
      bridge.setVariable(100060, actorId);
      bridge.incrementVariable(100078, 1);
      bridge.setLastMessage(speciesCode + " joined the party.");
      return bridge.battler(actorId, speciesCode, true);
    }
    if ("pbChangeSpecies".equals(methodName)) {
      int actorId = bridge.firstPartyMemberId();
      // The species comes from the second argument when there are two or more, otherwise from the
      // first. With none, NIL is passed and the choice is left to the lookup's "CHANGED_POKEMON"
      // fallback. For example, args [a, b] use b, and [a] uses a.
      String speciesCode = args.size() > 1
          ? bridge.partyMemberSymbolName(args.get(1), "CHANGED_POKEMON")
          : bridge.partyMemberSymbolName(args.isEmpty() ? RgssRubyValue.NIL : args.get(0),
          "CHANGED_POKEMON");
      // The rename happens only for an existing member. The counter and message update either way,
      // and an empty party returns false.
      if (actorId > 0) {
        bridge.renamePartyMember(actorId, speciesCode);
        bridge.ensurePartyStats(actorId);
      }
      bridge.incrementVariable(100079, 1);
      bridge.setLastMessage("Pokemon changed species: " + speciesCode + ".");
      return actorId > 0 ? bridge.battler(actorId, speciesCode, true) : RgssRubyValue.FALSE;
    }
    if ("pbSummary".equals(methodName)) {
      bridge.openPartyMenu();
      bridge.setLastMessage(bridge.partySummary());
      bridge.incrementVariable(100080, 1);
      return RgssRubyValue.number(Math.max(0, bridge.firstPartyMemberId()));
    }
    if ("pbScene".equals(methodName)) {
      bridge.incrementVariable(100081, 1);
      // The object's @party and @selected fields come from the bridge. Map.of rejects null values,
      // so a null party array would throw here.
      return RgssRubyValue.object("PokemonScene",
          Map.of("@party", bridge.partyArray(),
              "@selected", RgssRubyValue.number(Math.max(0, bridge.firstPartyMemberId()))));
    }
    if ("pbStartTrade".equals(methodName)) {
      // The first member's id is reused when present, so the traded species is added under that
      // existing id. A new id is allocated only for an empty party. The species comes only from a
      // second argument. Variables 100070 and 100072 are the same ones pbStartTradePC sets.
      int actorId = bridge.firstPartyMemberId();
      String speciesCode =
          args.size() > 1 ? bridge.partyMemberSymbolName(args.get(1), "TRADED_POKEMON") : "TRADED_POKEMON";
      if (actorId <= 0) {
        actorId = bridge.nextPartyActorId();
      }
      bridge.addPartyMember(actorId, speciesCode);
      bridge.ensurePartyStats(actorId);
      bridge.incrementVariable(100070, 1);
      bridge.setVariable(100072, actorId);
      bridge.addWaitFrames(18);
      bridge.setLastMessage("Trade completed: " + speciesCode + ".");
      return bridge.battler(actorId, speciesCode, true);
    }
    return RgssRubyValue.NIL;
  }

  public interface Bridge {
    int firstPartyMemberId();

    void ensurePartyStats(int actorId);

    void addPartyMember(int actorId, String speciesCode);

    int nextPartyActorId();

    void renamePartyMember(int actorId, String speciesCode);

    void openPartyMenu();

    String partySummary();

    void addWaitFrames(int frames);

    RgssRubyValue battler(int actorId, String fallbackName, boolean alive);

    RgssRubyValue partyArray();

    void incrementVariable(int variableId, int delta);

    void setVariable(int variableId, int value);

    int variable(int variableId);

    void setLastAction(String action);

    void setLastMessage(String message);

    String partyMemberSymbolName(RgssRubyValue value, String fallback);

    String partyMemberName(int actorId, String fallback);
  }
}
