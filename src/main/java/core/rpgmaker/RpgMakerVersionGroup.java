package core.rpgmaker;

/** Families of RPG Maker runtimes; the RGSS family runs Ruby scripts from Data/Scripts.*. */
public enum RpgMakerVersionGroup {
    RGSS
}
