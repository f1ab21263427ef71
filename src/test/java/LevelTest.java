import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The rules in which enemy kinds differ, played through Player2 on loaded levels. */
public class LevelTest {
    /** Level (0-based) 0 holds kinds 0 and 4 and a mine, 1 holds kinds 2 (two lives) and 3, 2 kind 6 (type 4). */
    private static GameScreen start(int level) {
        GameScreen game = Harness.startLevel(level);
        // Set after startLevel, so any dialog already showing there has been skipped by the
        // harness.
        Arrays.fill(GameScreen.dialogShown, true);  // no tutorial dialog stops play
        return game;
    }

    /** The first enemy of the kind on the board, once it has arrived. */
    private static Player2 enemy(GameScreen game, int kind) {
        Player2[] enemies = (Player2[]) Harness.get(game, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            final Player2 enemy = enemies[i];
            // Only an active enemy counts. Its spawn is waited out so that kill() and its position
            // apply to a body on the board.
            if (enemy.kind() == kind && enemy.isActive()) {
                Harness.waitUntil(() -> !enemy.isSpawning());
                return enemy;
            }
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    @Test
    public void aKindWithTwoLivesNeedsTwoHits() {
        GameScreen game = start(1);
        final Player2 single = enemy(game, 3);
        final Player2 tough = enemy(game, 2);
        single.kill();
        tough.kill();
        // Waits for either outcome for the tough one, so the asserts below fail with a clear
        // result instead of timing out.
        Harness.waitUntil(() -> single.isDead() && (tough.isHit() || tough.isDead()));
        assertTrue(tough.isHit());
        assertFalse(tough.isDead());

        // it comes back at a spawn point and has to be thrown off again
        Harness.waitUntil(() -> !tough.isHit() && !tough.needsRespawn() && !tough.isSpawning());
        assertTrue(tough.isActive());
        assertFalse(tough.isDead());
        tough.kill();
        Harness.waitUntil(() -> tough.isDead());
    }

    @Test
    public void kindFourSurvivesAMineThatKillsKindZero() {
        GameScreen game = start(0);
        Player2 heavy = enemy(game, 4);
        final Player2 plain = enemy(game, 0);
        assertTrue(heavy.behaviour().invulnerable);

        dropMine(game, heavy);
        // There is no event to wait for when nothing happens, so a fixed second stands in for
        // enough frames of the mine falling.
        Harness.sleep(1000);
        assertFalse(heavy.isDead() || heavy.isHit());
        assertTrue(heavy.isActive());

        dropMine(game, plain);
        Harness.waitUntil(() -> plain.isDead());
    }

    /** Moves the level's first mine onto the enemy's body and lets it fall (GameScreen.updateMines). */
    private static void dropMine(GameScreen game, Player2 enemy) {
        SpriteNode mine = ((SpriteNode[]) Harness.get(game, "mines"))[0];
        Point center = enemy.getCenter();
        mine.angle = game.getPerspective().getAngle();
        mine.center.set(center.x, center.y);
        ((boolean[]) Harness.get(game, "mineFalling"))[0] = true;
    }

    @Test
    public void kindSixHasTheAbilitiesOfItsLevelType() {
        GameScreen game = start(2);
        assertEquals(4, ((Integer) Harness.get(game, "levelType")).intValue());
        Level six = enemy(game, 6).behaviour();
        // Kind 6 uses the shared Level object for type 6, not a copy.
        assertTrue(six == Level.get(6));
        // type 4: ability 0 (thin walls) and 2 (large shots) on, 1 (ceilings) off until type 5
        assertTrue(six.climbsEdges());
        assertTrue(six.specials[2]);
        assertNotNull(Harness.get(game, "largeShotSprite"));
        assertFalse(six.clingsUpsideDown() || six.walksUpsideDown() || six.canWalkCeiling());
    }

    /**
     * A pushed enemy (state 5) stopped by three blocked corners on a mostly vertical push lands on
     * the side whose two corners are blocked: the top (2, 3) turns it over, the bottom (0, 1) does not.
     */
    @Test
    public void aPushedEnemyLandsOnTheSideWhoseCornersAreBlocked() throws Exception {
        GameScreen game = start(0);
        Player2 enemy = enemy(game, 0);
        // Sleeping 150 ms lets any frame already in progress finish before the reflective calls
        // below.
        game.pauseClock(0);  // the frame loop leaves the enemies alone
        Harness.sleep(150);
        Method resolve = Player2.class.getDeclaredMethod("resolveMovement", GameScreen.class, boolean[].class,
                Point[].class, Point[].class, Vec2.class, Vec2.class);
        resolve.setAccessible(true);
        Field state = Player2.class.getDeclaredField("state");
        state.setAccessible(true);
        // The first row blocks corners 1, 2 and 3, so the top pair (2, 3) is blocked and the enemy
        // turns 180. The second blocks 0, 1 and 3, so the bottom pair is blocked and it turns 0.
        boolean[][] blocked = {{false, true, true, true}, {true, true, false, true}};
        int[] turn = {180, 0};
        for (int i = 0; i < blocked.length; i++) {
            // Read on each pass because the first pass may already have turned the model.
            int angle = enemy.model().angle;
            state.setInt(enemy, 5);
            ((Vec2) Harness.get(enemy, "localChargeDirection")).set(0.1F, -1);
            Point[] corners = enemy.corners();
            resolve.invoke(enemy, game, blocked[i], corners, corners, new Vec2(enemy.model().center), new Vec2(0, -1));
            // The modulo keeps the angle in 0..359; for example 270 + 180 gives 90.
            assertEquals("corners " + Arrays.toString(blocked[i]), (angle + turn[i]) % 360, enemy.model().angle);
        }
        game.resumeClock(0);
    }
}
