/*
 * A screen layer that receives the canvas's keys, paint calls, frame updates and release.
 */
import javax.microedition.lcdui.Graphics;

//画面层: 菜单或游戏
public interface GameLayer {
	void hide();

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void paint(Graphics g);

	void update();

	void releaseResources();
}
