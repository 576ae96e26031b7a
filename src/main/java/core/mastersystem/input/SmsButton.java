package core.mastersystem.input;

/**
 * Pad buttons. START is the console's pause button on the Master System (it raises an NMI) and
 * the Start button of the Game Gear (read on port 0x00).
 */
public enum SmsButton {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    BUTTON_1,
    BUTTON_2,
    START
}
