/**
 * Holds a sprite frame's position, timing, frame counters and image arrays in public mutable
 * fields; copyTo overwrites every field of another instance with these values.
 */
public final class SpriteFrame {
   public short x;
   public short y;
   public int time;
   public int duration;
   public short frame;
   public short frameCount;
   public int[] offsets;
   public byte[][] tiles;
   public byte[] tileData;
   public byte[] spriteData;
   public byte[] maskData;
   public int[][] pixels;

   public final void copyTo(SpriteFrame target) {
      target.x = this.x;
      target.y = this.y;
      target.time = this.time;
      target.duration = this.duration;
      target.frame = this.frame;
      target.frameCount = this.frameCount;
      // Arrays are assigned by reference, so afterwards both frames share the same buffers and a
      // write through either one is seen by both.
      target.offsets = this.offsets;
      target.tiles = this.tiles;
      target.tileData = this.tileData;
      target.spriteData = this.spriteData;
      target.maskData = this.maskData;
      target.pixels = this.pixels;
   }
}
