package unnamed;

/**
 * Fixed point with 10 fractional bits, where 1024 is 1.0. A new instance is the identity rotation.
 */
public final class Quaternion
{
   //--------------------------------------------------------------------------
   //-- Public Data (Quaternion is data orientated)
   //--------------------------------------------------------------------------
   
   // -- components w,x,y,z
   public int          w = 1024;
   public int          x;
   public int          y;
   public int          z;               
   
   //--------------------------------------------------------------------------
   //-- Private Data
   //--------------------------------------------------------------------------
   
   private static  Quaternion[]      pool      = new Quaternion[16];
   /**
    * A shared LIFO pool of 16. Every obtain needs one release. Values are not reset, so an
    * obtained instance keeps its previous contents.
    */
   private static  int               poolTop;
   
   //--------------------------------------------------------------------------
   static
   {
      for (int i = 0; i < pool.length; ++i)
         pool[i] = new Quaternion();
   }
   
   //--------------------------------------------------------------------------
   //-- Public methods
   //--------------------------------------------------------------------------
   
   public Quaternion()
   {  
   }

   //--------------------------------------------------------------------------
   public static final Quaternion obtain()
   {
      return pool[poolTop++];
   }

   //--------------------------------------------------------------------------
   public static final void release()
   {
      --poolTop;
   }
   
   //--------------------------------------------------------------------------
   // utility function for filling an array with 
   // unit quaternions (sets the w of every 4 ints, from pose start)
   //--------------------------------------------------------------------------
   public static final void fillUnit(int[] poses, int start, int count)
   {
      //  quaternion mult dividing requires usage of 10 fixed point
      final int   pose_unit   = 1 << 10;
      
      int         n;                  // -- counter
      // start counts quaternions, so n4 is the int offset (start * 4). Only the first int of each
      // group is set to 1.0; the other three are left untouched.
      int         n4          = start << 2;
      int         pose_size   = 4;
      
      for (n = 0; n < count; poses[n4] = pose_unit, ++n, n4 += pose_size);
   }
   
   //--------------------------------------------------------------------------
   // concatenate two quaternions: this = rhs * this
   // (NOTE: currently requires fixed 10 inputs)
   // NOTE: these quats really need to be normalized
   //--------------------------------------------------------------------------
   public final void multiply(Quaternion rhs)
   {
      // -- fast multiply by rhs
      int a1, a2, a3, a4, b1, b2, b3, b4;
      a1 = w;  a2 = x;  a3 = y;  a4 = z;
      b1 = rhs.w; b2 = rhs.x; b3 = rhs.y; b4 = rhs.z;

      // Products are fixed 20 and are shifted back to fixed 10. Components near unit length keep
      // the four-term sums well inside int range.
      w = (a1 * b1 - a2 * b2 - a3 * b3 - a4 * b4) >> 10;
      x = (a1 * b2 + a2 * b1 - a3 * b4 + a4 * b3) >> 10;
      y = (a1 * b3 + a2 * b4 + a3 * b1 - a4 * b2) >> 10;
      z = (a1 * b4 - a2 * b3 + a3 * b2 + a4 * b1) >> 10;
   }
   
   //--------------------------------------------------------------------------
   // rotates vec by this quaternion: q * v * conjugate(q)
   //--------------------------------------------------------------------------
   public final void rotateVector(Vec3 vec)
   {
      int qw,qx,qy,qz;
      
      qw = w;
      qx = x;
      qy = y;
      qz = z;

      // The conjugate is the negated vector part, with w unchanged.
      int vw = w;
      int vx = -x;
      int vy = -y;
      int vz = -z;

      int vecw = 0;
      int vecx = vec.x;
      int vecy = vec.y;
      int vecz = vec.z;

      int t1, t2, t3, t4;

      // -- fast multiply q * vec
      int a1, a2, a3, a4, b1, b2, b3, b4;
      // vec becomes a pure quaternion with w = 0. This formula yields b * a, so with b = q the
      // result is q * vec.
      a1 = vecw;  a2 = vecx;  a3 = vecy;  a4 = vecz;
      b1 = qw; b2 = qx; b3 = qy; b4 = qz;

      t1 = (a1 * b1 - a2 * b2 - a3 * b3 - a4 * b4) >> 10;
      t2 = (a1 * b2 + a2 * b1 - a3 * b4 + a4 * b3) >> 10;
      t3 = (a1 * b3 + a2 * b4 + a3 * b1 - a4 * b2) >> 10;
      t4 = (a1 * b4 - a2 * b3 + a3 * b2 + a4 * b1) >> 10;

      // -- fast multiply by the conjugate (vw, vx, vy, vz), only x, y, z are needed
      a1 = vw;  a2 = vx;  a3 = vy;  a4 = vz;
      b1 = t1; b2 = t2; b3 = t3; b4 = t4;

      // The w of the final product is skipped because a unit q makes it zero.
      vec.x = (a1 * b2 + a2 * b1 - a3 * b4 + a4 * b3) >> 10;
      vec.y = (a1 * b3 + a2 * b4 + a3 * b1 - a4 * b2) >> 10;
      vec.z = (a1 * b4 - a2 * b3 + a3 * b2 + a4 * b1) >> 10;
      return;
   }
   
   //--------------------------------------------------------------------------
   // calculates quaternion length
   //--------------------------------------------------------------------------
   private int length()
   {
      // The sum of squares is fixed 20. It is shifted to fixed 10 before MathUtil.sqrt.
      return (MathUtil.sqrt((w * w + x * x + y * y + z * z) >> 10));
   }
   
   //--------------------------------------------------------------------------
   public final void slerp(int w1, int x1, int y1, int z1, 
                     int w2, int x2, int y2, int z2, int t)
   {
      // q and -q are the same rotation. A negative dot flips the second quaternion so the blend
      // takes the shorter arc.
      int dot = w1*w2 + x1*x2 + y1*y2 + z1*z2;
   
      if (dot < 0)
         { w2 = -w2; x2 = -x2; y2 = -y2; z2 = -z2; }
            
      // t is fixed 10: 0 gives the first quaternion, 1024 the second, 512 midway. The straight
      // blend is renormalised below.
      w = w1 + ((w2-w1) * t >> 10);
      x = x1 + ((x2-x1) * t >> 10);
      y = y1 + ((y2-y1) * t >> 10);
      z = z1 + ((z2-z1) * t >> 10);
     
      // -- normalize
      int length = length();
      if(length != 1024)
      {
         // A zero length is raised to 1 so the divisions cannot throw.
         if(length == 0) length = 1;
         // Shifting before the divide keeps 10 fractional bits in the quotient.
         w <<= 10;
         w /= length;
         x <<= 10;
         x /= length;
         y <<= 10;
         y /= length;
         z <<= 10;
         z /= length;
      }
   }
   
   //--------------------------------------------------------------------------
   public final void toMatrix(Matrix3 mat)
   {
      Vec3	xAxis		      = mat.xAxis;
      Vec3	yAxis		      = mat.yAxis;
      Vec3	zAxis		      = mat.zAxis;
      int   xx, xy, xz, xw, yy, yz, yw, zz, zw;
      
      // -- products stay in fixed 20, the results are shifted back to fixed 10
      xx = (x+x) * x;
      xy = (x+x) * y;
      xz = (x+x) * z;
      xw = (x+x) * w;
      yy = (y+y) * y;
      yz = (y+y) * z;
      yw = (y+y) * w;
      zz = (z+z) * z;
      zw = (z+z) * w;
      // 1048576 is 1.0 in fixed 20. The doubled operand (x+x) supplies the factor 2 in each term.
      xAxis.x  = (1048576 - (yy + zz)) >> 10;
      yAxis.x  = (           xy - zw ) >> 10;
      zAxis.x  = (           xz + yw ) >> 10;
      xAxis.y  = (           xy + zw ) >> 10;
      yAxis.y  = (1048576 - (xx + zz)) >> 10;
      zAxis.y  = (           yz - xw ) >> 10;
      xAxis.z  = (           xz - yw ) >> 10;
      yAxis.z  = (           yz + xw ) >> 10;
      zAxis.z  = (1048576 - (xx + yy)) >> 10;
   }

   //--------------------------------------------------------------------------
   public final void fromMatrix(Matrix3 mat)
   {
      // -- convert from mat to quat
      Vec3	xAxis = mat.xAxis;
      Vec3	yAxis = mat.yAxis;
      Vec3	zAxis = mat.zAxis;
      int   m00 = xAxis.x, m01 = yAxis.x, m02 = zAxis.x;  // -- set up indices
      int   m10 = xAxis.y, m11 = yAxis.y, m12 = zAxis.y;
      int   m20 = xAxis.z, m21 = yAxis.z, m22 = zAxis.z;

      // -- calculate trace of matrix to determine magnitude, trace = qw*qw + qx*qx + qy*qy +qz*qz
      int   two_squared_max = 1024;
      // 1024 is 1.0, so tr is trace + 1, which for a rotation matrix equals 4·w².
      int   tr = m00 + m11 + m22 + two_squared_max;

      // -- check if  trace > 0 to protect against possible division by 0
      if (tr > 10) // -- if trace positive then qw is largest, calculate it first
      {
         // The threshold of 10 (about 0.01) keeps S well above zero before dividing by it.
         int  S = MathUtil.sqrt(tr);
         
         w = (S / 2);
         S = w << 2;       // S = 4*QW
         
         x = ((m21 - m12) << 10) / S; // /S=QX
         y = ((m02 - m20) << 10) / S; // /S=QY
         z = ((m10 - m01) << 10) / S; // /S=QZ
      }
      else // -- here trace <=0, set up indices (largest major diagonal term, "first")
      {
         if ((m00 > m11) && (m00 > m22)) // -- check where the largest major diagonal term is
         {
            // Each branch builds S from the largest diagonal term, so S is the largest available
            // divisor.
            int S = MathUtil.sqrt(two_squared_max + m00 - m11 - m22) << 1;
            
            w = ((m21 - m12) << 10) / S; // /S=QW
            x = (S / 4);
            y = ((m10 + m01) << 10) / S; // /S=QY
            z = ((m02 + m20) << 10) / S; // /S=QZ
         } 
         else if (m11 > m22) // -- first term already checked so now check remaining 2nd,3rd terms
         {
            int S = MathUtil.sqrt(two_squared_max + m11 - m00 - m22) << 1;
            
            w = ((m02 - m20) << 10) / S; // /S=QW
            x = ((m10 + m01) << 10) / S; // /S=QX
            y = (S / 4);
            z = ((m21 + m12) << 10) / S; // /S=QZ
         } 
         else
         {
            int S = MathUtil.sqrt(two_squared_max + m22 - m00 - m11) << 1;
            
            w = ((m10 - m01) << 10) / S; // /S=QW
            x = ((m02 + m20) << 10) / S; // /S=QX
            y = ((m21 + m12) << 10) / S; // /S=QY
            z = (S / 4);
         }
      }

      // -- normalize
      int length = length();
      // Lengths within 10 of 1024 (about 1%) are left unnormalised.
      if (!MathUtil.isNear(length, 1024, 10))
      {
         try
         {
            w <<= 10;
            w /= length;
            x <<= 10;
            x /= length;
            y <<= 10;
            y /= length;
            z <<= 10;
            z /= length;
         }
         catch (Exception ex1)
         {
            // A zero length throws on the first divide and is caught here. w is then left shifted
            // by 10, and x, y, z are left unnormalised.
            mat.toString();
            new StringBuffer().append("").append(tr).toString();
         }
      }
   }
   
   // -- debug
   public final String toString()
   {
      return null;
   }
}
