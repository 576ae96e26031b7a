/*
 * Handles three groups of field and menu helpers named by script calls, recording their effects in
 * game variables and switches through the bridge. Flow-state helpers keep a counter in variable
 * 100112 and a status code in variable 100115, and the time helpers raise one of forty slot
 * counters. Dependency helpers set a visibility switch and may return a dependent-event object.
 * Field helpers set per-move switches and add six wait frames. The dispatch methods do not check
 * the name sets, so the is-methods are the only membership test.
 */
package core.rpgmaker.backends.rgss.runtime.essentials;

import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;
import core.rpgmaker.backends.rgss.runtime.profile.RgssRubyCompatibilityHandlers;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EssentialsRubyFieldFlowHandler {
    private static final Set<String> FLOW_STATE = Set.of(
            "pbGoOn",
            "pbGoToStart",
            "pbCancel",
            "pbEnd",
            "pbStart",
            "pbSetEventTime",
            "pbSetTime"
    );
    private static final Set<String> DEPENDENCY = Set.of(
            "pbHideVisibleObjects",
            "pbShowVisibleObjects",
            "pbRemoveDependencies",
            "pbAddDependency",
            "pbDependentEvents"
    );
    private static final Set<String> FIELD = Set.of(
            "pbHeadbutt",
            "pbRockSmashRandomEncounter",
            "pbRockSmash",
            "pbCut",
            "pbSurf",
            "pbStrength",
            "pbHiddenMove",
            "pbBerryPlant",
            "pbPickBerry",
            "pbPushThisBoulder",
            "pbChangeAbility"
    );

    private final RgssRubyCompatibilityHandlers.FieldFlowBridge bridge;

    public EssentialsRubyFieldFlowHandler(RgssRubyCompatibilityHandlers.FieldFlowBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isFlowStateHelper(String name) {
        return FLOW_STATE.contains(name);
    }

    public boolean isDependencyHelper(String name) {
        return DEPENDENCY.contains(name);
    }

    public boolean isFieldHelper(String name) {
        return FIELD.contains(name);
    }

    public RgssRubyValue flowStateHelper(String name, List<RgssRubyValue> args) {
        bridge.incrementVariable(100112, 1);
        bridge.setLastAction("ruby-flow-state-helper:" + name);
        if ("pbSetEventTime".equals(name) || "pbSetTime".equals(name)) {
            // No argument gives slot 0, and floorMod keeps the slot in 0..39 even for negatives,
            // e.g. 42 gives slot 2 (variable 100142) and -1 gives slot 39 (variable 100179).
            int slot = Math.floorMod(args.isEmpty() ? 0 : args.get(0).asInt(0), 40);
            int variableId = 100140 + slot;
            // The stored value plus one, never below 1: a stored 4 becomes 5, a stored -3 becomes
            // 1.
            int current = Math.max(1, bridge.variableValue(variableId) + 1);
            bridge.setVariable(variableId, current);
            // Variable 100113 records which slot variable changed and 100114 its new value; the
            // last action then reads, for example, "ruby-flow-state-helper:pbSetTime:100142=5".
            bridge.setVariable(100113, variableId);
            bridge.setVariable(100114, current);
            bridge.setLastAction("ruby-flow-state-helper:" + name + ":" + variableId + "=" + current);
            return RgssRubyValue.number(current);
        }
        // Status codes written to 100115: 0 for go-to-start, -1 for cancel, 2 for end, 1 for
        // start, and 3 for anything else.
        if ("pbGoToStart".equals(name)) {
            bridge.setSelectedMenuIndex(0);
            bridge.setVariable(100115, 0);
            return RgssRubyValue.number(0);
        }
        if ("pbCancel".equals(name)) {
            bridge.setVariable(100115, -1);
            bridge.closeMenu();
            return RgssRubyValue.FALSE;
        }
        if ("pbEnd".equals(name)) {
            bridge.setVariable(100115, 2);
            bridge.closeMenu();
            return RgssRubyValue.NIL;
        }
        if ("pbStart".equals(name)) {
            bridge.setVariable(100115, 1);
            return RgssRubyValue.TRUE;
        }
        // pbGoOn and any unmatched name land here.
        bridge.setVariable(100115, 3);
        return RgssRubyValue.TRUE;
    }

    public RgssRubyValue dependencyHelper(String name, List<RgssRubyValue> args) {
        // Only the hide and remove helpers yield false; show, add and pbDependentEvents yield
        // true.
        boolean visible = !"pbHideVisibleObjects".equals(name) && !"pbRemoveDependencies".equals(name);
        bridge.setSwitch(100150, visible);
        bridge.incrementVariable(100151, 1);
        // Without arguments, variable 100152 keeps its previous value; otherwise the first
        // argument read as an int, defaulting to 0, is stored.
        if (!args.isEmpty()) {
            bridge.setVariable(100152, args.get(0).asInt(0));
        }
        bridge.setLastAction("ruby-dependency-helper:" + name + ":" + visible);
        if ("pbDependentEvents".equals(name)) {
            // A one-element array whose DependentEvent carries the visibility flag and the current
            // map id read at call time.
            return RgssRubyValue.array(List.of(RgssRubyValue.object("DependentEvent", Map.of(
                    "@visible", visible ? RgssRubyValue.TRUE : RgssRubyValue.FALSE,
                    "@map_id", RgssRubyValue.number(bridge.currentMapId())
            ))));
        }
        return visible ? RgssRubyValue.TRUE : RgssRubyValue.FALSE;
    }

    public RgssRubyValue fieldHelper(String name) {
        bridge.incrementVariable(100170, 1);
        // Switches are only set to true here, never cleared; names such as pbHeadbutt and
        // pbHiddenMove set no switch and change only the counter and wait frames.
        if ("pbStrength".equals(name) || "pbPushThisBoulder".equals(name)) {
            bridge.setSwitch(100171, true);
        }
        if ("pbCut".equals(name)) {
            bridge.setSwitch(100172, true);
        }
        if ("pbSurf".equals(name)) {
            bridge.setSwitch(100173, true);
        }
        if ("pbRockSmash".equals(name) || "pbRockSmashRandomEncounter".equals(name)) {
            bridge.setSwitch(100174, true);
        }
        if ("pbBerryPlant".equals(name) || "pbPickBerry".equals(name)) {
            // The berry helpers use id 100176 both as a switch and as a counted variable.
            bridge.setSwitch(100176, true);
            bridge.incrementVariable(100176, 1);
        }
        if ("pbChangeAbility".equals(name)) {
            bridge.incrementVariable(100175, 1);
        }
        // Every field helper adds six wait frames and returns TRUE, whatever the name.
        bridge.addWaitFrames(6);
        bridge.setLastAction("ruby-field-helper:" + name);
        return RgssRubyValue.TRUE;
    }

    public interface Bridge {
        int currentMapId();

        int variableValue(int variableId);

        int selectedMenuIndex();

        void setVariable(int variableId, int value);

        void setSelectedMenuIndex(int index);

        void closeMenu();

        void setSwitch(int switchId, boolean value);

        void incrementVariable(int variableId, int delta);

        void addWaitFrames(int frames);

        void setLastAction(String value);

    }
}
