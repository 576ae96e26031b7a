package core.rpgmaker.backends.rgss.data;

import java.util.List;

/** An RPG::Event::Page. */
public record RgssEventPageSummary(RgssEventPageConditionSummary condition,
                                   RgssEventGraphicSummary graphic,
                                   int moveType, int moveSpeed, int moveFrequency,
                                   RgssMoveRouteSummary moveRoute,
                                   boolean through, boolean alwaysOnTop, int trigger,
                                   List<RgssEventCommandSummary> commands) {
}
