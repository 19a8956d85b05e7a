import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The first-run network test: asks the server, over connection type 0 or 1, for the network
 * record that AppState.nextUaSection reads, and stores it.
 */
public final class NetStatusScreen implements Runnable {
    private int type;
    private String address;

    private NetStatusScreen(int type, String address) {
        this.type = type;
        this.address = address;
    }

    /** Runs the test for a connection type; a null address is the game server's. */
    public static void show(int type, String address) {
        new Thread(new NetStatusScreen(type, address)).start();
    }

    public void run() {
        try {
            StreamConnection connection = (StreamConnection) Connector.open(address != null ? address
                    : AppState.midlet.getAppProperty("Game-Server"));
            OutputStream out = connection.openOutputStream();
            out.write(("getua " + type + "\n").getBytes("UTF-8"));
            out.flush();
            InputStream in = connection.openInputStream();
            String record = AppState.readLine(in);
            connection.close();
            if (record != null) {
                AppState.setProperty("ua", record);
                AppState.setProperty("ua_ed" + type, "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppState.setProperty("ua_finish", "1");
        AppState.messages.addElement("<r>finish_getua");
    }
}
