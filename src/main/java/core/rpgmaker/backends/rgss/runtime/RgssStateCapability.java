/*
 * Tells whether RPGMState capture is available: one shared supported value with an empty reason,
 * or an unsupported value carrying its reason.
 */
package core.rpgmaker.backends.rgss.runtime;

/** Whether RPGMState can be captured now, and why not when it cannot. */
public final class RgssStateCapability {
    /**
     * One instance serves every supported answer, as it holds no other state.
     */
    private static final RgssStateCapability SUPPORTED = new RgssStateCapability(true, "");

    private final boolean supported;
    private final String reason;

    private RgssStateCapability(boolean supported, String reason) {
        this.supported = supported;
        this.reason = reason;
    }

    public static RgssStateCapability supported() {
        return SUPPORTED;
    }

    /**
     * A null reason becomes empty, so reason() never returns null.
     */
    public static RgssStateCapability unsupported(String reason) {
        return new RgssStateCapability(false, reason == null ? "" : reason);
    }

    public boolean isSupported() {
        return supported;
    }

    /** Empty when supported. */
    public String reason() {
        return reason;
    }
}
