package com.pelririo.nelkano.module.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Render bridge between an emulator core and module renderers.
 *
 * <p>Publishing copies the frame on the caller's thread; listeners are invoked on the hub's
 * executor. A new frame for the same (system, screen) replaces any undelivered previous
 * frame so slow receivers decimate instead of creating latency or backlog.</p>
 */
public final class EmulationFrameHub implements AutoCloseable {
  /**
   * Closing removes the subscriber by identity. Closing twice, or after the hub is closed, does
   * nothing more.
   */
  public interface Subscription extends AutoCloseable {
    @Override void close();
  }

  public interface FrameFilter {
    boolean accepts(EmulationSystem system, EmulationScreen screen);
  }

  public interface FrameListener {
    /** Called on the hub's executor. `pixels` is reused after this callback; copy immediately if needed. */
    void onFrame(ArgbFrame frame);
  }

  /** Delivery handle for one frame of one screen stream. */
  public static final class ArgbFrame {
    public final EmulationSystem system;
    public final EmulationScreen screen;
    /**
     * Always exactly width*height entries long, because the slot sizes its buffers to the pixel
     * count.
     */
    public final int[] pixels;
    public final int width;
    public final int height;
    public final long timestampNs;
    /**
     * Lets releaseFrame hand the buffer back to the slot it came from.
     */
    private final Slot owner;

    private ArgbFrame(
        EmulationSystem system, EmulationScreen screen, int[] pixels, int width,
        int height, long timestampNs, Slot owner) {
      this.system = system;
      this.screen = screen;
      this.pixels = pixels;
      this.width = width;
      this.height = height;
      this.timestampNs = timestampNs;
      this.owner = owner;
    }
  }

  /**
   * Per (system, screen) buffer set. A buffer is in at most one role: pending is being filled by
   * publish, delivery is being read by listeners, spare is waiting for reuse.
   */
  private static final class Slot {
    int[] pendingPixels;
    int[] deliveryPixels;
    int[] sparePixels;
    int width;
    int height;
    long timestampNs;
    boolean pending;
    long lastDelivered;
  }

  private static final class Subscriber {
    final FrameFilter filter;
    final FrameListener listener;

    Subscriber(FrameFilter filter, FrameListener listener) {
      this.filter = filter;
      this.listener = listener;
    }
  }

  private final Executor executor;
  private final ExecutorService ownedExecutor;
  private final Object lock = new Object();
  private final List<Subscriber> subscribers = new ArrayList<>();
  private final Map<EmulationSystem, EnumMap<EmulationScreen, Slot>> slots =
      new EnumMap<>(EmulationSystem.class);
  private boolean drainScheduled;
  private boolean closed;
  private long deliverySequence;

  public EmulationFrameHub() {
    // Daemon thread, so an unclosed hub does not keep the process alive.
    this(Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "nelkano-frame-hub");
      thread.setDaemon(true);
      return thread;
    }), true);
  }

  /** Seam for substituting the delivery executor; the hub does not shut it down. */
  EmulationFrameHub(Executor executor) {
    this(executor, false);
  }

  private EmulationFrameHub(Executor executor, boolean ownsExecutor) {
    this.executor = executor;
    // Only an executor created here is shut down on close.
    ownedExecutor = ownsExecutor && executor instanceof ExecutorService
        ? (ExecutorService) executor : null;
  }

  /** Listeners are called on the hub's executor; do not retain `pixels` once the callback returns. */
  public Subscription subscribe(FrameFilter filter, FrameListener listener) {
    if (filter == null || listener == null) {
      throw new IllegalArgumentException("filter/listener");
    }
    Subscriber subscriber = new Subscriber(filter, listener);
    synchronized (lock) {
      if (closed) {
        throw new IllegalStateException("Frame hub closed");
      }
      subscribers.add(subscriber);
    }
    return () -> {
      synchronized (lock) {
        subscribers.remove(subscriber);
      }
    };
  }

  /** @param pixels packed ARGB with at least width*height entries. */
  public boolean publishArgb(
      EmulationSystem system, EmulationScreen screen, int[] pixels, int width,
      int height, long timestampNanos) {
    if (system == null || screen == null || pixels == null || width <= 0 || height <= 0) {
      return false;
    }
    // For example, a 256x192 screen copies 49152 ints.
    final int pixelCount = width * height;
    if (pixels.length < pixelCount) {
      return false;
    }
    synchronized (lock) {
      // With no accepting subscriber the frame is dropped before any copy or allocation.
      if (closed || !hasConsumerLocked(system, screen)) {
        return false;
      }
      Slot slot = slots.computeIfAbsent(system, current -> new EnumMap<>(EmulationScreen.class))
          .computeIfAbsent(screen, current -> new Slot());
      // An undelivered pending buffer of the right size is overwritten in place, which is how
      // older frames get dropped. Equal pixel counts with different shapes, such as 256x384 and
      // 384x256, share a buffer.
      if (slot.pendingPixels == null || slot.pendingPixels.length != pixelCount) {
        if (slot.sparePixels != null && slot.sparePixels.length == pixelCount) {
          slot.pendingPixels = slot.sparePixels;
          slot.sparePixels = null;
        } else {
          slot.pendingPixels = new int[pixelCount];
        }
      }
      System.arraycopy(pixels, 0, slot.pendingPixels, 0, pixelCount);
      slot.width = width;
      slot.height = height;
      slot.timestampNs = timestampNanos;
      slot.pending = true;
      // At most one drain task is queued at a time. The drain clears the flag under the lock only
      // when nothing is pending, so no publish goes unscheduled.
      if (!drainScheduled) {
        drainScheduled = true;
        executor.execute(this::drain);
      }
      return true;
    }
  }

  public int subscriberCount() {
    synchronized (lock) {
      return subscribers.size();
    }
  }

  public boolean hasConsumer(EmulationSystem system, EmulationScreen screen) {
    if (system == null || screen == null) return false;
    synchronized (lock) {
      return !closed && hasConsumerLocked(system, screen);
    }
  }

  private boolean hasConsumerLocked(EmulationSystem system, EmulationScreen screen) {
    for (Subscriber subscriber : subscribers) {
      if (subscriber.filter.accepts(system, screen)) return true;
    }
    return false;
  }

  private void drain() {
    while (true) {
      final ArgbFrame frame;
      final List<Subscriber> targets;
      synchronized (lock) {
        frame = nextFrameLocked();
        if (frame == null) {
          drainScheduled = false;
          return;
        }
        // Targets are snapshotted under the lock so that listeners run without it. Subscribing or
        // unsubscribing during delivery affects only later frames.
        targets = new ArrayList<>();
        for (Subscriber subscriber : subscribers) {
          if (subscriber.filter.accepts(frame.system, frame.screen)) targets.add(subscriber);
        }
      }
      try {
        for (Subscriber subscriber : targets) {
          try {
            subscriber.listener.onFrame(frame);
          } catch (RuntimeException ignored) {
            // One buggy or stale renderer must not affect the emulator or other modules.
          }
        }
      } finally {
        // Runs even if a listener throws an Error, so the buffer is still returned to the slot.
        releaseFrame(frame);
      }
    }
  }

  private ArgbFrame nextFrameLocked() {
    // The pending slot delivered least recently is handed out first; EnumMap iterates in
    // declaration order, which breaks ties. The drain loop continues until no slot is pending.
    Slot slot = null;
    EmulationSystem system = null;
    EmulationScreen screen = null;
    for (Map.Entry<EmulationSystem, EnumMap<EmulationScreen, Slot>> systemEntry : slots.entrySet()) {
      for (Map.Entry<EmulationScreen, Slot> screenEntry : systemEntry.getValue().entrySet()) {
        Slot candidate = screenEntry.getValue();
        if (!candidate.pending || candidate.pendingPixels == null) continue;
        if (slot == null || candidate.lastDelivered < slot.lastDelivered) {
          slot = candidate;
          system = systemEntry.getKey();
          screen = screenEntry.getKey();
        }
      }
    }
    if (slot == null) return null;
    slot.pending = false;
    slot.lastDelivered = ++deliverySequence;
    // Hand the filled buffer to delivery; the next publish takes the spare or a new buffer,
    // and the delivered buffer stays owned by the slot until every renderer has finished.
    slot.deliveryPixels = slot.pendingPixels;
    slot.pendingPixels = null;
    return new ArgbFrame(
        system, screen, slot.deliveryPixels,
        slot.width, slot.height, slot.timestampNs, slot);
  }

  private void releaseFrame(ArgbFrame frame) {
    synchronized (lock) {
      Slot slot = frame.owner;
      if (slot.deliveryPixels != frame.pixels) {
        // The slot no longer delivers this buffer; do not recycle it.
        return;
      }
      slot.deliveryPixels = null;
      // Any older spare is dropped; a slot keeps at most one spare buffer.
      slot.sparePixels = frame.pixels;
    }
  }

  @Override
  public void close() {
    synchronized (lock) {
      // After this, publish returns false and subscribe throws. The executor is shut down outside
      // the lock.
      closed = true;
      subscribers.clear();
      slots.clear();
    }
    if (ownedExecutor != null) {
      ownedExecutor.shutdownNow();
    }
  }
}
