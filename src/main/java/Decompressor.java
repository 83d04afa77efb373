/**
 * LZSS decoder for map.hkm entries, global.zip and the scene files.
 * Stream: u32 little-endian output length, then groups of one flag byte and up to
 * eight items, lowest bit first. A set bit is one literal byte; a clear bit is a
 * back-reference of two bytes: offset-1 in the low 12 bits (1..4096 back) and
 * length-3 in the high 4 bits (3..18 bytes).
 */
public final class Decompressor {

   public static byte[] decompress(byte[] src, int n, int[] outLen) {
      if (n <= 0 || src == null || src.length < 4) {
         if (outLen != null) {
            outLen[0] = 0;
         }
         return new byte[0];
      }
      int size = (src[0] & 0xff) | (src[1] & 0xff) << 8 | (src[2] & 0xff) << 16 | (src[3] & 0xff) << 24;
      byte[] out = new byte[size];
      int in = 4;
      int pos = 0;
      int flags = 0;
      int bits = 0;
      while (pos < size && in < src.length) {
         if (bits == 0) {
            flags = src[in++] & 0xff;
            bits = 8;
            continue;
         }
         if ((flags & 1) != 0) {
            out[pos++] = src[in++];
         } else {
            if (in + 1 >= src.length) {
               break;
            }
            int code = (src[in] & 0xff) | (src[in + 1] & 0xff) << 8;
            in += 2;
            int from = pos - ((code & 0xfff) + 1);
            int len = (code >> 12) + 3;
            if (from < 0) {
               break;
            }
            for (int k = 0; k < len && pos < size; k++) {
               out[pos++] = out[from + k];
            }
         }
         flags >>= 1;
         --bits;
      }
      if (outLen != null) {
         outLen[0] = pos;
      }
      return out;
   }
}
