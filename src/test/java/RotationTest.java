import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RotationTest {
    /** The board's world-to-screen mapping and MathUtil's rotations agree at every right angle. */
    @Test
    public void gravityDownIsScreenDownAtEveryRightAngle() {
        // The sample pixel in the last test assumes the same 320 x 213 view with 115 and 21; 85 is
        // half the 170 px buffer.
        PerspectiveSprite view = new PerspectiveSprite(320, 213, 115, 21);
        for (int angle = 0; angle < 360; angle += 90) {
            view.setAngle(angle);
            Point down = new Point();
            view.transformPoint(new Point(0, 1), down);
            Point feet = new Point(40, 60);
            Point below = new Point(feet);
            below.add(down);
            Point a = new Point();
            Point b = new Point();
            view.projectPoint(feet, a);
            view.projectPoint(below, b);
            assertEquals("x at " + angle, a.x, b.x);
            // One world unit down must be exactly one screen pixel down, with x unchanged, at each
            // of 0, 90, 180 and 270.
            assertEquals("y at " + angle, a.y + 1, b.y);

            Vec2 screenDown = new Vec2(0, 1);
            Vec2 world = new Vec2();
            view.toWorld(screenDown, world);
            assertEquals(down.x, world.x, 1e-6);
            assertEquals(down.y, world.y, 1e-6);
            // Turning back must give screen down (0, 1) again, so the two mappings undo each
            // other.
            view.inverseTransformPointF(world, world);
            assertEquals(0, world.x, 1e-6);
            assertEquals(1, world.y, 1e-6);
        }
    }

    /** A rotation about no axis at all leaves every point where it is. */
    @Test
    public void aRotationAboutAZeroAxisIsNoRotation() {
        Matrix4 m = new Matrix4();
        m.setIdentity();
        m.rotate(90, 0, 0, 0);
        float[] v = {3, 5, 7, 1};
        m.transform(v);
        assertEquals(3, v[0], 0);
        assertEquals(5, v[1], 0);
        assertEquals(7, v[2], 0);
    }

    /**
     * As in the game's turn: the board with its pieces painted into the buffer, then a step that
     * lands on a right angle. The anti-aliased draw shows that board turned, not an older frame.
     */
    @Test
    public void aTurnsRightAngleStepDrawsTheBoardPaintedForTheTurn() {
        Harness.canvas();  // the host's images
        PerspectiveSprite view = new PerspectiveSprite(320, 213, 115, 21);
        view.prepareBuffer(Image.createImage(170, 170), 0);
        Graphics board = view.beginDraw();
        board.setColor(0x0000ff);
        board.fillRect(0, 0, 170, 170);
        view.copyPixels();
        view.setAngle(90);
        Image screen = Image.createImage(320, 213);
        view.draw(screen.getGraphics(), 0, 0, true);
        int[] pixel = new int[1];
        // Pixel (200, 106) is the board's centre, whose colour does not depend on which way the
        // quarter turn goes.
        screen.getRGB(pixel, 0, 1, 115 + 85, 21 + 85, 1, 1);
        // Only the colour is compared; the mask drops the alpha byte.
        assertEquals(0x0000ff, pixel[0] & 0xffffff);
    }
}
