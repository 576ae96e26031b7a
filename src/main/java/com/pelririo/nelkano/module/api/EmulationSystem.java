package com.pelririo.nelkano.module.api;

/** Host-agnostic platform identity used to decide whether dual-screen UI is relevant. */
public enum EmulationSystem {
  NONE,
  NDS,
  N3DS,
  OTHER;

  public boolean hasDualScreens() {
    return this == NDS || this == N3DS;
  }

  public static EmulationSystem fromName(String name) {
    if (name == null) return NONE;
    if ("NDS".equalsIgnoreCase(name)) return NDS;
    if ("N3DS".equalsIgnoreCase(name) || "3DS".equalsIgnoreCase(name)) return N3DS;
    // Blank or "NONE" gives NONE; anything else unrecognised gives OTHER. Only the blank check
    // trims, so " NDS" becomes OTHER.
    return name.trim().isEmpty() || "NONE".equalsIgnoreCase(name) ? NONE : OTHER;
  }
}
