/*
 * Checks the dump of logs to a mounted USB storage: nothing is written and no toast shows without
 * the dump folder, too little room gives the "full" toast, and with room the internal zips and
 * this run's logs are copied into one new subfolder before the "finish" toast shows.
 */
package com.sollario.qbiclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sollario.device.Device;
import com.sollario.qbiclogger.QbicLogSettings.STORAGE_TYPE;
import com.sollario.usbservice.DeviceFolders;
import com.sollario.usbservice.R;
import com.sollario.usbservice.UsbService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogDumpTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    @Test
    public void mountedUsbGetsTheLogsWhenItHasTheFolderAndRoom() throws Exception {
        File usb = mFolders.make(UsbService.USB_STORAGE_PATH);
        File internal = mFolders.make(STORAGE_TYPE.STORAGE_INTERNAL.getFolderPath());
        new File(internal, "0000007_20260101_000000_kmsg.zip").createNewFile();
        Device device = new Device();
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + UsbService.USB_STORAGE_PATH));
        String full = device.mApp.getString(R.string.usb_storage_isfull);
        String finished = device.mApp.getString(R.string.usb_storage_isfinish);

        device.broadcast(mounted);
        // The rule makes only the USB mount folder, so the first mount finds the dump folder
        // missing.
        File dump = new File(STORAGE_TYPE.STORAGE_USB.getFolderPath());
        assertFalse(dump.exists() || ShadowToast.showedToast(full));

        dump.mkdir();
        // Ten free blocks out of 1000 is too little room for the dump.
        ShadowStatFs.registerStats(UsbService.USB_STORAGE_PATH, 1000, 10, 10);
        device.broadcast(mounted);
        assertTrue(ShadowToast.showedToast(full));

        ShadowStatFs.registerStats(UsbService.USB_STORAGE_PATH, 1000000, 1000000, 1000000);
        device.broadcast(mounted);
        assertTrue(device.waitFor(30, () -> ShadowToast.showedToast(finished)));
        File[] folders = dump.listFiles(File::isDirectory);
        assertEquals(1, folders.length);
        assertTrue(folders[0].getName().startsWith("robolectric_"));
        assertTrue(new File(folders[0], "0000007_20260101_000000_kmsg.zip").exists());
        // Two kernel zips: the one placed before boot and the one this run's kernel log became.
        assertEquals(2, LogCaptureTest.logs(folders[0], "_kmsg.zip").length);
        File[] logcat = LogCaptureTest.logs(folders[0], "_logcat.zip");
        assertEquals(1, logcat.length);
        // The single logcat zip's first entry must hold the line the service logs on a USB mount.
        try (ZipFile zip = new ZipFile(logcat[0])) {
            String log = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes());
            assertTrue(log.contains(QbicLogService.TAG + ": Usb storage is mounted at time "));
        }
    }
}
