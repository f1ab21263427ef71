import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The player on level 1 of the game's data (start on the floor of cell (1, 9) facing right, the
 * board's right edge 8 cells away; a kind 4 enemy on the blocks (5, 4)-(6, 4)). Its enemies are held
 * still by the game's own freezing bonus (5), so that they only act where a test puts them.
 */
public class ControllerTest {
    /**
     * The place of the kind 4 enemy in the game's enemies array.
     */
    private static final int KIND_4 = 1;

    private GameScreen game;
    private Controller player;

    private void start() throws Exception {
        // Index 0 is level 1.
        this.game = Harness.startLevel(0);
        // no dialogs (the restarted game has read them back as not shown); the board at rest
        Arrays.fill(GameScreen.dialogShown, true);
        PerspectiveSprite view = this.game.getPerspective();
        Harness.waitUntil(() -> this.game.isReady() && !view.isAnimating());
        this.player = this.game.getPlayer();
        set(this.game, "bonusEndTime", new Integer(Integer.MAX_VALUE));
        set(this.game, "activeBonus", new Integer(5));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Changes the play with the game's clock and frame loop held, as the pause menu holds them. */
    private void held(Runnable change) {
        this.game.pauseClock(0);
        // 150 ms is three 50 ms frames, so any frame under way has finished before the change.
        Harness.sleep(150);
        change.run();
        this.game.resumeClock(0);
    }

    private float x() {
        return this.player.body().center.x;
    }

    private float y() {
        return this.player.body().center.y;
    }

    @Test
    public void walkingRightStopsFlushAtTheWallWithoutTurning() throws Exception {
        start();
        int right = Harness.key(Canvas.RIGHT);
        Harness.press(right);
        // Waits until the player has stopped, somewhere past x 100.
        Harness.waitUntil(() -> x() > 100 && !this.player.isMoving());
        Point[] corners = this.player.corners(0);
        int angle = this.player.gravityAngle();
        Harness.release(right);
        assertEquals(0, angle);
        // the front corners on the last pixel before the board's edge at 170, the feet on the floor
        assertEquals(169, corners[0].x);
        assertEquals(169, corners[2].x);
        assertEquals(169.0F, y(), 0.0F);
    }

    @Test
    public void aJumpRisesAndLandsBackOnTheFloor() throws Exception {
        start();
        float floor = y();
        Harness.tap(Harness.key(Canvas.UP));
        // Higher than one 17-pixel cell, so the jump really left the floor.
        Harness.waitUntil(() -> y() < floor - 17);
        Harness.waitUntil(() -> !this.player.isMoving());
        assertEquals(floor, y(), 0.0F);
        // x is unchanged: a straight jump has no sideways move.
        assertEquals(25.0F, x(), 0.0F);
        assertEquals(0, this.player.gravityAngle());
    }

    @Test
    public void pushingIntoAWallTurnsGravityAndTheBoardFollows() throws Exception {
        start();
        int right = Harness.key(Canvas.RIGHT);
        Harness.press(right);
        Harness.waitUntil(() -> this.player.gravityAngle() != 0);
        Harness.release(right);
        // the wall at the right (+x) is the floor now: down is +x at 270 degrees
        assertEquals(270, this.player.gravityAngle());
        PerspectiveSprite view = this.game.getPerspective();
        Harness.waitUntil(() -> view.getAngle() == 270 && !this.player.isGravityFlipping() && !this.player.isMoving());
        // the feet on the last pixel column before the edge, the body along the old floor
        assertEquals(169.0F, x(), 0.0F);
        assertEquals(163.0F, y(), 0.0F);
        Point[] corners = this.player.corners(270);
        assertEquals(169, corners[1].x);
        // 169 - 154 = 15: the body's height now lies along x.
        assertEquals(154, corners[2].x);
        // The pixel just past the feet is solid: the wall is under them now.
        assertTrue(this.game.isSolid(new Point(corners[1].x + 1, corners[1].y)));
    }

    @Test
    public void anEnemysTouchCostsOneLifeAndNoMoreWhileHurtOrBlinking() throws Exception {
        start();
        Player2 enemy = (Player2) ((Object[]) Harness.get(this.game, "enemies"))[KIND_4];
        int lives = this.player.lives();
        // the player in the enemy's place
        held(() -> this.player.setStart(enemy.model().getCenterX(), enemy.model().getCenterY(), 0));
        Harness.waitUntil(() -> this.player.lives() < lives);
        assertEquals(lives - 1, this.player.lives());
        assertTrue(this.player.isHurt());
        // the enemy stays in touch (and tries again after its cooldown); the player blinks
        Harness.waitUntil(() -> {
            assertEquals(lives - 1, this.player.lives());
            return !this.player.isHurt() && !this.player.isBlinking();
        });
        // Once the blinking ends, the touch costs again.
        Harness.waitUntil(() -> this.player.lives() == lives - 2);
    }

    @Test
    public void theActionKeyHitsAStunnedEnemyInReach() throws Exception {
        start();
        Player2 enemy = (Player2) ((Object[]) Harness.get(this.game, "enemies"))[KIND_4];
        int x = enemy.model().getCenterX();
        int y = enemy.model().getCenterY();
        // the player beside it facing it; the enemy drops from one cell above and lands stunned
        held(() -> {
            // One 17-pixel cell to the right, facing left toward the enemy.
            this.player.setStart(x + 17, y, 0);
            this.player.facingRight = false;
            enemy.spawn(((Integer) Harness.get(this.game, "elapsed")).intValue(), x, y - 17, 0, true);
        });
        Harness.waitUntil(() -> enemy.isStunned());
        assertFalse(enemy.isDead());
        int lives = this.player.lives();
        Harness.tap(Canvas.KEY_NUM5);
        Harness.waitUntil(() -> enemy.isDead());
        // Hitting a stunned enemy costs no life.
        assertEquals(lives, this.player.lives());
    }
}
