/*
 * Runs the game's front-end screens: the logo and sound prompt, the main menu, the save-slot
 * picker, the help and about pages, the volume popup, a scrolling recommendation page and a
 * scrolling text screen. Each key press, update tick and paint call is dispatched on the shared
 * GameScreen.state, so a screen is a state number and moving between screens means assigning that
 * field, often after saving the previous state in returnState or GameScreen.volumeReturnState. One
 * instance is kept through getInstance. initMenu must run before the menu is used, because it
 * loads menuImages and builds the payment screen that menu items 0 and 1 read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import payment.sms.SmsPayment;

public final class MainMenu implements GameLayer {
	private MainCanvas canvas;
	/**
	 * Counts up only while state 21 is updated and wraps back to 0 after 1000.
	 */
	private int animTick; //标题画面计数
	private Image[] menuImages; //菜单图片

	//短信支付相关
	private SmsPayment payment; //短信支付对象

	/**
	 * 0 while the logo frames are shown; the first key press sets 1, which shows the sound
	 * question, and the next key press picks the starting volume.
	 */
	private int soundState; //声音开关菜单状态

	/**
	 * Upper clamp for volume in handleVolumeKey; with steps of 20 this gives five bars.
	 */
	private static int maxVolume = 100; //最大音量

	/**
	 * handleMenuKey wraps menuIndex within 0..menuCount-1, so menu item 6 can only be reached when
	 * this is 7.
	 */
	private int menuCount; //菜单项数
	/**
	 * titles, bodies and urls are parallel arrays; menu item 5 reads the same random index from
	 * all three.
	 */
	static String[] titles; //标题
	static String[] bodies; //文字内容
	static String[] urls; //网址
	/**
	 * URL chosen together with the recommendation text, opened by platformRequest when the page is
	 * accepted in state 93.
	 */
	private String pendingUrl; //打开网址参数
	/**
	 * Y of the first recommendation line; it starts at the screen height and update lowers it one
	 * pixel per tick.
	 */
	private int textY; //文字Y坐标
	private String[] textLines; //文字行
	/**
	 * Cleared by releaseResources, so the next getInstance call builds a fresh instance.
	 */
	static MainMenu instance = null;
	/**
	 * Shared frame counter: update increments it and wraps it after 1000, paintSaveSlots also uses
	 * it as the scroll offset of the selected name, and selectSaveSlot resets it to 0 so a newly
	 * selected name starts unscrolled.
	 */
	static int tick = 0;

	private int menuIndex; //选择菜单
	static String[] helpLines; //帮助菜单文字行
	/**
	 * Index of the first visible help line; reset to 0 whenever helpLines is rebuilt.
	 */
	static int helpOffset;//帮助菜单文字行偏移量
	/**
	 * Counts down from 10 in states 81 and 82; while it is 0 or more, paint draws the wipe strips
	 * instead of the text.
	 */
	private int wipeStep;//画面切换状态变量
	/**
	 * Y of the first line on the scrolling text screen; each paint lowers it by 2.
	 */
	private int scrollY;
	private int lineGap;
	private static int returnState;//返回状态

	/**
	 * menuCount is fixed here from MainCanvas.showLinkItem, so changing that flag later has no
	 * effect until a new instance is built.
	 */
	private MainMenu(MainCanvas canvas) {
		this.pendingUrl = "";
		this.textLines = null;

		this.soundState = 0;
		this.animTick = 0;

		this.payment = null;
		this.menuIndex = 0;
		this.lineGap = 20;
		this.canvas = canvas;
		// 有链接菜单项时多一项
		if (MainCanvas.showLinkItem) {
			menuCount = 7;
		} else {
			menuCount = 6;
		}
	}

	/**
	 * The canvas argument is only used on the first call.
	 */
	public static MainMenu getInstance(MainCanvas canvas) {
		if (instance == null) {
			instance = new MainMenu(canvas);
		}
		return instance;
	}
	public  final void hide() {
	}

	/**
	 * Accept and back keys close the page and clear both infoText and helpLines, so the next page
	 * opened is wrapped again. Up and down move helpOffset one line with wrap-around: with 12
	 * lines, down at offset 11 goes to 0. The null checks skip scrolling until paintHelp has
	 * wrapped the text.
	 */
	static void scrollHelp(int keyCode) {
		switch (keyCode) {
		case -7:
		case -6:
		case -5:
		case '5':
			GameScreen.infoText = null;
			helpLines = null;
			GameScreen.state = returnState;
			break;
		case -2:
		case '8':
			if (helpLines != null && ++helpOffset > helpLines.length - 1) {
				helpOffset = 0;
			}
			break;

		case -1:
		case '2':
			if (helpLines != null && --helpOffset < 0) {
				helpOffset = helpLines.length - 1;
			}
			break;
		}
	}
	/**
	 * Key codes are grouped the same way on every screen: -6, -5 and '5' accept, -7 backs out,
	 * -1/'2' and -3/'4' step backward, -2/'8' and -4/'6' step forward.
	 */
	public final void onKeyPressed(int keyCode) {
		switch (GameScreen.state) {
		case 0:
			// The first press only leaves the logo. After that, any key releases the logo frames,
			// even one that matches no case below.
			if (soundState == 0) {
				soundState = 1;
				break;
			}
			this.canvas.logoFrames = null;
			switch (keyCode) {
			case -7:
			case -5:
			case '5':
				// -7, -5 and '5' start muted, and -6 starts at volume 40; any other key stays on
				// the prompt.
				GameScreen.volume = 0;
				initMenu();
				break;
			case -6:
				GameScreen.volume = 40;
				initMenu();
				break;
			}
			break;

		case 8:
			switch (keyCode) {
			case -7:
				// State 8 is the confirmation dialog; backing out returns to the state that opened
				// it.
				GameScreen.state = GameScreen.dialogReturnState;
				break;
			case -6:
			case -5:
			case '5':
				// Setting confirmed and then passing the same key to the handler of the
				// originating state lets that handler act past its confirmation check.
				GameScreen.confirmed = true;
				switch (GameScreen.dialogReturnState) {
				case 21:
					handleMenuKey(keyCode);
					break;
				case 122:
					selectSaveSlot(keyCode);
					break;
				}
				break;
			}
			break;

		case 21:
			handleMenuKey(keyCode);
			break;

		case 78:
		case 79:
			scrollHelp(keyCode);
			break;

		case 80:
			handleVolumeKey(keyCode);
			break;

		case 93:
			switch (keyCode) {
			case -7:
				try {
					// Both keys leave through canvas.exit. The exit exception is swallowed so
					// that, on accept, platformRequest for pendingUrl still runs afterwards.
					canvas.exit();
				} catch (Exception err) {
				}
				break;

			case -6:
			case -5:
			case '5':
				try {
					canvas.exit();
				} catch (Exception err) {
				}
				try {
					this.canvas.midlet.platformRequest(pendingUrl);
				} catch (ConnectionNotFoundException notFound) {
				}
				break;
			}
			break;

		case 122:
			selectSaveSlot(keyCode);
		}
	}

	/**
	 * An empty slot asks for confirmation through GameScreen.showConfirm on the first press. When
	 * the key is replayed with confirmed set, it clears the flag, resets to slot 0 and starts
	 * level 0 with nextAction 0. A filled slot sets nextAction 10 instead. Direction keys cycle
	 * through slots 0..2.
	 */
	private void selectSaveSlot(int key) {

		tick = 0;
		switch (key) {

		case -7:
			// Backing out resets the slot choice and returns to the main menu state 21.
			GameScreen.saveSlot = 0;
			GameScreen.state = 21;
			break;

		case -6:
		case -5:
		case '5':
			if (GameScreen.slotNames[GameScreen.saveSlot].equals("")) {
				if (!GameScreen.confirmed) {
					GameScreen.showConfirm("没有记录，是否开始新游戏？");
					return; //退出
				}
				GameScreen.saveSlot = 0;
				GameScreen.confirmed=false;
			} else {
				this.canvas.nextAction = 10;
				return;
			}
			GameScreen.level = 0;
			this.canvas.nextAction = 0;
			break;

		case -2:
		case '8':
		case -4:
		case '6':
			if (++GameScreen.saveSlot >= 3) {
				GameScreen.saveSlot = 0;
			}
			break;

		case -1:
		case '2':
		case -3:
		case '4':

			if (--GameScreen.saveSlot < 0) {
				GameScreen.saveSlot = 2;
			}
			break;
		}

	}
	//按键处理
	private void handleMenuKey(int keyCode) {
		// Direction keys move menuIndex with wrap-around, for example up from 0 goes to
		// menuCount-1. Accept keys run the selected item.
		switch (keyCode) {
		case -2:
		case '8':
		case -4:
		case '6':
			menuIndex++;
			if (menuIndex >= menuCount) {
				menuIndex = 0;
			}
			break;

		case -1:
		case '2':
		case -3:
		case '4':
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = menuCount - 1;
			}
			break;

		case -6:
		case -5:
		case '5':

			switch (menuIndex) {

			case 0: //读取存档

				// Items 0 and 1 need payment.paid; otherwise the payment screen becomes the
				// current display and nothing else changes. payment is created in initMenu, so the
				// menu must have been initialised first.
				if (!payment.paid) {
					Display.getDisplay(this.canvas.midlet).setCurrent(payment);
					return;
				}
				// Fills GameScreen.slotNames before state 122 paints them.
				loadSaveSlots();
				GameScreen.state = 122;
				GameScreen.saveSlot = 0;
				break;

			case 1: //新游戏

				if (!payment.paid) {
					Display.getDisplay(this.canvas.midlet).setCurrent(payment);
					return;
				}
				GameScreen.saveSlot = 0;
				loadSaveSlots();
				GameScreen.level = 0;
				this.canvas.nextAction = 0;
				break;

			case 2: //音量
				// Passing the current state (21) makes handleVolumeKey return to the menu.
				openVolumeMenu(GameScreen.state);
				break;

			case 3: //help

				showHelp(canvas);
				break;
			case 4: //about

				returnState = GameScreen.state;

				// Takes the text between the first '=' after "@about=" and the next CRLF; a line
				// "@about=Hi\r\n" yields "Hi". If no CRLF follows, valueEnd is -1 and substring
				// throws.
				String text = canvas.readText("/tt");
				int keyStart = text.indexOf("@about=", 0);
				int valueStart = text.indexOf("=", keyStart);
				int valueEnd = text.indexOf("\r\n", valueStart);
				GameScreen.infoText = text.substring(valueStart + 1, valueEnd);
				GameScreen.state = 79;
				helpLines = null;

				break;

			case 5: //随机推荐

				// Picks a random entry, wraps its body to the screen width minus 10 using the
				// width of one full-width glyph as the unit, and starts the text below the screen.
				// With no titles, it exits instead.
				if (titles != null && titles.length > 0) {
					int index = GraphicsUtil.randomIndex(GameScreen.random, titles.length);
					textY = MainCanvas.screenHeight;

					pendingUrl = urls[index];
					String body = bodies[index];
					int w = MainCanvas.screenWidth - 10;
					textLines = GraphicsUtil.wrapText(body, w,
							MainCanvas.font.stringWidth("一"));

					GameScreen.state = 93;
				} else {
					this.canvas.exit();

				}
				break;

			case 6:
				try {
					// Only reachable when menuCount is 7; a failed request is ignored and the menu
					// stays as it was.
					this.canvas.midlet.platformRequest(MainCanvas.linkUrl);
				} catch (ConnectionNotFoundException notFound) {
				}
			}
		}

	}
		//读取保存文件
		private static boolean loadSaveSlots() {
			// Opens Game0, Game1 and Game2 (creating each if absent) and marks slotCounts[i] as 1
			// when that store holds records. Each store is closed once, either in its has-records
			// branch or in the check that follows. It then reads three names from record 1 of the
			// "save" store. It returns whether the slot at GameScreen.saveSlot has records, and
			// returns false on any exception outside the name read.
			try {

				int[] slotCounts = new int[] { 0, 0, 0 };

		        // Open Game0 record store
				RecordStore store = RecordStore.openRecordStore(MainCanvas.rmsPrefix + "Game0", true);
		        // Load record count
				int recordCount = store.getNumRecords();
		        // If has record
				if (recordCount > 0) {
					    store.closeRecordStore();
					    store = null;

					slotCounts[0]++;
				}
		          // Close Game0 record store
				if (slotCounts[0] == 0) {
					store.closeRecordStore();
				}

		      // Open Game1 record store

				store = RecordStore.openRecordStore(MainCanvas.rmsPrefix + "Game1", true);
		       // Load record count
				recordCount = store.getNumRecords();
		       // If has record
				if (recordCount > 0) {

					store.closeRecordStore();
					store = null;
					slotCounts[1]++;
				}
		         // Close Game1 record store
				if (slotCounts[1] == 0) {
					store.closeRecordStore();
				}

		        // Open Game2 record store
				store = RecordStore.openRecordStore(MainCanvas.rmsPrefix + "Game2", true);
		        // Load record count
				recordCount = store.getNumRecords();

		      // If has record
				if (recordCount > 0) {

					store.closeRecordStore();
					store = null;

					slotCounts[2]++;
				}

                if (slotCounts[2]== 0) {
                	store.closeRecordStore();
                }

		        // Set save slot title to empty
				for (int loop = 0; loop < 3; loop++) {
					// Names are blanked first, so a failed or partial read leaves "" for the rest,
					// and selectSaveSlot treats "" as having no record.
					GameScreen.slotNames[loop] = "";
				}

		       // Open save record store
				store = RecordStore.openRecordStore(MainCanvas.rmsPrefix + "save", true);
		      // Read save slot titles
				try {
					// Record 1 holds three strings in DataInputStream.readUTF format, in slot
					// order 0, 1, 2.
					byte[] saveData = store.getRecord(1);

					ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
					DataInputStream dis = new DataInputStream(bis);
					for (int loop = 0; loop < 3; loop++) {
						GameScreen.slotNames[loop] = dis.readUTF();

					}

					store.closeRecordStore();

				} catch (Exception readError) {
					store.closeRecordStore();

				}
				if( slotCounts[ GameScreen.saveSlot]==1)//读取保存文件是否存在。
				{
					return true;
				}else{
					return false;
				}

			} catch (Exception error) {

			}
			return false;
		}

	public final void onKeyReleased(int keyCode) {
	}

	/**
	 * The help file is chosen by MainCanvas.standardHelp. The current state is kept so scrollHelp
	 * can return to it, and helpLines is cleared so paintHelp wraps the new text.
	 */
	static void showHelp(MainCanvas canvas) {
		returnState = GameScreen.state;

		GameScreen.infoText = canvas.readText(MainCanvas.standardHelp?"help":"help_D");

		GameScreen.state = 78;
		helpLines = null;
		GameScreen.popupStep = 1;
	}

	/**
	 * Draws a fixed 176x208 frame centred on screen. It wraps infoText lazily, skipping its first
	 * character, to 136 pixels, and shows 149/fontHeight lines from helpOffset. Arrows appear when
	 * there is more text above or below, moving one pixel as tick/6%2 alternates every 6 ticks.
	 * Example: a font height of 16 gives 9 lines, space 205-144=61, and a first line at
	 * dialogTop+50.
	 */
	static void paintHelp(Graphics g) {

		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		int dialogWidth = 176;

		int dialogHeight = 208;
		// Minus binds tighter than the shift, so this is (width-176)/2; a 240-pixel screen gives
		// 32.
		int dialogLeft = width - dialogWidth >> 1;
		int dialogTop = height - dialogHeight >> 1;
		int lineGap = MainCanvas.font.getHeight();
		GameScreen.drawFrame(g, dialogLeft, dialogTop, dialogWidth, dialogHeight);
		GameScreen.drawPanel(g, dialogLeft + 18, dialogTop + 45, 140, 149);
		if (GameScreen.state == 78) {
			GameScreen.drawTitle(g, dialogTop + 15, "游戏帮助");
		} else {
			GameScreen.drawTitle(g, dialogTop + 15, "关于游戏");
		}

		if (helpLines == null) {

			String text = GameScreen.infoText.substring(1);
			int maxWidth = 136;
			helpLines = GraphicsUtil.wrapText(text, maxWidth, MainCanvas.font.stringWidth("一"));
			helpOffset = 0;
		}
		if (helpOffset > 0) {
			GraphicsUtil.drawRegion(g, GameScreen.images[21], 0, 0, 6, 10, Sprite.TRANS_ROT90, dialogLeft + 81, dialogTop + 42 - 7 + tick / 6 % 2, 0);
		}

		if (helpOffset < helpLines.length - 1) {
			GraphicsUtil.drawRegion(g, GameScreen.images[21], 0, 0, 6, 10, Sprite.TRANS_ROT270, dialogLeft + 81, dialogTop + 208 - 10 - tick / 6 % 2, 0);
		}

		int lines = 149 / lineGap;
		int space = 205 - (lines * lineGap);
		g.setColor(0);
		for (int loop = 0; loop < lines; loop++) {
			if (helpOffset + loop < helpLines.length) {
			 	GraphicsUtil.drawText(g, helpLines[helpOffset + loop], dialogLeft + 20,
					dialogTop + 20 + (loop * lineGap) + space / 2, 0, MainCanvas.font);
			}
		}

		GameScreen.drawSoftKeys(g, true, true);

	}

	public final void paint(Graphics g) {

		switch (GameScreen.state) {

		case 7:
			GameScreen.paintGame(g);
			return;

		case 8:
			GameScreen.paintGame(g);
			return;

		case 15:
			(new GameScreen(canvas)).paintLoading(g);
			return;

		case 21:
			paintMainMenu(g);//主菜单

			return;

		case 93:

			// Draws all lines at textY, then paints black bands over the top 60 pixels and the
			// bottom line, so the text seems to scroll inside a window between them, with the
			// soft-key labels drawn over the bottom band.
			int oldColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(255, 255, 255);
			int lineGap = MainCanvas.font.getHeight();
			for (int line = 0; line < this.textLines.length; line++) {
				g.drawString(this.textLines[line], 5, this.textY + line * lineGap, 0);
			}

			g.setColor(0, 0, 0);
			// top
			g.fillRect(0, 0, MainCanvas.screenWidth, 60);
			// bottom
			g.fillRect(0, MainCanvas.screenHeight - lineGap, MainCanvas.screenWidth, lineGap);
			g.setColor(255, 255, 255);

			g.drawString("去看看", 0, MainCanvas.screenHeight - lineGap, 0);
			g.drawString("退出", MainCanvas.screenWidth - MainCanvas.font.stringWidth("退出"), MainCanvas.screenHeight - lineGap, 0);

			g.setColor(oldColor);

			return;

		case 78:
		case 79:

			paintHelp(g);
			return;

		case 0:
			g.setColor(0);

			g.fillRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
			if (soundState == 0) {
				// The logo frame changes every 20 ticks: at tick 45 with 3 frames, frame 2 is
				// shown.
				int num = tick / 20;
				int index = num % canvas.logoFrames.length;

				g.drawImage( canvas.logoFrames[index], MainCanvas.screenWidth - canvas.logoFrames[index].getWidth() >> 1,
						MainCanvas.screenHeight - canvas.logoFrames[index].getHeight() >> 1, 0 );
				GameScreen.drawSoftKeys( g , false , true );
				return;
			}

			g.setColor( 0xffffff );
			int fh = MainCanvas.font.getHeight();
			g.drawString( "是否开启声音？", MainCanvas.screenWidth - MainCanvas.font.stringWidth("是否开启声音？") >> 1, MainCanvas.screenHeight >> 1, 0 );
			g.drawString( "是" , 0, MainCanvas.screenHeight - fh, 0);

			g.drawString( "否" ,MainCanvas.screenWidth - MainCanvas.font.stringWidth("否") , MainCanvas.screenHeight - fh, 0 );

			g.drawString( "默认否" ,  MainCanvas.screenWidth - MainCanvas.font.stringWidth("默认否") >> 1, MainCanvas.screenHeight - fh, 0);
			return;

		case 80://调节音量

			paintVolumeMenu(g);

			return;

		case 81:
		case 82:

			int oldColor2 = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			int lineHeight = MainCanvas.font.getHeight();
			int dialogWidth = MainCanvas.screenWidth - 10;
			// Rounds the strip count up: a width of 176 gives 17 plus 1, so 18 strips.
			int columns = MainCanvas.screenWidth / 10;
			if (MainCanvas.screenWidth % 10 != 0) {
				columns++;
			}
			if (this.wipeStep >= 0) {
				for (int column = 0; column < columns; column++) {
					g.fillRect(column * 10, 0, this.wipeStep, 5);
				}
				this.wipeStep--;
				break;
			}

			// paint text
			if (helpLines == null) {
				helpLines = GraphicsUtil.wrapText(GameScreen.infoText, dialogWidth, MainCanvas.font.stringWidth("一"));
				helpOffset = 0;
			}
			int dialogHeight = MainCanvas.screenHeight - 5;
			int dialogLeft = MainCanvas.screenWidth - dialogWidth >> 1;
			// Only lines inside the visible band are drawn. Once the whole text has scrolled above
			// the top, helpLines is cleared and the canvas is told to go to state 21. Example: 20
			// lines of 16 pixels stop once scrollY drops below -315, after about 158 paints.
			if (this.scrollY > -900) {
				g.setClip(0, 5, MainCanvas.screenWidth, dialogHeight);
				g.setColor(255, 255, 255);
				for (int line = 0; line < helpLines.length; line++) {
					if (this.scrollY + line * lineHeight > 5 - lineHeight
							&& this.scrollY + line * lineHeight < MainCanvas.screenHeight + lineHeight) {
						g.drawString(helpLines[helpOffset + line], dialogLeft, this.scrollY + line * lineHeight, 0);
					}
				}
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			}
			this.scrollY -= 2;
			if (this.scrollY < 5 - helpLines.length * lineHeight) {
				helpLines = null;
				this.canvas.nextAction = 1;
				this.canvas.nextState = 21;
			}
			// paint border and scroll bar
			GameScreen.drawSoftKeys(g, true, true);
			g.setColor(oldColor2);
			return;

		case 83:
			return;

		case 122:
			paintSaveSlots(g);
			return;
		}

	}

	/**
	 * Three panels 46 pixels apart; the selected one gets a double outline. A filled slot's name
	 * is wrapped and clipped to its panel, and the selected name scrolls up by tick pixels. An
	 * empty slot 2 shows an autosave label, and the other empty slots show an empty label.
	 */
	static void paintSaveSlots(Graphics g) {
		GameScreen.drawBackground(g);
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		int lineGap = MainCanvas.font.getHeight();
		int top = (height - 208) >> 1;
		int left = (width - 176) >> 1;
		GameScreen.drawFrame(g, left, top, 176, 208);
		GameScreen.drawTitle(g, top + 15, "游戏储存");
		for (int s = 0; s < 3; s++) {
			GameScreen.drawPanel(g, left + 22, top + 44 + s * 46, 132, 41);
			if (s == GameScreen.saveSlot) {
				g.setColor(0xca06e7);
				g.drawRect(left + 21, top + 43 + s * 46, 133 + 1, 41 + 2);
				g.drawRect(left + 20, top + 42 + s * 46, 134 + 2, 41 + 4);
			}
			g.setColor(0x7e553a);

			if (GameScreen.slotNames[s] != null && !GameScreen.slotNames[s].equals("")) {
				String saveName = GameScreen.slotNames[s];
				String[] lines = GraphicsUtil.wrapText(saveName, width - 50, MainCanvas.font.stringWidth("一"));
				g.setClip(left + 23, top + 45 + s * 46, 128 + 2, 37 + 2);
				g.setColor(0x2d1555);
				for (byte ln = 0; ln < lines.length; ln++) {
					GraphicsUtil.drawTextLine(g, lines[ln], left + 25, top + 49 + s * 46 + ln * lineGap
							- (s == GameScreen.saveSlot ? tick : 0), 0, MainCanvas.font);
				}

				// 选中的存档名向上滚动
				if (s == GameScreen.saveSlot) {
					tick++;
				}
				// Checked for each filled slot: once tick passes the text height, it restarts at
				// -41 so the name re-enters from below the panel.
				if (tick > lines.length * lineGap) {
					tick = -(35 + 6);
				}

				g.setClip(0, 0, width, height);
			} else {
				g.setColor(0x2d1555);
				if (s == 2) {
					g.drawString("自动存档",
					(width - MainCanvas.font.stringWidth("自动存档")) / 2, top + 44 + s * 46 + ((41 - lineGap) >> 1), 0);
				} else {
					g.drawString("空",
							(width - MainCanvas.font.stringWidth("空")) / 2
							, top + 44 + s * 46 + ((41 - lineGap) >> 1), 0);
				}
			}
		}

		GameScreen.drawSoftKeys(g, true, true);
	}

	/**
	 * menuImages[0] is the background. Parts of menuImages[2] are drawn mirrored and rotated to
	 * frame the selection. menuImages[1] is a column of 21-pixel rows, and row menuIndex is shown,
	 * so menuIndex 3 reads from source y 63.
	 */
	final void paintMainMenu(Graphics g) {
		int oldColor = g.getColor();
		g.setColor(260);
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		g.fillRect(0, 0, width, height);
		g.drawImage(menuImages[0], 0, 0, 0);
		int selectY = height - 40;
		//menuItems
		GraphicsUtil.drawRegion(g, menuImages[2], 59, 0, 16, 26, Sprite.TRANS_NONE, 6, selectY, 0);
		GraphicsUtil.drawRegion(g, menuImages[2], 59, 0, 16, 26, Sprite.TRANS_MIRROR, 150, selectY, 0);
		GraphicsUtil.drawRegion(g, menuImages[2], 0, 0, 59, 26, Sprite.TRANS_NONE, 26, selectY - 12, 0);
		GraphicsUtil.drawRegion(g, menuImages[2], 0, 0, 59, 26, Sprite.TRANS_MIRROR, 85, selectY - 12, 0);
		GraphicsUtil.drawRegion(g, menuImages[2], 0, 0, 59, 26, Sprite.TRANS_ROT180, 85, selectY + 13, 0);
		GraphicsUtil.drawRegion(g, menuImages[2], 0, 0, 59, 26, Sprite.TRANS_MIRROR_ROT180, 26, selectY + 13, 0);

		GraphicsUtil.drawRegion(g, menuImages[1], 0, 21 * this.menuIndex, 76, 21, Sprite.TRANS_NONE, 48, selectY + 2, 0);

		g.setColor(oldColor);
	}

	public final void releaseResources() {

		System.gc();
		// The static helpLines and instance are dropped along with the images, so the next
		// getInstance call starts from scratch.
		menuImages = null;

		helpLines = null;
		instance = null;
		System.gc();
	}

	public final void update() {
		// Runs once per frame whatever the state, before the state-specific step.
		if (++tick > 1000) {
			tick = 0;
		}
		switch (GameScreen.state) {
		case 7:

			GameScreen.updateGame();
			break;
		case 8:

			GameScreen.updateConfirm();
			return;
		case 21:
			if (++this.animTick > 1000) {
				this.animTick = 0;
			}

			break;

		case 93:
			this.textY--;
			int lineGap = MainCanvas.font.getHeight();
			// Restarts from the bottom once the last line has passed the 60-pixel top band: 10
			// lines of 16 pixels reset when textY drops below -100.
			if (this.textY < 60 - this.textLines.length * lineGap) {
				this.textY = MainCanvas.screenHeight;
			}
			return;
		case 80:
			if (++GameScreen.blinkTick > 1000) {
				GameScreen.blinkTick = 0;

			}
			break;
		}

	}

	/**
	 * Loads canvas resources once and restores the pay counters. It then builds the payment
	 * screen, loads menu images m0 to m2, selects item 0 and enters state 21. Title music plays
	 * with 3 loops when the volume is above 0, and is stopped otherwise.
	 */
	private void initMenu() {

		if (!this.canvas.resourcesLoaded) {
			this.canvas.loadResources();
		}
		// 读取支付记录 格式: 次数&上限
		String payRecord = GraphicsUtil.readRecord(MainCanvas.rmsPrefix + "pay");
		// The record is "count&limit": "3&5" sets payCount 3 and payLimit 5, and "&5" sets
		// payCount 0 and payLimit 5. With no '&', the count becomes 0 and the whole text becomes
		// the limit. Non-numeric text throws NumberFormatException.
		if (payRecord != null && !payRecord.equals("")) {
			int s = payRecord.indexOf("&");
			String value = "0";
			if (s > 0) {
				value = payRecord.substring(0, s);

			}
			PayConfig.payCount = Integer.parseInt(value);
			s++;
			int e = payRecord.length();
			if (e > s) {
				value = payRecord.substring(s, e);
				PayConfig.payLimit = Integer.parseInt(value);
			}

		}

		payment = new SmsPayment("PAY_CODE","PAY_PORT_A","PAY_CODE", "PAY_PORT_B",
			"用户收到短信后，请勿回复信息。尊敬的用户，点击下一步即同意向10658008发送短信以确认购买精品单机游戏，费用为5元，不含通信费。客服电话:010-00000000"
		 ,
			"用户收到短信后，请勿回复信息。尊敬的用户,尊敬的用户，再次点击下一步即同意向10658008发送短信以完成支付精品单机游戏，费用为5元，不含通信费。客服："
		 +
		  "4000000000.您将选择使用中国移动通信账户支付业务。",
			"感谢您使用通讯账户支付服务，购买【开启关卡】,费用【5元】，客服010-00000000",
			canvas, canvas.midlet, true );

		// Load image 加载图片
		menuImages = new Image[3];
		for (byte loop = 0; loop < menuImages.length; loop++) {
			// Each slot is still null when it is passed to loadImage with its path.
			menuImages[loop] = GraphicsUtil.loadImage(menuImages[loop], "/mainmenu/m" + loop + ".png");
		}

		// Select menu option
		menuIndex = 0;
		GameScreen.state = 21;

		GameScreen.setEffects(false);
		GameScreen.frameDelay = 5;

		// Check and play melody loop
		if (GameScreen.volume > 0) { //标题音乐
			GameScreen.sound.setLoopCount(3);
			GameScreen.sound.setVolume(GameScreen.volume);

			GameScreen.sound.play();

		} else {
			GameScreen.sound.stop();

		}

	}

	final void show() {
		initMenu();
	}

	static void goToTitle() {
		GameScreen.state = 0;
	}

	/**
	 * The popup grows by fifths on each paint until popupStep reaches 5, staying centred: at step
	 * 2 its width is 56 and offsetX is 42. The contents appear only at full size.
	 */
	static void paintVolumeMenu(Graphics g) {
		int oldColor = g.getColor();
		int lineHeight = MainCanvas.font.getHeight();
		// Calculate dialog height
		int dialogHeight = (lineHeight << 1) + 30;
		int dialogTop = MainCanvas.screenHeight - dialogHeight >> 1;
		int dialogWidth = 140;
		int dialogLeft = MainCanvas.screenWidth - dialogWidth >> 1;

		// Paint background
		int offsetY = (dialogHeight - dialogHeight * GameScreen.popupStep / 5) / 2;
		int offsetX = (dialogWidth - dialogWidth * GameScreen.popupStep / 5) / 2;
		GameScreen.drawPopup(g, dialogLeft + offsetX, dialogTop + offsetY, dialogWidth * GameScreen.popupStep / 5, dialogHeight
				* GameScreen.popupStep / 5);
		if (GameScreen.popupStep < 5) {
			GameScreen.popupStep++;
		}

		// Paint option
		if (GameScreen.popupStep >= 5) {
			int top = dialogTop + 14;
			int left = dialogLeft + 20;
			String msg = "音乐";
			g.setColor(0xff4564);
			g.drawString(msg, left, top - 1, 0);
			left += 50;
			if (optionIndex == 0) {
				GraphicsUtil.drawRegion(g, GameScreen.images[21], 0, 0, 6, 10, Sprite.TRANS_NONE,
						left + (GameScreen.blinkTick / 5) % 2, top - 1 + (20 - GameScreen.images[21].getHeight() >> 1), 0);
			}
			left += 10;
			// Paint volume bars
			int level = GameScreen.volume / 20;
			int barColor = g.getColor();
			for (byte bar = 1; bar < 6; bar++) {
				if (bar <= level) {
					g.setColor(0xff4564);
					// Bar b is drawn at x offset 6b and is 4b pixels tall, with all bars
					// bottom-aligned at top+20.
					g.fillRect(left + (bar * 3 << 1), top + (5 - bar << 2), 4, bar << 2);
				} else {
					g.setColor(0xff4564);
					g.drawRect(left + (bar * 3 << 1), top + (5 - bar << 2), 4, bar << 2);
				}
			}
			g.setColor(barColor);
			left += 42;
			if (optionIndex == 0) {
				GraphicsUtil.drawRegion(g, GameScreen.images[21], 0, 0, 6, 10, Sprite.TRANS_MIRROR, left - (GameScreen.blinkTick / 5) % 2, top - 1 + (20 - GameScreen.images[21].getHeight() >> 1), 0);
			}
			top += lineHeight;
			left = dialogLeft + 20;
			msg = "返回";
			g.setColor(0xff4564);
			g.drawString(msg, left, top - 1, 0);
			g.drawImage(GameScreen.cursor, dialogLeft, dialogTop + 14 + optionIndex * lineHeight, 0);
		}

		GameScreen.drawSoftKeys(g, true, false);
		g.setColor(oldColor);
	}

	/**
	 * 0 is the volume row and 1 is the return row.
	 */
	private static int optionIndex;

	/**
	 * Records the state to return to and restarts the popup's grow animation at step 1.
	 */
	static void openVolumeMenu(int last) {
		GameScreen.volumeReturnState = last;
		optionIndex = 0;
		GameScreen.state = 80;
		GameScreen.popupStep = 1;
	}

	/**
	 * Up and down toggle the row. Left and right change the volume by 20 within 0..maxVolume, only
	 * on row 0. Playback changes only on leaving: back or accept plays with endless loops when
	 * GameScreen.music is set (3 loops otherwise), or stops at volume 0, then restores
	 * volumeReturnState.
	 */
	static void handleVolumeKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			if (--optionIndex < 0) {
				optionIndex = 1;
			}
			break;

		case -2:
		case '8':
			if (++optionIndex > 1) {
				optionIndex = 0;
			}
			break;

		case -3:
		case '4':
			if (optionIndex == 0) {
				GameScreen.volume -= 20;
				if (GameScreen.volume < 0) {
					GameScreen.volume = 0;
				}
			}
			break;

		case -4:
		case '6':
			if (optionIndex == 0) {
				GameScreen.volume += 20;
				if (GameScreen.volume > maxVolume) {
					GameScreen.volume = maxVolume;
				}
			}
			break;

		case -7:
		case -6:
		case -5:
		case '5':
			if (GameScreen.volume > 0) {
				// Set loop count and play melody
				if (GameScreen.music != null) {
					GameScreen.sound.setLoopCount(-1);
				} else {
					GameScreen.sound.setLoopCount(3);
				}
				GameScreen.sound.setVolume(GameScreen.volume);
				GameScreen.sound.play();
			} else {
				// Stop sound
				GameScreen.sound.stop();
			}

			GameScreen.state = GameScreen.volumeReturnState;
			break;

		}

	}

	/**
	 * Resets the scroll and a 10-step wipe, then enters state 82, which paint draws as the wipe
	 * followed by the scrolling text.
	 */
	final void startWipeOut() {
		helpLines = null;
		this.scrollY = 0;
		GameScreen.state = 82;
		this.wipeStep = 10;

	}

	/**
	 * Same reset as startWipeOut, but it enters state 1.
	 */
	final void startWipeIn() {
		helpLines = null;
		this.scrollY = 0;
		GameScreen.state = 1;
		this.wipeStep = 10;
	}

}
