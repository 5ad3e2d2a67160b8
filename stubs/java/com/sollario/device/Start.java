/*
 * Drives the app from a line-based script. Each non-blank line is split into a command word and
 * the rest, handled, and then the device is settled. Blank lines and 100 ms pauses in the input
 * only settle the device, and a command that throws prints an error while the loop goes on. The
 * end marker is a distinct String object compared by identity, so an input line reading end does
 * not stop the loop.
 */
package com.sollario.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.usbservice.UsbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on its host, standing in for the Android system: Robolectric brings the app up
 * from the manifest, on a device whose internal storage is there, BOOT_COMPLETED is delivered, the
 * app's log is printed, then the device's
 * commands are read from standard input, one a line, until it ends (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealStatFs.class)
public class Start {
    private static final String END = new String("end");

    private final Device mDevice = new Device();

    @Test
    public void run() throws Exception {
        new File(UsbService.INTERNAL_STORAGE_PATH).mkdirs();
        new ProcessBuilder("logcat").redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        mDevice.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        for (String line = lines.take(); line != END; line = lines.poll(100, TimeUnit.MILLISECONDS)) {
            if (line == null || line.trim().isEmpty()) {
                mDevice.settle();
                continue;
            }
            try {
                command(line.trim().split("\\s+", 2));
            } catch (Exception e) {
                System.out.println("error: " + line + ": " + e);
            }
        }
        mDevice.settle();
    }

    private void command(String[] commandAndRest) throws Exception {
        Activity top = mDevice.topActivity();
        String rest = commandAndRest.length > 1 ? commandAndRest[1] : "";
        String[] words = rest.split("\\s+", 2);
        switch (commandAndRest[0]) {
            case "broadcast":
                Intent intent = new Intent(words[0]);
                for (String arg : words.length > 1 ? words[1].split("\\s+") : new String[0]) {
                    int eq = arg.indexOf('=');
                    if (eq > 0) {
                        intent.putExtra(arg.substring(0, eq), arg.substring(eq + 1));
                    } else {
                        intent.setData(Uri.parse(arg));
                    }
                }
                mDevice.broadcast(intent);
                break;
            case "setting":
                Settings.System.putString(mDevice.mApp.getContentResolver(), words[0], words[1]);
                break;
            case "prop":
                ShadowSystemProperties.override(words[0], words[1]);
                break;
            case "type":
                ((EditText) top.findViewById(viewId("passwd"))).setText(rest);
                break;
            case "click":
                top.findViewById(viewId(words[0])).performClick();
                break;
            case "screen":
                System.out.println(top == null ? "screen: none" : "screen:" + texts(top.getWindow().getDecorView()));
                break;
            case "wait":
                mDevice.waitSeconds(Double.parseDouble(words[0]));
                break;
            default:
                System.out.println("unknown command: " + commandAndRest[0]);
        }
        mDevice.settle();
    }

    private int viewId(String name) {
        return mDevice.mApp.getResources().getIdentifier(name, "id", mDevice.mApp.getPackageName());
    }

    private static String texts(View view) {
        String result = "";
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            result = " [" + (text.getText().length() == 0 ? text.getHint() : text.getText()) + "]";
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return result;
    }
}
