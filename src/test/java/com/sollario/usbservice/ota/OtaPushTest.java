package com.sollario.usbservice.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sollario.device.Device;
import com.sollario.usbservice.DeviceFolders;
import com.sollario.usbservice.QbicOtaUtils;
import com.sollario.usbservice.UsbServiceTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OtaPushTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    @Test
    public void pushedUpdateIsVerifiedThenInstalled() throws Exception {
        File pushed = new File(mFolders.make("/cache/ota_push"), "p.zip");
        byte[] image = UsbServiceTest.unsignedPackage();
        Files.write(pushed.toPath(), image);
        Device device = new Device();

        device.broadcast(new Intent("qbic.intent.action.START_WRITE_OTA"));
        device.broadcast(new Intent("qbic.intent.action.END_WRITE_OTA").putExtra("ota_file_path", pushed.getPath()));
        assertTrue(device.waitFor(10, () -> shadowOf(device.mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "qbic.intent.action.VERIFY_OTA_RESULT".equals(i.getAction()))));
        Intent result = shadowOf(device.mApp).getBroadcastIntents().stream()
                .filter(i -> "qbic.intent.action.VERIFY_OTA_RESULT".equals(i.getAction())).findFirst().get();
        assertEquals(QbicOtaUtils.OTA_ERROR_CERT, result.getIntExtra("ota_verify_result", -1));
        assertArrayEquals(image, Files.readAllBytes(new File("/cache/ota/image.zip").toPath()));

        device.broadcast(new Intent("qbic.intent.action.EXECUTE_OTA"));
        PowerManager power = (PowerManager) device.mApp.getSystemService(Context.POWER_SERVICE);
        assertTrue(device.waitFor(10, () -> shadowOf(power).getRebootReasons().contains(PowerManager.REBOOT_RECOVERY_UPDATE)));
    }
}
