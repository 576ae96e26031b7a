package com.pelririo.nelkano.module.api;

public final class R {
  private R() {}
}
