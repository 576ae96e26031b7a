package core.rpgmaker.backends.rgss.runtime;

/** A started project: its playable scene, the prepared project and the first frame. */
public final class RgssStartedProject implements AutoCloseable {
    /** How the start went: the frames run until the first frame could be shown. */
    public record Report(int attemptedFrames) {
    }

    private final RgssPreparedProject preparedProject;
    private final RgssXpPlayableScene scene;
    private final Report report;
    private final int[] initialFrameArgb;
    private boolean closed;

    RgssStartedProject(RgssPreparedProject preparedProject, RgssXpPlayableScene scene,
                       Report report, int[] initialFrameArgb) {
        this.preparedProject = preparedProject;
        this.scene = scene;
        this.report = report;
        this.initialFrameArgb = initialFrameArgb;
    }

    public RgssXpPlayableScene scene() {
        return scene;
    }

    public RgssPreparedProject preparedProject() {
        return preparedProject;
    }

    public Report report() {
        return report;
    }

    /** The first frame, copied when the project started. */
    public int[] initialFrameArgb() {
        return initialFrameArgb;
    }

    /** Stops the runtime and releases the prepared project (and its staged copy). */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            scene.close();
        } finally {
            preparedProject.close();
        }
    }
}
