public final class PlayerState {
   int score;
   int lives;
   int timer;
   byte direction;
   byte speed;
   byte flags;
   byte state;
   int counter;
   short kind;
   int distance;
   byte mode;
   short bonus;
   short level;
   byte hits;
   byte[] buffer = new byte[5];
   int count;
   byte[][] slots = new byte[16][2];
   byte[][] slotData = new byte[32][3];
}
