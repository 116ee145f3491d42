/*
 * Draws text with a bitmap font whose glyph cells are packed in rows of one image, optionally in
 * several recolored frames. load reads the image and a section-based spec through ConfigFile,
 * works out each cell's x position from the widths and row starts, and parses the per-character
 * entries. It must run before drawString, which needs glyphs, glyphWidths, glyphX and rowStarts.
 * drawString aligns text with measureText and charAdvance, then draws each character through
 * drawGlyph and drawGlyphPart onto GameCanvas.currentGraphics. It saves the clip first and
 * restores it after every cell, and setFrame picks which frame image later draws use.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Most values one char line may hold: the character plus up to seven numbers.
	 */
	private static final int MAX_GLYPH_ENTRIES = 8;
	/**
	 * Most comma-separated values parseIntList accepts from one spec line.
	 */
	private static final int MAX_WIDTH_ENTRIES = 256;
	/**
	 * Number of frame images: 1 when no palette data is given, otherwise one per frameData row,
	 * with row 0 standing for the unmodified image.
	 */
	public int frameCount;
	private int currentFrame;
	private byte[][] frameData;
	private Image[] frameImages;
	private int lineHeight;
	/**
	 * One entry per char line: [character, first cell, second cell, x offset, y offset], every
	 * number already reduced by one; an entry may stop after the first or second cell.
	 */
	private int[][] glyphs;
	private int[] glyphWidths;
	/**
	 * X of each cell within its image row, derived in load; the y comes from the row index times
	 * lineHeight.
	 */
	private int[] glyphX;
	/**
	 * Pixels a space advances before charSpacing; the spec's blank_char value replaces this
	 * default.
	 */
	private int spaceWidth = 4;
	private int baselineOffset;
	private int charSpacing;
	private Font font;
	/**
	 * Cell indices at which a new image row begins, ascending; a cell's row is the count of
	 * entries not greater than its index.
	 */
	private int[] rowStarts;
	/**
	 * Clip saved by drawString and reapplied after each drawn cell.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public BitmapFont() {
		this(null);
	}

	public BitmapFont(byte[][] frameData) {
		if (frameData == null) {
			frameCount = 1;
		} else {
			frameCount = frameData.length;
		}
		this.frameData = frameData;
		frameImages = new Image[frameCount];
		// System face, bold, small size; used only to measure characters that have no entry in the
		// spec.
		font = Font.getFont(0, 1, 8);
	}

	public final void setFrame(int frame) {
		// Indices past the last frame fall back to frame 0.
		if (frame > frameCount - 1) {
			frame = 0;
		}
		currentFrame = frame;
	}

	private int measureText(String text) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			width += charAdvance(ch);
		}
		// Removes the spacing after the last character and adds one pixel, e.g. two 5-pixel glyphs
		// with charSpacing 1 give (6 + 6) - 1 + 1 = 12.
		return width - charSpacing + 1;
	}

	/**
	 * Returns how far a character moves the pen, plus charSpacing. A space uses spaceWidth. A
	 * two-part glyph takes the wider of its parts after the x offset is applied, matching
	 * drawGlyph's advance, e.g. parts 6 and 4 with offset 3 give max(6, 4 + 3) = 7.
	 */
	private int charAdvance(char ch) {
		int width = 0;
		int cw = 0;
		if (ch != ' ') {
			int index;
			for (index = 0; index < glyphs.length; index++) {
				if (glyphs[index][0] != ch)
					continue;

				// A first cell beyond the width table leaves the width at 0.
				if (glyphs[index][1] < glyphWidths.length) {
					if (2 < glyphs[index].length) {
						// The offset is read only when the entry holds all five values.
						if (4 < glyphs[index].length)
							cw = glyphs[index][3];

						if (cw < 0) {
							if ((width = glyphWidths[glyphs[index][1]] - cw) < glyphWidths[glyphs[index][2]])
								width = glyphWidths[glyphs[index][2]];

						} else if ((width = glyphWidths[glyphs[index][1]]) < glyphWidths[glyphs[index][2]]
								+ cw) {
							width = glyphWidths[glyphs[index][2]] + cw;
						}
					} else {
						width = glyphWidths[glyphs[index][1]];
					}
				}
				break;
			}
			// Characters missing from the bitmap font fall back to the system font width.
			if (index == glyphs.length)
				width = font.charWidth(ch);
		} else {
			width = spaceWidth;
		}
		return width + charSpacing;
	}

	public final void drawString(String text, int x, int y, int anchor) {
		if (text == null || text.length() == 0)
			return;

		int height = lineHeight;
		int drawX = x;
		// By default y is the baseline: the cell top sits lineHeight above it, moved down by
		// baselineOffset.
		int drawY = y - height + baselineOffset;
		// Anchor bits follow Graphics: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32,
		// BASELINE 64; an explicit LEFT or BASELINE keeps the default placement.
		if ((anchor & 4) == 0) {
			if ((anchor & 1) != 0) {
				drawX -= measureText(text) / 2;
			} else if ((anchor & 8) != 0) {
				drawX -= measureText(text);
			}
		}
		if ((anchor & 64) == 0) {
			if ((anchor & 16) != 0) {
				// TOP puts the cell top at y + baselineOffset.
				drawY += height;
			} else if ((anchor & 32) != 0) {
				// height equals lineHeight here, so BOTTOM leaves drawY unchanged.
				drawY -= lineHeight - height;
			} else if ((anchor & 2) != 0) {
				// VCENTER moves down half a line, e.g. lineHeight 12 puts the top at y - 6 +
				// baselineOffset.
				drawY += lineHeight / 2;
			}
		}

		// Saved once here; drawGlyphPart narrows the clip for each cell and then reapplies this
		// saved one.
		saveClip();
		int i = 0;
		// Any exception while drawing ends the rest of the string silently.
		try {
			while (i < text.length()) {
				char ch = text.charAt(i);
				if (ch == ' ') {
					drawX += spaceWidth + charSpacing;
				} else {
					drawX += drawGlyph(ch, drawX, drawY) + charSpacing;
				}
				i++;
			}
		} catch (Exception exception) {
			
		}
	}

	/**
	 * Draws one cell at (x, y) by clipping to a w by h box there and drawing the whole image
	 * shifted by the cell's source position, anchored top-left. It then restores the saved clip,
	 * so saveClip must have run first.
	 */
	private void drawGlyphPart(Image image, int x, int y, int sx, int sy,
			int w, int h) {
		GameCanvas.currentGraphics.setClip(x, y, w, h);
		GameCanvas.currentGraphics.drawImage(image, x - sx, y - sy, 20);
		restoreClip();
	}

	// Glyphs with two parts are composed from two cells of the font image.
	private int drawGlyph(char ch, int x, int y) {
		// Every entry matching ch is drawn, and the last one sets the returned advance; a
		// character with no entry draws nothing and returns 0. Each row loop counts the rowStarts
		// entries not above the cell index, e.g. rowStarts {10, 20} and cell 12 give row 1, so
		// srcY is lineHeight.
		int advance = 0;
		int posX = x;
		int posY = y;
		for (int entry = 0; entry < glyphs.length; entry++) {
			if (glyphs[entry][0] == ch) {
				int offsetX = 0;
				int offsetY = 0;
				if (2 < glyphs[entry].length) {
					if (4 < glyphs[entry].length) {
						offsetX = glyphs[entry][3];
						// The stored y offset is negated, so a positive value lifts the second
						// part.
						offsetY = -glyphs[entry][4];
					}
					// A negative x offset shifts the first part right by its size and leaves the
					// second at the pen; a non-negative one shifts the second part right instead.
					// Either way the advance is the right edge of the wider placed part.
					if (offsetX < 0) {
						int row;
						for (row = 0; row < rowStarts.length
								&& glyphs[entry][1] >= rowStarts[row]; row++) {
						}

						int srcX = glyphX[glyphs[entry][1]];
						int partWidth = glyphWidths[glyphs[entry][1]];
						int srcY = row * lineHeight;
						int partHeight = lineHeight;
						drawGlyphPart(frameImages[currentFrame], posX - offsetX,
								posY, srcX, srcY, partWidth, partHeight);
						advance = partWidth - offsetX;
						for (row = 0; row < rowStarts.length
								&& glyphs[entry][2] >= rowStarts[row]; row++) {
						}

						int srcX2 = glyphX[glyphs[entry][2]];
						int partWidth2 = glyphWidths[glyphs[entry][2]];
						int srcY2 = row * lineHeight;
						int partHeight2 = lineHeight;
						drawGlyphPart(frameImages[currentFrame], posX, posY
								+ offsetY, srcX2, srcY2, partWidth2, partHeight2);
						if (advance < partWidth2)
							advance = partWidth2;
					} else {
						int row;
						for (row = 0; row < rowStarts.length
								&& glyphs[entry][1] >= rowStarts[row]; row++) {
						}

						int srcX = glyphX[glyphs[entry][1]];
						int partWidth = glyphWidths[glyphs[entry][1]];
						int srcY = row * lineHeight;
						int partHeight = lineHeight;
						drawGlyphPart(frameImages[currentFrame], posX, posY,
								srcX, srcY, partWidth, partHeight);
						advance = partWidth;
						for (row = 0; row < rowStarts.length
								&& glyphs[entry][2] >= rowStarts[row]; row++) {
						}

						int srcX2 = glyphX[glyphs[entry][2]];
						int partWidth2 = glyphWidths[glyphs[entry][2]];
						int srcY2 = row * lineHeight;
						int partHeight2 = lineHeight;
						drawGlyphPart(frameImages[currentFrame], posX + offsetX,
								posY + offsetY, srcX2, srcY2, partWidth2, partHeight2);
						if (advance < partWidth2 + offsetX)
							advance = partWidth2 + offsetX;
					}
				} else {
					int row;
					for (row = 0; row < rowStarts.length
							&& glyphs[entry][1] >= rowStarts[row]; row++)
						;

					int srcX = glyphX[glyphs[entry][1]];
					int partWidth = glyphWidths[glyphs[entry][1]];
					int srcY = row * lineHeight;
					int partHeight = lineHeight;
					drawGlyphPart(frameImages[currentFrame], posX, posY,
							srcX, srcY, partWidth, partHeight);
					advance = partWidth;
				}
			}
		}

		return advance;
	}

	public final void load(String imageFile, String spec) {
		try {
			byte[] imageData = readResource(imageFile);
			// Frame 0 is the image as stored; frames 1 onward are palette-swapped copies built
			// from the frameData row of the same index.
			frameImages[0] = Image.createImage(imageData, 0, imageData.length);
			for (int i = 1; i < frameCount; i++) {
				frameImages[i] = buildFrame(imageData, frameData[i]);
			}
		} catch (Exception exception) {
		}
		// Failures in either block are swallowed, leaving any field not yet assigned at its
		// previous value.
		try {
			ConfigFile cfg = new ConfigFile(spec);
			// Each key takes the first line of its section, while the char section supplies all
			// its lines.
			String heightLine = cfg.getValues("height")[0];
			lineHeight = parseIntList(heightLine)[0];
			String[] glyphLines = cfg.getValues("char");
			String widthLine = cfg.getValues("width")[0];
			glyphWidths = parseIntList(widthLine);
			String rowLine = cfg.getValues("row")[0];
			rowStarts = parseIntList(rowLine);
			String spaceLine = cfg.getValues("blank_char")[0];
			spaceWidth = parseIntList(spaceLine)[0];
			// The parsed lines are not needed once copied into arrays.
			cfg.sections.clear();
			System.gc();

			// Cell x positions run left to right and reset to 0 when the index reaches the next
			// row start, e.g. widths {5, 6, 7} with rowStarts {2} give glyphX {0, 5, 0}.
			glyphX = new int[glyphWidths.length];
			int x = 0;
			int row = 0;
			for (int i = 0; i < glyphX.length; i++) {
				if (rowStarts[row] <= i) {
					x = 0;
					row++;
				}
				glyphX[i] = x;
				x += glyphWidths[i];
			}

			glyphs = new int[glyphLines.length][];
			for (int i = 0; i < glyphLines.length; i++) {
				glyphs[i] = parseGlyph(glyphLines[i]);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Parses comma-terminated decimal integers, e.g. "3,5,7," gives {3, 5, 7}. Every value, the
	 * last included, needs a trailing comma, since a missing one makes substring throw an
	 * exception not caught here. A non-numeric value makes it return null.
	 */
	private static int[] parseIntList(String text) {
		int[] tmp = new int[MAX_WIDTH_ENTRIES];
		int[] result = null;
		int count = 0;
		int textIndex = 0;
		try {
			for (int i = 0; i < tmp.length; i++) {
				int sep = text.indexOf(',', textIndex);
				tmp[i] = Integer.parseInt(text.substring(textIndex, sep),
						10);
				textIndex = sep + 1;
				count++;
				if (text.length() <= textIndex)
					break;
			}
			result = new int[count];
			System.arraycopy(tmp, 0, result, 0, count);

		} catch (NumberFormatException exception) {
		}
		return result;
	}

	/**
	 * Splits a line on spaces: the first token's first character becomes entry 0, and each further
	 * token is parsed as a decimal number minus one, e.g. "A 3 4" gives {'A', 2, 3}. At most eight
	 * tokens are read; a bad number prints the trace and returns null.
	 */
	private static int[] parseGlyph(String text) {
		int[] tmp = new int[MAX_GLYPH_ENTRIES];
		int[] result = null;
		int count = 0;
		int textIndex = 0;
		try {
			for (int i = 0; i < tmp.length; i++) {
				int sep = text.indexOf(' ', textIndex);
				if (-1 == sep)
					sep = text.length();
				if (0 == i)
					tmp[i] = text.substring(textIndex, sep).charAt(0);
				else
					tmp[i] = Integer
							.parseInt(text.substring(textIndex, sep), 10) - 1;
				textIndex = sep + 1;
				count++;
				if (text.length() <= textIndex)
					break;
			}
			result = new int[count];
			System.arraycopy(tmp, 0, result, 0, count);

		} catch (NumberFormatException exception) {
			exception.printStackTrace();
		}
		return result;
	}

	// Copies the PNG and overwrites the palette data following the PLTE tag.
	private static Image buildFrame(byte[] input, byte[] data) {
		// Finds the first PLTE tag from index 16 onward and writes data over the bytes right after
		// it in a copy of the input, so frames share the base image's pixels and differ in
		// palette. Any failure returns null.
		Image image = null;
		int paletteStart = 0;
		try {
			for (int i = 16; i < input.length; i++) {
				if (input[i - 3] == 80 && input[i - 2] == 76
						&& input[i - 1] == 84 && input[i - 0] == 69) {
					paletteStart = i + 1;
					break;
				}
			}
			byte[] output = new byte[input.length];
			System.arraycopy(input, 0, output, 0, input.length);
			System.arraycopy(data, 0, output, paletteStart, data.length);
			image = Image.createImage(output, 0, output.length);
		} catch (Exception exception) {
		}
		return image;
	}

	private void saveClip() {
		clipX = GameCanvas.currentGraphics.getClipX();
		clipY = GameCanvas.currentGraphics.getClipY();
		clipWidth = GameCanvas.currentGraphics.getClipWidth();
		clipHeight = GameCanvas.currentGraphics.getClipHeight();
	}

	private void restoreClip() {
		GameCanvas.currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private byte[] readResource(String resourceName) throws IOException {
		// Reads the whole resource in 2048-byte chunks.
		InputStream input = getClass().getResourceAsStream(resourceName);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int readValue = 0;
		while ((readValue = input.read(buffer)) != -1) {
			output.write(buffer, 0, readValue);
		}
		input.close();
		return output.toByteArray();
	}

}
