/*
 * Holds one mission's loaded data and live state, and runs its per-tick update, first-person
 * rendering and key handling. After resetState, loadGlobalResources decodes shared unit,
 * animation, weapon, object and difficulty tables plus camera settings; loadScene then reads a
 * level's header, actors and tables, and prepareAnimationFrames, buildRotatedSprites and
 * prepareSkyBackground turn them into mip-mapped wall textures, a floor strip, a sky and a
 * collision grid, the last calling rebuildCollisionMap and so needing the sprite bank already
 * built. The collision grid keeps bits per 16-unit cell (1 walls, 2 width-0 actors and non-hostile
 * units, 4 hostile units, 8 player) that resolveMovement and updateTick move along with the
 * actors. The actor array holds the level's actors followed by 100 temporary slots whose width
 * codes mark shots (5), hit effects (6), tracers (7) or free (-1).
 */
import java.io.InputStream;
import java.util.Random;

public final class SceneGame {
    // Frame rows in the sprite sheet of each hit effect.
    private static int[] frameCountsA = {3, 1, 3, 2};
    // Number of ticks each hit effect stays on screen, minus one.
    private static int[] frameCountsB = {3, 3, 3, 2};
    // Vertical draw offset of each hit effect.
    private static int[] hudOffsets = {80, 80, 70, 50};
    // Sprite id of each hit effect.
    private static int[] unitTileIds = {99, 98, 100, 101};

    /**
     * Receives the maxHealth and healthRegen words of the global resource; release sets it to
     * null, so loadGlobalResources cannot run again after release.
     */
    Viewport healthDef = new Viewport();
    /**
     * Per-tick movement distance handed to resolveMovement for walking and strafing; resetState
     * sets 10 and loadGlobalResources overwrites it from the global resource.
     */
    int viewX;
    /**
     * Per-tick turn step in degrees; updateTick divides it while scoped or locked and never lets
     * it drop below 1. resetState sets 5.
     */
    int viewY;
    /**
     * Projection constants, depth lookup rows and floor texture strips; every change to scale is
     * followed by recalc so the derived rows read by renderScene match the new zoom.
     */
    AnimState camera = new AnimState();
    private int unitTypeCount;
    /**
     * Indexed by the height field of width-4 actors, so every such actor's height must be below
     * unitTypeCount.
     */
    UnitType[] unitTypes;
    private int animationCount;
    /**
     * Indexed by a wall actor's height; each frames entry is a 1-based index into
     * spriteBank.frames, and frameCounter modulo frameCount selects the entry.
     */
    private AnimDef[] animDefs;
    int weaponDefCount;
    /**
     * Weapon table indexed by player.ready and player.facing; renderHud and updateTick read it
     * every frame, so it must be loaded before either runs.
     */
    PlayerState[] weaponDefs;
    int objectDefCount;
    ObjectDef[] objectDefs;
    private int characterDefCount;
    /**
     * Difficulty table indexed by player.character; every field is a percentage that updateTick
     * applies with a division by 100, so 100 leaves a base value unchanged.
     */
    TerrainDef[] characterDefs;
    GameMap map;
    /**
     * Wall textures: frames[i][level] holds sprite i at mip level 0 to 3, filled by
     * prepareAnimationFrames and read by rebuildCollisionMap and the wall pass of renderScene.
     */
    private SpriteBank spriteBank = new SpriteBank();
    private AuxState auxState = new AuxState();
    /**
     * Eight sprite ids filled by loadGlobalResources; a weapon's flashIds entries are indices into
     * ids.
     */
    private IconTable muzzleFlashes = new IconTable();
    /**
     * True from resetState until prepareSkyBackground; while set, updateTick advances
     * camera.cursor each tick.
     */
    private boolean inTransition;
    private short skyShift;
    /**
     * Number of gradient rows renderScene paints above the ground or background image;
     * prepareSkyBackground derives it from viewHeight and bottomMargin.
     */
    private short skyOffset;
    private SpriteFrame backgroundImage;
    /**
     * One colour per screen row of sky, written from index 0 by prepareSkyBackground and read row
     * by row by renderScene and for the background image's transparent top.
     */
    private int[] skyGradient = new int[320];
    /**
     * When false, renderScene skips the floor pass, leaving the key-coloured ground band as it was
     * filled.
     */
    boolean showMinimap;
    /**
     * When false, renderHud does not draw the weapon in hand or its muzzle flash.
     */
    boolean showTargetMark;
    /**
     * When false, renderScene skips every width-1 wall in the projection pass, so walls are
     * neither drawn nor used for occlusion.
     */
    boolean projectilesEnabled;
    /**
     * Enables the pass that trims or drops wall columns already covered by nearer walls before
     * drawing.
     */
    boolean depthSortEnabled;
    MapActor player = new MapActor();
    /**
     * Advanced once per updateTick; picks animated wall frames and, after being zeroed on
     * completion of a hostile-count mission, times the delay before the result.
     */
    int frameCounter;
    /**
     * Vertical shake in pixels added to every draw; renderScene derives it from player.state and
     * clears it after the HUD is drawn.
     */
    private short bobOffset;
    int viewWidth;
    int viewHeight;
    /**
     * When true, nextRandom replays playerSpriteIndex, and several angle roundings in updateTick
     * truncate instead of rounding half away from zero.
     */
    boolean useRecordedRandom;
    int unusedU;
    int unusedV;
    int unusedW;
    short unusedX;
    short unusedY;
    short unusedZ;
    /**
     * In recorded mode, the sequence that nextRandom returns in order, read 512 entries at a time
     * before wrapping.
     */
    int[] playerSpriteIndex;
    int[] recordedRandomTable;
    int[] collisionTable;
    int unusedD;
    /**
     * Next read position in playerSpriteIndex; nextRandom wraps it from 512 back to 0.
     */
    int recordedRandomPos;
    int unusedF;
    int unusedG;
    private boolean firstResetFlag;
    private boolean secondResetFlag;
    private boolean thirdResetFlag;
    private boolean fourthResetFlag;
    private boolean fifthResetFlag;
    /**
     * Sprite ids read by loadScene; releaseSceneSprites drops them.
     */
    private short spriteTableCount;
    private short[] spriteTable;
    /**
     * 1-based sprite bank indices from the level; prepareAnimationFrames consumes them and then
     * clears the table.
     */
    private short frameTableCount;
    private short[] frameTable;
    /**
     * Packed floor-tile descriptions from the level, four 4-bit fields per entry;
     * buildRotatedSprites consumes them and keeps a copy in camera.frames.
     */
    private short rotationTableCount;
    private short[] rotationTable;
    /**
     * Receives state and result codes and on-screen messages from updateTick and handleKey.
     */
    GameScene gameScene;
    /**
     * Shared by every instance and created on the first non-recorded nextRandom call.
     */
    private static Random randomSource = null;
    /**
     * Screen positions {x, y} of the ten weapon slot markers drawn by renderHud, one per weapon
     * index.
     */
    private static byte[][] hudSlots = {{81, 16}, {86, 16}, {91, 16}, {96, 16}, {101, 16}, {106, 16}, {111, 16}, {111, 11}, {111, 7}, {111, 3}};

    /**
     * Drops every loaded table, texture and the map so they can be collected. Afterwards healthDef
     * and muzzleFlashes are null, so loadGlobalResources and renderHud cannot be used on this
     * instance again.
     */
    public final void release() {
        this.camera.clear();
        this.spriteBank.reset();
        this.backgroundImage = null;
        this.muzzleFlashes.ids = null;
        this.muzzleFlashes = null;
        this.healthDef = null;
        // The map may already be null when no scene was loaded; its large arrays are detached
        // before the map itself.
        if (this.map != null) {
            this.map.tiles = null;
            this.map.collision = null;
            this.map.actors = null;
            this.map = null;
        }
        this.unitTypes = null;
        this.animDefs = null;
        this.weaponDefs = null;
        this.objectDefs = null;
        this.characterDefs = null;
        this.spriteTable = null;
        this.frameTable = null;
        this.rotationTable = null;
        // Counts are zeroed along with their tables so no loop walks a null table with a stale
        // count.
        this.spriteTableCount = 0;
        this.frameTableCount = 0;
        this.rotationTableCount = 0;
    }

    /**
     * Puts the instance back to its pre-load defaults without allocating tables: default camera
     * constants, an empty sprite bank, no map, zero counts and every render toggle on.
     * loadGlobalResources overwrites many of these values, so it runs after this.
     */
    public final void resetState() {
        SceneGame scene = this;
        AnimState anim = scene.camera;
        anim.cursor = 0;
        anim.tableId = -1;
        anim.frameCount = 0;
        anim.tileSize = 0;
        for (int i = 0; i < 4; i++) {
            anim.rotatedMips[i] = null;
            anim.mipChain[i] = null;
        }
        // Default projection constants, used until loadGlobalResources replaces them; scale starts
        // at baseScale, the unzoomed view.
        anim.horizonDistance = 123;
        anim.bottomMargin = 40;
        anim.horizonOffset = 80;
        anim.baseScale = 100;
        anim.scaleShift = 2;
        anim.scale = anim.baseScale;
        anim.frames = null;
        // Rebuilds the camera's derived rows from the values just set; renderScene reads those
        // rows, so this must follow any scale or constant change.
        anim.recalc();
        SpriteBank bank = scene.spriteBank;
        bank.mipLevels = 4;
        bank.baseSprite = 0;
        // Clears all 60 sprite slots at each of their four mip levels.
        for (int i = 0; i < 60; i++) {
            for (int level = 0; level < 4; level++) {
                bank.frames[i][level] = null;
            }
        }
        // moveOnMap(null) runs while the player is detached from this scene, and the link is
        // restored right after.
        scene.player.game = null;
        scene.player.moveOnMap(null);
        scene.player.game = scene;
        scene.map = null;
        scene.unitTypeCount = 0;
        scene.animationCount = 0;
        scene.weaponDefCount = 0;
        scene.objectDefCount = 0;
        scene.characterDefCount = 0;
        // Default step sizes: 10 units of movement and 5 degrees of turning per tick.
        scene.viewY = 5;
        scene.viewX = 10;
        scene.frameCounter = 0;
        // Stays true until prepareSkyBackground finishes the level setup.
        scene.inTransition = true;
        scene.skyOffset = 0;
        scene.backgroundImage = null;
        scene.depthSortEnabled = true;
        scene.projectilesEnabled = true;
        scene.showMinimap = true;
        scene.showTargetMark = true;
        scene.useRecordedRandom = false;
        // Recorded mode is off and its table gone, so nextRandom uses the shared Random.
        scene.playerSpriteIndex = null;
        scene.recordedRandomTable = null;
        scene.collisionTable = null;
        scene.spriteTableCount = 0;
        scene.spriteTable = null;
        scene.frameTableCount = 0;
        scene.frameTable = null;
        scene.rotationTableCount = 0;
        scene.rotationTable = null;
    }

    /**
     * Reads the compressed global resource, inflates it and walks it with one cursor, off, reading
     * every multi-byte value low byte first. Sections follow in fixed order: header words, units,
     * animations, flash ids, weapons, objects, difficulty scales, sprite bank settings and camera
     * data, each table section led by a 32-bit count. Returns true on every path.
     */
    public final boolean loadGlobalResources() {
        int totalBytes = 0;
        // At most 4480 compressed bytes are read from the resource.
        byte[] buf = new byte[4480];
        InputStream stream = this.getClass().getResourceAsStream("global.zip");
        try {
            // readBytes returns the number of bytes read; if it throws, the exception is ignored
            // and totalBytes stays 0.
            totalBytes = MapCache.readBytes(stream, buf, 0, buf.length);
        } catch (Exception e) {
        }
        // The stream is closed whether or not the read succeeded.
        MapCache.close(stream);
        // Only the first totalBytes bytes of buf are handed to the decompressor.
        byte[] rawData = Decompressor.decompress(buf, totalBytes, null);
        // The player is linked to this scene before any per-tick code can use player.game.
        this.player.game = this;
        SceneGame scene = this;
        int off = 0;
        // The first four bytes are skipped.
        off += 4;

        Viewport vp = scene.healthDef;
        // Two bytes form a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234, which is
        // 4660. The short cast turns values of 32768 and above negative.
        vp.maxHealth = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        vp.healthRegen = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);

        // Move step and turn step used by updateTick, replacing resetState's defaults of 10 and 5.
        scene.viewX = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.viewY = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);

        // 32-bit little-endian count. A count of zero or below leaves unitTypes as it was, null
        // after resetState.
        scene.unitTypeCount = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
        off += 4;

        if (scene.unitTypeCount > 0) {
            scene.unitTypes = new UnitType[scene.unitTypeCount];

            // Each unit record is 128 bytes: 8 bytes of sprite and pivot data, the 88-byte
            // animation table, 15 bytes of behaviour fields and one pad byte, a 4-byte reward, a
            // 2-byte minimum range and 10 skipped bytes.
            for (int i = 0; i < scene.unitTypeCount; ++i) {
                scene.unitTypes[i] = new UnitType();
                // spriteId is kept unsigned, 0 to 65535, because it is not cast to short.
                scene.unitTypes[i].spriteId = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
                // The byte casts make stored values 128 to 255 negative.
                scene.unitTypes[i].columns = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].rowCount = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].pivotX = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.unitTypes[i].pivotY = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);

                // 11 animation rows of 8 bytes: frame count, then signed frame numbers.
                for (int k = 0; k < 11; ++k) {
                    for (int m = 0; m < 8; ++m) {
                        scene.unitTypes[i].animTable[k][m] = (byte) (rawData[off++] & 0xff);
                    }
                }

                // Any nonzero byte marks the type hostile; rebuildCollisionMap, updateTick and the
                // radar all branch on this flag.
                scene.unitTypes[i].hostile = rawData[off++] != 0;
                scene.unitTypes[i].fireRate = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].sightRange = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.unitTypes[i].spread = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].moveSpeed = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].attackBase = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].attackSpread = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].rangeBase = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].rangeSpread = (byte) (rawData[off++] & 0xff);
                // rotation is the starting hit points of hostile units; rebuildCollisionMap and
                // respawn copy it into the actor's rotation, which damage then reduces.
                scene.unitTypes[i].rotation = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.unitTypes[i].anchored = rawData[off++] != 0;
                scene.unitTypes[i].shotRank = (byte) (rawData[off++] & 0xff);
                scene.unitTypes[i].shotLife = (byte) (rawData[off++] & 0xff);
                // One pad byte before the 4-byte reward.
                ++off;

                scene.unitTypes[i].reward = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
                off += 4;

                scene.unitTypes[i].minRange = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);

                // The last 10 bytes of the record are skipped.
                off += 10;
            }
        }

        // Animation records are 24 bytes each: one skipped byte, a frame count and 22 frame
        // entries.
        scene.animationCount = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
        off += 4;

        if (scene.animationCount > 0) {
            scene.animDefs = new AnimDef[scene.animationCount];

            for (int i = 0; i < scene.animationCount; ++i) {
                scene.animDefs[i] = new AnimDef();
                ++off;

                scene.animDefs[i].frameCount = (byte) (rawData[off++] & 0xff);

                for (int k = 0; k < 22; ++k) {
                    scene.animDefs[i].frames[k] = (byte) (rawData[off++] & 0xff);
                }
            }
        }

        // Four bytes between the animation table and the flash ids are skipped.
        ++off;
        ++off;
        off += 2;

        // Eight 4-byte entries, each two skipped bytes and a 16-bit sprite id; muzzleFlashes.ids
        // must already hold at least eight slots.
        for (int i = 0; i < 8; ++i) {
            off += 2;
            scene.muzzleFlashes.ids[i] = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
        }

        scene.weaponDefCount = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
        off += 4;

        // Each weapon record is 156 bytes: 28 bytes of scalars, flash ids and price, then 32 bytes
        // of sway offsets and 96 bytes of firing offsets.
        if (scene.weaponDefCount > 0) {
            scene.weaponDefs = new PlayerState[scene.weaponDefCount];

            for (int i = 0; i < scene.weaponDefCount; ++i) {
                scene.weaponDefs[i] = new PlayerState();
                scene.weaponDefs[i].handSprite = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
                scene.weaponDefs[i].iconSprite = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
                scene.weaponDefs[i].capacity = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
                scene.weaponDefs[i].swayFrames = (byte) (rawData[off++] & 0xff);
                scene.weaponDefs[i].fireFrames = (byte) (rawData[off++] & 0xff);
                scene.weaponDefs[i].shotInterval = (byte) (rawData[off++] & 0xff);
                scene.weaponDefs[i].zoom = (byte) (rawData[off++] & 0xff);
                // range stays unsigned, 0 to 65535; it limits targeting distance and scales damage
                // falloff in updateTick.
                scene.weaponDefs[i].range = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
                scene.weaponDefs[i].aimCone = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                // Unlike the neighbouring byte fields, damage is kept unsigned, 0 to 255.
                scene.weaponDefs[i].damage = rawData[off++] & 0xff;
                scene.weaponDefs[i].falloff = (byte) (rawData[off++] & 0xff);
                scene.weaponDefs[i].flashX = (byte) (rawData[off++] & 0xff);
                scene.weaponDefs[i].flashY = (byte) (rawData[off++] & 0xff);
                // flashCount is how many of the five flashIds a shot picks from; zero means
                // neither a muzzle flash nor a tracer.
                scene.weaponDefs[i].flashCount = (byte) (rawData[off++] & 0xff);

                for (int k = 0; k < 5; ++k) {
                    scene.weaponDefs[i].flashIds[k] = (byte) (rawData[off++] & 0xff);
                }

                // Price is a 32-bit little-endian value.
                scene.weaponDefs[i].price = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
                off += 4;

                // Idle sway offsets {x, y}.
                for (int k = 0; k < 16; ++k) {
                    scene.weaponDefs[i].swayOffsets[k][0] = (byte) (rawData[off++] & 0xff);
                    scene.weaponDefs[i].swayOffsets[k][1] = (byte) (rawData[off++] & 0xff);
                }

                // Firing offsets {x, y, recoil}.
                for (int k = 0; k < 32; ++k) {
                    scene.weaponDefs[i].fireOffsets[k][0] = (byte) (rawData[off++] & 0xff);
                    scene.weaponDefs[i].fireOffsets[k][1] = (byte) (rawData[off++] & 0xff);
                    scene.weaponDefs[i].fireOffsets[k][2] = (byte) (rawData[off++] & 0xff);
                }
            }
        }

        // Object records are 16 bytes: icon, armour, price, a freeze flag and seven skipped bytes.
        scene.objectDefCount = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
        off += 4;

        if (scene.objectDefCount > 0) {
            scene.objectDefs = new ObjectDef[scene.objectDefCount];

            for (int i = 0; i < scene.objectDefCount; ++i) {
                scene.objectDefs[i] = new ObjectDef();
                scene.objectDefs[i].iconSprite = (rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8;
                scene.objectDefs[i].armour = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.objectDefs[i].price = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
                off += 4;

                scene.objectDefs[i].freezesEnemies = rawData[off++] != 0;
                off += 7;
            }
        }

        // Difficulty records are eight 16-bit percentages, 16 bytes each. For example a
        // damageScale of 150 turns a 40-damage weapon into 60 in updateTick.
        scene.characterDefCount = (rawData[off] & 0xff) | (rawData[off + 1] & 0xff) << 8 | (rawData[off + 2] & 0xff) << 16 | (rawData[off + 3] & 0xff) << 24;
        off += 4;

        if (scene.characterDefCount > 0) {
            scene.characterDefs = new TerrainDef[scene.characterDefCount];

            for (int i = 0; i < scene.characterDefCount; ++i) {
                scene.characterDefs[i] = new TerrainDef();
                scene.characterDefs[i].hpScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].damageScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].costScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].rewardScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].missionPayScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].fireChanceScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].moveScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
                scene.characterDefs[i].sightScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
            }
        }

        // Five bytes after the difficulty table are skipped.
        ++off;
        ++off;
        ++off;
        ++off;
        ++off;

        // Sprite bank settings interleaved with skipped bytes: a mip level count, then the base
        // sprite id that prepareAnimationFrames adds each table entry's sprite offset to.
        scene.spriteBank.mipLevels = (byte) (rawData[off++] & 0xff);
        ++off;
        ++off;
        scene.spriteBank.baseSprite = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        ++off;
        ++off;

        // Camera words; tableId is the sprite id of the floor tile sheet that buildRotatedSprites
        // reads.
        scene.camera.cursor = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.tableId = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.frameCount = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.horizonY = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);

        // 256 raw bytes; buildRotatedSprites uses lut[i] as how many tile blocks to advance after
        // table entry i.
        System.arraycopy(rawData, off, scene.camera.lut, 0, 256);
        off += 256;

        // Sixteen rows of 16 raw bytes copied into the camera matrix.
        for (int i = 0; i < 16; ++i) {
            System.arraycopy(rawData, off, scene.camera.matrix[i], 0, 16);
            off += 16;
        }

        // tileSize is the floor tile edge in world units; renderScene and renderHud divide
        // positions by it to find the tile under a unit or the player.
        scene.camera.tileSize = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        ++off;
        ++off;
        scene.camera.zoomShift = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.horizonDistance = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.bottomMargin = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.horizonOffset = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        scene.camera.baseScale = (short) ((rawData[off++] & 0xff) | (rawData[off++] & 0xff) << 8);
        // The last field reads its high byte without advancing off, since nothing follows.
        scene.camera.scaleShift = (short) ((rawData[off++] & 0xff) | (rawData[off] & 0xff) << 8);

        // Returns true on every path, with no check of how much data was decoded.
        return true;
    }

    // Optionally tints the first level, then builds three half-size levels by 2x2 averaging blended with the tint.
    public static void buildMipLevels(SpriteFrame[] levels, int mipCount, int tintColor, int blendPercent, boolean tint) {
        SpriteFrame tmp = new SpriteFrame();
        levels[0].copyTo(tmp);
        // Replace the first level with a private copy.
        levels[0].tiles = null;
        // The previous levels[0] object loses its tile and pixel references, so any other holder
        // of that object sees them as null.
        levels[0].pixels = null;
        levels[0] = tmp;

        SpriteFrame current = levels[0];
        // x is the width and y the height; pixels is indexed [row][column].
        int width = current.x;
        int height = current.y;

        if (tint) {
            // Scale the blend percentage into a 0–32 range for integer arithmetic.
            byte blendFactor = (byte) ((blendPercent << 5) / 100);
            // For blendPercent 25, blendFactor is (25 << 5) / 100 = 8 and invFactor 24, so the
            // tint gets a quarter of each channel's weight.
            byte invFactor = (byte) (32 - blendFactor);
            // Tint channels stay in their packed bit positions; the largest product, 0xff0000 *
            // 32, still fits in an int.
            int newRed = (tintColor & 0xff0000) * blendFactor;
            int newGreen = (tintColor & 0xff00) * blendFactor;
            int newBlue = (tintColor & 0xff) * blendFactor;

            for (int sx = 0; sx < width; ++sx) {
                for (int sy = 0; sy < height; ++sy) {
                    int pixel = current.pixels[sy][sx];
                    // With invFactor 24 and blendFactor 8, a red value of 200 under a red tint of
                    // 40 becomes (200 * 24 + 40 * 8) / 32 = 160; the masks then drop bits carried
                    // out of each channel.
                    int r = ((pixel & 0xff0000) * invFactor + newRed) / 32;
                    int g = ((pixel & 0xff00) * invFactor + newGreen) / 32;
                    int b = ((pixel & 0xff) * invFactor + newBlue) / 32;
                    current.pixels[sy][sx] = r & 0xff0000 | g & 0xff00 | b & 0xff;
                }
            }
        }

        // Unshifted tint channels, 0 to 255, for the per-level blend below, which runs whether or
        // not tint is set.
        int cRed = tintColor >> 16 & 0xff;
        int cGreen = tintColor >> 8 & 0xff;
        int cBlue = tintColor & 0xff;

        // Always three more levels, each half the size of the one before with any odd last row or
        // column dropped: a 64x64 level 0 gives 32x32, 16x16 and 8x8.
        for (int level = 1; level < 4; ++level) {
            int subWidth = width >> 1;
            int subHeight = height >> 1;
            SpriteFrame mip = new SpriteFrame();
            mip.y = (short) subHeight;
            mip.x = (short) subWidth;
            mip.time = 0;
            mip.maskData = null;
            mip.spriteData = null;
            mip.tileData = null;
            mip.tiles = null;
            mip.pixels = new int[subHeight][subWidth];

            for (int my = 0; my < subHeight; ++my) {
                for (int mx = 0; mx < subWidth; ++mx) {
                    // Average the four source texels of each 2×2 block.
                    int avgRed = 0;
                    int avgGreen = 0;
                    int avgBlue = 0;
                    int texel = current.pixels[my << 1][mx << 1];
                    avgRed += texel >> 16 & 0xff;
                    avgGreen += texel >> 8 & 0xff;
                    avgBlue += texel & 0xff;
                    texel = current.pixels[my << 1][(mx << 1) + 1];
                    avgRed += texel >> 16 & 0xff;
                    avgGreen += texel >> 8 & 0xff;
                    avgBlue += texel & 0xff;
                    texel = current.pixels[(my << 1) + 1][mx << 1];
                    avgRed += texel >> 16 & 0xff;
                    avgGreen += texel >> 8 & 0xff;
                    avgBlue += texel & 0xff;
                    texel = current.pixels[(my << 1) + 1][(mx << 1) + 1];
                    avgRed += texel >> 16 & 0xff;
                    avgGreen += texel >> 8 & 0xff;
                    avgBlue += texel & 0xff;
                    // Shifting the four-texel sums right by 2 divides them by 4.
                    avgRed >>= 2;
                    avgGreen >>= 2;
                    avgBlue >>= 2;
                    // Each level blends its average with the tint by blendPercent again, and the
                    // next level averages that blended result, so the tint strengthens at every
                    // smaller level: an average of 200 with a tint of 0 at 25 percent gives 150 on
                    // level 1, and a flat 150 gives 112 on level 2.
                    int blendedRed = (avgRed * (100 - blendPercent) + cRed * blendPercent) / 100;
                    int blendedGreen = (avgGreen * (100 - blendPercent) + cGreen * blendPercent) / 100;
                    int blendedBlue = (avgBlue * (100 - blendPercent) + cBlue * blendPercent) / 100;
                    mip.pixels[my][mx] = blendedRed << 16 | blendedGreen << 8 | blendedBlue;
                }
            }

            // The new level becomes the source for the next halving.
            levels[level] = mip;
            width = subWidth;
            height = subHeight;
            current = mip;
        }
    }

    // Returns the first temporary slot that is not a tracer, shot or hit effect.
    public final Actor findFreeObjectSlot() {
        Actor a = null;
        // Temporary slots start right after the level's actors and number 100.
        int start = this.map.actorCount;
        int end = start + 100;
        Actor[] theObjects = this.map.actors;
        int i = start;
        // Any other width code, such as -1, counts as free. If every slot holds a tracer, shot or
        // hit effect, the loop ends with a still pointing at the last slot, which is then returned
        // and taken over by the caller.
        while (i < end) {
            a = theObjects[i];
            if (a.width == 7 || a.width == 5 || a.width == 6) {
                ++i;
                continue;
            }
            break;
        }
        return a;
    }

    /**
     * Returns the next value of the recorded sequence in recorded mode, otherwise a value from the
     * shared Random with negative results negated; callers reduce it with % or & 1.
     */
    public final int nextRandom() {
        int r;
        if (this.useRecordedRandom) {
            r = this.playerSpriteIndex[this.recordedRandomPos++];
            // The read position wraps after 512 entries, so the table must hold at least 512
            // values.
            if (this.recordedRandomPos == 512) {
                this.recordedRandomPos = 0;
            }
        } else {
            // The shared generator is created lazily on first use.
            if (randomSource == null) {
                randomSource = new Random();
            }
            r = randomSource.nextInt();
            if (r < 0) {
                r = -r;
            }
        }
        return r;
    }

    // Moves a 2x2-cell body and slides it along blocked cells; returns an enemy it ran into, if any.
    public final Actor resolveMovement(int angle, int speed, int x, int y, int[] output, boolean flag) {
        boolean[] vb = new boolean[4];
        byte[] blockBits = new byte[4];
        int[] cornerX = new int[4];
        int[] cornerY = new int[4];
        Actor a = null;
        Actor obs = null;
        GameMap map = this.map;
        byte[][] collision = map.collision;
        // Bodies occupy the 2x2 block of 16-unit cells whose top-left cell is ((x - 8) / 16, (y -
        // 8) / 16); x = 40 gives columns 2 and 3. flag true marks a hostile unit with bit 4, false
        // the player with bit 8.
        int colA = (x - 8) / 16;
        int rowA = (y - 8) / 16;
        // The body's own bits are cleared first so its current cells do not block its own move;
        // they are set again at the final position.
        if (flag) {
            collision[rowA][colA] &= ~4;
            collision[rowA + 1][colA] &= ~4;
            collision[rowA + 1][colA + 1] &= ~4;
            collision[rowA][colA + 1] &= ~4;
        } else {
            collision[rowA][colA] &= ~8;
            collision[rowA + 1][colA] &= ~8;
            collision[rowA + 1][colA + 1] &= ~8;
            collision[rowA][colA + 1] &= ~8;
        }
        // The trig values are fixed point and >> 16 drops the fraction of the product, leaving a
        // whole-unit step of up to speed units.
        int newX = x + (TrigTable.cos(angle) * speed >> 16);
        int newY = y + (TrigTable.sin(angle) * speed >> 16);
        // Map size in world units, 16 per collision cell.
        int maxX = map.width << 4;
        int maxY = map.height << 4;
        // Clamping keeps the centre 16 units inside the border, so the corner probes 16 units out
        // always index inside the grid.
        if (newX < 16) {
            newX = 16;
        }
        if (newX >= maxX - 16) {
            newX = maxX - 16 - 1;
        }
        if (newY < 16) {
            newY = 16;
        }
        if (newY >= maxY - 16) {
            newY = maxY - 16 - 1;
        }
        // Row of the new centre, used below to break ties when two opposite corners are blocked.
        int i = newY / 16;
        // Corners 0 to 3 are the cells 16 units out to top-left, top-right, bottom-right and
        // bottom-left of the new centre, taking smaller y as top; for a centre at (100, 60) the
        // corner columns are 5 and 7 and the rows 2 and 4.
        cornerX[0] = (newX - 16) / 16;
        cornerY[0] = (newY - 16) / 16;
        cornerX[1] = (newX + 16) / 16;
        cornerY[1] = (newY - 16) / 16;
        cornerX[2] = (newX + 16) / 16;
        cornerY[2] = (newY + 16) / 16;
        cornerX[3] = (newX - 16) / 16;
        cornerY[3] = (newY + 16) / 16;
        int b;
        for (b = 0; b < 4; ++b) {
            blockBits[b] = collision[cornerY[b]][cornerX[b]];
        }
        // Only the player's move looks for a non-hostile unit in its way: it finds the first
        // corner with bit 2.
        if (!flag) {
            for (b = 0; b < 4 && (blockBits[b] & 2) != 2; ++b) {
            }
            int hitCorner = b;
            if (b != 4) {
                int hitX = cornerX[hitCorner];
                int hitY = cornerY[hitCorner];
                // Searches the level's actors for a non-hostile unit whose 2x2 footprint covers
                // that corner cell.
                for (b = 0; b < map.actorCount; ++b) {
                    if ((a = map.actors[b]).width == 4 && !this.unitTypes[a.height].hostile) {
                        int actorX = (a.left - 8) / 16;
                        int actorY = (a.top - 8) / 16;
                        if ((hitX == actorX || hitX == actorX + 1) && (hitY == actorY || hitY == actorY + 1)) {
                            break;
                        }
                    }
                }
                // When one is found it becomes the return value and bit 2 is cleared from that
                // corner's copy only, so the unit does not stop the move; the grid itself is
                // unchanged here, and other bits in that cell still block.
                if (b < map.actorCount) {
                    obs = a;
                    blockBits[hitCorner] &= ~2;
                }
            }
        }
        // Any remaining bit blocks: walls, other units or the player.
        for (b = 0; b < 4; ++b) {
            vb[b] = blockBits[b] != 0;
        }
        // Blocked corners push the centre onto a 32-unit grid. (c / 2 + 1 << 5) + 16 puts the
        // centre 16 past the next even-cell boundary, (c / 2 << 5) - 16 puts it 16 before one: a
        // blocked column 5 gives (2 + 1) * 32 + 16 = 112, a blocked column 7 gives 3 * 32 - 16 =
        // 80.
        if (vb[0]) {
            if (!vb[2]) {
                if (vb[1]) {
                    newY = (cornerY[0] / 2 + 1 << 5) + 16;
                }
                if (vb[3]) {
                    newX = (cornerX[0] / 2 + 1 << 5) + 16;
                }
                // A lone blocked corner pushes out along the axis that needs the smaller move.
                if (!vb[1] && !vb[3]) {
                    if (32 - (newX - 16) % 32 < 32 - (newY - 16) % 32) {
                        newX = (cornerX[0] / 2 + 1 << 5) + 16;
                    } else {
                        newY = (cornerY[0] / 2 + 1 << 5) + 16;
                    }
                }
            } else if (vb[1]) {
                // With three corners blocked the centre is pushed clear on both axes.
                newX = (cornerX[1] / 2 << 5) - 16;
                newY = (cornerY[0] / 2 + 1 << 5) + 16;
            } else if (vb[3]) {
                newX = (cornerX[0] / 2 + 1 << 5) + 16;
                newY = (cornerY[3] / 2 << 5) - 16;
            } else if (collision[i][cornerX[1]] != 0) {
                newX = (cornerX[1] / 2 << 5) - 16;
                newY = (cornerY[0] / 2 + 1 << 5) + 16;
            } else {
                newX = (cornerX[0] / 2 + 1 << 5) + 16;
                newY = (cornerY[3] / 2 << 5) - 16;
            }
        } else if (vb[1]) {
            // Corner 1 is blocked and corner 0 is not.
            if (!vb[3]) {
                if (vb[2]) {
                    newX = (cornerX[1] / 2 << 5) - 16;
                } else if ((newX + 16) % 32 < 32 - (newY - 16) % 32) {
                    newX = (cornerX[1] / 2 << 5) - 16;
                } else {
                    newY = (cornerY[1] / 2 + 1 << 5) + 16;
                }
            } else if (!vb[2] && collision[i][cornerX[1]] == 0) {
                newY = (cornerY[0] / 2 + 1 << 5) + 16;
                newX = (cornerX[0] / 2 + 1 << 5) + 16;
            } else {
                newX = (cornerX[1] / 2 << 5) - 16;
                newY = (cornerY[3] / 2 << 5) - 16;
            }
        } else if (vb[2]) {
            // Corner 2 is blocked and corners 0 and 1 are not; the smaller of the two overlaps
            // decides the axis unless corner 3 is also blocked.
            if (!vb[3]) {
                if ((newX + 16) % 32 < (newY + 16) % 32) {
                    newX = (cornerX[2] / 2 << 5) - 16;
                } else {
                    newY = (cornerY[2] / 2 << 5) - 16;
                }
            } else {
                newY = (cornerY[3] / 2 << 5) - 16;
            }
        } else if (vb[3]) {
            // Only corner 3 is blocked.
            if (32 - (newX + 16) % 32 < (newY + 16) % 32) {
                newX = (cornerX[3] / 2 + 1 << 5) + 16;
            } else {
                newY = (cornerY[3] / 2 << 5) - 16;
            }
        }
        // Occupancy bits are set again around the resolved position.
        int newiX = (newX - 8) / 16;
        int newiY = (newY - 8) / 16;
        if (flag) {
            collision[newiY][newiX] |= 4;
            collision[newiY + 1][newiX] |= 4;
            collision[newiY + 1][newiX + 1] |= 4;
            collision[newiY][newiX + 1] |= 4;
        } else {
            collision[newiY][newiX] |= 8;
            collision[newiY + 1][newiX] |= 8;
            collision[newiY + 1][newiX + 1] |= 8;
            collision[newiY][newiX + 1] |= 8;
        }
        // The caller reads the resolved position from output; the return value is the non-hostile
        // unit found in the way, or null.
        output[0] = newX;
        output[1] = newY;
        return obs;
    }

    /**
     * Clears the collision grid and mission counters and rebuilds both from the level actors,
     * giving each unit its live position, heading and hit points and each wall its height and
     * length. It then frees every temporary slot, places the player and resets the zoom. The grid
     * must already be allocated and the sprite bank built, which prepareSkyBackground and
     * prepareAnimationFrames do.
     */
    public final void rebuildCollisionMap() {
        GameMap map = this.map;
        int w = map.width;
        int h = map.height;
        byte[][] collision = map.collision;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                collision[y][x] = 0;
            }
        }
        // Mission counters start at zero and are recounted from the units below.
        map.allyTotal = 0;
        map.allyDone = 0;
        map.elapsedTicks = 0;
        map.enemyTotal = 0;
        map.enemyDone = 0;
        map.finished = false;
        int n = map.actorCount;
        int x;
        for (x = 0; x < n; ++x) {
            Actor actor = map.actors[x];
            // Width-0 actors block with bit 2 over their 2x2 footprint.
            if (actor.width == 0) {
                int ox = (actor.left - 8) / 16;
                int oy = (actor.top - 8) / 16;
                actor.startY = 0;
                collision[oy][ox] |= 2;
                collision[oy + 1][ox] |= 2;
                collision[oy][ox + 1] |= 2;
                collision[oy + 1][ox + 1] |= 2;
            } else if (actor.width == 4) {
                int nx = (actor.left - 8) / 16;
                int ny = (actor.top - 8) / 16;
                // Anchored units leave the grid unmarked; others block with bit 4 if hostile and
                // bit 2 otherwise.
                if (!this.unitTypes[actor.height].anchored) {
                    if (this.unitTypes[actor.height].hostile) {
                        collision[ny][nx] |= 4;
                        collision[ny + 1][nx] |= 4;
                        collision[ny][nx + 1] |= 4;
                        collision[ny + 1][nx + 1] |= 4;
                    } else {
                        collision[ny][nx] |= 2;
                        collision[ny + 1][nx] |= 2;
                        collision[ny][nx + 1] |= 2;
                        collision[ny + 1][nx + 1] |= 2;
                    }
                }
                // layer, group and flags hold the live position and heading, copied from the spawn
                // fields left, top and speed, which stay untouched for respawning.
                actor.startY = 0;
                actor.layer = actor.left;
                actor.group = actor.top;
                actor.flags = actor.speed;
                actor.active = false;
                UnitType unit = this.unitTypes[actor.height];
                // Hostile types start with the type's rotation as hit points and count towards
                // allyTotal; the others count towards enemyTotal, which walking into them
                // advances.
                if (unit.hostile) {
                    actor.rotation = unit.rotation;
                    ++map.allyTotal;
                } else {
                    ++map.enemyTotal;
                }
                // kind is one frame's height times rowCount and later scales the sprite's
                // on-screen size: a 256-pixel sheet with 4 columns and rowCount 2 gives 64 * 2 =
                // 128.
                SpriteFrame img = MapCache.getEntry(unit.spriteId);
                actor.kind = (short) (img.y / unit.columns * unit.rowCount);
                actor.state = unit.rowCount;
                actor.stepCount = img.x * unit.rowCount;
            } else if (actor.width == 1) {
                // Wall segment: mark the cells it covers.
                int ax1 = actor.left / 16;
                int ay1 = actor.top / 16;
                int ax2 = actor.right / 16;
                int ay2 = actor.bottom / 16;
                int kx;
                int ky;
                // Segments run along one axis and mark a strip two cells thick on one side of the
                // line, depending on the direction they run; a nonzero speed extends the strip by
                // two cells. For left 64, top 32, right 160, bottom 32, ax1 is 4, kx 6 and ky 2,
                // marking columns 4 to 9 of rows 2 and 3.
                if (ax1 == ax2) {
                    if (ay2 < ay1) {
                        kx = 2;
                        ky = ay1 - ay2;
                        ay1 = ay2;
                        if (actor.speed != 0) {
                            ky += 2;
                            ay1 -= 2;
                        }
                    } else {
                        kx = 2;
                        ky = ay2 - ay1;
                        ax1 -= 2;
                        if (actor.speed != 0) {
                            ky += 2;
                        }
                    }
                } else if (ax2 < ax1) {
                    kx = ax1 - ax2;
                    ky = 2;
                    ay1 -= 2;
                    ax1 = ax2;
                    if (actor.speed != 0) {
                        ax1 -= 2;
                        kx += 2;
                    }
                } else {
                    kx = ax2 - ax1;
                    ky = 2;
                    if (actor.speed != 0) {
                        kx += 2;
                    }
                }
                for (int j1 = 0; j1 < ky; ++j1) {
                    for (int i1 = 0; i1 < kx; ++i1) {
                        collision[ay1 + j1][ax1 + i1] |= 1;
                    }
                }
                // kind is the width of the wall's first animation frame times mipLevels, so
                // prepareAnimationFrames must already have filled that frame; frame entries are
                // 1-based.
                actor.kind = (short) (this.spriteBank.frames[this.animDefs[actor.height].frames[0] - 1][0].x * this.spriteBank.mipLevels);
                int length;
                // hp becomes the segment length in world units, later used as the texture span: 64
                // to 160 gives 96.
                if ((length = actor.left == actor.right ? actor.top - actor.bottom : actor.left - actor.right) < 0) {
                    length = -length;
                }
                actor.hp = (short) length;
            }
        }
        // All 100 temporary slots are freed.
        for (; x < n + 100; ++x) {
            map.actors[x].width = -1;
        }
        // Places the player on this map.
        this.player.moveOnMap(map);
        // Any zoom from the previous mission is dropped.
        this.camera.scale = this.camera.baseScale;
        this.camera.recalc();
        this.fifthResetFlag = false;
        this.firstResetFlag = false;
        this.secondResetFlag = false;
        this.thirdResetFlag = false;
        this.fourthResetFlag = false;
    }

    /**
     * Frees the previous map and textures, then reads scene<levelIdx + 1>.zip, inflates it and
     * parses it in order: header, sprite table, actors, frame table, rotation table and the tile
     * grid. levelIdx 0 loads scene1.zip. Read errors are ignored as in loadGlobalResources, and
     * the method returns true on every path.
     */
    public final boolean loadScene(int levelIdx) {
        int bytes_read = 0;
        SceneGame scene = this;

        if (this.map != null) {
            scene.map.tiles = null;
            scene.map.collision = null;
            scene.map.actors = null;
            scene.map = null;
        }

        scene.spriteBank.reset();
        scene.camera.clear();
        scene.backgroundImage = null;
        scene.spriteTable = null;
        scene.frameTable = null;
        scene.rotationTable = null;
        scene.spriteTableCount = 0;
        scene.frameTableCount = 0;
        scene.rotationTableCount = 0;

        // At most 20480 compressed bytes are read.
        byte[] buf = new byte[20480];
        String sceneName = new StringBuffer("scene").append(levelIdx + 1).append(".zip").toString();
        InputStream sceneIS = this.getClass().getResourceAsStream(sceneName);

        try {
            bytes_read = MapCache.readBytes(sceneIS, buf, 0, buf.length);
        } catch (Exception e) {
        }
        MapCache.close(sceneIS);

        byte[] baos = Decompressor.decompress(buf, bytes_read, null);
        int index = 0;
        this.map = new GameMap();
        GameMap map = this.map;
        // Values are little-endian; these fields stay unsigned, 0 to 65535.
        map.startX = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.startY = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.startHeading = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        // A backgroundSprite of 65535 means no image; prepareSkyBackground then draws a plain
        // gradient.
        map.backgroundSprite = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        // Colours are stored as RGB565 and widened to RGB888.
        map.skyTop = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        // Widening leaves the low bits zero: 0xF800 becomes 0xF80000 and 0xFFFF becomes 0xF8FCF8.
        map.skyTop = (map.skyTop & 63488) << 8 | (map.skyTop & 2016) << 5 | (map.skyTop & 31) << 3;
        map.skyBottom = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.skyBottom = (map.skyBottom & 63488) << 8 | (map.skyBottom & 2016) << 5 | (map.skyBottom & 31) << 3;
        // pixelWidth and pixelHeight size the floor tile grid in tiles; width and height below
        // size the collision grid in 16-unit cells.
        map.pixelWidth = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.pixelHeight = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        // Tile index drawn for floor positions outside the tile grid.
        map.outsideLevel = baos[index++] & 0xff;
        ++index;
        map.actorCount = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.tintColor = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.tintColor = (map.tintColor & 63488) << 8 | (map.tintColor & 2016) << 5 | (map.tintColor & 31) << 3;
        // Tint strength in percent and whether level 0 is tinted, both passed to buildMipLevels.
        map.tintAmount = baos[index++] & 0xff;
        map.tintFlag = (baos[index++] & 0xff) != 0;
        map.width = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.height = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        // Time limit in ticks, 0 for none; the HUD shows six ticks per second, so 1800 displays
        // 05:00.
        map.timeLimit = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        // missionType selects the counter: 0 counts hostile units that die, 1 to 3 count
        // non-hostile units walked into, and 4 shows no counter and ends with state 4 on time-out.
        map.missionType = baos[index++] & 0xff;
        ++index;
        // The player is kept 16 units inside this rectangle by updateTick.
        map.zoneLeft = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.zoneTop = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.zoneWidth = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.zoneHeight = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8;
        map.bonus = (baos[index++] & 0xff) | (baos[index++] & 0xff) << 8 | (baos[index++] & 0xff) << 16 | (baos[index++] & 0xff) << 24;
        spriteTableCount = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        spriteTable = new short[spriteTableCount];

        int i;
        for (i = 0; i < spriteTableCount; ++i) {
            spriteTable[i] = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        }

        // Level actors are followed by 100 spare slots for shots, tracers and hit effects.
        map.actors = new Actor[map.actorCount + 100];

        for (i = 0; i < map.actorCount + 100; ++i) {
            map.actors[i] = new Actor();
        }

        // Actor records are 24 bytes: a 16-bit width code, a one-byte type index, a one-byte flag
        // and ten 16-bit values.
        for (i = 0; i < map.actorCount; ++i) {
            map.actors[i].width = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].height = (short) (baos[index++] & 0xff);
            // visible is true only for a stored 1; for walls it mirrors the texture in
            // renderScene.
            map.actors[i].visible = (baos[index++] & 0xff) == 1;
            map.actors[i].left = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].top = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].right = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].bottom = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].hp = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            // For units, speed is the starting heading, hp the respawn delay in ticks, power and
            // cooldown the corner of the wake-up area and rank and ammo its width and height; for
            // walls, a nonzero speed lengthens the blocked strip.
            map.actors[i].speed = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].power = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].cooldown = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].ammo = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
            map.actors[i].rank = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        }

        frameTableCount = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        frameTable = new short[frameTableCount];

        for (i = 0; i < frameTableCount; ++i) {
            frameTable[i] = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        }

        rotationTableCount = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        rotationTable = new short[rotationTableCount];

        for (i = 0; i < rotationTableCount; ++i) {
            rotationTable[i] = (short) ((baos[index++] & 0xff) | (baos[index++] & 0xff) << 8);
        }

        // The tile grid is stored row by row, pixelWidth bytes per row.
        int w = map.pixelWidth;
        int h = map.pixelHeight;
        map.tiles = new byte[h][w];

        for (i = 0; i < h; ++i) {
            System.arraycopy(baos, index, map.tiles[i], 0, w);
            index += w;
        }

        return true;
    }

    /**
     * Drops the level's sprite table; returns true.
     */
    public final boolean releaseSceneSprites() {
        this.spriteTable = null;
        this.spriteTableCount = (short) 0;
        return true;
    }

    /**
     * Loads every sprite listed in the frame table into the sprite bank, shading two of every
     * three variants in place, and builds its mip levels with the map's tint. Needs
     * loadGlobalResources for baseSprite and loadScene for the table and map; the table is
     * released afterwards.
     */
    public final boolean prepareAnimationFrames() {
        SpriteBank bank = this.spriteBank;
        short count = this.frameTableCount;
        short[] table = this.frameTable;
        int tintColor = this.map.tintColor;
        int tintAmount = this.map.tintAmount;
        boolean tintFlag = this.map.tintFlag;
        bank.reset();

        for (int i = 0; i < count; ++i) {
            // Entries are 1-based: entry 8 gives index 7, sprite baseSprite + 2 and variant 7 % 3
            // = 1.
            int idx = table[i] - 1;
            // Each sprite comes in three variants: plain, diagonally shaded and darkened.
            int frame = idx % 3;
            // The shading below writes into the pixels of the frame returned by MapCache.getEntry.
            SpriteFrame img = MapCache.getEntry(bank.baseSprite + idx / 3);
            short width = img.x;
            short height = img.y;
            if (frame == 1) {
                for (int x = 0; x < width; ++x) {
                    int halfH;
                    int sy;
                    // Variant 1: in column x shading starts at row height * x / 2 / width and
                    // fades from full to about half brightness over half the height; everything
                    // below is halved. With a 64x64 sprite, column 32 fades rows 16 to 47 and
                    // halves rows 48 to 63.
                    for (sy = halfH = height * x / 2 / width; sy < halfH + height / 2; ++sy) {
                        int sr = img.pixels[sy][x];
                        int factor = 32 - (sy - halfH << 5) / height;
                        int red = (sr & 16711680) * factor / 32;
                        int green = (sr & 65280) * factor / 32;
                        int blue = (sr & 255) * factor / 32;
                        img.pixels[sy][x] = red & 16711680 | green & 65280 | blue & 255;
                    }

                    for (; sy < height; ++sy) {
                        int sr = img.pixels[sy][x];
                        // The mask clears each channel's lowest bit so the shift halves all three
                        // channels without bits moving across them.
                        img.pixels[sy][x] = (sr & 16711422) >> 1;
                    }
                }
            } else if (frame == 2) {
                // Variant 2 halves the whole sprite.
                for (int sy = 0; sy < height; ++sy) {
                    for (int sx = 0; sx < width; ++sx) {
                        int sr = img.pixels[sy][sx];
                        img.pixels[sy][sx] = (sr & 16711422) >> 1;
                    }
                }
            }

            bank.frames[idx][0] = img;
            if (bank.frames[idx][0] == null) {
                break;
            }

            // Builds levels 1 to 3 of this slot with the level's tint.
            buildMipLevels(bank.frames[idx], 4, tintColor, tintAmount, tintFlag);
        }

        // The table is consumed and cleared, so a second call loads nothing.
        this.frameTable = null;
        this.frameTableCount = (short) 0;
        return true;
    }

    // Builds the floor texture strip from blended tile combinations.
    public final boolean buildRotatedSprites() {
        AnimState anim = this.camera;
        short frames = this.rotationTableCount;
        short[] table = this.rotationTable;

        int tintColor = this.map.tintColor;
        int tintAmount = this.map.tintAmount;
        boolean tintFlag = this.map.tintFlag;

        // Horizontal shade ramp used by shade mode 1.
        byte[] view = new byte[32];
        anim.clear();
        anim.cursor = (short) 0;
        SpriteFrame base;

        // The camera's tableId sprite holds the source tiles stacked vertically, each inner by
        // inner, tile n starting at row n * inner. If it is missing nothing is built, but the
        // table is still cleared.
        if ((base = MapCache.getEntry(anim.tableId)) != null) {
            short width = base.x;
            int inner = base.x;
            // Blend masks with values 0-32: linear ramps, then radial ramps and their inverses.
            byte[][] grid = new byte[inner * 12][inner];

            // Mask 0 fades from 32 at the left to near 0 at the right: with inner 16, x = 15 gives
            // 32 - 30 = 2.
            for (int x = 0; x < inner; ++x) {
                grid[0][x] = (byte) (32 - (x << 5) / inner);
            }

            // Every row of mask 0 is the same ramp.
            for (int index = 1; index < inner; ++index) {
                System.arraycopy(grid[0], 0, grid[index], 0, inner);
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    // Mask 1 is mask 0 transposed, fading from top to bottom.
                    grid[inner + index][x] = grid[x][index];
                }
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    // Mask 2 is mask 0 mirrored, fading from right to left.
                    grid[(inner << 1) + index][x] = grid[index][inner - x - 1];
                }
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    // Mask 3 is mask 1 flipped vertically, fading from bottom to top.
                    grid[inner * 3 + index][x] = grid[inner - x - 1][inner - index - 1];
                }
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    int dist;
                    // Mask 4 fades with distance from the top-left corner and is 0 from inner
                    // units away.
                    if ((dist = TrigTable.distance(index, x)) >= inner) {
                        grid[(inner << 2) + index][x] = 0;
                    } else {
                        grid[(inner << 2) + index][x] = (byte) (32 - (dist << 5) / inner);
                    }
                }
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    // Masks 5, 6 and 7 are mask 4 flipped vertically, horizontally and both,
                    // fading from the other three corners.
                    grid[inner * 5 + index][x] = grid[(inner << 2) + inner - index - 1][x];
                }
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    grid[inner * 6 + index][x] = grid[(inner << 2) + index][inner - x - 1];
                }
            }

            for (int index = 0; index < inner; ++index) {
                for (int x = 0; x < inner; ++x) {
                    grid[inner * 7 + index][x] = grid[(inner << 2) + inner - index - 1][inner - x - 1];
                }
            }

            for (int index = 0; index < inner << 2; ++index) {
                for (int x = 0; x < inner; ++x) {
                    // Masks 8 to 11 are masks 4 to 7 inverted, bright away from the corner.
                    grid[(inner << 3) + index][x] = (byte) (32 - grid[(inner << 2) + index][x]);
                }
            }

            for (int x = 0; x < inner; ++x) {
                // The shade ramp falls from 32 to about 16: with inner 16, x = 15 gives 32 - 15 =
                // 17.
                view[x] = (byte) (32 - (x << 5) / 2 / inner);
            }

            // The full-size strip stacks one inner-by-inner block per table entry.
            int totalHeight = frames * inner;
            anim.frameCount = frames;
            SpriteFrame fullSizeFrame = new SpriteFrame();
            fullSizeFrame.y = (short) totalHeight;
            fullSizeFrame.duration = 0;
            fullSizeFrame.time = 0;
            fullSizeFrame.x = (short) inner;
            fullSizeFrame.offsets = null;
            fullSizeFrame.tiles = null;
            fullSizeFrame.tileData = null;
            fullSizeFrame.spriteData = null;
            fullSizeFrame.maskData = null;
            fullSizeFrame.pixels = new int[totalHeight][inner];
            int baseY = 0;
            int[][] src = base.pixels;
            int[][] dst = fullSizeFrame.pixels;

            for (int i = 0; i < frames; ++i) {
                // Entry layout: shade mode, blend mask + 1, first tile, second tile (4 bits each).
                short val = table[i];
                // The masks remove sign extension from negative shorts. For example 0x1203 gives
                // shade mode 1, mask field 2, first tile 0 and second tile 3.
                int flip = (val & 61440) >> 12;
                int pack = (val & 3840) >> 8;
                int rotation = (val & 240) >> 4;
                int scale = val & 15;

                for (int y = 0; y < inner; ++y) {
                    // The block starts as a copy of the first tile.
                    System.arraycopy(src[rotation * inner + y], 0, dst[baseY + y], 0, inner);
                }

                // A mask field of 0 keeps the first tile alone; otherwise the second tile is
                // blended in with mask number field - 1.
                if (pack > 0) {
                    --pack;

                    for (int y = 0; y < inner; ++y) {
                        int[] row = dst[baseY + y];
                        int[] other = src[scale * inner + y];
                        byte[] mask = grid[pack * inner + y];
                        for (int x = 0; x < inner; ++x) {
                            int p = row[x];
                            int q = other[x];
                            byte m = mask[x];
                            // m weights the first tile and 32 - m the second, each channel kept in
                            // its packed position.
                            row[x] = ((p & 0xff0000) * m + (q & 0xff0000) * (32 - m)) / 32 & 0xff0000
                                    | ((p & 0xff00) * m + (q & 0xff00) * (32 - m)) / 32 & 0xff00
                                    | ((p & 0xff) * m + (q & 0xff) * (32 - m)) / 32 & 0xff;
                        }
                    }
                }

                // Shade mode 1 applies the horizontal ramp and mode 2 halves every pixel; the same
                // top four bits mark shaded floor for units and the weapon in renderScene and
                // renderHud.
                if (flip == 1) {
                    for (int y = 0; y < inner; ++y) {
                        int[] row = dst[baseY + y];
                        byte[] shade = view;
                        for (int x = 0; x < inner; ++x) {
                            int p = row[x];
                            byte m = shade[x];
                            row[x] = (p & 0xff0000) * m / 32 & 0xff0000 | (p & 0xff00) * m / 32 & 0xff00
                                    | (p & 0xff) * m / 32 & 0xff;
                        }
                    }
                } else if (flip == 2) {
                    for (int y = 0; y < inner; ++y) {
                        int[] row = dst[baseY + y];
                        for (int x = 0; x < inner; ++x) {
                            row[x] = (row[x] & 0xfefefe) >> 1;
                        }
                    }
                }

                baseY += inner;
            }

            // The strip becomes level 0 and buildMipLevels adds three halved levels with the
            // level's tint.
            anim.rotatedMips[0] = fullSizeFrame;
            buildMipLevels(anim.rotatedMips, 4, tintColor, tintAmount, tintFlag);
            anim.frameCount = frames;
            // camera.frames keeps the packed entries so the renderers can read a tile's shade
            // mode.
            anim.frames = new short[frames];
            System.arraycopy(table, 0, anim.frames, 0, frames);
            int levelHeight = anim.frameCount * inner;

            // Each mipChain level is an array of row references only; levelHeight and inner halve
            // per level.
            for (int level = 0; level < 4; ++level) {
                SpriteFrame tmp = new SpriteFrame();
                tmp.x = (short) inner;
                tmp.y = (short) levelHeight;
                tmp.time = 0;
                tmp.duration = 0;
                tmp.maskData = null;
                tmp.spriteData = null;
                tmp.tileData = null;
                tmp.pixels = new int[levelHeight][];
                anim.mipChain[level] = tmp;
                levelHeight >>= 1;
                inner >>= 1;
            }

            baseY = 0;

            // Each entry's rows in mipChain point at rows of the built strip starting at baseY,
            // which advances by lut[index] blocks after each entry. With lut all 1 the mapping is
            // one to one; a lut value of 0 makes the next entry share the same block. Source
            // offsets and row counts halve with each level.
            for (int index = 0; index < anim.frameCount; ++index) {
                int rows = width;
                int sy = baseY;

                for (int lvl = 0; lvl < 4; ++lvl) {
                    for (int y = 0; y < rows; ++y) {
                        anim.mipChain[lvl].pixels[index * rows + y] = anim.rotatedMips[lvl].pixels[sy + y];
                    }

                    rows >>= 1;
                    sy >>= 1;
                }

                baseY += anim.lut[index] * width;
            }
        }

        // The rotation table is consumed and cleared.
        this.rotationTable = null;
        this.rotationTableCount = (short) 0;
        return true;
    }

    // Builds the sky gradient or sky image and allocates the collision map.
    public final boolean prepareSkyBackground() {
        // The zoom is reset and the camera rows rebuilt before bottomMargin and horizonY are used.
        this.camera.scale = this.camera.baseScale;
        this.camera.recalc();

        SceneGame scene = this;
        GameMap map = this.map;
        int transColor = 16711935;
        scene.backgroundImage = null;
        short groundY = scene.camera.horizonY;
        // Level setup ends here, so updateTick stops advancing camera.cursor.
        scene.inTransition = false;
        // 65535 means the level has no background image.
        if (map.backgroundSprite == 65535) {
            // Without an image the gradient covers rows 0 to yEnd - 1, down to the ground band.
            // With viewHeight 208 and bottomMargin 40, yEnd is 152 and row y gets (top * (152 - y)
            // + bottom * y) / 152 per channel, so row 0 is exactly the top colour.
            short yEnd = scene.skyOffset = (short) (scene.viewHeight - 16 - scene.camera.bottomMargin);
            scene.skyShift = (short) 0;
            int c1 = map.skyTop;
            int c2 = map.skyBottom;
            int r1 = c1 >> 16 & 0xff;
            int g1 = c1 >> 8 & 0xff;
            int b1 = c1 & 0xff;
            int r2 = c2 >> 16 & 0xff;
            int g2 = c2 >> 8 & 0xff;
            int b2 = c2 & 0xff;

            for (int y = yEnd - scene.skyOffset; y < yEnd; ++y) {
                int inv = yEnd - y;
                int color = ((r1 * inv + r2 * y) / yEnd & 0xff) << 16 | ((g1 * inv + g2 * y) / yEnd & 0xff) << 8
                        | (b1 * inv + b2 * y) / yEnd & 0xff;
                scene.skyGradient[y - yEnd + scene.skyOffset] = color;
            }
        } else {
            SpriteFrame bgImg = MapCache.getEntry(map.backgroundSprite);
            short imgW = bgImg.x;
            short imgH = bgImg.y;
            scene.backgroundImage = new SpriteFrame();
            bgImg.copyTo(scene.backgroundImage);
            bgImg.pixels = null;
            int topGap;
            // Bit 32 of time marks an image with a transparent colour, stored in its duration
            // field.
            if ((bgImg.time & 32) != 0) {
                // Find the lowest row that still contains transparent pixels.
                transColor = scene.backgroundImage.duration;
                int row;
                // Scanning from the bottom row up; if no row contains the colour, row ends at -1
                // and topGap is 0.
                for (row = imgH - 1; row >= 0; --row) {
                    int x;
                    for (x = 0; x < imgW && scene.backgroundImage.pixels[row][x] != transColor; ++x) {
                    }
                    if (x != imgW) {
                        break;
                    }
                }
                topGap = row + 1;
            } else {
                topGap = 0;
            }

            // The image's rows end on the ground line and the gradient fills the rows above them;
            // the gradient is computed down to yEnd as if the image had no transparent top.
            int yEnd = scene.viewHeight - 16 - scene.camera.bottomMargin - (imgH - topGap);
            scene.skyOffset = (short) yEnd;
            scene.skyShift = (short) 0;
            int c1 = map.skyTop;
            int c2 = map.skyBottom;
            int r1 = c1 >> 16 & 0xff;
            int g1 = c1 >> 8 & 0xff;
            int b1 = c1 & 0xff;
            int r2 = c2 >> 16 & 0xff;
            int g2 = c2 >> 8 & 0xff;
            int b2 = c2 & 0xff;

            for (int y = yEnd - scene.skyOffset; y < yEnd; ++y) {
                int inv = yEnd - y;
                int rgb = ((r1 * inv + r2 * y) / yEnd & 0xff) << 16 | ((g1 * inv + g2 * y) / yEnd & 0xff) << 8
                        | (b1 * inv + b2 * y) / yEnd & 0xff;
                scene.skyGradient[y - yEnd + scene.skyOffset] = rgb;
            }

            // skyOffset is pulled back by topGap so renderScene paints gradient only above the
            // image, and the image's transparent top rows take the gradient entries of the same
            // screen rows.
            scene.skyOffset -= topGap;

            // Fill the transparent top rows of the image with the gradient.
            for (int y = 0; y < topGap; ++y) {
                int rgb = scene.skyGradient[scene.skyOffset + y];

                for (int x = 0; x < imgW; ++x) {
                    if (scene.backgroundImage.pixels[y][x] == transColor) {
                        scene.backgroundImage.pixels[y][x] = rgb;
                    }
                }
            }
        }

        int mapW = this.map.width;
        int mapH = this.map.height;
        // The collision grid is allocated here, so rebuildCollisionMap can only run after this
        // point.
        this.map.collision = new byte[mapH][mapW];
        this.rebuildCollisionMap();
        return true;
    }

    // Draws sky, walls, units, shots, tracers and floor, then the HUD.
    final void renderScene() {
        GameMap map;

        // With no tile grid nothing is drawn, not even the HUD.
        if ((map = this.map).tiles == null) {
            return;
        }

        // Hit shake: updateTick sets state to 4 and counts it down, giving offsets -2, 2, -1 and 1
        // on successive ticks; at state 0 the value cleared at the end of the previous frame
        // stays.
        if (this.player.state == 4) {
            this.bobOffset = -2;
        } else if (this.player.state == 3) {
            this.bobOffset = 2;
        } else if (this.player.state == 2) {
            this.bobOffset = -1;
        } else if (this.player.state == 1) {
            this.bobOffset = 1;
        }

        // The clip window leaves the 23-row top bar and 16-row bottom bar to the HUD; both clip
        // values are restored before renderHud.
        int clipBottomLocal = PixelCanvas.clipBottom;
        PixelCanvas.clipBottom = this.bobOffset + this.viewHeight - 16;
        int savedClipTop = PixelCanvas.clipTop;
        PixelCanvas.clipTop = this.bobOffset + 23;

        int gradientIndex = 0;
        int stride = PixelCanvas.getWidth();
        int[] buf = PixelCanvas.getPixels();
        int screenW = this.viewWidth;
        int skyStart = 0;
        int skyHeight = this.skyOffset;
        int off;
        // A negative shake skips that many gradient rows and shortens the band, moving the sky up;
        // a positive one starts the sky that many rows lower.
        if (this.bobOffset < 0) {
            off = 0;
            if (0 < -this.bobOffset) {
                skyStart = 0;
                skyHeight = this.skyOffset + this.bobOffset;
                gradientIndex = 0 - this.bobOffset;
            } else {
                skyStart = 0 + this.bobOffset;
            }
        } else {
            off = this.bobOffset * stride;
        }

        // Top sky filler band: repeat the first gradient color.
        if (skyStart > 0) {
            int argb = this.skyGradient[0];

            for (int i = 0; i < skyStart; ++i) {
                int pos = off;
                off += stride;

                for (int j = 0; j < screenW; ++j) {
                    buf[pos++] = argb;
                }
            }
        }

        // Gradient sky band: one color per row.
        if (skyHeight > 0) {
            for (int row = 0; row < skyHeight; ++row) {
                int argb = this.skyGradient[gradientIndex++];
                int pos = off;
                off += stride;

                for (int col = 0; col < screenW; ++col) {
                    buf[pos++] = argb;
                }
            }
        }

        if (this.backgroundImage != null) {
            short tileW = this.backgroundImage.x;
            short tileH = this.backgroundImage.y;
            int top = skyStart + skyHeight;
            // period is the smallest multiple of the image width that is at least 360, so a full
            // turn scrolls a whole number of images: width 100 gives period 400, and heading 90 a
            // scroll of -100.
            int period = (tileW + 360 - 1) / tileW * tileW;
            int scroll = -this.player.heading * period / 360;

            // Horizontally scrolling background tied to the player's heading.
            for (int x = scroll % tileW & ~1; x < this.viewWidth; x += tileW) {
                PixelCanvas.drawSpriteTinted(x, top + this.bobOffset, tileW, tileH, this.backgroundImage, 0, 0, 0, 0, 0);
            }
        }

        // The ground band fills bottomMargin rows ending 16 rows above the bottom edge.
        int groundTop = this.viewHeight - 16 - this.camera.bottomMargin;
        int groundRows = this.viewWidth;
        short groundHeight = this.camera.bottomMargin;
        // Key-coloured ground, replaced by the floor texture below.
        PixelCanvas.fillRect(0, groundTop + this.bobOffset, groundRows, groundHeight, 0, 16711935, 0);
        int camCos = TrigTable.cos(this.player.heading);
        int camSin = TrigTable.sin(this.player.heading);
        int camX = this.player.posX;
        int camY = this.player.posY;
        // While player.alive is set, which updateTick does when a shot starts, the camera is
        // pushed along the heading by the recoil value of the current firing frame, clamped to the
        // last frame.
        if (this.player.alive) {
            PlayerState weapon = this.weaponDefs[this.player.ready];
            int frame;
            if ((frame = this.player.delay) >= weapon.fireFrames) {
                frame = weapon.fireFrames - 1;
            }

            byte recoil = weapon.fireOffsets[frame][2];
            camX = this.player.posX + (camCos * recoil >> 16);
            camY = this.player.posY + (camSin * recoil >> 16);
        }

        int cutoff = 0;
        Actor last = null;
        // cellZ is the camera's height above the ground line in 8.8 fixed point; limitZ is the far
        // depth taken from the depth row near the bottom of the ground band.
        int cellZ = this.camera.horizonDistance - this.camera.horizonOffset << 8;
        int limitZ = this.camera.depthRow[this.camera.bottomMargin - 3] >> 8;
        Actor[] objs = map.actors;
        short zShift = this.camera.scaleShift;
        Actor tailArr = null;
        Actor headArr = null;
        int screenScale = this.camera.scale;
        short horizon = this.camera.horizonDistance;
        short sea = this.camera.horizonOffset;
        int halfVW = this.viewWidth / 2;
        // Projection visits the level actors and then all temporary slots, so a hit effect is
        // reached after its unit has been placed.
        int total = map.actorCount + 100;

        // Project walls, units and shots and keep them in a list sorted by depth.
        for (int i = 0; i < total; ++i) {
            Actor o;
            (o = objs[i]).prev = null;
            o.next = null;
            short type;
            int depthKey;
            if ((type = o.width) != 4 && type != 5) {
                if (type == 6) {
                    // Hit effects are drawn right in front of their unit.
                    if (o.parent != headArr && o.parent.prev == null && o.parent.next == null) {
                        continue;
                    }

                    // The effect copies its unit's screen position and scale, then is linked just
                    // before it on the near side of the list, so it is drawn right after the unit.
                    // It is skipped when its unit was culled.
                    o.ticks = o.parent.ticks;
                    o.phase = o.parent.phase;
                    o.endTime = o.parent.endTime;
                    if (o.parent == headArr) {
                        headArr = o;
                    } else if (o.parent.prev != null) {
                        o.parent.prev.next = o;
                    }

                    o.prev = o.parent.prev;
                    o.parent.prev = o;
                    o.next = o.parent;
                    continue;
                }

                // Apart from units, shots and hit effects, only walls go on, and only while
                // projectilesEnabled is set.
                if (type != 1 || !this.projectilesEnabled) {
                    continue;
                }

                // Endpoints relative to the camera, scaled by zShift; depth is the distance along
                // the view direction and side the offset across it.
                int rx1 = o.left - camX << zShift;
                int ry1 = o.top - camY << zShift;
                int depth1 = camCos * rx1 + camSin * ry1 >> 16;
                int rx2 = o.right - camX << zShift;
                int ry2 = o.bottom - camY << zShift;
                int depth2 = camCos * rx2 + camSin * ry2 >> 16;
                // Walls entirely behind the camera or with an end beyond limitZ are skipped.
                if (depth1 <= 0 && depth2 <= 0 || depth1 > limitZ || depth2 > limitZ) {
                    continue;
                }

                int side1 = camCos * ry1 - camSin * rx1 >> 16;
                int side2 = camCos * ry2 - camSin * rx2 >> 16;
                int cross;
                // A non-positive cross product means the wall faces away, so walls are one-sided.
                if ((cross = depth2 * side1 - depth1 * side2) <= 0) {
                    continue;
                }

                // An end behind the camera is pushed past the screen edge so the clip below cuts
                // it; screenA must end up to the right of screenB for a visible wall.
                int screenA = depth1 <= 0 ? halfVW + 1 : screenScale * side1 / depth1;
                int screenB = depth2 <= 0 ? -halfVW - 1 : screenScale * side2 / depth2;
                if (screenA <= screenB || screenA <= -halfVW || screenB >= halfVW - 1) {
                    continue;
                }

                o.stepCount = 0;
                o.endX = 0;
                // Clip the wall against the screen edges.
                if (screenB < -halfVW || screenA >= halfVW) {
                    // Each clipped end gets the depth where the wall meets that screen edge;
                    // stepCount and endX record, in world units, how much texture length the clip
                    // removed at each end.
                    if (screenA >= halfVW) {
                        int denom = (halfVW - 1) * (depth2 - depth1) - (side2 - side1) * screenScale;
                        cutoff = cross * screenScale / denom;
                        o.stepCount = TrigTable.distance(cutoff - depth1, cross * (halfVW - 1) / denom - side1) >> zShift;
                    }

                    if (screenB < -halfVW) {
                        int denom = -halfVW * (depth2 - depth1) - (side2 - side1) * screenScale;
                        int clipped = cross * screenScale / denom;
                        o.endX = TrigTable.distance(clipped - depth2, cross * -halfVW / denom - side2) >> zShift;
                        depth2 = clipped;
                        screenB = -halfVW;
                    }

                    if (screenA >= halfVW) {
                        depth1 = cutoff;
                        screenA = halfVW - 1;
                    }
                }

                if (depth1 <= 0 || depth2 <= 0) {
                    continue;
                }

                int wallHeight;
                // Column height is in 8.8 fixed point: screenScale * kind * 256 / depth.
                int scale1 = ((wallHeight = screenScale * o.kind) << 8) / depth1;
                int scale2 = (wallHeight << 8) / depth2;
                if (scale1 == 0 || scale2 == 0) {
                    continue;
                }

                // top1 and top2 are the screen rows of the wall top at each end, in 8.8 fixed
                // point.
                int top1 = cellZ - screenScale * (horizon << 8) / depth1;
                int top2 = cellZ - screenScale * (horizon << 8) / depth2;
                // span is negative, minus the column count, because the wall is drawn from screenA
                // leftwards to screenB.
                int span = screenB - screenA - 1;
                o.endTime = scale1;
                o.ticks = screenA + halfVW;
                o.phase = top1;
                o.delay = span;
                // Per-column steps in 8.8: lifetime for the top row and points for the height.
                // Beyond ±6553600 the difference is divided first, so that scaleDiff << 8 cannot
                // leave the int range.
                o.lifetime = (top2 - top1 << 8) / span;
                int scaleDiff;
                if ((scaleDiff = scale2 - scale1) <= 6553600 && scaleDiff >= -6553600) {
                    o.points = -(scaleDiff << 8) / span;
                } else {
                    o.points = -(scaleDiff / span << 8);
                }

                // endX becomes the 16.16 texture step per column across the length left after
                // clipping, hp minus both trimmed ends.
                o.endX = (o.hp - o.stepCount - o.endX << 16) / -span;
                // Walls sort by the depth of their midpoint.
                depthKey = (depth1 + depth2) / 2;
                o.startTime = depthKey;
            } else {
                // Units removed from play are not projected.
                if (o.startY == 32768) {
                    continue;
                }

                // Units and shots use their live position in layer and group.
                int rx = o.layer - camX << zShift;
                int ry = o.group - camY << zShift;
                int depth;
                int side;
                // Skipped when behind the camera or more than 16 units beyond either side of the
                // view.
                if ((depth = camCos * rx + camSin * ry >> 16) <= 0
                        || (((side = camCos * ry - camSin * rx >> 16) > 0 ? side : -side) - (16 << zShift)) * screenScale > halfVW * depth) {
                    continue;
                }

                int dist = TrigTable.distance(rx, ry);
                short spriteHeight;
                int scale;
                // A unit's scale grows with its rowCount and shrinks with distance; endX is its
                // half width on screen plus one.
                if (o.width == 4) {
                    spriteHeight = o.kind;
                    scale = (screenScale * o.state << 8) / dist;
                    o.endX = o.stepCount * screenScale / dist / 2 + 1;
                } else {
                    spriteHeight = 0;
                    scale = (screenScale << 8) / dist;
                }

                // Far objects that would be under 16 pixels tall are skipped.
                if (screenScale * spriteHeight / dist < 16 && dist > limitZ) {
                    continue;
                }

                int sx = screenScale * (camCos * ry - camSin * rx >> 16) / depth + halfVW;
                int sy;
                // Shots are raised above the ground point by an amount that shrinks with depth.
                if (o.width == 5) {
                    sy = horizon - screenScale * horizon / depth - sea
                            + (this.camera.horizonOffset + this.camera.bottomMargin / 2) * screenScale / depth;
                } else {
                    sy = horizon - screenScale * horizon / dist - sea;
                }

                o.ticks = sx;
                o.phase = sy;
                o.endTime = scale;
                // Units and shots sort 16 units nearer than their centre, so they come in front of
                // a wall at the same depth.
                depthKey = depth - (16 << zShift);
                o.startTime = depthKey;
            }

            // The list runs from nearest at headArr to farthest at tailArr, ordered by startTime.
            // New farthest and nearest entries are attached directly; anything else is found by
            // walking from the previously inserted node.
            if (tailArr == null) {
                tailArr = o;
                headArr = o;
                o.prev = null;
                o.next = null;
            } else if (depthKey > tailArr.startTime) {
                o.prev = tailArr;
                o.next = null;
                tailArr.next = o;
                tailArr = o;
            } else if (depthKey <= headArr.startTime) {
                o.prev = null;
                headArr.prev = o;
                o.next = headArr;
                headArr = o;
            } else {
                // Walk from the previously inserted node to the insertion point.
                Actor cur;
                // Both walks stop inside the list because depthKey lies between the head's and the
                // tail's keys.
                if (depthKey <= last.startTime) {
                    for (cur = last; depthKey <= cur.prev.startTime; cur = cur.prev) {
                    }
                } else {
                    for (cur = last; depthKey > cur.startTime; cur = cur.next) {
                    }
                }

                o.prev = cur.prev;
                o.next = cur;
                cur.prev.next = o;
                cur.prev = o;
            }

            last = o;
        }

        // Drop hidden wall columns, nearest first.
        if (this.depthSortEnabled) {
            int upper = this.viewWidth;
            // plans marks screen columns already covered by a nearer wall; walls are visited
            // nearest first.
            boolean[] plans = new boolean[upper];

            for (int i = 0; i < upper; ++i) {
                plans[i] = false;
            }

            Actor oRec = headArr;

            while (oRec != null) {
                if (oRec.width == 1) {
                    // A wall spans columns left to right, with delay negative: ticks 200 and delay
                    // -51 give columns 150 to 200.
                    int right = oRec.ticks;
                    int left = right + oRec.delay + 1;

                    int prevX;
                    for (prevX = right; prevX >= left && plans[prevX]; --prevX) {
                    }

                    // Every column is covered, so the wall is unlinked and not drawn this frame.
                    if (prevX < left) {
                        if (oRec.prev != null) {
                            oRec.prev.next = oRec.next;
                        }

                        if (oRec.next != null) {
                            oRec.next.prev = oRec.prev;
                        } else {
                            tailArr = oRec.prev;
                        }

                        oRec = oRec.next;
                        continue;
                    }

                    int nextX;
                    for (nextX = left; nextX <= right && plans[nextX]; ++nextX) {
                    }

                    // If its right end is covered, the start moves to the first uncovered column
                    // and the top, height and texture accumulators advance by the skipped columns.
                    if (prevX != right) {
                        int skip = right - prevX;
                        oRec.ticks = prevX;
                        oRec.phase -= oRec.lifetime * skip >> 8;
                        oRec.endTime += oRec.points * skip >> 8;
                        oRec.stepCount += oRec.endX * skip >> 16;
                    }

                    // delay is narrowed to the visible range and those columns are marked covered;
                    // covered columns inside the range are still drawn. Units and shots never mark
                    // columns, so they hide no walls.
                    oRec.delay = nextX - prevX;
                    if (nextX < upper && prevX - nextX + 1 > 0 && prevX < upper) {
                        for (int i = 0; i < prevX - nextX + 1; ++i) {
                            plans[nextX + i] = true;
                        }
                    }
                }

                oRec = oRec.next;
            }
        }

        // Draw from far to near.
        SpriteFrame glow = MapCache.getEntry(96);

        for (Actor oRec = tailArr; oRec != null; oRec = oRec.prev) {
            // Shots draw sprite 96 centred on their projected point.
            if (oRec.width == 5) {
                int sx = oRec.ticks;
                int sy = oRec.phase;
                int scale = oRec.endTime;
                short gw = glow.x;
                short gh = glow.y;
                int dh = gh * scale >> 8;
                int dw = gw * scale >> 8;
                int baseY = this.viewHeight - sy - 16;
                PixelCanvas.drawSpriteScaled(sx - (gw / 2 * scale >> 8), baseY - (gh / 2 * scale >> 8) + this.bobOffset, dw, dh, glow, 0, 0, gw, gh, 1, 0, 0);
            } else if (oRec.width == 6) {
                int sx = oRec.ticks;
                int sy = oRec.phase;
                int scale = oRec.endTime;
                SpriteFrame effect;
                // Hit effects draw at twice their source frame size, choosing frame row (animTick
                // - 1) modulo the effect's frame row count.
                int fw = (effect = MapCache.getEntry(unitTileIds[oRec.height])).x << 1;
                int fh;
                int dh = (fh = effect.y / frameCountsA[oRec.height] << 1) * scale >> 8;
                int dw = fw * scale >> 8;
                int baseY = this.viewHeight - sy - 16;
                int dx = sx - (fw / 2 * scale >> 8);
                int dy = baseY - ((hudOffsets[oRec.height] + fh / 2) * scale >> 8);
                int srcW = fw / 2;
                int srcH = fh / 2;
                PixelCanvas.drawSpriteScaled(dx, dy + this.bobOffset, dw, dh, effect, 0, srcH * ((oRec.animTick - 1) % frameCountsA[oRec.height]), srcW, srcH, 1, 0, 0);
            } else if (oRec.width == 4) {
                int sx = oRec.ticks;
                int sy = oRec.phase;
                int scale = oRec.endTime;
                UnitType unit;
                SpriteFrame sheet;
                short sw = (sheet = MapCache.getEntry((unit = this.unitTypes[oRec.height]).spriteId)).x;
                int frameH;
                int dh = (frameH = sheet.y / unit.columns) * scale >> 8;
                int dw = sw * scale >> 8;
                int baseY = this.viewHeight - sy - 16;
                int dx = sx - (unit.pivotX * scale >> 8);
                int dy = baseY - (unit.pivotY * scale >> 8);
                // The unit is shaded when the floor tile under it has a nonzero shade mode in the
                // top four bits of its camera.frames entry.
                int cellX = oRec.layer / this.camera.tileSize;
                int cellY = oRec.group / this.camera.tileSize;
                byte tile = map.tiles[cellY][cellX];
                short tileInfo;
                int shaded = ((tileInfo = this.camera.frames[tile]) & 61440) >> 12;
                int row;
                int col;

                // Dead units show column 0 of row 10, or of row 9 for type 2 killed by a critical
                // hit, which sets points to 1.
                if (oRec.startY == 16384) {
                    if (oRec.height == 2 && oRec.points == 1) {
                        row = 9;
                    } else {
                        row = 10;
                    }

                    col = 0;
                } else if ((oRec.startY & 4096) == 4096) {
                    row = 8;
                    col = oRec.animTick - 1;
                } else if ((oRec.startY & 8192) == 8192) {
                    row = 9;
                    col = oRec.animTick - 1;
                } else {
                    // Pick one of four view directions.
                    int viewAngle;
                    int dir;
                    // The angle result is divided by 10, as at every call, to compare with the
                    // degree heading in flags; adding 135 and taking modulo 360 splits the circle
                    // into four 90-degree rows centred on the unit's facing, so dir 200 gives row
                    // 2. Moving units, startY nonzero, use rows 4 to 7.
                    if ((dir = (viewAngle = TrigTable.angle(oRec.layer - this.player.posX, oRec.group - this.player.posY) / 10 + 90 - oRec.flags + 45) % 360) < 0) {
                        dir += 360;
                    }

                    row = dir / 90;
                    if (oRec.startY != 0) {
                        row += 4;
                    }

                    // Column 0 of each row is its frame count, and aiTimer cycles through the
                    // frames.
                    byte frameCount = unit.animTable[row][0];
                    col = oRec.aiTimer % frameCount;
                }

                byte frame;
                // Frame entries are 1-based sheet rows; negative entries draw mirrored and 0 draws
                // nothing.
                if ((frame = unit.animTable[row][col + 1]) > 0) {
                    int srcY = (frame - 1) * frameH;
                    if (shaded != 0) {
                        PixelCanvas.drawSpriteScaled(dx, dy + this.bobOffset, dw, dh, sheet, 0, srcY, sw, frameH, 17, 0, 268435456);
                    } else {
                        PixelCanvas.drawSpriteScaled(dx, dy + this.bobOffset, dw, dh, sheet, 0, srcY, sw, frameH, 1, 0, 0);
                    }
                } else if (frame < 0) {
                    // Negative frame numbers are drawn mirrored.
                    int srcY = (-1 - frame) * frameH;
                    if (shaded != 0) {
                        PixelCanvas.drawSpriteScaled(dx, dy + this.bobOffset, dw, dh, sheet, 0, srcY, sw, frameH, 19, 0, 268435456);
                    } else {
                        PixelCanvas.drawSpriteScaled(dx, dy + this.bobOffset, dw, dh, sheet, 0, srcY, sw, frameH, 3, 0, 0);
                    }
                }
            } else if (oRec.width == 1) {
                // Wall: draw one texture column per screen column.
                int wallStride = PixelCanvas.getWidth();
                int[] bufB = PixelCanvas.getPixels();
                int rowStride = PixelCanvas.getWidth();
                int maxHeight = this.viewHeight - 16 - 23;
                int startX = oRec.ticks;
                int top = oRec.phase;
                int scale = oRec.endTime;
                int step = oRec.delay;
                int topStep = oRec.lifetime;
                int scaleStep = oRec.points;
                int texStart = oRec.stepCount;
                int texStep = oRec.endX;
                AnimDef animGroup = this.animDefs[oRec.height];
                int topAcc = 0;
                int scaleAcc = 0;
                int texAcc = 0;
                // The wall's texture frame advances with frameCounter through its animation
                // entries.
                SpriteFrame[] mips = this.spriteBank.frames[animGroup.frames[this.frameCounter % animGroup.frameCount] - 1];

                // Columns are drawn from startX leftwards, step being negative; top, height and
                // texture position advance through accumulators in 8.8 and 16.16.
                for (int j1 = 0; j1 >= step; --j1) {
                    int colScale = scale + (scaleAcc >> 8);
                    int x = startX + j1;
                    int y = top - (topAcc >> 8) >> 8;
                    int tex = texStart + (texAcc >> 16);
                    byte level;
                    // The mip level comes from the depth row of the column's top: above the band
                    // uses level 0, below it level 3.
                    if (y < 0) {
                        level = 0;
                    } else if (y >= this.camera.bottomMargin) {
                        level = 3;
                    } else {
                        level = this.camera.depthLevels[y];
                    }

                    SpriteFrame mip;
                    short mw = (mip = mips[level]).x;
                    short mh = mip.y;
                    int u = tex >> level;
                    // vStep is the 16.16 texel step per screen pixel: a 64-texel texture over a
                    // 128-pixel column, colScale 32768, gives 32767, just under half a texel per
                    // pixel.
                    int vStep = ((mw << 24) - 1) / colScale;
                    int count = colScale >> 8;
                    int vStart = 0;
                    int row = maxHeight - 1;
                    // A column starting above the view skips the texels above row 0 and shortens
                    // its count.
                    if (y < 0) {
                        vStart = 0 - vStep * y;
                        count += y;
                        y = 0;
                    } else {
                        row -= y;
                    }

                    if (y + count > maxHeight) {
                        count = maxHeight - y;
                    }

                    // Drawing starts at the bottom pixel of the column and moves up one row per
                    // texel step.
                    int dpri = rowStride * (row + this.bobOffset + 23) + x;
                    int texRow;
                    // The texture coordinate picks a row of the mip, read along its length as the
                    // column's height; walls with visible set read the rows in reverse, mirroring
                    // the texture.
                    if (oRec.visible) {
                        texRow = mh - u % mh - 1;
                    } else {
                        texRow = u % mh;
                    }

                    int[] pixUV = mip.pixels[texRow];
                    int v = vStart - vStep;

                    for (int k = 0; k < count; ++k) {
                        bufB[dpri] = pixUV[(v += vStep) >> 16];
                        dpri -= wallStride;
                    }

                    topAcc += topStep;
                    scaleAcc += scaleStep;
                    texAcc += texStep;
                }
            }
        }

        // Tracer lines.
        int clipNear = 0;
        int[] bufAA = PixelCanvas.getPixels();
        int lineStride = PixelCanvas.getWidth();
        int lineStep = PixelCanvas.getWidth();
        int lineHalfW = this.viewWidth / 2;
        int lineScale = this.camera.scale;
        short lineShift = this.camera.scaleShift;

        int aaStart;
        for (int i1 = aaStart = map.actorCount; i1 < aaStart + 100; ++i1) {
            Actor oAA;
            if ((oAA = map.actors[i1]).width != 7) {
                continue;
            }

            int rx1 = oAA.left - camX << lineShift;
            int ry1 = oAA.top - camY << lineShift;
            int rx2 = oAA.right - camX << lineShift;
            int ry2 = oAA.bottom - camY << lineShift;
            int depth1 = camCos * rx1 + camSin * ry1 >> 16;
            int depth2 = camCos * rx2 + camSin * ry2 >> 16;
            // Tracers need at least one end in front of the camera.
            if (depth1 > 0 || depth2 > 0) {
                int side1 = camCos * ry1 - camSin * rx1 >> 16;
                int side2 = camCos * ry2 - camSin * rx2 >> 16;
                int cross;
                // Ends are swapped when needed so a tracer is drawn whichever way it points,
                // unlike walls.
                if ((cross = depth2 * side1 - depth1 * side2) < 0) {
                    int swap = depth1;
                    depth1 = depth2;
                    depth2 = swap;
                    swap = side1;
                    side1 = side2;
                    side2 = swap;
                    cross = -cross;
                }

                int screenA = depth1 <= 0 ? lineHalfW + 1 : lineScale * side1 / depth1;
                int screenB = depth2 <= 0 ? -lineHalfW - 1 : lineScale * side2 / depth2;
                if (screenA > -lineHalfW && screenB < lineHalfW - 1) {
                    oAA.stepCount = 0;
                    oAA.endX = 0;
                    if (screenB < -lineHalfW || screenA >= lineHalfW) {
                        if (screenA >= lineHalfW) {
                            clipNear = cross * lineScale / ((lineHalfW - 1) * (depth2 - depth1) - (side2 - side1) * lineScale);
                        }

                        if (screenB < -lineHalfW) {
                            depth2 = cross * lineScale / (-lineHalfW * (depth2 - depth1) - (side2 - side1) * lineScale);
                            screenB = -lineHalfW;
                        }

                        if (screenA >= lineHalfW) {
                            depth1 = clipNear;
                            screenA = lineHalfW - 1;
                        }
                    }

                    if (depth1 > 0 && depth2 > 0) {
                        int color;
                        // Tracers fade and thicken as animTick goes from 1 to 3: thickness is 0, 1
                        // and 2 in turn.
                        if (oAA.animTick == 1) {
                            color = 16777215;
                        } else if (oAA.animTick == 2) {
                            color = 14737632;
                        } else {
                            color = 12632256;
                        }

                        int thickness = (2 * (oAA.animTick - 1) << 1) / 3;
                        // lineY and endY are each end's height above the screen floor in 8.8,
                        // using the same lift as shots; both are interpolated across the columns.
                        int lineY = (((this.camera.horizonDistance - this.camera.horizonOffset) * (depth2 - lineScale) << 8)
                                + (lineScale << 8) * this.camera.bottomMargin / 2) / depth2;
                        int endY = (((this.camera.horizonDistance - this.camera.horizonOffset) * (depth1 - lineScale) << 8)
                                + (lineScale << 8) * this.camera.bottomMargin / 2) / depth1;
                        int lineH = (lineScale * thickness << lineShift + 16) / depth2;
                        int endH = (lineScale * thickness << lineShift + 16) / depth1;
                        // Thickness is capped at 6 pixels, 6 << 16.
                        if (lineH > 393216) {
                            lineH = 393216;
                        }

                        if (endH > 393216) {
                            endH = 393216;
                        }

                        int cols = screenA - screenB + 1;
                        int hStep = (endH - lineH) / cols;
                        int yStep = (endY - lineY) / cols;

                        for (int ii = 0; ii < cols; ++ii) {
                            int h = lineH >> 16;
                            int y = lineY >> 8;
                            // Every column draws at least one pixel, cut off at the bottom of the
                            // clip window.
                            if (h == 0) {
                                h = 1;
                            }

                            int x = lineHalfW + screenB + ii;
                            int top;
                            if ((top = this.viewHeight - 16 - y - h / 2) + this.bobOffset + h > PixelCanvas.clipBottom) {
                                h = PixelCanvas.clipBottom - top - this.bobOffset;
                            }

                            if (h > 0) {
                                int pos = (top + this.bobOffset) * lineStride + x;

                                for (int k = 0; k < h; ++k) {
                                    bufAA[pos] = color;
                                    pos += lineStep;
                                }
                            }

                            lineH += hStep;
                            lineY += yStep;
                        }
                    }
                }
            }
        }

        // Floor: replace key-coloured pixels below the horizon with the floor texture.
        if (this.showMinimap) {
            GameMap floorMap = this.map;
            int[] bufMM = PixelCanvas.getPixels();
            int wMM = PixelCanvas.getWidth();
            // Rows are filled from the bottom of the ground band up; depthRow gives each row's
            // distance ahead and shiftRow its sideways step per column, both in fixed point with
            // fracBits fraction bits.
            int rowPos = (this.bobOffset + this.viewHeight - 16 - 1) * wMM;
            short rows = this.camera.bottomMargin;
            byte[] layers = this.camera.depthLevels;
            int[] detZIn = this.camera.depthRow;
            int[] offOut = this.camera.shiftRow;
            int sin8 = TrigTable.sin(this.player.heading) >> 8;
            int cos8 = TrigTable.cos(this.player.heading) >> 8;
            int fracBits = this.camera.scaleShift + 8;
            short zoom = this.camera.zoomShift;
            int cellBits = fracBits + zoom;
            int limitX = floorMap.pixelWidth << cellBits;
            int limitY = floorMap.pixelHeight << cellBits;
            int originX = this.player.posX << fracBits;
            int originY = this.player.posY << fracBits;
            int dZM = this.viewWidth;
            byte outside = (byte) floorMap.outsideLevel;
            // mask keeps the position within one tile; it assumes tileSize is a power of two.
            int mask = this.camera.tileSize - 1 << fracBits;
            byte[][] colMap = floorMap.tiles;

            for (int row = 0; row < rows; ++row) {
                byte level = layers[row];
                int dist = detZIn[row];
                int spread = offOut[row];
                int centerX = originX + (dist * cos8 >> 8);
                int centerY = originY + (dist * sin8 >> 8);
                int stepX = spread * sin8 >> 8;
                int stepY = spread * cos8 >> 8;
                int u = centerX + stepX * dZM / 2;
                int v = centerY - stepY * dZM / 2;
                int pos = rowPos;
                rowPos -= wMM;
                // Tile index << tileShift selects that tile's rows in the level's strip, assuming
                // blocks 2^(zoomShift - level) rows tall; the in-tile offset adds the row and
                // column.
                int tileShift = zoom - level;
                int texShift = level + fracBits;
                int[][] tex = this.camera.mipChain[level].pixels;

                for (int col = 0; col < dZM; ++col) {
                    // Only key-coloured pixels are replaced, so walls, units and tracers drawn
                    // over the ground band stay.
                    if (bufMM[pos] == 16711935) {
                        if (u >= 0 && u < limitX && v >= 0 && v < limitY) {
                            // Inside the tile grid the tile comes from tiles, outside it is
                            // outsideLevel.
                            bufMM[pos] = tex[(colMap[v >> cellBits][u >> cellBits] << tileShift) + ((v & mask) >> texShift)][(u & mask) >> texShift];
                        } else {
                            bufMM[pos] = tex[(outside << tileShift) + ((v & mask) >> texShift)][(u & mask) >> texShift];
                        }
                    }

                    ++pos;
                    u -= stepX;
                    v += stepY;
                }
            }
        }

        // The clip is restored so the HUD can draw in the top and bottom bars.
        PixelCanvas.clipBottom = clipBottomLocal;
        PixelCanvas.clipTop = savedClipTop;
        this.renderHud();
        // The shake is cleared after the HUD, so the red flash is drawn unshaken.
        this.bobOffset = 0;

        // Bit 4096 is set by a hit in updateTick and cleared on the next tick, so the flash lasts
        // one tick; it stays on while health is 0.
        if ((this.player.inputFlags & 4096) == 4096 || this.player.health <= 0) {
            // Red flash when hit or dead.
            PixelCanvas.fillRect(0, this.bobOffset, this.viewWidth, this.viewHeight, 16, 16711680, 0);
        }
    }

    /**
     * Draws the HUD over the scene: aiming frame, scope, top bar with weapon slots and reload
     * icon, radar, timer and mission counter, kill icon, weapon in hand, bottom bar and health and
     * armour bars. Every element shifts with bobOffset.
     */
    private void renderHud() {
        GameMap map = this.map;
        int idxF = PixelCanvas.getWidth();
        int[] buf = PixelCanvas.getPixels();
        // Shade value for the weapon in hand: 32 draws it plainly, 8 or 16 from the floor shade
        // mode below select the shaded draw.
        int experiments = 32;
        int aP = 10052352;
        byte k = this.player.ready;
        PlayerState stat = this.weaponDefs[k];
        // Aiming frame.
        if (this.player.health > 0 && !this.player.moving && stat.zoom == 0) {
            int idx;
            // The frame colour shows the lock state: stepCount 1 is a locked target, 2 a
            // critical-hit aim, anything else none.
            if (this.player.stepCount == 1) {
                idx = 16776960;
            } else if (this.player.stepCount == 2) {
                idx = 16711680;
            } else {
                idx = 65280;
            }

            // The frame is as wide as the weapon's aim cone projected at the current scale,
            // doubled; it is 60 rows tall with 10-pixel corner marks.
            int a = this.camera.scale * TrigTable.fraction(stat.aimCone) >> 16 << 1;
            int t = (this.viewWidth - a) / 2;
            int z = this.viewHeight - 16 - this.camera.bottomMargin - 30 + this.bobOffset;
            PixelCanvas.fillRect(t, z, 10, 1, 0, idx, 0);
            PixelCanvas.fillRect(t, z, 1, 10, 0, idx, 0);
            PixelCanvas.fillRect(t, z + 60 - 10 - 1, 1, 10, 0, idx, 0);
            PixelCanvas.fillRect(t, z + 60 - 1, 10, 1, 0, idx, 0);
            PixelCanvas.fillRect(t + a - 10 - 1, z, 10, 1, 0, idx, 0);
            PixelCanvas.fillRect(t + a - 1, z, 1, 10, 0, idx, 0);
            PixelCanvas.fillRect(t + a - 1, z + 60 - 10 - 1, 1, 10, 0, idx, 0);
            PixelCanvas.fillRect(t + a - 10 - 1, z + 60 - 1, 10, 1, 0, idx, 0);
            int cx = t + a / 2;
            z += 30;
            // With a target, the centre cross moves by the target's screen offset stored in
            // player.speed.
            if (this.player.stepCount == 1 || this.player.stepCount == 2) {
                cx += this.player.speed;
            }

            PixelCanvas.fillRect(cx - 5, z, 10, 1, 0, idx, 0);
            PixelCanvas.fillRect(cx, z - 5, 1, 10, 0, idx, 0);
        }

        // Scope overlay while zoomed.
        if (this.player.health > 0 && this.player.animFrame != 0) {
            SpriteFrame bg;

            if ((bg = MapCache.getEntry(91)) != null) {
                short w = bg.x;
                short h = bg.y;
                // The scope sprite is drawn twice side by side, the second copy mirrored, and
                // black fills the rest of the view between the bars.
                int left = (this.viewWidth - (w << 1)) / 2;
                int top = this.viewHeight - 16 - this.camera.bottomMargin - h / 2;
                PixelCanvas.drawSpriteTinted(left, top + this.bobOffset, bg.x, bg.y, bg, 0, 0, 1, 0, 0);
                PixelCanvas.drawSpriteTinted(left + w, top + this.bobOffset, bg.x, bg.y, bg, 0, 0, 3, 0, 0);
                PixelCanvas.fillRect(0, 23 + this.bobOffset, this.viewWidth, top - 23, 0, 0, 0);
                PixelCanvas.fillRect(0, top + h + this.bobOffset, this.viewWidth, this.viewHeight - 16 - top - h, 0, 0, 0);
                PixelCanvas.fillRect(0, top + this.bobOffset, left, h, 0, 0, 0);
                PixelCanvas.fillRect(left + (w << 1), top + this.bobOffset, this.viewWidth - left - (w << 1), h, 0, 0, 0);
            }

            if ((bg = MapCache.getEntry(92)) != null) {
                short w = bg.x;
                short h = bg.y;
                PixelCanvas.drawSpriteTinted((this.viewWidth - w) / 2, this.viewHeight - 16 - this.camera.bottomMargin - h / 2 + this.bobOffset, w, h, bg, 0, 0, 1, 0, 0);
            }

            if ((bg = MapCache.getEntry(93)) != null) {
                short w = bg.x;
                short h = bg.y;
                PixelCanvas.drawSpriteTinted(this.viewWidth - w - 10, this.viewHeight - 16 - this.camera.bottomMargin - h / 2 + this.bobOffset, w, h, bg, 0, 0, 1, 0, 0);
            }

            if ((bg = MapCache.getEntry(94)) != null) {
                short w = bg.x;
                short h = bg.y;
                int dx = this.viewWidth - w - 5;
                int z = this.viewHeight - 16 - this.camera.bottomMargin - h / 2;
                // At the second zoom step sprite 94 sits 15 rows higher.
                if (this.player.animFrame == 2) {
                    z -= 15;
                }

                PixelCanvas.drawSpriteTinted(dx, z + this.bobOffset, w, h, bg, 0, 0, 1, 0, 0);
            }
        }

        SpriteFrame ammo;

        if ((ammo = MapCache.getEntry(85)) != null) {
            short w = ammo.x;
            short h = ammo.y;
            PixelCanvas.drawSpriteTinted(0, 0 + this.bobOffset, w, h, ammo, 0, 0, 1, 0, 0);
            // The top bar is extended to the view width with a flat fill.
            if (w < this.viewWidth) {
                PixelCanvas.fillRect(w + 0, 0 + this.bobOffset, this.viewWidth - w, 23, 0, 31232, 0);
            }
        }

        SpriteFrame tex;

        // Hit direction indicator: it blinks while phase counts down and uses the quadrant row
        // stored in player.layer.
        if ((this.player.phase & 1) == 1 && (tex = MapCache.getEntry(95)) != null) {
            short w = tex.x;
            int h = tex.y / 4;
            PixelCanvas.drawSpriteTinted(1, 1 + this.bobOffset, w, h, tex, 0, this.player.layer * h, 1, 0, 0);
        }

        // Weapon slots.
        if ((ammo = MapCache.getEntry(86)) != null) {
            short w = ammo.x;
            int h = ammo.y / 2;

            // The selected slot uses the lower half of sprite 86, other owned weapons the upper
            // half; unowned slots stay blank.
            for (int i = 0; i < 10; ++i) {
                byte destX = hudSlots[i][0];
                byte destY = hudSlots[i][1];
                if (i == this.player.ready) {
                    PixelCanvas.drawSpriteTinted(destX, destY + this.bobOffset, w, h, ammo, 0, h, 1, 0, 0);
                } else if (this.player.weapons[i] == 1) {
                    PixelCanvas.drawSpriteTinted(destX, destY + this.bobOffset, w, h, ammo, 0, 0, 1, 0, 0);
                }
            }
        }

        if ((ammo = MapCache.getEntry(87)) != null) {
            int digitW = ammo.x / 10;
            short h = ammo.y;
            // The selected weapon's index is drawn as one digit cell of sprite 87.
            PixelCanvas.drawSpriteTinted(102, 3 + this.bobOffset, digitW, h, ammo, digitW * this.player.ready, 0, 1, 0, 0);
        }

        SpriteFrame icon;
        short iconW = (icon = MapCache.getEntry(stat.iconSprite)).x;
        short iconH = icon.y;
        int iconX = 43 + (57 - iconW) / 2;
        int iconY = 2 + (19 - iconH) / 2;
        if (this.player.alive) {
            // While a shot is in progress the icon is split at the reload point: with width 40,
            // delay 3 and shotInterval 8 the first 15 columns are plain and the rest shaded.
            int s = iconW * this.player.delay / stat.shotInterval;
            PixelCanvas.drawSpriteTinted(iconX, iconY + this.bobOffset, s, iconH, icon, 0, 0, 1, 0, 0);
            PixelCanvas.drawSpriteTinted(iconX + s, iconY + this.bobOffset, iconW - s, iconH, icon, s, 0, 17, 0, 1048576);
        } else {
            PixelCanvas.drawSpriteTinted(iconX, iconY + this.bobOffset, iconW, iconH, icon, 0, 0, 1, 0, 0);
        }

        // Radar dots for nearby enemies.
        int kcos = TrigTable.cos(this.player.heading);
        int tsin = TrigTable.sin(this.player.heading);
        int uz = kcos >> 8;
        int vz = tsin >> 8;
        int npcCount = this.map.actorCount;
        // Hostile units still alive within 300 units map to an 18-pixel radius around (20, 21),
        // with ahead pointing up the radar.
        for (int i = 0; i < npcCount; ++i) {
            Actor uh;
            UnitType uif;
            if ((uh = this.map.actors[i]).width == 4 && uh.startY != 16384 && uh.startY != 32768 && uh.rotation > 0
                    && (uif = this.unitTypes[uh.height]).hostile) {
                int fz = uh.layer - this.player.posX;
                int fx = uh.group - this.player.posY;
                if (fz < 300 && fz > -300 && fx < 300 && fx > -300 && TrigTable.distance(fz, fx) < 300) {
                    int side = fx * uz - fz * vz >> 8;
                    int ahead = uz * fz + vz * fx >> 8;
                    int dX = 20 + side * 18 / 300;
                    int fy = 21 - ahead * 18 / 300;
                    int dotColor;
                    // The locked target gets its own colour unless the weapon zooms.
                    if (stat.zoom == 0 && uh == this.player.sprite) {
                        dotColor = 16711680;
                    } else {
                        dotColor = 255;
                    }

                    // Each dot is a five-pixel plus sign written straight into the pixel buffer.
                    buf[(this.bobOffset + fy - 1) * idxF + dX] = dotColor;
                    buf[(this.bobOffset + fy) * idxF + dX - 1] = dotColor;
                    buf[(this.bobOffset + fy) * idxF + dX] = dotColor;
                    buf[(this.bobOffset + fy) * idxF + dX + 1] = dotColor;
                    buf[(this.bobOffset + fy + 1) * idxF + dX] = dotColor;
                }
            }
        }

        // Timer and mission counter.
        SpriteFrame number = MapCache.getEntry(102);
        int cW = 42;
        int y2 = 24 + this.bobOffset;

        if (number != null) {
            int remaining;
            // A zero time limit counts elapsed time up; otherwise the remaining time counts down
            // to 0.
            if (map.timeLimit == 0) {
                remaining = map.elapsedTicks;
            } else if (map.timeLimit < map.elapsedTicks) {
                remaining = 0;
            } else {
                remaining = map.timeLimit - map.elapsedTicks;
            }

            int seconds;
            // Six ticks make a displayed second: 1830 ticks give 305 seconds, shown as 05:05, with
            // digit cell 11 as the separator.
            int minutes = (seconds = remaining / 6) / 60;
            int secs = seconds % 60;
            int iW = number.x / 12;
            short iH = number.y;
            PixelCanvas.drawSpriteTinted(42, y2, iW, iH, number, minutes / 10 * iW, 0, 1, 0, 0);
            int x = iW + 42;
            PixelCanvas.drawSpriteTinted(x, y2, iW, iH, number, minutes % 10 * iW, 0, 1, 0, 0);
            x += iW;
            PixelCanvas.drawSpriteTinted(x, y2, iW, iH, number, iW * 11, 0, 1, 0, 0);
            x += iW;
            PixelCanvas.drawSpriteTinted(x, y2, iW, iH, number, secs / 10 * iW, 0, 1, 0, 0);
            x += iW;
            PixelCanvas.drawSpriteTinted(x, y2, iW, iH, number, secs % 10 * iW, 0, 1, 0, 0);
            cW = x + iW;
            SpriteFrame missionIcon;
            // Mission type 4 has no counter; otherwise the icon row is the mission type, and done
            // and goal are drawn either side of digit cell 10.
            if ((missionIcon = MapCache.getEntry(103)) != null && map.missionType != 4) {
                short w = missionIcon.x;
                int h = missionIcon.y / 4;
                PixelCanvas.drawSpriteTinted(cW, y2 - 1, w, h, missionIcon, 0, h * map.missionType, 1, 0, 0);
                int countX = cW + w;
                int done;
                int goal;
                if (map.missionType == 0) {
                    done = map.allyDone;
                    goal = map.allyTotal;
                } else {
                    done = map.enemyDone;
                    goal = map.enemyTotal;
                }

                PixelCanvas.drawNumber(done, countX, y2, number, 0, 0, iW, iH, 0);
                int slashX;
                // Number widths assume at most three digits.
                if (done >= 100) {
                    slashX = countX + iW * 3;
                } else if (done >= 10) {
                    slashX = countX + (iW << 1);
                } else {
                    slashX = countX + iW;
                }

                PixelCanvas.drawSpriteTinted(slashX, y2, iW, iH, number, iW * 10, 0, 1, 0, 0);
                int goalX = slashX + iW;
                PixelCanvas.drawNumber(goal, goalX, y2, number, 0, 0, iW, iH, 0);
                if (goal >= 100) {
                    cW = goalX + iW * 3;
                } else if (goal >= 10) {
                    cW = goalX + (iW << 1);
                } else {
                    cW = goalX + iW;
                }
            }
        }

        SpriteFrame killIcon;
        // The kill icon shows while player.dir counts down from 20 after a critical kill, and
        // moves ten rows down when the counter leaves no room beside it.
        if (this.player.dir > 0 && (killIcon = MapCache.getEntry(90)) != null) {
            short w = killIcon.x;
            short h = killIcon.y;
            int z;
            if (0 + this.viewWidth - cW - w - 4 < 0) {
                z = 37;
            } else {
                z = 27;
            }

            PixelCanvas.drawSpriteTinted(this.viewWidth - w - 4, z + this.bobOffset, w, h, killIcon, 0, 0, 1, 0, 0);
        }

        // Weapon in hand.
        SpriteFrame gun;
        // The weapon in hand is hidden while scoped; on shaded floor it is drawn shaded with value
        // 8 or 16.
        if (this.player.health > 0 && this.showTargetMark && this.player.animFrame == 0 && (gun = MapCache.getEntry(stat.handSprite)) != null) {
            int cellX = this.player.posX / this.camera.tileSize;
            int cellY = this.player.posY / this.camera.tileSize;
            byte tile = map.tiles[cellY][cellX];
            short tileInfo;
            int shade;
            if ((shade = ((tileInfo = this.camera.frames[tile]) & 61440) >> 12) == 1) {
                experiments = 8;
            } else if (shade == 2) {
                experiments = 16;
            }

            short w = gun.x;
            short h = gun.y;
            // The weapon sits at the right of a 120-pixel centred area and follows the target
            // offset when locked with a non-zoom weapon.
            int gx = this.viewWidth - w - (this.viewWidth - 120) / 2;
            if (this.player.stepCount != 0 && stat.zoom == 0) {
                gx += this.player.speed;
            }

            int gy = this.viewHeight - 16 - h;
            int ix;
            int iy;
            // While firing, the firing offsets for the current frame are used; otherwise, while a
            // movement key is held, the sway offsets cycle with delay.
            if (this.player.alive) {
                int frame;
                if ((frame = this.player.delay) >= stat.fireFrames) {
                    frame = stat.fireFrames - 1;
                }

                ix = gx + stat.fireOffsets[frame][0];
                iy = gy + stat.fireOffsets[frame][1];
            } else {
                int frame;
                if ((this.player.inputFlags & 15) != 0) {
                    frame = this.player.delay % stat.swayFrames;
                } else {
                    frame = 0;
                }

                ix = gx + stat.swayOffsets[frame][0];
                iy = gy + stat.swayOffsets[frame][1];
            }

            // During a weapon switch the weapon is half lowered at delay 0 and 2, in place at 3
            // and at the bottom edge otherwise.
            if (this.player.moving) {
                switch (this.player.delay) {
                    case 0:
                    case 2:
                        iy = (this.viewHeight - 16 + iy) / 2;
                        break;
                    case 3:
                        break;
                    default:
                        iy = this.viewHeight - 16;
                        break;
                }
            }

            // Muzzle flash on the first firing frame.
            if (this.player.alive && this.player.delay == 0 && stat.flashCount > 0) {
                int ca;
                if (this.useRecordedRandom) {
                    ca = this.playerSpriteIndex[this.recordedRandomPos];
                } else {
                    ca = this.nextRandom();
                }

                // flashIds entries index muzzleFlashes.ids.
                int pick = ca % stat.flashCount;
                byte flash = stat.flashIds[pick];
                SpriteFrame numberId;
                short nlv = (numberId = MapCache.getEntry(this.muzzleFlashes.ids[flash])).x;
                short nlh = numberId.y;
                PixelCanvas.drawSpriteTinted(ix + stat.flashX - nlv / 2, iy + stat.flashY - nlh / 2 + this.bobOffset, nlv, nlh, numberId, 0, 0, 1, 0, 0);
            }

            if (experiments == 32) {
                PixelCanvas.drawSpriteTinted(ix, iy + this.bobOffset, w, h, gun, 0, 0, 1, 0, 0);
            } else {
                PixelCanvas.drawSpriteTinted(ix, iy + this.bobOffset, w, h, gun, 0, 0, 17, 0, experiments << 24);
            }
        }

        // Bottom bar, extended to the left with a flat fill.
        if ((number = MapCache.getEntry(84)) != null) {
            short w = number.x;
            short h = number.y;
            int destX = this.viewWidth - w;
            int destY = this.viewHeight - h;
            PixelCanvas.drawSpriteTinted(destX, destY + this.bobOffset, w, h, number, 0, 0, 1, 0, 0);
            if (w < this.viewWidth) {
                PixelCanvas.fillRect(0, destY + this.bobOffset, this.viewWidth - w, h, 0, 31232, 0);
            }
        }

        // Health and armor bars.
        int a;
        if (this.player.health > 0) {
            // Health is stored in hundredths. a is the width of the lost part, 54 - 54 * health /
            // maxHealth: 7500 of 10000 gives 54 - 40 = 14 pixels.
            a = 54 - 54 * this.player.health / this.player.maxHealth;
        } else {
            a = 0;
        }

        PixelCanvas.fillRect(this.viewWidth - 64 - a, this.viewHeight - 12 + this.bobOffset, a, 10, 0, 24244, 0);
        // A zero maxArmour draws no armour fill.
        if (this.player.maxArmour > 0) {
            a = 54 - 54 * this.player.armour / this.player.maxArmour;
        } else {
            a = 0;
        }

        PixelCanvas.fillRect(this.viewWidth - 4 - a, this.viewHeight - 12 + this.bobOffset, a, 10, 0, aP, 0);
        if ((number = MapCache.getEntry(88)) != null) {
            short w = number.x;
            int h = number.y / 2;
            int y = this.viewHeight - 12;
            PixelCanvas.drawSpriteTinted(this.viewWidth - 118, y + this.bobOffset, w, h, number, 0, 0, 1, 0, 0);
            PixelCanvas.drawSpriteTinted(this.viewWidth - 58, y + this.bobOffset, w, h, number, 0, h, 1, 0, 0);
        }

        if ((number = MapCache.getEntry(89)) != null) {
            int numW = number.x / 10;
            short numH = number.y;
            int nativeY = this.viewHeight - 11;
            int nativeX = this.viewWidth - 106;
            // Health is shown divided by 100, armour as stored.
            PixelCanvas.drawNumber(this.player.health / 100, nativeX, nativeY + this.bobOffset, number, 0, 0, numW, numH, 0);
            nativeX = this.viewWidth - 46;
            PixelCanvas.drawNumber(this.player.armour, nativeX, nativeY + this.bobOffset, number, 0, 0, numW, numH, 0);
        }
    }

    // Game-state update: player movement and firing, enemy AI, shots and target selection.
    final void updateTick() {
        int[] out = new int[2];
        // No actors means no scene is loaded.
        if (this.map.actors == null) {
            return;
        }

        ++this.frameCounter;
        ++this.map.elapsedTicks;
        // After completion the result is set once frameCounter exceeds 16; completion by hostile
        // deaths zeroes it first, giving a short delay.
        if (this.map.finished) {
            if (this.frameCounter > 16) {
                this.gameScene.state = 4;
                this.gameScene.result = 0;
            }
        } else if (this.player.health > 0 && this.map.timeLimit != 0 && this.map.elapsedTicks >= this.map.timeLimit) {
            // On time-out, mission type 4 ends with the completion state 4, any other with state
            // 3, the same state as death.
            if (this.map.missionType == 4) {
                this.gameScene.state = 4;
                this.gameScene.result = 0;
                return;
            }

            this.gameScene.state = 3;
            this.gameScene.result = 0;
            return;
        }

        // During setup only camera.cursor advances.
        if (this.inTransition) {
            AnimState anim = this.camera;
            ++anim.cursor;
            if (anim.rotatedMips[0] == null) {
            }
        }

        MapActor hero = this.player;
        SceneGame scene = hero.game;
        PlayerState newStates = scene.weaponDefs[hero.ready];
        GameMap map = scene.map;
        Actor o = null;
        // delay counts ticks within the current shot, weapon switch or death.
        ++hero.delay;
        // dir, phase and state are countdowns for the kill icon, hit indicator and shake.
        if (hero.dir > 0) {
            --hero.dir;
        }

        if (hero.phase > 0) {
            --hero.phase;
        }

        if (hero.state > 0) {
            --hero.state;
        }

        // Dead: after 16 ticks state 3 is set; nothing else of the player runs.
        if (hero.health == 0) {
            if (hero.delay >= 16) {
                scene.gameScene.state = 3;
                scene.gameScene.result = 0;
            }
        } else {
            if (hero.health < hero.maxHealth) {
                // Regeneration is clamped to maxHealth.
                hero.health += hero.healthRegen;
                if (hero.health > hero.maxHealth) {
                    hero.health = hero.maxHealth;
                }
            }

            // The hit flag lasts one tick.
            if ((hero.inputFlags & 4096) == 4096) {
                hero.inputFlags &= ~0x1000;
            }

            // A shot ends after shotInterval ticks, freeing the player for the next action.
            if (hero.alive && hero.delay >= newStates.shotInterval) {
                hero.delay = 0;
                hero.alive = false;
            }

            // A queued weapon switch starts only when no shot is in progress; it runs 4 ticks and
            // swaps weapons on tick 2.
            if (hero.blinking && !hero.alive) {
                hero.moving = true;
                hero.blinking = false;
                hero.delay = 0;
            } else if (hero.moving) {
                if (hero.delay == 2) {
                    hero.ready = hero.facing;
                }

                if (hero.delay == 4) {
                    hero.delay = 0;
                    hero.moving = false;
                }
            } else if (hero.frozen && !hero.alive) {
                // frozen is the fire request set by handleKey. A zoom weapon's first request only
                // raises the scope; later ones fire and hit the target only on a critical aim.
                // Other weapons fire at once and hit any locked target.
                boolean speedA = false;
                boolean speedB = false;
                if (newStates.zoom != 0) {
                    if (hero.animFrame == 0) {
                        hero.animFrame = 1;
                        hero.frozen = false;
                        scene.camera.scale = scene.camera.baseScale * newStates.zoom;
                        scene.camera.recalc();
                    } else {
                        hero.frozen = false;
                        hero.alive = true;
                        hero.delay = 0;
                        speedA = true;
                        if (hero.stepCount == 2) {
                            speedB = true;
                        }
                    }
                } else {
                    hero.alive = true;
                    hero.delay = 0;
                    // Recorded mode consumes one sequence entry per shot.
                    if (scene.useRecordedRandom) {
                        scene.nextRandom();
                    }

                    speedA = true;
                    if (hero.stepCount != 0) {
                        speedB = true;
                    } else {
                        // A non-zoom shot without a target uses up the request; with a target it
                        // stays set, so the weapon fires again once shotInterval has passed.
                        hero.frozen = false;
                    }
                }

                // Damage the targeted enemy.
                if (speedB) {
                    UnitType target = scene.unitTypes[hero.sprite.height];
                    // Damage scales by difficulty and falls off with distance: damage 40,
                    // damageScale 100, distance 200, falloff 50 and range 400 give (100 - 25) * 40
                    // / 100 = 30, doubled to 60 on a critical aim.
                    int damage = newStates.damage * scene.characterDefs[hero.character].damageScale / 100;
                    int dealt = (100 - (hero.level >> scene.camera.scaleShift) * newStates.falloff / newStates.range) * damage / 100;
                    if (hero.stepCount == 2) {
                        dealt <<= 1;
                    }

                    // rotation holds the target's hit points; targets already at 0 or below take
                    // no damage.
                    if (hero.sprite.rotation > 0) {
                        hero.sprite.rotation -= dealt;
                        // A critical kill sets bit 8192, shows the kill icon for 20 ticks and pays
                        // three times the scaled reward; a normal kill pays once, and a hit that
                        // does not kill sets bit 4096 only.
                        if (hero.stepCount == 2 && hero.sprite.rotation <= 0) {
                            hero.sprite.startY |= 8192;
                            hero.dir = 20;
                            hero.money += target.reward * scene.characterDefs[hero.character].rewardScale / 100 * 3;
                            ++hero.kills;
                            ++hero.headShots;
                        } else if (hero.sprite.rotation <= 0) {
                            hero.sprite.startY |= 4096;
                            hero.money += target.reward * scene.characterDefs[hero.character].rewardScale / 100;
                            ++hero.kills;
                        } else {
                            hero.sprite.startY |= 4096;
                        }

                        // animTick restarts the hit animation.
                        hero.sprite.animTick = 0;
                    }
                }

                if (speedB) {
                    // Type-2 targets show effect 1 only on a critical kill; others show effect 2
                    // on a critical kill and effect 3 otherwise. Bit 8192 is set only by a
                    // critical kill above.
                    int effect = -1;
                    if (hero.sprite.height == 2) {
                        if ((hero.sprite.startY & 8192) == 8192) {
                            effect = 1;
                        }
                    } else if ((hero.sprite.startY & 8192) == 8192) {
                        effect = 2;
                    } else {
                        effect = 3;
                    }

                    if (effect != -1) {
                        Actor fragX;
                        (fragX = scene.findFreeObjectSlot()).animTick = 0;
                        fragX.width = 6;
                        fragX.height = (short) effect;
                        fragX.parent = hero.sprite;
                    }
                }

                // Tracer line from the weapon.
                if (speedA && newStates.flashCount > 0) {
                    // Every fired shot whose weapon has muzzle flashes leaves a tracer.
                    Actor projectile;
                    (projectile = scene.findFreeObjectSlot()).width = 7;
                    projectile.animTick = 0;
                    int range;
                    int sin;
                    int cos;
                    if (!speedB) {
                        // Without a target the tracer runs along the heading in 16-unit steps
                        // until a wall or unit cell or the weapon's range.
                        short heading = hero.heading;
                        range = newStates.range;
                        sin = TrigTable.sin(heading);
                        cos = TrigTable.cos(heading);
                        int mapWidth = scene.map.pixelWidth * scene.camera.tileSize << 8;
                        int mapHeight = scene.map.pixelHeight * scene.camera.tileSize << 8;
                        int px = hero.posX << 8;
                        int py = hero.posY << 8;
                        int cosStep = cos * 16 >> 8;
                        int sinStep = sin * 16 >> 8;
                        int steps = 0;
                        byte[][] mc = scene.map.collision;

                        while (px > 0 && px < mapWidth && py > 0 && py < mapHeight && steps < range) {
                            int mx = (px >> 8) / 16;
                            byte cell;
                            if (((cell = mc[(py >> 8) / 16][mx]) & 1) == 1 || (cell & 2) == 2 || (cell & 4) == 4) {
                                range = steps;
                                break;
                            }

                            px += cosStep;
                            py += sinStep;
                            steps += 16;
                        }
                    } else {
                        // With a target the tracer ends at the target's distance along the aim
                        // angle.
                        int aim = hero.heading + hero.aimAngle;
                        range = hero.level >> scene.camera.scaleShift;
                        sin = TrigTable.sin(aim);
                        cos = TrigTable.cos(aim);
                    }

                    // The tracer starts 16 units ahead of the player and 8 to the side.
                    projectile.left = (short) (hero.posX - ((sin << 4) / 2 >> 16) + (cos << 4 >> 16));
                    projectile.top = (short) (hero.posY + ((cos << 4) / 2 >> 16) + (sin << 4 >> 16));
                    projectile.right = (short) (hero.posX + (range * cos >> 16));
                    projectile.bottom = (short) (hero.posY + (range * sin >> 16));
                }
            }

            short inp = hero.inputFlags;
            // Movement and turn steps for this tick; the turn step is divided by 2 * zoom at the
            // first scope step and 4 * zoom at the second, and halves while locked. viewY 5 with
            // zoom 2 at the first step gives 5 / 4 = 1.
            int moveSpeed = scene.viewX;
            int animSpeed = scene.viewY;
            if (hero.animFrame == 1) {
                animSpeed /= 2 * newStates.zoom;
            } else if (hero.animFrame == 2) {
                animSpeed /= 2 * newStates.zoom << 1;
            } else if (hero.stepCount != 0) {
                animSpeed >>= 1;
            }

            if (animSpeed == 0) {
                animSpeed = 1;
            }

            int deg = hero.heading;
            int actX = hero.posX;
            int actY = hero.posY;
            int[] newposxy;
            (newposxy = new int[2])[0] = hero.posX;
            newposxy[1] = hero.posY;
            // Forward and back only move while not scoped; bit 1 walks along the heading, bit 2
            // opposite it.
            if (hero.animFrame == 0) {
                if ((inp & 1) == 1) {
                    o = scene.resolveMovement(hero.heading, moveSpeed, actX, actY, newposxy, false);
                } else if ((inp & 2) == 2) {
                    o = scene.resolveMovement(hero.heading + 180, moveSpeed, actX, actY, newposxy, false);
                }

                hero.posX = newposxy[0];
                hero.posY = newposxy[1];
                actX = hero.posX;
                actY = hero.posY;
            }

            // Locked with a non-zoom weapon, strafing circles the target: after the move the
            // heading is recomputed so that heading plus aimAngle points at it. Recorded mode
            // truncates the angle; otherwise it rounds half away from zero.
            if (hero.stepCount != 0 && newStates.zoom == 0) {
                // Strafe around the locked target and keep facing it.
                if ((inp & 4) == 4 || (inp & 8) == 8) {
                    int baseHeading = deg + hero.aimAngle;
                    if ((inp & 4) == 4) {
                        o = scene.resolveMovement(baseHeading + 270, moveSpeed, actX, actY, newposxy, false);
                    } else if ((inp & 8) == 8) {
                        o = scene.resolveMovement(baseHeading + 90, moveSpeed, actX, actY, newposxy, false);
                    }

                    int nx = newposxy[0];
                    int ny = newposxy[1];
                    int angle = TrigTable.angle(hero.sprite.layer - nx, hero.sprite.group - ny);
                    int rounded;
                    if (scene.useRecordedRandom) {
                        rounded = angle / 10;
                    } else if (angle >= 0) {
                        rounded = (angle + 5) / 10;
                    } else {
                        rounded = (angle - 5) / 10;
                    }

                    deg = rounded - hero.aimAngle;
                }
            } else if ((inp & 4) == 4) {
                // Otherwise strafing moves square to the heading; bit 4 steps towards heading +
                // 270, bit 8 towards heading + 90.
                o = scene.resolveMovement(hero.heading + 270, moveSpeed, actX, actY, newposxy, false);
            } else if ((inp & 8) == 8) {
                o = scene.resolveMovement(hero.heading + 90, moveSpeed, actX, actY, newposxy, false);
            }

            // Walking into an enemy removes it.
            if (o != null) {
                byte[][] mc = map.collision;
                // The unit's bit 2 is cleared, it is marked removed with 32768 and counted in
                // enemyDone.
                int mpx = (o.layer - 8) / 16;
                int my = (o.group - 8) / 16;
                mc[my][mpx] &= ~2;
                mc[my + 1][mpx] &= ~2;
                mc[my + 1][mpx + 1] &= ~2;
                mc[my][mpx + 1] &= ~2;
                o.startY = 32768;
                ++map.enemyDone;
                // Outside recorded mode, missions 1 to 3 stop movement input, show message 3003 +
                // missionType and finish once every such unit is counted.
                if (!scene.useRecordedRandom && (map.missionType == 1 || map.missionType == 2 || map.missionType == 3)) {
                    hero.inputFlags &= ~0x3f;
                    scene.gameScene.showMessage(3, 4, 3003 + map.missionType);
                    if (map.enemyDone == map.enemyTotal) {
                        hero.delay = 0;
                        map.finished = true;
                    }
                }
            }

            // Keep the player inside the zone.
            int clamped = 0;
            int oldX = newposxy[0];
            int oldY = newposxy[1];
            int clampX = newposxy[0];
            int clampY = newposxy[1];
            // The zone is shrunk by 16 units on each side, the half size of the player's body.
            if (clampX < map.zoneLeft + 16) {
                clampX = map.zoneLeft + 16;
                clamped = 1;
            }

            if (clampX >= map.zoneLeft + map.zoneWidth - 16) {
                clampX = map.zoneLeft + map.zoneWidth - 16 - 1;
                clamped = 1;
            }

            if (clampY < map.zoneTop + 16) {
                clampY = map.zoneTop + 16;
                clamped = 1;
            }

            if (clampY >= map.zoneTop + map.zoneHeight - 16) {
                clampY = map.zoneTop + map.zoneHeight - 16 - 1;
                clamped = 1;
            }

            // On a clamp the player's bit 8 moves from the unclamped to the clamped cells, message
            // 3003 is shown and movement input is dropped.
            if (clamped != 0) {
                byte[][] mc = map.collision;
                int mpx = (oldX - 8) / 16;
                int my = (oldY - 8) / 16;
                mc[my][mpx] &= ~8;
                mc[my + 1][mpx] &= ~8;
                mc[my + 1][mpx + 1] &= ~8;
                mc[my][mpx + 1] &= ~8;
                oldX = clampX;
                oldY = clampY;
                mpx = (oldX - 8) / 16;
                my = (oldY - 8) / 16;
                mc[my][mpx] |= 8;
                mc[my + 1][mpx] |= 8;
                mc[my + 1][mpx + 1] |= 8;
                mc[my][mpx + 1] |= 8;
                scene.gameScene.showMessage(3, 4, 3003);
                hero.inputFlags &= ~0x3f;
            }

            hero.posX = oldX;
            hero.posY = oldY;
            // Turn keys: bit 16 decreases the heading and bit 32 increases it by the turn step.
            if ((inp & 16) == 16) {
                deg -= animSpeed;
            } else if ((inp & 32) == 32) {
                deg += animSpeed;
            }

            // Headings stay within 0 to 359 as long as the turn step is below 360.
            if (deg < 0) {
                deg += 360;
            }

            if (deg >= 360) {
                deg -= 360;
            }

            hero.heading = (short) deg;
        }

        int objStart;
        // Temporary slots start at actorCount.
        int var20 = objStart = this.map.actorCount;
        int objEnd = objStart + 100;
        Actor[] aints = this.map.actors;

        // Enemy units.
        for (int j = 0; j < objStart; ++j) {
            Actor npc;
            UnitType info;
            // Only hostile, not-removed units act; non-hostile units stand still.
            if ((npc = aints[j]).width == 4 && npc.startY != 32768 && (info = this.unitTypes[npc.height]).hostile) {
                if (npc.startY == 16384) {
                    // Dead: respawn after the configured delay.
                    ++npc.animTick;
                    // A respawn delay of 0 never respawns. A respawn restores spawn position,
                    // heading and hit points, wakes the unit at once and sets bit 4 at the spawn
                    // cells.
                    if (npc.hp != 0 && npc.animTick >= npc.hp) {
                        npc.layer = npc.left;
                        npc.group = npc.top;
                        npc.flags = npc.speed;
                        npc.startY = 0;
                        npc.rotation = info.rotation;
                        npc.active = true;
                        npc.moveTime = 0;
                        npc.headingOffset = 0;
                        npc.startY = 0;
                        npc.aiTimer = 10;
                        int mpx = (npc.left - 8) / 16;
                        int mpy = (npc.top - 8) / 16;
                        this.map.collision[mpy][mpx] |= 4;
                        this.map.collision[mpy + 1][mpx] |= 4;
                        this.map.collision[mpy][mpx + 1] |= 4;
                        this.map.collision[mpy + 1][mpx + 1] |= 4;
                    }
                } else if ((npc.startY & 4096) != 4096 && (npc.startY & 8192) != 8192) {
                    // Units not in a hit animation act unless player.locked is set, which holds
                    // them still; dead ones still respawn and hit animations still run.
                    if (!this.player.locked) {
                        if (!npc.active) {
                            // Wake up when the player enters the trigger area.
                            int dx = this.player.posX - npc.power;
                            int dy = this.player.posY - npc.cooldown;
                            // The trigger area runs from (power, cooldown) for rank units across
                            // and ammo units down, edges included: 100, 200, 64 and 32 cover x 100
                            // to 164 and y 200 to 232.
                            if (dx < 0 || dx > npc.rank || dy < 0 || dy > npc.ammo || this.player.locked) {
                                continue;
                            }

                            npc.active = true;
                            npc.moveTime = 0;
                            npc.headingOffset = 0;
                            npc.startY = 0;
                            npc.aiTimer = 10;
                        }

                        int dad = TrigTable.distance(npc.layer - this.player.posX, npc.group - this.player.posY);
                        // flags becomes the heading from the unit to the player in degrees.
                        npc.flags = (short) TrigTable.angle(this.player.posX - npc.layer, this.player.posY - npc.group);
                        if (this.useRecordedRandom) {
                            npc.flags /= 10;
                        } else if (npc.flags >= 0) {
                            npc.flags = (short) ((npc.flags + 5) / 10);
                        } else {
                            npc.flags = (short) ((npc.flags - 5) / 10);
                        }

                        if (npc.aiTimer >= 10) {
                            // Choose a new move duration and heading offset.
                            int rnd;
                            // A movement cycle: aiTimer runs 0 to 9 and a new cycle is chosen at
                            // 10. moveTime is (attackBase * moveScale / 100 + attackSpread / 2 -
                            // random) * 10 / 100 ticks; attackBase 60, moveScale 100, attackSpread
                            // 20 and a random value of 10 give 6 ticks.
                            int spread = (rnd = this.nextRandom()) % ((info.attackSpread << 1) + 1);
                            npc.moveTime = (info.attackBase * this.characterDefs[this.player.character].moveScale / 100 + info.attackSpread / 2 - spread) * 10 / 100;
                            npc.aiTimer = 0;
                            npc.startY = 1;
                            int rnd2 = this.nextRandom();
                            // Heading offset around the bearing to the player: rangeBase +
                            // rangeSpread / 2 minus a random value up to twice rangeSpread, with a
                            // random sign.
                            int offset = info.rangeBase + info.rangeSpread / 2 - rnd2 % ((info.rangeSpread << 1) + 1);
                            int rnd3;
                            npc.headingOffset = ((rnd3 = this.nextRandom()) & 1) == 1 ? offset : -offset;
                        } else {
                            if (npc.aiTimer < npc.moveTime) {
                                // Farther than minRange the unit walks at its offset bearing;
                                // closer, it sidesteps 90 degrees either way. It marks the grid
                                // with bit 4 and ignores any returned unit.
                                if (dad > info.minRange) {
                                    short actR = npc.layer;
                                    short actC = npc.group;
                                    this.resolveMovement(npc.flags + npc.headingOffset, info.moveSpeed, actR, actC, out, true);
                                    int movedX = out[0];
                                    int movedY = out[1];
                                    npc.layer = (short) movedX;
                                    npc.group = (short) movedY;
                                    npc.startY = 1;
                                } else {
                                    int rnd;
                                    int side = ((rnd = this.nextRandom()) & 1) == 1 ? 90 : -90;
                                    short actR = npc.layer;
                                    short actC = npc.group;
                                    this.resolveMovement(npc.flags + side, info.moveSpeed, actR, actC, out, true);
                                    int movedX = out[0];
                                    int movedY = out[1];
                                    npc.layer = (short) movedX;
                                    npc.group = (short) movedY;
                                    npc.startY = 1;
                                }
                            } else {
                                // After moveTime the unit stands until the cycle ends.
                                npc.startY = 0;
                            }

                            ++npc.aiTimer;
                        }

                        // Within the scaled sight range, a 16-unit line march from the unit
                        // towards the player sees the player on reaching the player's 2x2
                        // footprint; wall and unit cells block it except the unit's own.
                        if (dad <= info.sightRange * this.characterDefs[this.player.character].sightScale / 100) {
                            // Trace a line of sight towards the player.
                            short heading;
                            int sin = TrigTable.sin(heading = npc.flags);
                            int cos = TrigTable.cos(heading);
                            int mapWidth = this.map.pixelWidth * this.camera.tileSize << 8;
                            int mapHeight = this.map.pixelHeight * this.camera.tileSize << 8;
                            int px = npc.layer << 8;
                            int py = npc.group << 8;
                            int cosStep = cos * 16 >> 8;
                            int sinStep = sin * 16 >> 8;
                            int playerCX = (this.player.posX - 8) / 16;
                            int playerCY = (this.player.posY - 8) / 16;
                            int npcCX = (npc.layer - 8) / 16;
                            int npcCY = (npc.group - 8) / 16;
                            int hasSight = 0;

                            while (px > 0 && px < mapWidth && py > 0 && py < mapHeight) {
                                int px2 = (px >> 8) / 16;
                                int py2 = (py >> 8) / 16;
                                px += cosStep;
                                py += sinStep;
                                if ((px2 == playerCX || px2 == playerCX + 1) && (py2 == playerCY || py2 == playerCY + 1)) {
                                    hasSight = 1;
                                    break;
                                }

                                byte cell;
                                if ((px2 != npcCX && px2 != npcCX + 1 || py2 != npcCY && py2 != npcCY + 1)
                                        && (((cell = this.map.collision[py2][px2]) & 1) == 1 || (cell & 2) == 2 || (cell & 4) == 4)) {
                                    break;
                                }
                            }

                            short fireChance;
                            int rnd;
                            // Fire chance is fireRate * fireChanceScale / 100. Above 50 every tick
                            // may fire; otherwise only ticks where frameCounter % 100 is a
                            // multiple of 50 / fireChance, and then a coin flip. A chance of 10
                            // gives every fifth tick, about one shot per ten ticks.
                            if (hasSight != 0 && (fireChance = (short) (info.fireRate * this.characterDefs[this.player.character].fireChanceScale / 100)) != 0
                                    && (fireChance > 50 || this.frameCounter % 100 % (50 / fireChance) == 0) && ((rnd = this.nextRandom()) & 1) != 0) {
                                int rnd2 = this.nextRandom();
                                // The shot heading deviates from the bearing by up to info.spread
                                // degrees.
                                short shotHeading = (short) (heading - info.spread + rnd2 % ((info.spread << 1) + 1));
                                Actor shockwave;
                                (shockwave = this.findFreeObjectSlot()).width = 5;
                                // Shot fields: layer and group move, right and bottom keep the
                                // origin, flags is the heading, power the distance travelled,
                                // cooldown the maximum range, rank the speed per tick and ammo the
                                // base damage.
                                shockwave.animTick = 0;
                                shockwave.layer = npc.layer;
                                shockwave.group = npc.group;
                                shockwave.right = npc.layer;
                                shockwave.bottom = npc.group;
                                shockwave.flags = shotHeading;
                                shockwave.power = 0;
                                shockwave.cooldown = (short) (info.sightRange * this.characterDefs[this.player.character].sightScale / 100);
                                shockwave.rank = info.shotRank;
                                shockwave.ammo = info.shotLife;
                            }
                        }
                    }
                } else {
                    // Hit or dying animation.
                    int finished = 0;
                    // A hit on a unit that has not woken wakes it.
                    if (!npc.active) {
                        npc.active = true;
                        npc.moveTime = 0;
                        npc.headingOffset = 0;
                        npc.aiTimer = 10;
                    }

                    ++npc.animTick;
                    // The animation ends after the row's frame count; the unit dies if its hit
                    // points are gone.
                    if ((npc.startY & 4096) == 4096) {
                        if (npc.animTick >= info.animTable[8][0]) {
                            npc.startY &= ~0x1000;
                            npc.animTick = 0;
                            if (npc.rotation <= 0) {
                                finished = 1;
                            }
                        }
                    } else if ((npc.startY & 8192) == 8192 && npc.animTick >= info.animTable[9][0]) {
                        npc.startY &= ~0x2000;
                        npc.animTick = 0;
                        if (npc.rotation <= 0) {
                            finished = 1;
                            if (npc.height == 2) {
                                npc.points = 1;
                            }
                        }
                    }

                    // Death: state 16384, bit 4 cleared except for type 2, which keep blocking,
                    // and allyDone counted; in mission 0 the last death finishes the mission and
                    // zeroes frameCounter.
                    if (finished != 0) {
                        npc.startY = 16384;
                        int mpx = (npc.layer - 8) / 16;
                        int mpy = (npc.group - 8) / 16;
                        if (npc.height != 2) {
                            this.map.collision[mpy][mpx] &= ~4;
                            this.map.collision[mpy + 1][mpx] &= ~4;
                            this.map.collision[mpy + 1][mpx + 1] &= ~4;
                            this.map.collision[mpy][mpx + 1] &= ~4;
                        }

                        ++this.map.allyDone;
                        if (this.map.missionType == 0 && this.map.allyTotal == this.map.allyDone) {
                            this.frameCounter = 0;
                            this.map.finished = true;
                        }
                    }
                }
            }
        }

        // Enemy shots.
        for (int j = var20; j < objEnd; ++j) {
            Actor sw;
            if ((sw = aints[j]).width == 5) {
                int hitPlayer = 0;
                int hitWall = 0;
                int playerCX = (this.player.posX - 8) / 16;
                int playerCY = (this.player.posY - 8) / 16;
                short actR = sw.layer;
                short actC = sw.group;

                int stepy;
                // The shot moves rank units per tick in steps of 16, the final stretch split so no
                // step is tiny: rank 40 gives steps 16, 12 and 12.
                for (int stp = 0; stp < sw.rank; stp += stepy) {
                    if (stp + 16 < sw.rank - 8) {
                        stepy = 16;
                    } else if (stp + 16 < sw.rank) {
                        stepy = (sw.rank - stp) / 2;
                    } else {
                        stepy = sw.rank - stp;
                    }

                    sw.layer += stepy * TrigTable.cos(sw.flags) >> 16;
                    sw.group += stepy * TrigTable.sin(sw.flags) >> 16;
                    int mx = (sw.layer - 8) / 16;
                    int my = (sw.group - 8) / 16;
                    if (mx >= 0 && mx < this.map.width && my >= 0 && my < this.map.height) {
                        // It hits the player's footprint only while the player lives and the
                        // mission is unfinished; cells with bits 1 or 2 stop it, hostile units do
                        // not.
                        if ((mx == playerCX || mx == playerCX + 1) && (my == playerCY || my == playerCY + 1) && this.player.health > 0 && !this.map.finished) {
                            hitPlayer = 1;
                            break;
                        }

                        byte cell;
                        if (((cell = this.map.collision[my][mx]) & 1) == 1 || (cell & 2) == 2) {
                            hitWall = 1;
                            break;
                        }
                    }
                }

                // power adds up the distance travelled.
                sw.power += sw.rank;
                Actor beam;
                (beam = this.findFreeObjectSlot()).width = 7;
                // Each tick leaves a tracer from the old to the new position.
                beam.animTick = 0;
                beam.left = actR;
                beam.top = actC;
                beam.right = sw.layer;
                beam.bottom = sw.group;
                if (hitPlayer != 0 || hitWall != 0) {
                    if (hitPlayer != 0) {
                        // A hit starts the shake, sets the flash flag and shows the hit indicator
                        // for 4 ticks.
                        this.player.state = 4;
                        this.player.inputFlags |= 0x1000;
                        this.player.phase = 4;
                        // Direction the hit came from, in quarter turns.
                        short relative = (short) (180 + this.player.heading - sw.flags);
                        short rotated = (short) (relative + 45);
                        short wrapped;
                        if ((wrapped = (short) (rotated % 360)) < 0) {
                            wrapped += 360;
                        }

                        // For heading 0 and shot heading 180 the sum is 45, quadrant 0; quadrants
                        // split at 45 degrees either side of each quarter turn.
                        short quadrant = (short) (wrapped / 90);
                        this.player.layer = (byte) quadrant;
                        // Damage falls with distance: ammo 20, cooldown 400 and power 200 give 20
                        // * 300 / 400 = 15. Armour absorbs first; each remaining point costs 100
                        // health.
                        short damage = (short) (sw.ammo * (sw.cooldown - sw.power / 2) / sw.cooldown);
                        if (this.player.armour >= damage) {
                            this.player.armour -= damage;
                        } else {
                            short rem = (short) (damage - this.player.armour);
                            this.player.armour = 0;
                            this.player.health -= rem * 100;
                            this.player.damageTaken += rem;
                            if (this.player.health <= 0) {
                                this.player.health = 0;
                                // delay is reset to start the 16-tick death wait, unless state 3
                                // is already set.
                                if (this.gameScene.state != 3) {
                                    this.player.delay = 0;
                                }
                            }
                        }
                    }

                    // A shot that hit anything is freed; one beyond its range is freed below.
                    sw.width = -1;
                }

                if (sw.power > sw.cooldown) {
                    sw.width = -1;
                }
            }
        }

        // Tracers fade after four ticks.
        for (int j = var20; j < objEnd; ++j) {
            Actor sz;
            if ((sz = aints[j]).width == 7) {
                // animTick 1 to 3 are drawn; at 4 the slot is freed.
                ++sz.animTick;
                if (sz.animTick == 4) {
                    sz.animTick = 0;
                    sz.width = -1;
                }
            }
        }

        // Hit effects last frameCountsB + 1 ticks.
        for (int j = var20; j < objEnd; ++j) {
            Actor sX;
            if ((sX = aints[j]).width == 6) {
                ++sX.animTick;
                if (sX.animTick >= frameCountsB[sX.height] + 1) {
                    sX.animTick = 0;
                    sX.width = -1;
                }
            }
        }

        // Pick the visible enemy closest to the crosshair.
        if (this.player.health > 0) {
            hero = this.player;
            scene = hero.game;
            int aimOffset = 0;
            byte[][] mc = scene.map.collision;
            short zEffS = scene.camera.scaleShift;
            PlayerState held = scene.weaponDefs[hero.ready];
            Actor[] all = scene.map.actors;
            // Candidates must be hostile, alive, in front, within the aim cone in degrees and
            // within range. bestAngle starts at the cone and narrows to each accepted candidate's
            // angle.
            int range = held.range;
            short cone = held.aimCone;
            int count = scene.map.actorCount;
            int screenScale = scene.camera.scale;
            int negative = 0;
            int bestAngle = cone;
            int bestDist = 0;
            Actor starget = null;
            int cos8 = TrigTable.cos(hero.heading) >> 8;
            int sin8 = TrigTable.sin(hero.heading) >> 8;
            int mapWidth = scene.map.pixelWidth * scene.camera.tileSize << 8;
            int mapHeight = scene.map.pixelHeight * scene.camera.tileSize << 8;

            for (int idx = 0; idx < count; ++idx) {
                Actor cand;
                UnitType candType;
                if ((cand = all[idx]).width == 4 && cand.startY != 16384 && cand.startY != 32768 && cand.rotation > 0
                        && (candType = scene.unitTypes[cand.height]).hostile) {
                    int rx = cand.layer - hero.posX << zEffS;
                    int ry;
                    int side = (ry = cand.group - hero.posY << zEffS) * cos8 - rx * sin8 >> 8;
                    int ahead;
                    // The angle of the candidate from the view direction, rounded to degrees and
                    // wrapped to -180..179.
                    if ((ahead = cos8 * rx + sin8 * ry >> 8) > 0) {
                        int angle = TrigTable.angle(ahead, side);
                        int rounded;
                        if (scene.useRecordedRandom) {
                            rounded = (angle + 5) / 10;
                        } else if (angle >= 0) {
                            rounded = (angle + 5) / 10;
                        } else {
                            rounded = (angle - 5) / 10;
                        }

                        if (rounded >= 180) {
                            rounded -= 360;
                        }

                        int dist;
                        if (rounded >= -bestAngle && rounded <= bestAngle && (dist = TrigTable.distance(rx, ry)) >> zEffS < range) {
                            int visible = 0;
                            // Line-of-sight march in 16-unit steps in 8.8 fixed point; dist
                            // includes the zEffS scaling, so the extra shift by zEffS cancels it.
                            int stepX = (16 * (cand.layer - hero.posX) << zEffS + 8) / dist;
                            int stepY = (16 * (cand.group - hero.posY) << zEffS + 8) / dist;
                            int targetCX = (cand.layer - 8) / 16;
                            int targetCY = (cand.group - 8) / 16;
                            int px = hero.posX << 8;
                            int py = hero.posY << 8;

                            for (; px > 0 && px < mapWidth && py > 0 && py < mapHeight; px += stepX, py += stepY) {
                                int cx = (px >> 8) / 16;
                                int cy = (py >> 8) / 16;
                                if ((cx == targetCX || cx == targetCX + 1) && (cy == targetCY || cy == targetCY + 1)) {
                                    visible = 1;
                                    break;
                                }

                                byte cell;
                                if (((cell = mc[cy][cx]) & 1) == 1 || (cell & 2) == 2 || (cell & 4) == 4) {
                                    break;
                                }
                            }

                            // A candidate is taken when strictly inside the current best angle or
                            // nearer than the current best; bestDist starts at 0, so the first
                            // must be strictly inside the cone.
                            if (visible != 0 && (rounded > -bestAngle && rounded < bestAngle || dist < bestDist)) {
                                if (rounded < 0) {
                                    bestAngle = -rounded;
                                    negative = 1;
                                } else {
                                    bestAngle = rounded;
                                    negative = 0;
                                }

                                bestDist = dist;
                                starget = cand;
                                // aimOffset is the candidate's screen offset from centre, used for
                                // the crosshair and the weapon.
                                aimOffset = side * screenScale / ahead;
                            }
                        }
                    }
                }
            }

            if (starget != null) {
                hero.stepCount = 1;
                hero.speed = aimOffset;
                // level keeps the scaled distance; damage and the tracer length shift it back by
                // scaleShift.
                hero.level = bestDist;
                hero.sprite = starget;
                if (negative != 0) {
                    hero.aimAngle = -bestAngle;
                } else {
                    hero.aimAngle = bestAngle;
                }

                // Critical half-size: with zEffS 2, two thirds of 64 gives 42 when scoped and half
                // gives 32 otherwise.
                int hitSize;
                if (hero.animFrame != 0) {
                    hitSize = (16 << zEffS << 1) / 3;
                } else {
                    hitSize = (16 << zEffS) / 2;
                }

                // Close enough to the centre for a critical hit.
                if (bestAngle < TrigTable.angle(bestDist, hitSize) / 10 + 1) {
                    hero.stepCount = 2;
                    return;
                }

                return;
            }

            // No target clears the lock and the fire request.
            hero.stepCount = 0;
            hero.sprite = null;
            hero.frozen = false;
            return;
        }
    }

    // state: 0 = action key, 1 = key pressed, 2 = key released.
    final boolean handleKey(int state, int keyCode) {
        MapActor hero = this.player;
        switch (state) {
            case 0:
                switch (keyCode) {
                    // Fire keys queue a request only when nothing else is in progress.
                    case 6:
                    case 21:
                        if (!hero.alive && !hero.moving && !hero.frozen && !hero.blinking) {
                            hero.frozen = true;
                        }
                        break;
                    // Holds or releases hostile units, only if canFreeze is set.
                    case 8:
                        if (hero.canFreeze) {
                            if (hero.locked) {
                                hero.locked = false;
                                this.gameScene.showMessage(3, 4, 3013);
                            } else {
                                hero.locked = true;
                                this.gameScene.showMessage(3, 4, 3012);
                            }
                        }
                        break;
                    case 11:
                        // Switch to the next owned weapon.
                        if (!hero.moving && !hero.blinking && hero.animFrame == 0) {
                            // The index wraps modulo weaponDefCount; if no other weapon is owned
                            // the loop ends on ready and nothing changes. The switch itself runs
                            // in updateTick.
                            int i = 0;
                            for (int j = 0; j < this.weaponDefCount; j++) {
                                if ((i = hero.ready + j + 1) >= this.weaponDefCount) {
                                    i -= this.weaponDefCount;
                                }
                                if (hero.weapons[i] != 0) {
                                    break;
                                }
                            }
                            if (hero.ready != i) {
                                hero.facing = (byte) i;
                                hero.blinking = true;
                            }
                        }
                        break;
                    case 12:
                        // Switch to the previous owned weapon.
                        if (!hero.moving && !hero.blinking && hero.animFrame == 0) {
                            // Same search, stepping downwards.
                            int i = 0;
                            for (int j = 0; j < this.weaponDefCount; j++) {
                                if ((i = hero.ready - j - 1) < 0) {
                                    i += this.weaponDefCount;
                                }
                                if (hero.weapons[i] != 0) {
                                    break;
                                }
                            }
                            if (hero.ready != i) {
                                hero.facing = (byte) i;
                                hero.blinking = true;
                            }
                        }
                        break;
                    case 16:
                        // Scope step 1 to 2 doubles the zoom; the scope is first raised by a fire
                        // request on a zoom weapon.
                        if (hero.animFrame == 1) {
                            hero.animFrame = 2;
                            this.camera.scale = this.camera.baseScale * this.weaponDefs[hero.ready].zoom << 1;
                            this.camera.recalc();
                        }
                        break;
                    case 17:
                        // Steps back one scope level, from 2 to 1 or from 1 to unzoomed.
                        if (hero.animFrame == 2) {
                            hero.animFrame = 1;
                            this.camera.scale = this.camera.baseScale * this.weaponDefs[hero.ready].zoom;
                            this.camera.recalc();
                            break;
                        }
                        if (hero.animFrame == 1) {
                            hero.animFrame = 0;
                            this.camera.scale = this.camera.baseScale;
                            this.camera.recalc();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Pressed keys set movement bits: 1 forward, 2 back, 4 and 8 strafe, 16 and 32 turn;
            // forward and back are ignored while scoped.
            case 1:
                switch (keyCode) {
                    case 2:
                        hero.inputFlags |= 4;
                        break;
                    case 3:
                    case 16:
                        if (hero.animFrame == 0) {
                            hero.inputFlags |= 1;
                        }
                        break;
                    case 4:
                        hero.inputFlags |= 8;
                        break;
                    case 5:
                    case 14:
                        hero.inputFlags |= 0x10;
                        break;
                    case 7:
                    case 15:
                        hero.inputFlags |= 0x20;
                        break;
                    case 9:
                    case 17:
                        if (hero.animFrame == 0) {
                            hero.inputFlags |= 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Released keys clear the same bits, forward and back only while unscoped.
            case 2:
                switch (keyCode) {
                    case 2:
                        hero.inputFlags &= ~4;
                        break;
                    case 3:
                    case 16:
                        if (hero.animFrame == 0) {
                            hero.inputFlags &= ~1;
                        }
                        break;
                    case 4:
                        hero.inputFlags &= ~8;
                        break;
                    case 5:
                    case 14:
                        hero.inputFlags &= ~0x10;
                        break;
                    case 7:
                    case 15:
                        hero.inputFlags &= ~0x20;
                        break;
                    case 9:
                    case 17:
                        if (hero.animFrame == 0) {
                            hero.inputFlags &= ~2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Every key is reported as handled.
        return true;
    }
}
