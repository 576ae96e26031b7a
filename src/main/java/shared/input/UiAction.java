package shared.input;

/** What a gamepad button does while the app's pages, not a game, have the input. */
public enum UiAction {
    NONE,
    FULLSCREEN,
    PREVIOUS_SECTION,
    NEXT_SECTION,
    MOVE_LEFT,
    MOVE_RIGHT,
    MOVE_UP,
    MOVE_DOWN,
    CLICK,
    BACK
}
