// Stand-in for JSR 211's javax.microedition.content.Registry. Registrations are files
// ${content.dir}/handlers/<class> (default target/content): first line the ID, then one type a line.
// invoke() stores the invocation as ${content.dir}/pending/<handler class>, so the handler's MIDlet
// finds it on its next start, even in another JVM run.
package javax.microedition.content;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class Registry {
    private Registry() {
    }

    static File dir(String sub) {
        String base = System.getProperty("content.dir");
        File d = new File(base == null ? "target/content" : base, sub);
        d.mkdirs();
        return d;
    }

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        if (!new File(dir("handlers"), classname).isFile()) {
            throw new ContentHandlerException(classname + " is not registered");
        }
        return new ContentHandlerServer(new File(dir("pending"), classname));
    }

    /** The class is not looked up (MIDlet class loaders differ); the exception is declared as by the API. */
    public void register(String classname, String[] types, String[] suffixes, String[] actions,
            String[] actionNames, String id, String[] accessAllowed)
            throws ContentHandlerException, ClassNotFoundException {
        StringBuffer text = new StringBuffer(id == null ? "" : id).append('\n');
        for (int i = 0; types != null && i < types.length; i++) {
            text.append(types[i]).append('\n');
        }
        try {
            OutputStream out = new FileOutputStream(new File(dir("handlers"), classname));
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new ContentHandlerException(e.toString());
        }
    }

    /** Hands the invocation to the first registered handler whose ID or one of whose types matches. */
    public boolean invoke(Invocation invocation) throws IOException {
        for (File f : dir("handlers").listFiles()) {
            List<String> lines = Arrays.asList(
                    new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n"));
            boolean idMatch = invocation.getID() != null && invocation.getID().equals(lines.get(0));
            if (idMatch || lines.subList(1, lines.size()).contains(invocation.getType())) {
                DataOutputStream out = new DataOutputStream(
                        new FileOutputStream(new File(dir("pending"), f.getName())));
                invocation.write(out);
                out.close();
                return false;
            }
        }
        throw new ContentHandlerException("no handler for " + invocation.getID() + " / " + invocation.getType());
    }
}
