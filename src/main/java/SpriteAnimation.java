/*
 * Loads palette-indexed, run-length-encoded graphics from a stream and draws them to a shared
 * Graphics. load reads the header, the palettes (expanded from 16-bit 4444 to 32-bit ARGB) and the
 * RLE data; in composite mode it also reads sub-image sizes, 4-byte sprite entries that place
 * them, per-frame sprite spans and animation steps. drawFrame either decodes into the static
 * pixels buffer and draws directly, or, once prepare has set up per-palette caches, builds each
 * Image once and reuses it. The static pixels, graphics, temp_img and curWidth/curHeight are
 * shared by all instances, so setGraphics must come before drawing and draws cannot overlap.
 * buildPalettes adds scaled, tinted copies that are chosen by palIndex.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation
{  
   public final void drawFrame(int frame, int x, int y, int manipulation, int palIndex)
   {
      // A palIndex outside this object's own lowPal..hiPal range goes to the first sub-copy whose
      // range contains it. If none matches, a palIndex below lowPal goes to the last sub-copy,
      // while one above hiPal is drawn by this object itself.
      if(subPal != null && (palIndex < lowPal || palIndex > hiPal))
      {
         for(int j = 0, count = subPal.length; j < count; j++)
            if(palIndex >= subPal[j].lowPal && palIndex <= subPal[j].hiPal)
            {
                subPal[j].drawFrame(frame, x, y, manipulation, palIndex);
                return;
            }

         if(palIndex < lowPal)
         {
            subPal[subPal.length - 1].drawFrame(frame, x, y, manipulation, palIndex);
            return;
         }
      }
      
      // With off_size null each frame is a single RLE image; otherwise a frame is composed from
      // its sprite entries.
      if(off_size == null)
      {
         selectFrame(frame);
         
         if(pal_currentImages == null)
         {
            decodeRle(frame, curWidth * curHeight);
            // drawRegion needs an Image, so mirrored frames wrap the decoded pixels in temp_img
            // first. Unmirrored frames draw the ARGB array directly, and alpha is honoured only
            // when the TRANSPARENT_PIXEL flag bit is set.
            if((manipulation & (MIRROR_VER | MIRROR_HOR)) != 0)
            {
               temp_img = Image.createRGBImage(pixels, curWidth, curHeight, (whatIsThereFlags & TRANSPARENT_PIXEL) != 0);
               graphics.drawRegion(temp_img, 0, 0, curWidth, curHeight, getRotation(manipulation), x, y, Graphics.LEFT | Graphics.TOP);
            } else
                graphics.drawRGB(pixels, 0, curWidth, x, y, curWidth, curHeight, (whatIsThereFlags & TRANSPARENT_PIXEL) != 0);
         } else
         {
            // Cache slots fill lazily, with one decode per frame for each palette.
            if(pal_currentImages[frame] == null) createFrameImage(frame, manipulation);

            if((manipulation & (MIRROR_VER | MIRROR_HOR)) != 0)
                graphics.drawRegion(pal_currentImages[frame], 0, 0, curWidth, curHeight, getRotation(manipulation), x, y, Graphics.LEFT | Graphics.TOP);
            else
                graphics.drawImage(pal_currentImages[frame], x, y, Graphics.LEFT | Graphics.TOP);
         }
         
      } else
      {
          if(frame >= frameCount) return;
          selectFrame(frame);
          // Frames whose bounding box is 1 pixel or less in either direction draw nothing.
          if(curWidth <= 1 || curHeight <= 1) return;
          
          for(int i = frameSpans_topSpriteIndex[frame], j = 0, t, flags, tx, ty; j < frameSpans_numSprites[frame]; i++, j++)
          {
             // Each entry has 4 bytes: a 13-bit sub-image index split over byte 0 (the low 8 bits)
             // and the low 5 bits of byte 1, followed by signed x and y offsets. For example, byte
             // 0 = 0x05 and byte 1 = 0x21 give index 256 + 5 = 261, with bit 32 of byte 1 also
             // set.
             t = (spriteIndexes[i * 4 + 1] & 0x1F) << 8;
             t += spriteIndexes[i * 4 + 0] & 0xFF;
             
             tx = x + spriteIndexes[i * 4 + 2];
             ty = y + spriteIndexes[i * 4 + 3];
             flags = 0;
             
             // Mirroring the whole frame reflects each sprite about x, so the sprite's right edge
             // lands where its left edge was. With offset 10, width 20 and x 100, the sprite spans
             // 70..90 instead of 110..130.
             if((manipulation & MIRROR_HOR) != 0)
             {
                tx = x - spriteIndexes[i * 4 + 2] - (off_size[t * 2 + 0] & 0xFF);
                flags = MIRROR_HOR;
             }
             
             if((manipulation & MIRROR_VER) != 0)
             {
                ty = y - spriteIndexes[i * 4 + 3] - (off_size[t * 2 + 1] & 0xFF);
                flags ^= MIRROR_VER;
             }
             
             // The entry's own mirror bits (32 and 64 of byte 1) toggle the frame's flags with
             // XOR. An entry flipped in the data inside a flipped frame therefore draws unflipped.
             if((spriteIndexes[i * 4 + 1] & cSPRITE_MIRROR & cSPRITE_MIRROR_HOR) != 0)
                flags ^= MIRROR_HOR;
             
             if((spriteIndexes[i * 4 + 1] & cSPRITE_MIRROR & cSPRITE_MIRROR_VER) != 0)
                flags ^= MIRROR_VER;
             
             int pw = off_size[t * 2 + 0] & 0xFF;
             int ph = off_size[t * 2 + 1] & 0xFF;

             // Sub-images that are 1 pixel or less wide or high are skipped.
             if(pw <= 1 || ph <= 1) continue;
             
             if(pal_currentImages == null)
             {
                decodeRle(t, pw * ph);
                if((flags & (MIRROR_VER | MIRROR_HOR)) != 0)
                {
                   temp_img = Image.createRGBImage(pixels, pw, ph, (whatIsThereFlags & TRANSPARENT_PIXEL) != 0);
                   graphics.drawRegion(temp_img, 0, 0, pw, ph, getRotation(flags), tx, ty, Graphics.LEFT | Graphics.TOP);
                } else
                   graphics.drawRGB(pixels, 0, pw, tx, ty, pw, ph, (whatIsThereFlags & TRANSPARENT_PIXEL) != 0);
             } else
             {
                // Composite mode caches by sub-image index, so the cache array holds
                // subImageCount slots.
                if(pal_currentImages[t] == null) createFrameImage(t, manipulation);
                if((flags & (MIRROR_VER | MIRROR_HOR)) != 0)
                    graphics.drawRegion(pal_currentImages[t], 0, 0, pw, ph, getRotation(flags), tx, ty, Graphics.LEFT | Graphics.TOP);
                 else
                     graphics.drawImage(pal_currentImages[t], tx, ty, Graphics.LEFT | Graphics.TOP);
             }
          }
      }
   }
   /**
    * Returns a 13-bit value from entry index of frame, counted from animStart[frame], in the same
    * low byte and 5-bit high layout as sprite entries.
    */
   public final int frameIndex(int frame, int index)
   {
      index += animStart[frame];
      int ret = ((int)animSteps[index * 5 + 1] & 0x1F) << 8;
      ret |= (int)animSteps[index * 5 + 0] & 0xFF;
      
      return ret;
   }
   
   public final void decodeRle(int frame, int imageSize)
   {
      int scr_x = 0;
      // frameOffsets are read as unsigned 16-bit values, so a frame can start anywhere in the
      // first 65535 bytes of frames.
      int runEnd = 0, foff = frameOffsets[frame] & 0xFFFF;
      
      while(scr_x < imageSize)
      {
        // A byte with nonzero bits above the low bits starts a run: the low bits (mask) pick the
        // palette entry and the high part is a count that writes count + 1 pixels. With bits 4,
        // byte 0x35 writes colour 5 four times, while 0x05 writes it once.
        if((((int)frames[foff] & 0xFF) >> bits) != 0) // packed RLE
         {
            int color = pal_currentPalette[(int)frames[foff++] & mask];

            for(runEnd = (((int)frames[foff - 1] & 0xFF) >> bits) + scr_x; runEnd >= scr_x;)
               pixels[scr_x++] = color;
         } else // unpacked RLE
            pixels[scr_x++] = pal_currentPalette[(int)frames[foff++] & mask];
      }
   }
   
   /**
    * These are the scaled copies made by buildPalettes; drawFrame matches palIndex against each
    * copy's own lowPal..hiPal range.
    */
   public SpriteAnimation[] subPal;
   public int lowPal, hiPal;
   /**
    * Frame-level mirror flags, passed as drawFrame's manipulation; getRotation maps them to Sprite
    * transforms.
    */
   protected static final int MIRROR_HOR = 128;
   protected static final int MIRROR_VER = 64;
   /**
    * Mirror bits inside byte 1 of a sprite entry, above its 5 index bits; cSPRITE_MIRROR covers
    * the top three bits.
    */
   protected static final int cSPRITE_MIRROR_VER = 64;
   protected static final int cSPRITE_MIRROR_HOR = 32;
   protected static final int cSPRITE_MIRROR  = 224;
   /**
    * This flag bit makes decoded pixels draw with alpha.
    */
   protected static final int TRANSPARENT_PIXEL = 65536;
   /**
    * The flag bits select which stream sections load reads and how selectFrame sizes frames.
    */
   public long whatIsThereFlags;
   public int frameCount;
   /** RLE data */
   public byte[] frames;
  
   public short[] frameOffsets;
   /**
    * Composite mode only: a width byte and a height byte per sub-image, read as unsigned. A
    * non-null value switches drawFrame and createFrameImage to composite mode.
    */
   public byte[] off_size;
   
   public byte[] spriteIndexes;
   public int subImageCount;
   
   /**
    * For each frame, the index of its first sprite entry and its number of entries; the start
    * indexes are prefix sums of the counts.
    */
   public short[] frameSpans_topSpriteIndex;
   public byte[] frameSpans_numSprites;
   /** 5-byte entries; the first two bytes hold the value returned by frameIndex */
   public byte[] animSteps;
   public int animStepCount;
   
   /** Palettes (stored as RGB data) */
   public int[][] palIndexes; 
   /**Currently used palette (stored as RGB data) */
   public int[] pal_currentPalette; 
   /** Shared pixel buffer, stored here to avoid memory consumption */
   public static int [] pixels;
   
   /* RLE image slicing parameters */
   /** How many bits are used for slicing */
   public int bits;
   /** A mask to retrieve the color indexes from a RLE byte */
   public int mask; 
   /**
    * One lazily created Image array per palette index. When it is null there is no caching, and
    * every draw decodes again.
    */
   public Image[][] pal_lastImage;
   /**
    * The pal_lastImage entry for the current palette, or null to draw without caching.
    */
   public Image[] pal_currentImages;
   public static Image temp_img;
   public static Graphics graphics;

   /**
    * Per-frame sizes, stored as unsigned bytes, so each is at most 255.
    */
   public byte[] frames_width, frames_height;
   
   /**
    * The size of the frame last chosen by selectFrame; the draw code reads it right afterwards,
    * and all instances share it.
    */
   public static int curWidth, curHeight;
   public int animWidth, animHeight;
   
   public final void createFrameImage(int frame, int manipulation)
   {
      // Decodes as drawFrame does but keeps the result as an Image. Plain mode uses full frame
      // sizes; in composite mode frame is a sub-image index, its size comes from off_size and
      // alpha is always enabled.
      selectFrame(frame);
      if(off_size == null)
      {
         decodeRle(frame, curWidth * curHeight);
         pal_currentImages[frame] = Image.createRGBImage(pixels, curWidth, curHeight, (whatIsThereFlags & TRANSPARENT_PIXEL) != 0);
         return;
      }
      decodeRle(frame, (off_size[frame * 2 + 0] & 0xFF) * (off_size[frame * 2 + 1] & 0xFF));
      pal_currentImages[frame] = Image.createRGBImage(pixels, off_size[frame * 2 + 0] & 0xFF, off_size[frame * 2 + 1] & 0xFF, true);
   }
   
   public SpriteAnimation()
   {
      // One buffer is shared by every instance, so a decoded frame or sub-image must fit in 15500
      // pixels, for example 124 × 125.
      if (pixels == null) pixels = new int[15500];
   }
   
   public final void selectFrame(int frame)
   {
      // An out-of-range frame leaves the previous size in place, which may have been set by
      // another instance.
      if(frame >= frameCount) return;
      // When flag bit 1024 is set, every frame uses the single animWidth × animHeight size.
      if(((whatIsThereFlags & 1024) != 0))
      {
          curWidth = animWidth;
          curHeight = animHeight;
          return;
      }

      curWidth = frames_width[frame] & 0xFF;
      curHeight = frames_height[frame] & 0xFF;
   }
   
   /** Size of the raw RLE data */
   public int imageRleBytes;
   public static int tempVal1, tempVal2;
   public static byte[] bytebuffer;
   /** Start index of each frame's entries in animSteps */
   public short[] animStart;
   /** Number of animSteps entries of each frame */
   public byte[] animLength;
   public int spriteEntryCount; // spriteIndexes / 4
   
   public final void load(InputStream script)
   {
      try
      {
        // The flags are a little-endian 32-bit value.
        whatIsThereFlags = (long)script.read() & 0xFF;
        whatIsThereFlags |= ((long)script.read() & 0xFF) << 8;
        whatIsThereFlags |= ((long)script.read() & 0xFF) << 16;
        whatIsThereFlags |= (script.read() & 0xFF) << 24;
        try
        {
            // Only when none of the bits in 264704 are set does the header carry the shared width,
            // height and frame count.
            if((whatIsThereFlags & 264704) == 0)
            {
                animWidth = script.read() & 0xFF; // image w, h, and frame count
                animHeight = script.read() & 0xFF;
                frameCount = script.read() & 0xFF;
            }

            if((whatIsThereFlags & 262168) != 0)
            {
               bits = script.read() & 0xFF;
            }

            imageRleBytes = script.read() & 0xFF;
            imageRleBytes |= ((int)script.read() & 0xFF) << 8;

            // mask keeps the colour index held in the low bits: bits 4 gives 0x0F and bits 3 gives
            // 0x07.
            mask = 0xFF >> (8 - bits);

            palIndexes = new int[script.read() & 0xFF][];

            // This byte gives the entry count used by every palette.
            tempVal3 = script.read() & 0xFF;

            for (int j = 0, u; j < palIndexes.length; j ++)
            {
               palIndexes[j] = new int[tempVal3];

               for(int l = 0; l < tempVal3; l ++)
               {// 16-bit ARGB4444 palette entry
                  palIndexes[j][l] = script.read() & 0xFF;
                  palIndexes[j][l] |= (script.read() & 0xFF) << 8;

                  u = palIndexes[j][l];

                  // Multiplying each 4-bit channel by 0x11 repeats the nibble, so 0xF8A4 becomes
                  // 0xFF88AA44.
                  palIndexes[j][l] = ((u & 0xF000) >>> 12) * 0x11000000;
                  palIndexes[j][l] |= ((u & 0xF00) >>> 8) * 0x110000;
                  palIndexes[j][l] |= ((u & 0xF0) >>> 4) * 0x1100;
                  palIndexes[j][l] |= (u & 0xF) * 0x11;
               }
            }

            // The RLE bytes follow only when flag bit 4 is clear. An exception anywhere in this
            // block stops header reading, but the sections below are still attempted.
            if((whatIsThereFlags & 4) == 0)
            {
               frames = new byte[imageRleBytes]; // the RLE image
               script.read(frames);
            }
        } catch (Exception e)
        {
        }
        System.gc();
         
         // This section holds a 16-bit count followed by one width byte and one height byte per
         // frame; the count becomes frameCount.
         if((whatIsThereFlags & 2560) != 0)
         {
             tempVal1 = ((int)script.read() & 0xFF);
             tempVal1 |= ((int)script.read() & 0xFF) << 8;
             
             frames_width = new byte[tempVal1];
             frames_height = new byte[tempVal1];
             frameSpans_topSpriteIndex = new short[tempVal1];
             frameSpans_numSprites = new byte[tempVal1];
             
             bytebuffer = new byte[tempVal1 * 2];
             script.read(bytebuffer);
             for(int j = 0; j < tempVal1; j ++)
             {
                frames_width[j] = bytebuffer[(j * 2) + 0];
                frames_height[j] = bytebuffer[(j * 2) + 1];
             }
             bytebuffer = null;
             
             frameCount = frames_width.length;
         }
         
         if((whatIsThereFlags & 16) != 0)
         {
            // The start offset of each frame inside frames, as 16-bit little-endian values.
            frameOffsets = new short[frameCount]; // the index-frame correspondence table
            for(int j = 0; j < frameCount; j ++)
               frameOffsets[j] = (short)((script.read() & 0xFF) | ((script.read() & 0xFF) << 8));
         }
           
         short topIndex = 0;
         // The composite section is read in this order: frame offsets, sub-image sizes, sprite
         // entries, per-frame sprite counts, animation steps and per-animation lengths. Each part
         // is sized from a 16-bit count, and a failed read leaves all later fields unset.
         if((whatIsThereFlags & 262144) != 0)
         {
            try
            {
             frameCount = script.read() & 0xFF;
             frameCount |= ((int)script.read() & 0xFF) << 8;
             frameOffsets = new short[frameCount];
             for(int j = 0; j < frameCount; j ++)
                 frameOffsets[j] = (short)((script.read() & 0xFF) | ((script.read() & 0xFF) << 8));
            } catch (Exception e) { }
            
            try
            {
            tempVal1 = (short)((script.read() & 0xFF) | ((script.read() & 0xFF) << 8));

            off_size = new byte[tempVal1 * 2];
            
            subImageCount = tempVal1;

            script.read(off_size);

            tempVal2 = (short)((script.read() & 0xFF) | ((script.read() & 0xFF) << 8));
            
            spriteIndexes = new byte[tempVal2 * 4];
            spriteEntryCount = tempVal2;

            script.read(spriteIndexes);

            tempVal2 = script.read() & 0xFF;
            tempVal2 |= (script.read() & 0xFF) << 8;

            // This count replaces the frameCount read together with the offsets above.
            frameCount = tempVal2;
            frames_width = new byte[tempVal2];
            frames_height = new byte[tempVal2];
            frameSpans_topSpriteIndex = new short[tempVal2];
            frameSpans_numSprites = new byte[tempVal2];

            script.read(frameSpans_numSprites);
            
            // frame size = bounding box of the frame's sprites
            for(int j = 0; j < tempVal2; j ++)
            {
               // For sprites at (-5, 2) sized 10×8 and (3, -4) sized 6×6, minX -5 and maxX 9 give
               // width 14, and minY -4 and maxY 10 give height 14. topIndex advances by each
               // count, so the frames' spans lie back to back.
               byte count = frameSpans_numSprites[j];
               frameSpans_topSpriteIndex[j] = topIndex;
               if(count > 0)
               {
                  tempVal3 = (spriteIndexes[topIndex * 4 + 0] & 0xFF) + ((spriteIndexes[topIndex * 4 + 1] & 0x1F) << 8);
                  byte minX = spriteIndexes[topIndex * 4 + 2];
                  byte minY = spriteIndexes[topIndex * 4 + 3];
                  int maxX = minX + (off_size[tempVal3 * 2 + 0] & 0xFF);
                  int maxY = minY + (off_size[tempVal3 * 2 + 1] & 0xFF);
                  for(int u = 1; u < count; u ++)
                  {
                     tempVal3 = (spriteIndexes[(topIndex + u) * 4 + 0] & 0xFF) + ((spriteIndexes[(topIndex + u) * 4 + 1] & 0x1F) << 8);
                     byte sx = spriteIndexes[(topIndex + u) * 4 + 2];
                     byte sy = spriteIndexes[(topIndex + u) * 4 + 3];
                     if(sx < minX) minX = sx;
                     if(sy < minY) minY = sy;
                     int ex = sx + (off_size[tempVal3 * 2 + 0] & 0xFF);
                     int ey = sy + (off_size[tempVal3 * 2 + 1] & 0xFF);
                     if(ex > maxX) maxX = ex;
                     if(ey > maxY) maxY = ey;
                  }
                  topIndex += count;
                  // Read back with & 0xFF by selectFrame, so sizes span 0..255.
                  frames_width[j] = (byte)(maxX - minX);
                  frames_height[j] = (byte)(maxY - minY);
               } else
               {
                  frames_width[j] = 0;
                  frames_height[j] = 0;
               }
            }
            
            tempVal2 = (short)((script.read() & 0xFF) | ((script.read() & 0xFF) << 8));
            animSteps = new byte[tempVal2 * 5];
            animStepCount = tempVal2;
            script.read(animSteps);

            tempVal2 = (short)((script.read() & 0xFF) | ((script.read() & 0xFF) << 8));

            animStart = new short[tempVal2];
            animLength = new byte[tempVal2];
            script.read(animLength);

            // animStart holds prefix sums of animLength, so lengths 3, 2 and 4 give starts 0, 3
            // and 5.
            short offset = 0;
            for(int j = 0; j < tempVal2; j ++)
            {
               animStart[j] = offset;
               offset += animLength[j];
            }
            
            // Flags become exactly 512 only when the whole block reads without an exception; bit
            // 1024 is then clear, so selectFrame uses the computed bounding-box sizes.
            whatIsThereFlags = 512;
        } catch (Exception e) { }
            System.gc(); 
         }
         
        
        // pal_lastImage is still null, so only palette 0 becomes current; prepare sets up
        // caching.
        setPalette(0);
      } catch (Exception e)
      {
      }
      System.gc();
   }
   
   
   public static int tempVal3;
   public static final int getRotation(int manipulation)
   {
      // TRANS_MIRROR_ROT180 amounts to a vertical flip, and mirroring both ways amounts to a 180°
      // rotation.
      switch(manipulation & (MIRROR_HOR | MIRROR_VER))
      {
         case MIRROR_VER: return Sprite.TRANS_MIRROR_ROT180;
         case MIRROR_HOR: return Sprite.TRANS_MIRROR;
         case MIRROR_HOR | MIRROR_VER: return Sprite.TRANS_ROT180;
         default: return Sprite.TRANS_NONE;
      }
   }

   public final void buildPalettes(int n, int baseIndexMaxBezel, int upperBound, int tintColor)
   {
      // With n of 1 or less, no copies are made.
      if(n <= 1) return;

      // For n = 3, 255 / 4 * 4 = 252, so this object covers 54..upperBound. Copy j = 1 is built at
      // strength 255 / 5 * 6 - 252 = 54 (about 21% size) and covers 0..54.
      lowPal = 306 - ((255 / (n + 1)) * 4); // lower bound
      hiPal = upperBound; // upper bound
      
      // The copy constructor reads off_size and spriteIndexes, so this object must hold composite
      // data.
      subPal = new SpriteAnimation[n - 1];

      for(int j = 1; j < n; j ++)
      {
        subPal[j - 1] = new SpriteAnimation(this, 255 / (j + 4) * 6 - 255 / (n + 1) * 4, tintColor);
        
        subPal[j - 1].hiPal = 255 / (j + 4) * 6 - 255 / (n + 1) * 4;
        subPal[j - 1].lowPal = (255 / (j + 1 + 4)) * 6 - 255 / (n + 1) * 4;
      }
   }
   
   public final void setPalette(int index)
   {
      // Palette indexes beyond the loaded count are ignored.
      if(index >= palIndexes.length) return;
      if(pal_currentPalette != palIndexes[index] && pal_lastImage != null) // check if palette is changed
      {
         if(pal_lastImage[index] == null)
         {
            int minlen = off_size == null ? frameCount : subImageCount;
            pal_lastImage[index] = new Image[minlen]; // create new palette image arrays that match the num of images
        }
         pal_currentImages = pal_lastImage[index]; // ...set the current image array to the same index
      }
      pal_currentPalette = palIndexes[index]; // always change palette!
   }

   /**
    * Installs an external palette and turns off caching for this object, so later draws decode
    * with that palette. pal_lastImage keeps its arrays for a later setPalette(index).
    */
   public final void setPalette(int[] palette, int[][] backup)
   {
      if(palette == null) return;
      pal_currentPalette = palette;
      
      pal_currentImages = null;
   }
   
   /**
    * Clearing the palette first makes setPalette(0) see a change and install the cache array.
    */
   public final void prepare()
   {
      if(pal_lastImage == null) pal_lastImage = new Image[palIndexes.length][];

      pal_currentPalette = null;
      setPalette(0); // automatically allocate the initial image array
   }
   
   /**
    * pal_lastImage must be non-null, as after prepare.
    */
   public final void clearImageCache()
   {
      for (int i = 0; i < pal_lastImage.length; i++)
      {
         pal_lastImage[i] = null;
      }
      pal_lastImage = null;
      pal_currentImages = null;
   }
   
   /**
    * Unlike clearImageCache, this does nothing when no current cache array is set, and it drops
    * the per-palette table without nulling each entry.
    */
   public final void releaseCurrentImages()
   {
      if(pal_currentImages == null) return;
      pal_lastImage = null;
      pal_currentImages = null;      
   }
   
   /**
    * Scales the source's frame sizes, sub-image sizes and sprite offsets by maxStrength / 256 and
    * prebuilds every sub-image; the source must hold composite data. At strength 128, a 100-pixel
    * width becomes 50 and an offset of -20 becomes -10.
    */
   public SpriteAnimation(SpriteAnimation source, int maxStrength, int tintColor) // copy scaled by maxStrength / 256, tinted when tintColor != 0
   {
      whatIsThereFlags = source.whatIsThereFlags;
      frameCount = source.frameCount;
      
      frames_width = new byte[source.frames_width.length];
      frames_height= new byte[source.frames_width.length];
      frameSpans_topSpriteIndex = new short[source.frames_width.length];
      frameSpans_numSprites = new byte[source.frames_width.length];
      
      System.arraycopy(source.frameSpans_topSpriteIndex, 0, frameSpans_topSpriteIndex, 0, frames_width.length);    
      System.arraycopy(source.frameSpans_numSprites, 0, frameSpans_numSprites, 0, frames_width.length);
      for(int j = 0; j < frames_width.length; j ++)
      {
          frames_width[j] = (byte)((((int)source.frames_width[j] & 0xFF) * maxStrength) >> 8);
          frames_height[j] = (byte)((((int)source.frames_height[j] & 0xFF) * maxStrength) >> 8);

          // Frame sizes never drop below 1.
          if((frames_width[j] & 0xFF) < 1) frames_width[j] = 1;
          if((frames_height[j] & 0xFF) < 1) frames_height[j] = 1;
      }
      
      off_size = new byte[source.subImageCount * 2];
      subImageCount = source.subImageCount;
      for(int f = 0; f < subImageCount; f ++)
         for(int u = 0; u < 2; u ++) off_size[f * 2 + u] = (byte)((((int)source.off_size[f * 2 + u]) * maxStrength) >> 8);
      
      spriteIndexes = new byte[source.spriteEntryCount * 4];
      spriteEntryCount = source.spriteEntryCount;
      
      System.arraycopy(source.spriteIndexes, 0, spriteIndexes, 0, spriteIndexes.length);
      for(int f = 0; f < spriteEntryCount; f ++)
      {
        spriteIndexes[f * 4 + 2] = (byte)((((int)spriteIndexes[f * 4 + 2]) * maxStrength) >> 8);
        spriteIndexes[f * 4 + 3] = (byte)((((int)spriteIndexes[f * 4 + 3]) * maxStrength) >> 8);
      }
      
      pal_currentImages = new Image[source.subImageCount];
      int oldPal = 0;
      
      if(tintColor != 0) // we need to change the palette
      {
         // Records which palette the source was using, so that it can be restored after decoding.
         for(int j = 0; j < source.palIndexes.length; j ++)
         {
            if(source.palIndexes[j] == source.pal_currentPalette)
            {
               oldPal = j;
               break;
            }
         }
         
         pal_currentPalette = new int[source.palIndexes[0].length];
         
         // Strength 54 gives 81; capped at 100. The blend target keeps each entry's alpha and
         // takes RGB from tintColor.
         int blendAmount = (maxStrength * 3) / 2;
         if(blendAmount > 100) blendAmount = 100;
         
         for(int j = 0, palt; j < pal_currentPalette.length; j ++)
         {
            palt = (source.palIndexes[0][j]);
            pal_currentPalette[j] = GameEngine.blendColor((tintColor & 0x00FFFFFF) | (palt & ~0x00FFFFFF), palt, blendAmount);
         }
         
         // Makes the source decode with the tinted palette; this also clears the source's current
         // cache reference.
         source.setPalette(pal_currentPalette, null);
      }
   
      for(int i = 0; i < subImageCount; i ++)
      {
         int size = source.off_size[i * 2 + 0] * source.off_size[i * 2 + 1]; // the linear frame size
         source.decodeRle(i, size);
         
         if(off_size[i * 2 + 0] < 1) off_size[i * 2 + 0] = 1;
         if(off_size[i * 2 + 1] < 1) off_size[i * 2 + 1] = 1;
         
         // This is a nearest-neighbour shrink done in place in pixels: destination (l, d) reads
         // source ((l << 8) / maxStrength, (d << 8) / maxStrength), so at strength 128 pixel (3,
         // 2) takes (6, 4). For maxStrength up to 256 the read index is never below the write
         // index, so no source pixel is overwritten before it is read.
         for(int d = 0, k; d < off_size[i * 2 + 1]; d ++) // scale source image data to the new size
            for(int l = 0; l < off_size[i * 2 + 0]; l ++)
            {
               k = ((d << 8) / maxStrength) * source.off_size[i * 2 + 0] + ((l << 8) / maxStrength);
               
               if(k > size) break; // rest of the row lies outside the source frame
               pixels[d * off_size[i * 2 + 0] + l] = pixels[k];
            }
         
         // Copies always draw with alpha, and their cache holds one Image per sub-image from the
         // start.
         pal_currentImages[i] = Image.createRGBImage(pixels, off_size[i * 2 + 0], off_size[i * 2 + 1], true);
      }
      // setPalette(oldPal) reinstalls the source's earlier palette and, if the source has
      // per-palette caches, its cache array as well.
      if(tintColor != 0)
         source.setPalette(oldPal);
   }
   
   /**
    * Must be called before any drawFrame, because every instance draws through this one static
    * Graphics.
    */
   public static final void setGraphics(Graphics g)
   {
      graphics = g;
   }
   
   public final void setPaletteColor(int paletteIndex, int colorIndex, int color)
   {
      // Clearing first makes setPalette(paletteIndex) see a change and rebuild that palette's cache
      // array; pal_lastImage must be non-null.
      pal_currentPalette = null; // preinvalidating
      pal_lastImage[paletteIndex] = null;
      palIndexes[paletteIndex][colorIndex] = color;
      setPalette(paletteIndex);
   }
}
