/*
 * Boots the device model with internal storage chosen and checks that the log service zips a log
 * left from before, starts fresh logcat and kernel logs, appends no kernel line twice, zips its
 * open logs when the storage setting moves to SD, and has no open log left once the setting is 3.
 */
package com.sollario.qbiclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sollario.device.Device;
import com.sollario.qbiclogger.QbicLogSettings.STORAGE_TYPE;
import com.sollario.usbservice.DeviceFolders;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    /**
     * Null when the folder does not exist, as File.listFiles gives; package-visible so the other
     * log tests reuse it.
     */
    static File[] logs(File folder, String suffix) {
        return folder.listFiles((dir, name) -> name.endsWith(suffix));
    }

    /**
     * A file that cannot be read counts as not holding the text, so a polling caller tries again.
     */
    private static boolean holds(File folder, String suffix, String text) {
        for (File log : logs(folder, suffix)) {
            try {
                if (new String(Files.readAllBytes(log.toPath())).contains(text)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void logsGoToTheChosenStorageAndAreZippedWhenLeft() throws Exception {
        File internal = mFolders.make(STORAGE_TYPE.STORAGE_INTERNAL.getFolderPath());
        File sd = mFolders.make(STORAGE_TYPE.STORAGE_SD.getFolderPath());
        // Named like the service's own logs; a .log left on the chosen storage is expected to be
        // zipped at boot.
        File left = new File(internal, "0000042_20260101_000000_logcat.log");
        Files.write(left.toPath(), "left from an earlier run".getBytes());
        // Plenty of free blocks on both storages keeps the low-space cleanup checked in
        // LogLowSpaceTest from deleting anything.
        ShadowStatFs.registerStats(STORAGE_TYPE.STORAGE_INTERNAL.mPath, 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(STORAGE_TYPE.STORAGE_SD.mPath, 1000000, 1000000, 1000000);
        ShadowSystemProperties.override(QbicLogSettings.STR_PROPERTY_STORAGE, "0");
        Device device = new Device();
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(device.waitFor(10, () -> new File(internal, "0000042_20260101_000000_logcat.zip").exists()
                && holds(internal, "_logcat.log", "D/QbicLogService: onCreate")
                && logs(internal, "_kmsg.log").length == 1));

        // the kernel log is polled every 3 s; each poll appends only the lines newer than the last
        Thread.sleep(4000);
        List<String> kmsg = Files.readAllLines(logs(internal, "_kmsg.log")[0].toPath());
        // A repeated line would make the set smaller than the list of lines.
        assertEquals(new HashSet<>(kmsg).size(), kmsg.size());

        // moved to SD, the files that were open on internal storage are zipped; the kernel log goes
        // on there with its next new line
        ShadowSystemProperties.override(QbicLogSettings.STR_PROPERTY_STORAGE, "1");
        // Three zips: the one left from before plus this run's logcat and kernel logs.
        assertTrue(device.waitFor(10, () -> logs(internal, ".log").length == 0 && logs(internal, ".zip").length == 3
                && holds(sd, "_logcat.log", "storage setting is changed to 1")));

        // logging stops, so nothing writes while the folders are removed
        ShadowSystemProperties.override(QbicLogSettings.STR_PROPERTY_STORAGE, "3");
        assertTrue(device.waitFor(10, () -> logs(sd, ".log").length == 0));
    }
}
