/*
 * Loads the res.hkr resource into static tables and uses them to look up text pages and draw text
 * into the PixelCanvas pixel buffer. load reads, in order, a 1344-byte narrow glyph bitmap, a wide
 * glyph count with 14 rows per glyph, a table of index triples and the pages themselves. getPage
 * and drawText depend on load having succeeded, and release drops the tables again. Text
 * throughout is a short array of character codes ending at the first zero or at the array end;
 * codes below 256 are 7 pixels wide and the others 14.
 */
import java.io.InputStream;

public final class TileResources {
   /**
    * 14 bytes per narrow glyph starting at code 32; bit 6 of each byte is the leftmost of 7
    * columns.
    */
   private static byte[] glyphBitmap = null;
   private static int glyphCount = 0;
   /**
    * 14 shorts per wide glyph, indexed by code minus 256; bit 13 of each short is the leftmost of
    * 14 columns.
    */
   private static short[] spriteData = null;
   private static int pageCount = 0;
   private static int indexCount = 0;
   /**
    * Triples of first id, first page number and id count; getPage's binary search needs them in
    * ascending first-id order.
    */
   private static int[] pageIndex = null;
   private static short[][] pageTable = null;
   private static int totalLength = 0;

   public final boolean load() {
      InputStream stream = null;
      try {
         if ((stream = this.getClass().getResourceAsStream("res.hkr")) == null) {
            return false;
         }

         glyphBitmap = new byte[1344];
         // A short read means a truncated resource, and load then reports failure.
         if (MapCache.readBytes(stream, glyphBitmap, 0, 1344) != 1344) {
            return false;
         }

         glyphCount = MapCache.readInt(stream);
         spriteData = new short[glyphCount * 14];
         if (MapCache.readShorts(stream, spriteData, glyphCount * 14) != glyphCount * 14) {
            return false;
         }

         indexCount = MapCache.readInt(stream);
         pageIndex = new int[indexCount * 3];
         MapCache.readInts(stream, pageIndex, indexCount * 3);
         // One past the last id covered; a last triple of (10, 5, 3) covers ids up to 12, giving
         // 13.
         totalLength = pageIndex[(indexCount - 1) * 3] + pageIndex[(indexCount - 1) * 3 + 2];
         pageCount = MapCache.readInt(stream);
         pageTable = new short[pageCount][];

         for(int i = 0; i < pageCount; ++i) {
            // Each page is stored as its length followed by that many shorts.
            int length = MapCache.readShort(stream);
            pageTable[i] = new short[length];
            MapCache.readShorts(stream, pageTable[i], length);
         }

         return true;
      } catch (Exception e) {
         return false;
      } finally {
         // Runs whichever way load returns, including after an exception.
         MapCache.close(stream);
      }
   }

   public static boolean release() {
      glyphBitmap = null;
      spriteData = null;
      pageIndex = null;

      for(int i = 0; i < pageCount; ++i) {
         pageTable[i] = null;
      }

      pageTable = null;
      return true;
   }

   // Binary search over (first id, first page, id count) triples in pageIndex.
   public static final short[] getPage(int id) {
      int page = pageCount;
      // Ids below the first triple's start or at or past totalLength return null without
      // searching.
      if (id >= pageIndex[0] && id < totalLength) {
         int low = 0;
         int high = indexCount - 1;

         while(true) {
            int first;
            if ((first = pageIndex[(low + high) / 2 * 3]) > id) {
               if (high != (low + high) / 2) {
                  high = (low + high) / 2;
                  continue;
               }
               break;
            }

            // Narrows from below while the window still spans two or more entries above low; the
            // final steps test the midpoint triple and its successor directly.
            if ((low + high) / 2 >= low + 2) {
               low = (low + high) / 2;
               continue;
            }

            // With triples (0, 0, 5) and (10, 5, 3), id 11 fails this test at entry 0, moves low
            // to 1 and then lands here with page 5 + 11 - 10 = 6.
            if (first + pageIndex[((low + high) / 2 * 3 + 2)] > id) {
               page = pageIndex[((low + high) / 2 * 3 + 1)] + id - first;
               break;
            }

            // When the next triple also starts after id, the id falls in a gap between ranges; id
            // 7 in the example above breaks out here and returns null.
            if (pageIndex[((low + high) / 2 + 1) * 3] <= id) {
               if ((low + high) / 2 > low) {
                  low = (low + high) / 2;
               } else {
                  low = (low + high) / 2 + 1;
               }
               continue;
            }
            break;
         }

         return page == pageCount ? null : pageTable[page];
      } else {
         return null;
      }
   }

   /**
    * Codes {65, 300, 0, 66} measure 7 + 14 = 21, because counting stops at the zero.
    */
   public static final int measureWidth(short[] text) {
      int width = 0;
      if (text == null) {
         return 0;
      } else {
         int length = text.length;

         for(int i = 0; i < length && text[i] != 0; ++i) {
            if (text[i] < 256) {
               width += 7;
            } else {
               width += 14;
            }
         }

         return width;
      }
   }

   public static final int countChars(short[] text) {
      if (text == null) {
         return 0;
      } else {
         int length = text.length;
         int count = 0;

         for(int i = 0; i < length && text[i] != 0; ++i) {
            ++count;
         }

         return count;
      }
   }

   // Draws text into the pixel buffer; returns the number of lines used.
   // Characters below 256 use the 7x14 bitmap font, the rest the 14x14 one.
   public static final int drawText(short[] text, int start, int count, int x, int y, int[] clip, int color, boolean wrap, boolean wholeGlyphs) {
      // Any call that reaches the drawing loop reports at least one line; null input or an empty
      // range reports 0.
      int lines = 1;
      if (text == null) {
         return 0;
      } else {
         int length = text.length;
         if (start < 0) {
            start = 0;
         }

         // A count of -1 means up to the end of the array, and any count running past the end is
         // clamped to it.
         if (count == -1) {
            count = length - start;
         }

         if (start + count > length) {
            count = length - start;
         }

         if (count <= 0) {
            return 0;
         } else {
            // Intersects the canvas clip, with its left edge fixed at 0, with the optional x, y,
            // width, height rectangle in clip.
            int left = 0;
            int top = PixelCanvas.clipTop;
            int right = PixelCanvas.clipRight;
            int bottom = PixelCanvas.clipBottom;
            if (clip != null) {
               if (clip[0] > left) {
                  left = clip[0];
               }

               if (clip[0] + clip[2] < right) {
                  right = clip[0] + clip[2];
               }

               if (clip[1] > top) {
                  top = clip[1];
               }

               if (clip[1] + clip[3] < bottom) {
                  bottom = clip[1] + clip[3];
               }
            }

            // The buffer is row-major, so pixel (x, y) sits at y * width + x.
            int[] pixels = PixelCanvas.getPixels();
            int width = PixelCanvas.getWidth();
            int penX = x;
            int penY = y;

            short ch;
            for(int index = 0; index < count && (ch = text[start + index]) != 0; ++index) {
               int glyphWidth;
               if (ch < 256) {
                  glyphWidth = 7;
               } else {
                  glyphWidth = 14;
               }

               if (wholeGlyphs) {
                  // only glyphs lying wholly inside the clip area are drawn
                  if (penY + 16 <= bottom && penY >= top && penX >= left && penX + glyphWidth <= right) {
                     if (ch < 256) {
                        // Codes outside printable ASCII 32 to 126 are drawn as a period (46).
                        if (ch < 32 || ch >= 127) {
                           ch = 46;
                        }

                        int glyphOffset = (ch - 32) * 14;
                        int pixel = penY * width + penX;

                        for(int row = 0; row < 14; ++row) {
                           byte bits = glyphBitmap[glyphOffset + row];

                           for(int col = 0; col < 7; ++col) {
                              if ((bits >> 6 - col & 1) == 1) {
                                 pixels[pixel + col] = color;
                              }
                           }

                           pixel += width;
                        }
                     } else {
                        int glyphOffset = (ch - 256) * 14;
                        int pixel = penY * width + penX;

                        for(int row = 0; row < 14; ++row) {
                           short bits = spriteData[glyphOffset + row];

                           for(int col = 0; col < 14; ++col) {
                              if ((bits >> 13 - col & 1) == 1) {
                                 pixels[pixel + col] = color;
                              }
                           }

                           pixel += width;
                        }
                     }
                  }
               } else if (penY < bottom && penY + 16 > top && penX + glyphWidth > left && penX < right) {
                  // partly visible glyphs are clipped pixel by pixel
                  if (ch < 256) {
                     if (ch < 32 || ch >= 127) {
                        ch = 46;
                     }

                     int glyphOffset = (ch - 32) * 14;
                     int pixel = penY * width + penX;

                     for(int row = 0; row < 14; ++row) {
                        byte bits = glyphBitmap[glyphOffset + row];

                        for(int col = 0; col < 7; ++col) {
                           if (penX + col >= left && penX + col < right && penY + row >= top && penY + row < bottom && (bits >> 6 - col & 1) == 1) {
                              pixels[pixel + col] = color;
                           }
                        }

                        pixel += width;
                     }
                  } else {
                     int glyphOffset = (ch - 256) * 14;
                     int pixel = penY * width + penX;

                     for(int row = 0; row < 14; ++row) {
                        short bits = spriteData[glyphOffset + row];

                        for(int col = 0; col < 14; ++col) {
                           if (penX + col >= left && penX + col < right && penY + row >= top && penY + row < bottom && (bits >> 13 - col & 1) == 1) {
                              pixels[pixel + col] = color;
                           }
                        }

                        pixel += width;
                     }
                  }
               }

               penX += glyphWidth;
               // Moves to a new line before a glyph that would cross the right edge; with x 0 and
               // right 50, seven narrow glyphs fit because the eighth would end at 56. Without
               // wrap, drawing stops and the line count so far is returned.
               if (index < count - 1 && (text[start + index + 1] < 256 && penX + 7 > right || text[start + index + 1] >= 256 && penX + 14 > right)) {
                  if (!wrap) {
                     return lines;
                  }

                  penY += 16;
                  ++lines;
                  penX = x;
               }
            }

            return lines;
         }
      }
   }

   /**
    * Writes digits right to left into an array at least minLength long, with a leading minus sign
    * (45) for negatives and zeros padding the tail, which the text routines treat as the end. For
    * -42 and minLength 5 the result is {45, 52, 50, 0, 0}.
    */
   public static final short[] intToChars(int value, int minLength) {
      short[] result = null;
      int digitStart = 0;
      int length = 0;
      int magnitude = value;
      if (value < 0) {
         magnitude = -value;
         ++length;
      }

      if (magnitude != 0) {
         int rest = magnitude;

         while(rest > 0) {
            ++length;
            rest /= 10;
         }
      } else {
         // Zero still needs one digit, written as 48.
         ++length;
      }

      if (minLength < length) {
         result = new short[length];
      } else {
         result = new short[minLength];
      }

      if (value < 0) {
         ++digitStart;
         result[0] = 45;
         magnitude = -value;
      }

      if (magnitude != 0) {
         for(int rest = magnitude; rest > 0; rest /= 10) {
            --length;
            result[length] = (short)(48 + rest % 10);
         }
      } else {
         result[digitStart] = 48;
      }

      return result;
   }
}
