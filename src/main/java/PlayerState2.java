/**
 * Plain holder for one player's character, mission, weapon and equipment bytes, counters and
 * money.
 */
public final class PlayerState2 {
    boolean enabled;
    byte character;
    byte[] missions = new byte[14];
    byte[] weapons = new byte[10];
    byte[] equipment = new byte[7];
    int kills;
    int headShots;
    int damageTaken;
    int coins;
    int missionsDone;
    int money;
}
