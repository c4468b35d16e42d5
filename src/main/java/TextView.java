/*
 * Wraps a string into lines that fit a pixel width and draws it, or an image, in one of several
 * framed, coloured or animated styles. setText (or setMessage, which cuts a message out of the
 * shared string table) measures each character with the shared font, records line ends in
 * lineStart and pixel widths in lineWidth, and sets height. paint picks a style from the low 4
 * bits of mode; most styles set position, frame, colour or scroll offset, then briefly set mode to
 * 0 and call paint again to draw the plain lines, restoring mode afterwards. The caller's clip is
 * saved on entry and put back on exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**********************************************************************************************/
class TextView
/**********************************************************************************************/
{
	// The low 4 bits of mode select how the view is drawn.

	ThiefMIDlet midlet;
	int mode;
	int lastLine;
	int width;
	int height;
	int color;
	int align;
	int openTicks;
	/**
	 * Scroll position in 256ths of the full text height; styles 3 and 10 also treat values below 4
	 * as quarter steps of the box opening.
	 */
	int scroll;
	boolean flagged;
	Image image;
	char[] chars;
	/**
	 * Entry i is the index of the space before line i (-1 for the first line), so line i covers
	 * lineStart[i] + 1 up to lineStart[i + 1] - 1.
	 */
	int[] lineStart;
	int[] lineWidth;
	/**
	 * -1 means no icon; setText reserves 18 extra pixels when one is set, so setIcon must come
	 * before setText.
	 */
	int icon = -1;

	public TextView(ThiefMIDlet midlet) {
		this.midlet = midlet;
	}

	public void setText(String text, int align, int mode, int width) {
		this.chars = midlet.expandKeyTags(text.toCharArray());
		int totalWidth = 0;
		int i;
		for (i = 0; i < chars.length; ++i)
			totalWidth += ThiefMIDlet.font.charWidth(chars[i]);
		lastLine = -1;
		int spaceWidth = ThiefMIDlet.font.charWidth(' ');
		// Sizes the line table from the total text width; width must be non-zero. For example, 300
		// px of text at width 100 gives 12 entries.
		lineStart = new int[3 * totalWidth / width + 3];
		lineStart[0] = -1;
		lineWidth = new int[lineStart.length - 1];
		int wordWidth = 0;
		for (i = 0; i < chars.length; ++i) {
			if (chars[i] != ' ')
				wordWidth += ThiefMIDlet.font.charWidth(chars[i]);
			// A word ends at a space or at the last character, which was already counted above if
			// it is not a space.
			if (i == chars.length - 1 || chars[i] == ' ') {
				if (lastLine == -1 || (lineWidth[lastLine] + wordWidth + spaceWidth) > width) {
					lastLine++;
				}
				else {
					lineWidth[lastLine] += spaceWidth;
				}
				lineWidth[lastLine] += wordWidth;
				// At a space the end is the space itself, which the next line skips; at the last
				// character it is one past the end.
				lineStart[lastLine + 1] = (i == chars.length - 1) ? i + 1 : i;
				wordWidth = 0;
			}
		}
		this.mode = mode;
		this.align = align;
		this.width = width;
		// The extra pixel matches the 1 pixel downward offset used when style 0 draws each line.
		this.height = ThiefMIDlet.font.getHeight() * (lastLine + 1) + 1;
		if (icon != -1)
			height += 18;
	}

	public void setMessage(int index, int align, int mode, int width) {
		// Message index spans stringOffsets[index] up to stringOffsets[index + 1], so index + 1
		// must be a valid offset.
		setText(new String(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[index], ThiefMIDlet.stringOffsets[index + 1] - ThiefMIDlet.stringOffsets[index]), align, mode, width);
	}

	public void setImage(Image image) {
		this.mode = 1;
		this.width = (this.image = image).getWidth();
		this.height = image.getHeight();
	}

	public int getHeight() {
		int height = this.height;
		switch (this.mode & 15) {
		case 5:
		case 6:
			// Styles 5 and 6 draw the text shifted by 2 pixels each way, so they need 4 more.
			height += 4;
			break;
		}
		return height;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void paint(Graphics g, int x, int y) {
		// Remember the current clip; it is restored at the end.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		switch (mode & 15) {
		default:
			break;

		case 0:
			g.clipRect(x, y, width, getHeight());
			g.setFont(ThiefMIDlet.font);
			g.setColor(color);
			int lineHeight = ThiefMIDlet.font.getHeight();
			for (int i = 0; i <= lastLine; i++) {
				int lineX = x + ((align == 4 ? 0 : (width - lineWidth[i])) >> (align == 1 ? 1 : 0));
				// If the line is offscreen, don't really draw it. Otherwise,
				// draw it.
				if (y > (oldClipY - lineHeight - 1) && y < (oldClipY + oldClipHeight + 1))
					g.drawChars(chars, lineStart[i] + 1, lineStart[i + 1] - lineStart[i] - 1, lineX, y + 1, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
			}
			break;

		case 1:
			g.clipRect(x, y, width, getHeight());
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
		case 15:
			int openHeight;
			int dy;
			int m;
			// Caps the visible box at 119 px and centres it across 128 pixels; style 2 pins it
			// near the bottom, while style 15 keeps the caller's y.
			int height = this.height > 119 ? 119 : this.height;
			int scroll = (this.scroll * this.height) >> 8;
			x = 128 - width >> 1;
			if ((this.mode & 15) == 2)
				y = 128 - height - 5 + 2;
			// Draws four nested outlines, each 1 pixel further in: black, grey, then two white.
			for (int k = 0; k < 4; ++k) {
				g.setColor(k == 0 ? 0x000000 : (k == 1 ? 0xbdbdbd : 0xffffff));
				g.drawRect(x + k - 4, y + k - 4, width + 7 - (k << 1), height + 7 - (k << 1));
			}

			g.clipRect(x, y, width, height);
			g.setColor(0xffffff);
			g.fillRect(x, y, width, this.height);
			// After the scroll point passes half the box, the text moves up by the excess, but
			// never past its hidden part. For example, with full height 200, box 119 and scroll
			// 128: 100 - 59 = 41.
			if (scroll > height >> 1) {
				m = scroll - (height >> 1);
				if (m > this.height - height)
					m = this.height - height;
				y -= m;
			}

			int oldMode = this.mode;
			this.mode = 0;
			paint(g, x, y);
			this.mode = oldMode;
			break;

		case 3:
		case 10:
			height = this.height > 96 ? 96 : this.height;
			scroll = (this.scroll * this.height) >> 8;
			// For example, with height 80 and scroll 2, the box is half open at 40 px.
			openHeight = this.scroll < 4 ? (height * this.scroll) >> 2 : height;
			x = 128 - width >> 1;
			y = 128 - height >> 1;
			g.setColor(0x550088);
			g.fillRect(x - 4, y - 2, width + 8, openHeight + 4);
			g.setColor(0xaa88cc);
			g.drawRect(x - 6, y - 4, width + 11, openHeight + 7);
			g.setColor(0x000000);
			g.drawRect(x - 5, y - 3, width + 9, openHeight + 5);
			g.clipRect(x, y, width, openHeight);

			if (scroll > height >> 1) {
				m = scroll - (height >> 1);
				if (m > this.height - height)
					m = this.height - height;
				y -= m;
			}

			// Style 10 draws only the frame and icon, not the text.
			if ((this.mode & 15) == 3) {
				this.mode = 0;
				this.color = 0xddeeee;
				paint(g, x, y);
				this.mode = 3;
			}

			if (icon != -1 && openHeight == height)
				ThiefMIDlet.thief.drawTile(g, icon, x + (width - 12 >> 1), y + openHeight - 16, true);
			break;

		case 4:
			this.mode = 0;
			this.color = 0x44ee33;
			paint(g, x, y);
			this.mode = 4;
			break;

		case 5:
		case 6:
			int maxWidth = 0;
			for (int i = 0; i < lineWidth.length; i++)
				if (lineWidth[i] > maxWidth)
					maxWidth = lineWidth[i];
			int jiggle;
			if (flagged) {
				this.color = 0x44dd44;
				// Folds tick & 7 into 0..4, then maps it to -1, -1, 0, 0, 1, so the flag sways by
				// one pixel.
				jiggle = ThiefMIDlet.tick & 7;
				if (jiggle > 4)
					jiggle = 8 - jiggle;
				jiggle = (jiggle - 2) >> 1;
			}
			else {
				this.color = (this.mode & 15) == 6 ? 0x004411 : 0x117733;
				jiggle = 0;
			}
			g.setColor(this.color);
			// Only draw the flag if we need it and the image exists.
			if (flagged && this.image != null) {
				int imgX = x + ((width + 2) >> 1) + (-(maxWidth + 8) >> 1) - jiggle - 10;
				// The caller's clip is narrowed for the flag and then put back.
				int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
				g.clipRect(imgX, y + 3, 10, 10);
				g.drawImage(this.image, imgX, y + 3, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			oldMode = this.mode;
			this.mode = 0;
			paint(g, x + 2, y + 2);
			this.mode = oldMode;
			break;

		case 7:
			// Through the 9 px clip, each negative offset shows one 9 px column of the image:
			// columns 0 and 1 cap the top, column 2 repeats down the middle, and columns 3 and 4
			// cap the bottom.
			image = midlet.images[4];
				g.setClip(x, y, 9, this.height);
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				g.drawImage(image, x - 9, y + 9, Graphics.TOP | Graphics.LEFT);
				dy = 18;
				for (int k = 0; k < (this.height - 36) / 9; ++k) {
					g.drawImage(image, x - 18, y + dy, Graphics.TOP | Graphics.LEFT);
					dy += 9;
				}
				// The middle part left over after whole 9 px tiles is drawn clipped to its
				// remaining height.
				if (dy < this.height - 18) {
					g.setClip(x, y + dy, 9, this.height - 18 - dy);
					g.drawImage(image, x - 18, y + dy, Graphics.TOP | Graphics.LEFT);
					g.setClip(x, y, 9, this.height);
				}
				g.drawImage(image, x - 36, y + this.height - 9, Graphics.TOP | Graphics.LEFT);
				g.drawImage(image, x - 27, y + this.height - 18, Graphics.TOP | Graphics.LEFT);
			break;

		case 8:
			g.setColor(0x22aa44);
			g.fillRect(x + 3, y, 4, this.height);
			break;

		case 9:
			height = this.height > 96 ? 96 : this.height;
			scroll = (this.scroll * this.height) >> 8;
			x = 128 - width >> 1;
			y = 128 - height >> 1;
			if (scroll > height >> 1) {
				m = scroll - (height >> 1);
				if (m > this.height - height)
					m = this.height - height;
				y -= m;
			}

			this.mode = 0;
			paint(g, x, y);
			this.mode = 9;
			break;

		case 11:
			// Styles 11, 12 and 14 differ only in keeping their own mode value; style 13 keeps the
			// current colour.
			this.mode = 0;
			this.color = 0xaa77ff;
			paint(g, x, y);
			this.mode = 11;
			break;

		case 12:
			this.mode = 0;
			this.color = 0xaa77ff;
			paint(g, x, y);
			this.mode = 12;
			break;

		case 13:
			this.mode = 0;
			paint(g, x, y);
			this.mode = 13;
			break;

		case 14:
			this.mode = 0;
			this.color = 0xaa77ff;
			paint(g, x, y);
			this.mode = 14;
			break;
		}

		// Reset the clipping for future usage.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}
