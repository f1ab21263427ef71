import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, to be written
public final class Controller {
    public boolean moving, movingBack, facingRight, jumpRequested, actionRequested, trapped, lowGravity, windy;
    public int turnTime, jumpTime;
    public Controller(int lives, int spriteBase, int damage) {}
    public final void setStart(int x, int y, int angle) {}
    public final SpriteNode body() { return null; }
    public final SpriteNode shadow() { return null; }
    public final void update(GameScreen screen, int time) {}
    public final void paint(Graphics g, int x, int y, PerspectiveSprite view) {}
    public final int gravityAngle() { return 0; }
    public final void rotateStep(int step, int steps) {}
    public final boolean isGravityFlipping() { return false; }
    public final int lives() { return 0; }
    public final void addLife() {}
    public final long lastLivesChange() { return 0; }
    public final void hit(GameScreen screen, int time, boolean fromEnemy) {}
    public final boolean isHurt() { return false; }
    public final boolean isBlinking() { return false; }
    public final boolean isDead() { return false; }
    public final boolean isMoving() { return false; }
    public final int[] bounds(PerspectiveSprite view) { return null; }
    public final Point[] corners(int angle) { return null; }
    public final Point center(PerspectiveSprite view) { return null; }
    public final boolean isHolding() { return false; }
    public final boolean grabs(PerspectiveSprite view, Player2 enemy) { return false; }
    public final void endAnimation(boolean ended, boolean flag) {}
}
