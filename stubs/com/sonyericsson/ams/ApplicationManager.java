// Stand-in for the phone's application manager (com.sonyericsson.ams.ApplicationManager).
// Installed suites live in folders under ${ams.dir}/suites (default target/ams); starting a program is
// the phone's work, so startApplication only appends "name<TAB>vendor<TAB>class" to ${ams.dir}/started.log.
package com.sonyericsson.ams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationManager {
    private static final ApplicationManager INSTANCE = new ApplicationManager();

    public static ApplicationManager getApplicationManager() {
        return INSTANCE;
    }

    static File dir(String sub) {
        // one-argument getProperty: MicroEmulator rewrites it in classes it loads from a JAR,
        // and has no replacement for the two-argument form
        String base = System.getProperty("ams.dir");
        File d = new File(base == null ? "target/ams" : base, sub);
        d.mkdirs();
        return d;
    }

    public Installer getInstaller(boolean silent) {
        return new Installer();
    }

    /** All installed suites, oldest first; the type argument is not looked at. */
    public Application[] getApplications(int type) {
        File[] dirs = dir("suites").listFiles();
        Arrays.sort(dirs);
        List<Application> apps = new ArrayList<Application>();
        for (File d : dirs) {
            try {
                apps.add(new Application(d));
            } catch (IOException e) {
                // not a complete suite folder
            }
        }
        return apps.toArray(new Application[apps.size()]);
    }

    public Application getApplication(String name, String vendor) {
        for (Application a : getApplications(0)) {
            if (a.getSuiteName().equals(name) && a.getVendor().equals(vendor)) {
                return a;
            }
        }
        throw new NoSuchApplicationException(name + " by " + vendor + " is not installed");
    }

    public Application startApplication(String name, String vendor, String className) {
        Application app = getApplication(name, vendor);
        boolean found = false;
        for (Application.EntryPoint e : app.getEntryPoints()) {
            found |= e.className.equals(className);
        }
        if (!found) {
            throw new NoSuchApplicationException(className + " is no MIDlet of " + name);
        }
        try {
            OutputStream out = new FileOutputStream(new File(dir(""), "started.log"), true);
            out.write((name + "\t" + vendor + "\t" + className + "\n").getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        app.started = true;
        return app;
    }

    public void deleteApplication(String name, String vendor) {
        delete(getApplication(name, vendor).dir);
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
