import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: signatures only, to be written
public final class Level {
    public static boolean[] enabled = new boolean[7];
    public static boolean lowGravity, windy;
    public boolean[] abilities = new boolean[3];
    public boolean invulnerable;
    public int speed, width, height, lives, holdTime, cooldownMin, cooldownMax, idleMin, idleMax, walkMin, walkMax, chanceNum, chanceDen, brake, maxStep, specialCount;
    public float stunTime, reactCooldown;
    public boolean[] specials = new boolean[4];
    public int[][] specialParams = new int[4][3];
    public int[] endFrames, endHeights;
    public static void prepareTypes() {}
    public static void finishLoading() {}
    public static void releaseAll() {}
    public static Level get(int kind) { return null; }
    public static Level forIndex(int kind) { return null; }
    public static int getSpriteBase(int kind) { return 0; }
    public final boolean activeUpsideDown() { return false; }
    public final boolean climbsEdges() { return false; }
    public final boolean clingsUpsideDown() { return false; }
    public final boolean stopsUpsideDown() { return false; }
    public final boolean turnsUpsideDown() { return false; }
    public final boolean walksUpsideDown() { return false; }
    public final boolean canWalkCeiling() { return false; }
    public final Image icon() { return null; }
    public final void drawEnd(Graphics g, int frame, int x, int y, int counter) {}
}
