/*
 * Builds Ruby object values shaped as a player, a battle side and a battler, using party and enemy
 * data read through the bridge. player and own-side values embed partyArray, which builds one
 * battler for each listed actor that the bridge confirms is in the party, so nested objects
 * reflect party state at call time. Battlers with a positive id carry party stats. An id of zero
 * or below takes enemy hit points and fixed defaults.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EssentialsRubyBattleObjectFactory {
    private final RgssRubyCompatibilityHandlers.BattleObjectBridge bridge;

    public EssentialsRubyBattleObjectFactory(RgssRubyCompatibilityHandlers.BattleObjectBridge bridge) {
        this.bridge = bridge;
    }

    public RgssRubyValue player() {
        Map<String, RgssRubyValue> attributes = new HashMap<>();
        attributes.put("@id", RgssRubyValue.number(bridge.playerActorId()));
        attributes.put("@name", RgssRubyValue.string(blankTo(bridge.playerName(), "Player")));
        attributes.put("@character_name", RgssRubyValue.string(bridge.playerCharacterName()));
        attributes.put("@party", partyArray());
        return RgssRubyValue.object("PokemonPlayer", attributes);
    }

    public RgssRubyValue partyArray() {
        List<RgssRubyValue> party = new ArrayList<>();
        // Ids that fail the isPartyMember check are skipped, so the array can be shorter than
        // partyMemberIds.
        for (int actorId : bridge.partyMemberIds()) {
            if (bridge.isPartyMember(actorId)) {
                party.add(battler(actorId, bridge.actorDisplayName(actorId), true));
            }
        }
        return RgssRubyValue.array(party);
    }

    public RgssRubyValue side(String sideName, boolean ownSide) {
        Map<String, RgssRubyValue> attributes = new HashMap<>();
        attributes.put("@name", RgssRubyValue.string(sideName));
        attributes.put("@owner_index", RgssRubyValue.number(ownSide ? 0 : 1));
        // The own side's size is the party size floored at 1, so an empty party still reports 1.
        // The opposing side is always size 1 and holds a single Opponent battler.
        attributes.put("@size", RgssRubyValue.number(ownSide ? Math.max(1, bridge.partySize()) : 1));
        attributes.put("@party", ownSide ? partyArray() : RgssRubyValue.array(List.of(battler(0, "Opponent", false))));
        return RgssRubyValue.object("PokeBattle_Side", attributes);
    }

    public RgssRubyValue battler(int actorId, String name, boolean owned) {
        // Party stats are prepared before any of them is read below. Ids of zero or below skip
        // this step and use enemy values instead.
        if (actorId > 0) {
            bridge.ensurePartyStats(actorId);
        }
        Map<String, RgssRubyValue> attributes = new HashMap<>();
        attributes.put("@id", RgssRubyValue.number(Math.max(0, actorId)));
        attributes.put("@name", RgssRubyValue.string(blankTo(name, "Battler")));
        attributes.put("@owned", owned ? RgssRubyValue.TRUE : RgssRubyValue.FALSE);
        attributes.put("@level", RgssRubyValue.number(actorId > 0 ? bridge.partyLevel(actorId) : 5));
        // Enemy hit points are floored at 1, so an enemy with 0 hp reports 1. The id attribute
        // above reports a negative id as 0.
        attributes.put("@hp", RgssRubyValue.number(actorId > 0 ? bridge.partyHp(actorId) : Math.max(1, bridge.battleEnemyHp())));
        attributes.put("@totalhp", RgssRubyValue.number(actorId > 0 ? bridge.partyMaxHp(actorId) : Math.max(1, bridge.battleEnemyMaxHp())));
        attributes.put("@status", RgssRubyValue.string(actorId > 0 ? bridge.partyStatus(actorId) : "OK"));
        attributes.put("@types", RgssRubyValue.array(List.of(RgssRubyValue.symbol("NORMAL"))));
        return RgssRubyValue.object("PokeBattle_Battler", attributes);
    }

    /**
     * A null or whitespace-only value falls back, so "  " becomes the given fallback.
     */
    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    public interface Bridge {
        int playerActorId();

        String playerName();

        String playerCharacterName();

        int partySize();

        Iterable<Integer> partyMemberIds();

        boolean isPartyMember(int actorId);

        String actorDisplayName(int actorId);

        int partyLevel(int actorId);

        int partyHp(int actorId);

        int partyMaxHp(int actorId);

        String partyStatus(int actorId);

        int battleEnemyHp();

        int battleEnemyMaxHp();

        void ensurePartyStats(int actorId);
    }
}
