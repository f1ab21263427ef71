import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game headless in this JVM (the MIDlet starts once; restart() starts a new one on the same
 * in-memory record store) and drives it with MIDP key codes, as a player does.
 */
public final class Harness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final long TIMEOUT = 20000;
    /**
     * Set once Headless.main has run; later starts always go through restart(), on the same
     * in-memory record store.
     */
    private static boolean started;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Harness() {
    }

    /** The game's canvas; starts the MIDlet on first use, and again after it has ended. */
    public static synchronized MathUtil canvas() {
        if (!started) {
            started = true;
            // The 320x240 device size is what MathUtilTest checks the canvas against.
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--resizableDevice", "320", "240", "Main"});
        } else if (MathUtil.thread == null) {
            return restart();
        }
        return current();
    }

    /** Ends the running MIDlet (if any) and starts a new Main, as the emulator does; returns its canvas. */
    public static synchronized MathUtil restart() {
        try {
            // startMidlet is private in Common, so it is reached by reflection.
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            start.setAccessible(true);
            // With no frame loop running there is nothing to end, so null is passed as the old
            // MIDlet.
            MIDletAccess old = MathUtil.thread == null ? null : MIDletBridge.getMIDletAccess(Main.instance);
            start.invoke(MIDletBridge.getMicroEmulator(), Main.class, old);
        } catch (Exception exception) {
            // Reflection failures and exceptions thrown by startMidlet itself both end up here.
            throw new IllegalStateException(exception);
        }
        started = true;
        return current();
    }

    private static MathUtil current() {
        // Waits for both the canvas being shown and its frame loop running, so callers never get a
        // canvas whose thread has not started.
        waitUntil(() -> Display.getDisplay(Main.instance).getCurrent() instanceof MathUtil && MathUtil.thread != null);
        return (MathUtil) Display.getDisplay(Main.instance).getCurrent();
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static int key(int gameAction) {
        return canvas().getKeyCode(gameAction);
    }

    public static void press(int keyCode) {
        canvas().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas().keyReleased(keyCode);
    }

    /** Press and release; the canvas handles both before its next frame. */
    public static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        // Gives the frame loop time to run a frame after the release before the next key.
        sleep(120);
    }

    public static void waitUntil(Condition condition) {
        waitUntil(condition, TIMEOUT);
    }

    public static void waitUntil(Condition condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!condition.holds()) {
                Thread loop = MathUtil.thread;
                // A dead loop would never make the condition true; failing at once avoids waiting
                // out the whole timeout. A null loop is not treated as dead.
                if (loop != null && !loop.isAlive()) {
                    throw new AssertionError("the game's frame loop has died: see its stack trace in the output");
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the game");
                }
                sleep(20);
            }
        } catch (AssertionError error) {
            // Assertion failures, both from here and from inside a condition, pass through
            // unwrapped.
            throw error;
        } catch (Exception exception) {
            // Checked exceptions from holds() are wrapped so callers need not declare them.
            throw new IllegalStateException(exception);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A private field of the game (reflection), e.g. get(game, "state"). */
    public static Object get(Object target, String name) {
        // getDeclaredField sees only a class's own fields, so the search walks up the
        // superclasses. The most derived declaration wins when a name is shadowed.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException exception) {
                // look in the superclass
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        // No class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }

    public static int state(GameScreen game) {
        return ((Integer) get(game, "state")).intValue();
    }

    /**
     * The game in play (state 1, mode 2, board settled, no dialog) on a level, reached as a player does:
     * main menu, play, the level map on that level, confirm, the intro and dialogs skipped. Away from the
     * main menu it restarts the MIDlet (which reads the saved progress); GameScreen.dialogShown stays as
     * the test set it.
     */
    public static GameScreen startLevel(int level) {
        MathUtil canvas = canvas();
        // FIRE must choose the first main menu item with no game running; anything else needs a
        // fresh MIDlet.
        if (MathUtil.game != null || canvas.current != canvas.menus[0] || canvas.menus[0].focusIndex != 0) {
            // The restart may reset the dialog flags, so they are saved first. They are copied
            // back into whatever array GameScreen.dialogShown holds afterwards.
            boolean[] shown = (boolean[]) GameScreen.dialogShown.clone();
            canvas = restart();
            System.arraycopy(shown, 0, GameScreen.dialogShown, 0, shown.length);
        }
        // Only ever raises the unlocked level, so the map lets the cursor sit on this level.
        GameScreen.unlockedLevel = Math.max(GameScreen.unlockedLevel, level);
        GameScreen.currentLevel = level;
        tap(key(Canvas.FIRE));
        // State 6 is the level map.
        waitUntil(() -> MathUtil.game != null && state(MathUtil.game) == 6);
        final GameScreen game = MathUtil.game;
        // FIRE on the map confirms the level under the cursor.
        tap(key(Canvas.FIRE));
        // twice, a frame apart: the game thread may be amid an update (the board's move ends, a dialog opens)
        for (int i = 0; i < 2; i++) {
            sleep(120);
            waitUntil(() -> {
                boolean ready = game.isReady();
                boolean animating = game.getPerspective() != null && game.getPerspective().isAnimating();
                // While in play but not yet settled, the right soft key skips the intro or dialog
                // that holds it up.
                if (state(game) == 1 && !(ready && !animating)) {
                    tap(RIGHT_SOFT);
                }
                return ready && !animating;
            });
        }
        return game;
    }
}
