/*
 * Draws strings into RaceCanvas.bufferGraphics using three bitmap fonts, each a sheet of glyph
 * cells laid out ten per row. drawText first measures the string with charWidth to place it by
 * alignment. It then maps each character to a cell with charIndex, clips to that cell and draws
 * the whole sheet shifted so the cell falls under the clip. Widths are proportional while cells
 * are a fixed size, so glyphs advance by charWidth rather than by cell width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	// Small Font - size 1
	public static Image smallFont;
	public static int smallCharWidth = 7;
	public static int smallCharHeight = 9;
	// Medium Font - size 2
	public static Image mediumFont;
	public static int mediumCharWidth = 14;
	public static int mediumCharHeight = 11;
	// Large Font - size 3
	public static Image largeFont;
	public static int largeCharWidth = 15;
	public static int largeCharHeight = 15;
	
	static {		
		// If a sheet fails to load, the exception is swallowed and that font stays null.
		try {
			TextRenderer.smallFont = Image.createImage("/SmallChars.i");
			TextRenderer.mediumFont = Image.createImage("/MediumChars.i");
			TextRenderer.largeFont = Image.createImage("/LargeChars.i");
		}
		catch (Exception ex) {}
	}
	
	TextRenderer() {}
	
	/**
	 * align 0 starts the text at x, 1 centres it on x, and any other value ends it at x; align 2
	 * first moves x one pixel left. For example, "AB" in size 1 measures 6 + 5 = 11, so centred at
	 * 88 it starts at 88 - 11/2 = 83.
	 */
	static final void drawText(final String s, int x, int y, final int size, final int align) {
		if (align == 2) {
			--x;
		}
		final int startX = x;
		int advance = 0;
		int column = 0;
		// This pass only sums advances, leaving x at startX plus the text width.
		for (int i = 0; i < s.length(); ++i) {
			x += charWidth(s.charAt(i), size);
		}
		int drawX;
		if (align == 0) {
			drawX = startX;
		}
		else if (align == 1) {
			drawX = startX - (x - startX) / 2;
		}
		else {
			drawX = startX - (x - startX);
		}
		for (int j = 0; j < s.length(); ++j) {
			final int charIndex = charIndex(s.charAt(j));
			advance = charWidth(s.charAt(j), size);
			// For example, 'K' has index 10, which is row 1, column 0. In size 2 the sheet is
			// drawn at (drawX, y - 11), so that row's first cell lands in the clip.
			final int row = charIndex / 10;
			column = charIndex - 10 * row;
			if (size == 1) {
				RaceCanvas.bufferGraphics.setClip(drawX, y, TextRenderer.smallCharWidth, TextRenderer.smallCharHeight);
				RaceCanvas.bufferGraphics.drawImage(TextRenderer.smallFont, drawX - column * TextRenderer.smallCharWidth, y - row * TextRenderer.smallCharHeight, Graphics.TOP | Graphics.LEFT);
			}
			else if (size == 2) {
				RaceCanvas.bufferGraphics.setClip(drawX, y, TextRenderer.mediumCharWidth, TextRenderer.mediumCharHeight);
				RaceCanvas.bufferGraphics.drawImage(TextRenderer.mediumFont, drawX - column * TextRenderer.mediumCharWidth, y - row * TextRenderer.mediumCharHeight, Graphics.TOP | Graphics.LEFT);
			}
			else {
				RaceCanvas.bufferGraphics.setClip(drawX, y, TextRenderer.largeCharWidth, TextRenderer.largeCharHeight);
				RaceCanvas.bufferGraphics.drawImage(TextRenderer.largeFont, drawX - column * TextRenderer.largeCharWidth, y - row * TextRenderer.largeCharHeight, Graphics.TOP | Graphics.LEFT);
			}
			drawX += advance;
		}
		// Resets the clip to the full 176x220 area, so later drawing isn't confined to the last
		// glyph cell.
		RaceCanvas.bufferGraphics.setClip(0, 0, 176, 220);
	}
	
	/**
	 * Widths range from 2 to 7 in size 1, 4 to 13 in size 2 and 5 to 15 in size 3. Unlisted
	 * characters get 5, 9 or 11 by size, and an unknown size returns 0.
	 */
	static final int charWidth(final char c, final int size) {
		if (size == 1) {
			if ((c == 'I' || c == 'i' || c == ':') || c == '.' || c == '!') {
				return 2;
			}
			if (c == '1' || c == '-' || c == '[' || c == ']' || c == ',') {
				return 3;
			}
			if (c == 'J' || c == 'j' || c == '/' || c == '?') {
				return 4;
			}
			if (c != 'A' && c != 'a' && c != 'M' && c != 'm' && c != 'T' && c != 't' && c != 'W' && c != 'w' && c != 'Y' && c != 'y' && c != '4' && c != '*' && c != '#') {
				if (c == '@') {
					return 7;
				}
				return 5;
			}
			else {
				return 6;
			}
		}
		else if (size == 2) {
			if (c == '.') {
				return 4;
			}
			if (c == ':' || c == ',' || c == ' ') {
				return 5;
			}
			if (c == 'I' || c == 'i' || c == '1' || c == '-' || c == '!') {
				return 6;
			}
			if (c == 'L' || c == 'l' || c == '*') {
				return 7;
			}
			if (c == 'Y' || c == 'y' || c == '[' || c == ']' || c == '?') {
				return 8;
			}
			if (c != 'A' && c != 'a' && c != 'G' && c != 'g' && c != 'K' && c != 'k' && c != 'N' && c != 'n' && c != 'O' && c != 'o' && c != 'Q' && c != 'q' && c != 'R' && c != 'r' && c != 'U' && c != 'u' && c != 'V' && c != 'v' && c != 'X' && c != 'x' && c != 'Z' && c != 'z' && c != '3' && c != '0' && c != '/') {
				if (c == 'D' || c == 'd' || c == 'H' || c == 'h' || c == '@' || c == '#') {
					return 11;
				}
				if (c == 'M' || c == 'm') {
					return 12;
				}
				if (c == 'W' || c == 'w') {
					return 13;
				}
				return 9;
			}
			else {
				return 10;
			}
		}
		else if (size == 3) {
			if (c == ':' || c == '.' || c == ',') {
				return 5;
			}
			if (c == '-' || c == ' ') {
				return 6;
			}
			if (c == 'I' || c == 'i' || c == '1' || c == '!') {
				return 7;
			}
			if (c == ',' || c == '*') {
				return 8;
			}
			if (c == 'L' || c == 'l' || c == '[' || c == ']' || c == '?') {
				return 9;
			}
			if (c == 'C' || c == 'c' || c == 'J' || c == 'j' || c == '5') {
				return 10;
			}
			if (c != 'B' && c != 'b' && c != 'D' && c != 'd' && c != 'G' && c != 'g' && c != 'K' && c != 'k' && c != 'O' && c != 'o' && c != 'Q' && c != 'q' && c != 'U' && c != 'u' && c != 'V' && c != 'v' && c != 'X' && c != 'x' && c != 'Z' && c != 'z' && c != '2' && c != '3' && c != '0' && c != '/') {
				if (c == 'H' || c == 'h' || c == '#') {
					return 13;
				}
				if (c == 'M' || c == 'm' || c == '@') {
					return 14;
				}
				if (c == 'W' || c == 'w') {
					return 15;
				}
				return 11;
			}
			else {
				return 12;
			}
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Both cases of a letter share cells 0–25. '1'–'9' map to 26–34, '0' to 35, and the listed
	 * punctuation to 36–49. Any other character, space included, gets 50.
	 */
	static final int charIndex(final char c) {
		int result;
		if (c >= 'A' && c <= 'Z') {
			result = c - 'A';
		}
		else if (c >= 'a' && c <= 'z') {
			result = c - 'a';
		}
		else if (c >= '1' && c <= '9') {
			result = c - '1' + 26;
		}
		else if (c == '0') {
			result = 35;
		}
		else if (c == ':') {
			result = 36;
		}
		else if (c == '-') {
			result = 37;
		}
		else if (c == '(') {
			result = 38;
		}
		else if (c == ')') {
			result = 39;
		}
		else if (c == '.') {
			result = 40;
		}
		else if (c == '/') {
			result = 41;
		}
		else if (c == '&') {
			result = 42;
		}
		else if (c == '\"' || c == '\'') {
			result = 43;
		}
		else if (c == '@') {
			result = 44;
		}
		else if (c == '!') {
			result = 45;
		}
		else if (c == ',') {
			result = 46;
		}
		else if (c == '?') {
			result = 47;
		}
		else if (c == '*') {
			result = 48;
		}
		else if (c == '#') {
			result = 49;
		}
		else {
			result = 50;
		}
		return result;
	}
}
