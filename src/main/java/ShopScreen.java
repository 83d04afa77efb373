/**
 * Runs a shop and menu scene with six tabbed modes: progression stats, weapons, objects, save
 * slots, missions and settings. render draws the active mode and onKey changes state. A tab change
 * is a two-phase fade: onKey sets nextMode (or buyPending) and transition 1, then finishStep
 * applies the new mode, starts transition 2 and later clears it. update counts up the inherited
 * result field that animates both phases. render fills itemCount and pageSize only when itemCount
 * is 0, and onKey's wrapping and clamping read them, so each view change zeroes itemCount to force
 * a recount. Purchases and saves write into CMainApp.instance.progress and its save slots, and
 * finishStep's stage 1 replaces CMainApp.screen according to mode.
 */
public final class ShopScreen extends Scene
{
	// Runtime state
	private int mode;	// 0=PROGRESSION 1=WEAPONS 2=OBJECTS 3=SAVE SLOTS 4=MISSIONS 5=SETTINGS
	/**
	 * Its meaning depends on mode: it is the row index in the weapons, objects, save slots,
	 * missions and settings lists. In the weapon and mission detail views it stays on the chosen
	 * item, and finishStep hands it to GameScene as the mission.
	 */
	private int cursor;	// menu cursor index
	/**
	 * onKey sets this to 1 and finishStep sets it to 2; render combines it with result to pick the
	 * tab-icon fade frame.
	 */
	private int transition;	// 0=none 1=fade-out 2=fade-in
	private int nextMode;	// pending mode during transition
	/**
	 * Each value picks a row of sprite 1018, which render slices into eight equal rows; init,
	 * onKey and finishStep set the pair per view.
	 */
	private int[] softKeys = new int[2];	// soft key frames [left, right]; 8=none
	private int scrollOffset;	// list scroll position
	/**
	 * Zero means not yet counted. The next render of a list or detail view stores its row count
	 * here and its visible rows in pageSize, and onKey then uses both for wrapping and clamping.
	 */
	private int itemCount;	// total items in current mode
	/**
	 * Holds a value only after render has filled it; onKey's scroll limits subtract it from
	 * itemCount.
	 */
	private int pageSize;	// visible items per page
	/**
	 * finishStep's transition branch reads this to send the fade to mode 5 instead of nextMode,
	 * and clears it there.
	 */
	private boolean buyPending;	// true when the back key triggers transition to Settings
	private boolean detailOpen;	// true when showing full description in Upgrades mode
	/**
	 * Put back into scrollOffset when the back key closes the mission detail, so the list
	 * reappears at the same position.
	 */
	private int savedScroll;	// scroll position saved before opening detail view
	private boolean subViewOpen;	// true when showing item detail in Weapons mode
	/**
	 * Put back into scrollOffset when the back key closes the weapon detail.
	 */
	private int savedSubScroll;	// scroll position saved before opening subview

	// Upgrade prices: base price × terrain upgradeFactor / 100
	private static final int[] MISSION_BONUSES =
	{
		0, 9000, 12000, 15000, 17000, 20000, 23000, 26000,
		29000, 32000, 35000, 38000, 41000, 44000
	};

	/**
	 * Has nothing to tear down and returns true.
	 */
	protected final boolean onExit()
	{
		return true;
	}
	/**
	 * Clears the sub-view flags and opens on the missions list. It uses soft keys 6 and 8, the
	 * same pair finishStep assigns to mode 4, and then calls the inherited start.
	 */
	protected final boolean init()
	{
		detailOpen = false;
		savedScroll = 0;
		subViewOpen = false;
		savedSubScroll = 0;
		buyPending = false;
		transition = 0;
		mode = 4;	// start at MISSIONS
		nextMode = mode;
		cursor = 0;
		softKeys[0] = 6;
		softKeys[1] = 8;

		start(1, 4, 0, true);
		return true;
	}
	/**
	 * Draws back to front: background, tab strip with the active-tab highlight, panel, animated
	 * tab icons, arrows and scrollbar track, then the view chosen by mode and its sub-view flags,
	 * and finally the soft keys. clipTop is forced to 0 for the whole draw, and the caller's value
	 * is restored before returning.
	 */
	protected final boolean render()
	{
		// Draws the current shop screen state.
		int cw = PixelCanvas.getWidth();
		int ch = PixelCanvas.getHeight();
		int letterH = PixelCanvas.getCellWidth();
		int _oldClip = PixelCanvas.clipTop;
		PixelCanvas.clipTop = 0;

		// Colors
		int bg = 0x0A710A;
		int highlightFill = 0xDE9000;
		int textColor = 0x7BC92E;
		int itemBg = 0x055B05;
		int iconColor = 0xFFFF00;

		// Background
		PixelCanvas.fillRect(0, 0, cw, ch, 0, bg, 0);

		// Tab bar — content strips
		PixelCanvas.fillRect(0, 2, 62, 12, 0, 0x2E00, 0);
		PixelCanvas.fillRect(0, 14, 61, 1, 0, 0x2E00, 0);
		PixelCanvas.fillRect(0, 15, 60, 1, 0, 0x2E00, 0);

		// Active tab — narrow (< 3) vs wide (>= 3)
		int txp, twd;
		// Tabs 0 to 2 are 9 pixels wide starting at x 62, and tabs 3 to 5 are 10 pixels wide
		// starting at x 89. Mode 2 spans 80 to 88, mode 3 starts right after at 89, and mode 5
		// lands at 109.
		if (mode < 3)
		{
			txp = 62 + mode * 9;
			twd = 9;
		}
		else
		{
			txp = 89 + (mode - 3) * 10;
			twd = 10;
		}
		PixelCanvas.fillRect(txp, 2, twd, 11, 0, highlightFill, 0);

		// Content panel (right of tabs)
		SpriteFrame frame;
		frame = MapCache.getEntry(1029);
		short fx = frame.x;
		short fy = frame.y;
		PixelCanvas.drawSpriteTinted(62, 2, fx, fy, frame, 0, 0, 0x1, 0, 0);
		// The strip right of sprite 1029 is filled out to the screen edge, so the panel reaches
		// the right side at any width.
		int _panelRight = 62 + fx;
		PixelCanvas.fillRect(_panelRight, 2, cw - _panelRight, fy, 0, 0x2E00, 0);
		PixelCanvas.fillRect(0, 17, cw, 1, 0, 0x2E00, 0);

		// Tab icons — animated during transitions
		frame = MapCache.getEntry(1030);
		int ticoW = frame.x;
		// Sprite 1030 holds six icons stacked vertically, one per mode; the draw call picks the
		// row at ticoH * mode.
		int ticoH = frame.y / 6;
		int _frameIdx;
		// result counts update calls since the fade began. During fade-out, result 0 to 4 gives
		// frames 32, 24, 16, 8, 0; fade-in runs the other way. Outside a fade the frame stays at
		// 32.
		if (transition == 1)
		{
			_frameIdx = ((4 - result) << 5) / 4;
		}
		else if (transition == 2)
		{
			_frameIdx = (result << 5) / 4;
		}
		else
		{
			_frameIdx = 32;
		}
		PixelCanvas.drawSpriteTinted(5, 2, ticoW, ticoH, frame, 0, ticoH * mode, 0x9, _frameIdx, 0);

		// Navigation arrows
		frame = MapCache.getEntry(1031);
		// Sprite 1031 holds both arrows side by side. result & 1 moves each arrow one pixel toward
		// the centre on every other tick, so the two bob in step.
		int aw = frame.x / 2;
		int ah = frame.y;
		PixelCanvas.drawSpriteTinted(0 + (result & 1), 5, aw, ah, frame, 0, 0, 0x1, 0, 0);
		PixelCanvas.drawSpriteTinted(57 - (result & 1), 5, aw, ah, frame, aw, 0, 0x1, 0, 0);

		// Left scrollbar track
		PixelCanvas.fillRect(4, 25, 7, ch - 25 - 7, 0, 0x2E00, 0);

		// Scrollbar arrows
		frame = MapCache.getEntry(1032);
		short friw = frame.x;
		// Sprite 1032 stacks the up and down arrow halves; the top half is drawn above the track
		// at y 20 and the bottom half at ch - 6.
		int frih = frame.y / 2;
		PixelCanvas.drawSpriteTinted(4, 20, friw, frih, frame, 0, 0, 0x1, 0, 0);
		PixelCanvas.drawSpriteTinted(4, ch - 6, friw, frih, frame, 0, frih, 0x1, 0, 0);

		// Mode-specific content
		if (mode == 0)
		{
			// PROGRESSION
			int availW = cw - 16 - 4;
			// Rows are letterH + 4 tall here, so vis is how many whole rows fit between y 20 and 4
			// pixels above the bottom.
			int availH = ch - 20 - 4;
			int itemH = letterH + 4;
			int vis = availH / itemH;

			// 7 rows: mode name followed by six counters
			for (int i = 0; i < 7; i++)
			{
				// The seven rows are fixed, so the loop ends either past the last row or once the
				// visible rows are filled.
				if (i + scrollOffset >= 7)
				{
					break;
				}
				if (i >= vis)
				{
					break;
				}

				// Row background
				int itemY = 21 + itemH * i;
				PixelCanvas.fillRect(16, itemY, availW, itemH - 2, 0, itemBg, 0);

				// Item name
				short[] tbuf = TileResources.getPage(1401 + i + scrollOffset);
				// Row labels come from consecutive text pages starting at 1401, shifted by the
				// scroll position.
				PixelCanvas.decodeBlock(tbuf, 0, -1, 18, itemY + 1, null, textColor, false, false);

				// Item value
				int val = 0;
				switch (i + scrollOffset)
				{
					// Row 0 shows the current character's name page instead of a number.
					case 0:	// Mode name
						tbuf = TileResources.getPage(1507 + CMainApp.instance.progress.character);
						break;
					case 1:
						val = CMainApp.instance.progress.missionsDone;
						break;
					case 2:
						val = CMainApp.instance.progress.money;
						break;
					case 3:
						val = CMainApp.instance.progress.kills;
						break;
					case 4:
						val = CMainApp.instance.progress.headShots;
						break;
					// Headshot share of kills, truncated: 3 headshots from 12 kills gives 25. The
					// kills check keeps the division from running on zero.
					case 5:	// lives * 100 / score (percentage)
						if (CMainApp.instance.progress.kills == 0)
						{
							val = 0;
						}
						else
						{
							val = CMainApp.instance.progress.headShots * 100 / CMainApp.instance.progress.kills;
						}
						break;
					case 6:
						val = CMainApp.instance.progress.damageTaken;
						break;
				}

				// Row 0 already holds its name page; every other row replaces tbuf with the
				// decimal text of val.
				if (i + scrollOffset != 0)
				{
					tbuf = TileResources.intToChars(val, 16);
				}

				// Append "%" for the percentage row only
				if (i + scrollOffset == 5)
				{
					// The percent sign overwrites the string's terminator and a new terminator
					// follows it, extending the buffer from intToChars in place.
					int _tlen = TileResources.countChars(tbuf);
					tbuf[_tlen++] = '%';
					tbuf[_tlen] = 0;
				}

				// Right-align value
				PixelCanvas.decodeBlock(tbuf, 0, -1, 16 + availW - TileResources.measureWidth(tbuf) - 2, itemY + 1, null, textColor, false, false);
			}

			// Scrollbar (items=7, pageSize=vis)
			if (itemCount == 0)
			{
				// Runs only when a view change has zeroed itemCount, so later frames keep the
				// counts onKey relies on.
				itemCount = 7;
				pageSize = vis;
			}
			// The thumb scales the track (ch - 32) by the visible fraction. With ch 208, vis 5 and
			// scrollOffset 2: th = 176 * 5 / 7 = 125 and ty = 25 + 176 * 2 / 7 = 75. When every
			// row fits, the thumb fills the track.
			if (vis < 7)
			{
				int th = ((ch - 32) * vis) / 7;
				int ty = 25 + ((ch - 32) * scrollOffset) / 7;
				PixelCanvas.fillRect(5, ty, 5, th, 0, highlightFill, 0);
			}
			else
			{
				PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
			}
		}
		else if (mode == 1 && !subViewOpen)
		{
			// WEAPONS LIST
			int availW = cw - 16 - 4;
			// The list keeps 20 pixels clear at the bottom, where the soft keys are drawn.
			int availH = ch - 20 - 20;
			int itemH = letterH + 2;
			int vis = availH / itemH;
			// Rows past vis or past the last weapon are skipped without ending the loop, so it
			// always runs weaponDefCount times.
			for (int i = 0; i < CMainApp.instance.game.weaponDefCount; i++)
			{
				if (i + scrollOffset < CMainApp.instance.game.weaponDefCount)
				{
					if (i < vis)
					{
						// Row background (highlighted when selected)
						int bgColor;
						int tcol;
						// The selected row swaps to the dark fill with highlight-coloured text.
						if (i + scrollOffset == cursor)
						{
							bgColor = 0x2E00;
							tcol = highlightFill;
						}
						else
						{
							bgColor = itemBg;
							tcol = textColor;
						}
						int itemY = 21 + itemH * i;
						PixelCanvas.fillRect(16, itemY, availW, itemH - 2, 0, bgColor, 0);

						// Owned marker
						if (CMainApp.instance.progress.weapons[i + scrollOffset] != 0)
						{
							// A filled square, letterH - 4 on each side, marks weapons whose
							// progress.weapons flag is nonzero. The name starts letterH further
							// right so it clears the square.
							PixelCanvas.fillRect(18, itemY + 2, letterH - 4, letterH - 4, 0, iconColor, 0);
						}

						// Weapon name
						short[] tbuf = TileResources.getPage(1601 + i + scrollOffset);
						PixelCanvas.decodeBlock(tbuf, 0, -1, letterH + 16, itemY, null, tcol, false, false);
					}
				}
			}

			// Scrollbar (items=spriteDefCount, pageSize=vis)
			int items = CMainApp.instance.game.weaponDefCount;
			// The item count for this view is the number of weapon definitions.
			if (itemCount == 0)
			{
				itemCount = items;
				pageSize = vis;
			}
			if (vis < items)
			{
				int th = ((ch - 32) * vis) / items;
				int ty = 25 + ((ch - 32) * scrollOffset) / items;
				PixelCanvas.fillRect(5, ty, 5, th, 0, highlightFill, 0);
			}
			else
			{
				PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
			}
		}
		else if (mode == 1 && subViewOpen)
		{
			// WEAPON DETAIL

			// Header sprite frame
			frame = MapCache.getEntry(1033);
			// Sprite 1033's right half is drawn on the left and its left half on the right, inside
			// a one-pixel textColor border. hx centres the pair in the area right of x 12.
			fx = frame.x;
			fy = frame.y;
			int hx = 12 + (cw - 12 - fx) / 2;
			PixelCanvas.fillRect(hx - 1, 20, fx + 2, fy + 2, 0, textColor, 0);
			PixelCanvas.drawSpriteTinted(hx, 21, fx / 2, fy, frame, fx / 2, 0, 0x1, 0, 0);
			PixelCanvas.drawSpriteTinted(hx + fx / 2, 21, fx / 2, fy, frame, 0, 0, 0x1, 0, 0);

			// Weapon sprite icon
			frame = MapCache.getEntry(CMainApp.instance.game.weaponDefs[cursor].iconSprite);
			// The weapon's icon is centred on the header using the difference between the two
			// sprite sizes.
			PixelCanvas.drawSpriteTinted(hx + (fx - frame.x) / 2, 20 + (fy - frame.y) / 2, frame.x, frame.y, frame, 0, 0, 0x1, 0, 0);

			// Stats
			int listY = 57;
			// listY moves on only for rows that are drawn, so the first visible row always lands
			// at y 57 whatever the scroll offset.
			int availW = cw - 16 - 4;
			int availH = ch - listY - 20;
			int itemH = letterH + 2;
			int vis = availH / itemH;
			int bgColor;
			int tcol;
			bgColor = itemBg;
			tcol = textColor;
			// Bars start after two letter cells of label and are at most bmax pixels wide.
			int bmax = ((availW - (letterH << 1)) - 4);	// max bar width
			for (int i = 0; i < 10; i++)
			{
				if (i >= scrollOffset && i < scrollOffset + vis)
				{
					// Row background
					PixelCanvas.fillRect(16, listY + 1, availW, itemH - 2, 0, bgColor, 0);

					if (i == 0)	// header: weapon name, centered
					{
						short[] tbuf = TileResources.getPage(1601 + cursor);
						hx = 16 + (availW - TileResources.measureWidth(tbuf)) / 2;
						PixelCanvas.decodeBlock(tbuf, 0, -1, hx, listY + 1, null, tcol, false, false);
					}
					else if (i == 1)	// second header line
					{
						short[] tbuf = TileResources.getPage(1701 + cursor);
						PixelCanvas.decodeBlock(tbuf, 0, -1, 18, listY + 1, null, tcol, false, false);
					}
					else if (i < 7)	// stat bars
					{
						// Labels for rows 2 to 6 are pages 2001 to 2005.
						short[] tbuf = TileResources.getPage(i + 2001 - 2);
						PixelCanvas.decodeBlock(tbuf, 0, -1, 18, listY + 1, null, tcol, false, false);
						int v;
						int maxVal;
						if (i == 2)
						{
							v = CMainApp.instance.game.weaponDefs[cursor].damage;
							maxVal = 250;
						}
						else if (i == 3)
						{
							v = CMainApp.instance.game.weaponDefs[cursor].range;
							maxVal = 1000;
						}
						else if (i == 4)
						{
							// Fire rate is 1000 / shotInterval, so a shotInterval of 4 gives 250,
							// a quarter of the bar. shotInterval has to be nonzero for this
							// division.
							v = 1000 / CMainApp.instance.game.weaponDefs[cursor].shotInterval;
							maxVal = 1000;
						}
						else if (i == 5)
						{
							v = CMainApp.instance.game.weaponDefs[cursor].capacity;
							maxVal = 30;
						}
						else
						{
							v = CMainApp.instance.game.weaponDefs[cursor].fireFrames;
							maxVal = 100;
						}
						// Values are capped at maxVal and scaled linearly: with bmax 100, a damage
						// of 125 gives 100 * 125 / 250 = 50 pixels. A bar never drops below 1
						// pixel, so a zero stat still shows a sliver.
						if (v > maxVal)
						{
							v = maxVal;
						}
						int bv = (bmax * v) / maxVal;	// bar pixel width
						if (bv == 0)
						{
							bv = 1;
						}
						PixelCanvas.fillRect(20 + (letterH << 1), listY + 4, bv, itemH - 8, 0, iconColor, 0);
					}
					else if (i == 7)	// price label + price
					{
						short[] tbuf = TileResources.getPage(1901);
						int pos = TileResources.measureWidth(tbuf);
						PixelCanvas.decodeBlock(tbuf, 0, -1, 18, listY + 1, null, tcol, false, false);
						// The price scales by the current character's costScale percentage,
						// truncated: a base of 2000 at costScale 150 shows 3000. onKey charges
						// with the same formula, so the shown and charged amounts match.
						int price = CMainApp.instance.game.weaponDefs[cursor].price * CMainApp.instance.game.characterDefs[CMainApp.instance.progress.character].costScale / 100;
						tbuf = TileResources.intToChars(price, -1);
						PixelCanvas.decodeBlock(tbuf, 0, -1, pos + 18 + letterH, listY + 1, null, tcol, false, false);
					}
					else if (i == 8)	// health label + value
					{
						short[] tbuf = TileResources.getPage(1902);
						int pos = TileResources.measureWidth(tbuf);
						PixelCanvas.decodeBlock(tbuf, 0, -1, 18, listY + 1, null, tcol, false, false);
						// This row shows progress.money, the balance that purchases are checked
						// against.
						int health = CMainApp.instance.progress.money;
						tbuf = TileResources.intToChars(health, -1);
						PixelCanvas.decodeBlock(tbuf, 0, -1, pos + 18 + letterH, listY + 1, null, tcol, false, false);
					}
					else if (i == 9)	// owned notice
					{
						// A weapon that is not owned skips the notice; because this is the last
						// row, skipping the listY step changes nothing.
						if (CMainApp.instance.progress.weapons[cursor] == 0)
						{
							continue;
						}
						PixelCanvas.fillRect(16, listY + 1, availW, itemH - 2, 0, bgColor, 0);
						short[] tbuf = TileResources.getPage(1903);
						PixelCanvas.decodeBlock(tbuf, 0, -1, 18, listY + 1, null, 0xFF0000, false, false);
					}
					listY += itemH;
				}
			}

			// Scrollbar
			int items;
			// The notice row counts toward the scroll range only when the weapon is owned. A
			// purchase in onKey bumps itemCount to match without a recount.
			if (CMainApp.instance.progress.weapons[cursor] != 0)
			{
				items = 10;
			}
			else
			{
				items = 9;
			}
			if (itemCount == 0)
			{
				itemCount = items;
				pageSize = vis;
			}
			if (vis < items)
			{
				int th = ((ch - 32) * vis) / items;
				int ty = 25 + ((ch - 32) * scrollOffset) / items;
				PixelCanvas.fillRect(5, ty, 5, th, 0, highlightFill, 0);
			}
			else
			{
				PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
			}
		}
		else if (mode == 2)
		{
			// OBJECT DETAIL
			int th = (ch - 32) / CMainApp.instance.game.objectDefCount;
			// Objects have no scroll offset; the thumb marks the cursor's slot among
			// objectDefCount equal slices of the track. With ch 208 and 7 objects, th = 25, and
			// cursor 3 puts the thumb at 25 + 528 / 7 = 100.
			PixelCanvas.fillRect(5, 25 + ((ch - 32) * cursor) / CMainApp.instance.game.objectDefCount, 5, th, 0, highlightFill, 0);

			// Header sprite frame
			frame = MapCache.getEntry(1034);
			// This uses the same swapped-halves header as the weapon detail, fixed at x 18, with
			// the text rows placed to its right from x 66.
			fx = frame.x;
			fy = frame.y;
			PixelCanvas.fillRect(17, 20, fx + 2, fy + 2, 0, textColor, 0);
			PixelCanvas.drawSpriteTinted(18, 21, fx / 2, fy, frame, fx / 2, 0, 0x1, 0, 0);
			PixelCanvas.drawSpriteTinted(18 + fx / 2, 21, fx / 2, fy, frame, 0, 0, 0x1, 0, 0);

			// Object icon
			frame = MapCache.getEntry(CMainApp.instance.game.objectDefs[cursor].iconSprite);
			PixelCanvas.drawSpriteTinted(18 + (fx - frame.x) / 2, 20 + (fy - frame.y) / 2, frame.x, frame.y, frame, 0, 0, 0x1, 0, 0);
			int availW = cw - 66 - 4;
			int itemH = letterH + 2;
			int bgColor = itemBg;
			int tcol = textColor;

			// Row 1: Object name
			PixelCanvas.fillRect(66, 21, availW, itemH - 2, 0, bgColor, 0);
			short[] tbuf = TileResources.getPage(1801 + cursor);
			PixelCanvas.decodeBlock(tbuf, 0, -1, 68, 21, null, tcol, false, false);
			// The price label and its value take two rows under the name in the narrow column.
			int listY = itemH + 20;

			// Row 2: price label, then price value
			PixelCanvas.fillRect(66, listY + 1, availW, itemH - 2, 0, bgColor, 0);
			tbuf = TileResources.getPage(1901);
			PixelCanvas.decodeBlock(tbuf, 0, -1, 68, listY + 1, null, tcol, false, false);
			// Same costScale formula that onKey charges for objects.
			int price = CMainApp.instance.game.objectDefs[cursor].price * CMainApp.instance.game.characterDefs[CMainApp.instance.progress.character].costScale / 100;
			listY += itemH;
			PixelCanvas.fillRect(66, listY + 1, availW, itemH - 2, 0, bgColor, 0);
			tbuf = TileResources.intToChars(price, -1);
			PixelCanvas.decodeBlock(tbuf, 0, -1, 68, listY + 1, null, tcol, false, false);

			// Row 3: health label + current health value
			availW = cw - 16 - 4;
			// From here the rows span the full width again, starting at x 16.
			PixelCanvas.fillRect(16, 83, availW, itemH - 2, 0, bgColor, 0);
			tbuf = TileResources.getPage(1902);
			int pos = TileResources.measureWidth(tbuf);
			PixelCanvas.decodeBlock(tbuf, 0, -1, 18, 83, null, tcol, false, false);
			int health = CMainApp.instance.progress.money;
			tbuf = TileResources.intToChars(health, -1);
			PixelCanvas.decodeBlock(tbuf, 0, -1, pos + 18 + letterH, 83, null, tcol, false, false);

			// Row 4: owned notice (if applicable)
			if (CMainApp.instance.progress.equipment[cursor] != 0)
			{
				// The owned notice shows only when this object's equipment flag is set, one row
				// below the money row.
				listY = itemH + 82;
				PixelCanvas.fillRect(16, listY + 1, availW, itemH - 2, 0, bgColor, 0);
				tbuf = TileResources.getPage(1903);
				PixelCanvas.decodeBlock(tbuf, 0, -1, 18, listY + 1, null, 0xFF0000, false, false);
			}
		}
		else if (mode == 3)
		{
			// SAVE SLOTS LIST
			int availW = cw - 16 - 4;
			// Rows are letterH + 4 tall; vis rows fit above the 20-pixel soft-key band.
			int availH = ch - 20 - 20;
			int itemH = letterH + 4;
			int vis = availH / itemH;

			// Levels 0-4 with name + mode label
			for (int i = 0; i < 5; i++)
			{
				if (i + scrollOffset < 5)
				{
					if (i < vis)
					{
						int bgColor;
						int tcol;
						if (i + scrollOffset == cursor)
						{
							bgColor = 0x2E00;
							tcol = highlightFill;
						}
						else
						{
							bgColor = itemBg;
							tcol = textColor;
						}
						int itemY = 21 + itemH * i;
						PixelCanvas.fillRect(16, itemY, availW, itemH - 2, 0, bgColor, 0);

						// Level name
						short[] tbuf = TileResources.getPage(i + 1501 + scrollOffset);
						int pos = TileResources.measureWidth(tbuf);
						PixelCanvas.decodeBlock(tbuf, 0, -1, 18, itemY + 1, null, tcol, false, false);

						// Level mode / status label
						if (!CMainApp.instance.saveSlots[i + scrollOffset].enabled)
						{
							// Disabled slots show page 1506 instead of a character name.
							tbuf = TileResources.getPage(1506);
						}
						else
						{
							tbuf = TileResources.getPage(1507 + CMainApp.instance.saveSlots[i + scrollOffset].character);
						}
						int modeX;
						// A one-letter gap separates name and label only when the row fits at
						// least 8 letter cells; on narrower screens the two touch.
						if ((cw - 16 - 4) / letterH >= 8)
						{
							modeX = pos + 18 + letterH;
						}
						else
						{
							modeX = pos + 18;
						}
						PixelCanvas.decodeBlock(tbuf, 0, -1, modeX, itemY + 1, null, tcol, false, false);
					}
				}
			}

			// Scrollbar (5 items total)
			if (itemCount == 0)
			{
				itemCount = 5;
				pageSize = vis;
			}
			if (vis < 5)
			{
				int th = ((ch - 32) * vis) / 5;
				int ty = 25 + ((ch - 32) * scrollOffset) / 5;
				PixelCanvas.fillRect(5, ty, 5, th, 0, highlightFill, 0);
			}
			else
			{
				PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
			}
		}
		else if (mode == 4 && !detailOpen)
		{
			// MISSIONS LIST
			int availW = cw - 16 - 4;
			int availH = ch - 20 - 20;
			// Each row holds the name line and, one letterH lower, the price line.
			int rowH = (letterH << 1) + 2;	// 2 letterHs per row
			int vis = availH / rowH;
			frame = MapCache.getEntry(1037);	// icon for state 2
			SpriteFrame frame2 = MapCache.getEntry(1038);	// icon for other states
			int i;
			// Unlike the other lists, this loop keeps running past vis and stops only at 14 or at
			// the first zero entry. Afterwards i + scrollOffset is the number of listed missions.
			for (i = 0; i < 14; i++)
			{
				if (i + scrollOffset >= 14)
				{
					break;	// max 14 upgrades
				}
				if (CMainApp.instance.progress.missions[i + scrollOffset] == 0)
				{
					break;	// list ends at the first empty entry
				}
				if (i < vis)
				{
					int bgColor;
					int tcol;
					if (i + scrollOffset == cursor)
					{
						bgColor = 0x2E00;
						tcol = highlightFill;
					}
					else
					{
						bgColor = itemBg;
						tcol = textColor;
					}

					// Row background (2 rows tall)
					int rowY = 21 + rowH * i;
					PixelCanvas.fillRect(16, rowY, availW, rowH - 2, 0, bgColor, 0);

					// Left icon by entry state
					if (CMainApp.instance.progress.missions[i + scrollOffset] == 2)
					{
						// Entries with state 2 use icon 1037; any other nonzero state uses icon
						// 1038.
						PixelCanvas.drawSpriteTinted(18, 21 + rowH * i + (rowH - frame.y) / 2, frame.x, frame.y, frame, 0, 0, 0x1, 0, 0);
					}
					else
					{
						PixelCanvas.drawSpriteTinted(18, 21 + rowH * i + (rowH - frame2.y) / 2, frame2.x, frame2.y, frame2, 0, 0, 0x1, 0, 0);
					}

					// Upgrade name
					short[] tbuf = TileResources.getPage(i + 2101 + scrollOffset);
					// Text is indented by icon 1037's width on every row, including rows that show
					// icon 1038.
					PixelCanvas.decodeBlock(tbuf, 0, -1, 22 + frame.x, 21 + rowH * i, null, tcol, false, false);

					// Price label
					tbuf = TileResources.getPage(2201);
					int pos = TileResources.measureWidth(tbuf);
					PixelCanvas.decodeBlock(tbuf, 0, -1, 22 + frame.x, 21 + rowH * i + letterH, null, tcol, false, false);

					// Upgrade price value
					int price = MISSION_BONUSES[i + scrollOffset] * CMainApp.instance.game.characterDefs[CMainApp.instance.progress.character].missionPayScale / 100;
					// The payout is the fixed table entry scaled by the character's
					// missionPayScale percentage: entry 2 (12000) at scale 50 gives 6000. Entry 0
					// always shows 0.
					tbuf = TileResources.intToChars(price, -1);
					PixelCanvas.decodeBlock(tbuf, 0, -1, 22 + frame.x + pos, 21 + rowH * i + letterH, null, tcol, false, false);
				}
			}

			// Scrollbar
			if (itemCount == 0)
			{
				itemCount = i + scrollOffset;
				pageSize = vis;
			}
			// With no listed missions, i + scrollOffset is 0, so this check is false and the
			// divisions below never see zero.
			if (vis < i + scrollOffset)
			{
				int th = ((ch - 32) * vis) / (i + scrollOffset);
				int ty = 25 + ((ch - 32) * scrollOffset) / (i + scrollOffset);
				PixelCanvas.fillRect(5, ty, 5, th, 0, highlightFill, 0);
			}
			else
			{
				PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
			}
		}
		else if (mode == 4 && detailOpen)
		{
			// MISSION DETAIL
			short[] lineBuf = new short[512];
			int availW = cw - 16 - 4;
			int availH = ch - 20 - 20;
			int itemH = letterH + 2;
			int vis = availH / itemH;
			// Rows are placed by absolute index: listY starts scrollOffset rows above y 20 and
			// moves on for hidden rows too. This keeps header rows and description lines on one
			// shared scroll index.
			int listY = 20 - scrollOffset * itemH;
			int i;
			for (i = 0; i < 5; i++)
			{
				if (i >= scrollOffset && i < scrollOffset + vis)
				{
					PixelCanvas.fillRect(16, listY + 1, availW, itemH - 2, 0, itemBg, 0);
					int resId;
					// The five header rows are the mission name, the payout label with its value,
					// fixed page 2202, the per-mission page 2401 + cursor, and fixed page 2203.
					if (i == 0)
					{
						resId = 2101 + cursor;	// upgrade name
					}
					else if (i == 1)
					{
						resId = 2201;	// price label
					}
					else if (i == 2)
					{
						resId = 2202;
					}
					else if (i == 3)
					{
						resId = 2401 + cursor;
					}
					else
					{
						resId = 2203;
					}
					short[] tbuf = TileResources.getPage(resId);
					int tw = TileResources.measureWidth(tbuf);
					int cx;
					if (i == 0)
					{
						cx = 16 + (availW - tw) / 2;	// centered header
					}
					else
					{
						cx = 18;
					}
					PixelCanvas.decodeBlock(tbuf, 0, -1, cx, listY + 1, null, textColor, false, false);
					// The payout is drawn right after the label's measured width, with no extra
					// gap, using the same formula as the list.
					if (i == 1)
					{
						tbuf = TileResources.intToChars(MISSION_BONUSES[cursor] * CMainApp.instance.game.characterDefs[CMainApp.instance.progress.character].missionPayScale / 100, -1);
						PixelCanvas.decodeBlock(tbuf, 0, -1, cx + tw, listY + 1, null, textColor, false, false);
					}
				}
				listY += itemH;
			}

			// Word-wrap upgrade description into lines
			short[] desc = TileResources.getPage(2301 + cursor);
			int lineLen;
			// Lines break at a fixed character count, not at spaces. availW / letterH treats every
			// character as one letterH cell wide.
			if (TileResources.measureWidth(desc) <= availW)
			{
				lineLen = TileResources.countChars(desc);	// fits on one line
			}
			else
			{
				lineLen = availW / letterH;			// chars that fit
			}
			int dlen = TileResources.countChars(desc);
			// Ceiling division: 45 characters at 20 per line give 3 lines of 20, 20 and 5, and the
			// last line copies only the remainder.
			int lines = (dlen + lineLen - 1) / lineLen;
			for (i = 0; i < lines; i++)
			{
				if (i < lines - 1)	// not last line
				{
					// Each line is copied into lineBuf and zero-terminated, so lineLen and the
					// remainder have to stay under its 512 entries.
					System.arraycopy(desc, i * lineLen, lineBuf, 0, lineLen);
					lineBuf[lineLen] = 0;
				}
				else
				{
					System.arraycopy(desc, i * lineLen, lineBuf, 0, dlen - i * lineLen);
					lineBuf[dlen - i * lineLen] = 0;
				}

				// Only render visible scroll slot
				if (i + 5 >= scrollOffset && i + 5 < scrollOffset + vis)
				{
					// Description line i is scroll row i + 5, after the five header rows, and is
					// drawn only when that row is inside the visible window.
					PixelCanvas.fillRect(16, listY + 1, availW, itemH - 2, 0, itemBg, 0);
					PixelCanvas.decodeBlock(lineBuf, 0, -1, 18, listY + 1, null, textColor, false, false);
				}
				listY += itemH;
			}

			// Scrollbar
			i = lines + 5;	// header rows + description lines
			if (itemCount == 0)
			{
				itemCount = i;
				pageSize = vis;
			}
			if (vis < i)
			{
				int th = ((ch - 32) * vis) / i;
				int ty = 25 + ((ch - 32) * scrollOffset) / i;
				PixelCanvas.fillRect(5, ty, 5, th, 0, highlightFill, 0);
			}
			else
			{
				PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
			}
		}
		else if (mode == 5)
		{
			// SETTINGS
			int availW = cw - 16 - 4;
			// Settings never scroll: the two rows sit from y 21, and the thumb below always fills
			// the track.
			int itemH = letterH + 4;

			// 2 rows: music toggle, exit
			itemCount = 2;
			// itemCount is set on every frame rather than lazily, since the row count never
			// changes.
			for (int i = 0; i < 2; i++)
			{
				int bgColor;
				int tcol;
				if (i == cursor)
				{
					bgColor = 0x2E00;
					tcol = highlightFill;
				}
				else
				{
					bgColor = itemBg;
					tcol = textColor;
				}

				// Row background
				int itemY = 21 + itemH * i;
				PixelCanvas.fillRect(16, itemY, availW, itemH - 2, 0, bgColor, 0);
				int resId;
				if (i == 0)
				{
					// Row 0's label switches between pages 2501 and 2502 to show the current music
					// state.
					if (CMainApp.instance.musicEnabled)
					{
						resId = 2501;
					}
					else
					{
						resId = 2502;
					}
				}
				else if (i == 3)	// not reached with two rows
				{
					if (CMainApp.instance.sfxEnabled)
					{
						resId = 2503;
					}
					else
					{
						resId = 2504;
					}
				}
				else
				{
					resId = 2505;
				}
				short[] tbuf = TileResources.getPage(resId);
				PixelCanvas.decodeBlock(tbuf, 0, -1, 18, itemY + 1, null, tcol, false, false);
			}

			// Scrollbar always full height
			PixelCanvas.fillRect(5, 25, 5, ch - 32, 0, highlightFill, 0);
		}

		// Soft keys — bottom left/right
		{
			// Sprite 1018 is sliced into 8 rows of height _kh, and each soft-key value picks one;
			// a value of 8 skips drawing. The right key sits flush with the right edge and the
			// left key at x 20.
			int _hudW = PixelCanvas.getWidth();
			int _hudH = PixelCanvas.getHeight();
			SpriteFrame _kf = MapCache.getEntry(1018);
			short _kw = _kf.x;
			int _kh = _kf.y / 8;
			int _ky = _hudH - _kh;
			if (softKeys[1] != 8)
				PixelCanvas.drawSpriteTinted(_hudW - _kw, _ky, _kw, _kh, _kf, 0, _kh * softKeys[1], 0, 0, 0);	// right key
			if (softKeys[0] != 8)
				PixelCanvas.drawSpriteTinted(20, _ky, _kw, _kh, _kf, 0, _kh * softKeys[0], 0, 0, 0);	// left key
		}
		PixelCanvas.clipTop = _oldClip;
		return true;
	}
	/**
	 * Bumps the inherited result counter once per call. render uses its parity for the arrow bob
	 * and its value for fade frames, and each transition start resets it to 0.
	 */
	protected final boolean update()
	{
		// Advances shop animation frames.
		result++;
		return true;
	}
	/**
	 * Acts only in phase 0; other phases return true with no effect. Keys 16 and 17 move the
	 * cursor or scroll, 14 and 15 start a tab change, 13 and 21 act on the current row, and 20
	 * goes back. Any other key returns false.
	 */
	protected final boolean onKey(int phase, int key)
	{
		// Input filter — press-only. Handles shop menu navigation.
		SceneGame game = CMainApp.instance.game;
		if (phase != 0)
		{
			return true;
		}
		switch (key)
		{
	case 16:	// up
	case 17:	// down
		// Up and down either move a cursor with wrap-around and auto-scroll, or, in the detail and
		// progression views, move scrollOffset alone with clamping.
		if (mode == 1 && !subViewOpen)
		{
			// WEAPONS LIST
			if (key == 16)
			{
				cursor--;
			}
			else
			{
				cursor++;
			}
			// Wraps within itemCount as counted by the last render of this view.
			if (cursor >= itemCount)
			{
				cursor = 0;
			}
			else if (cursor < 0)
			{
				cursor = itemCount - 1;
			}

			// Auto-scroll to keep cursor visible
			if (cursor < scrollOffset)
			{
				// Scrolls just enough to keep the cursor visible: with pageSize 4, moving to
				// cursor 5 from offset 0 sets the offset to 5 - 4 + 1 = 2.
				scrollOffset = cursor;
			}
			else if (cursor >= scrollOffset + pageSize)
			{
				scrollOffset = (cursor - pageSize) + 1;
			}
		}
		else if (mode == 1 && subViewOpen)
		{
			// WEAPON DETAIL scroll
			if (key == 16)
			{
				scrollOffset--;
			}
			else
			{
				scrollOffset++;
			}
			// The upper clamp runs first. When every row fits (itemCount <= pageSize), its bound
			// is zero or negative, and the lower clamp brings it back to 0.
			if (scrollOffset > itemCount - pageSize)
			{
				scrollOffset = itemCount - pageSize;
			}
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		else if (mode == 2)
		{
			// OBJECTS
			if (key == 16)
			{
				cursor--;
			}
			else
			{
				cursor++;
			}
			// Wraps by objectDefCount directly, because render never sets itemCount in this mode.
			if (cursor >= game.objectDefCount)
			{
				cursor = 0;
			}
			else if (cursor < 0)
			{
				cursor = game.objectDefCount - 1;
			}
		}
		else if (mode == 3)	// SAVE SLOTS list
		{
			// Navigate levels list with wrap
			if (key == 16)
			{
				cursor--;
			}
			else
			{
				cursor++;
			}
			// Save slots are a fixed five, matching render's loop.
			if (cursor >= 5)
			{
				cursor = 0;	// wrap to first
			}
			else if (cursor < 0)
			{
				cursor = 4;	// wrap to last
			}

			// Auto-scroll to keep cursor visible
			if (cursor < scrollOffset)
			{
				scrollOffset = cursor;
			}
			else if (cursor >= scrollOffset + pageSize)
			{
				scrollOffset = (cursor - pageSize) + 1;
			}
		}
		else if (mode == 4 && !detailOpen)
		{
			// MISSIONS list
			if (key == 16)
			{
				cursor--;
			}
			else
			{
				cursor++;
			}
			if (cursor >= itemCount)
			{
				cursor = 0;
			}
			else if (cursor < 0)
			{
				cursor = itemCount - 1;
			}

			// Auto-scroll
			if (cursor < scrollOffset)
			{
				scrollOffset = cursor;
			}
			else if (cursor >= scrollOffset + pageSize)
			{
				scrollOffset = (cursor - pageSize) + 1;
			}
		}
		else if (mode == 4 && detailOpen)
		{
			// MISSION DETAIL scroll
			if (key == 16)
			{
				scrollOffset--;
			}
			else
			{
				scrollOffset++;
			}
			if (scrollOffset > itemCount - pageSize)
			{
				scrollOffset = itemCount - pageSize;
			}
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		else if (mode == 0)	// PROGRESSION scroll
		{
			// Navigate player stats list with scrolling
			if (key == 16)
			{
				scrollOffset--;
			}
			else
			{
				scrollOffset++;
			}
			// Progression uses the constant 7 rows rather than itemCount.
			if (scrollOffset > 7 - pageSize)
			{
				scrollOffset = 7 - pageSize;
			}
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		else if (mode == 5)	// SETTINGS
		{
			// Move between the two settings rows
			if (key == 16)
			{
				cursor--;
			}
			else
			{
				cursor++;
			}
			// Settings hold exactly two rows, so the cursor here is always 0 or 1.
			if (cursor >= 2)
			{
				cursor = 0;	// wrap to first
			}
			else if (cursor < 0)
			{
				cursor = 1;	// wrap to last
			}
		}
		return true;

	case 14:	// left
	case 15:	// right
		// clipTop 19 stays in effect for the whole fade. render restores it after each draw, and
		// finishStep sets it back to 0 when the fade-in ends.
		PixelCanvas.clipTop = 19;
		if (key == 15)
		{
			// Next mode with wrap: 5 → 0
			if (mode == 5)
			{
				nextMode = 0;
			}
			else
			{
				nextMode = mode + 1;
			}
		}
		else
		{
			// Previous mode with wrap: 0 → 5
			if (mode == 0)
			{
				nextMode = 5;
			}
			else
			{
				nextMode = mode - 1;
			}
		}

		// Begin fade-out transition
		transition = 1;
		// Together with transition 1 and the reset of result below, this starts the fade-out from
		// its first frame; finishStep's stage 2 branch then applies nextMode.
		start(3, 2, 2, false);
		result = 0;
		return true;

	case 13:	// select
	case 21:
		// Action dispatch based on current mode
		switch (mode)
		{
	case 1:	// WEAPONS
		// In the list, select opens the detail for the cursor's weapon; inside the detail it tries
		// a purchase.
		if (subViewOpen)
		{
			// Weapon detail — try to purchase
			int price = game.weaponDefs[cursor].price * game.characterDefs[CMainApp.instance.progress.character].costScale / 100;
			// Ownership is checked before money, so an owned weapon reports that even when the
			// money would not cover the price.
			if (CMainApp.instance.progress.weapons[cursor] != 0)
			{
				// Already bought
				showMessage(2, 4, 2601);
			}
			else if (CMainApp.instance.progress.money < price)
			{
				// Not enough health
				showMessage(2, 4, 2603);
			}
			else
			{
				// Purchase: flip ammo[] flag, deduct cost
				CMainApp.instance.progress.weapons[cursor] = 1;
				// Example: with 5000 money and a price of 3000, the flag is set and 2000 remain.
				// itemCount goes from 9 to 10, so the owned notice row becomes reachable by
				// scrolling.
				CMainApp.instance.progress.money -= price;
				showMessage(2, 4, 2602);
				itemCount++;	// owned row is now shown
			}
		}
		else
		{
			// Open weapon detail view
			subViewOpen = true;
			// Opening the detail keeps cursor as the chosen weapon, saves the list scroll for the
			// back key and zeroes itemCount so render counts the detail rows.
			savedSubScroll = scrollOffset;
			itemCount = 0;
			scrollOffset = 0;
			softKeys[0] = 3;
			softKeys[1] = 0;
		}
		break;

	case 2:	// OBJECTS
	{
		// Buy object
		int price = game.objectDefs[cursor].price * game.characterDefs[CMainApp.instance.progress.character].costScale / 100;
		// Same order as weapons: ownership first, then the money check, then the flag and
		// deduction.
		if (CMainApp.instance.progress.equipment[cursor] != 0)
		{
			// Already bought
			showMessage(2, 4, 2601);
		}
		else if (CMainApp.instance.progress.money < price)
		{
			// Not enough health
			showMessage(2, 4, 2603);
		}
		else
		{
			// Purchase: flip upgrades[] flag, deduct cost
			CMainApp.instance.progress.equipment[cursor] = 1;
			CMainApp.instance.progress.money -= price;
			showMessage(2, 4, 2602);
		}
		break;
	}

	case 3:	// SAVE SLOTS
	{
		// Store active player state into the cursor's level slot
		PlayerState2 dst = CMainApp.instance.saveSlots[cursor];
		// Copies each progress field and array entry into the save slot the cursor points at.
		// Array entries are written into the slot's existing arrays rather than replacing them.
		PlayerState2 src = CMainApp.instance.progress;
		dst.enabled = src.enabled;
		dst.character = src.character;
		dst.missionsDone = src.missionsDone;
		dst.kills = src.kills;
		dst.headShots = src.headShots;
		dst.damageTaken = src.damageTaken;
		dst.coins = src.coins;
		dst.money = src.money;

		// Copy weapon inventory flags
		for (int pos = 0; pos < 14; pos++)
		{
			// The bounds 14, 10 and 7 are fixed lengths, independent of weaponDefCount and
			// objectDefCount.
			dst.missions[pos] = src.missions[pos];
		}

		// Copy ammo flags
		for (int pos = 0; pos < 10; pos++)
		{
			dst.weapons[pos] = src.weapons[pos];
		}

		// Copy upgrades flags
		for (int pos = 0; pos < 7; pos++)
		{
			dst.equipment[pos] = src.equipment[pos];
		}
		// The confirmation shows only when saveLevels returns true; otherwise the copy into the
		// slot stays in memory without a message.
		if (SaveManager.saveLevels(CMainApp.instance.saveSlots))
		{
			showMessage(2, 4, 6);	// saved confirmation
		}
		break;
	}

	case 4:	// MISSIONS
		// Select in the list only opens the detail. A second select there calls start(2, 4, 1,
		// true), the same call as the settings exit row, and finishStep's stage 1 with mode 4
		// builds a GameScene for cursor.
		if (detailOpen)
		{
			start(2, 4, 1, true);
		}
		else
		{
			// Open upgrade detail view
			detailOpen = true;
			savedScroll = scrollOffset;
			itemCount = 0;
			scrollOffset = 0;
			softKeys[0] = 7;
			softKeys[1] = 0;
		}
		return true;

	case 5:	// SETTINGS
	{
		// Given the wrap in the up and down handling, cursor is 0 or 1 here.
		switch (cursor)
		{
		case 0:	// Toggle music
			CMainApp.setMusicEnabled(!CMainApp.instance.musicEnabled);
			break;

		case 1:	// Exit row
			start(2, 4, 1, true);
			break;

		case 3:	// Toggle sound effects
			CMainApp.setSfxEnabled(!CMainApp.instance.sfxEnabled);
			break;
		}
		break;
	}
		}
		break;

	case 20:	// back
		// Closing a detail view restores its saved list scroll and keeps cursor, so the same item
		// stays highlighted; zeroing itemCount makes render count the list again.
		if (mode == 4 && detailOpen)
		{
			// Upgrade Detail → Upgrades List
			detailOpen = false;
			itemCount = 0;
			scrollOffset = savedScroll;
			softKeys[0] = 6;
			softKeys[1] = 8;
		}
		else if (mode == 1 && subViewOpen)
		{
			// Weapon Detail → Weapons List
			subViewOpen = false;
			itemCount = 0;
			scrollOffset = savedSubScroll;
			softKeys[0] = 6;
			softKeys[1] = 8;
		}
		else
		{
			// Go to Settings mode
			PixelCanvas.clipTop = 19;
			buyPending = true;
			transition = 1;					// start fade-out
			start(3, 2, 2, false);
			result = 0;
		}
		return true;

	default:
		return false;
		}
		return true;
	}
	protected final boolean runStep()
	{
		// No per-tick logic for the shop screen.
		return true;
	}
	/**
	 * Stage 1 replaces CMainApp.screen according to mode. Stage 2 either ends the fade-in,
	 * finishes a back-key trip to settings, or applies nextMode and starts the fade-in. Both
	 * handled stages return false, and any other stage returns true.
	 */
	protected final boolean finishStep()
	{
		// Runs when the current step completes. Switches on `stage`:
		//   1 — Leave the shop for the next screen.
		//   2 — Transition complete: fade finished or switch mode.
		switch (stage)
		{
	case 1:	// leave the shop
		PixelCanvas.clipTop = 0;
		// Only modes 4 and 5 switch screens. advance() runs on the outgoing screen before
		// CMainApp.screen is replaced, and the new screen is reset. cursor is copied first and
		// becomes the mission index.
		if (mode == 4)
		{
			int _lvl = cursor;
			CMainApp.screen.advance();
			CMainApp.screen = new GameScene();
			((GameScene) CMainApp.screen).mission = _lvl;
			CMainApp.screen.reset();
		}
		else if (mode == 5)
		{
			CMainApp.screen.advance();
			CMainApp.screen = new GameScreen();
			CMainApp.screen.reset();
		}
		return false;

	case 2:	// Transition complete
		// transition 2 here means the fade-in has finished, so the clip and the flag are cleared
		// and the mode stays as it is.
		if (transition == 2)
		{
			PixelCanvas.clipTop = 0;
			transition = 0;
		}
		else if (buyPending)
		{
			// Pending settings transition (from back key)
			mode = 5;
			// Cursor 1 is the exit row, so one select after a back press leaves the shop.
			cursor = 1;
			scrollOffset = 0;
			itemCount = 0;
			transition = 2;
			start(4, 2, 2, false);
			result = 0;
			softKeys[0] = 1;
			softKeys[1] = 8;
			buyPending = false;
		}
		else
		{
			// Standard mode transition (LEFT/RIGHT)
			if (detailOpen)
			{
				detailOpen = false;
			}
			else if (subViewOpen)
			{
				subViewOpen = false;
			}
			// Clearing the detail flags makes the new tab open on its list; cursor, scroll and
			// itemCount reset so render recounts.
			cursor = 0;
			scrollOffset = 0;
			itemCount = 0;
			transition = 2;
			start(4, 2, 2, false);
			mode = nextMode;
			result = 0;
			// The soft keys set below match the new mode; 8 hides a key, so progression shows
			// none.
			switch (mode)
			{
			case 0:
				softKeys[0] = 8;
				softKeys[1] = 8;
				break;

			case 1:
				softKeys[0] = 6;
				softKeys[1] = 8;
				break;

			case 2:
				softKeys[0] = 3;
				softKeys[1] = 8;
				break;

			case 3:
				softKeys[0] = 5;
				softKeys[1] = 8;
				break;

			case 4:
				softKeys[0] = 6;
				softKeys[1] = 8;
				break;

			case 5:
				softKeys[0] = 1;
				softKeys[1] = 8;
				break;
			}
		}
		return false;

	default:
		return true;
		}
	}
}
