/**
 * Unit type definition (a 128-byte record of global.zip).
 */
public final class UnitType {
   /**
    * Sprite sheet of this unit type; DataTest checks it with columns as the cell count, so a
    * positive columns must divide the sheet's height evenly.
    */
   int spriteId;
   byte columns;
   byte rowCount;
   short pivotX;
   short pivotY;
   byte[][] animTable = new byte[11][8];
   boolean hostile;
   byte fireRate;
   short sightRange;
   byte spread;
   byte moveSpeed;
   byte attackBase;
   byte attackSpread;
   byte rangeBase;
   byte rangeSpread;
   short rotation;
   boolean anchored;
   byte shotRank;
   byte shotLife;
   int reward;
   short minRange;
}
