package core.rpgmaker.backends.rgss.data;

import java.util.List;

/** An RPG::Event of a map: id, name, position and pages. */
public record RgssEventSummary(int id, String name, int x, int y, List<RgssEventPageSummary> pages) {
}
