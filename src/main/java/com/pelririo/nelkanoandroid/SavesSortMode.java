package com.pelririo.nelkanoandroid;

/** Orden de la biblioteca de partidas guardadas. */
enum SavesSortMode {
    /** Mas reciente primero. */
    DATE_DESC("Fecha \u2193"),
    /** Mas antiguo primero. */
    DATE_ASC("Fecha \u2191"),
    /** Orden alfabetico. */
    ALPHABETICAL("ABC");

    /**
     * Display text; the arrows mark descending and ascending date order.
     */
    final String label;

    SavesSortMode(String label) {
        this.label = label;
    }
}
