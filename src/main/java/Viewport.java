/**
 * The player's maximum health (width) and health regained per tick (height).
 */
public final class Viewport {
   short maxHealth;
   /**
    * Regained each tick; the freeze test expects health back at maxHealth after 120 ticks.
    */
   short healthRegen;
}
