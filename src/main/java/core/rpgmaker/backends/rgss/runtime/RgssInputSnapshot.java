package core.rpgmaker.backends.rgss.runtime;

import java.util.Set;

/**
 * The input of one frame: pressed RGSS buttons, secondary buttons, extended (named) keys and the
 * text typed during the frame.
 */
public record RgssInputSnapshot(Set<Integer> pressed, Set<Integer> secondary,
                                Set<String> extendedPressed, String text) {
    public RgssInputSnapshot {
        pressed = pressed == null ? Set.of() : Set.copyOf(pressed);
        secondary = secondary == null ? Set.of() : Set.copyOf(secondary);
        extendedPressed = extendedPressed == null ? Set.of() : Set.copyOf(extendedPressed);
        text = text == null ? "" : text;
    }
}
