/*
 * Bundles the application, the shared frame hub and a UI refresh callback that the registry
 * creates for each module's onCreate. The package-private constructor keeps creation inside this
 * package.
 */
package com.pelririo.nelkano.module.api;

import android.app.Application;

public final class ModuleEnvironment {
  private final Application application;
  private final EmulationFrameHub frameHub;
  private final Runnable uiInvalidator;

  ModuleEnvironment(
      Application application, EmulationFrameHub frameHub,
      Runnable uiInvalidator) {
    this.application = application;
    this.frameHub = frameHub;
    this.uiInvalidator = uiInvalidator;
  }

  public Application application() {
    return application;
  }

  public EmulationFrameHub frameHub() {
    return frameHub;
  }

  /** Requests a refresh of the host's module UI. */
  public void invalidateUi() {
    uiInvalidator.run();
  }
}
