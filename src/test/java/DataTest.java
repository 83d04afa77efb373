/*
 * Loads every shipped data file through the game's own loaders in a headless emulator and checks
 * that each exists, is read to its last byte and fits what the code asks of it. Game.start boots
 * the MIDlet once per JVM, so these tests share CMainApp.instance.game and the static MapCache
 * table. The last test checks that MakeData.compress and Decompressor agree.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Every data file, read through the game's own loaders. */
public class DataTest {
   // Sprite ids the code asks for, with the rows (or, negative, columns) it cuts each into.
   static final int[][] SPRITES = {
      {7001, 1}, {7002, 1}, {7003, 1}, {7004, 1}, {7005, 1}, {7006, 1}, {7007, 1}, {7008, 1}, {7009, 1},
      {7010, 1}, {7011, 1}, {7020, 1}, {7021, 1}, {1008, 1}, {1009, 1}, {1010, 1}, {1011, 1}, {1012, 1},
      {1013, 7}, {1014, 2}, {1015, 7}, {1018, 8}, {1019, 1}, {1020, 1}, {1021, 1}, {1022, 1}, {1023, 1},
      {1024, 1}, {1025, 1}, {1026, 1}, {1027, 4}, {1028, 4}, {1029, 1}, {1030, 6}, {1031, -2}, {1032, 2},
      {1033, 1}, {1034, 1}, {1035, 5}, {1036, 5}, {1037, 1}, {1038, 1}, {84, 1}, {85, 1}, {86, 2},
      {87, -10}, {88, 2}, {89, -10}, {90, 1}, {95, 4}, {96, 1}, {98, 1}, {100, 3}, {101, 2}, {102, -12}, {103, 4}};

   /**
    * Reads a resource looked up relative to CMainApp's class; a missing one gives a null stream,
    * and the read then throws and fails the test.
    */
   static byte[] resource(String name) throws Exception {
      InputStream in = CMainApp.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) {
         out.write(buf, 0, n);
      }
      return out.toByteArray();
   }

   /**
    * A positive cells means the height must split into that many equal rows, a negative one that
    * the width splits into -cells columns, so {87, -10} needs a width divisible by 10; row count
    * and last row length must match the size, so a short read fails.
    */
   static void sprite(int id, int cells) {
      SpriteFrame f = MapCache.getEntry(id);
      assertNotNull("sprite " + id, f);
      assertTrue("sprite " + id, f.x > 0 && f.y > 0);
      assertEquals("sprite " + id + " layout", 0, cells > 0 ? f.y % cells : f.x % -cells);
      int rows = f.pixels != null ? f.pixels.length : f.tiles.length;
      assertEquals("sprite " + id + " read whole", f.y, rows);
      assertEquals("sprite " + id + " read whole", f.x, f.pixels != null ? f.pixels[f.y - 1].length : f.tiles[f.y - 1].length);
   }

   @Test
   public void everySpriteTheCodeAndTheDefinitionsUse() throws Exception {
      Game.start();
      assertTrue(new MapCache().load());
      for (int[] s : SPRITES) {
         sprite(s[0], s[1]);
      }
      // Sprite 1015 is cut into seven rows, and its height must be exactly seven rows of 24
      // pixels.
      assertEquals(24 * 7, MapCache.getEntry(1015).y);
      SceneGame g = CMainApp.instance.game;
      for (int i = 0; i < g.unitTypes.length; i++) {
         sprite(g.unitTypes[i].spriteId, g.unitTypes[i].columns);
      }
      for (int i = 0; i < g.weaponDefCount; i++) {
         sprite(g.weaponDefs[i].iconSprite, 1);
         sprite(g.weaponDefs[i].handSprite, 1);
      }
      for (int i = 0; i < g.objectDefCount; i++) {
         sprite(g.objectDefs[i].iconSprite, 1);
      }
      for (int id : ((IconTable) Game.get(g, "muzzleFlashes")).ids) {
         sprite(id, 1);
      }
      SpriteFrame wall = MapCache.getEntry(((SpriteBank) Game.get(g, "spriteBank")).baseSprite);
      SpriteFrame floor = MapCache.getEntry(g.camera.tableId);
      assertNotNull(wall.pixels);
      assertNotNull(floor.pixels);
      // The floor texture is one tile wide, and the tile size is a power of two: a zoomShift of 4
      // needs a tileSize of 16.
      assertEquals(g.camera.tileSize, floor.x);
      assertEquals(1 << g.camera.zoomShift, g.camera.tileSize);
   }

   @Test
   public void everyRequiredTextPage() throws Exception {
      // glyphBitmap holds 14 bytes per glyph, one per row, from ASCII 32, so '[' (91) starts at 59
      // * 14 = 826; OR-ing its rows gives zero only for a blank glyph.
      assertTrue(new TileResources().load());
      byte[] glyphs = (byte[]) Game.get(TileResources.class, "glyphBitmap");
      int mark = 0;
      int close = 0;
      for (int row = 0; row < 14; row++) {
         mark |= glyphs[('[' - 32) * 14 + row];
         close |= glyphs[(']' - 32) * 14 + row];
      }
      assertTrue("the centring mark '[' draws nothing", mark == 0 && close != 0);
      int[][] ranges = {{1, 4}, {6, 6}, {1201, 1212}, {1301, 1308}, {1401, 1407}, {1501, 1510}, {1601, 1604},
         {1801, 1802}, {1901, 1903}, {2001, 2005}, {2101, 2114}, {2201, 2203}, {2301, 2314}, {2401, 2414},
         {2501, 2505}, {2601, 2603}, {2701, 2703}, {2751, 2756}, {2901, 2911}, {3001, 3013}, {4000, 4007}};
      for (int[] r : ranges) {
         for (int id = r[0]; id <= r[1]; id++) {
            assertTrue("page " + id, TileResources.getPage(id).length > 0);
         }
      }
      // Ids 2801, 2811 and so on up to 2851: six pages at steps of ten.
      for (int id = 2801; id <= 2851; id += 10) {
         assertTrue(TileResources.getPage(id).length > 0);
      }
      for (int id = 2901; id <= 2911; id++) {
         assertTrue(TileResources.getPage(id).length < 40);
      }
   }

   @Test
   public void globalDefinitionsAreReadToTheirEnd() throws Exception {
      Game.start();
      SceneGame g = new SceneGame();
      g.resetState();
      assertTrue(g.loadGlobalResources());
      byte[] file = resource("global.zip");
      assertTrue(file.length <= 4480);
      int size = Decompressor.decompress(file, file.length, null).length;
      // The decompressed size must equal a 616-byte head plus fixed records: 128 per unit type, 24
      // per animation, 156 per weapon, 16 per object and per character; 2 types, 10 animations, 3
      // weapons, 2 objects and 4 characters give 1676.
      assertEquals(616 + 128 * g.unitTypes.length + 24 * ((Object[]) Game.get(g, "animDefs")).length + 156 * g.weaponDefCount
            + 16 * g.objectDefCount + 16 * g.characterDefs.length, size);
      // These upper bounds match the ten weapon and seven equipment slots that Game.newGame
      // clears.
      assertTrue(g.weaponDefCount >= 2 && g.weaponDefCount <= 10);
      assertTrue(g.objectDefCount >= 1 && g.objectDefCount <= 7);
      assertEquals(4, g.characterDefs.length);
      assertEquals(2, g.camera.scaleShift);
      boolean scope = false;
      for (int i = 0; i < g.weaponDefCount; i++) {
         scope |= g.weaponDefs[i].zoom > 0;
         assertTrue(g.weaponDefs[i].shotInterval > 0 && g.weaponDefs[i].price > 0);
      }
      boolean key7 = false;
      for (int i = 0; i < g.objectDefCount; i++) {
         key7 |= g.objectDefs[i].freezesEnemies;
      }
      assertTrue(scope && key7);
      assertTrue(g.unitTypes[0].hostile && g.unitTypes[0].fireRate > 0 && g.unitTypes[0].moveSpeed > 0);
      assertTrue(!g.unitTypes[1].hostile);
   }

   @Test
   public void everyMissionLoadsWholeAndFitsItsGrid() throws Exception {
      Game.start();
      SceneGame g = CMainApp.instance.game;
      Set<Integer> types = new HashSet<Integer>();
      for (int n = 0; n < 14; n++) {
         assertTrue(resource("scene" + (n + 1) + ".zip").length <= 20480);
         assertTrue(g.loadScene(n));
         GameMap map = g.map;
         types.add(map.missionType);
         // map.width * 16 must equal pixelWidth * tileSize: with tileSize 16 the two are equal,
         // with tileSize 8 pixelWidth is twice width.
         assertEquals(map.width * 16, map.pixelWidth * g.camera.tileSize);
         assertEquals(map.height * 16, map.pixelHeight * g.camera.tileSize);
         int x = map.pixelWidth - 1;
         int y = map.pixelHeight - 1;
         // The last cell must follow a checkerboard of 2 by 2 blocks: at x = 5, y = 3 it is (2 +
         // 1) & 1 = 1, so a shifted grid fails.
         assertEquals("last floor tile of mission " + n, (x / 2 + y / 2) & 1, map.tiles[y][x]);
         assertEquals("bonus as the base lists it", ((int[]) Game.get(ShopScreen.class, "MISSION_BONUSES"))[n], map.bonus);
         assertTrue(map.actorCount > 4);
      }
      assertEquals(5, types.size());
      g.loadScene(0);
      assertTrue(g.map.zoneWidth >= 489 && g.map.zoneHeight >= 1802);
   }

   @Test
   public void compressorRoundTrip() {
      // Alternating runs of 350 bytes: i * 31, which repeats every 256 bytes, and i % 13, whose
      // short period gives the encoder back-references.
      byte[] data = new byte[9000];
      for (int i = 0; i < data.length; i++) {
         data[i] = (byte) (i % 700 < 350 ? i * 31 : i % 13);
      }
      byte[] packed = MakeData.compress(data);
      assertTrue(packed.length < data.length);
      int[] len = new int[1];
      // n only has to be positive here; the output length comes from the stream's own header, and
      // len[0] reports the bytes written.
      assertArrayEquals(data, Decompressor.decompress(packed, data.length, len));
      assertEquals(data.length, len[0]);
   }
}
