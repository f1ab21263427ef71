import javax.microedition.lcdui.Graphics;

/**
 * A frame-based sprite drawn through a {@link Frame} set.
 */
public final class Sprite {
    protected SpriteNode owner;
    protected int tag;
    private Frame frameSet;

    public int animation;
    public int frame;

    public int x;
    public int y;

    public byte frameTicks;
    public byte flipY;

    public boolean visible = true;

    /**
     * Transform flags; bit 4 mirrors horizontally, bit 2 vertically.
     */
    public byte flags = 8;

    /**
     * Keeps the raw clutIndex, which may be negative, for release(). palette is the same value
     * clamped to at least 0, for drawing.
     */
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
        frameSet = Frame.create(imageIndex, clutIndex);
        palette = (byte) (clutIndex < 0 ? 0 : clutIndex);

        // -1 means nothing is selected, and advance() then returns false.
        frame = animation = -1;
        active = false;
    }

    public final int resourceId() {
        return frameSet.index;
    }

    public final int getFrameCount() {
        return frameSet.getFrameCount();
    }

    /**
     * Starts playing from frame 0.
     *
     * @param animation stored in {@link #animation}.
     * @param lastFrame stored in {@link #lastFrame}.
     */
    public final void startLoop(int animation, int lastFrame) {
        this.animation = animation;
        frame = 0;
        flipY = frameTicks = 0;
        active = true;
        this.lastFrame = lastFrame;
    }

    /**
     * Shows a fixed frame without playing.
     * 
     * @param animation stored in {@link #animation}.
     * @param frame active frame index.
     */
    public final void setFrame(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
        frameTicks = flipY = 0;
        // Inactive, so advance() leaves the fixed frame in place.
        active = false;
    }

    /**
     * Steps the current frame; only while playing.
     * 
     * @return true once the animation has played to its end, false when not playing.
     */
    public final boolean advance() {
        if (animation < 0 || !active) return false;

        return frameSet.step(this, animation, frame);
    }

    /**
     * Paint the layer with current frame.
     * 
     * @param paper current active graphic pen.
     * @param offX offset x of drawing, added to x.
     * @param offY offset y of drawing, added to y.
     */
    public final void paint(Graphics paper, int offX, int offY) {
        if (!visible) return;

        frameSet.draw(paper, x + offX, y + offY, animation, frame,
                    flags, palette, blend);
    }

    public final void release() {
        frameSet.release(paletteIndex);
    }

    /**
     * Bounds of a frame, mirrored by the flags and moved by the origin.
     *
     * @return {x1, y1, x2, y2}.
     */
    public final int[] getBounds(int animation, int frame) {
        int n = frameSet.getBoundsPacked(animation, frame);

        // Packed as signed bytes x1, y1, width, height, from high to low. Example: 0xF8F01020
        // gives x1 -8, y1 -16, x2 8, y2 16.
        int x1 = n >> 24;
        int y1 = (byte) (n >> 16);
        int x2 = x1 + (byte) (n >> 8);
        int y2 = y1 + (byte) n;

        int fl = frameSet.getOrientation(animation, frame);
        // A mirror applies only when the frame allows it and the flag is set. Example: x -2..10
        // becomes -10..2.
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

        // A new array on every call.
        return new int[]{x1 + x, y1 + y, x2 + x, y2 + y};
    }
}
