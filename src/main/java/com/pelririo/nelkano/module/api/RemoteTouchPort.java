package com.pelririo.nelkano.module.api;

/** Optional, host-owned touch input routing. */
public interface RemoteTouchPort {
  /**
   * The registry never calls this; hosts expose it through ModuleHost.remoteTouch().
   */
  void sendTouch(EmulationSystem system, int bottomScreenX, int bottomScreenY,
      boolean pressed);

  void releaseTouch(EmulationSystem system);
}
