// Stand-in for the phone's com.sonyericsson.ams.Application: one installed suite, a folder holding
// app.jad and app.jar as the Installer stand-in stored them.
package com.sonyericsson.ams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class Application {
    /** One MIDlet-n attribute of the suite. */
    public static final class EntryPoint {
        public final String name;
        public final String className;

        EntryPoint(String name, String className) {
            this.name = name;
            this.className = className;
        }
    }

    final File dir;
    private final Map<String, String> jad;
    boolean started;

    Application(File dir) throws IOException {
        this.dir = dir;
        this.jad = Installer.parseJad(Files.readAllBytes(new File(dir, "app.jad").toPath()));
        if (!new File(dir, "app.jar").isFile()) {
            throw new IOException("no JAR in " + dir);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /** 0 once started (as GameStarter reads it), 1 otherwise. */
    public int getStatus() {
        return started ? 0 : 1;
    }

    public boolean isDeletable() {
        return true;
    }

    public String getSuiteName() {
        return getProperty("MIDlet-Name");
    }

    public String getVendor() {
        return getProperty("MIDlet-Vendor");
    }

    /** The JAD attribute, else the JAR manifest's. */
    public String getProperty(String key) {
        String value = jad.get(key);
        if (value != null) {
            return value;
        }
        try {
            JarFile jar = new JarFile(new File(dir, "app.jar"));
            try {
                Manifest m = jar.getManifest();
                return m == null ? null : m.getMainAttributes().getValue(key);
            } finally {
                jar.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream getResourceAsStream(String name) throws IOException {
        JarFile jar = new JarFile(new File(dir, "app.jar"));
        try {
            ZipEntry entry = jar.getEntry(name.startsWith("/") ? name.substring(1) : name);
            if (entry == null) {
                return null;
            }
            InputStream in = jar.getInputStream(entry);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            return new ByteArrayInputStream(buf.toByteArray());
        } finally {
            jar.close();
        }
    }

    public int getSize() {
        return (int) (new File(dir, "app.jad").length() + new File(dir, "app.jar").length());
    }

    public EntryPoint[] getEntryPoints() {
        List<EntryPoint> points = new ArrayList<EntryPoint>();
        for (String v; (v = getProperty("MIDlet-" + (points.size() + 1))) != null;) {
            String[] parts = v.split(",");
            points.add(new EntryPoint(parts[0].trim(), parts[parts.length - 1].trim()));
        }
        return points.toArray(new EntryPoint[points.size()]);
    }
}
