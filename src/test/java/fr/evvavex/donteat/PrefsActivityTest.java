/*
 * Checks the settings screen through its real preferences. Values entered there are read back
 * through Prefs and in the screens that use them, the notifications switch sets and cancels the
 * reminder alarm, and the help dialog names the app and its version. enter() follows the edit
 * dialog's OK path, so input refused by the change listener leaves the stored value as it was.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.tools.NotificationScheduler;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    private static PreferenceFragmentCompat settings(PrefsActivity prefs) {
        // The preference fragment sits in the activity's content view.
        return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the preference's edit dialog does on OK. */
    private static void enter(EditTextPreference preference, String text) {
        // callChangeListener returns false when the listener refuses the text; the value is only
        // stored when it returns true.
        if (preference.callChangeListener(text)) preference.setText(text);
    }

    @Test
    public void alertDaysAndOrderChangeWhatThePlaceShows() {
        RangtActivity main = AppRun.mainScreen();
        AppRun.tapMenu(main, R.id.action_prefs);
        PreferenceFragmentCompat settings = settings(AppRun.next(main, PrefsActivity.class));
        EditTextPreference days = settings.findPreference("prefsAlertNbDays");
        // "2" is accepted, then "two" is refused, so the stored number of days stays 2.
        enter(days, "2");
        enter(days, "two");
        ListPreference order = settings.findPreference(Prefs.PREF_ALERT_ARTORDER);
        // The list preference goes through the same listener-then-store path as enter().
        if (order.callChangeListener("alp")) order.setValue("alp");
        assertEquals(2, Prefs.getAlertNbDays(main));
        assertEquals("alp", Prefs.getArtOrder(main));

        AppRun.row(main, R.id.rvRangt, "Réfrigérateur").performClick();
        StockActivity stocks = AppRun.next(main, StockActivity.class);
        // With the order set to alp, the fridge's first three rows are Asperge, Carotte, Cerise.
        assertEquals(Arrays.asList("Asperge", "Carotte", "Cerise"), AppRun.titles(stocks, R.id.rvStock, R.id.cellStockTitle).subList(0, 3));
        TextView inThreeDays = AppRun.row(stocks, R.id.rvStock, "Oeuf dur").findViewById(R.id.cellStockExp);
        // Oeuf dur is due in 3 days, outside the 2-day window, so its date is not drawn in the
        // accent colour that ProductActivityTest sees under the default window.
        assertNotEquals(stocks.getColor(R.color.colorAccent), inThreeDays.getCurrentTextColor());
    }

    @Test
    public void notificationsOnSetTheReminderAndOffCancelIt() {
        ConnectActivity connect = AppRun.launch();
        AppRun.tapMenu(connect, R.id.action_prefs);
        SwitchPreferenceCompat notif = settings(AppRun.next(connect, PrefsActivity.class)).findPreference("prefsAlertNotif");
        AlarmManager alarms = connect.getSystemService(AlarmManager.class);

        // The first click turns alerts on, and exactly one alarm must then be scheduled.
        notif.performClick();
        assertTrue(Prefs.isAlertNotif(connect));
        assertTrue(NotificationScheduler.isReminder(connect));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The second click turns them off, and the scheduled alarm must be gone too.
        notif.performClick();
        assertFalse(Prefs.isAlertNotif(connect));
        assertFalse(NotificationScheduler.isReminder(connect));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void helpNamesTheAppAndItsVersion() {
        ConnectActivity connect = AppRun.launch();
        AppRun.tapMenu(connect, R.id.action_help);
        Dialog help = AppRun.dialog();
        // The help dialog's message must carry the build's version name.
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().contains(BuildConfig.VERSION_NAME));

        // The Connect screen goes on to the places screen, whose help dialog must show the app
        // name in its AppCompat alert title.
        RangtActivity main = AppRun.next(connect, RangtActivity.class);
        AppRun.tapMenu(main, R.id.action_help);
        assertTrue(((TextView) AppRun.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()
                .contains(main.getString(R.string.app_name)));
    }
}
