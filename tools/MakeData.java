/*
 * Builds the binary data files the game loads from the text tables in tools/data and writes them
 * into src/main/resources. main runs each builder in turn. Sprite records and the global and scene
 * tables pass through compress, which emits the LZSS stream that Decompressor reads. map.hkm and
 * res.hkr share the run-based id index written by ranges. Every multi-byte number goes through le
 * as little-endian, and each builder returns a whole byte array that write dumps over any existing
 * file.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the game's data files into src/main/resources from the text sources in
 * tools/data: map.hkm (sprites.txt), res.hkr (texts.txt and a 7x14 font rendered
 * from the system's monospaced font), global.zip (global.txt), scene1.zip ..
 * scene14.zip (sceneN.txt) and GAMESTARTUP.wav (silence).
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
   static final File DATA = new File("tools/data");
   static final File OUT = new File("src/main/resources");

   public static void main(String[] args) throws Exception {
      // The mkdirs result is ignored; if the directory is still missing, write fails with an
      // exception when it opens the file.
      OUT.mkdirs();
      write("map.hkm", sprites());
      write("res.hkr", texts());
      write("global.zip", compress(values(lines("global.txt"))));
      for (int n = 1; n <= 14; n++) {
         write("scene" + n + ".zip", compress(scene(lines("scene" + n + ".txt"))));
      }
      write("GAMESTARTUP.wav", silence());
   }

   /** LZSS matching Decompressor: u32 length, flag bytes (1 = literal), 12-bit offset / 4-bit length pairs. */
   public static byte[] compress(byte[] in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The header is the uncompressed length, which Decompressor uses to size its output and to
      // stop.
      le(out, in.length, 4);
      int pos = 0;
      while (pos < in.length) {
         int flags = 0;
         ByteArrayOutputStream group = new ByteArrayOutputStream();
         // A group holds up to eight items, and its flag byte is written before the group's bytes
         // because the decoder reads the flag byte first; the last group may be shorter.
         for (int bit = 0; bit < 8 && pos < in.length; bit++) {
            int bestLen = 0;
            int bestOff = 0;
            // The search tries every start in the last 4096 bytes, the reach of the 12-bit
            // offset-1 field. A match may run past pos into the bytes it is copying: for "aaaa",
            // pos 1 matches from 0 with length 3, and the decoder's byte-by-byte copy rebuilds it.
            for (int from = Math.max(0, pos - 4096); from < pos; from++) {
               int len = 0;
               while (len < 18 && pos + len < in.length && in[from + len] == in[pos + len]) {
                  len++;
               }
               // The strict comparison keeps the farthest start among matches of equal length.
               if (len > bestLen) {
                  bestLen = len;
                  bestOff = pos - from;
               }
            }
            // The length field stores length-3, so shorter matches become literals.
            if (bestLen >= 3) {
               // For example, offset 5 and length 10 give 4 | 7<<12 = 0x7004, written as bytes 04
               // 70.
               le(group, (bestOff - 1) | (bestLen - 3) << 12, 2);
               pos += bestLen;
            } else {
               flags |= 1 << bit;
               group.write(in[pos++]);
            }
         }
         out.write(flags);
         out.write(group.toByteArray(), 0, group.size());
      }
      return out.toByteArray();
   }

   // map.hkm: one line a sprite: id width height kind(p = paletted, d = direct) bands(rN / cN) colours...
   static byte[] sprites() throws Exception {
      // A TreeMap keeps ids sorted, so runs and offsets follow id order; a repeated id keeps the
      // later line's record.
      TreeMap<Integer, byte[]> entries = new TreeMap<>();
      for (String[] f : lines("sprites.txt")) {
         // An id field like "10-13" makes one sprite per id, each with its colours shifted by its
         // place in the range; a single id gives first == last.
         String[] ids = f[0].split("-");
         int first = Integer.parseInt(ids[0]);
         int last = Integer.parseInt(ids[ids.length - 1]);
         for (int id = first; id <= last; id++) {
            byte[] record = sprite(f, id - first);
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            le(e, record.length, 4);
            e.write(compress(record));
            entries.put(id, e.toByteArray());
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      le(out, entries.size(), 4);
      // Data starts after the u32 count, the run table (a u32 run count plus 12 bytes per run) and
      // N+1 u32 offsets. For example, three consecutive ids give 8 + 12 + 16 = 36.
      int offset = 8 + 12 * ranges(out, entries.keySet()) + 4 * (entries.size() + 1);
      for (byte[] e : entries.values()) {
         le(out, offset, 4);
         offset += e.length;
      }
      // The extra final offset marks the end, so entry i spans offset[i] to offset[i+1].
      le(out, offset, 4);
      for (byte[] e : entries.values()) {
         out.write(e);
      }
      return out.toByteArray();
   }

   // A flat-colour placeholder: bands of colours (rows rN or columns cN), shifted by the sprite's place in an id range.
   static byte[] sprite(String[] f, int shift) {
      int w = Integer.parseInt(f[1]);
      int h = Integer.parseInt(f[2]);
      String bands = f[4];
      int colours = f.length - 5;
      int count = Integer.parseInt(bands.substring(1));
      boolean direct = f[3].equals("d");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      le(out, w, 2);
      le(out, h, 2);
      // Paletted sprites also write a colour count of colours+1, then 1, then 0, then each colour
      // as a u32. Their pixels are indices starting at 1.
      le(out, direct ? 0 : 2 | 0x20, 4);
      le(out, 0, 4);
      if (!direct) {
         le(out, colours + 1, 2);
         le(out, 1, 2);
         le(out, 0, 4);
         for (int c = 0; c < colours; c++) {
            le(out, Integer.parseInt(f[5 + c], 16), 4);
         }
      }
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            // For example, with r4 and h=16, row 5 is in band 5*4/16 = 1. With shift 2 and 3
            // colours, (1+2)%3 selects colour 0. A line with no colours throws ArithmeticException
            // here.
            int band = bands.charAt(0) == 'r' ? y * count / h : x * count / w;
            int c = (band + shift) % colours;
            if (direct) {
               le(out, Integer.parseInt(f[5 + c], 16), 4);
            } else {
               out.write(1 + c);
            }
         }
      }
      return out.toByteArray();
   }

   // res.hkr: font, no wide glyphs, then the pages of texts.txt ("id text").
   static byte[] texts() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The u32 zero after the font is the wide-glyph count.
      out.write(font());
      le(out, 0, 4);
      TreeMap<Integer, String> pages = new TreeMap<>();
      for (String line : Files.readAllLines(new File(DATA, "texts.txt").toPath(), StandardCharsets.UTF_8)) {
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         int space = line.indexOf(' ');
         // The text is everything after the first space. A line with no space throws, and a
         // repeated id keeps the later text.
         pages.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
      }
      ranges(out, pages.keySet());
      le(out, pages.size(), 4);
      for (String text : pages.values()) {
         // Lengths and characters are UTF-16 code units, so a character outside the BMP takes two.
         le(out, text.length(), 2);
         for (int i = 0; i < text.length(); i++) {
            le(out, text.charAt(i), 2);
         }
      }
      return out.toByteArray();
   }

   // 96 glyphs (chars 32..127) of 14 rows, bit 6 = leftmost of 7 columns; '[' marks a centred line and stays blank.
   static byte[] font() {
      BufferedImage img = new BufferedImage(7, 14, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
      byte[] out = new byte[96 * 14];
      // The loop stops at 126, so the last of the 96 glyph slots stays all zero.
      for (int c = 32; c < 127; c++) {
         g.setColor(Color.BLACK);
         g.fillRect(0, 0, 7, 14);
         g.setColor(Color.WHITE);
         g.drawString(c == '[' ? "" : String.valueOf((char) c), 0, 11);
         for (int y = 0; y < 14; y++) {
            int bits = 0;
            for (int x = 0; x < 7; x++) {
               // With anti-aliasing off, pixels are black or white, so the blue channel alone
               // decides. For example, lit columns 0 and 6 give 0x40 | 0x01 = 0x41.
               if ((img.getRGB(x, y) & 0xff) > 127) {
                  bits |= 1 << (6 - x);
               }
            }
            out[(c - 32) * 14 + y] = (byte) bits;
         }
      }
      return out;
   }

   // A table of little-endian values: "u8|s8|u16|s16|i32 v v ..." or "zero n"; '#' starts a comment.
   static byte[] values(List<String[]> lines) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (String[] f : lines) {
         if (f[0].equals("zero")) {
            out.write(new byte[Integer.parseInt(f[1])], 0, Integer.parseInt(f[1]));
            continue;
         }
         // A type ending in 8 takes one byte and one ending in 16 takes two; any other type takes
         // four. Signed and unsigned types write the same bytes.
         int size = f[0].endsWith("8") ? 1 : f[0].endsWith("16") ? 2 : 4;
         for (int i = 1; i < f.length; i++) {
            // Integer.decode accepts 0x hex and negatives, and le truncates, so -1 as u8 becomes
            // 0xff.
            le(out, Integer.decode(f[i]), size);
         }
      }
      return out.toByteArray();
   }

   /*
    * A mission: start x y heading / sky top bottom (RGB565) / floor pw ph outside / tint colour percent flag
    * / grid columns rows / time ticks / type t / zone left top width height / bonus money
    * / wall anim mirror x1 y1 x2 y2 corner / unit type x y facing respawn ax ay aw ah
    * / frames v... / floors v... / room: perimeter walls of the grid; tiles are a checkerboard.
    */
   static byte[] scene(List<String[]> lines) {
      TreeMap<String, String[]> k = new TreeMap<>();
      List<int[]> actors = new ArrayList<>();
      for (String[] f : lines) {
         // Every field after the keyword is decoded as an integer, so a non-numeric field throws.
         int[] v = new int[f.length - 1];
         for (int i = 1; i < f.length; i++) {
            v[i - 1] = Integer.decode(f[i]);
         }
         if (f[0].equals("wall")) {
            // Each actor is 13 ints: a type code (1 for walls, 4 for units), two byte-sized
            // fields, then ten 16-bit fields. A unit's ah is stored before its aw, and any other
            // keyword is kept by name, with the last repeat winning.
            actors.add(new int[] {1, v[0], v[1], v[2], v[3], v[4], v[5], 0, v[6], 0, 0, 0, 0});
         } else if (f[0].equals("unit")) {
            actors.add(new int[] {4, v[0], 0, v[1], v[2], 0, 0, v[4], v[3], v[5], v[6], v[8], v[7]});
         } else {
            k.put(f[0], f);
         }
      }
      int cols = num(k, "grid", 1);
      int rows = num(k, "grid", 2);
      // room adds four walls at the front, a rectangle inset 32 units from the grid edge at 16
      // units per cell. For example, a 10x8 grid gives r=128 and b=96.
      if (k.containsKey("room")) {
         int r = cols * 16 - 32;
         int b = rows * 16 - 32;
         actors.add(0, new int[] {1, 0, 0, r, 32, 32, 32, 0, 1, 0, 0, 0, 0});
         actors.add(1, new int[] {1, 0, 0, 32, 32, 32, b, 0, 1, 0, 0, 0, 0});
         actors.add(2, new int[] {1, 0, 0, 32, b, r, b, 0, 1, 0, 0, 0, 0});
         actors.add(3, new int[] {1, 0, 0, r, b, r, 32, 0, 1, 0, 0, 0, 0});
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 1; i <= 3; i++) {
         le(out, num(k, "start", i), 2);
      }
      le(out, 65535, 2);
      le(out, num(k, "sky", 1), 2);
      le(out, num(k, "sky", 2), 2);
      int pw = num(k, "floor", 1);
      int ph = num(k, "floor", 2);
      le(out, pw, 2);
      le(out, ph, 2);
      // outside is one byte, padded to two with a zero.
      le(out, num(k, "floor", 3), 1);
      le(out, 0, 1);
      // The actor count includes the four room walls.
      le(out, actors.size(), 2);
      le(out, num(k, "tint", 1), 2);
      le(out, num(k, "tint", 2), 1);
      le(out, num(k, "tint", 3), 1);
      le(out, cols, 2);
      le(out, rows, 2);
      le(out, num(k, "time", 1), 2);
      le(out, num(k, "type", 1), 1);
      le(out, 0, 1);
      for (int i = 1; i <= 4; i++) {
         le(out, num(k, "zone", i), 2);
      }
      le(out, num(k, "bonus", 1), 4);
      le(out, 0, 2);
      // Each actor record is 2 + 1 + 1 + 10*2 = 24 bytes.
      for (int[] a : actors) {
         le(out, a[0], 2);
         le(out, a[1], 1);
         le(out, a[2], 1);
         for (int i = 3; i < 13; i++) {
            le(out, a[i], 2);
         }
      }
      for (String key : new String[] {"frames", "floors"}) {
         // Both frames and floors lines are required; a missing one throws NullPointerException.
         String[] f = k.get(key);
         le(out, f.length - 1, 2);
         for (int i = 1; i < f.length; i++) {
            le(out, Integer.decode(f[i]), 2);
         }
      }
      for (int y = 0; y < ph; y++) {
         for (int x = 0; x < pw; x++) {
            // Alternate 2x2 blocks get 0 and 1: (2,0) gives 1, and (3,2) gives (1+1)&1 = 0.
            out.write((x / 2 + y / 2) & 1);
         }
      }
      return out.toByteArray();
   }

   // The index both files search: its count, then runs of consecutive ids as (first id, first index, count).
   static int ranges(ByteArrayOutputStream out, java.util.Set<Integer> ids) {
      List<int[]> ranges = new ArrayList<>();
      int index = 0;
      for (int id : ids) {
         int[] r = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
         // Ids arrive sorted, and an id extends the last run only when it directly follows it. For
         // example, ids 5,6,7,10 give runs (5,0,3) and (10,3,1).
         if (r != null && r[0] + r[2] == id) {
            r[2]++;
         } else {
            ranges.add(new int[] {id, index, 1});
         }
         index++;
      }
      le(out, ranges.size(), 4);
      for (int[] r : ranges) {
         le(out, r[0], 4);
         le(out, r[1], 4);
         le(out, r[2], 4);
      }
      return ranges.size();
   }

   static int num(TreeMap<String, String[]> k, String key, int i) {
      // A missing key throws NullPointerException, and a short line throws
      // ArrayIndexOutOfBoundsException.
      return Integer.decode(k.get(key)[i]);
   }

   // 0.1 s of 8 kHz 8-bit mono PCM silence.
   static byte[] silence() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int n = 800;
      out.write("RIFF".getBytes(), 0, 4);
      // The RIFF size counts the 36 header bytes after this field plus the n data bytes.
      le(out, 36 + n, 4);
      out.write("WAVEfmt ".getBytes(), 0, 8);
      le(out, 16, 4);
      // The fmt chunk is PCM format 1, one channel, 8000 Hz, a byte rate of 8000 (one byte per
      // sample), block align 1 and 8 bits.
      le(out, 1, 2);
      le(out, 1, 2);
      le(out, 8000, 4);
      le(out, 8000, 4);
      le(out, 1, 2);
      le(out, 8, 2);
      out.write("data".getBytes(), 0, 4);
      le(out, n, 4);
      for (int i = 0; i < n; i++) {
         // 8-bit PCM is unsigned, so 128 is the zero level.
         out.write(128);
      }
      return out.toByteArray();
   }

   static List<String[]> lines(String name) throws Exception {
      List<String[]> out = new ArrayList<>();
      for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
         int hash = line.indexOf('#');
         // A '#' anywhere cuts the rest of the line, and blank results are dropped.
         line = (hash >= 0 ? line.substring(0, hash) : line).trim();
         if (!line.isEmpty()) {
            out.add(line.split("\\s+"));
         }
      }
      return out;
   }

   static void le(ByteArrayOutputStream out, int v, int size) {
      for (int i = 0; i < size; i++) {
         // The shift binds tighter than the mask, so byte i is bits 8i..8i+7 of v.
         out.write(v >> 8 * i & 0xff);
      }
   }

   static void write(String name, byte[] data) throws Exception {
      // try-with-resources closes the stream even when the write fails.
      try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
         f.write(data);
      }
   }
}
