import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏状态和共用绘制
public final class GameScreen {
	static int state; //画面状态
	static int volume; //音量 0..100
	static int level; //关卡
	static int saveSlot; //存档位置
	static String[] slotNames = new String[3]; //存档名
	static String infoText; //帮助或关于文字
	static boolean confirmed; //对话框已确定
	static int dialogReturnState;
	static int volumeReturnState;
	static int popupStep; //弹出框展开步数 1..5
	static int blinkTick;
	static int frameDelay = 5; //每帧 10 毫秒数
	static Random random = new Random();
	static Image[] images;
	static Image cursor;
	static Sound sound; //菜单音乐
	static Sound music; //游戏音乐
	static boolean effects; //游戏特效

	GameScreen(MainCanvas canvas) {
	}

	static void setEffects(boolean on) {
		effects = on;
	}

	static void drawBackground(Graphics g) {
		g.setColor(0x3c2a1e);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xe8c890);
		g.fillRect(x, y, w, h);
		g.setColor(0x7e553a);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xfff4dc);
		g.fillRect(x, y, w, h);
	}

	static void drawPopup(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, x, y, w, h);
	}

	static void drawTitle(Graphics g, int y, String text) {
		g.setColor(0x2d1555);
		g.drawString(text, MainCanvas.screenWidth - MainCanvas.font.stringWidth(text) >> 1, y, 0);
	}

	//软键文字: 左确定, 右返回
	static void drawSoftKeys(Graphics g, boolean left, boolean right) {
		int y = MainCanvas.screenHeight - MainCanvas.font.getHeight();
		g.setColor(0xffffff);
		if (left) {
			g.drawString("确定", 0, y, 0);
		}
		if (right) {
			g.drawString("返回", MainCanvas.screenWidth - MainCanvas.font.stringWidth("返回"), y, 0);
		}
	}

	static void showConfirm(String question) {
	}

	static void updateConfirm() {
	}

	static void paintGame(Graphics g) {
	}

	static void updateGame() {
	}

	void paintLoading(Graphics g) {
		drawBackground(g);
		drawTitle(g, MainCanvas.screenHeight >> 1, "加载中...");
	}
}
