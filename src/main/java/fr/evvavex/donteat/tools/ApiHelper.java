/*
 * Wraps the constructors of NotificationChannel and ShortcutInfo.Builder in static factories; the
 * callers shown invoke them only after checking that the device runs API 26 or later.
 */
package fr.evvavex.donteat.tools;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class ApiHelper {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
