/*
 * Runs the native game cores directly, without any activity, and checks what each returns from
 * load, step, frame copy, audio drain and save/load state. One test per group: the PS1 session
 * opened from a cue sheet; two GBA cores joined by a cable link; and the NDS, 3DS and Mega Drive
 * cores. Each core is created, fed a small ROM written into a temporary folder, and destroyed or
 * closed at the end. Each test also checks that a missing file or a malformed state is refused.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.pelririo.nelkanoandroid.multiplayer.GameLinkStats;
import com.pelririo.nelkanoandroid.multiplayer.GameLinkTransport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The project's core drivers run on the native stand-ins built into target/native. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreStandInsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void ps1SessionOpensADiscStepsAFrameAndRoundTripsAState() throws Exception {
        // The PS1 session is opened on a device that reports both the x86_64 and ARM64 ABIs.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64", "arm64-v8a"});
        File bin = temp.newFile("game.bin");
        // The probe takes the serial from this BOOT line in the track file the cue names, so
        // "SLUS_123.45;1" is expected to come back as "SLUS-12345" with a USA region.
        Files.write(bin.toPath(), "BOOT = cdrom:\\SLUS_123.45;1\r\nTCB = 4".getBytes(StandardCharsets.US_ASCII));
        File cue = temp.newFile("game.cue");
        Files.write(cue.toPath(), "FILE \"game.bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n"
                .getBytes(StandardCharsets.US_ASCII));
        Ps1DiscProbe.Result probe = Ps1DiscProbe.inspect(cue.getPath());
        assertEquals(Ps1DiscProbe.Region.USA, probe.region);
        assertEquals("SLUS-12345", probe.serial);

        Ps1AndroidSession session = Ps1AndroidSession.open(RuntimeEnvironment.getApplication(), entry(cue, RomType.PS1));
        session.runFrame(Ps1Native.BUTTON_CROSS);
        assertEquals(320, session.width());
        assertEquals(240, session.height());
        int[] frame = new int[session.width() * session.height()];
        assertTrue(session.copyFrame(frame));
        // The last pixel must not be opaque black (ARGB 0xFF000000), so the frame copy actually
        // wrote the core's picture.
        assertNotEquals(0xFF000000, frame[frame.length - 1]);
        // 1470 is 735 stereo frames (44100 / 60) times 2 channels.
        assertEquals("one frame of stereo silence", 1470, session.drainAudio());
        byte[] state = session.saveState();
        assertTrue(session.loadState(state));
        // A 3-byte blob is not a state, so loading it must return false.
        assertFalse(session.loadState(new byte[] {1, 2, 3}));
        session.close();

        // The same cue path is rewritten to name a track that does not exist, so opening it must
        // throw.
        Files.write(cue.toPath(), "FILE \"missing.bin\" BINARY\n".getBytes(StandardCharsets.US_ASCII));
        try {
            Ps1AndroidSession.open(RuntimeEnvironment.getApplication(), entry(cue, RomType.PS1));
            fail("a cue naming a missing track must be refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void gbaCableLinkCarriesKeysFromOneCoreToTheOtherAndStatesKeepRam() throws Exception {
        File rom = temp.newFile("game.gba");
        Files.write(rom.toPath(), new byte[0xC0]);
        long host = GbaNative.create();
        long guest = GbaNative.create();
        assertTrue(GbaNative.loadRom(host, rom.getPath()));
        assertTrue(GbaNative.loadRom(guest, rom.getPath()));
        assertFalse(GbaNative.loadRom(guest, new File(temp.getRoot(), "missing.gba").getPath()));
        // Only the host has a transport, which hands its packets to the guest's session, so keys
        // flow from host to guest only.
        GbaCableLinkSession guestLink = new GbaCableLinkSession(guest, "guest", null);
        GbaCableLinkSession hostLink = new GbaCableLinkSession(host, "host", new Loopback(guestLink));
        hostLink.start();
        guestLink.start();
        hostLink.onOpen();
        guestLink.onOpen();

        // Holds button 0 on the host; the guest should later see it in the link register it reads.
        GbaNative.setButton(host, 0, true);
        // 18 slices of 16,384 cycles is 294,912 cycles, which covers one 280,896-cycle frame; the
        // last flag is true only on slice 17, the final one.
        for (int slice = 0; slice < 18; slice++) {
            hostLink.enqueueOutboundPacket(GbaNative.stepLinkSlice(host, hostLink.drainInboundForCore(), 16_384, slice == 17));
        }
        assertEquals(280_896, GbaNative.linkFrameCycles(host));
        // The guest is stepped with what its link session has queued, every 5 ms, until the first
        // byte is nonzero or five seconds pass.
        long deadline = System.currentTimeMillis() + 5_000;
        byte[] siomulti0;
        do {
            Thread.sleep(5);
            GbaNative.stepLinkSlice(guest, guestLink.drainInboundForCore(), 16_384, false);
            siomulti0 = GbaMemoryReader.read(guest, 0x04000120, 2);
        } while (siomulti0[0] == 0 && System.currentTimeMillis() < deadline);
        // The low byte {1, 0} carries the host's held button 0.
        assertArrayEquals(new byte[] {1, 0}, siomulti0);
        assertTrue(GbaNative.debugLinkSummary(guest).contains("received_records=1"));
        hostLink.close();
        guestLink.close();

        assertEquals(240 * 160, GbaFrameReader.frameArgb(host).length);
        byte[] keyInput = GbaMemoryReader.read(host, 0x04000130, 2);
        byte[] state = GbaNative.saveState(host);
        GbaNative.setButton(host, 0, false);
        // Releasing the button must change the bytes read back as keyInput, so the restore below
        // is seen to bring them back.
        assertFalse(java.util.Arrays.equals(keyInput, GbaMemoryReader.read(host, 0x04000130, 2)));
        assertTrue(GbaNative.loadState(host, state));
        assertArrayEquals(keyInput, GbaMemoryReader.read(host, 0x04000130, 2));
        // The state round trip leaves a full 32 KB readable at 0x03000000.
        assertEquals(32 * 1024, GbaMemoryReader.read(host, 0x03000000, 32 * 1024).length);
        assertFalse(GbaNative.loadState(host, new byte[16]));
        GbaNative.destroy(host);
        GbaNative.destroy(guest);
    }

    @Test
    public void ndsN3dsAndMegaDriveCoresLoadStepAndKeepStates() throws Exception {
        File rom = temp.newFile("game.rom");
        Files.write(rom.toPath(), new byte[0x400]);
        String missing = new File(temp.getRoot(), "missing.rom").getPath();
        File state = new File(temp.getRoot(), "slot.state");

        long nds = NdsNative.create(temp.getRoot().getPath());
        assertFalse(NdsNative.loadRom(nds, missing));
        assertTrue(NdsNative.loadRom(nds, rom.getPath()));
        // The call returns the cycles it ran, and guestCycle reports the same count once this
        // state is loaded after reset.
        assertEquals(1_120_380L, NdsNative.stepVideoCycles(nds, 1_120_380, 16_000_000L));
        int[] top = new int[256 * 192];
        int[] bottom = new int[256 * 192];
        assertTrue(NdsNative.copyFramesArgbIfChanged(nds, top, bottom));
        // A second copy with no step in between must report no change.
        assertFalse(NdsNative.copyFramesArgbIfChanged(nds, top, bottom));
        assertTrue(NdsNative.saveState(nds, state.getPath()));
        NdsNative.reset(nds);
        assertTrue(NdsNative.loadState(nds, state.getPath()));
        assertEquals(1_120_380L, NdsNative.guestCycle(nds));
        // A ROM file is not a state file, so loading it is refused.
        assertFalse(NdsNative.loadState(nds, rom.getPath()));
        NdsNative.destroy(nds);

        long n3ds = N3dsNative.create(temp.getRoot().getPath(), 0, 0, 1, false);
        assertFalse(N3dsNative.loadRom(n3ds, missing));
        // System files must load before the ROM; the earlier loadRom on a missing path fails
        // first.
        assertTrue(N3dsNative.loadSystemFiles(n3ds, temp.getRoot().getPath()));
        assertTrue(N3dsNative.loadRom(n3ds, rom.getPath()));
        assertTrue(N3dsNative.runFrame(n3ds) > 0);
        assertTrue(N3dsNative.copyFramesArgb(n3ds, new int[400 * 240], new int[320 * 240]));
        // Snapshot states go through three calls in order: capture, persist, then finish.
        long snapshot = N3dsNative.captureStateSnapshot(n3ds, state.getPath());
        assertTrue(N3dsNative.persistStateSnapshot(snapshot));
        assertTrue(N3dsNative.finishStateSnapshot(n3ds, snapshot));
        assertTrue(N3dsNative.loadRomWithState(n3ds, rom.getPath(), state.getPath()));
        assertFalse(N3dsNative.loadState(n3ds, rom.getPath()));
        N3dsNative.destroy(n3ds);

        long md = MegaDriveNative.create();
        assertFalse(MegaDriveNative.loadRom(md, missing));
        assertTrue(MegaDriveNative.loadRom(md, rom.getPath()));
        assertTrue(MegaDriveNative.stepFrame(md) > 0);
        assertTrue(MegaDriveNative.copyFrameArgb(md, new int[320 * 224]));
        // The all-zero header declares no battery RAM, so there is nothing to save.
        assertFalse("no battery RAM in the header", MegaDriveNative.saveSave(md, state.getPath()));
        byte[] mdState = MegaDriveNative.saveState(md);
        assertNotNull(mdState);
        assertTrue(MegaDriveNative.loadState(md, mdState));
        assertFalse(MegaDriveNative.loadState(md, new byte[8]));
        // 735 stereo frames per 1/60 s, times 2 channels, times 2 bytes per 16-bit sample, gives
        // 2940 bytes.
        assertEquals("one frame of stereo silence", 44100 / 60 * 4, MegaDriveNative.drainAudioPcm16(md).length);
        MegaDriveNative.destroy(md);
    }

    /**
     * Builds a library entry with the file's name and path and the given type; every other field
     * is zero, null or false.
     */
    private static RomEntry entry(File file, RomType type) {
        return new RomEntry(file.getName(), file.getPath(), type, 0L, 0L, 0L, null, 0, null, false);
    }

    /** A transport that hands every packet straight to the other session. */
    private static final class Loopback implements GameLinkTransport {
        /**
         * The session that receives every packet this transport sends; send calls its onPacket at
         * once and reports success.
         */
        private final GbaCableLinkSession peer;

        Loopback(GbaCableLinkSession peer) {
            this.peer = peer;
        }

        @Override public boolean send(byte[] packet) {
            peer.onPacket(packet);
            return true;
        }

        @Override public boolean isOpen() {
            return true;
        }

        @Override public void close(String reason) {
        }

        @Override public GameLinkStats stats() {
            return null;
        }
    }
}
