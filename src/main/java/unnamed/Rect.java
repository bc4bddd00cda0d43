/*
 * Integer axis-aligned rectangle stored as four edges, with right and bottom one past the last
 * covered pixel, so width is right minus left. A static pool of sixteen instances hands out
 * rectangles in stack order through obtain and release. The other methods move, resize, clip,
 * merge and test rectangles in place, and align rectangles or points inside this one using MIDP
 * Graphics anchor flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class Rect
{
   //--------------------------------------------------------------------------
   //-- Public Data (Rect is data orientated)
   //--------------------------------------------------------------------------
   
   /** Edge coordinates */
   public int  top;
   public int  left;
   public int  right;
   public int  bottom;
   
   //--------------------------------------------------------------------------
   //-- Private Data
   //--------------------------------------------------------------------------
   
   private static Rect[]      pool        = new Rect[16];
   /**
    * Index of the next free pool slot; obtain raises it and release lowers it.
    */
   private static int         poolTop;
   
   //--------------------------------------------------------------------------
   static
   {
      for (int i = 0; i < pool.length; ++i)
         pool[i] = new Rect();
   }

   //--------------------------------------------------------------------------
   //-- Public methods
   //--------------------------------------------------------------------------
   
   public Rect()
   {
   }
   
   //--------------------------------------------------------------------------
   public static final Rect obtain()
   {
      // Pooled rectangles are not cleared and are handed out in stack order, so callers must
      // release in reverse order and hold at most sixteen at once.
      return pool[poolTop++];
   }

   //--------------------------------------------------------------------------
   public static final void release()
   {
      --poolTop;
   }
   
   //--------------------------------------------------------------------------
   public static final Rect copyOf(Rect rect)
   {
      // The copy comes from the pool, so each copyOf needs a matching release.
      Rect result = obtain();
      
      result.copyFrom(rect);
      
      return result;
   }

   //--------------------------------------------------------------------------
   public final void copyFrom(Rect rect)
   {
      left  = rect.left;
      top   = rect.top;
      right = rect.right;
      bottom= rect.bottom;
   }
   //--------------------------------------------------------------------------
   public final void alignRect(Rect target, int align)
   {
      // With align 0 the target keeps its position, and an axis with no matching flag keeps its
      // own coordinate.
      int retX = target.left;
      int retY = target.top;
      
      if(align != 0)
      {
         /// Horizontal alignment /////////////////////
         if((align & Graphics.LEFT) > 0)
         {
            retX = left;
         }
         else if((align & Graphics.HCENTER) > 0)
         {
            // Centers by the difference in widths, for example this from 0 to 100 and a target 20
            // wide puts the target's left at 40.
            retX = left + ((getWidth() - target.getWidth()) >> 1);
         }
         else if((align & Graphics.RIGHT) > 0)
         {
            retX = right - target.getWidth();
         }
         
         /// Vertical alignment ///////////////////////
         if((align & Graphics.TOP) > 0)
         {
            retY = top;
         }
         else if((align & Graphics.VCENTER) > 0)
         {
            retY = top + ((getHeight() - target.getHeight()) >> 1);
         }
         else if((align & Graphics.BOTTOM) > 0)
         {
            retY = bottom - target.getHeight();
         }
      }
         
      // Moves by a delta, so the target's width and height stay the same.
      target.move(retX - target.left, retY - target.top);
   }
   //--------------------------------------------------------------------------
   public final void alignPoint(Vec2 p, int align)
   {
      int retX = p.x;
      int retY = p.y;
         
      if(align != 0)
      {
         /// Horizontal alignment /////////////////////
         if((align & Graphics.LEFT) > 0)
         {
            retX = left;
         }
         else if((align & Graphics.HCENTER) > 0)
         {
            // Uses the midpoint of this rectangle, for example left 10 and right 31 give x 20.
            retX = left + ((right - left) >> 1);
         }
         else if((align & Graphics.RIGHT) > 0)
         {
            retX = right;
         }
         
         /// Vertical alignment ///////////////////////
         if((align & Graphics.TOP) > 0)
         {
            retY = top;
         }
         else if((align & Graphics.VCENTER) > 0)
         {
            retY = top + ((bottom - top) >> 1);
         }
         else if((align & Graphics.BOTTOM) > 0)
         {
            retY = bottom;
         }
      }
      p.set(retX , retY);
   }
   
   //--------------------------------------------------------------------------
   public final void move(int dx, int dy)
   {
      this.left +=dx; this.right +=dx;
      this.top  +=dy; this.bottom+=dy;
   }

   //--------------------------------------------------------------------------
   public final void moveBy(Vec2 p)
   {
      move(p.x, p.y);
   }

   //--------------------------------------------------------------------------
   public final void setCenter(int x, int y)
   {
      int width = right - left;
      int height = bottom - top;
      
      // Integer division rounds toward zero, for example width 5 centered at 10 gives left 8 and
      // right 13.
      this.left  = x - width / 2;
      this.top   = y - height / 2;
      this.right = this.left + width;
      this.bottom= this.top + height;
   }

   //--------------------------------------------------------------------------
   public final void set(int left, int top, int width, int height)
   {
      this.left  = left;
      this.top   = top;
      // Converts width and height into exclusive far edges.
      this.right = left + width;
      this.bottom= top + height;
   }

   //--------------------------------------------------------------------------
   public final void invalidate()
   {
      // All four edges equal, so isEmpty reports true until the rectangle is set again.
      this.left   = this.top = this.right = this.bottom = Integer.MIN_VALUE;
   }
   
   //--------------------------------------------------------------------------
   public final void expand(int dx1, int dy1, int dx2, int dy2)
   {
      // Positive values grow each side outward and negative values pull it in.
      left  -= dx1;
      top   -= dy1;
      right += dx2;
      bottom+= dy2;
   }
   //--------------------------------------------------------------------------
   public final void clipTo(int x, int y, int width, int height)
   {
      int clipRight  = x + width;
      int clipBottom = y + height;
      
      // Only moves edges inward, and a disjoint area can leave right below left or bottom above
      // top, which isEmpty then reports as empty.
      if(left < x) 
         left = x;
      
      if(top < y) 
         top = y;
      
      if(right > clipRight) 
         right = clipRight;
      
      if(bottom > clipBottom) 
         bottom = clipBottom;
   }

   //--------------------------------------------------------------------------
   public final boolean contains(Rect rect)
   {
      boolean result = true;
      
      // Shared edges count as contained, so a rectangle contains itself.
      if(rect.left < left) result = false;
      else if(rect.right > right) result = false;
      else if(rect.top < top) result = false;
      else if(rect.bottom > bottom) result = false;
      
      return result;
   }
   //--------------------------------------------------------------------------
   public final void intersect(Rect rect)
   {
      // Same inward-only clamp as clipTo, taking edges from another rectangle.
      if(left < rect.left) left = rect.left;
      if(top < rect.top) top = rect.top;
      if(right > rect.right) right = rect.right;
      if(bottom > rect.bottom) bottom = rect.bottom;
   }
   //--------------------------------------------------------------------------
   public final boolean intersects(Rect rect)
   {
      boolean result = true;
      
      // Rectangles that only touch on an edge do not intersect, because far edges are exclusive.
      if(rect.right <= left) result = false;
      else if(rect.bottom <= top) result = false;
      else if(rect.left >= right) result = false;
      else if(rect.top >= bottom) result = false;
      
      return result;
   }
   //--------------------------------------------------------------------------
   public final void union(Rect rect)
   {
      // An empty rectangle takes the other one whole, so its stale edges are not merged in.
      if(isEmpty()) 
         copyFrom(rect);
      else
      {
         if(left > rect.left) left = rect.left;
         if(top > rect.top) top = rect.top;
         if(right < rect.right) right = rect.right;
         if(bottom < rect.bottom) bottom = rect.bottom;
      }
   }
   //--------------------------------------------------------------------------
   public final void moveInside(Rect rect)
   {
      // When the rectangle fits it slides without resizing, for example left -5 in a rect from 0
      // to 100 moves right by 5; otherwise it is cut to the overlap.
      if(getWidth() <= rect.getWidth() && getHeight() <= rect.getHeight())
      {
         int dx = 0;
         int dy = 0;
   
         if(this.left < rect.left) dx += rect.left - this.left;
         if(this.top < rect.top) dy += rect.top - this.top;
         if(this.right > rect.right) dx += rect.right - this.right;
         if(this.bottom > rect.bottom) dy += rect.bottom - this.bottom;
         
         move(dx, dy);
      }
      else
      {
         intersect(rect);
      }
   }
   
   //--------------------------------------------------------------------------
   public final int getWidth()
   {
      return right - left;
   }

   //--------------------------------------------------------------------------
   public final int getHeight()
   {
      return bottom - top;
   }

   //--------------------------------------------------------------------------
   public final int getCenterX()
   {
      return left + (right - left) / 2;
   }

   //--------------------------------------------------------------------------
   public final int getCenterY()
   {
      return top + (bottom - top) / 2;
   }

   //--------------------------------------------------------------------------
   public final boolean isEmpty()
   {
      // A rectangle counts as empty when either axis is inverted or both axes have zero size, so a
      // zero-width but tall strip such as left 5, right 5, top 0, bottom 10 is not empty.
      return !(bottom >= top && right >= left && 
               (bottom > top || right > left));
   }

   //--------------------------------------------------------------------------
   public final String toString()
   {
      return super.toString();
   }
}
