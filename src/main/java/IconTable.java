/**
 * The eight muzzle-flash sprite ids.
 */
public final class IconTable {
   int[] ids = new int[8];
}
