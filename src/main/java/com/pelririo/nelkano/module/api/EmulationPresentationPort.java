package com.pelririo.nelkano.module.api;

/** Runtime presentation commands. */
public interface EmulationPresentationPort {
  /** Requests fullscreen presentation under the given request id. */
  void requestFullscreen(String requestId);

  /** Clears the fullscreen request with the given id. */
  void clearFullscreen(String requestId);
}
