/**
 * Holds plain values with no behaviour: scalar settings, five flash ids, and fixed tables of 16
 * two-byte and 32 three-byte offset rows.
 */
public final class PlayerState {
   int handSprite;
   int iconSprite;
   int capacity;
   byte swayFrames;
   byte fireFrames;
   byte shotInterval;
   byte zoom;
   int range;
   short aimCone;
   int damage;
   byte falloff;
   short flashX;
   short flashY;
   byte flashCount;
   byte[] flashIds = new byte[5];
   int price;
   byte[][] swayOffsets = new byte[16][2];
   byte[][] fireOffsets = new byte[32][3];
}
