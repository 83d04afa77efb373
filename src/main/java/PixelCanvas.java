/*
 * Keeps one software framebuffer in static fields: a row-major int array of packed RGB, width *
 * height long, plus a clip window whose left edge is fixed at column 0 and whose top, right and
 * bottom come from clipTop, clipRight and clipBottom. resize or ensureSize must allocate the array
 * before drawing, and release drops it; while it is null the fill, line, border, digit and sprite
 * methods return false. Those routines write into the array. Each one clips its rectangle and
 * shifts its source offsets by the amount cut away, and blitTo hands the finished array to a MIDP
 * Graphics. Translucent effects split each channel into a 5-bit value by masking with 0xF8F8F8 and
 * shifting right by 3, then weight the two colours so the weights add to 8, which keeps every
 * channel below 256 and stops carries into its neighbour.
 */
import javax.microedition.lcdui.Graphics;

public final class PixelCanvas {

	public static PixelCanvas instance;
	/**
	 * Row stride of pixels: pixel (x, y) lives at index y * width + x.
	 */
	private static int width;
	private static int height;
	private static int scrollX;
	/**
	 * Clip window: rows clipTop to clipBottom - 1 and columns 0 to clipRight - 1 are writable.
	 * resize resets it to the whole buffer, and because the fields are public they can be changed
	 * between draws.
	 */
	public static int clipTop;
	public static int clipRight;
	public static int clipBottom;
	private static int scrollY;
	private static int originX;
	/**
	 * Fixed at 16 by 14 in resize and only read back through the getters here.
	 */
	private static int cellWidth;
	private static int cellHeight;
	/**
	 * Packed 0xRRGGBB pixels, row-major; Java zero-fills a new array, so a fresh buffer is black.
	 */
	private static int[] pixels;

	/**
	 * Sets the buffer size, resets the clip to the full area and allocates a new zeroed array,
	 * discarding any previous contents; it returns true in every case.
	 */
	public static boolean resize(int newWidth, int newHeight) {
		PixelCanvas.width = newWidth;
		PixelCanvas.height = newHeight;
		scrollX = 0;
		clipTop = 0;
		clipRight = PixelCanvas.width;
		clipBottom = PixelCanvas.height;
		scrollY = 0;
		originX = 0;
		cellWidth = 16;
		cellHeight = 14;
		pixels = new int[PixelCanvas.width * PixelCanvas.height];
		return true;
	}

	/**
	 * After this the draw methods return false until a buffer is allocated again; ensureSize
	 * reallocates even at the same size because it also tests pixels for null.
	 */
	public static void release() {
		pixels = null;
	}

	public static final int getHeight() {
		return height;
	}

	public static final int getWidth() {
		return width;
	}

	public static final int getCellWidth() {
		return cellWidth;
	}

	public static final int getCellHeight() {
		return cellHeight;
	}

	/**
	 * Returns the live array itself, so writes through it change the framebuffer directly.
	 */
	public static final int[] getPixels() {
		return pixels;
	}

	/**
	 * Reallocates only when the size changed or no buffer exists. False means the existing buffer
	 * and its pixels were kept; true means a fresh, cleared buffer.
	 */
	public static final boolean ensureSize(int newWidth, int newHeight) {
		if ((width == newWidth) && (height == newHeight) && (pixels != null)) {
			return false;
		}

		resize(newWidth, newHeight);
		return true;
	}

	/**
	 * Copies the whole buffer, ignoring the clip, to the top-left of graphics with a scan length
	 * of width; processAlpha false makes drawRGB treat every pixel as opaque, so the top byte does
	 * not matter.
	 */
	public static final boolean blitTo(Graphics graphics) {
		graphics.drawRGB(pixels, 0, width, 0, 0, width, height, false);

		return true;
	}

	// Copies a direct-colour frame; flag 1 enables the key colour, flag 2 mirrors horizontally.
	private static boolean blitSprite(int x, int y, int w, int h, SpriteFrame frame, int old_xadj, int old_yadj, int flags) {
		boolean keyed;
		boolean flipH;
		boolean masked;
		// Keying also needs bit 0x20 of frame.time, checked next, and bit 0x10 of frame.time
		// selects the per-row span layout instead of full rows.
		keyed = ((flags & 0x1) == 0x1);
		flipH = ((flags & 0x2) == 0x2);
		if ((frame.time & (0x20)) == 0) {
			keyed = false;
		}
		masked = ((frame.time & (0x10)) == (0x10));
		// Negative source offsets are clamped to 0, so sampling never starts before source column
		// or row 0.
		if (old_xadj < 0) {
			old_xadj = 0;
		}

		if (old_yadj < 0) {
			old_yadj = 0;
		}

		// Clip the destination: left to 0, top to clipTop, right to clipRight, bottom to
		// clipBottom; clipW and clipH are exclusive right and bottom edges, not sizes.
		int clipX = x > 0 ? x : 0;
		int clipY = y > clipTop ? y : clipTop;
		int clipW = x + w > clipRight ? clipRight : x + w;
		int clipH = y + h > clipBottom ? clipBottom : y + h;
		// Source columns to skip. Unmirrored, these are the columns cut off on the left, for
		// example x = -5, w = 20 and old_xadj = 0 give clipX 0 and xadj 5; mirrored, the count
		// uses the columns cut off on the right instead.
		int xadj = flipH ? old_xadj + x + w - clipW : old_xadj + clipX - x;
		int yadj = old_yadj + clipY - y;
		// The visible width is also capped by the source columns left after xadj. Example: frame.x
		// 32, xadj 8 and a clipped width of 30 give cw 24; ch is capped the same way by frame.y.
		int cw = (clipW - clipX) > (frame.x - xadj) ? (frame.x - xadj) : clipW - clipX;
		int ch = (clipH - clipY) > (frame.y - yadj) ? (frame.y - yadj) : clipH - clipY;
		// Nothing visible still reports success.
		if ((cw <= 0) || (ch <= 0)){
			return true;
		}

		// For a mirrored draw xadj is rewritten as frame.x - (xadj + cw); the loops then read
		// source columns upward from it while writing leftward from the right edge of the visible
		// run.
		if (flipH) {
			xadj = frame.x - (xadj + cw);
		}



		// Direct-colour frames hold one int array of packed pixels per source row, and
		// frame.duration serves as the key colour compared against each source pixel.
		int[][] img = frame.pixels;
		int[] dstImg = pixels;
		int keyColor = frame.duration;
		// Destination index of the first visible row; each row pass adds width to move down one
		// row.
		int loadOffset = clipY * width;
		int sy = ch;
		int fy = yadj;

		if (!masked) {
			int sx = xadj;

			// Destination column where each row starts: the left edge, or the right edge of the
			// visible run when mirrored, from which writes move leftward.
			int lSrcPixel = flipH ? clipX + cw - 1 : clipX;
			int lSize = cw;

			int lTgtOffset;
			int thisPixel;
			int k;
			if (keyed) {
				if (flipH) {
					for (int j = 0; j < sy; ++j) {
						int[] rad = img[(fy + j)];
						lTgtOffset = loadOffset + lSrcPixel;
						for (k = 0; k < lSize; ++k) {
							// Pixels equal to the key colour are not written, but the target index
							// still moves, so the background shows through.
							if ((thisPixel = rad[(sx + k)]) != keyColor) {
								dstImg[(lTgtOffset--)] = thisPixel;
							} else {
								--lTgtOffset;
							}

						}

						loadOffset += width;
					}
				} else {
					for (int j = 0; j < sy; ++j) {
						int[] rad = img[(fy + j)];
						lTgtOffset = loadOffset + lSrcPixel;
						for (k = 0; k < lSize; ++k) {
							if ((thisPixel = rad[(sx + k)]) != keyColor) {
								dstImg[(lTgtOffset++)] = thisPixel;
							} else {
								++lTgtOffset;
							}

						}

						loadOffset += width;
					}
				}
			} else if (flipH) {
				for (int j = 0; j < sy; ++j) {
					int[] rad = img[(fy + j)];
					lTgtOffset = loadOffset + lSrcPixel;
					for (k = 0; k < lSize; ++k) {
						dstImg[(lTgtOffset--)] = rad[(sx + k)];
					}

					loadOffset += width;
				}
			} else {
				for (int j = 0; j < sy; ++j) {
					// Unkeyed, unmirrored rows are contiguous on both sides, so each row is a
					// single arraycopy.
					System.arraycopy(img[(fy + j)], sx, dstImg, loadOffset + lSrcPixel, lSize);
					loadOffset += width;
				}
			}
		} else {

			// each row only holds the pixels between its start offset and start + length
			byte[] mask = frame.maskData;
			byte[] tiled_x = frame.tileData;
			byte[] tiled_cx = frame.spriteData;
			for (int j = 0; j < sy; ++j) {
				int mLo = 0xFF & tiled_x[(fy + j)];
				int mHi = mLo + (0xFF & tiled_cx[(fy + j)]);
				// The stored span [mLo, mHi) is intersected with the visible window [xadj, xadj +
				// cw), and undersize indexes the row array, whose entry 0 is column mLo. Example:
				// mLo 5, length 10, xadj 8 and cw 20 give lMask 8, lSize 7 and undersize 3.
				int lMask = xadj > mLo ? xadj : mLo;
				int lSize = (mHi > xadj + cw ? xadj + cw : mHi) - lMask;
				// Rows whose span misses the visible window are skipped, but loadOffset still
				// advances below.
				if (lSize > 0) {
					int undersize = lMask - mLo;
					int[] rad = img[(fy + j)];
					int lTgtOffset;
					int lSrcPixel;
					int m;
					int thisPixel;
					if (flipH) {
						lSrcPixel = clipX - lMask + xadj + cw - 1;
						lTgtOffset = loadOffset + lSrcPixel;
						lSize = lSrcPixel < lSize ? lSrcPixel : lSize;
						// In this layout the keyed flag is not consulted: a nonzero maskData byte
						// turns on key-colour testing for that row, and zero rows are copied
						// whole.
						if (mask[(fy + j)] != 0) {
							for (m = 0; m < lSize; ++m) {
								if ((thisPixel = rad[(undersize + m)]) != keyColor) {
									dstImg[(lTgtOffset--)] = thisPixel;
								} else {
									--lTgtOffset;
								}

							}

						} else {
							for (m = 0; m < lSize; ++m) {
								dstImg[(lTgtOffset--)] = rad[(undersize + m)];
							}

						}

					} else {
						// Unmirrored destination start: the visible left edge plus how far the
						// span begins inside the window, lMask - xadj.
						lSrcPixel = loadOffset + clipX + lMask - xadj;
						if (mask[(fy + j)] != 0) {
							for (m = 0; m < lSize; ++m) {
								if ((thisPixel = rad[(undersize + m)]) != keyColor) {
									dstImg[(lSrcPixel++)] = thisPixel;
								} else {
									++lSrcPixel;
								}

							}

						} else {
							System.arraycopy(rad, undersize, dstImg, lSrcPixel, lSize);
						}

					}

				}

				loadOffset += width;
			}
		}

		return true;
	}

	/**
	 * Draws a frame with optional mirroring, palette tint and fade. Frames whose frame.time has
	 * both low bits clear go to blitSprite, which uses only flags bits 1 and 2. Others hold rows
	 * of unsigned byte palette indices in frame.tiles, looked up in frame.offsets, where each
	 * palette is frame.frame entries long. Flags: 1 makes index 0 transparent, 2 mirrors
	 * horizontally, 4 vertically, 8 fades by frameId's low byte, and 0x10 tints toward color. It
	 * returns false for a missing buffer or frame, for a palette number not below
	 * frame.frameCount, and after any indexed draw; it returns true when it delegated or drew
	 * nothing.
	 */
	public static final boolean drawSpriteTinted(int x,
										   int y,
										   int w,
										   int h,
										   SpriteFrame frame,
										   int old_xadj,
										   int old_yadj,
										   int flags,
										   int frameId,
										   int color)
	{
		int tintAlpha = 0;
		int fadeLevel = 0;
		int tintInv = 0;
		int fadeInv = 0;
		boolean trans_full = false;
		if (pixels == null) {
			return false;
		}

		if (frame == null) {
			return false;
		}

		if ((frame.time & (0x3)) == 0) {
			blitSprite(x, y, w, h, frame, old_xadj, old_yadj, flags);
			return true;
		}

		// bits 8-15 of frameId select the palette, bits 0-7 the fade level
		int index = (frameId >> 8) & 0xFF;
		if (index >= frame.frameCount) {
			return false;
		}

		int rgb = color & (0xFFFFFF);
		boolean keyed = (flags & (0x1)) == 1;
		boolean flipH = (flags & (0x2)) == 2;
		boolean flipV = (flags & (0x4)) == 4;
		boolean blend = (flags & (0x8)) == 8;
		boolean trans_alpha = (flags & (0x10)) == (0x10);

		if (trans_alpha) {
			// the top byte of color is the tint strength in 32nds
			tintAlpha = color >> 24;
			tintInv = 32 - tintAlpha;
			// Strength 0 turns the tint off. Strength 32 sets trans_full, which paints every drawn
			// pixel with rgb without reading the palette.
			if (tintAlpha == 0) {
				trans_alpha = false;
			} else if (tintAlpha == 32) {
				trans_full = true;
				trans_alpha = false;
			}
		}

		int[] palette;
		int paletteBase;
		if (trans_alpha) {
			int[] source = frame.offsets;
			// Builds a tinted copy of just the selected palette, so paletteBase becomes 0. Each
			// channel is masked in place, mixed as (tint * a + original * (32 - a)) >> 5 and
			// masked again; the largest product, 0xFF0000 * 32, still fits in a positive int.
			// Example: a 8, tint red 0xFF and palette red 0 give 0xFF0000 * 8 >> 5 = 0x3FC000,
			// masked to red 0x3F.
			palette = new int[frame.frame];
			int base = frame.frame * index;
			short count = frame.frame;
			int rd = rgb & (0xFF0000);
			int gr = rgb & (0xFF00);
			int bl = rgb & (0xFF);
			for (int i = 0; i < count; ++i) {
				int pix = source[(base + i)];
				palette[i] = rd * tintAlpha + (pix & 0xFF0000) * tintInv >> 5 & 0xFF0000
						| gr * tintAlpha + (pix & 0xFF00) * tintInv >> 5 & 0xFF00
						| bl * tintAlpha + (pix & 0xFF) * tintInv >> 5 & 0xFF;
			}

			paletteBase = 0;
		} else {
			// Untinted draws read the shared palette array in place, starting at the selected
			// palette's first entry.
			palette = frame.offsets;
			paletteBase = frame.frame * index;
		}

		if (blend) {
			// The fade weight in eighths is the low byte of frameId divided by 4. Example: 20
			// gives 5, so drawn pixels become 5/8 sprite plus 3/8 background. Weight 0 returns
			// without drawing, and 8 or more counts as opaque by switching blending off.
			fadeLevel = (frameId & 0xFF) >> 2;
			fadeInv = 8 - fadeLevel;
			if (fadeLevel <= 0) {
				return true;
			}

			if (fadeLevel >= 8) {
				blend = false;
			}

			if (trans_full && blend) {
				// With full tint and fade, the sprite's share of the fixed colour is computed once
				// here, so each pixel only adds the background share.
				rgb = ((rgb & 0xF8F8F8) >> 3) * fadeLevel;
			}
		}

		// As in blitSprite, keying also needs frame.time bit 0x20, and bit 0x10 selects the span
		// layout.
		if ((frame.time & (0x20)) == 0) {
			keyed = false;
		}

		boolean masked = (frame.time & (0x10)) == (0x10);
		if (old_xadj < 0) {
			old_xadj = 0;
		}

		if (old_yadj < 0) {
			old_yadj = 0;
		}

		int clipX = x > 0 ? x : 0;
		int clipY = y > clipTop ? y : clipTop;
		int clipW = x + w > clipRight ? clipRight : x + w;
		int clipH = y + h > clipBottom ? clipBottom : y + h;
		int xadj;
		if (flipH) {
			xadj = old_xadj + x + w - clipW;
		} else {
			xadj = old_xadj + clipX - x;
		}

		int yadj;
		// Vertical mirroring counts the rows cut from the bottom, the same way the horizontal case
		// counts columns cut from the right.
		if (flipV) {
			yadj = old_yadj + y + h - clipH;
		} else {
			yadj = old_yadj + clipY - y;
		}

		int cw = clipW - clipX > frame.x - xadj ? frame.x - xadj : clipW - clipX;
		int ch = clipH - clipY > frame.y - yadj ? frame.y - yadj : clipH - clipY;
		if ((cw <= 0) || (ch <= 0)) {
			return true;
		}

		int[] dstImg = pixels;
		int rowY;
		// Mirrored vertically, drawing starts at the bottom visible row and loadOffset moves up by
		// width per source row, while yadj is rewritten as frame.y - (yadj + ch) so the source
		// rows are still read downward.
		if (flipV) {
			rowY = clipY + ch - 1;
			yadj = frame.y - (yadj + ch);
		} else {
			rowY = clipY;
		}

		int loadOffset = rowY * width;
		if (flipH) {
			xadj = frame.x - (xadj + cw);
		}

		if (!masked) {
			// Indexed rows hold one byte per pixel, masked with 0xFF to read 0 to 255; in keyed
			// mode index 0, not a colour value, marks transparency.
			byte[][] rows = frame.tiles;
			int lStart = flipH ? clipX + cw - 1 : clipX;
			if (blend) {
				if (keyed) {
					for (int j = 0; j < ch; ++j) {
						byte[] row = rows[yadj + j];
						int t = loadOffset + lStart;
						if (trans_full) {
							for (int k = 0; k < cw; ++k) {
								if ((0xFF & row[xadj + k]) != 0) {
									dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
								}
								t += flipH ? -1 : 1;
							}
						} else {
							for (int k = 0; k < cw; ++k) {
								int idx = 0xFF & row[xadj + k];
								if (idx != 0) {
									// Example: fade 5 with a palette channel of 0xF8 over a
									// background channel of 0x08 gives 31 * 5 + 1 * 3 = 158.
									dstImg[t] = ((palette[paletteBase + idx] & 0xF8F8F8) >> 3) * fadeLevel
											+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
								}
								t += flipH ? -1 : 1;
							}
						}
						loadOffset += flipV ? -width : width;
					}
					return false;
				}

				for (int j = 0; j < ch; ++j) {
					byte[] row = rows[yadj + j];
					int t = loadOffset + lStart;
					if (trans_full) {
						for (int k = 0; k < cw; ++k) {
							dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
							t += flipH ? -1 : 1;
						}
					} else {
						for (int k = 0; k < cw; ++k) {
							dstImg[t] = ((palette[paletteBase + (0xFF & row[xadj + k])] & 0xF8F8F8) >> 3) * fadeLevel
									+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
							t += flipH ? -1 : 1;
						}
					}
					loadOffset += flipV ? -width : width;
				}
				return false;
			}

			if (keyed) {
				for (int j = 0; j < ch; ++j) {
					byte[] row = rows[yadj + j];
					int t = loadOffset + lStart;
					if (trans_full) {
						for (int k = 0; k < cw; ++k) {
							if ((0xFF & row[xadj + k]) != 0) {
								dstImg[t] = rgb;
							}
							t += flipH ? -1 : 1;
						}
					} else {
						for (int k = 0; k < cw; ++k) {
							int idx = 0xFF & row[xadj + k];
							if (idx != 0) {
								dstImg[t] = palette[paletteBase + idx];
							}
							t += flipH ? -1 : 1;
						}
					}
					loadOffset += flipV ? -width : width;
				}
				return false;
			}

			for (int j = 0; j < ch; ++j) {
				byte[] row = rows[yadj + j];
				int t = loadOffset + lStart;
				if (trans_full) {
					for (int k = 0; k < cw; ++k) {
						dstImg[t] = rgb;
						t += flipH ? -1 : 1;
					}
				} else {
					for (int k = 0; k < cw; ++k) {
						dstImg[t] = palette[paletteBase + (0xFF & row[xadj + k])];
						t += flipH ? -1 : 1;
					}
				}
				loadOffset += flipV ? -width : width;
			}
			return false;
		}

		// The span layout works as in blitSprite, with sy walking the source rows from yadj; each
		// row's maskData byte, not the keyed flag, decides whether index 0 is skipped.
		byte[] mask = frame.maskData;
		byte[] tiled_x = frame.tileData;
		byte[] tiled_cx = frame.spriteData;
		byte[][] rows = frame.tiles;
		int sy = yadj;
		for (int j = 0; j < ch; ++j) {
			int mLo = 0xFF & tiled_x[sy];
			int mHi = (0xFF & tiled_cx[sy]) + mLo;
			int lMask = xadj > mLo ? xadj : mLo;
			int lSize = (mHi > xadj + cw ? xadj + cw : mHi) - lMask;
			if (lSize > 0) {
				int undersize = lMask - mLo;
				byte[] row = rows[sy];
				int t;
				int count;
				if (flipH) {
					int lSrcPixel = clipX - lMask + xadj + cw - 1;
					t = loadOffset + lSrcPixel;
					count = lSrcPixel < lSize ? lSrcPixel : lSize;
				} else {
					t = loadOffset + clipX + lMask - xadj;
					count = lSize;
				}

				if (blend) {
					if (mask[sy] != 0) {
						if (trans_full) {
							for (int m = 0; m < count; ++m) {
								if ((0xFF & row[undersize + m]) != 0) {
									dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
								}
								t += flipH ? -1 : 1;
							}
						} else {
							for (int m = 0; m < count; ++m) {
								int idx = 0xFF & row[undersize + m];
								if (idx != 0) {
									dstImg[t] = ((palette[paletteBase + idx] & 0xF8F8F8) >> 3) * fadeLevel
											+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
								}
								t += flipH ? -1 : 1;
							}
						}
					} else if (trans_full) {
						for (int m = 0; m < count; ++m) {
							dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
							t += flipH ? -1 : 1;
						}
					} else {
						for (int m = 0; m < count; ++m) {
							dstImg[t] = ((palette[paletteBase + (0xFF & row[undersize + m])] & 0xF8F8F8) >> 3) * fadeLevel
									+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
							t += flipH ? -1 : 1;
						}
					}
				} else if (mask[sy] != 0) {
					if (trans_full) {
						for (int m = 0; m < count; ++m) {
							if ((0xFF & row[undersize + m]) != 0) {
								dstImg[t] = rgb;
							}
							t += flipH ? -1 : 1;
						}
					} else {
						for (int m = 0; m < count; ++m) {
							int idx = 0xFF & row[undersize + m];
							if (idx != 0) {
								dstImg[t] = palette[paletteBase + idx];
							}
							t += flipH ? -1 : 1;
						}
					}
				} else if (trans_full) {
					for (int m = 0; m < count; ++m) {
						dstImg[t] = rgb;
						t += flipH ? -1 : 1;
					}
				} else {
					for (int m = 0; m < count; ++m) {
						dstImg[t] = palette[paletteBase + (0xFF & row[undersize + m])];
						t += flipH ? -1 : 1;
					}
				}
			}

			loadOffset += flipV ? -width : width;
			sy++;
		}
		return false;
	}

	/**
	 * Stretches a frame so that srcW by srcH source pixels cover the w by h destination rectangle,
	 * sampling the nearest source pixel with 16.16 fixed-point steps. When the sizes match it
	 * hands over to drawSpriteTinted with source x 0 and frameId 0, so palette 0 and fade level 0.
	 * Direct-colour frames use flags bits 1 and 2 only and return true. Indexed frames use
	 * drawSpriteTinted's flag bits, except that a set fade bit returns true without drawing, and
	 * they return false after drawing. old_xadj is not used on either scaled path.
	 */
	public static final boolean drawSpriteScaled(int x,
												 int y,
												 int w,
												 int h,
												 SpriteFrame frame,
												 int old_xadj,
												 int old_yadj,
												 int srcW,
												 int srcH,
												 int flags,
												 int frameId,
												 int color)
	{
		int tintAlpha = 0;
		int tintInv = 0;
		boolean trans_full = false;
		if (w == srcW && h == srcH) {
			return drawSpriteTinted(x, y, w, h, frame, 0, old_yadj, flags, 0, color);
		}

		if (pixels == null) {
			return false;
		}

		if (frame == null) {
			return false;
		}

		if ((frame.time & 0x3) == 0) {
			// Direct-colour scaling starts sampling at source column 0 because xadjBase is fixed
			// at 0.
			int xadjBase = 0;
			if (w == srcW && h == srcH) {
				blitSprite(x, y, w, h, frame, xadjBase, old_yadj, flags);
			} else if (pixels != null && frame != null) {
				boolean keyed = (flags & 0x1) == 1;
				boolean flipH = (flags & 0x2) == 2;
				if ((frame.time & 0x20) == 0) {
					keyed = false;
				}

				boolean masked = (frame.time & 0x10) == 0x10;
				if (xadjBase < 0) {
					xadjBase = 0;
				}

				if (old_yadj < 0) {
					old_yadj = 0;
				}

				// 16.16 fixed-point source step per destination pixel
				int stepX = (srcW << 16) / w;
				// Example: srcW 32 drawn at w 64 gives stepX 0x8000, half a source pixel per
				// destination pixel.
				int stepY = (srcH << 16) / h;
				int clipX = x > 0 ? x : 0;
				int clipY = y > clipTop ? y : clipTop;
				int clipW = x + w > clipRight ? clipRight : x + w;
				int clipH = y + h > clipBottom ? clipBottom : y + h;
				int cw = clipW - clipX;
				int ch = clipH - clipY;
				if (cw > 0 && ch > 0) {
					// srcCw and srcCh are the clipped width and height converted back to source
					// pixels.
					int srcCw = cw * stepX >> 16;
					int srcCh = ch * stepY >> 16;
					int xadj;
					int fracX;
					if (flipH) {
						xadj = xadjBase + ((x + w - clipW) * stepX >> 16);
						// fracX is the fractional part of the skipped distance minus half a step;
						// positions advance before each read, so samples land mid-pixel. Example:
						// no clipping and stepX 0x8000 start at -0x4000, then read columns 0, 0,
						// 1, 1, 2 as posX becomes 0x4000, 0xC000, 0x14000, 0x1C000, 0x24000.
						fracX = ((x + w - clipW) * stepX & 0xFFFF) - (stepX >> 1);
					} else {
						xadj = xadjBase + ((clipX - x) * stepX >> 16);
						fracX = ((clipX - x) * stepX & 0xFFFF) - (stepX >> 1);
					}

					int yadj = old_yadj + ((clipY - y) * stepY >> 16);
					int fracY = ((clipY - y) * stepY & 0xFFFF) - (stepY >> 1);
					// If the sampled run would pass the source width frame.x, the destination
					// width is cut to what the remaining columns cover. Example: frame.x 32, xadj
					// 20 and stepX 0x8000 give cw (12 << 16) / 0x8000 = 24.
					if (xadj + srcCw > frame.x) {
						cw = (frame.x - xadj << 16) / stepX;
						srcCw = frame.x - xadj;
					}

					if (yadj + srcCh > frame.y) {
						ch = (frame.y - yadj << 16) / stepY;
					}

					if (cw > 0 && ch > 0) {
						int[] dstImg = pixels;
						int loadOffset = clipY * width;
						int keyColor = frame.duration;
						int posY = fracY;
						if (!masked) {
							int[][] img = frame.pixels;
							int lStart = flipH ? clipX + cw - 1 : clipX;
							if (keyed) {
								for (int j = 0; j < ch; ++j) {
									// Each destination row advances posY by one step and reads
									// source row yadj plus its integer part.
									int[] rad = img[yadj + ((posY += stepY) >> 16)];
									int t = loadOffset + lStart;
									int posX = fracX;
									if (flipH) {
										for (int k = 0; k < cw; ++k) {
											int thisPixel;
											if ((thisPixel = rad[xadj + ((posX += stepX) >> 16)]) != keyColor) {
												dstImg[t--] = thisPixel;
											} else {
												t--;
											}
										}
									} else {
										for (int k = 0; k < cw; ++k) {
											int thisPixel;
											if ((thisPixel = rad[xadj + ((posX += stepX) >> 16)]) != keyColor) {
												dstImg[t++] = thisPixel;
											} else {
												t++;
											}
										}
									}
									loadOffset += width;
								}
								return true;
							}

							for (int j = 0; j < ch; ++j) {
								int[] rad = img[yadj + ((posY += stepY) >> 16)];
								int t = loadOffset + lStart;
								int posX = fracX;
								if (flipH) {
									for (int k = 0; k < cw; ++k) {
										dstImg[t--] = rad[xadj + ((posX += stepX) >> 16)];
									}
								} else {
									for (int k = 0; k < cw; ++k) {
										dstImg[t++] = rad[xadj + ((posX += stepX) >> 16)];
									}
								}
								loadOffset += width;
							}
							return true;
						}

						byte[] mask = frame.maskData;
						byte[] tiled_x = frame.tileData;
						byte[] tiled_cx = frame.spriteData;
						int[][] img = frame.pixels;
						// Span rows: the stored span is intersected with the sampled source range
						// [xadj, xadj + srcCw), and the destination start moves right by the
						// span's offset scaled back to destination pixels, (lMask - xadj) * 65536
						// / stepX.
						for (int j = 0; j < ch; ++j) {
							int rowIndex = yadj + ((posY += stepY) >> 16);
							int mLo = 0xFF & tiled_x[rowIndex];
							int mHi = (0xFF & tiled_cx[rowIndex]) + mLo;
							int lMask = xadj > mLo ? xadj : mLo;
							int lSize = (mHi > xadj + srcCw ? xadj + srcCw : mHi) - lMask;
							if (lSize > 0) {
								int undersize = lMask - mLo;
								int posX = fracX;
								int[] rad = img[rowIndex];
								int t;
								int count;
								if (flipH) {
									int lSrcPixel = clipX - (lMask - xadj << 16) / stepX + cw - 1;
									t = loadOffset + lSrcPixel;
									count = lSrcPixel;
								} else {
									int lSrcPixel = clipX + (lMask - xadj << 16) / stepX;
									t = loadOffset + lSrcPixel;
									count = clipRight - lSrcPixel;
								}

								// count bounds the writes by the distance to clipRight, or by
								// lSrcPixel when mirrored, and each loop also stops once the
								// sample offset reaches lSize.
								if (count > 0) {
									int srcOffset;
									if (mask[rowIndex] != 0) {
										if (flipH) {
											for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
												int thisPixel;
												if ((thisPixel = rad[undersize + srcOffset]) != keyColor) {
													dstImg[t--] = thisPixel;
												} else {
													t--;
												}
											}
										} else {
											for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
												int thisPixel;
												if ((thisPixel = rad[undersize + srcOffset]) != keyColor) {
													dstImg[t++] = thisPixel;
												} else {
													t++;
												}
											}
										}
									} else if (flipH) {
										for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
											dstImg[t--] = rad[undersize + srcOffset];
										}
									} else {
										for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
											dstImg[t++] = rad[undersize + srcOffset];
										}
									}
								}
							}
							loadOffset += width;
						}
						return true;
					}
				}
			}
			return true;
		}

		// Frames with no palettes draw nothing and return false.
		if (0 >= frame.frameCount) {
			return false;
		}

		int rgb = color & 0xFFFFFF;
		boolean keyed = (flags & 0x1) == 1;
		boolean flipH = (flags & 0x2) == 2;
		boolean flipV = (flags & 0x4) == 4;
		boolean blend = (flags & 0x8) == 8;
		boolean trans_alpha = (flags & 0x10) == 0x10;
		if (trans_alpha) {
			tintAlpha = color >> 24;
			tintInv = 32 - tintAlpha;
			if (tintAlpha == 0) {
				trans_alpha = false;
			} else if (tintAlpha == 32) {
				trans_full = true;
				trans_alpha = false;
			}
		}

		// scaled frames always use the first palette
		int[] palette;
		int paletteBase;
		if (trans_alpha) {
			int[] source = frame.offsets;
			palette = new int[frame.frame];
			int base = 0;
			short count = frame.frame;
			int rd = rgb & 0xFF0000;
			int gr = rgb & 0xFF00;
			int bl = rgb & 0xFF;
			for (int i = 0; i < count; ++i) {
				int pix = source[base + i];
				palette[i] = rd * tintAlpha + (pix & 0xFF0000) * tintInv >> 5 & 0xFF0000
						| gr * tintAlpha + (pix & 0xFF00) * tintInv >> 5 & 0xFF00
						| bl * tintAlpha + (pix & 0xFF) * tintInv >> 5 & 0xFF;
			}
			paletteBase = 0;
		} else {
			palette = frame.offsets;
			paletteBase = 0;
		}

		// A set fade flag ends the call here with true and nothing drawn, so fadeLevel and fadeInv
		// below stay 0.
		if (blend) {
			return true;
		}

		int fadeLevel = 0;
		int fadeInv = 0;
		if ((frame.time & 0x20) == 0) {
			keyed = false;
		}

		boolean masked = (frame.time & 0x10) == 0x10;
		if (old_yadj < 0) {
			old_yadj = 0;
		}

		int stepX = (srcW << 16) / w;
		int stepY = (srcH << 16) / h;
		int clipX = x > 0 ? x : 0;
		int clipY = y > clipTop ? y : clipTop;
		int clipW = x + w > clipRight ? clipRight : x + w;
		int clipH = y + h > clipBottom ? clipBottom : y + h;
		int cw = clipW - clipX;
		int ch = clipH - clipY;
		if (cw > 0 && ch > 0) {
			int srcCw = cw * stepX >> 16;
			int srcCh = ch * stepY >> 16;
			int xadj;
			int fracX;
			if (flipH) {
				// The indexed scaled path takes the column start from clipping alone, while the
				// row start adds old_yadj.
				xadj = (x + w - clipW) * stepX >> 16;
				fracX = ((x + w - clipW) * stepX & 0xFFFF) - (stepX >> 1);
			} else {
				xadj = (clipX - x) * stepX >> 16;
				fracX = ((clipX - x) * stepX & 0xFFFF) - (stepX >> 1);
			}

			int yadj;
			int fracY;
			if (flipV) {
				yadj = old_yadj + ((y + h - clipH) * stepY >> 16);
				fracY = ((y + h - clipH) * stepY & 0xFFFF) - (stepY >> 1);
			} else {
				yadj = old_yadj + ((clipY - y) * stepY >> 16);
				fracY = ((clipY - y) * stepY & 0xFFFF) - (stepY >> 1);
			}

			if (xadj + srcCw > frame.x) {
				cw = (frame.x - xadj << 16) / stepX;
				srcCw = frame.x - xadj;
			}

			// srcCh is updated along with ch because the vertically mirrored start below is
			// computed from it.
			if (yadj + srcCh > frame.y) {
				ch = (frame.y - yadj << 16) / stepY;
				srcCh = frame.y - yadj;
			}

			if (cw > 0 && ch > 0) {
				int[] dstImg = pixels;
				int rowY;
				// Mirrored vertically, drawing starts at the bottom visible row and moves up, with
				// yadj rewritten as frame.y - (yadj + srcCh).
				if (flipV) {
					rowY = clipY + ch - 1;
					yadj = frame.y - (yadj + srcCh);
				} else {
					rowY = clipY;
				}

				int loadOffset = rowY * width;
				int posY = fracY;
				if (!masked) {
					// These loops follow drawSpriteTinted's, except that each source row and
					// column comes from the stepped positions posY and posX.
					byte[][] rows = frame.tiles;
					int lStart = flipH ? clipX + cw - 1 : clipX;
					if (blend) {
						if (keyed) {
							for (int j = 0; j < ch; ++j) {
								byte[] row = rows[yadj + ((posY += stepY) >> 16)];
								int t = loadOffset + lStart;
								int posX = fracX;
								if (trans_full) {
									for (int k = 0; k < cw; ++k) {
										if ((0xFF & row[xadj + ((posX += stepX) >> 16)]) != 0) {
											dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
										}
										t += flipH ? -1 : 1;
									}
								} else {
									for (int k = 0; k < cw; ++k) {
										int idx = 0xFF & row[xadj + ((posX += stepX) >> 16)];
										if (idx != 0) {
											dstImg[t] = ((palette[paletteBase + idx] & 0xF8F8F8) >> 3) * fadeLevel
													+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
										}
										t += flipH ? -1 : 1;
									}
								}
								loadOffset += flipV ? -width : width;
							}
							return false;
						}

						for (int j = 0; j < ch; ++j) {
							byte[] row = rows[yadj + ((posY += stepY) >> 16)];
							int t = loadOffset + lStart;
							int posX = fracX;
							if (trans_full) {
								for (int k = 0; k < cw; ++k) {
									dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
									t += flipH ? -1 : 1;
								}
							} else {
								for (int k = 0; k < cw; ++k) {
									dstImg[t] = ((palette[paletteBase + (0xFF & row[xadj + ((posX += stepX) >> 16)])] & 0xF8F8F8) >> 3) * fadeLevel
											+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
									t += flipH ? -1 : 1;
								}
							}
							loadOffset += flipV ? -width : width;
						}
						return false;
					}

					if (keyed) {
						for (int j = 0; j < ch; ++j) {
							byte[] row = rows[yadj + ((posY += stepY) >> 16)];
							int t = loadOffset + lStart;
							int posX = fracX;
							if (trans_full) {
								for (int k = 0; k < cw; ++k) {
									if ((0xFF & row[xadj + ((posX += stepX) >> 16)]) != 0) {
										dstImg[t] = rgb;
									}
									t += flipH ? -1 : 1;
								}
							} else {
								for (int k = 0; k < cw; ++k) {
									int idx = 0xFF & row[xadj + ((posX += stepX) >> 16)];
									if (idx != 0) {
										dstImg[t] = palette[paletteBase + idx];
									}
									t += flipH ? -1 : 1;
								}
							}
							loadOffset += flipV ? -width : width;
						}
						return false;
					}

					for (int j = 0; j < ch; ++j) {
						byte[] row = rows[yadj + ((posY += stepY) >> 16)];
						int t = loadOffset + lStart;
						int posX = fracX;
						if (trans_full) {
							for (int k = 0; k < cw; ++k) {
								dstImg[t] = rgb;
								t += flipH ? -1 : 1;
							}
						} else {
							for (int k = 0; k < cw; ++k) {
								dstImg[t] = palette[paletteBase + (0xFF & row[xadj + ((posX += stepX) >> 16)])];
								t += flipH ? -1 : 1;
							}
						}
						loadOffset += flipV ? -width : width;
					}
					return false;
				}

				byte[] mask = frame.maskData;
				byte[] tiled_x = frame.tileData;
				byte[] tiled_cx = frame.spriteData;
				byte[][] rows = frame.tiles;
				for (int j = 0; j < ch; ++j) {
					int rowIndex = yadj + ((posY += stepY) >> 16);
					int mLo = 0xFF & tiled_x[rowIndex];
					int mHi = (0xFF & tiled_cx[rowIndex]) + mLo;
					int lMask = xadj > mLo ? xadj : mLo;
					int lSize = (mHi > xadj + srcCw ? xadj + srcCw : mHi) - lMask;
					if (lSize > 0) {
						int undersize = lMask - mLo;
						int posX = fracX;
						byte[] row = rows[rowIndex];
						int t;
						int count;
						if (flipH) {
							int lSrcPixel = clipX - (lMask - xadj << 16) / stepX + cw - 1;
							t = loadOffset + lSrcPixel;
							count = lSrcPixel;
						} else {
							int lSrcPixel = clipX + (lMask - xadj << 16) / stepX;
							t = loadOffset + lSrcPixel;
							count = clipRight - lSrcPixel;
						}

						if (count > 0) {
							int srcOffset;
							if (blend) {
								if (mask[rowIndex] != 0) {
									if (trans_full) {
										for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
											if ((0xFF & row[undersize + srcOffset]) != 0) {
												dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
											}
											t += flipH ? -1 : 1;
										}
									} else {
										for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
											int idx = 0xFF & row[undersize + srcOffset];
											if (idx != 0) {
												dstImg[t] = ((palette[paletteBase + idx] & 0xF8F8F8) >> 3) * fadeLevel
														+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
											}
											t += flipH ? -1 : 1;
										}
									}
								} else if (trans_full) {
									for (int n = 0; n < count && ((posX += stepX) >> 16) < lSize; n++) {
										dstImg[t] = rgb + ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
										t += flipH ? -1 : 1;
									}
								} else {
									for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
										dstImg[t] = ((palette[paletteBase + (0xFF & row[undersize + srcOffset])] & 0xF8F8F8) >> 3) * fadeLevel
												+ ((dstImg[t] & 0xF8F8F8) >> 3) * fadeInv;
										t += flipH ? -1 : 1;
									}
								}
							} else if (mask[rowIndex] != 0) {
								if (trans_full) {
									for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
										if ((0xFF & row[undersize + srcOffset]) != 0) {
											dstImg[t] = rgb;
										}
										t += flipH ? -1 : 1;
									}
								} else {
									for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
										int idx = 0xFF & row[undersize + srcOffset];
										if (idx != 0) {
											dstImg[t] = palette[paletteBase + idx];
										}
										t += flipH ? -1 : 1;
									}
								}
							} else if (trans_full) {
								for (int n = 0; n < count && ((posX += stepX) >> 16) < lSize; n++) {
									dstImg[t] = rgb;
									t += flipH ? -1 : 1;
								}
							} else {
								for (int n = 0; n < count && (srcOffset = (posX += stepX) >> 16) < lSize; n++) {
									dstImg[t] = palette[paletteBase + (0xFF & row[undersize + srcOffset])];
									t += flipH ? -1 : 1;
								}
							}
						}
					}
					loadOffset += flipV ? -width : width;
				}
				return false;
			}
			return true;
		}
		return true;
	}

	// Flag 4 draws a vertical gradient to endColor, flag 0x10 averages with the background,
	// flag 2 blends by the weight in bits 8-15.
	public static final boolean fillRect(int x,
										 int y,
										 int w,
										 int h,
										 int flags,
										 int color,
										 int endColor)
	{
		int dstWeight = 0;
		int srcWeight = 0;
		if (pixels == null) {
			return false;
		}

		// The rectangle is clipped to columns 0 to clipRight and rows clipTop to clipBottom; an
		// empty result draws nothing and still returns true.
		int clipX = x > 0 ? x : 0;
		int clipY = y > clipTop ? y : clipTop;
		int clipW = x + w > clipRight ? clipRight : x + w;
		int clipH = y + h > clipBottom ? clipBottom : y + h;
		if (clipW > clipX && clipH > clipY) {
			boolean gradient = (flags & 0x4) == 4;
			// A gradient between equal colours is drawn as a plain fill.
			if (gradient && color == endColor) {
				gradient = false;
			}

			// The 0x10 halving mode takes precedence over weighted blending.
			boolean half = (flags & 0x10) == 0x10;
			boolean blend;
			if (half) {
				blend = false;
			} else {
				// The weight in bits 8-15 is in 32nds: 0 returns without drawing, 32 becomes an
				// opaque fill, and other values are divided by 4 into eighths. Example: flags
				// 0x1002 give weight 16, so srcWeight 4 and dstWeight 4, an even mix.
				dstWeight = flags >> 8 & 0xFF;
				blend = (flags & 0x2) == 2;
				if (blend) {
					if (dstWeight == 0) {
						return true;
					}

					if (dstWeight == 32) {
						blend = false;
					}

					srcWeight = dstWeight >> 2;
					dstWeight = 8 - srcWeight;
				}
			}

			int loadOffset = clipY * width;
			int rowCount = clipH - clipY;
			int[] dstImg = pixels;
			if (gradient) {
				int lastColor = 0;
				int r1 = color >> 16 & 0xFF;
				int g1 = color >> 8 & 0xFF;
				int b1 = color & 0xFF;
				int r2 = endColor >> 16 & 0xFF;
				int g2 = endColor >> 8 & 0xFF;
				int b2 = endColor & 0xFF;
				// Gradient rows are numbered from the unclipped top y, so clipping the top leaves
				// the colours where they would have been. Each channel is (start * (h - row) + end
				// * row) / h. Example: h 4 with red 0 to 200 gives 50 on row 1 and 150 on the last
				// row, 3.
				int endRow = clipH - y;
				int cols = clipW - clipX;
				for (int row = clipY - y; row < endRow; row++) {
					int inv = h - row;
					int rowColor = (r1 * inv + r2 * row) / h << 16 | (g1 * inv + g2 * row) / h << 8
							| (b1 * inv + b2 * row) / h;
					int start = loadOffset + clipX;
					if (half) {
						// Halving clears each channel's low bit before shifting right by 1, so the
						// two halves add to at most 254 and cannot carry.
						int halfColor = (rowColor & 0xFEFEFE) >> 1;
						for (int k = 0; k < cols; k++) {
							dstImg[start + k] = ((dstImg[start + k] & 0xFEFEFE) >> 1) + halfColor;
						}
					} else if (blend) {
						int add = ((rowColor & 0xF8F8F8) >> 3) * srcWeight;
						for (int k = 0; k < cols; k++) {
							dstImg[start + k] = ((dstImg[start + k] & 0xF8F8F8) >> 3) * dstWeight + add;
						}
					} else {
						// rows of the same colour are copied from the row above
						if (row == clipY - y || lastColor != rowColor) {
							for (int k = 0; k < cols; k++) {
								dstImg[start + k] = rowColor;
							}
						} else {
							System.arraycopy(dstImg, start - width, dstImg, start, cols);
						}
						lastColor = rowColor;
					}
					loadOffset += width;
				}
				return true;
			}

			int cols = clipW - clipX;
			if (half) {
				int halfColor = (color & 0xFEFEFE) >> 1;
				for (int row = 0; row < rowCount; row++) {
					int start = loadOffset + clipX;
					for (int k = 0; k < cols; k++) {
						dstImg[start + k] = ((dstImg[start + k] & 0xFEFEFE) >> 1) + halfColor;
					}
					loadOffset += width;
				}
				return true;
			}

			if (blend) {
				int add = ((color & 0xF8F8F8) >> 3) * srcWeight;
				for (int row = 0; row < rowCount; row++) {
					int start = loadOffset + clipX;
					for (int k = 0; k < cols; k++) {
						dstImg[start + k] = ((dstImg[start + k] & 0xF8F8F8) >> 3) * dstWeight + add;
					}
					loadOffset += width;
				}
				return true;
			}

			// Solid fills write the first row once, then copy each later row from the row just
			// above, which is already complete.
			int start = loadOffset + clipX;
			for (int k = 0; k < cols; k++) {
				dstImg[start + k] = color;
			}

			int rowOffset = loadOffset + width;
			for (int row = 1; row < rowCount; row++) {
				int rowStart = rowOffset + clipX;
				System.arraycopy(dstImg, rowStart - width, dstImg, rowStart, cols);
				rowOffset += width;
			}
			return true;
		}
		return true;
	}

	/**
	 * Draws the decimal digits of value's magnitude, most significant on the left, each digitWidth
	 * wide, with no sign. Each digit is a drawSpriteTinted call with flags 1 (keyed) and frameId
	 * 0, whose source offset digit * digitWidth picks the glyph. Example: value 407 with
	 * digitWidth 6 gives 3 digits: 7 at x + 12 from source column 42, 0 at x + 6 from column 0,
	 * and 4 at x from column 24.
	 */
	public static final boolean drawNumber(int value,
										   int x,
										   int y,
										   SpriteFrame frame,
										   int xOffset,
										   int yOffset,
										   int digitWidth,
										   int digitHeight,
										   int style)
	{
		int digits = 0;
		int rest = value < 0 ? -value : value;
		if (pixels == null) {
			return false;
		}

		if (frame == null) {
			return false;
		}

		for (; rest > 0; rest /= 10) {
			digits++;
		}

		// Zero produces no digits in the counting loop, so it is forced to one digit and drawn as
		// a single 0.
		if (digits == 0) {
			digits = 1;
		}

		// digits are laid out side by side in the frame, 0 to 9
		int remaining = value < 0 ? -value : value;
		for (int n = 0; n < digits; n++) {
			int digit = remaining % 10;
			remaining /= 10;
			// The n-th lowest digit goes in slot digits - n - 1 counted from x, so the loop fills
			// from the right.
			drawSpriteTinted(x + (digits - n - 1) * digitWidth, y, digitWidth, digitHeight, frame, digit * digitWidth, 0, 1, 0, 0);
		}
		return true;
	}

	public static final boolean drawBorder(int xPos,
										   int yPos,
										   int w,
										   int h,
										   int border,
										   int color)
	{
		if (pixels == null) {
			return false;
		}

		// Outlines (xPos, yPos) to (xPos + w, yPos + h) inclusive: the top and bottom runs cover
		// columns xPos to xPos + w - 1, and the side runs cover rows yPos to yPos + h - 1.
		fillRect(xPos, yPos, w, 1, 0, color, 0);
		fillRect(xPos, yPos + h, w, 1, 0, color, 0);
		fillRect(xPos, yPos, 1, h, 0, color, 0);
		fillRect(xPos + w, yPos, 1, h, 0, color, 0);
		int px = xPos;
		int py = yPos;
		int step = 0;
		// The outer loop body runs once, with step 0 and limit 0. Corner bit 1 picks the left or
		// right column and bit 2 the top or bottom row, so values 4 to 7 repeat 0 to 3, and the
		// four corner pixels are set, including (xPos + w, yPos + h), which no rectangle covers.
		for (int limit = 0; step <= limit; limit--, step++) {
			for (int corner = 0; corner < 8; corner++) {
				int cx;
				if ((corner & 1) == 1) {
					cx = px;
				} else {
					cx = px + w;
				}

				int cy;
				if ((corner & 2) == 2) {
					cy = py;
				} else {
					cy = py + h;
				}

				// Corner points bypass fillRect, so each is clip-checked here.
				if (cx >= 0 && cx < clipRight && cy >= clipTop && cy < clipBottom) {
					pixels[cy * width + cx] = color;
				}
			}
		}
		return true;
	}

	public static final boolean drawLine(int x1, int y1, int x2, int y2, int color)
	{
		if (pixels == null) {
			return false;
		}

		// Axis-aligned lines become one-pixel fillRect calls of length |delta| from the smaller
		// end, so the far endpoint is not drawn and equal endpoints draw nothing.
		if (x1 == x2) {
			if (y1 < y2) {
				fillRect(x1, y1, 1, y2 - y1, 0, color, 0);
			} else {
				fillRect(x1, y2, 1, y1 - y2, 0, color, 0);
			}
			return true;
		}

		if (y1 == y2) {
			if (x1 < x2) {
				fillRect(x1, y1, x2 - x1, 1, 0, color, 0);
			} else {
				fillRect(x2, y1, x1 - x2, 1, 0, color, 0);
			}
			return true;
		}

		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		// 16.16 fixed-point slope along the longer axis
		if (dx > dy) {
			// Example: (0, 0) to (10, 5) gives slope 0x8000 and rows 0, 0, 1, 1, 2 and so on for x
			// 0 to 9. The slope is the same whichever end comes first, so swapping the ends to
			// walk x upward keeps it.
			int slope = (y2 - y1 << 16) / (x2 - x1);
			if (x1 > x2) {
				int temp = x1;
				x1 = x2;
				x2 = temp;
				y1 = y2;
			}

			int acc = 0;
			for (int px = x1; px < x2; px++) {
				int py = y1 + (acc >> 16);
				// Each pixel is clip-checked on its own, including the left edge at 0.
				if (px >= 0 && px < clipRight && py >= clipTop && py < clipBottom) {
					pixels[py * width + px] = color;
				}
				acc += slope;
			}
			return true;
		}

		// Steep lines step y by one pixel and move x by the slope per row, after the same kind of
		// swap so that y walks upward.
		int slope = (x2 - x1 << 16) / (y2 - y1);
		if (y1 > y2) {
			x1 = x2;
			int temp = y1;
			y1 = y2;
			y2 = temp;
		}

		int acc = 0;
		for (int py = y1; py < y2; py++) {
			int px;
			if ((px = x1 + (acc >> 16)) >= 0 && px < clipRight && py >= clipTop && py < clipBottom) {
				pixels[py * width + px] = color;
			}
			acc += slope;
		}
		return true;
	}

	/**
	 * Passes every argument unchanged to TileResources.drawText and returns its result; this
	 * method does not touch the framebuffer itself.
	 */
	public static final int decodeBlock(short[] text,
										int start,
										int count,
										int x,
										int y,
										int[] clip,
										int color,
										boolean wrap,
										boolean wholeGlyphs)
	{
		return TileResources.drawText(text, start, count, x, y, clip, color, wrap, wholeGlyphs);
	}
}
