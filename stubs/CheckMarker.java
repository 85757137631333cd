import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the game maker's external link component, which cannot be had here. It reports
 * both links available, shows a cleared screen with the text it was started with, and is done on
 * the confirm or back soft key, or a touch on either soft key area.
 */
final class CheckMarker {
	private static int width = 240;
	private static int height = 260;
	private static String text = "";
	private static boolean done;

	static void init(MIDlet midlet, Display display, int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
	}

	static boolean isAvailable() {
		return true;
	}

	static boolean isPrimaryAvailable() {
		return true;
	}

	static boolean isSecondaryAvailable() {
		return true;
	}

	static void start(String message, int link) {
		text = message;
		done = false;
	}

	static void startPrimary(String message, int link) {
		start(message, link);
	}

	static void startSecondary(String message, int link) {
		start(message, link);
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	/** Codes from the game: 25 confirm, 26 back. */
	static boolean handleKey(int code) {
		if (code == 25 || code == 26) {
			done = true;
		}
		return done;
	}

	static boolean handlePointer(int x, int y, boolean pressed) {
		if (!pressed && y > height - 23 && (x < 65 || x > width - 65)) {
			done = true;
		}
		return done;
	}

	static void drawPrimaryIcon(Graphics g, Image icon, int x, int y, int anchor) {
		if (icon != null) {
			g.drawImage(icon, x, y, anchor);
		}
	}

	static void drawSecondaryIcon(Graphics g, Image icon, int x, int y, int anchor) {
		drawPrimaryIcon(g, icon, x, y, anchor);
	}
}
