// Stand-in for the phone's com.sonyericsson.ams.Installer: the JAD and JAR written to addJad/addJar go
// to a staging folder; start() checks them and moves them to ${ams.dir}/suites, replacing an installed
// suite of the same name and vendor; cancel() drops them.
package com.sonyericsson.ams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class Installer {
    private final File staging = new File(ApplicationManager.dir("staging"), "i" + System.nanoTime());
    private boolean used;

    Installer() {
        staging.mkdirs();
    }

    public OutputStream addJad(String name) throws IOException {
        return new FileOutputStream(new File(staging, "app.jad"));
    }

    public OutputStream addJar(String name) throws IOException {
        return new FileOutputStream(new File(staging, "app.jar"));
    }

    public void start() throws InvalidDescriptorException, InvalidResourceException {
        if (used) {
            throw new IllegalStateException("installer already used");
        }
        used = true;
        try {
            Map<String, String> jad;
            try {
                jad = parseJad(Files.readAllBytes(new File(staging, "app.jad").toPath()));
            } catch (IOException e) {
                throw new InvalidDescriptorException("bad JAD: " + e.getMessage());
            }
            String[] required = {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version", "MIDlet-Jar-Size"};
            for (String key : required) {
                if (jad.get(key) == null) {
                    throw new InvalidDescriptorException(key + " missing in JAD");
                }
            }
            File jar = new File(staging, "app.jar");
            try {
                new ZipFile(jar).close();
            } catch (IOException e) {
                throw new InvalidResourceException("JAR is not a readable zip: " + e.getMessage());
            }
            if (!String.valueOf(jar.length()).equals(jad.get("MIDlet-Jar-Size"))) {
                throw new InvalidResourceException("JAR has " + jar.length() + " bytes, JAD says "
                        + jad.get("MIDlet-Jar-Size"));
            }
            try {
                ApplicationManager.getApplicationManager().deleteApplication(jad.get("MIDlet-Name"),
                        jad.get("MIDlet-Vendor"));
            } catch (NoSuchApplicationException e) {
                // first install
            }
            File target = new File(ApplicationManager.dir("suites"), "suite-" + System.currentTimeMillis());
            if (!staging.renameTo(target)) {
                throw new IllegalStateException("cannot store suite in " + target);
            }
        } finally {
            ApplicationManager.delete(staging);
        }
    }

    public void cancel() {
        used = true;
        ApplicationManager.delete(staging);
    }


    /** "Key: value" lines; blank lines are skipped, any other line without ':' is an error. */
    static Map<String, String> parseJad(byte[] data) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : new String(data, "UTF-8").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            } else if (line.trim().length() > 0) {
                throw new IOException("not an attribute line: " + line);
            }
        }
        return map;
    }
}
