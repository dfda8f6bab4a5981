/*
 * Runs a side-scrolling launch game in which the player times key presses to set an angle and a
 * power, then the penguin flies under fixed-point gravity and drag, hitting or being caught by
 * obstacles held in a 20-slot ring, and scores by distance. setupLevel builds the images and HUD
 * slots that painting needs, startLevel fills the ring and enters aiming state 0, and release
 * drops them again. update runs once per tick: it advances the aim phases, flight or the sprite-40
 * carrier that can pick the penguin up, then slot animation, slot spawning, camera, score and HUD,
 * and finally frameTick. paint reads the same static fields back to front, so only one game exists
 * at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Positions and velocities are fixed-point values shifted left by 10 bits.
//
// Every slot uses 7 ints of slotTable:
//   [0] x, [1] type, [2] tick of the last frame change, [3] frame,
//   [4] frame step, [5] triggered flag, [6] release-pending flag
public final class PenguinSlide {

	// y of the ground line on screen
	private static int groundY;
	/**
	 * Pixels between the screen bottom and the ground line; setupLevel sets it to 43 plus 60% of
	 * any height above 320, and groundY is derived from it.
	 */
	private static int topMargin;

	/**
	 * Fixed-point speed (1500/1024, about 1.46 px per tick) at or below which applyBounce treats
	 * the penguin as stalled and the left-edge check pushes it right instead of reflecting it.
	 */
	private static int stopSpeed = 1500;
	/**
	 * Launch speed at the top power of 70: updatePhase scales it by power/70, so power 35 gives
	 * 15240, about 14.9 px per tick.
	 */
	private static int angleScale = 30480;
	/**
	 * Subtracted from velocity.y on each airborne tick; y counts upward as height above the
	 * ground.
	 */
	private static int gravity = 356;
	/**
	 * Shrinks |velocity.x| each airborne tick, clamped so the sign never flips.
	 */
	private static int airDrag = 48;
	/**
	 * Shrinks |velocity.x| each tick on the ground, clamped to zero like airDrag.
	 */
	private static int groundFriction = 356;
	/**
	 * x step per tick of the carrier, and of the carried penguin, in drag states 2 and 3.
	 */
	private static int dragSpeedX = 7500;
	/**
	 * y step while the carrier descends in drag state 2; state 3 climbs by its negation.
	 */
	private static int slideSpeed = -1568;

	// velocity given when the drag ends
	private static int launchX = 5000;
	/**
	 * launchX/launchY are given to the penguin when drag state 2 lets it go.
	 */
	private static int launchY = -128;
	// velocity when a catching slot releases the penguin
	private static int releaseX = 15320;
	/**
	 * releaseX/releaseY are given when a type-3 slot lets go of a caught penguin.
	 */
	private static int releaseY = 0;

	// slot spacing ranges, in pixels
	private static int lowRangeMin = 10;
	/**
	 * Gap ranges are pixels of empty space after the previous slot's right edge; highMin also
	 * serves as the least total space allowed before a slot whose table-149 column 3 is 1.
	 */
	private static int lowRangeOther = 10;
	private static int highMax = 640;
	private static int midMax = 400;
	private static int highMin = 800;
	private static int highMaxAlt = 900;
	/**
	 * Start area width; the penguin starts at three quarters of it, 340 - 85 = 255 px.
	 */
	private static int startWidth = 340;
	private static int jumpSpeed = 4000;
	/**
	 * Pixels per distance marker; a marker and a score step of 100 are both tied to this length.
	 */
	private static int levelLength = 1500;
	/**
	 * Pixels the carrier may travel along its wave before it drops the penguin by itself.
	 */
	private static int dropLimit = 350;

	// angle / power
	private static int launchAngle;
	/**
	 * Per-tick swing of launchAngle between 0 and 85; each flag locks its value once a key is
	 * pressed.
	 */
	private static int angleStep;
	private static boolean angleSet;
	private static int power;
	/**
	 * Per-tick swing of power between 15 and 70.
	 */
	private static int powerStep;
	private static boolean powerSet;

	/**
	 * 0 aims, 1 flies, 2 shows the result; update and paint branch on it.
	 */
	private static int state;
	private static Image groundTop;
	private static Image groundMid;
	private static Image groundBottom;
	private static Image groundFill;

	// aim animation
	private static int phase;
	/**
	 * Frame of sprite 39 that drawAimer shows; the phases also use it as their tick counter.
	 */
	private static int phaseTimer;
	/**
	 * World pixel x and height above ground of the aimer, placed 65 px left of the penguin.
	 */
	private static Position gaugePos = new Position();
	private static int phaseStart;

	/**
	 * Fixed-point world x and height above ground; y 0 is the ground.
	 */
	private static Position player = new Position();
	/**
	 * Position before this tick's move; resolveCollisions compares it with player to find which
	 * side of a box was crossed.
	 */
	private static Position prevPlayer = new Position();
	/**
	 * Scratch position holding player moved just outside the box that was hit; handleSlotHit
	 * copies it back when the hit should block.
	 */
	private static Position resolvedPos = new Position();

	private static Position velocity = new Position();
	/**
	 * Last nonzero velocity.x, so facing and stall bounces keep their direction after the penguin
	 * stops.
	 */
	private static int lastVx;

	/**
	 * caught is set while a type-3 slot holds the penguin, carried while the carrier holds it;
	 * either one stops updatePlayer and hides the normal sprite.
	 */
	private static boolean caught;
	private static boolean carried;

	// penguin sprite state
	private static int animMode;
	/**
	 * Reference value captured when animMode switches: velocity.y for mode 1, player.y for mode 2.
	 */
	private static int animTarget;
	private static int frameIndex;
	private static int frameSprite;

	// drag animation
	private static int dragState;
	/**
	 * Fixed-point carrier position in the same units as player.
	 */
	private static Position dragPos = new Position();
	/**
	 * Carrier frame, bouncing between 0 and the last frame of sprite 40 in steps of dragDir.
	 */
	private static int dragTick;
	private static int dragDir;
	private static int dragStart;
	/**
	 * dragPos.x at the moment the wave begins; the wave phase and dropLimit are measured from it.
	 */
	private static int dragOrigin;

	/**
	 * Within drag state 2, whether the descent is over and the wave has begun.
	 */
	private static boolean launched;
	/**
	 * Predicted penguin apex, then shifted into the point where the carrier should meet the
	 * penguin.
	 */
	private static Position snapshot = new Position();
	/**
	 * Set once checkTrajectory succeeds, after which updatePlayer starts drag state 1.
	 */
	private static boolean aimed;
	private static Position aimDelta = new Position();

	// level data
	private static int[] slotTable;
	/**
	 * Ring position of the oldest slot: updateSlots overwrites it next and slotIndex counts from
	 * it.
	 */
	private static int ringOffset = 0;
	/**
	 * Greatest slot top height over types 0 to 3; checkTrajectory only runs with the penguin above
	 * it.
	 */
	private static int peakHeight;
	/**
	 * -1 unless GameState.submitScore accepted the score.
	 */
	private static int recordRank;
	private static int score;
	/**
	 * x of slot 1, the zero point for score and distance markers.
	 */
	private static int startOffset;
	private static int shotsLeft;

	/**
	 * World x of the screen's left edge, never negative.
	 */
	private static int cameraX;
	/**
	 * Downward shift applied to drawing on screens shorter than 320 px, capped at 320 minus the
	 * height.
	 */
	private static int cameraOffsetY;
	/**
	 * 320 minus the screen height on short screens; it lifts the background by that amount.
	 */
	private static int extraOffset;
	private static int frameTick;
	private static boolean hardMode;
	private static Image progressBarImage;

	/**
	 * Order matters: resetPlayer must run before initGaugePos and computeCameraX, both of which
	 * read player.x, and setState(0) comes last because it resets the angle, the phase and the
	 * aimer once the player is in place.
	 */
	public static final void startLevel(boolean isHard) {
		hardMode = isHard;
		frameTick = 0;
		generateLevel();
		GameMenuScreen.layoutItems();
		resetPlayer();
		initGaugePos();
		resetFlags();
		initHud();
		cameraX = computeCameraX();
		cameraOffsetY = 0;
		GameMenuScreen.clearCue();
		setState(0);
	}

	private static final void resetPlayer() {
		// 255 px in fixed point, at ground height.
		player.set((startWidth - (startWidth >> 2)) << 10, 0);
		velocity.set(0, 0);
		lastVx = 0;
		caught = false;
		carried = false;
		setAnimMode(0);
	}

	private static final void resetFlags() {
		dragState = 0;
		dragTick = 0;
		dragDir = 1;
		launched = false;
		aimed = false;
	}

	private static final void initHud() {
		// HUD slot 5 shows the score, 6 the shots left and 7 the progress strip.
		GameMenuScreen.setSlotState(5, 0);
		GameMenuScreen.setSlotState(6, 5);
		GameMenuScreen.setSlotState(7, -1);
		score = 0;
		shotsLeft = 5;
	}

	/**
	 * score = (100 / levelLength) × distance, where the distance is player.x past startOffset plus
	 * one penguin width; with a levelLength of 1500, reaching the first marker is worth about 100,
	 * matching its label.
	 */
	private static final void updateScore() {
		int penguinWidth = Screen.frameWidth(13) << 10;
		score = Screen.mulFixed(Screen.divFixed(100 * 1024, levelLength << 10), // maxScore
				// distance from the start position + player width
				(player.x - (startOffset << 10) + penguinWidth))
				>> 10;
		GameMenuScreen.setSlotState(5, score);
	}

	private static final void initGaugePos() {
		// Aimer x is the penguin's pixel x minus 65; with the start x of 255 that is 190.
		gaugePos.x = (player.x >> 10) - 65;
		gaugePos.y = 7;
	}

	public static final void setupLevel() {
		topMargin = 43;
		// Example: a 400 px screen gives 43 + 48 = 91, so groundY is 309; a 320 px screen keeps
		// 43.
		if (Screen.getHeight() > 320) // taller screens get a larger margin
			topMargin += ((Screen.getHeight() - 320) * 60) / 100;
		else if (Screen.getHeight() < 320) //screen is smaller than 320 pixels. elements have to be moved up
			extraOffset = 320 - Screen.getHeight();
		// groundY is a screen y; world heights are drawn at groundY minus the height.
		groundY = Screen.getHeight() - topMargin;

		GameMenuScreen.buildSlot(5, 15317359);
		GameMenuScreen.buildSlot(6, 15317359);
		GameMenuScreen.buildSlot(7, 15317359);
		// Progress strip of tileCount copies of sprite 138, built only once (null check) and kept
		// until release.
		int tileCount = Resources.tableValue(39, 7, 2);
		int imageWidth = tileCount * Resources.imageWidth(138);
		if (progressBarImage == null) {
			progressBarImage = Image.createImage(imageWidth, Resources.imageHeight(138));
			Graphics graphics = progressBarImage.getGraphics();
			for (int i = 0; i < tileCount; i++)
				Screen.drawSpriteOn(graphics, 138, i * Resources.imageWidth(138), 0, 0);
		}
		buildGround();
		GameMenuScreen.initScrollItems(Resources.imageHeight(123));
	}

	public static final void release() {
		GameMenuScreen.releaseSlot(5);
		GameMenuScreen.releaseSlot(6);
		GameMenuScreen.releaseSlot(7);
		groundBottom = null;
		groundTop = null;
		groundMid = null;
		slotTable = null;
		progressBarImage = null;
		GameMenuScreen.clearItems();
		GameMenuScreen.releaseBannerImage();
		GameMenuScreen.clearAnnouncement();
	}

	/**
	 * Writes a new slot at ring position index, over the oldest one, placed after the slot just
	 * before it. Its type and gap depend on the kind (table 149, column 3) of that previous slot
	 * and on how far back the last kind-1 slot lies.
	 */
	private static final void spawnSlot(int index) {
		int gapMin;
		int gapMax;
		int type;
		// slotKind(index) reads the slot before index, not index itself.
		if (slotKind(index) == 1) {
			int flip = Screen.random(0, 2);
			if (flip == 0) {
				gapMin = highMin;
				gapMax = highMaxAlt;
				type = pickSlotType();
			} else {
				gapMin = lowRangeMin;
				gapMax = highMax;
				type = 1;
			}
		} else {
			// A count of 2 means two slots since the last kind-1 slot, so this branch forces a
			// kind-1 type from pickSlotType.
			int prevCount = countSlotsBack(index);
			if (prevCount == 2) {
				gapMin = lowRangeOther;
				gapMax = highMax;
				type = pickSlotType();
			} else {
				// A draw above prevCount gives type 1 with a gap of at least midMax; otherwise a
				// kind-1 type with a small least gap.
				int rarity = Screen.random(0, 2);
				if (rarity > prevCount) {
					gapMin = midMax;
					type = 1;
				} else {
					gapMin = lowRangeOther;
					type = pickSlotType();
				}
				gapMax = highMax;
			}
		}
		int width = Screen.random(gapMin, gapMax);
		// Example: if only 600 px of free space lie before the new kind-1 slot, 200 is added so
		// that space reaches highMin (800).
		if (Resources.tableValue(149, type, 3) == 1) {
			int gap = gapBefore(prevIndex(index));
			if (gap < highMin)
				width += highMin - gap;
		}
		// x = gap + previous slot's x + previous slot's right extent; non-zero types start with
		// step 0, so they stay still until hit.
		setSlot(index * 7, width + slotX(index) + maxSlotRight(slotType(index)),
				type, 0);
	}

	/**
	 * Walks back from index, adding the free space between each pair of neighbours, and stops once
	 * the slot reached is directly preceded by a kind-1 slot; the space right after that kind-1
	 * slot is not counted.
	 */
	private static final int gapBefore(int index) {
		int curX = slotTable[index * 7 + 0];
		int gap = 0;
		do {
			if (--index < 0)
				index += 20;
			int i = index * 7;
			// Free space is the later slot's x minus the earlier slot's right edge.
			gap += curX - (slotTable[i + 0] + maxSlotRight(slotTable[i + 1]));
			curX = slotTable[index * 7 + 0];
		} while (slotKind(index) != 1);
		return gap;
	}

	/**
	 * Counts steps back from index until the slot reached is directly preceded by a kind-1 slot;
	 * if the slot at index-2 is kind 1, it returns 1.
	 */
	private static final int countSlotsBack(int index) {
		int count = 0;
		do {
			if (--index < 0)
				index += 20;
			count++;
		} while (slotKind(index) != 1);
		return count;
	}

	/**
	 * Fills the whole ring: slot 0 is a type-0 slot partly left of x 0, slot 1 sits after the
	 * start area, and slots 2 to 19 alternate runs of type-1 slots with single slots of a kind-1
	 * type.
	 */
	private static final void generateLevel() {
		slotTable = new int[140];
		int index = 0;
		setSlot(0, -maxSlotRight(0) >> 2, 0, 1);
		index++;
		// Slot 1 begins startWidth past the right edge of slot 0, and its x becomes startOffset.
		setSlot(7, maxSlotRight(0) + startWidth, pickSlotType(), 0);
		startOffset = slotTable[7];
		boolean spawnMode = true;
		int pairCount = 0;
		int pairActive = 0;
		int finalX = 0;
		int type = 0;
		// Pre-increment starts the loop at slot 2 and ends it after slot 19.
		while (++index < 20) {
			int i = index * 7;
			// Spawn mode emits type-1 slots; pairCount sets how many follow the first before the
			// mode turns off.
			if (spawnMode) {
				int gapMin;
				if (pairActive == 0) {
					pairCount = Screen.random(0, 2);
					pairActive = 1;
				}
				if (slotKind(index) == 1)
					gapMin = lowRangeMin;
				else
					gapMin = midMax;
				finalX = Screen.random(gapMin, highMax);
				type = 1;
				// Once the count goes negative, the next slot is a kind-1 type with the wider
				// gaps.
				if (--pairCount < 0) {
					spawnMode = false;
					pairActive = 0;
				}
			} else {
				type = pickSlotType();
				int gapMin;
				int gapMax;
				if (slotKind(index) == 1) {
					gapMin = highMin;
					gapMax = highMaxAlt;
				} else {
					gapMin = lowRangeOther;
					gapMax = highMax;
				}
				finalX = Screen.random(gapMin, gapMax);
				spawnMode = true;
			}
			if (index > 1 && Resources.tableValue(149, type, 3) == 1) {
				int gap = gapBefore(prevIndex(index));
				if (gap < highMin)
					finalX += highMin - gap;
			}
			setSlot(i, finalX + slotX(index) + maxSlotRight(slotType(index)),
					type, 0);
		}
		// Ring position 0 holds the leftmost slot, so ringOffset restarts there.
		ringOffset = 0;
		peakHeight = maxSlotHeight();
	}

	/**
	 * index is already an int offset (slot × 7); field [2] is left alone.
	 */
	private static final void setSlot(int index, int x, int type, int step) {
		slotTable[index + 0] = x;
		slotTable[index + 1] = type;
		slotTable[index + 3] = 0;
		// Type 0 always gets step 1 so it animates from the start; other types use the step passed
		// in.
		slotTable[index + 4] = type == 0 ? 1 : step;
		slotTable[index + 5] = 0;
		slotTable[index + 6] = 0;
	}

	/**
	 * slotX, slotType and slotKind all read the slot before index in the ring.
	 */
	private static final int slotX(int index) {
		return slotTable[prevIndex(index) * 7 + 0];
	}

	private static final int slotType(int index) {
		return slotTable[prevIndex(index) * 7 + 1];
	}

	private static final int slotKind(int index) {
		return Resources.tableValue(149,
				slotTable[prevIndex(index) * 7 + 1], 3);
	}

	/**
	 * Ring predecessor: 0 wraps to 19.
	 */
	private static final int prevIndex(int index) {
		if (--index < 0)
			return index + 20;
		return index;
	}

	/**
	 * Starts from a random type and walks forward modulo 4 until column 3 of table 149 is 1,
	 * returning the first such type.
	 */
	private static final int pickSlotType() {
		int type = Screen.random(0, 4);
		int group;
		do {
			group = Resources.tableValue(149, type, 3);
			if (group == 1)
				break;
			type++;
			type %= 4;
		} while (group != 1);
		return type;
	}

	/**
	 * Builds three ground strips and an optional fill, each wide enough for the screen plus two
	 * tiles, so a scroll offset below one tile width never leaves a gap.
	 */
	private static final void buildGround() {
		int h = Resources.imageHeight(119) + Resources.imageHeight(118) + Resources.imageHeight(117);
		// The layout is designed for a 320 px screen; the banner sits above the three ground
		// strips.
		int bannerY = 320 - h;
		int topExtra = 0;
		int fillHeight = 0;

		if (Screen.getHeight() > 320) {
			int extra = Screen.getHeight() - 320;
			// Extra height goes 40% above and 60% to the fill, and any rounding loss is added on
			// top. Example: 401 px gives 81 extra, 32 and 48, one short, so topExtra becomes 33.
			topExtra = (extra * 40) / 100;
			fillHeight = 0 + (extra * 60) / 100;
			if (bannerY + topExtra + h + fillHeight < Screen.getHeight())
				topExtra += Screen.getHeight() - (bannerY + topExtra + h + fillHeight);
		}
		int scrollHeight = Resources.imageHeight(123);
		GameMenuScreen.buildBanner(topExtra, bannerY - scrollHeight, scrollHeight);

		int tileW = Resources.imageWidth(119);
		// Two tiles past the screen width cover any offset in the range (-tileW, 0].
		int tiles = Screen.getWidth() / tileW + 2;

		groundTop = Image.createImage(tiles * tileW, Resources.imageHeight(117));
		Graphics g1 = groundTop.getGraphics();
		drawTiled(g1, 117, tiles, 0, 0);

		groundMid = Image.createImage(tiles * tileW, Resources.imageHeight(118));
		Graphics g2 = groundMid.getGraphics();
		drawTiled(g2, 118, tiles, 0, 0);

		groundBottom = Image.createImage(tiles * tileW, Resources.imageHeight(119));
		Graphics g3 = groundBottom.getGraphics();
		drawTiled(g3, 119, tiles, 0, 0);

		// Only screens taller than 320 px get a fill.
		if (fillHeight > 0) {
			groundFill = Image.createImage(tiles * tileW, fillHeight);
			Graphics g4 = groundFill.getGraphics();
			// The fill is built from 16 px rows, each showing the bottom 16 px of tile 119 clipped
			// to its row. The +1 covers a partial last row.
			int rows = (fillHeight / 16) + 1;
			for (int r = 0; r < rows; r++) {
				Screen.saveClip(g4);
				g4.setClip(0, r * 16, tiles * tileW, 16);
				drawTiled(g4, 119, tiles, 0, -Resources.imageHeight(119) + ((r + 1) * 16));
				Screen.restoreClip(g4);
			}
		}
	}

	private static final void drawTiled(Graphics g, int sprite, int count, int xStart, int yStart) {
		int tileW = Resources.imageWidth(sprite);
		for (int i = 0; i < count; i++)
			Screen.drawSpriteOn(g, sprite, xStart + i * tileW, yStart, 0);
	}

	private static final void drawBackground(Graphics g) {
		GameMenuScreen.paintBanner(g, cameraOffsetY - extraOffset);

		int bannerH = GameMenuScreen.getBannerHeight();
		// Screen y where the ground strips start, moved by the same offsets as the banner.
		int groundStartY = bannerH - extraOffset + cameraOffsetY;

		// Ground
		drawTiled(g, 116, Screen.getWidth() / Resources.imageWidth(116) + 1, 0,
				bannerH - Resources.imageHeight(116) - extraOffset + cameraOffsetY);

		// Parallax: the top strip scrolls at a third of the camera speed and the mid strip at
		// half, while the bottom strip and fill move with the camera; the modulo keeps each offset
		// within one tile, so the strips repeat.
		int groundTileW = Resources.imageWidth(119);

		// Top layer
		g.drawImage(groundTop, -((cameraX / 3) % groundTileW), groundStartY ,0);
		groundStartY+=groundTop.getHeight();

		// Mid layer
		g.drawImage(groundMid, -((cameraX / 2) % groundTileW), groundStartY, 0);
		groundStartY+=groundMid.getHeight();

		// Bottom layer
		g.drawImage(groundBottom, -(cameraX % groundTileW), groundStartY, 0);
		groundStartY+=groundBottom.getHeight();
		
		if (groundFill != null) {
			g.drawImage(groundFill, -(cameraX % groundTileW), groundStartY, 0);
		}
		
		// The scroll image sits at the same y as the top of the ground strips.
		int scrollY = bannerH - extraOffset + cameraOffsetY;
		GameMenuScreen.drawScroll(scrollY);
		int s = 123;
		
		// Sprite 123 is centred horizontally and sits on top of the ground.
		int preScrollInset = (Screen.getWidth() - Resources.imageWidth(s)) >> 1;
		int preScrollY =  bannerH - Resources.imageHeight(s)- extraOffset + cameraOffsetY;
		Screen.drawSpriteOn(g, s, preScrollInset, preScrollY, 0);
		
		// Three decorative sprites scroll at a quarter, a third and half of the camera speed.
		drawLayer(g, 121, 88, 11 - extraOffset + cameraOffsetY, 4);
		drawLayer(g, 122, 20, 19 - extraOffset + cameraOffsetY, 3);
		drawLayer(g, 120, 163, 18 - extraOffset + cameraOffsetY, 2);
	}

	private static final void drawLayer(Graphics g, int sprite, int baseX, int yOff, int scrollDiv) {
		int w = Resources.imageWidth(sprite);
		// Wraps with a period of screen width plus sprite width. Example: width 240, w 60, baseX
		// 88, cameraX/4 = 400: 400 % 300 = 100, so x = -12 and the sprite is still drawn.
		int x = baseX - (cameraX / scrollDiv) % (Screen.getWidth() + w);
		// Once the sprite is fully off the left edge, it moves one period right and re-enters from
		// the right.
		if (x + w <= 0)
			x += Screen.getWidth() + w;
		Screen.drawSpriteOn(g, sprite, x, GameMenuScreen.getBannerHeight() + yOff, 0);
	}

	/**
	 * Draws the power bar filled from the bottom and a 5° wedge whose pivot is the bottom-left
	 * corner of sprite 136, at launchAngle degrees counter-clockwise from the right.
	 */
	private static final void drawGauge(Graphics g) {
		int w = Resources.imageWidth(137);
		int h = Resources.imageHeight(137);
		int x = (gaugePos.x + 34) - cameraX;
		int y = (groundY - gaugePos.y) - Screen.frameHeight(39) + 42 + cameraOffsetY;
		// Power 15 gives 0 and 70 gives the full height; with h = 40 and power 42, filled = 27 ×
		// 40 / 55 = 19.
		int filled = ((power - 15) * h) / 55; // power scaled to the bar height
		Screen.saveClip(g);
		// The clip keeps only the lowest filled rows of the bar sprite.
		g.setClip(x, (y + h) - filled, w, filled);
		Screen.drawSpriteAnchored(137, x, y, 20); // power bar
		Screen.restoreClip(g);
		g.setColor(8947712);
		g.drawRect(x, y, w, h);
		int arcX = (gaugePos.x + 68) - cameraX; // angle indicator
		int arcY = (groundY - gaugePos.y) - Screen.frameHeight(39) + 42 + cameraOffsetY;
		Screen.drawSpriteAnchored(136, arcX, arcY, 20);
		int arcW = Resources.imageWidth(136);
		int arcH = Resources.imageHeight(136);
		g.setColor(0);
		// The arc box is twice the sprite size with its top-left at (arcX - arcW, arcY), so its
		// centre is (arcX, arcY + arcH).
		g.fillArc((arcX - arcW), arcY, arcW << 1, arcH << 1, launchAngle, 5);
	}

	/**
	 * Draws a labelled marker every levelLength px past startOffset; n starts at the marker at or
	 * before the camera's left edge.
	 */
	private static final void drawDistanceMarkers(Graphics g) {
		int n;
		int x;
		int dist = cameraX - startOffset;
		n = dist / levelLength;
		int arrowSpriteWidth = Resources.imageWidth(41);
		do {
			x = (n * levelLength) - dist;
			// n > 0 hides the start line and markers behind it; the x test drops markers fully off
			// either side.
			if (x > -arrowSpriteWidth && x <= Screen.getWidth() && n > 0) {
				Screen.drawSprite(41, x, groundY - 75 + cameraOffsetY);
				drawCenteredFont(g, x, groundY
						- 75 + cameraOffsetY, n * 100);
			}
			n++;
		} while (x <= Screen.getWidth());
	}

	private static final void drawCenteredFont(Graphics g, int cellX,
			int cellY, int value) {
		String text = String.valueOf(value);
		// Subtraction binds tighter than >>, so this is (sprite width - text width) / 2.
		int tx = Resources.imageWidth(41) - Screen.stringWidth(text) >> 1;
		// Centres the font vertically in a 24 px band that starts 6 px below the marker top.
		int ty = 6 + (24 - Screen.fontHeight(Screen.menuFont) >> 1);
		Screen.drawText(g, Screen.menuFont, 16777215, text, cellX + tx, cellY + ty, 20);
	}

	private static final int computeCameraX() {
		int x = 0;
		// Keeps the penguin at mid-screen once it passes half a screen width; before that the
		// camera stays at 0.
		if ((player.x >> 10) > (Screen.getWidth() >> 1))
			x = (player.x >> 10) - (Screen.getWidth() >> 1);
		return x;
	}

	private static final void setState(int s) {
		state = s;
		switch (state) {
		case 0:
			resetAngle();
			setPhase(0);
			setAnimMode(0);
			initGaugePos();
			break;
		case 1:
			setAnimMode(3);
			break;
		case 2:
			// Only positive scores are submitted; recordRank stays -1 otherwise, and negative
			// scores are shown as 0.
			recordRank = -1;
			if (score > 0) {
				int layoutIndex = GameMenuScreen.getLayoutIndex();
				if (GameState.submitScore(layoutIndex, score, null, 1))
					recordRank = GameState.getRank();
			}
			int displayScore = score;
			if (score < 0)
				displayScore = 0;
			int rankText = GameMenuScreen.getRankText(recordRank);
			String info = Resources.getText(91) + displayScore + "\n"
					+ Resources.getText(rankText);
			GameMenuScreen.showAnnouncement(info);
			GameMenuScreen.playCue(21, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Modes 1 and 2 only store animTarget and keep the current sprite and frame, leaving
	 * updateAnim to pick frames; mode 0 resets to frame 0 facing the current direction, and mode 3
	 * switches to sprite 41.
	 */
	private static final void setAnimMode(int mode) {
		animMode = mode;
		int sprite = frameSprite;
		switch (animMode) {
		case 0:
			frameIndex = 0;
			sprite = penguinSprite();
			break;
		case 1:
			animTarget = velocity.y;
			return;
		case 2:
			animTarget = player.y;
			return;
		case 3:
			sprite = 41;
			break;
		default:
			return;
		}
		frameSprite = sprite; //Penguin sprite
	}

	/**
	 * 1 starts the carrier toward snapshot, 2 has it hold the penguin, 3 releases it and lets the
	 * carrier climb away, and 0 ends the sequence.
	 */
	private static final void setDragState(int targetState) {
		switch (targetState) {
		case 0:
			launched = false;
			break;
		case 1:
			dragStart = frameTick;
			dragTick = 0;
			dragDir = 1;
			break;
		case 2:
			// Coming from state 1, the drag is already at the penguin. Otherwise it is put 24 px
			// to its left. carried freezes updatePlayer and hides the normal penguin sprite.
			if (dragState == 1)
				aimed = false;
			else {
				dragStart = frameTick;
				dragTick = 0;
				dragDir = 1;
				dragPos.x = player.x - (24 << 10);
				dragPos.y = player.y
						+ ((Screen.frameHeight(13) - ((Screen.frameHeight(40) - 20)))
								<< 10);
			}
			// Set in state 2 both when coming from state 1 and when state 2 is entered directly.
			carried = true;
			break;
		case 3:
			carried = false;
			launched = false;
			break;
		default:
			break;
		}
		dragState = targetState;
	}

	/**
	 * Slot animation, spawning, camera and score run in every state, so the world keeps moving
	 * during aiming and the result screen.
	 */
	public static final void update() {
		GameMenuScreen.scrollItems();
		switch (state) {
		case 0:
			updatePhase();
			break;
		case 1:
			updatePhase();
			updateDrag();
			// While caught or carried, position changes come only from the slot release or from
			// updateDrag.
			if (!caught && !carried) {
				updatePlayer();
			}
			break;
		case 2: //game over
			// Restarts with the same difficulty once advanceBanner returns false and a key is
			// pressed.
			if (!GameMenuScreen.advanceBanner() && Screen.keyPressed())
				startLevel(hardMode);
			break;
		}
		updateSlotMotion();
		updateSlots();
		cameraX = computeCameraX();
		updateScore();
		GameMenuScreen.setSlotState(7, cameraX);
		frameTick++;
	}

	private static final void updateDrag() {
		switch (dragState) {
		case 0:
			return;
		case 1:
			// checkTrajectory sized aimDelta from its predicted tick count, so the carrier arrives
			// with the penguin at its apex; the match is checked in whole pixels.
			dragPos.add(aimDelta);
			if ((dragPos.x >> 10) == (snapshot.x >> 10)) {
				if ((dragPos.y >> 10) == (snapshot.y >> 10))
					setDragState(2);
			}
			break;
		case 2:
			int dragSpeedY = 0;
			boolean letGo = false;
			// The carrier first descends at slideSpeed while above 180 px, then follows a wave.
			if (!launched && (dragPos.y >> 10) > 180)
				dragSpeedY = slideSpeed;
			else {
				if (!launched) {
					launched = true;
					dragOrigin = dragPos.x;
				}
				// The y step comes from GameMenuScreen.sine of 6 times the pixels travelled since
				// dragOrigin, with 512 as its second argument.
				dragSpeedY = GameMenuScreen.sine((6 * ((dragPos.x
						- dragOrigin) >> 10)), 512);
			}
			dragPos.translate(dragSpeedX, dragSpeedY);
			// The penguin moves with the carrier by the same step, so the pair stays together.
			player.translate(dragSpeedX, dragSpeedY);

			int guyHeight = Screen.frameHeight(40) >> 2;
			// A key press drops the penguin only while the carrier's screen y is at least a
			// quarter of its frame height below the top edge.
			if ((groundY - (dragPos.y >> 10) - guyHeight) >= 0) {
				if (Screen.keyPressed())
					letGo = true;
			}
			
			// Past dropLimit (350 px) of wave travel, the penguin is dropped without a key press.
			if( launched && ((dragPos.x - dragOrigin) >> 10) > dropLimit)
				letGo = true;
			
			if (letGo) {
				setDragState(3);
				velocity.x = launchX;
				velocity.y = launchY;
				setAnimMode(2);
			}
			int y;
			// On screens shorter than 320 px, cameraOffsetY moves the view so the penguin's middle
			// is no higher than mid-screen; updatePlayer repeats this for free flight.
			if (320 > Screen.getHeight()
					&& ((y = groundY - (player.y >> 10)
							+ (Screen.frameHeight(13) >> 1)) < (Screen.getHeight() >> 1))) {
				cameraOffsetY = (Screen.getHeight() >> 1) - y;
				if (cameraOffsetY > 320 - Screen.getHeight())
					cameraOffsetY = 320 - Screen.getHeight();
			}
			break;
		case 3:
			// Once the carrier has climbed fully above the top edge, the sequence ends.
			if (((groundY - (dragPos.y >> 10)) + Screen.frameHeight(40)) < 0)
				setDragState(0);
			dragPos.translate(dragSpeedX, -slideSpeed);
			break;
		default:
			break;
		}
		// When Easing.periodElapsed reports a 3-tick period since dragStart, dragTick steps and
		// turns around at both ends of sprite 40's frames.
		if (Easing.periodElapsed(frameTick - dragStart, 3)) {
			dragTick += dragDir;
			if (dragTick == Screen.frameCount(40) - 1)
				dragDir = -1;
			if (dragTick == 0)
				dragDir = 1;
		}
	}

	/**
	 * Spawns at most one slot per tick, over the oldest one.
	 */
	private static final void updateSlots() {
		int prev = prevIndex(ringOffset);
		// x on screen of the newest slot, the one just before ringOffset.
		int lastObstacleEnd = (slotTable[(prev * 7)
				+ 0] - cameraX);
		int count = Resources.tableValue(39, 7, 2);
		int progressBarWidth = count * Resources.imageWidth(138);
		// Spawning stops once the newest slot lies past the screen and past ten times the progress
		// strip width, the reach of the 1/10-scale minimap.
		if (lastObstacleEnd > Screen.getWidth()
				&& (lastObstacleEnd / 10) > progressBarWidth)
			return;
		spawnSlot(ringOffset);
		if (++ringOffset >= 20)
			ringOffset -= 20;
	}

	/**
	 * Type 0 bounces between its first and last frame for as long as it exists. Types 1 and 3 play
	 * once after a hit and then clear their triggered flag [5] back at frame 0, so they can be hit
	 * again. Type 2 is not animated.
	 */
	private static final void updateSlotMotion() {
		for (int i = 0; i < 20; i++) {
			int off = i * 7;
			int type = slotTable[off + 1];
			if (type == 0) {
				moveSlot(off, type, false, true);
			} else if (type == 1) {
				// Without wrap, the frame runs up to the last one, back down to 0, and then the
				// step becomes 0.
				moveSlot(off, type, false, false);
				if (slotTable[off + 3] == 0)
					slotTable[off + 5] = 0;
			} else if (type == 3) {
				// With wrap and no pingPong, the frame goes from the last one to 0, where the step
				// becomes 0, so the slot plays once.
				moveSlot(off, type, true, false);
				if (slotTable[off + 3] == 0)
					slotTable[off + 5] = 0;
				// The release fires once, when a catching slot's frame reaches 2. The penguin is
				// placed 107 px right of the slot x and 17 px below its top, and leaves with
				// releaseX/releaseY.
				if (slotTable[off + 6] == 1 && slotTable[off + 3] == 2) {
					slotTable[off + 6] = 0;
					player.x = ((slotTable[off + 0] + 107) << 10);
					player.y = (maxSlotBottom(type) - 17) << 10;
					velocity.x = releaseX;
					velocity.y = releaseY;
					caught = false;
					setAnimMode(2);
					updateAnim();
					GameMenuScreen.playCue(-1, false);
				}
			}
		}
	}

	/**
	 * Runs in states 0 and 1, so the aimer animation in phases 2 and 3 continues after launch.
	 */
	private static final void updatePhase() {
		switch (phase) {
		case 0:
			// Phase 0 steps the aimer through frames 0 to 4, one per 3-tick period, then opens the
			// choice phase.
			if (Easing.periodElapsed(frameTick - phaseStart, 3)) {
				if (phaseTimer < 4) {
					phaseTimer++;
					return;
				}
				setPhase(1);
			}
			return;
		case 1:
			// The angle is chosen first, then power; each key press adds random jitter before
			// clamping.
			if (angleSet && powerSet)
				return;
			if (!angleSet) {
				stepAngle();
				if (Screen.keyPressed()) {
					launchAngle += Screen.random(-3, 2);
					launchAngle = Easing.clamp(launchAngle, 0, 90);
					angleSet = true;
				}
			} else if (!powerSet) {
				stepPower();
				if (Screen.keyPressed()) {
					// Power jitter spans half the step size either way; the random call's range
					// semantics decide whether the ends are reachable.
					power += Screen.random(-Easing.abs(powerStep) >> 1, Easing.abs(powerStep) >> 1);
					power = Easing.clamp(power, 15, 70);
					powerSet = true;
				}
			}
			if (angleSet && powerSet)
				setPhase(2);
			return;
		case 2:
			if (Easing.periodElapsed(frameTick - phaseStart, 3)) {
				if (phaseTimer < Screen.frameCount(39) - 1) {
					phaseTimer++;
				} else {
					setPhase(3);
					return;
				}
				// The shot leaves at aimer frame 8, partway through the phase-2 animation.
				if (phaseTimer == 8) {
					// Degrees are converted to a scale where 90 is 256. Example: 45° at power 70
					// gives angle 128 and pw 30480.
					int angle = (launchAngle * 256) / 90;
					int pw = (power * angleScale) / 70;
					velocity.x = GameMenuScreen.cosine(angle, pw);
					velocity.y = GameMenuScreen.sine(angle, pw);
					shotsLeft--;
					GameMenuScreen.setSlotState(6, shotsLeft);
					setState(1);
					GameMenuScreen.playCue(25, false);
				}
			}
			return;
		case 3:
			// Phase 3 waits for the aimer to scroll fully off screen; phase 4 then stops drawing
			// it.
			int aimerScreenX = gaugePos.x - cameraX;
			if ((aimerScreenX + Screen.frameWidth(39)) >= 0
					&& aimerScreenX <= Screen.getWidth())
				return;
			setPhase(4);
			return;
		default:
			return;
		}
	}

	/**
	 * Advances the slot's shared frame [3] by its step [4], once per part delay (table 148 column
	 * 1), for each animated part in the type's bitmask. Step 0 means idle. With wrap the
	 * frame wraps to 0 after the last one; otherwise the step reverses there. At frame 0 the step
	 * becomes 1 with pingPong, else 0.
	 */
	private static final void moveSlot(int offset, int type, boolean wrap,
			boolean pingPong) {
		// Table 149 column 4 is a bitmask of animated parts; Easing.nextBit walks the set bits and
		// yields -1 when none are left.
		int group = Resources.tableValue(149, type, 4);
		int i = -1;
		do {
			i = Easing.nextBit(i, group);
			if (i == -1)
				break;
			int anim = Resources.tableValue(148, i, 0);
			int frames = Screen.frameCount(anim);
			if (frames > 1) {
				int delay = Resources.tableValue(148, i, 1);
				int step = slotTable[offset + 4];
				if (step != 0
						&& Easing.periodElapsed(frameTick - slotTable[(offset + 2)],
								delay)) {
					slotTable[(offset + 2)] = frameTick;
					int cur = slotTable[offset + 3];
					int next = cur + step;
					// Example without wrap, 4 frames: cur 3, step 1 gives next 4, so next becomes
					// 3 and the step becomes -1.
					if (next > frames - 1) {
						if (wrap)
							next = 0;
						else {
							next = frames - 1;
							step = -1;
						}
					}
					// Reaching 0 also applies to a wrap, so a wrapping slot without pingPong stops
					// at frame 0.
					if (next <= 0) {
						next = 0;
						step = (pingPong ? 1 : 0);
					}
					slotTable[offset + 4] = step;
					slotTable[offset + 3] = next;
				}
			}
		} while (i != -1);
	}

	private static final void resetAngle() {
		launchAngle = 0;
		power = 15;
		// Hard mode swings twice as fast: 10 per tick instead of 5.
		angleStep = hardMode ? 10 : 5;
		powerStep = hardMode ? 10 : 5;
		angleSet = false;
		powerSet = false;
	}

	private static final void setPhase(int s) {
		phase = s;
		switch (phase) {
		case 0:
			phaseTimer = 0;
			phaseStart = frameTick;
			break;
		case 1:
			GameMenuScreen.playCue(-1, false);
			break;
		case 2:
			phaseStart = frameTick;
			break;
		}
	}

	private static final void stepAngle() {
		launchAngle += angleStep;
		// The angle bounces between 0 and 85; only the jitter after a key press can push it as far
		// as 90.
		if (angleStep < 0 && launchAngle < 0) {
			launchAngle = 0;
			angleStep = -angleStep;
		}
		if (angleStep > 0 && launchAngle > 85) {
			launchAngle = 85;
			angleStep = -angleStep;
		}
	}

	private static final void stepPower() {
		power += powerStep;
		// Power bounces between 15 and 70.
		if (powerStep > 0 && power > 70) {
			power = 70;
			powerStep = -powerStep;
		}
		if (powerStep < 0 && power < 15) {
			power = 15;
			powerStep = -powerStep;
		}
	}

	/**
	 * Checks for a stop, moves the penguin one tick, applies gravity and drag or ground bounce and
	 * friction, resolves slot hits, then may start the carrier and adjust the vertical camera.
	 */
	private static final void updatePlayer() {
		// penguin stopped
		if (velocity.x == 0 && velocity.y == 0) {
			// A stopped penguin next to a slot gets one kick from tryLaunch; otherwise the next
			// shot starts, or state 2 when no shots are left.
			if (shotsLeft > 0) {
				if (!tryLaunch())
					setState(0); // next shot
			} else
				setState(2); // no shots left
		}
		// pushed against the left edge
		if (player.x <= 0) {
			// At x 0 or less, a slow penguin is pushed right at stopSpeed and a fast one is
			// reflected.
			if (Easing.abs(velocity.x) <= stopSpeed)
				velocity.x = stopSpeed;
			else
				velocity.x = -velocity.x;
		}
		updateAnim();
		prevPlayer.copyFrom(player);
		player.add(velocity);//player.x += velocity.x; player.y += velocity.y
		if (velocity.x != 0)
			lastVx = velocity.x;
		if (player.y > 0) {
			// At the apex, where the next gravity step would stop the climb, the falling animation
			// starts.
			if (velocity.y > 0 && (velocity.y - gravity) <= 0) //if the penguin hit the highest point in his jump
				setAnimMode(2);
			velocity.y -= gravity;
			if (velocity.x > 0 && (velocity.x - airDrag) < 0)//check if air resistance is higher then the velocity x
				velocity.x = 0;
			if (velocity.x < 0 && (velocity.x + airDrag) > 0)//check if air resistance is higher then the velocity x
				velocity.x = 0;
			if (velocity.x > 0)
				velocity.x = velocity.x - airDrag;
			else if (velocity.x < 0)
				velocity.x += airDrag;
		} else {
			if (player.y <= 0) {
				player.y = 0;
				// A landing reflects and quarters the vertical speed. Example: -8000 becomes 2000,
				// while anything at or below gravity (356) stops the bounce.
				velocity.y = -velocity.y;
				velocity.y >>= 2;
				if (velocity.y <= gravity)
					velocity.y = 0;
				int animState = (velocity.y > 0 ? 3 : 0);
				setAnimMode(animState);
			}
			if (velocity.x > 0 && (velocity.x - groundFriction) < 0)
				velocity.x = 0;
			if (velocity.x < 0 && (velocity.x + groundFriction) > 0)
				velocity.x = 0;
			if (velocity.x > 0)
				velocity.x = velocity.x - groundFriction;
			else if (velocity.x < 0)
				velocity.x += groundFriction;
		}
		// Runs after the move so prevPlayer and player bracket the tick.
		resolveCollisions();
		// The carrier only exists in easy mode and only starts when no carrier sequence is
		// running.
		if (!hardMode && dragState == 0) {
			// On screens taller than 360 + topMargin, the prediction runs while the penguin is on
			// screen. If the penguin is above the top edge instead, drag state 2 begins beside it
			// at once.
			if (360 + topMargin < Screen.getHeight()) {
				if ((groundY - (player.y >> 10)) >= 0) {
					// checkTrajectory runs each tick until it succeeds; the tick after that, drag
					// state 1 starts.
					if (!aimed) {
						aimed = checkTrajectory();
					}else
						setDragState(1);
				} else
					setDragState(2);
			} else if((player.y >> 10) +Screen.frameHeight(13) > 360) 
				setDragState(2);
		}
		int y;
		// keep the penguin on screen when the display is shorter than 320 px
		if (320 > Screen.getHeight() && ((y = groundY - (player.y >> 10) + (Screen.frameHeight(13) >> 1)) < (Screen.getHeight() >> 1))) {
			cameraOffsetY = (Screen.getHeight() >> 1) - y;
			if (cameraOffsetY > 320 - Screen.getHeight())
				cameraOffsetY = 320 - Screen.getHeight();
		}
	}

	/**
	 * Kicks a stopped penguin that sits within a slot's reach sideways at jumpSpeed, the way it
	 * last moved, or to the right if it never moved.
	 */
	private static final boolean tryLaunch() {
		if (velocity.x != 0 || velocity.y != 0 || !isBlocked())
			return false;
		velocity.x = lastVx < 0 ? -jumpSpeed : jumpSpeed;
		setAnimMode(0);
		return true;
	}

	private static final boolean isBlocked() {
		int px = (player.x >> 10);
		int pWidth = Screen.frameWidth(13);
		for (int i = 0; i < 20; i++) {
			int off = (slotIndex(i) * 7);
			int x = slotTable[off + 0];
			int type = slotTable[off + 1];
			int w = maxSlotRight(type);
			int gap = Resources.tableValue(149, type, 7);
			// True when the penguin is within table-149 column 7 pixels of the slot on either
			// side. Example: gap 10, slot at 500 of width 100, penguin at 395 of width 100: 500 -
			// 495 = 5 < 10, so it is blocked.
			if ((x - (px + pWidth)) < gap && ((px - (x + w)) < gap))
				return true;
		}
		return false;
	}

	private static final boolean checkTrajectory() {
		// Only rising penguins above every slot top are considered.
		if ((player.y >> 10) <= peakHeight || velocity.y <= 0)
			return false;
		Position simVel = new Position(velocity);
		snapshot.copyFrom(player);
		int steps = 0;
		// Simulates ticks until vertical speed is spent, counting them; drag is only applied to
		// rightward speed.
		do {
			snapshot.add(simVel);
			simVel.y -= gravity;
			if (simVel.x > 0) {
				simVel.x -= airDrag;
				if (simVel.x <= 0)
					simVel.x = 0;
			}
			steps++;
		} while (simVel.y > 0);
		// The apex must put the penguin's top above 360 px, or no carrier is sent.
		if (((snapshot.y >> 10) + Screen.frameHeight(13)) < 360)
			return false;
		// The same 24 px left and vertical shift that setDragState(2) uses, so the carrier meets
		// the penguin in holding position.
		snapshot.x -= (24 << 10);
		snapshot.y += ((Screen.frameHeight(13) - ((Screen.frameHeight(40) - 20))) << 10);
		int deltaY = Screen.getHeight() - topMargin
				- (snapshot.y >> 10);
		// width << 6 in fixed point is width / 16 px; the carrier starts that far left of the
		// meeting point.
		int deltaX = Screen.getWidth() << 6;
		// aimDelta is the remaining offset divided through Screen.divFixed by the tick count, so
		// the trip is spread over the same steps.
		aimDelta.y = -Screen.divFixed((deltaY << 10), steps << 10);
		aimDelta.x = Screen.divFixed(deltaX, steps << 10);
		dragPos.x = snapshot.x - deltaX;
		// Start height equals groundY, which is screen y 0, the top edge.
		dragPos.y = ((Screen.getHeight() - topMargin) << 10);
		return true;
	}

	/**
	 * For each visible slot, tests the type's hit boxes (bitmask in table 149 column 2, boxes in
	 * table 147, with y as height above ground) and handles only the first box overlapped.
	 */
	private static final void resolveCollisions() {
		int px = player.x >> 10;
		int py = player.y >> 10;
		int pxOld = prevPlayer.x >> 10;//prev one
		int pyOld = prevPlayer.y >> 10;
		int pWidth = Screen.frameWidth(13);
		int pHeight = Screen.frameHeight(13);
		for (int i = 0; i < 20; i++) {
			int slot = slotIndex(i);
			int off = slot * 7;
			int type = slotTable[off + 1];
			int baseX = slotTable[off + 0];
			int baseY = Resources.tableValue(149, type, 1);
			if (!inRange(-maxSlotRight(type), Screen.getWidth(), baseX - cameraX))
				continue;
			int group = Resources.tableValue(149, type, 2);
			int j = -1;
			do {
				j = Easing.nextBit(j, group);
				if (j == -1)
					continue;
				int rx = baseX + Resources.tableValue(147, j, 0);
				int ry = baseY + Resources.tableValue(147, j, 1);
				int rw = Resources.tableValue(147, j, 2);
				int rh = Resources.tableValue(147, j, 3);
				if (GameMenuScreen.overlaps2D(px, py, pWidth, pHeight,
						rx, ry, rw, rh)) {
					int edge = 0;
					resolvedPos.copyFrom(player);
					// Left side, edge 1: the penguin was left of the box and now overlaps it or
					// has passed fully through it in one tick.
					if ((pxOld + pWidth) <= rx && (px + pWidth) > rx
							|| (pxOld + pWidth) <= rx
							&& px >= (rx + rw)) {
						resolvedPos.x = (rx - pWidth - 1) << 10;
						edge = 1;
					}
					// Right side, edge 2: the mirror case for leftward motion.
					if ((pxOld >= (rx + rw) && px < (rx + rw) || pxOld >= (rx + rw)
							&& (px + pWidth) <= rx)) {
						resolvedPos.x = (rx + rw + 1) << 10;
						edge = 2;
					}
					// Top, edge 4: the penguin was above and came down into or through the box.
					// The vertical checks run later, so they override edge when a corner is
					// crossed.
					if ((pyOld >= (ry + rh) && py < (ry + rh) || pyOld >= (ry + rh)
							&& (py + pHeight) <= ry)) {
						resolvedPos.y = (ry + rh + 1) << 10;
						edge = 4;
					}
					// Bottom, edge 8: the penguin was below and rose into the box. In every case
					// the position is put 1 px outside the crossed side.
					if (((pyOld + pHeight) <= ry && (py + pHeight) > ry || (pyOld + pHeight) <= ry
							&& py >= (ry + rh))) {
						resolvedPos.y = (ry - pHeight - 1) << 10;
						edge = 8;
					}
					// Column 4 of the box picks the response, and return stops the penguin from
					// hitting two boxes in one tick.
					handleSlotHit(slot, Resources.tableValue(147, j, 4), edge);
					return;
				}
			} while (j != -1);
		}
	}

	/**
	 * Box type 0 is solid, 1 is a one-shot boost, 2 is a top-only spring, 3 catches and 4 only
	 * reflects right-side hits. The animation mode then follows the sign of velocity.y and is left
	 * alone at 0.
	 */
	private static final void handleSlotHit(int slot, int rectType, int edge) {
		int off = slot * 7;
		int type = slotTable[off + 1];
		if (rectType == 0) {
			// A stalled penguin gets column 5 as its speed; otherwise column 5 is added to its
			// speed in its current direction.
			if (!applyBounce(type)) {
				int spd = Resources.tableValue(149, type, 5);
				if (velocity.x > 0)
					velocity.x += spd;
				else if (velocity.x < 0)
					velocity.x -= spd;
			}
			if (edge == 4 || edge == 8)
				velocity.y = -velocity.y;
			// Side hits reverse and halve velocity.x; the shift applies after the negation.
			if (edge == 1 || edge == 2)
				velocity.x = -velocity.x >> 1;
			player.copyFrom(resolvedPos);
			GameMenuScreen.playCue(20, false);
		} else if (rectType == 1) {
			// Flag [5] makes the boost fire once per animation; updateSlotMotion clears it when
			// the frame returns to 0.
			if (slotTable[off + 5] == 0) {
				slotTable[off + 5] = 1;
				slotTable[off + 2] = frameTick;
				slotTable[off + 3] = 0;
				slotTable[off + 4] = 1;
				if (!applyBounce(type)) {
					int spd = Resources.tableValue(149, type, 5) >> 1;
					if (velocity.x > 0)
						velocity.x += spd;
					else if (velocity.x < 0)
						velocity.x -= spd;
				}
				int bounceY = Resources.tableValue(149, type, 6);
				// Vertical speed becomes at least three times column 6. Example: column 6 of 2000
				// and vy -5000 give 4000 + 2000 = 6000.
				if (velocity.y < 2 * bounceY)
					velocity.y = 2 * bounceY;
				velocity.y += bounceY;
				GameMenuScreen.playCue(-1, false);
			}
		} else if (rectType == 2) {
			// Only landings from above spring; the position is not corrected here.
			if (edge == 4) {
				applyBounce(type);
				velocity.y = Resources.tableValue(149,
						type, 6);
				GameMenuScreen.playCue(20, false);
			}
		} else if (rectType == 3) {
			if (slotTable[(off + 5)] == 0) {
				// Entering from the left or from below catches the penguin. caught stops
				// updatePlayer and hides the sprite, and flag [6] has updateSlotMotion release it
				// at frame 2. Other sides bounce like a wall.
				if (edge == 1 || edge == 8) {
					slotTable[(off + 5)] = 1;
					slotTable[(off + 2)] = frameTick;
					slotTable[(off + 3)] = 1;
					slotTable[(off + 4)] = 1;
					slotTable[(off + 6)] = 1;
					caught = true;
				} else {
					if (edge == 4)
						velocity.y = -velocity.y;
					if (!applyBounce(type))
						if (edge == 2)
							velocity.x = -velocity.x >> 1;
					player.copyFrom(resolvedPos);
				}
			}
		} else if (rectType == 4) {
			if (edge == 2)
				velocity.x = -velocity.x >> 1;
		}
		// Called with vy 0, it returns without changing the mode.
		int mode = 0;
		if (velocity.y > 0)
			mode = 1;
		else if (velocity.y < 0)
			mode = 2;
		else
			return;
		setAnimMode(mode);
	}

	/**
	 * When |vx| ≤ stopSpeed, sets vx to column 5 in lastVx's direction (unchanged if lastVx is 0)
	 * and returns true, so callers skip their additive boost.
	 */
	private static final boolean applyBounce(int type) {
		boolean bounced = false;
		if (Easing.abs(velocity.x) <= stopSpeed) {
			int bounceSpd = Resources.tableValue(149,
					type, 5);
			if (lastVx < 0) {
				velocity.x = -bounceSpd;
			}else if (lastVx > 0) {
				velocity.x = bounceSpd;
			}
			bounced = true;
		}
		return bounced;
	}

	public static final void paint(Graphics g) {
		drawBackground(g);
		drawDistanceMarkers(g);
		// Layer-0 slot parts go behind the penguin, and layer 1 is drawn over it and the gauge.
		drawSlots(0);
		if (phase != 4) {
			drawAimer();
		}
		// A caught or carried penguin is hidden here; drawDrag shows it while carried.
		if (!caught && !carried) {
			drawPenguin();
		}
		if (state == 0 && phase == 1) {
			drawGauge(g);
		}
		drawSlots(1);
		if (dragState != 0)
			drawDrag(g);
		if (state == 2)
			drawOverlay(g);
		g.setColor(16776960);
		drawHud(g);
	}

	private static final void drawOverlay(Graphics g) {
		GameMenuScreen.paintAnnouncement(g);
	}

	private static final void drawDrag(Graphics g) {
		switch (dragState) {
		case 1:
			break;
		// No break: state 2 draws the penguin (sprite 13, frame 0) and then falls through to draw
		// the carrier.
		case 2:
			Screen.drawFrame(13,
					(player.x >> 10) - cameraX,
					(groundY - (player.y >> 10))
							- Screen.frameHeight(13) + cameraOffsetY, 0);
		case 3:
			break;
		default:
			return;
		}
		Screen.drawFrameOn(g, 40, (dragPos.x >> 10)
				- cameraX, (groundY - (dragPos.y >> 10))
				- Screen.frameHeight(40) + cameraOffsetY, dragTick);
	}

	private static final void drawHud(Graphics g) {
		GameMenuScreen.refreshSlot(5);
		GameMenuScreen.refreshSlot(6);
		GameMenuScreen.refreshSlot(7);
		Image progress = GameMenuScreen.getSlotImage(7);

		// The panel is centred at the bottom; the strip and minimap sit 8 px right and 4 px down
		// inside it.
		int barX = ((Screen.getWidth() - progress.getWidth()) >> 1);
		int barY = (Screen.getHeight() - progress.getHeight());
		g.drawImage(progress, barX, barY, 0);
		g.drawImage(progressBarImage, barX + 8, barY + 4, 0);

		// Trackers
		int tileCount = Resources.tableValue(39, 7, 2);
		int barWidth = tileCount * Resources.imageWidth(138);
		Screen.saveClip(g);
		g.setClip(barX + 8, barY + 4, barWidth, Resources.imageHeight(138));
		for (int i = 0; i < 20; i++) {
			int slotIndex = slotIndex(i);
			int off = slotIndex * 7;
			int px = (slotTable[off + 0] - cameraX) / 10; // the minimap is drawn at 1/10 scale
			int type = slotTable[off + 1];
			int spriteID = minimapSprite(type);
			// Minimap icons are placed at a tenth of their distance from the camera and clipped to
			// the strip.
			if (!inRange(-Resources.imageWidth(spriteID), barWidth, px))
				continue;
			int sy = barY + 4
					+ (Resources.imageHeight(138) - Resources.imageHeight(spriteID));
			Screen.drawSpriteOn(g, spriteID, barX + 8 + px, sy, 0);
		}
		Screen.restoreClip(g);
		g.setColor(16777215);
		// The white box marks the visible screen at the same 1/10 scale.
		g.drawRect(barX + 8, barY + 4, Screen.getWidth() / 10,
				Resources.imageHeight(138));
		Image score = GameMenuScreen.getSlotImage(5);
		Image shots = GameMenuScreen.getSlotImage(6);
		int rowW = shots.getWidth() + score.getWidth();
		// Shots and score are spaced by thirds of the free width above the panel.
		int gap = (progress.getWidth() - rowW) / 3;
		int sx = barX + gap;
		int sy = barY - progress.getHeight();
		g.drawImage(shots, sx, sy + 1, 0);
		g.drawImage(score, sx + shots.getWidth() + gap, sy + 1, 0);
	}

	private static final int slotIndex(int i) {
		// i counts from the oldest slot, so 0 to 19 visits the ring in world order.
		int idx = ringOffset + i;
		if (idx >= 20)
			idx -= 20;
		return idx;
	}

	private static final int minimapSprite(int slotType) {
		int sprite = -1;
		if (slotType == 0) {
			sprite = 139;
		} else if (slotType == 3) {
			sprite = 140;
		} else if (slotType == 1) {
			sprite = 141;
		} else if (slotType == 2) {
			sprite = 142;
		}
		return sprite;
	}

	private static final void drawSlots(int layer) {
		// Draw slot sprites
		for (int i = 0; i < 20; i++) {
			int off = slotIndex(i) * 7;
			int type = slotTable[off + 1];
			int sx = slotTable[off + 0] - cameraX;
			// Column 1 of table 149 is the slot's base height above ground.
			int sy = groundY - Resources.tableValue(149, type, 1);
			if (!inRange(-maxSlotRight(type), Screen.getWidth(), sx))
				continue;
			int group = Resources.tableValue(149, type, 4);
			int index = -1;
			do {
				index = Easing.nextBit(index, group);
				if (index == -1)
					continue;
				int l = Resources.tableValue(148,
						index, 4);
				if (l == layer) {// background or foreground layer
					int ox = Resources.tableValue(148, index, 2);
					int oy = Resources.tableValue(148, index, 3);
					int anim = Resources.tableValue(148,
							index, 0);
					int frame = 0;
					// Multi-frame parts share the slot's frame [3], while single-frame parts
					// always show frame 0.
					if (Screen.frameCount(anim) > 1)
						frame = slotTable[(off + 3)];
					Screen.drawFrame(anim, sx + ox,
							sy - oy - Screen.frameHeight(anim) + cameraOffsetY,
							(frame));
				}
			} while (index != -1);
		}
	}

	/**
	 * Right extent relative to slot x: the largest part x offset plus frame width.
	 */
	private static final int maxSlotRight(int type) {
		int right = 0;
		int anim;
		int group = Resources.tableValue(149, type, 4);
		int i = -1;
		do {
			i = Easing.nextBit(i, group);
			if (i == -1)
				continue;
			int e = Resources.tableValue(148, i, 2);
			anim = Resources.tableValue(148, i, 0);
			e += Screen.frameWidth(anim);
			if (e > right)
				right = e;
		} while (i != -1);
		return right;
	}

	/**
	 * Top height above ground: the highest part y offset plus frame height, plus the base height
	 * from column 1.
	 */
	private static final int maxSlotBottom(int type) {
		int bottom = 0;
		int anim;
		int group = Resources.tableValue(149, type, 4);
		int i = -1;
		do {
			i = Easing.nextBit(i, group);
			if (i == -1)
				continue;
			int e = Resources.tableValue(148, i, 3);
			anim = Resources.tableValue(148, i, 0);
			e += Screen.frameHeight(anim);
			if (e > bottom)
				bottom = e;
		} while (i != -1);
		return (bottom + Resources.tableValue(149, type, 1));
	}

	private static final int maxSlotHeight() {
		int highest = 0;
		for (int type = 0; type < 4; type++) {
			int e = maxSlotBottom(type);
			if (e > highest)
				highest = e;
		}
		return highest;
	}

	/**
	 * Inclusive at both ends.
	 */
	private static final boolean inRange(int min, int max, int val) {
		if (min <= val && val <= max)
			return true;
		return false;
	}

	private static final void drawAimer() {
		int aimX = gaugePos.x;
		int aimY = groundY - gaugePos.y;
		Screen.drawFrame(39, aimX - cameraX,
				aimY - Screen.frameHeight(39) + cameraOffsetY, phaseTimer);
	}

	/**
	 * 13 faces right and 14 left, chosen by velocity, then by lastVx, then 13.
	 */
	private static final int penguinSprite() {
		int sprite;
		if (velocity.x > 0)
			sprite = 13;
		else if (velocity.x < 0)
			sprite = 14;
		else if (lastVx > 0)
			sprite = 13;
		else if (lastVx < 0)
			sprite = 14;
		else
			return 13;
		return sprite;
	}

	/**
	 * Splits sprite 13's frames into quarters. Rising (mode 1) plays the last quarter as vy falls
	 * from animTarget toward 0, falling (mode 2) plays the first quarter and a bit more as height
	 * drops, and mode 3 cycles sprite 41.
	 */
	private static final void updateAnim() {
		int frame = 0;
		int count = Screen.frameCount(13);
		int quarter = count >> 2;
		int sprite = penguinSprite();
		switch (animMode) {
		case 0:
			frame = 0;
			break;
		case 1:
			// Example: 16 frames, quarter 4: at vy equal to animTarget, pos is -1 and the frame is
			// 11; at half, pos is 1 and the frame is 13.
			int pos = quarter - (Screen.mulFixed(quarter << 10, Screen.divFixed(velocity.y, animTarget)) >> 10) - 1;
			if (pos > quarter)
				setAnimMode(2);
			frame = pos + quarter * 3;
			break;
		case 2:
			// Example: quarter 4 scales by 5; halfway down, the frame is 2. Reaching quarter hands
			// back to mode 0.
			frame = (Screen.mulFixed((quarter + (quarter >> 2)) << 10, Screen.divFixed(
					(animTarget - player.y), animTarget)) >> 10);
			if (frame >= quarter)
				setAnimMode(0);
			break;
		case 3:
			sprite = 41;
			// Advances every 2 ticks, wrapping over sprite 41's frames.
			frame = (frameTick >> 1) % Screen.frameCount(41);
			break;
		default:
		}
		frameIndex = frame;
		frameSprite = sprite;
	}

	private static final void drawPenguin() {
		// Height above ground becomes screen y by subtracting from groundY, then the frame height
		// puts the sprite's bottom on that point.
		int sy = groundY - (player.y >> 10)
				- Screen.frameHeight(13) + cameraOffsetY;
		int sx = (player.x >> 10) - cameraX;
		Screen.drawFrame(frameSprite, sx, sy, frameIndex);
	}
}
