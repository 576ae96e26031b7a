/*
 * Counts the audio frames accepted and the frames played, so that a refilling stream knows when
 * enough is queued to start and a playing stream can detect new underruns; reset and flushed put
 * it back into refilling.
 */
package com.pelririo.nelkanoandroid;

final class NdsAudioBufferState {
	private long lastHead;
	private long playedFrames;
	private long acceptedFrames;
	private int lastUnderruns;
	private int primeFrames = 1;
	private boolean refilling = true;

	void reset(int primeFrames) {
		lastHead = 0L;
		playedFrames = 0L;
		acceptedFrames = 0L;
		lastUnderruns = 0;
		this.primeFrames = Math.max(1, primeFrames);
		refilling = true;
	}

	void flushed() {
		reset(primeFrames);
	}

	boolean observe(int playbackHead, int underruns) {
		long head = playbackHead & 0xffffffffL;
		// The head is an unsigned 32-bit counter, and masking the difference survives wraparound:
		// a last head of 0xFFFFFFF0 and a new head of 0x10 add 0x20 frames.
		playedFrames += (head - lastHead) & 0xffffffffL;
		lastHead = head;

		// Underruns are ignored while refilling, and a negative count is not stored.
		boolean underrunObserved = !refilling && underruns > lastUnderruns;
		if (underruns >= 0) lastUnderruns = underruns;
		return underrunObserved;
	}

	void accepted(int bytes) {
		// The byte count is turned into frames at four bytes each, so a trailing partial frame is
		// dropped.
		if (bytes > 0) acceptedFrames += bytes / 4;
	}

	long queuedFrames() {
		return Math.max(0L, acceptedFrames - playedFrames);
	}

	boolean ready() {
		return refilling && queuedFrames() >= primeFrames;
	}

	boolean refilling() {
		return refilling;
	}

	void started() {
		refilling = false;
	}
}
