/*
 * Tests the helper classes directly, with no game running. It covers TrigTable's scaled sine and
 * cosine, where 65536 is one, along with its angle, distance and tangent, then AnimState.recalc's
 * per-row floor tables, and finally Decompressor on good, empty and cut-short input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the classes the game lacked: trigonometry, floor projection, decompression. */
public class RulesTest {
   @Test
   public void sineAndCosineCoverEveryQuadrantAndAnyAngle() {
      assertEquals(0, TrigTable.sin(0));
      assertEquals(65536, TrigTable.sin(90));
      assertEquals(-65536, TrigTable.cos(180));
      assertEquals(-65536, TrigTable.sin(270));
      assertEquals(65536, TrigTable.cos(0));
      // Angles wrap modulo 360 both ways, so 405 matches 45, -45 matches 315 and -630 matches 90.
      assertEquals(TrigTable.sin(45), TrigTable.sin(405));
      assertEquals(TrigTable.sin(315), TrigTable.sin(-45));
      assertEquals(TrigTable.cos(-630), TrigTable.cos(90));
      assertTrue(TrigTable.sin(135) > 0 && TrigTable.cos(135) < 0);
      assertTrue(TrigTable.sin(225) < 0 && TrigTable.cos(225) < 0);
   }

   @Test
   public void angleInvertsSineAndCosine() {
      for (int deg = 0; deg < 360; deg += 7) {
         int a = TrigTable.angle(TrigTable.cos(deg) >> 4, TrigTable.sin(deg) >> 4);
         assertTrue(a >= 0 && a < 3600);
         // angle gives tenths of a degree, and (a+5)/10 rounds to whole degrees while %360 folds
         // 3595 and above back to 0.
         assertEquals(deg, (a + 5) / 10 % 360);
      }
      assertEquals(900, TrigTable.angle(0, 10));
      assertEquals(1800, TrigTable.angle(-10, 0));
      assertEquals(2700, TrigTable.angle(0, -10));
   }

   @Test
   public void distanceAndTangent() {
      assertEquals(5, TrigTable.distance(-3, 4));
      // This input squared exceeds int range, yet the result must come out exact.
      assertEquals(3000000, TrigTable.distance(3000000, 0));
      // The tangent uses the same 65536 scale and is allowed an error of 1.
      assertEquals(65536, TrigTable.fraction(45), 1);
      assertEquals(0, TrigTable.fraction(0));
   }

   @Test
   public void floorRowsGoDeeperAndMipLevelsNeverFall() {
      AnimState a = new AnimState();
      a.horizonDistance = 123;
      a.bottomMargin = 40;
      a.horizonOffset = 80;
      a.scaleShift = 2;
      a.scale = 100;
      a.recalc();
      for (int r = 1; r < 40; r++) {
         assertTrue(a.depthRow[r] > a.depthRow[r - 1]);
         assertTrue(a.shiftRow[r] >= a.shiftRow[r - 1]);
         assertTrue(a.depthLevels[r] >= a.depthLevels[r - 1] && a.depthLevels[r] <= 3);
      }
      // Row 0 is (100*123<<8)/43 = 3148800/43 = 73227, and the check at 300 below shows it scales
      // with scale.
      assertEquals((100 * 123 << 8) / 43, a.depthRow[0]);
      assertEquals(0, a.depthLevels[0]);
      a.scale = 300;
      a.recalc();
      assertEquals((300 * 123 << 8) / 43, a.depthRow[0]);
   }

   @Test
   public void decompressesLiteralsAndBackReferences() {
      // "abcabcabcX": three literals, a 6-byte copy from 3 back, one literal.
      byte[] src = {10, 0, 0, 0, 0x17, 'a', 'b', 'c', 2, 0x30, 'X'};
      // A one-element array receives the decoded length.
      int[] len = new int[1];
      assertArrayEquals("abcabcabcX".getBytes(), Decompressor.decompress(src, src.length, len));
      assertEquals(10, len[0]);
   }

   @Test
   public void emptyAndShortInputs() {
      // A length of zero or less gives an empty array, and null is accepted in place of the length
      // holder.
      assertEquals(0, Decompressor.decompress(new byte[4480], 0, null).length);
      assertEquals(0, Decompressor.decompress(new byte[4480], -1, null).length);
      assertEquals(0, Decompressor.decompress(new byte[] {1, 0}, 2, null).length);
      // The first four bytes give the output length low byte first, so an input that stops early
      // still returns the declared 8 bytes, with the literals that were present.
      byte[] cut = Decompressor.decompress(new byte[] {8, 0, 0, 0, (byte) 0xff, 'a', 'b'}, 7, null);
      assertEquals(8, cut.length);
      assertEquals('b', cut[1]);
   }
}
