package com.sollario.usbservice;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device folders a test uses: each that did not exist is made, and removed after the test
 * with all that was written in it.
 */
public class DeviceFolders extends ExternalResource {
    private final List<File> mCreated = new ArrayList<>();

    public File make(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            File top = folder;
            while (!top.getParentFile().exists()) {
                top = top.getParentFile();
            }
            mCreated.add(top);
            folder.mkdirs();
        }
        return folder;
    }

    @Override
    protected void after() {
        for (File folder : mCreated) {
            delete(folder);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
