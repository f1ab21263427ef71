/*
 * Runs one game session as a numbered state machine: update() advances the current state once per
 * tick, paint() draws it, and pressGameKey/releaseGameKey turn key events into flags that the next
 * update() reads and clears. Loading reads levels.bin, bg.bin and bg_images.bin into either a
 * scripted scene (mode 1 or 3) or a board of 10×10 cells of 17 pixels (mode 2). updateGame steps
 * that board's cells, walls, enemies, mines, projectiles and bonuses against a millisecond clock
 * that can be paused for several reasons at once. When the player's gravity changes, the
 * PerspectiveSprite view turns towards it in 15-degree steps while the clock is held. A won
 * attempt is scored into the static per-level tables before the score screen leads on to a scene,
 * the next level or the map, and static members keep sound bookkeeping and the physics constants
 * that loadConfig derives.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  implements CurveTables
{
  public static boolean isPaused = false;
  /**
   * When set, the next updateGame pass in state 1 kills every active enemy that is still alive
   * instead of updating it, and then clears the flag again.
   */
  public boolean killAllEnemies = false;
  /**
   * Any value other than -1 ends a running attempt on the next updateGame with that result, using
   * the same result codes as the field below; it is reset to -1 right after.
   */
  public int forcedResult = -1;
  private MathUtil canvas;
  /**
   * Projected board view; it also plays the opening animation of a board and carries the turning
   * image during a gravity rotation.
   */
  private PerspectiveSprite view;
  /**
   * Screen position of the board's top-left corner, set once in the constructor.
   */
  private int boardX;
  private int boardY;
  /**
   * Angle the view is currently turned to, in degrees 0..345 in steps of 15; it equals the
   * player's gravity angle except during a rotation.
   */
  private int viewAngle;
  /**
   * Current screen state. setState ignores a repeat of the same value, and update and paint branch
   * on it: 1 play or scene, 2 result over the board, 3 loading, 4 loading painted while the map is
   * set up, 5 scores, 6 level map, 7 and 10 black screens, 8 scrolling end text, 9 after dispose.
   */
  private int state = -1;
  /**
   * Outcome of the last attempt: 0 when no enemies remain, 1 when the player's lives reach zero, 2
   * when checkTrapped finds enemies the player can't reach, or whatever forcedResult held.
   */
  private int result = -1;
  /**
   * What the loaded level data holds: 1 the scene from the hasIntro block, 2 the board, 3 the
   * scene from the hasOutro block. loadLevel reads what nextMode asks for and copies it into mode
   * only when loading is done.
   */
  private int mode;
  private int nextMode;
  private boolean hasIntro;
  private boolean hasOutro;
  /**
   * Passed to startLevel after a load from state 3; true when a level is picked on the map, false
   * on a retry, so only a fresh start plays the view's opening animation.
   */
  private boolean freshStart;
  /**
   * Retry flag: releaseLevel keeps view, cachedImage and the decorations, and loadLevel reuses the
   * baked background instead of rebuilding it. loadLevel clears it once the board is ready, so it
   * lasts for one load.
   */
  private boolean keepBackground;
  /**
   * One-shot input flags set by handleKey and acted on by update; setState clears them at the end
   * of every real state change so a press doesn't carry into the next state.
   */
  private boolean confirmPressed;
  private boolean backPressed;
  private boolean exitPressed;
  /**
   * Map move asked for by handleKey in state 6, or -1; it is compared with the arrow codes worked
   * out by updateMapArrows.
   */
  private int pressedDirection;
  /**
   * Level index tapped on the map, or -1; update moves the cursor there, or confirms it when it is
   * already under the cursor.
   */
  private int tappedLevel;
  private Menu creditsMenu;
  private boolean fastScroll;
  private long lastScrollTime;
  /**
   * Queue of panels currently shown. showDialog appends to it, dialogNext moves to the next entry
   * and dialogSkip drops the whole queue; during board play the clock stays paused under reason 3
   * while it is non-null.
   */
  private Menu[] dialogs;
  /**
   * Wall-clock time the latest panel opened; keys that close or skip panels are ignored for 1000
   * ms after it, and the soft-key hints appear only then.
   */
  private long dialogOpenTime;
  private int dialogIndex;
  private boolean dialogNext;
  private boolean dialogSkip;
  /**
   * Scene clock value at which the final outro ended, or 0; update lets the actors of the last
   * step keep animating for 1000 ms more before switching to state 7.
   */
  private int finishTime;
  /**
   * Clock deadline, 3000 ms after the hint opened, after which the rotate and action hint sprites
   * over the player stop being shown.
   */
  private int hintEndTime;
  private boolean showRotateHint;
  private boolean showActionHint;
  /**
   * True while the view turns towards a new gravity angle; rotationStep counts the 15-degree steps
   * of that turn and is handed to the player.
   */
  private boolean rotating;
  private int rotationStep;
  /**
   * Percentage drawn by the loading bar; changed only through setLoadProgress.
   */
  private int loadProgress;
  /**
   * Clock in ms since startLevel with paused time left out; refreshed by updateClock.
   */
  private int elapsed;
  private boolean paused;
  /**
   * Wall-clock start of the attempt, moved forward by the length of each pause so that elapsed
   * skips paused time.
   */
  private long startTime;
  private long pauseTime;
  /**
   * Value of elapsed at the moment the attempt ended; results and the HUD use it instead of the
   * running clock once state 1 is left.
   */
  private int resultTime;
  /**
   * One flag per pause cause; the clock runs only while all five are false. Uses here: 0 makes
   * updateGame return right after updating the clock, 1 the opening view animation, 2 speech in
   * scenes, 3 open panels, 4 a view rotation.
   */
  private boolean[] pauseReasons = new boolean[5];
  private int screenWidth;
  protected int screenHeight;
  private Sprite statusSprite;
  private Sprite[] rotateHintSprites;
  private Sprite actionHintSprite;
  /**
   * Flipped on every paintHud call, so items that blink are drawn on every other painted frame.
   */
  private boolean blink;
  public static int levelCount;
  /**
   * How many levels hold each rank 0..3, recounted from levelRanks whenever the map opens.
   */
  private int[] rankCounts = new int[4];
  /**
   * Best rank per level, 0 the best; resetProgress fills 3, a value no scored attempt produces,
   * and a level only ever stores a lower rank than it had.
   */
  public static byte[] levelRanks = new byte[30];
  /**
   * Best score per level; only a higher score replaces it.
   */
  public static int[] levelScores = new int[30];
  /**
   * Highest level index the map cursor can move forward to; raised by one when the level at that
   * index is won.
   */
  public static int unlockedLevel;
  /**
   * Per-id flags that let each panel of showDialog appear once, until resetProgress clears them.
   */
  public static boolean[] dialogShown = new boolean[15];
  public static int currentLevel;
  private Image cachedImage;
  /**
   * Set by checkTrapped; while true during state 1, updateGame ends the attempt with result 2.
   */
  private boolean enemiesUnreachable;
  /**
   * Read from the map data: 2 switches on low gravity, 4 switches on wind and the snow particles,
   * and loadLevel uses it to gate the abilities of enemy type 6.
   */
  private int levelType;
  /**
   * Range in ms for the random wait between quakes; quakes happen only when both ends are
   * non-zero.
   */
  private int quakeMinDelay;
  private int quakeMaxDelay;
  private boolean quakeActive;
  /**
   * Range in ms for the random wait between crumbling spikes; crumbling happens only when both
   * ends are non-zero.
   */
  private int crumbleMinDelay;
  private int crumbleMaxDelay;
  /**
   * Time in ms between spike outbursts and how long each lasts; spikes cycle only when the
   * duration is positive.
   */
  private int spikeInterval;
  private int spikeDuration;
  /**
   * Percent drop chance per bonus type, tried in order against one roll by dropBonus.
   */
  private int[] bonusChances = new int[6];
  /**
   * Bonus type currently in effect, or -1; it lapses once the clock passes bonusEndTime.
   */
  private int activeBonus = -1;
  private int bonusEndTime;
  /**
   * Wall-clock time of the pickup, used only to blink the HUD icon for 800 ms.
   */
  private long bonusStartTime;
  /**
   * Time allowed for the board, in whole seconds; the HUD counts down from it and unused seconds
   * score on the results screen.
   */
  private int timeLimit;
  /**
   * fieldEnemies level at or below which the faster second spawn timer starts.
   */
  private int fastSpawnThreshold;
  /**
   * Spawning only happens while fewer than this many enemies are on the field.
   */
  private int maxFieldEnemies;
  /**
   * Upper limit of blocks open at once; canPullBlocks refuses further opening at this count.
   */
  private int maxOpenBlocks;
  /**
   * Clock time the running quake began, 0 when none; each quake lasts 1000 ms.
   */
  private int quakeStart;
  /**
   * Clock time at which the next quake starts; 0 until the first wait has been drawn.
   */
  private int nextQuake;
  /**
   * Spike nodes on plain blocks that the crumble timer may pick; each one is removed from the list
   * once picked.
   */
  private Vector crumbleCandidates = new Vector();
  /**
   * Clock time after which the next spike node starts crumbling; 0 until the first wait has been
   * drawn.
   */
  private int nextCrumble;
  /**
   * Spike node whose animation is running towards turning its cell into type 7, or null.
   */
  private SpriteNode crumblingNode;
  /**
   * Four shared spike sprites, one per side, moved to each type 7 cell while painting; created
   * only if the map has spikes.
   */
  private SpriteNode[] spikeNodes;
  private boolean spikesOut;
  private int spikeTime;
  /**
   * Every enemy of the level: first the activeEnemies placed at load, then one inactive slot per
   * pending spawn, grouped by type in type order.
   */
  private Player2[] enemies;
  /**
   * Slots currently active, placed or spawned; lowered when an enemy's slot goes inactive.
   */
  private int activeEnemies;
  /**
   * Enemies still to be killed, pending spawns included; reaching zero in state 1 wins the
   * attempt.
   */
  private int remainingEnemies;
  /**
   * Spawned enemies still alive, compared with maxFieldEnemies and fastSpawnThreshold by
   * updateSpawning.
   */
  private int fieldEnemies;
  /**
   * Blocks opened through setTileState(-2) and not yet closed or removed.
   */
  private int openBlocks;
  /**
   * Sum of pendingByType: enemies still waiting to spawn.
   */
  private int pendingSpawns;
  private int[] pendingByType = new int[7];
  /**
   * Index of the spawn point each type used last, or -1 before its first spawn; spawnEnemy avoids
   * repeating it.
   */
  private int[] lastSpawnPoint = new int[7];
  /**
   * Spawn points per enemy type, read from the map: cell coordinates and angles with the same
   * index.
   */
  private int[][] spawnX;
  private int[][] spawnY;
  private int[][] spawnAngle;
  private int spawnInterval;
  private int fastSpawnInterval;
  private int lastSpawnTime;
  private int fastSpawnStart;
  /**
   * Background decoration nodes. decorationMode 2 starts active and playing, mode 0 starts hidden
   * and wakes when the view settles at decorationAngle; decorationHideMode 0 hides a node on
   * rotations towards its angle, 1 on rotations away from it, and 3 hides it once its animation
   * ends.
   */
  private SpriteNode[] decorations;
  private int[] decorationMode;
  private int[] decorationAngle;
  private int[] decorationHideMode;
  private int[] decorationParam;
  /**
   * Up to 15 projectile slots. A slot is free when projectiles[i] is null; projectileImpacts and
   * projectileVelocities use the same index, and projectileCount counts occupied slots.
   */
  private int projectileCount = 0;
  /**
   * Clock time of the previous updateProjectiles call, for the step length.
   */
  private int lastProjectileTime = 0;
  private SpriteNode[] projectiles = new SpriteNode[15];
  private SpriteNode[] projectileImpacts = new SpriteNode[15];
  private Vec2[] projectileVelocities = new Vec2[15];
  /**
   * Mines of the board with their blast nodes, fall state, armed state and velocity, all by the
   * same index.
   */
  private SpriteNode[] mines;
  private SpriteNode[] mineBlasts;
  private boolean[] mineArmed;
  private boolean[] mineFalling;
  private Vec2[] mineVelocities;
  private Controller player;
  /**
   * Nodes per board cell indexed [cx][cy] without the padding of cells; overlays hold block covers
   * or spike nodes drawn over a tile.
   */
  private SpriteNode[][] tiles;
  private SpriteNode[][] overlays;
  /**
   * Edge flags: for cell (cx, cy), the left edge is verticalWalls[cx+1][cy+1] and the right edge
   * [cx+2][cy+1]; horizontalWalls works the same way for top and bottom. See hasEdge.
   */
  private boolean[][] horizontalWalls;
  private boolean[][] verticalWalls;
  /**
   * Cells whose cover, once removed by setTileState(0), leaves a spike overlay behind.
   */
  private boolean[][] respawnSpikes;
  private Sprite horizontalWallSprite;
  private Sprite verticalWallSprite;
  /**
   * Cell type per board cell, shifted by one so that rows and columns 0 and 11 form a border ring
   * of 0, which the solid tests treat as solid. readMapData writes -1 into every board cell before
   * the cell list, and -2 marks an opened block.
   */
  private int[][] cells;
  private Sprite bonusFlashSprite;
  private Sprite smallShotSprite;
  private Sprite smallShotSpriteAlt;
  private Sprite largeShotSprite;
  private Sprite largeShotSpriteAlt;
  /**
   * Raised when an enemy finishes spawning or a block's animation ends; updateGame then runs
   * checkTrapped.
   */
  private boolean needsReachCheck = false;
  /**
   * Scratch map for checkTrapped, same padded layout as cells.
   */
  private byte[][] reachMap;
  /**
   * Board nodes whose animation is stepped every settled frame; setTileState and animationEnded
   * add and remove entries.
   */
  private Vector animatedNodes = new Vector();
  /**
   * Dropped bonus sprites lying on the board; x and y hold board coordinates and tag the bonus
   * type.
   */
  private Vector bonuses = new Vector();
  /**
   * Collected bonuses still showing their flash, stored as bonus sprite followed by its flash
   * sprite.
   */
  private Vector collectedBonuses = new Vector();
  private int totalScore;
  private byte rank;
  private int timeLeft;
  private Sprite[] rankSprites;
  /**
   * Results screen rows for lives, single kills, combo groups, bonuses and time: score, perfect
   * mark, icons and icon x positions per row.
   */
  private int[] categoryScores;
  private boolean[] categoryPerfect;
  private Image[][] categoryIcons;
  private int[][] categoryIconX;
  /**
   * Clock time of the most recent kill, for the combo window.
   */
  private int lastKillTime;
  /**
   * Enemy kinds killed within the current combo window, as Integers.
   */
  private Vector comboKills = new Vector();
  /**
   * Enemy kinds killed alone, and combo groups of two or more kinds, filled by flushCombo.
   */
  private Vector singleKills = new Vector();
  private Vector comboGroups = new Vector();
  /**
   * Types of the bonuses collected in this attempt, as Integers.
   */
  private Vector collectedBonusTypes = new Vector();
  /**
   * Scene background built by buildBackground in its non-square form; paintScene uses its width as
   * the size of the square stage.
   */
  private Image sceneImage;
  /**
   * Scene actors with their speeds in pixels per second and their current straight-line moves.
   */
  private Sprite[] actors;
  private int[] actorSpeeds;
  private Point[] moveFrom;
  private Point[] moveTo;
  private int[] moveStart;
  /**
   * Script of the scene: per step a list of 4-int commands [op, actor, a, b], a minimum duration
   * in ms, a flag and whether the step waits for moves to arrive.
   */
  private int[][][] scriptSteps;
  private int[] stepDurations;
  private boolean[] stepFlags;
  private boolean[] stepWaitsForMoves;
  /**
   * Animations and moves started by the current step that haven't finished; the step can't end
   * while either counts.
   */
  private int pendingAnimations;
  private int pendingMoves;
  private int scriptStep;
  /**
   * Clock time the current script step started.
   */
  private int stepStart;
  private int scriptTextSet;
  /**
   * Wrapped speech text being shown, or null; speechLine is the first line of the visible page of
   * five and speaker the actor the panel points at.
   */
  private String[] speechLines;
  private int speechLine;
  private int speaker;
  /**
   * Input flags for scenes set by handleKey: skip the whole scene, or turn the speech page.
   */
  private boolean skipScript = false;
  private boolean advanceSpeech = false;
  /**
   * Level under the map cursor, 0..unlockedLevel.
   */
  private int mapCursor = 0;
  private Image mapImage;
  private Sprite levelMarker;
  private Sprite mapTitleSprite;
  private Sprite cursorSprite;
  /**
   * Arrow codes around the map cursor from updateMapArrows: 2 and 3 lead to a smaller or larger
   * levelX, 0 and 1 to a smaller or larger levelY, -1 none.
   */
  private int nextArrowX;
  private int prevArrowX;
  private int nextArrowY;
  private int prevArrowY;
  private Sprite[] rankIcons;
  /**
   * Height of the bottom bar from MathUtil, kept for layout.
   */
  private int bottomBarHeight;
  /**
   * Looping track that was last requested, or -1; lets playSound skip restarting it and
   * resumeMusic start it again.
   */
  private static int currentMusic = -1;
  private int lastMineTime;
  /**
   * Pixel blocks per particle kind, each holding size × size values for the matching
   * PARTICLE_SIZES entry: 1, 4, 4 and 9.
   */
  private static final int[][] PARTICLE_COLORS = { { -1593835521 }, { -1593835521, -1593835521, -1593835521, -1593835521 },
    { -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
  private static final int[] PARTICLE_SIZES = { 1, 2, 2, 3 };
  /**
   * Percent weights for picking a new particle's starting kind; they add up to 100.
   */
  private static final int[] PARTICLE_CHANCES = { 30, 30, 25, 15 };
  /**
   * Frames a particle stays at each kind before dropping to the next lower kind.
   */
  private static final int[] PARTICLE_FRAMES = { 2, 2, 2, 1 };
  /**
   * 100 snow particles, one per board cell at load; x and y are board pixels 0..169 and
   * particleDelay counts frames before the particle starts shrinking.
   */
  private int[] particleKind = new int[100];
  private int[] particleFrames = new int[100];
  private int[] particleX = new int[100];
  private int[] particleY = new int[100];
  private int[] particleDelay = new int[100];
  /**
   * Physics and timing values filled by loadConfig from game.bin; speeds are in pixels per second,
   * gravity and acceleration in pixels per second squared, and the times this class compares with
   * the clock (bonusDuration, comboWindow) are in ms.
   */
  public static int livesBonusThreshold;
  public static int startLives;
  public static float walkSpeed;
  public static float jumpSpeed;
  public static float fallDamageDistanceSq;
  private static int bonusDuration;
  public static int stunTime;
  public static float boostRunSpeed;
  public static float boostJumpSpeed;
  public static float brakeDistance;
  public static float gravity;
  public static float bounceSpeed;
  public static float smallSpringSpeed;
  public static int enemyStepTime;
  public static int enemyTurnTime;
  private static int comboWindow;
  public static int enemyRespawnTime;
  public static int spawnDelay;
  public static float frictionFactor;
  public static float acceleration;
  
  public GameScreen(MathUtil canvas, int width, int height)
  {
    // Layout works on a fixed 320×213 area; every position below is computed from these two
    // values.
    this.canvas = canvas;
    this.screenWidth = 320;
    this.screenHeight = 213;
    this.bottomBarHeight = MathUtil.bottomBarHeight;
    // setState(0) only records state 0 and starts track 2 looping; the first update call turns
    // state 0 into the map.
    setState(0, false);
    this.statusSprite = new Sprite(48);
    // The HUD status sprite loops animation 3, the idle icon, until updateStatusIcon picks
    // another.
    this.statusSprite.startLoop(3, -1);
    this.rotateHintSprites = new Sprite[3];
    for (int i = 0; i < 3; i++)
    {
      // Three rotate-hint sprites share resource 47 and play animations 0, 1 and 2; the action
      // hint plays animation 3 of the same resource.
      this.rotateHintSprites[i] = new Sprite(47);
      this.rotateHintSprites[i].startLoop(i, -1);
    }
    this.actionHintSprite = new Sprite(47);
    this.actionHintSprite.startLoop(3, -1);
    this.rankSprites = new Sprite[3];
    for (int i = 0; i < this.rankSprites.length; i++)
    {
      // One rank sprite per scoreable rank 0..2 for the score screen, indexed by rank.
      this.rankSprites[i] = new Sprite(41, i);
      this.rankSprites[i].startLoop(1, -1);
    }
    this.rankIcons = new Sprite[4];
    for (int i = 0; i < this.rankIcons.length; i++)
    {
      // Map legend icons for ranks 0..3; neighbouring icons start on frames 0 and 1.
      this.rankIcons[i] = new Sprite(41, i);
      this.rankIcons[i].startLoop(0, -1);
      this.rankIcons[i].frame = (i % 2);
    }
    // cells is padded by one cell on every side, so board cell (cx, cy) lives at [cx+1][cy+1]. The
    // explicit zero border reads as solid, so solid tests up to one cell outside the board stay
    // inside the array.
    this.cells = new int[12][12];
    this.reachMap = new byte[12][12];
    for (int i = 0; i < 12; i++)
    {
      this.cells[i][0] = 0;
      this.cells[i][11] = 0;
      this.cells[0][i] = 0;
      this.cells[11][i] = 0;
    }
    this.tiles = new SpriteNode[10][10];
    this.overlays = new SpriteNode[10][10];
    this.respawnSpikes = new boolean[10][10];
    // 13×13 so the right or bottom edge of the last column or row has a slot.
    this.horizontalWalls = new boolean[13][13];
    this.verticalWalls = new boolean[13][13];
    // Board origin: x = 320 − 240 + 35 = 115 and y = (213 − 170) / 2 = 21, where 170 is 10 cells
    // of 17 pixels.
    this.boardX = (this.screenWidth - 240 + 35);
    this.boardY = ((this.screenHeight - 170) / 2);
  }
  
  /**
   * Wipes progress: only level 0 reachable, every rank back to 3, the rank no win can store, every
   * score 0, and every one-time panel allowed again.
   */
  public static void resetProgress()
  {
    unlockedLevel = 0;
    currentLevel = 0;
    for (int i = 0; i < 30; i++)
    {
      levelRanks[i] = 3;
      levelScores[i] = 0;
    }
    for (int i = 0; i < dialogShown.length; i++) {
      dialogShown[i] = false;
    }
  }
  
  /**
   * Switches to newState and runs its entry work. With repaint true, painting is turned off during
   * the switch and on again at the end, except after a switch to state 10; leaving state 6 frees
   * the map assets and leaving state 8 disposes the end-text menu first.
   */
  private void setState(int newState, boolean repaint)
  {
    if (this.state == newState) {
      return;
    }
    if (repaint) {
      MathUtil.setPaintingEnabled(false);
    }
    if (this.state == 6) {
      releaseMapScreen();
    } else if (this.state == 8) {
      this.creditsMenu.dispose();
    }
    this.state = newState;
    if (this.state == 6)
    {
      // Entering the map: while its assets load the state reads 4 so paint draws the loading bar,
      // and the real value is stored only once setup is done.
      this.state = 4;
      setLoadProgress(0, false);
      // A board or scene of an earlier level is still held; free it before loading the map.
      if ((this.view != null) || (this.sceneImage != null)) {
        releaseLevel();
      }
      // Painting was switched off above; turn it back on so the progress repaints show, or force
      // one repaint now when it wasn't.
      if (repaint) {
        MathUtil.setPaintingEnabled(true);
      } else {
        repaintCanvas();
      }
      // The map image is read from resource "/i" after skipping 44 entries.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/i"));
      MathUtil.skipResources(stream, 44, true);
      this.mapImage = MathUtil.readIndexedImage(stream, 0, true);
      setLoadProgress(40, true);
      this.levelMarker = new Sprite(55);
      this.cursorSprite = new Sprite(57);
      this.mapTitleSprite = new Sprite(56);
      Frame.flushCache();
      this.mapTitleSprite.startLoop(0, -1);
      this.cursorSprite.startLoop(0, -1);
      setLoadProgress(60, true);
      this.canvas.setupBackground(1, 0, 19 + this.mapImage.getHeight() + 13);
      setLoadProgress(80, true);
      // Recount the levels per rank; levelRanks values index rankCounts directly, so they must
      // stay within 0..3.
      for (int i = 0; i < this.rankCounts.length; i++) {
        this.rankCounts[i] = 0;
      }
      for (int i = 0; i < levelRanks.length; i++) {
        this.rankCounts[levelRanks[i]]++;
      }
      // The map opens on the level played last.
      this.mapCursor = currentLevel;
      setLoadProgress(100, true);
      // Painting goes off again so the final state and arrows are set before anything is drawn;
      // the repaint flag turns it on at the end.
      if (repaint) {
        MathUtil.setPaintingEnabled(false);
      }
      this.state = newState;
      updateMapArrows();
    }
    else if (this.state == 2)
    {
      // Entering the result state drops held movement so the player stops, then plays sound 3
      // after a win and sound 4 after any other result.
      this.player.moving = false;
      this.player.movingBack = false;
      this.player.jumpRequested = false;
      this.player.actionRequested = false;
      playSound(this.result == 0 ? 3 : 4, 1);
    }
    else if (this.state == 8)
    {
      // End text as a full-screen menu, wrapped to the screen width.
      Menu menu = new Menu(0, 0, this.screenWidth, this.screenHeight, -1);
      menu.addLines((byte)2, BitmapFont.wrap(MathUtil.endingText, this.screenWidth, 3));
      menu.kind = 2;
      menu.wrap = false;
      menu.layout();
      // Scrolling starts with scrollY at height + 10; update lowers it until it passes
      // −contentHeight.
      menu.scrollY = (menu.height + 10);
      menu.frozen = true;
      this.creditsMenu = menu;
      this.fastScroll = false;
    }
    else if ((this.state == 1) && (this.mode == 2))
    {
      // A board attempt picks track 0 or 1 at random, with the sign of nextRandom as the coin.
      playSound(MathUtil.nextRandom() >= 0 ? 0 : 1, -1);
    }
    else
    {
      // Every other state, scenes, map, loading, scores and the black screens included, resets
      // finishTime and asks for track 2, which playSound leaves alone if it already loops.
      this.finishTime = 0;
      playSound(2, -1);
    }
    System.gc();
    this.confirmPressed = false;
    this.backPressed = false;
    this.exitPressed = false;
    this.pressedDirection = -1;
    this.tappedLevel = -1;
    // Painting stays off after a switch to state 10.
    if ((repaint) && (newState != 10)) {
      MathUtil.setPaintingEnabled(true);
    }
    // The score screen opens with panel 13, but only the first time, since showDialog returns at
    // once for ids already shown.
    if (newState == 5) {
      showDialog(13, -1);
    }
  }
  
  /**
   * True only during board play with no panel open.
   */
  public final boolean isReady()
  {
    return (this.state == 1) && (this.mode == 2) && (this.dialogs == null);
  }
  
  /**
   * Reads the level count, the first int of levels.bin; if reading fails the previous levelCount
   * stays.
   */
  public static void loadLevelCount()
  {
    try
    {
      DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/levels.bin"));
      levelCount = stream.readInt();
      stream.close();
    }
    catch (IOException ignored) {}
  }
  
  /**
   * Requests a repaint and waits until it has been served, so loading steps become visible while
   * this thread is busy.
   */
  private void repaintCanvas()
  {
    this.canvas.repaint();
    this.canvas.serviceRepaints();
  }
  
  /**
   * Stores a new bar value and repaints at once if asked; an unchanged value does nothing at all.
   */
  private void setLoadProgress(int progress, boolean repaint)
  {
    if (progress == this.loadProgress) {
      return;
    }
    this.loadProgress = progress;
    if (repaint) {
      repaintCanvas();
    }
  }
  
  /**
   * Loads currentLevel in the form nextMode asks for and reports progress 0..100. levels.bin holds
   * an int count and then, per level, a boolean with an optional length-prefixed intro block, a
   * boolean with an optional length-prefixed outro block, and a length-prefixed board block.
   */
  private void loadLevel()
    throws IOException
  {
    setLoadProgress(0, true);
    // State 3 makes paint draw the loading screen, with the level label unless an outro is
    // involved.
    setState(3, true);
    repaintCanvas();
    // Frees the previous level; with keepBackground set the baked background and decorations
    // survive.
    releaseLevel();
    setLoadProgress(7, true);
    DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/levels.bin"));
    stream.readInt();
    // Skip every level before currentLevel using the length prefixes.
    for (int i = 0; i < currentLevel; i++)
    {
      if (stream.readBoolean()) {
        MathUtil.skipBytes(stream, stream.readInt());
      }
      if (stream.readBoolean()) {
        MathUtil.skipBytes(stream, stream.readInt());
      }
      MathUtil.skipBytes(stream, stream.readInt());
    }
    setLoadProgress(14, true);
    this.hasIntro = stream.readBoolean();
    // A level without an intro goes straight to its board.
    if ((this.nextMode == 1) && (!this.hasIntro)) {
      this.nextMode = 2;
    }
    int backgroundIndex;
    if (this.nextMode == 1)
    {
      setLoadProgress(20, true);
      // Length prefix of the intro block, not needed when it is read in full.
      stream.readInt();
      backgroundIndex = readSceneData(stream);
    }
    else
    {
      // Board or outro wanted: skip the intro block to reach the hasOutro flag.
      if (this.hasIntro) {
        MathUtil.skipBytes(stream, stream.readInt());
      }
      this.hasOutro = stream.readBoolean();
      if (this.nextMode == 3)
      {
        setLoadProgress(20, true);
        stream.readInt();
        backgroundIndex = readSceneData(stream);
      }
      else
      {
        if (this.hasOutro) {
          MathUtil.skipBytes(stream, stream.readInt());
        }
        setLoadProgress(20, true);
        // Board block: its length prefix and one more int are read and ignored before readMapData.
        stream.readInt();
        stream.readInt();
        backgroundIndex = readMapData(stream);
      }
    }
    stream.close();
    if (this.nextMode == 2)
    {
      // Shared enemy type data and each enemy are prepared before the board starts.
      Level.prepareTypes();
      for (int i = 0; i < this.enemies.length; i++) {
        this.enemies[i].prepare();
      }
      setLoadProgress(40, true);
      // Enemy type 6 loses abilities on simpler level types: below 1 ability 0, below 3 ability 2,
      // below 5 ability 1. With levelType 3, for example, only ability 1 is switched off.
      if (Level.enabled[6])
      {
        Level type = Level.get(6);
        if (this.levelType < 1) {
          type.abilities[0] = false;
        }
        if (this.levelType < 3) {
          type.abilities[2] = false;
        }
        if (this.levelType < 5) {
          type.abilities[1] = false;
        }
        // Large shot sprites are loaded only while ability 2 stays on.
        if (type.abilities[2])
        {
          this.largeShotSprite = new Sprite(36);
          this.largeShotSpriteAlt = new Sprite(37);
        }
      }
    }
    if (this.nextMode == 2)
    {
      Image image = null;
      // A fresh load builds the square board background, with progress climbing to 75.
      if (!this.keepBackground) {
        image = buildBackground(backgroundIndex, true, 75);
      } else {
        setLoadProgress(75, true);
      }
      Frame.flushCache();
      setLoadProgress(85, true);
      // Static tiles and walls are painted into the new background, which the new view then takes
      // as its source.
      if (!this.keepBackground)
      {
        releaseTiles(image.getGraphics());
        this.view = new PerspectiveSprite(this.screenWidth, this.screenHeight, this.boardX, this.boardY);
        this.view.prepareBuffer(image, 9556193);
      }
      else
      {
        // Retry: the view re-renders from its kept source at angle 0, the static tiles are already
        // baked so releaseTiles only frees the newly read ones, and decorations are reset as
        // buildBackground sets them up.
        this.view.renderSource();
        this.view.setAngle(0);
        releaseTiles(null);
        for (int i = 0; i < this.decorations.length; i++) {
          if (this.decorationMode[i] == 2)
          {
            this.decorations[i].active = true;
            this.decorations[i].play(0);
          }
          else if (this.decorationMode[i] == 0)
          {
            this.decorations[i].active = false;
          }
        }
      }
      // The board opens already turned to the player's starting gravity.
      this.viewAngle = this.player.gravityAngle();
      this.view.setAngle(this.viewAngle);
      setLoadProgress(90, true);
      Level.finishLoading();
      this.keepBackground = false;
    }
    else
    {
      // Scenes use the non-square image with the menu backdrop behind the pieces.
      this.sceneImage = buildBackground(backgroundIndex, false, 80);
      Frame.flushCache();
    }
    setLoadProgress(100, true);
    this.mode = this.nextMode;
  }
  
  /**
   * Reads a scene block: actor sprites with their speeds, the text set, the script steps and
   * finally the background index, which it returns.
   */
  private int readSceneData(DataInputStream stream)
    throws IOException
  {
    stream.readInt();
    int actorCount = stream.readInt();
    this.actors = new Sprite[actorCount];
    this.actorSpeeds = new int[actorCount];
    this.moveFrom = new Point[actorCount];
    this.moveTo = new Point[actorCount];
    this.moveStart = new int[actorCount];
    for (int i = 0; i < actorCount; i++)
    {
      this.actors[i] = new Sprite(stream.readInt());
      this.actorSpeeds[i] = stream.readInt();
    }
    this.scriptTextSet = stream.readInt();
    int stepCount = stream.readInt();
    this.stepFlags = new boolean[stepCount];
    this.stepWaitsForMoves = new boolean[stepCount];
    this.stepDurations = new int[stepCount];
    this.scriptSteps = new int[stepCount][][];
    for (int i = 0; i < stepCount; i++)
    {
      this.stepFlags[i] = stream.readBoolean();
      this.stepWaitsForMoves[i] = stream.readBoolean();
      this.stepDurations[i] = stream.readInt();
      int commandCount = stream.readInt();
      this.scriptSteps[i] = new int[commandCount][];
      for (int j = 0; j < commandCount; j++)
      {
        // op and actor come as single bytes, a and b as full ints.
        int[] command = new int[4];
        command[0] = stream.read();
        command[1] = stream.read();
        command[2] = stream.readInt();
        command[3] = stream.readInt();
        this.scriptSteps[i][j] = command;
      }
    }
    int backgroundIndex = stream.readInt();
    setLoadProgress(40, true);
    return backgroundIndex;
  }
  
  /**
   * Reads a board block into the level fields and returns the background index. Times in the data
   * are whole seconds and are stored as ms.
   */
  private int readMapData(DataInputStream stream)
    throws IOException
  {
    stream.readInt();
    stream.readInt();
    this.levelType = stream.readInt();
    this.quakeMinDelay = (stream.readInt() * 1000);
    this.quakeMaxDelay = (stream.readInt() * 1000);
    this.crumbleMinDelay = (stream.readInt() * 1000);
    this.crumbleMaxDelay = (stream.readInt() * 1000);
    this.spikeInterval = (stream.readInt() * 1000);
    this.spikeDuration = (stream.readInt() * 1000);
    // Hazard timers restart with every load.
    this.quakeStart = 0;
    this.nextCrumble = 0;
    this.spikesOut = false;
    this.spikeTime = 0;
    if (this.levelType == 4)
    {
      // one snow particle per tile, scattered inside its tile
      int index = 0;
      // 10×10 cells of 17 pixels give exactly the 100 particle slots.
      for (int y = 0; y < 170; y += 17) {
        for (int x = 0; x < 170; x += 17) {
          for (int k = 0; k < 1; k++)
          {
            // Weighted pick by subtracting each weight in turn: a roll of 65 leaves 35, then 5,
            // then −20 at kind 2, so kind 2 is chosen.
            int roll = MathUtil.randomInt(100);
            for (int kind = 0; kind < PARTICLE_CHANCES.length; kind++) {
              if ((roll -= PARTICLE_CHANCES[kind]) < 0)
              {
                this.particleKind[index] = kind;
                this.particleFrames[index] = PARTICLE_FRAMES[kind];
                break;
              }
            }
            this.particleX[index] = (x + MathUtil.randomInt(17));
            this.particleY[index] = (y + MathUtil.randomInt(17));
            // 85 to 197 frames before the particle starts shrinking.
            this.particleDelay[index] = (85 + MathUtil.randomInt(113));
            index++;
          }
        }
      }
    }
    setLoadProgress(25, true);
    this.bonusFlashSprite = new Sprite(46);
    for (int i = 0; i < 6; i++) {
      this.bonusChances[i] = stream.readInt();
    }
    int lifeCount = stream.readInt();
    int spriteBase = stream.read();
    this.player = new Controller(lifeCount, spriteBase, 1);
    this.player.setStart(stream.readInt(), stream.readInt(), stream.readInt());
    // Low gravity and wind are mirrored in Level's static fields as well as in the player.
    this.player.lowGravity = (this.levelType == 2);
    Level.lowGravity = (this.levelType == 2);
    this.player.windy = (this.levelType == 4);
    Level.windy = (this.levelType == 4);
    this.player.facingRight = stream.readBoolean();
    // The body sprite is mirrored when the player starts facing left.
    this.player.body().mirrored = (!this.player.facingRight);
    this.timeLimit = stream.readInt();
    this.fastSpawnThreshold = stream.readInt();
    this.maxFieldEnemies = stream.readInt();
    this.maxOpenBlocks = stream.readInt();
    this.spawnInterval = (stream.readInt() * 1000);
    this.fastSpawnInterval = (stream.readInt() * 1000);
    setLoadProgress(29, true);
    this.pendingSpawns = 0;
    // Pending spawns per type; every type is switched off first, then only the listed types are
    // enabled.
    for (int i = 0; i < 7; i++)
    {
      this.pendingByType[i] = stream.readInt();
      this.pendingSpawns += this.pendingByType[i];
      Level.enabled[i] = false;
    }
    int enabledCount = stream.read();
    for (int i = 0; i < enabledCount; i++) {
      Level.enabled[stream.read()] = true;
    }
    // Small shot sprites are loaded only if enemy type 3 is enabled.
    if (Level.enabled[3])
    {
      this.smallShotSprite = new Sprite(38);
      this.smallShotSpriteAlt = new Sprite(39);
    }
    // Enemies placed at load are on the field at once; they and all pending ones must die to win.
    this.activeEnemies = stream.read();
    this.fieldEnemies = this.activeEnemies;
    this.remainingEnemies = (this.activeEnemies + this.pendingSpawns);
    this.openBlocks = 0;
    this.enemies = new Player2[this.remainingEnemies];
    for (int i = 0; i < this.activeEnemies; i++)
    {
      this.enemies[i] = new Player2(stream.read(), i);
      int x = stream.read();
      int y = stream.read();
      int angle = stream.readInt();
      boolean faceRight = stream.readBoolean();
      this.enemies[i].spawn(0, x, y, angle, faceRight);
    }
    // Pending enemies get inactive slots after the placed ones, grouped in type order;
    // updateSpawning finds them by kind.
    int next = this.activeEnemies;
    for (int type = 0; type < 7; type++)
    {
      int count = this.pendingByType[type];
      for (int i = 0; i < count; i++)
      {
        this.enemies[next] = new Player2(type, next);
        next++;
      }
    }
    this.spawnX = new int[7][];
    this.spawnY = new int[7][];
    this.spawnAngle = new int[7][];
    for (int type = 0; type < 7; type++)
    {
      int count = stream.read();
      this.spawnX[type] = new int[count];
      this.spawnY[type] = new int[count];
      this.spawnAngle[type] = new int[count];
      for (int i = 0; i < count; i++)
      {
        this.spawnX[type][i] = stream.read();
        this.spawnY[type][i] = stream.read();
        this.spawnAngle[type][i] = stream.readInt();
        // The spawn point's facing flag is read and dropped; spawnEnemy picks facing at random.
        stream.readBoolean();
      }
      this.lastSpawnPoint[type] = -1;
    }
    setLoadProgress(32, true);
    // Clear the inner 10×10 region to -1 and reset walls and spike flags; the border ring stays 0.
    int size = this.cells.length - 2;
    for (int x = 0; x < size; x++) {
      for (int y = 0; y < size; y++)
      {
        this.cells[(x + 1)][(y + 1)] = -1;
        this.horizontalWalls[(x + 1)][(y + 1)] = false;
        this.verticalWalls[(x + 1)][(y + 1)] = false;
        this.respawnSpikes[x][y] = false;
      }
    }
    this.crumblingNode = null;
    this.crumbleCandidates.removeAllElements();
    boolean hasSpikes = false;
    int cellCount = stream.readInt();
    // Each cell record is x, y and a type byte plus type-specific data. Types 7 and 8 modify
    // whatever an earlier record placed in the same cell, so they must follow it in the data.
    for (int i = cellCount - 1; i >= 0; i--)
    {
      int x = stream.read();
      int y = stream.read();
      int type = stream.read();
      // Type already in this cell, needed by the spike types.
      int previous = this.cells[(x + 1)][(y + 1)];
      this.cells[(x + 1)][(y + 1)] = type;
      if (type == 0)
      {
        // Type 0: a tile node whose two sprites use consecutive resource ids.
        int sprite = stream.read();
        int animation = stream.read();
        SpriteNode node = new SpriteNode(4, new Sprite(sprite), new Sprite(sprite + 1));
        node.center.set(x * 17, y * 17);
        node.play(animation);
        node.cellX = x;
        node.cellY = y;
        this.tiles[x][y] = node;
      }
      else if (type == 1)
      {
        // Type 1: a tile with a cover overlay (sprites 49 and 50) that setTileState later opens,
        // closes or removes.
        int sprite = stream.read();
        int animation = stream.read();
        SpriteNode node = new SpriteNode(4, new Sprite(sprite), new Sprite(sprite + 1));
        node.center.set(x * 17, y * 17);
        node.play(animation);
        node.cellX = x;
        node.cellY = y;
        this.tiles[x][y] = node;
        SpriteNode overlay = new SpriteNode(-1, new Sprite(49), new Sprite(50));
        overlay.center.set(x * 17, y * 17);
        this.overlays[x][y] = overlay;
      }
      else if (type == 7)
      {
        // Type 7 on a type 0 tile adds a spike overlay playing animation 3 and keeps the cell as
        // 7; on a type 1 tile it only marks respawnSpikes and restores 1; anywhere else the record
        // is dropped.
        if (previous == 0)
        {
          SpriteNode spikes = new SpriteNode(8, new Sprite(2), new Sprite(3));
          spikes.center.set(x * 17, y * 17);
          spikes.play(3);
          spikes.cellX = x;
          spikes.cellY = y;
          hasSpikes = true;
          this.overlays[x][y] = spikes;
        }
        else if (previous == 1)
        {
          this.respawnSpikes[x][y] = true;
          this.cells[(x + 1)][(y + 1)] = previous;
          hasSpikes = true;
        }
        else
        {
          this.cells[(x + 1)][(y + 1)] = previous;
        }
      }
      else if (type == 8)
      {
        // Type 8 keeps the cell's earlier type; on a type 0 tile it adds spikes playing animation
        // 2 that the crumble timer may pick, on a type 1 tile it marks respawnSpikes.
        this.cells[(x + 1)][(y + 1)] = previous;
        if (previous == 0)
        {
          SpriteNode spikes = new SpriteNode(8, new Sprite(2), new Sprite(3));
          spikes.center.set(x * 17, y * 17);
          spikes.play(2);
          spikes.cellX = x;
          spikes.cellY = y;
          hasSpikes = true;
          this.overlays[x][y] = spikes;
          this.crumbleCandidates.addElement(spikes);
        }
        else if (previous == 1)
        {
          this.respawnSpikes[x][y] = true;
          hasSpikes = true;
        }
      }
      else if (type == 5)
      {
        // Types 5 and 6 only set an edge flag, with one shared sprite per direction made for
        // baking the walls into the background.
        this.horizontalWalls[(x + 1)][(y + 1)] = true;
        if (this.horizontalWallSprite == null)
        {
          this.horizontalWallSprite = new Sprite(4);
          this.horizontalWallSprite.startLoop(3, -1);
        }
      }
      else if (type == 6)
      {
        this.verticalWalls[(x + 1)][(y + 1)] = true;
        if (this.verticalWallSprite == null)
        {
          this.verticalWallSprite = new Sprite(4);
          this.verticalWallSprite.startLoop(2, -1);
        }
      }
      else if ((type == 2) || (type == 3) || (type == 4))
      {
        // Types 2, 3 and 4 become animated nodes of node types 3, 5 and 6; type 4 has no second
        // sprite.
        int sprite = stream.read();
        int angle = stream.readInt();
        int nodeType = -1;
        switch (type)
        {
        case 2: 
          nodeType = 3;
          break;
        case 3: 
          nodeType = 5;
          break;
        case 4: 
          nodeType = 6;
          break;
        default: 
          break;
        }
        SpriteNode node = new SpriteNode(nodeType, new Sprite(sprite), type == 4 ? null : new Sprite(sprite + 1));
        int px = x * 17;
        int py = y * 17;
        // The node sits at the cell corner its angle turns towards: for cell (2, 3), angle 0 gives
        // (34, 51), 90 gives (51, 51), 180 gives (51, 68) and 270 gives (34, 68).
        if ((angle == 90) || (angle == 180)) {
          px += 17;
        }
        if ((angle == 180) || (angle == 270)) {
          py += 17;
        }
        node.center.set(px, py);
        node.angle = angle;
        if (type == 2) {
          node.play(0);
        } else if (type == 3) {
          node.play(0);
        } else if (type == 4) {
          node.play(0);
        }
        node.cellX = x;
        node.cellY = y;
        this.tiles[x][y] = node;
        this.animatedNodes.addElement(node);
      }
    }
    // The four shared spike nodes exist only when some cell has spikes; paintField uses them at
    // every type 7 cell.
    if (hasSpikes)
    {
      this.spikeNodes = new SpriteNode[4];
      for (int i = 0; i < this.spikeNodes.length; i++)
      {
        this.spikeNodes[i] = new SpriteNode(-1, new Sprite(2), new Sprite(3));
        this.spikeNodes[i].active = false;
      }
    }
    int mineCount = stream.read();
    this.mines = new SpriteNode[mineCount];
    this.mineBlasts = new SpriteNode[mineCount];
    this.mineFalling = new boolean[mineCount];
    this.mineArmed = new boolean[mineCount];
    this.mineVelocities = new Vec2[mineCount];
    // Each mine starts on animation 2, with a byte position, an int angle and mirrored set to the
    // negation of the stored flag.
    for (int i = 0; i < mineCount; i++)
    {
      this.mines[i] = new SpriteNode(7, new Sprite(19), new Sprite(20));
      this.mines[i].play(2);
      this.mineBlasts[i] = new SpriteNode(-1, new Sprite(53), new Sprite(54));
      this.mineBlasts[i].play(0);
      this.mineBlasts[i].active = false;
      this.mines[i].center.set(stream.read(), stream.read());
      this.mines[i].angle = stream.readInt();
      this.mines[i].mirrored = (!stream.readBoolean());
      this.mineVelocities[i] = new Vec2();
    }
    int backgroundIndex = stream.readInt();
    setLoadProgress(35, true);
    return backgroundIndex;
  }
  
  /**
   * Builds the background image of entry index in bg.bin from pieces in bg_images.bin and creates
   * the decoration nodes. square gives a width×width image; otherwise a width×height image whose
   * top holds the menu backdrop and whose bottom width×width square holds the pieces. Progress
   * climbs to targetProgress while pieces are drawn.
   */
  private Image buildBackground(int index, boolean square, int targetProgress)
    throws IOException
  {
    DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/bg.bin"));
    stream.readInt();
    // Skip earlier entries by their length prefixes; the next int is this entry's own length.
    for (int i = 0; i < index; i++) {
      MathUtil.skipBytes(stream, stream.readInt());
    }
    stream.readInt();
    int width = stream.readInt();
    int height = stream.readInt();
    this.decorations = new SpriteNode[stream.readInt()];
    this.decorationMode = new int[this.decorations.length];
    this.decorationAngle = new int[this.decorations.length];
    this.decorationHideMode = new int[this.decorations.length];
    this.decorationParam = new int[this.decorations.length];
    for (int i = 0; i < this.decorations.length; i++)
    {
      int sprite = stream.read();
      this.decorations[i] = new SpriteNode(2, new Sprite(sprite), new Sprite(sprite + 1));
      this.decorations[i].index = i;
      this.decorations[i].center.set(stream.readInt(), stream.readInt());
      this.decorations[i].angle = stream.readInt();
      this.decorations[i].mirrored = stream.readBoolean();
      int decorationState = stream.read();
      int angle = stream.readInt();
      this.decorationMode[i] = decorationState;
      this.decorationAngle[i] = angle;
      this.decorationHideMode[i] = stream.read();
      this.decorationParam[i] = stream.readInt();
      // Mode 2 plays at once and mode 0 starts hidden; other modes keep the node's defaults.
      if (decorationState == 2)
      {
        this.decorations[i].active = true;
        this.decorations[i].play(0);
      }
      else if (decorationState == 0)
      {
        this.decorations[i].active = false;
      }
    }
    int pieceCount = stream.readInt();
    Image image;
    Graphics graphics;
    if (!square)
    {
      image = Image.createImage(width, height);
      graphics = image.getGraphics();
      // Shifted so the image's top row matches screen row screenHeight − bottomBarHeight − height,
      // where paintScene draws it, letting the backdrop line up; then the translation is reset and
      // moved down by height − width so pieces land in the bottom square.
      graphics.translate(0, -(this.screenHeight - (height + this.bottomBarHeight)));
      MathUtil.paintBackground(graphics);
      graphics.translate(0, -graphics.getTranslateY());
      graphics.translate(0, height - width);
    }
    else
    {
      image = Image.createImage(width, width);
      graphics = image.getGraphics();
    }
    int[] pieceImage = new int[pieceCount];
    int[] pieceX = new int[pieceCount];
    int[] pieceY = new int[pieceCount];
    int[] pieceTransform = new int[pieceCount];
    for (int i = 0; i < pieceCount; i++)
    {
      pieceImage[i] = stream.readInt();
      pieceX[i] = stream.readInt();
      pieceY[i] = stream.readInt();
      int rotation = stream.readInt();
      boolean mirrored = stream.readBoolean();
      // The second flag flips the piece vertically, done as a horizontal mirror plus a 180-degree
      // turn; a plain piece at 90 becomes mirrored at 270.
      if (stream.readBoolean())
      {
        mirrored = !mirrored;
        rotation += 180;
        if (rotation >= 360) {
          rotation -= 360;
        }
      }
      // Only multiples of 90 produce a transform; any other rotation leaves 0, which is
      // TRANS_NONE.
      if (rotation == 0)
      {
        if (mirrored) {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
      }
      else if (rotation == 90)
      {
        if (mirrored) {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
        } else {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        }
      }
      else if (rotation == 180)
      {
        if (mirrored) {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        } else {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }
      }
      else if (rotation == 270) {
        if (mirrored) {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
        } else {
          pieceTransform[i] = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
        }
      }
    }
    stream.close();
    // Progress is kept in hundredths so small per-piece steps still add up: from 45 towards 75
    // with 12 pieces, step = 3000 / 12 = 250, and after the last piece 4500 + 3000 = 7500 shows as
    // 75. pieceCount must be positive.
    setLoadProgress(this.loadProgress + 5, true);
    int progress = this.loadProgress * 100;
    int step = (targetProgress - this.loadProgress) * 100 / pieceCount;
    DataInputStream imageStream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/bg_images.bin"));
    Image[] images = new Image[imageStream.readInt()];
    boolean[] used = new boolean[images.length];
    // Skips the table of 8 bytes per image that follows the count.
    MathUtil.skipBytes(imageStream, images.length << 3);
    // Only images some piece refers to are decoded; the rest are skipped by their length prefix.
    for (int i = 0; i < pieceCount; i++) {
      used[pieceImage[i]] = true;
    }
    for (int i = 0; i < images.length; i++) {
      if (used[i]) {
        images[i] = MathUtil.readImage(imageStream);
      } else {
        MathUtil.skipBytes(imageStream, imageStream.readInt());
      }
    }
    imageStream.close();
    for (int i = 0; i < pieceCount; i++)
    {
      Image piece = images[pieceImage[i]];
      // Each piece is drawn whole with its transform, its top-left at the stored position.
      graphics.drawRegion(piece, 0, 0, piece.getWidth(), piece.getHeight(), pieceTransform[i], pieceX[i], pieceY[i], Graphics.TOP | Graphics.LEFT);
      progress += step;
      setLoadProgress(progress / 100, true);
    }
    System.gc();
    return image;
  }
  
  /**
   * Final cleanup: switches to state 9, which frees the assets of a state 6 or 8 being left, then
   * releases the shared sprites, the map assets and the level.
   */
  public final void dispose()
  {
    setState(9, false);
    if (this.statusSprite != null)
    {
      this.statusSprite.release();
      this.statusSprite = null;
    }
    if (this.rankSprites != null)
    {
      for (int i = 0; i < this.rankSprites.length; i++) {
        this.rankSprites[i].release();
      }
      this.rankSprites = null;
    }
    if (this.rotateHintSprites != null)
    {
      for (int i = 0; i < 3; i++) {
        this.rotateHintSprites[i].release();
      }
      this.actionHintSprite.release();
      this.rotateHintSprites = null;
      this.actionHintSprite = null;
    }
    releaseMapScreen();
    releaseLevel();
  }
  
  /**
   * Drops the map image and releases the map sprites; each one is nulled after release, so
   * repeated calls release it only once.
   */
  private void releaseMapScreen()
  {
    this.mapImage = null;
    if (this.cursorSprite != null)
    {
      this.cursorSprite.release();
      this.cursorSprite = null;
    }
    if (this.levelMarker != null)
    {
      this.levelMarker.release();
      this.levelMarker = null;
    }
    if (this.mapTitleSprite != null)
    {
      this.mapTitleSprite.release();
      this.mapTitleSprite = null;
    }
  }
  
  /**
   * Releases everything loaded for a board or scene, pairing with the sprite creations in
   * readMapData, spawnProjectile and updateGame. With keepBackground set, the view, cachedImage
   * and decorations stay for a retry.
   */
  private void releaseLevel()
  {
    this.animatedNodes.removeAllElements();
    Enumeration enumeration = this.bonuses.elements();
    while (enumeration.hasMoreElements()) {
      ((Sprite)enumeration.nextElement()).release();
    }
    Enumeration collected = this.collectedBonuses.elements();
    while (collected.hasMoreElements()) {
      ((Sprite)collected.nextElement()).release();
    }
    // Only occupied slots hold sprites, and each projectile owns its impact node as well.
    for (int i = 0; i < this.projectiles.length; i++) {
      if (this.projectiles[i] != null)
      {
        this.projectiles[i].release();
        this.projectileImpacts[i].release();
        this.projectiles[i] = null;
      }
    }
    if (this.smallShotSprite != null)
    {
      this.smallShotSprite.release();
      this.smallShotSpriteAlt.release();
      this.smallShotSprite = null;
      this.smallShotSpriteAlt = null;
    }
    if (this.largeShotSprite != null)
    {
      this.largeShotSprite.release();
      this.largeShotSpriteAlt.release();
      this.largeShotSprite = null;
      this.largeShotSpriteAlt = null;
    }
    if (this.mines != null)
    {
      for (int i = 0; i < this.mines.length; i++)
      {
        this.mines[i].release();
        this.mineBlasts[i].release();
      }
      this.mines = null;
    }
    // Lists are emptied only after their sprites were released above.
    this.bonuses.removeAllElements();
    this.collectedBonuses.removeAllElements();
    if (this.bonusFlashSprite != null)
    {
      this.bonusFlashSprite.release();
      this.bonusFlashSprite = null;
    }
    this.sceneImage = null;
    if (!this.keepBackground)
    {
      this.view = null;
      this.cachedImage = null;
    }
    if (this.player != null)
    {
      this.player.body().release();
      this.player.shadow().release();
      this.player = null;
    }
    if (this.spikeNodes != null)
    {
      for (int i = 0; i < this.spikeNodes.length; i++) {
        this.spikeNodes[i].release();
      }
      this.spikeNodes = null;
    }
    if (this.horizontalWallSprite != null)
    {
      this.horizontalWallSprite.release();
      this.horizontalWallSprite = null;
    }
    if (this.verticalWallSprite != null)
    {
      this.verticalWallSprite.release();
      this.verticalWallSprite = null;
    }
    // tiles.length serves for both dimensions because the board is square.
    for (int x = 0; x < this.tiles.length; x++) {
      for (int y = 0; y < this.tiles.length; y++)
      {
        if (this.tiles[x][y] != null)
        {
          this.tiles[x][y].release();
          this.tiles[x][y] = null;
        }
        if (this.overlays[x][y] != null)
        {
          this.overlays[x][y].release();
          this.overlays[x][y] = null;
        }
      }
    }
    if ((!this.keepBackground) && (this.decorations != null))
    {
      for (int i = 0; i < this.decorations.length; i++) {
        this.decorations[i].release();
      }
      this.decorations = null;
    }
    if (this.enemies != null)
    {
      for (int i = 0; i < this.enemies.length; i++) {
        if (this.enemies[i] != null) {
          this.enemies[i].dispose();
        }
      }
      this.enemies = null;
    }
    // Shared enemy type data is released with the level.
    Level.releaseAll();
    Frame.flushCache();
    System.gc();
  }
  
  /**
   * Queues a retry of the current board: update in state 3 reloads it while reusing the
   * background, and startLevel gets reset false so the opening animation is skipped.
   */
  public final void restartLevel()
  {
    this.freshStart = false;
    this.keepBackground = true;
    this.nextMode = 2;
    setLoadProgress(0, false);
    setState(3, false);
  }
  
  /**
   * Resets the clock and the per-attempt state, then enters state 1. With reset true on a board,
   * the clock is held under reason 1 while the view plays one of two opening animations from a
   * freshly painted flat frame; updateGame releases it when the animation ends.
   */
  private void startLevel(boolean reset)
  {
    this.elapsed = 0;
    this.startTime = System.currentTimeMillis();
    this.paused = false;
    for (int i = 0; i < this.pauseReasons.length; i++) {
      this.pauseReasons[i] = false;
    }
    if (this.mode == 2)
    {
      this.comboKills.removeAllElements();
      this.singleKills.removeAllElements();
      this.comboGroups.removeAllElements();
      this.collectedBonusTypes.removeAllElements();
      this.enemiesUnreachable = false;
      this.rotating = false;
      this.projectileCount = 0;
      this.activeBonus = -1;
      this.lastSpawnTime = 0;
      this.fastSpawnStart = 0;
      this.lastMineTime = 0;
      this.lastProjectileTime = 0;
      this.showRotateHint = false;
      this.showActionHint = false;
      if (reset)
      {
        this.confirmPressed = false;
        pauseClock(1);
        // The whole field is painted unprojected into the view buffer, which the opening animation
        // then shows.
        paintField(this.view.beginDraw(), 0, 0, true);
        this.view.copyPixels();
        this.view.playAnimation(MathUtil.randomInt(2));
      }
    }
    else
    {
      this.skipScript = false;
      this.advanceSpeech = false;
      // initializeScriptStep increments before reading, so -1 starts step 0; at -1 it also resets
      // pendingMoves.
      this.scriptStep = -1;
      initializeScriptStep();
    }
    if (this.mode == 2) {
      updateStatusIcon();
    }
    setState(1, true);
  }
  
  /**
   * Adds a pause reason; the clock stops with the first one.
   */
  public final void pauseClock(int reason)
  {
    this.pauseReasons[reason] = true;
    updateClock();
  }
  
  /**
   * Clears a pause reason; the clock resumes only when none remain.
   */
  public final void resumeClock(int reason)
  {
    this.pauseReasons[reason] = false;
    updateClock();
  }
  
  /**
   * Recounts the reasons and turns each pause into a shift of startTime, so elapsed leaves paused
   * time out. Example: start at 1000, pause at 5000, resume at 8000 moves startTime to 4000, and
   * at 8000 elapsed is 4000, as it was when the pause began.
   */
  private void updateClock()
  {
    int reasons = 0;
    for (int i = 0; i < this.pauseReasons.length; i++) {
      if (this.pauseReasons[i]) {
        reasons++;
      }
    }
    if (this.paused)
    {
      if (reasons == 0)
      {
        this.paused = false;
        this.startTime += System.currentTimeMillis() - this.pauseTime;
      }
    }
    else if (reasons > 0)
    {
      this.paused = true;
      this.pauseTime = System.currentTimeMillis();
    }
    int time;
    if (this.paused) {
      // While paused, elapsed stays at the moment the pause began.
      time = (int)(this.pauseTime - this.startTime);
    } else {
      time = (int)(System.currentTimeMillis() - this.startTime);
    }
    this.elapsed = time;
  }
  
  /**
   * loops -1 asks for a looping track, remembered in currentMusic and not restarted if it is
   * already current. A one-shot id below 5 clears currentMusic, so the next loop request plays
   * even for the same track. Ids of 5 and above reach only this bookkeeping, never SoundPlayer.
   */
  public static void playSound(int sound, int loops)
  {
    if (loops == -1)
    {
      if (currentMusic == sound) {
        return;
      }
      currentMusic = sound;
    }
    else if (sound < 5)
    {
      currentMusic = -1;
    }
    // With sound off, currentMusic is still updated above, so resumeMusic knows the track once
    // sound returns.
    if (!MathUtil.soundEnabled) {
      return;
    }
    if (sound < 5) {
      SoundPlayer.play(sound, loops);
    }
  }
  
  /**
   * Makes the next request for any looping track start it again.
   */
  public static void forgetMusic()
  {
    currentMusic = -1;
  }
  
  /**
   * Stops playback and forgets the track, so resumeMusic does nothing afterwards.
   */
  public static void resetSound()
  {
    SoundPlayer.stop();
    currentMusic = -1;
  }
  
  /**
   * Stops playback but keeps currentMusic for resumeMusic.
   */
  public static void stopAudio()
  {
    SoundPlayer.stop();
  }
  
  /**
   * Restarts the remembered track; currentMusic is cleared first because playSound skips a track
   * equal to it.
   */
  public static void resumeMusic()
  {
    if (currentMusic != -1)
    {
      int music = currentMusic;
      currentMusic = -1;
      playSound(music, -1);
    }
  }
  
  public final PerspectiveSprite getPerspective()
  {
    return this.view;
  }
  
  public final Controller getPlayer()
  {
    return this.player;
  }
  
  /**
   * Spikes count only in state 1.
   */
  public final boolean areSpikesOut()
  {
    return (this.state == 1) && (this.spikesOut);
  }
  
  public final int getActiveBonus()
  {
    return this.activeBonus;
  }
  
  /**
   * Flood-fills the board from the player's cell and sets enemiesUnreachable when some active
   * living enemy lies where the fill can't get. It works only while the player's cell is not of
   * type 0 or 7, and only then clears needsReachCheck, so the check repeats on later frames until
   * it can run.
   */
  private void checkTrapped()
  {
    // (x + 17) / 17 is the cell index plus one, which is the player's cell in the padded cells
    // array.
    int playerX = (this.player.body().getCenterX() + 17) / 17;
    int playerY = (this.player.body().getCenterY() + 17) / 17;
    int playerCell;
    if (((playerCell = this.cells[playerX][playerY]) != 0) && (playerCell != 7))
    {
      this.needsReachCheck = false;
      int size = this.reachMap.length;
      // Cells of type 0 and 7 become -1 and stop the fill; every other type becomes -2, open. The
      // zero border keeps the fill inside the array.
      for (int x = 0; x < size; x++) {
        for (int y = 0; y < size; y++)
        {
          int cell;
          if (((cell = this.cells[x][y]) != 0) && (cell != 7)) {
            this.reachMap[x][y] = -2;
          } else {
            this.reachMap[x][y] = -1;
          }
        }
      }
      int unreached = 0;
      // Each living enemy adds 1 to its cell, replacing a -1 or -2 mark; unreached starts as the
      // number of such enemies.
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.enemies[i].isActive()) && (!this.enemies[i].isDead()))
        {
          Point position = this.enemies[i].getCenter();
          int enemyX = (position.x + 17) / 17 - 1;
          int enemyY = (position.y + 17) / 17 - 1;
          if (this.reachMap[(enemyX + 1)][(enemyY + 1)] > 0) {
            this.reachMap[(enemyX + 1)][(enemyY + 1)]++;
          } else {
            this.reachMap[(enemyX + 1)][(enemyY + 1)] = 1;
          }
          unreached++;
        }
      }
      // flood fill from the player, subtracting every enemy that can be reached
      Vector queue = new Vector();
      // Cells go into the queue packed as x << 8 | y; both stay below 12.
      queue.addElement(new Integer(playerX << 8 | playerY));
      while (!queue.isEmpty())
      {
        Integer entry = (Integer)queue.firstElement();
        queue.removeElementAt(0);
        int value = entry.intValue();
        int x = value >> 8;
        int y = value & 0xFF;
        byte mark;
        // -3 marks a visited cell. Visiting a counted cell subtracts its enemies; the fill spreads
        // further only from open (-2) and counted cells, never from a -1 cell.
        if ((mark = this.reachMap[x][y]) != -3)
        {
          if (mark > 0) {
            unreached -= mark;
          }
          this.reachMap[x][y] = -3;
          if ((mark != -2) && (mark <= 0)) {
            continue;
          }
          queue.addElement(new Integer(x << 8 | y + 1));
          queue.addElement(new Integer(x << 8 | y - 1));
          queue.addElement(new Integer(x - 1 << 8 | y));
          queue.addElement(new Integer(x + 1 << 8 | y));
        }
      }
      // Any enemy not subtracted lies in a region the player can't reach.
      this.enemiesUnreachable = (unreached > 0);
    }
  }
  
  /**
   * Rounds towards zero to a multiple of 17: 40 gives 34, and −5 gives 0.
   */
  public static int snapToGrid(int value)
  {
    return value / 17 * 17;
  }
  
  /**
   * Inside the 170×170 board, in board pixels.
   */
  public final boolean isInside(Point point)
  {
    int x = point.x;
    int y = point.y;
    return (x >= 0) && (y >= 0) && (x < 170) && (y < 170);
  }
  
  /**
   * (v + 17) / 17 − 1 turns a pixel into a cell index and also floors slightly negative values: −5
   * gives −1 where −5 / 17 would give 0. The index goes straight into tiles, so point must lie on
   * the board.
   */
  public final SpriteNode tileNodeAt(Point point)
  {
    int x = (point.x + 17) / 17 - 1;
    int y = (point.y + 17) / 17 - 1;
    return this.tiles[x][y];
  }
  
  /**
   * Same conversion, shifted into the padded cells array, so pixels from −33 up to 186 stay in
   * range; x = −5, for example, reads border column 0, which is solid.
   */
  private int cellAt(int x, int y)
  {
    int cellX = (x + 17) / 17 - 1;
    int cellY = (y + 17) / 17 - 1;
    return this.cells[(cellX + 1)][(cellY + 1)];
  }
  
  /**
   * Blocks can be opened only while the view matches the player's gravity, i.e. not mid-rotation,
   * and while fewer than maxOpenBlocks are open.
   */
  public final boolean canPullBlocks()
  {
    return (this.player.gravityAngle() == this.viewAngle) && (this.openBlocks < this.maxOpenBlocks);
  }
  
  /**
   * Stores a cell type at a pixel position and updates the cover and openBlocks to match: -2 opens
   * a covered block, 0 removes its cover for good, 1 closes it again, and any other type, such as
   * 7 from crumbling, is only stored.
   */
  public final void setTileState(int x, int y, int type)
  {
    int cellX = (x + 17) / 17 - 1;
    int cellY = (y + 17) / 17 - 1;
    this.cells[(cellX + 1)][(cellY + 1)] = type;
    SpriteNode overlay = this.overlays[cellX][cellY];
    // Opening: the cover starts animation 0 and is stepped from now on; panel 4 explains it the
    // first time.
    if (type == -2)
    {
      playSound(10, 1);
      overlay.play(0);
      this.animatedNodes.addElement(overlay);
      this.openBlocks += 1;
      showDialog(4, -1);
      return;
    }
    // Cover removed: the tile itself starts animating, and a cell marked in respawnSpikes gets a
    // spike overlay that the crumble timer may pick.
    if (type == 0)
    {
      this.animatedNodes.removeElement(overlay);
      overlay.release();
      this.overlays[cellX][cellY] = null;
      this.animatedNodes.addElement(this.tiles[cellX][cellY]);
      this.openBlocks -= 1;
      if (this.respawnSpikes[cellX][cellY])
      {
        SpriteNode spikes = new SpriteNode(8, new Sprite(2), new Sprite(3));
        spikes.center.set(cellX * 17, cellY * 17);
        spikes.play(3);
        spikes.cellX = cellX;
        spikes.cellY = cellY;
        this.overlays[cellX][cellY] = spikes;
        this.crumbleCandidates.addElement(spikes);
        return;
      }
    }
    else if (type == 1)
    {
      // Closing: the cover stops being stepped, and the open count drops.
      this.animatedNodes.removeElement(overlay);
      this.openBlocks -= 1;
    }
  }
  
  public final int tileAt(Point point)
  {
    return cellAt(point.x, point.y);
  }
  
  /**
   * Solid means type 0, 7 or -2, an opened block; empty cells (-1), covered blocks (1) and the
   * node and wall types 2 to 6 are not.
   */
  private boolean isSolidCell(int cellX, int cellY)
  {
    int cell;
    if (((cell = this.cells[(cellX + 1)][(cellY + 1)]) != 0) && (cell != -2) && (cell != 7)) {
      return false;
    }
    return true;
  }
  
  /**
   * The same rule as isSolidCell, on a pixel position through cellAt.
   */
  public final boolean isSolidAt(int x, int y)
  {
    int cell;
    if (((cell = cellAt(x, y)) != 0) && (cell != -2) && (cell != 7)) {
      return false;
    }
    return true;
  }
  
  public final boolean isSolid(Point point)
  {
    return isSolidAt(point.x, point.y);
  }
  
  /**
   * Tests the wall on the side of the position's cell that direction points to; a zero direction
   * tests the bottom edge. x = (p + 17) / 17 is already cell + 1, so the right and bottom edges
   * are one index further.
   */
  public final boolean hasEdge(Point position, Point direction)
  {
    int x = (position.x + 17) / 17;
    int y = (position.y + 17) / 17;
    if (direction.x < 0) {
      return this.verticalWalls[x][y];
    }
    if (direction.x > 0) {
      return this.verticalWalls[(x + 1)][y];
    }
    if (direction.y < 0) {
      return this.horizontalWalls[x][y];
    }
    return this.horizontalWalls[x][(y + 1)];
  }
  
  /**
   * True when the cell at point holds a corner of the player, a corner of an active living enemy,
   * the centre of a live projectile, or one of four corner points of a mine.
   */
  public final boolean isOccupied(Point point)
  {
    int cellX = (point.x + 17) / 17 - 1;
    int cellY = (point.y + 17) / 17 - 1;
    Point[] corners = this.player.corners(this.view.getAngle());
    for (int i = 0; i < corners.length; i++)
    {
      int x = (corners[i].x + 17) / 17 - 1;
      int y = (corners[i].y + 17) / 17 - 1;
      if ((cellX == x) && (cellY == y)) {
        return true;
      }
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if ((this.enemies[i].isActive()) && (!this.enemies[i].isDead()))
      {
        Point[] enemyCorners = this.enemies[i].corners();
        for (int j = 0; j < enemyCorners.length; j++)
        {
          int x = (enemyCorners[j].x + 17) / 17 - 1;
          int y = (enemyCorners[j].y + 17) / 17 - 1;
          if ((cellX == x) && (cellY == y)) {
            return true;
          }
        }
      }
    }
    for (int i = 0; i < this.projectileCount; i++) {
      if (this.projectiles[i] != null)
      {
        int x = (this.projectiles[i].getCenterX() + 17) / 17 - 1;
        int y = (this.projectiles[i].getCenterY() + 17) / 17 - 1;
        if ((cellX == x) && (cellY == y)) {
          return true;
        }
      }
    }
    if (this.mines.length > 0)
    {
      // Mine corners: 7 pixels to each side and 0 or 15 pixels up in the mine's own frame, turned
      // by its angle.
      Point[] offsets = new Point[4];
      offsets[0] = new Point(-7, 0);
      offsets[1] = new Point(7, 0);
      offsets[2] = new Point(-7, -15);
      offsets[3] = new Point(7, -15);
      Point rotated = new Point();
      for (int i = 0; i < this.mines.length; i++)
      {
        int mineX = this.mines[i].getCenterX();
        int mineY = this.mines[i].getCenterY();
        for (int j = 0; j < offsets.length; j++)
        {
          MathUtil.rotatePoint(this.mines[i].angle, offsets[j], rotated);
          rotated.translate(mineX, mineY);
          int x = (rotated.x + 17) / 17 - 1;
          int y = (rotated.y + 17) / 17 - 1;
          if ((cellX == x) && (cellY == y)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Spawns at most one pending enemy per call while the field holds fewer than maxFieldEnemies.
   * The normal timer fires spawnInterval ms after the last spawn; once fieldEnemies drops to
   * fastSpawnThreshold a second timer starts and fires fastSpawnInterval ms later, whichever comes
   * first.
   */
  private void updateSpawning(int now)
  {
    if ((this.pendingSpawns != 0) && (this.fieldEnemies < this.maxFieldEnemies))
    {
      if ((this.fieldEnemies <= this.fastSpawnThreshold) && (this.fastSpawnStart == 0)) {
        this.fastSpawnStart = now;
      }
      if ((this.lastSpawnTime + this.spawnInterval >= now) && ((this.fastSpawnStart == 0) || (this.fastSpawnStart + this.fastSpawnInterval >= now))) {
        return;
      }
      // A spawn resets both timers.
      this.fastSpawnStart = 0;
      this.lastSpawnTime = now;
      // Weighted type pick: with pending counts 2, 0, 3 a roll of 3 passes type 0 (3 ≥ 2, leaving
      // 1), passes type 1 (1 ≥ 0) and lands on type 2.
      int roll = MathUtil.randomInt(this.pendingSpawns);
      int type = -1;
      int remaining = roll;
      for (int i = 0; i < 7; i++)
      {
        if (remaining < this.pendingByType[i])
        {
          type = i;
          break;
        }
        remaining -= this.pendingByType[i];
      }
      // First inactive slot of that kind that hasn't died yet.
      int slot = -1;
      for (int i = 0; i < this.enemies.length; i++) {
        if ((!this.enemies[i].isActive()) && (!this.enemies[i].isDead()) && (this.enemies[i].kind() == type))
        {
          slot = i;
          break;
        }
      }
      this.pendingByType[type] -= 1;
      this.pendingSpawns -= 1;
      this.activeEnemies += 1;
      this.fieldEnemies += 1;
      spawnEnemy(now, type, slot);
    }
  }
  
  /**
   * Picks a spawn point for type and spawns the enemy in slot there with random facing. Preferred
   * points are neither the nearest to the player nor the one used last, and points upside down
   * against the view are left out for types that can't walk ceilings; with none left it falls back
   * to the nearest, then to the last, and throws if neither is usable.
   */
  private void spawnEnemy(int time, int type, int slot)
  {
    int count = this.spawnAngle[type].length;
    int nearest = -1;
    int last = this.lastSpawnPoint[type];
    float nearestDistance = Float.MAX_VALUE;
    for (int i = 0; i < count; i++)
    {
      float distance;
      if ((distance = this.player.body().center.distanceSq(this.spawnX[type][i], this.spawnY[type][i])) < nearestDistance)
      {
        nearest = i;
        nearestDistance = distance;
      }
    }
    int candidates = 0;
    boolean[] blocked = new boolean[count];
    for (int i = 0; i < count; i++)
    {
      int difference;
      // Example: view at 0 and a point at 180 give −180 + 360 = 180, so the point is upside down.
      if ((difference = this.viewAngle - this.spawnAngle[type][i]) < 0) {
        difference += 360;
      }
      // a spawn point upside down relative to gravity only works for types that can walk there
      blocked[i] = ((difference == 180) && (!Level.get(type).canWalkCeiling()));
      if ((!blocked[i]) && (i != nearest) && (i != last)) {
        candidates++;
      }
    }
    int chosen = -1;
    if (candidates == 0)
    {
      if ((nearest != -1) && (!blocked[nearest]))
      {
        chosen = nearest;
      }
      else
      {
        if ((this.lastSpawnPoint[type] == -1) || (blocked[last])) {
          throw new IllegalStateException("Cannot find valid spawnpoint.");
        }
        chosen = last;
      }
    }
    else
    {
      // Uniform choice among candidates: pick counts down over the qualifying points only.
      int pick = MathUtil.randomInt(candidates);
      for (int i = 0; i < count; i++) {
        if ((!blocked[i]) && (i != nearest) && (i != this.lastSpawnPoint[type]))
        {
          if (pick == 0)
          {
            chosen = i;
            break;
          }
          pick--;
        }
      }
    }
    this.lastSpawnPoint[type] = chosen;
    boolean faceRight = MathUtil.nextRandom() >= 0;
    this.enemies[slot].spawn(time, this.spawnX[type][chosen], this.spawnY[type][chosen], this.spawnAngle[type][chosen], faceRight);
  }
  
  /**
   * Per-tick entry point with one branch per state; most branches wait for an input flag from
   * handleKey and then call setState, loadLevel or startLevel.
   */
  public final void update()
  {
    if (this.state == 0)
    {
      // First tick after construction opens the map.
      setState(6, false);
      return;
    }
    // State 4 exists only inside setState while the map loads, so a tick then does nothing.
    if (this.state != 4)
    {
      if (this.state == 3)
      {
        try
        {
          loadLevel();
        }
        catch (Exception ignored) {}
        // Level 0's intro goes through state 10 first, which shows images[18] on black for a
        // second before starting.
        if ((currentLevel == 0) && (this.mode == 1))
        {
          setState(10, true);
          return;
        }
        startLevel(this.freshStart);
        return;
      }
      // Score screen: queued panels are handled first, then the confirm or back choice.
      if (this.state == 5)
      {
        if (this.dialogs == null)
        {
          // A level with an outro plays it next; only confirm is acted on here.
          if (this.hasOutro)
          {
            if (this.confirmPressed)
            {
              this.nextMode = 3;
              try
              {
                loadLevel();
              }
              catch (IOException ignored) {}
              startLevel(false);
              return;
            }
          }
          else if (currentLevel == levelCount - 1)
          {
            // After the last level confirm returns to the map.
            if (this.confirmPressed)
            {
              setState(6, true);
              return;
            }
          }
          else
          {
            if (this.confirmPressed)
            {
              // Otherwise confirm loads the next level's intro and starts it directly, while back
              // advances currentLevel and shows the map with it selected.
              currentLevel += 1;
              this.nextMode = 1;
              try
              {
                loadLevel();
              }
              catch (IOException ignored) {}
              startLevel(true);
              return;
            }
            if (this.backPressed)
            {
              currentLevel += 1;
              setState(6, true);
              return;
            }
            // Rank sprites keep animating while the screen waits.
            for (int i = 0; i < this.rankSprites.length; i++) {
              this.rankSprites[i].advance();
            }
          }
          return;
        }
        // Skip closes all queued panels, next shows the following one or closes the queue, and
        // otherwise the current panel updates its own scrolling.
        if (this.dialogSkip)
        {
          this.dialogs = null;
        }
        else if (this.dialogNext)
        {
          this.dialogNext = false;
          if (this.dialogIndex + 1 < this.dialogs.length)
          {
            this.dialogIndex += 1;
            this.dialogs[this.dialogIndex].layout();
          }
          else
          {
            this.dialogs = null;
          }
        }
        else
        {
          this.dialogs[this.dialogIndex].update();
        }
      }
      else
      {
        if (this.state == 6)
        {
          if (this.confirmPressed)
          {
            // A cursor at levelCount or beyond is ignored.
            if (this.mapCursor < levelCount)
            {
              currentLevel = this.mapCursor;
              this.freshStart = true;
              this.nextMode = 1;
              setLoadProgress(0, false);
              setState(3, true);
            }
            this.confirmPressed = false;
          }
          else if (this.exitPressed)
          {
            currentLevel = this.mapCursor;
            this.canvas.returnToMenu();
          }
          else if (this.tappedLevel != -1)
          {
            // A tap on another level moves the cursor; a tap on the selected one turns into a
            // confirm handled on the next tick.
            int level = this.tappedLevel;
            this.tappedLevel = -1;
            this.pressedDirection = -1;
            if (level == this.mapCursor) {
              this.confirmPressed = true;
            } else {
              this.mapCursor = level;
            }
            updateMapArrows();
          }
          else
          {
            int direction = this.pressedDirection;
            this.pressedDirection = -1;
            if (direction != -1)
            {
              // A key matching a next arrow moves forward while the cursor is below unlockedLevel;
              // a key matching a previous arrow moves back unless the cursor is at level 0.
              if (((this.nextArrowX != direction) && (this.nextArrowY != direction)) || (this.mapCursor >= unlockedLevel))
              {
                if (((this.prevArrowX == direction) || (this.prevArrowY == direction)) && (this.mapCursor > 0)) {
                  this.mapCursor -= 1;
                }
              }
              else {
                this.mapCursor += 1;
              }
              updateMapArrows();
            }
            this.cursorSprite.advance();
            this.mapTitleSprite.advance();
            for (int i = 0; i < this.rankIcons.length; i++) {
              this.rankIcons[i].advance();
            }
          }
          this.canvas.updateMenu(1);
          return;
        }
        if (this.state == 7)
        {
          // State 7 holds the black screen for 2.5 s, then starts the end text; lastScrollTime 0
          // marks its first frame.
          MathUtil.sleep(2500L);
          this.lastScrollTime = 0L;
          setState(8, true);
          return;
        }
        if (this.state == 10)
        {
          // State 10 holds for 1 s, then starts level 0's intro with its reset.
          MathUtil.sleep(1000L);
          startLevel(true);
          return;
        }
        if (this.state == 8)
        {
          // First frame of the end text waits 250 ms and only stamps the time.
          if (this.lastScrollTime == 0L)
          {
            MathUtil.sleep(250L);
            this.lastScrollTime = System.currentTimeMillis();
            return;
          }
          long now = System.currentTimeMillis();
          // Scroll speed is 32 px/s, tripled while a scroll key is held, with gaps capped at 2 s.
          // Rounding to the nearest pixel means a 10 ms gap gives (320 + 500) / 1000 = 0 and keeps
          // lastScrollTime, so short gaps add up until a pixel is due.
          long delta = Math.min(now - this.lastScrollTime, 2000L);
          if (this.fastScroll) {
            delta *= 3L;
          }
          int step;
          if ((step = (int)((32L * delta + 500L) / 1000L)) > 0)
          {
            this.lastScrollTime = now;
            this.creditsMenu.scrollY -= step;
            // Once the text has moved past its full height, wait half a second and return to the
            // menu with painting off during the switch.
            if (this.creditsMenu.scrollY < -this.creditsMenu.contentHeight)
            {
              MathUtil.sleep(500L);
              MathUtil.setPaintingEnabled(false);
              this.canvas.returnToMenu();
              MathUtil.setPaintingEnabled(true);
            }
          }
          return;
        }
        if (this.state == 1)
        {
          if ((this.mode == 1) || (this.mode == 3))
          {
            // Scene update: the clock drives actor moves and step timing.
            updateClock();
            if (this.finishTime != 0)
            {
              // The final outro has ended: actors of the last step keep animating for 1000 ms,
              // then state 7 follows.
              if (this.elapsed <= this.finishTime + 1000)
              {
                if (this.scriptStep == this.stepDurations.length - 1) {
                  for (int i = 0; i < this.actors.length; i++) {
                    if (this.actors[i].visible) {
                      this.actors[i].advance();
                    }
                  }
                }
                return;
              }
              MathUtil.setPaintingEnabled(false);
              setState(7, false);
            }
            else
            {
              // Skipping closes any speech, releasing its clock pause, and ends the scene at once.
              if (this.skipScript)
              {
                if (this.speechLines != null)
                {
                  this.speechLines = null;
                  resumeClock(2);
                }
                finishScene();
                return;
              }
              // Speech turns by pages of five lines; after the last page it closes and the clock
              // resumes.
              if ((this.speechLines != null) && (this.advanceSpeech))
              {
                this.advanceSpeech = false;
                if (this.speechLines == null) {
                  return;
                }
                if (this.speechLine + 5 < this.speechLines.length)
                {
                  this.speechLine += 5;
                }
                else
                {
                  this.speechLines = null;
                  resumeClock(2);
                }
              }
              // Each moving actor is placed at speed × time along the straight line from moveFrom,
              // clamped to moveTo per axis: from (0, 0) to (30, 40) at 100 px/s, 250 ms in gives
              // distance 25 and position (15, 20).
              Point delta = new Point();
              for (int i = 0; i < this.actors.length; i++)
              {
                if (this.moveTo[i] != null)
                {
                  delta.copy(this.moveTo[i]);
                  delta.subtract(this.moveFrom[i]);
                  float length = (float)Math.sqrt(delta.x * delta.x + delta.y * delta.y);
                  float directionY = delta.y / length;
                  float directionX = delta.x / length;
                  int time = this.elapsed - this.moveStart[i];
                  float distance = this.actorSpeeds[i] * (time / 1000.0F);
                  int stepX = MathUtil.round(directionX * distance);
                  int stepY = MathUtil.round(directionY * distance);
                  if (Math.abs(delta.x) <= Math.abs(stepX)) {
                    this.actors[i].x = this.moveTo[i].x;
                  } else {
                    this.actors[i].x = (this.moveFrom[i].x + stepX);
                  }
                  if (Math.abs(delta.y) < Math.abs(stepY)) {
                    this.actors[i].y = this.moveTo[i].y;
                  } else {
                    this.actors[i].y = (this.moveFrom[i].y + stepY);
                  }
                  // Reaching the target ends the move, which the step may be waiting for.
                  if ((this.actors[i].x == this.moveTo[i].x) && (this.actors[i].y == this.moveTo[i].y))
                  {
                    this.moveTo[i] = null;
                    this.pendingMoves -= 1;
                  }
                }
                // advance returning true counts as one pending animation done.
                if (this.actors[i].advance()) {
                  this.pendingAnimations -= 1;
                }
              }
              // A step ends once its duration has passed, its counted animations have finished, no
              // speech is open and, if the step asks for it, all moves have arrived; the last step
              // ends the scene.
              if (((!this.stepWaitsForMoves[this.scriptStep]) || (this.pendingMoves == 0)) && 
                (this.elapsed - this.stepStart > this.stepDurations[this.scriptStep]) && 
                (this.pendingAnimations == 0) && 
                (this.speechLines == null))
              {
                if (this.scriptStep == this.stepDurations.length - 1)
                {
                  finishScene();
                  return;
                }
                initializeScriptStep();
              }
            }
            return;
          }
          if (this.mode == 2)
          {
            updateGame();
            return;
          }
        }
        else if (this.state == 2)
        {
          // The board keeps updating under the result message.
          updateGame();
          if (this.result == 0)
          {
            if (this.confirmPressed)
            {
              // Results layout: icon rows for lives, single kills, combo groups, collected bonuses
              // and time left, each starting at x = 16 within a width of 320 − 118 = 202.
              int width = this.screenWidth - 102 - 16;
              this.categoryIcons = new Image[5][];
              this.categoryIconX = new int[5][];
              this.categoryScores = new int[5];
              this.categoryPerfect = new boolean[5];
              int lives = this.player.lives();
              Image lifeIcon = MathUtil.images[19];
              // Nine life icons with eight gaps span the row width.
              int lifeGap = (width - lifeIcon.getWidth() * 9) / 8;
              this.categoryIcons[0] = new Image[lives];
              this.categoryIconX[0] = new int[lives];
              int x = 16;
              for (int i = 0; i < lives; i++)
              {
                this.categoryIcons[0][i] = lifeIcon;
                this.categoryIconX[0][i] = x;
                x += lifeIcon.getWidth() + lifeGap;
              }
              // Lives score 500 each; the row is perfect with livesBonusThreshold lives or more.
              this.categoryScores[0] = (lives * 500);
              this.categoryPerfect[0] = (lives >= livesBonusThreshold);
              int singles = this.singleKills.size();
              this.categoryIcons[1] = new Image[singles];
              this.categoryIconX[1] = new int[singles];
              int singlesWidth = 0;
              for (int i = 0; i < singles; i++)
              {
                Image icon = Level.get(((Integer)this.singleKills.elementAt(i)).intValue()).icon();
                this.categoryIcons[1][i] = icon;
                singlesWidth += icon.getWidth();
              }
              int singleGap = Math.min(singles <= 1 ? 0 : (width - singlesWidth) / (singles - 1), -2);
              x = 16;
              for (int i = 0; i < singles; i++)
              {
                this.categoryIconX[1][i] = x;
                x += this.categoryIcons[1][i].getWidth() + singleGap;
              }
              // Single kills score 500 each, and this row always counts as perfect.
              this.categoryScores[1] = (singles * 500);
              this.categoryPerfect[1] = true;
              // Combo groups: n kills in one group score n² × 500, so a group of 3 gives 4500;
              // groups are set 14 extra pixels apart.
              int comboIcons = 0;
              int comboWidth = 0;
              int groups = this.comboGroups.size();
              for (int i = 0; i < groups; i++)
              {
                int[] group = (int[])this.comboGroups.elementAt(i);
                for (int j = 0; j < group.length; j++) {
                  comboWidth += Level.get(group[j]).icon().getWidth();
                }
                comboIcons += group.length;
              }
              int comboGap = Math.min(groups < 1 ? 0 : (width - comboWidth - groups * 14) / (comboIcons - 1), -7);
              this.categoryIcons[2] = new Image[comboIcons];
              this.categoryIconX[2] = new int[comboIcons];
              int index = 0;
              x = 16;
              this.categoryScores[2] = 0;
              for (int i = 0; i < groups; i++)
              {
                int[] group = (int[])this.comboGroups.elementAt(i);
                for (int j = 0; j < group.length; j++)
                {
                  Image icon = Level.get(group[j]).icon();
                  this.categoryIcons[2][index] = icon;
                  this.categoryIconX[2][index] = x;
                  index++;
                  x += icon.getWidth() + comboGap;
                }
                this.categoryScores[2] += group.length * group.length * 500;
                x += 14;
              }
              this.categoryPerfect[2] = (groups > 0);
              int bonusCount = this.collectedBonusTypes.size();
              this.categoryIcons[3] = new Image[bonusCount];
              this.categoryIconX[3] = new int[bonusCount];
              int bonusWidth = 0;
              for (int i = 0; i < bonusCount; i++)
              {
                Image icon = MathUtil.images[(34 + ((Integer)this.collectedBonusTypes.elementAt(i)).intValue())];
                this.categoryIcons[3][i] = icon;
                bonusWidth += icon.getWidth();
              }
              int bonusGap = Math.min(bonusCount <= 1 ? 0 : (width - bonusWidth) / (bonusCount - 1), -2);
              x = 16;
              for (int i = 0; i < bonusCount; i++)
              {
                this.categoryIconX[3][i] = x;
                x += this.categoryIcons[3][i].getWidth() + bonusGap;
              }
              // Collected bonuses score 200 each; the row is perfect when no dropped bonus is left
              // lying on the board.
              this.categoryScores[3] = (bonusCount * 200);
              this.categoryPerfect[3] = (this.bonuses.size() == 0);
              // Unused whole seconds score 200 each, measured at the moment the attempt ended.
              this.timeLeft = (this.timeLimit - this.resultTime / 1000);
              if (this.timeLeft < 0) {
                this.timeLeft = 0;
              }
              this.categoryIcons[4] = new Image[] { MathUtil.images[21] };
              this.categoryIconX[4] = new int[] { 16 };
              this.categoryScores[4] = (this.timeLeft * 200);
              this.categoryPerfect[4] = (this.timeLeft > 0);
              int perfectCount = 0;
              int score = 0;
              // An empty row shows placeholder image 40, so every row has at least one icon.
              for (int i = 0; i < 5; i++)
              {
                score += this.categoryScores[i];
                if (this.categoryPerfect[i]) {
                  perfectCount++;
                }
                if (this.categoryIcons[i].length == 0)
                {
                  this.categoryIcons[i] = new Image[1];
                  this.categoryIconX[i] = new int[1];
                  this.categoryIcons[i][0] = MathUtil.images[40];
                  this.categoryIconX[i][0] = 16;
                }
              }
              // Rank from the perfect rows: up to 2 gives rank 2, 3 or 4 give rank 1, all 5 give
              // rank 0; lower is better and only improvements are stored.
              if (perfectCount <= 2) {
                this.rank = 2;
              } else if (perfectCount < 5) {
                this.rank = 1;
              } else {
                this.rank = 0;
              }
              boolean changed = false;
              if (levelScores[currentLevel] < score)
              {
                levelScores[currentLevel] = score;
                changed = true;
              }
              if (levelRanks[currentLevel] > this.rank)
              {
                levelRanks[currentLevel] = this.rank;
                changed = true;
              }
              // Total over all levels up to the frontier, shown on the score screen and used for
              // high scores.
              this.totalScore = 0;
              for (int i = 0; i <= unlockedLevel; i++) {
                this.totalScore += levelScores[i];
              }
              // Winning the frontier level unlocks the next one; winning the last level instead
              // enters the total into the high-score table and reports completion.
              if (currentLevel == unlockedLevel) {
                if (currentLevel + 1 < levelCount)
                {
                  unlockedLevel += 1;
                  changed = true;
                }
                else
                {
                  int length;
                  // Insertion from the end: each lower entry moves down a place and the total
                  // takes its slot. With {900, 500, 100} and 600, slot 2 becomes 600, then 500
                  // shifts into slot 2 and 600 lands in slot 1, giving {900, 600, 500}.
                  for (int i = (length = MathUtil.highScores.length) - 1; (i >= 0) && (MathUtil.highScores[i] < this.totalScore); i--)
                  {
                    if (i + 1 != length) {
                      MathUtil.highScores[(i + 1)] = MathUtil.highScores[i];
                    }
                    MathUtil.highScores[i] = this.totalScore;
                    changed = true;
                  }
                  this.canvas.onGameCompleted();
                }
              }
              // Progress is saved only when something changed.
              if (changed) {
                MathUtil.saveProgress();
              }
              setState(5, true);
              return;
            }
          }
          else
          {
            // After a loss, back returns to the map and confirm retries with the kept background.
            if (this.backPressed)
            {
              setState(6, true);
              return;
            }
            if (this.confirmPressed)
            {
              this.freshStart = false;
              this.keepBackground = true;
              this.nextMode = 2;
              setLoadProgress(0, false);
              setState(3, false);
            }
          }
        }
      }
    }
  }
  
  /**
   * Works out which directions lead from the cursor to the previous and next level, from the level
   * positions in CurveTables. There is no previous arrow at level 0 and no next arrow at the
   * unlock frontier.
   */
  protected final void updateMapArrows()
  {
    if (this.state != 6) {
      return;
    }
    int prevX = -1;
    int prevY = -1;
    int nextX = -1;
    int nextY = -1;
    int currentX = CurveTables.levelX[this.mapCursor];
    int currentY = CurveTables.levelY[this.mapCursor];
    if (this.mapCursor == 0)
    {
      this.prevArrowX = -1;
      this.prevArrowY = -1;
    }
    else
    {
      prevX = CurveTables.levelX[(this.mapCursor - 1)];
      prevY = CurveTables.levelY[(this.mapCursor - 1)];
      // The previous level lies left, right, above or below on each axis independently.
      if (prevX < currentX) {
        this.prevArrowX = 2;
      } else if (prevX > currentX) {
        this.prevArrowX = 3;
      } else {
        this.prevArrowX = -1;
      }
      if (prevY < currentY) {
        this.prevArrowY = 0;
      } else if (prevY > currentY) {
        this.prevArrowY = 1;
      } else {
        this.prevArrowY = -1;
      }
    }
    if (this.mapCursor < unlockedLevel)
    {
      nextX = CurveTables.levelX[(this.mapCursor + 1)];
      nextY = CurveTables.levelY[(this.mapCursor + 1)];
      if (currentX < nextX) {
        this.nextArrowX = 3;
      } else if (currentX > nextX) {
        this.nextArrowX = 2;
      } else {
        this.nextArrowX = -1;
      }
      if (currentY < nextY) {
        this.nextArrowY = 1;
      } else if (currentY > nextY) {
        this.nextArrowY = 0;
      } else {
        this.nextArrowY = -1;
      }
    }
    else
    {
      this.nextArrowX = -1;
      this.nextArrowY = -1;
    }
    // When the arrows differ on both axes, each keeps both of its directions.
    if ((this.nextArrowX != this.prevArrowX) && (this.nextArrowY != this.prevArrowY))
    {
      if (this.nextArrowX == this.prevArrowX)
      {
        this.nextArrowX = -1;
        this.prevArrowX = -1;
        return;
      }
      if (this.nextArrowY == this.prevArrowY)
      {
        this.nextArrowY = -1;
        this.prevArrowY = -1;
      }
    }
    else
    {
      // Otherwise both arrows share an axis code, so each is cut down to its dominant axis.
      // Example: previous level 20 px to the left and 10 px above gives |dx| 20 > |dy| 10, so
      // prevArrowX becomes 2 and prevArrowY −1.
      if (prevX != -1) {
        if (Math.abs(currentX - prevX) > Math.abs(currentY - prevY))
        {
          if (currentX > prevX) {
            this.prevArrowX = 2;
          } else {
            this.prevArrowX = 3;
          }
          this.prevArrowY = -1;
        }
        else
        {
          if (currentY > prevY) {
            this.prevArrowY = 0;
          } else {
            this.prevArrowY = 1;
          }
          this.prevArrowX = -1;
        }
      }
      if (nextX != -1)
      {
        if (Math.abs(currentX - nextX) > Math.abs(currentY - nextY))
        {
          if (nextX > currentX) {
            this.nextArrowX = 3;
          } else {
            this.nextArrowX = 2;
          }
          this.nextArrowY = -1;
          return;
        }
        if (nextY > currentY) {
          this.nextArrowY = 1;
        } else {
          this.nextArrowY = 0;
        }
        this.nextArrowX = -1;
        return;
      }
    }
  }
  
  /**
   * Ends the running scene: after an intro the board is loaded and started; after an outro the
   * last level marks the end, otherwise currentLevel advances and the map opens.
   */
  private void finishScene()
  {
    if (this.mode == 1)
    {
      this.nextMode = 2;
      try
      {
        loadLevel();
      }
      catch (Exception ignored) {}
      startLevel(true);
      return;
    }
    if (this.mode == 3)
    {
      if (currentLevel == levelCount - 1)
      {
        this.finishTime = this.elapsed;
        return;
      }
      currentLevel += 1;
      setState(6, true);
    }
  }
  
  /**
   * Moves to the next script step and runs its commands at once; moves and animations started here
   * are then driven by update.
   */
  private void initializeScriptStep()
  {
    if (this.scriptStep == -1) {
      this.pendingMoves = 0;
    }
    // pendingMoves carries over between steps, since a move may span several steps, while
    // pendingAnimations counts only this step's animations.
    this.pendingAnimations = 0;
    this.scriptStep += 1;
    this.stepStart = this.elapsed;
    int[][] commands = this.scriptSteps[this.scriptStep];
    for (int i = 0; i < commands.length; i++)
    {
      int[] command = commands[i];
      int actorIndex = command[1];
      Sprite actor = this.actors[actorIndex];
      switch (command[0])
      {
      case 0: 
        // A move already in progress is redirected without counting it twice.
        if (this.moveTo[actorIndex] == null)
        {
          this.pendingMoves += 1;
          this.moveTo[actorIndex] = new Point(command[2], command[3]);
        }
        else
        {
          this.moveTo[actorIndex].set(command[2], command[3]);
        }
        // The move starts from the actor's current position at the current clock.
        this.moveFrom[actorIndex] = new Point(actor.x, actor.y);
        this.moveStart[actorIndex] = this.elapsed;
        break;
      case 1: 
        // Loop count b; a non-zero count makes the step wait for the animation to finish.
        actor.startLoop(command[2], command[3]);
        if (command[3] != 0) {
          this.pendingAnimations += 1;
        }
        break;
      case 2: 
        // Teleport: any running move is cancelled and the actor placed at (a, b).
        if (this.moveTo[actorIndex] != null)
        {
          this.moveTo[actorIndex] = null;
          this.pendingMoves -= 1;
        }
        actor.x = command[2];
        actor.y = command[3];
        break;
      case 3: 
        if (this.moveTo[actorIndex] != null)
        {
          this.moveTo[actorIndex] = null;
          this.pendingMoves -= 1;
        }
        break;
      case 4: 
      {
        // Op 4 stores 4 when a is 1 and 8 otherwise, keeping bit 0x2 if it was set; op 7 below
        // does the same with 2 or 1 while keeping 0x4.
        boolean keepFlag = (actor.flags & 0x2) != 0;
        actor.flags = (command[2] == 1 ? (byte)4 : (byte)8);
        if (keepFlag) {
          actor.flags = ((byte)(actor.flags | 0x2));
        }
        break;
      }
      case 5: 
      {
        // Speech pauses the scene clock under reason 2 until its last page is read, and wraps the
        // text to the scene width minus 32.
        pauseClock(2);
        String text = MathUtil.scriptTexts[this.scriptTextSet][command[2]];
        this.speaker = actorIndex;
        this.speechLine = 0;
        this.speechLines = BitmapFont.wrap(text, this.sceneImage.getWidth() - 32, 3);
        break;
      }
      case 6: 
        actor.visible = (command[2] == 1);
        break;
      case 7: 
      {
        boolean keepFlag = (actor.flags & 0x4) != 0;
        actor.flags = (command[2] == 1 ? (byte)2 : (byte)1);
        if (keepFlag) {
          actor.flags = ((byte)(actor.flags | 0x4));
        }
        break;
      }
      default: 
        break;
      }
    }
  }
  
  /**
   * Closes the current run of kills: one kill goes to singleKills, any other count becomes one
   * combo group of enemy kinds.
   */
  private void flushCombo()
  {
    if (this.comboKills.size() == 1)
    {
      this.singleKills.addElement(this.comboKills.elementAt(0));
    }
    else
    {
      int[] group = new int[this.comboKills.size()];
      for (int i = 0; i < group.length; i++) {
        group[i] = ((Integer)this.comboKills.elementAt(i)).intValue();
      }
      this.comboGroups.addElement(group);
    }
    this.comboKills.removeAllElements();
  }
  
  /**
   * Set only by the settled update in which a quake starts, and cleared by the next settled
   * update.
   */
  protected final boolean isQuaking()
  {
    return this.quakeActive;
  }
  
  /**
   * Puts a projectile in the first free of the 15 slots, at source's centre plus offset with
   * source's angle and mirroring, and gives it the horizontal speed that makes it land on target.
   * A free slot must exist.
   */
  protected final void spawnProjectile(SpriteNode source, Point target, Point offset, boolean large)
  {
    int slot;
    for (slot = 0; this.projectiles[slot] != null; slot++) {}
    int sprite = large ? 36 : 38;
    SpriteNode projectile = new SpriteNode(-1, new Sprite(sprite), new Sprite(sprite + 1));
    projectile.play(0);
    projectile.center.copy(source.center);
    projectile.center.addPoint(offset);
    projectile.angle = source.angle;
    projectile.mirrored = source.mirrored;
    this.projectiles[slot] = projectile;
    new SpriteNode(-1, new Sprite(53), new Sprite(54));
    SpriteNode impact = new SpriteNode(-1, new Sprite(53), new Sprite(54));
    impact.play(0);
    impact.active = false;
    this.projectileImpacts[slot] = impact;
    // Offset to the target, converted into the view's frame where y runs along the current
    // gravity.
    Vec2 delta = new Vec2(target.x, target.y);
    delta.subtract(projectile.center);
    this.view.inverseTransformPointF(delta, delta);
    // Falling from rest, a drop of |dy| takes sqrt(2|dy| / g), and dx / t then lands it on target.
    // With g = 680, dy = 85 and dx = 60, t = 0.5 s and the speed is 120.
    float time = (float)Math.sqrt(2.0F * Math.abs(delta.y) / gravity);
    if (this.projectileVelocities[slot] == null) {
      this.projectileVelocities[slot] = new Vec2();
    }
    // The projectile starts with no vertical speed.
    this.projectileVelocities[slot].set(delta.x / time, 0.0F);
    this.projectileCount += 1;
  }
  
  /**
   * Moves each live projectile under gravity in the view's frame, in sub-steps, and turns it into
   * its impact node when it enters a solid cell or the player's screen bounds. A slot is freed
   * once its impact animation finishes.
   */
  private void updateProjectiles(int now)
  {
    float delta = (now - this.lastProjectileTime) / 1000.0F;
    this.lastProjectileTime = now;
    if (this.projectileCount == 0) {
      return;
    }
    // At most 0.1 s is simulated per call, so a long gap between calls moves a projectile only 0.1
    // s worth.
    float limit = Math.min(delta, 0.1F);
    Vec2 move = new Vec2();
    Vec2 velocity = new Vec2();
    int[] playerBounds = this.player.bounds(this.view);
    for (int i = 0; i < 15; i++) {
      if (this.projectiles[i] != null)
      {
        if (this.projectiles[i].active)
        {
          float remaining = limit;
          while (remaining > 0.001F)
          {
            // halve the time step until one step moves less than 10 pixels
            float step = remaining;
            for (;;)
            {
              velocity.copy(this.projectileVelocities[i]);
              // Constant-acceleration step: dy = v·t + g·t²/2, after which v grows by g·t.
              move.x = (velocity.x * step);
              float fall = gravity * step;
              move.y = (velocity.y * step + fall * step / 2.0F);
              velocity.y += fall;
              if (Math.max(Math.abs(move.x), Math.abs(move.y)) < 10.0F) {
                break;
              }
              step /= 2.0F;
            }
            remaining -= step;
            this.projectileVelocities[i].copy(velocity);
            // The displacement goes from the view's frame into board coordinates before it moves
            // the node.
            this.view.toWorld(move, move);
            this.projectiles[i].center.add(move);
            this.projectiles[i].applyTransform(this.view);
            int x = this.projectiles[i].getCenterX();
            int y = this.projectiles[i].getCenterY();
            int screenX = this.projectiles[i].getScreenX();
            int screenY = this.projectiles[i].getScreenY();
            boolean hit = false;
            if (isSolidAt(x, y))
            {
              hit = true;
            }
            else if ((playerBounds[0] <= screenX) && (screenX <= playerBounds[2]) && (playerBounds[1] <= screenY) && (screenY <= playerBounds[3]))
            {
              hit = true;
              // The player takes the hit only in state 1, not while the result is shown.
              if (this.state == 1) {
                this.player.hit(this, now, false);
              }
            }
            if (!hit) {
              continue;
            }
            // The projectile stops and its impact plays where it hit; the remaining time of this
            // call is dropped.
            this.projectileImpacts[i].active = true;
            this.projectileImpacts[i].center.copy(this.projectiles[i].center);
            this.projectileImpacts[i].angle = this.projectiles[i].angle;
            this.projectiles[i].active = false;
            break;
          }
          if (this.projectiles[i] != null) {
            this.projectiles[i].update();
          }
        }
        else if (this.projectileImpacts[i].update())
        {
          // Impact finished: both nodes are released and the slot becomes free.
          this.projectileCount -= 1;
          this.projectiles[i].release();
          this.projectileImpacts[i].release();
          this.projectiles[i] = null;
        }
      }
    }
  }
  
  /**
   * Steps every mine. A resting mine stays while supported and falls when its support is gone or
   * when the player flips gravity with the mine upside down; a falling mine turns with the view,
   * drops in sub-steps, kills enemies it touches and hurts the player once while armed, and lands
   * when a side probe finds a solid cell.
   */
  private void updateMines(int now)
  {
    if (this.mines.length == 0) {
      return;
    }
    int[] playerBounds = this.player.bounds(this.view);
    float delta = (now - this.lastMineTime) / 1000.0F;
    this.lastMineTime = now;
    float limit = Math.min(delta, 0.1F);
    Vec2 move = new Vec2();
    Vec2 velocity = new Vec2();
    // down is the view's gravity direction in board coordinates; side is the view's horizontal
    // axis.
    Vec2 down = new Vec2(0.0F, 1.0F);
    this.view.toWorld(down, down);
    Point side = new Point(1, 0);
    this.view.transformPoint(side, side);
    Point left = new Point();
    Point right = new Point();
    int[] mineBounds = new int[4];
    for (int i = 0; i < this.mines.length; i++)
    {
      SpriteNode mine = this.mines[i];
      SpriteNode blast = this.mineBlasts[i];
      Vec2 mineVelocity = this.mineVelocities[i];
      Vec2 position = mine.center;
      int relative = mine.relativeAngle(this.viewAngle);
      // A blast whose animation has finished is hidden.
      if ((blast.active) && (blast.update())) {
        blast.active = false;
      }
      if (!this.mineFalling[i]) {
        // The player's gravity flip turns an upside-down mine over: it faces the new gravity, is
        // armed and moves one cell, 17 pixels, along it.
        if ((this.player.isGravityFlipping()) && (relative == 180))
        {
          this.mineFalling[i] = true;
          mineVelocity.set(0.0F, 0.0F);
          this.mineArmed[i] = true;
          mine.angle = this.viewAngle;
          mine.mirrored = (!mine.mirrored);
          position.x += 17.0F * down.x;
          position.y += 17.0F * down.y;
        }
        else
        {
          // Support test: two points 7 pixels to each side of the centre and one pixel below, in
          // the mine's own frame.
          Point below = new Point(0, 1);
          MathUtil.rotatePoint(mine.angle, below, below);
          Point across = new Point(1, 0);
          MathUtil.rotatePoint(mine.angle, across, across);
          int mineX = mine.getCenterX();
          int mineY = mine.getCenterY();
          right.set(mineX, mineY);
          right.addScaled(across, 7);
          right.add(below);
          boolean rightSolid = isSolid(right);
          left.set(mineX, mineY);
          left.addScaled(across, -7);
          left.add(below);
          if ((isSolid(left)) || (rightSolid))
          {
            // A supported mine finishes animation 1 and then switches to 2.
            if ((mine.animation() == 1) && (mine.update())) {
              mine.play(2);
            }
            continue;
          }
          this.mineFalling[i] = true;
        }
      }
      // A falling mine whose angle differs from the view is turned to it, stopped and armed, and
      // pushed off a solid cell on its left or right.
      if (relative != 0)
      {
        mine.angle = this.viewAngle;
        mineVelocity.set(0.0F, 0.0F);
        this.mineArmed[i] = true;
        int mineX = mine.getCenterX();
        int mineY = mine.getCenterY();
        right.set(mineX, mineY);
        right.addScaled(side, 7);
        boolean rightSolid = isSolid(right);
        left.set(mineX, mineY);
        left.addScaled(side, -7);
        if (isSolid(left)) {
          MathUtil.alignToTile(position, this.viewAngle, 3, mineX, mineY, 15);
        } else if (rightSolid) {
          MathUtil.alignToTile(position, this.viewAngle, 2, mineX, mineY, 15);
        }
      }
      float remaining = limit;
      while (remaining > 0.001F)
      {
        float step = remaining;
        // Sub-steps are halved until one moves the mine less than 15 pixels.
        for (;;)
        {
          velocity.copy(mineVelocity);
          float fall = gravity * step;
          move.x = 0.0F;
          move.y = (velocity.y * step + fall * step / 2.0F);
          velocity.y += fall;
          if (move.y < 15.0F) {
            break;
          }
          step /= 2.0F;
        }
        remaining -= step;
        mineVelocity.copy(velocity);
        this.view.toWorld(move, move);
        position.add(move);
        int mineX = mine.getCenterX();
        int mineY = mine.getCenterY();
        right.set(mineX, mineY);
        right.addScaled(side, 7);
        boolean rightSolid = isSolid(right);
        left.set(mineX, mineY);
        left.addScaled(side, -7);
        boolean leftSolid = isSolid(left);
        // Blast box 15 pixels square, centred horizontally on the mine's screen point with its
        // bottom there.
        mineBounds[0] = (mine.getScreenX() - 7);
        mineBounds[3] = mine.getScreenY();
        mineBounds[2] = (mineBounds[0] + 15);
        mineBounds[1] = (mineBounds[3] - 15);
        boolean exploded = false;
        for (int j = 0; j < this.enemies.length; j++) {
          // Active, living enemies that have finished spawning and aren't invulnerable die on
          // contact in state 1; in any state the contact counts as an explosion.
          if ((this.enemies[j].isActive()) && (!this.enemies[j].isDead()) && (!this.enemies[j].isSpawning()) && (!this.enemies[j].behaviour().invulnerable) && (MathUtil.intersects(this.enemies[j].getOutline(this.view), mineBounds)))
          {
            if (this.state == 1) {
              this.enemies[j].kill();
            }
            exploded = true;
          }
        }
        // The player is hurt once; disarming stops this mine from hurting again until a new fall
        // arms it.
        if ((MathUtil.intersects(playerBounds, mineBounds)) && (this.mineArmed[i]))
        {
          if (this.state == 1) {
            this.player.hit(this, now, false);
          }
          this.mineArmed[i] = false;
          exploded = true;
        }
        // A solid cell on either side ends the fall and aligns the mine to the tile.
        if ((leftSolid) || (rightSolid))
        {
          mine.play(1);
          this.mineFalling[i] = false;
          MathUtil.alignToTile(position, this.viewAngle, 0, mineX, mineY, 15);
        }
        if (exploded)
        {
          blast.active = true;
          blast.play(0);
          blast.center.copy(mine.center);
          blast.angle = mine.angle;
          blast.mirrored = mine.mirrored;
        }
        if ((leftSolid) || (rightSolid)) {
          break;
        }
      }
      // A mine still falling plays animation 0.
      if (this.mineFalling[i])
      {
        if (mine.animation() == 0)
        {
          mine.update();
          continue;
        }
        mine.play(0);
      }
    }
  }
  
  /**
   * Rolls 0..99 once and walks the chances in order, subtracting each: with chances 10 and 5 a
   * roll of 12 misses type 0, leaves 2 and drops type 1. Chances adding up to less than 100 leave
   * room for no drop. The bonus sits at the enemy's centre and its type's panel opens the first
   * time.
   */
  private void dropBonus(Player2 enemy)
  {
    int roll = MathUtil.randomInt(100);
    for (int i = 0; i < 6; i++)
    {
      int chance = this.bonusChances[i];
      if (roll < chance)
      {
        Sprite bonus = new Sprite(i + 40);
        bonus.startLoop(0, -1);
        bonus.tag = i;
        this.bonuses.addElement(bonus);
        Point position = enemy.getCenter();
        bonus.x = position.x;
        bonus.y = position.y;
        int dialog = -1;
        switch (i)
        {
        case 0: 
          dialog = 7;
          break;
        case 1: 
          dialog = 8;
          break;
        case 2: 
          dialog = 9;
          break;
        case 3: 
          dialog = 11;
          break;
        case 4: 
          dialog = 6;
          break;
        case 5: 
          dialog = 10;
          break;
        default: 
          break;
        }
        showDialog(dialog, i);
        return;
      }
      roll -= chance;
    }
  }
  
  private void updateParticles()
  {
    for (int i = 0; i < 100; i++)
    {
      // drift along the current gravity direction and wrap around the board
      if (this.viewAngle == 0)
      {
        // Moving one pixel per frame and wrapping within 0..169 keeps particles on the board.
        int y;
        if ((y = this.particleY[i] + 1) >= 170) {
          y -= 170;
        }
        this.particleY[i] = y;
      }
      else if (this.viewAngle == 180)
      {
        int y;
        if ((y = this.particleY[i] - 1) < 0) {
          y += 170;
        }
        this.particleY[i] = y;
      }
      else if (this.viewAngle == 270)
      {
        int x;
        if ((x = this.particleX[i] + 1) >= 170) {
          x -= 170;
        }
        this.particleX[i] = x;
      }
      else if (this.viewAngle == 90)
      {
        int x;
        if ((x = this.particleX[i] - 1) < 0) {
          x += 170;
        }
        this.particleX[i] = x;
      }
      // After the delay, a particle drops one kind each time PARTICLE_FRAMES of its kind has
      // passed.
      if (this.particleDelay[i] > 0)
      {
        this.particleDelay[i] -= 1;
      }
      else
      {
        this.particleFrames[i] -= 1;
        if (this.particleFrames[i] <= 0)
        {
          this.particleKind[i] -= 1;
          if (this.particleKind[i] >= 0)
          {
            this.particleFrames[i] = PARTICLE_FRAMES[this.particleKind[i]];
          }
          else if (this.particleKind[i] < 0)
          {
            // Past kind 0 the particle restarts with a new weighted kind and delay, placed up to
            // 16 pixels beyond the edge it drifts in from, so it enters the board gradually.
            int roll = MathUtil.randomInt(100);
            for (int kind = 0; kind < PARTICLE_CHANCES.length; kind++) {
              if ((roll -= PARTICLE_CHANCES[kind]) < 0)
              {
                this.particleKind[i] = kind;
                this.particleFrames[i] = PARTICLE_FRAMES[kind];
                break;
              }
            }
            this.particleDelay[i] = (85 + MathUtil.randomInt(113));
            if (this.viewAngle == 0)
            {
              this.particleX[i] = MathUtil.randomInt(170);
              this.particleY[i] = (-MathUtil.randomInt(17));
            }
            else
            {
              if (this.viewAngle == 90)
              {
                this.particleX[i] = (170 + MathUtil.randomInt(17));
                this.particleY[i] = MathUtil.randomInt(170);
                continue;
              }
              if (this.viewAngle == 180)
              {
                this.particleX[i] = MathUtil.randomInt(170);
                this.particleY[i] = (170 + MathUtil.randomInt(17));
                continue;
              }
              if (this.viewAngle == 270)
              {
                this.particleX[i] = (-MathUtil.randomInt(17));
                this.particleY[i] = MathUtil.randomInt(170);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Draws each particle as a size × size block. Coordinates are kept for angle 0, so on a settled
   * turned board they are turned to match: at 90 a particle at (10, 30) draws at (30, 159) from
   * the board origin.
   */
  private void paintParticles(Graphics graphics, int offsetX, int offsetY)
  {
    MathUtil.saveClip(graphics);
    MathUtil.clipRect(graphics, offsetX, offsetY, 170, 170);
    for (int i = 0; i < 100; i++)
    {
      int kind = this.particleKind[i];
      int size = PARTICLE_SIZES[kind];
      int x;
      int y;
      if ((!this.rotating) && (this.viewAngle != 0))
      {
        if (this.viewAngle == 90)
        {
          x = offsetX + this.particleY[i];
          y = offsetY + 169 - this.particleX[i];
        }
        else if (this.viewAngle == 180)
        {
          x = offsetX + 169 - this.particleX[i];
          y = offsetY + 169 - this.particleY[i];
        }
        else
        {
          x = offsetX + 169 - this.particleY[i];
          y = offsetY + this.particleX[i];
        }
      }
      else
      {
        // During a rotation, or at angle 0, board and screen axes agree.
        x = offsetX + this.particleX[i];
        y = offsetY + this.particleY[i];
      }
      // the clip above, kept by hand: not every host clips drawRGB
      if ((x - size / 2 < offsetX) || (y - size / 2 < offsetY) || (x + size - size / 2 > offsetX + 170) || (y + size - size / 2 > offsetY + 170)) {
        continue;
      }
      graphics.drawRGB(PARTICLE_COLORS[kind], 0, size, x - size / 2, y - size / 2, size, size, true);
    }
    MathUtil.restoreClip(graphics);
  }
  
  /**
   * One board tick: a forced result, the opening animation, the panel queue, then either a full
   * simulation step when the view matches the player's gravity or one 15-degree rotation step
   * towards it.
   */
  private void updateGame()
  {
    updateClock();
    if ((this.state == 1) && (this.forcedResult != -1))
    {
      this.result = this.forcedResult;
      this.resultTime = this.elapsed;
      setState(2, false);
      this.forcedResult = -1;
    }
    // Reason 0 freezes the board after the clock update.
    if (this.pauseReasons[0]) {
      return;
    }
    // Opening animation: it runs to its end or until confirm, then the clock resumes and the
    // rotation tip (panel 12) may open.
    if (this.view.isAnimating())
    {
      this.view.stepAnimation();
      if ((!this.view.isAnimating()) || (this.confirmPressed))
      {
        this.confirmPressed = false;
        this.view.stopAnimation();
        this.view.renderSource();
        resumeClock(1);
        showDialog(12, -1);
      }
      updateStatusIcon();
      return;
    }
    // Panel queue: nothing else moves while a panel is open; closing the last one releases pause
    // reason 3 and the step goes on in the same call.
    if (this.dialogs != null) {
      if (this.dialogSkip)
      {
        this.dialogs = null;
        resumeClock(3);
      }
      else
      {
        if (!this.dialogNext)
        {
          this.dialogs[this.dialogIndex].update();
          updateStatusIcon();
          return;
        }
        this.dialogNext = false;
        if (this.dialogIndex + 1 < this.dialogs.length)
        {
          this.dialogIndex += 1;
          this.dialogs[this.dialogIndex].layout();
          return;
        }
        this.dialogs = null;
        resumeClock(3);
      }
    }
    int targetAngle = this.player.gravityAngle();
    if (this.viewAngle == targetAngle)
    {
      // First settled frame after a rotation: re-render the view, wake mode-0 decorations facing
      // the new angle, reset projectile velocities, retime the snow and resume the clock.
      if (this.rotating)
      {
        this.rotating = false;
        this.view.renderSource();
        for (int i = 0; i < this.decorations.length; i++)
        {
          int relative = this.decorations[i].relativeAngle(this.view.getAngle());
          if ((this.decorationMode[i] == 0) && (this.decorationAngle[i] == relative))
          {
            this.decorations[i].active = true;
            this.decorations[i].play(0);
          }
        }
        for (int i = 0; i < 15; i++) {
          if (this.projectiles[i] != null) {
            this.projectileVelocities[i].set(0.0F, 0.0F);
          }
        }
        // Each particle's delay drops by how far it has already drifted, so particles start to
        // fade about 85 to 197 pixels from the edge they drift in from.
        if (this.levelType == 4) {
          for (int i = 0; i < 100; i++)
          {
            int delay = 85 + MathUtil.randomInt(113);
            if (this.viewAngle == 0) {
              delay -= this.particleY[i];
            } else if (this.viewAngle == 180) {
              delay -= 170 - this.particleY[i];
            } else if (this.viewAngle == 270) {
              delay -= this.particleX[i];
            } else if (this.viewAngle == 90) {
              delay -= 170 - this.particleX[i];
            }
            this.particleDelay[i] = delay;
          }
        }
        resumeClock(4);
      }
      // All enemies dead ends the attempt as a win; the open combo is closed first so it is
      // scored.
      if ((this.state == 1) && (this.remainingEnemies == 0))
      {
        this.resultTime = this.elapsed;
        this.result = 0;
        flushCombo();
        setState(2, false);
      }
      this.quakeActive = false;
      // Quakes: each starts at a random time within the delay range after the previous one ended,
      // and lasts 1000 ms.
      if ((this.state == 1) && (this.quakeMinDelay != 0) && (this.quakeMaxDelay != 0))
      {
        if ((this.quakeStart != 0) && (this.elapsed > this.quakeStart + 1000))
        {
          this.quakeStart = 0;
          this.nextQuake = (this.elapsed + MathUtil.randomRange(this.quakeMinDelay, this.quakeMaxDelay));
        }
        else if (this.quakeStart == 0)
        {
          if (this.nextQuake == 0)
          {
            this.nextQuake = (this.elapsed + MathUtil.randomRange(this.quakeMinDelay, this.quakeMaxDelay));
          }
          else if (this.elapsed > this.nextQuake)
          {
            this.quakeStart = this.elapsed;
            this.quakeActive = true;
          }
        }
      }
      else
      {
        this.quakeActive = false;
      }
      // Spikes come out every spikeInterval ms and stay for spikeDuration ms; spikeTime holds the
      // clock time of the last change.
      if ((this.spikeNodes != null) && (this.spikeDuration > 0)) {
        if (this.spikesOut)
        {
          if (this.elapsed > this.spikeTime + this.spikeDuration)
          {
            for (int i = 0; i < this.spikeNodes.length; i++) {
              this.spikeNodes[i].active = false;
            }
            this.spikeTime = this.elapsed;
            this.spikesOut = false;
          }
          else
          {
            for (int i = 0; i < this.spikeNodes.length; i++) {
              this.spikeNodes[i].update();
            }
          }
        }
        else if ((this.state == 1) && (this.elapsed > this.spikeTime + this.spikeInterval))
        {
          for (int i = 0; i < this.spikeNodes.length; i++)
          {
            this.spikeNodes[i].active = true;
            this.spikeNodes[i].play(i + 4);
          }
          this.spikeTime = this.elapsed;
          this.spikesOut = true;
        }
        else if (this.spikeNodes[0].active)
        {
          for (int i = 0; i < this.spikeNodes.length; i++) {
            if (this.spikeNodes[i].update()) {
              this.spikeNodes[i].active = false;
            }
          }
        }
      }
      // Crumbling: after a random wait one spike node is picked and its animation runs; when that
      // finishes, the node moves to its next animation and the cell becomes type 7. With no
      // candidates left the wait is simply drawn again.
      if ((this.state == 1) && (this.crumbleMinDelay != 0) && (this.crumbleMaxDelay != 0)) {
        if (this.crumblingNode == null)
        {
          if ((this.nextCrumble != 0) && (this.elapsed > this.nextCrumble))
          {
            if ((this.crumbleCandidates.size() > 0) && (this.state == 1))
            {
              int pick = MathUtil.randomInt(this.crumbleCandidates.size());
              this.crumblingNode = ((SpriteNode)this.crumbleCandidates.elementAt(pick));
              this.crumbleCandidates.removeElementAt(pick);
            }
            else
            {
              this.nextCrumble = (this.elapsed + MathUtil.randomRange(this.crumbleMinDelay, this.crumbleMaxDelay));
            }
          }
          else if (this.nextCrumble == 0) {
            this.nextCrumble = (this.elapsed + MathUtil.randomRange(this.crumbleMinDelay, this.crumbleMaxDelay));
          }
        }
        else if (this.crumblingNode.update())
        {
          this.crumblingNode.play(this.crumblingNode.animation() + 1);
          setTileState(this.crumblingNode.cellX * 17, this.crumblingNode.cellY * 17, 7);
          this.crumblingNode = null;
          this.nextCrumble = (this.elapsed + MathUtil.randomRange(this.crumbleMinDelay, this.crumbleMaxDelay));
        }
      }
      // The active bonus lapses once its time has passed.
      if ((this.state == 1) && (this.activeBonus != -1) && (this.elapsed > this.bonusEndTime)) {
        this.activeBonus = -1;
      }
      // The player updates first; losing the last life ends the attempt with result 1.
      this.player.update(this, this.elapsed);
      if ((this.state == 1) && (this.player.lives() == 0))
      {
        this.resultTime = this.elapsed;
        this.result = 1;
        setState(2, false);
      }
      // A combo closes once comboWindow ms pass without another kill.
      if ((this.comboKills.size() > 0) && (this.elapsed > this.lastKillTime + comboWindow)) {
        flushCombo();
      }
      // Room for one entry per enemy still to kill; bonuses for this frame's kills are dropped
      // after the loop.
      int[] killed = new int[this.remainingEnemies];
      int killedCount = 0;
      for (int i = 0; i < this.enemies.length; i++) {
        if (this.enemies[i].isActive())
        {
          // State before the update, to detect what changed this frame.
          boolean wasDead = this.enemies[i].isDead();
          boolean wasSpawning = this.enemies[i].isSpawning();
          if ((this.state == 1) && (this.killAllEnemies))
          {
            if (!this.enemies[i].isDead()) {
              this.enemies[i].kill();
            }
          }
          else {
            // In the result state enemies keep updating with the flag that says so.
            this.enemies[i].update(this, this.elapsed, this.state == 2);
          }
          // A new death counts towards the win, the field cap and the combo.
          if ((!wasDead) && (this.enemies[i].isDead()))
          {
            this.remainingEnemies -= 1;
            this.fieldEnemies -= 1;
            this.comboKills.addElement(new Integer(this.enemies[i].kind()));
            this.lastKillTime = this.elapsed;
            killed[(killedCount++)] = i;
          }
          else if ((this.state == 1) && (wasSpawning) && (!this.enemies[i].isSpawning()))
          {
            // An enemy that has just finished spawning can change which areas are reachable; type
            // 6 gets its own panel.
            this.needsReachCheck = true;
            if (this.enemies[i].kind() == 6) {
              showDialog(5, i);
            }
          }
          else if ((this.state == 1) && (this.enemies[i].isHit()))
          {
            showDialog(2, i);
          }
          else if ((this.state == 1) && (this.enemies[i].isStunned()))
          {
            showDialog(1, i);
          }
          else if (this.enemies[i].needsRespawn())
          {
            // A dead enemy asking for it is placed again at a spawn point of its kind.
            spawnEnemy(this.elapsed, this.enemies[i].kind(), i);
          }
          // Deactivated this frame: one fewer active slot, and panel 3 the first time.
          if (!this.enemies[i].isActive())
          {
            this.activeEnemies -= 1;
            if (this.state == 1) {
              showDialog(3, -1);
            }
          }
        }
      }
      if (this.needsReachCheck) {
        checkTrapped();
      }
      // The kill that clears the level drops no bonus.
      if ((this.state == 1) && (this.remainingEnemies > 0)) {
        for (int i = 0; i < killedCount; i++) {
          dropBonus(this.enemies[killed[i]]);
        }
      }
      this.killAllEnemies = false;
      for (int i = 0; i < this.decorations.length; i++) {
        if (this.decorations[i].active) {
          this.decorations[i].update();
        }
      }
      updateProjectiles(this.elapsed);
      updateMines(this.elapsed);
      // Walked from the end, so an element removed during the walk doesn't shift entries still to
      // come.
      for (int i = this.animatedNodes.size() - 1; i >= 0; i--)
      {
        SpriteNode node;
        if ((node = (SpriteNode)this.animatedNodes.elementAt(i)).active) {
          node.update();
        }
      }
      // collected bonuses are stored as pairs of bonus sprite and flash sprite
      for (int i = this.collectedBonuses.size() - 1; i >= 0; i -= 2)
      {
        Sprite bonus = (Sprite)this.collectedBonuses.elementAt(i - 1);
        Sprite flash = (Sprite)this.collectedBonuses.elementAt(i);
        // When the flash finishes both sprites are released; from flash frame 2 on the bonus is
        // hidden. Removing index i before i − 1 keeps the lower index valid, and the loop steps by
        // two.
        if (flash.advance())
        {
          bonus.release();
          flash.release();
          this.collectedBonuses.removeElementAt(i);
          this.collectedBonuses.removeElementAt(i - 1);
        }
        else if (flash.frame >= 2)
        {
          bonus.visible = false;
        }
        else
        {
          bonus.advance();
        }
      }
      if (this.state == 1)
      {
        // Hints stop at their deadline; only one of the two kinds is animated at a time.
        if ((this.showRotateHint) || (this.showActionHint)) {
          if (this.elapsed > this.hintEndTime)
          {
            this.showRotateHint = false;
            this.showActionHint = false;
          }
          else if (this.showRotateHint)
          {
            for (int i = 0; i < this.rotateHintSprites.length; i++) {
              this.rotateHintSprites[i].advance();
            }
          }
          else
          {
            this.actionHintSprite.advance();
          }
        }
        // Pickup: a bonus closer than 182 to the player's centre, as distanceTo measures it, is
        // collected. Type 1 adds a life; any other type becomes the active bonus for bonusDuration
        // ms.
        Point center = this.player.center(this.view);
        for (int i = this.bonuses.size() - 1; i >= 0; i--)
        {
          Sprite bonus = (Sprite)this.bonuses.elementAt(i);
          if (center.distanceTo(bonus.x, bonus.y) < 182)
          {
            this.collectedBonusTypes.addElement(new Integer(bonus.tag));
            this.bonuses.removeElementAt(i);
            Sprite flash = new Sprite(46);
            flash.startLoop(0, -1);
            this.collectedBonuses.addElement(bonus);
            this.collectedBonuses.addElement(flash);
            playSound(6, 1);
            if (bonus.tag == 1)
            {
              this.player.addLife();
            }
            else
            {
              this.activeBonus = bonus.tag;
              this.bonusEndTime = (this.elapsed + bonusDuration);
              this.bonusStartTime = System.currentTimeMillis();
            }
          }
          else
          {
            bonus.advance();
          }
        }
        updateSpawning(this.elapsed);
      }
      if (this.levelType == 4) {
        updateParticles();
      }
      // Enemies cut off from the player end the attempt with result 2.
      if ((this.state == 1) && (this.enemiesUnreachable))
      {
        this.resultTime = this.elapsed;
        this.result = 2;
        this.player.trapped = true;
        setState(2, false);
      }
    }
    else
    {
      // Rotation towards the player's gravity angle; the first time, panel 0 opens instead and the
      // turn waits until it closes.
      if (showDialog(0, -1)) {
        return;
      }
      // First step: hide decorations by their hide mode, pause the clock under reason 4 and paint
      // the board flat into the view buffer, which the view then turns.
      if (!this.rotating)
      {
        this.rotating = true;
        this.rotationStep = 0;
        for (int i = 0; i < this.decorations.length; i++)
        {
          int hideMode = this.decorationHideMode[i];
          int relative = this.decorations[i].relativeAngle(targetAngle);
          if (((hideMode == 0) && (this.decorationAngle[i] == relative)) || ((hideMode == 1) && (this.decorationAngle[i] != relative))) {
            this.decorations[i].active = false;
          }
        }
        pauseClock(4);
        paintField(this.view.beginDraw(), 0, 0, true);
        this.view.copyPixels();
      }
      else
      {
        this.rotationStep += 1;
      }
      // Dead enemies finish their death animation during the turn, with -1 passed as the time.
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.enemies[i].isActive()) && (this.enemies[i].isDead()))
        {
          this.enemies[i].update(this, -1, false);
          if (!this.enemies[i].isActive())
          {
            this.activeEnemies -= 1;
            showDialog(3, -1);
          }
        }
      }
      // turn by 15 degrees towards the new gravity direction along the shorter way
      int difference;
      // Example: from 0 to 90 the difference 90 turns +15; from 0 to 270 the difference 270 turns
      // −15 to 345; from 270 to 0 the difference −270 turns +15 to 285. A 90-degree change takes 6
      // steps, the 6 passed to rotateStep.
      if ((((difference = targetAngle - this.viewAngle) > 0) && (difference <= 90)) || ((difference < 0) && (difference <= -270))) {
        this.viewAngle += 15;
      } else {
        this.viewAngle -= 15;
      }
      if (this.viewAngle < 0) {
        this.viewAngle += 360;
      } else if (this.viewAngle >= 360) {
        this.viewAngle -= 360;
      }
      this.player.rotateStep(this.rotationStep, 6);
      this.view.setAngle(this.viewAngle);
    }
    updateStatusIcon();
  }
  
  /**
   * Picks the HUD status animation: 0 after a win, 2 after another result or while hurt or
   * blinking, 5 while dead, 1 while moving, 3 when idle and during the opening animation or
   * panels. The same animation just advances; a change restarts it looping.
   */
  private void updateStatusIcon()
  {
    int current = this.statusSprite.animation;
    int icon;
    if ((!this.view.isAnimating()) && (this.dialogs == null))
    {
      if ((this.state == 2) && (this.result == 0)) {
        icon = 0;
      } else if ((this.state == 2) && (this.result != 0)) {
        icon = 2;
      } else if (this.player.isDead()) {
        icon = 5;
      } else if ((!this.player.isHurt()) && (!this.player.isBlinking()))
      {
        if (this.player.isMoving()) {
          icon = 1;
        } else {
          icon = 3;
        }
      }
      else {
        icon = 2;
      }
    }
    else {
      icon = 3;
    }
    if (current == icon)
    {
      this.statusSprite.advance();
      return;
    }
    this.statusSprite.startLoop(icon, -1);
  }
  
  /**
   * Turns one mapped key press or release into flags for update; 16 acts as confirm and 1024 as
   * back throughout. Nothing is taken while loading (states 3 and 4).
   */
  private void handleKey(int key, boolean pressed)
  {
    if ((this.state != 3) && (this.state != 4)) {
      if (this.state == 8)
      {
        // Scroll keys speed up the end text while held.
        if ((key == 16) || (key == 1) || (key == 2))
        {
          this.fastScroll = pressed;
          return;
        }
      }
      else if (this.state == 5)
      {
        if (this.dialogs != null)
        {
          // Panels ignore confirm and back for 1000 ms after opening, so a key still down from
          // earlier doesn't dismiss them; scrolling works at once.
          if (System.currentTimeMillis() > this.dialogOpenTime + 1000L) {
            if ((key == 16) && (pressed)) {
              this.dialogNext = true;
            } else if ((key == 1024 & pressed)) {
              this.dialogSkip = true;
            }
          }
          if (key == 1)
          {
            this.dialogs[this.dialogIndex].scrollDownRequested = pressed;
            return;
          }
          if (key == 2) {
            this.dialogs[this.dialogIndex].scrollUpRequested = pressed;
          }
          return;
        }
        // Score screen without panels: confirm and back are the only reactions.
        if ((key != 16) || (!pressed))
        {
          if ((key == 1024) && (pressed)) {
            this.backPressed = true;
          }
          return;
        }
        this.confirmPressed = true;
      }
      else if (this.state == 2)
      {
        if ((key == 16) && (pressed))
        {
          this.confirmPressed = true;
          return;
        }
        if ((key == 1024) && (pressed))
        {
          this.backPressed = true;
          return;
        }
      }
      else if ((this.state == 1) && (this.mode != 2))
      {
        // In scenes, confirm turns the speech page and back skips the whole scene.
        if (!pressed) {
          return;
        }
        if (key == 16)
        {
          if (this.speechLines != null)
          {
            this.advanceSpeech = true;
            return;
          }
        }
        else if (key == 1024)
        {
          this.skipScript = true;
          return;
        }
      }
      else if (this.state == 6)
      {
        // Map: direction keys set pressedDirection on press and clear it on release.
        if (key == 2)
        {
          this.pressedDirection = 1;
        }
        else if (key == 1)
        {
          this.pressedDirection = 0;
        }
        else if (key == 4)
        {
          this.pressedDirection = 2;
        }
        else if (key == 8)
        {
          this.pressedDirection = 3;
        }
        else if ((key == 16) && (pressed))
        {
          this.confirmPressed = true;
          this.pressedDirection = -1;
        }
        else if ((key == 1024) && (pressed))
        {
          this.exitPressed = true;
          this.pressedDirection = -1;
        }
        if (!pressed)
        {
          this.pressedDirection = -1;
          return;
        }
      }
      else if ((this.state == 1) && (this.mode == 2))
      {
        if (this.dialogs != null)
        {
          if (System.currentTimeMillis() > this.dialogOpenTime + 1000L) {
            if ((key == 16) && (pressed)) {
              this.dialogNext = true;
            } else if ((key == 1024 & pressed)) {
              this.dialogSkip = true;
            }
          }
          if (key == 1)
          {
            this.dialogs[this.dialogIndex].scrollDownRequested = pressed;
            return;
          }
          if (key == 2) {
            this.dialogs[this.dialogIndex].scrollUpRequested = pressed;
          }
          return;
        }
        // During the opening animation confirm or back ends it.
        if (this.view.isAnimating())
        {
          if (((key == 1024) || (key == 16)) && (pressed)) {
            this.confirmPressed = true;
          }
          return;
        }
        // Left and right: a press faces that way and starts walking; a release stops walking only
        // if the player still faces that way, so letting go of one while the other is held keeps
        // the player moving.
        if (key == 4)
        {
          if (pressed)
          {
            this.player.facingRight = false;
            this.player.turnTime = this.elapsed;
          }
          if (!this.player.facingRight)
          {
            this.player.moving = pressed;
            return;
          }
        }
        else if (key == 8)
        {
          if (pressed)
          {
            this.player.facingRight = true;
            this.player.turnTime = this.elapsed;
          }
          if (this.player.facingRight)
          {
            this.player.moving = pressed;
            return;
          }
        }
        else
        {
          // 64 and 128 jump towards a side, 1 jumps in place, and 16 triggers the action and hides
          // its hint.
          if ((key == 64) && (pressed))
          {
            this.player.facingRight = false;
            this.player.jumpRequested = true;
            this.player.jumpTime = this.elapsed;
            return;
          }
          if ((key == 128) && (pressed))
          {
            this.player.facingRight = true;
            this.player.jumpRequested = true;
            this.player.jumpTime = this.elapsed;
            return;
          }
          if ((key == 1) && (pressed))
          {
            this.player.jumpRequested = true;
            this.player.jumpTime = this.elapsed;
            return;
          }
          if ((key == 16) && (pressed))
          {
            this.player.actionRequested = true;
            this.showActionHint = false;
          }
        }
      }
    }
  }
  
  /**
   * Clears every held-key effect: walking, fast scroll and panel scrolling. Needs a loaded player.
   */
  public final void clearInputFlags()
  {
    this.player.movingBack = false;
    this.player.moving = false;
    this.fastScroll = false;
    if (this.dialogs != null)
    {
      this.dialogs[this.dialogIndex].scrollUpRequested = false;
      this.dialogs[this.dialogIndex].scrollDownRequested = false;
    }
  }
  
  public final void pressGameKey(int keyCode, int gameAction)
  {
    handleKey(mapKeyCode(keyCode, gameAction), true);
  }
  
  public final void releaseGameKey(int keyCode, int gameAction)
  {
    handleKey(mapKeyCode(keyCode, gameAction), false);
  }
  
  /**
   * Maps a key code to one internal key bit, falling back to the game action when the code isn't
   * listed; 0 matches no key handleKey reacts to.
   */
  private static int mapKeyCode(int keyCode, int gameAction)
  {
    switch (keyCode)
    {
    case 2: 
      return 16;
    case 4: 
      return 1024;
    case 256: 
      return 32;
    case 512: 
      return 64;
    case 1024: 
      return 1;
    case 2048: 
      return 128;
    case 4096: 
      return 4;
    case 8192: 
      return 16;
    case 16384: 
      return 8;
    case 32768: 
      return 256;
    case 65536: 
      return 2;
    case 131072: 
      return 512;
    default: 
      switch (gameAction)
      {
      case 8: 
        return 16;
      case 16: 
        return 1;
      case 32: 
        return 2;
      case 64: 
        return 4;
      case 128: 
        return 8;
      default: 
        return 0;
      }
    }
  }
  
  /**
   * Draws the current state: backdrop, the state's content, the border, any open panel and the
   * soft-key icons or texts in the bottom corners.
   */
  public final void paint(Graphics graphics)
  {
    // States 7 and 10 paint their own black screen instead of the backdrop.
    if ((this.state != 7) && (this.state != 10)) {
      MathUtil.paintBackground(graphics);
    }
    boolean skipBorder = false;
    Image leftIcon = null;
    Image rightIcon = null;
    String leftText = null;
    String rightText = null;
    if ((this.state != 3) && (this.state != 4))
    {
      if (this.state == 5)
      {
        paintScores(graphics);
        leftIcon = MathUtil.images[15];
        // The right soft-key text is shown only when a next level follows directly.
        if ((!this.hasOutro) && (currentLevel != levelCount - 1)) {
          rightText = MathUtil.texts[26];
        }
      }
      else if (this.state == 6)
      {
        paintLevelSelect(graphics);
        leftIcon = MathUtil.images[2];
        rightIcon = MathUtil.images[4];
      }
      else if (this.state == 1)
      {
        if (this.mode == 2)
        {
          paintWorld(graphics);
          paintHud(graphics);
          skipBorder = true;
          // Board frames draw the bottom bar over the board instead of the border.
          Image bar = MathUtil.images[10];
          graphics.drawImage(bar, 0, this.screenHeight - bar.getHeight(), Graphics.TOP | Graphics.LEFT);
          if (this.view.isAnimating()) {
            rightIcon = MathUtil.images[3];
          } else {
            leftIcon = MathUtil.images[14];
          }
        }
        else if ((this.mode == 1) || (this.mode == 3))
        {
          paintScene(graphics);
          // The left icon shows whether more speech pages follow.
          if (this.speechLines != null) {
            if (this.speechLine + 5 < this.speechLines.length) {
              leftIcon = MathUtil.images[15];
            } else {
              leftIcon = MathUtil.images[2];
            }
          }
          rightIcon = MathUtil.images[3];
        }
      }
      else if (this.state == 2)
      {
        paintWorld(graphics);
        paintHud(graphics);
        skipBorder = true;
        Image bar = MathUtil.images[10];
        graphics.drawImage(bar, 0, this.screenHeight - bar.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (this.result == 0)
        {
          leftIcon = MathUtil.images[15];
        }
        else
        {
          leftText = MathUtil.texts[27];
          rightText = MathUtil.texts[26];
        }
      }
      else if (this.state == 7)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        skipBorder = true;
      }
      else if (this.state == 10)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(MathUtil.images[18], -28, this.screenHeight - this.bottomBarHeight - MathUtil.images[18].getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      else if (this.state == 8)
      {
        this.creditsMenu.paint(graphics);
        skipBorder = true;
      }
    }
    else
    {
      // Loading screen: a title, the level label when a board or intro is loading, and a progress
      // bar.
      this.canvas.paintMenuBackground(graphics);
      int lineHeight = BitmapFont.fontHeight(0);
      boolean showLevel = (this.state == 3) && (this.nextMode != 3) && (this.mode != 3);
      int lines = showLevel ? 2 : 1;
      int y = (this.screenHeight - (lines * lineHeight + 7 + 5)) / 2;
      BitmapFont.draw(0, MathUtil.texts[33], this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += lineHeight;
      if (showLevel)
      {
        // Five levels per world: level 7 shows as 2-3.
        int world = currentLevel / 5;
        int stage = currentLevel - world * 5;
        BitmapFont.draw(0, new StringBuffer().append(MathUtil.texts[44]).append(" ").append(world + 1).append("-").append(stage + 1)
          .toString(), this.screenWidth / 2, y, 17);
        y += lineHeight;
      }
      y += 5;
      // The bar is 160 pixels wide from x 80 to 239; its fill spans progress × 157 / 100 pixels,
      // 78 at 50 %.
      int barWidth = this.screenWidth / 2;
      int left;
      int right = (left = (this.screenWidth - barWidth) / 2) + barWidth - 1;
      int bottom = y + 7 - 1;
      int filled;
      if ((filled = this.loadProgress * (right - left - 2) / 100) > 0)
      {
        graphics.setColor(16777215);
        graphics.fillRect(left + 1, y + 1, filled, 4);
      }
      graphics.setColor(6789545);
      graphics.drawLine(left, y, right, y);
      graphics.drawLine(left, bottom, right, bottom);
      graphics.setColor(0);
      graphics.drawLine(left + 1, y, right - 1, y);
      graphics.drawLine(left + 1, bottom, right - 1, bottom);
      graphics.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
      graphics.drawLine(left, y + 1, left, bottom - 1);
      graphics.drawLine(right, y + 1, right, bottom - 1);
      // A line marks the fill's edge while loading is in progress.
      if ((this.loadProgress > 0) && (this.loadProgress < 100)) {
        graphics.drawLine(left + 1 + filled, y + 1, left + 1 + filled, bottom - 2);
      }
    }
    if (!skipBorder) {
      MathUtil.paintBorder(graphics);
    }
    if (this.dialogs != null)
    {
      Menu dialog = this.dialogs[this.dialogIndex];
      drawPanel(graphics, dialog.posX, dialog.posY, dialog.width, dialog.height, this.state == 5 ? -1 : 50);
      dialog.paint(graphics);
      // Soft-key hints appear only after the panel's 1000 ms grace period, matching handleKey.
      if (System.currentTimeMillis() > this.dialogOpenTime + 1000L)
      {
        leftIcon = MathUtil.images[15];
        rightIcon = MathUtil.images[3];
      }
      else
      {
        leftIcon = null;
        rightIcon = null;
        leftText = null;
        rightText = null;
      }
    }
    if (leftIcon != null) {
      graphics.drawImage(leftIcon, 3, this.screenHeight - 6 - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
    } else if (leftText != null) {
      BitmapFont.draw(0, leftText, 3, this.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (rightIcon != null) {
      graphics.drawImage(rightIcon, this.screenWidth - 3 - rightIcon.getWidth(), this.screenHeight - 6 - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
    } else if (rightText != null) {
      BitmapFont.draw(0, rightText, this.screenWidth - 3, this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }
    // Normal frames finish here; the centred texts[43] message is drawn on the state 7 black
    // screen and over the final outro once it has ended.
    if ((this.state != 7) && ((this.state != 1) || (this.mode != 3) || (this.finishTime == 0)))
    {
      if ((this.state == 3) || (this.state == 4))
      {
        if ((this.state == 3) && (currentLevel == 0) && (this.nextMode == 1) && (MathUtil.lowEndDevice) && (!MathUtil.tutorialSeen))
        {
          MathUtil.finishFrame(graphics);
          MathUtil.paintBorder(graphics);
          graphics.drawImage(MathUtil.images[18], -28, this.screenHeight - this.bottomBarHeight - MathUtil.images[18].getHeight(), Graphics.TOP | Graphics.LEFT);
          return;
        }
        graphics.drawImage(MathUtil.images[18], -28, this.screenHeight - this.bottomBarHeight - MathUtil.images[18].getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      MathUtil.finishFrame(graphics);
      return;
    }
    if (this.finishTime != 0) {
      MathUtil.finishFrame(graphics);
    }
    String[] lines = BitmapFont.wrap(MathUtil.texts[43], this.screenWidth - 2, 32);
    int lineHeight = BitmapFont.getLineHeight(32);
    int centerX = this.screenWidth / 2;
    int y = (this.screenHeight - lines.length * lineHeight) / 2;
    for (int i = 0; i < lines.length; i++)
    {
      BitmapFont.draw(32, lines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
      y += lineHeight;
    }
    if (this.state == 7) {
      MathUtil.finishFrame(graphics);
    }
  }
  
  /**
   * Map screen: the map image, a marker per level tinted by its rank with every fifth level on
   * frame 1, the cursor with its arrows drawn as palette variants of the same sprite, the world
   * name and a box counting levels per rank.
   */
  private void paintLevelSelect(Graphics graphics)
  {
    this.canvas.paintTitleBackground(graphics, 1);
    // Map centred vertically between 19 pixels of title room and the bottom bar.
    int top = (this.screenHeight - (this.bottomBarHeight + this.mapImage.getHeight() + 38)) / 2 + 19;
    graphics.drawImage(this.mapImage, 120, top, Graphics.TOP | Graphics.LEFT);
    this.mapTitleSprite.paint(graphics, 176, top + 20);
    for (int i = 0; i < 30; i++) {
      if (i != this.mapCursor)
      {
        if (i % 5 == 4) {
          this.levelMarker.setFrame(1, 0);
        } else {
          this.levelMarker.setFrame(0, 0);
        }
        this.levelMarker.palette = levelRanks[i];
        this.levelMarker.paint(graphics, 120 + CurveTables.levelX[i], top + CurveTables.levelY[i]);
      }
    }
    int cursorX = 120 + CurveTables.levelX[this.mapCursor];
    int cursorY = top + CurveTables.levelY[this.mapCursor];
    this.cursorSprite.palette = 4;
    this.cursorSprite.paint(graphics, cursorX, cursorY);
    if (this.prevArrowX != -1)
    {
      this.cursorSprite.palette = ((byte)(this.prevArrowX == 2 ? 3 : 1));
      this.cursorSprite.paint(graphics, cursorX, cursorY);
    }
    if (this.prevArrowY != -1)
    {
      this.cursorSprite.palette = ((byte)(this.prevArrowY == 0 ? 0 : 2));
      this.cursorSprite.paint(graphics, cursorX, cursorY);
    }
    if (this.nextArrowX != -1)
    {
      this.cursorSprite.palette = ((byte)(this.nextArrowX == 2 ? 3 : 1));
      this.cursorSprite.paint(graphics, cursorX, cursorY);
    }
    if (this.nextArrowY != -1)
    {
      this.cursorSprite.palette = ((byte)(this.nextArrowY == 0 ? 0 : 2));
      this.cursorSprite.paint(graphics, cursorX, cursorY);
    }
    // The world name is centred on the widest of the six names, so its position doesn't move
    // between worlds.
    String worldName = MathUtil.texts[(37 + this.mapCursor / 5)];
    int maxWidth = 0;
    for (int i = 0; i < 6; i++) {
      maxWidth = Math.max(maxWidth, BitmapFont.stringWidth(0, MathUtil.texts[(i + 37)]));
    }
    int y = 30;
    BitmapFont.draw(0, worldName, 3 + maxWidth / 2, 177, Graphics.TOP | Graphics.HCENTER);
    drawFrame(graphics, 25, 23, 48, 106);
    int textX = 49 + BitmapFont.stringWidth(1, "0");
    for (int i = 0; i < 4; i++)
    {
      this.rankIcons[i].paint(graphics, 30, y);
      BitmapFont.draw(1, Integer.toString(this.rankCounts[i]), textX, y - 8 + 11, Graphics.TOP | Graphics.HCENTER);
      y += 25;
    }
  }
  
  /**
   * Queues panel id once per progress reset and returns whether it did. The first queued panel
   * pauses the clock under reason 3; later ones wait behind it. Id 13 copies canvas menu 3 from
   * item 1, 12 is the rotation tip, ids below 6 are event texts with an optional picture, and
   * higher ids describe bonus type param.
   */
  private boolean showDialog(int id, int param)
  {
    if (dialogShown[id]) {
      return false;
    }
    dialogShown[id] = true;
    this.dialogSkip = false;
    this.dialogNext = false;
    this.dialogIndex = 0;
    int gap = BitmapFont.getLineGap(3);
    int width = this.screenWidth - 30;
    // A panel is at most three text lines plus 17 pixels high.
    int maxHeight = 3 * BitmapFont.getLineHeight(3) + 17;
    Menu dialog = new Menu((this.screenWidth - width) / 2, 0, width, maxHeight, -1);
    width -= 4;
    if (id == 13)
    {
      Menu template = this.canvas.menus[3];
      for (int i = 1; i < template.getItemCount(); i++) {
        dialog.addItem(template.getItem(i));
      }
    }
    else if (id == 12)
    {
      dialog.addLines((byte)2, BitmapFont.wrap(MathUtil.tutorialTexts[1], width, 3));
      this.hintEndTime = (this.elapsed + 3000);
      this.showRotateHint = true;
    }
    else if (id < 6)
    {
      Sprite picture = null;
      int pictureHeight = -1;
      switch (id)
      {
      // Cases 1, 2 and 5 picture enemy param's sprite, so param must index an enemy; case 1 also
      // starts the action hint.
      case 1: 
        picture = new Sprite(this.enemies[param].model().sprite().resourceId());
        picture.startLoop(5, 0);
        pictureHeight = 40;
        this.hintEndTime = (this.elapsed + 3000);
        this.showActionHint = true;
        this.showRotateHint = false;
        break;
      case 2: 
        picture = new Sprite(this.enemies[param].model().sprite().resourceId());
        picture.startLoop(4, 0);
        picture.y = 17;
        pictureHeight = 17;
        break;
      case 4: 
        picture = new Sprite(49);
        picture.startLoop(0, 0);
        picture.x = -8;
        pictureHeight = 17;
        break;
      case 5: 
        picture = new Sprite(this.enemies[param].model().sprite().resourceId());
        picture.startLoop(1, 0);
        picture.y = 40;
        pictureHeight = 40;
        break;
      default: 
        break;
      }
      if (picture != null) {
        dialog.addItem(new MenuItem(picture, 0, pictureHeight + gap));
      }
      dialog.addLines((byte)2, BitmapFont.wrap(MathUtil.eventTexts[id], width, 3));
    }
    else
    {
      Sprite picture = new Sprite(param + 40);
      picture.x = -8;
      picture.startLoop(0, -1);
      dialog.addItem(new MenuItem(picture, 0, gap + 17));
      dialog.addLines((byte)2, BitmapFont.wrap(MathUtil.bonusTexts[(id - 6)], width, 3));
    }
    dialog.kind = 2;
    dialog.wrap = false;
    dialog.layout();
    // Height is capped at three lines; the panel scrolls for longer text.
    dialog.height = Math.min(maxHeight, dialog.contentHeight);
    if (id == 13)
    {
      dialog.posY = (this.screenHeight - this.bottomBarHeight - 12 - dialog.height);
    }
    else
    {
      // Event panels end at 128 − (240 − 213) = 101, so posY = 101 − height.
      dialog.centerX = (MathUtil.images[7].getWidth() - MathUtil.images[6].getWidth() - 4 - 2);
      dialog.posY = (128 - dialog.height);
      dialog.posY -= 240 - this.screenHeight;
    }
    dialog.layout();
    if (this.dialogs == null)
    {
      this.dialogs = new Menu[] { dialog };
      pauseClock(3);
    }
    else
    {
      Menu[] grown = new Menu[this.dialogs.length + 1];
      for (int i = 0; i < this.dialogs.length; i++) {
        grown[i] = this.dialogs[i];
      }
      grown[this.dialogs.length] = dialog;
      this.dialogs = grown;
    }
    // The player stops walking while a panel opens.
    this.player.moving = false;
    this.player.movingBack = false;
    this.dialogOpenTime = System.currentTimeMillis();
    return true;
  }
  
  /**
   * Draws a framed panel 12 pixels larger than the given box on every side from corner, edge and
   * fill images, plus an optional pointer under it at pointerX, kept within the inner span; -1
   * draws no pointer.
   */
  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int pointerX)
  {
    graphics.setColor(16777215);
    y -= 12;
    height += 24;
    x -= 12;
    width += 24;
    Image topLeft = MathUtil.images[27];
    Image horizontal = MathUtil.images[32];
    Image topRight = MathUtil.images[28];
    Image vertical = MathUtil.images[31];
    int rightCorner = x + width - 12;
    int rightEdge = x + width - 3;
    int horizontalWidth = horizontal.getWidth();
    int verticalHeight = vertical.getHeight();
    graphics.drawImage(topLeft, x, y, Graphics.TOP | Graphics.LEFT);
    MathUtil.saveClip(graphics);
    int innerLeft = x + 3 + 9;
    int innerWidth = rightCorner - innerLeft;
    // The top edge is clipped to the span between the corners so tiled edge images don't run over
    // them.
    graphics.setClip(innerLeft, 0, innerWidth, graphics.getClipHeight());
    graphics.fillRect(innerLeft, y + horizontal.getHeight(), innerWidth, topLeft.getHeight() - horizontal.getHeight());
    for (int i = x + topLeft.getWidth(); i < rightCorner; i += horizontalWidth) {
      graphics.drawImage(horizontal, i, y, Graphics.TOP | Graphics.LEFT);
    }
    MathUtil.restoreClip(graphics);
    graphics.drawImage(topRight, rightCorner, y, Graphics.TOP | Graphics.LEFT);
    int middleTop = y + topLeft.getHeight();
    MathUtil.saveClip(graphics);
    graphics.setClip(x, middleTop, width, height - 24);
    graphics.fillRect(x, middleTop, width, height - 24);
    int middleBottom = middleTop + height - 24;
    for (int i = middleTop; i < middleBottom; i += verticalHeight)
    {
      graphics.drawImage(vertical, x, i, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(vertical, rightEdge, i, Graphics.TOP | Graphics.LEFT);
    }
    MathUtil.restoreClip(graphics);
    Image bottomLeft = MathUtil.images[30];
    Image bottomRight = MathUtil.images[29];
    MathUtil.saveClip(graphics);
    graphics.drawImage(bottomLeft, x, middleBottom, Graphics.TOP | Graphics.LEFT);
    int bottomEdge = middleBottom + 9;
    graphics.setClip(innerLeft, 0, innerWidth, graphics.getClipHeight());
    graphics.fillRect(innerLeft, middleBottom, innerWidth, bottomEdge - middleBottom);
    for (int i = x; i < rightCorner; i += horizontalWidth) {
      graphics.drawImage(horizontal, i, bottomEdge, Graphics.TOP | Graphics.LEFT);
    }
    MathUtil.restoreClip(graphics);
    graphics.drawImage(bottomRight, rightCorner, middleBottom, Graphics.TOP | Graphics.LEFT);
    if (pointerX != -1)
    {
      Image pointer = MathUtil.images[33];
      int pointerLeft;
      if ((pointerLeft = pointerX - pointer.getWidth() / 2) < innerLeft) {
        pointerLeft = innerLeft;
      } else if (pointerLeft + pointer.getWidth() / 2 > rightCorner) {
        pointerLeft = rightCorner - pointer.getWidth() / 2;
      }
      graphics.drawImage(pointer, pointerLeft, bottomEdge, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Decimal digits with a dot every three from the right: 1234567 gives "1.234.567". Negative
   * values give an empty string.
   */
  private static final String formatNumber(int value)
  {
    if (value == 0) {
      return "0";
    }
    StringBuffer buffer = new StringBuffer();
    int digits = 0;
    for (; value > 0; value /= 10)
    {
      int digit = value % 10;
      if (digits == 3)
      {
        buffer.insert(0, '.');
        digits = 1;
      }
      else
      {
        digits++;
      }
      buffer.insert(0, digit);
    }
    return buffer.toString();
  }
  
  /**
   * Box with a 3-pixel border in one colour and corner images 23 to 26.
   */
  private static void drawFrame(Graphics graphics, int x, int y, int width, int height)
  {
    int cornerWidth = MathUtil.images[23].getWidth();
    int cornerHeight = MathUtil.images[23].getHeight();
    int right = x + width;
    graphics.setColor(2657181);
    graphics.fillRect(x + cornerWidth, y, right - x - cornerWidth * 2, 3);
    graphics.fillRect(x + cornerWidth, y + height - 3, right - x - cornerWidth * 2, 3);
    graphics.fillRect(x, y + cornerHeight, 3, height - 2 * cornerHeight);
    graphics.fillRect(right - 3, y + cornerHeight, 3, height - 2 * cornerHeight);
    int rightCorner = right - cornerWidth;
    graphics.drawImage(MathUtil.images[23], x, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(MathUtil.images[24], rightCorner, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(MathUtil.images[26], x, y + height - cornerHeight, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(MathUtil.images[25], rightCorner, y + height - cornerHeight, Graphics.TOP | Graphics.LEFT);
  }
  
  private void paintScores(Graphics graphics)
  {
    this.canvas.paintMenuBackground(graphics);
    // margin splits the spare height left by title, frame, rank line, total and bottom bar into
    // four equal gaps.
    int margin = (this.screenHeight - (6 + BitmapFont.fontHeight(0) + 1 + 145 + 4 + BitmapFont.fontHeight(0) - 1 + BitmapFont.fontHeight(4) + this.bottomBarHeight)) / 4;
    int titleY = margin + 6;
    BitmapFont.draw(0, MathUtil.texts[31], this.screenWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
    int boxY = titleY + (BitmapFont.fontHeight(0) + 1 + margin);
    drawFrame(graphics, 8, boxY, this.screenWidth - 16, 145);
    int rankY = boxY + (margin + 149);
    BitmapFont.draw(0, MathUtil.texts[32], this.screenWidth / 2, rankY, Graphics.TOP | Graphics.HCENTER);
    this.rankSprites[this.rank].paint(graphics, this.screenWidth - 36, rankY);
    int scoreY = rankY + (BitmapFont.fontHeight(0) - 1);
    BitmapFont.draw(4, formatNumber(this.totalScore), this.screenWidth / 2, scoreY, Graphics.TOP | Graphics.HCENTER);
    int rowY = 36 + margin * 2;
    for (int row = 0; row < this.categoryIcons.length; row++)
    {
      for (int i = 0; i < this.categoryIcons[row].length; i++)
      {
        int iconY;
        if ((row == 3) && (this.categoryIcons[3][0] != MathUtil.images[40])) {
          iconY = rowY + (27 - this.categoryIcons[row][i].getHeight()) / 2;
        } else {
          iconY = rowY + 19 - this.categoryIcons[row][i].getHeight();
        }
        graphics.drawImage(this.categoryIcons[row][i], this.categoryIconX[row][i], iconY, Graphics.TOP | Graphics.LEFT);
      }
      // The time row shows m:ss, e.g. 65 seconds as 1:05.
      if (row == 4)
      {
        int minutes = this.timeLeft / 60;
        int seconds = this.timeLeft % 60;
        StringBuffer buffer = new StringBuffer();
        buffer.append(minutes).append(':');
        if (seconds < 10) {
          buffer.append('0');
        }
        buffer.append(seconds);
        BitmapFont.draw(1, buffer.toString(), 86, rowY + 5, Graphics.TOP | Graphics.RIGHT);
      }
      BitmapFont.draw(1, formatNumber(this.categoryScores[row]), this.screenWidth - 36, rowY + 5, Graphics.TOP | Graphics.RIGHT);
      if (this.categoryPerfect[row]) {
        graphics.drawImage(MathUtil.images[20], this.screenWidth - 28, rowY + 3, Graphics.TOP | Graphics.LEFT);
      }
      rowY += 27;
    }
  }
  
  /**
   * Scene screen: the image bottom-aligned above the bar with black side bands, actors clipped to
   * the square at its bottom, and the speech panel of up to five lines whose pointer sits under
   * the speaking actor.
   */
  private void paintScene(Graphics graphics)
  {
    int size = this.sceneImage.getWidth();
    int left = (this.screenWidth - size) / 2;
    int top = this.screenHeight - this.bottomBarHeight - size;
    int imageTop = this.screenHeight - this.bottomBarHeight - this.sceneImage.getHeight();
    if (left > 0)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, left, this.screenHeight - this.bottomBarHeight);
      graphics.fillRect(this.screenWidth - left, 0, left, this.screenHeight - this.bottomBarHeight);
    }
    graphics.drawImage(this.sceneImage, left, imageTop, Graphics.TOP | Graphics.LEFT);
    MathUtil.saveClip(graphics);
    graphics.setClip(left, top, size, size);
    for (int i = 0; i < this.actors.length; i++) {
      this.actors[i].paint(graphics, left, top);
    }
    MathUtil.restoreClip(graphics);
    if (this.speechLines != null)
    {
      int bottom = this.screenHeight - 110;
      int pointerX = left + this.actors[this.speaker].x;
      int lineHeight = BitmapFont.fontHeight(3);
      int gap = BitmapFont.getLineGap(3);
      int lines;
      // Lines on this page, at most five.
      if ((lines = this.speechLines.length - this.speechLine) > 5) {
        lines = 5;
      }
      int textHeight = lines * (lineHeight + gap) - gap;
      int textY = bottom - textHeight - 12;
      int textX = left + 4 + 12;
      drawPanel(graphics, textX, textY, this.screenWidth - textX * 2, textHeight, pointerX);
      int last = this.speechLine + lines - 1;
      for (int i = this.speechLine; i <= last; i++)
      {
        BitmapFont.draw(3, this.speechLines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
        textY += gap + lineHeight;
      }
    }
  }
  
  /**
   * HUD at the left: status icon, remaining time, lives and the active bonus with its
   * remaining-time bar.
   */
  private void paintHud(Graphics graphics)
  {
    graphics.drawImage(MathUtil.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
    this.statusSprite.paint(graphics, 19, this.screenHeight - 16);
    MathUtil.saveClip(graphics);
    long now = System.currentTimeMillis();
    this.blink = (!this.blink);
    // After the attempt ends, the time shown freezes at resultTime.
    int time = this.state == 1 ? this.elapsed : this.resultTime;
    int remaining;
    if ((remaining = this.timeLimit - time / 1000) < 0) {
      remaining = 0;
    }
    int minutes = remaining / 60;
    int seconds = remaining % 60;
    Image digits = MathUtil.images[11];
    int digitWidth = digits.getWidth() / 11;
    int digitHeight = digits.getHeight();
    // index 10 of the digit strip is the colon
    int[] shown = { minutes, 10, seconds / 10, seconds % 10 };
    int x = 17;
    // screenHeight cancels out: y = 240 − 143 − digitHeight = 97 − digitHeight.
    int y = this.screenHeight - 143 - digitHeight + (240 - this.screenHeight);
    for (int i = 0; i < shown.length; i++)
    {
      int trim;
      if (shown[i] == 10) {
        trim = 5;
      } else {
        trim = 1;
      }
      graphics.setClip(x, y, digitWidth - trim * 2, digitHeight);
      // The strip is shifted so the digit's cell lands at x, and the clip keeps that cell minus
      // trim pixels each side, 5 for the colon. For digit 3 with 10-pixel cells and trim 1,
      // columns 31 to 38 of the strip show.
      graphics.drawImage(digits, x - shown[i] * digitWidth - trim, y, Graphics.TOP | Graphics.LEFT);
      x += digitWidth - trim * 2;
    }
    // For 800 ms after a lives change the count shows only on every other frame.
    if ((now - this.player.lastLivesChange() > 800L) || (this.blink))
    {
      int lives = this.player.lives();
      Image lifeDigits = MathUtil.images[12];
      int lifeDigitWidth = lifeDigits.getWidth() / 11;
      int lifeDigitHeight = lifeDigits.getHeight();
      int[] shownLives = { 10, lives };
      int lifeX = 15;
      int lifeY = this.screenHeight - 97 - lifeDigitHeight + (240 - this.screenHeight);
      for (int i = 0; i < shownLives.length; i++)
      {
        graphics.setClip(lifeX, lifeY, lifeDigitWidth, lifeDigitHeight);
        graphics.drawImage(lifeDigits, lifeX - shownLives[i] * lifeDigitWidth, lifeY, Graphics.TOP | Graphics.LEFT);
        lifeX += lifeDigitWidth;
      }
    }
    MathUtil.restoreClip(graphics);
    if (this.activeBonus != -1)
    {
      if ((now - this.bonusStartTime > 800L) || (this.blink))
      {
        int iconY = this.screenHeight - 204 + (240 - this.screenHeight);
        Image icon = MathUtil.images[(34 + this.activeBonus)];
        graphics.drawImage(icon, 34 - icon.getWidth() / 2, iconY, Graphics.TOP | Graphics.LEFT);
      }
      int left;
      if ((left = Math.min(bonusDuration, this.bonusEndTime - time)) > 0)
      {
        Image bar = MathUtil.images[16];
        int barHeight = bar.getHeight();
        // The bar shrinks from the top as the bonus runs out: duration 10000, 2500 left and a
        // 40-pixel bar hide 30 pixels.
        int used = (bonusDuration - left) * barHeight / bonusDuration;
        int barY = this.screenHeight - 206 + (240 - this.screenHeight);
        MathUtil.saveClip(graphics);
        MathUtil.clipRect(graphics, 49, barY + used, bar.getWidth(), barHeight - used);
        graphics.drawImage(bar, 49, barY, Graphics.TOP | Graphics.LEFT);
        MathUtil.restoreClip(graphics);
      }
    }
  }
  
  /**
   * Bonus sprites keep board coordinates in x and y; each is moved to its projected screen point
   * for painting and put back afterwards.
   */
  private void paintBonuses(Graphics graphics, int offsetX, int offsetY)
  {
    Point world = new Point();
    Point screen = new Point();
    Enumeration enumeration = this.bonuses.elements();
    while (enumeration.hasMoreElements())
    {
      Sprite bonus = (Sprite)enumeration.nextElement();
      world.set(bonus.x, bonus.y);
      this.view.projectPoint(world, screen);
      bonus.x = (screen.x - 8);
      bonus.y = (screen.y - 8);
      bonus.paint(graphics, offsetX, offsetY);
      bonus.x = world.x;
      bonus.y = world.y;
    }
    Enumeration collected = this.collectedBonuses.elements();
    while (collected.hasMoreElements())
    {
      Sprite bonus = (Sprite)collected.nextElement();
      // Collected entries come in pairs, so the flash is read right after its bonus.
      Sprite flash = (Sprite)collected.nextElement();
      world.set(bonus.x, bonus.y);
      this.view.projectPoint(world, screen);
      bonus.x = (screen.x - 8);
      bonus.y = (screen.y - 8);
      flash.x = bonus.x;
      flash.y = bonus.y;
      bonus.paint(graphics, offsetX, offsetY);
      flash.paint(graphics, offsetX, offsetY);
      bonus.x = world.x;
      bonus.y = world.y;
    }
  }
  
  /**
   * Board frame: the shaken view, the settled field, the player with hints, blasts, impacts,
   * enemies and the result message.
   */
  private void paintWorld(Graphics graphics)
  {
    boolean transitioning = this.view.isAnimating();
    int offsetX = 0;
    int offsetY = 0;
    if ((this.state == 1) && ((this.player.isHurt()) || (this.quakeStart != 0)) && (this.dialogs == null))
    {
      // Shake offsets come from nextRandom() % 3, which ranges −2..2 because nextRandom returns
      // both signs.
      offsetX = 0 + MathUtil.nextRandom() % 3;
      offsetY = 0 + MathUtil.nextRandom() % 3;
    }
    // On low-end devices the view isn't drawn during the opening animation.
    if ((!transitioning) || (!MathUtil.lowEndDevice))
    {
      MathUtil.saveClip(graphics);
      MathUtil.clipRect(graphics, offsetX, offsetY, this.view.getWidth(), this.view.getHeight());
      this.view.draw(graphics, offsetX, offsetY, (transitioning) || (this.rotating));
      MathUtil.restoreClip(graphics);
    }
    // During a rotation or the opening animation the field is part of the turning view image, so
    // only the settled board draws it separately.
    if ((!transitioning) && (!this.rotating))
    {
      if (this.levelType == 4) {
        paintParticles(graphics, this.boardX, this.boardY);
      }
      paintField(graphics, offsetX, offsetY, false);
    }
    if (this.rotating) {
      paintBonuses(graphics, offsetX, offsetY);
    }
    if (!transitioning)
    {
      MathUtil.saveClip(graphics);
      MathUtil.clipRect(graphics, this.boardX, this.boardY, 170, 170);
      // A blinking player shows only on every other frame unless the clock is paused.
      if ((this.paused) || (this.blink) || (!this.player.isBlinking())) {
        this.player.paint(graphics, offsetX, offsetY, this.view);
      }
      if ((!this.paused) && ((this.showRotateHint) || (this.showActionHint)))
      {
        int hintX = offsetX + this.player.body().getScreenX();
        int hintY = offsetY + this.player.body().getScreenY();
        if (this.showRotateHint) {
          for (int i = 0; i < this.rotateHintSprites.length; i++) {
            this.rotateHintSprites[i].paint(graphics, hintX, hintY);
          }
        } else {
          this.actionHintSprite.paint(graphics, hintX, hintY);
        }
      }
      MathUtil.restoreClip(graphics);
    }
    if (!transitioning)
    {
      for (int i = 0; i < this.mines.length; i++) {
        this.mineBlasts[i].paint(graphics, offsetX, offsetY, this.view);
      }
      if (this.projectileCount > 0) {
        for (int i = 0; i < 15; i++) {
          if (this.projectiles[i] != null) {
            this.projectileImpacts[i].paint(graphics, offsetX, offsetY, this.view);
          }
        }
      }
    }
    MathUtil.saveClip(graphics);
    MathUtil.clipRect(graphics, this.screenWidth - 240, 0, 240, this.screenHeight);
    // Enemies reporting isStopped are painted in the settled view.
    for (int i = 0; i < this.enemies.length; i++) {
      if ((!transitioning) && (!this.rotating) && (this.enemies[i].isStopped())) {
        this.enemies[i].paint(graphics, 0, 0, this.view, false);
      }
    }
    // Active dead enemies are painted without projection.
    for (int i = 0; i < this.enemies.length; i++) {
      if ((this.enemies[i].isActive()) && (this.enemies[i].isDead())) {
        this.enemies[i].paint(graphics, 0, 0, null, false);
      }
    }
    MathUtil.restoreClip(graphics);
    String message = null;
    if (this.state == 2)
    {
      if (this.result == 0) {
        message = MathUtil.texts[34];
      } else if (this.result == 1) {
        message = MathUtil.texts[35];
      } else if (this.result == 2) {
        message = MathUtil.texts[36];
      }
      if (message != null)
      {
        String[] lines = BitmapFont.wrap(message, 168, 32);
        int lineHeight = BitmapFont.getLineHeight(32);
        int y = this.boardY + (170 - lines.length * lineHeight) / 2;
        for (int i = 0; i < lines.length; i++)
        {
          BitmapFont.draw(32, lines[i], this.boardX + 85, y, Graphics.TOP | Graphics.HCENTER);
          y += lineHeight;
        }
      }
    }
  }
  
  /**
   * Cells of type 0 and 7 are static: their tile and overlay are painted into graphics and freed,
   * and the wall sprites likewise; with null graphics they are only freed. Tiles of other types
   * stay as nodes.
   */
  private void releaseTiles(Graphics graphics)
  {
    // bakes the static tiles into the background image and frees their sprites
    for (int x = 0; x < this.tiles.length; x++) {
      for (int y = 0; y < this.tiles.length; y++)
      {
        int type;
        if (((type = this.cells[(x + 1)][(y + 1)]) == 0) || (type == 7))
        {
          if (graphics != null) {
            this.tiles[x][y].paint(graphics, 0, 0, null);
          }
          this.tiles[x][y].release();
          this.tiles[x][y] = null;
        }
        if (type == 7)
        {
          if (graphics != null) {
            this.overlays[x][y].paint(graphics, 0, 0, null);
          }
          this.overlays[x][y].release();
          this.overlays[x][y] = null;
        }
      }
    }
    if (graphics != null) {
      for (int x = 0; x < this.tiles.length; x++) {
        for (int y = 0; y < this.tiles.length; y++)
        {
          if (this.horizontalWalls[(x + 1)][(y + 1)]) {
            this.horizontalWallSprite.paint(graphics, x * 17, y * 17);
          }
          if (this.verticalWalls[(x + 1)][(y + 1)]) {
            this.verticalWallSprite.paint(graphics, x * 17, y * 17);
          }
        }
      }
    }
    if (this.horizontalWallSprite != null)
    {
      this.horizontalWallSprite.release();
      this.horizontalWallSprite = null;
    }
    if (this.verticalWallSprite != null)
    {
      this.verticalWallSprite.release();
      this.verticalWallSprite = null;
    }
    Frame.flushCache();
  }
  
  /**
   * Draws the field's nodes. flat true paints unprojected into the view's source buffer before a
   * rotation or opening animation; false paints through the view's projection on a settled board.
   */
  private void paintField(Graphics graphics, int offsetX, int offsetY, boolean flat)
  {
    if ((flat) && (this.levelType == 4)) {
      paintParticles(graphics, offsetX, offsetY);
    }
    PerspectiveSprite projection = flat ? null : this.view;
    for (int i = 0; i < this.decorations.length; i++) {
      this.decorations[i].paint(graphics, offsetX, offsetY, projection);
    }
    for (int x = 0; x < this.tiles.length; x++) {
      for (int y = 0; y < this.tiles.length; y++)
      {
        int type;
        // Static tiles were freed by releaseTiles, hence the null check.
        if ((((type = this.cells[(x + 1)][(y + 1)]) == 0) || (type == 2) || (type == 3) || (type == 7)) && (this.tiles[x][y] != null)) {
          this.tiles[x][y].paint(graphics, offsetX, offsetY, projection);
        }
        if (type == -2)
        {
          this.overlays[x][y].paint(graphics, offsetX, offsetY, projection);
        }
        else if (type == 7)
        {
          if (this.overlays[x][y] != null) {
            this.overlays[x][y].paint(graphics, offsetX, offsetY, projection);
          }
          // Spikes stick out only towards neighbours that aren't solid.
          if (this.spikeNodes[0].active)
          {
            if (!isSolidCell(x - 1, y))
            {
              this.spikeNodes[0].center.set(x * 17, y * 17);
              this.spikeNodes[0].paint(graphics, offsetX, offsetY, projection);
            }
            if (!isSolidCell(x + 1, y))
            {
              this.spikeNodes[1].center.set(x * 17, y * 17);
              this.spikeNodes[1].paint(graphics, offsetX, offsetY, projection);
            }
            if (!isSolidCell(x, y - 1))
            {
              this.spikeNodes[2].center.set(x * 17, y * 17);
              this.spikeNodes[2].paint(graphics, offsetX, offsetY, projection);
            }
            if (!isSolidCell(x, y + 1))
            {
              this.spikeNodes[3].center.set(x * 17, y * 17);
              this.spikeNodes[3].paint(graphics, offsetX, offsetY, projection);
            }
          }
        }
        if (this.crumblingNode != null) {
          this.crumblingNode.paint(graphics, offsetX, offsetY, projection);
        }
      }
    }
    // Type 4 nodes are drawn in a second pass, above the other tiles.
    for (int x = 0; x < this.tiles.length; x++) {
      for (int y = 0; y < this.tiles.length; y++)
      {
        int type;
        if ((type = this.cells[(x + 1)][(y + 1)]) == 4) {
          this.tiles[x][y].paint(graphics, offsetX, offsetY, projection);
        }
      }
    }
    for (int i = 0; i < this.mines.length; i++) {
      this.mines[i].paint(graphics, offsetX, offsetY, projection);
    }
    if (this.projectileCount > 0) {
      for (int i = 0; i < 15; i++) {
        if (this.projectiles[i] != null)
        {
          this.projectiles[i].paint(graphics, offsetX, offsetY, projection);
          if (flat) {
            this.projectileImpacts[i].paint(graphics, offsetX, offsetY, projection);
          }
        }
      }
    }
    // The projected pass draws bonuses; the flat pass draws blasts and impacts, which paintWorld
    // draws itself on a settled board.
    if (!flat) {
      paintBonuses(graphics, offsetX, offsetY);
    } else {
      for (int i = 0; i < this.mines.length; i++) {
        this.mineBlasts[i].paint(graphics, offsetX, offsetY, projection);
      }
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if ((this.enemies[i].isActive()) && (!this.enemies[i].isDead())) {
        this.enemies[i].paint(graphics, offsetX, offsetY, this.view, flat);
      }
    }
  }
  
  /**
   * Callback when a sprite's animation ends; only board mode reacts, by node type: 0 player, 1
   * enemy, 2 decoration (hide mode 3 hides it, otherwise it restarts), 3 restarts, 4 block tiles
   * move to their next animation, leave the animated list and request a reachability check.
   */
  public final void animationEnded(Sprite sprite)
  {
    if (this.mode != 2) {
      return;
    }
    SpriteNode node;
    if ((node = sprite.owner) != null) {
      switch (node.type())
      {
      case 0: 
        this.player.endAnimation(true, false);
        return;
      case 1: 
        this.enemies[node.index].chooseAnimation(true);
        return;
      case 2: 
      {
        int index = node.index;
        if (this.decorationHideMode[index] == 3)
        {
          this.decorations[index].active = false;
          return;
        }
        this.decorations[index].play(0);
        return;
      }
      case 3: 
        node.play(0);
        return;
      case 4: 
        this.animatedNodes.removeElement(node);
        node.play(node.animation() + 1);
        this.needsReachCheck = true;
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Reads game.bin, where fractional values are stored × 1000, and derives the physics constants
   * in pixels and seconds with 17 pixels per tile. If reading fails the previous values stay.
   */
  public static void loadConfig()
  {
    try
    {
      DataInputStream stream = new DataInputStream(Main.openResource("/game.bin"));
      float tileTime = stream.readInt() / 1000.0F;
      startLives = stream.readInt();
      livesBonusThreshold = stream.readInt();
      float jumpWidth = stream.readInt() / 1000.0F;
      float jumpHeight = stream.readInt() / 1000.0F;
      float fallTiles = stream.readInt() / 1000.0F;
      bonusDuration = stream.readInt();
      stunTime = stream.readInt();
      float boostWidthFactor = stream.readInt() / 1000.0F;
      float boostHeightFactor = stream.readInt() / 1000.0F;
      float springTiles = stream.readInt() / 1000.0F;
      enemyStepTime = stream.readInt();
      enemyTurnTime = stream.readInt();
      comboWindow = stream.readInt();
      spawnDelay = stream.readInt();
      float frictionTime = stream.readInt() / 1000.0F;
      // Acceleration is stored in tiles per second squared and converted to pixels.
      acceleration = stream.readInt() * 17 / 1000.0F;
      enemyRespawnTime = stream.readInt();
      stream.close();
      // Example: tileTime 0.25 s gives walkSpeed 68; a jump 2 tiles wide and 1 high takes 34 / 68
      // = 0.5 s, so gravity = 2 × 17 / 0.25² = 544 and jumpSpeed = 544 × 0.25 = 136, which rises
      // 136² / (2 × 544) = 17 pixels.
      walkSpeed = 17.0F / tileTime;
      float jumpDistance = jumpWidth * 17.0F;
      float jumpRise = jumpHeight * 17.0F;
      float jumpTime = jumpDistance / walkSpeed;
      float halfJumpTime = jumpTime / 2.0F;
      jumpSpeed = (gravity = jumpRise * 2.0F / (halfJumpTime * halfJumpTime)) * halfJumpTime;
      // Friction grows with the inverse square of the configured friction time.
      frictionFactor = 1.0F / (frictionTime * frictionTime);
      // Boost jump: the time to rise boostHeightFactor jump heights, and the run speed that covers
      // boostWidthFactor jump widths over the rise and the fall.
      float boostTime = (float)Math.sqrt(jumpRise * boostHeightFactor * 2.0F / gravity);
      boostJumpSpeed = gravity * boostTime;
      float boostDistance = jumpDistance * boostWidthFactor;
      boostRunSpeed = boostDistance / (boostTime * 2.0F);
      // bounceSpeed = sqrt(2gh) reaches the spring height h; smallSpringSpeed = sqrt(gh) reaches h
      // / 2.
      float springHeight = springTiles * 17.0F;
      float springTime = (float)Math.sqrt(springHeight * 2.0F / gravity);
      bounceSpeed = gravity * springTime;
      float smallSpringTime = (float)Math.sqrt(springHeight / gravity);
      smallSpringSpeed = gravity * smallSpringTime;
      // Distance to stop from walkSpeed at the configured deceleration, v² / 2a.
      brakeDistance = walkSpeed * walkSpeed / (2.0F * acceleration);
      // Squared pixels, for comparison with squared distances without a square root.
      fallDamageDistanceSq = fallTiles * fallTiles * 17.0F * 17.0F;
    }
    catch (IOException ignored) {}
  }
}
