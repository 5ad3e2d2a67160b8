/*
 * Checks that mounting SD zips a .log left in the SD log folder.
 */
package com.sollario.qbiclogger;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sollario.device.Device;
import com.sollario.qbiclogger.QbicLogSettings.STORAGE_TYPE;
import com.sollario.usbservice.DeviceFolders;
import com.sollario.usbservice.UsbService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogSdTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    @Test
    public void mountedSdZipsTheLogsLeftInItsFolder() throws Exception {
        File sd = mFolders.make(STORAGE_TYPE.STORAGE_SD.getFolderPath());
        Device device = new Device();
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Created after boot, so only the mount event can be what zips it.
        File left = new File(sd, "0000005_20260101_000000_kmsg.log");
        left.createNewFile();

        device.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + UsbService.SD_STORAGE_PATH)));
        assertTrue(device.waitFor(5, () -> !left.exists() && new File(sd, "0000005_20260101_000000_kmsg.zip").exists()));
    }
}
