/*
 * Immutable value describing the emulation state: the running system, whether a session is active,
 * and whether it is fullscreen. The registry compares instances by value to skip repeated session
 * notifications.
 */
package com.pelririo.nelkano.module.api;

import java.util.Objects;

/** @noinspection NullableProblems */
public final class EmulationSession {
  /**
   * Starting session of the registry, which also substitutes it for a null update.
   */
  public static final EmulationSession NONE = new EmulationSession(
      EmulationSystem.NONE, false, false);

  public final EmulationSystem system;
  public final boolean active;
  public final boolean fullscreen;

  public EmulationSession(
      EmulationSystem system, boolean active, boolean fullscreen) {
    // A null system is stored as NONE, so equals and hashCode need no null checks.
    this.system = system == null ? EmulationSystem.NONE : system;
    this.active = active;
    this.fullscreen = fullscreen;
  }

  @Override public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof EmulationSession)) return false;
    EmulationSession session = (EmulationSession) other;
    return active == session.active && fullscreen == session.fullscreen
        && system == session.system;
  }

  @Override public int hashCode() {
    return Objects.hash(system, active, fullscreen);
  }
}
