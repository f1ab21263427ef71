import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotationTest {
    /** The board's world-to-screen mapping and MathUtil's rotations agree at every right angle. */
    @Test
    public void gravityDownIsScreenDownAtEveryRightAngle() {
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
            view.unprojectPoint(feet, a);
            view.unprojectPoint(below, b);
            assertEquals("x at " + angle, a.x, b.x);
            assertEquals("y at " + angle, a.y + 1, b.y);

            Vec2 screenDown = new Vec2(0, 1);
            Vec2 world = new Vec2();
            view.toWorld(screenDown, world);
            assertEquals(down.x, world.x, 1e-6);
            assertEquals(down.y, world.y, 1e-6);
            view.inverseTransformPointF(world, world);
            assertEquals(0, world.x, 1e-6);
            assertEquals(1, world.y, 1e-6);
        }
    }
}
