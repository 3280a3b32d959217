/*
 * Exercises the steering curves, the core masks and crowd suppression through their Java code
 * paths, comparing literal inputs with worked values within small tolerances.
 */
package io.ixralia.dorneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Java paths of the performance classes, which run while their libraries are absent. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceRulesTest {
    @Test
    public void steeringCurveHasADeadBandAndAProgressiveResponse() {
        // Full-scale steering at 0.6 expects 0.3095, mirrored for -0.6. An input of 0.04 falls in
        // a dead band even with a dead zone of 0, and 3 clamps to 1.
        assertEquals(0.3095f, PerformanceCores.calculateSteering(0.6f, 0f, 1f, 0f), 1e-3f);
        assertEquals(-0.3095f, PerformanceCores.calculateSteering(-0.6f, 0f, 1f, 0f), 1e-3f);
        assertEquals(0f, PerformanceCores.calculateSteering(0.04f, 0f, 1f, 0f), 0f);
        assertEquals(1f, PerformanceCores.calculateSteering(3f, 0f, 1f, 0f), 1e-6f);
        // A dead zone of 0.1 is a 10% dead band, not a tenfold scale.
        assertEquals(0.2867f, PerformanceCores.calculateSteering(0.6f, 0f, 1f, 0.1f), 1e-3f);
        assertEquals(0f, PerformanceCores.calculateSteeringProgressive(0.5f, 0f, 1f, 0f, 0.9f), 0f);
        assertEquals(0.0656f, PerformanceCores.calculateSteeringProgressive(0.6f, 0f, 1f, 0f, 0.9f), 1e-4f);
        // The expected value is 0.3·0.5 + 0.7·0.5³, where 0.5 is how far 0.75 lies past the 0.5
        // dead zone, rescaled over the remaining half.
        assertEquals(0.3f * 0.5f + 0.7f * 0.125f, PerformanceCores.calculateSteeringProgressive(0.75f, 0f, 1f, 0.5f, 0f), 1e-6f);
    }

    @Test
    public void coreMasksCoverTheCoresThereAre() {
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals(cores, AllCpuCoresManager.getTotalCoreCount());
        long all = AllCpuCoresManager.getAllCoresMask();
        // One low bit per core, so 8 cores give 0xFF. With 64 or more cores the expected mask is
        // -1, because Java masks the shift count: 1L << 64 is 1, which would give 0.
        assertEquals(cores >= 64 ? -1L : (1L << cores) - 1, all);
        long perf = PerformanceCores.detectPerformanceCoresMask();
        assertTrue(Long.toHexString(perf), perf != 0 && (perf & ~all) == 0);
        assertTrue(Long.bitCount(perf) >= Math.min(2, cores - Math.max(1, cores / 2)));
        // 8 or more cores expect 4 performance cores, 4 to 7 expect half (6 gives 3), and fewer
        // than 4 expect 1.
        assertEquals(cores >= 8 ? 4 : cores >= 4 ? cores / 2 : 1, PerformanceCores.getPerformanceCoreCount());
        assertTrue(GraphicsCacheManager.isCrowdSuppressed());
        // Suppression is expected to stay on even after asking to turn it off.
        GraphicsCacheManager.setCrowdSuppression(false);
        assertTrue(GraphicsCacheManager.isCrowdSuppressed());
    }
}
