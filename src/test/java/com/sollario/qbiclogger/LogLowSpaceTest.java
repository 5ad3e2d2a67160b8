/*
 * Puts three zipped logs on internal storage with almost no free space and checks that cleanup
 * removes the lowest-numbered zip first, keeps the other two for at least one round, and later
 * removes them too, logcat or kernel alike.
 */
package com.sollario.qbiclogger;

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

@RunWith(RobolectricTestRunner.class)
public class LogLowSpaceTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    @Test
    public void oldestZippedLogsAreDeletedOnePerRoundWhileSpaceIsLow() throws Exception {
        File internal = mFolders.make(STORAGE_TYPE.STORAGE_INTERNAL.getFolderPath());
        File oldest = new File(internal, "0000001_20260101_000000_logcat.zip");
        File kmsg = new File(internal, "0000002_20260101_000000_kmsg.zip");
        File newer = new File(internal, "0000003_20260101_000000_logcat.zip");
        for (File zip : new File[] {oldest, kmsg, newer}) {
            zip.createNewFile();
        }
        // Ten free blocks out of 1000 keeps the space low for the whole test, so cleanup keeps
        // running.
        ShadowStatFs.registerStats(STORAGE_TYPE.STORAGE_INTERNAL.mPath, 1000, 10, 10);
        ShadowSystemProperties.override(QbicLogSettings.STR_PROPERTY_STORAGE, "0");
        Device device = new Device();
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(device.waitFor(1, () -> !oldest.exists()));
        // The other two surviving the first deletion shows a round removes one file, not all.
        assertTrue(kmsg.exists() && newer.exists());
        assertTrue(device.waitFor(3, () -> !kmsg.exists() && !newer.exists()));
    }
}
