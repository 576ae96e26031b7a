package com.pelririo.nelkanoandroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Key presses and releases for the RGSS scene, handed from the UI thread to the emulation loop.
 * A key changes at most once per frame: a release that arrives in the same frame as its press
 * (a tap) is held for the next frame, so the game sees the press. Events of different keys keep
 * their order; a repeated down or up of a key already in that state is dropped.
 */
final class RpgMakerRgssInputQueue {
    static final class Event {
        final int keyCode;
        final boolean pressed;
        final long timeMillis;

        Event(int keyCode, boolean pressed, long timeMillis) {
            this.keyCode = keyCode;
            this.pressed = pressed;
            this.timeMillis = timeMillis;
        }
    }

    private final List<Event> pending = new ArrayList<>();
    private final Map<Integer, Boolean> queuedState = new HashMap<>();
    private final Set<Integer> changedThisFrame = new HashSet<>();

    /** Queues a key change; events are kept in time order. */
    synchronized void offer(int keyCode, boolean down, long timeMillis) {
        Boolean last = queuedState.get(keyCode);
        if (last != null && last == down) {
            return;
        }
        queuedState.put(keyCode, down);
        int index = pending.size();
        while (index > 0 && pending.get(index - 1).timeMillis > timeMillis) {
            index--;
        }
        pending.add(index, new Event(keyCode, down, timeMillis));
    }

    /** Starts a new frame: every key may change once more. */
    synchronized void beginFrame() {
        changedThisFrame.clear();
    }

    /** The next event the current frame may apply, or null when the rest waits for later frames. */
    synchronized Event pollForCurrentFrame() {
        Set<Integer> waiting = new HashSet<>();
        for (Iterator<Event> iterator = pending.iterator(); iterator.hasNext(); ) {
            Event event = iterator.next();
            if (changedThisFrame.contains(event.keyCode) || waiting.contains(event.keyCode)) {
                // Later events of this key must stay behind this one.
                waiting.add(event.keyCode);
                continue;
            }
            iterator.remove();
            changedThisFrame.add(event.keyCode);
            return event;
        }
        return null;
    }

    synchronized void clear() {
        pending.clear();
        queuedState.clear();
        changedThisFrame.clear();
    }
}
