/*
 * Declares an empty final class with no fields or methods.
 */
package com.pelririo.nelkanoandroid;

public final /* synthetic */ class MainActivityShell$$ExternalSyntheticApiModelOutline0 {
}
