/*
 * Drives the headless game through Harness to check the menu canvas: key codes turned into flag
 * bits, the main menu's items, options and high scores kept in the record store across restarts,
 * the level map, a level's end and the pause menu. The rotation and tile-alignment helpers are
 * also called directly. Most tests begin from the main menu with focus on its first item, reached
 * through mainMenu, because choosing an item by counted DOWN taps needs that start. Statics such
 * as the option flags and high scores are shared by every MIDlet in the JVM, so tests that change
 * saved values save them again before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MathUtilTest {
    /**
     * Game actions; Harness.key turns each into the device key code at every tap.
     */
    private static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    /** The main menu with its focus on the first item. */
    private static MathUtil mainMenu() {
        MathUtil canvas = Harness.canvas();
        // A game in play, another menu on screen or focus moved off item 0 would make counted taps
        // land elsewhere, so a fresh MIDlet is started; it reads saved progress from the shared
        // record store.
        if (MathUtil.game != null || canvas.current != canvas.menus[0] || canvas.menus[0].focusIndex != 0) {
            canvas = Harness.restart();
        }
        return canvas;
    }

    /** Moves down the main menu to item n and chooses it. */
    private static MathUtil choose(int n) {
        MathUtil canvas = mainMenu();
        // Item n is reached with n DOWN taps from item 0; e.g. choose(2) taps DOWN twice, then
        // FIRE opens the help page.
        for (int i = 0; i < n; i++) {
            Harness.tap(Harness.key(DOWN));
        }
        Harness.tap(Harness.key(FIRE));
        return canvas;
    }

    @Test
    public void startShowsTheMainMenu() {
        MathUtil canvas = Harness.canvas();
        assertSame(canvas, Display.getDisplay(Main.instance).getCurrent());
        // 320 by 240 is the resizable device size Harness passes to the emulator.
        assertEquals(320, canvas.getWidth());
        assertEquals(240, canvas.getHeight());
        // mainMenu may restart the MIDlet if an earlier test left another screen, so the canvas is
        // taken again.
        canvas = mainMenu();
        assertSame(canvas.menus[0], canvas.current);
    }

    @Test
    public void keyCodesBecomeTheGameFlags() {
        MathUtil canvas = Harness.canvas();
        // The soft keys -6 and -7 map to bits 1 and 2; the digits fit 256 << n, e.g. KEY_NUM5
        // gives 256 << 5 = 8192 and KEY_NUM9 gives 131072.
        assertEquals(2, MathUtil.keyFlags(-6));
        assertEquals(4, MathUtil.keyFlags(-7));
        assertEquals(256, MathUtil.keyFlags(Canvas.KEY_NUM0));
        assertEquals(8192, MathUtil.keyFlags(Canvas.KEY_NUM5));
        assertEquals(131072, MathUtil.keyFlags(Canvas.KEY_NUM9));
        // A soft key has no game action, so actionFlags gives 0 for it; the game-action keys set
        // bits 3 to 7 (8 to 128) and no keyFlags bit.
        assertEquals(0, canvas.actionFlags(-6));
        int[] actions = {Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        int[] flags = {8, 16, 32, 64, 128};
        for (int i = 0; i < actions.length; i++) {
            int keyCode = canvas.getKeyCode(actions[i]);
            assertEquals(flags[i], canvas.actionFlags(keyCode));
            assertEquals(0, MathUtil.keyFlags(keyCode));
        }
    }

    @Test
    public void optionsAreAppliedSavedAndReadBackAfterARestart() {
        MathUtil canvas = choose(1);
        Menu options = canvas.menus[1];
        // Choosing Options takes effect on a later frame, so the test waits for menus[1] before
        // pressing keys on it.
        Harness.waitUntil(() -> canvas.current == options);
        // RIGHT changes the focused first item and turns sound off; DOWN then FIRE does the same
        // for the second item, vibration.
        Harness.tap(Harness.key(RIGHT));
        Harness.waitUntil(() -> !MathUtil.soundEnabled);
        Harness.tap(Harness.key(DOWN));
        Harness.tap(Harness.key(FIRE));
        Harness.waitUntil(() -> !MathUtil.vibrateEnabled);
        assertFalse(MathUtil.soundEnabled);

        // the statics lie; a new MIDlet reads the record store
        MathUtil.soundEnabled = true;
        MathUtil.vibrateEnabled = true;
        // The restart makes a new Main that loads options from the record store, so both flags
        // come back false and both items show option 1.
        MathUtil restarted = Harness.restart();
        assertFalse(MathUtil.soundEnabled);
        assertFalse(MathUtil.vibrateEnabled);
        assertEquals(1, restarted.menus[1].getItem(0).selectedOption);
        assertEquals(1, restarted.menus[1].getItem(1).selectedOption);

        // Sound and vibration are saved on again, so later tests sharing the in-memory record
        // store start with both enabled.
        MathUtil.soundEnabled = true;
        MathUtil.vibrateEnabled = true;
        MathUtil.saveProgress();
    }

    @Test
    public void helpOpensScrollsWhileTheKeyIsHeldAndGoesBack() {
        MathUtil canvas = choose(2);
        Menu help = canvas.menus[3];
        Harness.waitUntil(() -> canvas.current == help);
        // The text must overflow its page, or no key could scroll it and the wait below would time
        // out.
        assertTrue("the help text is longer than its page", help.contentHeight > help.height);
        int down = Harness.key(DOWN);
        // Held, not tapped: scrolling goes on while DOWN is down, and scrollY falls below zero as
        // the text scrolls.
        Harness.press(down);
        Harness.waitUntil(() -> help.scrollY < -10);
        Harness.release(down);
        // The first pause lets a frame already under way finish; the two readings 200 ms apart
        // must then match.
        Harness.sleep(200);
        int scrolled = help.scrollY;
        Harness.sleep(200);
        assertEquals("stops on release", scrolled, help.scrollY);
        Harness.tap(Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> canvas.current == canvas.menus[0]);
    }

    @Test
    public void highScoresListTheSavedScores() {
        // The current scores are kept so they can be saved back at the end.
        int[] saved = MathUtil.highScores;
        MathUtil.highScores = new int[] {9000, 7000, 500, 0, 0};
        MathUtil.saveProgress();
        // Zeroing the statics proves the list below comes from the record store read by the new
        // MIDlet.
        MathUtil.highScores = new int[5];
        Harness.restart();
        MathUtil canvas = choose(3);
        Harness.waitUntil(() -> canvas.current == canvas.menus[2]);
        Menu scores = canvas.menus[2];
        // Six items for five scores; item 1 ends with the first score and item 3 with the third,
        // 500, so the score ranked k sits at item k.
        assertEquals(6, scores.getItemCount());
        assertTrue((String) scores.getItem(1).data, ((String) scores.getItem(1).data).endsWith("9000"));
        assertTrue(((String) scores.getItem(3).data).endsWith("500"));
        MathUtil.highScores = saved;
        MathUtil.saveProgress();
    }

    /**
     * Keys move a menu's focus past items that can't be chosen, and return where there is none to
     * choose; a text shorter than its page stays where it is when scrolled.
     */
    @Test(timeout = 10000)
    public void menuKeysMoveOnlyWhereThereIsSomewhereToGo() {
        // A standalone Menu that is never shown is driven straight through handleKey; the canvas
        // serves only as its navigator.
        MathUtil canvas = Harness.canvas();
        Menu menu = new Menu(0, 0, 320, 135, -1);
        menu.navigator = canvas;
        for (int i = 0; i < 3; i++) {
            menu.addItem(new MenuItem(MenuItem.STRING, "item " + i));
        }
        menu.layout();
        menu.getItem(1).selectable = false;
        // 32 is the DOWN flag (see keyCodesBecomeTheGameFlags); from item 0, focus skips
        // unselectable item 1 and lands on item 2.
        menu.handleKey(0, 32);
        assertEquals(2, menu.focusIndex);

        // With no item selectable, RIGHT (128) and DOWN both leave focus on item 2; the test's
        // timeout ends it if a key handler keeps searching for an item.
        menu.getItem(0).selectable = false;
        menu.getItem(2).selectable = false;
        menu.handleKey(0, 128);
        assertEquals(2, menu.focusIndex);
        menu.handleKey(0, 32);
        assertEquals(2, menu.focusIndex);

        Menu text = new Menu(0, 0, 320, 135, -1);
        text.addLines((byte) 2, new String[] {"one line"});
        // A one-line text fits its page, so DOWN followed by an update leaves scrollY at 0.
        text.kind = 2;
        text.layout();
        text.handleKey(0, 32);
        text.update();
        assertEquals(0, text.scrollY);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        mainMenu();
        // The thread and the instance are read before exiting, because the test then waits for
        // MathUtil.thread to become null.
        Thread loop = MathUtil.thread;
        Main midlet = Main.instance;
        // UP from the first item goes round to the last one, and choosing it ends the MIDlet.
        Harness.tap(Harness.key(UP));
        Harness.tap(Harness.key(FIRE));
        Harness.waitUntil(() -> MathUtil.thread == null);
        // A cleared field is not enough: the old frame loop must also stop within two seconds.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(Boolean.TRUE, Harness.get(midlet, "destroyed"));
    }

    @Test
    public void playOpensTheLevelMapAndItsExitReturnsToTheMenu() {
        MathUtil canvas = choose(0);
        // State 6 is the level map; canvas.current is null while the game, not a menu, draws.
        Harness.waitUntil(() -> MathUtil.game != null && Harness.state(MathUtil.game) == 6);
        assertNull(canvas.current);
        // RIGHT_SOFT leaves the map, drops the GameScreen and brings the main menu back.
        Harness.tap(Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> MathUtil.game == null && canvas.current == canvas.menus[0]);
    }

    /** Levels 1 and 2 unlocked: the map's cursor goes to level 2 and no further; fire starts the level under it. */
    @Test
    public void theMapCursorMovesBetweenUnlockedLevelsAndFireStartsItsLevel() {
        MathUtil canvas = mainMenu();
        // With unlockedLevel 1 and currentLevel 0, the map opens on index 0, and index 1 is the
        // last one it may reach.
        GameScreen.unlockedLevel = 1;
        GameScreen.currentLevel = 0;
        Harness.tap(Harness.key(FIRE));
        Harness.waitUntil(() -> MathUtil.game != null && Harness.state(MathUtil.game) == 6);
        GameScreen game = MathUtil.game;
        assertEquals(0, Harness.get(game, "mapCursor"));
        // level 2 lies left of level 1, level 3 left of level 2; the map reads the key held at a frame
        int left = Harness.key(LEFT);
        // The key is held 150 ms so a frame can read it; the second press finds index 2 locked,
        // and the cursor stays on 1.
        for (int i = 0; i < 2; i++) {
            Harness.press(left);
            Harness.sleep(150);
            Harness.release(left);
            Harness.sleep(100);
            assertEquals("after " + (i + 1) + " presses", 1, Harness.get(game, "mapCursor"));
        }
        Harness.tap(Harness.key(FIRE));
        // FIRE on the map starts level index 1 and makes it currentLevel.
        Harness.waitUntil(() -> Harness.state(game) == 1);
        assertEquals(1, GameScreen.currentLevel);
        assertNull(canvas.current);
    }

    /**
     * Won as the last unlocked level: the score screen, the level's score and rank and the next level
     * unlocked, read back by a restarted MIDlet. Lost: Retry (left soft key) plays the level again with
     * its lives back.
     */
    @Test
    public void aLevelsEndIsScoredSavedAndALostOneRetried() {
        // Progress is cleared and saved, so level 1 becomes the last unlocked level once
        // startLevel raises unlockedLevel to it.
        GameScreen.resetProgress();
        MathUtil.saveProgress();
        GameScreen won = Harness.startLevel(1);
        assertEquals(1, GameScreen.unlockedLevel);
        // forcedResult 0 ends the level as won; state 2 is the result screen, and LEFT_SOFT moves
        // on to state 5, by which point the score, rank and unlock have been stored.
        won.forcedResult = 0;
        Harness.waitUntil(() -> Harness.state(won) == 2);
        Harness.tap(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(won) == 5);
        int score = GameScreen.levelScores[1];
        byte rank = GameScreen.levelRanks[1];
        assertTrue("score " + score, score > 0);
        assertTrue("rank " + rank, rank < 3);
        assertEquals(2, GameScreen.unlockedLevel);
        // the statics lie; a new MIDlet reads the record store
        GameScreen.resetProgress();
        // The statics are cleared before the restart, so the values below must come from the
        // record store.
        Harness.restart();
        assertEquals(score, GameScreen.levelScores[1]);
        assertEquals(rank, GameScreen.levelRanks[1]);
        assertEquals(2, GameScreen.unlockedLevel);

        GameScreen lost = Harness.startLevel(1);
        Controller player = (Controller) Harness.get(lost, "player");
        int lives = player.lives();
        // A direct hit takes a life, so the retry below has to give it back.
        player.hit(lost, (Integer) Harness.get(lost, "elapsed"), false);
        assertTrue(player.lives() < lives);
        // forcedResult 1 ends the level as lost; on the result screen LEFT_SOFT chooses Retry.
        lost.forcedResult = 1;
        Harness.waitUntil(() -> Harness.state(lost) == 2);
        Harness.tap(Harness.LEFT_SOFT);
        // The retry builds a new player object inside the same GameScreen; mode 2 and the old life
        // count show that play starts afresh.
        Harness.waitUntil(() -> Harness.state(lost) == 1 && Harness.get(lost, "player") != player);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(2, Harness.get(lost, "mode"));
        assertEquals(lives, ((Controller) Harness.get(lost, "player")).lives());
    }

    @Test
    public void pauseMenuStopsTheClockResumesRestartsAndQuits() {
        GameScreen game = Harness.startLevel(1);
        MathUtil canvas = Harness.canvas();
        // hidden (a call, another application): the pause menu opens as with the left soft key
        canvas.hideNotify();
        // Both pause flags are checked, the static one on GameScreen and the game's own paused
        // field, and elapsed must hold still while paused.
        Harness.waitUntil(() -> canvas.current == canvas.menus[4]);
        assertTrue(GameScreen.isPaused);
        assertEquals(Boolean.TRUE, Harness.get(game, "paused"));
        Object elapsed = Harness.get(game, "elapsed");
        Harness.sleep(300);
        assertEquals(elapsed, Harness.get(game, "elapsed"));

        // FIRE on the pause menu resumes play; elapsed must then pass its frozen value by more
        // than 100.
        Harness.tap(Harness.key(FIRE));
        Harness.waitUntil(() -> canvas.current == null);
        assertFalse(GameScreen.isPaused);
        Harness.waitUntil(() -> ((Integer) Harness.get(game, "elapsed")).intValue() > ((Integer) elapsed).intValue() + 100);

        Harness.tap(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> canvas.current == canvas.menus[4]);
        // The second item restarts the level in the same GameScreen; state 1, ready and elapsed
        // under 2000 together mark the restarted level.
        Harness.tap(Harness.key(DOWN));
        Harness.tap(Harness.key(FIRE));
        Harness.waitUntil(() -> canvas.current == null && Harness.state(game) == 1 && game.isReady()
                && ((Integer) Harness.get(game, "elapsed")).intValue() < 2000);
        assertSame(game, MathUtil.game);

        Harness.tap(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> canvas.current == canvas.menus[4]);
        // UP then FIRE quits to the main menu, which clears both the game and the pause flag.
        Harness.tap(Harness.key(UP));
        Harness.tap(Harness.key(FIRE));
        Harness.waitUntil(() -> MathUtil.game == null && canvas.current == canvas.menus[0]);
        assertFalse(GameScreen.isPaused);
    }

    @Test
    public void rotationsAtRightAngles() {
        // Each quarter turn maps (x, y) to (-y, x): (3, 5) becomes (-5, 3), then (-3, -5), then
        // (5, -3).
        int[][] expected = {{3, 5}, {-5, 3}, {-3, -5}, {5, -3}};
        for (int i = 0; i < 4; i++) {
            Point p = new Point();
            MathUtil.rotatePoint(i * 90, new Point(3, 5), p);
            assertEquals("x at " + i * 90, expected[i][0], p.x);
            assertEquals("y at " + i * 90, expected[i][1], p.y);
            Vec2 v = new Vec2();
            MathUtil.rotateVector(i * 90, new Vec2(3, 5), v);
            assertEquals(expected[i][0], v.x, 0);
            assertEquals(expected[i][1], v.y, 0);
            // unrotateVector turns back through float arithmetic, so the round trip is compared
            // within 1e-5.
            MathUtil.unrotateVector(i * 90, v, v);
            assertEquals(3, v.x, 1e-5);
            assertEquals(5, v.y, 1e-5);
        }
    }

    /**
     * A body in the free cell (2, 2) (pixels 34..50) is put flush against each side at each angle:
     * its outermost pixel on that side is the cell's last pixel; the next one is in the wall.
     */
    @Test
    public void alignToTileMakesTheBodyFlushWithEachSide() {
        int size = 12;
        for (int angle = 0; angle < 360; angle += 90) {
            Point down = new Point();
            Point right = new Point();
            MathUtil.rotatePoint(angle, new Point(0, 1), down);
            MathUtil.rotatePoint(angle, new Point(1, 0), right);
            for (int side = 0; side < 4; side++) {
                // the direction of the side and how far the body reaches out to it from its position
                Point toward = side == 0 ? down : side == 1 ? new Point(-down.x, -down.y)
                        : side == 2 ? right : new Point(-right.x, -right.y);
                // reach is measured from position: 0 on the down side, size 12 on the opposite
                // side, and size / 2 = 6 on each side across, so position is the middle of the
                // body's down edge.
                int reach = side == 0 ? 0 : side == 1 ? size : size / 2;
                Vec2 position = new Vec2(42, 42);
                // The target lies 6 pixels toward the side, inside the same cell; e.g. at angle 0,
                // side 0 targets (42, 48) and position.y must become 50, while side 1 must leave y
                // at 46, so 46 - 12 = 34.
                MathUtil.alignToTile(position, angle, side, 42 + 6 * toward.x, 42 + 6 * toward.y, size);
                int outer = toward.x != 0 ? (int) position.x + reach * toward.x : (int) position.y + reach * toward.y;
                // A positive direction meets the cell's right or bottom edge at 50, and a negative
                // one its left or top edge at 34.
                int lastFree = (toward.x + toward.y) > 0 ? 50 : 34;
                assertEquals("angle " + angle + " side " + side, lastFree, outer);
                int across = toward.x != 0 ? (int) position.y : (int) position.x;
                assertEquals("the other coordinate stays", 42, across);
            }
        }
    }
}
