/*
 * Drives the daily expiry reminder end to end under Robolectric. A boot broadcast or the
 * notifications switch in settings schedules an alarm, alarmRings fires that alarm's PendingIntent
 * by hand, and the shadow NotificationManager is read back to see which stocks were announced.
 * titles() strips the app-name prefix so the assertions compare bare stock names. The last test
 * follows a tapped notification through NotificationActivity to the ProductActivity page of its
 * stock.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The settings screen, opened from the Connect screen's menu. */
    private static PreferenceFragmentCompat settings() {
        // Goes the way a user does: Connect screen, its menu, then the settings screen.
        ConnectActivity connect = AppRun.launch();
        AppRun.tapMenu(connect, R.id.action_prefs);
        PrefsActivity prefs = AppRun.next(connect, PrefsActivity.class);
        // The preference fragment is hosted in the activity's content view, so it is found under
        // android.R.id.content and cast.
        return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void alarmRings() throws PendingIntent.CanceledException {
        // The peek leaves the alarm scheduled, so a second call in the same test fires the same
        // reminder again.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        // Lets the work started by the sent intent finish before any notification is read.
        AppRun.idle();
    }

    private Set<String> titles() {
        // A TreeSet makes the result sorted and free of duplicates, so it compares equal to the
        // expected set whatever order the notifications were posted in.
        Set<String> titles = new TreeSet<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // A title of the form "<app name> : Ail" becomes "Ail"; a title without that prefix is
            // kept whole.
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE).replace(app.getString(R.string.app_name) + " : ", ""));
        }
        return titles;
    }

    @Test
    public void bootSetsTheDailyReminder() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        // The inner shadowOf reads the intent saved in the alarm's PendingIntent; its component
        // must be AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmNotifiesEachStockDueWithinTheSetDays() throws PendingIntent.CanceledException {
        // Android 13 and later post nothing without this runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceFragmentCompat settings = settings();
        ((SwitchPreferenceCompat) settings.findPreference("prefsAlertNotif")).performClick();
        // With the default number of alert days, five stocks fall inside the window.
        alarmRings();
        assertEquals(new TreeSet<>(java.util.Arrays.asList("Ail", "Asperge", "Cerise", "Oeuf dur", "Tomate")), titles());
        // Cerise's stock id is 999999017 and its notification is looked up under that id plus one.
        Notification cerise = shadowOf(notifications).getNotification(999999017 + 1);
        // The expected text ends with a space after "day".
        assertEquals(app.getString(R.string.expired) + " " + app.getString(R.string.in) + " 1 day ",
                cerise.extras.getString(Notification.EXTRA_TEXT));

        // Clears the first round so the next titles() sees only what the second alarm posts.
        notifications.cancelAll();
        ((EditTextPreference) settings.findPreference("prefsAlertNbDays")).setText("1");
        // With the window cut to 1 day, only Ail and Cerise are still due.
        alarmRings();
        assertEquals(new TreeSet<>(java.util.Arrays.asList("Ail", "Cerise")), titles());
    }

    @Test
    public void withAlertsOffTheAlarmNotifiesNothing() throws PendingIntent.CanceledException {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        alarmRings();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingANotificationOpensThatStocksPage() throws PendingIntent.CanceledException {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ConnectActivity connect = AppRun.launch();
        PreferenceFragmentCompat settings = settings();
        ((SwitchPreferenceCompat) settings.findPreference("prefsAlertNotif")).performClick();
        alarmRings();
        // Asperge's notification, looked up under its stock id 999999008 plus one.
        PendingIntent tap = shadowOf(notifications).getNotification(999999008 + 1).contentIntent;
        // A target SDK of 31 or more makes a PendingIntent without mutability flag throw.
        assertTrue(shadowOf(tap).isImmutable());
        tap.send();
        AppRun.idle();

        // The tap first opens NotificationActivity, which in turn starts ProductActivity.
        NotificationActivity opened = AppRun.next(connect, NotificationActivity.class);
        ProductActivity product = AppRun.next(opened, ProductActivity.class);
        ViewPager pager = product.findViewById(R.id.prodViewPager);
        // Each pager page carries its position as a string tag, which is how the visible page is
        // found.
        TextView title = pager.findViewWithTag(Integer.toString(pager.getCurrentItem())).findViewById(R.id.stockTitle);
        assertEquals("Asperge", title.getText().toString());
        assertNotNull(product.getTitle());
        // The product screen's title is the place holding the stock, here the fridge.
        assertEquals("Réfrigérateur", product.getTitle().toString());
    }
}
