/*
 * Lists the monochrome and color hardware modes, each carrying a short display name.
 */
package core.neogeopocket.shared;

public enum HardwareMode {
    MONOCHROME("NGP"),
    COLOR("NGPC");

    private final String displayName;

    HardwareMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
