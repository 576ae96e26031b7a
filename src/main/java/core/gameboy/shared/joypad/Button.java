/*
 * Names the eight joypad inputs: four directions and four buttons.
 */
package core.gameboy.shared.joypad;

public enum Button {
    RIGHT, LEFT, UP, DOWN, A, B, SELECT, START
}
