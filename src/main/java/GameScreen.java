/*
 * Keeps the shared game and dialog state in static fields and draws the in-game screen with its
 * yes/no confirm popup. In state 7 the right soft key opens the confirm dialog, which remembers
 * the state to go back to. In state 8 each update grows the popup until step 5. Confirming saves
 * the level and asks the canvas to switch to the menu in state 21. Saving writes the level into
 * one record store per slot and all three slot names into a shared store, and loadLevel reads a
 * slot's level back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//游戏状态和共用绘制
public final class GameScreen implements GameLayer {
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
	/**
	 * The canvas loop sleeps frameDelay * 10 ms, so the default of 5 gives 50 ms per frame.
	 */
	static int frameDelay = 5; //每帧 10 毫秒数
	static Random random = new Random();
	static Image[] images;
	static Image cursor;
	static Sound sound; //菜单音乐
	static Sound music; //游戏音乐
	static boolean effects; //游戏特效
	static String question; //对话框问题
	static int frame; //游戏帧
	private MainCanvas canvas;

	GameScreen(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public void hide() {
	}

	public void onKeyPressed(int keyCode) {
		switch (state) {
		case 7:
			// Key -7 is the right soft key; pressing it during play opens the return-to-menu
			// question.
			if (keyCode == -7) {
				showConfirm("返回主菜单？");
			}
			break;

		case 8:
			switch (keyCode) {
			case -7:
				// Cancel restores the state that showConfirm saved.
				state = dialogReturnState;
				break;
			case -6:
			case -5:
			case '5':
				saveGame();
				// The canvas runs action 1 on its next loop pass, replacing this layer with the
				// menu in state 21. Saving first keeps the level for Load game.
				canvas.nextState = 21;
				canvas.nextAction = 1;
				break;
			}
			break;
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	public void paint(Graphics g) {
		paintGame(g);
	}

	public void update() {
		if (state == 8) {
			updateConfirm();
		} else {
			updateGame();
		}
	}

	public void releaseResources() {
	}

	//保存到 saveSlot: 关卡记录和存档名
	static void saveGame() {
		try {
			// The slot name uses the one-based level, so level 2 becomes "第3关".
			slotNames[saveSlot] = "第" + (level + 1) + "关";
			writeRecord(MainCanvas.rmsPrefix + "Game" + saveSlot, String.valueOf(level).getBytes("UTF-8"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF needs a non-null name in every slot. Any exception ends the save without
			// notice, after the slot's level record is already stored.
			for (int s = 0; s < 3; s++) {
				out.writeUTF(slotNames[s]);
			}
			writeRecord(MainCanvas.rmsPrefix + "save", bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	private static void writeRecord(String storeName, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		// Each store holds a single record: the first write adds it as record 1, and later writes
		// overwrite record 1.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	//读取 saveSlot 的关卡
	static int loadLevel() {
		try {
			// readRecord gives null for a missing store or record, and parseInt then throws, so a
			// missing or non-numeric record loads as level 0.
			return Integer.parseInt(GraphicsUtil.readRecord(MainCanvas.rmsPrefix + "Game" + saveSlot));
		} catch (Exception e) {
			return 0;
		}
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
		// Subtraction binds before the shift, so x = (screenWidth - textWidth) / 2; a 240-pixel
		// screen and 80-pixel text give x = 80.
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

	//是否对话框, 返回 dialogReturnState
	static void showConfirm(String text) {
		question = text;
		// The saved state is where cancel returns. paintGame also checks it so the game stays
		// drawn under the popup.
		dialogReturnState = state;
		state = 8;
		popupStep = 1;
	}

	static void updateConfirm() {
		if (popupStep < 5) {
			popupStep++;
		}
	}

	static void paintGame(Graphics g) {
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		drawBackground(g);
		if (state == 7 || dialogReturnState == 7) {
			g.setColor(0xffffff);
			g.drawString("第" + (level + 1) + "关", 5, 5, 0);
			// A 4-pixel marker moves one pixel per frame along the middle row and wraps at the
			// screen width.
			g.fillRect(frame % width, height >> 1, 4, 4);
			drawSoftKeys(g, false, true);
		}
		if (state == 8) {
			// The popup grows in fifths up to 160x60 (step 1 is 32x12) and stays centred; the
			// question is drawn only once it is fully open.
			int w = 160 * popupStep / 5;
			int h = 60 * popupStep / 5;
			drawPopup(g, width - w >> 1, height - h >> 1, w, h);
			if (popupStep >= 5) {
				drawTitle(g, (height >> 1) - 8, question);
			}
			drawSoftKeys(g, true, true);
		}
	}

	static void updateGame() {
		frame++;
	}

	void paintLoading(Graphics g) {
		drawBackground(g);
		drawTitle(g, MainCanvas.screenHeight >> 1, "加载中...");
	}
}
