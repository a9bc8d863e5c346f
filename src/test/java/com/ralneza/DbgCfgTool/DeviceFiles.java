/*
 * JUnit rule used by every test here. own, dir and file record the topmost ancestor of a path that
 * does not yet exist. after() deletes the recorded roots recursively, newest first. A path that
 * already exists is never recorded, so its contents stay unless they lie inside a recorded root.
 */
package com.ralneza.DbgCfgTool;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device paths for a test on this machine: creates what it is asked for and, afterwards, removes
 * only the folders and files that did not exist before (with whatever the app wrote inside them).
 */
class DeviceFiles extends ExternalResource {
    private final List<File> created = new ArrayList<File>();

    /** Marks path as the test's: removed afterwards if it does not exist now. */
    File own(String path) {
        File f = new File(path);
        File top = null;
        // Walks up until it reaches an existing folder. For /data/logs/a with only /data present,
        // top ends as /data/logs.
        for (File p = f; p != null && !p.exists(); p = p.getParentFile())
            top = p;
        // A root that is already recorded is not added twice. A path that fully exists leaves top
        // null and records nothing.
        if (top != null && !created.contains(top))
            created.add(top);
        return f;
    }

    File dir(String path) {
        File f = own(path);
        f.mkdirs();
        return f;
    }

    File file(String path, String content) throws IOException {
        // An existing file is overwritten without being recorded, so it is not removed afterwards.
        File f = own(path);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f;
    }

    static String read(File f) throws IOException {
        // Decodes the bytes with the platform's default charset.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }

    @Override
    protected void after() {
        // Walks the list backwards, so later-recorded roots are deleted before earlier ones.
        for (int i = created.size() - 1; i >= 0; i--)
            delete(created.get(i));
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, so files are deleted
        // directly. Failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
