package core.rpgmaker.backends.rgss.runtime;

/** Follows an RPGMState restore and may cancel it between steps. */
public interface RgssStateRestoreObserver {
    /** Reports nothing and never cancels. */
    RgssStateRestoreObserver NONE = new RgssStateRestoreObserver() {
        @Override
        public void onPhase(RgssStateRestorePhase phase) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    void onPhase(RgssStateRestorePhase phase);

    boolean isCancelled();
}
