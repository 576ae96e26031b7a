/*
 * Checks that frame delivery is fair between screens. One subscriber accepts every frame and holds
 * its first delivery until both screens are published. It then publishes TOP again during each TOP
 * delivery. The test passes only if BOTTOM, already pending, is delivered second and is not pushed
 * back by the repeated TOP frames.
 */
package com.pelririo.nelkano.module.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EmulationFrameHubTest {
    @Test
    public void aScreenPublishedAgainDuringEachDeliveryDoesNotStarveTheOtherScreen() throws Exception {
        List<EmulationScreen> delivered = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch bothPending = new CountDownLatch(1);
        CountDownLatch bottomDelivered = new CountDownLatch(1);
        int[] pixels = new int[4];
        try (EmulationFrameHub hub = new EmulationFrameHub()) {
            hub.subscribe((system, screen) -> true, frame -> {
                delivered.add(frame.screen);
                try {
                    // Holds the first delivery, for up to five seconds, until the test has
                    // published both TOP and BOTTOM, so BOTTOM is already waiting when TOP is
                    // published again.
                    bothPending.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The top screen is always published again while its frame is being delivered.
                if (frame.screen == EmulationScreen.TOP && delivered.size() < 10) {
                    hub.publishArgb(EmulationSystem.NDS, EmulationScreen.TOP, pixels, 2, 2, 1L);
                }
                if (frame.screen == EmulationScreen.BOTTOM) bottomDelivered.countDown();
            });
            hub.publishArgb(EmulationSystem.NDS, EmulationScreen.TOP, pixels, 2, 2, 1L);
            hub.publishArgb(EmulationSystem.NDS, EmulationScreen.BOTTOM, pixels, 2, 2, 1L);
            bothPending.countDown();
            assertTrue(bottomDelivered.await(5, TimeUnit.SECONDS));
            // The copy takes a snapshot while the callback may still be adding frames; only the
            // first two deliveries must be TOP then BOTTOM.
            assertEquals(List.of(EmulationScreen.TOP, EmulationScreen.BOTTOM), new ArrayList<>(delivered).subList(0, 2));
        }
    }
}
