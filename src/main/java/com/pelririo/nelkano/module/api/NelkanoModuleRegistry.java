/*
 * Discovers module factories from manifest metadata, registers modules by id, and forwards host
 * attach and detach, session changes and close to them. The modules map, host, session and closed
 * flag are guarded by the registry's monitor. Module callbacks run on a snapshot taken under the
 * lock but are invoked after it is released. Runtime exceptions from modules are logged, so one
 * module's failure does not stop delivery to the rest. After close, register and attachHost have
 * no effect, and the frame hub is closed with the registry.
 */
package com.pelririo.nelkano.module.api;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Crash-isolated in-memory lifecycle registry; closing it is explicit and idempotent. */
public final class NelkanoModuleRegistry implements AutoCloseable {
  public static final String META_DATA_PREFIX = "com.pelririo.nelkano.module.";
  private static final String TAG = "NelkanoModules";

  private final Application application;
  private final EmulationFrameHub frameHub;
  /**
   * Insertion order is kept, so callbacks and contributions follow registration order.
   */
  private final Map<String, NelkanoAndroidModule> modules = new LinkedHashMap<>();
  private ModuleHost host;
  private EmulationSession session = EmulationSession.NONE;
  private boolean closed;

  /** Package-private seam for supplying the frame hub. */
  NelkanoModuleRegistry(Application application, EmulationFrameHub frameHub) {
    this.application = application;
    this.frameHub = frameHub;
  }

  public NelkanoModuleRegistry(Application application) {
    this(application, new EmulationFrameHub());
  }

  /** Installs each non-empty {@code com.pelririo.nelkano.module.*} factory in manifest-key order. */
  public void discoverFromManifest() {
    // A failed package lookup is logged and ends discovery. A failure loading one factory is
    // caught inside loadFactory and does not stop later keys.
    try {
      Bundle metaData = application.getPackageManager().getApplicationInfo(
          application.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (metaData == null) return;
      List<String> keys = new ArrayList<>(metaData.keySet());
      // Sorting makes load order follow key names, not the Bundle's iteration order: for example,
      // a key ending in "a" loads before one ending in "b".
      Collections.sort(keys);
      for (String key : keys) {
        if (!key.startsWith(META_DATA_PREFIX)) continue;
        String value = metaData.getString(key);
        if (value == null || value.trim().isEmpty()) continue;
        loadFactory(value);
      }
    } catch (Exception error) {
      logError("Module discovery failed", error);
    }
  }

  /** Fences duplicate ids; an invalid module is not retained or partially active. */
  public boolean register(NelkanoAndroidModule module) {
    // The id must be non-blank; it is read again below, so a module whose id() changes between
    // calls is keyed by a later value.
    if (module == null || module.id() == null || module.id().trim().isEmpty()) return false;
    synchronized (this) {
      // The id is reserved before onCreate runs, so a concurrent register with the same id is
      // rejected while this module is still being created.
      if (closed || modules.containsKey(module.id())) return false;
      modules.put(module.id(), module);
    }
    try {
      // The callbacks run in this order: onCreate, then onHostAttached if a host is present, then
      // onSessionChanged. A module registered late therefore catches up with the state that
      // earlier modules already received.
      module.onCreate(new ModuleEnvironment(application, frameHub, this::invalidateUi));
      final ModuleHost attachedHost;
      final EmulationSession currentSession;
      synchronized (this) {
        attachedHost = host;
        currentSession = session;
      }
      if (attachedHost != null) module.onHostAttached(attachedHost);
      module.onSessionChanged(currentSession);
      return true;
    } catch (RuntimeException error) {
      synchronized (this) {
        modules.remove(module.id());
      }
      logError("Module failed during creation: " + module.id(), error);
      return false;
    }
  }

  public synchronized NelkanoAndroidModule module(String id) {
    return modules.get(id);
  }

  public EmulationFrameHub frameHub() {
    return frameHub;
  }

  /** Attaches a host, detaching modules from a different previously attached host first. */
  public void attachHost(ModuleHost attachedHost) {
    final List<NelkanoAndroidModule> previousHostModules;
    final List<NelkanoAndroidModule> rotatedHostModules;
    synchronized (this) {
      if (closed) return;
      ModuleHost previousHost = host;
      // Only a different host triggers detach callbacks. Re-attaching the same host sends
      // onHostAttached again with no onHostDetached before it.
      if (previousHost != null && previousHost != attachedHost) {
        previousHostModules = new ArrayList<>(modules.values());
      } else {
        previousHostModules = Collections.emptyList();
      }
      host = attachedHost;
      rotatedHostModules = new ArrayList<>(modules.values());
    }
    // Finish the predecessor host's callbacks before announcing its replacement.
    for (NelkanoAndroidModule module : previousHostModules) {
      safe(module::onHostDetached, module.id());
    }
    for (NelkanoAndroidModule module : rotatedHostModules) {
      safe(() -> module.onHostAttached(attachedHost), module.id());
    }
    // Pulls the new host's session. updateSession drops it if it equals the stored one.
    if (attachedHost != null) updateSession(attachedHost.currentSession());
  }

  public synchronized ModuleHost host() {
    return host;
  }

  /** Detaches only if the given host is the one currently attached. */
  public void detachHost(ModuleHost detachedHost) {
    final List<NelkanoAndroidModule> snapshot;
    synchronized (this) {
      // The check is by identity, so a stale host detaching after a replacement has attached is
      // ignored.
      if (host != detachedHost) return;
      host = null;
      snapshot = new ArrayList<>(modules.values());
    }
    for (NelkanoAndroidModule module : snapshot) {
      safe(module::onHostDetached, module.id());
    }
  }

  public void updateSession(EmulationSession newSession) {
    // A null update becomes NONE. An update equal by value to the stored session, for example the
    // same system with the same flags, is dropped below.
    if (newSession == null) newSession = EmulationSession.NONE;
    // This final copy is what the lambda captures, because newSession is reassigned above.
    final EmulationSession delivered = newSession;
    final List<NelkanoAndroidModule> snapshot;
    synchronized (this) {
      if (newSession.equals(session)) return;
      session = newSession;
      snapshot = new ArrayList<>(modules.values());
    }
    for (NelkanoAndroidModule module : snapshot) {
      safe(() -> module.onSessionChanged(delivered), module.id());
    }
  }

  /**
   * A module that throws or returns null adds nothing here, while the other modules still
   * contribute.
   */
  public List<SettingsContribution> settingsContributions() {
    List<SettingsContribution> result = new ArrayList<>();
    for (NelkanoAndroidModule module : modulesSnapshot()) {
      try {
        List<SettingsContribution> contributions = module.settingsContributions();
        if (contributions != null) result.addAll(contributions);
      } catch (RuntimeException error) {
        logError("Settings contribution failed: " + module.id(), error);
      }
    }
    return result;
  }

  /** Applies module-owned runtime visibility. */
  public List<PlayerActionContribution> playerActionContributions(EmulationSession actionSession) {
    List<PlayerActionContribution> result = new ArrayList<>();
    for (NelkanoAndroidModule module : modulesSnapshot()) {
      try {
        List<PlayerActionContribution> contributions = module.playerActionContributions();
        if (contributions == null) continue;
        for (PlayerActionContribution contribution : contributions) {
          // Null entries are skipped, and a contribution without a Visibility counts as visible.
          if (contribution != null && contribution.isVisible(actionSession)) result.add(contribution);
        }
      } catch (RuntimeException error) {
        logError("Player contribution failed: " + module.id(), error);
      }
    }
    return result;
  }

  /** Loads a factory class by name and registers the module it creates. */
  boolean loadFactory(String factoryClassName) {
    try {
      // Without an Application, the registry's own class loader is used.
      ClassLoader loader = application == null
          ? NelkanoModuleRegistry.class.getClassLoader() : application.getClassLoader();
      // Initialization is requested, so the factory's static initializers run here. The factory
      // also needs an accessible no-argument constructor.
      Class<?> factoryClass = Class.forName(factoryClassName, true, loader);
      Object factory = factoryClass.getDeclaredConstructor().newInstance();
      // A class of the wrong type is reported through the catch below, and loadFactory returns
      // false.
      if (!(factory instanceof NelkanoModuleFactory)) {
        throw new IllegalArgumentException(
            factoryClassName + " does not implement NelkanoModuleFactory");
      }
      return register(((NelkanoModuleFactory) factory).create());
    } catch (Exception error) {
      logError("Could not load module factory " + factoryClassName, error);
      return false;
    }
  }

  private synchronized List<NelkanoAndroidModule> modulesSnapshot() {
    return new ArrayList<>(modules.values());
  }

  private void invalidateUi() {
    final ModuleHost attachedHost;
    synchronized (this) {
      attachedHost = host;
    }
    // The host is read under the lock but called outside it.
    if (attachedHost != null) attachedHost.invalidateModuleUi();
  }

  /**
   * Only RuntimeException is caught; Errors still propagate to the caller.
   */
  private static void safe(Runnable callback, String moduleId) {
    try {
      callback.run();
    } catch (RuntimeException error) {
      logError("Module callback failed: " + moduleId, error);
    }
  }

  private static void logError(String message, Throwable error) {
    try {
      Log.e(TAG, message, error);
    } catch (RuntimeException ignored) {
      // Logging may be unavailable outside Android; it must not make error handling throw.
    }
  }

  @Override
  public void close() {
    final boolean hasAttachedHost;
    final List<NelkanoAndroidModule> snapshot;
    synchronized (this) {
      if (closed) return;
      hasAttachedHost = host != null;
      host = null;
      closed = true;
      snapshot = new ArrayList<>(modules.values());
      // Modules are cleared before the callbacks run, so module(id) already returns null during
      // onDestroy.
      modules.clear();
    }
    // onHostDetached is sent only if a host was attached. onDestroy follows for each module, and
    // the frame hub is closed last.
    if (hasAttachedHost) {
      for (NelkanoAndroidModule module : snapshot) safe(module::onHostDetached, module.id());
    }
    for (NelkanoAndroidModule module : snapshot) safe(module::onDestroy, module.id());
    frameHub.close();
  }
}
