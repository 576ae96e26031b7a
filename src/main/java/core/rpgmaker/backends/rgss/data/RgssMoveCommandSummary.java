package core.rpgmaker.backends.rgss.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An RPG::MoveCommand: code and parameters. */
public record RgssMoveCommandSummary(int code, List<Object> parameters) {
    public RgssMoveCommandSummary {
        parameters = parameters == null ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(parameters));
    }
}
