/*
 * Provides a mutable 2D int vector in fixed point, 1024 meaning 1.0, whose arithmetic shifts
 * products right by 10 to stay at that scale and widens to long where products could exceed int. A
 * vector holding (cos, sin) also acts as a rotation that rotateInto, rotateArray and rotateBy
 * apply to other vectors. A 16-entry static stack supplies scratch instances through obtain and
 * release.
 */
package unnamed;

public final class Vec2 {

    public int x;
    public int y;

    /**
     * Scratch stack: obtain returns pool[poolTop] and advances, and release steps back, so uses
     * must nest. Contents are not cleared, and more than 16 open obtains throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Vec2[] pool = new Vec2[16];
    private static int poolTop = 0;

    static {
        new Vec2(0, 0);
        new Vec2(1024, 0);
        for (int i=0; i<16; ++i) {
            pool[i] = new Vec2();
        }
    }

    public static final Vec2 obtain() {
        return pool[poolTop++];
    }

    public static final void release() {
        poolTop--;
    }

    /**
     * Takes a pool slot, so the caller must call release once done with the copy.
     */
    public static final Vec2 copyOf(Vec2 from) {
        final Vec2 v = Vec2.obtain();
        v.copyFrom(from);
        return v;
    }

    public Vec2() {
    }

    public final String toString() {
        return super.toString();
    }

    public Vec2(Vec2 from) {
        copyFrom(from);
    }

    public Vec2(int x, int y) {
        set(x, y);
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int[] a, int off) {
        x = a[off++];
        y = a[off++];
    }

    public final void copyFrom(Vec2 from) {
        x = from.x;
        y = from.y;
    }

    public final void subtract(Vec2 a, Vec2 b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
    }

    /**
     * Moves this toward a by t/1024 of the gap: a t of 0 leaves it alone and 1024 snaps it to a.
     * For example, x 0, a.x 100 and t 256 give (100*256)>>10 = 25. The 512 case halves with long
     * division, which rounds toward zero where the shift would round down.
     */
    public final void lerpTo(Vec2 a, final int t) {
        if (t == 512) {
            this.x += (int)(((long)a.x - this.x) / 2L);
            this.y += (int)(((long)a.y - this.y) / 2L);
        } else if (t == 1024) {
            this.x = a.x;
            this.y = a.y;
        } else if (t != 0) {
            final long l = (long)t;
            x += (int)(((a.x - x)*l)>>10);
            y += (int)(((a.y - y)*l)>>10);
        }
    }

    public final void lerp(Vec2 a, Vec2 b, final int t) {
        if (t == 512) {
            x = a.x + (int)(((long)b.x - a.x) / 2L);
            y = a.y + (int)(((long)b.y - a.y) / 2L);
        } else if (t == 1024) {
            x = b.x;
            y = b.y;
        } else if (t == 0) {
            x = a.x;
            y = a.y;
        } else {
            final long l = (long)t;
            x = a.x + (int)(((b.x - a.x)*l)>>10);
            y = a.y + (int)(((b.y - a.y)*l)>>10);
        }
    }

    public final int dot(Vec2 a) {
        long ux = (long)x;
        long uy = (long)y;
        return (int)((ux*a.x + uy*a.y)>>10);
    }

    /**
     * A zero vector is returned unchanged. If the larger component is below 512, both are first
     * multiplied by 1024/max so the final division keeps precision; for example, (3,4) gets scale
     * 256 and becomes (768,1024) before normalizing.
     */
    public final void unit() {
        final int ux = x < 0 ? -x : x;
        final int uy = y < 0 ? -y : y;
        final int max = ux < uy ? uy : ux;

        if (max == 0) {
            return;
        } else if (max < 512) {
            final int scale = 1024 / max;
            x *= scale;
            y *= scale;
        }

        int length;
        if (0 == (length = (int)MathUtil.sqrtLong(((long)x*(long)x + (long)y*(long)y)>>10))) {
            length++;
        }

        x = (int)(((long)x<<10) / length);
        y = (int)(((long)y<<10) / length);
    }

    public final void add(Vec2 a) {
        x += a.x;
        y += a.y;
    }

    public final void add(int x, int y) {
        this.x += x;
        this.y += y;
    }

    public final void subtract(Vec2 a) {
        this.x -= a.x;
        this.y -= a.y;
    }

    public final void scale(int s) {
        final long scale = s;
        this.x = (int)(((long)this.x*scale)>>10);
        this.y = (int)(((long)this.y*scale)>>10);
    }

    public final void negate() {
        this.x = -this.x;
        this.y = -this.y;
    }

    public final void multiply32(int s) {
        this.x = this.x<<5;
        this.y = this.y<<5;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so -1 stays -1 rather than becoming 0.
     */
    public final void divide32(int s) {
        this.x = this.x>>5;
        this.y = this.y>>5;
    }

    public final int length() {
        return MathUtil.sqrt((int)(((long)x*(long)x + (long)y*(long)y)>>10));
    }

    /**
     * The result stays at 1024 scale: points (0,0) and (1024,0) give (1024*1024)>>10 = 1024.
     */
    public static final int distanceSquared(Vec2 a, Vec2 b) {
        final long ux = b.x - a.x;
        final long uy = b.y - a.y;
        return (int)((ux*ux + uy*uy)>>10);
    }

    public final boolean isEqualTo(Vec2 s) {
        if (s == null) {
            return false;
        } else if (x != s.x) {
            return false;
        } else if(y != s.y) {
            return false;
        }
        return true;
    }

    /**
     * Treats this as (cos, sin) at 1024 scale and rotates rv in place by that angle; with this at
     * (0,1024), rv (1024,0) becomes (0,1024). Both coordinates are read into locals before rv is
     * written.
     */
    public final void rotateInto(Vec2 rv) {

        final long vx = (long)rv.x;
        final long vy = (long)rv.y;

        final long cs = (long)this.x;
        final long sn = (long)this.y;

        rv.x = (int)((vx*cs - vy*sn)>>10);
        rv.y = (int)((vx*sn + vy*cs)>>10);
    }

    public final void rotateArray(int[] rv, int off) {
        final long vx = (long)rv[off];
        final long vy = (long)rv[off+1];

        final long cs = (long)this.x;
        final long sn = (long)this.y;

        rv[off++] = (int)((vx*cs - vy*sn)>>10);
        rv[off  ] = (int)((vx*sn + vy*cs)>>10);
    }

    public final void rotateArrayOffset(int[] rv, int off, int x, int y) {
        final long vx = (long)rv[off];
        final long vy = (long)rv[off+1];

        final long cs = (long)this.x;
        final long sn = (long)this.y;

        rv[off++] = (int)((vx*cs - vy*sn)>>10) + x;
        rv[off  ] = (int)((vx*sn + vy*cs)>>10) + y;
    }

    /**
     * Rotates this by the given (cos, sin) vector, with the roles the reverse of rotateInto.
     */
    public final void rotateBy(Vec2 cosine_sine_vec) {
        cosine_sine_vec.rotateInto(this);
    }

    /**
     * Writes the component of this along (lx,ly) to result[off] and the cross term ly*x - lx*y to
     * result[off+1], both at 1024 scale; this (1024,0) with l (0,1024) gives (0,1024).
     */
    public final void projectTo(int lx, int ly, int[] result, int off) {
        final long l = (((long)x*(long)lx) + ((long)y*(long)ly))>>10;
        result[off++] = (int)l;
        result[off] = (int)((((long)ly*(long)x) - ((long)lx*(long)y))>>10);
    }

    public final void setAngle(int degs) {
        x = MathUtil.cos(degs);
        y = MathUtil.sin(degs);
    }

    /**
     * Turns (x,y) into (y,-x), whereas setPerpendicularTo gives (-y,x), so the two point opposite
     * ways: (1024,0) gives (0,-1024) here and (0,1024) there.
     */
    public final void perpendicular() {
        final int tmp = y;
        y = -x;
        x = tmp;
    }

    public final void setPerpendicularTo(Vec2 d) {
        x = -d.y;
        y = d.x;
    }
}
