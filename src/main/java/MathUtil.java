import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.*;

// SKELETON: signatures only, to be written
public final class MathUtil extends Canvas implements Runnable {
    public static Thread thread;
    static GameScreen game;
    public static boolean soundEnabled = true, vibrateEnabled = true, lowEndDevice, tutorialSeen;
    public static int bottomBarHeight = 20;
    public static Image[] images, icons;
    public static String[] texts, labels, tutorialTexts, eventTexts, bonusTexts;
    public static String[][] scriptTexts;
    public static String endingText;
    public static int[] highScores = new int[5];
    public Menu[] menus;
    public Menu current;
    public MathUtil(Main midlet) {}
    public void run() {}
    protected void paint(Graphics g) {}
    public void showNotify() {}
    public void hideNotify() {}
    public final void activate(Menu menu, MenuItem item) {}
    public final void activate(MenuItem item, byte option) {}
    public final void returnToMenu() {}
    public final void onGameCompleted() {}
    public final void updateMenu(int id) {}
    public final void setupBackground(int a, int b, int c) {}
    public final void paintMenuBackground(Graphics g) {}
    public final void paintTitleBackground(Graphics g, int id) {}
    public static void saveProgress() {}
    public static void setPaintingEnabled(boolean enabled) {}
    public static void paintBackground(Graphics g) {}
    public static void paintBorder(Graphics g) {}
    public static void finishFrame(Graphics g) {}
    public static void beginPanel(Graphics g) {}
    public static void endPanel(Graphics g) {}
    public static void saveClip(Graphics g) {}
    public static void restoreClip(Graphics g) {}
    public static void clipRect(Graphics g, int x, int y, int w, int h) {}
    public static void sleep(long ms) {}
    public static void readFully(DataInputStream s, byte[] b) throws IOException {}
    public static void readChunk(DataInputStream s, byte[] b, int off, int len) throws IOException {}
    public static void skipBytes(DataInputStream s, int n) throws IOException {}
    public static void skipResources(DataInputStream s, int n, boolean v) {}
    public static Image readImage(DataInputStream s) throws IOException { return null; }
    public static Image readIndexedImage(DataInputStream s, int v, boolean f) { return null; }
    public static int randomInt(int n) { return 0; }
    public static int nextRandom() { return 0; }
    public static int randomRange(int a, int b) { return a; }
    public static int randomSign() { return 1; }
    public static boolean chance(int num, int den) { return false; }
    public static int round(float f) { return Math.round(f); }
    public static int toInt(float f) { return (int) f; }
    public static void rotatePoint(int a, Point in, Point out) {}
    public static void rotateVector(int a, Vec2 in, Vec2 out) {}
    public static void unrotateVector(int a, Vec2 in, Vec2 out) {}
    public static void alignToTile(Vec2 p, int angle, int side, int x, int y, int size) {}
    public static boolean intersects(int[] a, int[] b) { return false; }
}
