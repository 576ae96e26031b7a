/*
 * Variants a visual context can request. OTHER is used when none is given.
 */
package com.pelririo.nelkano.gen3.graphics;

public enum Gen3VisualVariant {
    ON_FOOT,
    BIKE,
    SURF,
    OTHER
}
