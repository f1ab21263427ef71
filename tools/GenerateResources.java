import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;

/**
 * Writes every resource the game reads into src/main/resources: placeholder art (plain coloured
 * shapes), a font drawn from DejaVu Sans, silent sounds, the physics values, the texts, the
 * boards' backgrounds and the levels. Run from the repository root:
 * {@code java tools/GenerateResources.java}
 */
public class GenerateResources {
    static final String OUT = "src/main/resources/";
    /**
     * The fonts are read from this absolute path; Font.createFont throws if a file is missing.
     */
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        write("t", texts());
        write("f", font());
        write("s", sounds());
        // CONFIG goes out as plain ints in its own order, so its entries may not be reordered. The
        // 56.7 px/s noted there is 17 px a cell over 0.3 s.
        write("game.bin", new Out().ints(CONFIG).bytes());
        write("i", uiImages());
        write("frames.bin", frameSets());
        write("bg_images.bin", backgroundImages());
        write("bg.bin", backgrounds());
        write("levels.bin", levels());
    }

    // ================================================================== texts (/t)

    // texts 0-44 by index; the others are unused ("")
    static final Object[] TEXT_TABLE = {
        0, "How to play|Throw every enemy off the board to clear it.|"
            + "Move: 4 and 6 or left and right. Jump: 2 or up; 1 and 3 jump to the side.|"
            + "Action: 5 or fire. An enemy that falls is dazed for a while: touch it and press action to throw it off.|"
            + "Turn gravity: push against a wall (4 or 6) and it becomes your floor; jump into a ceiling to turn upside down. "
            + "The board turns with you, and enemies that lose their floor fall.|"
            + "Score: lives left, enemies thrown off one by one, combos (several in quick succession), "
            + "bonuses picked up and time left. Every category can be perfect; the more perfect ones, the better your rank.",
        26, "Map", 27, "Retry", 31, "Level complete", 32, "Rank", 33, "Loading", 34, "Well done!", 35, "No lives left",
        36, "Trapped: the enemies can't be reached",
        37, "Green Hills", 38, "Moon Base", 39, "Snow Peaks", 40, "Deep Caves", 41, "Sky Castle", 42, "Last Tower", // worlds
        43, "The end", 44, "Level"};
    /**
     * There are 45 slots, 0-44, and indices without a text are written as empty strings. An index
     * over 44 throws, and a repeated index keeps the later text.
     */
    static final String[] TEXTS = new String[45];
    static {
        Arrays.fill(TEXTS, "");
        for (int i = 0; i < TEXT_TABLE.length; i += 2) TEXTS[(Integer) TEXT_TABLE[i]] = (String) TEXT_TABLE[i + 1];
    }
    static final String[] LABELS = {"Play", "Options", "Help", "High scores", "Exit", "Sound", "Vibration",
        "On", "Off", "Resume", "Restart level", "Quit to menu", "Paused", "Back", "Select"};
    static final String[] TUTORIAL = {
        "Move with 4 and 6, jump with 2 (1 and 3 jump to the side). Press 5 for action.",
        "Push against a wall with 4 or 6 and it becomes your floor. Jump into a ceiling to turn upside down."};
    // by dialog id 0-5
    static final String[] EVENTS = {
        "Gravity turned! Everything that is not held falls the new way.",
        "That enemy fell and is dazed. Touch it and press 5 to throw it off the board!",
        "This enemy is tough: it lost a life but comes back. Get it again!",
        "Thrown off! Clear the board of every enemy to win.",
        "An enemy is pulling a block out of its hole. Blocks can shut you in!",
        "This enemy shoots. Keep out of its line of fire."};
    // by dialog id 6-11: bonus 4, 0, 1, 2, 5, 3
    static final String[] BONUSES = {
        "Shake: hold 5 and the enemies drop off the walls.",
        "Speed: you run faster for a while.",
        "Extra life!",
        "High jump: you jump higher and farther for a while.",
        "Freeze: the enemies stand still for a while.",
        "Star: a bonus worth points at the end of the level."};
    // one set a scene: 0 the intro of level 1, 1 the outro of the last level
    static final String[][] SCRIPTS = {
        {"Welcome, little one. Strange creatures have taken over our boards.",
         "Then I will throw them off, one by one!",
         "Look, there is one! Turn the world when you must: what is loose will fall."},
        {"You did it! The boards are free again.",
         "Until the next ones come...",
         "Then we will be ready. Thank you, friend!"}};
    static final String ENDING = "The end|Thank you for playing!|"
        + "This is a build with placeholder art: plain coloured shapes, silent sounds and the DejaVu Sans font "
        + "stand in for the real pictures, music and lettering.|"
        + "Levels, texts and art: written by tools/GenerateResources.java.";

    /** texts, labels, tutorial, event and bonus texts; the scenes' sets; the ending. */
    static byte[] texts() throws IOException {
        Out o = new Out();
        // Each list is a short count, then its strings.
        for (String[] list : new String[][] {TEXTS, LABELS, TUTORIAL, EVENTS, BONUSES}) o.strings(list);
        o.writeShort(SCRIPTS.length);
        for (String[] set : SCRIPTS) o.strings(set);
        o.writeUTF(ENDING);
        return o.bytes();
    }

    // =================================================================== font (/f)

    static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ", LOWER = "abcdefghijklmnopqrstuvwxyz",
        DIGITS = "0123456789", SYMBOLS = ".,:;!?'\"-+/()%&*=#<>@$[]";
    // file, size, fill colours (colour variants: style = font | colour << 5), outline colour, line gap.
    // Light letters with a dark outline read on the dark menus and on the white panels alike.
    static final Object[][] FONTS = {
        {"DejaVuSans-Bold.ttf", 10f, new int[] {0xFFFFFF, 0xFFE040}, 0x101018, 2}, // 0 menus
        {"DejaVuSans-Bold.ttf", 10f, new int[] {0xFFFFFF}, 0x101018, 1},           // 1 small numbers
        {"DejaVuSans.ttf", 9f, new int[] {0xFFFFFF}, 0x101018, 1},                 // 2 small text
        {"DejaVuSans.ttf", 10f, new int[] {0xFFFFFF}, 0x181830, 2},                // 3 dialog text
        {"DejaVuSans-Bold.ttf", 12f, new int[] {0xFFD040}, 0x101018, 1}};          // 4 score

    static byte[] font() throws Exception {
        String charSet = UPPER + LOWER + DIGITS + SYMBOLS;
        List<String[]> lists = new ArrayList<>(Arrays.asList(TEXTS, LABELS, TUTORIAL, EVENTS, BONUSES, new String[] {ENDING}));
        lists.addAll(Arrays.asList(SCRIPTS));
        for (String[] list : lists) {
            for (String text : list) {
                // Every character of every text must have a glyph or the build stops; space, '_',
                // '|' and '~' are exempt.
                for (char c : text.toCharArray()) if (" _|~".indexOf(c) < 0 && charSet.indexOf(c) < 0) throw new IllegalStateException("No glyph: " + c);
            }
        }
        Out o = new Out();
        o.writeByte(FONTS.length);
        for (String s : new String[] {UPPER, LOWER, DIGITS, SYMBOLS, SYMBOLS, "", ""}) o.writeUTF(s);
        o.writeByte(0); // no accented characters
        Out images = new Out();
        int imageOffset = 0;
        for (Object[] spec : FONTS) {
            int[] fills = (int[]) spec[2];
            int outline = (Integer) spec[3];
            Glyphs glyphs = new Glyphs(font((String) spec[0], (Float) spec[1]), charSet);
            // flags (upper, lower, digits, symbols), height, spacing (cells carry a 1 px margin each side),
            // line gap, space width, unused, accent baseline (the dot of the 'i' is accent 8), image, variants
            o.bytes(15, glyphs.height, -2, (Integer) spec[4], glyphs.spaceWidth, 0, glyphs.dotRow, imageOffset, fills.length - 1);
            o.writeByte(glyphs.rects.length);
            o.ints(glyphs.rects);
            o.write(new byte[glyphs.rects.length]); // no glyph is shifted down
            imageOffset += fills.length;
            byte[][] pngs = new byte[fills.length][];
            for (int v = 0; v < fills.length; v++) pngs[v] = png(glyphs.sheetW, glyphs.sheetH, glyphs.sheet, glyphPalette(fills[v], outline));
            if (fills.length > 1) images.bytes(2, fills.length - 1); else images.bytes(0);
            // The PNG length goes out as a short, so each glyph sheet must stay under 65536 bytes.
            images.writeShort(pngs[0].length);
            images.write(pngs[0]);
            // a colour variant: the PLTE chunk's data (5 colours) and its CRC, written over the first image at byte 41
            for (int v = 1; v < fills.length; v++) { images.writeShort(19); images.write(pngs[v], 41, 19); }
        }
        o.write(images.bytes());
        return o.bytes();
    }

    static Font font(String file, float size) throws Exception { return Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + file)).deriveFont(size); }

    /** Index 0 transparent, 1-3 the glyph's coverage blended over the outline, 4 the outline. */
    static int[] glyphPalette(int fill, int outline) {
        int[] pal = new int[5];
        // k / 3 runs from a third of the way to fill up to the fill itself, so index 3 is the
        // fill. Index 0 stays 0, fully clear, which makes the PNG's tRNS one byte long.
        for (int k = 1; k <= 3; k++) pal[k] = 0xFF000000 | mix(outline, fill, k / 3f);
        pal[4] = 0xFF000000 | outline;
        return pal;
    }

    /** A glyph sheet: every character in a cell as high as the font, the outline in its 1 px margin. */
    static class Glyphs {
        int height, spaceWidth, dotRow, sheetW = 251, sheetH;
        int[] rects;
        byte[] sheet;

        Glyphs(Font font, String chars) {
            FontMetrics fm = image(1, 1).createGraphics().getFontMetrics(font);
            // The 2 px above the ascent and below the descent keep top - 1 and bottom + 1 inside
            // every render; the extra 2 px of width give the 1 px side margins at x = 1.
            int base = fm.getAscent() + 2, h = base + fm.getDescent() + 2;
            int[][][] cover = new int[chars.length()][][];
            // 99 assumes renders under 99 rows; if no character had ink, top stays 99 and the crop
            // throws.
            int top = 99, bottom = 0;
            for (int i = 0; i < chars.length(); i++) {
                cover[i] = render(font, chars.charAt(i), fm.charWidth(chars.charAt(i)) + 2, h, base);
                for (int y = 0; y < h; y++) if (max(cover[i][y]) > 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
            }
            // Ink rows over every character, plus one outline row above and one below: ink on rows
            // 3 to 13 gives 13. The crop below takes the same rows, top - 1 to bottom + 1.
            height = bottom - top + 3;
            spaceWidth = fm.charWidth(' ');
            // the 'i' splits where the dotless i starts (less its outline row): its dot is drawn as accent 8
            int[][] dotless = render(font, '\u0131', fm.charWidth('i') + 2, h, base);
            while (dotRow < h && max(dotless[dotRow]) == 0) dotRow++;
            // This is a row of the cropped cell, whose row 0 is top - 1. So it is the row just
            // above the dotless ink, and that outline row stays with the stem while the rows
            // before it become the dot. It is never below 1, since a cell of zero rows would fail
            // at cells.get(k)[0].
            dotRow = Math.max(1, dotRow - top);
            List<int[][]> cells = new ArrayList<>();
            for (int[][] c : cover) cells.add(outlined(Arrays.copyOfRange(c, top - 1, bottom + 2)));
            int[][] i = cells.get(chars.indexOf('i'));
            cells.add(Arrays.copyOfRange(i, 0, dotRow));
            // New rows are assigned instead of zeroing in place: copyOfRange copied only the outer
            // array, so the dot cell shares these row arrays and would go blank too.
            for (int y = 0; y < dotRow; y++) i[y] = new int[i[y].length];
            // cells packed in rows at most 250 px wide; column 250 stays clear for the unused accents
            rects = new int[chars.length() + 9];
            int[] xs = new int[cells.size()], ys = new int[cells.size()];
            for (int k = 0, x = 0, y = 0; k < cells.size(); k++) {
                int w = cells.get(k)[0].length;
                if (x + w > 250) { x = 0; y += height; }
                xs[k] = x; ys[k] = y; sheetH = y + height;
                x += w;
            }
            sheet = new byte[sheetW * sheetH];
            for (int k = 0; k < cells.size(); k++) {
                int[][] c = cells.get(k);
                for (int cy = 0; cy < c.length; cy++) for (int cx = 0; cx < c[0].length; cx++) sheet[(ys[k] + cy) * sheetW + xs[k] + cx] = (byte) c[cy][cx];
                // x, y, width and height take one byte each, so the sheet must stay under 256 px
                // high. The extra dot cell takes the last slot; the slots between are set below.
                rects[k < chars.length() ? k : rects.length - 1] = xs[k] << 24 | ys[k] << 16 | c[0].length << 8 | c.length;
            }
            // Accents 0-7 point at a 1 x 1 pixel in column 250, which packing never reaches, so it
            // stays index 0, the clear colour.
            for (int k = chars.length(); k < rects.length - 1; k++) rects[k] = 250 << 24 | 1 << 8 | 1;
        }

        /** Coverage 0-3 of one character drawn at (1, base). */
        static int[][] render(Font font, char ch, int w, int h, int base) {
            BufferedImage img = image(w, h);
            Graphics2D g = pen(img, WHITE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.drawString(String.valueOf(ch), 1, base);
            int[][] c = new int[h][w];
            // Alpha 0-255 is scaled to 0-3 and rounded: alpha under 43 counts as clear, and 128
            // becomes 2.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) c[y][x] = Math.round((img.getRGB(x, y) >>> 24) * 3 / 255f);
            return c;
        }

        /** Palette indices: coverage 1-3 as is, 4 on the clear pixels next to solid ones. */
        static int[][] outlined(int[][] c) {
            int h = c.length, w = c[0].length;
            int[][] out = new int[h][w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out[y][x] = c[y][x];
                    for (int d = 0; d < 9 && out[y][x] == 0; d++) {
                        int yy = y + d / 3 - 1, xx = x + d % 3 - 1;
                        // Only coverage 2 or 3 spreads outline, over the eight neighbours; faint
                        // coverage-1 pixels keep their own index and cast none.
                        if (yy >= 0 && yy < h && xx >= 0 && xx < w && c[yy][xx] >= 2) out[y][x] = 4;
                    }
                }
            }
            return out;
        }
    }

    static int max(int[] a) { return Arrays.stream(a).max().getAsInt(); }

    // ============================================================== sounds, physics

    /** Five silent 8 kHz 8-bit mono WAVs of 50 ms (type 1 = audio/x-wav). */
    static byte[] sounds() throws IOException {
        Out o = new Out();
        o.writeByte(5);
        int n = 400;
        Out wav = new Out();
        wav.writeBytes("RIFF");
        // The RIFF size is 36 + n: 'WAVE' 4, the fmt chunk 8 + 16, the data header 8, then n
        // samples.
        wav.le(36 + n, 4).writeBytes("WAVEfmt ");
        // PCM, one channel, 8000 Hz, 8000 bytes/s, block align 1, 8 bits a sample.
        wav.le(16, 4).le(1, 2).le(1, 2).le(8000, 4).le(8000, 4).le(1, 2).le(8, 2).writeBytes("data");
        wav.le(n, 4);
        // 8-bit WAV samples are unsigned, so 128 is silence; 400 of them at 8000 Hz last 50 ms.
        for (int k = 0; k < n; k++) wav.writeByte(128);
        for (int i = 0; i < 5; i++) {
            o.writeByte(1);
            // Each entry is 44 header bytes plus 400 samples, 444, and its length goes out as a
            // short.
            o.writeShort(wav.size());
            o.write(wav.bytes());
        }
        return o.bytes();
    }

    // GameScreen.loadConfig's order; /1000 where it divides
    static final int[] CONFIG = {
        300,   // tile time ms: walking one cell (walk speed 56.7 px/s)
        3, 3,  // start lives; lives left for a perfect "lives" score
        2000, 1500, // jump width, height, cells
        7000,  // fall that hurts, cells
        8000,  // bonus duration ms
        3000,  // stun time ms
        1500, 1500, // bonus run width factor, bonus jump height factor
        3000,  // spring height, cells
        400, 300, // enemy step time, turn time ms
        1500,  // combo window ms
        2000,  // spawn delay ms (an enemy arriving)
        1500,  // friction time: falls last 1.5 times longer in low gravity
        20000, // acceleration, cells/s^2
        2000}; // enemy respawn time ms (after losing one of several lives)

    // ================================================================ images

    static final int WHITE = 0xFFFFFF, DARK = 0x101018, PANEL = 0x304870, FRAME = 0x288B9D;
    static final int PLAYER = 0x3070E0, ACTOR = 0xC09050, BLOCK = 0x8890A0, HOLE = 0xB09060, SPRING = 0x80E040,
        TUNNEL = 0x3A7878, HAZARD = 0xE02020, CRUMBLE = 0xA07850, SPIKES = 0xD8D8E8, MINE = 0x404040,
        BIG_SHOT = 0xFF60FF, SMALL_SHOT = 0xFFFF60, WALL = 0xC08040, DECOR = 0x40C060;
    static final int[] ENEMY = {0x30A030, 0x8A5A2A, 0x9040C0, 0xE08020, 0x20A0A0, 0xC03060, 0xB0B020};
    static final int[] ENEMY_W = {14, 14, 12, 14, 16, 12, 14}, ENEMY_H = {12, 14, 16, 14, 12, 12, 16};
    static final int[] BONUS = {0x40E0FF, 0xFFD700, 0xFF80C0, 0x8080FF, 0xFFA040, 0xC0FFFF};
    static final int[] RANK = {0xFFD700, 0xC8C8D0, 0xCD7F32, 0x505860}; // gold, silver, bronze, not played

    static BufferedImage image(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }
    static Graphics2D g(BufferedImage img) { return img.createGraphics(); }

    /** A pen of colour c on the picture. */
    static Graphics2D pen(BufferedImage img, int c) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(c));
        return g;
    }

    static BufferedImage plain(int w, int h, int c) { return fill(image(w, h), c, 0, 0, w, h); }

    static BufferedImage fill(BufferedImage img, int c, int x, int y, int w, int h) {
        pen(img, c).fillRect(x, y, w, h);
        return img;
    }

    /** A plain box with a 1 px darker outline. */
    static BufferedImage box(int w, int h, int c) {
        // A box 2 px or less in either direction is all outline colour.
        return w > 2 && h > 2 ? fill(plain(w, h, darker(c)), c, 1, 1, w - 2, h - 2) : plain(w, h, darker(c));
    }

    /** A body: a box with an eye at its top front (top right as drawn unmirrored). */
    static BufferedImage body(int w, int h, int c) {
        // For w = 12 the eye covers x 7 to 9 and y 2 to 4, with its pupil at (8, 3).
        return fill(fill(box(w, h, c), WHITE, w - 5, 2, 3, 3), DARK, w - 4, 3, 1, 1);
    }

    /** A cell-sized box with a light band along one side (0 top, 1 right, 2 bottom, 3 left; -1 none). */
    static BufferedImage tile(int w, int h, int c, int side, int band) {
        int[][] bands = {{1, 1, w - 2, 3}, {w - 4, 1, 3, h - 2}, {1, h - 4, w - 2, 3}, {1, 1, 3, h - 2}};
        return side < 0 ? box(w, h, c) : fill(box(w, h, c), band, bands[side][0], bands[side][1], bands[side][2], bands[side][3]);
    }

    /** Text centred on (cx, cy), bold. */
    static BufferedImage text(BufferedImage img, String s, float size, int c, int cx, int cy) throws Exception {
        Graphics2D g = pen(img, c);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font("DejaVuSans-Bold.ttf", size));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
        return img;
    }

    /** A triangle pointing to side 0 up, 1 right, 2 down, 3 left, filled c with a dark outline. */
    static BufferedImage arrow(int w, int h, int side, int c) {
        BufferedImage img = image(w, h);
        int[][] p = side == 0 ? new int[][] {{0, w / 2, w - 1}, {h - 1, 0, h - 1}}
            : side == 1 ? new int[][] {{0, w - 1, 0}, {0, h / 2, h - 1}}
            : side == 2 ? new int[][] {{0, w / 2, w - 1}, {0, h - 1, 0}}
            : new int[][] {{w - 1, 0, w - 1}, {0, h / 2, h - 1}};
        pen(img, c).fillPolygon(p[0], p[1], 3);
        pen(img, DARK).drawPolygon(p[0], p[1], 3);
        return img;
    }

    /**
     * This goes 40% towards black: 0xC08040 becomes 0x734D26.
     */
    static int darker(int c) { return mix(c, 0, 0.4f); }

    /**
     * Each of the three colour bytes is blended, t = 0 giving a and 1 giving b. Alpha is dropped,
     * so callers that need opacity OR in 0xFF000000; pen's Color(int) is opaque regardless.
     */
    static int mix(int a, int b, float t) {
        int c = 0;
        for (int s = 0; s < 24; s += 8) c |= Math.round(((a >> s) & 255) * (1 - t) + ((b >> s) & 255) * t) << s;
        return c;
    }

    static BufferedImage bonusIcon(int i) throws Exception {
        return i == 1 ? medal(16, RANK[0]) : text(box(16, 16, BONUS[i]), String.valueOf(i), 11f, DARK, 8, 8);
    }

    static BufferedImage medal(int size, int c) {
        BufferedImage img = fill(image(size, size), 0xC03030, size / 2 - 2, 0, 4, size / 2); // the ribbon
        pen(img, c).fillOval(1, size / 4, size - 2, size - size / 4 - 1);
        pen(img, darker(c)).drawOval(1, size / 4, size - 2, size - size / 4 - 1);
        return img;
    }

    /** The status face: 0 won, 1 moving, 2 hurt or lost, 3 idle, 4 unused, 5 dead. */
    static BufferedImage face(int mood, int shade) {
        BufferedImage img = image(24, 24);
        pen(img, mix(0xFFD040, WHITE, shade * 0.15f)).fillOval(1, 1, 22, 22);
        Graphics2D g = pen(img, DARK);
        g.drawOval(1, 1, 22, 22);
        for (int x : new int[] {6, 14}) {
            if (mood == 5) { g.drawLine(x, 7, x + 3, 10); g.drawLine(x + 3, 7, x, 10); } // crossed eyes
            else g.fillRect(x + 1, 8, 2, 3);
        }
        if (mood == 0) g.drawArc(6, 9, 12, 8, 180, 180);                  // smile
        else if (mood == 2 || mood == 5) g.drawArc(6, 15, 12, 6, 0, 180); // frown
        else if (mood == 1) g.drawOval(10, 15, 4, 3);
        else g.drawLine(8, 17, 16, 17);
        return img;
    }

    /** The /i entries 0..58 (44 the level map, 45.. icons, 52.. enemy icons). */
    static byte[] uiImages() throws Exception {
        BufferedImage[] ui = new BufferedImage[59];
        // Every one of the 59 entries must hold an image, so the indices not drawn below get a 1 x
        // 1 dark one and the numbering stays fixed.
        for (int i = 0; i < ui.length; i++) ui[i] = plain(1, 1, DARK); // unused entries
        ui[0] = text(box(200, 40, PANEL), "GRAVITY", 24f, WHITE, 100, 20);
        ui[1] = text(box(120, 20, PANEL), "World map", 12f, WHITE, 60, 10);
        ui[2] = softKey(0x30A040, 0); ui[3] = softKey(0xA03030, 1); ui[4] = softKey(0xA03030, 2);
        ui[14] = softKey(0x3060A0, 3); ui[15] = softKey(0x30A040, 4);
        ui[5] = plain(320, 27, 0x202838);
        ui[6] = box(20, 20, PANEL);
        ui[7] = plain(80, 213, 0x283850); // the HUD: boxes behind the bonus, timer, lives and face
        for (int[] r : new int[][] {{22, 30, 40, 48}, {12, 79, 46, 22}, {11, 125, 30, 22}, {15, 170, 32, 30}}) fill(ui[7], 0x1C2A40, r[0], r[1], r[2], r[3]);
        ui[10] = plain(320, 20, 0x202838);
        // GameScreen.paintHud shows a timer digit without 1 px each side, the colon without 5: glyphs 12 wide
        ui[11] = fill(fill(digits("0123456789", 12), WHITE, 125, 4, 2, 2), WHITE, 125, 9, 2, 2);
        ui[12] = digits("0123456789x", 9);
        ui[16] = box(8, 40, 0xFFD040);
        ui[18] = keypad();
        ui[19] = body(14, 14, PLAYER);
        ui[20] = medal(12, RANK[0]);
        ui[21] = image(14, 14); // a clock
        pen(ui[21], WHITE).fillOval(0, 0, 13, 13);
        pen(ui[21], DARK).drawOval(0, 0, 13, 13);
        pen(ui[21], DARK).drawPolyline(new int[] {6, 6, 10}, new int[] {2, 6, 6}, 3);
        for (int k = 0; k < 4; k++) ui[23 + k] = corner(8, k, FRAME, -1);     // TL TR BR BL
        for (int k = 0; k < 4; k++) ui[27 + k] = corner(12, k, PANEL, WHITE); // TL TR BR BL
        ui[31] = plain(3, 12, PANEL); ui[32] = plain(12, 3, PANEL); // panel edges
        ui[33] = image(12, 8); // the speech pointer, over the panel's bottom edge
        pen(ui[33], WHITE).fillPolygon(new int[] {0, 11, 6}, new int[] {0, 0, 7}, 3);
        pen(ui[33], PANEL).drawPolyline(new int[] {0, 6, 11}, new int[] {0, 7, 0}, 3);
        for (int i = 0; i < 6; i++) ui[34 + i] = bonusIcon(i);
        ui[40] = fill(box(16, 16, 0x606878), WHITE, 4, 7, 8, 2);
        ui[44] = mapImage();
        // This crops the tick key's 20 x 14 box to 16 x 12, dropping its outline rows and two
        // columns each side.
        ui[45] = softKey(0x30A040, 0).getSubimage(2, 1, 16, 12);
        ui[46] = arrow(16, 12, 3, 0xE05050);
        ui[50] = arrow(9, 6, 2, WHITE); ui[51] = arrow(9, 6, 0, WHITE);
        for (int k = 0; k < 7; k++) ui[52 + k] = body(16, 16, ENEMY[k]);
        Out o = new Out();
        // Each entry is the byte 1, then the PNG with its length.
        for (BufferedImage img : ui) o.bytes(1).block(png(img));
        return o.bytes();
    }

    /** A soft-key icon: 0 select (tick), 1 back (arrow left), 2 exit (cross), 3 pause (bars), 4 next (arrow right). */
    static BufferedImage softKey(int c, int kind) {
        BufferedImage img = box(20, 14, c);
        Graphics2D g = pen(img, WHITE);
        g.setStroke(new BasicStroke(2));
        if (kind == 0) g.drawPolyline(new int[] {5, 8, 14}, new int[] {7, 10, 3}, 3);
        if (kind == 1) g.fillPolygon(new int[] {5, 13, 13}, new int[] {7, 3, 11}, 3);
        if (kind == 2) { g.drawLine(6, 3, 13, 10); g.drawLine(13, 3, 6, 10); }
        if (kind == 3) { g.fillRect(6, 3, 3, 8); g.fillRect(11, 3, 3, 8); }
        if (kind == 4) g.fillPolygon(new int[] {7, 15, 7}, new int[] {3, 7, 11}, 3);
        return img;
    }

    /** 11 glyphs of w x 14 in a row. */
    static BufferedImage digits(String chars, int w) throws Exception {
        BufferedImage img = image(w * 11, 14);
        for (int i = 0; i < chars.length(); i++) text(img, chars.substring(i, i + 1), 12f, WHITE, w * i + w / 2, 7);
        return img;
    }

    /** Tutorial picture: the keys that play (2 4 5 6 lit, 1 and 3 dim). */
    static BufferedImage keypad() throws Exception {
        BufferedImage img = box(100, 120, PANEL);
        for (int k = 0; k < 9; k++) {
            char key = (char) ('1' + k);
            int c = "2456".indexOf(key) >= 0 ? 0xFFE070 : "13".indexOf(key) >= 0 ? 0x8090B0 : 0x506080;
            g(img).drawImage(text(box(22, 24, c), String.valueOf(key), 12f, DARK, 11, 12), 14 + (k % 3) * 26, 18 + (k / 3) * 30, null);
        }
        return img;
    }

    /** A corner piece with a 3 px border on its two outer sides (which: TL TR BR BL), inside filled (or clear). */
    static BufferedImage corner(int size, int which, int border, int inside) {
        BufferedImage img = inside < 0 ? image(size, size) : plain(size, size, inside);
        fill(img, border, 0, which <= 1 ? 0 : size - 3, size, 3);
        return fill(img, border, which == 0 || which == 3 ? 0 : size - 3, 0, 3, size);
    }

    /** The level map: land with the path through the 30 level positions (CurveTables). */
    static BufferedImage mapImage() {
        // xs and ys must be equally long: drawPolyline takes the count from xs.
        int[] xs = {174, 158, 145, 130, 126, 137, 153, 142, 124, 104, 114, 123, 121, 110, 92, 81, 70, 57, 42, 39, 43, 51, 35, 26, 41, 56, 70, 79, 72, 59};
        int[] ys = {42, 39, 32, 39, 58, 75, 86, 102, 108, 107, 129, 143, 160, 170, 173, 163, 153, 158, 164, 147, 129, 113, 108, 99, 91, 83, 72, 56, 42, 30};
        BufferedImage img = box(190, 176, 0x3A6A38);
        Graphics2D g = pen(img, 0xC8B070);
        g.setStroke(new BasicStroke(3));
        g.drawPolyline(xs, ys, xs.length);
        return img;
    }

    // ============================================================ frame sets

    /** One frame: its picture, its offset against the sprite's origin, the game frames it shows. */
    static class F {
        final int ox, oy, ticks;
        final BufferedImage img;

        F(int ox, int oy, BufferedImage img, int ticks) { this.ox = ox; this.oy = oy; this.img = img; this.ticks = ticks; }

        /** The side view: the frame turned as SpriteNode draws it at 90 degrees, (x, y) -> (y, -x). */
        F side() {
            int w = img.getWidth(), h = img.getHeight();
            BufferedImage r = image(h, w);
            // Pixel (i, j) lands on (j, w - 1 - i): a quarter turn that takes the image's top to
            // its left.
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) r.setRGB(j, w - 1 - i, img.getRGB(i, j));
            // Pixels count as unit squares, so x over [ox, ox + w) turns into y over (-(ox + w),
            // -ox]. The player's 12 x 15 frame at (-6, -15) becomes 15 x 12 at (-15, -6).
            return new F(oy, -(ox + w), r, ticks);
        }
    }

    /** A frame set: its palette variants (one layout), each a list of animations. */
    static class FrameSet {
        final List<List<F[]>> variants = new ArrayList<>();

        FrameSet add(List<F[]> anims) { variants.add(anims); return this; }

        FrameSet side() {
            List<F[]> anims = new ArrayList<>();
            // Only the first palette is turned; every set turned in sets() has just one.
            for (F[] a : variants.get(0)) anims.add(Arrays.stream(a).map(F::side).toArray(F[]::new));
            return new FrameSet().add(anims);
        }
    }

    // {frames, ticks} of each animation; tints: 1 hurt (red), 2 pale, 3 dark, 4 fading out, 5 fading in
    static final int[][] PLAYER_ANIMS = {{2, 8}, {4, 3}, {1, 2}, {1, 2}, {3, 3}, {3, 2}, {2, 6}, {1, 2}, {3, 2}};
    static final int[] PLAYER_TINTS = {0, 0, 0, 0, 1, 2, 3, 0, 2};
    static final int[][] ENEMY_ANIMS = {{4, 3}, {2, 8}, {3, 4}, {2, 3}, {2, 5}, {2, 6}, {3, 3}, {1, 2},
        {4, 3}, {4, 3}, {5, 3}, {2, 3}, {4, 3}, {4, 3}, {2, 4}};
    static final int[] ENEMY_TINTS = {0, 0, 0, 0, 2, 3, 1, 0, 3, 5, 0, 1, 4, 5, 1};

    static int tint(int c, int tint, int f, int n) {
        if (tint == 1) c = mix(c, 0xFF2020, 0.4f);
        if (tint == 2) c = mix(c, WHITE, 0.45f);
        if (tint == 3) c = mix(c, 0, 0.35f);
        // Fade-out goes 0.7 (f + 1) / n of the way to white, reaching 0.7 on the last frame;
        // fade-in runs the other way.
        if (tint == 4) c = mix(c, WHITE, 0.7f * (f + 1) / n);
        if (tint == 5) c = mix(c, WHITE, 0.7f * (n - f) / n);
        // Frame 3, for example, ends 24% nearer white.
        return mix(c, WHITE, 0.08f * f);  // frames of one animation differ a little
    }

    /** Animations of a body w x h standing on its origin (the middle of its feet). */
    static List<F[]> bodies(int w, int h, int c, int[][] anims, int[] tints) throws Exception {
        List<F[]> out = new ArrayList<>();
        for (int a = 0; a < anims.length; a++) {
            final int tint = tints[a];
            // The origin is the middle of the feet: a 14 x 12 body starts at (-7, -12).
            out.add(anim(anims[a][0], anims[a][1], -w / 2, -h, (f, n) -> body(w, h, tint(c, tint, f, n))));
        }
        return out;
    }

    /** An animation of n frames, frame f drawn by the painter. */
    static F[] anim(int n, int ticks, int ox, int oy, Painter p) throws Exception {
        F[] fr = new F[n];
        for (int f = 0; f < n; f++) fr[f] = new F(ox, oy, p.paint(f, n), ticks);
        return fr;
    }

    interface Painter { BufferedImage paint(int f, int n) throws Exception; }
    static FrameSet set(F[]... anims) { return new FrameSet().add(new ArrayList<>(Arrays.asList(anims))); }
    static F[] unused() throws Exception { return anim(1, 2, 0, 0, (f, n) -> image(1, 1)); }

    static FrameSet[] sets() throws Exception {
        FrameSet[] s = new FrameSet[58];
        s[0] = new FrameSet().add(bodies(12, 15, PLAYER, PLAYER_ANIMS, PLAYER_TINTS));
        // 2: spikes: 2 crumbling block, 3 spiked block, 4-7 spikes out towards -x, +x, -y, +y
        s[2] = set(unused(), unused(), anim(6, 4, 0, 0, (f, n) -> crumbling(f)), anim(1, 4, 0, 0, (f, n) -> spiked()),
            anim(2, 3, -5, 0, (f, n) -> box(5, 17, tint(SPIKES, 0, f, n))),
            anim(2, 3, 17, 0, (f, n) -> box(5, 17, tint(SPIKES, 0, f, n))),
            anim(2, 3, 0, -5, (f, n) -> box(17, 5, tint(SPIKES, 0, f, n))),
            anim(2, 3, 0, 17, (f, n) -> box(17, 5, tint(SPIKES, 0, f, n))));
        // 4: thin walls on the cell's left edge (2) and top edge (3)
        s[4] = set(unused(), unused(), anim(1, 4, -1, 0, (f, n) -> box(3, 17, WALL)), anim(1, 4, 0, -1, (f, n) -> box(17, 3, WALL)));
        // tiles: a node's centre is the cell's corner where its local frame starts, the cell is (0, 0)-(17, 17)
        s[5] = set(anim(1, 4, 0, 0, (f, n) -> tile(17, 17, BLOCK, 0, mix(BLOCK, WHITE, 0.3f))));
        s[7] = set(anim(4, 3, 0, 0, (f, n) -> box(17, 17, mix(HOLE, WHITE, 0.5f * (n - f) / n))),
            anim(1, 4, 0, 0, (f, n) -> tile(17, 17, HOLE, 0, mix(HOLE, WHITE, 0.3f))));
        s[9] = set(anim(1, 4, 0, 0, (f, n) -> tile(17, 17, SPRING, 0, WHITE)),
            anim(4, 2, 0, 0, (f, n) -> tile(17, 17, tint(SPRING, 2, f, n), 0, WHITE)));
        s[11] = set(anim(2, 8, 0, 0, (f, n) -> tile(17, 17, tint(TUNNEL, 0, f, n), 0, 0x80D0D0)));
        // 13: hazard, one view only: 0, 1, 2 as seen turned by 0, 90, 180 degrees (270 mirrors 1),
        // 3 and 4 on the flat board (see SpriteNode.resolveSprite); its deadly face (the band) is its local top
        s[13] = set(anim(2, 6, 0, 0, (f, n) -> hazard(0, f)), anim(2, 6, 0, 0, (f, n) -> hazard(3, f)),
            anim(2, 6, -17, -17, (f, n) -> hazard(2, f)), anim(1, 4, -17, -17, (f, n) -> hazard(2, 0)),
            anim(1, 4, 0, 0, (f, n) -> hazard(3, 0)));
        s[14] = set(anim(3, 6, -3, -9, (f, n) -> body(7, 9, tint(DECOR, 0, f, n))));
        s[16] = new FrameSet().add(bodies(14, 20, ACTOR, new int[][] {{2, 8}, {4, 3}, {4, 3}}, new int[] {0, 0, 2}));
        s[18] = set(anim(1, 4, -6, -2, (f, n) -> plain(12, 3, 0x303030)));
        s[19] = set(anim(2, 3, -7, -15, (f, n) -> mine(f)), anim(3, 2, -7, -15, (f, n) -> mine(f + 1)),
            anim(1, 4, -7, -15, (f, n) -> mine(0)));
        for (int k = 0; k < 7; k++) s[21 + 2 * k] = new FrameSet().add(bodies(ENEMY_W[k], ENEMY_H[k], ENEMY[k], ENEMY_ANIMS, ENEMY_TINTS));
        // 35: lives left of an enemy that has more (0: one, 1: two), blinking over its middle
        s[35] = set(anim(8, 3, -6, -6, (f, n) -> pips(1, f)), anim(8, 3, -6, -6, (f, n) -> pips(2, f)));
        s[36] = set(anim(2, 3, -4, -4, (f, n) -> box(8, 8, tint(BIG_SHOT, 0, f, n))));
        s[38] = set(anim(2, 3, -2, -2, (f, n) -> box(5, 5, tint(SMALL_SHOT, 0, f, n))));
        for (int i = 0; i < 6; i++) s[40 + i] = set(bonusAnim(i));
        // 41 is also the rank medal: 0 small (2 frames), 1 big; 55 the level marker: 0 level, 1 a world's
        // last; their palettes are the ranks
        s[41] = new FrameSet();
        s[55] = new FrameSet();
        for (int r = 0; r < 4; r++) {
            final int c = RANK[r];
            s[41].add(set(anim(2, 6, 0, 0, (f, n) -> f == 0 ? medal(16, c) : shade(medal(16, c))),
                anim(1, 4, 0, -4, (f, n) -> medal(24, c))).variants.get(0));
            s[55].add(set(anim(1, 4, -5, -5, (f, n) -> box(10, 10, c)), anim(1, 4, -7, -7, (f, n) -> medal(14, c))).variants.get(0));
        }
        s[46] = set(anim(4, 2, 0, 0, (f, n) -> ring(16, mix(0xFFFF80, WHITE, f / 4f), 2 + f)));
        // 47: hints around the player's feet: 0 left, 1 up, 2 right, 3 action
        s[47] = set(anim(2, 5, -22, -14, (f, n) -> arrow(9, 9, 3, tint(0xFFE040, 0, f, n))),
            anim(2, 5, -4, -32, (f, n) -> arrow(9, 9, 0, tint(0xFFE040, 0, f, n))),
            anim(2, 5, 13, -14, (f, n) -> arrow(9, 9, 1, tint(0xFFE040, 0, f, n))),
            anim(2, 5, -5, -34, (f, n) -> text(box(11, 11, f == 0 ? 0xFFE040 : 0xFFF0A0), "5", 9f, DARK, 5, 5)));
        s[48] = new FrameSet().add(new ArrayList<>());
        for (int m = 0; m < 6; m++) {
            final int mood = m;
            s[48].variants.get(0).add(anim(2, 8, 0, -24, (f, n) -> face(mood, f)));
        }
        s[49] = set(anim(4, 3, 0, 0, (f, n) -> box(17, 17, mix(HOLE, WHITE, 0.6f - 0.15f * f))));
        s[51] = set(anim(3, 3, -8, -16, (f, n) -> ring(16, mix(0xC0C0FF, WHITE, f / 3f), 2 + 2 * f)));
        s[53] = set(anim(4, 2, -8, -12, (f, n) -> ring(16, mix(0xFF8020, 0xFFFF60, f / 4f), 6 - f)));
        s[56] = set(anim(1, 4, -24, -8, (f, n) -> text(box(48, 16, PANEL), "Map", 11f, WHITE, 24, 8)));
        // 57: the map cursor; palettes 0-3 an arrow up, right, down, left, 4 the ring
        s[57] = new FrameSet();
        for (int v = 0; v < 5; v++) {
            final int side = v;
            s[57].add(set(anim(2, 6, -16, -16, (f, n) -> cursor(side, f))).variants.get(0));
        }
        // This must run after every set it turns is built. Set i gets its side view at i + 1,
        // which fills the remaining slots of 0-57; frameSets would fail on a null one.
        for (int i : new int[] {0, 2, 5, 7, 9, 11, 14, 16, 19, 21, 23, 25, 27, 29, 31, 33, 36, 38, 49, 51, 53}) s[i + 1] = s[i].side();
        return s;
    }

    static F[] bonusAnim(int b) throws Exception { return anim(2, 6, 0, 0, (f, n) -> f == 0 ? bonusIcon(b) : shade(bonusIcon(b))); }

    static BufferedImage shade(BufferedImage img) {
        BufferedImage out = image(img.getWidth(), img.getHeight());
        for (int k = 0; k < img.getWidth() * img.getHeight(); k++) {
            int x = k % img.getWidth(), y = k / img.getWidth(), p = img.getRGB(x, y);
            out.setRGB(x, y, p >>> 24 == 0 ? 0 : 0xFF000000 | mix(p, WHITE, 0.25f));
        }
        return out;
    }

    static BufferedImage crumbling(int f) {
        BufferedImage img = tile(17, 17, mix(CRUMBLE, 0, 0.06f * f), 0, mix(CRUMBLE, WHITE, 0.3f));
        Graphics2D g = pen(img, DARK); // cracks
        for (int k = 0; k < f; k++) g.drawLine(3 + 2 * k, 4 + (k % 3) * 3, 6 + 2 * k, 10 - (k % 2) * 4);
        return img;
    }

    static BufferedImage spiked() {
        BufferedImage img = tile(17, 17, BLOCK, -1, 0);
        for (int k = 2; k < 15; k += 4) for (int[] p : new int[][] {{k, 1}, {k, 14}, {1, k}, {14, k}}) fill(img, 0xA02020, p[0], p[1], 2, 2);
        return img;
    }

    static BufferedImage hazard(int side, int f) { return tile(17, 17, tint(HAZARD, 0, f, 2), side, 0xFFE040); }
    static BufferedImage mine(int f) { return fill(box(15, 15, tint(MINE, 0, f, 3)), f % 2 == 0 ? 0xFF3030 : 0xFFA0A0, 6, 1, 3, 3); }

    static BufferedImage pips(int count, int f) {
        BufferedImage img = box(12, 12, f % 2 == 0 ? WHITE : 0xFFE080);
        for (int k = 0; k < count; k++) fill(img, 0xC02020, count == 1 ? 5 : 3 + 4 * k, 5, 2, 2);
        return img;
    }

    static BufferedImage ring(int size, int c, int thick) {
        BufferedImage img = image(size, size);
        Graphics2D g = pen(img, c);
        g.setStroke(new BasicStroke(thick));
        g.drawOval(thick / 2, thick / 2, size - 1 - thick, size - 1 - thick);
        return img;
    }

    static BufferedImage cursor(int side, int f) {
        if (side == 4) return ring(32, f == 0 ? 0xFFFFFF : 0xFFE040, 2);
        BufferedImage img = image(32, 32);
        BufferedImage a = arrow(side % 2 == 0 ? 9 : 6, side % 2 == 0 ? 6 : 9, side, f == 0 ? 0xFFE040 : WHITE);
        int[][] at = {{11, 0}, {26, 11}, {11, 26}, {0, 11}};
        g(img).drawImage(a, at[side][0], at[side][1], null);
        return img;
    }

    static List<F> frames(List<F[]> anims) {
        List<F> all = new ArrayList<>();
        for (F[] a : anims) all.addAll(Arrays.asList(a));
        return all;
    }

    /** Per set: its length, its images (one sheet a palette), its animations' frames. */
    static byte[] frameSets() throws Exception {
        FrameSet[] sets = sets();
        Out o = new Out();
        o.writeInt(sets.length);
        for (FrameSet set : sets) {
            Out s = new Out();
            List<F[]> layout = set.variants.get(0);
            // Width, height and the frame offsets come from palette 0 alone, so the other
            // palettes' frames must match it.
            int width = frames(layout).stream().mapToInt(f -> f.img.getWidth()).sum();
            int height = frames(layout).stream().mapToInt(f -> f.img.getHeight()).max().getAsInt();
            s.writeByte(set.variants.size());
            for (List<F[]> v : set.variants) { // the frames side by side, one sheet a palette
                BufferedImage sheet = image(width, height);
                int x = 0;
                for (F f : frames(v)) { g(sheet).drawImage(f.img, x, 0, null); x += f.img.getWidth(); }
                s.block(png(sheet));
            }
            s.writeByte(layout.size());
            int x = 0;
            for (F[] a : layout) {
                s.writeByte(a.length);
                for (F f : a) {
                    // srcX goes in the high 16 bits and srcY 0 in the low. Width, height, offsets
                    // and ticks are one byte each, so each must fit 8 bits.
                    s.ints(x << 16).bytes(f.img.getWidth(), f.img.getHeight(), f.ox, f.oy, f.ticks); // srcX, srcY 0
                    x += f.img.getWidth();
                }
            }
            o.block(s.bytes());
        }
        return o.bytes();
    }

    // ====================================================== backgrounds (/bg.bin, /bg_images.bin)


    static BufferedImage board(int c, int line) {
        BufferedImage img = plain(170, 170, c);
        for (int k = 0; k < 170; k += 17) { fill(img, line, k, 0, 1, 170); fill(img, line, 0, k, 170, 1); }
        return img;
    }

    /** A scene: sky, and the ground from 150 px down in the scene's square (its bottom 170 px). */
    static BufferedImage scene(int sky, int ground) {
        // The scene is 190 high and its square is the bottom 170 px, so the ground at y 170 lies
        // 150 px into the square; its top 2 rows are lighter.
        return fill(fill(plain(170, 190, sky), ground, 0, 170, 170, 20), mix(ground, WHITE, 0.3f), 0, 170, 170, 2);
    }

    /** The pictures' sizes, then the pictures: 0-2 the board's floor of level types 0, 2, 4; 3, 4 the scenes. */
    static byte[] backgroundImages() throws IOException {
        BufferedImage[] p = {board(0x1C2838, 0x283850), board(0x241C3C, 0x362A58), board(0x2A3C50, 0x3C5470),
            scene(0x6090D0, 0x4A7A3A), scene(0xD08050, 0x5A4030)};
        Out o = new Out();
        o.writeInt(p.length);
        for (BufferedImage img : p) o.ints(img.getWidth(), img.getHeight());
        for (BufferedImage img : p) o.block(png(img));
        return o.bytes();
    }

    // entries: {width, height, picture, its y}, then decorations {frame set, x, y, angle}
    static final int[][][] BACKGROUNDS = {
        {{170, 170, 0, 0}, {14, 25, 33, 0}},  // 0 board, level type 0: a flag on the block at (1, 2)
        {{170, 170, 1, 0}},                   // 1 board, level type 2
        {{170, 170, 2, 0}},                   // 2 board, level type 4
        {{170, 190, 3, -20}},                 // 3 intro scene (pieces are placed against the square)
        {{170, 190, 4, -20}}};                // 4 outro scene

    static byte[] backgrounds() throws IOException {
        Out o = new Out();
        o.writeInt(BACKGROUNDS.length);
        for (int[][] e : BACKGROUNDS) {
            // Width, height and the decoration count come first; the picture piece follows the
            // decorations. Entry 0's flag {14, 25, 33, 0}: cell (1, 2) spans x 17-33 and y 34-50,
            // so x 25 is its middle and y 33 the row just above it.
            Out b = new Out().ints(e[0][0], e[0][1], e.length - 1);
            for (int d = 1; d < e.length; d++) {
                b.writeByte(e[d][0]);
                b.ints(e[d][1], e[d][2], e[d][3]);
                b.bytes(0, 2).ints(0).bytes(2).ints(0); // not mirrored; always shown, playing; never hidden
            }
            // one piece, the picture: image, x, y, rotation, not mirrored, not flipped
            b.ints(1, e[0][2], 0, e[0][3], 0).bytes(0, 0);
            // Each entry is prefixed with its byte length.
            o.writeInt(b.size());
            o.write(b.bytes());
        }
        return o.bytes();
    }

    // ============================================================ levels (/levels.bin)

    /*
     * Cells: '.' empty, '#' block (0), 'o' block hole (1), '^' spring (2, bouncing up), 'T' tunnel (3,
     * carrying up), 'A' hazard facing up and 'V' facing down (4), 'l' thin wall on the cell's left (6),
     * 't' thin wall on the cell's top (5), 'S' spiked block (0 then 7), 'C' crumbling block (0 then 8).
     * Positions are cells {x, y, angle}: a body stands in that cell on the side that is down at that
     * angle (0 floor, 90 the wall at -x, 180 ceiling, 270 the wall at +x).
     */
    static class Lvl {
        int type, background, timeLimit = 180, lives = 3, fastThreshold = 1, maxField = 3, maxOpen = 1, interval = 8,
            fastInterval = 3;
        int[] timings = new int[6];   // quake min/max, crumble min/max, spike interval/duration, seconds
        int[] bonus;                  // chance in % of each bonus 0-5 when an enemy is thrown off
        int[] start;                  // the player {x, y, angle}, facing right
        int[][] enemies;              // {kind, x, y, angle}, facing right when x < 5
        int[] pending;                // kinds held back, by kind
        int[][][] spawns;             // by kind: points {x, y, angle}; two angles, so one is never upside down
        int[][] mines = {};           // {x, y, angle}
        String[] grid;
        int[][] intro, outro;         // scenes: see INTRO
    }

    static Lvl[] levelTable() {
        Lvl a = new Lvl(); // level type 0, board background 0
        a.bonus = new int[] {15, 10, 0, 0, 0, 0};
        a.grid = new String[] {
            "..........",
            "..........",
            ".##o#..##.",
            "..........",
            ".....##...",
            "..........",
            "###^##....",
            "..........",
            "........#.",
            ".........."};
        a.start = new int[] {1, 9, 0};
        a.enemies = new int[][] {{0, 8, 1, 0}, {4, 5, 3, 0}};
        a.pending = new int[] {1, 1, 0, 0, 0, 0, 0};
        a.spawns = new int[][][] {{{1, 5, 0}, {9, 4, 270}}, {{8, 7, 0}, {0, 8, 90}}, {}, {}, {}, {}, {}};
        a.mines = new int[][] {{6, 9, 0}};
        a.intro = INTRO;

        Lvl b = new Lvl(); // low gravity
        b.type = 2; b.background = 1; b.maxField = 4;
        b.timings = new int[] {0, 0, 8, 14, 5, 2};
        b.bonus = new int[] {0, 10, 15, 0, 15, 0};
        b.grid = new String[] {
            "..........",
            "..........",
            "####T###..",
            "........l.",
            "........l.",
            "..CC...##.",
            "..........",
            "...tt#....",
            ".##.......",
            ".........."};
        b.start = new int[] {1, 9, 0};
        b.enemies = new int[][] {{2, 1, 1, 0}, {3, 8, 4, 0}};
        b.pending = new int[] {1, 0, 0, 0, 0, 1, 0};
        b.spawns = new int[][][] {{{2, 7, 0}, {5, 3, 180}}, {}, {{6, 1, 0}, {0, 6, 90}}, {}, {}, {{7, 4, 0}, {9, 8, 270}}, {}};

        Lvl c = new Lvl(); // windy, snow
        c.type = 4; c.background = 2; c.maxField = 4; c.maxOpen = 0;
        c.timings = new int[] {10, 18, 0, 0, 6, 2};
        c.bonus = new int[] {10, 5, 10, 10, 10, 10};
        c.grid = new String[] {
            "..........",
            "..#V#.....",
            "......S...",
            ".#........",
            ".#...##A##",
            "..........",
            "....S.....",
            "##......##",
            "..........",
            ".........."};
        c.start = new int[] {1, 9, 0};
        c.enemies = new int[][] {{6, 2, 0, 0}, {4, 8, 3, 0}};
        c.pending = new int[] {0, 1, 0, 1, 0, 0, 0};
        c.spawns = new int[][][] {{}, {{8, 6, 0}, {0, 2, 90}}, {}, {{6, 9, 0}, {9, 8, 270}}, {}, {}, {{1, 6, 0}, {9, 2, 270}}};
        c.mines = new int[][] {{3, 9, 0}, {6, 3, 0}};
        c.outro = OUTRO;
        return new Lvl[] {a, b, c};
    }

    /** The pixel position of the middle of the feet of a body standing in cell (x, y) at the angle. */
    static int[] feet(int[] p) {
        int x = p[0] * 17, y = p[1] * 17, a = p[2];
        // Cells are 17 px. Angle 0 gives the middle of the bottom row, 90 the left edge, 180 the
        // top, and any other angle the right edge. The start {1, 9, 0} is pixel (25, 169).
        return a == 0 ? new int[] {x + 8, y + 16} : a == 90 ? new int[] {x, y + 8} : a == 180 ? new int[] {x + 8, y} : new int[] {x + 16, y + 8};
    }

    /** Per level: an intro scene (or not), an outro scene (or not), the board; each with its length. */
    static byte[] levels() throws IOException {
        Lvl[] table = levelTable();
        Out o = new Out();
        o.writeInt(table.length);
        for (Lvl l : table) {
            for (int[][] scene : new int[][][] {l.intro, l.outro}) {
                o.writeBoolean(scene != null);
                if (scene != null) o.block(scene(scene));
            }
            o.block(board(l));
        }
        return o.bytes();
    }

    /** GameScreen.readMapData's order (after the int that loadLevel reads). */
    static byte[] board(Lvl l) throws IOException {
        Out o = new Out().ints(0, 0, 0, l.type).ints(l.timings).ints(l.bonus).ints(l.lives);
        o.writeByte(0);                       // the player's frame sets 0/1
        o.ints(feet(l.start)).ints(l.start[2]).bytes(1);
        o.ints(l.timeLimit, l.fastThreshold, l.maxField, l.maxOpen, l.interval, l.fastInterval).ints(l.pending);
        boolean[] kinds = new boolean[7];
        // Enabled kinds are those held back or placed: level a's placed 0 and 4 and pending 0 and
        // 1 give count 3, then 0, 1, 4.
        for (int k = 0; k < 7; k++) kinds[k] = l.pending[k] > 0;
        for (int[] e : l.enemies) kinds[e[0]] = true;
        Out enabled = new Out();
        for (int k = 0; k < 7; k++) if (kinds[k]) enabled.writeByte(k);
        o.bytes(enabled.size()).write(enabled.bytes());
        o.writeByte(l.enemies.length);
        for (int[] e : l.enemies) {
            int[] p = feet(new int[] {e[1], e[2], e[3]});
            // Pixel x and y go out as single bytes; the largest, 169, still fits 8 bits. Facing
            // right is 1 for cells with x < 5.
            o.bytes(e[0], p[0], p[1]).ints(e[3]).bytes(e[1] < 5 ? 1 : 0);
        }
        // There is one list per kind, 0-6 in order; an empty one is written as count 0.
        for (int[][] points : l.spawns) {
            o.writeByte(points.length);
            for (int[] s : points) o.bytes(feet(s)).ints(s[2]).bytes(1);
        }
        // cells in reading order: walls first, then blocks before the spikes or crumbling laid on them
        Out cells = new Out();
        int n = 0;
        // 'S' and 'C' are in two passes, so each is written twice, first as a block and then as
        // spikes or crumbling, and is counted twice in n: level c's two 'S' give four records. A
        // character in no pass writes nothing.
        for (String pass : new String[] {"lt", "#SCo^TAV", "SC"}) {
            for (int y = 0; y < 10; y++) {
                for (int x = 0; x < 10; x++) {
                    // The grid must be 10 rows of at least 10 characters, or charAt throws.
                    char ch = l.grid[y].charAt(x);
                    if (pass.indexOf(ch) < 0) continue;
                    n++;
                    // Records differ in length: 3 bytes for a wall, spikes or crumbling, 5 for a
                    // block or hole, and 4 plus an int angle for a spring, tunnel or hazard.
                    cells.bytes(x, y);
                    if (pass.equals("SC")) cells.bytes(ch == 'S' ? 7 : 8);
                    else if (ch == 'l' || ch == 't') cells.bytes(ch == 'l' ? 6 : 5);
                    else if (ch == 'o') cells.bytes(1, 7, 0);      // the block that an enemy pulls out: forming
                    else if ("#SC".indexOf(ch) >= 0) cells.bytes(0, 5, 0);
                    else if (ch == '^') cells.bytes(2, 9).ints(0);
                    else if (ch == 'T') cells.bytes(3, 11).ints(0);
                    else cells.bytes(4, 13).ints(ch == 'V' ? 180 : 0);
                }
            }
        }
        // n has to precede the cells, so they are gathered in a buffer first.
        o.ints(n).write(cells.bytes());
        o.writeByte(l.mines.length);
        for (int[] m : l.mines) o.bytes(feet(m)).ints(m[2]).bytes(1);
        return o.ints(l.background).bytes();
    }

    // scene commands (GameScreen.initializeScriptStep)
    static final int MOVE = 0, ANIM = 1, PLACE = 2, STOP = 3, FACE = 4, SAY = 5, SHOW = 6, FLIP = 7;
    /*
     * A scene: row 0 {text set, background}, row 1 the actors {frame set, speed px/s, ...}, then one
     * row a step: {waits for the moves (1/0), least ms, then commands of 4: type, actor, a, b}.
     * Positions are against the top-left corner of the scene's square; the ground is at y 150.
     * An animation started in a step plays once and rests on frame b (b > 0: the step waits for it).
     */
    static final int[][] INTRO = {
        {0, 3},
        {0, 40, 16, 30, 21, 50},
        {0, 200, PLACE, 0, 12, 150, PLACE, 1, 130, 150, FACE, 1, 1, 0, SHOW, 2, 0, 0, ANIM, 0, 0, 1, ANIM, 1, 0, 1},
        {1, 0, MOVE, 0, 60, 150, ANIM, 0, 1, 3},
        {0, 0, ANIM, 1, 2, 3, SAY, 1, 0, 0},
        {0, 0, ANIM, 0, 5, 2, SAY, 0, 1, 0},
        {1, 0, PLACE, 2, 185, 150, SHOW, 2, 1, 0, FACE, 2, 1, 0, ANIM, 2, 0, 3, MOVE, 2, 150, 150, SAY, 1, 2, 0},
        {1, 300, FLIP, 2, 1, 0, MOVE, 2, 150, 200, ANIM, 2, 4, 1},
        {0, 500, SHOW, 2, 0, 0, FACE, 0, 0, 0, ANIM, 0, 0, 1}};
    static final int[][] OUTRO = {
        {1, 4},
        {0, 40, 16, 30},
        {0, 200, PLACE, 0, 40, 150, PLACE, 1, 190, 150, FACE, 1, 1, 0, ANIM, 0, 0, 1},
        {1, 0, MOVE, 1, 120, 150, ANIM, 1, 1, 3},
        {0, 0, STOP, 1, 0, 0, ANIM, 1, 2, 3, SAY, 1, 0, 0},
        {0, 0, ANIM, 0, 5, 2, SAY, 0, 1, 0},
        {0, 0, ANIM, 1, 2, 3, SAY, 1, 2, 0},
        {1, 300, FACE, 1, 0, 0, MOVE, 1, 200, 150, MOVE, 0, 100, 150, ANIM, 0, 1, 3, ANIM, 1, 1, 3},
        {0, 800, SHOW, 1, 0, 0, ANIM, 0, 0, 1}};

    /** GameScreen.readSceneData's order. */
    static byte[] scene(int[][] s) throws IOException {
        // Actor rows are pairs, so their count is half the row: {0, 40, 16, 30, 21, 50} gives 3
        // actors. The step count leaves out rows 0 and 1.
        Out o = new Out().ints(0, s[1].length / 2).ints(s[1]).ints(s[0][0], s.length - 2);
        for (int i = 2; i < s.length; i++) {
            int[] step = s[i];
            // A step row must be 2 values plus whole commands of 4: INTRO's first step has 26
            // values, 6 commands, and a partial command throws.
            o.bytes(0, step[0]).ints(step[1], (step.length - 2) / 4);
            for (int k = 2; k < step.length; k += 4) o.bytes(step[k], step[k + 1]).ints(step[k + 2], step[k + 3]);
        }
        // The background comes last, after the steps.
        return o.ints(s[0][1]).bytes();
    }

    // ================================================================ output

    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        Out ints(int... values) throws IOException { for (int v : values) writeInt(v); return this; }
        /**
         * Each value keeps only its low 8 bits.
         */
        Out bytes(int... values) throws IOException { for (int v : values) writeByte(v); return this; }

        /** Little-endian, for the WAV header. */
        Out le(int v, int n) throws IOException { for (int k = 0; k < n; k++) writeByte(v >> 8 * k); return this; }
        /**
         * writeUTF fails past 65535 encoded bytes, which bounds each text.
         */
        void strings(String[] list) throws IOException { writeShort(list.length); for (String s : list) writeUTF(s); }

        /** An image entry or a level's part: its length, then its bytes. */
        void block(byte[] data) throws IOException { writeInt(data.length); write(data); }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) { f.write(data); }
        System.out.println(name + ": " + data.length + " bytes");
    }

    /** An indexed PNG of the picture: index 0 the clear colour, the others in order of first use. */
    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        // Each pass clears one more low bit of every channel (0xFF, 0xFE, 0xFC ...). At mask 0
        // only alpha is left, at most 256 keys, so the loop always ends.
        for (int mask = 0xFF; ; mask = mask << 1 & 0xFF) { // fewer bits a channel until 256 colours do
            int keep = 0xFF000000 | mask * 0x010101;
            Map<Integer, Integer> colours = new LinkedHashMap<>();
            colours.put(0, 0);
            byte[] px = new byte[w * h];
            for (int k = 0; k < w * h; k++) {
                int p = img.getRGB(k % w, k / w);
                // Fully clear pixels share key 0, index 0; others keep their alpha, so partly
                // clear pixels get entries with their own tRNS value. A new colour's index is the
                // map's size before it is added, so key order is index order.
                px[k] = (byte) (int) colours.computeIfAbsent(p >>> 24 == 0 ? 0 : p & keep, c -> colours.size());
            }
            if (colours.size() <= 256) return png(w, h, px, colours.keySet().stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** An 8-bit indexed PNG: IHDR, then PLTE (its data at byte 41), tRNS, IDAT, IEND. */
    static byte[] png(int w, int h, byte[] px, int[] pal) throws IOException {
        Out o = new Out().bytes(0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n');
        // 8-bit indexed colour (type 3), compression and filter method 0, no interlace.
        chunk(o, "IHDR", new Out().ints(w, h).bytes(8, 3, 0, 0, 0).bytes());
        byte[] plte = new byte[pal.length * 3], trns = new byte[pal.length];
        int lastClear = -1;
        for (int i = 0; i < pal.length; i++) {
            for (int k = 0; k < 3; k++) plte[3 * i + k] = (byte) (pal[i] >> (16 - 8 * k));
            trns[i] = (byte) (pal[i] >>> 24);
            if (pal[i] >>> 24 != 255) lastClear = i;
        }
        chunk(o, "PLTE", plte);
        // tRNS stops at the last entry that is not opaque; the entries after it count as opaque.
        if (lastClear >= 0) chunk(o, "tRNS", Arrays.copyOf(trns, lastClear + 1));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Closing the stream finishes the zlib data before raw is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
            // Each row starts with filter byte 0, no filtering.
            for (int y = 0; y < h; y++) { z.write(0); z.write(px, y * w, w); }
        }
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.bytes();
    }

    static void chunk(Out o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(t);
        // The CRC covers the type and the data, not the length.
        crc.update(data);
        o.ints(data.length).write(t);
        o.write(data);
        // The cast keeps the CRC's low 32 bits.
        o.ints((int) crc.getValue());
    }
}
