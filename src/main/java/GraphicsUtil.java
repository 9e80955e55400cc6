/*
 * Small static helpers: a random index, text wrapping by character count, thin wrappers over
 * drawing calls, reading record 1 of a record store as UTF-8 text, and loading an image only when
 * none is given.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GraphicsUtil {
	static int randomIndex(Random random, int n) {
		return random.nextInt(n);
	}

	//按宽度和换行拆分文字
	static String[] wrapText(String text, int width, int charWidth) {
		// Every character counts as charWidth wide, so width 136 with charWidth 12 allows 11
		// characters per line. A newline or a full line starts a new line, and carriage returns
		// are dropped.
		int max = width / charWidth;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || line.length() == max) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (c != '\n' && c != '\r') {
				line.append(c);
			}
		}
		// The last line is always added, so empty text yields one empty string and a trailing
		// newline yields an empty last line.
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
		g.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
	}

	static void drawText(Graphics g, String s, int x, int y, int anchor, Font font) {
		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}

	static void drawTextLine(Graphics g, String s, int x, int y, int anchor, Font font) {
		drawText(g, s, x, y, anchor, font);
	}

	//读取记录1的文字, 没有时返回 null
	static String readRecord(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			String text = new String(store.getRecord(1), "UTF-8");
			store.closeRecordStore();
			return text;
		} catch (Exception e) {
			return null;
		}
	}

	static Image loadImage(Image image, String path) {
		// A non-null image is returned unchanged; a failed load returns null.
		if (image == null) {
			try {
				image = Image.createImage(path);
			} catch (Exception e) {
			}
		}
		return image;
	}
}
