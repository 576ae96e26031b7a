package core.rpgmaker.backends.rgss.data;

import java.util.List;

/** An RPG::CommonEvent. */
public record RgssCommonEventSummary(int id, String name, int trigger, int switchId,
                                     List<RgssEventCommandSummary> commands) {
}
