package com.pelririo.nelkano.module.api;

/**
 * Public zero-argument factory named by each {@code com.pelririo.nelkano.module.*} manifest value.
 */
public interface NelkanoModuleFactory {
  /**
   * Returning null, or a module with a blank or duplicate id, makes registration fail.
   */
  NelkanoAndroidModule create();
}
