package com.pelririo.nelkanoandroid;

/**
 * How the library and saves lists are laid out. The order is fixed: libraryViewModeLabel reads
 * ordinal 0 as large, 1 as compact and 2 as list, and the name is stored in the preferences.
 */
enum LibraryViewMode {
    LARGE,
    COMPACT,
    LIST
}
