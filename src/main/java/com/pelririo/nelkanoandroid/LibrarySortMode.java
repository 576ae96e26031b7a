package com.pelririo.nelkanoandroid;

/** Library order. The names match SavesSortMode's, since the pages convert with valueOf. */
enum LibrarySortMode {
    /** Most recent first. */
    DATE_DESC,
    /** Oldest first. */
    DATE_ASC,
    /** By name. */
    ALPHABETICAL
}
