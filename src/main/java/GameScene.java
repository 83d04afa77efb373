/**
 * Runs one mission as a scene driven by an integer state: 0 loads the level in four update steps
 * while a progress bar is drawn, 1 plays, 2 shows a pause menu or help text, 5 shows a scrollable
 * overview map, 3 and 4 choose a closing message, and 6 shows the end-of-stage summary. update
 * increments the inherited result counter on each call and uses it to sequence the loading and
 * message steps and to animate the map marker. onKey moves between states and sends each key to
 * the game, the menu or the text panel, and render draws the game view plus whatever overlay the
 * current state needs. The summary step copies the player's stats back into the saved progress and
 * unlocks further missions, and finishStep replaces the screen with a shop or game screen
 * depending on the inherited stage.
 */
public final class GameScene extends Scene {
	public int mission;

	/**
	 * Shared state code read by update, render and onKey; the values handled here are 0 through 6.
	 */
	public int state;
	private ReelDisplay menu;
	private boolean showingHelp;
	private int scrollX;
	private int scrollY;
	private int maxScrollX;
	private int maxScrollY;
	/**
	 * Bit set of active scroll directions: 4 and 8 move along x, 1 and 2 along y. Key events 1 and
	 * 2 in state 5 set and clear these bits.
	 */
	private int scrollFlags;
	/**
	 * True only for mission 0; enables the zone-triggered help messages.
	 */
	private boolean tutorial;
	private TextPanel message;
	/**
	 * While this is true in state 1, the game does not tick and keys go to the message panel
	 * instead of the game.
	 */
	private boolean messageShown;
	/**
	 * Index of the next zoneBounds entry to test. Zones fire strictly in order, once each, so
	 * entering a later zone first shows nothing until the earlier one has been reached.
	 */
	private int zoneIndex;
	// map areas (left, top, right, bottom) that trigger the tutorial messages in order
	private static int[][] zoneBounds = {{57, 40, 140, 205}, {355, 164, 411, 312}, {162, 514, 488, 647}, {40, 803, 264, 963}, {121, 1255, 444, 1402}, {235, 1581, 376, 1801}};
	
	/**
	 * Clears the low six input bits so no movement stays latched, and stops map scrolling in state
	 * 5. In state 1 it sends key 20 through onKey, which either closes a tutorial message or opens
	 * the pause menu.
	 */
	protected final boolean onExit()
	{

		CMainApp.instance.game.player.inputFlags &= ~63;
		if (this.state == 5) {
			this.scrollFlags = 0;
		} 
		if (this.state == 1) {
			onKey(0, 20);
		}
		return true;
	}

	/**
	 * The menu and text panel are created once; init resets the flags again on each mission start.
	 */
	public GameScene() {
		menu = new ReelDisplay();
		showingHelp = false;
		message = new TextPanel();
		messageShown = false;
		zoneIndex = 0;
	}

    protected final boolean init()
	{
		// The view size and feature flags are set on the game before loadScene is given the
		// mission number.
		CMainApp.instance.game.viewWidth = PixelCanvas.getWidth();
		CMainApp.instance.game.viewHeight = PixelCanvas.getHeight();
		CMainApp.instance.game.showMinimap = true;
		CMainApp.instance.game.showTargetMark = true;
		CMainApp.instance.game.projectilesEnabled = true;
		CMainApp.instance.game.depthSortEnabled = true;
		CMainApp.instance.game.loadScene(this.mission);
		// State 0 makes update run the loading steps that follow loadScene.
		this.state = 0;

		// Any exception from starting music is ignored, so the scene still loads without sound.
		try {
			if (CMainApp.instance.musicEnabled) {
				CMainApp.instance.music.start();
			}
		} catch (Exception e) {
		}
		if (this.mission == 0) {
			this.tutorial = true;
		} else {
			this.tutorial = false;
		}
		// These are reset on every start, so a replayed mission shows its tutorial messages again
		// from the first zone.
		this.messageShown = false;
		this.zoneIndex = 0;
		this.showingHelp = false;
		return true;
	}

    protected final boolean render()
	{
		int width = PixelCanvas.getWidth();
		int height = PixelCanvas.getHeight();
		if (this.state == 0) {
			// loading screen: background bands, title and progress bar
			PixelCanvas.fillRect(0, 0, width, height / 3, 0, 4199424, 0);
			PixelCanvas.fillRect(0, height / 3, width, height / 2 - height / 3, 4, 4199424, 9449472);
			PixelCanvas.fillRect(0, height / 2, width, (height << 1) / 3 - height / 2, 4, 9449472, 4199424);

			PixelCanvas.fillRect(0, (height << 1) / 3, width, height - (height << 1) / 3, 0, 4199424, 0);
			short[] title = CMainApp.instance.loadingText;
			int titleWidth = TileResources.measureWidth(title);
			// The title starts a third of the spare width in; a width of 240 and a title width of
			// 120 give titleX 40.
			int titleX = (width - titleWidth) / 3;
			int titleY = (height - PixelCanvas.getCellHeight() - 30) / 2;
			PixelCanvas.decodeBlock(CMainApp.instance.loadingText, 0, -1, titleX, titleY, null, 16777215, false, true);
			int barY = titleY + (PixelCanvas.getCellHeight() + 10);
			// The bar spans the width minus titleX on both sides, so the example gives 160, with
			// 156 inside the border.
			int barWidth = width - (titleX << 1);
			int barStyle = 0;
			PixelCanvas.drawBorder(titleX, barY, barWidth, 20, barStyle, 16777215);
			int barX = titleX + 2;
			barY += 2;
			barWidth -= 4;
			// The fill grows by a third of the inner width per step: result 1 fills 52 of 156
			// pixels and result 3 fills all of it. At result 4, update leaves state 0.
			PixelCanvas.fillRect(barX, barY, barWidth * this.result / 3, 16, 4, 16776960, 16711680);

		} else {
			SpriteFrame hudPiece;
			// Every other state first draws the game scene and a HUD piece, then its own overlay.
			CMainApp.instance.game.renderScene();
			SpriteFrame sprite = (hudPiece = MapCache.getEntry(1015));
			// Sprite 1015 is cut into two columns and seven rows; the piece drawn is the right
			// column of the last row, placed at the bottom-left corner.
			int hudWidth = hudPiece.x / 2;
			int hudHeight = hudPiece.y / 7;
			int hudX = 0;
			int hudY = height - hudHeight;
			PixelCanvas.drawSpriteTinted(hudX, hudY, hudWidth, hudHeight, sprite, hudWidth, hudHeight * 6, 1, 0, 0);
			if (this.state == 2) {
				PixelCanvas.fillRect(0, 0, width, height, 16, 0, 0);
				if (this.showingHelp) {
					this.message.draw();
					SpriteFrame button;
					short sx = (button = MapCache.getEntry(1018)).x;
					int sy = button.y / 8;
					int bx = width - sx;
					int by = height - sy;
					// The button is the first of eight equal rows of sprite 1018, drawn at the
					// bottom-right corner.
					PixelCanvas.drawSpriteTinted(bx, by, sx, sy, button, 0, sy * 0, 0, 0, 0);
				} else {
					this.menu.draw();
				}
			} else if (this.state == 5) {
				// overview map, drawn at 1/8 scale
				PixelCanvas.fillRect(0, 0, width, height, 16, 0, 0);
				GameMap levelMap = CMainApp.instance.game.map;
				int charHeight = PixelCanvas.getCellHeight();
				// Actors with width 1 are segments, drawn as lines from left/top to right/bottom
				// at 1/8 scale; for example, a coordinate of 800 lands at 100 minus the scroll
				// offset.
				for (int i = 0; i < levelMap.actorCount; i++) {
					Actor lad;
					if ((lad = levelMap.actors[i]).width == 1) {
						PixelCanvas.drawLine(lad.left / 8 - this.scrollX, lad.top / 8 - this.scrollY, lad.right / 8 - this.scrollX, lad.bottom / 8 - this.scrollY, 65280);
					}
				}
				int x = -this.scrollX;
				int y = -this.scrollY;
				// Map size is in tiles of 16 units, so a map 100 tiles wide is 1600 units and
				// gives a frame 200 pixels wide.
				int right = (levelMap.width << 4) / 8 - this.scrollX;
				int bottom = (levelMap.height << 4) / 8 - this.scrollY;
				PixelCanvas.drawLine(x, y, right, y, 16777215);
				PixelCanvas.drawLine(x, y, x, bottom, 16777215);
				PixelCanvas.drawLine(right, y, right, bottom, 16777215);
				PixelCanvas.drawLine(x, bottom, right, bottom, 16777215);
				// The zone rectangle is outlined only when it differs from the whole map; a zone
				// at 0,0 covering the full size adds nothing.
				if ((((levelMap.zoneLeft != 0) || (levelMap.zoneTop != 0)) || (levelMap.zoneWidth != levelMap.width << 4))
						|| (levelMap.zoneHeight != levelMap.height << 4)) {
					int vx1 = levelMap.zoneLeft / 8 - this.scrollX;
					int vy1 = levelMap.zoneTop / 8 - this.scrollY;
					int vx2 = (levelMap.zoneLeft + levelMap.zoneWidth) / 8 - this.scrollX;
					int vy2 = (levelMap.zoneTop + levelMap.zoneHeight) / 8 - this.scrollY;
					PixelCanvas.drawLine(vx1, vy1, vx2, vy1, 16711680);
					PixelCanvas.drawLine(vx1, vy1, vx1, vy2, 16711680);
					PixelCanvas.drawLine(vx2, vy1, vx2, vy2, 16711680);
					PixelCanvas.drawLine(vx1, vy2, vx2, vy2, 16711680);
				}
				int px = CMainApp.instance.game.player.posX / 8 - this.scrollX;
				int py = CMainApp.instance.game.player.posY / 8 - this.scrollY;
				// Alpha falls by 4 on each tick of an eight-tick cycle: result%8 of 0 gives 32 and
				// 7 gives 4. It is combined with 2 into the style argument of the 10x10 player
				// marker.
				int alpha = 32 - (this.result % 8 << 5) / 8;
				int rgb = alpha << 8 | 2;
				PixelCanvas.fillRect(px - 5, py - 5, 10, 10, rgb, 16711680, 0);
				int angle = CMainApp.instance.game.player.heading;
				// The heading line is 16 pixels long when the table value is 65536; dx and dy
				// follow cos and sin of the heading.
				int dx = 16 * TrigTable.cos(angle) >> 16;
				int dy = 16 * TrigTable.sin(angle) >> 16;
				PixelCanvas.drawLine(px, py, px + dx, py + dy, 16711680);
				sprite = MapCache.getEntry(103);
				// Only actors with width 4 get markers, using layer and group as coordinates.
				// Those whose startY equals the character constant are skipped.
				for (int i = 0; i < levelMap.actorCount; i++) {
					Actor lad;
					if ((lad = levelMap.actors[i]).width == 4) {
						if (lad.startY == '耀') {
							continue;
						}
						// Hostile unit types get a 3-pixel square whose colour depends on whether
						// startY is 0x4000. Other units get a 15x13 frame of sprite 103, picked by
						// the map's missionType and centred on the point.
						if (CMainApp.instance.game.unitTypes[lad.height].hostile) {
							PixelCanvas.fillRect(lad.layer / 8 - this.scrollX - 1, lad.group / 8 - this.scrollY - 1, 3,
									3, 0, lad.startY == 0x4000 ? 16776960 : 255, 0);
						} else {
							PixelCanvas.drawSpriteTinted(lad.layer / 8 - this.scrollX - 7,
									lad.group / 8 - this.scrollY - 6, 15, 13, sprite, 0, 13 * levelMap.missionType, 1, 0,
									0);
						}
					}
				}

				int xx = -this.scrollX;
				int yy = -this.scrollY;
				short[] hudLeft;
				short[] hudRight;
				short[] page;
				// Three lines are drawn above the map's top edge, at three, two and one character
				// heights. Each pairs a fixed label page with a page for the player's character or
				// the current mission, drawn right after the label's measured width.
				for (int i = 0; i < 3; i++) {
					if (i == 0) {
						 hudLeft = TileResources.getPage(2701);
						 hudRight = TileResources.getPage(1507 + CMainApp.instance.game.player.character);					
					} else if (i == 1) {
						 hudLeft = TileResources.getPage(2702);
						 hudRight = TileResources.getPage(2101 + this.mission);
					} else {
						 hudLeft = TileResources.getPage(2703);
						 hudRight = TileResources.getPage(2401 + this.mission);
					}					
					PixelCanvas.decodeBlock(hudLeft, 0, -1, xx, yy - charHeight * (3 - i), null, 16777215, false, false);
					PixelCanvas.decodeBlock(hudRight, 0, -1, xx + TileResources.measureWidth(hudLeft), yy - charHeight * (3 - i), null, 16777215, false, false);				
				}
				xx = -this.scrollX;
				// The legend starts one pixel below the map's bottom edge, from the same bottom
				// value as the frame.
				yy = (levelMap.height << 4) / 8 - this.scrollY;
				yy++;				
				// These values match those used above for the frame, the line actors, the zone and
				// player, and the two hostile marker kinds.
				int[] legendColors = { 16777215, 65280, 16711680, 16711680, 255, 16776960 };
				for (int i = 0; i < 6; i++) {
					page = TileResources.getPage(2751 + i);
					PixelCanvas.decodeBlock(page, 0, -1, xx, yy + charHeight * i, null, legendColors[i], false, false);
				}
			} else if (this.messageShown || this.state == 6) {
				this.message.draw();
			}
		}
		return true;
	}

    protected final boolean update()
	{
		// result counts update calls; each state reads it as its step counter.
		this.result++;
		if (this.state == 0) {
			// One loading step runs per call, so render can redraw the bar between the heavy
			// steps.
			switch (this.result) {
			case 1:
				CMainApp.instance.game.prepareAnimationFrames();
				break;
			case 2:
				CMainApp.instance.game.buildRotatedSprites();
				break;
			case 3:
				CMainApp.instance.game.prepareSkyBackground();
				break;
			case 4:
				// On the last step the saved progress is copied into the player after sprites are
				// released. Then the collision map is rebuilt and the scene registers itself with
				// the game before play starts.
				CMainApp.instance.game.releaseSceneSprites();
				CMainApp.instance.game.useRecordedRandom = false;
				CMainApp.instance.game.player.money = CMainApp.instance.progress.money;
				CMainApp.instance.game.player.kills = CMainApp.instance.progress.kills;
				CMainApp.instance.game.player.headShots = CMainApp.instance.progress.headShots;
				CMainApp.instance.game.player.damageTaken = CMainApp.instance.progress.damageTaken;
				CMainApp.instance.game.player.missionsDone = CMainApp.instance.progress.missionsDone;
				CMainApp.instance.game.player.character = CMainApp.instance.progress.character;
				CMainApp.instance.game.player.state = 0;
				// Ten weapon slots and seven equipment slots are copied element by element from
				// progress.
				for (int i = 0; i < 10; i++)
				{
					CMainApp.instance.game.player.weapons[i] = CMainApp.instance.progress.weapons[i];
				}
				for (int i = 0; i < 7; i++)
				{
					CMainApp.instance.game.player.equipment[i] = CMainApp.instance.progress.equipment[i];
				}
				CMainApp.instance.game.rebuildCollisionMap();
				CMainApp.instance.game.gameScene = this;
				this.state = 1;
			}
			return true;
		} 
		if (this.state == 1) {
			// While a message is shown the game does not tick, so play pauses until onKey clears
			// messageShown.
			if (!this.messageShown) {
				CMainApp.instance.game.updateTick();
				if (this.tutorial && (this.zoneIndex < 6)) {
					int playerX = CMainApp.instance.game.player.posX;
					int playerY = CMainApp.instance.game.player.posY;
					// Bounds are inclusive on all four sides; for zone 0, a player at 57,40
					// triggers it but one at 56,40 does not.
					if ((playerX >= zoneBounds[this.zoneIndex][0]) && (playerX <= zoneBounds[this.zoneIndex][2])
							&& (playerY >= zoneBounds[this.zoneIndex][1]) && (playerY <= zoneBounds[this.zoneIndex][3])) {
						this.message.clearLines();
						int width = PixelCanvas.getWidth();
						int height = PixelCanvas.getHeight();
						this.message.setBounds(4, 34, width - 8, height - 30 - 20 - 8, 4, 4);
						this.message.setScrollStep(PixelCanvas.getCellHeight());
						this.message.setTextColor(16777215);
						// Help pages are ten apart per zone: zone 0 uses 2801 and zone 1 uses
						// 2811.
						short[] helpPage = TileResources.getPage(2801 + this.zoneIndex * 10);
						this.message.addLine(helpPage);
						this.messageShown = true;
						// The low six input bits are cleared so held movement does not continue
						// once the message closes.
						CMainApp.instance.game.player.inputFlags &= ~0x3f;
						this.zoneIndex += 1;
					}
				}
			} else {
				this.message.tick();
			}
		} else if (this.state == 2) {
			if (this.showingHelp) {
				this.message.tick();
			} else {
				this.menu.advance();
			}
		} else if (this.state == 5) {
			int width = PixelCanvas.getWidth();
			int height = PixelCanvas.getHeight();
			// Only one direction moves per tick, checked in the order 4, 8, 1, 2; with bits 4 and
			// 1 both set, only x changes.
			if ((this.scrollFlags & 4) == 4) {
				this.scrollX -= 8;
				// scrollX stays between -width/2 and maxScrollX - width/2, so either map edge can
				// reach the screen centre; a width of 240 and a maxScrollX of 200 give a range of
				// -120 to 80.
				if (this.scrollX < -width / 2) {
					this.scrollX = (-width / 2);
				}
			} else if ((this.scrollFlags & 8) == 8) {
				this.scrollX += 8;
				if (this.scrollX > this.maxScrollX - width / 2) {
					this.scrollX = (this.maxScrollX - width / 2);
				}
			} else if ((this.scrollFlags & 1) == 1) {
				this.scrollY -= 8;
				if (this.scrollY < -height / 2) {
					this.scrollY = (-height / 2);
				}
			} else if ((this.scrollFlags & 2) == 2) {
				this.scrollY += 8;
				if (this.scrollY > this.maxScrollY - height / 2) {
					this.scrollY = (this.maxScrollY - height / 2);
				}
			}
		}
		if (this.state == 4) {
			// The first tick picks the closing text by missionType; types outside 0 to 4 keep
			// 3008.
			if (this.result == 1) {
				int textId = 3008;
				switch (CMainApp.instance.game.map.missionType) {
				case 0:
					textId = 3008;
					break;
				case 1:
					textId = 3010;
					break;
				case 2:
					textId = 3009;
					break;
				case 3:
					textId = 3011;
					break;
				case 4:
					textId = 3001;
				}
				showMessage(3, 4, textId);
			} else if (this.result == 2) {
				// build the end-of-stage summary
				int used = 0;
				int total = 0;
				int kills = 0;
				int bonus = 0;
				int earned = 0;
				int payout = 0;
				// A null panel is replaced with a new one; otherwise its old lines are cleared.
				if (this.message == null) {
					this.message = new TextPanel();
				} else {
					this.message.clearLines();
				}
				int width = PixelCanvas.getWidth();
				int height = PixelCanvas.getHeight();
				this.message.setBounds(4, 24, width - 8, height - 20 - 20 - 8, 4, 4);
				this.message.setScrollStep(PixelCanvas.getCellHeight());
				this.message.setTextColor(16777215);
				for (int i = 0; i < 11; i++) {
					// Each line is a fresh zeroed buffer of 64 entries; the label, two separators,
					// the digits and any suffix must fit in it.
					short[] lineBuf = new short[64];
					short[] value = null;
					int j = 0;
					for (j = 0; j < lineBuf.length; j++) {
						lineBuf[j] = 0;
					}
					short[] labelSrc = TileResources.getPage(2901 + i);
					if (i == 1) {
						// Kills, head shots, damage and money are shown as this mission's gain:
						// the player's value minus the saved progress value.
						value = TileResources.intToChars(
								kills = CMainApp.instance.game.player.kills - CMainApp.instance.progress.kills, -1);
					} else if (i == 2) {
						value = TileResources
								.intToChars(
										used = CMainApp.instance.game.player.headShots
												- CMainApp.instance.progress.headShots,
										-1);
					} else if (i == 3) {
						int percent = 0;
						if (kills == 0) {
							percent = 0;
						} else {
							// Integer division: 3 head shots out of 12 kills give 25. Zero kills
							// give 0 rather than dividing by zero.
							percent = used * 100 / kills;
						}
						value = TileResources.intToChars(percent, -1);
					} else if (i == 4) {
						// Elapsed ticks are divided by 6; 900 ticks show 150.
						value = TileResources.intToChars(total = CMainApp.instance.game.map.elapsedTicks / 6, -1);
					} else if (i == 5) {
						value = TileResources.intToChars(
								CMainApp.instance.game.player.damageTaken - CMainApp.instance.progress.damageTaken, -1);
					} else if (i == 6) {
						int hp = CMainApp.instance.game.player.money;
						int instHp = CMainApp.instance.progress.money;
						value = TileResources.intToChars(earned = hp - instHp, -1);
					} else if (i == 7) {
						// The bonus is scaled by the character's pay scale as a percentage: a
						// bonus of 500 with a scale of 120 gives 600.
						value = TileResources
								.intToChars(
										bonus = CMainApp.instance.game.map.bonus
												* CMainApp.instance.game.characterDefs[CMainApp.instance.game.player.character].missionPayScale
												/ 100,
										-1);
					} else if (i == 8) {
						value = TileResources.intToChars(payout = bonus + earned, -1);
					} else if (i == 9) {
						int hp = CMainApp.instance.progress.money;
						// The new total is the saved money plus the payout, which matches the
						// money stored into progress below.
						value = TileResources.intToChars(hp + payout, -1);
					}
					int step = 0;
					// The label is copied up to its first zero entry or its end.
					while ((step < labelSrc.length) && (labelSrc[step] != 0)) {
						lineBuf[step] = labelSrc[step];
						step++;
					}
					if (value != null) {
						lineBuf[step++] = 32;
						lineBuf[step++] = 32;
						for (j = 0; (j < value.length) && (value[j] != 0); j++) {
							lineBuf[(step + j)] = value[j];
						}
						if (i == 3) {
							lineBuf[(step + j)] = 37;
						} else if (i == 4) {
							lineBuf[(step + j)] = 83;
						}
					}
					this.message.addLine(lineBuf);
				}
				this.state = 6;
				// The player already holds the mission's earnings, so adding only the scaled bonus
				// makes the saved money equal the total shown on the summary.
				CMainApp.instance.game.player.money += CMainApp.instance.game.map.bonus
						* CMainApp.instance.game.characterDefs[CMainApp.instance.game.player.character].missionPayScale / 100;
				CMainApp.instance.progress.money = CMainApp.instance.game.player.money;
				CMainApp.instance.progress.kills = CMainApp.instance.game.player.kills;
				CMainApp.instance.progress.headShots = CMainApp.instance.game.player.headShots;
				CMainApp.instance.progress.damageTaken = CMainApp.instance.game.player.damageTaken;
				// missionsDone is advanced by one from the player's count.
				CMainApp.instance.progress.missionsDone = (CMainApp.instance.game.player.missionsDone + 1);
				CMainApp.instance.progress.character = CMainApp.instance.game.player.character;
				// The current mission is set to 2. Mission 12 sets 13 to 1, and missions 0, 3, 6
				// and 9 set the next three to 1; for example, mission 3 sets 4, 5 and 6. Mission
				// 13 sets nothing more.
				CMainApp.instance.progress.missions[this.mission] = 2;
				if (this.mission != 13) {
					if (this.mission == 12) {
						CMainApp.instance.progress.missions[13] = 1;
					} else if (this.mission % 3 == 0) {
						CMainApp.instance.progress.missions[(this.mission + 1)] = 1;
						CMainApp.instance.progress.missions[(this.mission + 2)] = 1;
						CMainApp.instance.progress.missions[(this.mission + 3)] = 1;
					}
				}
			}
		} else if (this.state == 3) {
			// The closing text is chosen by whether the player's health is zero or below; on the
			// next step, start is called with 1.
			if (this.result == 0) {
				if (CMainApp.instance.game.player.health <= 0) {
					showMessage(3, 4, 3007);
				} else {
					showMessage(3, 4, 3002);
				}
			} else if (this.result == 1) {
				start(2, 4, 1, true);
			}
		}
		return true;
	}

	protected final boolean onKey(int event, int key)
	{
		if (this.state == 1) {
			// While a message is shown, only event 0 is handled: keys 20 and 13 close the message,
			// any other key goes to the panel, and false is returned.
			if (this.messageShown) {
				if (event != 0) {
					return false;
				}
				if ((key == 20) || (key == 13)) {
					this.messageShown = false;
				} else {
					this.message.onKey(event, key);
				}
				return false;
			}
			// The game sees every key before the scene checks for its own, so keys 1, 13 and 20
			// reach both.
			CMainApp.instance.game.handleKey(event, key);
			
			
			switch (event) {
			case 0:
				switch (key) {
				// Key 1 opens the map centred on the player; a player at 1600,800 on a 240x320
				// canvas gives a scroll of 80,-60.
				case 1: {
					this.state = 5;
					this.scrollFlags = 0;
					int playerX = CMainApp.instance.game.player.posX;
					int playerY = CMainApp.instance.game.player.posY;
					int mapX = playerX / 8;
					int mapY = playerY / 8;
					this.scrollX = (mapX - PixelCanvas.getWidth() / 2);
					this.scrollY = (mapY - PixelCanvas.getHeight() / 2);
					this.maxScrollX = ((CMainApp.instance.game.map.width << 4) / 8);
					this.maxScrollY = ((CMainApp.instance.game.map.height << 4) / 8);
					CMainApp.instance.game.player.inputFlags &= ~0x3f;
					return true;
				}
				case 13:
				// Keys 13 and 20 build the pause menu from rows of sprite 1015 and switch to state
				// 2.
				case 20: {
					int width = PixelCanvas.getWidth();
					int height = PixelCanvas.getHeight();
					SpriteFrame sprite = MapCache.getEntry(1015);
					this.menu.scrolling = true;
					this.menu.trackLength = 5;
					this.menu.itemCount = 3;
					int spriteHeight = sprite.y / 7;
					int spriteWidth = sprite.x;
					// The gap is a tenth of the space left after five items, capped at 4. With a
					// height of 320 and an item height of 40 it is 12, capped to 4, giving a
					// spacing of 44 and a baseY of 96.
					int spacing = (height - spriteHeight * 5) / 10;
					if (spacing > 4) {
						spacing = 4;
					}
					this.menu.spacing = (spriteHeight + spacing);
					this.menu.baseY = ((height - spriteHeight) / 2 - this.menu.spacing
							* (this.menu.itemCount / 2));
					this.menu.centerX = (width / 2);
					for (int i = 0; i < 5; i++) {
						this.menu.spriteIds[i][0] = 1015;
						this.menu.spriteOffsets[i][0][0] = 0;
						// Entry i shows row i+2 of the sheet. Entry 1 also gets a second part, 24
						// pixels wide, whose row (0 or 1) follows the music setting.
						this.menu.spriteOffsets[i][0][1] = ((i + 2) * spriteHeight);
						this.menu.spriteSizes[i][0][1] = spriteHeight;
						this.menu.dimmed[i] = true;
						if (i == 1) {
							this.menu.spriteSizes[i][0][0] = 70;
							this.menu.spriteIds[i][1] = 1015;
							this.menu.spriteOffsets[i][1][0] = 0;
							this.menu.spriteOffsets[i][1][1] = (spriteHeight * (CMainApp.instance.musicEnabled ? 0 : 1));
							this.menu.spriteSizes[i][1][0] = 24;
							this.menu.spriteSizes[i][1][1] = spriteHeight;
						} else {
							this.menu.spriteSizes[i][0][0] = spriteWidth;
							this.menu.spriteIds[i][1] = -1;
							this.menu.spriteOffsets[i][1][0] = 0;
							this.menu.spriteOffsets[i][1][1] = 0;
							this.menu.spriteSizes[i][1][0] = 0;
							this.menu.spriteSizes[i][1][1] = 0;
						}
					}
					// The menu restarts at the first entry each time it opens.
					this.menu.previous = 0;
					this.menu.selected = 0;
					this.menu.phase = 0;
					this.menu.direction = 0;
					this.menu.enabled = true;
					this.state = 2;
					CMainApp.instance.game.player.inputFlags &= ~0x3f;
					return true;
				}
				default:
					return false;
				}
			}
		} else {
			if (this.state == 2) {
				if (event != 0) {
					return false;
				}
				if (this.showingHelp) {
					this.message.onKey(event, key);
					if (key == 20) {
						this.showingHelp = false;
					}
					return true;
				}
				int choice;
				// A handleKey result of 2 closes the menu and resumes play, and 3 acts on the
				// selected entry; any other result only updates the menu.
				if ((choice = this.menu.handleKey(event, key)) == 2) {
					this.state = 1;
					this.menu.enabled = false;
					return true;
				} 
				if (choice != 3) {
					return true;
				}
				switch (this.menu.selected) {
				case 0:
				case 2:
					// Entry 2 fills the panel with pages 1301 to 1308 and shows them until key 20;
					// entry 0 resumes play.
					if (this.menu.selected == 2) {
						this.message.clearLines();
						this.message.closed = true;
						this.showingHelp = true;
						int width = PixelCanvas.getWidth();
						int height = PixelCanvas.getHeight();
						this.message.setBounds(4, 24, width - 8, height - 20 - 20 - 8, 4, 4);
						this.message.setScrollStep(PixelCanvas.getCellHeight());
						this.message.setTextColor(16777215);
						for (int i = 1301; i < 1309; i++) {
							this.message.addLine(TileResources.getPage(i));
						}
						return true;
					} 
					this.state = 1;
					this.menu.enabled = false;
					return true;
				case 3:
					// Entries 3 and 4 call start with 1 and 2, the same values finishStep tests on
					// stage.
					start(2, 4, 1, true);
					return true;

				case 4:
					start(2, 4, 2, true);
					return true;
					
				case 1: {					
					// Toggles music and moves the second part's row offset to match.
					boolean nextState = !CMainApp.instance.musicEnabled;
					CMainApp.setMusicEnabled(nextState);
					this.menu.spriteOffsets[1][1][1] = (24 * (nextState ? 0 : 1));
					return true;
				} 
				}

			} else if (this.state == 5) {
				// On the map, event 0 with key 1, 13 or 20 returns to play. Events 1 and 2 with
				// keys 14 to 17 set and clear the scroll bits that update applies on each tick.
				switch (event) {
				case 0:
					switch (key) {
					case 1:
					case 13:
					case 20: {
						this.state = 1;
						return true;
					}
					}
					break;
				case 1:
					switch (key) {
					case 14: {
						this.scrollFlags |= 4;
						break;
					}
					case 15: {
						this.scrollFlags |= 8;
						break;
					}
					case 16: {
						this.scrollFlags |= 1;
						break;
					}
					case 17: {
						this.scrollFlags |= 2;
						break;
					}
					}
					break;
				case 2:
					switch (key) {
					case 14: {
						this.scrollFlags &= ~4;
						break;
					}
					case 15: {
						this.scrollFlags &= ~8;
						break;
					}
					case 16: {
						this.scrollFlags &= ~1;
						break;
					}
					case 17: {
						this.scrollFlags &= ~2;
						break;
					}
					}
				}
			} else if ((this.state == 6) &&
						(!this.message.onKey(event, key) && (event == 0) && (key == 13))) {
							start(2, 4, 1, true);
				return true;
					}
		}
		return true;
	}

	/**
	 * There is no per-step work here; it always returns true.
	 */
	protected final boolean runStep()
	{
		return true;
	}

	protected final boolean finishStep()
	{
		// Stage 1 replaces the screen with a ShopScreen and stage 2 with a GameScreen, advancing
		// the old screen first and resetting the new one. It returns false after a switch and true
		// for any other stage.
		switch (this.stage) {
		case 1:
			CMainApp.screen.advance();
			CMainApp.screen = new ShopScreen();
			CMainApp.screen.reset();
			return false;
		case 2:
			CMainApp.screen.advance();
			CMainApp.screen = new GameScreen();
			CMainApp.screen.reset();
			return false;
		}
		return true;
	}
}
