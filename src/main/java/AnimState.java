/**
 * Floor and camera projection state. A floor point at depth d (world units
 * << scaleShift) appears on floor row r = (horizonDistance - horizonOffset)
 * - scale * horizonDistance / d, rows counted upward from the bottom of the view.
 * recalc() fills depthRow, shiftRow and depthLevels for every floor row.
 */
public final class AnimState {
   short cursor;
   short tableId;
   short frameCount;
   short tileSize;
   SpriteFrame[] rotatedMips = new SpriteFrame[4];
   SpriteFrame[] mipChain = new SpriteFrame[4];
   short horizonDistance;
   short bottomMargin;
   short horizonOffset;
   short baseScale;
   short scaleShift;
   int scale;
   short[] frames;
   short horizonY;
   byte[] lut = new byte[256];
   byte[][] matrix = new byte[16][16];
   short zoomShift;
   int[] depthRow;
   int[] shiftRow;
   byte[] depthLevels;

   public final void clear() {
      for (int i = 0; i < 4; i++) {
         this.rotatedMips[i] = null;
         this.mipChain[i] = null;
      }
      this.frames = null;
   }

   public final void recalc() {
      int rows = this.bottomMargin;
      if (this.depthRow == null || this.depthRow.length < rows) {
         this.depthRow = new int[rows];
         this.shiftRow = new int[rows];
         this.depthLevels = new byte[rows];
      }
      int horizon = this.horizonDistance - this.horizonOffset;
      byte level = 0;
      for (int r = 0; r < rows; r++) {
         int denominator = horizon - r;
         if (denominator < 1) {
            denominator = 1;
         }
         this.depthRow[r] = (int) (((long) this.scale * this.horizonDistance << 8) / denominator);
         this.shiftRow[r] = this.scale > 0 ? this.depthRow[r] / this.scale : 0;
         int footprint = this.shiftRow[r] >> this.scaleShift + 8;
         while (level < 3 && footprint >= 2 << level) {
            ++level;
         }
         this.depthLevels[r] = level;
      }
   }
}
