/*
 * Keeps only the side's files that the plan marks as boot files and wraps them in a new side
 * catalog. It then hands that catalog to the declared-file loader, which applies its own type
 * filter and file order.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the boot files of a side the way the BIOS does at power-on, without a disk drive.
 */
public final class FdsHleBootLoader {
    private FdsHleBootLoader() {
    }

    public static FdsDiskLoadReport loadSide(FdsDiskSideCatalog side, FdsHleBootPlan plan,
                                             FdsDiskFileLoader.Target target) {
        if (side == null || plan == null || target == null) {
            throw new IllegalArgumentException("Cara, plan y destino FDS requeridos");
        }
        List<FdsDiskFileEntry> bootFiles = new ArrayList<>();
        for (FdsDiskFileEntry file : side.files()) {
            if (plan.isBootFile(file)) {
                bootFiles.add(file);
            }
        }
        // The declared count is set to the size of the boot list, with no hidden files. Each entry
        // keeps its own declared flag, which isBootFile has already required to be true.
        FdsDiskSideCatalog bootSide = new FdsDiskSideCatalog(side.sideIndex(), side.bootReadFileCode(),
                side.diskId(), bootFiles.size(), bootFiles, 0);
        return FdsDiskFileLoader.loadDeclaredFiles(bootSide, target);
    }
}
