/*
 * Schedules a twice-daily wake-up broadcast to AlarmReceiver and builds the expiry notifications
 * shown for stock items. setReminder and cancelReminder toggle the receiver component and the
 * repeating alarm together, and isReminder detects the alarm through the same Intent and request
 * code. notification opens NotificationActivity for the tapped stock item, and the static
 * firstNotification flag, armed by setFirstNotification, makes the next posted notification use
 * default sound, vibration and lights. createNotificationChannel registers the channel those
 * notifications use on API 26 and later.
 */
package fr.evvavex.donteat.tools;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import fr.evvavex.donteat.AlarmReceiver;
import fr.evvavex.donteat.NotificationActivity;
import fr.evvavex.donteat.R;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;

@SuppressWarnings("deprecation")
public class NotificationScheduler {
    private static final Class<AlarmReceiver> mClass = AlarmReceiver.class;
    /**
     * All three alarm methods must build the PendingIntent with this code and the same target so
     * they refer to one alarm.
     */
    private static final int DAILY_REMINDER_REQUEST_CODE = 1;
    private static final String CHANNEL_ID = "channel_id";
    /**
     * Process-wide flag; cleared only after a notification is actually posted.
     */
    private static boolean firstNotification = false;

    /**
     * Adds FLAG_IMMUTABLE on API 23 and later, e.g. FLAG_UPDATE_CURRENT becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; older versions get the flag unchanged.
     */
    public static int setFlag(int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        return flag;
    }

    public static void setReminder(Context context) {
        // The receiver component is enabled first so the broadcast can be delivered.
        receiverEnable(context, true);
        Intent alarmIntent = new Intent(context, mClass);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, alarmIntent, setFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm is due now, then about every twelve hours; inexact timing lets the
        // system batch it, and RTC_WAKEUP wakes the device.
        if (manager != null)
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
    }

    public static void cancelReminder(Context context) {
        receiverEnable(context, false);
        Intent alarmIntent = new Intent(context, mClass);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, alarmIntent, setFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null)
            manager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not only the alarm, is what makes isReminder report
        // false afterwards.
        pendingIntent.cancel();
    }

    public static boolean isReminder(Context context) {
        Intent alarmIntent = new Intent(context, mClass);
        // FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, alarmIntent, setFlag(PendingIntent.FLAG_NO_CREATE));
        return (pendingIntent != null);
    }

    private static void receiverEnable(Context context, boolean enable) {
        ComponentName receiver = new ComponentName(context, mClass);
        // DONT_KILL_APP changes the component state without stopping the running process.
        context.getPackageManager().setComponentEnabledSetting(receiver,
                                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP
               );
    }

    public static void notification(Context context, Stock stock) {
        // Takes the text after the first colon of the expiry string; a string with no colon makes
        // index 1 throw.
        String days = stock.getNumDaysExp(context).split(":")[1];

        Intent activityIntent = new Intent(context, NotificationActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra(Consts.PARAM_STOCKID, stock.getId());
        activityIntent.putExtra(Consts.PARAM_RANGTID, stock.getRangtId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(activityIntent);
        // Stock id plus one serves as both request code and notification id, so each stock item
        // keeps its own notification and tap intent, and a repeat for the same item replaces the
        // earlier one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(stock.getId() + 1, setFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // The product image is preferred; the rangt image is the fallback when it is missing.
        Bitmap largeIcon = new Product(stock.getProdId()).loadIMG(context);
        if (largeIcon == null)
            largeIcon = new Rangt(stock.getRangtId()).loadIMG(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                                                 .setContentTitle(Tools.getApplicationName(context) + " : " + stock.getTitre())
                                                 .setContentText(context.getString(R.string.expired) + " " + context.getString(R.string.in) + " " + days)
                                                 .setSmallIcon(R.mipmap.ic_launcher_foreground)
                                                 .setLargeIcon(largeIcon)
                                                 .setWhen(System.currentTimeMillis())
                                                 .setContentIntent(pendingIntent)
                                                 .setAutoCancel(true)
                                                 .setLights(Color.BLUE, 500, 500);
        if (firstNotification)
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Without the POST_NOTIFICATIONS grant nothing is posted and the first-notification flag
        // stays armed for the next call.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
            notificationManager.notify(stock.getId() + 1, builder.build());
            firstNotification = false;
        }
    }

    public static void setFirstNotification() {
        firstNotification = true;
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; this must run before notifications are posted there,
        // since the builder names CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);

            NotificationChannel channel = ApiHelper.createNotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }
}
