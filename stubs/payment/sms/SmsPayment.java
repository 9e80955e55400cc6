/*
 * Stand-in for the operator's SMS payment SDK (a billing service), which is not available here.
 * It shows the purchase text and a way back to the game; it sends no SMS and always answers unpaid:
 * paid stays false unless a test's own call sets it.
 */
package payment.sms;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class SmsPayment extends Form implements CommandListener {
	public boolean paid;
	private Displayable canvas;
	private MIDlet midlet;

	public SmsPayment(String code, String port, String code2, String port2, String text1, String text2, String text3,
			Displayable canvas, MIDlet midlet, boolean confirm) {
		super("购买");
		this.canvas = canvas;
		this.midlet = midlet;
		append(text1);
		addCommand(new Command("返回", Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(midlet).setCurrent(canvas);
	}
}
