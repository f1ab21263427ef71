/*
 * Loads frame sets from /frames.bin and shares each through a cache keyed by set index, counting
 * users so flushCache can drop sets nobody holds. create loads a set on first request and then
 * only counts another user; release takes that count back. step advances a sprite through an
 * animation's frames by their tick counts and tells the game when the animation ends. draw and
 * getBoundsPacked read the same per-frame record of seven shorts.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame set loaded from /frames.bin: one image per palette and, per animation,
 * its frames (image region, offset against the sprite's origin, game frames shown).
 */
public final class Frame {
    /**
     * Shorts per frame record: source x, y, width, height, left and top offsets, and ticks shown.
     */
    private static final int FRAME_SIZE = 7;
    private static Hashtable cache = new Hashtable();

    final int index;
    private int users;
    private Image[] images;
    private short[][] frames;

    private Frame(int index) {
        this.index = index;
    }

    /**
     * The palette plays no part in the cache key, so every palette of one index shares a single
     * set.
     */
    public static Frame create(int index, int palette) {
        Integer key = new Integer(index);
        Frame set = (Frame) cache.get(key);
        if (set == null) {
            set = new Frame(index);
            set.load();
            cache.put(key, set);
        }
        set.users++;
        return set;
    }

    public static void flushCache() {
        for (Enumeration keys = cache.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            // Only sets whose users count has fallen to zero or below leave the cache.
            if (((Frame) cache.get(key)).users <= 0) cache.remove(key);
        }
    }

    private void load() {
        try {
            DataInputStream stream = new DataInputStream(Main.openResource("/frames.bin"));
            stream.readInt();
            // Each earlier set is skipped by the byte length written before it.
            for (int i = 0; i < index; i++) {
                MathUtil.skipBytes(stream, stream.readInt());
            }
            stream.readInt();
            images = new Image[stream.readByte()];
            for (int i = 0; i < images.length; i++) {
                images[i] = MathUtil.readImage(stream);
            }
            frames = new short[stream.readByte()][];
            for (int i = 0; i < frames.length; i++) {
                // Width, height and ticks are read unsigned, while the offsets are read signed so
                // a frame can sit left of or above the origin.
                short[] data = frames[i] = new short[stream.readByte() * FRAME_SIZE];
                for (int j = 0; j < data.length; j += FRAME_SIZE) {
                    data[j] = stream.readShort();
                    data[j + 1] = stream.readShort();
                    data[j + 2] = (short) stream.readUnsignedByte();
                    data[j + 3] = (short) stream.readUnsignedByte();
                    data[j + 4] = stream.readByte();
                    data[j + 5] = stream.readByte();
                    data[j + 6] = (short) stream.readUnsignedByte();
                }
            }
            stream.close();
        } catch (Exception exception) {
            throw new IllegalStateException("Frame set " + index + " cannot be read.");
        }
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final void release(byte palette) {
        users--;
    }

    /**
     * Steps the sprite's frame; true once the animation has played to its end.
     */
    public final boolean step(Sprite sprite, int anim, int frame) {
        short[] data = frames[anim];
        // With a duration of 3, the first two calls only count ticks, and the third resets the
        // count and moves on.
        if (++sprite.frameTicks < data[frame * FRAME_SIZE + 6]) return false;

        sprite.frameTicks = 0;
        if ((frame + 1) * FRAME_SIZE < data.length) {
            sprite.frame = frame + 1;
            return false;
        }

        // A lastFrame of -1 loops the animation; any other value holds it on that frame, clamped
        // to the last one, and stops the sprite.
        if (sprite.lastFrame == -1) {
            sprite.frame = 0;
        } else {
            sprite.frame = Math.min(sprite.lastFrame, data.length / FRAME_SIZE - 1);
            sprite.active = false;
        }

        SpriteNode owner = sprite.owner;
        // The game is told only when the owner is drawing this sprite, or has none.
        if (owner != null && MathUtil.game != null && (owner.sprite() == sprite || owner.sprite() == null)) {
            MathUtil.game.animationEnded(sprite);
        }
        return true;
    }

    public final void draw(Graphics g, int x, int y, int anim, int frame, byte flags, byte palette, byte blend) {
        if (anim < 0 || anim >= frames.length) return;

        short[] data = frames[anim];
        int i = Math.min(frame, data.length / FRAME_SIZE - 1) * FRAME_SIZE;
        int width = data[i + 2];
        int height = data[i + 3];
        int left = data[i + 4];
        int top = data[i + 5];
        // Mirroring reflects the box about the origin: left -5 and width 12 become left -7, so the
        // frame spans -7 to 5 instead of -5 to 7.
        if ((flags & 4) != 0) left = -(left + width);
        if ((flags & 2) != 0) top = -(top + height);

        // A palette outside the loaded images falls back to the first image.
        Image image = images[palette >= 0 && palette < images.length ? palette : 0];
        // 2 mirrors horizontally, 1 vertically, 3 both (a half turn)
        int transform = ((flags & 4) != 0 ? 2 : 0) | ((flags & 2) != 0 ? 1 : 0);
        g.drawRegion(image, data[i], data[i + 1], width, height, transform, x + left, y + top, Graphics.TOP | Graphics.LEFT);
    }

    public final int getBoundsPacked(int anim, int frame) {
        short[] data = frames[anim];
        int i = Math.min(frame, data.length / FRAME_SIZE - 1) * FRAME_SIZE;
        // Packs left, top, width and height into one byte each, from high to low, so negative
        // offsets keep only their low eight bits.
        return (data[i + 4] & 0xff) << 24 | (data[i + 5] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
    }

    public final int getOrientation(int anim, int frame) {
        return 3;
    }
}
