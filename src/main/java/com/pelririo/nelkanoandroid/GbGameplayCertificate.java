/*
 * Decides whether a Game Boy run has reached gameplay for one ROM, identified by its SHA-256
 * digest. scene hashes two HUD strips of a frame with colours reduced to first-seen ordinals and
 * compares the result with a stored digest. verify loads one saved state into four fresh cores,
 * runs 24 frames with no input, no input again, LEFT and RIGHT, and compare turns the end frames
 * into pixel-difference counts that Evidence.confirmed checks.
 */
package com.pelririo.nelkanoandroid;

import core.gameboy.GameBoy;
import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.joypad.Button;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Confirms gameplay for a reviewed ROM by matching a HUD hash and replaying a saved state
 * with neutral, LEFT and RIGHT input.
 */
public final class GbGameplayCertificate {
    public static final String PROFILE = "balloon-kid-stage1-v1";
    public static final String ROM = "1b48b454bb421836c33c2d572c61f69145a077ebcecbf8194dfb05fc6581ff82";
    /**
     * Number of frames each replay runs before its frame buffer is compared.
     */
    public static final int FRAMES = 24;
    private static final String HUD = "94d011431dbf6c817a2f43506f165dddb8e5c198e34f23ef5d8639c32b6ed1d4";

    public static final class Evidence {
        public boolean scenePreserved;
        public int neutralRepeatDiff;
        public int leftDiff;
        public int rightDiff;
        public int leftRightDiff;

        /**
         * Requires all four end frames to still show the HUD, the two neutral replays to match
         * exactly, at least one direction to change 16 or more pixels against neutral, and LEFT
         * and RIGHT to differ by 16 or more.
         */
        public boolean confirmed() {
            return scenePreserved && neutralRepeatDiff == 0
                    && Math.max(leftDiff, rightDiff) >= 16 && leftRightDiff >= 16;
        }
    }

    private GbGameplayCertificate() {
    }

    /**
     * Returns the empty string for any other digest, including null.
     */
    public static String profile(String rom) {
        return ROM.equals(rom) ? PROFILE : "";
    }

    /**
     * Returns false for other ROMs, for any image that is not 160×144, and when hashing throws.
     */
    public static boolean scene(String rom, int[] image) {
        if (!ROM.equals(rom) || image == null || image.length != 160 * 144) return false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Colors are replaced by first-seen ordinals so the hash ignores the palette.
            Map<Integer, Integer> ordinals = new HashMap<>();
            // Each region is {x, y, width, height}: a 56×8 strip from x=8 and a 40×8 strip from
            // x=88, both on the top eight rows.
            int[][] regions = {{8, 0, 56, 8}, {88, 0, 40, 8}};
            for (int[] region : regions) {
                for (int y = region[1]; y < region[1] + region[3]; y++) {
                    for (int x = region[0]; x < region[0] + region[2]; x++) {
                        int color = image[y * 160 + x];
                        Integer ordinal = ordinals.get(color);
                        if (ordinal == null) {
                            // Example: colours met in the order c1, c2, c1 feed bytes 0, 1, 0, so
                            // any palette that draws the same pixel pattern gives the same digest.
                            ordinal = ordinals.size();
                            ordinals.put(color, ordinal);
                        }
                        digest.update((byte) ordinal.intValue());
                    }
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return HUD.equals(actual.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Throws for any other ROM; the two neutral replays run separately, so their difference shows
     * whether replaying the state is repeatable.
     */
    public static Evidence verify(String rom, byte[] state) throws Exception {
        if (!ROM.equals(rom)) throw new IllegalArgumentException("No reviewed gameplay profile for ROM");
        return compare(rom, replay(rom, state, null), replay(rom, state, null),
                replay(rom, state, Button.LEFT), replay(rom, state, Button.RIGHT));
    }

    public static Evidence compare(String rom, int[] neutralA, int[] neutralB,
                                   int[] left, int[] right) {
        Evidence result = new Evidence();
        result.scenePreserved = scene(rom, neutralA) && scene(rom, neutralB)
                && scene(rom, left) && scene(rom, right);
        result.neutralRepeatDiff = difference(neutralA, neutralB);
        result.leftDiff = difference(neutralA, left);
        result.rightDiff = difference(neutralA, right);
        result.leftRightDiff = difference(left, right);
        return result;
    }

    private static int[] replay(String rom, byte[] state, Button held) throws Exception {
        BaseGameBoy core = new GameBoy();
        core.loadState(state);
        // A state whose own frame no longer shows the HUD is rejected before any frames run; the
        // exception reaches the probe as its error text.
        if (!scene(rom, core.getFrameBuffer())) {
            throw new IllegalArgumentException("Scene lost before replay");
        }
        // Releases every button so input held in the saved state does not carry into the replay,
        // then holds at most one button for all frames.
        for (Button button : Button.values()) core.releaseButton(button);
        if (held != null) core.pressButton(held);
        for (int frame = 0; frame < FRAMES; frame++) { // 70224 cycles per frame
            core.runCycles(70224);
            core.drainAudioPcm16();
        }
        return core.getFrameBuffer().clone();
    }

    /**
     * Counts differing pixels from index 3840 on, below the HUD strips; null or wrong-sized frames
     * return Integer.MAX_VALUE, which fails the neutralRepeatDiff == 0 test in confirmed().
     */
    private static int difference(int[] first, int[] second) {
        if (first == null || second == null || first.length != 160 * 144
                || second.length != first.length) return Integer.MAX_VALUE;
        int result = 0;
        // Skip the top 24 rows.
        for (int index = 160 * 24; index < first.length; index++) {
            if (first[index] != second[index]) result++;
        }
        return result;
    }
}
