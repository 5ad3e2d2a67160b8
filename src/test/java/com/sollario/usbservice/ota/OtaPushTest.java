/*
 * Checks the app's pushed-update path on a stubbed Device. push broadcasts the start and end write
 * actions with the file path, then waits up to 10 seconds for a new verify-result broadcast and
 * returns its code. The test pushes an unsigned package and expects a certificate error, yet also
 * expects the pushed bytes to be copied to /cache/ota/image.zip. It then pushes a self-signed
 * package naming another device and expects a version error. Finally it asks for execution and
 * waits for a recovery-update reboot.
 */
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtaPushTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    /**
     * Pushes the file and returns the verify result that the app broadcasts.
     */
    private static int push(Device device, File file) throws Exception {
        // Results broadcast before this push are counted first, so the wait below only succeeds on
        // a result this push caused, and skip(before) then picks that new result; -1 is returned
        // if the result carries no verify extra.
        long before = verifyResults(device).count();
        device.broadcast(new Intent("qbic.intent.action.START_WRITE_OTA"));
        device.broadcast(new Intent("qbic.intent.action.END_WRITE_OTA").putExtra("ota_file_path", file.getPath()));
        assertTrue(device.waitFor(10, () -> verifyResults(device).count() > before));
        return verifyResults(device).skip(before).findFirst().get().getIntExtra("ota_verify_result", -1);
    }

    private static Stream<Intent> verifyResults(Device device) {
        return shadowOf(device.mApp).getBroadcastIntents().stream()
                .filter(i -> "qbic.intent.action.VERIFY_OTA_RESULT".equals(i.getAction()));
    }

    /**
     * A package for another device, signed with a key of its own.
     */
    private static File signedForeignPackage(File folder) throws Exception {
        File zip = new File(folder, "foreign.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("system/build.prop"));
            out.write("ro.product.device=other\nro.build.date.utc=4102444800\n".getBytes());
        }
        // The JDK's own keytool and jarsigner sign the zip as a jar with a throwaway RSA key valid
        // for one day, and the keystore is deleted once signing is done.
        String bin = System.getProperty("java.home") + "/bin/";
        File keystore = new File(folder, "test.jks");
        run(bin + "keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "password", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=test", "-validity", "1");
        run(bin + "jarsigner", "-keystore", keystore.getPath(), "-storepass", "password", zip.getPath(), "test");
        keystore.delete();
        return zip;
    }

    private static void run(String... command) throws Exception {
        // A tool that exits with a non-zero code fails the test, and inheritIO lets its output
        // show in the test log.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void pushedUpdateIsVerifiedThenInstalled() throws Exception {
        File folder = mFolders.make("/cache/ota_push");
        File pushed = new File(folder, "p.zip");
        byte[] image = UsbServiceTest.unsignedPackage();
        Files.write(pushed.toPath(), image);
        Device device = new Device();

        assertEquals(QbicOtaUtils.OTA_ERROR_CERT, push(device, pushed));
        assertArrayEquals(image, Files.readAllBytes(new File("/cache/ota/image.zip").toPath()));
        // the version checks of the package before do not carry over
        assertEquals(QbicOtaUtils.OTA_ERROR_VERSION, push(device, signedForeignPackage(folder)));

        // Robolectric's PowerManager shadow only records reboot reasons, so the reboot is seen as
        // a recorded REBOOT_RECOVERY_UPDATE rather than a real restart.
        device.broadcast(new Intent("qbic.intent.action.EXECUTE_OTA"));
        PowerManager power = (PowerManager) device.mApp.getSystemService(Context.POWER_SERVICE);
        assertTrue(device.waitFor(10, () -> shadowOf(power).getRebootReasons().contains(PowerManager.REBOOT_RECOVERY_UPDATE)));
    }
}
