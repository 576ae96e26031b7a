package com.pelririo.nelkano.module.api;

/** Host-agnostic dual-display identifiers. */
public enum EmulationScreen {
  /**
   * Declaration order is the order the frame hub drains pending screens.
   */
  BOTH,
  TOP,
  BOTTOM;
}
