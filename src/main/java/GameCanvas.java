/*
 * Runs the whole game on one Canvas. A background thread repaints about every 100 ms, and each
 * paint first polls the buffered keys and then runs one step of a state machine keyed by the
 * static byte state. The states cover boot loading, the logo, the story intro, the main menu,
 * character and colour select, the versus intro, battle setup, the fight with its HUD and scripted
 * tutorial, pause, settings, help and exit screens. Heavy resources load one step per frame
 * through stateStep while a progress bar advances, and are released with System.gc before the next
 * load. Most game state lives in static fields shared with Fighter and Sprite, and settings
 * persist in a single record store entry.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Reassigned at the start of every paint, and every draw helper in this class draws through
	 * it, so drawing is only meaningful inside a paint call.
	 */
	static Graphics graphics = null;

	// ------------------ 核心 ------------------
	static short[][] indexData = null;
	/**
	 * Filled once by ResourceReader in the constructor, together with indexData and battleData.
	 */
	static short[][][] triggerData = null;
	static short[][][] battleData = null;
	static Fighter player1;
	static Fighter player2;
	/**
	 * Slot 0 is player 1 and slot 1 the opponent. Values 0 to 5 index the path arrays below, and
	 * 16 plus the value is the animation id of that character in the Sprite tables.
	 */
	static int[] selectedChars = new int[2];
	/**
	 * Reset to 0 by startBattle and incremented once per battle frame. Its parity drives the red
	 * and white flicker and the screen shake direction.
	 */
	static int frameCounter = 0;
	/**
	 * While positive, drawBattle fills the screen with bgRed, bgGreen and bgBlue once per frame
	 * and counts it down. The count is not decremented while the pause screen (state 19) redraws
	 * the battle.
	 */
	static int flashFrames = 0;
	static int flashLayer = 0;// 1：闪光画在人物之前，0：画在人物之后
	static int bgRed = 0;
	static int bgGreen = 0;
	static int bgBlue = 0;
	/**
	 * While shakeFrames is positive, updateBattle moves screenOffsetY up and back by shakeAmount
	 * on alternate frames, then snaps it back to 58.
	 */
	static int shakeFrames = 0;
	static int shakeAmount = 0;
	/**
	 * When true, updateBattle skips all fighter updates and drawBattle stops advancing
	 * actionFrame. Outside the tutorial it is cleared once both fighters' freezeFrames run out.
	 */
	static boolean scriptPaused = false;

	/**
	 * Slot 0 holds the current background decoded by loadPakImage. The menus, the select screens
	 * and the battle all draw it.
	 */
	static Image[] screenImages = new Image[2];
	static Image[] loadedImages = null;
	/**
	 * Shared by openPak, loadPakImage and closePak. Only one pak can be open at a time, and
	 * closePak nulls it.
	 */
	static DataInputStream pakStream;
	/**
	 * Added to world coordinates when drawing fighters, parts and projectiles. In battle the Y
	 * value rests at 58 and only moves during a shake.
	 */
	static int screenOffsetX = 176;
	static int screenOffsetY = 58;
	/**
	 * Seconds left in the round. It is set to 60 or 99 by startBattle and counted down once per
	 * blink in updateBattle.
	 */
	static int timeLeft = 60;
	/**
	 * Selects the branch run by runStateMachine each frame. previousState records where a shared
	 * screen was entered from; the value 19 means settings or help was opened from the pause
	 * screen.
	 */
	static byte state = 0;
	static byte previousState = 0;

	/**
	 * These five arrays are indexed by selectedChars. The Mad paths are used for colour option 2
	 * and for the final opponent.
	 */
	static String[] charSheetPaths = { "/ShaoLin", "/WuDang", "/EMei", "/MingJiao", "/GaiBang", "/WuDu" };
	static String[] charPakPaths = { "/ShaolinP", "/WudangP", "/EmeiP", "/MingJiaoP", "/GaiBangP", "/WuduP" };
	static String[] madPaths = { "/Shaolin_Mad", "/Wudang_Mad", "/Emei_Mad", "/Mingjiao_Mad", "/Gaibang_Mad", "/Wudu_Mad" };
	static String[] colorSheetPaths = { "/SelectColor_shaolin", "/SelectColor_Wudang", "/SelectColor_Emei", "/SelectColor_mingjiao",
			"/SelectColor_Gaibang", "/SelectColor_Wudu" };
	static String[] colorPakPaths = { "/SelectColor_shaolinP", "/SelectColor_WudangP", "/SelectColor_EmeiP",
			"/SelectColor_mingjiaoP", "/SelectColor_GaibangP", "/SelectColor_WuduP" };
	/**
	 * nowMillis is sampled each frame. blinkOn is true for exactly one frame whenever at least a
	 * second has passed since lastBlinkMillis, which gives the round timer its one-second tick.
	 */
	static long nowMillis = 0L;
	long lastBlinkMillis = 0L;
	static boolean blinkOn = false;
	/**
	 * Chosen from the main menu: 9 runs the tutorial, 6 shows help and 7 shows credits. 0, 1, 2, 3
	 * and 10 are battle modes whose round and stage rules differ in updateBattle.
	 */
	static int gameMode = 0;
	/**
	 * Set to 0 when the tutorial is started from the main menu and back to -1 when it ends. The
	 * tutorial may only be skipped while it is 0 and story mode is unlocked.
	 */
	static int tutorialRun = -1;
	/**
	 * Set at colour select: 1 for option 1, 2 otherwise. With 1, player 1 regains 10 energy per
	 * frame in battle and has the extra sparkle effects drawn around it.
	 */
	static int stateChoice = 0;
	/**
	 * Settings cursor. From the main menu it moves between 0 and 2; opened from pause it stays at
	 * 0.
	 */
	int optionSelection = 1;
	static boolean musicOn = false;
	static boolean sfxOn = false;

	static boolean firstRun = true;// 标记是第一次运行游戏吗？若是，则需要加载默认设置，否则加载上一次设置
	/**
	 * Story-mode opponent order, six entries. It is built on the first story pick in
	 * updateCharSelect and cleared when returning to the menu or backing out of colour select.
	 */
	int[] charOrder = null;

	/**
	 * Hands a first-frame signal from state 12 to state 13. State 12 sets it every frame, and
	 * state 13 sees it once, restarts its own stateStep at 1 and clears it.
	 */
	boolean menuCursorMoved = false;
	/**
	 * The stage background is rolled in the 0 to 3 range. previousStageBackground lets one re-roll
	 * avoid repeating the last stage, though a repeat is still possible.
	 */
	int stageBackground = 0;
	int previousStageBackground = 0;
	int battleMusic = 0;

	/**
	 * Polled by updateBattle, which stops all audio and clears the flag when it finds it set.
	 */
	static boolean stopMusicPending = false;

	int stageIndex = 0;
	/**
	 * Eight pairs of ints. saveRecord writes each value as four big-endian bytes, 64 bytes in all,
	 * and loadRecord reads them back in the same order.
	 */
	static int[][] keyBindings = { { 0, -1 }, { 1, -1 }, { 2, -1 }, { 3, -1 }, { 4, -1 }, { -1, -1 },
			{ 6, -1 }, { 7, -1 } };
	/**
	 * A sliding dialog counts as dismissed once slideX passes this value. Callers then read
	 * menuIndex for the answer.
	 */
	static int slideLimit = 176;
	static SpriteSheet player1Sheet = new SpriteSheet();
	static SpriteSheet player2Sheet = new SpriteSheet();
	static SpriteSheet logoSheet = new SpriteSheet();
	static Sprite logoSprite;
	static SpriteSheet colorPreviewSheet = new SpriteSheet();
	static Sprite colorPreviewSprite;
	static SpriteSheet uiSheet = new SpriteSheet();
	static Sprite[] uiSprites = new Sprite[11];
	static SpriteSheet extraSheet = new SpriteSheet();

	static SpriteSheet emeiSet = new SpriteSheet();
	static Sprite emeiSprite;

	static SpriteSheet gaibangSet = new SpriteSheet();
	static Sprite gaibangSprite;

	static SpriteSheet mingjiaoSet = new SpriteSheet();
	static Sprite mingjiaoSprite;

	static SpriteSheet shaolinSelectSet = new SpriteSheet();
	static Sprite shaolinSprite;

	static SpriteSheet wudangSelectSet = new SpriteSheet();
	static Sprite wudangSprite;

	static SpriteSheet wuduSet = new SpriteSheet();
	static Sprite wuduSprite;

	static SpriteSheet randomSet = new SpriteSheet();
	static Sprite randomSprite;

	static SpriteSheet introSheet = new SpriteSheet();
	static Sprite[] introSprites = new Sprite[3];

	static SpriteSheet introShaolinSheet = new SpriteSheet();
	static Sprite introShaolinSprite;

	static SpriteSheet introGaibangSheet = new SpriteSheet();
	static Sprite introGaibangSprite;

	static SpriteSheet splashSet = new SpriteSheet();
	static Sprite splashSprite;

	static SpriteSheet deciderSet = new SpriteSheet();
	static Sprite[] selectSprites = new Sprite[8];

	static SpriteSheet selectSet = new SpriteSheet();
	static SpriteSheet colorSet = new SpriteSheet();
	static Sprite[] colorSelectSprites = new Sprite[3];

	static SpriteSheet hudSet = new SpriteSheet();
	static Sprite[] battleHudSprites = new Sprite[4];

	static SpriteSheet mainMenuBgSet = new SpriteSheet();
	static Sprite[] mainMenuSprites = new Sprite[5];
	static SpriteSheet optionSet = new SpriteSheet();
	static Sprite optionSprite;

	static SpriteSheet tutorialSet = new SpriteSheet();

	static SpriteSheet helpSet = new SpriteSheet();

	static SpriteSheet teachSet = new SpriteSheet();
	static Sprite[] tutorialSprites = new Sprite[11];
	static SpriteSheet effectSet = new SpriteSheet();
	static Sprite[] effectSprites = new Sprite[2];
	static String loadError = "ss";
	/**
	 * Step counter shared by the states. Loading states use it as the index of the next load step,
	 * and the main menu and character select use it as the cursor position.
	 */
	static int stateStep = 0;
	static boolean splashPending = true;
	/**
	 * Yes/no cursor of drawDialog: 0 is the upper answer and 1 the lower. It is reset to 1 after
	 * each dialog closes.
	 */
	int menuIndex = 1;
	boolean slideToRight = false;
	int slideX = 0;
	/**
	 * Incremented once per battle frame in tutorial mode, after the tutorial script has run.
	 * Phases that decrement it while waiting therefore hold it at a constant value until the
	 * player acts.
	 */
	int tutorialTimer = 0;
	static int tutorialPhase = 0;
	static int tutorialStep = 0;
	static boolean storyUnlocked = false;
	/**
	 * Set while intros, outros and tutorial demonstrations run, and cleared when a round starts or
	 * the tutorial hands control back.
	 */
	static boolean inputLocked = false;
	static boolean animPaused = false;
	int lastTextIndex;

	/**
	 * The round timer ticks only while this is true. It becomes true when the round-start banner
	 * finishes.
	 */
	static boolean battleRunning = true;

	/**
	 * Persisted as four big-endian bytes. The first completion of the tutorial's final phase adds
	 * 15000.
	 */
	static int totalScore = 0;
	/**
	 * Reset with the other round flags in startBattle. While it is set, updateBattle waits for the
	 * round-start banner to finish before handing control to the fighters.
	 */
	static boolean waitingRoundEnd = false;
	/**
	 * drawBattle walks this array from the first entry to the last, so parts and fighters with a
	 * lower drawLayer are drawn first and end up behind.
	 */
	static int[] drawLayers = { -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5 };// 绘制层次
	static boolean flickerMode = false;// 背景红白闪烁
	/**
	 * Used by mode 3 to detect whether the opponent's health or player 1's energy changed between
	 * periodic checks.
	 */
	int prevHealthValue = 0;
	int prevEnergyValue = 0;
	/**
	 * Counts frames after a round ends. Past 140 the closing curtain starts even if no fighter has
	 * reached its end pose.
	 */
	int hintCounter = 0;

	int pageCount = 0;// 页数
	int pageIndex = 0;// 页索引
	/**
	 * The main menu cursor wraps between 0 and this value.
	 */
	static int maxOption = 8;
	// option
	static int difficulty = 1;// 难度，0，1，2 分别对应：简单，普通，困难
	static int timeSetting = 0;// 时间选项，0，1，2 对应 60S，99S，无限
	static boolean vibrateOn = false;// 震动功能
	/**
	 * When true, the pause screen shows the return-to-menu dialog instead of taking menu input.
	 */
	boolean confirmShown = false;
	/**
	 * Pause menu cursor: 0 to 5 in mode 3, 0 to 3 otherwise.
	 */
	int menuSelection = 0;

	int scrollPosX = 0;
	int scrollCounter = 0;
	int vsScrollX;
	int scrollX;
	int fadeStep;
	/**
	 * Advanced by drawLoadingProgress by one per frame until it equals the step total passed in.
	 */
	int loadProgress = 0;
	int eventCounter;
	int introStep;
	int roundTimer;
	boolean screenCleared = false;
	int subMenuIndex = 0;
	int colorOption = 0;

	Sprite[] hitEffects = new Sprite[4];
	SpriteSheet hitEffectSet = new SpriteSheet();
	int[] effectOffsetsX = new int[4];
	int[] effectOffsetsY = new int[4];
	int lastCharSelectState = 0;
	boolean pickingSecondChar = false;
	boolean charSelectDone = false;
	static int selectedTypeIndex = 0;

	/**
	 * Rows are indexed by selectedTypeIndex. Row 6 is the random slot and shows empty bars. Bar i
	 * is drawn up to 53 * rate / 100 pixels; a rate of 80 gives 42, and growing in steps of 4 the
	 * bar stops at 44.
	 */
	int[][] abilityRates = { { 30, 30, 80 }, { 50, 60, 40 }, { 20, 80, 50 }, { 80, 20, 50 },
			{ 50, 50, 50 }, { 40, 50, 60 }, { 0, 0, 0 } };

	int[] abilityBarWidths = new int[3];
	/**
	 * Stored as one signed byte in the save record, and decremented and saved when story mode is
	 * finished.
	 */
	static int unlockLevel = 0;
	int animOffset;
	int slideOffset;
	int fadeCounter;
	int p1Energy = 0;
	int p2Energy = 0;
	int p1EnergyRemainder = 0;
	int p2EnergyRemainder = 0;
	/**
	 * Starts at 70 and shrinks by 2 per frame once the opening curtain is done. drawBattleHud
	 * subtracts it from the health bar widths, so both bars grow in from empty.
	 */
	int healthBarUnfold = 70;
	int p1HealthDisplay = 70;
	int p2HealthDisplay = 70;

	static SpriteSheet charSetCache;

	/**
	 * Font constants 64, 0 and 8 are the proportional face, plain style and small size.
	 */
	static Font smallFont = Font.getFont(64, 0, 8);

	/**
	 * Indexed by the labelIndex passed to drawSoftKeys.
	 */
	String[] buttonLabels = { "\u786e\u5b9a", "\u8fd4\u56de", "\u8df3\u8fc7", "\u53d1\u9001", "\u7ffb\u9875" };

	static Random randomSource = new Random();
	/**
	 * keyPressed and keyReleased OR masks into the two buffers between frames. pollKeys folds them
	 * into keyState once per frame. keyState & ~prevKeyState is then the set of keys newly down
	 * this frame, the test used by every screen.
	 */
	static int keyPressBuffer;
	static int keyReleaseBuffer;
	static int prevKeyState;
	static int keyState;
	static int keyEdge;
	static String currentPak;
	static int pakCount;
	/**
	 * Directory of the open pak: byte offsets of up to 50 entries, and sizes derived from
	 * neighbouring offsets.
	 */
	static int[] pakOffsets = new int[50];
	static int pakHeaderSize;
	static int[] pakSizes = new int[50];

	static byte[][] musicData = null;
	static Player currentMusicPlayer = null;
	static Player currentSfxPlayer = null;

	/**
	 * currentMusicId tracks the sound effect player and lastMusicId the music player.
	 * isMusicPlaying and stopMusic compare against them.
	 */
	static int currentMusicId = -1;
	static int lastMusicId = -1;
	/**
	 * 76 bytes. saveRecord fills 75 of them: 5 setting bytes, 64 key binding bytes, two unlock
	 * bytes and 4 score bytes.
	 */
	static byte[] saveData = new byte[76];

	/**
	 * Stored by hideNotify (unless the resume dialog is already showing) so the resume dialog of
	 * state 24 can return to the interrupted screen.
	 */
	static byte backupState = 0;
	static boolean paused = false;
	static long lastPaintMillis = 0L;
	static String[] stateDescriptions;
	static String[] tutorialTexts;
	static String[][] helpPages;
	static String[][] creditLines;

	static {
		String[] difficultyLabels = { "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be" };
		String[] timeLabels = { "60", "99", "\u65e0\u9650" };
		String[] schoolNames = { "\u5c11\u6797", "\u6b66\u5f53", "\u5ce8\u7709", "\u660e\u6559", "\u4e10\u5e2e", "\u4e94\u6bd2" };
		// Built once at class load. tutorialTexts is indexed by the pairs passed to
		// drawTutorialHint. helpPages is indexed by pageIndex, and its row 0 is an empty
		// placeholder because help page 0 is drawn as the touch layout. creditLines has two pages.
		stateDescriptions = new String[] { "\u89d2\u8272\u80fd\u529b\u6b63\u5e38\u7684\u72b6\u6001",
				"\u771f\u6c14\u81ea\u52a8\u56de\u590d\u7684\u72b6\u6001",
				"\u6280\u80fd\u5f3a\u5316\u7684\u72c2\u66b4\u72b6\u6001" };
		tutorialTexts = new String[] { "\u6b22\u8fce\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f\u3002",
				"\u4f60\u5c06\u5728\u8fd9\u91cc\u5b66\u4e60\u5404", "\u5404\u79cd\u6280\u5de7\uff0c",
				"\u5e76\u5b8c\u6210\u4e00\u5957\u534e\u4e3d\u7684", "\u8fde\u7eed\u6280\uff01",
				"\u73b0\u5728\u8bf7\u63096\u952e\u524d\u8d70\uff0c", "\u9760\u8fd1\u5bf9\u624b\u3002",
				"\u8bf7\u63093\u952e\u8d77\u8df3\u3002", "\u73b0\u8bf7\u63095\u952e\u53d1\u52a8\u7a7a",
				"\u4e2d\u653b\u51fb\u3002", "\u8bf7\u63095\u952e\u53d1\u52a8\u666e\u901a",
				"\u8fde\u51fb\u7b2c\u4e00\u6bb5\u3002", "\u8bf7\u63095\u952e\u53d1\u52a8\u666e\u901a",
				"\u8fde\u51fb\u7b2c\u4e8c\u6bb5\u3002", "\u8bf7\u63095\u952e\u53d1\u52a8\u666e\u901a",
				"\u8fde\u51fb\u7b2c\u4e09\u6bb5\u3002", "\u8bf7\u63099\u952e\u53d1\u52a8\u5fc5\u6740",
				"\u6280\u7b2c\u4e00\u5f0f\u3002", "\u8bf7\u63097\u952e\u53d1\u52a8\u5fc5\u6740",
				"\u6280\u7b2c\u4e8c\u5f0f\u3002", "\u8bf7\u63091\u952e\u8d77\u8df3\u3002",
				"\u8bf7\u8fde\u63098\u952e\u53d1\u52a8\u7a7a", "\u4e2d\u8fde\u51fb\u3002",
				"\u8bf7\u63098\u952e\u53d1\u52a8\u9690\u85cf", "\u8d85\u6740\u3002",
				"\u8bf7\u6ce8\u610f\uff0c\u9690\u85cf\u8d85\u6740", "\u53ea\u6709\u5728\u8840\u4f4e\u4e8e\u4e00\u534a",
				"\u65f6\u624d\u80fd\u4f7f\u7528\u3002", "\u5728\u5730\u9762\u6328\u6253\u65f6\u4e5f\u53ef",
				"\u53d1\u52a8!", "\u4e14\u6bcf\u5c40\u53ea\u80fd\u4f7f\u75281", "\u6b21\u3002",
				"\u606d\u559c\u60a8\u5df2\u7ecf\u6210\u529f\u6253", "\u51fa\u4e00\u5957\u5b8c\u7f8e\u534e\u4e3d\u7684",
				"\u8fde\u7eed\u6280\uff01", "\u8bf7\u63090\u952e\u6b23\u8d4f\uff01", "\u592a\u5e05\u4e86\uff01",
				"\u5176\u5b9e\u8fd8\u6709\u8bb8\u591a\u683c\u6597", "\u6280\u5de7\uff0c",
				"\u9700\u8981\u5728\u5b9e\u6218\u4e2d\u6478\u7d22", "\u548c\u7814\u7a76\u3002",
				"\u51c6\u5907\u548c\u5404\u95e8\u6d3e\u9ad8\u624b", "\u51b3\u6218\u5427\u3002" };
		String[][] tipPages = { { "\u6545\u4e8b\u6a21\u5f0f\u4e2d\uff0c\u6253\u8d25",
				"\u654c\u4eba\u53ef\u83b7\u5f97\u79d8\u7c4d", "" },
				{ "\u6700\u591a\u53ef\u4ee5\u5b66\u4e602\u79cd", "\u79d8\u7c4d\uff0c\u65b0\u7684\u79d8\u7c4d\u4f1a",
						"\u66ff\u6362\u6389\u539f\u6709\u7684\u79d8\u7c4d" },
				{ "\u4ece\u79d8\u7c4d\u5b66\u6765\u7684\u6280\u80fd", "\uff0c\u6709\u4e9b\u9700\u8981\u6d88\u8017\u6c14",
						"\u624d\u80fd\u4f7f\u7528" },
				{ "\u5b66\u4f1a\u7528\u79d8\u7c4d\u6765\u5f25\u8865", "\u6b66\u5c06\u7684\u7f3a\u70b9", "" },
				{ "\u9632\u5fa1\u69fd\u964d\u4e3a0\u65f6\u4f1a", "\u53d1\u751f\u9632\u5fa1\u5d29\u6e83\uff0c\u50f5",
						"\u786c\u4e00\u6bb5\u65f6\u95f4" },
				{ "\u6ca1\u6709\u6d6e\u7a7a\u6548\u679c\u7684\u6280", "\u80fd\u8fde\u7eed\u6253\u4e2d\u654c\u4eba\u591a",
						"\u6b21,\u5c31\u65e0\u6cd5\u518d\u6253\u4e2d\u4e86" },
				{ "\u653b\u51fb\u3001\u88ab\u653b\u51fb\u90fd\u4f1a", "\u589e\u52a0\u6c14\u3002", "" },
				{ "\u62e5\u67091\u4e2a\u9636", "\u6bb5\u7684\u6c14\u5c31\u53ef\u4ee5\u53d1\u52a8",
						"\u7ec8\u6781\u6280\u80fd\u4e86" } };
		helpPages = new String[][] { { "" },
				{ "\u5143\u671d\u672b\u5e74\uff0c\u6b66\u6797\u7eb7", "\u4e89\u3002\u5404\u5927\u95e8\u6d3e\u56f4\u653b",
						"\u5149\u660e\u9876\u3002\u800c\u4e4b\u53c8\u662f", "\u4e89\u540d\u593a\u5229\u4e92\u4e0d\u76f8\u8ba9",
						"\u3002\u9e7f\u6b7b\u8c01\u624b\u8fd8\u770b\u672c", "\u6b3e\u683c\u6597\u5e26\u4f60\u8fdb\u5165\u5143",
						"\u672b\u660e\u521d\u7684\u6b66\u6797\u5e73\u606f", "", "" },
				{ "\u8fd9\u573a\u6d69\u52ab\u3002", "4/6\uff1a\u5de6\u53f3\u79fb\u52a8",
						"\u8fde\u6309\u4e24\u6b21\u4e3a\u6295\u6280", "1\uff1a\u5de6\u8df3\u8dc3", "3\uff1a\u53f3\u8df3\u8dc3",
						"2\uff1a\u5782\u76f4\u8df3\u8dc3", "5\uff1a\u653b\u51fb\u3001\u8fde\u51fb" },
				{ "7\uff1a\u5fc5\u6740\u6280\u7b2c\u4e00\u5f0f", "9\uff1a\u5fc5\u6740\u6280\u7b2c\u4e8c\u5f0f",
						"8\uff1a\u7a7a\u4e2d\u8fde\u51fb\u3001\u9690", "\u85cf\u8d85\u6740", "\u5c0f\u63d0\u793a\uff1a",
						"\u7a7a\u4e2d\u8fde\u51fb\uff1a\u8df3\u8dc3\u4e2d", "\u8fde\u7eed\u63098\u53ef\u4ee5\u53d1\u52a8" },
				{ "\u7a7a\u4e2d\u8fde\u51fb\u3002\u53d1\u52a8\u5fc5", "\u6740\u6280\u4f1a\u6d88\u80171\u4e2a\u7b49",
						"\u7ea7\u7684\u6c14\u3002\u9690\u85cf\u8d85\u6740", "\u53ea\u80fd\u5728\u751f\u547d\u4f4e\u4e8e\u4e00",
						"\u534a\u65f6\u53d1\u52a8\uff0c\u6bcf\u56de\u5408", "\u53ea\u80fd\u53d1\u52a81\u6b21\uff0c\u4e0d",
						"\u6d88\u8017\u6c14\u3002\u57fa\u672c\u8fde\u7eed" },
				{ "\u6280\uff1a\u666e\u901a\u8fde\u51fb\u4e2d\u53ef", "\u4ee5\u968f\u65f6\u53d1\u52a8\u5fc5\u6740\u6280",
						"\u5b8c\u6210\u8fde\u51fb\u3002", "\u6b64\u6e38\u620f\u65e0\u58f0\u97f3",
						"\u5de6/\u53f3\u8f6f\u952e\uff1a\u786e\u5b9a/\u8fd4\u56de" } };
		creditLines = new String[][] { { "\u6e38\u620f\u540d\u79f0\uff1a", "\u501a\u5929\u5c60\u9f99\u8bb0\u4e4b\u9b54\u6559",
				"\u6559\u4e3b(\u9752\u677e\u6b63\u7248)", "\u53d1\u884c\u5546\uff1a",
				"\u661f\u6cb3\u4e92\u52a8\uff08\u793a\u4f8b\uff09", "\u79d1\u6280\u6709\u9650\u8d23\u4efb\u516c\u53f8",
				"\u63d0\u4f9b\u5546\uff1a" },
				{ "\u793a\u4f8b\u8f6f\u4ef6\u79d1\u6280", "\u6709\u9650\u516c\u53f8",
						"\u5ba2\u670d\u7535\u8bdd\uff1a", "4001234567", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@publisher.example",
						"", "" } };
	}

	/**
	 * Full screen mode is requested before any loading. loadAnimData fills the Sprite tables from
	 * anim.bin and prepares music, then the three shared data tables are read.
	 */
	public GameCanvas() {
		super();
		this.setFullScreenMode(true);
		loadAnimData();
		indexData = ResourceReader.readShortRows("/HuaShanCommondefIndex.bin");
		triggerData = ResourceReader.readShortVolume("/HuaShanCommontrigger.bin");
		battleData = ResourceReader.readShortVolumeQuiet("/HuaShanCommondata.bin");
	}

	/**
	 * Rendering stops while paused is set by hideNotify. An exception thrown in one frame is
	 * printed and the next repaint runs the state machine again.
	 */
	public final void paint(Graphics g) {
		if (paused) {
			return;
		}
		graphics = g;
		try {
			runStateMachine();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Input is polled first so the new-press test is valid for the whole frame. The blink flag and
	 * the music restart are also handled before any screen runs.
	 */
	private final void runStateMachine() {
		pollKeys();
		nowMillis = System.currentTimeMillis();
		blinkOn = false;
		if (nowMillis - this.lastBlinkMillis > 1000L) {
			blinkOn = true;
			this.lastBlinkMillis = nowMillis;
		}

		try {
			// Player state 200 is REALIZED. A music player found in that state is started again on
			// the next frame.
			if ((currentMusicPlayer != null) && (currentMusicPlayer.getState() == 200)) {
				currentMusicPlayer.start();
			}
		} catch (MediaException err) {
		} catch (IllegalStateException err) {
		}

		switch (state) {
		// Boot: runInitStep does steps 0 to 8 and returns -1 after. stateStep still climbs, and
		// the move to state 1 happens when it passes 10, so two empty frames follow the last load.
		// The logo is drawn only from step 4, because its sprite is created at step 2.
		case 0:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			if ((logoSprite != null) && stateStep > 3) {
				drawCenteredText("\uff08\u9752\u677e\u6b63\u7248\uff09", 15591045, 8998414, 88, 104, 33);
				drawSprite(logoSprite, 88, 104);
			}
			if (runInitStep(stateStep) != -1) {
				stateStep++;
				break;
			}
			stateStep++;
			if (stateStep > 10) {
				state = 1;
				System.gc();
			}
			break;
		// Logo: the first frame switches the logo to animation 1. When that animation finishes,
		// settings are saved, the logo sheet is freed and menu loading begins.
		case 1:
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			if (logoSprite.currentAnimation == 0) {
				drawCenteredText("\uff08\u9752\u677e\u6b63\u7248\uff09", 15591045, 8998414, 88, 104, 33);
			}
			drawSprite(logoSprite, 88, 104);
			if (splashPending) {
				logoSprite.setAnimation(1);
				splashPending = false;
			}
			if (logoSprite.finished && logoSprite.currentAnimation == 1) {
				loadProgress = 0;
				stateStep = 0;
				saveRecord();
				logoSheet.release();
				System.gc();
				state = 3;
			}
			break;
		case 2:
			updateStoryIntro();
			break;
		case 3:
			drawLoadingProgress(5);
			// runMenuLoadStep returns 0 after its last step. Music and the next state are only set
			// then, one resource per frame.
			if (runMenuLoadStep(stateStep) != 1) {
				loadProgress = 0;
				playMidi(1, 99, 60);
				state = 4;
			}
			stateStep++;
			break;
		// Entered whenever a screen returns to the main menu. It reloads tileset 1 as the menu
		// background into screenImages[0] before the menu draws it.
		case 4:
			subMenuIndex = 0;
			loadProgress = 0;
			stateStep = 0;
			loadTileset(1, 0, 0);
			previousState = 4;
			state = 5;
			break;
		case 5:
			updateMainMenu();
			break;
		// Loads character select over six frames with a five-step progress bar. Step 2 rereads
		// anim.bin in mode 0 because loading in state 13 drops the animation data of characters
		// not in the fight.
		case 6:
			drawLoadingProgress(5);
			switch (stateStep) {
			case 0:
				if (gameMode == 9) {// 关闭教学模式
					gameMode = 0;
				}
				screenOffsetX = 0;
				screenOffsetY = 0;
				animOffset = -100;
				fadeCounter = -120;
				slideOffset = 0;
				scrollX = 0;
				mainMenuBgSet.release();
				extraSheet.release();
				break;
			case 1:
				releaseBattleResources();
				break;
			case 2:
				if (gameMode == 0) {
					try {
						DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
						while (readAnimEntry(inputStream)) {
						}
						inputStream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				loadTileset(2, 0, 0);
				break;
			case 3:
				if (shaolinSprite == null) {
					shaolinSelectSet = new SpriteSheet();
					shaolinSelectSet.loadResource("/selectplayer_shaolin");
					shaolinSelectSet.loadImages("/selectplayer_shaolinP");
					shaolinSprite = new Sprite(-1, -1, 26, -1, shaolinSelectSet, true);
				}
				break;
			case 4:
				deciderSet.loadResource("/Deciding");
				deciderSet.loadImages("/DecidingP");
				selectSprites[0] = new Sprite(-1, -1, 4, 0, deciderSet, true);
				selectSprites[1] = new Sprite(-1, -1, 4, 1, deciderSet, true);
				selectSprites[4] = new Sprite(-1, -1, 4, 4, deciderSet, true);
				selectSprites[2] = new Sprite(-1, -1, 4, 2, deciderSet, true);
				selectSprites[3] = new Sprite(-1, -1, 4, 3, deciderSet, true);
				selectSprites[5] = new Sprite(-1, -1, 4, 5, deciderSet, true);
				selectSprites[6] = new Sprite(-1, -1, 4, 6, deciderSet, true);
				selectSprites[2] = new Sprite(-1, -1, 4, -1, deciderSet, true);

				colorSet.loadResource("/selectcolor");
				colorSet.loadImages("/selectcolorP");
				colorSelectSprites[1] = new Sprite(-1, -1, 5, 0, colorSet, true);
				colorSelectSprites[0] = new Sprite(-1, -1, 5, -1, colorSet, false);
				colorSelectSprites[2] = new Sprite(-1, -1, 5, 1, colorSet, true);
				break;
			case 5:
				loadProgress = 0;
				stateStep = 0;
				pickingSecondChar = false;
				charSelectDone = false;
				playMidi(2, 99, 60);
				state = 7;
				break;
			default:
				break;
			}
			stateStep++;
			break;
		case 7:
			updateCharSelect();
			break;
		case 8:
			initArrowCursor();
			break;
		case 9:
			updateColorSelect();
			break;
		// Falls through on purpose: after loadCharacterSelect sets state 11, the versus intro
		// draws its first frame in the same paint.
		case 10:
			loadCharacterSelect();
		case 11:
			updateVsIntro();
			break;
		// Battle setup for player 1. stateStep is incremented before the switch, so the odd steps
		// 1, 3, 5 and 7 load something. Step 7 runs in the same frame that moves on to state 13.
		case 12:
			stateStep++;
			if (gameMode == 9) {
				// 教学模式固定使用明教角色
				selectedChars[0] = 3;
			}
			switch (stateStep) {
			case 1:
				stopAllMusic();
				selectSet.release();
				colorSet.release();
				mainMenuBgSet.release();
				System.gc();
				break;
			case 3:
				player1Sheet = new SpriteSheet();
				player1Sheet.loadResource(charSheetPaths[selectedChars[0]]);
				player1Sheet.loadImages(charPakPaths[selectedChars[0]]);
				player1 = new Fighter(selectedChars[0]);
				// Colour option 2 sets subMenuIndex to 2 or 3, which selects the Mad images for
				// player 1.
				if (subMenuIndex != 2 && subMenuIndex != 3) {
					player1.loadImages(charSheetPaths[selectedChars[0]]);
				} else {
					player1.loadImages(madPaths[selectedChars[0]]);
				}
				player1.mainSprite = new Sprite(-1, -1, selectedChars[0] + 16, 0, player1Sheet, true);
				break;
			case 5:
				hudSet.loadResource("/interface");
				hudSet.loadImages("/interfaceP");
				battleHudSprites[0] = new Sprite(-1, -1, 6, -1, hudSet, false);
				battleHudSprites[1] = new Sprite(-1, -1, 6, -1, hudSet, false);
				battleHudSprites[1] = new Sprite(-1, -1, 6, 1, hudSet, true);
				battleHudSprites[2] = new Sprite(-1, -1, 6, 19, hudSet, true);
				break;
			case 7:
				// 效果动画
				effectSet.loadResource("/effect");
				effectSet.loadImages("/effectP");
				effectSprites[0] = new Sprite(-1, -1, 22, 6, effectSet, true);
				effectSprites[1] = new Sprite(-1, -1, 22, 0, effectSet, true);
				break;
			default:
				break;
			}
			menuCursorMoved = true;
			drawLoadingProgress(14);
			if (stateStep > 6) {
				state = 13;
			}
			break;
		// Battle setup for the opponent. The first frame comes from state 12 with menuCursorMoved
		// set and restarts stateStep at 1. Steps 1 to 8 load, and steps 9 to 13 only advance the
		// 14-step bar before the battle starts.
		case 13:
			if (!menuCursorMoved) {
				stopAllMusic();
				stateStep++;
			} else {
				stateStep = 1;
				menuCursorMoved = false;
			}

			switch (stateStep) {
			case 1:
				stageBackground = randomRange(0, 4);
				if (previousStageBackground == stageBackground) {
					stageBackground = randomRange(0, 4);
				}
				if (gameMode == 9) {// 教学模式固定对手
					selectedChars[1] = 0;
				}
				player1.opponent = null;
				try {
					// readAnimEntry checks for state 13 and drops the animation data of characters
					// not fighting, so this reread frees memory before the opponent sheet loads.
					DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
					while (readAnimEntry(inputStream)) {
					}
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				break;
			case 2:
				screenImages[0] = null;
				releaseSelectResources();
				deciderSet.release();
				for (int i = 0; i < 8; i++) {
					selectSprites[i] = null;
				}
				System.gc();
				if (gameMode == 0) {
					player1.stage = stageIndex;
				}
				break;
			case 3:
				if (gameMode == 9) {// 教学模式专用
					teachSet.loadResource("/teach");
					teachSet.loadImages("/teachP");
					tutorialSprites[0] = new Sprite(-1, -1, 7, 0, teachSet, true);
					tutorialSprites[1] = new Sprite(-1, -1, 7, 1, teachSet, true);
					tutorialSprites[2] = new Sprite(-1, -1, 7, 2, teachSet, true);
					tutorialSprites[3] = new Sprite(-1, -1, 7, 3, teachSet, true);
					tutorialSprites[4] = new Sprite(-1, -1, 7, 4, teachSet, true);
					tutorialSprites[5] = new Sprite(-1, -1, 7, 5, teachSet, true);
					tutorialSprites[6] = new Sprite(-1, -1, 7, 6, teachSet, true);
					tutorialSprites[7] = new Sprite(-1, -1, 7, 7, teachSet, true);
					tutorialSprites[8] = new Sprite(-1, -1, 7, 8, teachSet, true);
					tutorialSprites[9] = new Sprite(-1, -1, 7, 9, teachSet, true);
					tutorialSprites[10] = new Sprite(-1, -1, 7, 10, teachSet, true);
				}
				break;
			case 4:
				player2 = new Fighter(selectedChars[1]);
				break;
			case 5:
				extraSheet.release();
				System.gc();
				break;
			case 6:
				player2Sheet = new SpriteSheet();
				player2Sheet.loadResource(charSheetPaths[selectedChars[1]]);
				player2Sheet.loadImages(charPakPaths[selectedChars[1]]);
				player2.mainSprite = new Sprite(-1, -1, selectedChars[1] + 16, 0, player2Sheet, true);
				// The final opponent uses Mad images: stage 5 in mode 0, or every sixth stage in
				// mode 1 (stage 5, 11, 17 and so on).
				if ((gameMode == 0 && player1.stage == 5) || (gameMode == 1 && (player1.stage + 1) % 6 == 0)) {
					player2.loadImages(madPaths[selectedChars[1]]);
				} else {
					player2.loadImages(charSheetPaths[selectedChars[1]]);
				}
				break;
			case 7:
				previousStageBackground = stageBackground;
				randomRange(0, 4);
				// Background 1 sets no battleMusic, so the value from the previous stage stays.
				switch (stageBackground) {
				case 0:
					battleMusic = 5;
					loadTileset(4, 0, 0);
					break;
				case 1:
					loadTileset(3, 0, 0);
					break;
				case 2:
					battleMusic = 4;
					loadTileset(5, 0, 0);
					break;
				case 3:
					battleMusic = 5;
					loadTileset(6, 0, 0);
					break;
				default:
					break;
				}
				break;
			case 8:
				screenCleared = false;
				healthBarUnfold = 70;
				break;
			default:
				break;
			}

			drawLoadingProgress(14);

			if (stateStep > 13) {
				stateStep = 0;
				loadProgress = 0;
				// The same final-opponent test as above picks track 2 instead of the stage's
				// battle music.
				if ((gameMode == 0 && player1.stage == 5) || (gameMode == 1 && (player1.stage + 1) % 6 == 0)) {
					playMidi(2, 99, 60);
				} else {
					playMidi(battleMusic, 99, 60);
				}
				state = 16;
			}
			break;
		case 14:
			updateBattle();
			break;
		case 15:
			updateOptionMenu();
			break;
		case 16:
			startBattle();
			break;
		case 17:
			optionSet.loadResource("/option");
			optionSet.loadImages("/optionP");
			optionSprite = new Sprite(-1, -1, 3, -1, optionSet, true);
			state = 18;
		// State 17 loads the option sheet and falls through, so the settings screen draws in the
		// same frame.
		case 18:
			updateSettings();
			break;
		case 19:
			updatePauseMenu();
			break;
		case 20:
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setFont(smallFont);
			// In mode 1 any key that is held, not only a new press, returns to the main menu. In
			// mode 0 a yes/no dialog decides between reloading character select and returning to
			// the menu.
			if (gameMode == 1) {
				drawCenteredText("\u60a8\u5df2\u6210\u529f\u95ef\u8fc7 " + stageIndex + " \u5173", 16777215, 18270, 88, 104, 17);
				drawCenteredText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 16777215, 18270, 88, 204, 33);
				if (keyState != 0) {
					menuIndex = 1;
					stateStep = 0;
					loadProgress = 0;
					state = 3;
				}
			} else if (gameMode == 0) {
				drawDialog();
				if (slideX > slideLimit) {
					slideToRight = false;
					slideX = 0;
					if (menuIndex == 0) {// 继续游戏
						state = 6;
						stateStep = 0;
						loadProgress = 0;
					} else {// 返回主菜单
						stageIndex = 0;
						stateStep = 0;
						loadProgress = 0;
						state = 3;
					}
					menuIndex = 1;
				}
			}
			break;
		case 21:
			updateWinScreen();
			break;
		case 23:
			updateExitPrompt();
			break;
		// Resume dialog after an interruption. When it closes, backupState is restored and the
		// matching music restarts. An interrupted battle reopens as the pause screen.
		case 24:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			drawDialog();
			drawSoftKeys(0, true);
			if (slideX >= slideLimit) {
				slideToRight = false;
				menuIndex = 1;
				slideX = 0;
				loadProgress = 0;
				stateStep = 0;
				state = backupState;
				switch (state) {
				case 2:
					playMidi(0, 99, 60);
					break;
				case 5:
					playMidi(1, 99, 60);
					break;
				case 7:
					playMidi(2, 99, 60);
					break;
				case 14:// 战斗中被中断时回到暂停界面
					state = 19;
					break;
				case 15:
				case 18:
				case 23:
				case 26:
				case 27:
					// previousState 19 marks settings or help opened from the pause screen, where
					// music is left off.
					if (previousState != 19) {
						playMidi(1, 99, 60);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 26:
			updateVisitChannel();
			break;
		case 27:
			updateQuitScreen();
			break;
		case 28:
			updateLockedScreen();
			break;
		// The dialog drawn here shows no yes/no answers, and any new key press dismisses it. The
		// screen then returns to menu loading.
		case 29:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			drawDialog();
			if (slideX > slideLimit) {
				state = 3;
			}
			break;
		// Story intro loading: steps 0 to 8 each load one part under a 9-step bar. Step 9 returns
		// 0, which starts intro music and moves to state 2.
		case 30:
			drawLoadingProgress(9);
			if (runStoryLoadStep(stateStep) != 1) {
				loadProgress = 0;
				playMidi(0, 99, 60);
				state = 2;
			}
			stateStep++;
			break;
		default:
			break;
		}
	}

	/**
	 * Slides a dialog box horizontally by halving the remaining distance each frame. Coming in
	 * from 0 it reaches 44, 66, 77, 82, 85, 86 and 87, and it settles at 87 because (88 - 87) / 2
	 * is 0. Text is drawn and input is taken only while slideX is between 86 and 90, so keys are
	 * ignored during the slide. Answering sets slideToRight, which pushes the box past slideLimit
	 * in one frame: from 87 it jumps to 222. The caller then reads menuIndex.
	 */
	private final void drawDialog() {
		graphics.setFont(smallFont);
		if (slideToRight) {
			slideX += (352 - slideX + 5) * 1 / 2;
		} else {
			slideX += (88 - slideX) * 1 / 2;
		}
		uiSprites[7].drawFrame(graphics, slideX, 102, 75);// 对话框
		if ((slideX >= 86) && (slideX <= 90)) {
			if (state == 24) {
				drawCenteredText("\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", 16777215, 0, 88, 84, 17);
			} else if (state == 20) {
				drawCenteredText("\u8981\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 16777215, 0, 88, 72, 17);
			} else if (state == 23) {
				drawCenteredText("\u771f\u7684\u8981\u9000\u51fa\u5417\uff1f", 16777215, 0, 88, 72, 17);
			} else if (state == 19) {
				drawCenteredText("\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 16777215, 0, 88, 72, 17);
			} else if (state == 1) {
				drawCenteredText("\u8981\u5f00\u542f\u58f0\u97f3\u5417\uff1f", 16777215, 0, 88, 72, 17);
			}
			if ((state != 24) && (state != 29)) {
				drawCenteredText("\u662f", 16777215, 0, 88, 95, 17);
				drawCenteredText("\u5426", 16777215, 0, 88, 118, 17);
				drawSprite(uiSprites[1], 68, 162 + (menuIndex * 22));
			}
			if ((state != 29) && (state != 1)) {
				drawSoftKeys(0, true);
			}
			if (((keyState & ~prevKeyState) != 0) && (state == 29)) {
				slideToRight = true;
			}
			// Mask 0x201 combines the '2' key with key code 1 and moves the cursor up, clamped at
			// 0. Mask 0x8002 combines '8' with key code 2 and moves it down, clamped at 1.
			if ((keyState & ~prevKeyState & 0x201) != 0) {
				menuIndex = (menuIndex - 1 > 0) ? menuIndex - 1 : 0;
			} else if ((keyState & ~prevKeyState & 0x8002) != 0) {
				menuIndex = (menuIndex + 1 > 1) ? 1 : menuIndex + 1;
			} else if ((keyState & ~prevKeyState & 0x200000) != 0) {
				slideToRight = true;
			} else if ((keyState & ~prevKeyState & 0x1010) != 0 && state != 24) {
				slideToRight = true;
			}
		}
	}

	/**
	 * Runs over the main menu drawing. The yes answer frees music and battle resources and shows
	 * the quit screen; the no answer goes back through state 4 to the main menu.
	 */
	private final void updateExitPrompt() {
		drawMainMenu();
		graphics.setClip(0, 0, 176, 208);
		drawDialog();
		if (slideX > slideLimit) {
			slideToRight = false;
			slideX = 0;
			if (menuIndex == 0) {
				unloadMusic();
				releaseBattleResources();
				mainMenuBgSet.release();
				state = 27;
			} else {
				previousState = state;
				state = 4;
			}
			menuIndex = 1;
		}
	}

	/**
	 * Closing text after finishing story mode. slideOffset arrives here at 0 and is turned into -1
	 * on the first frame, with animOffset set to 100. The three lines then scroll up one pixel per
	 * frame from y 108, and the screen returns to menu loading once animOffset passes 208. The
	 * right softkey skips straight there.
	 */
	private final void updateWinScreen() {
		drawScrollBackground();
		drawSoftKeys(2, false);
		graphics.setClip(0, 0, 176, 178);
		animOffset++;
		if (slideOffset > 0) {
			slideOffset--;
		} else {
			if (slideOffset == 0) {
				slideOffset = -1;
				animOffset = 100;
			}
			drawCenteredText("\u606d\u559c\u60a8\u5df2\u901a\u5173", 12253693, 18270, 88, 208 - animOffset, 17);
			drawCenteredText("\u671f\u5f85\u60a8\u4e0b\u6b21\u5c55\u73b0\u66f4", 12253693, 18270, 88, 228 - animOffset, 17);
			drawCenteredText("\u9ad8\u8d85\u7684\u683c\u6597\u6280\u672f\uff01", 12253693, 18270, 88, 248 - animOffset, 17);
			if (animOffset > 208) {
				slideOffset = 0;
				animOffset = 0;
				stateStep = 0;
				loadProgress = 0;
				state = 3;
			}
		}

		graphics.setClip(0, 0, 176, 208);
		for (int i = 0; i < 12; i++) {
			graphics.fillRect(i * 20, 0, slideOffset, 208);
		}
		if ((keyState & ~prevKeyState & 0x400000) != 0) {
			slideOffset = 0;
			animOffset = 0;
			stateStep = 0;
			loadProgress = 0;
			state = 3;
		}
	}

	/**
	 * Scripted tutorial, called from drawBattle every battle frame in mode 9. Each phase shows
	 * hints, freezes player 1 with animPaused and scriptPaused, and on the expected key forces an
	 * action by writing action and nextAction, zeroing actionFrame and bumping actionChangeCount.
	 * A phase ends by advancing tutorialPhase and zeroing tutorialTimer.
	 */
	private final void updateTutorial() {
		// Hint pairs are shown by timer band: 1 and 2 from 40, 3 and 4 from 70. From 100 on, the
		// decrement here cancels the per-frame increment, so the timer holds at 100 until player 1
		// walks past x 35.
		if (tutorialPhase == 0) {
			System.out.println("s_animPause:" + animPaused);
			System.out.println("s_scriptPause:" + scriptPaused);
			if (tutorialTimer >= 100) {
				inputLocked = false;
				drawTutorialHint(5, 6);
				drawSprite(tutorialSprites[0], 35, 175);
				drawSprite(tutorialSprites[6], 0, 0);
				if ((tutorialStep == 0) && (player1.posX > 35)) {
					inputLocked = true;
					tutorialPhase++;
					tutorialTimer = 0;
					tutorialStep = 0;
				}
				tutorialTimer--;
			} else if (tutorialTimer >= 70) {
				drawTutorialHint(3, 4);
			} else if (tutorialTimer >= 40) {
				drawTutorialHint(1, 2);
			} else if (slideOffset >= 104 && frameCounter > 10) {
				tutorialStep = 0;
				battleRunning = true;
				waitingRoundEnd = false;
				player2.phase = 2;
				player1.phase = 2;
				drawTutorialHint(0, -1);
			}
		} else if (tutorialPhase == 1) {
			if (tutorialTimer >= 0) {
				inputLocked = false;
				if (tutorialStep == 0) {
					drawSprite(tutorialSprites[3], 0, 0);
					drawTutorialHint(7, -1);
				}
				// Once player 1 has risen to y 90 or above, the jump is frozen and the '5' key
				// (mask 0x1000) is prompted. Pressing it forces action 1200, and the phase ends
				// after that action reaches frame 7.
				if (player1.posY <= 90 && tutorialStep != 2) {
					animPaused = true;
					drawSprite(tutorialSprites[5], 0, 0);
					drawTutorialHint(8, 9);
					tutorialStep = 1;
					scriptPaused = true;
				} else if (tutorialStep == 2 && player1.actionFrame >= 7) {
					inputLocked = true;
					tutorialPhase++;
					tutorialTimer = 0;
					tutorialStep = 0;
				}
				if (tutorialStep == 1 && (keyState & ~prevKeyState & 0x1000) != 0) {
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 1200;
					player1.action = 1200;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep = 2;
				}
				tutorialTimer--;
			}
		} else if (tutorialPhase == 2) {// 三段连击
			// Phases 2 to 6 enter with tutorialTimer at 0: that frame unlocks input and freezes
			// the fighter, and the increment makes it 1. After that the decrement here and the
			// increment hold it at 1.
			if (tutorialTimer > 0) {
				System.out.println("s_tutorStep:" + tutorialStep);
				drawSprite(tutorialSprites[5], 0, 0);
				if (tutorialStep != 3) {
					drawTutorialHint(10 + tutorialStep * 2, 11 + tutorialStep * 2);
				}
				if (tutorialStep == 0 && (keyState & ~prevKeyState & 0x1000) != 0) {
					inputLocked = true;
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 1000;
					player1.action = 1000;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep = 1;
				} else if (tutorialStep == 1 && (keyState & ~prevKeyState & 0x1000) != 0 && player1.actionFrame >= 6) {
					inputLocked = true;
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 1010;
					player1.action = 1010;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep = 2;
				} else if (tutorialStep == 2 && (keyState & ~prevKeyState & 0x1000) != 0 && player1.actionFrame >= 6) {
					inputLocked = true;
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 1020;
					player1.action = 1020;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep = 3;
				} else if (tutorialStep == 3 && player1.actionFrame >= 6) {
					tutorialPhase++;
					tutorialTimer = 0;
					tutorialStep = 0;
				} else if (player1.actionFrame == 6) {
					animPaused = true;
					scriptPaused = true;
				}
				tutorialTimer--;
			} else if (tutorialTimer == 0) {
				inputLocked = false;
				animPaused = true;
				scriptPaused = true;
			}
		} else if (tutorialPhase == 3) {// 必杀技第一式
			if (tutorialTimer > 0) {
				// Energy is held at 1000 during the phase. The '9' key (mask 0x10000) is accepted
				// only while action 1020 is still current, and frame 17 of the resulting action
				// 4100 ends the phase.
				player1.energy = 1000;
				drawSprite(tutorialSprites[9], 0, 0);
				drawTutorialHint(16, 17);
				if ((keyState & ~prevKeyState & 0x10000) != 0 && player1.action == 1020) {
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 4100;
					player1.action = 4100;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					inputLocked = true;
				}
				if (player1.actionFrame == 17) {
					animPaused = true;
					scriptPaused = true;
					tutorialPhase++;
					tutorialTimer = 0;
				}
				tutorialTimer--;
			} else if (tutorialTimer == 0) {
				inputLocked = false;
				animPaused = true;
				scriptPaused = true;
			}
		} else if (tutorialPhase == 4) {// 必杀技第二式
			if (tutorialTimer > 0) {
				player1.energy = 1000;
				drawSprite(tutorialSprites[7], 0, 0);
				drawTutorialHint(18, 19);
				// The '7' key (mask 0x4000) chains action 4200 from 4100. The phase ends once the
				// fighter is back in action 0 at frame 8.
				if ((keyState & ~prevKeyState & 0x4000) != 0 && player1.action == 4100) {
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 4200;
					player1.action = 4200;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					inputLocked = true;
				}
				if (player1.actionFrame == 8 && player1.action == 0) {
					animPaused = true;
					scriptPaused = true;
					tutorialPhase++;
					tutorialTimer = 0;
					tutorialStep = 0;
				}
				tutorialTimer--;
			} else if (tutorialTimer == 0) {
				inputLocked = false;
			}
		} else if (tutorialPhase == 5) {// 跳跃与空中连击
			if (tutorialTimer > 0) {
				// Step 0 waits for '1' (mask 0x100) while no action is queued and forces the jump
				// action 42, then freezes at its frame 2.
				if (tutorialStep == 0) {
					drawSprite(tutorialSprites[1], 0, 0);
					drawTutorialHint(20, -1);
					if ((keyState & ~prevKeyState & 0x100) != 0 && player1.nextAction == 0) {
						inputLocked = true;
						animPaused = false;
						scriptPaused = false;
						player1.freezeFrames = 0;
						player1.nextAction = 42;
						player1.action = 42;
						player1.actionFrame = 0;
						player1.actionChangeCount++;
					}
					if (player1.actionFrame == 2 && player1.nextAction == 42) {
						inputLocked = false;
						animPaused = true;
						scriptPaused = true;
						tutorialStep++;
					}
				} else if (tutorialStep == 4) {
					drawSprite(tutorialSprites[8], 0, 0);
					drawTutorialHint(21, 22);
					if ((keyState & ~prevKeyState & 0x8002) != 0 && player1.actionFrame > 10 && player1.nextAction == 1252) {
						inputLocked = true;
						animPaused = false;
						scriptPaused = false;
						player1.freezeFrames = 0;
						player1.nextAction = 1255;
						player1.action = 1255;
						player1.actionFrame = 0;
						player1.actionChangeCount++;
					} else if (player1.actionFrame > 12) {
						inputLocked = false;
						animPaused = true;
						scriptPaused = true;
						tutorialPhase++;
						tutorialTimer = 0;
						tutorialStep = 0;
					} else if (player1.actionFrame > 10 && player1.action == 1252) {
						inputLocked = false;
						animPaused = true;
						scriptPaused = true;
					}
				} else {
					drawSprite(tutorialSprites[8], 0, 0);
					drawTutorialHint(21, 22);
					// Steps 1 to 3 map to actions 1250, 1251 and 1252 through 1250 + tutorialStep
					// - 1. Step 1 accepts the press at once, step 2 from frame 4, and step 3 after
					// frame 10.
					if ((keyState & ~prevKeyState & 0x8002) != 0 && ((player1.actionFrame > 10 && tutorialStep != 2)
							|| (player1.actionFrame >= 4 && tutorialStep == 2) || tutorialStep == 1)) {
						inputLocked = true;
						animPaused = false;
						scriptPaused = false;
						player1.freezeFrames = 0;
						player1.nextAction = 1250 + tutorialStep - 1;
						player1.action = 1250 + tutorialStep - 1;
						player1.actionFrame = 0;
						player1.actionChangeCount++;
						tutorialStep++;
					} else if ((player1.actionFrame >= 4 && player1.nextAction == 1250) || player1.actionFrame > 10) {
						inputLocked = false;
						animPaused = true;
						scriptPaused = true;
					}
				}
				tutorialTimer--;
			} else if (tutorialTimer == 0) {
				inputLocked = false;
			}
		} else if (tutorialPhase == 6) {// 隐藏超杀
			if (tutorialTimer > 0) {
				// Health is held at 40 during the phase. A press of '8' or key code 2 forces
				// action 4900 and moves straight on to the next phase.
				player1.health = 40;
				drawSprite(tutorialSprites[8], 0, 0);
				drawTutorialHint(23, 24);
				if ((keyState & ~prevKeyState & 0x8002) != 0) {
					inputLocked = true;
					animPaused = false;
					scriptPaused = false;
					player1.freezeFrames = 0;
					player1.nextAction = 4900;
					player1.action = 4900;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialPhase++;
					tutorialTimer = 0;
				}
				tutorialTimer--;
			} else if (tutorialTimer == 0) {
				inputLocked = false;
			}
		} else if (tutorialPhase == 7) {
			// This phase never decrements, so the timer runs freely. The texts change every 30
			// frames, and from 210 the '0' key (mask 0x20000) is awaited. The score bonus is
			// granted only the first time story mode is unlocked.
			if (tutorialTimer >= 210) {
				player1.posX = 170;
				player2.posX = 94;
				drawTutorialHint(35, -1);
				if ((keyState & ~prevKeyState & 0x20000) != 0) {
					if (!storyUnlocked) {
						totalScore += 15000;
					}
					storyUnlocked = true;
					saveRecord();
					inputLocked = false;
					tutorialPhase++;
					tutorialTimer = 0;
				}
			} else if (tutorialTimer >= 180) {
				drawTutorialHint(33, 34);
			} else if (tutorialTimer >= 150) {
				drawTutorialHint(32, -1);
			} else if (tutorialTimer >= 120) {
				drawTutorialHint(30, 31);
			} else if (tutorialTimer >= 90) {
				drawTutorialHint(29, -1);
			} else if (tutorialTimer >= 60) {
				drawTutorialHint(27, 28);
			} else if (tutorialTimer >= 30) {
				drawTutorialHint(25, 26);
			}
		} else if (tutorialPhase == 8) {// 自动演示整套连续技
			// Replays the whole combo without input. With the timer at 0 nothing runs. At 1 the
			// fighters are unfrozen and repositioned. From 2 on, each step forces the next action
			// once the previous one passes a frame threshold, and step 13 ends the phase when
			// player 1 is back in action 0.
			if (tutorialTimer > 1) {
				if (tutorialStep == 0) {
					player1.freezeFrames = 0;
					player1.nextAction = 41;
					player1.action = 41;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 1 && player1.actionFrame > 2) {
					player1.freezeFrames = 0;
					player1.nextAction = 1200;
					player1.action = 1200;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 2 && player1.nextAction == 0) {
					player1.freezeFrames = 0;
					player1.nextAction = 1000;
					player1.action = 1000;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 3 && player1.actionFrame > 5) {
					player1.freezeFrames = 0;
					player1.nextAction = 1010;
					player1.action = 1010;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 4 && player1.actionFrame > 5) {
					player1.freezeFrames = 0;
					player1.nextAction = 1020;
					player1.action = 1020;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 5 && player1.actionFrame > 5) {
					player1.freezeFrames = 0;
					player1.nextAction = 4100;
					player1.action = 4100;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 6 && player1.actionFrame > 16) {
					player1.freezeFrames = 0;
					player1.nextAction = 4200;
					player1.action = 4200;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 7 && player1.actionFrame > 4 && player1.action == 0) {
					player1.freezeFrames = 0;
					player1.nextAction = 42;
					player1.action = 42;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 8 && player1.actionFrame > 2) {
					player1.freezeFrames = 0;
					player1.nextAction = 1250;
					player1.action = 1250;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 9 && player1.actionFrame > 3) {
					player1.freezeFrames = 0;
					player1.nextAction = 1251;
					player1.action = 1251;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 10 && player1.actionFrame > 10) {
					player1.freezeFrames = 0;
					player1.nextAction = 1252;
					player1.action = 1252;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 11 && player1.actionFrame > 10) {
					player1.freezeFrames = 0;
					player1.nextAction = 1255;
					player1.action = 1255;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if (tutorialStep == 12 && player1.actionFrame > 11) {
					player1.freezeFrames = 0;
					player1.nextAction = 4900;
					player1.action = 4900;
					player1.actionFrame = 0;
					player1.actionChangeCount++;
					tutorialStep++;
				} else if ((tutorialStep == 13) && (player1.action == 0)) {
					tutorialTimer = 0;
					tutorialPhase++;
				}
			} else if (tutorialTimer == 1) {
				animPaused = false;
				scriptPaused = false;
				player1.posX = 170;
				player2.posX = 94;
			}
		} else if (tutorialPhase == 9) {// 结尾提示
			// Closing texts change every 30 frames. At 120 the tutorial leaves for character
			// select loading, so the 150 band is never reached.
			if (tutorialTimer >= 150) {
				state = 6;
				stateStep = 0;
				loadProgress = 0;
			} else if (tutorialTimer >= 120) {
				state = 6;
				stateStep = 0;
				loadProgress = 0;
			} else if (tutorialTimer >= 90) {
				drawTutorialHint(41, 42);
			} else if (tutorialTimer >= 60) {
				drawTutorialHint(39, 40);
			} else if (tutorialTimer >= 30) {
				drawTutorialHint(37, 38);
			}
		}
	}

	/**
	 * Restarts the speech bubble animation only when the first text index changes, so one hint
	 * keeps its animation across frames. An endIndex below 0 means a single line, drawn with the
	 * bubble 20 pixels higher.
	 */
	final void drawTutorialHint(int startIndex, int endIndex) {
		if (lastTextIndex != startIndex) {
			uiSprites[0].setAnimation(0);
			lastTextIndex = startIndex;
		}
		graphics.setColor(0);
		graphics.setFont(smallFont);
		if (endIndex >= 0) {
			drawSprite(uiSprites[0], 88, 75);
		} else {
			drawSprite(uiSprites[0], 88, 55);
		}
		graphics.setClip(0, 0, 176, 208);
		drawCenteredText(tutorialTexts[startIndex], 16777215, 0, 88, 61, 17);
		if (endIndex >= 0) {
			drawCenteredText(tutorialTexts[endIndex], 16777215, 0, 88, 64 + smallFont.getHeight(), 17);
		}
	}

	/**
	 * Resets both fighters for a new round and hands off to the fight loop. In mode 3 it also
	 * clears hit counts and every active effect slot.
	 */
	private final void startBattle() {
		if (gameMode == 3) {
			scriptPaused = false;
			shakeFrames = 0;
			player2.hitCount = 0;
			player1.hitCount = 0;
			for (int i = 0; i < player1.projectileActive.length; i++) {
				if (i < player1.sparkActive.length) {
					player1.sparkActive[i] = 0;
					player1.hitEffectActive[i] = 0;
				}
				if (i < player1.partActive.length) {
					player1.partActive[i] = 0;
				}
				player1.projectileActive[i] = 0;
			}
		}

		if (gameMode != 1) {
			player1.health = 100;
		}
		if ((gameMode == 0 && player1.stage == 5) || (gameMode == 1 && (player1.stage + 1) % 6 == 0)) {
			player2.health = 100;
		} else {
			player2.health = 100;
		}

		player2.flags[9] = 0;
		player2.flags[7] = 0;
		player1.flags[7] = 0;

		lastBlinkMillis = nowMillis;
		screenOffsetX = 0;
		screenOffsetY = 58;
		player1.opponent = player2;
		player2.opponent = player1;
		player1.facing = 1;
		player2.facing = -1;
		player2.controlType = 2;
		player2.phase = 1;
		player1.phase = 1;
		// All four round result flags are cleared on both fighters here. updateBattle reads them
		// once a fighter enters phase 3.
		player1.timeoutFlag = player1.tieFlag = player1.wonFlag = player1.lostFlag = 0;
		player2.timeoutFlag = player2.tieFlag = player2.wonFlag = player2.lostFlag = 0;
		player2.nextAction = player1.nextAction = 190;
		if (gameMode == 9) {
			player1.posX = -28;
			player2.posX = 84;
		} else {
			player1.posX = 32;
			player2.posX = 144;
		}

		player1.posY = player2.posY = Fighter.GROUND;
		p2HealthDisplay = p1HealthDisplay = healthBarUnfold = 70;
		// Time setting 1 gives 99 seconds and 0 gives 60. With setting 2 the value is set to 99
		// but the timer is neither counted nor drawn.
		timeLeft = (timeSetting > 0) ? 99 : 60;
		frameCounter = 0;
		slideOffset = 0;
		player2.actionFrame = player1.actionFrame = 0;

		inputLocked = true;
		battleRunning = false;
		waitingRoundEnd = false;
		hintCounter = 0;
		// Outside modes 1 and 3, the banner plays animation 0, 1 or 2 by round number; in those
		// two modes it starts at 3. updateBattle switches to animation 3 when the first banner
		// ends and starts the round when 3 ends.
		if ((gameMode != 1) && (gameMode != 3)) {
			if (player1.roundCount < 3) {
				battleHudSprites[1].setAnimation(0 + player1.roundCount);
			}
		} else {
			battleHudSprites[1].setAnimation(3);
		}
		state = 14;
	}

	/**
	 * Help and credits screen. pageIndex picks the page and the left softkey turns pages. Help
	 * wraps back to page 1, because page 0 is the touch layout reached from pause, while credits
	 * wrap to 0.
	 */
	private final void updateOptionMenu() {
		if (optionSprite == null) {
			optionSet.loadResource("/option");
			optionSet.loadImages("/optionP");
			optionSprite = new Sprite(-1, -1, 3, -1, optionSet, true);
		}

		// Opened from the pause screen, the page is drawn on plain black instead of the menu
		// background.
		if (previousState != 19) {
			drawScrollBackground();
			optionSprite.drawFrame(graphics, 88, 104, 2);
			graphics.setClip(0, 0, 176, 208);
		} else {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 208);
			graphics.fillRect(0, 0, 176, 208);
		}

		if (pageCount > 0) {
			// With pageCount at 7 the help pages cycle 1 to 6. Credits, with pageCount 2, cycle 0
			// and 1.
			if ((keyState & ~prevKeyState & 0x200000) != 0) {// 翻页
				pageIndex++;
				if (pageIndex >= pageCount) {
					pageIndex = 1;
					if (gameMode == 7) {
						pageIndex = 0;
					}
				}
			}
		} else {
			drawSoftKeys(1, false);
		}
		if ((keyState & ~prevKeyState & 0x400000) != 0) {
			stateStep = 0;
			loadProgress = 0;
			if (previousState == 19) {
				System.gc();
				state = 19;
			} else {
				state = 4;
			}
		}

		graphics.setFont(smallFont);
		graphics.setColor(16229385);

		// Help and screens opened from pause take the help branch, where page 0 is the touch
		// layout. Only credits take the first branch.
		if ((gameMode != 6) && (previousState != 19)) {
			if (gameMode == 7) {// 制作人员名单
				for (int i = 0; i < creditLines[pageIndex].length; i++) {
					drawCenteredText(creditLines[pageIndex][i], 12253693, 18270, 88, 18 + i * (smallFont.getHeight() + 2), 17);
				}
			}
		} else if (pageIndex == 0) {// 触摸区帮助
			// The horizontal lines at 58, 128, 198 and 268 match the row bands that pointerPressed
			// maps to keys.
			graphics.drawLine(0, 58, 176, 58);
			graphics.drawLine(0, 128, 176, 128);
			graphics.drawLine(0, 198, 176, 198);
			graphics.drawLine(0, 268, 176, 268);
			graphics.drawLine(58, 58, 58, 338);
			graphics.drawLine(118, 58, 118, 338);
			drawCenteredText("\u89e6\u6478\u533a\u5e2e\u52a9", 18270, 16777215, 88, 45, 17);
			drawCenteredText("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 18270, 16777215, 88, 200, 17);
			drawCenteredText("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 18270, 16777215, 88, 220, 17);
			drawCenteredText("1\u952e", 18270, 16777215, 29, 100, 17);
			drawCenteredText("3\u952e", 18270, 16777215, 147, 100, 17);
			drawCenteredText("2\u952e", 18270, 16777215, 88, 100, 17);
			drawCenteredText("4\u952e", 18270, 16777215, 29, 104, 17);
			drawCenteredText("6\u952e", 18270, 16777215, 147, 104, 17);
			drawCenteredText("5\u952e", 18270, 16777215, 88, 104, 17);
			drawCenteredText("7\u952e", 18270, 16777215, 37, 250, 17);
			drawCenteredText("9\u952e", 18270, 16777215, 139, 250, 17);
			drawCenteredText("8\u952e", 18270, 16777215, 88, 250, 17);
			drawCenteredText("0\u952e", 18270, 16777215, 88, 186, 17);
		} else {// 其他帮助页
			for (int i = 0; i < helpPages[pageIndex].length; i++) {
				drawCenteredText(helpPages[pageIndex][i], 12253693, 18270, 88, 18 + i * (smallFont.getHeight() + 2), 17);
			}
		}
		graphics.setColor(16229385);
		uiSprites[7].drawFrame(graphics, 0, 0, 43);
		drawSoftKeys(4, true);
		drawSoftKeys(1, false);
	}

	/**
	 * Draws one battle frame and, unless the pause screen is redrawing it, moves both fighters and
	 * advances their action frames. The pause screen calls this too, which shows a still picture.
	 */
	private final void drawBattle() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		if (flickerMode) {
			graphics.setClip(0, 0, 176, 208);
			if (frameCounter % 2 == 0) {
				graphics.setColor(248, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
			} else {
				graphics.setColor(248, 248, 248);
				graphics.fillRect(0, 0, 176, 208);
			}
		} else {
			// The background is drawn at y 58 with top-left anchoring (anchor 20), unless flicker
			// mode replaces it with alternating red and white frames.
			graphics.drawRegion(screenImages[0], 0, 0, screenImages[0].getWidth(), screenImages[0].getHeight(), 0, 0, 58, 20);
		}
		graphics.setClip(0, 0, 176, 208);
		if (flashFrames > 0 && flashLayer == 1) {
			graphics.setColor(bgRed, bgGreen, bgBlue);
			graphics.fillRect(0, 0, 176, 208);
			if (state != 19) {
				flashFrames--;
			}
		}
		// Action 4900 on either fighter covers the background with a dark fill before the fighters
		// are drawn.
		if (player1.action == 4900 || player2.action == 4900) {
			graphics.setColor(17, 0, 102);
			graphics.fillRect(0, 0, 176, 208);
		}

		// 人物脚下的影子
		graphics.setClip(player1.posX + screenOffsetX - 12, 173, 30, 20);
		// The shadow ellipses use the current colour and a clip 30 by 20 pixels around each
		// fighter's feet.
		graphics.fillRoundRect(player1.posX + screenOffsetX - 12, 173, 25, 5, 25, 5);
		graphics.setClip(player2.posX + screenOffsetX - 12, 173, 30, 20);
		graphics.fillRoundRect(player2.posX + screenOffsetX - 12, 173, 25, 5, 25, 5);

		player2.drawCount = 0;
		player1.drawCount = 0;

		// Fighters and their parts are drawn in drawLayers order. A higher drawLayer shows in
		// front.
		for (int layer = 0; layer < drawLayers.length; layer++) {
			// On each layer, the main sprite of each fighter whose drawLayer matches is drawn,
			// then that layer's parts and projectiles of both fighters. Player 1's sparkle effects
			// are drawn right after its sprite when stateChoice is 1.
			if (player1.drawLayer == drawLayers[layer]) {
				drawSprite(player1.mainSprite, player1.posX + screenOffsetX, player1.posY + 56, player1.facing < 0);
				if (stateChoice == 1) {
					drawEffects();
				}
			}
			if (player2.drawLayer == drawLayers[layer]) {
				drawSprite(player2.mainSprite, player2.posX + screenOffsetX, player2.posY + 56, player2.facing < 0);
			}
			if (state != 19) {
				drawCharacterLayer(player1, layer);
				drawCharacterLayer(player2, layer);
			}
		}

		drawCharacterEffects(player1);
		drawCharacterEffects(player2);

		if (gameMode == 9 && state != 19) {
			updateTutorial();
		}

		if (state != 19) {
			// When one fighter's frameData[1] is GRAB, CARRY or THROW, that fighter moves first. The
			// other only moves once holdTimer reaches 0. With neither in such a frame, player 1
			// moves first.
			if (player1.frameData[1] != Fighter.GRAB && player1.frameData[1] != Fighter.CARRY && player1.frameData[1] != Fighter.THROW
					|| player2.frameData[1] != Fighter.GRAB && player2.frameData[1] != Fighter.CARRY && player2.frameData[1] != Fighter.THROW) {
				// Player 2 moves first only when it is in a GRAB, CARRY or THROW frame and player
				// 1 is not; then player 1 moves only once player 2's holdTimer is 0 or less. When
				// both are in such frames neither moves.
				if (player2.frameData[1] != Fighter.GRAB && player2.frameData[1] != Fighter.CARRY && player2.frameData[1] != Fighter.THROW) {
					player1.updateMotion();
					player1.updateCollision();
					if (player1.frameData[1] != Fighter.GRAB && player1.frameData[1] != Fighter.CARRY && player1.frameData[1] != Fighter.THROW
							|| player1.holdTimer <= 0) {
						player2.updateMotion();
						player2.updateCollision();
					}
				} else {
					player2.updateMotion();
					player2.updateCollision();
					if (player2.holdTimer <= 0) {
						player1.updateMotion();
						player1.updateCollision();
					}
				}
			}
			// actionFrame does not advance while a new action was just set (actionChangeCount
			// above 0), while stunned, or while the script is paused. This is how the tutorial
			// freezes a pose.
			if (player1.actionChangeCount <= 0 && player1.stunFrames <= 0 && !scriptPaused) {
				player1.actionFrame++;
			}
			if (player2.actionChangeCount <= 0 && player2.stunFrames <= 0 && !scriptPaused) {
				player2.actionFrame++;
			}
		}

		if (flashFrames > 0 && flashLayer == 0) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(bgRed, bgGreen, bgBlue);
			graphics.fillRect(0, 0, 176, 208);
			if (state != 19) {
				flashFrames--;
			}
		}
	}

	/**
	 * One battle frame: timer, fighter logic, drawing, mode rules, HUD, round end and menu keys,
	 * in that order.
	 */
	private final void updateBattle() {
		if (blinkOn && battleRunning && timeSetting != 2 && gameMode != 9 && gameMode != 3 && player1.phase != 3) {// 每秒倒计时
			timeLeft--;
			if (timeLeft <= 0) {
				timeLeft = 0;
			}
		}

		if (player1.phase == 3 || player2.phase == 3) {
			player1.flags[21] = 0;
			player2.flags[21] = 0;
			player1.flags[9] = 0;
			player2.flags[9] = 0;
		}

		if (!scriptPaused) {
			player1.update();
			player2.update();
			player1.resolvePush();
			// A grabbed fighter is placed at the grabber's position plus its grab offset, mirrored
			// by the grabber's facing. With the grabber at x 100 facing -1 and grabOffsetX 20, it
			// lands at x 80.
			if (player1.grabbed > 0) {
				player1.posX = player1.opponent.posX + player1.grabOffsetX * player1.opponent.facing;
				player1.posY = player1.opponent.posY + player1.grabOffsetY;
			}
			if (player2.grabbed > 0) {
				player2.posX = player2.opponent.posX + player2.grabOffsetX * player2.opponent.facing;
				player2.posY = player2.opponent.posY + player2.grabOffsetY;
			}
		}

		frameCounter++;

		// freezeFrames counts down on both fighters together while either is positive. The screen
		// flicker and, outside the tutorial, scriptPaused end when both are at 0 or less.
		if (player1.freezeFrames <= 0 && player2.freezeFrames <= 0) {
			if (gameMode != 9) {
				scriptPaused = false;
			}
			flickerMode = false;
		} else {
			player1.freezeFrames--;
			player2.freezeFrames--;
		}

		drawBattle();

		if (stopMusicPending) {
			stopAllMusic();
			stopMusicPending = false;
		}

		// 屏幕震动
		if (shakeFrames > 0) {
			// frameCounter was already incremented, so even frames subtract and odd frames add.
			// With shakeAmount 3 the offset goes 55, 58, 55, 58.
			if (frameCounter % 2 == 0) {
				screenOffsetY -= shakeAmount;
			} else {
				screenOffsetY += shakeAmount;
			}
			shakeFrames--;
		} else {
			screenOffsetY = 58;
		}

		// In mode 9 the opponent cannot lose health and the tutorial clock runs. With stateChoice
		// 1 player 1 gains 10 energy per frame below its maximum. In mode 3 health and energy that
		// stay unchanged for 20 or 35 frames are refilled, and the opponent never drops below 2.
		if (gameMode == 9) {
			player2.health = player2.maxHealth;// 教学模式中对手不会死亡
			p2HealthDisplay = 70;
			tutorialTimer++;
		} else if (gameMode != 3 && stateChoice == 1) {
			if (player1.energy < player1.maxEnergy) {
				player1.energy += 10;
			}
		} else if (gameMode == 3) {
			eventCounter++;
			if ((eventCounter % 20) == 0 && player2.actionType != 20) {
				if (player2.health == prevHealthValue) {
					player2.health = player2.maxHealth;
				}
				prevHealthValue = player2.health;
			}
			if ((eventCounter % 35) == 0) {
				if (player1.energy == prevEnergyValue) {
					player1.energy = player1.maxEnergy;
				}
				prevEnergyValue = player1.energy;
			}
			if (player2.health <= 0) {
				player2.health = 2;
			}
		}

		drawBattleHud();

		if (gameMode != 9) {
			if (player1.phase == 3) {
				player2.flags[9] = 0;
				inputLocked = true;
				// A timeout with the round banner still on animation 3, and nobody at two round
				// wins, switches to banner 4 at once.
				if (player1.timeoutFlag == 1 && battleHudSprites[1].currentAnimation == 3 && player1.roundsWon != 2 && player2.roundsWon != 2) {
					battleHudSprites[1].setAnimation(4);
				} else if (battleHudSprites[1].finished) {
					// After the current banner finishes, the next one is picked from the result
					// flags: 7 on a tie, 8 when player 1 lost the match, 6 when player 1 won two
					// rounds, otherwise 5 for a plain round result.
					if (player1.tieFlag == 1 && battleHudSprites[1].currentAnimation != 7) {
						battleHudSprites[1].setAnimation(7);
					} else if (player1.lostFlag == 1 && battleHudSprites[1].currentAnimation != 8 && player1.roundCount >= 2
							&& player2.roundsWon > player1.roundsWon) {
						battleHudSprites[1].setAnimation(8);
					} else if (player1.wonFlag == 1 && battleHudSprites[1].currentAnimation != 6 && player1.roundCount >= 2
							&& player1.roundsWon == 2) {
						battleHudSprites[1].setAnimation(6);
					} else if ((player1.wonFlag == 1 || player1.lostFlag == 1 || player1.tieFlag == 1)
							&& battleHudSprites[1].currentAnimation != 5 && player1.roundCount <= 2 && player1.roundsWon != 2
							&& battleHudSprites[1].currentAnimation != 7 && battleHudSprites[1].currentAnimation != 6
							&& battleHudSprites[1].currentAnimation != 8) {
						battleHudSprites[1].setAnimation(5);
					}
				}

				drawSprite(battleHudSprites[1], 88, 104);
				// When a result banner has finished, the winner's portrait frame (56 plus
				// character index) is drawn at x 88 for player 1 or at x 176 for player 2.
				if (battleHudSprites[1].finished && (battleHudSprites[1].currentAnimation == 5
						|| battleHudSprites[1].currentAnimation == 6 || battleHudSprites[1].currentAnimation == 8)) {
					if (player1.wonFlag == 1) {
						battleHudSprites[1].drawFrame(graphics, 88, 104, 56 + selectedChars[0]);
						battleHudSprites[1].drawFrame(graphics, 88, 104, 138);
					} else if (player2.wonFlag == 1) {
						battleHudSprites[1].drawFrame(graphics, 176, 104, 56 + selectedChars[1]);
						battleHudSprites[1].drawFrame(graphics, 176, 104, 138);
					}
				}
			} else if (waitingRoundEnd && player1.action == 0 && slideOffset >= 104) {
				// The round starts when banner 3 ends. Flag 9 is set to difficulty * 25 plus 50
				// for stronger opponents or plus 25 for others; at difficulty 1 that is 75 or 50.
				// In mode 10 player 1 gets the same value.
				if (battleHudSprites[1].finished && battleHudSprites[1].currentAnimation == 3) {
					battleRunning = true;
					inputLocked = false;
					waitingRoundEnd = false;
					if (gameMode != 3) {
						if (gameMode == 10) {
							player1.flags[9] = difficulty * 25 + 50;
							player2.flags[9] = difficulty * 25 + 50;
						} else if (gameMode == 0 && player1.stage == 5) {
							player2.flags[9] = difficulty * 25 + 50;
						} else {
							player2.flags[9] = difficulty * 25 + 25;
						}
					}
					if (vibrateOn) {
						player1.flags[7] = 1;
					}
					player2.phase = 2;
					player1.phase = 2;
					player2.nextAction = 0;
					player1.nextAction = 0;
				} else if (battleHudSprites[1].finished) {
					battleHudSprites[1].setAnimation(3);
				}
				drawSprite(battleHudSprites[1], 88, 104);
			}
		}

		graphics.setClip(0, 0, 176, 208);
		// Opening curtain: during the first 25 frames the two black bars shrink by 8 per frame.
		// From 0 it takes 13 frames to reach 104, and one more makes it 112. Pausing needs
		// slideOffset above 104, so the pause key works only after the curtain is fully open.
		if (slideOffset <= 104 && frameCounter < 25) {// 开场的拉幕动画
			slideOffset += 8;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 104 - slideOffset);
			graphics.fillRect(0, 104 + slideOffset, 176, 104 - slideOffset);
			if (slideOffset >= 104) {
				screenCleared = true;
			}
		} else if (((battleHudSprites[1].finished && battleHudSprites[1].currentAnimation != 4) || gameMode == 9) && player1.phase == 3) {
			hintCounter++;
			// The closing curtain starts once a fighter in action 180 passes frame 40, on a tie,
			// in mode 10 when either fighter passes frame 40, or after 140 frames.
			if (player1.action == 180 && player1.actionFrame > 40 || player2.action == 180 && player2.actionFrame > 40
					|| player2.tieFlag == 1 || gameMode == 10 && (player1.actionFrame > 40 || player2.actionFrame > 40)
					|| hintCounter > 140) {
				inputLocked = true;
				if (slideOffset > 0) {// 结束的合幕动画
					slideOffset -= 8;
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 104 - slideOffset);
					graphics.fillRect(0, 104 + slideOffset, 176, 104 - slideOffset);
				} else {
					graphics.fillRect(0, 0, 176, 208);
					if (tutorialRun == 0 && gameMode == 9) {// 完成教学
						storyUnlocked = true;
						saveRecord();
						gameMode = 0;
						state = 6;
						loadProgress = 0;
						stateStep = 0;
						tutorialRun = -1;
					} else if (gameMode == 9) {
						stateStep = 0;
						state = 3;
					} else if ((gameMode != 0 && gameMode != 2 && gameMode != 10
							|| (player1.roundCount < 2 || player2.roundsWon != 2)
									&& (player1.roundCount < 3 || player2.roundsWon <= player1.roundsWon))
							&& (gameMode != 1 || player2.roundsWon <= player1.roundsWon)) {
						// The same test for player 1 decides between another round and a match
						// win. After three rounds a tie counts as a player 1 win. In mode 1 each
						// round settles the match, because continuing would require player 2 to
						// lead.
						if ((gameMode != 0 && gameMode != 2 && gameMode != 10
								|| (player1.roundCount < 2 || player1.roundsWon != 2)
										&& (player1.roundCount < 3 || player1.roundsWon < player2.roundsWon))
								&& (gameMode != 1 || player1.roundsWon < player2.roundsWon)) {
							state = 16;// 下一回合
						} else {// 玩家获胜
							player1.stage++;
							stageIndex++;
							slideOffset = 0;
							animOffset = 0;
							// Modes 2 and 10 return to the menu after a win. Story mode finishes
							// after the sixth win, when stage passes 5. Other wins free the
							// opponent and load the next one through state 10, keeping player 1.
							if (player1.stage > 0 && gameMode == 2 || gameMode == 10) {
								stateStep = 0;
								loadProgress = 0;
								state = 3;
							} else if (player1.stage > 5 && gameMode == 0) {
								releaseBattleResources();
								screenOffsetY = 0;
								screenOffsetX = 0;
								if (unlockLevel != 0) {
									unlockLevel--;
									saveRecord();
								}
								loadTileset(1, 0, 0);
								state = 21;
							} else {
								player2Sheet.release();
								tutorialSet.release();
								helpSet.release();
								selectSet.release();
								player2 = null;
								System.gc();
								player1.roundCount = 0;
								player1.roundsWon = 0;
								if (gameMode != 1) {
									player1.energy = 0;
								}
								stateStep = 0;
								loadProgress = 0;
								randomRange(0, 16);
								state = 10;
							}
						}
					} else if (gameMode != 2 && gameMode != 10) {// 玩家失败
						releaseBattleResources();
						menuIndex = 0;
						state = 20;
					} else {
						stateStep = 0;
						loadProgress = 0;
						state = 3;
					}
				}
			}
		}

		if ((keyState & ~prevKeyState & 0x200000) != 0) {
			// The left softkey pauses only after the curtain is fully open and while player 1 is
			// in phase 2. Audio stops and the pause menu animations restart.
			if (slideOffset > 104 && player1.phase == 2) {// 暂停
				animPaused = false;
				scriptPaused = false;
				stopAllMusic();
				optionSelection = 0;
				menuSelection = 0;
				uiSprites[3].setAnimation(3);
				uiSprites[4].setAnimation(4);
				System.gc();
				state = 19;
			}
		} else if ((keyState & ~prevKeyState & 0x400000) != 0 && gameMode == 9 && storyUnlocked && tutorialRun == 0) {
			// 已完成过教学时可直接跳过
			tutorialTimer = 0;
			// With the tutorial done once before, the right softkey leaves it for story character
			// select.
			tutorialStep = 0;
			scriptPaused = false;
			animPaused = false;
			gameMode = 0;
			state = 6;
			loadProgress = 0;
			stateStep = 0;
		}
	}

	/**
	 * Up (mask 0x804: '4' or key code 3) and down (mask 0x2008: '6' or key code 4) move stateStep
	 * with wraparound between 0 and maxOption. Going up from 0 lands on 8, and going down from 8
	 * lands on 0.
	 */
	private final void updateMainMenu() {
		drawMainMenu();

		if ((keyState & ~prevKeyState & 0x804) != 0) {
			if (stateStep > 0) {
				stateStep--;
			} else {
				stateStep--;
				if (stateStep < 0) {
					stateStep = maxOption;
				}
			}
		} else if ((keyState & ~prevKeyState & 0x2008) != 0) {
			if (stateStep < maxOption) {
				stateStep++;
			} else {
				stateStep++;
				if (stateStep > maxOption) {
					stateStep = 0;
				}
			}
		} else if ((keyState & ~prevKeyState & 0x201010) != 0) {
			if (stateStep == 0) {// 教学模式
				stateStep = 0;
				tutorialTimer = 0;
				tutorialPhase = 0;
				tutorialRun = 0;
				gameMode = 9;
				state = 12;
			} else if (stateStep == 1) {
				gameMode = 1;
				state = 6;
				loadProgress = 0;
				stateStep = 0;
			} else if (stateStep == 2) {
				gameMode = 2;
				state = 6;
				loadProgress = 0;
				stateStep = 0;
			} else if (stateStep == 3) {
				gameMode = 3;
				state = 6;
				loadProgress = 0;
				stateStep = 0;
			} else if (stateStep == 10) {
				gameMode = 10;
				state = 6;
				loadProgress = 0;
				stateStep = 0;
			} else if (stateStep == 4) {// 访问游戏频道
				gameMode = 4;
				state = 26;
				stateStep = 0;
			} else if (stateStep == 5) {// 设置
				optionSelection = 0;
				state = 17;
			} else if (stateStep == 6) {// 帮助
				pageIndex = 1;
				pageCount = helpPages.length;
				gameMode = 6;
				state = 15;
			} else if (stateStep == 7) {// 关于
				pageIndex = 0;
				pageCount = creditLines.length;
				gameMode = 7;
				state = 15;
			} else if (stateStep == 8) {// 退出游戏
				menuIndex = 1;
				previousState = state;
				state = 23;
			}
		}
	}

	/**
	 * Right softkey returns to the main menu. Left softkey asks the platform to open an external
	 * page and then ends the MIDlet.
	 */
	private final void updateVisitChannel() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setFont(smallFont);
		graphics.setColor(16777215);

		String[] dialogText = new String[] { "\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053",
				"\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f" };
		for (int i = 0; i < dialogText.length; i++) {
			graphics.drawString(dialogText[i], 88, 52 + i * 20, 17);
		}

		graphics.drawString("\u786e\u5b9a", 2, 206, 36);
		graphics.drawString("\u8fd4\u56de", 172, 206, 40);
		if ((keyState & ~prevKeyState & 0x400000) != 0) {
			state = 5;
		} else if ((keyState & ~prevKeyState & 0x200000) != 0) {
			try {
				CMIDlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
				CMIDlet.instance.notifyDestroyed();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Quit screen. Right softkey destroys and ends the MIDlet; left softkey opens the external
	 * page first.
	 */
	private final void updateQuitScreen() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);

		Image image = null;
		try {
			image = Image.createImage("/exit");
		} catch (Exception err) {
			err.printStackTrace();
		}
		graphics.drawImage(image, 0, 0, 0);
		graphics.setFont(smallFont);
		graphics.setColor(16777215);

		String[] dialogText = new String[] { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example" };
		for (int i = 0; i < dialogText.length; i++) {
			graphics.drawString(dialogText[i], 88, 52 + i * 20, 17);
		}

		graphics.drawString("\u786e\u5b9a", 2, 206, 36);
		graphics.drawString("\u9000\u51fa", 172, 206, 40);
		if ((keyState & ~prevKeyState & 0x400000) != 0) {
			CMIDlet.instance.destroyApp(true);
			CMIDlet.instance.notifyDestroyed();
		} else if ((keyState & ~prevKeyState & 0x200000) != 0) {
			try {
				CMIDlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
				CMIDlet.instance.notifyDestroyed();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Each setting is drawn as a frame of the option sprite chosen by its value, for example
	 * difficulty d uses frame 3 + d. Rows that cannot be changed from this entry point are covered
	 * by drawMosaic.
	 */
	private final void updateSettings() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setFont(smallFont);
		if (previousState == 19) {
			graphics.setColor(8947848);
		} else {
			graphics.setColor(16229385);
		}
		uiSprites[7].drawFrame(graphics, 88, 104, 29);

		optionSprite.drawFrame(graphics, 88, 104, 1);
		optionSprite.drawFrame(graphics, 88, 104, musicOn ? 6 : 7);// 音乐状态
		optionSprite.drawFrame(graphics, 88, 104, sfxOn ? 8 : 9);// 音效状态
		optionSprite.drawFrame(graphics, 88, 104, vibrateOn ? 13 : 14);// 震动状态
		optionSprite.drawFrame(graphics, 88, 104, 3 + difficulty);// 难度
		optionSprite.drawFrame(graphics, 88, 104, 10 + timeSetting);// 时间

		if (previousState == 19) {// 战斗中只能修改部分选项，其余置灰
			drawMosaic(graphics, 24, 65, 125, 21, 0);
			drawMosaic(graphics, 24, 94, 125, 21, 0);
			drawMosaic(graphics, 24, 36, 125, 21, 0);
			drawMosaic(graphics, 24, 123, 125, 21, 0);
			switch (optionSelection) {
			case -2:
				drawSprite(uiSprites[9], 88, 162);
				break;
			case -1:
				drawSprite(uiSprites[9], 88, 133);
				break;
			case 0:
				drawSprite(uiSprites[9], 88, 220);
				break;
			default:
				break;
			}
		} else {
			drawMosaic(graphics, 24, 65, 125, 21, 0);
			drawMosaic(graphics, 24, 94, 125, 21, 0);
			switch (optionSelection) {
			case -2:
				drawSprite(uiSprites[9], 88, 162);
				break;
			case -1:
				drawSprite(uiSprites[9], 88, 133);
				break;
			case 0:
				drawSprite(uiSprites[9], 88, 104);
				break;
			case 1:
				drawSprite(uiSprites[9], 88, 191);
				break;
			case 2:
				drawSprite(uiSprites[9], 88, 220);
				break;
			default:
				break;
			}
		}

		drawSoftKeys(0, true);
		drawSoftKeys(1, false);

		// The up and down masks move the cursor. From pause both clamp to 0, and from the main
		// menu it ranges 0 to 2.
		if ((keyState & ~prevKeyState & 0x8002) != 0) {
			if (previousState == 19) {
				optionSelection = (optionSelection + 1 > 0) ? 0 : optionSelection + 1;
			} else {
				optionSelection = (optionSelection + 1 > 2) ? 2 : optionSelection + 1;
			}
		} else if ((keyState & ~prevKeyState & 0x201) != 0) {
			optionSelection = (optionSelection - 1 < 0) ? 0 : optionSelection - 1;
		} else if ((keyState & ~prevKeyState & 0x200000) != 0) {
			optionSelection = 0;
			saveRecord();
			loadRecord();
			stateStep = 0;
			if (previousState == 19) {
				System.gc();
				state = 19;
			} else {
				if (musicOn) {
					playMidi(1, 99, 60);
				} else {
					stopMusic(true, false);
				}
				state = 4;
			}
		} else if ((keyState & ~prevKeyState & 0x400000) != 0) {
			saveRecord();
			loadRecord();
			optionSelection = 0;
			stateStep = 0;
			if (previousState == 19) {
				System.gc();
				state = 19;
			} else {
				state = 4;
			}
		}

		if (previousState == 19) {
			// Mask 0x381c combines '4', '5' and '6' with key codes 3, 4 and 5, so left, right and
			// select all change the highlighted setting.
			if ((keyState & ~prevKeyState & 0x381c) != 0) {
				switch (optionSelection) {
				case -2:
					sfxOn = !sfxOn;
					break;
				case -1:
					musicOn = !musicOn;
					break;
				case 0:
					vibrateOn = !vibrateOn;
					break;
				default:
					break;
				}
			}
		} else if ((keyState & ~prevKeyState & 0x381c) != 0) {
			switch (optionSelection) {
			case -2:
				sfxOn = !sfxOn;
				break;
			case -1:
				musicOn = !musicOn;
				break;
			case 0:// 难度选择
				// Left ('4' or key code 3) lowers the value and the other keys raise it.
				// Difficulty and time both wrap within 0 to 2.
				if ((keyState & ~prevKeyState & 0x804) != 0) {
					difficulty = (difficulty - 1 < 0) ? 2 : difficulty - 1;
				} else if ((keyState & ~prevKeyState & 0x3018) != 0) {
					difficulty = (difficulty + 1 > 2) ? 0 : difficulty + 1;
				}
				break;
			case 1:// 时间选择
				if ((keyState & ~prevKeyState & 0x804) != 0) {
					timeSetting = (timeSetting - 1 < 0) ? 2 : timeSetting - 1;
				} else if ((keyState & ~prevKeyState & 0x3018) != 0) {
					timeSetting = (timeSetting + 1 > 2) ? 0 : timeSetting + 1;
				}
				break;
			case 2:
				vibrateOn = !vibrateOn;
				break;
			default:
				break;
			}
		}

		// These run only when this frame changed state. The vibration choice is copied into player
		// 1's flag 7, or the menu music is started or stopped.
		if (state == 19) {// 回到暂停界面时立即应用震动设置
			if (vibrateOn) {
				player1.flags[7] = 1;
			} else {
				player1.flags[7] = 0;
			}
		} else if (state == 4) {
			if (musicOn) {
				playMidi(1, 99, 60);
			} else {
				stopMusic(true, false);
			}
		}
	}

	/**
	 * Pause menu over the frozen battle. Mode 3 has six entries (restart and reselect added);
	 * other modes have four.
	 */
	private final void updatePauseMenu() {
		drawBattle();
		drawBattleHud();

		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);

		animOffset++;
		// Every 200 pause frames a garbage collection is requested, and the counter starts over.
		if (animOffset > 200) {
			animOffset = 0;
			System.gc();
		}
		if (gameMode == 3) {
			drawSprite(uiSprites[4], 88, 104);
			if (uiSprites[4].finished) {
				uiSprites[7].drawFrame(graphics, 88, 104, 2);
				uiSprites[7].drawFrame(graphics, 88, 104, 21 + menuSelection);
				drawCenteredText("\u7ee7\u7eed\u6e38\u620f", 16777215, 2829099, 88, 38, 17);
				drawCenteredText("\u6e38\u620f\u8bbe\u7f6e", 16777215, 2829099, 88, 61, 17);
				drawCenteredText("\u91cd\u65b0\u5f00\u59cb", 16777215, 2829099, 88, 84, 17);
				drawCenteredText("\u91cd\u65b0\u9009\u4eba", 16777215, 2829099, 88, 107, 17);
				drawCenteredText("\u6e38\u620f\u5e2e\u52a9", 16777215, 2829099, 88, 130, 17);
				drawCenteredText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 88, 153, 17);
				drawSprite(uiSprites[8], 88, 104 + menuSelection * 23);
			}
		} else {
			drawSprite(uiSprites[3], 88, 119);
			if (uiSprites[3].finished) {
				uiSprites[7].drawFrame(graphics, 88, 125, 1);
				uiSprites[7].drawFrame(graphics, 88, 125, 17 + menuSelection);
				drawCenteredText("\u7ee7\u7eed\u6e38\u620f", 16777215, 2829099, 88, 58, 17);
				drawCenteredText("\u6e38\u620f\u8bbe\u7f6e", 16777215, 2829099, 88, 81, 17);
				drawCenteredText("\u6e38\u620f\u5e2e\u52a9", 16777215, 2829099, 88, 104, 17);
				drawCenteredText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 88, 127, 17);
				drawSprite(uiSprites[8], 88, 104 + (menuSelection * 23) + 15 + 6);
			}
		}

		if (!confirmShown) {
			drawSoftKeys(0, true);
			drawSoftKeys(1, false);
		}

		// The return-to-menu confirmation uses drawDialog. The yes answer goes to menu loading
		// with previousState 14.
		if (confirmShown) {
			graphics.setClip(0, 0, 176, 208);
			drawDialog();
			if (slideX >= slideLimit) {
				slideToRight = false;
				confirmShown = false;
				slideX = 0;
				if (menuIndex == 0) {
					stateStep = 0;
					previousState = 14;
					state = 3;
				}
				menuIndex = 1;
			}
		} else {
			// The right softkey resumes the battle, restarting the final-opponent track or the
			// stage track when music is on.
			if ((keyState & ~prevKeyState & 0x400000) != 0) {
				menuSelection = 0;
				if (musicOn) {
					if ((gameMode == 0 && player1.stage == 5) || (gameMode == 1 && (player1.stage + 1) % 6 == 0)) {
						playMidi(2, 99, 60);
					} else {
						playMidi(battleMusic, 99, 60);
					}
				} else {
					stopAllMusic();
				}
				previousState = 14;
				state = 14;
			} else if ((keyState & ~prevKeyState & 0x201010) != 0) {
				previousState = 19;
				// previousState 19 tells settings and help to return here. Resuming sets it back
				// to 14.
				switch (menuSelection) {
				case 0:// 继续游戏
					menuSelection = 0;
					loadRecord();
					if (musicOn) {
						if ((gameMode == 0 && player1.stage == 5) || (gameMode == 1 && (player1.stage + 1) % 6 == 0)) {
							playMidi(2, 99, 60);
						} else {
							playMidi(battleMusic, 99, 60);
						}
					} else {
						stopAllMusic();
					}
					previousState = 14;
					state = 14;
					break;
				case 1:// 游戏设置
					state = 17;
					optionSelection = 0;
					break;
				case 2:
					if (gameMode == 3) {// 重新开始
						playMidi(battleMusic, 99, 60);
						previousState = 14;
						state = 16;
					} else {// 游戏帮助
						pageIndex = 0;
						pageCount = helpPages.length;
						state = 15;
					}
					break;
				case 3:
					if (gameMode == 3) {// 重新选人
						previousState = 14;
						state = 6;
						loadProgress = 0;
						stateStep = 0;
					} else {// 返回菜单
						confirmShown = true;
					}
					break;
				case 4:
					pageIndex = 0;
					pageCount = helpPages.length;
					state = 15;
					break;
				case 5:
					confirmShown = true;
					break;
				default:
					break;
				}
			} else if ((keyState & ~prevKeyState & 0x201) != 0) {
				if (gameMode == 3) {
					menuSelection = (menuSelection - 1 < 0) ? 5 : menuSelection - 1;
				} else {
					menuSelection = (menuSelection - 1 < 0) ? 3 : menuSelection - 1;
				}
			} else if ((keyState & ~prevKeyState & 0x8002) != 0) {
				if (gameMode == 3) {
					menuSelection = (menuSelection + 1 > 5) ? 0 : menuSelection + 1;
				} else {
					menuSelection = (menuSelection + 1 > 3) ? 0 : menuSelection + 1;
				}
			}
		}
	}

	/**
	 * Main menu frame. stateStep picks the highlighted entry frame of sprite 3. scrollPosX moves
	 * one sprite left one pixel per frame and wraps after 208.
	 */
	private final void drawMainMenu() {
		graphics.drawImage(screenImages[0], 0, 0, 0);
		drawSprite(mainMenuSprites[1], 88 - scrollPosX, 94);
		mainMenuSprites[0].drawFrame(graphics, 88, 104, 19);
		drawSprite(mainMenuSprites[0], 88, 104);
		drawSprite(mainMenuSprites[2], 88, 104);
		drawSprite(uiSprites[5], 88, 104);
		scrollPosX++;
		scrollCounter++;
		if (scrollCounter > 258) {
			scrollCounter = 0;
			randomRange(0, 104);
		} else if (scrollPosX > 208) {
			scrollPosX = 0;
		}

		mainMenuSprites[3].drawFrame(graphics, 88, 104, stateStep);

		drawSoftKeys(0, true);

		graphics.setColor(16777215);
		graphics.setClip(0, 0, 176, 208);
		// White fade-in: each 40-pixel cell of a 20 by 20 grid is covered by a centred square of
		// side 40 - 2 * fadeStep. From fadeStep 0 the squares shrink 10 pixels per frame, are gone
		// by 20, and the effect stops at 40.
		if (fadeStep != 40) {// 白色方格渐隐
			fadeStep += 5;
			for (int i = 0; i < 20; i++) {
				for (int j = 0; j < 20; j++) {
					graphics.fillRect(40 * j + fadeStep, 40 * i + fadeStep, 40 - fadeStep * 2, 40 - fadeStep * 2);
				}
			}
		}
	}

	/**
	 * Prepares the versus intro: frees the colour preview and random portrait, fixes the opponent,
	 * makes sure both fighters' portraits exist and then starts the intro with a one-shot track.
	 */
	private final void loadCharacterSelect() {
		if (null != colorPreviewSheet) {
			colorPreviewSheet.release();
			colorPreviewSheet = null;
		}
		colorPreviewSprite = null;
		if (null != randomSet) {
			randomSet.release();
			randomSet = null;
		}
		if (null != randomSprite) {
			randomSprite.release();
			randomSprite = null;
		}

		// In mode 1 a new random opponent different from the previous one is drawn, but only when
		// animOffset is 0.
		if (gameMode == 0) {// 故事模式按顺序取对手
			selectedChars[1] = charOrder[stageIndex];
		} else if (gameMode == 1 && animOffset == 0) {
			int lastRole = selectedChars[1];
			selectedChars[1] = randomRange(0, 6);
			while (selectedChars[1] == lastRole) {
				selectedChars[1] = randomRange(0, 6);
			}
		}

		if (emeiSprite == null || wudangSelectSet == null || gaibangSet == null || mingjiaoSet == null
				|| shaolinSelectSet == null || wuduSet == null) {
			switch (selectedChars[0]) {
			case 0:
				shaolinSelectSet = new SpriteSheet();
				shaolinSelectSet.loadResource("/selectplayer_shaolin");
				shaolinSelectSet.loadImages("/selectplayer_shaolinP");
				shaolinSprite = new Sprite(-1, -1, 26, -1, shaolinSelectSet, true);
				break;
			case 1:
				wudangSelectSet = new SpriteSheet();
				wudangSelectSet.loadResource("/selectplayer_wudang");
				wudangSelectSet.loadImages("/selectplayer_wudangP");
				wudangSprite = new Sprite(-1, -1, 27, -1, wudangSelectSet, true);
				break;
			case 2:
				emeiSet = new SpriteSheet();
				emeiSet.loadResource("/selectplayer_emei");
				emeiSet.loadImages("/selectplayer_emeiP");
				emeiSprite = new Sprite(-1, -1, 23, -1, emeiSet, true);
				break;
			case 3:
				mingjiaoSet = new SpriteSheet();
				mingjiaoSet.loadResource("/selectplayer_mingjiao");
				mingjiaoSet.loadImages("/selectplayer_mingjiaoP");
				mingjiaoSprite = new Sprite(-1, -1, 25, -1, mingjiaoSet, true);
				break;
			case 4:
				gaibangSet = new SpriteSheet();
				gaibangSet.loadResource("/selectplayer_gaibang");
				gaibangSet.loadImages("/selectplayer_gaibangP");
				gaibangSprite = new Sprite(-1, -1, 24, -1, gaibangSet, true);
				break;
			case 5:
				wuduSet = new SpriteSheet();
				wuduSet.loadResource("/selectplayer_wudu");
				wuduSet.loadImages("/selectplayer_wuduP");
				wuduSprite = new Sprite(-1, -1, 28, -1, wuduSet, true);
				break;
			default:
				break;
			}
			switch (selectedChars[1]) {
			case 0:
				shaolinSelectSet = new SpriteSheet();
				shaolinSelectSet.loadResource("/selectplayer_shaolin");
				shaolinSelectSet.loadImages("/selectplayer_shaolinP");
				shaolinSprite = new Sprite(-1, -1, 26, -1, shaolinSelectSet, true);
				break;
			case 1:
				wudangSelectSet = new SpriteSheet();
				wudangSelectSet.loadResource("/selectplayer_wudang");
				wudangSelectSet.loadImages("/selectplayer_wudangP");
				wudangSprite = new Sprite(-1, -1, 27, -1, wudangSelectSet, true);
				break;
			case 2:
				emeiSet = new SpriteSheet();
				emeiSet.loadResource("/selectplayer_emei");
				emeiSet.loadImages("/selectplayer_emeiP");
				emeiSprite = new Sprite(-1, -1, 23, -1, emeiSet, true);
				break;
			case 3:
				mingjiaoSet = new SpriteSheet();
				mingjiaoSet.loadResource("/selectplayer_mingjiao");
				mingjiaoSet.loadImages("/selectplayer_mingjiaoP");
				mingjiaoSprite = new Sprite(-1, -1, 25, -1, mingjiaoSet, true);
				break;
			case 4:
				gaibangSet = new SpriteSheet();
				gaibangSet.loadResource("/selectplayer_gaibang");
				gaibangSet.loadImages("/selectplayer_gaibangP");
				gaibangSprite = new Sprite(-1, -1, 24, -1, gaibangSet, true);
				break;
			case 5:
				wuduSet = new SpriteSheet();
				wuduSet.loadResource("/selectplayer_wudu");
				wuduSet.loadImages("/selectplayer_wuduP");
				wuduSprite = new Sprite(-1, -1, 28, -1, wuduSet, true);
				break;
			default:
				break;
			}
		}
		if (selectSprites[0] == null) {
			deciderSet.loadResource("/Deciding");
			deciderSet.loadImages("/DecidingP");
			selectSprites[0] = new Sprite(-1, -1, 4, 0, deciderSet, true);
			selectSprites[2] = new Sprite(-1, -1, 4, 2, deciderSet, true);
			selectSprites[3] = new Sprite(-1, -1, 4, 3, deciderSet, true);
			selectSprites[2] = new Sprite(-1, -1, 4, -1, deciderSet, true);
		}
		loadTileset(2, 0, 0);

		fadeCounter = 0;
		slideOffset = 0;
		animOffset = 0;
		fadeStep = 40;
		state = 11;
		playMidi(6, 1, 60);
	}

	/**
	 * Versus intro. Two badges slide in diagonally by 10 and 12 pixels per frame for 8 frames,
	 * then a white flash covers the screen over 10 frames. The portraits then slide in, and when
	 * they stop the next setup state is chosen.
	 */
	private final void updateVsIntro() {
		graphics.setClip(0, 0, 176, 208);
		if (animOffset <= 70) {
			animOffset += 10;
			slideOffset += 12;
		}

		drawScrollBackground();

		if (fadeCounter < 10) {
			drawSprite(selectSprites[0], 88, 104);
			selectSprites[2].drawFrame(graphics, animOffset, slideOffset, 48 + selectedChars[0]);
			selectSprites[2].drawFrame(graphics, 176 - animOffset, 208 - slideOffset, 48 + selectedChars[1]);
		}

		if (fadeCounter >= 10) {
			graphics.setColor(16777215);
			// fadeStep rises once every second scrollX increment, so 10 per frame here, and the
			// white squares shrink away.
			for (int i = 0; i < 20; i++) {
				scrollX++;
				if (scrollX % 2 == 0) {
					fadeStep++;
				}
				for (int j = 0; j < 20; j++) {
					graphics.fillRect(40 * j + fadeStep, 40 * i + fadeStep, 40 - fadeStep * 2, 40 - fadeStep * 2);
				}
			}

			// vsScrollX rises by 8 until it passes 44 (8, 16 and so on up to 48), then by 4 until
			// 88, for 16 frames in all.
			if (vsScrollX < 44) {
				vsScrollX += 8;
			} else if (vsScrollX >= 88) {
				vsScrollX = 88;
			} else {
				vsScrollX += 4;
			}
			switch (selectedChars[0]) {
			case 0:
				shaolinSprite.drawFrame(graphics, -42 + vsScrollX, 104, 1);
				break;
			case 1:
				wudangSprite.drawFrame(graphics, -42 + vsScrollX, 104, 1);
				break;
			case 2:
				emeiSprite.drawFrame(graphics, -42 + vsScrollX, 104, 1);
				break;
			case 3:
				mingjiaoSprite.drawFrame(graphics, -42 + vsScrollX, 104, 1);
				break;
			case 4:
				gaibangSprite.drawFrame(graphics, -42 + vsScrollX, 104, 1);
				break;
			case 5:
				wuduSprite.drawFrame(graphics, -42 + vsScrollX, 104, 1);
				break;
			default:
				break;
			}
			switch (selectedChars[1]) {
			case 0:
				shaolinSprite.drawFrame(graphics, 218 - vsScrollX, 208, 2);
				break;
			case 1:
				wudangSprite.drawFrame(graphics, 218 - vsScrollX, 208, 2);
				break;
			case 2:
				emeiSprite.drawFrame(graphics, 218 - vsScrollX, 208, 2);
				break;
			case 3:
				mingjiaoSprite.drawFrame(graphics, 218 - vsScrollX, 208, 2);
				break;
			case 4:
				gaibangSprite.drawFrame(graphics, 218 - vsScrollX, 208, 2);
				break;
			case 5:
				wuduSprite.drawFrame(graphics, 218 - vsScrollX, 208, 2);
				break;
			default:
				break;
			}

			selectSprites[2].drawFrame(graphics, 88, 104, 24);
			drawSprite(selectSprites[0], 88, 104);
			drawSprite(selectSprites[2], 88, 104);

			if (vsScrollX >= 88) {
				vsScrollX = 0;
				fadeStep = 0;
				fadeCounter = 0;
				slideOffset = 0;
				animOffset = 0;
				roundTimer = 0;
				stopAllMusic();
				// player1 survives between stages, so later fights go straight to opponent setup.
				// After the first pick player1 is null, and both fighters are set up.
				if (player1 != null) {
					state = 13;
				} else {
					state = 12;
				}
			}
		} else if (animOffset >= 70) {
			fadeCounter++;
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16777215);
			// fadeStep starts at 40 from loadCharacterSelect and drops 5 per frame. The squares
			// grow until they cover the screen and reach side 60 at fadeStep -10, when fadeCounter
			// reaches 10.
			fadeStep -= 5;
			for (int i = 0; i < 20; i++) {
				for (int j = 0; j < 20; j++) {
					graphics.fillRect(40 * j + fadeStep, 40 * i + fadeStep, 40 - fadeStep * 2, 40 - fadeStep * 2);
				}
			}
		}
	}

	/**
	 * The step counter climbs to multiplier, one per frame. Integer division sets the step size:
	 * with 5 steps the bar grows 35 pixels per step to 175 and the label 20 percent per step; with
	 * 14 the label tops out at 98 percent.
	 */
	private final void drawLoadingProgress(int multiplier) {
		if (loadProgress != multiplier) {
			loadProgress++;
		}

		if (state != 12 && state != 13 || gameMode == 9) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16777215);
			graphics.fillRect(0, 144, 176 / multiplier * loadProgress, 5);
			drawCenteredText(100 / multiplier * loadProgress + "%", 16777215, 18270, 88, 180, 33);
			drawCenteredText("\u8bfb\u53d6\u4e2d...", 16777215, 18270, 88, 200, 33);
			return;
		}
		// 进入战斗前的读取条
		graphics.setColor(170, 221, 178);
		// During battle setup, outside the tutorial, only a thin bar 11 pixels per step is drawn,
		// without clearing, over the previous frame.
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(11, 100, 161 / multiplier * loadProgress, 5);
	}

	/**
	 * Story intro in seven scenes selected by introStep. Each scene loads the next scene's sheets
	 * when it ends and releases its own, so only one set is held at a time. The '0' key jumps to
	 * the closing fade from any scene.
	 */
	private final void updateStoryIntro() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		if (introStep == 0) {
			introSheet.loadResource("/MingJiao");
			introSheet.loadImages("/MingJiaoP");
			introSprites[0] = new Sprite(-1, -1, 19, 44, introSheet, true);
			introSprites[1] = new Sprite(-1, -1, 19, 26, introSheet, true);
			introSprites[2] = new Sprite(-1, -1, 19, 21, introSheet, true);
			mingjiaoSet = new SpriteSheet();
			mingjiaoSet.loadResource("/selectplayer_mingjiao");
			mingjiaoSet.loadImages("/selectplayer_mingjiaoP");
			mingjiaoSprite = new Sprite(-1, -1, 25, -1, mingjiaoSet, true);
			introStep++;
			roundTimer = 0;
			animOffset = 0;
			slideOffset = 0;
		} else if (introStep == 1) {
			// Scenes 1 to 3 slide a portrait in by 18 per frame. Once past a threshold (30 or 90)
			// it holds for 25 frames, then slides on, and the scene ends at 176.
			if (slideOffset > 30) {
				animOffset++;
				if (animOffset > 25) {
					slideOffset += 18;
				}
			} else {
				slideOffset += 18;
			}

			graphics.setColor(17, 0, 102);
			graphics.fillRect(0, -16, 176, 201);
			effectSprites[0].setClip(0, -16, 176, 200);
			drawSprite(effectSprites[0], 0, 40);

			mingjiaoSprite.drawFrame(graphics, 208 - slideOffset, 176, 0);
			drawSprite(introSprites[0], 44, 154);

			if (animOffset > 31) {
				drawSprite(introSprites[1], -66, 154);
				drawSprite(introSprites[2], 154, 154);
			} else if (animOffset > 29) {
				drawSprite(introSprites[1], -26, 154);
				drawSprite(introSprites[2], 114, 154);
			} else if (animOffset > 27) {
				drawSprite(introSprites[1], 14, 154);
				drawSprite(introSprites[2], 74, 154);
			} else if (animOffset > 25) {
				drawSprite(introSprites[1], 44, 154);
				drawSprite(introSprites[2], 44, 154);
			}
			if (slideOffset >= 176) {
				for (int i = 0; i < 3; i++) {
					introSprites[i] = null;
				}
				introSheet.release();
				mingjiaoSet.release();
				mingjiaoSet = null;
				mingjiaoSprite = null;
				introSheet.loadResource("/WuDang");
				introSheet.loadImages("/WudangP");
				introSprites[0] = new Sprite(-1, -1, 17, 42, introSheet, true);
				introSprites[1] = new Sprite(-1, -1, 17, 18, introSheet, true);
				wudangSelectSet = new SpriteSheet();
				wudangSelectSet.loadResource("/selectplayer_wudang");
				wudangSelectSet.loadImages("/selectplayer_wudangP");
				wudangSprite = new Sprite(-1, -1, 27, -1, wudangSelectSet, true);
				introStep++;
				animOffset = 0;
				slideOffset = 0;
			}
		} else if (introStep == 2) {
			if (slideOffset > 90) {
				animOffset++;
				if (animOffset > 25) {
					slideOffset += 18;
				}
			} else {
				slideOffset += 18;
			}

			graphics.setColor(17, 0, 102);
			graphics.fillRect(0, -16, 176, 201);
			effectSprites[0].setClip(0, -16, 176, 200);
			drawSprite(effectSprites[0], 0, 40);

			wudangSprite.drawFrame(graphics, slideOffset, 176, 0);
			drawSprite(introSprites[0], 132, 154, true);

			if (animOffset >= 18) {
				drawSprite(introSprites[1], 132 - (animOffset - 18) * 4 - 55, 107);
			}

			if (slideOffset >= 176) {
				for (int i = 0; i < 3; i++) {
					introSprites[i] = null;
				}
				introSheet.release();
				wudangSelectSet.release();
				wudangSelectSet = null;
				wudangSprite = null;
				introSheet.loadResource("/EMei");
				introSheet.loadImages("/EmeiP");
				introSprites[0] = new Sprite(-1, -1, 18, 43, introSheet, true);
				introSprites[1] = new Sprite(-1, -1, 18, 18, introSheet, true);
				emeiSet = new SpriteSheet();
				emeiSet.loadResource("/selectplayer_emei");
				emeiSet.loadImages("/selectplayer_emeiP");
				emeiSprite = new Sprite(-1, -1, 23, -1, emeiSet, true);
				introStep++;
				animOffset = 0;
				slideOffset = 0;
			}
		} else if (introStep == 3) {
			if (slideOffset > 30) {
				animOffset++;
				if (animOffset > 25) {
					slideOffset += 18;
				}
			} else {
				slideOffset += 18;
			}

			graphics.setColor(17, 0, 102);
			graphics.fillRect(0, -16, 176, 201);
			effectSprites[0].setClip(0, -16, 176, 200);
			drawSprite(effectSprites[0], 0, 40);

			emeiSprite.drawFrame(graphics, 208 - slideOffset, 176, 0);
			drawSprite(introSprites[0], 44, 154);
			if (animOffset >= 26) {
				drawSprite(introSprites[1], 44, 154);
			}
			if (slideOffset >= 176) {
				for (int i = 0; i < 3; i++) {
					introSprites[i] = null;
				}
				introSheet.release();
				introSheet = null;
				introSprites[0] = null;
				introSprites[1] = null;
				emeiSet.release();
				emeiSet = null;
				emeiSprite = null;
				hitEffectSet.loadResource("/effect");
				hitEffectSet.loadImages("/effectP");
				fadeCounter = 0;
				animOffset = 0;
				slideOffset = 0;
				introStep++;
			}
		} else if (introStep == 4) {// 对战动画
			fadeCounter++;
			graphics.setColor(17, 0, 102);
			graphics.fillRect(0, -16, 176, 201);
			effectSprites[0].setClip(0, -16, 176, 200);
			drawSprite(effectSprites[0], 0, 40);

			drawSprite(introShaolinSprite, 38, 154);
			drawSprite(introGaibangSprite, 138, 154, true);

			// 找一个空闲的击中特效
			int i = 0;
			// Hit sparks use the first of four slots that is empty or whose animation has
			// finished, and one spark is started per frame at a random offset.
			while (i < 4) {
				if (hitEffects[i] != null && !hitEffects[i].finished) {
					i++;
					continue;
				}
				if (hitEffects[i] == null) {
					hitEffects[i] = new Sprite(-1, -1, 22, 0, hitEffectSet, false);
				} else {
					hitEffects[i].setAnimation(0);
				}
				effectOffsetsX[i] = 15 - randomRange(0, 25);
				effectOffsetsY[i] = 40 - randomRange(0, 80);
				break;
			}

			for (int j = 0; j < 4; j++) {
				if (hitEffects[j] != null && !hitEffects[j].finished) {
					if (state == 14) {
						drawSprite(hitEffects[j], effectOffsetsX[j] + screenOffsetX, effectOffsetsY[j]);
					} else {
						drawSprite(hitEffects[j], 88 + effectOffsetsX[j], effectOffsetsY[j] + 138);
					}
				}
			}
			if (introGaibangSprite.finished) {
				for (int j = 0; j < 4; j++) {
					hitEffects[j] = null;
				}
				hitEffectSet.release();
				introShaolinSheet.release();
				introShaolinSheet = null;
				introGaibangSheet.release();
				introGaibangSheet = null;
				introShaolinSprite = null;
				introGaibangSprite = null;
				introStep++;
				slideOffset = 0;
				roundTimer = 0;
			}
		} else if (introStep == 5) {
			// Title shake: slideOffset alternates between 8 and 0 each frame for the first 14
			// frames. The splash loads once the scene passes 30 frames.
			if (roundTimer == 0) {
				loadTileset(0, 0, 0);
			}
			roundTimer++;
			if (roundTimer < 15) {// 画面抖动
				slideOffset++;
				slideOffset %= 3;
				if (slideOffset == 0) {
					slideOffset = 0;
				} else {
					slideOffset = 8;
				}
			}
			graphics.setColor(17, 0, 102);
			graphics.fillRect(0, -16, 176, 201);
			effectSprites[0].setClip(0, -16, 176, 200);
			drawSprite(effectSprites[0], 0, 40);
			graphics.drawImage(screenImages[0], 0, 77 + slideOffset, 20);
			if (roundTimer > 30) {
				splashSet.loadResource("/splash");
				splashSet.loadImages("/splashP");
				splashSprite = new Sprite(-1, -1, 36, 0, splashSet, true);
				introStep++;
				scrollX = 0;
				slideOffset = 0;
				roundTimer = 0;
			}
		} else if (introStep == 6) {
			// The splash slides down 8 per frame. Once it is past 208, screenCleared starts the
			// closing fade.
			if (slideOffset == 0) {
				loadTileset(1, 0, 0);
			}
			graphics.drawImage(screenImages[0], 0, 0, 20);
			drawSprite(splashSprite, 88, 104 + slideOffset);
			if (slideOffset <= 208) {
				fadeStep = 40;
				slideOffset += 8;
			} else {
				slideOffset += 8;
				scrollX = 0;
				fadeCounter = 0;
				screenCleared = true;
			}
			if (roundTimer > 10) {
				scrollX = 0;
				fadeCounter = 0;
				slideOffset = 0;
				fadeStep = 40;
				introStep++;
				roundTimer = 18;
				screenCleared = true;
			}
		}
		graphics.setClip(0, 0, 176, 208);
		eventCounter++;
		if (eventCounter % 6 != 0) {
			graphics.setFont(smallFont);
			drawCenteredText("\u63090\u952e\u8df3\u8fc7", 16777215, 18270, 88, 196, 33);
		}
		if ((keyState & ~prevKeyState & 0x20000) != 0) {// 0键跳过
			scrollX = 0;
			fadeCounter = 0;
			fadeStep = 40;
			roundTimer = 18;
			screenCleared = true;
		}

		// Closing fade: fadeStep drops from 40 by 5, so the white squares grow from nothing to
		// full cover in 8 frames. At 0 everything is freed and the main menu starts. Its own
		// fade-in begins from that full white.
		if (screenCleared) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16777215);
			if (fadeStep != 0) {
				fadeStep -= 5;
				for (int i = 0; i < 20; i++) {
					for (int j = 0; j < 20; j++) {
						graphics.fillRect(40 * j + fadeStep, 40 * i + fadeStep, 40 - fadeStep * 2, 40 - fadeStep * 2);
					}
				}
			} else {// 释放所有资源
				scrollX = 0;
				fadeStep = 0;
				fadeCounter = 20;
				splashSet.release();
				splashSet = null;
				splashSprite = null;
				releaseSelectResources();
				if (introGaibangSprite != null) {
					for (int i = 0; i < 4; i++) {
						hitEffects[i] = null;
					}
					hitEffectSet.release();
					introShaolinSheet.release();
					introShaolinSheet = null;
					introGaibangSheet.release();
					introGaibangSheet = null;
					introShaolinSprite = null;
					introGaibangSprite = null;
				}
				if (introSheet != null) {
					introSheet.release();
					introSheet = null;
					introSprites[0] = null;
					introSprites[1] = null;
				}
				System.gc();
				eventCounter = 0;
				animOffset = 0;
				screenCleared = false;
				stateStep = 0;
				randomRange(0, 16);
				subMenuIndex = 0;
				stateStep = 0;
				loadTileset(1, 0, 0);
				state = 5;
			}
		}
	}

	/**
	 * Sets up colour select for player 1's character. The arrow sheet loaded into hitEffectSet
	 * also feeds the sparkle effects of drawEffects.
	 */
	private final void initArrowCursor() {
		subMenuIndex = 0;
		colorOption = 1;
		fadeCounter = 0;
		hitEffectSet.loadResource("/arrow");
		hitEffectSet.loadImages("/arrowP");
		colorPreviewSheet = new SpriteSheet();
		colorPreviewSheet.loadResource(colorSheetPaths[selectedChars[0]]);
		colorPreviewSheet.loadImages(colorPakPaths[selectedChars[0]]);
		colorPreviewSprite = new Sprite(-1, -1, 30 + selectedChars[0], 0, colorPreviewSheet, true);
		state = 9;
	}

	/**
	 * Colour select. colorOption is the option (0 to 2) and subMenuIndex the variant. Option 2 uses
	 * variants 2 and 3, which load the Mad images at battle setup.
	 */
	private final void updateColorSelect() {
		drawScrollBackground();
		colorSelectSprites[1].drawFrame(graphics, 0, 0, 4);
		drawSprite(colorSelectSprites[1], 0, 0);
		drawSprite(colorSelectSprites[2], 0, 0);
		drawSoftKeys(0, true);
		drawSoftKeys(1, false);
		if (animOffset < 0) {
			// The slide-in eases toward 17 by halving the gap and is capped at 0. From -120 it
			// goes to -52, -18, -1 and then 0, and input is ignored until then.
			animOffset = animOffset + (17 - animOffset) * 1 / 2 > 0 ? 0 : animOffset + (17 - animOffset) * 1 / 2;
		}
		fadeCounter++;
		if (fadeCounter % 2 == 0) {
			// The highlight for the current option is drawn on every other frame, which makes it
			// blink.
			colorSelectSprites[0].drawFrame(graphics, 0, 0, colorOption);
		}
		drawCenteredText(stateDescriptions[colorOption], 12253693, 18270, 88, 165, 17);
		if (colorPreviewSprite != null) {
			drawSprite(colorPreviewSprite, 88, 108);
		}

		if (animOffset >= 0) {
			graphics.setClip(0, 0, 176, 208);
			if ((keyState & ~prevKeyState & 0x8002) != 0) {
				scrollX = 0;
				colorOption = (colorOption + 1 > 2) ? 0 : colorOption + 1;
				if (colorOption == 2) {
					subMenuIndex = 2;
				} else {
					subMenuIndex = 0;
				}
			} else if ((keyState & ~prevKeyState & 0x201) != 0) {
				scrollX = 0;
				colorOption = (colorOption - 1 < 0) ? 2 : colorOption - 1;
				if (colorOption == 2) {
					subMenuIndex = 2;
				} else {
					subMenuIndex = 0;
				}
			}
			if ((keyState & ~prevKeyState & 0x400000) != 0) {// 返回选人界面
				if (gameMode == 2 || gameMode == 3 || gameMode == 10) {
					pickingSecondChar = false;
				}
				animOffset = -100;
				fadeCounter = -120;
				stateStep = 0;
				subMenuIndex = 0;
				if (gameMode == 0) {
					charOrder = null;
				}
				state = 6;
				loadProgress = 0;
				stateStep = 0;
			} else if ((keyState & ~prevKeyState & 0x200000) != 0) {// 确认
				// stateChoice 1 (option 1) gives energy regeneration in battle and shows the
				// extra effects around player 1.
				if (colorOption == 1) {
					stateChoice = 1;
				} else {
					stateChoice = 2;
				}
				saveRecord();
				fadeCounter = 0;
				slideOffset = 0;
				animOffset = 0;
				stateStep = 0;
				randomRange(0, 16);
				playMidi(6, 1, 60);
				state = 10;
			} else if ((keyState & ~prevKeyState & 0x804) != 0 && (colorOption == 0 || colorOption == 1)) {
				// Left and right cycle the variant: 0 and 1 for options 0 and 1, 2 and 3 for
				// option 2.
				subMenuIndex = (subMenuIndex - 1 < 0) ? 1 : subMenuIndex - 1;
			} else if ((keyState & ~prevKeyState & 0x804) != 0 && colorOption == 2) {
				subMenuIndex = (subMenuIndex - 1 < 2) ? 3 : subMenuIndex - 1;
			} else if ((keyState & ~prevKeyState & 0x2008) != 0 && (colorOption == 0 || colorOption == 1)) {
				subMenuIndex = (subMenuIndex + 1 > 1) ? 0 : subMenuIndex + 1;
			} else if ((keyState & ~prevKeyState & 0x2008) != 0 && colorOption == 2) {
				subMenuIndex = (subMenuIndex + 1 > 3) ? 2 : subMenuIndex + 1;
			}
			if ((keyState & ~prevKeyState & 0x201) != 0 || (keyState & ~prevKeyState & 0x8002) != 0
					|| (keyState & ~prevKeyState & 0x2008) != 0 || (keyState & ~prevKeyState & 0x804) != 0) {
				// Any direction press releases and reloads the preview sheet, so only one preview
				// is held at a time.
				if (null != colorPreviewSheet) {// 先回收
					colorPreviewSheet.release();
					colorPreviewSheet = null;
					colorPreviewSprite = null;
				}
				colorPreviewSheet = new SpriteSheet();
				colorPreviewSheet.loadResource(colorSheetPaths[selectedChars[0]]);
				colorPreviewSheet.loadImages(colorPakPaths[selectedChars[0]]);
				colorPreviewSprite = new Sprite(-1, -1, 30 + selectedChars[0], 0, colorPreviewSheet, true);
			}
		}
	}

	/**
	 * Sparkles for stateChoice 1. When fadeCounter is a multiple of 5, the first free of four
	 * slots restarts animation 7 at a random offset. In battle the offset is placed around player
	 * 1 in world coordinates; on other screens it is relative to the screen centre.
	 */
	private final void drawEffects() {
		if (fadeCounter % 5 == 0) {
			int i = 0;
			while (i < 4) {
				if (hitEffects[i] != null && !hitEffects[i].finished) {
					i++;
					continue;
				}
				if (hitEffects[i] == null) {
					hitEffects[i] = new Sprite(-1, -1, 2, 7, hitEffectSet, false);
				} else {
					hitEffects[i].setAnimation(7);
				}
				if (state == 14) {// 战斗界面
					effectOffsetsX[i] = 20 - randomRange(0, 40) + player1.posX;
					effectOffsetsY[i] = -randomRange(0, 50) + player1.posY + 88;
					break;
				}
				effectOffsetsX[i] = 15 - randomRange(0, 30);
				effectOffsetsY[i] = 15 - randomRange(0, 30);
				break;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (hitEffects[i] != null && !hitEffects[i].finished) {
				if (state == 14) {
					drawSprite(hitEffects[i], effectOffsetsX[i] + screenOffsetX, effectOffsetsY[i]);
				} else {
					drawSprite(hitEffects[i], 88 + effectOffsetsX[i], 88 + effectOffsetsY[i] + 50);
				}
			}
		}
	}

	/**
	 * Character select. stateStep is the slot (0 to 6, with 3 as random). Modes 2, 3 and 10 pick
	 * two characters one after the other, with pickingSecondChar set during the second pick.
	 */
	private final void updateCharSelect() {
		boolean selectionReset = false;
		updateCharSelectHud();

		// The right softkey leaves to menu loading, except during the second pick of a two-pick
		// mode, where it cancels the first pick instead.
		if ((keyState & ~prevKeyState & 0x400000) != 0 && animOffset >= 0) {
			stateStep = 1;
			selectedTypeIndex = 1;
			if ((gameMode != 2 && gameMode != 3 && gameMode != 10) || !pickingSecondChar) {
				fadeCounter = 0;
				slideOffset = 0;
				animOffset = 0;
				state = 3;
			} else {// 取消第一个角色的选择
				selectionReset = true;
				animOffset = -100;
				loadSelectedPlayer();
				pickingSecondChar = false;
			}
		} else if ((keyState & ~prevKeyState & 0x2008) != 0) {
			// Moving the cursor sets animOffset to -100, so the portrait slides in again. The slot
			// wraps between 0 and 6.
			animOffset = -100;
			stateStep++;
			if (stateStep > 6) {
				stateStep = 0;
			}
		} else if ((keyState & ~prevKeyState & 0x804) != 0) {
			animOffset = -100;
			stateStep--;
			if (stateStep < 0) {
				stateStep = 6;
			}
		}

		if ((keyState & ~prevKeyState & 0x201010) != 0 && animOffset >= 0) {
			if (gameMode != 2 && gameMode != 3 && gameMode != 10) {
				fadeCounter = 0;
				slideOffset = 0;
				animOffset = 0;
				if (stateStep == 3) {// 随机
					selectedChars[0] = randomRange(0, 6);
				} else {
					selectedChars[0] = selectedTypeIndex;
				}
				// Builds the story order. Each of the first five entries is redrawn until it
				// differs from player 1's character and from all earlier entries. With six
				// characters this gives the other five in random order, and entry 5 is player 1's
				// own.
				if (gameMode == 0 && charOrder == null) {// 生成故事模式的对手顺序，最后一关为自己的镜像
					charOrder = new int[6];
					for (int i = 0; i < charOrder.length - 1; i++) {
						boolean searching = true;
						while (searching) {
							int candidate = randomRange(0, 6);
							int j = 0;
							if (i != 0) {
								// The loop scans earlier entries backwards and stops at the first
								// match. j ends at -1 only when the candidate is new and is not
								// the player's character.
								for (j = i - 1; j >= 0 && candidate != charOrder[j] && candidate != selectedChars[0]; j--) {
								}
							}
							if (j >= 0 && (i != 0 || candidate == selectedChars[0])) {
								continue;
							}
							searching = false;
							charOrder[i] = candidate;
						}
					}
					charOrder[5] = selectedChars[0];
				}
				charSelectDone = true;
			} else if (pickingSecondChar) {
				fadeCounter = 0;
				slideOffset = 0;
				animOffset = 0;
				if (stateStep == 3) {
					selectedChars[1] = randomRange(0, 6);
				} else {
					selectedChars[1] = selectedTypeIndex;
				}
				pickingSecondChar = false;
				charSelectDone = true;
			} else {
				// In two-pick modes the first confirm records player 1 and moves the cursor to
				// slot 6 for the second pick.
				selectionReset = true;
				animOffset = -100;
				if (stateStep == 3) {
					selectedChars[0] = randomRange(0, 6);
				} else {
					selectedChars[0] = selectedTypeIndex;
				}
				stateStep = 6;
				pickingSecondChar = true;
			}
		}

		// 菜单位置到角色编号的映射，3 为随机
		switch (stateStep) {
		// Slot 3 is the random slot and shows the random portrait (index 6). Slots 4 to 6 hold
		// characters 3 to 5, so character c sits at slot c for c below 3 and at slot c + 1
		// otherwise.
		case 0:
			selectedTypeIndex = 0;
			break;
		case 1:
			selectedTypeIndex = 1;
			break;
		case 2:
			selectedTypeIndex = 2;
			break;
		case 3:
			selectedTypeIndex = 6;
			break;
		case 4:
			selectedTypeIndex = 3;
			break;
		case 5:
			selectedTypeIndex = 4;
			break;
		case 6:
			selectedTypeIndex = 5;
			break;
		default:
			break;
		}

		// Any cursor move or a press of '5' reloads the portrait for the slot now under the
		// cursor.
		if ((keyState & ~prevKeyState & 0x804) != 0 || (keyState & ~prevKeyState & 0x1010) != 0
				|| (keyState & ~prevKeyState & 0x2008) != 0) {
			loadSelectedPlayer();
		}

		if (state == 9) {
			animOffset = -120;
			colorOption = 1;
		}

		// Ability bars restart from empty whenever the slot changes or this screen is being left.
		if (lastCharSelectState != stateStep) {
			selectionReset = true;
		}
		lastCharSelectState = stateStep;
		if (selectionReset || state != 7) {
			for (int i = 0; i < abilityBarWidths.length; i++) {
				abilityBarWidths[i] = 0;
			}
		}
	}

	private final void loadSelectedPlayer() {
		// 切换角色时卸载其他角色的大头像
		switch (selectedTypeIndex) {
		// Releases every portrait sheet before loading one, so only the portrait under the cursor
		// stays in memory. These sheets are set up with prepare(0, 0) rather than loadImages.
		case 0:
			releaseSelectResources();
			shaolinSelectSet = new SpriteSheet();
			shaolinSelectSet.loadResource("/selectplayer_shaolin");
			shaolinSelectSet.prepare(0, 0);
			shaolinSprite = new Sprite(-1, -1, 26, -1, shaolinSelectSet, true);
			break;
		case 1:
			releaseSelectResources();
			wudangSelectSet = new SpriteSheet();
			wudangSelectSet.loadResource("/selectplayer_wudang");
			wudangSelectSet.prepare(0, 0);
			wudangSprite = new Sprite(-1, -1, 27, -1, wudangSelectSet, true);
			break;
		case 2:
			releaseSelectResources();
			emeiSet = new SpriteSheet();
			emeiSet.loadResource("/selectplayer_emei");
			emeiSet.prepare(0, 0);
			emeiSprite = new Sprite(-1, -1, 23, -1, emeiSet, true);
			break;
		case 3:
			releaseSelectResources();
			mingjiaoSet = new SpriteSheet();
			mingjiaoSet.loadResource("/selectplayer_mingjiao");
			mingjiaoSet.prepare(0, 0);
			mingjiaoSprite = new Sprite(-1, -1, 25, -1, mingjiaoSet, true);
			break;
		case 4:
			releaseSelectResources();
			gaibangSet = new SpriteSheet();
			gaibangSet.loadResource("/selectplayer_gaibang");
			gaibangSet.prepare(0, 0);
			gaibangSprite = new Sprite(-1, -1, 24, -1, gaibangSet, true);
			break;
		case 5:
			releaseSelectResources();
			wuduSet = new SpriteSheet();
			wuduSet.loadResource("/selectplayer_wudu");
			wuduSet.prepare(0, 0);
			wuduSprite = new Sprite(-1, -1, 28, -1, wuduSet, true);
			break;
		case 6:
			releaseSelectResources();
			randomSet = new SpriteSheet();
			randomSet.loadResource("/selectplayer_random");
			randomSet.prepare(0, 0);
			randomSprite = new Sprite(-1, -1, 29, -1, randomSet, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Any newly pressed key goes back to character select loading.
	 */
	private final void updateLockedScreen() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		drawCenteredText("\u8be5\u6e38\u620f\u4eba\u7269\u5c1a\u672a\u89e3\u9501", 16777215, 0, 88, 72, 17);
		drawCenteredText("\u9700\u8981\u901a\u5173\u6545\u4e8b\u6a21\u5f0f\uff01", 16777215, 0, 88, 104, 17);
		drawCenteredText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 16777215, 0, 88, 164, 17);

		if ((keyState & ~prevKeyState) != 0) {
			state = 6;
			loadProgress = 0;
			stateStep = 0;
		}
	}

	/**
	 * Draws the character select screen and drives its transitions. Nothing but the intro
	 * animation shows until selectSprites[3] finishes.
	 */
	private final void updateCharSelectHud() {
		drawScrollBackground();
		drawSoftKeys(0, true);
		drawSoftKeys(1, false);

		if (selectSprites[3].finished) {
			// The portrait x is 176 - animOffset - 30: 246, off screen, at animOffset -100, and
			// 146 at rest. It slides in at 20 per frame and slides out the same way after a
			// confirm.
			if (charSelectDone) {
				animOffset -= 20;
			} else if (animOffset < 0) {
				animOffset += 20;
			}

			graphics.setClip(0, 0, 176, 208);

			// 角色大头像
			switch (selectedTypeIndex) {
			case 0:
				if (null != shaolinSprite) {
					shaolinSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			case 1:
				if (null != wudangSprite) {
					wudangSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			case 2:
				if (null != emeiSprite) {
					emeiSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			case 3:
				if (null != mingjiaoSprite) {
					mingjiaoSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			case 4:
				if (null != gaibangSprite) {
					gaibangSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			case 5:
				if (null != wuduSprite) {
					wuduSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			case 6:
				if (null != randomSprite) {
					randomSprite.drawFrame(graphics, 176 - animOffset - 30, 167, 0);
				}
				break;
			default:
				break;
			}

			selectSprites[2].drawFrame(graphics, 88, 104, 64);
			selectSprites[2].drawFrame(graphics, 88, 104, 0);
			if (fadeCounter >= 0) {
				selectSprites[2].drawFrame(graphics, 0, 0, stateStep + 10);
				selectSprites[2].drawFrame(graphics, 0, 0, 17);
				drawSprite(uiSprites[10], 0, 0);

				// 角色能力值条
				for (int i = 0; i < 3; i++) {
					// Each ability bar grows 4 pixels per frame toward its target width and is
					// drawn by clipping a full bar frame to that width.
					if (abilityBarWidths[i] < 53 * abilityRates[selectedTypeIndex][i] / 100) {
						abilityBarWidths[i] += 4;
					}
					selectSprites[2].setClip(35, 44 + i * 14, abilityBarWidths[i], 8);
					selectSprites[2].drawFrame(graphics, 0, 0, 6 + i);
				}
				selectSprites[2].setClip(0, 0, 176, 208);

				// During a second pick, the first choice keeps a fixed marker at its slot, using
				// the same c or c + 1 slot mapping as above, while the cursor moves.
				if ((gameMode != 2 && gameMode != 3 && gameMode != 10) || !pickingSecondChar) {
					drawSprite(selectSprites[5], 88 + stateStep * 19, 104);
				} else {
					if (selectedChars[0] >= 3) {
						drawSprite(selectSprites[5], 88 + (selectedChars[0] + 1) * 19, 104);
						drawSprite(selectSprites[1], 88 + (selectedChars[0] + 1) * 19, 104);
					} else {
						drawSprite(selectSprites[5], 88 + selectedChars[0] * 19, 104);
						drawSprite(selectSprites[1], 88 + selectedChars[0] * 19, 104);
					}
					drawSprite(selectSprites[6], 88 + stateStep * 19, 104);
					drawSprite(selectSprites[4], 88 + stateStep * 19, 104);
				}
				drawSprite(selectSprites[4], 88 + stateStep * 19, 104);
			} else {
				selectSprites[2].drawFrame(graphics, animOffset, 0, 17);
			}

			// 上下边框滑入
			if (scrollX < 25 && fadeCounter >= -120) {
				// The top and bottom frames slide in 5 pixels per frame for five frames.
				scrollX += 5;
			}
			uiSprites[7].drawFrame(graphics, 0, -scrollX + 25, 43);
			uiSprites[7].drawFrame(graphics, 20, 198 - scrollX + 25, 37);
			uiSprites[7].drawFrame(graphics, 0, -scrollX + 25, 44);
			uiSprites[7].drawFrame(graphics, 161, 198 - scrollX + 25, 38);

			// While the screen is active, fadeCounter climbs by 30 and is capped at 0. After a
			// confirm it drops 30 per frame, and on the fifth frame (-150) the screen moves on to
			// colour select setup.
			if (!charSelectDone) {
				fadeCounter = (fadeCounter + 30 > 0) ? 0 : fadeCounter + 30;
			} else {
				fadeCounter -= 30;
				if (fadeCounter < -120) {
					charSelectDone = false;
					state = 8;
				}
			}
		} else {
			drawSprite(selectSprites[3], 88, 104);
		}
	}

	/**
	 * Transform 8192 is the horizontal flip of DirectGraphics, so the backgrounds are drawn as an
	 * image followed by its mirror 88 pixels to the right.
	 */
	private final void drawScrollBackground() {
		graphics.setClip(0, 0, 176, 208);
		if (state != 7 && state != 9) {
			if (state != 11 && state != 10 && state != 12 && state != 13) {
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
				directGraphics.drawImage(screenImages[0], 0, 0, 20, 0);
				return;
			}
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			directGraphics.drawImage(screenImages[0], 0, 0, 20, 0);
			directGraphics.drawImage(screenImages[0], 88, 0, 20, 8192);
			return;
		}
		// 选人界面背景横向滚动
		slideOffset--;
		// On character and colour select, four alternating copies scroll left one pixel per frame
		// and wrap after 176.
		if (-slideOffset > 176) {
			slideOffset = 0;
		}
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawImage(screenImages[0], slideOffset, 0, 20, 0);
		directGraphics.drawImage(screenImages[0], 88 + slideOffset, 0, 20, 8192);
		directGraphics.drawImage(screenImages[0], 176 + slideOffset, 0, 20, 0);
		directGraphics.drawImage(screenImages[0], 264 + slideOffset, 0, 20, 8192);
	}

	/**
	 * Draws portraits, health, energy, combo, round marks and timer. It reuses animOffset as
	 * scratch for bar widths, so that field holds a HUD value after every battle frame.
	 */
	private final void drawBattleHud() {
		battleHudSprites[0].drawFrame(graphics, 88, 104, 10);
		battleHudSprites[0].drawFrame(graphics, 88, 104, player1.portraitFrame + 125);
		battleHudSprites[0].drawFrame(graphics, 88, 104, player2.portraitFrame + 131);
		battleHudSprites[0].drawFrame(graphics, 88, 104, 137);

		if (healthBarUnfold > 0 && screenCleared) {// 开场血条展开
			healthBarUnfold -= 2;
		} else {
			screenCleared = false;
		}

		// Health bar width is 70 * health / maxHealth; 45 of 100 gives 31. The lagging bar chases
		// it by 2 pixels per frame, or 1 when within a pixel, and health 1 pins the lagging bar at
		// 2.
		animOffset = 70 * player1.health / player1.maxHealth;
		if (p1HealthDisplay > animOffset) {
			p1HealthDisplay -= (p1HealthDisplay - animOffset <= 1) ? 1 : 2;
		} else if (p1HealthDisplay < animOffset) {
			p1HealthDisplay += (animOffset - p1HealthDisplay <= 1) ? 1 : 2;
		}
		if (player1.health == 1) {
			p1HealthDisplay = 2;
		}
		if (p1HealthDisplay != animOffset) {
			// healthBarUnfold starts at 70 and drops by 2 each frame after the curtain opens,
			// growing the bars from empty.
			battleHudSprites[0].setClip(5, 45, p1HealthDisplay - healthBarUnfold, 10);
			battleHudSprites[0].drawFrame(graphics, 88, 104, 139);
		}
		battleHudSprites[0].setClip(5, 45, animOffset - healthBarUnfold, 10);
		battleHudSprites[0].drawFrame(graphics, 88, 104, 12);

		animOffset = 70 * player2.health / player2.maxHealth;
		if (p2HealthDisplay > animOffset) {
			p2HealthDisplay -= (p2HealthDisplay - animOffset <= 1) ? 1 : 2;
		} else if (p2HealthDisplay < animOffset) {
			p2HealthDisplay += (animOffset - p2HealthDisplay <= 1) ? 1 : 2;
		}
		if (player2.health == 1) {
			p2HealthDisplay = 2;
		}
		if (p2HealthDisplay != animOffset) {
			// Player 2's bars are clipped from the right edge at x 171, so they shrink toward the
			// middle.
			battleHudSprites[0].setClip(171 - p2HealthDisplay + healthBarUnfold, 45, p2HealthDisplay, 10);
			battleHudSprites[0].drawFrame(graphics, 88, 104, 140);
		}
		battleHudSprites[0].setClip(171 - animOffset + healthBarUnfold, 45, 70, 10);
		battleHudSprites[0].drawFrame(graphics, 88, 104, 13);

		// 气槽
		p1Energy = player1.energy / player1.energyPerLevel;
		// Energy is split into whole levels and a remainder. With 1250 energy and 1000 per level,
		// the level is 1 and the gauge is 58 * 250 / 1000 = 14 pixels. Level n shows frame 31 + n
		// - 1.
		p1EnergyRemainder = player1.energy % player1.energyPerLevel;
		animOffset = 58 * p1EnergyRemainder / player1.energyPerLevel;
		battleHudSprites[0].setClip(27, 193, animOffset, 12);
		battleHudSprites[0].drawFrame(graphics, 88, 104, 14);

		p2Energy = player2.energy / player2.energyPerLevel;
		p2EnergyRemainder = player2.energy % player2.energyPerLevel;
		animOffset = 58 * p2EnergyRemainder / player2.energyPerLevel;
		battleHudSprites[0].setClip(149 - animOffset, 193, animOffset, 12);
		battleHudSprites[0].drawFrame(graphics, 88, 104, 15);

		battleHudSprites[0].setClip(0, 0, 176, 208);
		battleHudSprites[0].drawFrame(graphics, 88, 104, 11);
		if (p1Energy != 0) {
			battleHudSprites[0].drawFrame(graphics, 18, 195, 31 + p1Energy - 1);
		}
		if (p2Energy != 0) {
			battleHudSprites[0].drawFrame(graphics, 158, 195, 31 + p2Energy - 1);
		}

		// Shown when player 1 is below half health and its flag 40 is 0, outside modes 9 and 10.
		// It blinks off one frame in four.
		if (gameMode != 10 && player1.health < player1.maxHealth / 2 && player1.flags[40] == 0 && gameMode != 9) {// 血量过半时提示隐藏超杀
			scrollX++;
			if (scrollX % 4 != 0) {
				drawCenteredText("\u9690\u85cf\u8d85\u6740\u53ef\u4ee5\u53d1\u52a8\uff01", 12253693, 18270, 88, 57, 17);
			}
		}

		// 连击数
		if (gameMode != 9) {
			// Combo counts above 1 show while each fighter's display timer runs. The tens digit is
			// drawn only for 10 hits or more, using frames 19 plus each digit.
			if (player1.comboDisplayTimer > 0) {
				player1.comboDisplayTimer--;
				if (player1.comboHits > 1) {
					drawSprite(battleHudSprites[2], 58, 69);
					if (player1.comboHits / 10 > 0) {
						battleHudSprites[2].drawFrame(graphics, 17, 69, 19 + player1.comboHits / 10);
					}
					battleHudSprites[2].drawFrame(graphics, 29, 69, 19 + player1.comboHits % 10);
				}
			}
			if (player2.comboDisplayTimer > 0) {
				player2.comboDisplayTimer--;
				if (player2.comboHits > 1) {
					drawSprite(battleHudSprites[2], 147, 69);
					if (player2.comboHits / 10 > 0) {
						battleHudSprites[2].drawFrame(graphics, 99, 69, 19 + player2.comboHits / 10);
						battleHudSprites[2].drawFrame(graphics, 118, 69, 19 + player2.comboHits % 10);
					} else {
						battleHudSprites[2].drawFrame(graphics, 118, 69, 19 + player2.comboHits % 10);
					}
				}
			}
		}

		battleHudSprites[0].setClip(0, 0, 176, 208);
		if (player1.roundsWon > 0) {
			battleHudSprites[0].drawFrame(graphics, 88, 104, 16);
		}
		if (player2.roundsWon > 0) {
			battleHudSprites[0].drawFrame(graphics, 88, 104, 17);
		}

		// Timer digits are frames timeLeft / 10 and timeLeft % 10. A fixed label replaces them in
		// the tutorial, and another when the timer is off or in mode 3.
		if (timeSetting != 2 && gameMode != 9 && gameMode != 3) {
			battleHudSprites[0].drawFrame(graphics, 82, 45, timeLeft / 10);
			battleHudSprites[0].drawFrame(graphics, 92, 45, timeLeft % 10);
		} else if (gameMode == 9) {
			drawCenteredText("\u6559\u5b66", 16777215, 18270, 88, 45, 33);
		} else {
			drawCenteredText("\u65e0\u9650", 16777215, 18270, 88, 45, 33);
		}

		if (gameMode == 9 && storyUnlocked && tutorialRun == 0) {// 可跳过教学
			graphics.setClip(0, 188, 176, 20);
			graphics.setFont(smallFont);
			drawSoftKeys(2, false);
		}

		graphics.setColor(8381434);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillTriangle(12, 201, 2, 201, 8, 207);
		graphics.setColor(0);
	}

	/**
	 * One story load step per frame. Steps 0 to 8 return 1 and any later step returns 0, which
	 * tells state 30 to start the intro.
	 */
	private final int runStoryLoadStep(int step) {
		switch (step) {
		case 0:
			charOrder = null;
			stageIndex = 0;
			stopAllMusic();
			releaseBattleResources();
			return 1;
		case 1:
			loadRecord();
			screenOffsetX = 0;
			screenOffsetY = 0;
			return 1;
		case 2:
			return 1;
		case 3:
			mainMenuBgSet.loadResource("/mainmenu");
			mainMenuBgSet.prepare(0, 0);
			return 1;
		case 4:
			mainMenuSprites[0] = new Sprite(-1, -1, 1, 0, mainMenuBgSet, true);
			mainMenuSprites[1] = new Sprite(-1, -1, 1, 1, mainMenuBgSet, true);
			mainMenuSprites[2] = new Sprite(-1, -1, 1, 2, mainMenuBgSet, true);
			mainMenuSprites[3] = new Sprite(-1, -1, 1, -1, mainMenuBgSet, false);
			return 1;
		case 5:
			introShaolinSheet = new SpriteSheet();
			introShaolinSheet.loadResource("/ShaoLin");
			introShaolinSheet.loadImages("/ShaolinP");
			return 1;
		case 6:
			introShaolinSprite = new Sprite(-1, -1, 16, 21, introShaolinSheet, true);
			introGaibangSheet = new SpriteSheet();
			introGaibangSheet.loadResource("/GaiBang");
			introGaibangSheet.loadImages("/GaiBangP");
			return 1;
		case 7:
			introGaibangSprite = new Sprite(-1, -1, 20, 22, introGaibangSheet, true);
			effectSet.loadResource("/effect");
			effectSet.loadImages("/effectP");
			effectSprites[0] = new Sprite(-1, -1, 22, 6, effectSet, true);
			effectSprites[1] = new Sprite(-1, -1, 22, 0, effectSet, true);
			return 1;
		case 8:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Steps 0 to 4 return 1. Step 5 returns 0 and ends menu loading. Step 2 rereads anim.bin so
	 * data dropped for a battle is back.
	 */
	private final int runMenuLoadStep(int step) {
		switch (step) {
		case 0:
			menuSelection = 0;
			charOrder = null;
			stageIndex = 0;
			stopAllMusic();
			releaseBattleResources();
			return 1;
		case 1:
			loadRecord();
			screenOffsetX = 0;
			screenOffsetY = 0;
			return 1;
		case 2:
			try {
				DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
				while (readAnimEntry(inputStream)) {
				}
				inputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return 1;
		case 3:
			mainMenuBgSet.loadResource("/mainmenu");
			mainMenuBgSet.prepare(0, 0);
			return 1;
		case 4:
			mainMenuSprites[0] = new Sprite(-1, -1, 1, 0, mainMenuBgSet, true);
			mainMenuSprites[1] = new Sprite(-1, -1, 1, 1, mainMenuBgSet, true);
			mainMenuSprites[2] = new Sprite(-1, -1, 1, 2, mainMenuBgSet, true);
			mainMenuSprites[3] = new Sprite(-1, -1, 1, -1, mainMenuBgSet, false);
			return 1;
		default:
			return 0;
		}
	}

	// 启动时分帧初始化
	private final int runInitStep(int step) {
		// Steps 0 to 8 return 1 and later steps -1. Step 4 creates the shared UI sprites used by
		// dialogs, hints, cursors and frames on all later screens.
		switch (step) {
		case 0:
			loadedImages = new Image[1];
			return 1;
		case 1:
			screenOffsetX = 0;
			screenOffsetY = 0;
			return 1;
		case 2:
			logoSheet.loadResource("/BJAlogo");
			logoSheet.prepare(0, 0);
			logoSprite = new Sprite(-1, -1, 0, 0, logoSheet, true);
			return 1;
		case 3:
			return 1;
		case 4:
			uiSheet.loadResource("/arrow");
			uiSheet.loadImages("/arrowP");
			uiSprites[0] = new Sprite(-1, -1, 2, 0, uiSheet, true);
			uiSprites[1] = new Sprite(-1, -1, 2, 1, uiSheet, true);
			uiSprites[5] = new Sprite(-1, -1, 2, 5, uiSheet, true);
			uiSprites[8] = new Sprite(-1, -1, 2, 8, uiSheet, true);
			uiSprites[7] = new Sprite(-1, -1, 2, 7, uiSheet, true);
			uiSprites[9] = new Sprite(-1, -1, 2, 9, uiSheet, true);
			uiSprites[3] = new Sprite(-1, -1, 2, 3, uiSheet, true);
			uiSprites[4] = new Sprite(-1, -1, 2, 4, uiSheet, true);
			uiSprites[10] = new Sprite(-1, -1, 2, 10, uiSheet, true);
			return 1;
		case 5:
			return 1;
		case 6:
			return 1;
		case 7:
			return 1;
		case 8:
			loadRecord();
			if (firstRun) {// 首次运行使用默认设置
				difficulty = 1;
				timeSetting = 0;
			}
			return 1;
		default:
			return -1;
		}
	}

	/**
	 * Drops both fighters and releases every battle and selection sheet. Calling release again on
	 * an already released sheet is part of the normal flow here.
	 */
	private final void releaseBattleResources() {
		player1 = null;
		player2 = null;
		hudSet.release();
		tutorialSet.release();
		helpSet.release();
		deciderSet.release();
		selectSet.release();
		colorSet.release();
		hudSet.release();
		teachSet.release();
		player1Sheet.release();
		player2Sheet.release();
		effectSet.release();
		releaseSelectResources();
		System.gc();
	}

	/**
	 * Releases and nulls each portrait sheet and sprite that exists. Later users either check for
	 * null or load the sheet again.
	 */
	private final void releaseSelectResources() {
		if (null != emeiSet) {
			emeiSet.release();
			emeiSet = null;
		}
		if (null != emeiSprite) {
			emeiSprite.release();
			emeiSprite = null;
		}
		if (null != gaibangSet) {
			gaibangSet.release();
			gaibangSet = null;
		}
		if (null != gaibangSprite) {
			gaibangSprite.release();
			gaibangSprite = null;
		}
		if (null != mingjiaoSet) {
			mingjiaoSet.release();
			mingjiaoSet = null;
		}
		if (null != mingjiaoSprite) {
			mingjiaoSprite.release();
			mingjiaoSprite = null;
		}
		if (null != shaolinSelectSet) {
			shaolinSelectSet.release();
			shaolinSelectSet = null;
		}
		if (null != shaolinSprite) {
			shaolinSprite.release();
			shaolinSprite = null;
		}
		if (null != wudangSelectSet) {
			wudangSelectSet.release();
			wudangSelectSet = null;
		}
		if (null != wudangSprite) {
			wudangSprite.release();
			wudangSprite = null;
		}
		if (null != wuduSet) {
			wuduSet.release();
			wuduSet = null;
		}
		if (null != wuduSprite) {
			wuduSprite.release();
			wuduSprite = null;
		}
		if (null != randomSet) {
			randomSet.release();
			randomSet = null;
		}
		if (null != randomSprite) {
			randomSprite.release();
			randomSprite = null;
		}
		System.gc();
	}

	/**
	 * Anchor 36 is left-bottom at x 2 and anchor 40 right-bottom at x 174, the two softkey
	 * corners. The clip is limited to the bottom 20 pixels.
	 */
	private final void drawSoftKeys(int labelIndex, boolean isLeftSideLayout) {
		graphics.setClip(0, 188, 176, 20);
		graphics.setFont(smallFont);
		if (isLeftSideLayout) {
			drawCenteredText(buttonLabels[labelIndex], 0, 5370096, 2, 208, 36);
			return;
		}
		drawCenteredText(buttonLabels[labelIndex], 0, 5370096, 174, 208, 40);
	}

	// 带阴影的文字
	static final void drawCenteredText(String textValue, int textColor, int shadowColor, int textX, int textY, int anchor) {
		// Draws the text twice, the shadow one pixel down and right first. The clip is reset to
		// the full screen and the colour to black, so a clip set by the caller is lost.
		graphics.setFont(smallFont);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(shadowColor);
		graphics.drawString(textValue, textX + 1, textY + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(textValue, textX, textY, anchor);
		graphics.setColor(0);
	}

	/**
	 * Moves and draws one body part. partMoveMode -1 follows the anchor, 0 moves freely with
	 * velocity (x scaled by facing), and a positive n follows the anchor while gathering velocity
	 * for n frames before counting down to free motion. Movement stops during freeze frames unless
	 * the part ignores them.
	 */
	public final void drawBodyPart(Fighter player, int id) {
		// On a part's first frame its flip is fixed from facing times partDirection: zero or
		// negative means flipped.
		if (player.partFrames[id] == 1) {
			player.partFlip[id] = player.facing * player.partDirection[id] <= 0;
		}
		if (player.freezeFrames <= 0 || player.partIgnoreFreeze[id] == 1) {
			switch (player.partMoveMode[id]) {
			case -1:// 跟随角色锚点
				player.followAnchor(player, player.partPos, player.partAnchor[id], player.partOffsets[id * 2], player.partOffsets[id * 2 + 1], id * 2);
				break;
			case 0:// 按速度与加速度自由运动
				player.partVelocity[id * 2] += player.partAccel[id * 2];
				player.partVelocity[id * 2 + 1] += player.partAccel[id * 2 + 1];
				player.partPos[id * 2] += player.partVelocity[id * 2] * player.facing;
				player.partPos[id * 2 + 1] += player.partVelocity[id * 2 + 1];
				break;
			default:
				player.followAnchor(player, player.partPos, player.partAnchor[id], player.partOffsets[id * 2], player.partOffsets[id * 2 + 1], id * 2);
				player.partVelocity[id * 2] += player.partAccel[id * 2];
				player.partVelocity[id * 2 + 1] += player.partAccel[id * 2 + 1];
				player.partMoveMode[id]--;
				break;
			}
		}
		drawSprite(player.partSprites[id], player.partPos[id * 2] + screenOffsetX, player.partPos[id * 2 + 1] + screenOffsetY, player.partFlip[id]);
	}

	/**
	 * Hit effects and sparks are drawn at their world position plus the screen offset each frame.
	 * A slot is freed when its animation finishes.
	 */
	public final void drawCharacterEffects(Fighter player) {
		graphics.setClip(0, 0, 176, 208);
		for (int i = 0; i < player.hitEffectActive.length; i++) {
			if (player.hitEffectActive[i] != 0) {
				player.hitEffectFrames[i]++;
				drawSprite(player.hitEffectSprites[i], player.hitEffectPos[i * 2] + screenOffsetX, player.hitEffectPos[i * 2 + 1] + screenOffsetY, player.hitEffectFlip[i]);
				if (player.hitEffectSprites[i].finished) {
					player.hitEffectActive[i] = 0;
				}
			}
		}
		for (int i = 0; i < player.sparkActive.length; i++) {
			if (player.sparkActive[i] != 0) {
				player.sparkFrames[i]++;
				drawSprite(player.sparkSprites[i], player.sparkPos[i * 2] + screenOffsetX, player.sparkPos[i * 2 + 1] + screenOffsetY, player.sparkFlip[i]);
				if (player.sparkSprites[i].finished) {
					player.sparkActive[i] = 0;
				}
			}
		}
	}

	/**
	 * partLife -2 keeps a part until its animation ends, -1 keeps it forever, 0 removes it, and a
	 * positive count draws it that many frames. Parts marked cancelable vanish when the fighter's
	 * actionType becomes 20.
	 */
	public final void drawCharacterLayer(Fighter player, int layerIndex) {
		graphics.setClip(0, 0, 176, 208);
		for (int i = 0; i < player.partActive.length; i++) {
			if (player.partActive[i] != 0 && player.partLayer[i] == drawLayers[layerIndex]) {
				player.partFrames[i]++;
				switch (player.partLife[i]) {
				case -2:// 播放完即消失
					drawBodyPart(player, i);
					if (player.partSprites[i].finished) {
						player.partActive[i] = 0;
					}
					break;
				case -1:// 一直存在
					drawBodyPart(player, i);
					break;
				case 0:
					player.partActive[i] = 0;
					break;
				default:
					drawBodyPart(player, i);
					player.partLife[i]--;
					break;
				}
				if (player.partCancelable[i] != 0 && player.actionType == 20) {
					player.partActive[i] = 0;
				}
			}
		}

		for (int i = 0; i < player.projectileActive.length; i++) {
			if (player.projectileActive[i] != 0 && player.projectileLayer[i] == drawLayers[layerIndex]) {
				// When the delay reaches exactly 0 the projectile stops, then switches to its
				// follow-up animation or is removed if that is -1. The delay then becomes -1, so
				// this runs once. Positive delays count down only while the owner is not frozen.
				if (player.projectileDelay[i] == 0) {
					if (player.projectileNextAnim[i] != -1) {
						player.projectileSprites[i].setAnimation(player.projectileNextAnim[i]);
					} else {
						player.projectileActive[i] = 0;
						player.projectileDataA[i] = null;
						player.projectileDataB[i] = null;
					}
					player.projectileVelocity[i * 2] = 0;// 速度归零
					player.projectileVelocity[i * 2 + 1] = 0;
					player.projectileAccel[i * 2] = 0;// 加速度归零
					player.projectileAccel[i * 2 + 1] = 0;
					player.projectileDelay[i]--;
				} else if (player.projectileDelay[i] > 0 && player.freezeFrames <= 0) {
					player.projectileDelay[i]--;
				}

				player.drawCount++;
				player.projectileFrames[i]++;
				drawSprite(player.projectileSprites[i], player.projectilePos[i * 2] + screenOffsetX, player.projectilePos[i * 2 + 1] + screenOffsetY, player.projectileFlip[i]);
				// Motion is applied after drawing, so a projectile shows where it was at the start
				// of the frame. It stays still while held or frozen.
				if (player.projectileHold[i] <= 0 && player.freezeFrames <= 0) {
					player.projectileVelocity[i * 2] += player.projectileAccel[i * 2];
					player.projectileVelocity[i * 2 + 1] += player.projectileAccel[i * 2 + 1];
					player.projectilePos[i * 2] += player.projectileVelocity[i * 2];
					player.projectilePos[i * 2 + 1] += player.projectileVelocity[i * 2 + 1];
				}
				// 播放完或飞出屏幕时移除
				if (player.projectileSprites[i].finished
						|| player.projectilePos[i * 2] + screenOffsetX > 176 + player.projectileWidth[i]
						|| player.projectilePos[i * 2] + screenOffsetX < -player.projectileWidth[i]
						|| player.projectilePos[i * 2 + 1] + screenOffsetY < -player.projectileHeight[i]
						|| player.projectilePos[i * 2 + 1] + screenOffsetY > 208 + player.projectileHeight[i]) {
					player.projectileActive[i] = 0;
					player.projectileDataA[i] = null;
					player.projectileDataB[i] = null;
				}
			}
		}
	}

	/**
	 * Returns a value from minValue up to maxValue - 1. The unsigned shift makes the random int
	 * non-negative before the modulo. randomRange(0, 6) gives 0 to 5, and equal bounds return that
	 * bound.
	 */
	static final int randomRange(int minValue, int maxValue) {
		if (maxValue != minValue) {
			return minValue + (randomSource.nextInt() >>> 1) % (maxValue - minValue);
		}
		return maxValue;
	}

	/**
	 * Only OR-ing into the buffer means a press between two frames is not lost. pollKeys applies
	 * it at the next paint.
	 */
	public final void keyPressed(int keyCode) {
		keyPressBuffer |= keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keyReleaseBuffer |= keyToMask(keyCode);
	}

	// 按键码到位掩码的映射
	private static final int keyToMask(int keyCode) {
		// The absolute value makes negative key codes map like their positive counterparts.
		// Unknown codes give mask 0, so they are ignored.
		switch (Math.abs(keyCode)) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 4;
		case 4:
			return 8;
		case 5:
			return 16;
		case 6:// 左软键
			return 0x200000;
		case 7:// 右软键
			return 0x400000;
		case 35:// '#'
			return 0x80000;
		case 42:// '*'
			return 0x40000;
		case 48:// '0'
			return 0x20000;
		case 49:// '1'
			return 0x100;
		case 50:// '2'
			return 0x200;
		case 51:// '3'
			return 0x400;
		case 52:// '4'
			return 0x800;
		case 53:// '5'
			return 0x1000;
		case 54:// '6'
			return 0x2000;
		case 55:// '7'
			return 0x4000;
		case 56:// '8'
			return 0x8000;
		case 57:// '9'
			return 0x10000;
		default:
			return 0;
		}
	}

	// 触摸屏按区域模拟数字键
	protected final void pointerPressed(int x, int y) {
		// The touch area is a grid: rows from y 58 to 128, 128 to 198 and 198 to 268 with columns
		// from x 0 to 80, 80 to 160 and 160 to 240 act as keys 1 to 9, and the middle column below
		// them as '0'.
		if (y >= 58 && y <= 128) {
			if (x > 0 && x < 80) {
				keyPressBuffer |= keyToMask(49);
			}
			if (x > 80 && x < 160) {
				keyPressBuffer |= keyToMask(50);
			}
			if (x > 160 && x < 240) {
				keyPressBuffer |= keyToMask(51);
			}
		} else if (y > 128 && y < 198) {
			if (x >= 0 && x < 80) {
				keyPressBuffer |= keyToMask(52);
			}
			if (x >= 80 && x < 160) {
				keyPressBuffer |= keyToMask(53);
			}
			if (x > 160 && x < 240) {
				keyPressBuffer |= keyToMask(54);
			}
		} else if (y > 198 && y < 268) {
			if (x >= 0 && x < 80) {
				keyPressBuffer |= keyToMask(55);
			}
			if (x >= 80 && x < 160) {
				keyPressBuffer |= keyToMask(56);
			}
			if (x > 160 && x < 240) {
				keyPressBuffer |= keyToMask(57);
			}
		} else {
			if (y > 268 && y < 320 && x >= 80 && x < 160) {
				keyPressBuffer |= keyToMask(48);
				return;
			}
			if (y > 300 && y < 320) {
				if (x >= 0 && x < 50) {
					keyPressBuffer |= keyToMask(21);
				}
				if (x > 190 && x < 240) {
					keyPressBuffer |= keyToMask(22);
				}
			}
		}
	}

	/**
	 * Any touch release releases every key a touch can press, whatever the position.
	 */
	protected final void pointerReleased(int x, int y) {
		keyReleaseBuffer |= keyToMask(49);
		keyReleaseBuffer |= keyToMask(50);
		keyReleaseBuffer |= keyToMask(51);
		keyReleaseBuffer |= keyToMask(52);
		keyReleaseBuffer |= keyToMask(53);
		keyReleaseBuffer |= keyToMask(54);
		keyReleaseBuffer |= keyToMask(55);
		keyReleaseBuffer |= keyToMask(56);
		keyReleaseBuffer |= keyToMask(57);
		keyReleaseBuffer |= keyToMask(21);
		keyReleaseBuffer |= keyToMask(48);
		keyReleaseBuffer |= keyToMask(22);
	}

	// 按键轮询
	private static final void pollKeys() {
		// A key pressed and released between two frames is kept down for exactly one frame: the
		// release is applied before the press, and keyEdge remembers the key so the next poll
		// clears it. The new-press test keyState & ~prevKeyState fires on the first of those
		// frames.
		prevKeyState = keyState;
		keyState &= ~keyReleaseBuffer;
		keyState &= ~keyEdge;
		keyEdge = keyPressBuffer & keyReleaseBuffer;
		keyState |= keyPressBuffer;
		keyPressBuffer = 0;
		keyReleaseBuffer = 0;
	}

	/**
	 * Clears held keys but not the buffers, so presses made while hidden still arrive on the next
	 * poll.
	 */
	static final void clearKeys() {
		keyState = 0;
		prevKeyState = 0;
		keyEdge = 0;
	}

	/**
	 * Allocates 38 slots in each Sprite table and reads entries until readAnimEntry returns false,
	 * then prepares the music slots.
	 */
	final void loadAnimData() {
		try {
			DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			Sprite.moduleData = new short[38][];
			Sprite.frameData = new short[38][];
			Sprite.frameBoxes = new short[38][];
			Sprite.frameIndex = new short[38][];
			Sprite.animIndex = new short[38][];
			Sprite.animFrameIds = new byte[38][];
			Sprite.animFrameDelays = new byte[38][];
			Sprite.animFrameOffsets = new byte[38][];
			while (readAnimEntry(inputStream)) {
			}
			inputStream.close();
		} catch (IOException err) {
			err.printStackTrace();
		}
		loadMusicAll();
	}

	/**
	 * Reads one animation entry: an unsigned byte id (255 ends the file), a 16-bit module count
	 * with 5 shorts per module, and a frame count. Frames are stored as part counts times 4 added
	 * up into frameIndex, so two frames of 2 and 3 parts give 0, 8 and 20. Then come 12 box shorts
	 * per frame, kept only for ids 16 and up, and animation frame lists of ids, delays and two
	 * offset bytes each.
	 */
	public static final boolean readAnimEntry(DataInputStream dataStream) {
		try {
			if (dataStream.available() <= 0) {
				return false;
			}
			int animID;
			if ((animID = readAnimInt(dataStream, 3)) == 255) {
				return false;
			}

			int moduleCount = readAnimInt(dataStream, 4);
			Sprite.moduleData[animID] = new short[5 * moduleCount];
			for (int i = 0; i < 5 * moduleCount; i++) {
				Sprite.moduleData[animID][i] = dataStream.readShort();
			}

			int frameCount = readAnimInt(dataStream, 3);
			Sprite.frameIndex[animID] = new short[frameCount + 1];
			int index = 0;
			for (int i = 1; i <= frameCount; i++) {
				index += readAnimInt(dataStream, 3) * 4;
				Sprite.frameIndex[animID][i] = (short) index;
			}

			Sprite.frameData[animID] = new short[index];
			for (int i = 0; i < index; i++) {
				Sprite.frameData[animID][i] = dataStream.readShort();
			}

			if (animID >= 16) {// 只有角色动画需要碰撞框数据
				Sprite.frameBoxes[animID] = new short[12 * frameCount];
				for (int i = 0; i < 12 * frameCount; i++) {
					Sprite.frameBoxes[animID][i] = dataStream.readShort();
				}
			} else {
				for (int i = 0; i < 12 * frameCount; i++) {
					dataStream.readShort();
				}
			}
			System.gc();

			int animCount = readAnimInt(dataStream, 3);
			Sprite.animIndex[animID] = new short[animCount + 1];
			int frameTotal = 0;
			for (int i = 1; i <= animCount; i++) {
				frameTotal += readAnimInt(dataStream, 3);
				Sprite.animIndex[animID][i] = (short) frameTotal;
			}

			Sprite.animFrameIds[animID] = readBytes(dataStream, frameTotal);
			Sprite.animFrameDelays[animID] = readBytes(dataStream, frameTotal);
			Sprite.animFrameOffsets[animID] = readBytes(dataStream, frameTotal << 1);

			// During opponent setup, the menu, select and colour preview animations are dropped,
			// as are all character animations except the two fighting.
			if (state == 13) {// 进入战斗前释放用不到的动画数据
				Sprite.frameData[0] = null;
				Sprite.frameData[1] = null;
				Sprite.frameData[5] = null;
				Sprite.frameData[36] = null;
				Sprite.frameData[30] = null;
				Sprite.frameData[31] = null;
				Sprite.frameData[32] = null;
				Sprite.frameData[33] = null;
				Sprite.frameData[34] = null;
				Sprite.frameData[35] = null;
				Sprite.moduleData[0] = null;
				Sprite.moduleData[5] = null;
				for (int i = 16; i <= 21; i++) {
					if (selectedChars[1] + 16 != i && selectedChars[0] + 16 != i) {
						Sprite.frameData[i] = null;
						Sprite.moduleData[i] = null;
					}
				}
			}
			return true;
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
	}

	/**
	 * Type 0 reads a signed byte, 1 a short, 2 an int and 3 an unsigned byte; any other type reads
	 * an unsigned short. A read error returns 0.
	 */
	public static final int readAnimInt(DataInputStream dataStream, int type) {
		try {
			if (type == 0) {
				return dataStream.readByte();
			}
			if (type == 1) {
				return dataStream.readShort();
			}
			if (type == 2) {
				return dataStream.readInt();
			}
			if (type == 3) {
				return dataStream.readUnsignedByte();
			}
			return dataStream.readUnsignedShort();
		} catch (Exception err) {
			err.printStackTrace();
			return 0;
		}
	}

	/**
	 * On a read error the array is still returned, with the unread bytes left at 0.
	 */
	public static final byte[] readBytes(DataInputStream input, int length) {
		byte[] data = new byte[length];
		try {
			input.readFully(data);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return data;
	}

	public final void drawSprite(Sprite sprite, int x, int y) {
		drawSpriteFull(sprite, x, y, false, false);
	}

	public final void drawSprite(Sprite sprite, int x, int y, boolean flipX) {
		drawSpriteFull(sprite, x, y, flipX, false);
	}

	/**
	 * Sets the position, updates the sprite and draws it. Sprite.draw takes the vertical flip
	 * before the horizontal one.
	 */
	public final void drawSpriteFull(Sprite sprite, int x, int y, boolean flipX, boolean flipY) {
		sprite.setPosition(x, y);
		sprite.update();
		sprite.draw(graphics, flipY, flipX);
	}

	/**
	 * Loads entry tileIndex of the tileset pak into screenImages[targetSlot].
	 */
	final int loadTileset(int tileIndex, int frameIndex, int targetSlot) {
		loadPakImage("/TILESET1.pak", 0, tileIndex, frameIndex, 0, targetSlot);
		if ((state == 19) || (state == 12) || (state == 13)) {
			int width = screenImages[targetSlot].getWidth();
			int height = screenImages[targetSlot].getHeight();
			int[] rgbData = new int[width * height];
			screenImages[targetSlot].getRGB(rgbData, 0, width, 0, 0, width, height);
		}
		System.gc();
		return 1;
	}

	// 打开 pak 文件并定位到指定条目
	static final void openPak(String pakPath, int entryIndex) {
		// The stream is reopened on each call. The directory (a 16-bit little-endian count
		// followed by 32-bit little-endian offsets) is parsed only when the path differs by
		// reference from the last one. Otherwise the fresh stream must skip the header as well as
		// the entry offset.
		try {
			pakStream = new DataInputStream(pakPath.getClass().getResourceAsStream(pakPath));
			int offset = 0;
			if (pakPath != currentPak) {
				currentPak = pakPath;
				pakCount = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
				pakHeaderSize = 2 + (pakCount << 2);
				int first = 0;
				if (pakPath.equals("/SFX.pak")) {
					first = entryIndex;
					pakCount += entryIndex;
				}
				for (int i = first; i < pakCount; i++) {
					pakOffsets[i] = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8
							| ((pakStream.read() & 0xff) << 16 | (pakStream.read() & 0xff) << 24);
					if (i != 0) {
						// Sizes come from consecutive offsets, so the last entry in the directory
						// gets no size.
						pakSizes[i - 1] = pakOffsets[i] - pakOffsets[i - 1];
					}
				}
			} else {
				offset = pakHeaderSize;// 跳过头索引
			}
			int skip = offset + pakOffsets[entryIndex];
			byte[] data = new byte[1024];
			// Skips in 1024-byte reads. An offset of 2500 reads 1024, 1024 and then 452.
			for (; skip > 1024; skip -= 1024) {
				pakStream.readFully(data, 0, 1024);
			}
			if (skip > 0) {
				pakStream.readFully(data, 0, skip);
			}
			System.gc();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	static final void closePak() {
		try {
			pakStream.close();
			pakStream = null;
		} catch (Exception err) {
			err.printStackTrace();
		}
		System.gc();
	}

	/**
	 * An entry holds three 16-bit lengths, a header, a trailer, a frame count and fixed-size
	 * frames. The chosen frame is placed between header and trailer in one 35840-byte buffer and
	 * decoded as a single image. Indices 13 and up are reduced by 13. Any failure returns -1 and
	 * leaves the image slot unchanged.
	 */
	final int loadPakImage(String pakPath, int poolIndex, int entryIndex, int frameIndex, int unused, int targetSlot) {
		byte[] buffer = new byte[35840];
		int headerLength;
		int trailerLength;
		int frameLength;
		try {
			if (loadedImages[poolIndex] != null) {
				loadedImages[poolIndex] = null;
				System.gc();
			}
			openPak(pakPath, entryIndex >= 13 ? entryIndex - 13 : entryIndex);
			headerLength = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			trailerLength = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			frameLength = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			pakStream.readFully(buffer, 0, headerLength);
			pakStream.readFully(buffer, headerLength + frameLength, trailerLength);
			int frameCount = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			if (frameCount < frameIndex) {
				return -1;
			}
			if (frameIndex != 0) {
				pakStream.skip(frameIndex * frameLength);
			}
			pakStream.readFully(buffer, headerLength, frameLength);
		} catch (Exception err) {
			err.printStackTrace();
			return -1;
		}
		closePak();
		try {
			screenImages[targetSlot] = Image.createImage(buffer, 0, headerLength + frameLength + trailerLength);
		} catch (Exception err) {
			return -1;
		}
		System.gc();
		return 1;
	}

	static final void loadMusic(int musicIndex) {
		if (musicIndex == musicIndex) {
			return;
		}
		try {
			openPak("/BGM.pak", musicIndex);
			byte[] audio = new byte[pakSizes[musicIndex]];
			pakStream.readFully(audio);
			closePak();
			musicData[musicIndex] = audio;
			System.gc();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Does nothing while music is off. Otherwise it stops only the music player, then builds,
	 * prefetches and starts a MIDI player from the stored bytes with a volume level from 0 to 100.
	 * Callers pass 99 loops for background tracks and 1 for one-shot tracks.
	 */
	static final void playMidi(int musicId, int loopCount, int volume) {
		if (!musicOn) {
			return;
		}
		try {
			stopMusic(true, false);
			ByteArrayInputStream input = new ByteArrayInputStream(musicData[musicId]);
			currentMusicPlayer = Manager.createPlayer(input, "audio/midi");
			input.close();
			System.gc();
			currentMusicPlayer.realize();
			currentMusicPlayer.prefetch();
			((VolumeControl) ((Controllable) currentMusicPlayer).getControl("VolumeControl")).setLevel(volume);
			currentMusicPlayer.setLoopCount(loopCount);
			currentMusicPlayer.start();
			lastMusicId = musicId;
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	// 判断音乐是否正在播放
	static final boolean isMusicPlaying(int musicId, boolean isMusic) {
		// Player state 400 is STARTED. The music check compares against lastMusicId and the effect
		// check against currentMusicId.
		boolean playing = false;
		if ((currentMusicPlayer != null) && isMusic) {
			if ((currentMusicPlayer.getState() == 400) && (lastMusicId == musicId)) {
				playing = true;
			}
		} else if ((currentSfxPlayer.getState() == 400) && (currentSfxPlayer != null) && !isMusic
				&& (currentMusicId == musicId)) {
			playing = true;
		}
		return playing;
	}

	static final void stopAllMusic() {
		stopMusic(true, true);
	}

	/**
	 * Both flags close both players unconditionally. Music alone is closed only when its track id
	 * is at most 8 and it is playing; effects alone only when their id is at least 8 and playing.
	 */
	static final void stopMusic(boolean stopMusic, boolean stopSfx) {
		try {
			if (stopSfx && stopMusic) {
				if (currentMusicPlayer != null) {
					currentMusicPlayer.stop();
					currentMusicPlayer.deallocate();
					currentMusicPlayer.close();
					currentMusicPlayer = null;
				}
				if (currentSfxPlayer != null) {
					currentSfxPlayer.stop();
					currentSfxPlayer.deallocate();
					currentSfxPlayer.close();
					currentSfxPlayer = null;
				}
			} else if (stopMusic) {
				if ((currentMusicPlayer != null) && (lastMusicId <= 8) && isMusicPlaying(lastMusicId, true)) {
					currentMusicPlayer.stop();
					currentMusicPlayer.deallocate();
					currentMusicPlayer.close();
					currentMusicPlayer = null;
				}
			} else if (stopSfx && (currentSfxPlayer != null) && (currentMusicId >= 8) && isMusicPlaying(currentMusicId, false)) {
				currentSfxPlayer.stop();
				currentSfxPlayer.deallocate();
				currentSfxPlayer.close();
				currentSfxPlayer = null;
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Allocates 19 slots shared by music tracks and sound effects and calls loadMusic for each
	 * index.
	 */
	final void loadMusicAll() {
		musicData = new byte[19][];
		for (int i = 0; i < 19; i++) {
			loadMusic(i);
		}
	}

	/**
	 * Ids below 100 are ignored. Other ids play the bytes stored at slot soundId + 8 as WAV,
	 * replacing the current effect.
	 */
	static final void playWav(int soundId, int loopCount, int volume, int unused) {
		if (soundId < 100) {
			return;
		}
		soundId += 8;
		try {
			stopMusic(false, true);
			ByteArrayInputStream input = new ByteArrayInputStream(musicData[soundId]);
			currentSfxPlayer = Manager.createPlayer(input, "audio/x-wav");
			System.gc();
			currentSfxPlayer.realize();
			currentSfxPlayer.prefetch();
			((VolumeControl) ((Controllable) currentSfxPlayer).getControl("VolumeControl")).setLevel(volume);
			currentSfxPlayer.setLoopCount(loopCount);
			currentSfxPlayer.start();
			currentMusicId = soundId;
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Stops audio and drops every stored track and the array itself. Only the quit path calls it.
	 */
	static final void unloadMusic() {
		try {
			stopAllMusic();
			for (int i = 0; i < 19; i++) {
				musicData[i] = null;
			}
			musicData = null;
			System.gc();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Layout: bytes 0 to 4 hold difficulty, time, vibration, music and effects; bytes 5 to 68 the
	 * key bindings; 69 story unlock; 70 unlock level; 71 to 74 the big-endian score. A score of
	 * 15000 is stored as 0, 0, 0x3A, 0x98. The first save adds record 1 and later saves overwrite
	 * it.
	 */
	static final void saveRecord() {
		try {
			int offset = 0;
			RecordStore record = RecordStore.openRecordStore("FTG6", true);
			saveData[offset++] = (byte) difficulty;
			saveData[offset++] = (byte) timeSetting;
			saveData[offset++] = vibrateOn ? (byte) 1 : (byte) 0;
			saveData[offset++] = musicOn ? (byte) 1 : (byte) 0;
			saveData[offset++] = sfxOn ? (byte) 1 : (byte) 0;
			for (int i = 0; i < keyBindings.length; i++) {
				for (int j = 0; j < 2; j++) {
					saveData[offset++] = (byte) (keyBindings[i][j] >> 24 & 0xff);
					saveData[offset++] = (byte) (keyBindings[i][j] >> 16 & 0xff);
					saveData[offset++] = (byte) (keyBindings[i][j] >> 8 & 0xff);
					saveData[offset++] = (byte) (keyBindings[i][j] & 0xff);
				}
			}
			saveData[offset++] = storyUnlocked ? (byte) 1 : (byte) 0;
			saveData[offset++] = (byte) unlockLevel;
			saveData[offset++] = (byte) (totalScore >> 24 & 0xff);
			saveData[offset++] = (byte) (totalScore >> 16 & 0xff);
			saveData[offset++] = (byte) (totalScore >> 8 & 0xff);
			saveData[offset] = (byte) (totalScore & 0xff);

			if (record.getNumRecords() == 0) {
				record.addRecord(saveData, 0, saveData.length);
			} else {
				record.setRecord(1, saveData, 0, saveData.length);
			}
			record.closeRecordStore();
		} catch (Exception err) {
			System.out.println("e" + err.toString());
		}
		System.gc();
	}

	/**
	 * Reads record 1 with the same layout. With no record it only marks firstRun, which makes boot
	 * apply the default difficulty and time. Bytes are read as signed values except inside the
	 * packed ints.
	 */
	final void loadRecord() {
		try {
			int offset = 0;
			RecordStore record = RecordStore.openRecordStore("FTG6", true);
			if (record.getNumRecords() == 0) {
				firstRun = true;
				record.closeRecordStore();
				return;
			}
			firstRun = false;
			byte[] recordData = record.getRecord(1);
			record.closeRecordStore();
			difficulty = recordData[offset++];
			timeSetting = recordData[offset++];
			vibrateOn = recordData[offset++] == 1;
			musicOn = recordData[offset++] == 1;
			sfxOn = recordData[offset++] == 1;
			for (int i = 0; i < keyBindings.length; i++) {
				for (int j = 0; j < 2; j++) {
					keyBindings[i][j] = (recordData[offset++] & 0xff) << 24 | (recordData[offset++] & 0xff) << 16
							| (recordData[offset++] & 0xff) << 8 | recordData[offset++] & 0xff;
				}
			}
			storyUnlocked = recordData[offset++] == 1;
			unlockLevel = recordData[offset++];
			totalScore = (recordData[offset++] & 0xff) << 24 | (recordData[offset++] & 0xff) << 16
					| (recordData[offset++] & 0xff) << 8 | recordData[offset] & 0xff;
		} catch (Exception err) {
			err.printStackTrace();
		}
		System.gc();
	}

	// 用斜线遮盖不可选的选项
	private static final void drawMosaic(Graphics target, int startX, int startY, int width, int height, int color) {
		// Covers the rectangle with diagonal lines every 2 pixels by clipping full-screen strokes
		// to it, then draws option frame 27 at its corner. The clip stays set for the caller.
		int length = Math.max(176, 208);
		target.setClip(startX, startY, width, height);
		target.setColor(color);
		for (int i = 0; i <= length; i += 2) {
			target.drawLine(0, i, i, 0);
		}
		for (int i = length; i >= 0; i -= 2) {
			target.drawLine(length, i, i, length);
		}
		optionSprite.drawFrame(graphics, startX, startY, 27);
	}

	/**
	 * On return to the foreground, keys are cleared. The quit and channel screens end the MIDlet.
	 * A battle or pause reopens as the pause screen. Any other screen except boot shows the resume
	 * dialog with the cursor on its first answer.
	 */
	public final void showNotify() {
		lastPaintMillis = System.currentTimeMillis();
		clearKeys();
		if ((state == 27) || (state == 26)) {
			CMIDlet.instance.notifyDestroyed();
		}
		if ((state != 14) && (state != 19)) {
			if (state != 0) {// 询问是否继续游戏
				menuIndex = 0;
				state = 24;
			}
		} else {
			System.gc();
			state = 19;
		}
		repaintCanvas();
	}

	public final void repaintCanvas() {
		if (paused) {
			paused = false;
		}
		repaint();
	}

	public final void pauseRendering() {
		paused = true;
	}

	/**
	 * Remembers the screen to return to, unless the resume dialog was showing. Then it stops
	 * painting and all audio.
	 */
	public final void hideNotify() {
		if (state != 24) {
			backupState = state;
		}
		pauseRendering();
		stopAllMusic();
		clearKeys();
	}

	/**
	 * Frame loop: repaint and serviceRepaints run one state machine step synchronously, then the
	 * thread yields until 100 ms have passed since the frame began, which caps the game near 10
	 * frames per second.
	 */
	public final void run() {
		while (true) {
			try {
				lastPaintMillis = System.currentTimeMillis();
				if (!paused) {
					repaint();
					serviceRepaints();
				}
				while (System.currentTimeMillis() - lastPaintMillis < 100L) {
					Thread.yield();
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
}
