package core.rpgmaker.backends.rgss.data;

import java.util.List;

/** An RPG::MoveRoute: repeat and skippable flags and its move commands. */
public record RgssMoveRouteSummary(boolean repeat, boolean skippable,
                                   List<RgssMoveCommandSummary> commands) {
    public RgssMoveRouteSummary {
        commands = commands == null ? List.of() : List.copyOf(commands);
    }
}
