/*
 * Holds a 3x3 rotation matrix as three row vectors in fixed point, 1024 meaning 1.0, and applies
 * it to Vec3 objects or int arrays by the row-vector convention, so a vector's x, y and z weight
 * xAxis, yAxis and zAxis. Setters build the rows from angles, points, arrays or a resource table,
 * while the orthonormalizing methods work in longs at 65536 scale and shift back down by 6 bits at
 * the end. A static stack of 16 scratch matrices backs multiply, and each obtain must be paired
 * with a later release.
 */
package unnamed;

public final class Matrix3 {

    /**
     * Rows start as copies of the unit axes, so a new matrix is the identity, and writing to a row
     * leaves the shared Vec3 constants untouched.
     */
    public Vec3 xAxis = new Vec3(Vec3.UNIT_X);
    public Vec3 yAxis = new Vec3(Vec3.UNIT_Y);
    public Vec3 zAxis = new Vec3(Vec3.UNIT_Z);

    public static final Matrix3 DEFAULT_INSTANCE = new Matrix3();

    /**
     * Scratch stack: obtain hands out pool[poolTop] and advances the index, and release steps it
     * back, so uses must nest. Objects come back holding whatever the last user left in them, and
     * a seventeenth open obtain runs past the array and throws ArrayIndexOutOfBoundsException.
     */
    private static Matrix3[] pool = new Matrix3[16];
    private static int poolTop = 0;

    static {
        for (int i=0; i<16; ++i) {
            pool[i] = new Matrix3();
        }
    }

    public static final Matrix3 obtain() {
        return pool[poolTop++];
    }

    public static final void release() {
        poolTop--;
    }

    // Axes are read from table entries 4, 7 and 10; col is not used
    public final void setFromTable(int table, int row, int col) {
        xAxis.setFromTable(table, row, 4);
        yAxis.setFromTable(table, row, 7);
        zAxis.setFromTable(table, row, 10);
    }

    public final String toString() {
        return null;
    }

    public final void copyFrom(Matrix3 mat) {
        xAxis.copyFrom(mat.xAxis);
        yAxis.copyFrom(mat.yAxis);
        zAxis.copyFrom(mat.zAxis);
    }

    // Flat [x0,y0,z0, x1,y1,z1, x2,y2,z2]
    public final void set(int[] a, int off) {
        xAxis.x = a[off++]; xAxis.y = a[off++]; xAxis.z = a[off++];
        yAxis.x = a[off++]; yAxis.y = a[off++]; yAxis.z = a[off++];
        zAxis.x = a[off++]; zAxis.y = a[off++]; zAxis.z = a[off];
    }

    /**
     * Builds a frame whose zAxis points along p2 - origin, while p1 is used as given rather than
     * made relative to origin. The shift of 6 lifts inputs from 1024 scale to 65536 scale, and
     * each product of two lifted values is shifted right 16 to return to 65536 scale.
     */
    public final void setFromPoints(Vec3 origin, Vec3 p1, Vec3 p2) {
        final long p1x = p1.x<<6;
        final long p1y = p1.y<<6;
        final long p1z = p1.z<<6;
        final long p2x = (p2.x - origin.x)<<6;
        final long p2y = (p2.y - origin.y)<<6;
        final long p2z = (p2.z - origin.z)<<6;

        // cross = p1 x p2
        long crX = (p1y*p2z - p1z*p2y) >> 16;
        long crY = (p1z*p2x - p1x*p2z) >> 16;
        long crZ = (p1x*p2y - p1y*p2x) >> 16;

        // yAxis = p2 x cross
        long yX = (p2y*crZ - p2z*crY) >> 16;
        long yY = (p2z*crX - p2x*crZ) >> 16;
        long yZ = (p2x*crY - p2y*crX) >> 16;

        // yAxis is p2 x (p1 x p2), which is perpendicular to both p2 and the cross product, so the
        // three rows are mutually perpendicular.
        long length;
        // A zero length would divide by zero, and bumping it to 1 keeps the division legal while a
        // zero vector stays zero. The same guard precedes every normalization in this class.
        if (0 == (length = MathUtil.sqrtScaled((crX*crX + crY*crY + crZ*crZ)>>16))) {
            length++;
        }
        // Shifting left 16 and dividing by the 65536-scale length gives a unit component at 65536
        // scale, and the shift right 6 returns it to 1024 scale. For example, 65536 over a length
        // of 65536 gives 65536, then 1024.
        xAxis.x = (int)((crX<<16) / length)>>6;
        xAxis.y = (int)((crY<<16) / length)>>6;
        xAxis.z = (int)((crZ<<16) / length)>>6;

        if (0 == (length = MathUtil.sqrtScaled((yX*yX + yY*yY + yZ*yZ)>>16))) {
            length++;
        }
        yAxis.x = (int)((yX<<16) / length)>>6;
        yAxis.y = (int)((yY<<16) / length)>>6;
        yAxis.z = (int)((yZ<<16) / length)>>6;

        if (0 == (length = MathUtil.sqrtScaled((p2x*p2x + p2y*p2y + p2z*p2z)>>16))) {
            length++;
        }
        zAxis.x = (int)((p2x<<16) / length)>>6;
        zAxis.y = (int)((p2y<<16) / length)>>6;
        zAxis.z = (int)((p2z<<16) / length)>>6;
    }

    // Rotation about the Y axis
    public final void setRotationY(int rotY) {
        final int cos = MathUtil.cos(rotY);
        final int sin = MathUtil.sin(rotY);
        xAxis.set(cos, 0, -sin);
        yAxis.set(0, 1024, 0);
        zAxis.set(sin, 0, cos);
    }

    /**
     * Rotation about Z from a cosine and sine already at 1024 scale, with the cosine passed first;
     * a point (1024,0,0) maps to (cos, sin, 0).
     */
    public final void setRotationFromSinCos(int cos, int sin) {
        xAxis.set(cos, sin, 0);
        yAxis.set(-sin, cos, 0);
        zAxis.set(0, 0, 1024);
    }

    public final void setRotationZ(int rotZ) {
        setRotationFromSinCos(MathUtil.cos(rotZ), MathUtil.sin(rotZ));
    }

    /**
     * Keeps the direction of xAxis: the new yAxis is oldZ x X and the new zAxis is X x Y, so the
     * old yAxis is ignored and the old zAxis only picks which way Y faces. If xAxis and zAxis are
     * parallel, the cross product is zero and the guard leaves yAxis and zAxis zero. A length of
     * exactly 65536 is treated as already unit, and the division is skipped.
     */
    public final void normalize() {
        long vx = xAxis.x<<6;
        long vy = xAxis.y<<6;
        long vz = xAxis.z<<6;

        long length;
        if (0 == (length = MathUtil.sqrtScaled((vx*vx + vy*vy + vz*vz)>>16))) {
            length++;
        }
        if (length != 65536L) {
            vx = (vx<<16) / length;
            vy = (vy<<16) / length;
            vz = (vz<<16) / length;
        }

        long zx = zAxis.x<<6;
        long zy = zAxis.y<<6;
        long zz = zAxis.z<<6;

        long ux = (zy*vz - zz*vy) >> 16;
        long uy = (zz*vx - zx*vz) >> 16;
        long uz = (zx*vy - zy*vx) >> 16;

        if (0 == (length = MathUtil.sqrtScaled((ux*ux + uy*uy + uz*uz)>>16))) {
            length++;
        }
        if (length != 65536L) {
            ux = (ux<<16) / length;
            uy = (uy<<16) / length;
            uz = (uz<<16) / length;
        }

        zx = (vy*uz - vz*uy) >> 16;
        zy = (vz*ux - vx*uz) >> 16;
        zz = (vx*uy - vy*ux) >> 16;

        xAxis.x = (int)(vx>>6);
        xAxis.y = (int)(vy>>6);
        xAxis.z = (int)(vz>>6);
        yAxis.x = (int)(ux>>6);
        yAxis.y = (int)(uy>>6);
        yAxis.z = (int)(uz>>6);
        if (0 == (length = MathUtil.sqrtScaled((zx*zx + zy*zy + zz*zz)>>16))) {
            length++;
        }
        if (length != 65536L) {
            zAxis.x = (int)((zx<<16) / length)>>6;
            zAxis.y = (int)((zy<<16) / length)>>6;
            zAxis.z = (int)((zz<<16) / length)>>6;
        } else {
            zAxis.x = (int)(zx>>6);
            zAxis.y = (int)(zy>>6);
            zAxis.z = (int)(zz>>6);
        }
    }

    // Keeps the direction of yAxis: X = Y x zAxis, then Z from X and Y
    public final void orthonormalizeFromY() {
        // The old zAxis only picks the side X falls on and is then discarded. If yAxis and zAxis
        // are parallel, X comes out zero, and so does the new zAxis.
        final long yx = yAxis.x<<6;
        final long yy = yAxis.y<<6;
        final long yz = yAxis.z<<6;

        long length;
        if (0 == (length = MathUtil.sqrtScaled((yx*yx + yy*yy + yz*yz)>>16))) {
            length++;
        }
        final long nyx = (yx<<16) / length;
        final long nyy = (yy<<16) / length;
        final long nyz = (yz<<16) / length;

        final long tx = zAxis.x<<6;
        final long ty = zAxis.y<<6;
        final long tz = zAxis.z<<6;

        // X = Y x target
        long xAx = (nyy*tz - nyz*ty) >> 16;
        long xAy = (nyz*tx - nyx*tz) >> 16;
        long xAz = (nyx*ty - nyy*tx) >> 16;
        if (0 == (length = MathUtil.sqrtScaled((xAx*xAx + xAy*xAy + xAz*xAz)>>16))) {
            length++;
        }
        xAx = (xAx<<16) / length;
        xAy = (xAy<<16) / length;
        xAz = (xAz<<16) / length;

        // Z = X x Y
        long zx = (xAy*nyz - xAz*nyy) >> 16;
        long zy = (xAz*nyx - xAx*nyz) >> 16;
        long zz = (xAx*nyy - xAy*nyx) >> 16;
        if (0 == (length = MathUtil.sqrtScaled((zx*zx + zy*zy + zz*zz)>>16))) {
            length++;
        }

        xAxis.x = (int)(xAx>>6);
        xAxis.y = (int)(xAy>>6);
        xAxis.z = (int)(xAz>>6);
        yAxis.x = (int)(nyx>>6);
        yAxis.y = (int)(nyy>>6);
        yAxis.z = (int)(nyz>>6);
        zAxis.x = (int)((zx<<16) / length)>>6;
        zAxis.y = (int)((zy<<16) / length)>>6;
        zAxis.z = (int)((zz<<16) / length)>>6;
    }

    // Keeps the direction of yAxis: Z = X x Y, then X = Y x Z
    public final void orthonormalizeFromX() {
        // Both rows are normalized first, and the old xAxis only sets the direction of the new
        // zAxis. The new xAxis, Y x Z, is not renormalized, because the cross product of two
        // perpendicular unit vectors is already unit up to rounding. If xAxis and yAxis are
        // parallel, both zAxis and xAxis come out zero.
        final long xx = xAxis.x<<6;
        final long xy = xAxis.y<<6;
        final long xz = xAxis.z<<6;
        final long tx = yAxis.x<<6;
        final long ty = yAxis.y<<6;
        final long tz = yAxis.z<<6;

        long length;
        if (0 == (length = MathUtil.sqrtScaled((xx*xx + xy*xy + xz*xz)>>16))) {
            length++;
        }
        final long nxx = (xx<<16) / length;
        final long nxy = (xy<<16) / length;
        final long nxz = (xz<<16) / length;

        if (0 == (length = MathUtil.sqrtScaled((tx*tx + ty*ty + tz*tz)>>16))) {
            length++;
        }
        final long ntx = (tx<<16) / length;
        final long nty = (ty<<16) / length;
        final long ntz = (tz<<16) / length;

        long zx = (nxy*ntz - nxz*nty) >> 16;
        long zy = (nxz*ntx - nxx*ntz) >> 16;
        long zz = (nxx*nty - nxy*ntx) >> 16;
        if (0 == (length = MathUtil.sqrtScaled((zx*zx + zy*zy + zz*zz)>>16))) {
            length++;
        }
        zx = (zx<<16) / length;
        zy = (zy<<16) / length;
        zz = (zz<<16) / length;

        long rx = (nty*zz - ntz*zy) >> 16;
        long ry = (ntz*zx - ntx*zz) >> 16;
        long rz = (ntx*zy - nty*zx) >> 16;

        xAxis.x = (int)(rx>>6);
        xAxis.y = (int)(ry>>6);
        xAxis.z = (int)(rz>>6);
        yAxis.x = (int)(ntx>>6);
        yAxis.y = (int)(nty>>6);
        yAxis.z = (int)(ntz>>6);
        zAxis.x = (int)(zx>>6);
        zAxis.y = (int)(zy>>6);
        zAxis.z = (int)(zz>>6);
    }

    // xAxis along the 2D direction, yAxis perpendicular to it, zAxis up
    public final void setFromDirection(Vec2 direction) {
        xAxis.set(direction.x, direction.y, 0);
        yAxis.set(-direction.y, direction.x, 0);
        zAxis.copyFrom(Vec3.UNIT_Z);
    }

    // Transform point with row-vector convention: result = point * M
    public final void transformInto(int x, int y, int z, int[] out, int outOff) {
        // Each product is an int at 1024 scale before the shift, so with unit rows the sum of the
        // absolute input coordinates must stay below 2^21 to fit. For example, identity rows and
        // (5,0,0) give (5*1024)>>10 = 5.
        out[outOff++] = (x*xAxis.x + y*yAxis.x + z*zAxis.x)>>10;
        out[outOff++] = (x*xAxis.y + y*yAxis.y + z*zAxis.y)>>10;
        out[outOff  ] = (x*xAxis.z + y*yAxis.z + z*zAxis.z)>>10;
    }

    public final void transformArray(int[] vecinout, int off) {
        final int x = vecinout[off+0];
        final int y = vecinout[off+1];
        final int z = vecinout[off+2];
        vecinout[off+0] = (x*xAxis.x + y*yAxis.x + z*zAxis.x)>>10;
        vecinout[off+1] = (x*xAxis.y + y*yAxis.y + z*zAxis.y)>>10;
        vecinout[off+2] = (x*xAxis.z + y*yAxis.z + z*zAxis.z)>>10;
    }

    public final void transformArrayOffset(int[] vecinout, int off, int offx, int offy, int offz) {
        final int x = vecinout[off+0];
        final int y = vecinout[off+1];
        final int z = vecinout[off+2];
        vecinout[off+0] = ((x*xAxis.x + y*yAxis.x + z*zAxis.x)>>10) + offx;
        vecinout[off+1] = ((x*xAxis.y + y*yAxis.y + z*zAxis.y)>>10) + offy;
        vecinout[off+2] = ((x*xAxis.z + y*yAxis.z + z*zAxis.z)>>10) + offz;
    }

    public final void transformVector(Vec3 v) {
        final int x = v.x;
        final int y = v.y;
        final int z = v.z;
        v.x = (x*xAxis.x + y*yAxis.x + z*zAxis.x)>>10;
        v.y = (x*xAxis.y + y*yAxis.y + z*zAxis.y)>>10;
        v.z = (x*xAxis.z + y*yAxis.z + z*zAxis.z)>>10;
    }

    public final void transformPoint(Vec3 v, Vec3 base) {
        final int x = v.x;
        final int y = v.y;
        final int z = v.z;
        v.x = ((x*xAxis.x + y*yAxis.x + z*zAxis.x)>>10) + base.x;
        v.y = ((x*xAxis.y + y*yAxis.y + z*zAxis.y)>>10) + base.y;
        v.z = ((x*xAxis.z + y*yAxis.z + z*zAxis.z)>>10) + base.z;
    }

    // result = m * this (row-vector convention)
    public final void multiply(Matrix3 m) {
        // tmp takes a scratch slot so that m's rows can be transformed without changing m, and
        // because this is only written at the end, m may be this itself. Each row of m run through
        // this gives one row of the product.
        final Matrix3 tmp = Matrix3.obtain();
        tmp.copyFrom(m);
        transformVector(tmp.xAxis);
        transformVector(tmp.yAxis);
        transformVector(tmp.zAxis);
        this.copyFrom(tmp);
        Matrix3.release();
    }

    /**
     * Returns the live row object, not a copy, so writes to it change this matrix; any index other
     * than 0, 1 or 2 gives null.
     */
    public final Vec3 getAxis(int axis) {
        switch(axis) {
            case 0: return this.xAxis;
            case 1: return this.yAxis;
            case 2: return this.zAxis;
        }
        return null;
    }
}
