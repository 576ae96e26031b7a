package com.pelririo.nelkano.module.api;

import java.util.Collections;
import java.util.List;

/** API exposed to independently shipped Nelkano module applications. */
public interface NelkanoAndroidModule {
  /** Unique, non-blank identifier. */
  String id();

  /** Called once when the module is registered. */
  default void onCreate(ModuleEnvironment environment) {}

  /** Called when the registry is closed. */
  default void onDestroy() {}

  /** Called when a host is attached. */
  default void onHostAttached(ModuleHost host) {}

  /**
   * Also called when a different host replaces this one, and on registry close while a host is
   * attached.
   */
  default void onHostDetached() {}

  /** Called when the emulation session changes. */
  default void onSessionChanged(EmulationSession session) {}

  /**
   * The registry treats a null list as empty and skips null entries in player actions.
   */
  default List<SettingsContribution> settingsContributions() {
    return Collections.emptyList();
  }

  default List<PlayerActionContribution> playerActionContributions() {
    return Collections.emptyList();
  }
}
