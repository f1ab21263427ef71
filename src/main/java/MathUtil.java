/*
 * A full-screen MIDP Canvas that loads the game's image and text resources, builds five menus and
 * runs a frame loop of about 20 frames per second on the thread held in `thread`. Key events are
 * queued on the system's thread and handled in run between frames. They go to the open menu, or to
 * the GameScreen when no menu is open. Menu choices come back through activate, which starts a
 * game, opens submenus, changes options or leaves the pause menu. Progress, high scores and
 * options live in one RecordStore record: loadProgress reads it once and saveProgress rewrites it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

public final class MathUtil extends Canvas implements Runnable {
    /**
     * The loop in run continues only while this holds the running thread. Setting it to null ends
     * the loop and then the MIDlet; putting another thread here ends the loop without destroying
     * the MIDlet.
     */
    public static Thread thread;
    /**
     * Null while only the menus show: activate creates it for a new game and returnToMenu clears
     * it.
     */
    static GameScreen game;
    /**
     * Read by loadProgress and written by saveProgress, so a change lasts past a restart only once
     * a save follows it.
     */
    public static boolean soundEnabled = true, vibrateEnabled = true, lowEndDevice, tutorialSeen;
    public static int bottomBarHeight = 20;
    public static Image[] images, icons;
    public static String[] texts, labels, tutorialTexts, eventTexts, bonusTexts;
    public static String[][] scriptTexts;
    public static String endingText;
    /**
     * Five scores, read and written in this order with the rest of the progress, and shown as
     * ranks 1 to 5 by openHighScores.
     */
    public static int[] highScores = new int[5];
    private static java.util.Random random = new java.util.Random();
    /**
     * A stack of saved clip rectangles, four ints each, so at most eight saveClip calls can be
     * nested; clipDepth counts ints, not rectangles.
     */
    private static int[] clips = new int[32];
    private static int clipDepth;
    private static boolean paintingEnabled = true;
    private static final String STORE = "gravity";
    // the menus' area between the title and the soft keys
    private static final int MENU_Y = 56, MENU_HEIGHT = 135;
    public Menu[] menus;
    /**
     * The menu that takes keys, steps and paints; null during play when the pause menu is closed.
     */
    public Menu current;
    private Main midlet;
    /**
     * Triples {keyFlags, actionFlags, 1 pressed or 0 released} added by keyPressed and keyReleased
     * and drained by run. Vector's methods are synchronized, so both threads can use it.
     */
    private Vector keys = new Vector();
    /**
     * Indexed by title background id, as set by setupBackground.
     */
    private int[] titleY = new int[2], titleHeight = new int[2];
    /**
     * Set by onGameCompleted so that the next returnToMenu shows the high scores instead of the
     * main menu.
     */
    private boolean showHighScores;
    // set by hideNotify on the system's thread, handled between frames
    private volatile boolean hidden;

    public MathUtil(Main midlet) {
        this.midlet = midlet;
        Main.instance = midlet;
        // a MIDlet started again in the same VM starts on the menu
        game = null;
        setFullScreenMode(true);
        try {
            BitmapFont.load();
            SoundPlayer.loadSounds();
            GameScreen.loadConfig();
            GameScreen.loadLevelCount();
            // The /i resource is a sequence of entries, each read or skipped in turn, so the 44
            // images, one skipped entry and then the 7 icons must stay in this order; each entry
            // keeps its variant 0.
            DataInputStream stream = new DataInputStream(Main.openResource("/i"));
            images = new Image[44];
            for (int i = 0; i < images.length; i++) {
                images[i] = readIndexedImage(stream, 0, true);
            }
            skipResources(stream, 1, true);
            icons = new Image[7];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = readIndexedImage(stream, 0, true);
            }
            stream.close();
            stream = new DataInputStream(Main.openResource("/t"));
            texts = readStrings(stream);
            labels = readStrings(stream);
            tutorialTexts = readStrings(stream);
            eventTexts = readStrings(stream);
            bonusTexts = readStrings(stream);
            // The script texts are a short count of groups, each group read as readStrings reads
            // one.
            scriptTexts = new String[stream.readShort()][];
            for (int i = 0; i < scriptTexts.length; i++) {
                scriptTexts[i] = readStrings(stream);
            }
            endingText = stream.readUTF();
            stream.close();
        } catch (IOException exception) {
            // Any read failure stops construction rather than leaving the canvas half loaded.
            throw new IllegalStateException(exception.toString());
        }
        // loadProgress must run before buildMenus so that the option items start from the stored
        // sound and vibration settings.
        loadProgress();
        // Title band 0 runs from y 0 to 52, four pixels above the menus' area.
        setupBackground(0, 0, MENU_Y - 4);
        buildMenus();
        open(menus[0]);
    }

    /**
     * A string group is a signed short count followed by that many readUTF strings; a negative
     * count throws NegativeArraySizeException.
     */
    private static String[] readStrings(DataInputStream stream) throws IOException {
        String[] strings = new String[stream.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = stream.readUTF();
        }
        return strings;
    }

    /** menus: 0 main, 1 options, 2 high scores, 3 help (its lines are also dialog 13), 4 pause. */
    private void buildMenus() {
        menus = new Menu[5];
        // Main menu items 0 to 4 lead in activate to a new game, options, help, high scores and
        // exit.
        Menu main = menus[0] = newMenu(0, 320, null, true, false);
        addItem(main, 0);
        addItem(main, 1);
        addItem(main, 2);
        addItem(main, 3);
        addItem(main, 4);

        // Each option is a radio item whose two choices use labels 7 and 8; choice 0 means on.
        Menu options = menus[1] = newMenu(0, 320, main, true, true);
        addOption(options, 5, soundEnabled);
        addOption(options, 6, vibrateEnabled);

        // Gets no items here: openHighScores fills it each time it is opened.
        menus[2] = newMenu(0, 320, main, false, true);

        // A header item, then texts[0] wrapped to the menu's 280-pixel width; its height is capped
        // at the area's 135 pixels.
        Menu help = menus[3] = newMenu(20, 280, main, false, true);
        help.addItem(new MenuItem(MenuItem.STRING_RESIZE, 2));
        help.addLines((byte) 2, BitmapFont.wrap(texts[0], 280, 3));
        help.kind = 2;
        help.wrap = false;
        help.layout();
        help.height = Math.min(MENU_HEIGHT, help.contentHeight);

        // 120 pixels wide from x 100, placed at y 84 and as high as its three items. Its back item
        // has no parent, so activate handles index 13 for it.
        Menu pause = menus[4] = newMenu(100, 120, null, true, true);
        pause.posY = 84;
        addItem(pause, 9);
        addItem(pause, 10);
        addItem(pause, 11);
        pause.layout();
        pause.height = pause.contentHeight;

        // Each menu reports choices through this canvas; centring runs after layout.
        for (int i = 0; i < menus.length; i++) {
            menus[i].navigator = this;
            menus[i].layout();
            menus[i].centerContent();
        }
    }

    /** A menu in the menus' area with select (left soft key) and back (right soft key: to parent) items. */
    private static Menu newMenu(int x, int width, Menu parent, boolean select, boolean back) {
        // Every menu starts in the shared area from MENU_Y, MENU_HEIGHT high.
        Menu menu = new Menu(x, MENU_Y, width, MENU_HEIGHT, -1);
        if (select) {
            menu.leftItem = new MenuItem(MenuItem.IMAGE, icons[0]);
            // The select item's index 14 has no case in activate; the back item's index 13 has
            // one.
            menu.leftItem.index = 14;
        }
        if (back) {
            menu.rightItem = new MenuItem(MenuItem.IMAGE, icons[1]);
            menu.rightItem.index = 13;
            menu.rightItem.submenu = parent;
        }
        return menu;
    }

    // an item's index is its label: activate() tells the items apart by it
    private static void addItem(Menu menu, int label) {
        MenuItem item = new MenuItem(MenuItem.STRING_RESIZE, label);
        item.index = label;
        menu.addItem(item);
    }

    private static void addOption(Menu menu, int label, boolean on) {
        // selectedOption 0 stands for on and 1 for off, as activate(item, option) reads it.
        MenuItem item = new MenuItem(MenuItem.STRING_RADIOS, new int[] {7, 8});
        item.setPrefixIndex(label);
        item.index = label;
        item.selectedOption = (byte) (on ? 0 : 1);
        menu.addItem(item);
    }

    private void open(Menu menu) {
        // Laying the menu out again on each open makes item changes since the last layout show.
        menu.layout();
        current = menu;
    }

    /**
     * Rebuilt on every open so the list shows the current scores, e.g. "1.  500". The menu is
     * centred in the area: a height of 95 gives posY 56 + (135 - 95) / 2 = 76.
     */
    private void openHighScores() {
        Menu menu = menus[2];
        menu.clearItems();
        menu.addItem(new MenuItem(MenuItem.STRING_RESIZE, 3));
        for (int i = 0; i < highScores.length; i++) {
            menu.addItem(new MenuItem(MenuItem.STRING, (i + 1) + ".  " + highScores[i]));
        }
        menu.kind = 2;
        menu.wrap = false;
        menu.layout();
        menu.height = menu.contentHeight;
        menu.posY = MENU_Y + (MENU_HEIGHT - menu.height) / 2;
        open(menu);
    }

    /**
     * Each frame drains the key queue, handles a pending hide, steps either the menu or the game,
     * then paints. It sleeps what is left of 50 ms, at least 1 ms: a 30 ms frame sleeps 20, a 70
     * ms frame sleeps 1.
     */
    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // keys arrive on another thread: they are handled here, between frames
            while (!keys.isEmpty()) {
                int[] key = (int[]) keys.elementAt(0);
                keys.removeElementAt(0);
                handleKey(key[0], key[1], key[2] != 0);
            }
            if (hidden) {
                hidden = false;
                // A hide only pauses live play whose board is ready; otherwise the flag is just
                // cleared.
                if (game != null && current == null && game.isReady()) {
                    pause();
                }
            }
            // While any menu is open the game does not step, which freezes play under the pause
            // menu.
            if (current != null) {
                current.update();
            } else if (game != null) {
                game.update();
            }
            repaint();
            // Waits for paint to finish so the next frame's changes never run while painting.
            serviceRepaints();
            long rest = 50 - (System.currentTimeMillis() - start);
            sleep(rest > 0 ? rest : 1);
        }
        if (thread == null) {
            midlet.destroyApp(true);
        }
    }

    protected void paint(Graphics g) {
        // The font gets the Graphics even when painting is off.
        BitmapFont.g = g;
        if (!paintingEnabled) {
            return;
        }
        if (game != null) {
            game.paint(g);
            if (current != null) {
                // the pause menu over the board; the bar hides the game's own soft key
                g.drawImage(images[10], 0, 213 - images[10].getHeight(), Graphics.TOP | Graphics.LEFT);
                // The panel starts one line above the menu to leave room for the title labels[12].
                int top = current.posY - BitmapFont.getLineHeight(0);
                GameScreen.drawPanel(g, current.posX, top, current.width, current.posY + current.height - top, -1);
                BitmapFont.draw(0, labels[12], 160, top, Graphics.TOP | Graphics.HCENTER);
                current.paint(g);
            }
            return;
        }
        // With no game, a menu must be open, since current is painted without a null check.
        paintMenuBackground(g);
        paintTitleBackground(g, 0);
        paintBorder(g);
        current.paint(g);
        finishFrame(g);
    }

    public void showNotify() {
        // Music comes back only for live play; a shown menu stays quiet.
        if (game != null && current == null) {
            GameScreen.resumeMusic();
        }
        repaint();
    }

    public void hideNotify() {
        // the game and the menus change on the frame thread only
        hidden = true;
        // Audio stops at once, not at the next frame.
        GameScreen.stopAudio();
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new int[] {keyFlags(keyCode), actionFlags(keyCode), 1});
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] {keyFlags(keyCode), actionFlags(keyCode), 0});
    }

    /** The game's first key argument: 2 left soft key, 4 right soft key, 256 << n number key n. */
    static int keyFlags(int keyCode) {
        if (keyCode == -6) {
            return 2;
        }
        if (keyCode == -7) {
            return 4;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 256 << (keyCode - KEY_NUM0);
        }
        return 0;
    }

    /** The game's second key argument: FIRE 8, UP 16, DOWN 32, LEFT 64, RIGHT 128. */
    final int actionFlags(int keyCode) {
        // Soft keys report no game action. getGameAction throws IllegalArgumentException for a
        // code that is not a key, which is read as no action.
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException exception) {
            return 0;
        }
        switch (action) {
            case FIRE: return 8;
            case UP: return 16;
            case DOWN: return 32;
            case LEFT: return 64;
            case RIGHT: return 128;
            default: return 0;
        }
    }

    /**
     * In a menu, presses go to the menu and any release stops its scrolling. In play, the left
     * soft key on a ready board opens the pause menu; every other press or release goes to the
     * game.
     */
    private void handleKey(int flags, int action, boolean pressed) {
        if (current != null) {
            if (pressed) {
                current.handleKey(flags, action);
            } else {
                current.scrollUpRequested = false;
                current.scrollDownRequested = false;
            }
        } else if (game != null) {
            if (pressed && flags == 2 && game.isReady()) {
                pause();
            } else if (pressed) {
                game.pressGameKey(flags, action);
            } else {
                game.releaseGameKey(flags, action);
            }
        }
    }

    private void pause() {
        // Held input is cleared so that keys down when the pause starts do not stay active after
        // it.
        game.clearInputFlags();
        game.pauseClock(0);
        GameScreen.isPaused = true;
        GameScreen.stopAudio();
        open(menus[4]);
    }

    /**
     * Music is left alone here: each caller decides whether to resume it, forget it or drop it.
     */
    private void closePauseMenu() {
        current = null;
        GameScreen.isPaused = false;
        game.resumeClock(0);
    }

    /**
     * item.index is the item's label, so each case answers one item of the menus built in
     * buildMenus.
     */
    public final void activate(Menu menu, MenuItem item) {
        switch (item.index) {
            case 0:
                // The board is 320 by 240; with current null, run steps the game from the next
                // frame on.
                game = new GameScreen(this, 320, 240);
                current = null;
                break;
            case 1:
                open(menus[1]);
                break;
            case 2:
                open(menus[3]);
                break;
            case 3:
                openHighScores();
                break;
            case 4:
                // the frame loop ends, then the MIDlet
                thread = null;
                break;
            case 5:
            case 6:
                // Steps the radio choice, then applies the new choice as a direct choice would be
                // applied.
                item.cycleOption(16384);
                activate(item, item.selectedOption);
                break;
            case 9:
                closePauseMenu();
                GameScreen.resumeMusic();
                break;
            case 10:
                closePauseMenu();
                // The level's music is forgotten before the restart.
                GameScreen.forgetMusic();
                game.restartLevel();
                break;
            case 11:
                closePauseMenu();
                returnToMenu();
                break;
            case 13:
                // Menu.handleKey has already opened the menu above; the pause menu has none: play on
                if (menu == menus[4]) {
                    activate(menu, menu.getItem(0));
                }
                break;
        }
    }

    /**
     * Choice 0 turns the option on. Each change is saved at once.
     */
    public final void activate(MenuItem item, byte option) {
        if (item.index == 5) {
            soundEnabled = option == 0;
            if (soundEnabled) {
                GameScreen.resumeMusic();
            } else {
                GameScreen.stopAudio();
            }
            saveProgress();
        } else if (item.index == 6) {
            vibrateEnabled = option == 0;
            saveProgress();
        }
    }

    public final void returnToMenu() {
        // The menu opens before game is cleared and the ended game is disposed after it, so the
        // next frame already paints the menu.
        GameScreen ended = game;
        if (showHighScores) {
            showHighScores = false;
            openHighScores();
        } else {
            open(menus[0]);
        }
        game = null;
        ended.dispose();
        // dispose() leaves the map's music queued
        GameScreen.resetSound();
        // Saves whatever the ended game changed, such as scores and unlocked levels.
        saveProgress();
    }

    public final void onGameCompleted() {
        showHighScores = true;
    }

    public final void updateMenu(int id) {
        // the title backgrounds are still images: nothing steps between frames
    }

    /** Title background id covers the band from y, height high: 0 the menus', 1 the level map's. */
    public final void setupBackground(int id, int y, int height) {
        titleY[id] = y;
        titleHeight[id] = height;
    }

    public final void paintMenuBackground(Graphics g) {
        paintBackground(g);
    }

    /** The title band and its title image (0 the menu title, centred; 1 the map title, over the left column). */
    public final void paintTitleBackground(Graphics g, int id) {
        g.setColor(0x24406c);
        g.fillRect(0, titleY[id], 320, titleHeight[id]);
        Image title = images[id];
        if (id == 0) {
            g.drawImage(title, 160, titleY[0] + 6, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(title, 0, titleY[id] + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The record layout must match saveProgress field for field, with array lengths given by
     * GameScreen. An empty store or any failure while reading, such as a short record, resets
     * progress instead.
     */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                GameScreen.resetProgress();
                return;
            }
            // A store's first added record gets id 1, the id that saveProgress overwrites.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            GameScreen.unlockedLevel = stream.readInt();
            GameScreen.currentLevel = stream.readInt();
            for (int i = 0; i < GameScreen.levelRanks.length; i++) {
                GameScreen.levelRanks[i] = stream.readByte();
            }
            for (int i = 0; i < GameScreen.levelScores.length; i++) {
                GameScreen.levelScores[i] = stream.readInt();
            }
            for (int i = 0; i < GameScreen.dialogShown.length; i++) {
                GameScreen.dialogShown[i] = stream.readBoolean();
            }
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = stream.readInt();
            }
            soundEnabled = stream.readBoolean();
            vibrateEnabled = stream.readBoolean();
            tutorialSeen = stream.readBoolean();
        } catch (Exception exception) {
            GameScreen.resetProgress();
        }
    }

    /**
     * Writes the fields in the order loadProgress reads them. With n levels, r ranks and d dialogs
     * this is 8 + r + 4n + d + 20 + 3 bytes. The first save adds the record and later saves
     * overwrite record 1. Failures are dropped, so a lost save shows only at the next start.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(GameScreen.unlockedLevel);
            stream.writeInt(GameScreen.currentLevel);
            for (int i = 0; i < GameScreen.levelRanks.length; i++) {
                stream.writeByte(GameScreen.levelRanks[i]);
            }
            for (int i = 0; i < GameScreen.levelScores.length; i++) {
                stream.writeInt(GameScreen.levelScores[i]);
            }
            for (int i = 0; i < GameScreen.dialogShown.length; i++) {
                stream.writeBoolean(GameScreen.dialogShown[i]);
            }
            for (int i = 0; i < highScores.length; i++) {
                stream.writeInt(highScores[i]);
            }
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(vibrateEnabled);
            stream.writeBoolean(tutorialSeen);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when the write fails.
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    public static void setPaintingEnabled(boolean enabled) {
        paintingEnabled = enabled;
    }

    /** The plain background of the whole game area. */
    public static void paintBackground(Graphics g) {
        g.setColor(0x10203c);
        // The game area is 320 by 213; finishFrame draws the strip below from y 213.
        g.fillRect(0, 0, 320, 213);
    }

    public static void paintBorder(Graphics g) {
        g.setColor(0x5878a8);
        // drawRect's extra pixel makes the frame cover columns 0 to 319 and rows 0 to 212.
        g.drawRect(0, 0, 319, 212);
    }

    /** The strip under the game area. */
    public static void finishFrame(Graphics g) {
        g.drawImage(images[5], 0, 213, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Must be paired with restoreClip in last-in, first-out order.
     */
    public static void saveClip(Graphics g) {
        clips[clipDepth++] = g.getClipX();
        clips[clipDepth++] = g.getClipY();
        clips[clipDepth++] = g.getClipWidth();
        clips[clipDepth++] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        clipDepth -= 4;
        g.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
    }

    public static void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
        }
    }

    public static void readFully(DataInputStream stream, byte[] data) throws IOException {
        stream.readFully(data);
    }

    public static void readChunk(DataInputStream stream, byte[] data, int offset, int length) throws IOException {
        stream.readFully(data, offset, length);
    }

    /**
     * DataInputStream.skipBytes may skip fewer bytes than asked, even none before the end. Reading
     * one byte then forces progress, or throws EOFException at the end, so the loop cannot spin:
     * count 10 with a zero skip reads a byte and goes on with 9.
     */
    public static void skipBytes(DataInputStream stream, int count) throws IOException {
        while (count > 0) {
            int skipped = stream.skipBytes(count);
            if (skipped <= 0) {
                stream.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /** An image entry: its length, then the PNG bytes. */
    public static Image readImage(DataInputStream stream) throws IOException {
        // An image entry is an int length followed by that many bytes of PNG data.
        byte[] data = new byte[stream.readInt()];
        readFully(stream, data);
        return Image.createImage(data, 0, data.length);
    }

    /** Skips entries of an image resource; with variants, an entry is a count of images, then each image. */
    public static void skipResources(DataInputStream stream, int count, boolean variants) {
        try {
            for (int i = 0; i < count; i++) {
                for (int n = variants ? stream.readByte() : 1; n > 0; n--) {
                    skipBytes(stream, stream.readInt());
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception.toString());
        }
    }

    /** Reads the next entry of an image resource and keeps its variant {@code variant}. */
    public static Image readIndexedImage(DataInputStream stream, int variant, boolean variants) {
        // Reads the one wanted variant and skips the rest. With 3 variants and variant 0 it reads
        // the first and skips two; a variant past the count yields null.
        try {
            Image image = null;
            int count = variants ? stream.readByte() : 1;
            for (int i = 0; i < count; i++) {
                if (i == variant) {
                    image = readImage(stream);
                } else {
                    skipBytes(stream, stream.readInt());
                }
            }
            return image;
        } catch (IOException exception) {
            throw new IllegalStateException(exception.toString());
        }
    }

    /**
     * bound must be positive; Random.nextInt(int) throws otherwise.
     */
    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /** A whole number from min to max, both included. */
    public static int randomRange(int min, int max) {
        // randomRange(3, 5) returns 3 + randomInt(3), so 3, 4 or 5.
        return min + randomInt(max - min + 1);
    }

    public static int randomSign() {
        // Zero counts as positive, so the split is about even.
        return random.nextInt() >= 0 ? 1 : -1;
    }

    /** True num times in den. */
    public static boolean chance(int num, int den) {
        // chance(1, 4) is true only when randomInt(4) returns 0, one time in four.
        return randomInt(den) < num;
    }

    public static int round(float value) {
        // Halves round up: 2.5 gives 3 and -2.5 gives -2, while -2.6 gives -3.
        return (int) Math.floor(value + 0.5f);
    }

    public static int toInt(float value) {
        // Floors rather than truncates: -1.5 gives -2, where a cast gives -1.
        return (int) Math.floor(value);
    }

    /** Turns p by angle degrees: (x cos a - y sin a, x sin a + y cos a), exact for right angles. */
    public static void rotatePoint(int angle, Point p, Point out) {
        Vec2 turned = new Vec2(p.x, p.y);
        rotateVector(angle, turned, turned);
        out.set(round(turned.x), round(turned.y));
    }

    /** Turns v by angle degrees as rotatePoint does. */
    public static void rotateVector(int angle, Vec2 v, Vec2 out) {
        float x = v.x;
        float y = v.y;
        // Brings any angle into 0..359: -90 becomes 270 and 450 becomes 90.
        switch (((angle % 360) + 360) % 360) {
            case 0: out.set(x, y); break;
            // Right angles skip the trigonometry, so (1, 0) turned by 90 is exactly (0, 1).
            case 90: out.set(-y, x); break;
            case 180: out.set(-x, -y); break;
            case 270: out.set(y, -x); break;
            default: {
                double radians = Math.toRadians(angle);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                out.set((float) (x * cos - y * sin), (float) (x * sin + y * cos));
            }
        }
    }

    public static void unrotateVector(int angle, Vec2 v, Vec2 out) {
        rotateVector(-angle, v, out);
    }

    /**
     * Puts a body flush against the cell edge nearest to (x, y), seen in the frame turned by angle:
     * side 0 stands its feet (the position) on a floor, 1 puts its head (size above the feet) under
     * a ceiling, 2 puts its right edge (size / 2 right of the position) against a wall, 3 its left edge.
     */
    public static void alignToTile(Vec2 position, int angle, int side, int x, int y, int size) {
        // Turned by 270, down (0, 1) becomes +x and right (1, 0) becomes -y.
        Point down = new Point(0, 1);
        Point right = new Point(1, 0);
        rotatePoint(angle, down, down);
        rotatePoint(angle, right, right);
        boolean vertical = side == 0 || side == 1;
        Point axis = vertical ? down : right;
        boolean alongX = axis.x != 0;
        int sign = alongX ? axis.x : axis.y;
        // The cell edge that GameScreen.snapToGrid gives for the coordinate moved by 8.
        int edge = GameScreen.snapToGrid((alongX ? x : y) + 8);
        // toward is +1 when the body moves toward the edge in the axis' positive direction and -1
        // when it moves toward it in the negative one.
        int toward = side == 0 || side == 2 ? sign : -sign;
        // the last free pixel before the edge, seen from the body
        int flush = toward > 0 ? edge - 1 : edge;
        // At angle 0, side 0 gives sign 1 and toward 1, so position.y = edge - 1. Side 1 with size
        // 16 gives toward -1, so position.y = edge + 16.
        int value;
        if (side == 0) value = flush;
        else if (side == 1) value = flush + sign * size;
        else if (side == 2) value = flush - sign * (size / 2);
        else value = flush + sign * (size / 2);
        if (alongX) position.x = value;
        else position.y = value;
    }

    /** Overlap of two boxes {x1, y1, x2, y2}, edges included. */
    public static boolean intersects(int[] a, int[] b) {
        // Shared edges count: {0, 0, 10, 10} and {10, 5, 20, 20} overlap, since 10 <= 10.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }
}
