package core.nes.fds;

import java.util.Collections;
import java.util.List;

/**
 * The files of one side with its header data: index in the image, boot read file code, disk id,
 * the file count block 2 declares, and how many hidden files follow the declared ones.
 */
public final class FdsDiskSideCatalog {
    private final int sideIndex;
    private final int bootReadFileCode;
    private final FdsDiskId diskId;
    private final int declaredFileCount;
    private final List<FdsDiskFileEntry> files;
    private final int hiddenFileCount;

    public FdsDiskSideCatalog(int sideIndex, int bootReadFileCode, FdsDiskId diskId, int declaredFileCount,
                              List<FdsDiskFileEntry> files, int hiddenFileCount) {
        this.sideIndex = sideIndex;
        this.bootReadFileCode = bootReadFileCode & 0xFF;
        this.diskId = diskId;
        this.declaredFileCount = declaredFileCount;
        this.files = Collections.unmodifiableList(List.copyOf(files));
        this.hiddenFileCount = hiddenFileCount;
    }

    public int sideIndex() {
        return sideIndex;
    }

    public int bootReadFileCode() {
        return bootReadFileCode;
    }

    public FdsDiskId diskId() {
        return diskId;
    }

    public int declaredFileCount() {
        return declaredFileCount;
    }

    public List<FdsDiskFileEntry> files() {
        return files;
    }

    public int hiddenFileCount() {
        return hiddenFileCount;
    }
}
