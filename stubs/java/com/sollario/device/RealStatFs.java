package com.sollario.device;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Stand-in for the device's storage figures: StatFs of a path gives the real size and free space
 * of that folder's file system on this machine.
 */
@Implements(StatFs.class)
public class RealStatFs extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        File folder = new File(path);
        registerStats(path, (int) (folder.getTotalSpace() / BLOCK_SIZE),
                (int) (folder.getFreeSpace() / BLOCK_SIZE), (int) (folder.getUsableSpace() / BLOCK_SIZE));
        super.restat(path);
    }
}
