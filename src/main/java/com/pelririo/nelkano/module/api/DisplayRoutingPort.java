package com.pelririo.nelkano.module.api;

/** Routes a module-owned display through a host defined screen slot. */
public interface DisplayRoutingPort {
  /**
   * Implementations key each route by sourceId, and clearRoute takes the same id.
   */
  void routeLocalScreen(
      String sourceId, EmulationSystem system, EmulationScreen screen);

  void clearRoute(String sourceId);
}
