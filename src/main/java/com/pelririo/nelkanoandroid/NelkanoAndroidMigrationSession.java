package com.pelririo.nelkanoandroid;

import java.io.File;

/** Remembers the game, state and family a migration started from, for returning to it. */
public final class NelkanoAndroidMigrationSession {
  /**
   * Each field is volatile on its own. clear resets them one by one, not as one step.
   */
  public volatile RomEntry originEntry;
  public volatile File originState;
  public volatile String originFamily;
  public volatile boolean returnRequested;

  public void clear() {
    originEntry = null;
    originState = null;
    originFamily = null;
    returnRequested = false;
  }
}
