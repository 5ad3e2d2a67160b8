package com.sollario.device;

import android.view.View;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the view that a device gives a text toast below target 30: one that is visible
 * while the toast shows. Each toast is printed the first time it shows.
 */
@Implements(Toast.class)
public class ToastWithView extends ShadowToast {
    private View mView;
    private boolean mShown = false;

    @Implementation
    @Override
    protected View getView() {
        if (mView == null) {
            mView = new View(RuntimeEnvironment.getApplication()) {
                @Override
                public int getWindowVisibility() {
                    return VISIBLE;
                }
            };
        }
        return mView;
    }

    @Implementation
    @Override
    protected void show() {
        super.show();
        if (!mShown) {
            mShown = true;
            System.out.println("toast: " + getTextOfLatestToast());
        }
    }
}
