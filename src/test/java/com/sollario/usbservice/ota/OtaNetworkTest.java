/*
 * Runs a local HTTP server and checks OtaService's network check: on RESET it fetches the xml
 * named in a setting, downloads the image when the xml's model and buildtime fit this device,
 * validates it and re-arms its alarm 300 seconds ahead. Each check is awaited by counting that
 * alarm's log line. The second test makes the server answer 304 to any conditional request, to
 * show that an xml from a different address is still fetched whole.
 */
package com.sollario.usbservice.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.sollario.device.Device;
import com.sollario.usbservice.DeviceFolders;
import com.sollario.usbservice.UsbServiceTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OtaNetworkTest {
    @Rule
    public final DeviceFolders mFolders = new DeviceFolders();

    /**
     * Request path to body; paths with no entry get 404.
     */
    private final Map<String, byte[]> mServed = new ConcurrentHashMap<>();
    /**
     * One "path user-agent" entry per request, in arrival order.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;
    /**
     * When true, any request carrying If-Modified-Since gets 304 with no body.
     */
    private volatile boolean mNotModified = false;
    private Device mDevice;

    public OtaNetworkTest() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = mServed.get(exchange.getRequestURI().getPath());
            // Every answer carries Last-Modified, so the saved header file gives the next download
            // of the same URL an If-Modified-Since.
            exchange.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
            if (mNotModified && exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static String xml(String model, String buildtime, byte[] image) throws Exception {
        // Lowercase 32-digit hex of the image's MD5, the form the xml's checksum takes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image)));
        return "<firmware trigger=\"immediately\"><source>image.zip</source><checksum>" + md5
                + "</checksum><model>" + model + "</model><buildtime>" + buildtime + "</buildtime></firmware>";
    }

    private int rechecksArmed() {
        int armed = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OtaService")) {
            armed += item.msg.equals("Reset alarm to wake up after 300 seconds") ? 1 : 0;
        }
        return armed;
    }

    /**
     * Serves the xml at path, names it in the setting, sends RESET and waits until the check ends
     * by re-arming its alarm.
     */
    private void check(String path, String xml) throws Exception {
        mServed.put(path, xml.getBytes());
        // Given as host:port/path with no scheme.
        Settings.System.putString(mDevice.mApp.getContentResolver(), "qbic_ota_action",
                "127.0.0.1:" + mServer.getAddress().getPort() + path);
        // Taken before RESET so the wait ends only on a log line this check adds.
        int armed = rechecksArmed();
        mDevice.mApp.startService(new Intent(mDevice.mApp, OtaService.class).setAction("com.sollario.intent.action.OTA.RESET"));
        assertTrue(mDevice.waitFor(30, () -> rechecksArmed() > armed));
    }

    @Test
    public void resetDownloadsTheUpdateChecksItAndRearmsTheAlarm() throws Exception {
        mFolders.make("/cache/ota");
        mFolders.make("/data/data/com.sollario.usbservice/files/ota");
        mDevice = new Device();
        byte[] image = UsbServiceTest.unsignedPackage();
        mServed.put("/ota/image.zip", image);

        check("/ota/update.xml", xml("robolectric", "4102444800", image));
        // Every request must carry the WebView's user agent.
        String agent = new WebView(mDevice.mApp).getSettings().getUserAgentString();
        assertEquals("/ota/update.xml " + agent, mRequests.get(0));
        assertEquals("/ota/image.zip " + agent, mRequests.get(mRequests.size() - 1));
        assertArrayEquals(image, Files.readAllBytes(Paths.get("/cache/ota/image.zip")));
        // The unsigned package fails validation, which the updater logs with result 1.
        assertTrue(ShadowLog.getLogsForTag("OtaUpdater").stream().anyMatch(i -> i.msg.equals("Not pass jar validation result:1")));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mDevice.mApp.getSystemService(Context.ALARM_SERVICE));
        // The 1000 ms tolerance covers the time between arming the alarm and this read.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarms.getScheduledAlarms().get(0).triggerAtTime, 1000);

        // a package for another device, or not newer than this build, is not downloaded
        int requests = mRequests.size();
        check("/ota/update.xml", xml("other", "4102444800", image));
        check("/ota/update.xml", xml("robolectric", String.valueOf(Build.TIME / 1000), image));
        // Each of these two checks fetched only the xml: once for another model, once for a
        // buildtime equal to this build's, in seconds.
        assertEquals(requests + 2, mRequests.size());
    }

    @Test
    public void anotherAddressIsDownloadedWholeThoughTheServerAnswers304() throws Exception {
        mFolders.make("/cache/ota");
        mFolders.make("/data/data/com.sollario.usbservice/files/ota");
        mDevice = new Device();
        mNotModified = true;
        byte[] image = UsbServiceTest.unsignedPackage();
        mServed.put("/ota/image.zip", image);

        // This xml names another model, so only /other/update.xml is fetched, and its header file
        // saves that final URL.
        check("/other/update.xml", xml("other", "4102444800", image));
        // The saved final URL differs from /ota/update.xml, so this request is not conditional and
        // gets 200 despite mNotModified; the image being the last request shows the new xml was
        // read.
        check("/ota/update.xml", xml("robolectric", "4102444800", image));
        assertTrue(mRequests.get(mRequests.size() - 1).startsWith("/ota/image.zip "));
        assertTrue(ShadowLog.getLogsForTag("OtaUpdater").stream().anyMatch(i -> i.msg.equals("Not pass jar validation result:1")));
    }
}
