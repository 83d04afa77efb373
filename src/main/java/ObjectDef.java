/**
 * Equipment definition (a 16-byte record of global.zip): icon, armour, price, and whether it enables key 7.
 */
public final class ObjectDef {
   int iconSprite;
   short armour;
   int price;
   /**
    * Key 7 freezes enemies only while a definition with this flag set is owned.
    */
   boolean freezesEnemies;
}
