/* Stand-in for Chrome's WindowAndroid (Chrome cannot be had here): the window of an Activity. */
package org.chromium.ui.base;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class WindowAndroid {
    private final WeakReference<Activity> activity;

    public WindowAndroid(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public WeakReference<Activity> getActivity() {
        return activity;
    }
}
