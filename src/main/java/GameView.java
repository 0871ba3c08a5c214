/*
 * Runs a turn-based tile battle game on a fixed 176x182 drawing area. A worker thread started from
 * showNotify steps a top-level state machine in run() keyed by mode, then asks for a repaint and
 * spins until paint() clears repaintPending before sleeping out the frame delay. Key presses land
 * in shared static fields (heldKey, pendingDirection, heldDirection), which handleKeyAction
 * consumes in menu modes and updateBattle consumes in mode 40. Mode 40 drives a second machine
 * keyed by battleState that covers player selection, the enemy turn, damage resolution and
 * dialogue. Levels are read from binary resources by loadLevel, and saves and settings go to the
 * "save" and "para" record stores. Nearly every field is static and shared between the frame
 * thread and paint.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable, so run() is the frame loop, and its own CommandListener, so
 * commandAction receives the two soft-key commands that setSoftKeys installs. hideNotify stops the
 * loop through paused and showNotify starts a new one.
 */
public class GameView extends Canvas implements Runnable, CommandListener {

	/**
	 * The negative values are raw device key codes for the soft keys and the centre key.
	 * keyPressed drops the two soft-key codes unless commandAction has first put the same code
	 * into pendingKey.
	 */
	private static final byte KEY_LEFT_SOFT = -21;

	private static final byte KEY_RIGHT_SOFT = -22;

	private static final byte KEY_FIRE = -10;

	private static final byte KEY_SELECT = -20;

	/**
	 * The digit keys are matched by character value as a fallback when getGameAction gives no
	 * direction for the key.
	 */
	private static final byte KEY_DIGIT_2 = '2';

	private static final byte KEY_DIGIT_8 = '8';

	private static final byte KEY_DIGIT_4 = '4';

	private static final byte KEY_DIGIT_6 = '6';

	/**
	 * The map view uses the top 132 rows and the info panel the bottom 50, so 132 + 50 = 182.
	 */
	private static final int SCREEN_WIDTH = 176;

	private static final int SCREEN_HEIGHT = 182;

	/**
	 * Also the cell size in the imgMap and imgMan strips, where a tile or frame index times 16
	 * gives the x offset that is drawn through a 16x16 clip.
	 */
	private static final int TILE_SIZE = 16;

	/**
	 * setSoftKeys replaces both commands, and commandAction tells them apart by identity, so a
	 * stale reference never matches.
	 */
	private static Command softLeftCommand;
	private static Command softRightCommand;

	/**
	 * commandAction sets this just before it calls keyPressed. keyPressed uses it to tell a
	 * command press from a raw soft-key event and resets it to 0 on every press.
	 */
	private static int pendingKey = 0;

	/**
	 * Soft-key layout code that modes 16, 18 and 19 hand to setSoftKeys when the message or page
	 * they show closes.
	 */
	private static int nextCommandState;

	/**
	 * Mode 23 sets itemCount to this array's length, so the settings menu lists one row per entry
	 * here.
	 */
	static private final String[] soundLabels = {"\u97f3\u6548: "};

	private static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static Font currentFont;
	/**
	 * Held only so exitApp can call destroyApp on it.
	 */
	static private FallOfQin app;
	static private final int TOP_LEFT = Graphics.TOP | Graphics.LEFT, TOP_HCENTER = Graphics.TOP | Graphics.HCENTER, LINE_GAP = 24;
	private static final int COLOR_PANEL = 11202128, COLOR_WHITE = 16777215, COLOR_SELECT = 1131520, COLOR_LIGHT = 14548804, COLOR_BLUE = 8704, COLOR_BORDER_LIGHT = 9335893, COLOR_BORDER_DARK = 5587758;

	/**
	 * offsetX and offsetY come out as 0 because screenWidth and screenHeight equal the fixed size.
	 * Every draw call still adds them.
	 */
	private static int offsetX, offsetY, screenWidth, screenHeight, panelWidth, panelHeight, menuHeight, menuWidth, menuTop, menuLeft;
	/**
	 * scrollOffset counts list rows in modes 18, 30 and 31, pixels on the scrolling text page
	 * (mode 16) and wrapped lines in battle dialogue. selectedIndex is the squad-select icon.
	 */
	private static int lineHeight, fontHeight, listCursor, itemCount, scrollOffset, selectedIndex;

	/**
	 * mapOffsetX and mapOffsetY are the map's pixel offset and are never positive. mapCenterX and
	 * mapCenterY are small corrections that loadImages computes and centerCameraOn adds.
	 */
	private static int mapOffsetY, mapOffsetX, mapCenterX, mapCenterY;

	/**
	 * The entry order must match the case numbers in handleKeyAction, since the list cursor index
	 * chooses the action.
	 */
	private static final String[] mainMenuItems = {"\u8e0f\u4e0a\u5f81\u9014", "\u5377\u571f\u91cd\u6765", "\u77e5\u5df1\u77e5\u5f7c", "\u8bbe\u7f6e", "\u89e3\u7532\u5f52\u7530"};
	private static final String[] serviceMenuItems = {"\u5ba2\u670d", "\u6e38\u620f\u8bf4\u660e", "\u6b66\u5c06\u6280\u8bf4\u660e"};
	private static final String[] gameMenuItems = {"\u4e0b\u4e00\u90e8\u961f", "\u56de\u5408\u7ed3\u675f", "\u80dc\u8d1f\u6761\u4ef6", "\u53f2\u518c", "\u9e23\u91d1\u6536\u5175"};
	private static final String[] returnMenuItems = {"\u8fd4\u56de\u6218\u573a", "\u56de\u5408\u7ed3\u675f", "\u80dc\u8d1f\u6761\u4ef6", "\u53f2\u518c", "\u9e23\u91d1\u6536\u5175"};
	private static final String[] loadMenuItems = {"\u8bb0\u8f7d", "\u8f7d\u5165", "\u91cd\u5e03\u6218\u573a"};

	/**
	 * Ten slot labels, where index 0 is the autosave slot. null means they must be read again from
	 * the record store.
	 */
	private static String[] saveSlotNames;
	/**
	 * selectedOption and optionCount describe the battle option menu built in battle state 1.
	 */
	public static int selectedOption, optionCount;

	private static int optionMenuWidth, optionMenuHeight, optionMenuY, optionMenuX;
	/**
	 * Option codes: 0 is attack, 1 ends the unit's action and skill+1 is a skill.
	 */
	private static byte[] optionCodes;

	/**
	 * mode selects the branch in both run() and paint(). previousMode lets a mode tell its first
	 * frame apart from later ones.
	 */
	public static byte mode;
	private static byte previousMode;

	private static int visibleRows;
	/**
	 * dialogNext is the mode to enter when a message, timed wait or text page closes.
	 */
	private static byte dialogNext;
	/**
	 * nextBattleState is the battleState restored after a showDialog box. battleSubState is only
	 * written here.
	 */
	private static byte nextBattleState, battleState, battleSubState;

	private static String ruleText, dialogText;

	/**
	 * animFrame flips between 0 and 1 every six ticks. actionTimer counts effect frames, wrapping
	 * after 4 in states 30 and 33 and after 9 elsewhere.
	 */
	private static int animFrame, cursorCol, cursorRow, actionTimer, animTick;
	/**
	 * heldDirection stays set until a key is released and drives auto-repeat. pendingDirection is
	 * consumed once by the next frame.
	 */
	private static byte heldDirection, pendingDirection;

	/**
	 * State used by the enemy turn: lowestStrength is the weakest defence plus health found,
	 * bestScore the best supply score, and targetCol and targetRow the tile the effect is aimed
	 * at.
	 */
	private static int lowestStrength, targetUnitIndex, targetCol, targetRow, bestScore;
	private static int enemyPhase, dayCounter, levelIndex, attackType, dialogueCursor;

	/**
	 * Indexed [row][col]. The value is the tile's column in the imgMap strip and also picks the
	 * name in getTerrainName.
	 */
	private static byte[][] terrainMap;
	private static int mapRows, mapCols;
	private static Sprite[] units;
	/**
	 * Each entry is a [kind, parameter] pair. After resolveConditions the parameter of kinds 1, 3
	 * and 4 is a unit index or -1, for kind 2 it is a day count, and kind 0 takes no parameter.
	 */
	private static byte[][] victoryConditions;
	private static byte[][] defeatConditions;
	/**
	 * Three parallel arrays indexed by dialogueCursor. A day of -1 marks lines that are shown only
	 * when the battle ends.
	 */
	private static byte[] dialogueSpeakers;
	private static String[] dialogueTexts;
	private static byte[] dialogueDays;
	private static String levelTitle;
	private static String introText;
	private static String outroText;
	/**
	 * Wrapped lines for the current message, text page or dialogue. Rebuilt by wrapTextLines.
	 */
	private static Vector textLines;
	/**
	 * (dx, dy) pairs in the order left, up, right, down.
	 */
	private static byte[][] directionOffsets4 = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
	/**
	 * Sorted by distance, so a prefix of length n describes an area: 4 gives the orthogonal
	 * neighbours, 8 the 3x3 ring, 12 every tile within two steps, 20 the 5x5 square without its
	 * corners and 24 adds the four tiles three steps away in a straight line.
	 */
	private static byte[][] directionOffsets24 = {
			{-1, 0}, {0, -1}, {1, 0}, {0, 1},
			{-1, -1}, {1, -1}, {1, 1}, {-1, 1},
			{-2, 0}, {0, -2}, {2, 0}, {0, 2},
			{-2, -1}, {-1, -2}, {2, -1}, {1, -2},
			{1, 2}, {2, 1}, {-1, 2}, {-2, 1},
			{-3, 0}, {0, -3}, {3, 0}, {0, 3}
	};

	/**
	 * hideNotify sets paused. exited tells showNotify whether the last frame thread has returned,
	 * so that two loops never run at once.
	 */
	private static volatile boolean paused;
	private static boolean exited;
	/**
	 * Set before each repaint and cleared at the end of paint(). run, repaintAndWait and
	 * setSoftKeys spin on it until the frame has been drawn.
	 */
	private static volatile boolean repaintPending;
	/**
	 * Chooses between the in-battle and title-screen versions of the menus and of the background
	 * drawn behind them.
	 */
	private static boolean inBattle;
	/**
	 * True while a message or title waits for a key. keyPressed clears it instead of handling the
	 * key normally.
	 */
	private static boolean pendingContinue;
	/**
	 * Target frame length in milliseconds. run() sleeps whatever part of it the frame's work did
	 * not use.
	 */
	private static int frameDelay;
	private static int keyRepeatCount;

	/**
	 * needsRedraw makes a menu repaint its background once. redrawMode tells drawMapTiles what to
	 * repaint into the back buffer: -2, -1, 1 and 2 scroll one tile up, left, right or down; 3
	 * repaints everything; 4 repaints the cursor tile; 5 repaints only tiles marked in reachMap; 0
	 * repaints nothing.
	 */
	private static boolean needsRedraw;
	private static int redrawMode;
	/**
	 * dirty requests a redraw of the info panel. fullRedraw requests a redraw of every visible
	 * tile when the animation frame changes.
	 */
	private static boolean dirty;
	private static boolean fullRedraw;
	/**
	 * The last action key (fire, select or a soft key). The frame that consumes it resets it to 0,
	 * so each press acts once.
	 */
	private static int heldKey;
	/**
	 * Loading bar progress from 0 to 100, drawn as 76 * progress / 100 pixels in mode 100.
	 */
	private static int progressValue;
	/**
	 * Counted in frames. Modes 18 and 19 close when it reaches 0, and -1 never reaches 0, so the
	 * message waits for a key.
	 */
	private static int dialogTimer;
	private static boolean settingVibrate, settingSound, settingBright;

	private static Random random;
	private static long frameStartTime;

	/**
	 * Scratch values shared by the drawing code and the game logic. They carry nothing from one
	 * call to the next.
	 */
	private static int loopIndexA, loopIndexB, loopIndexC, loopIndexD, tempValue, tempLimit;
	private static int tempX, tempY, tempEndX, tempEndY, tempDrawX, tempDrawY;
	/**
	 * imgBackBuffer holds the visible map tiles and imgScratch keeps a copy of it, so a one-tile
	 * scroll can reuse the old pixels.
	 */
	private static Image imgTitle, imgBorderH, imgBorderV, imgBackBuffer, imgScratch;
	private static Graphics backGraphics;

	private static Image imgHero, imgSelect, imgInfo, imgYesNo, imgNumbers, imgFight, imgEffect, imgSmallNumbers, imgMan, imgMap;


	/**
	 * The acting unit and the tile it started its move from, which handleBattleBack and saveGame
	 * use to undo or record the move.
	 */
	private static int attackerIndex, startCol, startRow;

	/**
	 * Queue of general ids that fell in the last resolution, holding up to six. deadCursor walks
	 * it while their farewell lines are shown.
	 */
	private static byte[] fallenGenerals;
	private static byte deadCount, deadCursor;

	/**
	 * unitMap holds a unit index per tile or -1. reachMap holds 0 for nothing, 1 for reachable or
	 * targetable, 2 for the mover's start tile and -1 for blocked; the enemy search also adds or
	 * subtracts 10 to mark tiles it has already scored.
	 */
	private static byte[][] unitMap, reachMap;

	/**
	 * Resource paths are taken relative to /res. On failure it prints a message and returns null,
	 * so later draws of that image get a null image.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage("/res" + path);
		} catch (Exception e) {
			System.out.println("img error");
		}
		return null;
	}

	private static void applyMusicSetting() {
	}

	/**
	 * Called when an attack starts. It vibrates for 200 ms only while the vibrate setting is on.
	 */
	private static void applyVibrationSetting() {
		if (settingVibrate)
			FallOfQin.display.vibrate(200);
	}

	private void initRound() {
	}

	private static void applyTouchSetting() {
	}

	/**
	 * paused and exited start true, so the first showNotify after setCurrent starts the frame
	 * thread.
	 */
	public GameView(FallOfQin fallOfQin) {
		mode = 0;
		previousMode = -1;
		battleState = 0;
		battleSubState = 0;
		pendingKey = 0;
		paused = true;
		exited = true;
		app = fallOfQin;
		screenWidth = SCREEN_WIDTH;
		screenHeight = SCREEN_HEIGHT;
		offsetX = (screenWidth - SCREEN_WIDTH) >> 1;
		offsetY = (screenHeight - SCREEN_HEIGHT) >> 1;
		// Seeded from the clock, so damage rolls differ between runs.
		random = new Random(new Date().getTime());
		currentFont = largeFont;
		lineHeight = currentFont.getHeight();
		fontHeight = currentFont.getHeight();
		// With a line height of 16, menuHeight is 17 * 5 + 18 = 103 and menuWidth is 102. Those
		// give menuTop 39 and menuLeft 37.
		menuHeight = (lineHeight + 1) * 5 + 6 * 3;
		menuWidth = lineHeight * 5 + 22;
		menuTop = ((SCREEN_HEIGHT) - menuHeight) >> 1;
		menuLeft = ((SCREEN_WIDTH) - menuWidth) >> 1;
		// Size of the centred battle dialog box drawn by drawDialogBox.
		panelWidth = 96;
		panelHeight = 50;
		repaintPending = false;
		imgTitle = loadImage("/first.png");

		FallOfQin.display.setCurrent(this);
	}

	/**
	 * Puts the unit near (80, 58) in the map view and clamps the result so no area outside the map
	 * shows. For example, with mapCenterX 0 and a 20-column map, column 10 gives 80 - 160 = -80,
	 * which lies within the range from 0 down to 176 - 320 = -144 and so is kept. With mapCenterY
	 * -3, row 2 gives 58 - 32 - 3 = 23, which is clamped to 0.
	 */
	public static void centerCameraOn(int unitIndex){
		mapOffsetX = 80 - units[unitIndex].column*TILE_SIZE + mapCenterX;
		mapOffsetY = 58 - units[unitIndex].row*TILE_SIZE + mapCenterY;
		// 132 is the height of the map view. On a map smaller than the view the upper clamp wins
		// and the offset ends at 0.
		if(mapOffsetX>0)
			mapOffsetX = 0;
		else if(mapOffsetX<(SCREEN_WIDTH-mapCols*TILE_SIZE))
			mapOffsetX = SCREEN_WIDTH-mapCols*TILE_SIZE;
		if(mapOffsetY>0)
			mapOffsetY = 0;
		else if(mapOffsetY<(132-mapRows*TILE_SIZE))
			mapOffsetY = 132-mapRows*TILE_SIZE;
		cursorCol = units[unitIndex].column;
		cursorRow = units[unitIndex].row;
		redrawMode = 3;
		dirty = true;
	}

	/**
	 * Picks the first own unit with health above 0, whether or not it has acted.
	 */
	public static void centerOnFirstOwnUnit(){
		// If no own unit is alive the camera and cursor stay where they are.
		for (loopIndexA = 0; loopIndexA < units.length; loopIndexA++){
			if (units[loopIndexA].side == 0 && units[loopIndexA].health > 0) {
				centerCameraOn(loopIndexA);
				return;
			}
		}
	}

	/**
	 * Handles the select key in the player's turn. State 0 picks a unit or opens the battle menu,
	 * 1 confirms a destination and builds the option menu, 2 runs the chosen option, 3 confirms a
	 * target and 4 ends the pause after farewell lines. Every path that starts an effect sets
	 * battleState 30 and resets actionTimer, so updateBattle plays the animation.
	 */
	private void handleBattleSelect(){
		switch (battleState) {
		case 0:
			// startCol and startRow keep the start tile so the left soft key can undo the move.
			startCol = cursorCol;
			startRow = cursorRow;
			byte targetUnit = unitMap[startRow][startCol];
			if(targetUnit != -1){
				// Only own units (side 0) that have not acted yet can be picked. An empty
				// tile opens the battle menu instead.
				if (units[targetUnit].side == 0 && units[targetUnit].acted == 0) {
					attackerIndex = targetUnit;
					for (loopIndexB = 0; loopIndexB < mapRows; loopIndexB++)
						for (loopIndexA = 0; loopIndexA < mapCols; loopIndexA++)
							reachMap[loopIndexB][loopIndexA] = 0;
					// Marking the start tile 2 keeps floodFillMove from entering it again, and the
					// value still counts as reachable, so the unit may stay where it is.
					reachMap[startRow][startCol] = 2;
					floodFillMove(startCol, startRow, units[targetUnit].moveRange, 0);
					battleSubState = 0;
					battleState = 1;
					redrawMode = 3;
					setSoftKeys(1);
				}
			} else {
				listCursor = 0;
				// Centres the menu in the space above the 50-pixel info panel: (182 - 103 - 50) >>
				// 1 = 14 with a 16-pixel font.
				menuTop = (SCREEN_HEIGHT - menuHeight - 50) >> 1;
				itemCount = gameMenuItems.length;
				mode = 25;
			}
			dirty = true;
			break;
		case 1:
			// Only tiles that the flood fill marked above 0 are accepted, and any other press is
			// ignored.
			if (reachMap[cursorRow][cursorCol] > 0) {
				// Clearing the old tile before writing the new one keeps the unit on the map when
				// it stays on its own start tile.
				unitMap[startRow][startCol] = -1;
				unitMap[cursorRow][cursorCol] = (byte) attackerIndex;
				units[attackerIndex].row = cursorRow;
				units[attackerIndex].column = cursorCol;
				int canAttack = 0, canSupport = 0;
				// Attack is offered only if an enemy (side 1) is within the unit's attack range
				// prefix of the offset table.
				for (int dirIndex = 0; dirIndex < units[attackerIndex].attackRange; dirIndex++) {
					int nr = cursorRow + directionOffsets24[dirIndex][1], nc = cursorCol + directionOffsets24[dirIndex][0];
					if (nr >= 0 && nr < mapRows && nc >= 0 && nc < mapCols) {
						tempValue = unitMap[nr][nc];
						if (tempValue >= 0 && units[tempValue].side == 1) {
							canAttack = 1;
							break;
						}
					}
				}
				int scanRange = 8, scanFaction = 1;
				// Skills 1 and 2 look for enemies in the 3x3, 3 for an enemy among the 4
				// neighbours, 4 for friends within 20 tiles, 5 for enemies within 24 and 6 for
				// friends within 12. Skill 0 is none.
				switch (units[attackerIndex].skill) {
				case 3:
					scanRange = 4;
					break;
				case 4:
					scanRange = 20;
					scanFaction = 0;
					break;
				case 5:
					scanRange = 24;
					break;
				case 6:
					scanRange = 12;
					scanFaction = 0;
					break;
				default:
					break;
				}
				if (units[attackerIndex].skill == 4) {
					// supply also counts friends next to any tile in range
					for (int idx = 0; idx < scanRange; idx++) {
						int nr = cursorRow + directionOffsets24[idx][1], nc = cursorCol + directionOffsets24[idx][0];
						if (nr >= 0 && nr < mapRows && nc >= 0 && nc < mapCols) {
							tempValue = unitMap[nr][nc];
							if (tempValue>=0&&units[tempValue].side == scanFaction) {
								canSupport = 1;
								break;
							} else {
								for (loopIndexA = 0; loopIndexA < 8; loopIndexA++) {
									tempDrawY = nr + directionOffsets24[loopIndexA][1];
									tempDrawX = nc + directionOffsets24[loopIndexA][0];
									if (tempDrawY >= 0 && tempDrawY < mapRows && tempDrawX >= 0
											&& tempDrawX < mapCols) {
										tempValue = unitMap[tempDrawY][tempDrawX];
										if (tempValue>=0 && units[tempValue].side == scanFaction) {
											canSupport = 1;
											break;
										}
									}
								}
								if (canSupport == 1)
									break;
							}
						}
					}
				} else if (units[attackerIndex].skill != 0) {
					for (int idx = 0; idx < scanRange; idx++) {
						int nr = cursorRow + directionOffsets24[idx][1], nc = cursorCol + directionOffsets24[idx][0];
						if (nr >= 0 && nr < mapRows && nc >= 0 && nc < mapCols) {
							tempValue = unitMap[nr][nc];
							if (tempValue>=0 && units[tempValue].side == scanFaction) {
								canSupport = 1;
								break;
							}
						}
					}
				}
				battleSubState = 1;
				battleState = 2;
				// Options in this order: attack (0), the skill (skill+1) and then 1, which always
				// comes last. getTacticName maps skill+1 back to getSkillName(skill).
				optionCodes = new byte[canSupport + canAttack + 1];
				optionCount = 0;
				if (canAttack > 0){
					optionCodes[optionCount++] = 0;
				}
				if (canSupport > 0){
					// The unit under the cursor here is the attacker, just moved, so this is the
					// attacker's skill.
					optionCodes[optionCount++] = (byte) (units[unitMap[cursorRow][cursorCol]].skill + 1);
				}
				optionCodes[optionCount++] = 1;
				optionMenuWidth = 0;
				for (loopIndexA = 0; loopIndexA < optionCount; loopIndexA++) {
					tempValue = largeFont.stringWidth(getTacticName(optionCodes[loopIndexA]));
					if (tempValue > optionMenuWidth)
						optionMenuWidth = tempValue;
				}
				// The menu is the widest label plus 3 pixels on each side, and each row is
				// fontHeight + 1 high with 6 pixels of border.
				optionMenuWidth += 3 * 2;
				optionMenuHeight = optionCount * (fontHeight + 1) + 6;
				selectedOption = 0;
				// Opens just below and right of the cursor tile, then moves left or up so it stays
				// inside the 176x132 map view.
				optionMenuX = (cursorCol) * TILE_SIZE + TILE_SIZE - 1 + mapOffsetX;
				optionMenuY = (cursorRow) * TILE_SIZE + TILE_SIZE - 1 + mapOffsetY;
				if (optionMenuX + optionMenuWidth > SCREEN_WIDTH)
					optionMenuX = SCREEN_WIDTH - optionMenuWidth - 1;
				if (optionMenuY + optionMenuHeight > 132)
					optionMenuY = 132 - optionMenuHeight - 1;
				redrawMode = 3;
				dirty = true;
			}
			break;
		case 2:
			battleSubState = 2;
			// Option 0 marks the attack range and waits for a target in state 3. Option 1 ends the
			// unit's action. Any other option runs the attacker's skill.
			if (optionCodes[selectedOption] == 0) {
				attackType = 0;
				for (loopIndexB = 0; loopIndexB < mapRows; loopIndexB++)
					for (loopIndexA = 0; loopIndexA < mapCols; loopIndexA++)
						reachMap[loopIndexB][loopIndexA] = 0;
				reachMap[cursorRow][cursorCol] = 1;
				markReachable(cursorCol, cursorRow, units[attackerIndex].attackRange);
				battleState = 3;
				redrawMode = 3;
			} else if (optionCodes[selectedOption] == 1) {
				units[attackerIndex].acted = 1;
				resetTurnState();
			} else {
				attackType = units[attackerIndex].skill;
				for (loopIndexB = 0; loopIndexB < mapRows; loopIndexB++)
					for (loopIndexA = 0; loopIndexA < mapCols; loopIndexA++)
						reachMap[loopIndexB][loopIndexA] = 0;
				switch (attackType) {
				case 1:
					reachMap[cursorRow][cursorCol] = 1;
					markReachable(cursorCol, cursorRow, 8);
					battleState = 3;
					redrawMode = 3;
					break;
				case 2:
					// Skill 2 has no target step: it goes straight to the effect, and state 32
					// centres the area on the cursor, which is still on the attacker.
					setSoftKeys(-2);
					actionTimer = 0;
					battleState = 30;
					applyVibrationSetting();
					break;
				case 3:
					reachMap[cursorRow][cursorCol] = 1;
					markReachable(cursorCol, cursorRow, 4);
					battleState = 3;
					redrawMode = 3;
					break;
				case 4:
					reachMap[cursorRow][cursorCol] = 1;
					markReachable(cursorCol, cursorRow, 20);
					battleState = 3;
					redrawMode = 3;
					break;
				case 5:
					reachMap[cursorRow][cursorCol] = 1;
					markReachable(cursorCol, cursorRow, 24);
					battleState = 3;
					redrawMode = 3;
					break;
				case 6:
					reachMap[cursorRow][cursorCol] = 1;
					markReachable(cursorCol, cursorRow, 12);
					battleState = 3;
					redrawMode = 3;
					break;
				default:
					break;
				}
			}

			dirty = true;
			break;
		case 3:
			battleSubState = 3;
			dirty = true;
			if (reachMap[cursorRow][cursorCol] > 0) {
				// May be -1 on an empty tile. Only supply (attackType 4) accepts that.
				targetUnitIndex = unitMap[cursorRow][cursorCol];
				// Supply may target any tile in its area, even an empty one. Skill 6 needs an own
				// unit (side 0) and everything else needs an enemy (side 1).
				if (attackType == 4) {
					targetCol = cursorCol;
					targetRow = cursorRow;
					actionTimer = 0;
					battleState = 30;
					redrawMode = 3;
					setSoftKeys(-2);
				} else if (targetUnitIndex != -1) {
					if (attackType == 6) {
						if (units[targetUnitIndex].side == 0) {
							actionTimer = 0;
							battleState = 30;
							redrawMode = 3;
							setSoftKeys(-2);
						}
					} else {
						if (units[targetUnitIndex].side == 1) {
							actionTimer = 0;
							battleState = 30;
							redrawMode = 3;
							setSoftKeys(-2);
							applyVibrationSetting();
						}
					}
				}
			}
			break;
		// State 4 is set after farewell lines in the player's turn. The next select returns to
		// normal play through resetTurnState.
		case 4:
			dirty = true;
			resetTurnState();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the left soft key in the player's turn. State 0 opens the battle menu, 1 cancels the
	 * selection, 2 undoes the move and shows the move area again, and 3 returns from target choice
	 * to the option menu.
	 */
	private void handleBattleBack(){
		switch (battleState) {
		case 0:
			setSoftKeys(1);
			listCursor = 0;
			itemCount = gameMenuItems.length;
			mode = 25;
			break;
		case 1:
			battleState = 0;
			redrawMode = 3;
			dirty = true;
			setSoftKeys(8);
			break;
		case 2:
			for (loopIndexB = 0; loopIndexB < mapRows; loopIndexB++)
				for (loopIndexA = 0; loopIndexA < mapCols; loopIndexA++)
					reachMap[loopIndexB][loopIndexA] = 0;
			// Puts the unit back on the start tile kept by handleBattleSelect and recomputes its
			// move area.
			unitMap[units[attackerIndex].row][units[attackerIndex].column] = -1;
			units[attackerIndex].row = startRow;
			units[attackerIndex].column = startCol;
			cursorCol = startCol;
			cursorRow = startRow;
			unitMap[startRow][startCol] = (byte) attackerIndex;
			tempX = cursorCol * TILE_SIZE + mapOffsetX;
			tempY = cursorRow * TILE_SIZE + mapOffsetY;
			// Recentres only when the restored tile lies outside the 176x132 map view.
			if (tempX < 0 || tempX + TILE_SIZE > SCREEN_WIDTH || tempY < 0 || tempY + TILE_SIZE > 132) {
				centerCameraOn(attackerIndex);
			}
			reachMap[startRow][startCol] = 2;
			floodFillMove(startCol, startRow, units[attackerIndex].moveRange, 0);
			battleState = 1;
			redrawMode = 3;
			dirty = true;
			break;
		case 3:
			cursorRow = units[attackerIndex].row;
			cursorCol = units[attackerIndex].column;
			tempX = cursorCol * TILE_SIZE + mapOffsetX;
			tempY = cursorRow * TILE_SIZE + mapOffsetY;
			if (tempX < 0 || tempX + TILE_SIZE > SCREEN_WIDTH || tempY < 0 || tempY + TILE_SIZE > 132) {
				centerCameraOn(attackerIndex);
			}
			battleState = 2;
			redrawMode = 3;
			dirty = true;
			break;
		default:
			break;
		}
	}

	static private void exitApp(){
		app.destroyApp(true);
	}

	/**
	 * Draws the battle screen in layers: the back buffer holding the map, the cursor, the info
	 * panel when dirty, then one overlay chosen by battleState, and finally the corner icon while
	 * a unit is being handled. State 25 draws nothing because it only autosaves and waits.
	 */
	static private void drawBoard(Graphics graphics){
		if(battleState==25){
			return;
		}
		graphics.setFont(largeFont);
		// The tiles go into the back buffer first, so the blit below shows them on the same frame.
		if(redrawMode!=0||fullRedraw)
			drawMapTiles(backGraphics);
		if(battleState<=40||battleState==42){
			graphics.setClip(offsetX, offsetY, SCREEN_WIDTH, 132);
			// The back buffer starts at the first visible tile, so only the part of the offset
			// below one tile shifts it. An offset of -35 gives -35 % 16 = -3.
			graphics.drawImage(imgBackBuffer, offsetX + mapOffsetX % TILE_SIZE, offsetY + mapOffsetY % TILE_SIZE, TOP_LEFT);
			// The cursor is hidden while the option menu is open and while an effect plays (states
			// 30 and above).
			if(battleState != 2 && battleState<30)
				graphics.drawImage(imgSelect, offsetX + mapOffsetX + cursorCol*TILE_SIZE - 1, offsetY + mapOffsetY + cursorRow*TILE_SIZE - 1, TOP_LEFT);
			graphics.setClip(offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		if (dirty && battleState != 40 && battleState != 42 && battleState != 45 && battleState != 46) {
			String unitTitle, terrainName;
			tempX = offsetX;
			tempY = offsetY + SCREEN_HEIGHT - 50;
			drawPanel(graphics, tempX, tempY, SCREEN_WIDTH, 50, COLOR_PANEL);
			// States 21 to 23 leave the panel blank while a day or turn dialog is shown.
			if (battleState < 21 || battleState > 23) {
				tempValue = unitMap[cursorRow][cursorCol];
				if(tempValue != -1 && units[tempValue].health > 0) {
					// Type 100 units have no portrait, so only their soldier type name is drawn.
					// For other units the portrait takes 33 pixels and the text moves right.
					if (units[tempValue].type == 100) {
						unitTitle = getSoldierTypeName(units[tempValue].soldierType);
					} else {
						graphics.setClip(tempX + 6, tempY + 6, 31, 38);
						// Portraits are 31x38 cells. The column comes from portraitColumn and the
						// row from side.
						graphics.drawImage(imgHero, tempX + 6 - portraitColumn(units[tempValue].type) * 31, tempY + 6 - units[tempValue].side * 38, TOP_LEFT);
						unitTitle = getGeneralName(units[tempValue].type);
						tempX += 33;
					}
					graphics.setClip(tempX + 6, tempY + 8, TILE_SIZE, TILE_SIZE);
					graphics.drawImage(imgMan, tempX + 6 - units[tempValue].frameColumn(-1) * TILE_SIZE, tempY + 8 - units[tempValue].side * TILE_SIZE, TOP_LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if(units[tempValue].acted == 1){
						graphics.setColor(15597568);
						graphics.drawString("\u5b8c", tempX + 119, tempY + 11 + TILE_SIZE, TOP_LEFT);
						graphics.setColor(0);
					}
					// The clip shows one 6x12 cell of the digit strip, the one at pixel 60, which
					// is the eleventh cell, between current and maximum health.
					graphics.setClip(tempX + 97, tempY + 13 + TILE_SIZE, 6, 12);
					graphics.drawImage(imgNumbers, tempX + 37, tempY + 13 + TILE_SIZE, TOP_LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(imgInfo, tempX + 6, tempY + 13 + TILE_SIZE, TOP_LEFT);
					drawNumber(graphics, units[tempValue].attack, tempX + 21, tempY + 13 + TILE_SIZE, true);
					drawNumber(graphics, units[tempValue].defence, tempX + 52, tempY + 13 + TILE_SIZE, true);
					drawNumber(graphics, units[tempValue].health, tempX + 84, tempY + 13 + TILE_SIZE, true);
					drawNumber(graphics, units[tempValue].maxHealth, tempX + 104, tempY + 13 + TILE_SIZE, true);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.drawString(unitTitle, tempX + 8 + TILE_SIZE, tempY + 8, TOP_LEFT);
				} else {
					// With no live unit under the cursor the panel shows the level title and day
					// instead, right-aligned.
					graphics.drawString(levelTitle + " \u7b2c" + dayCounter + "\u65e5", offsetX + SCREEN_WIDTH - 7, tempY + 11 + TILE_SIZE, Graphics.TOP | Graphics.RIGHT);
				}
				tempValue = terrainMap[cursorRow][cursorCol];
				terrainName = getTerrainName(tempValue);
				graphics.setClip(offsetX + SCREEN_WIDTH - 7 - TILE_SIZE, tempY + 8, TILE_SIZE, TILE_SIZE);
				graphics.drawImage(imgMap, offsetX + SCREEN_WIDTH - 7 - TILE_SIZE - tempValue * TILE_SIZE, tempY + 8, TOP_LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.drawString(terrainName, offsetX + SCREEN_WIDTH - 8 - TILE_SIZE, tempY + 8, Graphics.TOP | Graphics.RIGHT);
			}
		}
		dirty = false;
		// The option menu is drawn over the map each frame, with the selected row filled and drawn
		// in white.
		if (battleState == 2) {
			graphics.setColor(COLOR_PANEL);
			graphics.fillRect(offsetX + optionMenuX + 1, offsetY + optionMenuY + 1, optionMenuWidth - 2, optionMenuHeight - 2);
			graphics.setColor(COLOR_BORDER_LIGHT);
			graphics.drawRect(offsetX + optionMenuX, offsetY + optionMenuY, optionMenuWidth - 1, optionMenuHeight - 1);
			graphics.setColor(COLOR_BORDER_DARK);
			graphics.drawRect(offsetX + optionMenuX + 1, offsetY + optionMenuY + 1, optionMenuWidth - 1, optionMenuHeight - 1);
			graphics.setColor(0);
			for (loopIndexA = 0; loopIndexA < optionCount; loopIndexA++) {
				tempValue = optionCodes[loopIndexA];
				if (selectedOption == loopIndexA) {
					graphics.setColor(COLOR_SELECT);
					graphics.fillRect(offsetX + optionMenuX + 3, offsetY + optionMenuY + 3 + loopIndexA * (fontHeight + 1), optionMenuWidth - 5, fontHeight + 2);
					graphics.setColor(COLOR_WHITE);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString(getTacticName(tempValue), offsetX + optionMenuX + 4, offsetY + optionMenuY + 4 + loopIndexA * (fontHeight + 1), TOP_LEFT);
			}
		} else if (battleState == 30){
			// Area effects (skills 1, 2 and 4) use the 3x3 block around the cursor, trimmed to the
			// map and to the visible tiles.
			if (attackType == 1 || attackType == 2 || attackType == 4) {
				// limit the 3x3 area around the cursor to the visible part of the map
				tempX = cursorCol - 1;
				tempLimit = -mapOffsetX / TILE_SIZE;
				if (tempX < tempLimit)
					tempX = tempLimit;
				if (tempX < 0)
					tempX = 0;
				tempY = cursorRow - 1;
				tempLimit = -mapOffsetY / TILE_SIZE;
				if (tempY < tempLimit)
					tempY = tempLimit;
				if (tempY < 0)
					tempY = 0;
				tempEndX = cursorCol + 1;
				tempLimit = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
				if(tempEndX>tempLimit)
					tempEndX=tempLimit;
				if(tempEndX>=mapCols)
					tempEndX = mapCols-1;
				tempEndY = cursorRow + 1;
				tempLimit = (SCREEN_HEIGHT - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
				if(tempEndY>tempLimit)
					tempEndY = tempLimit;
				if(tempEndY>=mapRows)
					tempEndY = mapRows-1;
				if(attackType==1){
					for (loopIndexB = tempY; loopIndexB <= tempEndY; loopIndexB++) {
						for (loopIndexA = tempX; loopIndexA <= tempEndX; loopIndexA++) {
							if ((loopIndexA != cursorCol || loopIndexB != cursorRow) && unitMap[loopIndexB][loopIndexA] != -1
									&& units[unitMap[loopIndexB][loopIndexA]].side == units[attackerIndex].side
									&& units[unitMap[loopIndexB][loopIndexA]].acted == 0) {
								tempDrawX = offsetX + mapOffsetX + loopIndexA * TILE_SIZE;
								// Joining units are drawn half a tile closer to the target, so
								// they look as if they are closing in.
								if (loopIndexA > cursorCol){
									tempDrawX -= TILE_SIZE/2;
								}else if (loopIndexA < cursorCol) {
									tempDrawX += TILE_SIZE/2;
								}
								tempDrawY = offsetY + mapOffsetY + loopIndexB * TILE_SIZE;
								if (loopIndexB > cursorRow) {
									tempDrawY -= TILE_SIZE/2;
								}else if (loopIndexB < cursorRow){
									tempDrawY += TILE_SIZE/2;
								}
								graphics.setClip(tempDrawX + 1, tempDrawY, TILE_SIZE - 2, TILE_SIZE);
								// imgFight holds two frames 14 pixels wide, and actionTimer & 1
								// switches between them every frame.
								graphics.drawImage(imgFight, tempDrawX - (actionTimer & 1) * (TILE_SIZE - 2) + 1, tempDrawY, TOP_LEFT);
								graphics.setClip(0, 0, screenWidth, screenHeight);
							}
						}
					}
				}else if (attackType == 2){
					tempLimit = offsetX + mapOffsetX + tempX * TILE_SIZE;
					tempDrawY = offsetY + mapOffsetY + tempY * TILE_SIZE;
					for (loopIndexB = tempY; loopIndexB <= tempEndY; loopIndexB++) {
						tempDrawX = tempLimit;
						for (loopIndexA = tempX; loopIndexA <= tempEndX; loopIndexA++) {
							if((loopIndexA != cursorCol || loopIndexB != cursorRow) && unitMap[loopIndexB][loopIndexA]!=-1&&units[unitMap[loopIndexB][loopIndexA]].side!=units[attackerIndex].side){
								graphics.setClip(tempDrawX + 1, tempDrawY, TILE_SIZE - 2, TILE_SIZE);
								graphics.drawImage(imgFight, tempDrawX - (actionTimer & 1) * (TILE_SIZE - 2) + 1, tempDrawY, TOP_LEFT);
							}
							tempDrawX += TILE_SIZE;
						}
						tempDrawY += TILE_SIZE;
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
				} else if (!(actionTimer == 2 || actionTimer == 3)) {
					tempLimit = offsetX + mapOffsetX + tempX * TILE_SIZE;
					tempDrawY = offsetY + mapOffsetY + tempY * TILE_SIZE;
					for (loopIndexB = tempY; loopIndexB <= tempEndY; loopIndexB++) {
						tempDrawX = tempLimit;
						for (loopIndexA = tempX; loopIndexA <= tempEndX; loopIndexA++) {
							if(unitMap[loopIndexB][loopIndexA]!=-1&&units[unitMap[loopIndexB][loopIndexA]].side==units[attackerIndex].side){
								graphics.setClip(tempDrawX + 2, tempDrawY + 2, 12, 12);
								graphics.drawImage(imgInfo, tempDrawX + 2 - 64, tempDrawY + 2, TOP_LEFT);
							}
							tempDrawX += TILE_SIZE;
						}
						tempDrawY += TILE_SIZE;
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			} else if (attackType == 6) {
				if (!(actionTimer == 2 || actionTimer == 3)) {
					tempDrawX = offsetX + mapOffsetX + cursorCol * TILE_SIZE;
					tempDrawY = offsetY + mapOffsetY + cursorRow * TILE_SIZE;
					graphics.setClip(tempDrawX + 2, tempDrawY + 2, 12, 12);
					graphics.drawImage(imgInfo, tempDrawX + 2 - 64, tempDrawY + 2, TOP_LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			} else {
				tempDrawX = offsetX + mapOffsetX + cursorCol * TILE_SIZE;
				tempDrawY = offsetY + mapOffsetY + cursorRow * TILE_SIZE;
				graphics.setClip(tempDrawX + 1, tempDrawY, TILE_SIZE - 2, TILE_SIZE);
				graphics.drawImage(imgFight, tempDrawX - (actionTimer & 1) * (TILE_SIZE - 2) + 1, tempDrawY, TOP_LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		} else if (battleState == 33) {
			for (loopIndexA = 0; loopIndexA < units.length; loopIndexA++) {
				if (units[loopIndexA].health > 0 && units[loopIndexA].healthChange != 0) {
					tempDrawX = offsetX + mapOffsetX + units[loopIndexA].column * TILE_SIZE;
					tempDrawY = offsetY + mapOffsetY + units[loopIndexA].row * TILE_SIZE;
					if (units[loopIndexA].healthChange < 0) {
						graphics.setColor(32768);
					} else {
						tempDrawY += 4;
						graphics.setColor(8388656);
					}
					graphics.fillRect(tempDrawX + 2, tempDrawY + 2 + (units[loopIndexA].healthChange < 0 ? actionTimer : -actionTimer), 9, 7);
					drawSmallNumber(graphics, units[loopIndexA].healthChange, tempDrawX + 11, tempDrawY + 3 + (units[loopIndexA].healthChange < 0 ? actionTimer : -actionTimer));
				}
			}
			graphics.setColor(0);
		} else if (battleState == 21) {
			drawDialogBox(graphics);
		} else if (battleState == 40 || battleState == 42) {
			int panelX = offsetX;
			tempValue = textLines.size() - scrollOffset;
			if (tempValue > 2) tempValue = 2;
			int panelY = offsetY + SCREEN_HEIGHT - 50;
			drawPanel(graphics, panelX, panelY, SCREEN_WIDTH, 50, COLOR_PANEL);
			graphics.setColor(0);
			graphics.setClip(panelX + 6, panelY + 6, 31, 38);
			if(battleState==42)
				graphics.drawImage(imgHero, panelX + 6 - portraitColumn(fallenGenerals[deadCursor]) * 31, panelY + 6 - (fallenGenerals[deadCursor] > 50 ? 38 : 0), TOP_LEFT);
			else
				graphics.drawImage(imgHero, panelX + 6 - portraitColumn(dialogueSpeakers[dialogueCursor]) * 31, panelY + 6 - (dialogueSpeakers[dialogueCursor] > 50 ? 38 : 0), TOP_LEFT);
			graphics.setClip(offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
			panelY += 8;
			for (loopIndexA = 0; loopIndexA < tempValue; loopIndexA++) {
				graphics.drawString(textLines.elementAt(scrollOffset + loopIndexA).toString(), offsetX + 38, panelY, TOP_LEFT);
				panelY += fontHeight + 1;
			}
		}
		// The corner icon is shown while a unit is selected, being moved or choosing a target.
		if (battleState == 1||battleState==2||battleState==3) {
			graphics.setClip(offsetX, offsetY + SCREEN_HEIGHT - 15, 15, 15);
			graphics.drawImage(imgYesNo, offsetX - 18, offsetY + SCREEN_HEIGHT - 15, TOP_LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		graphics.setFont(currentFont);
	}

	/**
	 * Repaints part of the back buffer as redrawMode asks, then any full animation redraw, then
	 * copies the result into imgScratch for the next scroll. For a right scroll with mapOffsetX
	 * -32, the old image shifts left by 16, tempEndX = (176 + 32 + 15) / 16 = 13, and only column
	 * 12 is drawn, at x (12 - 2) * 16 = 160.
	 */
	static private void drawMapTiles(final Graphics graphics){
		if (redrawMode != 0) {
			// scroll the old image by one tile and only redraw the uncovered row or column
			switch (redrawMode) {
			case -2:
				graphics.drawImage(imgScratch, 0, TILE_SIZE, TOP_LEFT);
				tempX = -mapOffsetX / TILE_SIZE;
				tempEndX = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
				tempY = -mapOffsetY / TILE_SIZE;
				tempEndY = tempY + 1;
				tempLimit = 0; tempDrawY = 0;
				break;
			case -1:
				graphics.drawImage(imgScratch, TILE_SIZE, 0, TOP_LEFT);
				tempX = -mapOffsetX / TILE_SIZE;
				tempEndX = tempX + 1;
				tempY = -mapOffsetY / TILE_SIZE;
				tempEndY = (132 - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
				tempLimit = 0; tempDrawY = 0;
				break;
			case 1:
				graphics.drawImage(imgScratch, -TILE_SIZE, 0, TOP_LEFT);
				tempEndX = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
				tempX = tempEndX - 1;
				tempY = -mapOffsetY / TILE_SIZE;
				tempEndY = (132 - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
				tempLimit = (tempX + mapOffsetX / TILE_SIZE) * TILE_SIZE; tempDrawY = 0;
				break;
			case 2:
				graphics.drawImage(imgScratch, 0, -TILE_SIZE, TOP_LEFT);
				tempX = -mapOffsetX / TILE_SIZE;
				tempEndX = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
				tempEndY = (132 - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
				tempY = tempEndY - 1;
				tempLimit = 0; tempDrawY = (tempY + mapOffsetY / TILE_SIZE) * TILE_SIZE;
				break;
			case 3:
				tempX = -mapOffsetX / TILE_SIZE;
				tempY = -mapOffsetY / TILE_SIZE;
				tempEndX = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
				tempEndY = (132 - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
				tempLimit = 0; tempDrawY = 0;
				fullRedraw = false;
				break;
			case 4:
				tempX = cursorCol;
				tempY = cursorRow;
				tempEndX = tempX + 1;
				tempEndY = tempY + 1;
				tempLimit = (tempX + mapOffsetX / TILE_SIZE) * TILE_SIZE; tempDrawY = (tempY + mapOffsetY / TILE_SIZE) * TILE_SIZE;
				break;
			case 5:
				tempX = -mapOffsetX / TILE_SIZE;
				tempY = -mapOffsetY / TILE_SIZE;
				tempEndX = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
				tempEndY = (132 - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
				tempLimit = 0; tempDrawY = 0;
				break;
			default:
				break;
			}
			for (loopIndexB = tempY; loopIndexB < tempEndY; loopIndexB++) {
				tempDrawX = tempLimit;
				for (loopIndexA = tempX; loopIndexA < tempEndX; loopIndexA++) {
					// Mode 5 repaints only tiles marked in reachMap, such as a tile just vacated
					// by a fallen unit, and leaves the others as they are.
					if(redrawMode!=5||reachMap[loopIndexB][loopIndexA]!=0)
						drawTile(graphics, loopIndexA, loopIndexB, tempDrawX, tempDrawY, true);
					tempDrawX += TILE_SIZE;
				}
				tempDrawY += TILE_SIZE;
			}
			redrawMode = 0;
		}
		// Set every sixth battle frame, so units switch their animation frame on all visible
		// tiles.
		if (fullRedraw) {
			tempX = -mapOffsetX / TILE_SIZE;
			tempY = -mapOffsetY / TILE_SIZE;
			tempEndX = (SCREEN_WIDTH - mapOffsetX + TILE_SIZE - 1) / TILE_SIZE;
			tempEndY = (132 - mapOffsetY + TILE_SIZE - 1) / TILE_SIZE;
			tempLimit = 0;
			tempDrawY = 0;
			for (loopIndexB = tempY; loopIndexB < tempEndY; loopIndexB++) {
				tempDrawX = tempLimit;
				for (loopIndexA = tempX; loopIndexA < tempEndX; loopIndexA++) {
					drawTile(graphics, loopIndexA, loopIndexB, tempDrawX, tempDrawY, false);
					tempDrawX += TILE_SIZE;
				}
				tempDrawY += TILE_SIZE;
			}
			fullRedraw = false;
		}
		// The copy must come after all drawing, because a scroll on the next frame shifts the
		// content of imgScratch.
		imgScratch.getGraphics().drawImage(imgBackBuffer, 0, 0, TOP_LEFT);
	}

	/**
	 * Draws one terrain tile and any live unit on it, clipped to the tile. In states 1 and 3 a
	 * tile not marked in reachMap uses the second imgMap row, and its unit uses rows 2 and 3 of
	 * imgMan instead of 0 and 1, so only reachable tiles look normal.
	 */
	private static void drawTile(final Graphics graphics, final int x, final int y, final int pixelX, final int pixelY, final boolean markUnit) {
		graphics.setClip(pixelX, pixelY, TILE_SIZE, TILE_SIZE);
		tempValue = terrainMap[y][x];
		if(battleState!=1&&battleState!=3||reachMap[y][x]>=1){
			graphics.drawImage(imgMap, pixelX - tempValue * TILE_SIZE, pixelY, TOP_LEFT);
		}else{
			graphics.drawImage(imgMap, pixelX - tempValue * TILE_SIZE, pixelY - TILE_SIZE, TOP_LEFT);
		}
		tempValue = unitMap[y][x];
		if(tempValue != -1 && units[tempValue].health > 0){
			graphics.setClip(pixelX, pixelY, TILE_SIZE, TILE_SIZE);
			if(battleState != 1&&battleState != 3||reachMap[y][x]>=1){
				if (units[tempValue].side == 0) {
					graphics.drawImage(imgMan, pixelX - units[tempValue].frameColumn(animFrame) * TILE_SIZE, pixelY, TOP_LEFT);
				} else {
					graphics.drawImage(imgMan, pixelX - units[tempValue].frameColumn(animFrame) * TILE_SIZE, pixelY - TILE_SIZE, TOP_LEFT);
				}
			}else{
				if (units[tempValue].side == 0) {
					graphics.drawImage(imgMan, pixelX - units[tempValue].frameColumn(animFrame) * TILE_SIZE, pixelY - TILE_SIZE*2, TOP_LEFT);
				} else {
					graphics.drawImage(imgMan, pixelX - units[tempValue].frameColumn(animFrame) * TILE_SIZE, pixelY - TILE_SIZE*3, TOP_LEFT);
				}
			}
			if(units[tempValue].acted == 1)
				graphics.drawImage(imgEffect, pixelX, pixelY + TILE_SIZE - 7, TOP_LEFT);

			// health bars: maximum behind, current in front
			int maxBar = units[tempValue].maxHealth * TILE_SIZE / 100;
			graphics.setColor(16776960);
			graphics.fillRect(pixelX + TILE_SIZE - 2, pixelY + TILE_SIZE - maxBar, 1, maxBar);
			graphics.setColor(12298752);
			graphics.fillRect(pixelX + TILE_SIZE - 1, pixelY + TILE_SIZE - maxBar, 1, maxBar);
			int healthBar = units[tempValue].health * TILE_SIZE / 100;
			graphics.setColor(16711680);
			graphics.fillRect(pixelX + TILE_SIZE - 2, pixelY + TILE_SIZE - healthBar, 1, healthBar);
			graphics.setColor(10027008);
			graphics.fillRect(pixelX + TILE_SIZE - 1, pixelY + TILE_SIZE - healthBar, 1, healthBar);
		}
		graphics.setClip(0, 0, imgBackBuffer.getWidth(), imgBackBuffer.getHeight());
	}

	/**
	 * Full-screen list used for messages and save slots: a shadowed title, a dotted scroll track
	 * with a thumb, and up to visibleRows rows. With 10 rows, visibleRows 9 and a 148-pixel track,
	 * the thumb is 9 * 148 / 10 = 133 pixels long.
	 */
	static private void drawListScreen(Graphics graphics, String title, int count) {
		drawPanel(graphics, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(COLOR_WHITE);
		graphics.drawString(title, offsetX + 88, offsetY + 6, TOP_HCENTER);
		graphics.setColor(0);
		graphics.drawString(title, offsetX + 88 + 1, offsetY + 7, TOP_HCENTER);
		if(mode==9){
			graphics.setFont(largeFont);
		}
		tempY = offsetY + lineHeight + 11;
		loopIndexA = SCREEN_HEIGHT - lineHeight - 18;
		tempX = offsetX + SCREEN_WIDTH - 8;
		tempDrawX = offsetX + 6;
		graphics.setColor(COLOR_LIGHT);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.drawLine(tempX, tempY, tempX, tempY + loopIndexA);
		graphics.setStrokeStyle(Graphics.SOLID);
		tempValue = visibleRows;
		if(count>tempValue){
			graphics.setColor(COLOR_BLUE);
			tempDrawY = scrollOffset*loopIndexA/count;
			loopIndexB = tempValue*loopIndexA/count;
			// The thumb is never shorter than 4 pixels, so it stays visible on long lists.
			if(loopIndexB<4)
				loopIndexB = 4;
			graphics.fillRect(tempX - 1, tempY + tempDrawY, 3, loopIndexB);
		}
		if(count - scrollOffset<tempValue)
			tempValue = count-scrollOffset;
		graphics.setColor(0);
		tempDrawY = offsetY + lineHeight + 9;
		graphics.setClip(offsetX + 5, tempDrawY, 166, offsetY + SCREEN_HEIGHT - tempDrawY - 6);
		for (loopIndexA = 0; loopIndexA < tempValue; loopIndexA++) {
			if ((mode == 30||mode==31) && (scrollOffset + loopIndexA) == listCursor) {
				graphics.setColor(COLOR_SELECT);
				graphics.fillRect(tempDrawX, tempDrawY - 1, 160, lineHeight + 1);
				graphics.setColor(COLOR_WHITE);
			}
			if(mode!=9){
				if(mode!=30&&mode!=31){
					graphics.drawString(textLines.elementAt(scrollOffset + loopIndexA).toString(), tempDrawX, tempDrawY, TOP_LEFT);
				}else{
					// the save list skips the autosave slot
					graphics.drawString(saveSlotNames[scrollOffset + loopIndexA+(mode==30?1:0)], tempDrawX+1, tempDrawY, TOP_LEFT);
				}
			}
			graphics.setColor(0);
			tempDrawY += lineHeight;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The box and its single line of text are centred in the 132-pixel map view.
	 */
	private static void drawDialogBox(final Graphics graphics) {
		drawPanel(graphics, offsetX + ((SCREEN_WIDTH - panelWidth) >> 1), offsetY + ((132 - panelHeight) >> 1), panelWidth, panelHeight);
		graphics.setFont(currentFont);
		graphics.drawString(dialogText, offsetX + 88, offsetY + ((132 - lineHeight) >> 1), TOP_HCENTER);
	}

	/**
	 * Squad selection before a battle: one icon per own general and a final start icon, 20 pixels
	 * apart. (176 - 22) / 20 = 7 icons fit on a row, which is why handleKeyAction jumps by 7
	 * between rows.
	 */
	static private void drawSquadSelect(Graphics graphics){
		drawPanel(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(COLOR_WHITE);
		graphics.drawString(levelTitle, SCREEN_WIDTH /2, 6, TOP_HCENTER);
		graphics.setColor(0);
		graphics.drawString(levelTitle, SCREEN_WIDTH /2 + 1, 7, TOP_HCENTER);

		tempDrawY = lineHeight + 8;
		graphics.setColor(COLOR_BORDER_LIGHT);
		graphics.drawLine(6, tempDrawY, SCREEN_WIDTH - 7, tempDrawY);
		graphics.setColor(COLOR_BORDER_DARK);
		graphics.drawLine(6, tempDrawY + 1, SCREEN_WIDTH - 7, tempDrawY + 1);
		tempDrawY = lineHeight + 12;
		graphics.setColor(COLOR_BORDER_LIGHT);
		graphics.drawLine(6, tempDrawY + 44, SCREEN_WIDTH - 7, tempDrawY + 44);
		graphics.setColor(COLOR_BORDER_DARK);
		graphics.drawLine(6, tempDrawY + 45, SCREEN_WIDTH - 7, tempDrawY + 45);
		graphics.setColor(0);
		tempDrawX = 11;
		tempValue = (SCREEN_WIDTH-tempDrawX*2)/20;
		for (loopIndexA = 0; loopIndexA < itemCount; loopIndexA++) {
			// icons wrap to a second row
			if(loopIndexA==tempValue)
				tempDrawX = 11;
			if(loopIndexA<tempValue)
				loopIndexB = 0;
			else
				loopIndexB = 20;
			if(selectedIndex==loopIndexA){
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16711765);
				graphics.drawRect(tempDrawX - 2, tempDrawY + loopIndexB, 19, 19);
				graphics.setColor(0);
			}
			if(loopIndexA<itemCount-1){
				graphics.setClip(tempDrawX, tempDrawY + 2 + loopIndexB, TILE_SIZE, TILE_SIZE);
				if(selectedIndex==loopIndexA){
					// Only the selected general animates, and its portrait, stats, skill and
					// soldier type are shown below the icons.
					graphics.drawImage(imgMan, tempDrawX - units[loopIndexA].frameColumn(animFrame) * TILE_SIZE, tempDrawY + 2 + loopIndexB, TOP_LEFT);
					graphics.setClip(6, tempDrawY + 50, 31, 38);
					graphics.drawImage(imgHero, 6 - portraitColumn(units[selectedIndex].type) * 31, tempDrawY + 50, TOP_LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(imgInfo, 39, tempDrawY + 70, TOP_LEFT);
					// Attack and defence include the bonus that FallOfQin gives for the chosen
					// soldier type.
					drawNumber(graphics, units[selectedIndex].attack+FallOfQin.attackBonus(units[selectedIndex].soldierType), 54, tempDrawY + 70, true);
					drawNumber(graphics, units[selectedIndex].defence+FallOfQin.defenceBonus(units[selectedIndex].soldierType), 85, tempDrawY + 70, true);
					drawNumber(graphics, units[selectedIndex].maxHealth, 117, tempDrawY + 68, true);
					graphics.setFont(largeFont);
					graphics.drawString(getGeneralName(units[selectedIndex].type), 39, tempDrawY + 50, TOP_LEFT);
					graphics.drawString("\u6b66\u5c06\u6280: "+getSkillName(units[selectedIndex].skill), 39, tempDrawY + 86, TOP_LEFT);
					graphics.drawString("\u5175\u79cd: "+getSoldierTypeName(units[selectedIndex].soldierType), 39, tempDrawY + 104, TOP_LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.setFont(largeFont);
				}else{
					graphics.drawImage(imgMan, tempDrawX - units[loopIndexA].frameColumn(-1) * TILE_SIZE, tempDrawY + 2 + loopIndexB, TOP_LEFT);
				}
			}else{
				graphics.setClip(tempDrawX + 1, tempDrawY + 2 + loopIndexB, TILE_SIZE - 2, TILE_SIZE);
				if(selectedIndex==itemCount-1){
					graphics.drawImage(imgFight, tempDrawX - animFrame*(TILE_SIZE - 2) + 1, tempDrawY + 2 + loopIndexB, TOP_LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.setFont(largeFont);
				}else{
					graphics.drawImage(imgFight, tempDrawX, tempDrawY + 2 + loopIndexB, TOP_LEFT);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			tempDrawX+=20;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 0, imgBackBuffer.getWidth(), imgBackBuffer.getHeight());
	}

	/**
	 * Shows a scrollable message in mode 18 and then enters nextState. Durations are in
	 * milliseconds and become 100 ms frames: 1500 gives 15 frames. A negative duration gives -1,
	 * so the message waits for a key.
	 */
	public void showMessage(String title, String text, int durationTicks, int nextState) {
		if (text == null || text == "") {
			mode = (byte) nextState;
			return;
		}
		dialogText = title;
		layoutText(text);
		if (durationTicks >= 0) {
			dialogTimer = durationTicks / 100;
		} else
			dialogTimer = -1;
		mode = 18;
		scrollOffset = 0;
		dialogNext = (byte) nextState;
		setSoftKeys(2);
	}

	/**
	 * Shows a one-line dialog box inside battle state 21 and then continues with nextState. A
	 * duration of 1000 gives 10 frames, while 1 gives 0, so the box closes on the first frame that
	 * mode 19 runs. A negative duration uses 2 frames.
	 */
	public static void showDialog(String text, int durationTicks, int nextState) {
		if (text == null || text == "") {
			battleState = (byte) nextState;
			return;
		}
		dialogText = text;
		if (durationTicks >= 0) {
			dialogTimer = durationTicks / 100;
		} else
			dialogTimer = 2;
		battleState = 21;
		dirty = true;
		nextBattleState = (byte) nextState;
		dialogNext = 40;
	}

	/**
	 * Draws digits from a 6x12 strip. When left-aligned the first digit starts at x, otherwise the
	 * last digit ends at x. For 305 left-aligned, 5 goes at x + 12, 0 at x + 6 and 3 at x. The
	 * sign is dropped.
	 */
	static private void drawNumber(final Graphics graphics, long number, int x, int y, boolean leftAligned) {
		if(number==0){
			if(!leftAligned)
				x-=6;
			graphics.setClip(x, y, 6, 12);
			graphics.drawImage(imgNumbers, x, y, TOP_LEFT);
		}else{
			int shift=6;
			long remaining = Math.abs(number);
			long rest = remaining;
			int digits = 0;
			while (rest > 0) {
				rest /= 10;
				digits++;
			}
			int drawX;
			if(leftAligned){
				drawX = x+(digits-1)*shift;
			}else{
				drawX = x-shift;
			}
			// digits are drawn from right to left
			for (int idx = 0; idx < digits; idx++) {
				int digit;
				if (remaining == 0) {
					digit = 0;
				} else {
					digit = (int) (remaining % 10);
					remaining /= 10;
				}
				graphics.setClip(drawX, y, 6, 12);
				graphics.drawImage(imgNumbers, drawX - digit * 6, y, TOP_LEFT);
				drawX-=shift;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each pass does one frame: it steps the current mode, requests a paint, waits until paint()
	 * has run and then sleeps out the rest of frameDelay. paused is checked before and after the
	 * paint, so hideNotify ends the loop within one frame.
	 */
	public void run() {
		while(true) {
			if(paused) {
				exited = true;
				return;
			}
			frameStartTime = System.currentTimeMillis();
			switch (mode) {
			case 0:
				// The first pass only sets a short delay, so the image loaded in the constructor
				// gets painted before the slower setup below.
				if (previousMode != 0) {
					previousMode = 0;
					frameDelay = 1;
					break;
				}
				needsRedraw = false;
				// With a 16-pixel font this gives (182 - 16 - 13) / 16 = 9 rows.
				visibleRows = (SCREEN_HEIGHT - lineHeight - 13) / lineHeight;
				initRound();
				redrawMode = 0;
				fullRedraw = false;
				dirty = false;
				listCursor = 0;
				itemCount = mainMenuItems.length;
				saveSlotNames = null;
				fallenGenerals = new byte[6];
				heldKey = 0;
				settingBright = true;
				settingSound = true;
				settingVibrate = true;
				loadSettings();
				imgTitle = loadImage("/logo.png");
				ensureSaveRecords();
				mode = 1;
				progressValue = 0;
				// The logo loaded above stays on screen for 2.2 seconds before mode 1.
				frameDelay = 2200;
				break;
			case 1:
				frameDelay = 1;
				mode = 100;
				previousMode = 1;
				break;
			case 2:
				previousMode = 2;
				frameDelay = 1;
				mode = 3;
				break;
			case 3:
				frameDelay = 200;
				// Mode 2 exists so mode 3 can tell its first frame apart. Any key then clears
				// pendingContinue and the next frame opens the main menu.
				if(previousMode==2){
					pendingContinue = true;
				} else if (!pendingContinue) {
					mode = 20;
					needsRedraw = true;
					listCursor = 0;
					itemCount = mainMenuItems.length;
					menuTop = (SCREEN_HEIGHT - menuHeight) >> 1;
					frameDelay = 1;
					setSoftKeys(1);
				}
				previousMode = 3;
				break;
			case 4:
				levelIndex++;
				// There are eight levels: after the last one the victory message returns to the
				// title screen through mode 2, otherwise mode 6 loads the next level.
				if (levelIndex >= 8) {
					imgTitle = loadImage("/title.png");
					nextCommandState = -1;
					showMessage(levelTitle, "\u6211\u519b\u80dc\u5229\uff01\n\u5168\u90e8\u6218\u5f79\u80dc\u5229\uff01", -1, 2);
					inBattle = false;
				} else {
					nextCommandState = -2;
					showMessage(levelTitle, "\u6211\u519b\u80dc\u5229\uff01", -1, 6);
				}
				break;
			case 5:
				// Defeat frees the battle buffers and shows the defeat message, which leads back
				// to the title screen.
				releaseImages();
				imgTitle = loadImage("/title.png");
				nextCommandState = -1;
				showMessage("\u6211\u519b\u5931\u8d25", "\u51fa\u5e08\u672a\u6377\u8eab\u5148\u6b7b,\n\u957f\u4f7f\u82f1\u96c4\u6cea\u6ee1\u895f......", -1, 2);
				inBattle = false;
				break;
			case 6:
				initLevel();
				resolveConditions();
				centerOnFirstOwnUnit();
				mode = 12;
				frameDelay = 1;
				break;
			// Level title card: builds the battle buffers, waits 20 frames of 100 ms in mode 19,
			// then goes to mode 13.
			case 10:
				previousMode = 10;
				frameDelay = 1;
				createBuffers();
				nextCommandState = -2;
				mode = 19;
				dialogTimer = 20;
				dialogNext = 13;
				break;
			case 11:
				animTick++;
				if(animTick>=6){
					animTick=0;
					animFrame^=1;
				}
			// Mode 11 has no break, so after advancing its animation it shares the menu key
			// handling below.
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 30:
			case 31:
				frameDelay = 120;
				previousMode = mode;
				handleKeyAction();
				heldKey = 0;
				break;
			case 12:
				nextCommandState = -2;
				showTextPage(introText, 10);
				break;
			case 13:
				frameDelay = 1;
				// one entry per own general plus the start entry
				itemCount = 1;
				// Counting stops at the first enemy or type 100 unit, so the own generals must
				// come first in units.
				for (loopIndexA = 0; loopIndexA < units.length && units[loopIndexA].side == 0 && units[loopIndexA].type != 100; loopIndexA++) {
					itemCount++;
				}
				selectedIndex = 0;
				nextCommandState = 6;
				showMessage(levelTitle, ruleText, -1, 11);
				break;
			// The text page scrolls 2 pixels per 125 ms frame, and a down press adds 4. With
			// 16-pixel lines and 10 lines the page closes once scrollOffset - 158 reaches 170, at
			// 328, unless the left soft key ends it first.
			case 16:
				previousMode = mode;
				if(pendingDirection==2||heldDirection==2) {
					scrollOffset += 4;
					pendingDirection = 0;
				}
				frameDelay = 125;
				scrollOffset += 2;
				if((scrollOffset - SCREEN_HEIGHT + LINE_GAP) < (textLines.size() * (lineHeight + 1)) && heldKey != KEY_LEFT_SOFT) {
					break;
				}
				mode = dialogNext;
				pendingContinue = false;
				frameDelay = 1;
				scrollOffset = 0;
				heldKey = 0;
				setSoftKeys(nextCommandState);
				break;
			case 18:
				frameDelay = 100;
				if(previousMode!=18){
					pendingContinue = true;
				}
				previousMode = 18;
				if(dialogTimer>0)
					dialogTimer--;
				// A negative direction scrolls back one line. A positive one scrolls forward only
				// while lines remain below the visible rows.
				if(pendingDirection >= 0 && heldDirection >= 0) {
					if((pendingDirection > 0 || heldDirection > 0) && (scrollOffset + visibleRows < textLines.size())){
						scrollOffset++;
					}
				} else if(scrollOffset > 0){
					scrollOffset--;
				}
				pendingDirection = 0;
				// Closes when the timer reaches 0 or a key cleared pendingContinue. A timer of -1
				// never reaches 0.
				if (dialogTimer != 0 && pendingContinue)
					break;
				pendingContinue = false;
				frameDelay = 1;
				mode = dialogNext;
				scrollOffset = 0;
				heldKey = 0;
				setSoftKeys(nextCommandState);
				break;
			// A timed wait with no drawing of its own: it closes after dialogTimer frames or on a
			// key, then enters dialogNext.
			case 19:
				frameDelay = 100;
				if(previousMode!=19){
					pendingContinue = true;
				}
				previousMode = 19;
				if(dialogTimer>0)
					dialogTimer--;
				if (dialogTimer != 0 && pendingContinue)
					break;
				pendingContinue = false;
				frameDelay = 1;
				mode = dialogNext;
				heldKey = 0;
				setSoftKeys(nextCommandState);
				break;
			case 40:
				updateBattle();
				break;
			// The first frame loads all sprite images while updating the loading bar, and the next
			// frame switches to the title image and mode 2.
			case 100:
				if (previousMode != 100) {
					previousMode = 100;
					loadImages();
					repaintAndWait(100);
					frameDelay = 1800;
				} else {
					imgTitle = null;
					imgTitle = loadImage("/title.png");
					mode = 2;
					frameDelay = 1;
					setSoftKeys(-1);
				}
				break;
			default:
				break;
			}
			if(paused) {
				exited = true;
				return;
			}
			repaintPending = true;
			repaint();
			serviceRepaints();
			while (repaintPending) {
				if (paused) {
					exited = true;
					return;
				}
			}
			if (paused) {
				exited = true;
				return;
			}
			// A frame that ran longer than frameDelay does not sleep at all.
			if(System.currentTimeMillis()-frameStartTime<frameDelay) {
				try {
					Thread.sleep(frameDelay-(System.currentTimeMillis()-frameStartTime));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Turns the key state into menu actions for modes 11 and 20 to 31. The left soft key goes back
	 * a level, direction keys move the cursor and fire, select or the right soft key activate the
	 * entry under the cursor.
	 */
	private void handleKeyAction(){
		if(heldKey == KEY_LEFT_SOFT) {
			switch (mode) {
			case 11:
				return;
			case 20:
				setSoftKeys(-1);
				mode = 2;
				break;
			case 21:
			case 22:
				itemCount = mainMenuItems.length;
				mode = 20;
				break;
			case 23:
				saveSettings();
				if (inBattle) {
					itemCount = gameMenuItems.length;
					mode = 25;
				} else {
					itemCount = mainMenuItems.length;
					mode = 20;
				}
				break;
			case 24:
				mode = 25;
				itemCount = gameMenuItems.length;
				break;
			case 25:
				setSoftKeys(8);
				mode = 40;
				dirty = true;
				break;
			case 30:
			case 31:
				if (inBattle) {
					itemCount = loadMenuItems.length;
					mode = 24;
				} else {
					itemCount = mainMenuItems.length;
					mode = 20;
				}
				needsRedraw = true;
				break;
			default:
				break;
			}
			listCursor = 0;
		} else if (heldKey != KEY_FIRE && heldKey != KEY_RIGHT_SOFT && heldKey != KEY_SELECT) {
			tempValue = 0;
			if (pendingDirection != 0) {
				tempValue = pendingDirection;
				pendingDirection = 0;
				keyRepeatCount = 0;
			} else if (heldDirection != 0) {
				// a held key repeats every second frame
				keyRepeatCount = (keyRepeatCount + 1) & 1;
				if (keyRepeatCount == 0)
					tempValue = heldDirection;
			}
			if (tempValue < 0) {
				// On the squad screen left steps back with wraparound, and up jumps back 7 only
				// when the cursor is on the second row.
				if (mode == 11) {
					int previousIndex = selectedIndex;
					loopIndexB = 7;
					if (tempValue == -1) {
						selectedIndex--;
						if (selectedIndex < 0)
							selectedIndex = itemCount - 1;
					} else if (tempValue == -2 && selectedIndex >= loopIndexB) {
						selectedIndex -= loopIndexB;
					}
					// Moving the cursor on or off the start icon switches the soft-key labels
					// between layouts 6 and 7.
					if (previousIndex != itemCount - 1 && selectedIndex == itemCount - 1) {
						setSoftKeys(7);
					} else if (previousIndex == itemCount - 1 && selectedIndex != itemCount - 1) {
						setSoftKeys(6);
					}
				} else {
					listCursor--;
					if (listCursor < 0)
						listCursor = itemCount - 1;
				}
			} else if (tempValue > 0) {
				if (mode == 11) {
					int previousIndex = selectedIndex;
					loopIndexB = 7;
					if (tempValue == 1) {
						selectedIndex++;
						if (selectedIndex >= itemCount)
							selectedIndex = 0;
					} else if (tempValue == 2 && selectedIndex < loopIndexB && selectedIndex + loopIndexB < itemCount) {
						selectedIndex += loopIndexB;
					}
					if (previousIndex != itemCount - 1 && selectedIndex == itemCount - 1) {
						setSoftKeys(7);
					} else if (previousIndex == itemCount - 1 && selectedIndex != itemCount - 1) {
						setSoftKeys(6);
					}
				} else {
					listCursor++;
					if (listCursor >= itemCount)
						listCursor = 0;
				}
			}
			// Keeps the save and load lists scrolled so the cursor row is always visible.
			if (mode >= 30) {
				// keep the cursor inside the visible part of the list
				if (listCursor < scrollOffset) {
					scrollOffset = listCursor;
				} else {
					tempLimit = visibleRows;
					if (listCursor >= scrollOffset + tempLimit)
						scrollOffset = listCursor - tempLimit + 1;
				}
			}
		} else {
			switch (mode) {
			case 11:
				// Selecting the start icon applies every general's soldier bonus and starts the
				// battle in state 23, which shows the first day.
				if (selectedIndex == itemCount - 1) {
					for(loopIndexA = 0; loopIndexA < itemCount - 1; loopIndexA++){
						units[loopIndexA].applySoldierBonus();
					}
					selectedIndex = 0;
					animFrame=0;
					listCursor = 0;
					animTick = 0;
					dialogueCursor = 0;
					redrawMode = 3;
					battleState = 23;
					mode = 40;
					setSoftKeys(-1);
					break;
				}
				// Each press cycles the general's soldier choice through 0, 1 and 2.
				units[selectedIndex].soldierChoice++;
				if (units[selectedIndex].soldierChoice >= 3)
					units[selectedIndex].soldierChoice = 0;
				units[selectedIndex].applySoldierChoice();
				break;
			case 20:
				switch (listCursor) {
				case 0:
					levelIndex = 0;
					initLevel();
					resolveConditions();
					centerOnFirstOwnUnit();
					redrawMode = 3;
					mode = 12;
					break;
				case 1:
					loadSaveSlotNames();
					itemCount = saveSlotNames.length;
					scrollOffset = 0;
					mode = 31;
					break;
				case 2:
					itemCount = serviceMenuItems.length;
					mode = 22;
					break;
				case 3:
					itemCount = soundLabels.length;
					mode = 23;
					break;
				case 4:
					exitApp();
					break;
				default:
					break;
				}
				listCursor = 0;
				break;
			case 22:
				switch (listCursor) {
				case 0:
					showServiceInfo();
					break;
				case 1:
					showGameIntro();
					break;
				case 2:
					showTacticsHelp();
					break;
				default:
					break;
				}
				break;
			case 23:
				switch (listCursor) {
				case 0:
					settingVibrate = !settingVibrate;
					applyTouchSetting();
					break;
				case 1:
					settingSound = !settingSound;
					break;
				case 2:
					settingBright = !settingBright;
					applyMusicSetting();
					break;
				default:
					break;
				}
				break;
			case 24:
				switch (listCursor) {
				case 0:
					loadSaveSlotNames();
					// The save list leaves out the autosave slot: it has one row fewer,
					// drawListScreen adds 1 to each row index, and saveGame receives listCursor +
					// 1.
					itemCount = saveSlotNames.length - 1;
					scrollOffset = 0;
					mode = 30;
					break;
				case 1:
					loadSaveSlotNames();
					itemCount = saveSlotNames.length;
					scrollOffset = 0;
					mode = 31;
					break;
				case 2:
					releaseImages();
					initLevel();
					resolveConditions();
					centerOnFirstOwnUnit();
					redrawMode = 3;
					mode = 12;
					break;
				default:
					break;
				}
				listCursor = 0;
				break;
			case 25:
				switch (listCursor) {
				case 0:
					// Jumps to the first own unit that is alive, has not acted and is not under
					// the cursor, or recentres on the current unit if none is found.
					if (battleState == 0) {
						for(loopIndexA = 0; loopIndexA < units.length; loopIndexA++) {
							if(units[loopIndexA].side == 0 && units[loopIndexA].health > 0 && units[loopIndexA].acted == 0 && loopIndexA != unitMap[cursorRow][cursorCol]){
								centerCameraOn(loopIndexA);
								break;
							}
						}
						if(loopIndexA>=units.length){
							centerCameraOn(unitMap[cursorRow][cursorCol]);
						}
					}
					mode = 40;
					setSoftKeys(8);
					dirty = true;
					break;
				// Ends the player's turn: battle state 20 starts the enemy phase.
				case 1:
					setSoftKeys(-1);
					mode = 40;
					battleState = 20;
					dirty = true;
					break;
				case 2:
					redrawMode = 3;
					nextCommandState = 8;
					showMessage(levelTitle, ruleText, -1, 40);
					dirty = true;
					break;
				case 3:
					itemCount = loadMenuItems.length;
					mode = 24;
					break;
				case 4:
					releaseImages();
					imgTitle = loadImage("/title.png");
					inBattle = false;
					setSoftKeys(-1);
					mode = 2;
					break;
				default:
					break;
				}
				listCursor = 0;
				break;
			case 30:
				loadSaveSlotNames();
				saveGame(listCursor + 1);
				dirty = true;
				listCursor = 0;
				mode = 40;
				setSoftKeys(8);
				break;
			case 31:
				if (loadGame(listCursor)) {
					dirty = true;
					createBuffers();
					mode = 40;
					listCursor = 0;
					resetTurnState();
					setSoftKeys(-1);
					// After a load with units still to act, state 22 shows any pending dialogue
					// and the turn banner before play resumes.
					if (battleState == 0)
						battleState = 22;
					break;
				}
				nextCommandState = 1;
				// When loading fails, a message shows for 1.5 s and the load list (mode 31) comes
				// back.
				showMessage("\u897f\u6c49\u6f14\u4e49", "\u8bb0\u5f55\u4e0d\u5b58\u5728\uff0c\u6216\u8bb0\u5f55\u6570\u636e\u9519\u8bef\uff01", 1500, 31);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws one frame at once and spins until paint() has finished. loadImages uses it to show
	 * loading progress between steps.
	 */
	private void repaintAndWait(int progress) {
		progressValue = progress;
		repaintPending = true;
		repaint();
		serviceRepaints();
		while (repaintPending)
			;
	}

	/**
	 * A new frame thread starts only if the previous one has already seen paused and returned. The
	 * press and release of codes -6 and -1 go through keyPressed like real key events.
	 */
	public void showNotify() {
		if(paused) {
			paused = false;
			if(exited) {
				System.gc();
				exited = false;
				heldDirection = 0;
				pendingDirection = 0;
				heldKey = 0;
				setCommandListener(this);
				new Thread(this).start();
			}
			keyPressed(-6);
			keyReleased(-6);
			keyPressed(-1);
			keyReleased(-1);
		}
	}

	public void hideNotify() {
		paused = true;
	}

	/**
	 * Draws the screen for the current mode and finally clears repaintPending, which the waiting
	 * frame thread needs before it can continue.
	 */
	protected void paint(final Graphics graphics) {
		if(paused)
			return;
		graphics.setFont(currentFont);
		graphics.setColor(0);
		graphics.setStrokeStyle(Graphics.SOLID);
		switch(mode) {
		case 0:
			graphics.drawImage(imgTitle, (offsetX + (SCREEN_WIDTH>>1)), (offsetY + (SCREEN_HEIGHT>>1)), Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 2:
		case 3:
			graphics.drawImage(imgTitle, offsetX, offsetY, TOP_LEFT);
			graphics.setColor(COLOR_PANEL);
			graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", offsetX + 88, offsetY + 160, TOP_HCENTER);
			graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", offsetX + 88 + 2, offsetY + 162, TOP_HCENTER);
			graphics.setColor(0);
			graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", offsetX + 88 + 1, offsetY + 161, TOP_HCENTER);
			break;
		case 10:
			graphics.setColor(12386303);
			graphics.fillRect(offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(0);
			graphics.drawImage(imgTitle, offsetX, offsetY + SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
			tempValue = graphics.getFont().stringWidth(levelTitle);
			if(tempValue<64)
				tempValue=64;
			drawPanel(graphics, offsetX + ((SCREEN_WIDTH - tempValue - 24) >> 1), offsetY + ((SCREEN_HEIGHT - lineHeight - 24) >> 1) - 10, tempValue + 24, lineHeight + 24);
			graphics.setColor(COLOR_WHITE);
			graphics.drawString(levelTitle, offsetX + 88, offsetY + ((SCREEN_HEIGHT - lineHeight - 16) >> 1) - 4, TOP_HCENTER);
			graphics.setColor(0);
			graphics.drawString(levelTitle, offsetX + 88 + 1, offsetY + ((SCREEN_HEIGHT - lineHeight - 16) >> 1) - 3, TOP_HCENTER);
			break;
		case 11:
			drawSquadSelect(graphics);
			break;
		case 16:
			drawTextPage(graphics);
			break;
		case 18:
			drawListScreen(graphics, dialogText, textLines.size());
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// Menus draw their background (title image or battle board) once, when needsRedraw is
			// set.
			if (needsRedraw) {
				if(!inBattle){
					graphics.drawImage(imgTitle, offsetX, offsetY, TOP_LEFT);
				}else{
					dirty = true;
					drawBoard(graphics);
				}
				needsRedraw = false;
			}
			drawPanel(graphics, 0, 0, screenWidth, screenHeight);
			graphics.setClip(offsetX + SCREEN_WIDTH - 18, offsetY + SCREEN_HEIGHT - 15, 18, 15);
			graphics.drawImage(imgYesNo, offsetX + SCREEN_WIDTH - 18, offsetY + SCREEN_HEIGHT - 15, TOP_LEFT);
			graphics.setClip(offsetX, offsetY + SCREEN_HEIGHT - 15, 15, 15);
			graphics.drawImage(imgYesNo, offsetX - 18, offsetY + SCREEN_HEIGHT - 15, TOP_LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			tempDrawX = offsetX + 88;
			for (loopIndexA = 0, loopIndexB = offsetY + menuTop + 10; loopIndexA < itemCount; loopIndexA++, loopIndexB += lineHeight + 1) {
				if (listCursor == loopIndexA) {
					graphics.setColor(COLOR_SELECT);
					// The box is menuWidth pixels wide, centred by menuLeft.
					graphics.fillRect(offsetX + menuLeft + 9, loopIndexB - 1, menuWidth - 18, lineHeight + 2);
					graphics.setColor(COLOR_WHITE);
				}
				if(mode==20)
					graphics.drawString(mainMenuItems[loopIndexA], tempDrawX, loopIndexB, TOP_HCENTER);
				else if (mode==22)
					graphics.drawString(serviceMenuItems[loopIndexA], tempDrawX, loopIndexB, TOP_HCENTER);
				else if (mode==23) {
					String settingLabel;
					if (loopIndexA == 0)
						settingLabel = soundLabels[loopIndexA] + (settingVibrate ? "\u5f00\u542f" : "\u5173\u95ed");
					else if (loopIndexA == 1)
						settingLabel = soundLabels[loopIndexA] + (settingSound ? "\u5f00\u542f" : "\u5173\u95ed");
					else if (loopIndexA == 2)
						settingLabel = soundLabels[loopIndexA] + (settingBright ? "\u5e38\u4eae" : "\u81ea\u52a8");
					else
						settingLabel = soundLabels[loopIndexA];
					graphics.drawString(settingLabel, tempDrawX, loopIndexB, TOP_HCENTER);
				} else if (mode==24)
					graphics.drawString(loadMenuItems[loopIndexA], tempDrawX, loopIndexB, TOP_HCENTER);
				else if (mode==25)
					graphics.drawString(battleState == 0 ? gameMenuItems[loopIndexA] : returnMenuItems[loopIndexA], tempDrawX, loopIndexB, TOP_HCENTER);
				graphics.setColor(0);
			}
			break;
		case 30:
			drawListScreen(graphics, "\u8bb0\u8f7d", itemCount);
			break;
		case 31:
			drawListScreen(graphics, "\u8f7d\u5165", itemCount);
			break;
		case 40:
			if(!paused) {
				drawBoard(graphics);
			}
			break;
		case 100:
			if (previousMode != 100) {
				graphics.drawImage(imgTitle, offsetX + 24, offsetY + 44, TOP_LEFT);
			}
			// The loading bar fills 76 pixels at progress 100: progress 45 gives 34 pixels.
			tempDrawX = progressValue * 76 / 100;
			graphics.setColor(COLOR_PANEL);
			graphics.fillRect(offsetX + 26 + 24, offsetY + 112 + 44, tempDrawX, 4);
			graphics.setColor(0);
			break;
		default:
			break;
		}
		graphics.setFont(currentFont);
		graphics.setColor(0);
		graphics.setStrokeStyle(Graphics.SOLID);
		repaintPending = false;
	}

	static private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		drawPanel(graphics, x, y, width, height, COLOR_PANEL);
	}

	/**
	 * The border strips are 5 pixels wide and cut from two images with clips, and the inside is
	 * filled with the given colour.
	 */
	static private void drawPanel(Graphics graphics, int x, int y, int width, int height, int color) {
		x += 5;
		y += 5;
		width -= 10;
		height -= 10;
		graphics.setClip(x, y - 5, width, 5);
		graphics.drawImage(imgBorderH, x - 5, y - 5, TOP_LEFT);
		graphics.setClip(x, y + height, width, 5);
		graphics.drawImage(imgBorderH, x - 5, y + height, TOP_LEFT);
		graphics.setClip(x - 5, y - 5, 5, height + 10);
		graphics.drawImage(imgBorderV, x - 5, y - 5, TOP_LEFT);
		graphics.setClip(x + width, y - 5, 5, height + 10);
		graphics.drawImage(imgBorderV, x + width, y - 5, TOP_LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0);
	}

	/**
	 * Direction keys set a one-shot pendingDirection and a heldDirection (-2 up, -1 left, 1 right,
	 * 2 down). Action keys go to heldKey, which the frame consumes once.
	 */
	public void keyPressed(int keyCode) {
		// Keycode 0 is ignored.
		if(keyCode==0)
			return;
		// soft keys only count when they come from a command
		if(keyCode==KEY_LEFT_SOFT&&pendingKey!=KEY_LEFT_SOFT){
			pendingKey = 0;
			return;
		}else if(keyCode==KEY_RIGHT_SOFT&&pendingKey!=KEY_RIGHT_SOFT){
			pendingKey = 0;
			return;
		}
		pendingKey = 0;
		// While a message waits, any key just dismisses it. The one exception is mode 18, where up
		// and down scroll the text.
		if(pendingContinue&&keyCode!=0){
			if (mode==18){
				int gameKey = getGameAction(keyCode);
				if (gameKey == Canvas.UP||keyCode==KEY_DIGIT_2) {
					heldDirection = -2;
					pendingDirection = -2;
				} else if (gameKey == Canvas.DOWN||keyCode==KEY_DIGIT_8) {
					heldDirection = 2;
					pendingDirection = 2;
				} else {
					pendingContinue = false;
				}
			}else{
				pendingContinue = false;
			}
			heldKey = 0;
			return;
		}
		if(keyCode != KEY_FIRE && keyCode != KEY_RIGHT_SOFT && keyCode != KEY_LEFT_SOFT && keyCode != KEY_SELECT) {
			// Direction keys count only in modes 7 to 40 and 60 and above.
			if(mode >= 7 && mode <= 40 || mode >= 60){
				switch (getGameAction(keyCode)) {
					case Canvas.UP:
						heldDirection = -2;
						pendingDirection = -2;
						break;
					case Canvas.LEFT:
						heldDirection = -1;
						pendingDirection = -1;
						break;
					case Canvas.RIGHT:
						heldDirection = 1;
						pendingDirection = 1;
						break;
					case Canvas.DOWN:
						heldDirection = 2;
						pendingDirection = 2;
						break;
					default:
						switch (keyCode) {
							case KEY_DIGIT_2:
								heldDirection = -2;
								pendingDirection = -2;
								break;
							case KEY_DIGIT_4:
								heldDirection = -1;
								pendingDirection = -1;
								break;
							case KEY_DIGIT_6:
								heldDirection = 1;
								pendingDirection = 1;
								break;
							case KEY_DIGIT_8:
								heldDirection = 2;
								pendingDirection = 2;
								break;
							default:
								break;
						}
						break;
				}
			}
		} else {
			// The action key codes fit in a byte, so the cast keeps their value.
			heldKey = (byte)keyCode;
		}
	}

	/**
	 * Any release stops auto-repeat, whichever key it was.
	 */
	public void keyReleased(int keyCode) {
		heldDirection = 0;
	}

	/**
	 * Loads the sprite images and moves the loading bar to 45, 55, 80 and 90 as it goes. With 11
	 * tiles per axis both values are odd: mapCenterX is -((176 - 176) >> 1) = 0 and mapCenterY is
	 * -((182 - 176) >> 1) = -3.
	 */
	private void loadImages() {
		mapCenterX = 11;
		if ((mapCenterX & 1) == 0)
			mapCenterX = (TILE_SIZE - ((SCREEN_WIDTH - mapCenterX * TILE_SIZE) & 0xFE)) >> 1;
		else
			mapCenterX = -((SCREEN_WIDTH - mapCenterX * TILE_SIZE) >> 1);
		mapCenterY = 11;
		if ((mapCenterY & 1) == 0)
			mapCenterY = (TILE_SIZE - ((SCREEN_HEIGHT - mapCenterY * TILE_SIZE) & 0xFE)) >> 1;
		else
			mapCenterY = -((SCREEN_HEIGHT - mapCenterY * TILE_SIZE) >> 1);
		imgHero = loadImage("/hero.png");
		imgSelect = loadImage("/sel.png");
		imgYesNo = loadImage("/yesno.png");
		imgInfo = loadImage("/info.png");
		imgNumbers = loadImage("/num.png");
		imgFight = loadImage("/fight.png");
		imgBorderH = loadImage("/border1.png");
		imgBorderV = loadImage("/border2.png");
		repaintAndWait(45);
		imgSmallNumbers = loadImage("/snum.png");
		repaintAndWait(55);
		imgMap = loadImage("/map.png");
		repaintAndWait(80);
		imgMan = loadImage("/man.png");
		imgEffect = loadImage("/e.png");
		repaintAndWait(90);
	}

	/**
	 * Drops the large buffers and the title image so that their memory can be freed before another
	 * image or level is loaded.
	 */
	static private void releaseImages() {
		imgTitle = null;
		backGraphics = null;
		imgBackBuffer = null;
		imgScratch = null;
	}

	/**
	 * The back buffer is 192 pixels wide, 12 whole tiles, and 182 high, since 160 is less than the
	 * screen height. The scratch copy is 192x160.
	 */
	static private void createBuffers() {
		releaseImages();
		tempDrawX = 192;
		tempDrawY = 160;
		imgBackBuffer = Image.createImage(tempDrawX > SCREEN_WIDTH ? tempDrawX : SCREEN_WIDTH, tempDrawY > SCREEN_HEIGHT ? tempDrawY : SCREEN_HEIGHT);
		backGraphics = imgBackBuffer.getGraphics();
		imgScratch = Image.createImage(tempDrawX, tempDrawY);
	}

	/**
	 * Loads the level, builds unitMap from the unit positions and resets the counters for day 1.
	 * inBattle then makes the menus show the in-battle entries.
	 */
	private void initLevel() {
		loadLevel(levelIndex);
		unitMap = new byte[mapRows][mapCols];
		reachMap = new byte[mapRows][mapCols];
		for (int y = 0; y < mapRows; y++)
			for (int x = 0; x < mapCols; x++) {
				unitMap[y][x] = -1;
				reachMap[y][x] = 0;
			}
		for (int idx = 0; idx < units.length; idx++) {
			// Every unit from the level file is placed, including any whose health is 0.
			unitMap[units[idx].row][units[idx].column] = (byte) idx;
		}
		System.gc();
		inBattle = true;
		dayCounter = 1;
		mapOffsetY = 0;
		mapOffsetX = 0;
		animFrame = 0;
		animTick = 0;
		actionTimer = 0;
		enemyPhase = 0;
		cursorRow = 0;
		cursorCol = 0;
		heldDirection = 0;
		deadCount = 0;
		deadCursor = 0;
	}

	/**
	 * Reads a level resource in this order: a 4-byte header whose last byte is the title length,
	 * the title, the intro and outro texts, each after a length byte, the column and row counts
	 * (at most 40), row-major terrain bytes, a unit count followed by 9 bytes per unit, the
	 * victory and defeat condition pairs after their counts, and finally the dialogue entries.
	 * Returns -1 on a bad count or an IOException, and 0 otherwise.
	 */
	private int loadLevel(final int mapIndex) {
		byte[] levelBuffer = new byte[4];
		final String levelFile = "/res" + "/level" + mapIndex + ".properties";
		InputStream levelStream = null;
		int nameLength;
		textLines = null;
		levelTitle = null;
		introText = null;
		outroText = null;
		terrainMap = null;
		units = null;
		victoryConditions = null;
		defeatConditions = null;
		ruleText = null;
		dialogueSpeakers = null;
		dialogueDays = null;
		dialogueTexts = null;
		unitMap = null;
		reachMap = null;
		imgTitle = null;
		byte readLimit = 0;
		System.gc();
		try {
			levelStream = getClass().getResourceAsStream(levelFile);
			levelStream.read(levelBuffer,0,4);
			// text lengths are stored in characters, two bytes each
			nameLength = levelBuffer[3]<<1;
			if(nameLength<=0){
				levelStream.close();
				levelStream = null;
				return -1;
			}
			levelBuffer = new byte[nameLength];
			levelStream.read(levelBuffer,0,nameLength);
			levelTitle = FallOfQin.decodeString(levelBuffer,0,levelBuffer.length);
			levelStream.read(levelBuffer,0,1);
			readLimit = levelBuffer[0];
			// A length byte of 0 gives an empty text and a negative one rejects the file.
			if(readLimit>0){
				nameLength = readLimit<<1;
				levelBuffer = new byte[nameLength];
				levelStream.read(levelBuffer,0,nameLength);
				introText = FallOfQin.decodeString(levelBuffer,0,levelBuffer.length);
			}else if(readLimit<0){
				levelStream.close();
				levelStream = null;
				return -1;
			}else{
				introText = "";
			}
			levelStream.read(levelBuffer,0,1);
			readLimit = levelBuffer[0];
			if(readLimit>0){
				nameLength = readLimit<<1;
				levelBuffer = new byte[nameLength];
				levelStream.read(levelBuffer,0,nameLength);
				outroText = FallOfQin.decodeString(levelBuffer,0,levelBuffer.length);
			}else if(readLimit<0){
				levelStream.close();
				levelStream = null;
				return -1;
			}else{
				outroText = "";
			}
			levelBuffer = new byte[2];
			levelStream.read(levelBuffer,0,2);
			mapCols = levelBuffer[0];
			mapRows = levelBuffer[1];
			if(mapCols<0||mapCols>40||mapRows<0||mapRows>40){
				levelStream.close();
				levelStream = null;
				return -1;
			}
			// Terrain is stored row by row, so row idx starts at byte idx * mapCols.
			levelBuffer = new byte[mapCols*mapRows];
			levelStream.read(levelBuffer,0,levelBuffer.length);
			terrainMap = new byte[mapRows][mapCols];
			for(int idx=0; idx<mapRows; idx++)
				System.arraycopy(levelBuffer,idx*mapCols,terrainMap[idx],0,mapCols);
			levelStream.read(levelBuffer,0,1);
			readLimit = levelBuffer[0];
			if(readLimit<=0){
				levelStream.close();
				levelStream = null;
				return -1;
			}
			units = new Sprite[readLimit];
			levelBuffer = new byte[9];
			for(int idx=0; idx<readLimit; idx++){
				levelStream.read(levelBuffer,0,9);
				units[idx] = new Sprite();
				units[idx].load(levelBuffer);
			}
			levelStream.read(levelBuffer,0,1);
			readLimit = levelBuffer[0];
			if(readLimit<=0){
				levelStream.close();
				levelStream = null;
				return -1;
			}
			// ruleText is built here from the raw general ids, before resolveConditions replaces
			// them with unit indices.
			StringBuffer sbuffer = new StringBuffer("\u80dc\u5229\u6761\u4ef6:\n");
			levelBuffer = new byte[readLimit<<1];
			levelStream.read(levelBuffer,0,levelBuffer.length);
			victoryConditions = new byte[readLimit][2];
			for(int idx=0; idx<readLimit; idx++){
				for (int i2 = 0; i2 < 2; i2++)
					victoryConditions[idx][i2] = levelBuffer[(idx<<1)+i2];
				if(victoryConditions[idx][0]==1||victoryConditions[idx][0]==3||victoryConditions[idx][0]==4){
					for (int i2 = 0; i2 < units.length; i2++) {
						if (units[i2].type == victoryConditions[idx][1]) {
							sbuffer.append("  ");
							sbuffer.append(idx + 1);
							sbuffer.append(".");
							sbuffer.append(getGeneralName(units[i2].type));
							if(victoryConditions[idx][0]==1)
								sbuffer.append("\u64a4\u9000\n");
							else if(victoryConditions[idx][0]==3)
								sbuffer.append("\u5230\u8fbe\u6751\u5e84\n");
							else
								sbuffer.append("\u5230\u8fbe\u6865\n");
							break;
						}
					}
				}else if(victoryConditions[idx][0]==2){
					sbuffer.append("  ");
					sbuffer.append(idx + 1);
					sbuffer.append(".\u575a\u6301");
					sbuffer.append(victoryConditions[idx][1]);
					sbuffer.append("\u56de\u5408\n");
				}else{
					sbuffer.append("  ");
					sbuffer.append(idx + 1);
					sbuffer.append(".\u654c\u5168\u706d\n");
				}
			}
			// levelBuffer always has at least two bytes here, so reading the count into element 0
			// needs no new array.
			levelStream.read(levelBuffer,0,1);
			readLimit = levelBuffer[0];
			if(readLimit<=0){
				levelStream.close();
				levelStream = null;
				return -1;
			}
			sbuffer.append("\u5931\u8d25\u6761\u4ef6:\n");
			levelBuffer = new byte[readLimit<<1];
			levelStream.read(levelBuffer,0,levelBuffer.length);
			defeatConditions = new byte[readLimit][2];
			for(int idx=0; idx<readLimit; idx++){
				for (int i2 = 0; i2 < 2; i2++)
					defeatConditions[idx][i2] = levelBuffer[(idx<<1)+i2];
				if(defeatConditions[idx][0]==1){
					for (int i2 = 0; i2 < units.length; i2++) {
						if (units[i2].type == defeatConditions[idx][1]) {
							sbuffer.append("  ");
							sbuffer.append(idx + 1);
							sbuffer.append(".");
							sbuffer.append(getGeneralName(units[i2].type));
							sbuffer.append("\u64a4\u9000\n");
							break;
						}
					}
				}else if(defeatConditions[idx][0]==2){
					sbuffer.append("  ");
					sbuffer.append(idx + 1);
					sbuffer.append(".\u8d85\u8fc7");
					sbuffer.append(defeatConditions[idx][1]);
					sbuffer.append("\u56de\u5408\n");
				}else{
					sbuffer.append("  ");
					sbuffer.append(idx + 1);
					sbuffer.append(".\u5168\u519b\u8986\u6ca1\n");
				}
			}
			ruleText = sbuffer.toString();
			sbuffer = null;
			levelStream.read(levelBuffer,0,1);
			readLimit = levelBuffer[0];
			if(readLimit<0){
				levelStream.close();
				levelStream = null;
				return -1;
			}
			dialogueSpeakers = new byte[readLimit];
			dialogueDays = new byte[readLimit];
			dialogueTexts = new String[readLimit];
			for(int idx=0; idx<readLimit; idx++){
				byte[] header = new byte[3];
				levelStream.read(header,0,3);
				dialogueSpeakers[idx] = header[0];
				dialogueDays[idx] = header[1];
				// Each dialogue has a 3-byte header (speaker id, day, length in characters)
				// followed by the text at two bytes per character.
				levelBuffer = new byte[header[2]<<1];
				levelStream.read(levelBuffer,0,levelBuffer.length);
				dialogueTexts[idx] = FallOfQin.decodeString(levelBuffer,0,levelBuffer.length);
			}
			levelStream.close();
			levelStream = null;
		} catch (IOException io) {
			return -1;
		}
		return 0;
	}

	/**
	 * Makes sure the "save" store has at least ten records, so slot n can always be rewritten as
	 * record n + 1. The padding records are one byte long, which loadSaveSlotNames shows as an
	 * empty slot. Errors are ignored.
	 */
	private static void ensureSaveRecords() {
		RecordStore gameDB = null;
		try{
			gameDB = RecordStore.openRecordStore("save",true);
			tempValue = gameDB.getNumRecords();
			if(tempValue<10){
				byte[] record = new byte[1];
				for(loopIndexA=tempValue;loopIndexA<10;loopIndexA++)
					gameDB.addRecord(record,0,1);
				record = null;
			}
			gameDB.closeRecordStore();
			gameDB = null;
		}catch(Exception r){
		}
	}

	/**
	 * Stores the level, day, map size, title and every live unit in slot + 1, and updates the
	 * cached label for that slot. For 5 units and a 4-character title the array is 5 * 12 + 8 + 7
	 * = 75 bytes: 6 header bytes, 8 title bytes, 1 count byte and 60 unit bytes.
	 */
	public static void saveGame(int slot) {
		if (slot == 0) {
			saveSlotNames[slot] = "A."+levelTitle+" \u7b2c"+dayCounter+"\u65e5";
		} else {
			saveSlotNames[slot] = slot+"."+levelTitle+" \u7b2c"+dayCounter+"\u65e5";
		}
		int aliveCount = 0;
		for (int idx = 0; idx < units.length; idx++) {
			if (units[idx].health > 0)
				aliveCount++;
		}
		int unitCount = units.length;
		byte[] record = new byte[unitCount * 12 + (levelTitle.length()<<1) + 7];
		record[0] = 0;
		record[1] = (byte)levelIndex;
		record[2] = (byte)dayCounter;
		record[3] = (byte)mapCols;
		record[4] = (byte)mapRows;
		record[5] = (byte)(levelTitle.length()<<1);
		System.arraycopy(FallOfQin.encodeString(levelTitle),0,record,6,record[5]);
		int pos = record[5] + 6;
		// The count is units.length, but only units with health above 0 are written. The unused
		// tail of the array stays zero-filled and loadGame reads it back as further units.
		record[pos++] = (byte)unitCount;
		for (int idx = 0; idx < units.length; idx++) {
			if(units[idx].health>0){
				System.arraycopy(units[idx].toBytes(),0,record,pos,12);
				// a unit in the middle of its move is saved at its starting tile
				if(battleState!=0&&battleState!=25&&attackerIndex==idx){
					// Offsets 6 and 7 of a unit's 12 bytes are written here as its column and row.
					record[pos+6] = (byte)startCol;
					record[pos+7] = (byte)startRow;
				}
				pos += 12;
			}
		}
		try{
			RecordStore gameDB = RecordStore.openRecordStore("save", true);
			gameDB.setRecord(slot+1, record, 0, record.length);
			gameDB.closeRecordStore();
		}catch(Exception r){
			// the names are read again from the store, which the failed save did not change
			saveSlotNames = null;
		}
	}

	/**
	 * Reloads the saved level from its resource file, so terrain, texts and conditions come from
	 * there, then checks the saved map size and replaces the units with the saved ones. Any
	 * exception, such as a missing record, returns false.
	 */
	private boolean loadGame(int slot) {
		System.gc();
		boolean loaded;
		try {
			RecordStore gameDB = RecordStore.openRecordStore("save", true);
			byte[] record = gameDB.getRecord(slot+1);
			gameDB.closeRecordStore();
			levelIndex = record[1];
			byte day = record[2];
			byte cols = record[3];
			byte rows = record[4];
			initLevel();
			if(mapCols!=cols||mapRows!=rows){
				gameDB.closeRecordStore();
				return false;
			}
			dayCounter = day;
			dialogueCursor = 0;
			// Skips dialogue entries for earlier days, so lines already seen are not shown again.
			// The scan stops at the first end-of-battle entry, whose day is -1.
			while(dialogueCursor < dialogueTexts.length && dialogueDays[dialogueCursor] < dayCounter && dialogueDays[dialogueCursor] >= 0)
				dialogueCursor++;
			for (int y = 0; y < mapRows; y++)
				for (int x = 0; x < mapCols; x++) {
					unitMap[y][x] = -1;
				}
			units = null;
			int pos = record[5] + 6;
			units = new Sprite[record[pos++]];
			for(int idx=0; idx<units.length; idx++) {
				units[idx] = new Sprite();
				units[idx].loadFull(record, pos);
				// Units with health 0 or less are loaded but not put on the map.
				if(units[idx].health>0)
					unitMap[units[idx].row][units[idx].column] = (byte)idx;
				pos += 12;
			}
			// Conditions are resolved against the loaded units, since the unit indices can differ
			// from those in the level file.
			resolveConditions();
			centerOnFirstOwnUnit();
			loaded = true;
		} catch (Exception r) {
			loaded = false;
		}
		return loaded;
	}

	// replaces general ids in the conditions by unit indices
	private static void resolveConditions() {
		for (int idx = 0; idx < victoryConditions.length; idx++) {
			if(victoryConditions[idx][0]==1||victoryConditions[idx][0]==3||victoryConditions[idx][0]==4){
				int unitIdx;
				for (unitIdx = 0; unitIdx < units.length; unitIdx++)
					if (units[unitIdx].type == victoryConditions[idx][1]) {
						victoryConditions[idx][1] = (byte)unitIdx;
						break;
					}
				// A general missing from the unit list leaves -1 as the unit index.
				if (unitIdx >= units.length)
					victoryConditions[idx][1] = -1;
			}
		}
		for (int idx = 0; idx < defeatConditions.length; idx++) {
			if(defeatConditions[idx][0]==1){
				int unitIdx;
				for (unitIdx = 0; unitIdx < units.length; unitIdx++)
					if (units[unitIdx].type == defeatConditions[idx][1]) {
						defeatConditions[idx][1] = (byte) unitIdx;
						break;
					}
				if (unitIdx >= units.length)
					defeatConditions[idx][1] = -1;
			}
		}
	}

	/**
	 * Builds the ten slot labels once and keeps them until saveSlotNames is set back to null.
	 * Records shorter than 5 bytes are the one-byte padding records and get the empty-slot label.
	 */
	private static void loadSaveSlotNames() {
		if(saveSlotNames != null)
			return;
		RecordStore gameDB;
		StringBuffer sb;
		byte day = 0;
		byte strLen = 0;
		saveSlotNames = new String[10];
		try{
			gameDB = RecordStore.openRecordStore("save",true);
			for(int idx=0; idx<10; idx++){
				sb = new StringBuffer();
				if(idx==0)
					sb.append("A");
				else
					sb.append(idx);
				byte[] record = gameDB.getRecord(idx+1);
				if(record.length<5){
					sb.append(".\u65e0\u8bb0\u5f55");
				}else{
					day = record[2];
					strLen = record[5];
					sb.append(".");
					sb.append(FallOfQin.decodeString(record, 6, strLen));
					sb.append(" \u7b2c");
					sb.append(day);
					sb.append("\u65e5");
				}
				saveSlotNames[idx] = sb.toString();
			}
		}catch(Exception r){
		}
	}

	/**
	 * General ids 1 to 8 and 51 to 58 both map to portrait columns 0 to 7. The row is chosen
	 * elsewhere, from the side or from whether the id is above 50.
	 */
	static private byte portraitColumn(final byte index){
		if(index<50)
			return (byte)(index-1);
		return (byte)(index-51);
	}

	/**
	 * Display name for general ids 1 to 8 and 51 to 58. Any other id gives an empty string.
	 */
	static private String getGeneralName(final int index){
		switch(index){
		case 1:
			return "\u5218\u90a6";
		case 2:
			return "\u8427\u4f55";
		case 3:
			return "\u66f9\u53c2";
		case 4:
			return "\u5f20\u826f";
		case 5:
			return "\u6a0a\u54d9";
		case 6:
			return "\u5468\u52c3";
		case 7:
			return "\u704c\u5a74";
		case 8:
			return "\u590f\u4faf\u5a74";
		case 51:
			return "\u5b50\u5a74";
		case 52:
			return "\u7ae0\u90af";
		case 53:
			return "\u674e\u7531";
		case 54:
			return "\u738b\u79bb";
		case 55:
			return "\u53f8\u9a6c\u6b23";
		case 56:
			return "\u8463\u7ff3";
		case 57:
			return "\u97e9\u8363";
		case 58:
			return "\u6731\u84af";
		default:
			return "";
		}
	}

	/**
	 * Line shown when a general with the given id falls, through battle state 46. Unknown ids give
	 * an empty line.
	 */
	static private String getFarewellLine(final int index){
		switch(index){
		case 1:
			return "\u5218\u90a6: \u54ce,\u7adf\u7136\u5931\u8d25\u4e86\u3002";
		case 2:
			return "\u8427\u4f55: \u600e\u4e48\u4f1a\u8fd9\u6837\u3002\u4e3b\u516c\u591a\u4fdd\u91cd\u554a\u3002";
		case 3:
			return "\u66f9\u53c2: \u5bf9\u4e0d\u8d77\uff0c\u4e3b\u516c\u3002\u6211\u5148\u64a4\u4e86\u3002";
		case 4:
			return "\u5f20\u826f: \u6211\u7684\u5175\u6cd5\u600e\u4e48\u4e0d\u591f\u7528\u554a!";
		case 5:
			return "\u6a0a\u54d9: \u54c7\u5440\u5440,\u6211\u8fd8\u8981\u5927\u6218\u4e09\u767e\u56de\u5408!";
		case 6:
			return "\u5468\u52c3: \u5927\u4e08\u592b\u7406\u5f53\u6218\u6b7b\u6c99\u573a\u3002";
		case 7:
			return "\u704c\u5a74: \u6211\u8fd8\u4f1a\u518d\u6765\u7684\u3002";
		case 8:
			return "\u590f\u4faf\u5a74: \u90fd\u602a\u6211\u6b66\u827a\u4e0d\u7cbe\u554a\u3002";
		case 51:
			return "\u5b50\u5a74: \u54ce\u5440\uff0c\u4e0d\u8981\u6253\u4e86\uff0c\u6211\u6295\u964d!";
		case 52:
			return "\u7ae0\u90af: \u6211\u7ae0\u90af\u7eb5\u6a2a\u4e00\u751f\uff0c\u5c45\u7136\u8d25\u5728\u4f60\u7684\u624b\u4e0a!";
		case 53:
			return "\u674e\u7531: \u6211\u674e\u7531\u7adf\u7136\u547d\u4e27\u6b64\u5730\u3002\u554a~~~~";
		case 54:
			return "\u738b\u79bb: \u4e0d\u884c\u4e86,\u64a4\u9000\u64a4\u9000!";
		case 55:
			return "\u53f8\u9a6c\u6b23: \u4e09\u5341\u516d\u8ba1\uff0c\u8d70\u4e3a\u4e0a\u8ba1!";
		case 56:
			return "\u8463\u7ff3: \u7559\u5f97\u9752\u5c71\u5728\uff0c\u4e0d\u6015\u6ca1\u67f4\u70e7!";
		case 57:
			return "\u97e9\u8363: \u554a,\u5b88\u4e0d\u4f4f\u4e86~~~";
		case 58:
			return "\u6731\u84af: \u64a4\u9000\u5427\uff0c\u654c\u4eba\u592a\u5f3a\u5927\u4e86!";
		default:
			return "";
		}
	}

	/**
	 * Name for soldier types 1 to 4, and an empty string for any other value.
	 */
	static private String getSoldierTypeName(final int index){
		switch(index){
		case 1:
			return "\u9a91\u5175";
		case 2:
			return "\u6b65\u5175";
		case 3:
			return "\u5f13\u5175";
		case 4:
			return "\u7cae\u961f";
		default:
			return "";
		}
	}

	/**
	 * Several terrain indices share one name. Index 0 and anything above 25 use the default name.
	 */
	static private String getTerrainName(final int index) {
		switch (index) {
		case 1:
		case 2:
			return "\u6865";
		case 3:
			return "\u6751\u5e84";
		case 4:
		case 5:
			return "\u6811\u6797";
		case 6:
			return "\u5c71";
		case 7:
		case 14:
			return "\u57ce\u5899";
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return "\u6cb3\u6d41";
		case 15:
		case 16:
		case 17:
			return "\u6805\u680f";
		case 18:
		case 19:
		case 20:
		case 21:
			return "\u5b98\u90b8";
		case 22:
		case 23:
		case 24:
		case 25:
			return "\u519b\u8425";
		default:
			return "\u5e73\u5730";
		}
	}

	/**
	 * Codes 0 and 1 are the fixed options, and every other code is a skill stored as skill + 1.
	 */
	static private String getTacticName(final int tacticId){
		switch (tacticId) {
		case 0:
			return "\u8fdb\u653b";
		case 1:
			return "\u9632\u5b88";
		default:
			return getSkillName(tacticId - 1);
		}
	}

	static private String getSkillName(final int index) {
		switch (index) {
		case 1:
			return "\u5408\u653b";
		case 2:
			return "\u4e07\u4eba\u654c";
		case 3:
			return "\u5168\u529b\u65a9";
		case 4:
			return "\u5927\u8865\u7ed9";
		case 5:
			return "\u767e\u6b65\u7a7f\u6768";
		case 6:
			return "\u6551\u63f4";
		case 7:
			return "\u8ff7\u60d1";
		default:
			return "\u65e0";
		}
	}

	/**
	 * Packs the settings into bits 0 (vibrate), 1 (sound) and 2 (bright) of byte 0 in record 1 of
	 * "para". If that record does not exist yet it is added, and other failures are ignored.
	 */
	public static void saveSettings(){
		try{
			RecordStore gameDB = RecordStore.openRecordStore("para", true);
			byte[] record = new byte[9];
			record[0] = 0;
			record[0] |= settingVibrate ? 1 : 0;
			record[0] |= (settingSound ? 1 : 0)<<1;
			record[0] |= (settingBright ? 1 : 0)<<2;
			try{
				gameDB.setRecord(1, record, 0, 9);
			}catch (InvalidRecordIDException e){
				try{
					gameDB.addRecord(record,0,9);
				}catch(Exception e2){
				}
			}catch(Exception e){
			}
			gameDB.closeRecordStore();
		}catch(Exception re){
		}
	}

	/**
	 * If the store cannot be read, the defaults set in mode 0 stay in place.
	 */
	public static void loadSettings(){
		final byte[] record = new byte[9];
		try{
			RecordStore gameDB = RecordStore.openRecordStore("para", true);
			gameDB.getRecord(1, record, 0);
			gameDB.closeRecordStore();
			settingVibrate = (record[0]&1)>0;
			settingSound = (record[0]&2)>0;
			settingBright = (record[0]&4)>0;
		}catch(Exception re){
		}
		applyMusicSetting();
		applyTouchSetting();
	}

	private static void layoutText(String text) {
		wrapTextLines(text, 160, currentFont);
	}

	/**
	 * FallOfQin.measureLines gives the end index of the first line, or 0 when the rest of the text
	 * fits, in which case the rest is added whole. A newline that ends a line is dropped from the
	 * stored line.
	 */
	private static void wrapTextLines(String text, final int width, final Font font) {
		textLines = null;
		textLines = new Vector();
		for(;;) {
			int lineEnd = FallOfQin.measureLines(text, font, width, false);
			if(lineEnd == 0) {
				textLines.addElement(text);
				return;
			}
			if(text.charAt(lineEnd-1)=='\n') {
				textLines.addElement(text.substring(0, lineEnd-1));
			} else{
				textLines.addElement(text.substring(0, lineEnd));
			}
			text = text.substring(lineEnd, text.length());
		}
	}

	/**
	 * Shows a fixed text in mode 18 and then returns to the service menu (mode 22). needsRedraw
	 * makes the menu repaint its background when it comes back.
	 */
	private void showServiceInfo() {
		nextCommandState = 1;
		showMessage("\u5ba2\u670d\u8bf4\u660e", "\u897f\u6c49\u6f14\u4e49-\u4e09\u8f7d\u4ea1\u79e6 v1.0\n\u5ba2\u670d\u7535\u8bdd: (010)55501234\nEmail: service@support.example", -1, 22);
		needsRedraw = true;
	}

	private void showGameIntro()
	{
		nextCommandState = 1;
		showMessage("\u6e38\u620f\u8bf4\u660e", "\u6e38\u620f\u8bf4\u660e:\n  \u79e6\u672b\uff0c\u79e6\u738b\u66b4\u653f\uff0c\u6c11\u4e0d\u804a\u751f\u3002\u5218\u90a6\u7b49\u4eba\u65a9\u86c7\u8d77\u4e49\uff0c\u63ed\u5f00\u4e86\u706d\u79e6\u7684\u5e8f\u5e55\u3002\n  \u6bcf\u6b21\u6218\u5f79\u524d\u53ef\u4ee5\u8bbe\u7f6e\u4e0a\u573a\u6b66\u5c06\u7684\u5175\u79cd\u3002\u4e0d\u540c\u7684\u5175\u79cd\u5177\u6709\u4e0d\u540c\u7684\u653b\u9632\u80fd\u529b\uff0c\u6bcf\u4e2a\u6b66\u5c06\u4f1a\u7684\u6b66\u5c06\u6280\u4e5f\u5404\u4e0d\u76f8\u540c\uff0c\u6839\u636e\u4e0d\u540c\u7684\u6218\u5f79\u9009\u62e9\u4e0d\u540c\u7684\u7ec4\u5408\u624d\u80fd\u8fbe\u5230\u6700\u597d\u7684\u6548\u679c\u3002\n"
				+ "\u64cd\u4f5c\u6309\u952e:\n  \u65b9\u5411--\u5bfc\u822a\u952e,2,4,6,8;\n  \u83dc\u5355--\u5de6\u8f6f\u952e;\n  \u786e\u5b9a/\u9009\u62e9--\u4e2d\u95f4\u786e\u8ba4\u952e;\n  \u8fd4\u56de--\u5de6\u8f6f\u952e;\n", -1, 22);
		needsRedraw = true;
	}

	private void showTacticsHelp() {
		nextCommandState = 1;
		showMessage("\u6b66\u5c06\u6280\u8bf4\u660e", "\u5408\u653b:\n  \u96c6\u5408\u76ee\u6807\u5468\u56f4\u6240\u6709\u672a\u884c\u52a8\u7684\u90e8\u961f\u5171\u540c\u653b\u51fb\u76ee\u6807,\u6740\u4f24\u529b\u6709\u63d0\u5347,\u653b\u51fb\u8303\u56f4--\u5468\u56f48\u683c\u3002\n\u4e07\u4eba\u654c:\n  \u540c\u65f6\u653b\u51fb\u5468\u56f4\u6240\u6709\u654c\u4eba,\u5bf9\u6bcf\u4e2a\u654c\u4eba\u7684\u6740\u4f24\u529b\u4f1a\u51cf\u5c11\u4e00\u4e9b,\u4f5c\u7528\u8303\u56f4--\u5468\u56f48\u683c\u3002\n\u5168\u529b\u65a9:\n  \u5168\u529b\u653b\u51fb\u654c\u4eba,\u6740\u4f24\u529b\u52a0\u500d,\u4f46\u6b66\u5c06\u4f1a\u51cf\u5c11\u4e00\u4e9b\u751f\u547d\u503c,\u653b\u51fb\u8303\u56f4--\u5468\u56f44\u683c\u3002\n\u767e\u6b65\u7a7f\u6768:\n  \u8fdc\u7a0b\u653b\u51fb\u654c\u4eba,\u6740\u4f24\u529b\u6709\u6240\u964d\u4f4e,\u653b\u51fb\u8303\u56f4--\u5468\u56f424\u683c\n\u6551\u63f4:\n  \u63d0\u5347\u76ee\u6807\u53cb\u519b\u7684\u751f\u547d\u503c,\u6551\u63f4\u8303\u56f4--\u5468\u56f412\u683c\u3002\n\u5927\u8865\u7ed9:\n  \u63d0\u5347\u76ee\u6807\u53ca\u5468\u56f49\u683c\u5185\u53cb\u519b\u7684\u751f\u547d\u503c,\u4e2d\u5fc3\u683c\u7684\u6548\u679c\u6700\u4f73,\u5176\u4ed6\u6b21\u4e4b,\u8865\u7ed9\u8303\u56f4--\u5468\u56f420\u683c\u3002", -1, 22);
		needsRedraw = true;
	}

	/**
	 * Shows text as a page that scrolls up in mode 16 over a background image, then enters
	 * nextMode. Empty text skips straight to nextMode.
	 */
	private void showTextPage(final String text, final int nextMode) {
		if(text == null || text == "") {
			mode = (byte)nextMode;
			return;
		}
		imgTitle = null;
		imgTitle = loadImage("/txtback.png");
		layoutText(text);
		mode = 16;
		scrollOffset = 0;
		dialogNext = (byte)nextMode;
		setSoftKeys(4);
	}

	static private void drawTextPage(final Graphics graphics) {
		graphics.setColor(12386303);
		graphics.fillRect(offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0);
		graphics.drawImage(imgTitle, offsetX, offsetY + SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setClip(offsetX + 7, offsetY + 7, 162, 158);
		// the text scrolls up from the bottom of the page
		int firstLine = (scrollOffset - SCREEN_HEIGHT + LINE_GAP) / (lineHeight + 1);
		if(firstLine<0)
			firstLine = 0;
		int lastLine = scrollOffset/(lineHeight+1);
		if(lastLine>=textLines.size())
			lastLine = textLines.size()-1;
		tempY = offsetY + 7 + SCREEN_HEIGHT - LINE_GAP - scrollOffset + firstLine*(lineHeight+1);
		for (loopIndexA=firstLine; loopIndexA <= lastLine; loopIndexA++) {
			graphics.drawString(textLines.elementAt(loopIndexA).toString(), offsetX + 7, tempY, TOP_LEFT);
			tempY += lineHeight + 1;
		}
		graphics.setClip(offsetX, offsetY + SCREEN_HEIGHT - 15, 15, 15);
		graphics.drawImage(imgYesNo, offsetX - 18, offsetY + SCREEN_HEIGHT - 15, TOP_LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Checks the conditions that depend on units. Defeat is tested first and returns -(index + 1),
	 * then victory from the last entry back, returning index + 1, and 0 means neither. Kind 0
	 * means no unit of the side is left alive and kind 1 means the given unit has fallen.
	 */
	private static int checkUnitConditions() {
		for (loopIndexC = 0; loopIndexC < defeatConditions.length; loopIndexC++) {
			if (defeatConditions[loopIndexC][0] == 0) {
				for (loopIndexD = 0; loopIndexD < units.length; loopIndexD++) {
					if (units[loopIndexD].side == 0 && units[loopIndexD].health > 0){
						break;
					}
				}
				if (loopIndexD >= units.length)
					return -(loopIndexC + 1);
			} else if (defeatConditions[loopIndexC][0] == 1) {
				if (units[defeatConditions[loopIndexC][1]].health <= 0)
					return -(loopIndexC + 1);
			}
		}
		for (loopIndexC = victoryConditions.length - 1; loopIndexC >= 0; loopIndexC--) {
			if (victoryConditions[loopIndexC][0] == 0) {
				for (loopIndexD = 0; loopIndexD < units.length; loopIndexD++) {
					if (units[loopIndexD].side == 1 && units[loopIndexD].health > 0){
						break;
					}
				}
				if (loopIndexD >= units.length)
					return loopIndexC + 1;
			}else if(victoryConditions[loopIndexC][0]==1){
				if(units[victoryConditions[loopIndexC][1]].health<=0)
					return loopIndexC + 1;
			}
		}
		return 0;
	}

	/**
	 * Kind-2 conditions compare the day counter with the stored day. Defeat is tested before
	 * victory, so on the same day the loss counts.
	 */
	private static int checkDayConditions() {
		for (loopIndexC = 0; loopIndexC < defeatConditions.length; loopIndexC++) {
			if (defeatConditions[loopIndexC][0] == 2) {
				if (dayCounter >= defeatConditions[loopIndexC][1])
					return -(loopIndexC + 1);
			}
		}
		for (loopIndexC = 0; loopIndexC < victoryConditions.length; loopIndexC++) {
			if (victoryConditions[loopIndexC][0] == 2) {
				if (dayCounter >= victoryConditions[loopIndexC][1])
					return loopIndexC + 1;
			}
		}
		return 0;
	}

	/**
	 * Unlike the other checks, this returns the condition kind (3 for a village tile, 4 for
	 * terrain 1 or 2) rather than the condition index.
	 */
	private static int checkTerrainWin() {
		for (loopIndexC = 0; loopIndexC < victoryConditions.length; loopIndexC++) {
			if (victoryConditions[loopIndexC][0] == 3 || victoryConditions[loopIndexC][0] == 4) {
				byte terrain = terrainMap[units[victoryConditions[loopIndexC][1]].row][units[victoryConditions[loopIndexC][1]].column];
				if(victoryConditions[loopIndexC][0] == 3 && terrain == 3){
					return 3;
				}else if(victoryConditions[loopIndexC][0] == 4 && (terrain == 1 || terrain == 2)){
					return 4;
				}
			}
		}
		return 0;
	}

	/**
	 * Draws at most two digits from a 3x5 strip, 4 pixels apart, right-aligned to end at x. For
	 * -23, 3 is drawn at x - 4 and 2 at x - 8.
	 */
	static private void drawSmallNumber(Graphics graphics, long number, int x, int y) {
		if(number==0){
			x-=4;
			graphics.setClip(x, y, 3, 5);
			graphics.drawImage(imgSmallNumbers, x, y, TOP_LEFT);
		}else{
			int shift = 4;
			if (number < 0)
				number = -number;
			int digits;
			if(number >= 10)
				digits = 2;
			else
				digits = 1;
			int drawX = x-shift;
			for (int idx = 0; idx < digits; idx++) {
				int digit;
				if(number==0){
					digit = 0;
				}else{
					digit = (int)(number%10);
					number /= 10;
				}
				graphics.setClip(drawX, y, 3, 5);
				graphics.drawImage(imgSmallNumbers, drawX - digit * 3, y, TOP_LEFT);
				drawX-=shift;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Stores a heal as a positive healthChange on the unit, trimmed so health plus healthChange
	 * never exceeds maxHealth. Returns 1 only if some healing is left. For example, health 80,
	 * maxHealth 100 and amount 30 give a healthChange of 20 and return 1. At full health the
	 * healthChange is 0, nothing is counted and no number is shown.
	 */
	private static int applyHeal(final int idx,final int amount) {
		int healed = 0;
		int newHealth = units[idx].health + amount;
		units[idx].healthChange = (byte)amount;
		// healing cannot go above the maximum
		if(newHealth>units[idx].maxHealth)
			units[idx].healthChange-=(newHealth-units[idx].maxHealth);
		if(units[idx].healthChange>0)
			healed++;
		return healed;
	}

	/**
	 * Works out the damage one attack does and stores it as a negative healthChange on the target.
	 * The change is applied to health later, in battle state 34. Marks the attacker as acted on
	 * every call.
	 */
	private static byte computeDamage(final int attackerIdx,final int targetIdx) {
		units[attackerIdx].acted = 1;
		int difference = units[attackerIdx].attack-units[targetIdx].defence;
		int baseDamage;
		// Base damage is piecewise in the attack/defence difference: -40 gives 3, 10 gives 24 and 60
		// gives 45. The middle branch covers -30 to 50, where -30 gives 4 and 50 gives 44.
		if(difference<-30){
			baseDamage = (difference+60)/10+1;
		}else if(difference>50){
			baseDamage = (difference-50)/10+44;
		}else{
			baseDamage = (difference+30)/2+4;
		}
		// tempValue lies between 0 and 6, which scales the damage from 0.9 to 1.1: 0 gives (500 -
		// 50) / 500, so a base of 24 gives 21.
		tempValue = Math.abs(random.nextInt())%7;
		int damage = baseDamage*(500+(tempValue-3)*50/3)/500;
		if(damage<=0)
			damage = 1;
		else if(damage>50)
			damage = 50;
		// Skill 1 adds a quarter, skills 2 and 5 take two thirds, and skill 3 doubles the damage
		// at a cost to the attacker.
		if(attackType==1)
			damage += damage>>2;
		else if(attackType==2)
			damage = (damage<<1)/3;
		else if(attackType==3){
			damage <<= 1;
			// random.nextInt() % 3 lies between -2 and 2, so the attacker loses 8 to 12 health.
			units[attackerIdx].healthChange = (byte)(-(10+random.nextInt()%3));
			// The self damage never takes the attacker below 0 health.
			if(units[attackerIdx].health+units[attackerIdx].healthChange<=0)
				units[attackerIdx].healthChange = (byte)(-units[attackerIdx].health);
		}else if(attackType==5)
			damage = (damage<<1)/3;
		if(damage<1)
			damage = 1;
		else if(damage>100)
			damage = 100;
		// Overwrites any earlier healthChange on the target. The value is clipped so that health
		// plus healthChange never drops below 0. State 33 shows this negative number before state
		// 34 applies it.
		units[targetIdx].healthChange = (byte)(-damage);
		if(units[targetIdx].health-damage<=0)
			units[targetIdx].healthChange = (byte)(-units[targetIdx].health);
		// health still holds the values from before the pending changes, so two live units always
		// give 0. The callers ignore the result.
		if(units[targetIdx].health>0&&units[attackerIdx].health>0)
			return 0;
		return 1;
	}

	/**
	 * Ends one unit's action. A unit standing on its goal terrain wins the battle (state 24). If
	 * any own unit is still alive and has not acted, control returns to state 0. Otherwise state
	 * 20 starts the enemy phase.
	 */
	private void resetTurnState() {
		battleState = 0;
		if(checkTerrainWin()==0){
			for(loopIndexC=0; loopIndexC < units.length; loopIndexC++) {
				if (units[loopIndexC].side == 0 && units[loopIndexC].acted == 0 && units[loopIndexC].health > 0) {
					setSoftKeys(8);
					battleState = 0;
					return;
				}
			}
			battleState = 20;
		}else{
			battleState = 24;
		}
	}

	/**
	 * Recursive spread of movement from (startX, startY) over moveValue steps. Marks 1 for
	 * reachable tiles and -1 for tiles that are occupied or have terrain index 4 or more. side is
	 * the moving unit's side.
	 */
	private static void floodFillMove(final int startX,final int startY,final int moveValue,final int side) {
		for (int idx = 0; idx < 4; idx++)
		{
			int nx = startX + directionOffsets4[idx][0], ny = startY + directionOffsets4[idx][1];
			if (nx >= 0 && nx < mapCols && ny >= 0 && ny < mapRows && reachMap[ny][nx] != 2) {
				if (unitMap[ny][nx] <= -1 && terrainMap[ny][nx] < 4) {
					reachMap[ny][nx] = 1;
					if (moveValue > 1) {
						// movement stops next to an enemy
						int i2;
						for (i2 = 0; i2 < 4; i2++) {
							int mx = nx + directionOffsets4[i2][0], my = ny + directionOffsets4[i2][1];
							if (mx >= 0 && mx < mapCols && my >= 0 && my < mapRows) {
								byte unitIdx = unitMap[my][mx];
								// Any unit of another side counts as an enemy
								// here. A tile next to one can be entered but not passed through.
								if (unitIdx > -1 && units[unitIdx].side != side) {
									break;
								}
							}
						}
						if (i2 >= 4)
						{
							floodFillMove(nx, ny, moveValue - 1, side);
						}
					}
				} else {
					reachMap[ny][nx] = -1;
				}
			}
		}
	}

	/**
	 * Marks the first range tiles of the distance-sorted offset table. The centre tile is not
	 * included, so callers mark it themselves.
	 */
	private static void markReachable(final int startX,final int startY,final int range) {
		for (loopIndexC = 0; loopIndexC < range; loopIndexC++) {
			tempDrawX = startX + directionOffsets24[loopIndexC][0];
			tempDrawY = startY + directionOffsets24[loopIndexC][1];
			if(tempDrawX >= 0 && tempDrawX < mapCols && tempDrawY >= 0 && tempDrawY < mapRows)
				reachMap[tempDrawY][tempDrawX] = 1;
		}
	}

	/**
	 * One battle frame. It advances the animation, then handles player input while battleState is
	 * below 10, and otherwise steps the enemy turn, effect and dialogue states.
	 */
	private void updateBattle() {
		frameDelay = 130;
		previousMode = 40;
		animTick++;
		if(animTick>=6){
			animTick=0;
			animFrame^=1;
			fullRedraw = true;
		}
		actionTimer++;
		if(battleState!=30&&battleState!=33){
			if(actionTimer>9){
				actionTimer = 0;
			}
		}else if(actionTimer > 4){
			actionTimer = 0;
		}else{
			// During an effect the cursor tile is repainted every frame, which clears the previous
			// animation frame.
			redrawMode = 4;
		}
		if(battleState<10){
			if(heldKey == KEY_FIRE || heldKey == KEY_RIGHT_SOFT || heldKey == KEY_SELECT){
				handleBattleSelect();
			}else if(heldKey == KEY_LEFT_SOFT){
				handleBattleBack();
			}else{
				tempValue = 0;
				if(pendingDirection!=0){
					tempValue = pendingDirection;
					pendingDirection = 0;
					keyRepeatCount = 0;
				}else if(heldDirection != 0) {
					// A held direction repeats from the second frame after the press onward, once
					// per frame.
					keyRepeatCount++;
					if(keyRepeatCount > 1)
						tempValue = heldDirection;
				}
				if(battleState==2){
					if(tempValue != 0){
						actionTimer=0;
					}
					switch(tempValue) {
						case -2:
						case -1:
							selectedOption--;
							if (selectedOption < 0)
								selectedOption = optionCount - 1;
							break;
						case 1:
						case 2:
							selectedOption++;
							if (selectedOption >= optionCount) {
								selectedOption = 0;
							}
							break;
						default:
							break;
					}
				}else{
					// the map scrolls one tile when the cursor leaves the visible area
					switch(tempValue) {
						case -2:
							if (cursorRow > 0) {
								cursorRow--;
								// Moving up or left past the view edge shifts the map by one tile.
								// The clamp at 0 skips the scroll redraw, which would otherwise
								// shift the image at the edge.
								if (mapOffsetY + cursorRow * TILE_SIZE < 0 && mapOffsetY != 0) {
									mapOffsetY += TILE_SIZE;
									if (mapOffsetY > 0)
										mapOffsetY = 0;
									else
										redrawMode = -2;
								}
								dirty = true;
							}
							break;
						case -1:
							if (cursorCol > 0) {
								cursorCol--;
								if (mapOffsetX + cursorCol * TILE_SIZE < 0 && mapOffsetX != 0) {
									mapOffsetX += TILE_SIZE;
									if (mapOffsetX > 0)
										mapOffsetX = 0;
									else
										redrawMode = -1;
								}
								dirty = true;
							}
							break;
						case 1:
							if (cursorCol < mapCols - 1) {
								cursorCol++;
								// Moving right or down clamps the offset at the far map edge. With
								// 10 rows (limit -28) and an offset of -19, the next step gives
								// -35, which is clamped to -28. Since -35 / 16 + 1 equals -28 /
								// 16, the same tile rows stay in the buffer and no tile redraw is
								// needed.
								if (mapOffsetX + (cursorCol + 1) * TILE_SIZE > SCREEN_WIDTH) {
									tempValue = SCREEN_WIDTH - mapCols * TILE_SIZE;
									if(mapOffsetX != tempValue){
										mapOffsetX -= TILE_SIZE;
										if(mapOffsetX < tempValue){
											if(mapOffsetX / TILE_SIZE + 1 != tempValue / TILE_SIZE)
												redrawMode = 1;
											mapOffsetX = tempValue;
										}
										else
											redrawMode = 1;
									}
								}
								dirty = true;
							}
							break;
						case 2:
							if (cursorRow < mapRows - 1) {
								cursorRow++;
								if (mapOffsetY + (cursorRow + 1) * TILE_SIZE > 132) {
									tempValue = 132 - mapRows * TILE_SIZE;
									if(mapOffsetY != tempValue){
										mapOffsetY -= TILE_SIZE;
										if(mapOffsetY < tempValue){
											if(mapOffsetY / TILE_SIZE + 1 != tempValue / TILE_SIZE)
												redrawMode = 2;
											mapOffsetY = tempValue;
										}
										else
											redrawMode = 2;
									}
								}
								dirty = true;
							}
							break;
						default:
							break;
					}
				}
			}
			heldKey = 0;
		}else{
			switch(battleState){
			case 10:
				battleSubState = 10;
				frameDelay = 1;
				actionTimer = 0;
				targetUnitIndex = 0;
				tempDrawY = 0;
				tempDrawX = 0;
				lowestStrength = 1000;
				// State 10 tests attackerIndex itself, while state 13 moves on to the next alive
				// enemy (side 1) unit. The phase starts at index 0.
				if(units[attackerIndex].side!=0&&units[attackerIndex].health > 0){
					centerCameraOn(attackerIndex);
					for (int r = 0; r < mapRows; r++)
						for (int c = 0; c < mapCols; c++)
							reachMap[r][c] = 0;
					reachMap[units[attackerIndex].row][units[attackerIndex].column] = 2;
					floodFillMove(units[attackerIndex].column, units[attackerIndex].row, units[attackerIndex].moveRange, 1);
					// The start tile is set back to 1 after the flood fill, so the enemy may also
					// choose to stay where it is.
					reachMap[units[attackerIndex].row][units[attackerIndex].column] = 1;
					battleState = 11;
					break;
				}
				battleState = 13;
				break;
			case 11:
			{
				battleSubState = 11;
				frameDelay = 10;
				int bestCol = 0, bestRow = 0, standCol = 0, standRow = 0;
				bestScore = 0;
				// enemy AI: supply units look for the spot that heals the most,
				// the others for the weakest reachable target
				for(int r = 0; r < mapRows; r++) {
					for(int c = 0; c < mapCols; c++) {
						// Tiles with value 11 are reachable tiles that were already scored as
						// targets, and they are still valid places to stand.
						if(reachMap[r][c] == 1 || reachMap[r][c] == 11) {
							if(units[attackerIndex].soldierType == 4){
								// A supply unit tries 21 targets for each place it can stand: the
								// 20 nearest offsets and the standing tile itself. Each target
								// scores the missing health of enemy-side (side 1) units in its
								// 3x3 area, capped at 50 in the centre and 30 elsewhere. The
								// standing tile counts the mover's own missing health.
								for(int idx = 0; idx < 21; idx++){
									int nr, nc;
									if(idx == 20){
										nr = r;
										nc = c;
									}else{
										nr = r + directionOffsets24[idx][1];
										nc = c + directionOffsets24[idx][0];
										if(nr < 0 || nr >= mapRows || nc < 0 || nc >= mapCols)
											continue;
									}
									if (Math.abs(reachMap[nr][nc]) < 10){
										int score = 0;
										for(int y = -1; y < 2; y++){
											for(int x = -1; x < 2; x++){
												int row = y + nr;
												int col = x + nc;
												if(row >= 0 && row < mapRows && col >= 0 && col < mapCols){
													byte unit = unitMap[row][col];
													if(unit>=0 || col == c && row == r){
														int missing;
														if(unit>=0){
															if(units[unit].side == 1){
																missing = units[unit].maxHealth - units[unit].health;
															}else
																missing = 0;
														}else
															missing = units[attackerIndex].maxHealth - units[attackerIndex].health;
														if(missing > 0){
															if(x==0&&y==0){
																if(missing>50)
																	missing = 50;
															}else if(missing>30){
																missing = 30;
															}
															score += missing;
														}
													}
												}
											}
										}
										if(score > bestScore){
											bestScore = score;
											bestRow = nr;
											bestCol = nc;
											standCol = c;
											standRow = r;
										}
										// Adding 10, or subtracting it for negative marks, makes
										// each target tile score only once, through the Math.abs <
										// 10 test.
										if (reachMap[nr][nc] >= 0)
											reachMap[nr][nc] += 10;
										else
											reachMap[nr][nc] -= 10;
									}
								}
							}else{
								for(int idx = 0; idx < units[attackerIndex].attackRange; idx++) {
									int nr = r + directionOffsets24[idx][1];
									int nc = c + directionOffsets24[idx][0];
									if(nr >= 0 && nr < mapRows && nc >= 0 && nc < mapCols) {
										byte unit = unitMap[nr][nc];
										if (Math.abs(reachMap[nr][nc]) < 10 && unit != -1) {
											if(units[unit].side==0){
												// Targets only own units (side 0), choosing the
												// lowest defence plus health. The first tile found
												// keeps a tie. lowestStrength still at 1000 means no
												// target was found.
												int strength = units[unit].defence + units[unit].health;
												if(strength<lowestStrength) {
													lowestStrength = strength;
													targetUnitIndex = unit;
													tempDrawY = r;
													tempDrawX = c;
												}
											}
											reachMap[nr][nc] += 10;
										}
									}
								}
							}
						}
					}
				}
				frameDelay = 300;
				// Without a heal worth making or an own unit in reach, the enemy does nothing and
				// the next one is tried.
				if (bestScore <= 0 && lowestStrength == 1000){
					battleState = 13;
					break;
				}
				if(bestScore > 0){
					targetCol = bestCol;
					targetRow = bestRow;
					tempDrawX = standCol;
					tempDrawY = standRow;
					attackType = 4;
				}else{
					attackType = 0;
					targetCol = units[targetUnitIndex].column;
					targetRow = units[targetUnitIndex].row;
				}
				// The enemy jumps straight to its chosen tile. There is no step-by-step move.
				unitMap[units[attackerIndex].row][units[attackerIndex].column] = -1;
				units[attackerIndex].column = tempDrawX;
				units[attackerIndex].row = tempDrawY;
				unitMap[tempDrawY][tempDrawX] = (byte) attackerIndex;
				battleState = 12;
				frameDelay = 500;
				centerCameraOn(attackerIndex);
				break;
			}
			case 12:
				battleSubState = 12;
				// The cursor goes to the target so that the effect overlays and state 32's area
				// are centred on it.
				cursorCol = targetCol;
				cursorRow = targetRow;
				actionTimer = 0;
				battleState = 30;
				frameDelay = 10;
				if(attackType!=4){
					applyVibrationSetting();
				}
				break;
			case 13:
				battleSubState = 13;
				frameDelay = 10;
				for(attackerIndex++; attackerIndex < units.length; attackerIndex++) {
					if (units[attackerIndex].side == 1 && units[attackerIndex].health > 0)
						break;
				}
				// When no enemy unit is left to act, state 20 ends the phase.
				if(attackerIndex >= units.length){
					battleState = 20;
				}else{
					battleState = 10;
				}
				break;
			case 20:
				battleSubState = 20;
				frameDelay = 1;
				attackType = 0;
				// State 20 runs twice per day. After the player's turn it starts the enemy phase
				// with a dialog, then autosaves in state 25. After the enemies it checks the day
				// conditions, clears every acted flag, advances the day and shows the day banner.
				if(enemyPhase == 0){
					attackerIndex = 0;
					enemyPhase = 1;
					nextCommandState = -2;
					showDialog("\u654c\u519b\u884c\u52a8", 1, 25);
					break;
				}
				tempValue = checkDayConditions();
				if(tempValue>0){
					battleState = 24;
					break;
				}
				if(tempValue<0){
					mode = 5;
					break;
				}
				for(int idx = 0; idx < units.length; idx++){
					units[idx].acted = 0;
				}
				centerOnFirstOwnUnit();
				enemyPhase = 0;
				dayCounter++;
				nextCommandState = -2;
				showDialog("\u7b2c "+dayCounter+" \u65e5", 1000, 22);
				break;
			case 21:
				// The dialog box stays on screen while mode 19 waits dialogTimer frames, then mode
				// 40 continues with the saved state.
				frameDelay = 1;
				battleState = nextBattleState;
				dirty = true;
				mode = 19;
				break;
			case 22:
				// Dialogue tagged with the previous day plays before the player's turn starts.
				if(dialogueCursor<dialogueTexts.length&&dialogueDays[dialogueCursor]==dayCounter - 1&&dayCounter<=100){
					battleState = 45;
					break;
				}
				nextCommandState = 8;
				showDialog("\u6211\u519b\u884c\u52a8", 1000, 0);
				break;
			case 23:
				nextCommandState = -2;
				showDialog("\u7b2c "+dayCounter+" \u65e5", 1000, 22);
				break;
			case 24:
				// 255 marks the end of the battle; remaining dialogues are shown first
				dayCounter = 255;
				setSoftKeys(-1);
				while (dialogueCursor < dialogueTexts.length && dialogueDays[dialogueCursor] != -1)
					dialogueCursor++;
				if (dialogueCursor < dialogueTexts.length) {
					battleState = 45;
					break;
				}
				releaseImages();
				nextCommandState = -2;
				showTextPage(outroText, 4);
				break;
			case 25:
				// Autosaves to slot 0 and waits 5 frames before the first enemy, index 0, is tried
				// in state 10.
				frameDelay = 1;
				loadSaveSlotNames();
				saveGame(0);
				nextCommandState = -2;
				dialogTimer = 5;
				mode = 19;
				dialogNext = 40;
				battleState = 10;
				break;
			case 30:
			case 31:
				// The effect animation ends when actionTimer wraps to 0, 5 frames after it
				// started.
				if(actionTimer == 0){
					battleState = 32;
				}
				break;
			case 32:
			{
				for (int r = 0; r < mapRows; r++)
					for (int c = 0; c < mapCols; c++)
						reachMap[r][c] = 0;
				int hitCount = 0;
				if(attackType != 1 && attackType != 2 && attackType != 4){
					if(attackType==6){
						// Healing is 25 plus a value from -3 to 3, so 22 to 28 points.
						tempValue = 25+random.nextInt()%4;
						hitCount += applyHeal(targetUnitIndex,tempValue);
						units[attackerIndex].acted = 1;
					}else{
						computeDamage(attackerIndex, targetUnitIndex);
						hitCount++;
					}
				}else{
					// The area covers the 3x3 block around the cursor. right and bottom are
					// exclusive and clamped to the map.
					int left = cursorCol - 1;
					if(left < 0)
						left = 0;
					int top = cursorRow - 1;
					if(top < 0)
						top = 0;
					int right = cursorCol + 2;
					if(right > mapCols)
						right = mapCols;
					int bottom = cursorRow + 2;
					if(bottom > mapRows)
						bottom = mapRows;
					if(attackType==1){
						tempValue = 0;
						for (int r = top; r < bottom; r++)
							for (int c = left; c < right; c++) {
								if ((c != cursorCol || r != cursorRow) && unitMap[r][c] != -1
										&& units[unitMap[r][c]].side == units[attackerIndex].side && units[unitMap[r][c]].acted == 0) {
									tempValue++;
								}
							}
						// alone it is a normal attack
						if(tempValue==1){
							attackType=0;
							computeDamage(attackerIndex, targetUnitIndex);
							hitCount++;
						}else{
							for (int r = top; r < bottom; r++)
								for (int c = left; c < right; c++) {
									if ((c != cursorCol || r != cursorRow) && unitMap[r][c] != -1
											&& units[unitMap[r][c]].side == units[attackerIndex].side && units[unitMap[r][c]].acted == 0) {
										// Every joiner calls computeDamage with attackType 1,
										// which marks the joiner as acted. Each call replaces the
										// target's healthChange.
										computeDamage(unitMap[r][c], targetUnitIndex);
										hitCount++;
									}
								}
						}
					}else if (attackType == 4){
						for (int r = top; r < bottom; r++)
							for (int c = left; c < right; c++) {
								if(unitMap[r][c]!=-1&&units[unitMap[r][c]].side==units[attackerIndex].side){
									// The centre tile heals 50 plus a value from -5 to 5, and the
									// others 30 plus a value from -3 to 3.
									tempValue = targetCol == c && targetRow == r ? 50 : 30;
									tempValue += random.nextInt() % (tempValue / 10 + 1);
									hitCount += applyHeal(unitMap[r][c], tempValue);
								}
							}
						units[attackerIndex].acted = 1;
					}else if(attackType==2) {
						for (int r = top; r < bottom; r++)
							for (int c = left; c < right; c++) {
								if ((c != cursorCol || r != cursorRow) && unitMap[r][c] != -1
										&& units[unitMap[r][c]].side != units[attackerIndex].side) {
									computeDamage(attackerIndex, unitMap[r][c]);
									hitCount++;
								}
							}
						units[attackerIndex].acted = 1;
					}
				}
				actionTimer = 0;
				// When no change is pending, state 33's number display is skipped and the change
				// step runs at once.
				if(hitCount > 0){
					battleState = 33;
					break;
				}
				battleState = 34;
				break;
			}
			case 33:
				if(actionTimer == 0){
					battleState = 34;
				}
				break;
			case 34:
			{
				int defeatedCount = 0;
				for (int idx = 0; idx < units.length; idx++) {
					if (units[idx].health > 0 && units[idx].healthChange != 0) {
						// Pending health changes become real here. A unit reaching 0 is removed
						// from unitMap, and its tile is marked in reachMap so that redrawMode 5
						// repaints it.
						units[idx].health += units[idx].healthChange;
						if(units[idx].health<=0) {
							defeatedCount++;
							unitMap[units[idx].row][units[idx].column] = -1;
							reachMap[units[idx].row][units[idx].column] = 1;
							// Units of type 100 have no general name or farewell line, so only the
							// others are queued in fallenGenerals.
							if (units[idx].type != 100) {
								fallenGenerals[deadCount] = units[idx].type;
								deadCount++;
							}
						}
						units[idx].healthChange = 0;
					}
				}
				cursorCol = units[attackerIndex].column;
				cursorRow = units[attackerIndex].row;
				tempX = cursorCol * TILE_SIZE + mapOffsetX;
				tempY = cursorRow * TILE_SIZE + mapOffsetY;
				if (tempX >= 0 && tempX + TILE_SIZE <= SCREEN_WIDTH && tempY >= 0 && tempY + TILE_SIZE <= 132)
					dirty = true;
				else
					centerCameraOn(attackerIndex);
				frameDelay = 1;
				// In the player phase the turn ends through resetTurnState. In the enemy phase
				// control returns to state 13 for the next enemy. Farewell lines and condition
				// checks come first in both phases.
				if(enemyPhase == 0){
					redrawMode = 5;
					if(deadCount > 0){
						battleState = 46;
						break;
					}
					if(defeatedCount>0){
						tempValue = checkUnitConditions();
						if(tempValue==0){
							resetTurnState();
						}else if(tempValue>0)
							battleState = 24;
						else{
							releaseImages();
							mode = 5;
						}
					}else{
						resetTurnState();
					}
					break;
				}
				if(deadCount > 0){
					redrawMode = 5;
					battleState = 46;
					break;
				}
				if(defeatedCount>0){
					tempValue = checkUnitConditions();
					if(tempValue==0){
						redrawMode = 5;
						battleState = 13;
					}else if(tempValue>0)
						battleState = 24;
					else
						mode = 5;
				}else{
					redrawMode = 5;
					battleState = 13;
				}
				break;
			}
			// States 40 and 41 page through a dialogue two lines at a time, each page held for 20
			// frames by mode 19. Then the next line due today, or at battle end, follows.
			case 40:
				battleSubState = 40;
				frameDelay = 1;
				nextCommandState = -2;
				dialogTimer = 20;
				mode = 19;
				dialogNext = 40;
				battleState = 41;
				break;
			case 41:
				battleSubState = 41;
				frameDelay = 1;
				if(textLines.size()-scrollOffset>2) {
					scrollOffset += 2;
					battleState = 40;
					break;
				}
				dialogueCursor++;
				if (dialogueCursor < dialogueTexts.length && (dayCounter == 255 || dialogueDays[dialogueCursor] == dayCounter - 1)) {
					battleState = 45;
					break;
				}
				// After the end-of-battle lines the text read into outroText is shown as a
				// scrolling page, and mode 4 then moves to the next level.
				if (dayCounter == 255) {
					releaseImages();
					nextCommandState = -2;
					showTextPage(outroText, 4);
					break;
				}
				battleState = 22;
				break;
			// States 42 and 43 show each queued farewell line in the same two-line way. When the
			// queue is empty they check the unit conditions once for the whole batch.
			case 42:
				battleSubState = 42;
				frameDelay = 1;
				dialogTimer = 20;
				mode = 19;
				dialogNext = 40;
				battleState = 43;
				break;
			case 43:
				battleSubState = 43;
				frameDelay = 1;
				if(textLines.size()-scrollOffset>2) {
					scrollOffset += 2;
					battleState = 42;
					break;
				}
				deadCursor++;
				if (deadCursor >= deadCount) {
					deadCursor = 0;
					deadCount = 0;
					tempValue = checkUnitConditions();
					if(tempValue==0){
						redrawMode = 5;
						dirty = true;
						if(enemyPhase == 0){
							// State 4 waits for the select key, which handleBattleSelect turns
							// into resetTurnState.
							battleState = 4;
							break;
						}
						battleState = 13;
						break;
					}
					if(tempValue>0){
						battleState = 24;
						break;
					}
					mode = 5;
					break;
				}
				battleState = 46;
				break;
			case 45:
				battleSubState = 45;
				frameDelay = 1;
				scrollOffset = 0;
				// The speaker's name goes before the text, and the 132-pixel width leaves room for
				// the portrait.
				wrapTextLines(getGeneralName(dialogueSpeakers[dialogueCursor]) + ": " + dialogueTexts[dialogueCursor], 132, largeFont);
				battleState = 40;
				break;
			case 46:
				battleSubState = 46;
				frameDelay = 1;
				scrollOffset = 0;
				wrapTextLines(getFarewellLine(fallenGenerals[deadCursor]), 132, largeFont);
				battleState = 42;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets pendingKey before it forwards the code, which is what lets keyPressed accept soft-key
	 * codes from commands.
	 */
	public void commandAction(Command c, Displayable sv) {
		if(c==softLeftCommand){
			pendingKey = KEY_LEFT_SOFT;
			keyPressed(pendingKey);
		} else if(c==softRightCommand){
			pendingKey = KEY_RIGHT_SOFT;
			keyPressed(pendingKey);
		}
	}

	private void removeCommands(){
		if(softLeftCommand!=null)
			this.removeCommand(softLeftCommand);
		if(softRightCommand!=null)
			this.removeCommand(softRightCommand);
		softLeftCommand = null;
		softRightCommand = null;
	}

	private void addCommands(){
		if(softLeftCommand!=null)
			this.addCommand(softLeftCommand);
		if(softRightCommand!=null)
			this.addCommand(softRightCommand);
	}

	/**
	 * Replaces both commands with the labels for a layout code: -1 removes them, 0 to 8 set fixed
	 * layouts and any other code adds two blank commands. It then repaints synchronously and
	 * restores needsRedraw, because that paint would otherwise clear the flag the next menu frame
	 * relies on.
	 */
	private void setSoftKeys(final int code) {
		boolean savedNeedsRedraw = needsRedraw;
		removeCommands();
		switch (code) {
			case -1:
				softLeftCommand=null;
				softRightCommand=null;
				break;
			case 0:
				softRightCommand=new Command("\u83dc\u5355", Command.OK,1);
				softLeftCommand=new Command("", Command.OK,2);
				break;
			case 1:
				softRightCommand=new Command("\u9009\u62e9", Command.OK,1);
				softLeftCommand=new Command("\u8fd4\u56de", Command.OK,2);
				break;
			case 2:
				softRightCommand=new Command("", Command.OK,1);
				softLeftCommand=new Command("\u53d6\u6d88", Command.BACK,2);
				break;
			case 3:
				softRightCommand=new Command("\u9009\u62e9", Command.OK,1);
				softLeftCommand=new Command("", Command.OK,2);
				break;
			case 4:
				softRightCommand=new Command("", Command.OK,1);
				softLeftCommand=new Command("\u7565\u8fc7", Command.BACK,2);
				break;
			case 5:
				softRightCommand=new Command("\u786e\u5b9a", Command.OK,1);
				softLeftCommand=new Command("\u53d6\u6d88", Command.BACK,2);
				break;
			case 6:
				softRightCommand=new Command("\u6539\u53d8\u5175\u79cd", Command.OK,1);
				softLeftCommand=new Command("", Command.OK,2);
				break;
			case 7:
				softRightCommand=new Command("\u8fdb\u5165\u6218\u573a", Command.OK,1);
				softLeftCommand=new Command("", Command.OK,2);
				break;
			case 8:
				softRightCommand=new Command("\u9009\u62e9", Command.OK,1);
				softLeftCommand=new Command("\u83dc\u5355", Command.OK,2);
				break;
			default:
				softLeftCommand = new Command("", Command.OK, 1);
				softRightCommand = new Command("", Command.OK, 2);
				break;
		}
		addCommands();
		if(this.isShown()){
			repaintPending = true;
			repaint();
			serviceRepaints();
			while(repaintPending){
			}
		}
		needsRedraw = savedNeedsRedraw;
	}
}
