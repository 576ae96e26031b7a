/*
 * Card size choices for the library, each with a display label.
 */
package com.pelririo.nelkanoandroid;

enum LibraryCardSize {
    COMPACT("Compacta"),
    LARGE("Grande");

    final String label;

    LibraryCardSize(String label) {
        this.label = label;
    }
}
