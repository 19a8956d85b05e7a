/*
 * Runs the MIDlet in MicroEmulator's headless mode and plays the game server over a local socket.
 * start writes a jad pointing the MIDlet at that socket, accept takes its connection, and read and
 * send exchange lines with it. key, paint and pixel drive the screen directly. waitFor polls,
 * because the MIDlet's loop runs on its own thread.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

/** Starts the MIDlet in the headless emulator; the test holds the game server's socket. */
public class Emu {
    static ServerSocket server;
    static BufferedReader in;
    static PrintWriter out;

    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which the jad then names as Game-Server.
        server = new ServerSocket(0);
        File jad = File.createTempFile("heart", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Version: 1.0.0\nGame-Server: socket://localhost:" + server.getLocalPort() + "\n");
        }
        // The record stores are kept in memory, and the emulator runs the MIDlet class from the
        // test's class path.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "Heart", "--propertiesjad", jad.getPath() });
        waitFor(() -> AppState.screen != null && AppState.frame > 1);
    }

    /** Starts the MIDlet, logs in and enters the world screen. */
    static void startInGame() throws Exception {
        start();
        // The login line is queued as if it came from the server; the line the MIDlet then sends
        // is read and discarded before the walk line opens the world screen.
        queue("zhuo login");
        accept();
        read();
        send("<r>walk");
    }

    /** Accepts the MIDlet's connection. */
    static void accept() throws Exception {
        // A connection that does not come within 5 s fails the test with a timeout.
        server.setSoTimeout(5000);
        Socket s = server.accept();
        s.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
    }

    /** The next line the MIDlet sent. */
    static String read() throws Exception {
        return in.readLine();
    }

    static void send(String line) {
        // The line ends with \n, not the platform line separator.
        out.print(line + "\n");
        out.flush();
    }

    static void key(int code) {
        // Calls the screen's key handler on the test thread, so the handler's effect can be
        // checked as soon as it returns.
        AppState.mainScreen.keyPressed(code);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Queues a line as if it came from the server, and waits for a loop to handle it. */
    static void queue(String line) throws Exception {
        int frame = AppState.frame;
        AppState.messages.addElement(line);
        // Two frames have to pass so that a whole pass of the loop has run after the line was
        // added.
        waitFor(() -> AppState.frame > frame + 1);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static MenuPanel top() {
        return AppState.ui.menus.isEmpty() ? null : (MenuPanel) AppState.ui.menus.lastElement();
    }

    static Image paint() {
        Image image = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        // Paints while holding the messages vector's lock, so painting does not run alongside code
        // that locks the same vector.
        synchronized (AppState.messages) {
            AppState.mainScreen.paint(image.getGraphics());
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
}
