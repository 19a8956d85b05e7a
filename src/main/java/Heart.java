/*
 * Entry MIDlet that builds one AppState on the first start and then shows AppState.mainScreen on
 * every startApp call, including a resume after a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//////////////////////////////////////////////////////////////////////////////////
//*********************入口游戏启动类*****************************/
/////////////////////////////////////////////////////////////////////////////////

public class Heart extends MIDlet {
	public AppState chatCanvas;

	public Display display = null;

	public Heart() {
		display = Display.getDisplay(this);
	}

	/**
	 * 主程序退出
	 */
	public void destroyApp(boolean unConditional) throws MIDletStateChangeException {

	}

	/**
	 * 主程序暂停
	 */
	public void pauseApp() {

	}

	/**
	 * 主程序开始
	 */
	public void startApp() throws MIDletStateChangeException {
		// The guard makes a resume reuse the existing state instead of building a new one.
		if (chatCanvas == null) {
			chatCanvas = new AppState(this, display);
		}
		display.setCurrent(AppState.mainScreen);
	}
}
