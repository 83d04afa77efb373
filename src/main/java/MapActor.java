/**
 * Per-character play state on a tile map: position, movement and animation flags, health, armour,
 * weapons, equipment and mission counters. moveOnMap places the actor at a map's start point and
 * resets its per-run state. The actor's occupied area is marked in the map's collision grid as bit
 * 8 on a 2x2 block of 16-pixel tiles, offset 8 pixels from the position. Health and armour are
 * then derived from the SceneGame definitions for the actor's character byte and its equipment.
 * moveOnMap needs game set before that step, or health and armour keep their old values.
 */
final class MapActor {
    int posX;
    int posY;
    short heading;
    short inputFlags;
    boolean moving;
    byte facing;
    boolean alive;
    int delay;
    boolean blinking;
    boolean frozen;
    int speed;
    int maxHp;
    int level;
    int stepCount;
    Actor sprite;
    byte animFrame;
    byte state;
    byte dir;
    byte phase;
    byte layer;
    int healthRegen;
    int maxHealth;
    int health;
    int maxArmour;
    int armour;
    byte[] weapons = new byte[10];
    byte ready;
    byte[] equipment = new byte[7];
    boolean canFreeze;
    boolean locked;
    int money;
    int lastX;
    int lastY;
    int lastRow;
    int lastCol;
    byte character;
    SceneGame game;
    int kills;
    int headShots;
    int damageTaken;
    int aimAngle;
    int missionsDone;

    /**
     * With a null map the actor goes to the origin and only the shared reset below runs, so no
     * collision bits are touched.
     */
    public final void moveOnMap(GameMap map) {
        if (map == null) {
            this.posX = 0;
            this.posY = 0;
            this.heading = 0;
        } else {
            // Clear the occupied flag on the 2x2 tiles under the old position.
            int col;
            int row;
            // Example: posX 40 and posY 24 give col (40-8)/16 = 2 and row 1, so tiles (1,2),
            // (1,3), (2,2) and (2,3) are cleared; each tile is checked against the map bounds on
            // its own.
            if ((col = (this.posX - 8) / 16) >= 0 && col < map.width && (row = (this.posY - 8) / 16) >= 0 && row < map.height) {
                // AND with -9 clears only bit 8 and leaves the tile's other collision bits intact.
                map.collision[row][col] &= -9;
            }
            if (col + 1 >= 0 && col + 1 < map.width && (row = (this.posY - 8) / 16) >= 0 && row < map.height) {
                map.collision[row][col + 1] &= -9;
            }
            if (col >= 0 && col < map.width && (row = (this.posY - 8) / 16) + 1 >= 0 && row + 1 < map.height) {
                map.collision[row + 1][col] &= -9;
            }
            if (col + 1 >= 0 && col + 1 < map.width && (row = (this.posY - 8) / 16) + 1 >= 0 && row + 1 < map.height) {
                map.collision[row + 1][col + 1] &= -9;
            }
            this.posX = map.startX;
            this.posY = map.startY;
            this.heading = (short)map.startHeading;
            // Mark the 2x2 tiles under the new position as occupied.
            if ((col = (this.posX - 8) / 16) >= 0 && col < map.width && (row = (this.posY - 8) / 16) >= 0 && row < map.height) {
                map.collision[row][col] |= 8;
            }
            if (col + 1 >= 0 && col + 1 < map.width && (row = (this.posY - 8) / 16) >= 0 && row < map.height) {
                map.collision[row][col + 1] |= 8;
            }
            if (col >= 0 && col < map.width && (row = (this.posY - 8) / 16) + 1 >= 0 && row + 1 < map.height) {
                map.collision[row + 1][col] |= 8;
            }
            if (col + 1 >= 0 && col + 1 < map.width && (row = (this.posY - 8) / 16) + 1 >= 0 && row + 1 < map.height) {
                map.collision[row + 1][col + 1] |= 8;
            }
        }
        this.inputFlags = 0;
        this.delay = 0;
        this.moving = false;
        this.alive = false;
        this.blinking = false;
        this.frozen = false;
        this.stepCount = 0;
        this.dir = 0;
        this.animFrame = 0;
        this.phase = 0;
        this.state = 0;
        if (this.game != null) {
            SceneGame game = this.game;
            int index = this.character;
            // Example: a base maxHealth of 5 and an hpScale of 120 give 5*100*120/100 = 600; regen
            // uses integer division, so a base of 3 gives 3*120/100 = 3.
            this.maxHealth = game.healthDef.maxHealth * 100 * (game.characterDefs[index]).hpScale / 100;
            this.health = this.maxHealth;
            this.healthRegen = game.healthDef.healthRegen * (game.characterDefs[index]).hpScale / 100;
            int weight = 0;
            this.canFreeze = false;
            this.locked = false;
            // Armour is the sum of armour over definition slots whose equipment byte is exactly 1;
            // any equipped object with freezesEnemies set makes canFreeze true.
            for (int slot = 0; slot < game.objectDefCount; ++slot) {
                if (this.equipment[slot] == 1) {
                    weight += game.objectDefs[slot].armour;
                    if (game.objectDefs[slot].freezesEnemies) {
                        this.canFreeze = true;
                    }
                }
            }
            this.maxArmour = weight;
            this.armour = weight;
        }
        this.ready = 1;
    }
}
