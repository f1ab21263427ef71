/*
 * Checks Sprite animations and drawing on the canvas and level that Harness supplies. One test
 * shows that advance reports a cycle's end once and then loops, or rests for a single run. Another
 * shows that level 1's spring returns to animation 0 after playing, and the last that getBounds
 * matches the painted pixels for each mirroring flag value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameTest {
    /** Advances until the animation reports its end; the number of steps it took. */
    private static int stepsToEnd(Sprite sprite) {
        // Counts the advance calls up to and including the first one that returns true, giving up
        // after 999.
        for (int steps = 1; steps < 1000; steps++) {
            if (sprite.advance()) return steps;
        }
        throw new AssertionError("the animation never ends");
    }

    @Test
    public void anAnimationAnswersItsEndOnceThenLoopsOrRests() {
        Harness.canvas();
        Sprite looping = new Sprite(46);
        looping.startLoop(0, -1);
        int period = stepsToEnd(looping);
        assertTrue(period > 2);
        // After a full cycle the looping animation is back on frame 0, and its next cycle has the
        // same length.
        assertEquals(0, looping.frame);
        assertEquals(period, stepsToEnd(looping));

        Sprite once = new Sprite(46);
        once.startLoop(0, 1);
        assertEquals(period, stepsToEnd(once));
        // A single run rests on frame 1 and never reports its end again.
        assertEquals(1, once.frame);
        for (int i = 0; i < period * 2; i++) {
            assertFalse(once.advance());
        }
        assertEquals(1, once.frame);
    }

    @Test
    public void aSpringGoesBackToRestAfterItsBounce() {
        GameScreen game = Harness.startLevel(0);
        // level 1's spring: cell (3, 6)
        SpriteNode spring = game.tileNodeAt(new Point(3 * 17 + 8, 6 * 17 + 8));
        spring.play(1);
        Harness.waitUntil(() -> spring.animation() == 0, 3000);
    }

    /** The box that Sprite.getBounds gives is where Frame.draw paints, for every mirroring. */
    @Test
    public void flagsMirrorTheDrawnFrameAsGetBoundsSays() {
        Harness.canvas();
        Sprite tile = new Sprite(5);
        tile.setFrame(0, 0);
        tile.x = 30;
        tile.y = 30;
        byte[] flags = {8, 4, 2, 6};
        for (int f = 0; f < flags.length; f++) {
            tile.flags = flags[f];
            Image image = Image.createImage(60, 60);
            Graphics g = image.getGraphics();
            g.setColor(0xff00ff);
            g.fillRect(0, 0, 60, 60);
            tile.paint(g, 0, 0);
            int[] pixels = new int[60 * 60];
            image.getRGB(pixels, 0, 60, 0, 0, 60, 60);
            // Starting inverted lets the first drawn pixel set all four edges; right and bottom
            // are exclusive, so pixel (5, 2) alone gives {5, 2, 6, 3}.
            int[] drawn = {60, 60, -1, -1};
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xffffff) != 0xff00ff) {
                    drawn[0] = Math.min(drawn[0], i % 60);
                    drawn[1] = Math.min(drawn[1], i / 60);
                    drawn[2] = Math.max(drawn[2], i % 60 + 1);
                    drawn[3] = Math.max(drawn[3], i / 60 + 1);
                }
            }
            int[] bounds = tile.getBounds(0, 0);
            for (int i = 0; i < 4; i++) {
                assertEquals("flags " + flags[f] + ", edge " + i, bounds[i], drawn[i]);
            }
        }
    }
}
