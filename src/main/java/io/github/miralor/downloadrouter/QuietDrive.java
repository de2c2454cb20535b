/*
 * Hides upload and transfer notifications inside the process it is installed in while a stored
 * quiet_uploads preference is on. install hooks every NotificationManager notify and notifyAsUser
 * overload once, and the hook drops any notification that transfer classifies as a sync or upload.
 * configure writes the preference, clears matching notifications already showing, and reports the
 * app's channels. status reports how many were blocked and how many matching ones are still
 * active. The shared context must be set by install before transfer, configure or status is used.
 */
package io.github.miralor.downloadrouter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class QuietDrive {
    /**
     * Application context shared by the hook, transfer and status; replaced on each install call.
     */
    static Context context;
    static boolean installed;
    /**
     * Count of notifications suppressed since this process started; it is never reset.
     */
    static final AtomicInteger blocked = new AtomicInteger();

    static void install(Context context) {
        // The context is refreshed even when the hooks already exist, and installed keeps them
        // from being added twice.
        QuietDrive.context = context.getApplicationContext();
        if (installed) return;
        installed = true;
        XC_MethodHook hook = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (QuietDrive.context == null) return;
                SharedPreferences preferences = QuietDrive.context.getSharedPreferences(
                        "download_router_bridge", Context.MODE_PRIVATE);
                // The preference is read on every notify, so turning quiet mode on or off takes
                // effect without hooking again.
                if (!preferences.getBoolean("quiet_uploads", false)) return;
                // notify overloads put the Notification at different positions, so every argument
                // is checked; setting a null result skips the real post.
                for (Object argument : param.args) {
                    if (argument instanceof Notification && transfer((Notification) argument)) {
                        blocked.incrementAndGet();
                        param.setResult(null);
                        return;
                    }
                }
            }
        };
        XposedBridge.hookAllMethods(NotificationManager.class, "notify", hook);
        XposedBridge.hookAllMethods(NotificationManager.class, "notifyAsUser", hook);
    }

    /**
     * Matches on the channel id, the channel's name, or the progress category. For example, a
     * channel id ending in ":CONTENT_SYNC" matches, and so does a channel named "Upload status",
     * because the lower-cased text "…upload status" contains "upload".
     */
    static boolean transfer(Notification notification) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String channelId = notification.getChannelId();
        NotificationChannel channel = channelId == null ? null
                : manager.getNotificationChannel(channelId);
        String text = (channelId + " " + (channel == null ? "" : channel.getName()))
                .toLowerCase(Locale.ROOT);
        return (channelId != null && channelId.endsWith(":CONTENT_SYNC"))
                || text.contains("upload") || text.contains("transfer")
                || text.contains("progress")
                || Notification.CATEGORY_PROGRESS.equals(notification.category);
    }

    static Bundle configure(Context context, boolean enabled) {
        install(context);
        QuietDrive.context.getSharedPreferences("download_router_bridge", Context.MODE_PRIVATE)
                .edit().putBoolean("quiet_uploads", enabled).commit();
        NotificationManager manager = QuietDrive.context
                .getSystemService(NotificationManager.class);
        int removed = 0;
        // Only turning quiet mode on clears notifications already posted; turning it off leaves
        // the current ones as they are.
        if (enabled) {
            for (StatusBarNotification current : manager.getActiveNotifications()) {
                if (transfer(current.getNotification())) {
                    manager.cancel(current.getTag(), current.getId());
                    removed++;
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("removed", removed);
        result.putBoolean("quiet", enabled);
        ArrayList<Bundle> channels = new ArrayList<>();
        // Lists every channel of this app so the caller can see which ids and names transfer would
        // match.
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            Bundle item = new Bundle();
            item.putString("id", channel.getId());
            item.putString("name", String.valueOf(channel.getName()));
            channels.add(item);
        }
        result.putParcelableArrayList("channels", channels);
        return result;
    }

    static Bundle status() {
        Bundle result = new Bundle();
        int active = 0;
        for (StatusBarNotification current :
                context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // active_transfers counts matching notifications still showing, for example ones
            // posted before quiet mode was turned on.
            if (transfer(current.getNotification())) active++;
        }
        result.putInt("blocked", blocked.get());
        result.putInt("active_transfers", active);
        return result;
    }
}
