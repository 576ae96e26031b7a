package shared.input;

/** Maps gamepad buttons to page actions: the d-pad moves focus, A clicks, B goes back. */
public final class GamepadPolicy {
    private GamepadPolicy() {
    }

    public static UiAction uiAction(CommonButton button) {
        if (button == null) return UiAction.NONE;
        switch (button) {
            case UP:
                return UiAction.MOVE_UP;
            case DOWN:
                return UiAction.MOVE_DOWN;
            case LEFT:
                return UiAction.MOVE_LEFT;
            case RIGHT:
                return UiAction.MOVE_RIGHT;
            case A:
                return UiAction.CLICK;
            case B:
                return UiAction.BACK;
            case L:
                return UiAction.PREVIOUS_SECTION;
            case R:
                return UiAction.NEXT_SECTION;
            case HOME:
                return UiAction.FULLSCREEN;
            default:
                // START and SELECT have no page action.
                return UiAction.NONE;
        }
    }
}
