/*
 * Drives the project bootstrap end to end on generated projects. prepare turns a project folder
 * and a cache folder into an RgssPreparedProject. start turns that into a closeable
 * RgssStartedProject whose scene renders ARGB frames tick by tick. A started project can also boot
 * straight from a captured state stream, and both prepare and start refuse input they cannot use.
 */
package core.rpgmaker.backends.rgss.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.rpgmaker.backends.rgss.RgssTestFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RgssXpSceneTest {
    /**
     * Input number passed to setRgssInputPressed to hold right.
     */
    private static final int RIGHT = 6;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startedProjectGivesFramesThatAdvanceAndFollowInput() throws Exception {
        Path root = RgssTestFiles.xpProject(temp.newFolder("xp").toPath(), "Demo");
        RgssProjectBootstrap bootstrap = new RgssProjectBootstrap();
        RgssPreparedProject prepared = bootstrap.prepare(root, temp.newFolder("cache").toPath());
        // The generated project has three script sections.
        assertEquals(3, prepared.scriptCount());
        try (RgssStartedProject started = bootstrap.start(prepared)) {
            RgssXpPlayableScene scene = started.scene();
            assertEquals(640, scene.viewportWidth());
            assertEquals(480, scene.viewportHeight());
            // The initial frame holds one ARGB int per pixel of the 640x480 viewport.
            assertEquals(640 * 480, started.initialFrameArgb().length);
            long revision = scene.frameRevision();
            // tickFrame returns true here, and after it both the revision and the pixels differ
            // from the initial frame.
            assertTrue(scene.tickFrame());
            assertNotEquals(revision, scene.frameRevision());
            assertFalse(java.util.Arrays.equals(started.initialFrameArgb(), scene.frameArgb()));

            // Pixel 33 of the first row is not white before right is held, and it is white after
            // one more tick with right held.
            int squareEdge = 33;
            assertNotEquals(0xffffffff, scene.frameArgb()[squareEdge]);
            scene.setRgssInputPressed(RIGHT, true);
            scene.tickFrame();
            assertEquals(0xffffffff, scene.frameArgb()[squareEdge]);
        }
    }

    @Test
    public void capturedStateResumesAtItsFrameAndOtherProjectIsRefused() throws Exception {
        Path root = RgssTestFiles.xpProject(temp.newFolder("xp").toPath(), "Demo");
        Path cache = temp.newFolder("cache").toPath();
        RgssProjectBootstrap bootstrap = new RgssProjectBootstrap();
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        int[] captured;
        try (RgssStartedProject started = bootstrap.start(bootstrap.prepare(root, cache))) {
            RgssXpPlayableScene scene = started.scene();
            scene.setRgssInputPressed(RIGHT, true);
            // Five ticks with right held give a frame that differs from the start before the
            // capture.
            for (int i = 0; i < 5; i++) {
                scene.tickFrame();
            }
            // The scene has to report support before captureState is tried.
            assertTrue(scene.stateCapability().isSupported());
            try (RgssRuntimeStateCapture capture = scene.captureState()) {
                capture.writeTo(state);
            }
            // A copy is kept for later comparison, after two more ticks have changed the frame.
            captured = scene.frameArgb().clone();
            scene.tickFrame();
            scene.tickFrame();
            assertFalse(java.util.Arrays.equals(captured, scene.frameArgb()));

            List<RgssStateRestorePhase> phases = new ArrayList<>();
            // The observer records each restore phase, and returning false from isCancelled lets
            // the load run to the end.
            scene.loadState(new ByteArrayInputStream(state.toByteArray()), new RgssStateRestoreObserver() {
                @Override
                public void onPhase(RgssStateRestorePhase phase) {
                    phases.add(phase);
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
            assertArrayEquals(captured, scene.frameArgb());
            // Rendering is the last phase the load reports.
            assertEquals(RgssStateRestorePhase.RENDERING, phases.get(phases.size() - 1));
        }

        // Starting with the state stream must give the captured frame as the very first frame.
        try (RgssStartedProject fromState = bootstrap.start(bootstrap.prepare(root, cache),
                new ByteArrayInputStream(state.toByteArray()), RgssStateRestoreObserver.NONE)) {
            assertArrayEquals(captured, fromState.initialFrameArgb());
        }

        Path other = RgssTestFiles.xpProject(temp.newFolder("other").toPath(), "Other");
        // A project with different scripts, prepared with the same cache, must not accept the
        // state: start is refused with a message about a different or modified project.
        Files.write(other.resolve("Data/Scripts.rxdata"), RgssTestFiles.scripts(new String[] {"1", "Main", "p 2\n"}));
        RgssPreparedProject otherPrepared = bootstrap.prepare(other, cache);
        IOException refused = assertThrows(IOException.class, () -> bootstrap.start(otherPrepared,
                new ByteArrayInputStream(state.toByteArray()), RgssStateRestoreObserver.NONE));
        assertTrue(refused.getMessage(), refused.getMessage().contains("different or modified project"));
        // The start was refused, so the prepared project is closed here.
        otherPrepared.close();
    }

    @Test
    public void projectShippedAsRgssadStartsAndVxIsRefused() throws Exception {
        Path plain = RgssTestFiles.xpProject(temp.newFolder("plain").toPath(), "Demo");
        Path packed = temp.newFolder("packed").toPath();
        // Only the scripts file is packed into Game.rgssad.
        Files.write(packed.resolve("Game.rgssad"), RgssTestFiles.rgssad(Map.of(
                "Data/Scripts.rxdata", Files.readAllBytes(plain.resolve("Data/Scripts.rxdata")))));
        RgssProjectBootstrap bootstrap = new RgssProjectBootstrap();
        RgssPreparedProject prepared = bootstrap.prepare(packed, temp.newFolder("cache").toPath());
        // A project shipped as an archive is reported as staged.
        assertTrue(prepared.staged());
        try (RgssStartedProject started = bootstrap.start(prepared)) {
            assertTrue(started.scene().tickFrame());
            // The runtime root is the packed folder itself.
            assertEquals(packed.toAbsolutePath().normalize(), started.preparedProject().runtimeRoot());
        }
        // After the started project closes, the first read overlay path no longer exists.
        assertFalse(Files.exists(prepared.readOverlays().get(0)));

        Path vx = temp.newFolder("vx").toPath();
        Files.createDirectories(vx.resolve("Data"));
        // A project with Data/Scripts.rvdata is refused by prepare itself, with a message naming
        // VX.
        Files.write(vx.resolve("Data/Scripts.rvdata"), RgssTestFiles.scripts(new String[] {"1", "Main", "p 1\n"}));
        IOException refused = assertThrows(IOException.class,
                () -> bootstrap.prepare(vx, temp.newFolder("cache2").toPath()));
        assertTrue(refused.getMessage().contains("RPG Maker VX"));
    }
}
