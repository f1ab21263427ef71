import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy kind (0-6) as Player2 moves it, and the level-wide flags.
 * Speeds are px/s, times in seconds unless the name says otherwise.
 */
public final class Level {
    // what a kind does upside down (its floor above it as seen) and on thin walls
    private static final int CLIMBS_EDGES = 1;   // thin walls carry it, it climbs over their ends
    private static final int CLINGS = 2;         // stays on a ceiling when gravity turns (else falls)
    private static final int STOPS = 4;          // ... but freezes there (animation 5)
    private static final int WALKS = 8;          // ... and walks there (else stands still)
    private static final int TURNS = 16;         // walks round a corner onto a ceiling
    private static final int ACTIVE = 32;        // pulls blocks out while upside down
    private static final int INVULNERABLE = 64;  // mines do not kill it

    // one row a kind: speed, width, height, lives, flags, holdTime, cooldownMin, cooldownMax,
    // idleMin, idleMax, walkMin, walkMax, chanceNum, chanceDen, brake (px/s^2), maxStep (px),
    // stunTime (ms), reactCooldown (ms)
    private static final int[][] KINDS = {
        {24, 14, 12, 1, 0, 3, 2, 4, 1, 2, 2, 5, 1, 2, 24, 4, 3000, 1000},
        {28, 14, 14, 1, CLINGS | STOPS, 3, 3, 6, 1, 2, 2, 4, 1, 4, 28, 4, 2500, 1000},
        {24, 12, 16, 2, CLIMBS_EDGES | CLINGS | WALKS | TURNS | ACTIVE, 4, 4, 7, 1, 3, 2, 5, 1, 4, 24, 4, 2500, 1200},
        {20, 14, 14, 1, CLIMBS_EDGES | CLINGS, 3, 2, 4, 1, 3, 2, 4, 1, 3, 20, 4, 3000, 1000},
        {20, 16, 12, 1, INVULNERABLE, 2, 2, 4, 1, 2, 3, 6, 1, 2, 16, 4, 2000, 1500},
        {36, 12, 12, 3, CLINGS | WALKS | TURNS, 3, 3, 5, 1, 2, 1, 3, 1, 5, 36, 4, 2000, 800},
        {28, 14, 16, 2, CLIMBS_EDGES | CLINGS | WALKS | TURNS | ACTIVE, 3, 3, 6, 1, 3, 2, 5, 1, 3, 28, 4, 2500, 1000}
    };

    // the special move of each kind (-1 none) and its three parameters:
    // 0 digging: seconds under ground, spread in cells beside the player;
    // 1 vanishing: ms unseen;
    // 2 shooting: cells the player is below at least, then |dx| <= dy * [1] / [2];
    // 3 charging: ms a cell, least distance to the player in 1/1000 cells
    private static final int[] SPECIAL = {-1, 0, 1, 2, -1, 3, 2};
    private static final int[][] SPECIAL_PARAMS = {
        null, {2, 1, 0}, {1500, 0, 0}, {1, 1, 2}, null, {300, 2000, 0}, {2, 1, 1}
    };

    // flags each ability keeps; GameScreen switches them off for kind 6 by level type:
    // 0 climbing thin walls, 1 walking on ceilings, 2 its (large) shots, special move 2
    private static final int[] ABILITY_FLAGS = {CLIMBS_EDGES, CLINGS | WALKS | TURNS | ACTIVE, 0};

    public static boolean[] enabled = new boolean[7];
    public static boolean lowGravity, windy;
    private static Level[] kinds = new Level[7];

    public boolean[] abilities = {true, true, true};
    public boolean invulnerable;
    public int speed, width, height, lives, holdTime, cooldownMin, cooldownMax, idleMin, idleMax, walkMin, walkMax, chanceNum, chanceDen, brake, maxStep, specialCount;
    public float stunTime, reactCooldown;
    public boolean[] specials = new boolean[4];
    public int[][] specialParams = new int[4][3];
    public int[] endFrames = {0, 1};
    public int[] endHeights;

    private int flags;
    private Image iconImage;
    private Sprite endSprite;

    private Level(int kind) {
        int[] row = KINDS[kind];
        this.speed = row[0];
        this.width = row[1];
        this.height = row[2];
        this.lives = row[3];
        this.flags = row[4];
        this.holdTime = row[5];
        this.cooldownMin = row[6];
        this.cooldownMax = row[7];
        this.idleMin = row[8];
        this.idleMax = row[9];
        this.walkMin = row[10];
        this.walkMax = row[11];
        this.chanceNum = row[12];
        this.chanceDen = row[13];
        this.brake = row[14];
        this.maxStep = row[15];
        // Both are given in ms in KINDS and kept in seconds.
        this.stunTime = row[16] / 1000.0F;
        this.reactCooldown = row[17] / 1000.0F;
        // This is fixed at construction; finishLoading never clears INVULNERABLE.
        this.invulnerable = (this.flags & INVULNERABLE) != 0;
        int special = SPECIAL[kind];
        if (special >= 0) {
            this.specials[special] = true;
            // The row is shared with SPECIAL_PARAMS, not copied, so changing it changes the table.
            this.specialParams[special] = SPECIAL_PARAMS[kind];
            // A kind has at most one special move.
            this.specialCount = 1;
        }
    }

    /** Makes the kinds the level enables (fresh, so every ability is on). */
    public static void prepareTypes() {
        for (int i = 0; i < 7; i++) {
            // A disabled kind stays null, and get returns null for it.
            kinds[i] = enabled[i] ? new Level(i) : null;
        }
    }

    public static Level get(int kind) {
        return kinds[kind];
    }

    public static int getSpriteBase(int kind) {
        // Kinds are two sprite indices apart; kind 6 gives 33.
        return 21 + 2 * kind;
    }

    /**
     * After GameScreen has set the abilities: drops what an ability switched off takes away,
     * loads the icons (/i entries 52..58) and the end frames (animation 14) of the kinds.
     */
    public static void finishLoading() throws IOException {
        DataInputStream stream = new DataInputStream(Main.openResource("/i"));
        MathUtil.skipResources(stream, 52, true);
        for (int i = 0; i < 7; i++) {
            Level type = kinds[i];
            if (type == null) {
                // A disabled kind's icon is still skipped, so later icons stay in line.
                MathUtil.skipResources(stream, 1, true);
                continue;
            }
            for (int a = 0; a < 3; a++) {
                if (!type.abilities[a]) type.flags &= ~ABILITY_FLAGS[a];
            }
            if (!type.abilities[2] && type.specials[2]) {
                type.specials[2] = false;
                // This is only reached while the special move is on, so specialCount never drops
                // below 0.
                type.specialCount--;
            }
            type.iconImage = MathUtil.readIndexedImage(stream, 0, true);
            type.endSprite = new Sprite(getSpriteBase(i));
            type.endHeights = new int[type.endFrames.length];
            for (int f = 0; f < type.endFrames.length; f++) {
                int[] bounds = type.endSprite.getBounds(14, type.endFrames[f]);
                // This is half the frame's extent between bounds[3] and bounds[1].
                type.endHeights[f] = (bounds[3] - bounds[1]) / 2;
            }
        }
        stream.close();
    }

    public static void releaseAll() {
        for (int i = 0; i < 7; i++) {
            if (kinds[i] != null && kinds[i].endSprite != null) {
                kinds[i].endSprite.release();
                kinds[i].endSprite = null;
                kinds[i].iconImage = null;
            }
            // Every slot ends null, so get fails to find any kind until prepareTypes runs again.
            kinds[i] = null;
        }
    }

    private boolean has(int flag) {
        return (this.flags & flag) != 0;
    }

    public final boolean activeUpsideDown() { return has(ACTIVE); }
    public final boolean climbsEdges() { return has(CLIMBS_EDGES); }
    public final boolean clingsUpsideDown() { return has(CLINGS); }
    public final boolean stopsUpsideDown() { return has(STOPS); }
    public final boolean turnsUpsideDown() { return has(TURNS); }
    public final boolean walksUpsideDown() { return has(WALKS); }

    /** A spawn point upside down as seen suits only a kind that walks there. */
    public final boolean canWalkCeiling() { return has(WALKS); }

    public final Image icon() { return this.iconImage; }

    /** An end frame at screen position x, y (the body's origin); it blinks for the first frames. */
    public final void drawEnd(Graphics g, int frame, int x, int y, int counter) {
        // The frame is hidden at counters 1, 3 and 5; from 7 on it is always drawn.
        if (counter < 7 && (counter & 1) != 0) return;
        this.endSprite.setFrame(14, this.endFrames[frame]);
        this.endSprite.paint(g, x, y);
    }
}
