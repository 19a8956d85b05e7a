import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The program's hub: the full-screen canvas and its loop, the queue of lines to handle, the
 * server connection, the stored properties, resources and drawing helpers.
 */
public final class AppState extends Canvas implements Runnable {
    public static AppState mainScreen;
    public static MIDlet midlet;
    public static Display display;
    /** The current screen; the overlay (ui) is painted over it. */
    public static ChatView screen;
    public static ChatUI ui;
    public static ChatProtocol chatProtocol;
    /** Lines to handle: lines from the server and local lines. It also locks loop, keys and paint. */
    public static Vector messages = new Vector();
    /** Shown menu lines, so a menu group can be shown again. */
    public static Stack groupStack = new Stack();

    public static int frame;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int fontHeight;
    public static int lineHeight;
    /** Width of one CJK character. */
    public static int unit;
    public static int bottomBarHeight;
    public static String version;

    /** Connection type 0 to 4. */
    public static int netMode;
    /** Name display mode 0 to 3; 3 shows battle names on the selected unit only. */
    public static int nameDisplay;
    public static boolean auto;
    /** Labels of the submenu entries picked by the letters a to r. */
    public static String[] keyLabels = { "查看", "交谈", "交易", "组队", "切磋", "跟随", "私聊",
            "加为好友", "送礼", "拜师", "收徒", "结拜", "求婚", "邀请入帮", "举报", "屏蔽", "攻击",
            "离开" };

    public static int inputMode;
    public static String inputText;
    public static int inputPos;
    public static int focusIndex;
    public static boolean navigating;
    public static boolean waiting;
    public static int pendingAction;
    public static int nextState;
    public static String pendingText;
    public static String returnPrefix;

    private static Hashtable properties = new Hashtable();
    private static StreamConnection connection;
    private static OutputStream out;

    public AppState(MIDlet midlet, Display display) {
        mainScreen = this;
        AppState.midlet = midlet;
        AppState.display = display;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 2;
        unit = font.charWidth('\u4e2d');
        bottomBarHeight = fontHeight + 4;
        version = midlet.getAppProperty("MIDlet-Version");
        loadProperties();
        netMode = parseInt(getProperty("netMode"), 0);
        nameDisplay = parseInt(getProperty("nameDisplay"), 0);
        ui = new ChatUI();
        chatProtocol = new ChatProtocol();
        screen = new CharSelectScreen();
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            synchronized (messages) {
                frame++;
                if (screen.processMessages(messages) >= 0) {
                    handleMessages();
                }
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Handles the lines the screen left in the queue. */
    static void handleMessages() {
        int i = 0;
        while (i < messages.size()) {
            String line = (String) messages.elementAt(i);
            // A dialog waits while another dialog is open.
            if (line.startsWith("<pmg") && ui.busy) {
                i++;
                continue;
            }
            if ((line.startsWith("<r>walk") || line.startsWith("<r>follow"))
                    && !(screen instanceof ResultScreen)) {
                // The line stays queued for the new screen.
                screen = new ResultScreen();
                return;
            }
            messages.removeElementAt(i);
            if (line.startsWith("<pmg") || line.startsWith("<menu") || line.startsWith("<qmsg")
                    || line.startsWith("<msg") || line.startsWith("<smg") || line.startsWith("<input")) {
                ui.showMenu(line);
            } else if (line.startsWith("<im")) {
                chatProtocol.handleCommand(line);
            } else if (line.startsWith("<setting") && line.length() > 8) {
                netMode = line.charAt(8) - '0';
                setProperty("netMode", String.valueOf(netMode));
            } else if (line.equals("zhuo login")) {
                login();
            }
        }
    }

    /** Connects to the game server and sends the stored account and password. */
    static void login() {
        try {
            if (connection == null) {
                connection = (StreamConnection) Connector.open(midlet.getAppProperty("Game-Server"));
                out = connection.openOutputStream();
                final InputStream in = connection.openInputStream();
                new Thread() {
                    public void run() {
                        readLines(in);
                    }
                }.start();
            }
            String usr = getProperty("usr");
            String pwd = getProperty("pwd");
            sendCommand("login " + (usr == null ? "" : usr) + "\u001e" + (pwd == null ? "" : pwd));
        } catch (Exception e) {
            e.printStackTrace();
            messages.addElement("<pmg>无法连接服务器");
        }
    }

    /** Queues every line the stream brings, until it ends. */
    static void readLines(InputStream in) {
        try {
            for (String line; (line = readLine(in)) != null;) {
                messages.addElement(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One UTF-8 line of the stream, without its end; null at the end of the stream. */
    static String readLine(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    /**
     * A command that starts with ESC is local: the rest is queued. Any other command goes to the
     * server as one line.
     */
    public static void sendCommand(String cmd) {
        if (cmd.length() > 0 && cmd.charAt(0) == 27) {
            messages.addElement(cmd.substring(1));
            return;
        }
        if (out == null) {
            return;
        }
        try {
            out.write((cmd + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Puts a line on the group stack at the level of group, over the lower levels. */
    public static void postCommand(String line, char group) {
        while (!groupStack.empty()) {
            String top = (String) groupStack.peek();
            int g = top.indexOf("(g:");
            if (g < 0 || top.charAt(g + 3) < group) {
                break;
            }
            groupStack.pop();
        }
        groupStack.push(line + "(g:" + group + ")");
    }

    /** State 133 asks for a line of text and sends returnPrefix and the text. */
    public static void changeState() {
        if (nextState == 133) {
            // A prefix comes from a menu's "(x:" option, so it holds no ')'.
            ui.showMenu("<input(x:" + returnPrefix + ")>" + pendingText);
        }
        nextState = 0;
    }

    /** The section of the stored network-test record after prev (null: the first); "" when none. */
    public static String nextUaSection(String prev) {
        String record = getProperty("ua");
        if (record == null) {
            return "";
        }
        ui.tokenize(record, 0, ";");
        String section = ui.nextToken();
        while (prev != null && section != null) {
            String next = ui.nextToken();
            if (section.equals(prev)) {
                return next == null ? "" : next;
            }
            section = next;
        }
        return section == null ? "" : section;
    }

    /** Plays the device's sound for a shown resource; the bytes are left as they are. */
    public static void playSound(byte[] data, byte length) {
        AlertType.INFO.playSound(display);
    }

    public static String getProperty(String key) {
        return (String) properties.get(key);
    }

    /** Stores a property in record store "props", so it survives a restart. */
    public static void setProperty(String key, String value) {
        properties.put(key, value);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(properties.size());
            for (Enumeration e = properties.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                data.writeUTF(k);
                data.writeUTF((String) properties.get(k));
            }
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("props", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadProperties() {
        properties.clear();
        try {
            RecordStore rs = RecordStore.openRecordStore("props", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int n = data.readInt(); n > 0; n--) {
                    properties.put(data.readUTF(), data.readUTF());
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** The game action of a key code; 0 for keys that have none. */
    public static int keyAction(int keyCode) {
        try {
            return mainScreen.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] loadBytes(String path) {
        try {
            InputStream in = AppState.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The frames of sprite id, from /c/id.chj. */
    public static SpriteFrames loadSprites(String id) {
        return new SpriteFrames(loadBytes("/c/" + id + ".chj"), "/c/" + id + ".ch");
    }

    public static void drawString(Graphics g, int x, int y, String text, int colour, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /** White text with a dark shadow. */
    public static void drawText(Graphics g, int x, int y, String text, int anchor) {
        drawString(g, x + 1, y + 1, text, 0, anchor);
        drawString(g, x, y, text, 0xffffff, anchor);
    }

    protected void paint(Graphics g) {
        synchronized (messages) {
            screen.paint(g);
            ui.paint(g);
        }
    }

    /** The top open panel takes the key, else the screen. */
    protected void keyPressed(int keyCode) {
        synchronized (messages) {
            if (ui.menus.size() > 0) {
                ((MenuPanel) ui.menus.lastElement()).keyPressed(keyCode);
            } else {
                screen.keyPressed(keyCode);
            }
        }
        repaint();
    }
}
