package core.neogeopocket;

import static org.junit.Assert.assertEquals;

import core.neogeopocket.shared.HardwareMode;
import core.neogeopocket.shared.video.VideoUnit;
import org.junit.Test;

public class NgpVideoUnitTest {
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, GREEN = 0xFF00FF00;

    private static VideoUnit video(HardwareMode mode) {
        VideoUnit video = new VideoUnit();
        video.reset(mode);
        video.write8(0x8004, 160);
        video.write8(0x8005, 152);
        return video;
    }

    private static void word(VideoUnit video, int address, int value) {
        video.write8(address, value);
        video.write8(address + 1, value >>> 8);
    }

    private static int[] frame(VideoUnit video) {
        for (int line = 0; line < 152; line++) {
            video.captureLineState(line);
        }
        video.endFrame();
        return video.getFrameBuffer();
    }

    /** Tile 1: every pixel colour 1. */
    private static void solidTile(VideoUnit video) {
        for (int row = 0; row < 8; row++) {
            word(video, 0xA010 + row * 2, 0x5555);
        }
    }

    @Test
    public void backgroundColourOnMonoAndColour() {
        VideoUnit mono = video(HardwareMode.MONOCHROME);
        mono.write8(0x8118, 0x85);
        assertEquals(0xFF494949, frame(mono)[0]);

        VideoUnit color = video(HardwareMode.COLOR);
        // The next test pairs 0x80 with the word at 0x83E0. Here 0x82 goes with the word two
        // entries on, at 0x83E4.
        color.write8(0x8118, 0x82);
        word(color, 0x83E4, 0x00F0);
        assertEquals(GREEN, frame(color)[160 * 100 + 80]);
    }

    @Test
    public void tilesOnBothPlanesAtTheirScroll() {
        VideoUnit video = video(HardwareMode.COLOR);
        video.write8(0x8118, 0x80);
        word(video, 0x83E0, 0x0FFF);
        solidTile(video);
        // Entry 1 of the map at 0x9000 puts tile 1 at columns 8 to 15. The scroll of 4 written
        // next moves it to columns 4 to 11, which frame[3], [4], [11] and [12] bracket.
        word(video, 0x9000 + 1 * 2, 0x0001);
        video.write8(0x8032, 4);
        word(video, 0x8282, 0x000F);
        // Entry 32 of the map at 0x9800 starts eight lines down, and the scroll of 2 moves the
        // tile to rows 6 to 13.
        word(video, 0x9800 + 32 * 2, 0x0001);
        video.write8(0x8035, 2);
        word(video, 0x8302, 0x0F00);
        int[] frame = frame(video);
        assertEquals(WHITE, frame[3]);
        assertEquals(RED, frame[4]);
        assertEquals(RED, frame[11]);
        assertEquals(WHITE, frame[12]);
        assertEquals(WHITE, frame[160 * 5]);
        assertEquals(BLUE, frame[160 * 6]);
        assertEquals(BLUE, frame[160 * 13 + 7]);
        assertEquals(WHITE, frame[160 * 14]);
    }

    @Test
    public void chainedSpriteFollowsItsLeader() {
        VideoUnit video = video(HardwareMode.COLOR);
        solidTile(video);
        word(video, 0x8202, 0x000F);
        int[] leader = {1, 0x18, 20, 30};
        // The added 0x04 and 0x02 make the follower's 8 and 0 offsets from the leader at 20, 30.
        // The follower therefore sits at column 28, and red spans columns 20 to 35 of rows 30 to
        // 37.
        int[] follower = {1, 0x18 | 0x04 | 0x02, 8, 0};
        for (int i = 0; i < 4; i++) {
            video.write8(0x8800 + i, leader[i]);
            video.write8(0x8804 + i, follower[i]);
        }
        int[] frame = frame(video);
        assertEquals(RED, frame[160 * 30 + 20]);
        assertEquals(RED, frame[160 * 37 + 35]);
        assertEquals(0xFF000000, frame[160 * 30 + 36]);
        assertEquals(0xFF000000, frame[160 * 38 + 28]);
    }

    @Test
    public void windowClipsToItsColour() {
        VideoUnit video = video(HardwareMode.COLOR);
        // These set the corner at column 10, row 20 and the size at 10 by 100, replacing the 160
        // by 152 from video(). Only columns 10 to 19 of rows 20 to 119 are inside, which the four
        // asserts probe.
        video.write8(0x8002, 10);
        video.write8(0x8004, 10);
        video.write8(0x8003, 20);
        video.write8(0x8005, 100);
        video.write8(0x8012, 0x01);
        word(video, 0x83F2, 0x0F00);
        video.write8(0x8118, 0x80);
        word(video, 0x83E0, 0x0FFF);
        int[] frame = frame(video);
        assertEquals(BLUE, frame[160 * 50 + 5]);
        assertEquals(WHITE, frame[160 * 50 + 15]);
        assertEquals(BLUE, frame[160 * 50 + 20]);
        assertEquals(BLUE, frame[160 * 10 + 15]);
    }
}
