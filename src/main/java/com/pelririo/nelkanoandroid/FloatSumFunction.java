/*
 * Adds two boxed Float values, which suits it as a Map.merge remapping function that accumulates a
 * running total per key.
 */
package com.pelririo.nelkanoandroid;

import java.util.function.BiFunction;

final class FloatSumFunction implements BiFunction<Float, Float, Float> {
    @Override
    public Float apply(Float pending, Float added) {
        return pending + added;
    }
}
