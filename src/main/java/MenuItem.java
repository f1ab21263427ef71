/*
 * Describes one menu entry and draws it. type decides what data holds (a String, String[], int[]
 * of label indices, Image or Sprite) and how the entry is measured and painted. Text comes either
 * from data or from MathUtil.labels via labelIndex. Constructors set the font from the type and
 * compute itemHeight, which Menu adds up for layout and scrolling; setPrefixIndex recomputes it
 * because a prefix adds height. selectedOption is the chosen entry of a STRING_RADIOS item and is
 * changed by cycleOption.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
	// Item types
	public static final byte STRING_RESIZE = 0;
	public static final byte STRING = 1;
	public static final byte MULTI = 2;
	public static final byte IMAGE = 3;
	public static final byte STRING_RADIOS = 4;
	public static final byte ANIM = 5;
	public static final byte IMG_TEXT = 6;
	public static final byte IMG_NUM = 7;

	public static final String[] TALLY_MARKS = new String[]
	{
		"",
		"II",
		"IIII",
		"IIIIII",
		"IIIIIIII"
	};




	public int index;




	public byte type;




	protected Object data;



	/**
	 * Label shown above the item; when set, it adds one font-0 line to itemHeight.
	 */
	private int prefixIndex = -1;



	/**
	 * Index into MathUtil.labels that is used instead of data for the text; -1 means none.
	 */
	private int labelIndex = -1;


	public int fontId;


	public int itemHeight;


	public int imageOffsetX;


	public boolean visible = true;


	public boolean selectable = true;


	public byte selectedOption = 0;


	public Menu submenu;
	private boolean dirty = false;


	public MenuItem(byte type, int labelId) {
		// Negative ids leave labelIndex at -1, so the text then comes from data.
		if (labelId >= 0) labelIndex = labelId;
		this.type = type;
		fontId = defaultFont();
		computeWidth();
		itemHeight = computeHeight();
	}

	public MenuItem(byte type, Object content) {
		this.type = type;
		data = content;
		fontId = defaultFont();
		computeWidth();
		itemHeight = computeHeight();
	}

	public MenuItem(byte type, int fontStyle, Object content) {
		this.type = type;
		data = content;
		fontId = fontStyle;
		computeWidth();
		itemHeight = computeHeight();
	}

	/**
	 * For an animated item the height is given directly, since a Sprite is not measured here.
	 */
	public MenuItem(Sprite sprite, int select, int height) {
		type = ANIM;
		data = sprite;
		itemHeight = height;
	}


	public final void setPrefixIndex(int idx) {
		prefixIndex = idx;
		itemHeight = computeHeight();
	}


	private int defaultFont() {
		switch (type) {
			case STRING_RESIZE:
			case STRING_RADIOS:
				return 0;
			case STRING:
			case MULTI:
				return 3;
			case IMG_TEXT:
				return 32;
			default:
				return 3;
		}
	}

	private int computeHeight() {
		int extraHeight = 0;
		if (prefixIndex >= 0) {
			extraHeight = BitmapFont.fontHeight(0);
		}

		int lineCount;
		switch (type) {
			case STRING:
			case STRING_RADIOS:
			case IMG_NUM:
				return BitmapFont.getLineHeight(fontId) + extraHeight;
			case STRING_RESIZE:
			case IMG_TEXT:
				// A single string or label takes one line and a String[] takes one line per entry;
				// anything else has no height.
				if (data instanceof String || labelIndex >= 0) {
					return BitmapFont.getLineHeight(fontId) + extraHeight;
				}

				if (data instanceof String[]) {
					return BitmapFont.getLineHeight(fontId) * ((String[]) data).length + extraHeight;
				} else {
					return 0;
				}
			case IMAGE:
				if (data != null)
					return ((Image) data).getHeight() + extraHeight;
				return 0;
			// Multi-line text drops the gap under its last line: 3 lines of height 12 with a gap
			// of 2 give 34.
			case MULTI:
				lineCount = ((String[]) data).length;
				int totalHeight = BitmapFont.getLineHeight(fontId) * lineCount;
				
				totalHeight -= BitmapFont.getLineGap(fontId);
				return totalHeight + extraHeight;
		}

		return 0;
	}

	private int computeWidth() {
		switch (type) {
			case STRING_RESIZE:
			case STRING_RADIOS:
			case IMG_TEXT:
				if (labelIndex >= 0) {
					return BitmapFont.stringWidth(fontId, MathUtil.labels[labelIndex]);
				} else if (data instanceof String) {
					return BitmapFont.stringWidth(fontId, (String) data);
				}
				return 0;
			case STRING:
				return BitmapFont.stringWidth(fontId, (String) data);
			case IMAGE:
				if (data != null)
					return ((Image) data).getWidth();
				return 0;
			default:
				return 0;
		}
	}


	public final void paint(Graphics g, int x, int y, int anchor, int containerWidth) {
		if (type == -1) return;

		if (visible) {

			if (prefixIndex >= 0) {
				BitmapFont.draw(fontId, MathUtil.labels[prefixIndex], x, y, anchor);
				// The prefix is drawn in the item's font but advances by font 0's height, which
				// matches computeHeight.
				y += BitmapFont.fontHeight(0);
			}

			if (type != ANIM && type != IMAGE) {
				// Text is pushed down by half the line gap so it sits centred in its line.
				y += BitmapFont.getLineGap(fontId) / 2;
			}

			int lineHeight;
			String[] lines;

			switch (type) {
				case STRING_RESIZE:
				case IMG_TEXT:
					if (labelIndex >= 0) {
						BitmapFont.draw(fontId, MathUtil.labels[labelIndex], x, y, anchor);
					} else {
						BitmapFont.draw(fontId, (String) data, x, y, anchor);
					}
					break;
				case STRING:
					BitmapFont.draw(fontId, (String) data, x, y, anchor);
					break;
				case ANIM:

					((Sprite) data).paint(g, x + imageOffsetX, y);
					break;
				case IMAGE:
					Image img;
					if ((img = (Image) data) != null)
						g.drawImage(img, x + imageOffsetX, y, anchor);
					break;
				case MULTI:

					lines = (String[]) data;
					lineHeight = BitmapFont.getLineHeight(fontId);
					int clipTop;
					int clipBottom = (clipTop = g.getClipY()) + g.getClipHeight();

					for (int k = 0; k < lines.length; k++) {
						// Lines ending above the clip are skipped without drawing, and drawing
						// stops once a line passes the clip bottom. With clipTop 50, lineHeight 12
						// and y 20, the first two lines are skipped and the third, at 44, is
						// drawn.
						if (y + lineHeight < clipTop) {
							y += lineHeight;
						} else {
							BitmapFont.draw(fontId, lines[k], x, y, anchor);
							if ((y += lineHeight) > clipBottom) break;
						}
					}
					break;
				case STRING_RADIOS:

					if (data instanceof String[]) {
						// Options are either strings or indices into MathUtil.labels.
						BitmapFont.draw(fontId, ((String[]) data)[selectedOption], x, y, anchor);
					} else if (data instanceof int[]) {
						BitmapFont.draw(fontId, MathUtil.labels[((int[]) data)[selectedOption]], x, y, anchor);
					}
					break;
				case IMG_NUM:
					lines = (String[]) data;
					// The two strings are spread across containerWidth around x, the first
					// left-aligned and the second right-aligned.
					BitmapFont.draw(fontId, lines[0], x - containerWidth / 2, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.draw(fontId, lines[1], x + containerWidth / 2, y, Graphics.TOP | Graphics.RIGHT);
					break;
			}
		}
	}

	public final void dispose() {
		// Animated items release their sprite; data is dropped for every type.
		if ((type == ANIM))
		{
			((Sprite) data).release();
		}
		data = null;
	}

	/**
	 * Key 16384 steps forward and 4096 steps back, wrapping at both ends: with 3 options, 2 goes
	 * to 0 and 0 goes to 2. Other types and keys leave the option unchanged.
	 */
	public final void cycleOption(int keyCode) {
		if (type == STRING_RADIOS) {

			if (keyCode == 16384) {
				if (data instanceof String[]) {

					if ((++selectedOption) > (((String[]) data).length - 1)) {
						selectedOption = 0;
					}
				} else if (data instanceof int[]) {
					if ((++selectedOption) > (((int[]) data).length - 1)) {
						selectedOption = 0;
					}
				}
			} else if (keyCode == 4096) {
				if (data instanceof String[]) {

					if ((--selectedOption) < 0) {
						selectedOption = (byte)((String[]) data).length;
						selectedOption--;
					}
				} else if (data instanceof int[]) {
					if ((--selectedOption) < 0) {
						selectedOption = (byte)((int[]) data).length;
						selectedOption--;
					}
				}
			}
		}
	}
}
