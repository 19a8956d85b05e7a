import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that paints itself, handles key presses and processes received message lists.
 */
public interface ChatView {

	/**
	 * 画面内容绘制
	 */
	public void paint(Graphics g);

	/**
	 * 按键处理
	 * @param keyCode : 输入的键盘码
	 */
	public int keyPressed(int keyCode);

	/**
	 * 接受消息后处理
	 * @param lstMsg ：收到的消息列表
	 */
	public byte processMessages(Vector lstMsg);

}
