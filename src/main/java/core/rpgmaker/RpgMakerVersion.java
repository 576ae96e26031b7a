package core.rpgmaker;

/** RPG Maker editions detected from a project's scripts archive. */
public enum RpgMakerVersion {
    XP("RPG Maker XP", RpgMakerVersionGroup.RGSS, "rxdata"),
    VX("RPG Maker VX", RpgMakerVersionGroup.RGSS, "rvdata"),
    VX_ACE("RPG Maker VX Ace", RpgMakerVersionGroup.RGSS, "rvdata2");

    private final String label;
    private final RpgMakerVersionGroup group;
    private final String dataExtension;

    RpgMakerVersion(String label, RpgMakerVersionGroup group, String dataExtension) {
        this.label = label;
        this.group = group;
        this.dataExtension = dataExtension;
    }

    public String label() {
        return label;
    }

    public RpgMakerVersionGroup group() {
        return group;
    }

    /** Extension of the edition's data files, as in Data/Scripts.<extension>. */
    String dataExtension() {
        return dataExtension;
    }
}
