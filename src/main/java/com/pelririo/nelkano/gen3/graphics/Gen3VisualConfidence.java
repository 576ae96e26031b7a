/*
 * Labels how a visual was obtained. The trainer front resolver assigns EXACT.
 */
package com.pelririo.nelkano.gen3.graphics;

public enum Gen3VisualConfidence {
    EXACT,
    FRAME_MATCHED,
    RAM_ASSUMED,
    OAM_FALLBACK,
    UNAVAILABLE
}
