public final class PlayerState2 {
    boolean enabled;
    byte mode;
    byte[] weapons = new byte[14];
    byte[] ammo = new byte[10];
    byte[] upgrades = new byte[7];
    int score;
    int lives;
    int bombs;
    int coins;
    int timer;
    int health;
}
