/*
 * Drives the Main dialog activity through its intent extras: the password title shows the password
 * field and unlock button with a cancel countdown, a type 1 dialog closes by itself, a close
 * broadcast ends the dialog together with its "DM" thread and countdown, and unlock starts the
 * service with cmd 2 only for the password whose MD5 is saved.
 */
package com.sollario.usbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sollario.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Device mDevice = new Device();

    /**
     * setup() takes the activity through create, start and resume, so its views hold the extras
     * when read.
     */
    private Main open(String title, int type) {
        Intent intent = new Intent(mDevice.mApp, Main.class)
                .putExtra(Utils.EXTRA_TITLE, title)
                .putExtra(Utils.EXTRA_MSG, "message")
                .putExtra(Utils.EXTRA_TYPE, type)
                .putExtra(Utils.EXTRA_COULD_CANCEL, true);
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsPasswordViewOnlyForPasswordTitleAndClosesAfterType1() throws Exception {
        // An upper-cased title must still count as the password title.
        String password = mDevice.mApp.getString(R.string.password).toUpperCase();
        Main unlock = open(password, 0);
        assertEquals(password, text(unlock, R.id.title));
        assertEquals("message", text(unlock, R.id.msg));
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.passwd).getVisibility());
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.btn_unlock).getVisibility());
        mDevice.waitSeconds(1.5);
        // After 1.5 s the cancel button must already read the countdown text for 9.
        assertEquals(mDevice.mApp.getString(R.string.cancel_countdown, 9), text(unlock, R.id.btn_cancel));

        Main notice = open(mDevice.mApp.getString(R.string.error), 1);
        assertEquals(View.GONE, notice.findViewById(R.id.passwd).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.btn_unlock).getVisibility());
        // A type 1 dialog is still open at 2.5 s and must be finishing within 2 s more.
        mDevice.waitSeconds(2.5);
        assertFalse(notice.isFinishing());
        assertTrue(mDevice.waitFor(2, notice::isFinishing));
    }

    private static long dialogThreads() {
        // Counts live threads named "DM", the name of the dialog's worker thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DM")).count();
    }

    @Test
    public void closedDialogLeavesNoCountdownOrThreadBehind() throws Exception {
        long threads = dialogThreads();
        // Started as a service would start it, from the application context in a new task, with
        // only the title extra.
        mDevice.mApp.startActivity(new Intent(mDevice.mApp, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Utils.EXTRA_TITLE, mDevice.mApp.getString(R.string.password)));
        mDevice.settle();
        mDevice.waitSeconds(2);
        Utils.sendBroadcast(mDevice.mApp, Utils.ACTION_CLOSE_DIALOG_MANAGER);
        mDevice.settle();
        assertEquals(null, mDevice.topActivity());
        // The dialog's thread must end, bringing the count back to its value before the dialog
        // opened.
        assertTrue(mDevice.waitFor(2, () -> dialogThreads() == threads));

        // the closed dialog's countdown must not close the next one
        Main next = open(mDevice.mApp.getString(R.string.notice), 0);
        mDevice.waitSeconds(10);
        assertFalse(next.isFinishing());
    }

    /**
     * Drains the started-service queue, so each call sees only the intents since the last; an
     * intent without cmd reads as 0.
     */
    private List<Integer> sentCmds() {
        List<Integer> cmds = new ArrayList<>();
        for (Intent i = shadowOf(mDevice.mApp).getNextStartedService(); i != null; i = shadowOf(mDevice.mApp).getNextStartedService()) {
            cmds.add(i.getIntExtra("cmd", 0));
        }
        return cmds;
    }

    @Test
    public void unlockSendsCmd2OnlyForTheSavedPassword() {
        Settings.System.putString(mDevice.mApp.getContentResolver(), "qbic_security_passwd",
                "81dc9bdb52d04dc20036dbd8313ed055"); // MD5 of "1234"
        Main main = open(mDevice.mApp.getString(R.string.password), 0);
        TextView passwd = main.findViewById(R.id.passwd);
        View unlock = main.findViewById(R.id.btn_unlock);

        // An empty field first, then a wrong password; neither may send cmd 2.
        unlock.performClick();
        passwd.setText("12345");
        unlock.performClick();
        assertFalse(sentCmds().contains(2));

        passwd.setText("1234");
        unlock.performClick();
        assertTrue(sentCmds().contains(2));
    }
}
