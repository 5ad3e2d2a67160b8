/*
 * Mounts a USB folder holding firmware zips and checks the dialog messages UsbService shows: a
 * single unsigned zip fails the certificate check, and a second zip turns the message into the
 * too-many-files error in the same dialog.
 */
package com.sollario.usbservice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.sollario.device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UsbServiceTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    /**
     * A zip holding only a build.prop that names the test device, with no signature, so it fails
     * certificate validation; OtaNetworkTest serves it as its image.
     */
    public static byte[] unsignedPackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            zip.write("ro.product.device=robolectric\nro.build.date.utc=4102444800\n".getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void mountedUsbWithFirmwarePackagesShowsTheirErrors() throws Exception {
        File usb = mFolders.make(UsbService.USB_STORAGE_PATH);
        File first = new File(usb, "update.zip");
        File second = new File(usb, "update2.zip");
        Files.write(first.toPath(), unsignedPackage());
        Device device = new Device();
        // Starting the service registers its mount receiver before the broadcast.
        device.mApp.startService(new Intent(device.mApp, UsbService.class));
        device.settle();
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + UsbService.USB_STORAGE_PATH));
        try {
            device.broadcast(mounted);
            Main main = (Main) device.topActivity();
            assertEquals(device.mApp.getString(R.string.error), ((TextView) main.findViewById(R.id.title)).getText().toString());
            TextView msg = main.findViewById(R.id.msg);
            assertEquals(device.mApp.getString(R.string.firmware_update_fail_incorrect_cert), msg.getText().toString());

            // while the dialog shows, the next message reaches it by broadcast
            Files.write(second.toPath(), unsignedPackage());
            device.broadcast(mounted);
            // No new activity: the message reached the open Main by broadcast.
            assertEquals(main, device.topActivity());
            assertEquals(device.mApp.getString(R.string.firmware_update_fail_too_many_files), msg.getText().toString());
        } finally {
            first.delete();
            second.delete();
        }
    }
}
