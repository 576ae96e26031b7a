package com.pelririo.nelkanoandroid;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Typed text and extended-key taps (RETURN, BACKSPACE, ESCAPE and the like) for the RGSS scene,
 * in the order they were entered. A tap is a press on one frame and its release on a following
 * frame. Within a frame, text goes before key changes: text after a key change, or a second change
 * of the same key, waits for the next frame, so the game reads everything in order.
 */
final class RpgMakerRgssTextInputQueue {
    static final class Event {
        final String text;
        final String key;
        final boolean pressed;

        private Event(String text, String key, boolean pressed) {
            this.text = text;
            this.key = key;
            this.pressed = pressed;
        }

        boolean isText() {
            return text != null;
        }
    }

    private final ArrayDeque<Event> pending = new ArrayDeque<>();
    private final Set<String> changedThisFrame = new HashSet<>();

    synchronized void offerText(String text) {
        if (text != null && !text.isEmpty()) {
            pending.add(new Event(text, null, false));
        }
    }

    synchronized void tapKey(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        pending.add(new Event(null, key, true));
        pending.add(new Event(null, key, false));
    }

    synchronized void beginFrame() {
        changedThisFrame.clear();
    }

    synchronized Event pollForCurrentFrame() {
        Event next = pending.peek();
        if (next == null) {
            return null;
        }
        if (next.isText() ? !changedThisFrame.isEmpty() : changedThisFrame.contains(next.key)) {
            return null;
        }
        pending.poll();
        if (!next.isText()) {
            changedThisFrame.add(next.key);
        }
        return next;
    }

    synchronized void clear() {
        pending.clear();
        changedThisFrame.clear();
    }
}
