/*
 * Renders text with bitmap fonts that are loaded once from the resource "/f". load fills the
 * static font table and the sheet images. Every other method indexes them by a style int whose low
 * five bits pick the font and whose next three bits pick the color sheet. draw copies each
 * character's rectangle from the sheet; for a character listed in accentedChars it draws a base
 * letter plus an accent glyph. It treats '~' as a switch between the two styles set by reset.
 * stringWidth follows the same advance rules, and wrap splits text into lines, adding '~' markers
 * at breaks to carry the toggle state; load must run and g must be set before draw.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * Character sets read by load; a font's charSet joins some of them, chosen by its flag bits, so
    * a glyph index is a position in that joined string.
    */
   private static String upperSet;
   private static String lowerSet;
   private static String digitSet;
   private static String symbolSetA;
   private static String symbolSetB;
   /**
    * accentedChars, baseChars and accents are indexed together: the character at position i of
    * accentedChars is drawn as baseChars.charAt(i) with accent code accents[i].
    */
   private static String accentedChars;
   private static String baseChars;
   private static byte[] accents;
   /**
    * Target of every drawRegion call in draw.
    */
   public static Graphics g;
   /**
    * defaultStyle and altStyle are the two styles '~' alternates between. colorToggle records
    * which one is active; being static, it carries over from one draw call to the next until
    * reset.
    */
   private static int defaultStyle;
   private static int altStyle;
   private static int currentStyle;
   private static boolean colorToggle;
   private static byte fontCount;
   private static BitmapFont[] fonts;
   private static Image[] images;
   /**
    * Bit 1 adds upperSet, bit 2 lowerSet, bit 4 digitSet and bit 8 a symbol set to charSet, in
    * that order.
    */
   private byte flags;
   private byte height;
   private byte spacing;
   private byte gap;
   private byte spaceWidth;
   /**
    * Added to a glyph's top to give the bottom edge of an accent drawn over it.
    */
   private byte accentOffset;
   /**
    * Index into images of this font's first color sheet; the sheets for its other colors follow,
    * so color c uses images[firstImage + c].
    */
   private byte firstImage;
   private byte colorCount;
   /**
    * One packed int per glyph: bits 24-31 are source x, 16-23 source y, 8-15 width and 0-7 height
    * in the sheet. Entries past charSet.length() hold accent glyphs.
    */
   private int[] glyphRects;
   /**
    * Vertical offset added to the draw y of each glyph, parallel to glyphRects.
    */
   private byte[] glyphOffsets;
   private String charSet;

   public static void load() {
      try {
         DataInputStream stream;
         // The stream is read in a fixed order: the font count, seven UTF sets, the accent table,
         // each font's record, then all sheet images.
         fontCount = (stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/f"))).readByte();
         upperSet = stream.readUTF();
         lowerSet = stream.readUTF();
         digitSet = stream.readUTF();
         symbolSetA = stream.readUTF();
         symbolSetB = stream.readUTF();
         accentedChars = stream.readUTF();
         baseChars = stream.readUTF();
         // The accent table length is an unsigned byte, so the table holds at most 255 entries.
         accents = new byte[stream.readUnsignedByte()];
         MathUtil.readFully(stream, accents);
         int imageCount = 0;
         fonts = new BitmapFont[fontCount];

         int index;
         for(index = 0; index < fontCount; ++index) {
            fonts[index] = new BitmapFont();
            BitmapFont font = fonts[index];
            font.flags = stream.readByte();
            font.height = stream.readByte();
            font.spacing = stream.readByte();
            font.gap = stream.readByte();
            font.spaceWidth = stream.readByte();
            // This byte is read only to keep the stream position right; its value is not kept.
            stream.readByte();
            font.accentOffset = stream.readByte();
            font.firstImage = stream.readByte();
            // The stored value is one less than the number of colors, so a stored 0 means one
            // sheet.
            font.colorCount = (byte)(stream.readByte() + 1);
            // The sum over all fonts sizes the images array and bounds the image loop below.
            imageCount += font.colorCount;
            byte fontFlags = font.flags;
            font.charSet = new String();
            if((fontFlags & 1) != 0) {
               font.charSet = font.charSet + upperSet;
            }

            if((fontFlags & 2) != 0) {
               font.charSet = font.charSet + lowerSet;
            }

            if((fontFlags & 4) != 0) {
               font.charSet = font.charSet + digitSet;
            }

            if((fontFlags & 8) != 0) {
               // Fonts with lowercase get symbolSetA; all others get symbolSetB.
               if((fontFlags & 2) != 0) {
                  font.charSet = font.charSet + symbolSetA;
               } else {
                  font.charSet = font.charSet + symbolSetB;
               }
            }

            // glyphCount can exceed charSet.length(); the extra entries are the accent glyphs that
            // draw addresses after the characters.
            int glyphCount = stream.readUnsignedByte();
            font.glyphRects = new int[glyphCount];
            font.glyphOffsets = new byte[glyphCount];

            for(int glyph = 0; glyph < font.glyphRects.length; ++glyph) {
               font.glyphRects[glyph] = stream.readInt();
            }

            MathUtil.readFully(stream, font.glyphOffsets);
         }

         images = new Image[imageCount];

         for(index = 0; index < imageCount; ++index) {
            byte variantCount = 0;
            // Bit 2 of the record's flag byte announces extra color variants that reuse this
            // image's buffer.
            if((stream.readByte() & 2) != 0) {
               variantCount = stream.readByte();
            }

            byte[] data = new byte[stream.readShort()];
            MathUtil.readFully(stream, data);
            images[index] = Image.createImage(data, 0, data.length);

            // further color variants patch the same image data
            for(int variant = 0; variant < variantCount; ++variant) {
               MathUtil.readChunk(stream, data, 41, stream.readUnsignedShort());
               // index is advanced here so each variant fills the next slot and the outer loop
               // carries on after the last one.
               ++index;
               images[index] = Image.createImage(data, 0, data.length);
            }
         }

         // If anything above throws, the empty catch discards the exception, close is skipped, and
         // fonts and images stay filled only as far as reading got.
         stream.close();
      } catch (Exception exception) {
      }
   }

   /**
    * Draws text anchored at (x, y). The HCENTER or RIGHT bit and the VCENTER or BOTTOM bit of
    * anchor move the start; without them it means left and top.
    */
   public static void draw(int style, String text, int x, int y, int anchor) {
      int fontIndex = style & 31;
      // For style 0x45 (69), the font is 69 & 31 = 5 and the color is (69 & 224) >> 5 = 2.
      int colorIndex = (style & 224) >> 5;
      int length = text.length();
      BitmapFont font = fonts[fontIndex];
      Image image = images[font.firstImage + colorIndex];
      int drawX = x;
      int drawY = y;
      if((anchor & Graphics.HCENTER) != 0) {
         // With a measured width of 40 and x = 100, drawing starts at 80; the width is taken with
         // the starting font for the whole string.
         drawX = x - (stringWidth(font, text) >> 1);
      } else if((anchor & Graphics.RIGHT) != 0) {
         drawX = x - stringWidth(font, text);
      }

      if((anchor & Graphics.VCENTER) != 0) {
         drawY = y - (font.height >> 1);
      } else if((anchor & Graphics.BOTTOM) != 0) {
         drawY = y - font.height;
      }

      for(int index = 0; index < length; ++index) {
         char ch;
         if((ch = text.charAt(index)) == '~') {
            // '~' toggles between the default and the alternative style
            int newStyle;
            // The first '~' after reset selects altStyle and the next one selects defaultStyle.
            // After an odd count of '~', the next call's first '~' selects defaultStyle.
            currentStyle = newStyle = (colorToggle = !colorToggle) ? altStyle : defaultStyle;
            font = fonts[newStyle & 31];
            image = images[font.firstImage + ((newStyle & 224) >> 5)];
         } else {
            int accent = 0;
            // Space and '_' only advance by spaceWidth and draw nothing.
            if(ch != ' ' && ch != '_') {
               if(ch == 'i') {
                  // An 'i' found in charSet is drawn with accent code 10, which maps to accent
                  // slot 8 below.
                  accent = 10;
               }

               int glyph;
               // A character missing from charSet is looked up in accentedChars and swapped for
               // its base letter. If no glyph results, nothing is drawn and drawX does not move.
               if((glyph = font.charSet.indexOf(ch)) < 0 && (glyph = accentedChars.indexOf(ch)) >= 0) {
                  accent = accents[glyph];
                  char baseChar = baseChars.charAt(glyph);
                  glyph = font.charSet.indexOf(baseChar);
               }

               if(glyph >= 0) {
                  int rect = font.glyphRects[glyph];
                  // The 255 masks make each byte unsigned, so coordinates and sizes run from 0 to
                  // 255.
                  int srcX = rect >>> 24 & 255;
                  int srcY = rect >> 16 & 255;
                  int glyphWidth = rect >> 8 & 255;
                  int glyphHeight = rect & 255;
                  byte glyphOffset = font.glyphOffsets[glyph];
                  g.drawRegion(image, srcX, srcY, glyphWidth, glyphHeight, 0, drawX, drawY + glyphOffset, Graphics.TOP | Graphics.LEFT);
                  if(accent > 0) {
                     // Codes 1 and 2 both map to slot 0, and a code n >= 2 maps to slot n - 2; for
                     // example, code 3 gives slot 1 and code 10 gives slot 8.
                     if(accent >= 2) {
                        --accent;
                     }

                     --accent;
                     // accent glyphs follow the regular characters
                     int accentRect = font.glyphRects[font.charSet.length() + accent];
                     int accentSrcX = accentRect >>> 24 & 255;
                     int accentSrcY = accentRect >> 16 & 255;
                     int accentWidth = accentRect >> 8 & 255;
                     int accentHeight = accentRect & 255;
                     // Subtraction binds before >>, so the accent is centered: a 7-wide glyph with
                     // a 3-wide accent gives an offset of 2.
                     int accentX = drawX + (glyphWidth - accentWidth >> 1);
                     // accentY is the accent's bottom edge, since the accent is drawn at accentY -
                     // accentHeight.
                     int accentY = drawY + glyphOffset + font.accentOffset;
                     if(accent == 0) {
                        // The slot-0 accent sits 2 pixels right of center.
                        accentX += 2;
                     }

                     g.drawRegion(image, accentSrcX, accentSrcY, accentWidth, accentHeight, 0, accentX, accentY - accentHeight, Graphics.TOP | Graphics.LEFT);
                  }

                  // Each drawn glyph advances by its width plus the font's spacing, the same
                  // amount stringWidth adds.
                  drawX += glyphWidth + font.spacing;
               }
            } else {
               drawX += font.spaceWidth;
            }
         }
      }

   }

   /**
    * The color bits of style do not change the width.
    */
   public static int stringWidth(int style, String text) {
      return stringWidth(fonts[style & 31], text);
   }

   public static int fontHeight(int style) {
      return fonts[style & 31].height;
   }

   /**
    * Height plus gap gives the distance from one line's top to the next.
    */
   public static int getLineHeight(int style) {
      BitmapFont font = fonts[style & 31];
      return font.height + font.gap;
   }

   public static int getLineGap(int style) {
      return fonts[style & 31].gap;
   }

   /**
    * Sums the same advances as draw: '~' adds nothing and space or '_' adds spaceWidth. Each glyph
    * found adds its width plus spacing, and other characters add nothing. Widths 5 and 6 with
    * spacing 1 make "ab" 13 wide, trailing spacing included.
    */
   private static int stringWidth(BitmapFont font, String text) {
      int length = text.length();
      int width = 0;

      for(int index = 0; index < length; ++index) {
         char ch;
         if((ch = text.charAt(index)) != '~') {
            if(ch != ' ' && ch != '_') {
               int glyph;
               if((glyph = font.charSet.indexOf(ch)) < 0 && (glyph = accentedChars.indexOf(ch)) >= 0) {
                  char baseChar = baseChars.charAt(glyph);
                  glyph = font.charSet.indexOf(baseChar);
               }

               if(glyph >= 0) {
                  width += (font.glyphRects[glyph] >> 8 & 255) + font.spacing;
               }
            } else {
               width += font.spaceWidth;
            }
         }
      }

      return width;
   }

   /**
    * After this, the next '~' drawn selects altStyle; currentStyle starts at defaultStyle.
    */
   public static void reset(int defaultStyle, int altStyle) {
      BitmapFont.defaultStyle = currentStyle = defaultStyle;
      BitmapFont.altStyle = altStyle;
      colorToggle = false;
   }

   /**
    * Splits text into lines no wider than maxWidth. Lines break at each '|'; when a line
    * overflows, they break at its last space, or before the overflowing character if it has none.
    */
   public static String[] wrap(String text, int maxWidth, int style) {
      // Text that fits and holds no '|' is returned as a single line.
      if(stringWidth(style, text) <= maxWidth && text.indexOf('|') == -1) {
         return new String[]{text};
      } else {
         Vector lines = new Vector();
         int lineStart = 0;
         int pos = 0;
         int breakPos = 1;
         // colorOn flips on each '~' scanned, and colorAtBreak is its value when breakPos was
         // recorded. reopenColor is 1 exactly when the last emitted line got a trailing '~', so
         // the next line gets a leading '~'.
         int colorOn = 0;
         int reopenColor = 0;
         int colorAtBreak = 0;

         while(lineStart <= pos) {
            // Past the end, ch counts as '|', so the same branch as an explicit break flushes the
            // final line.
            char ch = '|';
            if(pos < text.length()) {
               ch = text.charAt(pos);
            }

            if(pos < text.length() && ch != '|') {
               // The substring includes the current character; stringWidth ignores '~', so markers
               // never count toward width.
               if(stringWidth(style, text.substring(lineStart, pos + 1)) > maxWidth) {
                  // line is full: break at the last space (with none on the line, before this character) and carry the '~' state over
                  if(breakPos < lineStart || breakPos >= pos || text.charAt(breakPos) != ' ') {
                     // Math.max keeps at least one character per line: if the first character
                     // alone overflows, breakPos becomes lineStart + 1 and scanning still
                     // advances.
                     breakPos = Math.max(pos, lineStart + 1);
                     colorAtBreak = colorOn;
                  }

                  // Scanning restarts at breakPos, so colorOn is rewound to its value there; each
                  // '~' after the break is counted again on the next line.
                  colorOn = colorAtBreak;
                  // A leading '~' is added when reopenColor is set, and a trailing '~' when
                  // exactly one of colorOn and reopenColor is set. A line entered with reopenColor
                  // 0 that turned color on becomes "text~" and sets reopenColor to 1.
                  if(colorAtBreak != 0 && reopenColor != 0) {
                     lines.addElement("~" + text.substring(lineStart, breakPos));
                     colorOn = 0;
                     reopenColor = 0;
                  } else if(colorOn != 0 && reopenColor == 0) {
                     lines.addElement(text.substring(lineStart, breakPos) + "~");
                     colorOn = 0;
                     reopenColor = 1;
                  } else if(colorOn == 0 && reopenColor != 0) {
                     lines.addElement("~" + text.substring(lineStart, breakPos) + "~");
                     colorOn = 1;
                     reopenColor = 1;
                  } else {
                     lines.addElement(text.substring(lineStart, breakPos));
                  }

                  // The space at the break is dropped so the next line does not begin with it.
                  if(breakPos < text.length() && text.charAt(breakPos) == ' ') {
                     ++breakPos;
                  }

                  lineStart = breakPos;
                  pos = breakPos;
                  continue;
               }

               if(ch == '~') {
                  colorOn = colorOn == 0 ? 1 : 0;
                  ++pos;
                  continue;
               }

               if(ch == ' ') {
                  breakPos = pos;
                  ++pos;
                  colorAtBreak = colorOn;
                  continue;
               }

               ++pos;
               continue;
            }

            // end of text or explicit '|' line break
            if(colorOn != 0 && reopenColor != 0) {
               // Applies the same marker rule as the overflow branch to the line ending at pos,
               // which excludes the '|'.
               lines.addElement("~" + text.substring(lineStart, pos));
               colorOn = 0;
               reopenColor = 0;
            } else if(colorOn != 0 && reopenColor == 0) {
               lines.addElement(text.substring(lineStart, pos) + "~");
               colorOn = 0;
               reopenColor = 1;
            } else if(colorOn == 0 && reopenColor != 0) {
               lines.addElement("~" + text.substring(lineStart, pos) + "~");
               colorOn = 1;
               reopenColor = 1;
            } else {
               lines.addElement(text.substring(lineStart, pos));
            }

            if(pos >= text.length()) {
               break;
            }

            // Skips the '|' and moves breakPos to the new line start, so a space from the previous
            // line is never used.
            ++pos;
            lineStart = pos;
            breakPos = pos;
         }

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      }
   }
}
