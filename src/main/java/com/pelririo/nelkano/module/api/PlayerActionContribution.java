/*
 * Immutable descriptor of a player action offered by a module. The registry keeps it only when
 * isVisible accepts the current session, and perform runs the module's action with a Context and
 * that session.
 */
package com.pelririo.nelkano.module.api;

import android.content.Context;

/** Runtime player action contribution; icon choice remains with the module application. */
public final class PlayerActionContribution {
  public interface Visibility { boolean isVisible(EmulationSession session); }
  public interface Action { void run(Context context, EmulationSession session); }

  public final String id;
  public final int iconResource;
  public final String contentDescription;
  public final Visibility visibility;
  public final Action action;

  public PlayerActionContribution(
      String id, int iconResource, String contentDescription,
      Visibility visibility, Action action) {
    this.id = id;
    this.iconResource = iconResource;
    this.contentDescription = contentDescription;
    this.visibility = visibility;
    this.action = action;
  }

  public boolean isVisible(EmulationSession session) {
    // A null Visibility means the action is shown for any session.
    return visibility == null || visibility.isVisible(session);
  }

  public void perform(Context context, EmulationSession session) {
    // Without an action, perform does nothing; exceptions thrown by the action reach the caller.
    if (action != null) action.run(context, session);
  }
}
