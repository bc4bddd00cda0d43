/*
 * Fixed-point math helpers where a full turn is 1024 angle units and sqrt treats 1024 as 1.0. They
 * cover integer square roots, table-driven sine and arctangent, angle interpolation, time
 * splitting and a seeded pseudo-random generator; both tables load from ResourceCache on first
 * use.
 */
package unnamed;

public final class MathUtil {

    private static short[] sinTable;
    private static short[] arcTable;

    // number of set bits in n
    public static final int bitCount(int n) {
        n -= (n >> 1 & 0xdb6db6db) + (n >> 2 & 0x49249249);
        n = (n + (n >> 3)) & 0xc71c71c7;
        return n % 63;
    }

    public static final int sqrt(int n) {
        // Inputs near 1024 snap to 1024. Otherwise a bit-by-bit root, rounded up when the
        // remainder exceeds it, is shifted by 5, so 4096 gives 64<<5 = 2048.
        if (n >= 993 && n < 1057) {
            return 1024;
        }

        int part = 0;
        int rem = n;
        int root = 1073741824;

        do {
            int check = part + root;
            part >>= 1;
            if (check <= rem) {
                rem -= check;
                part += root;
            }
            root >>= 2;
        } while (root != 0);

        if (part < rem) {
            ++part;
        }

        return part << 5;
    }

    public static final long sqrtLong(long n) {
        if (n < Integer.MAX_VALUE) {
            return MathUtil.sqrt((int) n);
        }

        long part = 0L;
        long rem = n;
        long root = 0x4000000000000000L;

        do {
            long check = part + root;
            part >>= 1;
            if (check <= rem) {
                rem -= check;
                part += root;
            }
            root >>= 2;
        } while (root != 0L);

        if (part < rem) {
            ++part;
        }

        return part << 5;
    }

    public static final long sqrtScaled(long n) {
        // The extra shift by 3 puts 1.0 at 65536; e.g. 65536 gives 256<<5<<3 = 65536.
        if (n >= 65281L && n < 65792L) {
            return 65536L;
        }
        return MathUtil.sqrtLong(n) << 3;
    }

    public static final int sin(int angle) {
        angle &= (1024 - 1);
        if (MathUtil.sinTable == null) {
            MathUtil.sinTable = ResourceCache.getShorts(109);
        }

        short[] table = MathUtil.sinTable;
        // One quarter turn of table (indices 0..256) is mirrored and negated for the rest; e.g.
        // angle 300 reads table[212].
        if (angle <= 256) {
            return table[angle];
        }
        if (angle <= 512) {
            return table[512 - angle];
        }
        if (angle <= 768) {
            return -table[angle - 512];
        }
        return -table[1024 - angle];
    }

    public static final int cos(int angle) {
        return MathUtil.sin(256 + angle);
    }

    public static final int arcTan(int y, int x) {
        if (y == 0) {
            y = 1;
        }

        int ratio = Math.abs((x << 10) / y);

        if (MathUtil.arcTable == null) {
            MathUtil.arcTable = ResourceCache.getShorts(74);
        }

        int angle;
        short[] table = MathUtil.arcTable;
        // Ratios below 16 interpolate between entries 64 apart; larger ones step linearly from
        // table[256] toward 256, with the step capped at 1024.
        if (ratio < 16384) {
            int frac = ratio & 0x3f;
            int base = ratio >> 6;
            angle = table[base] + (((table[base + 1] - table[base]) * frac) >> 6);
        } else {
            int base = table[256];
            int idx = ratio / 64;
            if (idx > 1024) {
                idx = 1024;
            }
            angle = base + (((256 - base) * idx) >> 10);
        }

        if (y < 0) {
            angle = 512 - angle;
        }

        if (x < 0) {
            angle = -angle;
        }

        return angle;
    }

    public static final int lerpAngle(int from, int to, int t) {
        // Takes the shorter way round; e.g. from 1000 to 20 at t=512 lifts to to 1044 and returns
        // 1022, which is not wrapped.
        if ((to - from) > 512) {
            from += 1024;
        } else if ((to - from) < -512) {
            to += 1024;
        }
        return from + (((to - from) * t) >> 10);
    }

    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static final boolean isNear(int a, int b, int threshold) {
        return Math.abs(a - b) <= threshold;
    }
    private static long seed = 6077L;

    public static final int toMinutes(int ms) {
        return ms / (1000 * 60);
    }

    public static final int toSeconds(int ms) {
        return (ms % (1000 * 60)) / 1000;
    }

    public static final int toCentiseconds(int ms) {
        return (ms % 1000) / 10;
    }

    public static final void setSeed(long x) {
        // Zero would stay zero under the multiplication.
        if (x == 0L) {
            x = 1L;
        }
        MathUtil.seed = x;
    }

    public static final int nextRandom(int min, int max) {
        if (max <= min) {
            max = min + 1;
        }

        int range = max - min;
        long hi = (seed >> 16);
        long lo = seed & 0xFFFF;
        // Multiplies the seed by 16807 modulo 2^31-1 without division by splitting it into 16-bit
        // halves; from 6077 the next seed is 102136139, so nextRandom(0, 10) returns 9.
        long test = (16807L * lo) + ((16807L * hi & 32767L) << 16);
        test = test + (16807L * hi >> 15);

        if (test > Integer.MAX_VALUE) {
            test -= Integer.MAX_VALUE;
        }

        seed = test;
        return min + (((int) seed) % range);
    }
}
