package core.rpgmaker.backends.rgss.runtime;

/** The steps of an RPGMState restore, in the order they are reported. */
public enum RgssStateRestorePhase {
    VALIDATING,
    PREPARING_BOOT,
    LOADING_SCRIPTS,
    LOADING_CHECKPOINT,
    RESTORING_SCENE,
    RENDERING
}
