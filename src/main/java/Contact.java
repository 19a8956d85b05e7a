/*
 * Serializes a contact and its kept messages into one byte record and reads it back, rebuilding
 * the unread count and the id range from the messages. toRecord writes id, title, info, a message
 * count, then three UTF strings per message, and fromRecord reads them back in that same order, so
 * both must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** One private-message sender and the messages kept for it: one record of store "imkop". */
public final class Contact {
    public String id;
    public String title;
    public String info;
    /** String[3]: message id, text, unread flag "1" or "0". */
    public Vector msgs;
    public int unread;
    public long maxId;
    public long minId;
    /** True once the contact stands in the store as record recordId. */
    public boolean saved;
    public int recordId;

    /**
     * Each message must hold three non-null strings, because writeUTF throws on null and on text
     * longer than 65535 encoded bytes.
     */
    public byte[] toRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(id);
        out.writeUTF(title);
        out.writeUTF(info);
        out.writeInt(msgs.size());
        for (int i = 0; i < msgs.size(); i++) {
            String[] msg = (String[]) msgs.elementAt(i);
            for (int j = 0; j < 3; j++) {
                out.writeUTF(msg[j]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The message id must parse as a long, or NumberFormatException ends the read; maxId, minId
     * and unread are combined with the values the fields already hold.
     */
    public void fromRecord(byte[] data, int recordId) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        id = in.readUTF();
        title = in.readUTF();
        info = in.readUTF();
        msgs = new Vector();
        // A stored count of zero leaves msgs empty and the counters untouched.
        for (int n = in.readInt(); n > 0; n--) {
            String[] msg = { in.readUTF(), in.readUTF(), in.readUTF() };
            long msgId = Long.parseLong(msg[0]);
            maxId = Math.max(maxId, msgId);
            minId = Math.min(minId, msgId);
            // Example: messages flagged "1", "0" and "1" add 2 to unread.
            if ("1".equals(msg[2])) {
                unread++;
            }
            msgs.addElement(msg);
        }
        this.recordId = recordId;
        saved = true;
    }
}
