/*
 * Keeps an ordered list of MenuItems and turns key presses and timer ticks into focus moves, pixel
 * scrolling and calls on navigator. kind picks the behaviour: 0 moves focus one item at a time, 1
 * (set by addLines) pages through the items, and 2 scrolls the whole content by pixels. layout()
 * resets focus and the firstVisible..lastVisible window that paint() draws; scroll() and
 * updateVisibleRange() then keep that window around focusIndex. update() measures elapsed time for
 * pixel scrolling and advances animated items.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	private Vector items;
	public int focusIndex = -1;
	private int firstVisible = 0;
	private int lastVisible = 0;
	private int anchor = Graphics.TOP | Graphics.HCENTER;
	protected int defaultIndex = -1;

	public byte mode = -1;


	public int width;
	public int height;


	public int posX;


	public int posY;


	private int contentOffset;


	public int scrollY;

	public int contentHeight;


	public boolean wrap = true;

	public byte kind = 0;
	public MenuItem leftItem;
	public MenuItem rightItem;
	public MathUtil navigator;
	private int totalHeight;
	public boolean frozen = false;
	public int centerX = 160;
	public Menu upMenu;
	public Menu downMenu;
	public boolean scrollUpRequested;
	public boolean scrollDownRequested;
	private long lastTickMillis;
	private int frameDelta;


	public Menu(int x, int y, int width, int height, int defaultFocus) {
		this.width = width;
		this.height = height;
		this.posX = x;
		this.posY = y;

		// With the default TOP|HCENTER anchor, items are drawn at posX + width/2, so a width of
		// 200 gives a contentOffset of 100. The LEFT check only matters if anchor changes.
		if ((anchor & Graphics.HCENTER) != 0) contentOffset = width / 2;
		if ((anchor & Graphics.LEFT) != 0) contentOffset = 0;
		
		defaultIndex = defaultFocus;
		items = new Vector();
	}

	public final void addItem(MenuItem item) {
		items.addElement(item);
	}

	public final int getItemCount() {
		return items.size();
	}

	public final MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}


	/**
	 * data must be a String[]; each entry becomes one STRING item.
	 */
	public final void addLines(byte itemType, Object data) {
		kind = 1;
		for (int i = 0; i < ((String[]) data).length; i++) {
			addItem(new MenuItem(MenuItem.STRING, ((String[]) data)[i]));
		}
	}

	public final MenuItem getSelectedItem() {
		return (MenuItem) items.elementAt(focusIndex);
	}

	public final void clearItems() {
		items.removeAllElements();
	}

	public final void layout() {
		firstVisible = 0;
		contentHeight = 0;

		// For pixel-scrolled content, every item counts toward totalHeight, visible or not, and
		// scrolling starts at the top.
		if (kind == 2) {
			focusIndex = firstVisible;
			lastVisible = items.size() - 1;
			totalHeight = 0;
			scrollY = 0;

			for (int i = items.size() - 1; i >= 0; i--) {
				MenuItem item = (MenuItem) items.elementAt(i);


				totalHeight += item.itemHeight;
			}

			contentHeight = totalHeight;
		} else {
			if (!items.isEmpty()) {

				MenuItem item;
				// Focus starts on the first visible item; the loop expects at least one visible
				// item when the list is non-empty.
				while (!(item = (MenuItem) items.elementAt(firstVisible)).visible) 
					firstVisible++;
				
				focusIndex = firstVisible;
				lastVisible = firstVisible;

				// contentHeight sums only visible items, and centerContent() compares it with
				// height.
				for (int i = items.size() - 1; i >= 0; i--) {
					if ((item = (MenuItem) items.elementAt(i)).visible) 
						contentHeight += item.itemHeight;
				}
			} else {
				focusIndex = -1;
			}
		}

		// Since focusIndex equals firstVisible here, this fills lastVisible forward with as many
		// visible items as fit in height.
		updateVisibleRange();
	}


	public final void centerContent() {
		// Only shorter content is centred: height 100 and contentHeight 60 give scrollY 20.
		// Otherwise scrollY is left as it is.
		if (height > contentHeight) {
			scrollY = (height - contentHeight) / 2;
		}
	}


	public final void paint(Graphics g) {
		MathUtil.saveClip(g);
		int x = posX;
		int y = posY;


		// Soft-key items sit at the bottom corners, raised 4 pixels, or 6 for image items.
		if (leftItem != null && leftItem.visible) {
			int parenOffset = 4;
			if (leftItem.type == MenuItem.IMAGE) parenOffset += 2;
			leftItem.paint(g, 3, 213 - parenOffset, Graphics.BOTTOM | Graphics.LEFT, 0);
		}

		if (rightItem != null && rightItem.visible) {
			int parenOffset = 4;
			if (rightItem.type == MenuItem.IMAGE) parenOffset += 2;
			rightItem.paint(g, 317, 213 - parenOffset, Graphics.BOTTOM | Graphics.RIGHT, 0);
		}

		if (!frozen) {
			boolean canScrollUp = false;
			boolean canScrollDown = false;

			// In kind 2 the arrows follow the pixel offset. Otherwise both arrows always show
			// while wrap is on; without wrap, an arrow needs a visible neighbour of the focused
			// item in that direction.
			if (kind == 2) {
				canScrollUp = scrollY < 0;
			} else {
				canScrollUp = !(!wrap && (focusIndex <= 0 || 
				!((MenuItem) items.elementAt(focusIndex - 1)).visible));
			}

			if (kind == 2) {
				canScrollDown = -scrollY < totalHeight - height;
			} else {
				canScrollDown = !(!wrap && (focusIndex >= items.size() - 1 || 
				!((MenuItem) items.elementAt(focusIndex + 1)).visible));
			}

			int centerX = this.centerX == 0 ? 160 : this.centerX;
			Image arrow;

			// The down arrow goes left of centerX and the up arrow right of it, each 4 pixels
			// away.
			if (canScrollDown) {
				arrow = MathUtil.icons[5];
				g.drawImage(arrow, centerX - 4 - arrow.getWidth(), 210 - arrow.getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			if (canScrollUp) {
				arrow = MathUtil.icons[6];
				g.drawImage(arrow, centerX + 4, 210 - arrow.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}

		x += contentOffset;
		y += scrollY;


		if (kind == 2) {
			g.setClip(posX, posY, width, height);
			BitmapFont.reset(3, 3);
		}

		if (!items.isEmpty()) {
			for (int n = firstVisible; n <= lastVisible; n++) {

				MenuItem item;
				if ((item = (MenuItem) items.elementAt(n)).visible) {
					// The focused text or option item is drawn in font 32, and its own font is
					// restored afterwards so the highlight does not stick.
					if (item.type == MenuItem.STRING_RESIZE || item.type == MenuItem.STRING_RADIOS) {
						if (focusIndex == n) {
							int prevFont = item.fontId;
							item.fontId = 32;
							item.paint(g, x, y, anchor, width);
							item.fontId = prevFont;
						} else {
							item.paint(g, x, y, anchor, width);
						}
					} else {
						item.paint(g, x, y, anchor, width);
					}
					// Invisible items take no vertical space.
					y += item.itemHeight;
				}
			}
		}
		MathUtil.restoreClip(g);
	}

	public final void update() {
		long now;
		// Elapsed time becomes 60ths of a second, rounded and capped at one second: 33 ms gives
		// (1980+500)/1000 = 2. lastTickMillis only advances once at least one tick has passed, so
		// intervals under 9 ms add up instead of being lost.
		long rawDelta = (now = System.currentTimeMillis()) - lastTickMillis;
		long clamped = Math.min(rawDelta, 1000L);
		frameDelta = (int) ((60L * clamped + 500L) / 1000L);
		if (frameDelta > 0) {
			lastTickMillis = now;
		}

		// Pixel scrolling for kind 2 happens here, by frameDelta pixels per call, for as long as a
		// request flag is set.
		if (scrollUpRequested) {
			scroll(true);
		} else if (scrollDownRequested) {
			scroll(false);
		}

		// ANIM items hold a Sprite in data, and each one is advanced once per update.
		for (int i = items.size() - 1; i >= 0; i--) {

			MenuItem item;
			if ((item = (MenuItem) items.elementAt(i)).type == MenuItem.ANIM) {
				((Sprite) item.data).advance();
			}
		}
	}


	// keyCode and gameAction carry the game's own key bit flags
	public final void handleKey(int keyCode, int gameAction) {

		// On select, a left soft key with a submenu switches navigator.current to that submenu.
		// Otherwise the left item or the focused item is activated; a focused item with a submenu
		// instead opens that menu after laying it out. Focused items are chosen only while
		// leftItem is set.
		if (keyCode == 2 || keyCode == 8192 || gameAction == 8) {
			if (leftItem != null && leftItem.visible && leftItem.submenu != null) {
				navigator.current = leftItem.submenu;
				navigator.activate(this, leftItem);
				return;
			}
			if (kind == 2 && leftItem != null) {
				navigator.activate(this, leftItem);
				return;
			}

			if (focusIndex >= 0 && leftItem != null) {
				MenuItem selected;
				if ((selected = getSelectedItem()).submenu != null) {
					navigator.current = selected.submenu;
					selected.submenu.layout();
					return;
				}
				navigator.activate(this, selected);
			}
		} else {
			// Key 4 acts on the right soft item, switching to its submenu first if it has one.
			if (keyCode == 4) {
				if (rightItem != null && rightItem.visible) {
					if (rightItem.submenu != null) {
						navigator.current = rightItem.submenu;
					}

					navigator.activate(this, rightItem);
				}
			} else {
				// In kind 2, keys only set request flags, and update() does the scrolling.
				if (kind == 2) {
					if (keyCode == 65536 || gameAction == 32) scrollUpRequested = true;
					else if (keyCode == 1024 || gameAction == 16) scrollDownRequested = true;
				} else {
					// past items that can't be chosen, at most once round the list
					int steps = items.size();
					do {
						if (keyCode == 65536 || gameAction == 32) scroll(true);
						else if (keyCode == 1024 || gameAction == 16) scroll(false);
						
						// With an empty list focusIndex may be -1, so this check stops the loop
						// before that index is read.
						if (items.size() == 0) break;
					}
					while (--steps > 0 && (!((MenuItem) items.elementAt(focusIndex)).visible || 
					!((MenuItem) items.elementAt(focusIndex)).selectable));
				}

				// Keys 4096/action 64 and 16384/action 128 move to upMenu or downMenu when one is
				// linked. Otherwise they cycle the focused item's option back or forward and
				// report the new choice to navigator.
				if (keyCode != 16384 && gameAction != 128) {
					if (keyCode == 4096 || gameAction == 64) {
						if (upMenu != null) {
							navigator.current = upMenu;
							upMenu.layout();
						} else if (items.size() > 0) {
							MenuItem item;
							(item = getSelectedItem()).cycleOption(4096);
							navigator.activate(item, item.selectedOption);

						}
					}
				} else if (downMenu != null) {
					navigator.current = downMenu;
					downMenu.layout();
				} else if (items.size() > 0) {
					MenuItem item;
					(item = getSelectedItem()).cycleOption(16384);
					navigator.activate(item, item.selectedOption);

				}
			}
		}
	}

	// forward moves the focus to the following item (or scrolls the content on); otherwise back
	private void scroll(boolean forward) {
		int itemCount = items.size();

		if (forward) {
			if (focusIndex < itemCount - 1 || kind == 2) {
				// In paged mode, the item after lastVisible becomes both the focus and the first
				// item of the next page, and the range refills forward.
				if (kind == 1) {
					if (lastVisible + 1 < itemCount) {
						focusIndex = (firstVisible = lastVisible + 1);
						
						updateVisibleRange();
					}
				} else if (kind == 2) {
					// remaining is the number of pixels still hidden below the view. For example,
					// totalHeight 300, height 200 and scrollY -90 leave 10, so a frameDelta of 2
					// moves scrollY to -92; scrolling never goes past the end.
					int remaining = totalHeight - height + scrollY;
					if (remaining > 0) scrollY -= (frameDelta < remaining) ? frameDelta : remaining;
					

					return;
				} else {
					focusIndex++;
					updateVisibleRange();
				}
			} else if (wrap) {
				// Wrapping past the last item returns focus to the top.
				focusIndex = 0;
				updateVisibleRange();
			}
		} else if (focusIndex > 0 || kind == 2) {
			if (kind == 1) {
				// Paging back gives focus to the item before firstVisible. Focus is then at or
				// above firstVisible, so updateVisibleRange rebuilds the page forward from it.
				if (firstVisible - 1 >= 0) {
					focusIndex = lastVisible = firstVisible - 1;
					updateVisibleRange();
				}
			} else if (kind == 2) {
				// Scrolling up stops at a scrollY of 0.
				int remaining = -scrollY;
				scrollY += (frameDelta < remaining) ? frameDelta : remaining;
			} else {
				focusIndex--;
				updateVisibleRange();
			}
		} else if (wrap) {
			// Wrapping before the first item moves focus to the last.
			focusIndex = itemCount - 1;
			updateVisibleRange();
		}
	}

	private void updateVisibleRange() {
		int itemCount = items.size();
		int availableHeight = height;

		if (kind == 2) return;
		if (focusIndex == -1) return;

		// When focus is at or above the window, the window starts at focus and grows forward while
		// the visible heights fit. With height 60 and 20-pixel items, focus 0 gives lastVisible 2.
		if (focusIndex <= firstVisible) {
			firstVisible = focusIndex;
			int i = firstVisible;
			MenuItem item;
			while (i < itemCount) {
				// Invisible items are skipped and use no height.
				if ((item = (MenuItem) items.elementAt(i)).visible) {
					if ((availableHeight -= item.itemHeight) >= 0) {
						lastVisible = i;
					} else {
						return;
					}
				}
				i++;
			}
		} else if (focusIndex > lastVisible) {
			// When focus is below the window, the window ends at focus and grows backward while
			// the items fit. If focus lies between the ends, the window is left unchanged.
			lastVisible = focusIndex;


			for (int i = lastVisible; i >= 0; i--) {

				MenuItem item;
				if ((item = (MenuItem) items.elementAt(i)).visible) {
					if ((availableHeight -= item.itemHeight) >= 0) {
						firstVisible = i;
					} else {
						break;
					}
				}
			}

		}
	}


	/**
	 * Releases each item's data, ANIM sprites included, and drops the soft-key items; the item
	 * list itself is kept.
	 */
	public final void dispose() {
		for (int i = 0; i < items.size(); i++) {

			((MenuItem) items.elementAt(i)).dispose();
		}

		leftItem = rightItem = null;
	}
}
