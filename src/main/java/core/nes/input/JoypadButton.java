package core.nes.input;

/**
 * Botones del mando estandar, en el orden en que el registro de desplazamiento los entrega.
 */
public enum JoypadButton {
    A,
    B,
    SELECT,
    START,
    UP,
    DOWN,
    LEFT,
    RIGHT
}
