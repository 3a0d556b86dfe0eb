// Stand-in for JSR 211's javax.microedition.content.Invocation: the request's URL, type, ID and
// arguments, written to and read from the pending-invocation file.
package javax.microedition.content;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Invocation {
    private String url;
    private String type;
    private String id;
    private String[] args = new String[0];

    public Invocation(String url) {
        this.url = url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * Package-private in this stub, unlike JSR 211's Invocation, where getType and getID are
     * public, so only Registry can call them here.
     */
    String getType() {
        return type;
    }

    String getID() {
        return id;
    }

    void write(DataOutputStream out) throws IOException {
        String[] head = {url, type, id};
        out.writeInt(args.length);
        for (String s : head) {
            writeString(out, s);
        }
        for (String s : args) {
            writeString(out, s);
        }
    }

    static Invocation read(DataInputStream in) throws IOException {
        String[] fields = new String[3 + in.readInt()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = in.readBoolean() ? in.readUTF() : null;
        }
        Invocation inv = new Invocation(fields[0]);
        inv.type = fields[1];
        inv.id = fields[2];
        inv.args = new String[fields.length - 3];
        System.arraycopy(fields, 3, inv.args, 0, inv.args.length);
        return inv;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }
}
