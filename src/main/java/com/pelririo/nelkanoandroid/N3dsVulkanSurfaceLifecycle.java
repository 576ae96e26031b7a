/*
 * Tracks whether the rendering surface for the current launch has been bound, and gives each
 * rebind a token made of the launch generation and a surface epoch so that stale callbacks can be
 * rejected. beginRebind opens a new epoch and returns its number, and callers pass that pair back
 * to every other method. The state moves between DEFERRED and PENDING through deferHost and
 * resumeHost. beginBind then claims the single bind attempt for the epoch, and completeBind ends
 * it as BOUND or FAILED. A pending epoch carries a REBIND_TIMEOUT_MS deadline that failTimeout and
 * deadlineExpired check.
 */
package com.pelririo.nelkanoandroid;

final class N3dsVulkanSurfaceLifecycle {
	enum BindState {
		DEFERRED,
		PENDING,
		BOUND,
		FAILED
	}

	static final long REBIND_TIMEOUT_MS = 1500L;

	/**
	 * Long.MIN_VALUE stands for no launch yet, and reset puts it back.
	 */
	private long launchGeneration = Long.MIN_VALUE;
	private long surfaceEpoch;
	private boolean surfaceEpochActive;
	private BindState bindState = BindState.DEFERRED;
	private boolean bindAttempted;
	private long rebindDeadlineMs;

	void beginLaunch(long launchGeneration) {
		this.launchGeneration = launchGeneration;
		surfaceEpoch = 0L;
		surfaceEpochActive = false;
		bindState = BindState.DEFERRED;
		bindAttempted = false;
		rebindDeadlineMs = 0L;
	}

	long beginRebind(long launchGeneration, long nowMs) {
		return beginRebind(launchGeneration, nowMs, true);
	}

	long beginRebind(long launchGeneration, long nowMs, boolean hostActive) {
		// A new generation clears the epoch counter, so epochs restart at 1 for each launch; for
		// example, beginRebind(7, 1000) after generation 6 returns 1 with a deadline of 2500.
		if (this.launchGeneration != launchGeneration) beginLaunch(launchGeneration);
		surfaceEpoch++;
		surfaceEpochActive = true;
		bindState = hostActive ? BindState.PENDING : BindState.DEFERRED;
		bindAttempted = false;
		// A zero deadline means no timeout is running, and deferHost, completeBind and the failure
		// paths clear it the same way.
		rebindDeadlineMs = hostActive ? nowMs + REBIND_TIMEOUT_MS : 0L;
		return surfaceEpoch;
	}

	/**
	 * The token must match both the current launch and the latest epoch. Before any beginRebind,
	 * or after reset, this is false because surfaceEpochActive is false.
	 */
	boolean accepts(long launchGeneration, long surfaceEpoch) {
		return surfaceEpochActive
			&& this.launchGeneration == launchGeneration
			&& this.surfaceEpoch == surfaceEpoch;
	}

	boolean canBind(long launchGeneration, long surfaceEpoch) {
		return accepts(launchGeneration, surfaceEpoch)
			&& !bindAttempted
			&& (bindState == BindState.DEFERRED || bindState == BindState.PENDING);
	}

	boolean deferHost(long launchGeneration, long surfaceEpoch) {
		if (!canBind(launchGeneration, surfaceEpoch)) return false;
		bindState = BindState.DEFERRED;
		rebindDeadlineMs = 0L;
		return true;
	}

	boolean resumeHost(long launchGeneration, long surfaceEpoch, long nowMs) {
		if (!canBind(launchGeneration, surfaceEpoch)) return false;
		if (bindState == BindState.DEFERRED) {
			bindState = BindState.PENDING;
			rebindDeadlineMs = nowMs + REBIND_TIMEOUT_MS;
		}
		return true;
	}

	/**
	 * Binding starts only from PENDING and only once per epoch, through bindAttempted, so a
	 * deferred host must call resumeHost first.
	 */
	boolean beginBind(long launchGeneration, long surfaceEpoch) {
		if (!canBind(launchGeneration, surfaceEpoch) || bindState != BindState.PENDING) return false;
		bindAttempted = true;
		return true;
	}

	boolean completeBind(long launchGeneration, long surfaceEpoch, boolean bound) {
		// This uses accepts rather than canBind because bindAttempted is already true by the time
		// the bind completes.
		if (!accepts(launchGeneration, surfaceEpoch) || !bindAttempted || bindState != BindState.PENDING) return false;
		bindState = bound ? BindState.BOUND : BindState.FAILED;
		rebindDeadlineMs = 0L;
		return true;
	}

	/**
	 * Because this goes through canBind, the timeout stops firing once beginBind has claimed the
	 * attempt, and completeBind decides the outcome. With a deadline of 2500, nowMs 2499 returns
	 * false and 2500 fails the epoch.
	 */
	boolean failTimeout(long launchGeneration, long surfaceEpoch, long nowMs) {
		if (!canBind(launchGeneration, surfaceEpoch)
			|| bindState != BindState.PENDING
			|| nowMs < rebindDeadlineMs) {
			return false;
		}
		bindState = BindState.FAILED;
		rebindDeadlineMs = 0L;
		return true;
	}

	/**
	 * This fails the epoch from any state except FAILED, including BOUND, and returns false when
	 * the epoch has already failed so the caller handles the transition once.
	 */
	boolean fail(long launchGeneration, long surfaceEpoch) {
		if (!accepts(launchGeneration, surfaceEpoch) || bindState == BindState.FAILED) return false;
		bindState = BindState.FAILED;
		rebindDeadlineMs = 0L;
		return true;
	}

	/**
	 * Unlike failTimeout, this ignores bindAttempted and changes no state.
	 */
	boolean deadlineExpired(long launchGeneration, long surfaceEpoch, long nowMs) {
		return accepts(launchGeneration, surfaceEpoch)
			&& bindState == BindState.PENDING
			&& nowMs >= rebindDeadlineMs;
	}

	boolean shouldDeferFrame(long launchGeneration, long surfaceEpoch, long nowMs) {
		return accepts(launchGeneration, surfaceEpoch) && bindState != BindState.BOUND;
	}

	boolean isPending(long launchGeneration, long surfaceEpoch) {
		return accepts(launchGeneration, surfaceEpoch)
			&& (bindState == BindState.DEFERRED || bindState == BindState.PENDING);
	}

	boolean isDeferred(long launchGeneration, long surfaceEpoch) {
		return accepts(launchGeneration, surfaceEpoch) && bindState == BindState.DEFERRED;
	}

	BindState state(long launchGeneration, long surfaceEpoch) {
		// A stale token reads as FAILED.
		if (!accepts(launchGeneration, surfaceEpoch)) return BindState.FAILED;
		return bindState;
	}

	void reset() {
		launchGeneration = Long.MIN_VALUE;
		surfaceEpoch = 0L;
		surfaceEpochActive = false;
		bindState = BindState.DEFERRED;
		bindAttempted = false;
		rebindDeadlineMs = 0L;
	}
}
