import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   private static String upperSet;
   private static String lowerSet;
   private static String digitSet;
   private static String symbolSetA;
   private static String symbolSetB;
   private static String charMap;
   private static String charMapAlt;
   private static byte[] charIndex;
   public static Graphics g;
   private static int defaultColor;
   private static int altColor;
   private static int currentColor;
   private static boolean colorToggle;
   private static byte glyphSetCount;
   private static BitmapFont[] glyphs;
   private static Image[] images;
   private byte flags;
   private byte height;
   private byte spacing;
   private byte gap;
   private byte spaceWidth;
   private byte offsetY;
   private byte imageOffset;
   private byte frameCount;
   private int[] codepoints;
   private byte[] widths;
   private String charSet;

   public static void load() {
      try {
         DataInputStream stream;
         glyphSetCount = (stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/f"))).readByte();
         upperSet = stream.readUTF();
         lowerSet = stream.readUTF();
         digitSet = stream.readUTF();
         symbolSetA = stream.readUTF();
         symbolSetB = stream.readUTF();
         charMap = stream.readUTF();
         charMapAlt = stream.readUTF();
         charIndex = new byte[stream.readUnsignedByte()];
         MathUtil.readFully(stream, charIndex);
         int imageCount = 0;
         glyphs = new BitmapFont[glyphSetCount];

         int index;
         for(index = 0; index < glyphSetCount; ++index) {
            glyphs[index] = new BitmapFont();
            BitmapFont font = glyphs[index];
            font.flags = stream.readByte();
            font.height = stream.readByte();
            font.spacing = stream.readByte();
            font.gap = stream.readByte();
            font.spaceWidth = stream.readByte();
            stream.readByte();
            font.offsetY = stream.readByte();
            font.imageOffset = stream.readByte();
            font.frameCount = (byte)(stream.readByte() + 1);
            imageCount += font.frameCount;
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
               if((fontFlags & 2) != 0) {
                  font.charSet = font.charSet + symbolSetA;
               } else {
                  font.charSet = font.charSet + symbolSetB;
               }
            }

            int glyphCount = stream.readUnsignedByte();
            font.codepoints = new int[glyphCount];
            font.widths = new byte[glyphCount];

            for(int glyph = 0; glyph < font.codepoints.length; ++glyph) {
               font.codepoints[glyph] = stream.readInt();
            }

            MathUtil.readFully(stream, font.widths);
         }

         images = new Image[imageCount];

         for(index = 0; index < imageCount; ++index) {
            byte variantCount = 0;
            if((stream.readByte() & 2) != 0) {
               variantCount = stream.readByte();
            }

            byte[] data = new byte[stream.readShort()];
            MathUtil.readFully(stream, data);
            images[index] = Image.createImage(data, 0, data.length);

            // further color variants patch the same image data
            for(int variant = 0; variant < variantCount; ++variant) {
               MathUtil.readChunk(stream, data, 41, stream.readUnsignedShort());
               ++index;
               images[index] = Image.createImage(data, 0, data.length);
            }
         }

         stream.close();
      } catch (Exception exception) {
      }
   }

   public static void draw(int style, String text, int x, int y, int anchor) {
      int fontIndex = style & 31;
      int colorIndex = (style & 224) >> 5;
      int length = text.length();
      BitmapFont font = glyphs[fontIndex];
      Image image = images[font.imageOffset + colorIndex];
      int drawX = x;
      int drawY = y;
      if((anchor & Graphics.HCENTER) != 0) {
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
            currentColor = newStyle = (colorToggle = !colorToggle) ? altColor : defaultColor;
            font = glyphs[newStyle & 31];
            image = images[font.imageOffset + ((newStyle & 224) >> 5)];
         } else {
            int accent = 0;
            if(ch != ' ' && ch != '_') {
               if(ch == 'i') {
                  accent = 10;
               }

               int glyph;
               if((glyph = font.charSet.indexOf(ch)) < 0 && (glyph = charMap.indexOf(ch)) >= 0) {
                  accent = charIndex[glyph];
                  char baseChar = charMapAlt.charAt(glyph);
                  glyph = font.charSet.indexOf(baseChar);
               }

               if(glyph >= 0) {
                  int rect = font.codepoints[glyph];
                  int srcX = rect >>> 24 & 255;
                  int srcY = rect >> 16 & 255;
                  int glyphWidth = rect >> 8 & 255;
                  int glyphHeight = rect & 255;
                  byte glyphOffset = font.widths[glyph];
                  g.drawRegion(image, srcX, srcY, glyphWidth, glyphHeight, 0, drawX, drawY + glyphOffset, Graphics.TOP | Graphics.LEFT);
                  if(accent > 0) {
                     if(accent >= 2) {
                        --accent;
                     }

                     --accent;
                     // accent glyphs follow the regular characters
                     int accentRect = font.codepoints[font.charSet.length() + accent];
                     int accentSrcX = accentRect >>> 24 & 255;
                     int accentSrcY = accentRect >> 16 & 255;
                     int accentWidth = accentRect >> 8 & 255;
                     int accentHeight = accentRect & 255;
                     int accentX = drawX + (glyphWidth - accentWidth >> 1);
                     int accentY = drawY + glyphOffset + font.offsetY;
                     if(accent == 0) {
                        accentX += 2;
                     }

                     g.drawRegion(image, accentSrcX, accentSrcY, accentWidth, accentHeight, 0, accentX, accentY - accentHeight, Graphics.TOP | Graphics.LEFT);
                  }

                  drawX += glyphWidth + font.spacing;
               }
            } else {
               drawX += font.spaceWidth;
            }
         }
      }

   }

   public static int stringWidth(int style, String text) {
      return stringWidth(glyphs[style & 31], text);
   }

   public static int fontHeight(int style) {
      return glyphs[style & 31].height;
   }

   public static int getLineHeight(int style) {
      BitmapFont font = glyphs[style & 31];
      return font.height + font.gap;
   }

   public static int getAscent(int style) {
      return glyphs[style & 31].gap;
   }

   private static int stringWidth(BitmapFont font, String text) {
      int length = text.length();
      int width = 0;

      for(int index = 0; index < length; ++index) {
         char ch;
         if((ch = text.charAt(index)) != 126) {
            if(ch != 32 && ch != 95) {
               int glyph;
               if((glyph = font.charSet.indexOf(ch)) < 0 && (glyph = charMap.indexOf(ch)) >= 0) {
                  char baseChar = charMapAlt.charAt(glyph);
                  glyph = font.charSet.indexOf(baseChar);
               }

               if(glyph >= 0) {
                  width += (font.codepoints[glyph] >> 8 & 255) + font.spacing;
               }
            } else {
               width += font.spaceWidth;
            }
         }
      }

      return width;
   }

   public static void reset(int defaultStyle, int altStyle) {
      defaultColor = currentColor = defaultStyle;
      altColor = altStyle;
      colorToggle = false;
   }

   public static String[] wrap(String text, int maxWidth, int style) {
      if(stringWidth(style, text) <= maxWidth && text.indexOf('|') == -1) {
         return new String[]{text};
      } else {
         Vector lines = new Vector();
         int lineStart = 0;
         int pos = 0;
         int breakPos = 1;
         int colorOn = 0;
         int reopenColor = 0;
         int colorAtBreak = 0;

         while(lineStart <= pos) {
            char ch = '|';
            if(pos < text.length()) {
               ch = text.charAt(pos);
            }

            if(pos < text.length() && ch != '|') {
               if(stringWidth(style, text.substring(lineStart, pos + 1)) > maxWidth) {
                  // line is full: break at the last space (with none on the line, before this character) and carry the '~' state over
                  if(breakPos < lineStart || breakPos >= pos || text.charAt(breakPos) != ' ') {
                     breakPos = Math.max(pos, lineStart + 1);
                     colorAtBreak = colorOn;
                  }

                  colorOn = colorAtBreak;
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
