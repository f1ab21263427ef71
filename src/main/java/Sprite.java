import javax.microedition.lcdui.Graphics;

/**
 * A frame-based sprite drawn through a {@link Frame} set.
 */
public final class Sprite {
    protected SpriteNode image;
    protected int tag;
    private Frame frame;

    public int posX;
    public int posY;

    public int x;
    public int y;

    public byte flipX;
    public byte flipY;

    public boolean visible = true;

    /**
     * Transform flags; bit 4 mirrors horizontally, bit 2 vertically.
     */
    public byte flags = 8;

    private byte paletteIndex;
    public byte palette;

    public byte blend = 0;

    /**
     * @see #startLoop(int, int)
     */
    public int lastFrame = -1;
    public boolean active;

    public Sprite(int imageIndex) {
        this(imageIndex, 0);
    }

    public Sprite(int imageIndex, int clutIndex) {
        paletteIndex = (byte) clutIndex;
        frame = Frame.create(imageIndex, clutIndex);
        palette = (byte) (clutIndex < 0 ? 0 : clutIndex);

        posY = posX = -1;
        active = false;
    }

    public final int resourceId() {
        return frame.index;
    }

    public final int getFrameCount() {
        return frame.getFrameCount();
    }

    /**
     * Starts playing from frame 0.
     *
     * @param animationTime stored in {@link #posX}.
     * @param lastFrame stored in {@link #lastFrame}.
     */
    public final void startLoop(int animationTime, int lastFrame) {
        posX = animationTime;
        posY = 0;
        flipY = flipX = 0;
        active = true;
        this.lastFrame = lastFrame;
    }

    /**
     * Shows a fixed frame without playing.
     * 
     * @param timeSet stored in {@link #posX}.
     * @param focusFrame active frame index.
     */
    public final void setPosition(int timeSet, int focusFrame) {
        posX = timeSet;
        posY = focusFrame;
        flipX = flipY = 0;
        active = false;
    }

    /**
     * Hit-test of the current frame; only while playing.
     * 
     * @return the frame set's hit-test result, or false when not playing.
     */
    public final boolean advance() {
        if (posX < 0 || !active) return false;

        return frame.hitTest(this, posX, posY);
    }

    /**
     * Paint the layer with current frame.
     * 
     * @param paper current active graphic pen.
     * @param offX offset x of drawing, added to originX.
     * @param offY offset y of drawing, added to originY.
     */
    public final void paint(Graphics paper, int offX, int offY) {
        if (!visible) return;

        frame.draw(paper, x + offX, y + offY, posX, posY,
                    flags, palette, blend);
    }

    public final void reset() {
        frame.setFrame(paletteIndex);
    }

    /**
     * Bounds of a frame, mirrored by the flags and moved by the origin.
     *
     * @return {x1, y1, x2, y2}.
     */
    public final int[] getBounds(int time, int focusFrame) {
        int n = frame.getBoundsPacked(time, focusFrame);

        int x1 = n >> 24;
        int y1 = (byte) (n >> 16);
        int x2 = x1 + (byte) (n >> 8);
        int y2 = y1 + (byte) n;

        int fl = frame.getOrientation(time, focusFrame);
        if (((fl & 0x1) != 0) && (flags & 4) != 0) {
            int t = -x1;
            x1 = -x2;
            x2 = t;
        }
        if (((fl & 0x2) != 0) && (flags & 2) != 0) {
            int t = -y1;
            y1 = -y2;
            y2 = t;
        }

        return new int[]{x1 + x, y1 + y, x2 + x, y2 + y};
    }
}
