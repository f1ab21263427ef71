/*
 * Checks the game's generated resources through its own loaders on a running MIDlet: fonts,
 * sounds, images and texts; the physics constants against the 17-pixel cell; the frame sets
 * against the animations the code plays; each level's reachability and the features levels use;
 * and the scenes from the first intro to the ending. Frame bounds are compared as packed ints,
 * built by box and read back by shifting. Tests that need the main menu go through menu, which
 * restarts the MIDlet unless it already shows that menu with focus on its first item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The resources (tools/GenerateResources.java) as the game's own loaders read them. */
public class ResourcesTest {
    // animations of the frame sets 0..57, as the code plays them
    private static final int[] ANIMATIONS = {9, 9, 8, 8, 4, 1, 1, 2, 2, 2, 2, 1, 1, 5, 1, 1, 3, 3, 1, 3, 3,
        15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 4, 6,
        1, 1, 1, 1, 1, 1, 2, 1, 1};

    @Test
    public void loadersReadEveryResource() throws Exception {
        // Starting the MIDlet loads the resources into the statics read below.
        Harness.canvas();
        // BitmapFont draws into a static Graphics, so a 320 by 20 image gives the draw calls a
        // target.
        BitmapFont.g = Image.createImage(320, 20).getGraphics();
        for (int style : new int[] {0, 32, 1, 2, 3, 4}) {
            assertTrue(BitmapFont.stringWidth(style, "Quit it 0:59") > 40);
            BitmapFont.draw(style, "Quit it 0:59", 0, 0, 20); // 'i' draws its dot as an accent glyph
        }
        assertTrue(BitmapFont.fontHeight(0) >= 11 && BitmapFont.fontHeight(3) <= 13);
        assertEquals(5, ((byte[][]) Harness.get(new SoundPlayer(), "sounds")).length);
        for (byte type : (byte[]) Harness.get(new SoundPlayer(), "soundTypes")) assertEquals(1, type);
        // Indices 0 to 43 are images and 44 to 50 are the seven icons, 51 in all.
        for (int i = 0; i < 51; i++) assertNotNull(i < 44 ? MathUtil.images[i] : MathUtil.icons[i - 44]);
        assertArrayEquals(new int[] {45, 15, 2, 6, 6, 2}, new int[] {MathUtil.texts.length, MathUtil.labels.length,
            MathUtil.tutorialTexts.length, MathUtil.eventTexts.length, MathUtil.bonusTexts.length, MathUtil.scriptTexts.length});
        for (int i = 37; i < 45; i++) assertTrue(MathUtil.texts[i].length() > 0);
        assertTrue(MathUtil.endingText.indexOf("placeholder") >= 0);
        assertTrue(GameScreen.levelCount >= 3 && GameScreen.levelCount <= 4);
    }

    @Test
    public void physicsFitsSeventeenPixelCells() {
        Harness.canvas();
        // walkSpeed covers one cell in 0.3 time units: 17 / 0.3 ≈ 56.7.
        float cell = 17;
        assertEquals(cell / 0.3F, GameScreen.walkSpeed, 0.1F);
        // a jump at walking speed: 2 cells wide, 1.5 cells high; a spring: 3 cells high
        assertEquals(2 * cell, 2 * GameScreen.jumpSpeed / GameScreen.gravity * GameScreen.walkSpeed, 0.5F);
        assertEquals(1.5F * cell, GameScreen.jumpSpeed * GameScreen.jumpSpeed / (2 * GameScreen.gravity), 0.5F);
        assertEquals(3 * cell, GameScreen.bounceSpeed * GameScreen.bounceSpeed / (2 * GameScreen.gravity), 0.5F);
        assertTrue(GameScreen.frictionFactor < 1 && GameScreen.brakeDistance < cell / 2);
        assertTrue(GameScreen.spawnDelay >= 1500 && GameScreen.enemyRespawnTime <= 2500);
    }

    @Test
    public void frameSetsHaveTheAnimationsTheCodePlays() throws Exception {
        menu(); // no game in play: its kinds are replaced here
        // Enabling all seven kinds before prepareTypes lets Level.get answer for every kind below.
        Level.enabled = new boolean[] {true, true, true, true, true, true, true};
        Level.prepareTypes();
        for (int set = 0; set < ANIMATIONS.length; set++) {
            Frame frames = Frame.create(set, 0);
            assertEquals("set " + set, ANIMATIONS[set], frames.getFrameCount());
            int palettes = set == 57 ? 5 : set == 41 || set == 55 ? 4 : 1;
            assertEquals(palettes, ((Image[]) Harness.get(frames, "images")).length);
        }
        // box(-6, -15, 12, 15) is 12 wide centred on x and reaches 15 up to y 0; it is the first
        // frame of animation 7 in set 0.
        assertEquals(box(-6, -15, 12, 15), Frame.create(0, 0).getBoundsPacked(7, 0));
        for (int kind = 0; kind < 7; kind++) {
            Level type = Level.get(kind);
            // Each kind's front frames are set 21 + 2 * kind, from 21 to 33, with the side view in
            // the next set; their body box must match the kind's width and height.
            Frame frames = Frame.create(21 + 2 * kind, 0);
            assertEquals(box(-type.width / 2, -type.height, type.width, type.height), frames.getBoundsPacked(7, 0));
            assertEquals(2, frameCount(frames, 14));
        }
        // Player2's fire frames (3 for kind 3, 1 for kind 6), the flash hiding a bonus at frame 2, two small medals
        assertTrue(frameCount(Frame.create(27, 0), 10) > 3 && frameCount(Frame.create(33, 0), 10) > 1);
        assertTrue(frameCount(Frame.create(46, 0), 0) > 2 && frameCount(Frame.create(41, 0), 0) == 2);
        // side views: the front frames turned as SpriteNode draws them, (x, y) -> (y, -x)
        for (int front : new int[] {0, 2, 5, 7, 9, 11, 14, 16, 19, 21, 23, 25, 27, 29, 31, 33, 36, 38, 49, 51, 53}) {
            Frame a = Frame.create(front, 0), b = Frame.create(front + 1, 0);
            for (int anim = 0; anim < a.getFrameCount(); anim++) {
                assertEquals(frameCount(a, anim), frameCount(b, anim));
                for (int f = 0; f < frameCount(a, anim); f++) {
                    int p = a.getBoundsPacked(anim, f);
                    // x comes from an arithmetic shift and y from a byte cast, so both keep their
                    // sign, while w and h are unsigned bytes.
                    int x = p >> 24, y = (byte) (p >> 16), w = p >> 8 & 255, h = p & 255;
                    // Turning (x, y) to (y, -x) moves a box to (y, -(x + w)) and swaps width and
                    // height; e.g. (-6, -15, 12, 15) becomes (-15, -6, 15, 12).
                    assertEquals("set " + front, box(y, -(x + w), h, w), b.getBoundsPacked(anim, f));
                }
            }
        }
    }

    @Test
    public void levelsLoadAndTheirEnemiesCanBeReached() throws Exception {
        Set<Integer> used = new HashSet<Integer>();
        for (int level = 0; level < GameScreen.levelCount; level++) {
            // Each level is started as a player would start it, and the MIDlet is restarted when
            // needed.
            GameScreen game = Harness.startLevel(level);
            int[][] cells = (int[][]) Harness.get(game, "cells");
            boolean[][] reached = new boolean[12][12];
            SpriteNode body = game.getPlayer().body();
            // For c ≥ 0, (c + 17) / 17 equals c / 17 + 1, so cells are indexed one past the pixel
            // cell; e.g. a centre x of 42 falls in cell 3.
            fill(cells, reached, (body.getCenterX() + 17) / 17, (body.getCenterY() + 17) / 17);
            for (Player2 enemy : (Player2[]) Harness.get(game, "enemies")) {
                Point p = enemy.getCenter();
                // Inactive enemies are skipped; each active one must stand in a cell the fill
                // reached.
                if (enemy.isActive()) assertTrue("level " + level, reached[p.x / 17 + 1][p.y / 17 + 1]);
            }
            int[][] spawnX = (int[][]) Harness.get(game, "spawnX"), spawnY = (int[][]) Harness.get(game, "spawnY");
            for (int kind = 0; kind < 7; kind++) {
                for (int i = 0; i < spawnX[kind].length; i++) {
                    assertTrue("level " + level, reached[spawnX[kind][i] / 17 + 1][spawnY[kind][i] / 17 + 1]);
                }
                int pending = ((int[]) Harness.get(game, "pendingByType"))[kind];
                // A kind with enemies still pending, or with more than one life, needs more than
                // one spawn point.
                if (pending > 0 || Level.enabled[kind] && Level.get(kind).lives > 1) assertTrue(spawnX[kind].length > 1);
                if (Level.enabled[kind]) used.add(200 + kind);
                if (Level.enabled[kind]) assertNotNull(Level.get(kind).icon());
            }
            // checkTrapped is private, so it is called by reflection; it sets enemiesUnreachable
            // from its own fill.
            Method check = GameScreen.class.getDeclaredMethod("checkTrapped");
            check.setAccessible(true);
            check.invoke(game);
            assertFalse((Boolean) Harness.get(game, "enemiesUnreachable"));
            // used gathers codes in ranges: cell values below 100, 100 + level type, 200 + enabled
            // kind, 300 + bonus with a chance above zero, and 400 + timed feature. Codes 8 and 9
            // may come from a cell or from crumbling blocks and mines.
            for (int[] column : cells) for (int cell : column) used.add(cell);
            used.add(100 + ((Integer) Harness.get(game, "levelType")));
            int[] chances = (int[]) Harness.get(game, "bonusChances");
            for (int i = 0; i < 6; i++) if (chances[i] > 0) used.add(300 + i);
            if (((Vector) Harness.get(game, "crumbleCandidates")).size() > 0) used.add(8); // crumbling blocks
            if (((SpriteNode[]) Harness.get(game, "mines")).length > 0) used.add(9);
            String[] timings = {"quakeMinDelay", "crumbleMinDelay", "spikeInterval"};
            for (int i = 0; i < 3; i++) if (((Integer) Harness.get(game, timings[i])) > 0) used.add(400 + i);
        }
        // Every code must turn up somewhere across all the levels together, not in any single
        // level.
        int[] expected = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 100, 102, 104, 200, 201, 202, 203, 204, 205, 206,
            300, 301, 302, 303, 304, 305, 400, 401, 402};
        for (int code : expected) assertTrue("not used: " + code, used.contains(code));
    }

    @Test
    public void scenesPlayToTheEnding() {
        // the intro of the first level, its speech advanced with fire, until the level is in play
        menu();
        // With focus on the first item, the first FIRE opens the map (state 6) and the second
        // starts level 0.
        GameScreen.currentLevel = 0;
        Harness.tap(Harness.key(Canvas.FIRE));
        Harness.waitUntil(() -> MathUtil.game != null && Harness.state(MathUtil.game) == 6);
        final GameScreen first = MathUtil.game;
        Harness.tap(Harness.key(Canvas.FIRE));
        // Mode 1 is the intro, and playUntil advances it to mode 2.
        Harness.waitUntil(() -> Harness.state(first) == 1 && mode(first) == 1);
        playUntil(first, 2);
        // the last level won: its outro plays, then the ending
        final GameScreen last = Harness.startLevel(GameScreen.levelCount - 1);
        // A forced win on the last level leads to mode 3 and then to the ending, state 7 or 8.
        last.forcedResult = 0;
        playUntil(last, 3);
        playUntil(last, -1);
    }

    /** Presses fire whenever a speech, result or dialog waits for it, until the mode (-1: the ending). */
    private static void playUntil(final GameScreen game, final int mode) {
        // The condition presses FIRE itself on each poll where the game waits, with 200 ms for a
        // frame to take the key; the 60 s limit allows for the longer scenes.
        Harness.waitUntil(() -> {
            int state = Harness.state(game);
            if (Harness.get(game, "speechLines") != null || state == 2 || state == 5) {
                Harness.tap(Harness.key(Canvas.FIRE));
                Harness.sleep(200);
            }
            return mode < 0 ? state == 7 || state == 8 : state == 1 && mode(game) == mode;
        }, 60000);
    }

    private static void menu() {
        MathUtil canvas = Harness.canvas();
        // The MIDlet restarts unless no game runs and the main menu shows with focus on item 0,
        // because callers expect FIRE to choose the first item.
        if (MathUtil.game != null || canvas.current != canvas.menus[0] || canvas.menus[0].focusIndex != 0) Harness.restart();
    }

    private static int mode(GameScreen game) {
        return ((Integer) Harness.get(game, "mode")).intValue();
    }

    private static int box(int x, int y, int w, int h) {
        // x and y are masked to one byte each, while w and h fill the two low bytes, so each must
        // stay below 256.
        return (x & 255) << 24 | (y & 255) << 16 | w << 8 | h;
    }

    private static int frameCount(Frame frames, int anim) throws Exception {
        // Each frame takes seven shorts in its animation's row.
        return ((short[][]) Harness.get(frames, "frames"))[anim].length / 7;
    }

    /** GameScreen.checkTrapped's flood fill: every cell but a solid block (0) or a spiked one (7). */
    private static void fill(int[][] cells, boolean[][] reached, int x, int y) {
        // Cells 0 and 7 stop the fill, and a reached cell is never entered twice, which ends the
        // recursion.
        if (reached[x][y] || cells[x][y] == 0 || cells[x][y] == 7) return;
        reached[x][y] = true;
        fill(cells, reached, x + 1, y);
        fill(cells, reached, x - 1, y);
        fill(cells, reached, x, y + 1);
        fill(cells, reached, x, y - 1);
    }
}
