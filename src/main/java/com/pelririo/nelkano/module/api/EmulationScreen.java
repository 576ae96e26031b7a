package com.pelririo.nelkano.module.api;

/** Host-agnostic dual-display identifiers. */
public enum EmulationScreen {
  /**
   * Declaration order breaks ties when the frame hub drains pending screens.
   */
  BOTH,
  TOP,
  BOTTOM;
}
