/*
 * Sends BOOT_COMPLETED and checks that exactly the three services are started.
 */
package com.sollario.usbservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sollario.qbiclogger.QbicLogService;
import com.sollario.usbservice.ota.OtaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsTheThreeServices() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // started services are read.
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> started = new HashSet<>();
        // Drains Robolectric's queue of started-service intents; a set ignores their order and
        // repeats.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        Set<String> expected = new HashSet<>();
        expected.add(QbicLogService.class.getName());
        expected.add(UsbService.class.getName());
        expected.add(OtaService.class.getName());
        assertEquals(expected, started);
    }
}
