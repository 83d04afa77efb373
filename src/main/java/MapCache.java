/*
 * Loads a packed resource into memory and decodes its entries one at a time, on demand. load()
 * must run first: it reads a header of id ranges and entry offsets, then keeps the packed bytes in
 * static fields that every other member shares. getEntry maps an id through the ranges to an entry
 * index, then returns the cached SpriteFrame or has process() decompress and parse it. clearCache
 * and release drop decoded entries or all loaded state, so later lookups rebuild entries or need a
 * new load().
 */
import java.io.IOException;
import java.io.InputStream;

public final class MapCache {
	private static MapCache instance = null;
	private static int entryCount = 0;
	private static int rangeCount = 0;
	/**
	 * Holds rangeCount triples of (first id, base index, id count), sorted by first id so getEntry
	 * can search them by halves.
	 */
	private static int[] ranges = null;
	private static int[] offsets = null;
	/**
	 * One past the last id covered, which is the last range's first id plus its count.
	 */
	private static int coveredEnd = 0;
	private static SpriteFrame[] cache = null;
	private static byte[] data = null;

	// Reads len bytes into buf at off, in as many reads as the stream needs; returns the count read.
	public static final int readBytes(InputStream in, byte[] buf, int off, int len) throws IOException {
		int n = 0;
		for (int r; n < len && (r = in.read(buf, off + n, len - n)) > 0; n += r) {
		}
		return n;
	}

	public static final void close(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads four bytes as a little-endian int. If fewer than four arrive, the exception is caught
	 * and 0 is returned, so a truncated stream looks the same as a stored zero.
	 */
	public static final int readInt(InputStream in) {
		byte[] temp = new byte[4];
		int retval = 0;
		try {
			if (MapCache.readBytes(in, temp, 0, 4) != 4) {
				throw new Exception("ReadIntFromFile: length not enough");
			}
			retval = (0xff & temp[0]) | ((0xff & temp[1]) << 8) | ((0xff & temp[2]) << 16) | ((0xff & temp[3]) << 24);
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * Decodes two bytes little-endian and sign-extends through short. For example, bytes 0xFF 0xFF
	 * give -1, not 65535.
	 */
	public static final int readShort(InputStream in) {
		byte[] temp = new byte[2];
		short retval = 0;
		try {
			if (MapCache.readBytes(in, temp, 0, 2) != 2) {
				throw new Exception("ReadIntFromFile: length not enough");
			}
			retval = (short) ((0xff & temp[0]) | ((0xff & temp[1]) << 8));
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * Returns how many ints were filled before a short read stopped the loop. The rest of retval
	 * keeps its old contents.
	 */
	public static final int readInts(InputStream in, int[] retval, int count) {
		int n = 0;
		byte[] temp = new byte[4];
		try {
			for (n = 0; n < count; n++) {
				if (MapCache.readBytes(in, temp, 0, 4) != 4) {
					throw new Exception("ReadIntFromFile: length not enough");
				}
				retval[n] = (0xff & temp[0]) | ((0xff & temp[1]) << 8) | ((0xff & temp[2]) << 16) | ((0xff & temp[3]) << 24);
			}
		} catch (Exception e) {
		}
		return n;
	}

	public static final int readShorts(InputStream in, short[] retval, int count) {
		int n = 0;
		byte[] temp = new byte[2];
		try {
			for (n = 0; n < count; n++) {
				if (MapCache.readBytes(in, temp, 0, 2) != 2) {
					throw new Exception("ReadIntFromFile: length not enough");
				}
				retval[n] = (short) ((0xff & temp[0]) | ((0xff & temp[1]) << 8));
			}
		} catch (Exception e) {
		}
		return n;
	}

	public final boolean load() {
		instance = this;
		InputStream in = this.getClass().getResourceAsStream("map.hkm");
		MapCache.entryCount = MapCache.readInt(in);
		MapCache.rangeCount = MapCache.readInt(in);
		MapCache.ranges = new int[MapCache.rangeCount * 3];
		MapCache.readInts(in, MapCache.ranges, MapCache.rangeCount * 3);
		// With ranges (10,0,5) and (20,5,3), coveredEnd is 20 + 3 = 23.
		MapCache.coveredEnd = MapCache.ranges[(MapCache.rangeCount - 1) * 3] + MapCache.ranges[(MapCache.rangeCount - 1) * 3 + 2];
		// Holds entryCount + 1 offsets, so entry i spans offsets[i] to offsets[i+1]. The last
		// value is the end of the file and sizes the data buffer.
		MapCache.offsets = new int[entryCount + 1];
		MapCache.readInts(in, MapCache.offsets, entryCount + 1);
		MapCache.cache = new SpriteFrame[MapCache.entryCount];
		int len = MapCache.offsets[MapCache.entryCount];
		// offsets are relative to the start of the file, so the header size is skipped in the buffer
		int p = 4 + 4 + ((MapCache.rangeCount * 3) << 2) + (((MapCache.entryCount + 1) << 2));
		MapCache.data = new byte[len];
		try {
			MapCache.readBytes(in, MapCache.data, p, len - p);
		} catch (Exception e) {
		}
		MapCache.close(in);
		return true;
	}

	public static void release() {
		MapCache.clearCache();
		MapCache.ranges = null;
		MapCache.offsets = null;
		MapCache.cache = null;
		MapCache.data = null;
	}

	/**
	 * Assumes load() has allocated cache. Inner arrays are nulled before each slot is dropped.
	 */
	public static final void clearCache() {
		for (int i = 0; i < MapCache.entryCount; i++) {
			if (MapCache.cache[i] != null) {
				MapCache.cache[i].offsets = null;
				MapCache.cache[i].tileData = null;
				MapCache.cache[i].spriteData = null;
				MapCache.cache[i].maskData = null;
				if (MapCache.cache[i].tiles != null) {
					int len = MapCache.cache[i].tiles.length;
					for (int j = 0; j < len; j++) {
						MapCache.cache[i].tiles[j] = null;
					}
					MapCache.cache[i].tiles = null;
				}
				if (MapCache.cache[i].pixels != null) {
					int len = MapCache.cache[i].pixels.length;
					for (int j = 0; j < len; j++) {
						MapCache.cache[i].pixels[j] = null;
					}
					MapCache.cache[i].pixels = null;
				}
				MapCache.cache[i] = null;
			}
		}
	}

	public static final SpriteFrame getEntry(int idx) {
		int id = idx;
		int index = -1;
		// binary search over (firstId, baseIndex, count) ranges
		if (id >= ranges[0] && id < coveredEnd) {
			int left = 0;
			int right = rangeCount - 1;
			while (true) {
				int n = (left + right) / 2;
				int u;
				if ((u = ranges[n * 3]) > id) {
					if (right != n) {
						right = n;
					} else {
						index = -1;
						break;
					}
				} else {
					// Once the window is two ranges wide, the current range is checked directly.
					// With ranges (10,0,5) and (20,5,3), id 21 first fails range 0 and moves left
					// to 1. Then 21 - 20 + 5 gives index 6. Id 16 falls in the gap between ranges
					// and leaves index -1.
					if (n < left + 2) {
						if (u + ranges[n * 3 + 2] > id) {
							index = id - u + ranges[n * 3 + 1];
						} else if (ranges[(n + 1) * 3] <= id) {
							if (n > left) {
								left = n;
							} else {
								left = n + 1;
							}
							continue;
						}
						break;
					}
					left = n;
				}
			}
		}
		if (index < 0 || index >= entryCount) {
			return null;
		} else if (cache[index] != null && cache[index].tiles == null && cache[index].pixels == null) {
			cache[index] = null;
		}
		if (cache[index] == null) {
			boolean flag = process(index);
			if (!flag) {
				return null;
			}
		}
		return cache[index];
	}

	/**
	 * Each stored entry starts with its decompressed length as a 4-byte little-endian int,
	 * followed by the compressed bytes. Those bytes are inflated into a buffer and parsed in order
	 * with the cursor i.
	 */
	private static boolean process(int id) {
		if (instance == null) {
			return false;
		}
		if (id >= MapCache.entryCount) {
			return false;
		}
		if (MapCache.cache[id] != null) {
			return true;
		}
		int p = 0;
		p = MapCache.offsets[id];
		int len1 = MapCache.offsets[id + 1] - p;
		int orgLen = 0;
		orgLen = 0xff & MapCache.data[p++] | (0xff & MapCache.data[p++]) << 8 | (0xff & MapCache.data[p++]) << 16 | (0xff & MapCache.data[p++]) << 24;
		len1 -= 4;
		byte[] compressed = new byte[len1];
		System.arraycopy(MapCache.data, p, compressed, 0, len1);
		int[] org_len = new int[1];
		byte[] data = Decompressor.decompress(compressed, orgLen, org_len);
		SpriteFrame entry = new SpriteFrame();
		int i = 0;
		// The common header is x and y as signed shorts, then time and duration as little-endian
		// ints. The low two bits of time pick the layout and bit 0x10 picks variable-length rows.
		entry.x = (short) (0xff & data[i++] | (0xff & data[i++]) << 8);
		entry.y = (short) (0xff & data[i++] | (0xff & data[i++]) << 8);
		entry.time = 0xff & data[i++] | (0xff & data[i++]) << 8 | (0xff & data[i++]) << 16 | (0xff & data[i++]) << 24;
		entry.duration = 0xff & data[i++] | (0xff & data[i++]) << 8 | (0xff & data[i++]) << 16 | (0xff & data[i++]) << 24;
		// In layout 2, a table of frame * frameCount ints comes first, followed by h rows of
		// bytes.
		if ((entry.time & 0x03) == 0x02) {
			entry.pixels = null;
			entry.frame = (short) (0xff & data[i++] | (0xff & data[i++]) << 8);
			entry.frameCount = (short) (0xff & data[i++] | (0xff & data[i++]) << 8);
			int frametotal = entry.frame * entry.frameCount;
			entry.offsets = new int[frametotal];
			for (int j = 0; j < frametotal; j++) {
				entry.offsets[j] = 0xff & data[i++] | (0xff & data[i++]) << 8 | (0xff & data[i++]) << 16 | (0xff & data[i++]) << 24;
			}
			short w = entry.x;
			short h = entry.y;
			// With bit 0x10 set, three h-byte arrays follow, and spriteData[j] & 0xff gives row
			// j's length. A stored byte of -56 therefore means a 200-byte row.
			if ((entry.time & 0x10) == 0x10) {
				entry.tileData = new byte[h];
				System.arraycopy(data, i, entry.tileData, 0, h);
				i += h;
				entry.spriteData = new byte[h];
				System.arraycopy(data, i, entry.spriteData, 0, h);
				i += h;
				entry.maskData = new byte[h];
				System.arraycopy(data, i, entry.maskData, 0, h);
				i += h;
				entry.tiles = new byte[h][];
				for (int j = 0; j < h; j++) {
					int m = entry.spriteData[j];
					entry.tiles[j] = new byte[0xff & m];
					System.arraycopy(data, i, entry.tiles[j], 0, 0xff & m);
					i += (0xff & m);
				}
			} else {
				entry.maskData = null;
				entry.spriteData = null;
				entry.tileData = null;
				// Without the flag, every row is w bytes wide, w being x.
				entry.tiles = new byte[h][];
				for (int j = 0; j < h; j++) {
					entry.tiles[j] = new byte[w];
					System.arraycopy(data, i, entry.tiles[j], 0, w);
					i += w;
				}
			}
		} else if ((entry.time & 0x03) == 0x00) {
			entry.frame = entry.frameCount = 0;
			entry.offsets = null;
			entry.tiles = null;
			short w = entry.x;
			short h = entry.y;
			if ((entry.time & 0x10) == 0x10) {
				entry.tileData = new byte[h];
				System.arraycopy(data, i, entry.tileData, 0, h);
				i += h;
				entry.spriteData = new byte[h];
				System.arraycopy(data, i, entry.spriteData, 0, h);
				i += h;
				entry.maskData = new byte[h];
				System.arraycopy(data, i, entry.maskData, 0, h);
				i += h;
				entry.pixels = new int[h][];
				for (int j = 0; j < h; j++) {
					int m = entry.spriteData[j];
					entry.pixels[j] = new int[0xff & m];
					for (int k = 0; k < (0xff & m); k++) {
						entry.pixels[j][k] = 0xff & data[i++] | (0xff & data[i++]) << 8 | (0xff & data[i++]) << 16 | (0xff & data[i++]) << 24;
					}
				}
			} else {
				entry.maskData = null;
				entry.spriteData = null;
				entry.tileData = null;
				entry.pixels = new int[h][];
				for (int j = 0; j < h; j++) {
					entry.pixels[j] = new int[w];
					for (int k = 0; k < w; k++) {
						entry.pixels[j][k] = 0xff & data[i++] | (0xff & data[i++]) << 8 | (0xff & data[i++]) << 16 | (0xff & data[i++]) << 24;
					}
				}
			}
		}
		// Reached for every layout value, so the slot is filled even when no rows were decoded.
		MapCache.cache[id] = entry;
		return true;
	}
}
