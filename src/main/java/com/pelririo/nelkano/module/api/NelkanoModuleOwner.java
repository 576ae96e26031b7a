package com.pelririo.nelkano.module.api;

/** Implemented by the host that owns the module registry. */
public interface NelkanoModuleOwner {
  /**
   * Returns the registry whose lifecycle this host drives.
   */
  NelkanoModuleRegistry nelkanoModules();
}
