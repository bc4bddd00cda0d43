/*
 * Provides a mutable 3D int vector in fixed point, 1024 meaning 1.0, used as points, directions
 * and matrix rows, with products shifted right by 10 to stay at that scale. Zero and unit-axis
 * constants seed Matrix3 rows, and a 16-entry static stack lends scratch instances through paired
 * obtain and release calls.
 */
package unnamed;

public final class Vec3 {

    public int x;
    public int y;
    public int z;

    /**
     * Axis constants have length 1024, and Matrix3 copies them into its own rows rather than
     * sharing them.
     */
    public static final Vec3 
        ZERO = new Vec3(0, 0, 0),
        UNIT_X = new Vec3(1024, 0, 0),
        UNIT_Y = new Vec3(0, 1024, 0),
        UNIT_Z = new Vec3(0, 0, 1024),
        NEG_UNIT_X = new Vec3(-1024, 0, 0),
        NEG_UNIT_Y = new Vec3(0, -1024, 0),
        NEG_UNIT_Z = new Vec3(0, 0, -1024);

    /**
     * Scratch stack for obtain and release, whose calls must nest; a seventeenth open obtain
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Vec3[] pool = new Vec3[16];
    private static int poolTop = 0;

    static {
        for (int i=0; i<16; ++i) {
            pool[i] = new Vec3();
        }
    }

    public Vec3() {
    }

    public static final Vec3 obtain() {
        return pool[poolTop++];
    }

    public static final void release() {
        poolTop--;
    }

    public final String toString() {
        return null;
    }

    public Vec3(Vec3 copy_vec) {
        copyFrom(copy_vec);
    }

    private Vec3(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int px, int py, int pz) {
        this.x = px;
        this.y = py;
        this.z = pz;
    }

    public final void set(int[] a, int off) {
        x = a[off++];
        y = a[off++];
        z = a[off];
    }

    /**
     * Reads the three consecutive columns col, col+1 and col+2 of one row; Matrix3.setFromTable
     * uses it to fill its rows from columns 4 to 12.
     */
    public final void setFromTable(int table, int row, int col) {
        this.x = ResourceCache.getPixel(table, row, col++);
        this.y = ResourceCache.getPixel(table, row, col++);
        this.z = ResourceCache.getPixel(table, row, col);
    }

    public final void copyFrom(Vec3 m) {
        this.x = m.x;
        this.y = m.y;
        this.z = m.z;
    }

    public final void difference(Vec3 p, Vec3 q) {
        this.x = p.x - q.x;
        this.y = p.y - q.y;
        this.z = p.z - q.z;
    }

    /**
     * Moves this toward b by t/1024 of the gap; a t of 0 returns at once, and 1024 copies b
     * exactly without rounding.
     */
    public final void moveToward(Vec3 b, final int t) {
        if (t == 0) {
            return;
        } else if (t == 1024) {
            x = b.x;
            y = b.y;
            z = b.z;
        } else {
            final long l = t;
            x += (int)(((b.x - x)*l)>>10);
            y += (int)(((b.y - y)*l)>>10);
            z += (int)(((b.z - z)*l)>>10);
        }
    }


    public final void lerp(Vec3 a, Vec3 b, final int t) {
        if (t == 0) {
            this.x = a.x;
            this.y = a.y;
            this.z = a.z;
        } else if (t == 1024) {
            this.x = b.x;
            this.y = b.y;
            this.z = b.z;
        } else {
            final long l = t;
            this.x = a.x + (int)(((b.x - a.x)*l)>>10);
            this.y = a.y + (int)(((b.y - a.y)*l)>>10);
            this.z = a.z + (int)(((b.z - a.z)*l)>>10);
        }
    }

    public final int dot(Vec3 a) {
        final long ux = x;
        final long uy = y;
        final long uz = z;
        return (int)((ux*a.x + uy*a.y + uz*a.z)>>10);
    }

    /**
     * A zero vector is left as is. Small vectors are scaled up by 1024/max for precision. Large
     * ones are divided by 1 + max/26000, which keeps each component at most 26000, so the int sum
     * of squares, at most 3*26000^2, stays below 2^31; for example, a max of 52000 gives divisor 3
     * and a new max of 17333.
     */
    public final void unit() {
        final int max = Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z));

        if (max == 0) {
            return;
        } else if (max <= 500) {
            final int scale = 1024 / max;
            x *= scale;
            y *= scale;
            z *= scale;
        }
        if (max > 26000) {
            final int scale = 1 + max / 26000;
            x /= scale;
            y /= scale;
            z /= scale;
        }

        int l;
        if (0 == (l = MathUtil.sqrt((x*x + y*y + z*z)>>10))) {
            l++;
        }

        // Shifting left 10 before dividing keeps the result at 1024 scale, and components of at
        // most 26000 still fit in an int after the shift.
        x <<= 10;
        x /= l;
        y <<= 10;
        y /= l;
        z <<= 10;
        z /= l;
    }

    public final void add(Vec3 a) {
        x += a.x;
        y += a.y;
        z += a.z;
    }

    public final void translate(int tx, int ty, int tz) {
        x += tx;
        y += ty;
        z += tz;
    }

    /**
     * A scale of 1024 is the identity and returns early; 512 uses a shift that gives the same
     * rounded-down result as the general path.
     */
    public final void scale(int s) {
        if (s == 1024) {
            return;
        } else if (s == 512) {
            x = x>>1;
            y = y>>1;
            z = z>>1;
        } else {
            final long scale = s;

            this.x = (int)((this.x*scale)>>10);
            this.y = (int)((this.y*scale)>>10);
            this.z = (int)((this.z*scale)>>10);
        }
    }

    public final void divideBy32(int s) {
        x = x>>5;
        y = y>>5;
        z = z>>5;
    }

    /**
     * Widens each component before squaring and returns a long at 1024 scale.
     */
    public final long lengthSquared() {
        return ((long)x*(long)x + (long)y*(long)y + (long)z*(long)z)>>10;
    }

    public static final int distanceSquared(Vec3 a, Vec3 b) {
        final long ux = b.x - a.x;
        final long uy = b.y - a.y;
        final long uz = b.z - a.z;
        return (int)((ux*ux + uy*uy + uz*uz)>>10);
    }
    
    public final boolean isEqualTo(Vec3 s) {
        if (s == null) {
            return false;
        } else if (x != s.x) {
            return false;
        } else if(y != s.y) {
            return false;
        } else if (z != s.z) {
            return false;
        }
        return true;
    }
}
