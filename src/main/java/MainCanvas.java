/*
 * Full-screen canvas that owns the main loop and the current layer, and forwards keys, painting
 * and hide events to that layer. Each loop pass runs any queued action, updates the layer,
 * repaints synchronously and sleeps frameDelay * 10 ms. Layers queue an action in nextAction, and
 * it runs on the loop thread: 0 and 10 start or load a game, and 1 returns to the menu in
 * nextState. The constructor reads the app properties for the link item and the help type.
 * loadResources fills shared images, the menu sound and the title, body and url lists.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
	static int screenWidth;
	static int screenHeight;
	static Font font;
	static String rmsPrefix = "game"; //记录名前缀
	static boolean showLinkItem; //显示链接菜单项
	static String linkUrl;
	static boolean standardHelp; //标准帮助文字

	MIDlet midlet;
	Image[] logoFrames; //标题画面
	int nextAction = -1; //下一步动作, -1 无
	int nextState;
	boolean resourcesLoaded;
	boolean running = true;
	private GameLayer layer;

	MainCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getDefaultFont();
		linkUrl = midlet.getAppProperty("Link-URL");
		showLinkItem = linkUrl != null;
		// Any Help-Type other than "D", including none, selects the standard help.
		standardHelp = !"D".equals(midlet.getAppProperty("Help-Type"));
		logoFrames = new Image[2];
		for (int i = 0; i < logoFrames.length; i++) {
			logoFrames[i] = GraphicsUtil.loadImage(null, "/logo" + i + ".png");
		}
		layer = MainMenu.getInstance(this);
	}

	//游戏主循环
	public void run() {
		while (running) {
			doAction();
			layer.update();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(GameScreen.frameDelay * 10);
			} catch (InterruptedException e) {
			}
		}
	}

	private void doAction() {
		int action = nextAction;
		// The action is cleared before it runs, so it happens once; a request made during the
		// switch waits for the next pass.
		nextAction = -1;
		switch (action) {
		case 0: //新游戏
		case 10: //读取存档
			// State 15 is painted and flushed right away, before the level is loaded and the layer
			// is replaced.
			GameScreen.state = 15;
			repaint();
			serviceRepaints();
			if (action == 10) {
				GameScreen.level = GameScreen.loadLevel();
			}
			layer.releaseResources();
			layer = new GameScreen(this);
			GameScreen.state = 7;
			break;

		case 1: //返回主菜单
			layer.releaseResources();
			layer = MainMenu.getInstance(this);
			MainMenu.instance.show();
			// The menu's state comes from nextState, which the requester sets (21 from the in-game
			// confirm).
			GameScreen.state = nextState;
			break;
		}
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		layer.paint(g);
	}

	protected void keyPressed(int keyCode) {
		layer.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		layer.onKeyReleased(keyCode);
	}

	protected void hideNotify() {
		layer.hide();
	}

	String readText(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A missing resource leaves in null, so the read throws and the method returns empty
			// text.
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	//菜单和游戏共用的资源
	void loadResources() {
		GameScreen.images = new Image[22];
		GameScreen.images[21] = GraphicsUtil.loadImage(null, "/image21.png");
		GameScreen.cursor = GraphicsUtil.loadImage(null, "/cursor.png");
		GameScreen.sound = new Sound("/menu.mid");
		String text = readText("/tt");
		MainMenu.titles = readValues(text, "@title=");
		MainMenu.bodies = readValues(text, "@body=");
		MainMenu.urls = readValues(text, "@url=");
		resourcesLoaded = true;
	}

	//读取所有 key 行的值
	private static String[] readValues(String text, String key) {
		Vector values = new Vector();
		// Searching resumes from the value start. Each value runs from just after the key to the
		// next CRLF, so "@title=Foo\r\n" gives "Foo"; a value with no CRLF after it makes
		// substring throw.
		for (int start = text.indexOf(key); start >= 0; start = text.indexOf(key, start)) {
			start += key.length();
			values.addElement(text.substring(start, text.indexOf("\r\n", start)));
		}
		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	void exit() {
		running = false;
		midlet.notifyDestroyed();
	}
}
