package com.pelririo.nelkano.module.api;

/** Narrow host interface handed to modules while a host is attached. */
public interface ModuleHost {
  /**
   * The registry reads this on every attach and forwards it to modules if it changed.
   */
  EmulationSession currentSession();

  RemoteTouchPort remoteTouch();

  EmulationPresentationPort presentation();

  DisplayRoutingPort displayRouting();

  /** Requests a refresh of module UI. */
  void invalidateModuleUi();
}
