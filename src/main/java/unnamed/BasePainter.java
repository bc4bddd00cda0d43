/*
 * Draws sprites, frames and text onto a MIDP Graphics while keeping its own copy of the current
 * clip, translation origin, color and font index, so callers can query and restore them without
 * asking the device. paint must come first because it stores the Graphics and reads its clip and
 * translation, and every later call draws through that stored Graphics. pushClip/popClip and
 * pushOrigin/popOrigin save and restore state on fixed stacks of eight preallocated slots, and
 * clipToRect narrows against the clip on top of that stack. Sprite and frame drawing read
 * seven-entry records from ResourceCache's current table and hand bitmap regions to drawBitmap and
 * drawBitmapClipped.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BasePainter implements Canvas2
{
   //--------------------------------------------------------------------------
   //-- Public Data (BasePainter is data orientated)
   //--------------------------------------------------------------------------

   public         Graphics             graphics;
   
   //--------------------------------------------------------------------------
   //-- Private Data
   //--------------------------------------------------------------------------

   protected      Rect                 clip        = new Rect();
   /**
    * Current translation, kept equal to the Graphics translate values so moveTo can work out
    * relative moves.
    */
   private        Vec2                origin      = new Vec2();
   /**
    * Painter color, restored after text is drawn in a different font color; -1 until setColor is
    * called.
    */
   private        int                  color       = -1;
   private        int                  fontId;
   
   // -- stack
   private        Rect[]               clipStack;
   /**
    * Number of used slots in clipStack; pushClip raises it and popClip lowers it.
    */
   private        int                  clipDepth;
   private        Vec2[]              originStack;
   private        int                  originDepth;

   //--------------------------------------------------------------------------
   //-- Public methods
   //--------------------------------------------------------------------------
   
   public BasePainter()
   {
      // Both stacks hold eight preallocated objects that are copied into, never replaced, so
      // nesting deeper than eight pushes runs off the array.
      Rect[] clipStack     = this.clipStack  = new Rect[8];
      for (int i = 0; i < clipStack.length;   ++i) clipStack[i]     = new Rect();
      
      Vec2[] originStack  = this.originStack= new Vec2[8];
      for (int i = 0; i < originStack.length; ++i) originStack[i]   = new Vec2();
   }

   //--------------------------------------------------------------------------
   public final void paint(Graphics g)
   {
      graphics       = g;
      // Captures the device clip, which later clipToRect and popClip calls replace.
      clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      origin.set(g.getTranslateX(), g.getTranslateY());
   }

   //--------------------------------------------------------------------------
   public final Graphics getGraphics()
   {
      return graphics;
   }
   
   //--------------------------------------------------------------------------
   public final int getFontIndex()
   {
      return fontId;
   }

   //--------------------------------------------------------------------------
   public final void setClip(int x, int y, int w, int h)
   {
      // -- set the previous dirty rect to the new one we're trying to set
      clip.set(x, y, w, h);
      // The clip stack is left alone, so a later popClip brings back whatever was pushed before
      // this call.
      graphics.setClip(x, y, w, h);
   }

   //--------------------------------------------------------------------------
   public final boolean clipToRect(int x, int y, int w, int h)
   {
      // -- start from the clip saved on top of the stack
      clip.copyFrom(clipStack[clipDepth - 1]);
      
      // -- clip our incoming rect to our constraining rect
      clip.clipTo(x, y, w, h);
      // Intersects with the clip saved by the last pushClip, not with the current clip, so
      // repeated calls at one depth do not shrink each other; at least one pushClip must come
      // first.
      graphics.setClip(clip.left, clip.top, clip.getWidth(),clip.getHeight());
      
      // True when something is left to draw, for example a pushed clip of (0,0,100,100) with the
      // rectangle (90,90,20,20) leaves (90,90,10,10).
      return !clip.isEmpty();
   }
   
   //--------------------------------------------------------------------------
   public final void pushOrigin()
   {
      Vec2 origin = originStack[originDepth++];
      
      origin.copyFrom(this.origin);
   }

   //--------------------------------------------------------------------------
   public final void popOrigin()
   {
      // Goes through moveTo rather than copying the value, so the Graphics translation and the
      // clip are shifted back as well.
      Vec2 origin = originStack[--originDepth];
        
      moveTo(origin.x, origin.y);
   }

   //--------------------------------------------------------------------------
   public final void pushClip()
   {
      Rect top = clipStack[clipDepth++];
      // Saves a copy, so later changes to clip do not alter the saved slot.
      top.copyFrom(clip);
   }

   //--------------------------------------------------------------------------
   public final void popClip()
   {
      Rect top = clipStack[--clipDepth];
      clip.copyFrom(top);
      
      // -- if the clip has changed we need to reset it
      graphics.setClip(clip.left, clip.top, clip.getWidth(),clip.getHeight());
   }
   
   //--------------------------------------------------------------------------
   public final void drawSprite(int spriteId, int x, int y)
   {
      drawBitmap(spriteId, x, y, Graphics.TOP | Graphics.LEFT);
   }
   
   //--------------------------------------------------------------------------
   public final void drawText(int textId, int x, int y, int align)
   {
      // Device-font strings are drawn by Graphics directly; any other font index is drawn by
      // FontRenderer.
      if (Texts.isDeviceFont(fontId))
      {
         // -- vertical alignment hack
         if ((align & Graphics.VCENTER) != 0)
         {
            // MIDP text anchors do not accept VCENTER, so it is swapped for TOP with y raised by
            // half the font height, for example a 14-pixel font moves y up by 7.
            int h = graphics.getFont().getHeight() >> 1;
            y -= h;
            align ^= Graphics.VCENTER;
            align |= Graphics.TOP;
         }

         // -- draw with the device font
         String str = Texts.getText(textId);
         int    c   = Texts.getFontColor(fontId);
         
         // The font's own color is set just for this string and the painter color is put back
         // after it, so later drawing is not tinted.
         if (color != c)
         {
            graphics.setColor(c);
            graphics.drawString(str, x, y, align);         
            graphics.setColor(color);         
         }
         else
         {
            graphics.drawString(str, x, y, align);         
         }
      }
      else
      {
         FontRenderer.drawString(this, fontId, textId, x, y, align);
      }
   }

   //--------------------------------------------------------------------------
   public final void drawTextLines(int textId, short[] lineRuns, int x, int y, int align)
   {
      // -- no line runs so draw the whole text in one go
      if (lineRuns == null)
      {
         drawText(textId, x, y, align);
         return;
      }

      // -- the run holds the line count followed by a (start, length) pair per line
      short lines    = lineRuns[0];
      int   runIndex = 1;
      int   h        = Texts.getLineHeight(fontId);
      
      // -- vertical alignment
      if ((align & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
      {
         // Shifts the block up so the last line sits on y, for example 3 lines of height 12 move y
         // up by 24; VCENTER moves it up by 12.
         y -= (lines - 1) * h;
      }
      else if ((align & Graphics.VCENTER) != 0)
      {
         y -= (lines - 1) * h / 2;
      }

      for (int j = 0; j < lines; j++)
      {
         short start = lineRuns[runIndex + 0];
         short len   = lineRuns[runIndex + 1];

         // -- lines without text are skipped
         if (len > 0)
         {
            if (Texts.isDeviceFont(fontId))
            {
               // Per-line copies keep the VCENTER adjustment from building up over lines, because
               // y and align carry on to the next line.
               int lineY     = y;
               int lineAlign = align;

               // -- vertical alignment hack
               if ((lineAlign & Graphics.VCENTER) != 0)
               {
                  lineY -= graphics.getFont().getHeight() >> 1;
                  lineAlign ^= Graphics.VCENTER;
                  lineAlign |= Graphics.TOP;
               }

               String str = Texts.getText(textId);
               int    c   = Texts.getFontColor(fontId);

               if (color != c)
               {
                  graphics.setColor(c);
                  graphics.drawSubstring(str, start, len, x, lineY, lineAlign);
                  graphics.setColor(color);
               }
               else
               {
                  graphics.drawSubstring(str, start, len, x, lineY, lineAlign);
               }
            }
            else
            {
               FontRenderer.drawSubstring(this, fontId, textId, start, len, x, y, align);
            }
         }

         // -- move our cursor
         y += h;
         runIndex += 2;
      }
   }

   //--------------------------------------------------------------------------
   public final int setColor(int color)
   {
      // Returns the old color so a caller can restore it later.
      int result = this.color;
      
      this.color = color;
      this.graphics.setColor(color);
      
      return result;
   }

   //--------------------------------------------------------------------------
   public final int getColor()
   {
      return color;
   }
   
   //--------------------------------------------------------------------------
   public final void setFontIndex(int fontId)
   {
      this.fontId = fontId;
      
      // -- only set a font when one exists
      Font f = Texts.getFont(fontId);
      // When Texts.getFont returns null the Graphics keeps its current font, but fontId is still
      // stored and decides how text is drawn.
      if (f != null) graphics.setFont(f);
   }

   //--------------------------------------------------------------------------
   public final void moveTo(int x, int y)
   {
      // Turns an absolute origin into a relative move, for example origin (3,4) and moveTo(10,10)
      // translate by (7,6).
      translate(x - this.origin.x, y - this.origin.y);
   }

   //--------------------------------------------------------------------------
   public final void translate(int dx, int dy)
   {
      origin.add(dx, dy);
      // The clip is held in the translated space, so it moves the opposite way, for example
      // translate(10,5) turns a clip left of 0 into -10.
      clip.move(-dx,-dy);
      
      graphics.translate(dx, dy);
   }
   
   //--------------------------------------------------------------------------
   public final Vec2 getOrigin()
   {
      // Returns the live object, not a copy, so changing it changes the painter's origin without
      // moving the Graphics.
      return origin;
   }

   //--------------------------------------------------------------------------
   public final void drawFrame(int spriteId, int x, int y, int frameId)
   {
      short[] spriteTable = ResourceCache.getCurrentTable();
      // Each sprite record is seven shorts wide, read here at offsets 0 and 2 to 6.
      int spriteOffset = spriteId * 7; 
      short bitmapId  = spriteTable[spriteOffset + 0];
      int   regionX   = spriteTable[spriteOffset + 2];
      int   regionY   = spriteTable[spriteOffset + 3];
      short regionW   = spriteTable[spriteOffset + 4];
      short regionH   = spriteTable[spriteOffset + 5];
      int   perLine   = spriteTable[spriteOffset + 6];
      
      // The record's region values first act as a drawing offset and are then reused for the
      // source position of the frame.
      x-=regionX;
      y-=regionY;
      
      // Frames are laid out perLine to a row, for example perLine 4, frameId 6 and a 16x16 region
      // give source (32,16); with perLine 1 frames stack in one column, so frameId 3 gives (0,48).
      regionX = perLine == 1 ? 0 : (frameId % perLine) * regionW;
      regionY = perLine == 1 ? frameId * regionH : (frameId / perLine) * regionH;
      
      drawBitmapClipped(bitmapId, 
                  x, 
                  y, 
                  regionX, 
                  regionY, 
                  regionW, 
                  regionH);
   }
       

   //--------------------------------------------------------------------------
   public final void drawTile(int spriteId, int x, int y, int frameId, int align)
   {
      short[] spriteTable = ResourceCache.getCurrentTable();
      int spriteOffset = spriteId * 7; 
      int w = spriteTable[spriteOffset + 4];
      int h = spriteTable[spriteOffset + 5];
         
      // -- horizontal alignment
      if ((align & Graphics.HCENTER) != 0)
      {
         // Anchors use the record's region width and height, for example width 20 with HCENTER
         // moves x from 100 to 90.
         x -= w >> 1;                  
      }
      else if ((align & Graphics.RIGHT) != 0)
      {
         x -= w;                  
      }
      
      // -- vertical alignment
      if ((align & Graphics.VCENTER) != 0)
      {
         y -= h >> 1;
      }
      else if ((align & Graphics.BOTTOM) != 0)
      {
         y -= h;
      }
      
      drawFrame(spriteId, x, y, frameId);
   }
}
