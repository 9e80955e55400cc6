/*
 * Runs the MIDlet in MicroEmulator's headless host with in-memory record stores, drives it with
 * key codes and checks the shared static state after each step. start resets the static menu and
 * state fields, boots the MIDlet and flushes pending display work. toMenu, pay and newGame build
 * on start to reach the menu, the paid load screen or a running game. A static message listener
 * collects the host's open requests, and every test destroys the MIDlet afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import payment.sms.SmsPayment;

/** Starts the real MIDlet in MicroEmulator's Headless host and drives it through the canvas's keys. */
public class MainMenuTest {
	/**
	 * Key codes as the canvas receives them; the game code checks the same negative values for the
	 * soft keys and fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final Vector<String> requests = new Vector<String>(); // what the host was asked to open
	static {
		// The listener is registered once for the class, so start clears the list before each run.
		Message.addListener((level, title, text, error) -> requests.add(text));
	}
	MIDletAccess midlet;
	Display display;
	MainCanvas canvas;

	/** Starts the MIDlet; app properties, when given, go in a JAD beside it. */
	void start(String properties) throws Exception {
		// Static fields outlive a test in the same JVM, so the menu singleton and the state are
		// reset before each boot.
		MainMenu.instance = null;
		GameScreen.state = 0;
		requests.clear();
		// With the system class loader, the MIDlet's classes are the ones whose statics this test
		// reads.
		String[] args = { "--appclassloader", "system", "--rms", "memory", "GameMIDlet" };
		if (properties != null) {
			File jad = File.createTempFile("game", ".jad");
			FileWriter out = new FileWriter(jad);
			out.write(properties);
			out.close();
			args = new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "GameMIDlet" };
		}
		Headless.main(args);
		midlet = MIDletBridge.getMIDletAccess();
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// An empty press waits until startup has reached the display before the canvas is read.
		press();
		canvas = (MainCanvas) display.getCurrent();
	}

	/** Starts the MIDlet and answers the sound prompt with the given key. */
	void toMenu(int soundKey) throws Exception {
		start(null);
		press(FIRE, soundKey);
		// 21 is the menu state reached once the sound prompt is answered.
		assertEquals(21, GameScreen.state);
	}

	/** Sends the keys as the phone does and waits until they and the screen changes they make are handled. */
	void press(int... keys) throws Exception {
		DisplayAccess access = midlet.getDisplayAccess();
		for (int key : keys) {
			access.keyPressed(key);
			access.keyReleased(key);
		}
		// Two serial callbacks are awaited in turn, so work queued by the keys' own handling also
		// runs before press returns.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.callSerially(done::countDown);
			done.await(1, TimeUnit.SECONDS); // not at all once the MIDlet has ended
		}
	}

	/** Chooses the first command of the current screen, as its soft key does. */
	void command() throws Exception {
		DisplayAccess access = midlet.getDisplayAccess();
		// The first command of the purchase form is its Back command.
		CommandUI command = (CommandUI) access.getCurrentUI().getCommandsUI().elementAt(0);
		access.commandAction(command.getCommand(), access.getCurrent());
		press();
	}

	/** Pays on the purchase screen of Load game, as only a test may, and goes back to the menu. */
	void pay() throws Exception {
		press(FIRE);
		((SmsPayment) display.getCurrent()).paid = true;
		command();
	}

	/** Starts a paid new game from the menu. */
	void newGame() throws Exception {
		toMenu(RIGHT_SOFT);
		pay();
		// From the menu's first item, DOWN then FIRE starts a new game once payment is set.
		press(DOWN, FIRE);
		waitFor(() -> GameScreen.state == 7);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The host takes an ended MIDlet's display away. */
	boolean ended() {
		return midlet.getDisplayAccess() == null;
	}

	static boolean playing() {
		return GameScreen.sound.player.getState() == Player.STARTED;
	}

	@After
	public void stop() throws Exception {
		midlet.destroyApp(true);
	}

	@Test
	public void logoThenSoundPromptAndYesPlaysTheMelody() throws Exception {
		start(null);
		assertEquals(0, GameScreen.state);
		assertNotNull(canvas.logoFrames[0]);
		// '1' leaves the logo here, as FIRE does in toMenu; LEFT_SOFT then answers yes to sound,
		// which sets volume 40 and drops the logo frames.
		press('1', LEFT_SOFT);
		assertEquals(21, GameScreen.state);
		assertEquals(40, GameScreen.volume);
		assertNull(canvas.logoFrames);
		assertTrue(playing());
	}

	@Test
	public void noSoundLeavesTheMelodyOff() throws Exception {
		toMenu(RIGHT_SOFT);
		assertEquals(0, GameScreen.volume);
		assertFalse(playing());
	}

	@Test
	public void payRecordIsReadWhenTheMenuOpens() throws Exception {
		start(null);
		RecordStore store = RecordStore.openRecordStore(MainCanvas.rmsPrefix + "pay", true);
		// The pay record is count&limit, here 3 and 10. It is stored before the prompt is passed,
		// so the menu reads it when it opens.
		store.addRecord("3&10".getBytes(), 0, 4);
		store.closeRecordStore();
		press(FIRE, FIRE);
		assertEquals(3, PayConfig.payCount);
		assertEquals(10, PayConfig.payLimit);
	}

	@Test
	public void menuMovesAndWrapsAtBothEnds() throws Exception {
		toMenu(RIGHT_SOFT);
		// up from the first item to the last (5), down to the first, then 1 and 2: volume
		press('2', '6', RIGHT, '8', FIRE);
		assertEquals(80, GameScreen.state);
	}

	@Test
	public void volumeStepsWithinRangeAndApplies() throws Exception {
		toMenu(LEFT_SOFT);
		press(DOWN, DOWN, FIRE);
		assertEquals(80, GameScreen.state);
		// Steps are 20: three RIGHTs take 40 to 100, and six LEFTs would pass 0, so the floor
		// holds at 0.
		press(RIGHT, RIGHT, RIGHT);
		assertEquals(100, GameScreen.volume);
		press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
		assertEquals(0, GameScreen.volume);
		press(FIRE);
		assertEquals(21, GameScreen.state);
		assertFalse(playing());
		// Reopening the volume screen, one RIGHT gives 20, and RIGHT_SOFT leaves it applied, so
		// the melody plays again.
		press(FIRE, RIGHT, RIGHT_SOFT);
		assertEquals(21, GameScreen.state);
		assertEquals(20, GameScreen.volume);
		assertTrue(playing());
	}

	@Test
	public void helpIsWrappedAndScrollsAround() throws Exception {
		toMenu(RIGHT_SOFT);
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(78, GameScreen.state);
		assertEquals(canvas.readText("help"), GameScreen.infoText);
		waitFor(() -> MainMenu.helpLines != null);
		String[] lines = MainMenu.helpLines;
		// The width limit is 136 pixels counted in widths of one CJK character, matching
		// wrapText's character-count rule.
		int max = 136 / MainCanvas.font.stringWidth("一");
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].length() <= max && lines[i].indexOf('\r') < 0);
		}
		assertTrue(lines.length > 6);
		// UP from the first line wraps to the last offset, and DOWN wraps back to 0.
		press(UP);
		assertEquals(lines.length - 1, MainMenu.helpOffset);
		press(DOWN);
		assertEquals(0, MainMenu.helpOffset);
		press('5');
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void aboutShowsItsTextAndGoesBack() throws Exception {
		toMenu(RIGHT_SOFT);
		press(UP, UP, FIRE);
		assertEquals(79, GameScreen.state);
		assertTrue(GameScreen.infoText.startsWith(" 精品单机游戏"));
		press(RIGHT_SOFT);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void appPropertiesPickOtherHelpAndAddTheLink() throws Exception {
		// The JAD's Link-URL adds a link item to the menu, and Help-Type D switches the help text.
		start("Link-URL: http://localhost/more\nHelp-Type: D\n");
		press(FIRE, RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
		assertEquals(canvas.readText("help_D"), GameScreen.infoText);
		// With the extra item, the same count of DOWNs lands on the link; the host is asked to
		// open its URL and the MIDlet keeps running.
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
		waitFor(() -> requests.size() > 0);
		assertTrue(requests.get(0).endsWith(" http://localhost/more"));
		assertFalse(ended());
	}

	@Test
	public void scrollingTextAfterTheWipeEndsInTheMenu() throws Exception {
		toMenu(RIGHT_SOFT);
		press(DOWN, DOWN, DOWN, FIRE);
		waitFor(() -> MainMenu.helpLines != null);
		press(DOWN, '5'); // the help was left one line on
		GameScreen.infoText = "谢谢";
		// Starts the closing wipe directly with short text; the menu must still be reached
		// afterwards.
		MainMenu.instance.startWipeOut();
		waitFor(() -> GameScreen.state == 21);
	}

	@Test
	public void recommendedGameScrollsAndExitEnds() throws Exception {
		toMenu(RIGHT_SOFT);
		// The bundled text resource defines two recommended games.
		assertEquals(2, MainMenu.titles.length);
		// UP from the first item wraps to Exit, which shows a recommended game (state 93) while
		// titles exist.
		press(UP, FIRE);
		assertEquals(93, GameScreen.state);
		press(RIGHT_SOFT);
		waitFor(() -> ended());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void recommendedGameIsRequested() throws Exception {
		toMenu(RIGHT_SOFT);
		press(UP, FIRE, LEFT_SOFT);
		waitFor(() -> ended() && requests.size() > 0);
		String url = requests.get(0).substring(requests.get(0).lastIndexOf(' ') + 1);
		assertTrue(url, Arrays.asList(MainMenu.urls).contains(url));
	}

	@Test
	public void exitWithoutRecommendedGamesEndsAtOnce() throws Exception {
		toMenu(RIGHT_SOFT);
		// With no titles, Exit skips that screen and ends the MIDlet at once.
		MainMenu.titles = new String[0];
		press(UP, FIRE);
		waitFor(() -> ended());
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void unpaidLoadAndNewGameShowThePurchase() throws Exception {
		toMenu(RIGHT_SOFT);
		press(FIRE);
		SmsPayment payment = (SmsPayment) display.getCurrent();
		// Back returns to the canvas, and New game then shows the same purchase form again.
		command();
		assertSame(canvas, display.getCurrent());
		press(DOWN, FIRE);
		assertSame(payment, display.getCurrent());
		assertFalse(payment.paid);
		assertEquals(21, GameScreen.state);
	}

	// behind the purchase check: the save slots and the game

	@Test
	public void paidNewGameStartsLevelOne() throws Exception {
		newGame();
		assertEquals(0, GameScreen.level);
		// Once the game layer takes over, no menu instance is left.
		assertNull(MainMenu.instance);
	}

	@Test
	public void saveSlotsListMoveAndGoBack() throws Exception {
		toMenu(RIGHT_SOFT);
		pay();
		press(FIRE);
		// 122 is the save-slot list; the slot names start empty and the cursor wraps at both ends.
		assertEquals(122, GameScreen.state);
		assertEquals(Arrays.asList("", "", ""), Arrays.asList(GameScreen.slotNames));
		press(UP);
		assertEquals(2, GameScreen.saveSlot);
		press(DOWN);
		assertEquals(0, GameScreen.saveSlot);
		press(RIGHT_SOFT);
		assertEquals(21, GameScreen.state);
	}

	@Test
	public void emptySlotAsksForANewGame() throws Exception {
		toMenu(RIGHT_SOFT);
		pay();
		// Loading an empty slot asks the question; RIGHT_SOFT goes back to the list, and FIRE
		// twice accepts a new game in slot 0.
		press(FIRE, DOWN, FIRE);
		assertEquals(8, GameScreen.state);
		assertEquals("没有记录，是否开始新游戏？", GameScreen.question);
		press(RIGHT_SOFT);
		assertEquals(122, GameScreen.state);
		press(FIRE, FIRE);
		waitFor(() -> GameScreen.state == 7);
		assertEquals(0, GameScreen.saveSlot);
	}

	@Test
	public void leavingTheGameSavesItForLoadGame() throws Exception {
		newGame();
		GameScreen.level = 2; // as the game would have got there
		// The first RIGHT_SOFT asks, the second cancels back to play; RIGHT_SOFT then LEFT_SOFT
		// confirms, saving the game and returning to the menu.
		press(RIGHT_SOFT);
		assertEquals("返回主菜单？", GameScreen.question);
		press(RIGHT_SOFT);
		assertEquals(7, GameScreen.state);
		press(RIGHT_SOFT, LEFT_SOFT);
		waitFor(() -> GameScreen.state == 21 && MainMenu.instance != null);
		pay();
		press(FIRE);
		// Slot 0 now carries the one-based name of level 2.
		assertEquals("第3关", GameScreen.slotNames[0]);
		// The level is reset so that loading the slot has to restore 2 from the record store.
		GameScreen.level = 0;
		press(FIRE);
		waitFor(() -> GameScreen.state == 7);
		assertEquals(2, GameScreen.level);
	}
}
