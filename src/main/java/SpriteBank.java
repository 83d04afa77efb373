/**
 * Wall texture bank: frames[i][level] is mip level 0..3 of wall frame i.
 */
public final class SpriteBank {
   byte mipLevels;
   short baseSprite;
   SpriteFrame[][] frames = new SpriteFrame[60][4];

   public final void reset() {
      for (int i = 0; i < 60; i++) {
         for (int level = 0; level < 4; level++) {
            this.frames[i][level] = null;
         }
      }
   }
}
