/*
 * Immutable description of a setting row contributed by a module: an id, a section, labels, and
 * two optional callbacks. The registry gathers these from modules. value and perform call back
 * into the module with a Context, and each handles a missing callback instead of failing.
 */
package com.pelririo.nelkano.module.api;

import android.content.Context;

/** Declarative injected setting; modules do not create preference screens. */
public final class SettingsContribution {
  public interface ValueProvider { String value(Context context); }
  public interface Action { void run(Context context); }

  public final String id;
  public final String section;
  public final String iconLabel;
  public final String title;
  public final String subtitle;
  public final ValueProvider valueProvider;
  public final Action action;

  public SettingsContribution(
      String id, String section, String iconLabel, String title,
      String subtitle, ValueProvider valueProvider, Action action) {
    this.id = id;
    this.section = section;
    this.iconLabel = iconLabel;
    this.title = title;
    this.subtitle = subtitle;
    this.valueProvider = valueProvider;
    this.action = action;
  }

  /** Returns the provided value, or an empty string without a provider. */
  public String value(Context context) {
    // Exceptions thrown by the provider are not caught here and reach the caller.
    return valueProvider == null ? "" : valueProvider.value(context);
  }

  public void perform(Context context) {
    // Without an action, perform does nothing.
    if (action != null) action.run(context);
  }
}
