/*
 * The three moves, each with a display label and the base power used by the engine's damage rule.
 */
package com.pelririo.nelkanoandroid.online.battle;

public enum BattleMove {
    STRIKE("Strike", 8),
    GUARD("Guard", 2),
    FOCUS("Focus", 5);

    public final String label;
    public final int power;

    BattleMove(String label, int power) {
        this.label = label;
        this.power = power;
    }

    /**
     * Matches the enum name or the label, ignoring case, so "guard" gives GUARD; null or unknown
     * text falls back to STRIKE.
     */
    public static BattleMove fromId(String value) {
        if (value != null) {
            for (BattleMove move : values()) {
                if (move.name().equalsIgnoreCase(value) || move.label.equalsIgnoreCase(value)) {
                    return move;
                }
            }
        }
        return STRIKE;
    }
}
