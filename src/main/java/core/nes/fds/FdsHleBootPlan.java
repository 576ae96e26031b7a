package core.nes.fds;

/**
 * What the high-level boot loads: the first side of the catalog and its files whose id is at
 * most the boot read file code.
 */
public final class FdsHleBootPlan {
    private final int bootSideIndex;
    private final int bootReadFileCode;
    private final FdsDiskId bootDiskId;

    private FdsHleBootPlan(int bootSideIndex, int bootReadFileCode, FdsDiskId bootDiskId) {
        this.bootSideIndex = bootSideIndex;
        this.bootReadFileCode = bootReadFileCode;
        this.bootDiskId = bootDiskId;
    }

    /**
     * An empty catalog gives a plan with no boot side (index -1) that loads nothing.
     */
    public static FdsHleBootPlan from(FdsDiskCatalog catalog) {
        if (catalog == null) {
            throw new IllegalArgumentException("Catalogo FDS requerido");
        }
        if (catalog.sides().isEmpty()) {
            return new FdsHleBootPlan(-1, -1, null);
        }
        FdsDiskSideCatalog side = catalog.sides().get(0);
        return new FdsHleBootPlan(side.sideIndex(), side.bootReadFileCode(), side.diskId());
    }

    public int bootSideIndex() {
        return bootSideIndex;
    }

    public int bootReadFileCode() {
        return bootReadFileCode;
    }

    public FdsDiskId bootDiskId() {
        return bootDiskId;
    }

    boolean isBootFile(FdsDiskFileEntry file) {
        return file.isDeclared() && file.fileId() <= bootReadFileCode;
    }
}
