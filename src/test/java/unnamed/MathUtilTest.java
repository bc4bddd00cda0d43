/*
 * Writes the two lookup tables that MathUtil reads as resource files before any test, and loads
 * them into ResourceCache. It then checks sin and cos, arcTan, the three square roots, lerpAngle,
 * isNear and nextRandom against double-precision results, within the tolerances given to
 * Fixtures.assertNear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Fixtures.assertNear;

import org.junit.BeforeClass;
import org.junit.Test;

// Angles are in 1/1024 turns, lengths and sines in 1/1024 (sqrtScaled: 1/65536).
public class MathUtilTest {

    // The lookup tables MathUtil reads, as a one-column table of shorts (type 3):
    // 109 = 1024 sin of a quarter turn, 74 = atan(i / 16) in 1/1024 turns, 257 rows each.
    @BeforeClass
    public static void loadTables() throws Exception {
        for (int id : new int[] {109, 74}) {
            Fixtures.writeResource(ResourceCache.getResourcePath(id), out -> {
                // The header is type 3, one column and 257 rows, followed by one short per row.
                out.writeShort(3);
                out.writeShort(1);
                out.writeShort(257);
                for (int i = 0; i <= 256; i++) {
                    // Row i of 109 is 1024 sin of i/1024 turn, up to a quarter turn at i = 256.
                    // Row i of 74 is atan(i/16) turned from radians into 1/1024 turns, e.g. i = 16
                    // gives 128, an eighth of a turn.
                    out.writeShort((int) Math.round(id == 109 ? 1024 * Math.sin(i * Math.PI / 512)
                            : Math.atan(i / 16.0) * 512 / Math.PI));
                }
            });
            ResourceCache.ensureLoaded(id);
        }
    }

    @Test
    public void sinAndCosFoldTheQuarterTableRoundTheCircle() {
        // The range covers negative angles and angles past one turn, so the folding and wrapping
        // are exercised.
        for (int angle = -1024; angle <= 2048; angle++) {
            assertNear("sin " + angle, 1024 * Math.sin(angle * Math.PI / 512), MathUtil.sin(angle), 1);
            assertNear("cos " + angle, 1024 * Math.cos(angle * Math.PI / 512), MathUtil.cos(angle), 1);
        }
    }

    @Test
    public void arcTanGivesBackTheAngleOfCosAndSin() {
        for (int angle = -511; angle <= 512; angle++) {
            int back = MathUtil.arcTan(MathUtil.cos(angle), MathUtil.sin(angle));
            // The difference is wrapped into -512..511, so angles equal modulo a turn compare as
            // 0: back = -512 for angle 512 gives (-512 & 1023) - 512 = 0.
            assertNear("arcTan of " + angle, 0, (back - angle + 512 & 1023) - 512, 2);
        }
    }

    @Test
    public void squareRootsKeepTheirFixedPoint() {
        // n grows by about a quarter each step (0, 1, 2, 3, 4, 6, 8, 11, ...) up to 2^50. The
        // square root of n/1024 in 1/1024 units is sqrt(1024 n).
        for (long n = 0; n < 1L << 50; n = n * 5 / 4 + 1) {
            if (n < Integer.MAX_VALUE) {
                assertNear("sqrt " + n, Math.sqrt(1024.0 * n), MathUtil.sqrt((int) n), 16);
            }
            assertNear("sqrtLong " + n, Math.sqrt(1024.0 * n), MathUtil.sqrtLong(n), 16);
            assertNear("sqrtScaled " + n, Math.sqrt(65536.0 * n), MathUtil.sqrtScaled(n), 128);
        }
        // one stays one exactly near one (vectors of unit length are left as they are)
        for (int n = 993; n < 1057; n++) {
            assertEquals(1024, MathUtil.sqrt(n));
        }
        for (long n = 65281; n < 65792; n++) {
            assertEquals(65536, MathUtil.sqrtScaled(n));
        }
    }

    @Test
    public void lerpAngleTakesTheShortWayRound() {
        // Halfway from 100 to 300 is 200.
        assertEquals(200, MathUtil.lerpAngle(100, 300, 512));
        // From 1000 to 24 the short way crosses zero; halfway lands on 1024, which the mask turns
        // into 0.
        assertEquals(0, MathUtil.lerpAngle(1000, 24, 512) & 1023);
        assertEquals(0, MathUtil.lerpAngle(24, 1000, 512) & 1023);
        // A quarter of the 48 steps from 1000 is 12, which gives 1012.
        assertEquals(1012, MathUtil.lerpAngle(1000, 24, 256) & 1023);
    }

    @Test
    public void isNearTakesBothValuesAndTheThreshold() {
        // A difference equal to the threshold counts as near.
        assertTrue(MathUtil.isNear(300, 320, 20));
        assertFalse(MathUtil.isNear(1024, 1030, 5));
    }

    @Test
    public void nextRandomIsTheMinimalStandardGeneratorWithinItsRange() {
        // seed 0 would stay 0; it is taken as 1
        MathUtil.setSeed(0);
        long seed = 1;
        for (int k = 0; k < 10000; k++) {
            // The Park–Miller generator: each value is the previous one times 16807, mod 2^31 - 1.
            // With the range 0..MAX_VALUE the raw state comes back.
            seed = seed * 16807 % Integer.MAX_VALUE;
            assertEquals(seed, MathUtil.nextRandom(0, Integer.MAX_VALUE));
        }
        for (int k = 0; k < 1000; k++) {
            int value = MathUtil.nextRandom(-5, 5);
            // The maximum of the range is never returned.
            assertTrue(value >= -5 && value < 5);
        }
        // an empty range gives its minimum
        assertEquals(3, MathUtil.nextRandom(3, 3));
    }
}
