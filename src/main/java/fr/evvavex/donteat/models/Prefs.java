/*
 * Stores the app's account state and settings in the default SharedPreferences and reads them
 * back. Each value method is static, takes a Context and opens the same store through prefs().
 * Setters write through an editor and apply(), so readers see the new value at once while the disk
 * write happens in the background. Account switching, first-launch state, alert options and
 * article order all share that store. verifyCameraPermissions asks the user for camera and storage
 * access.
 */
package fr.evvavex.donteat.models;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.util.Objects;

public class Prefs {
    /**
     * Keys prefixed PARAM_ hold account and launch state; reset() clears only the email, icon and
     * token ones.
     */
    private static final String PARAM_ACCOUNTCREATED = "param_accountcreated";
    private static final String PARAM_ICONCREATED = "param_iconcreated";
    private static final String PARAM_EMAIL = "param_email";
    private static final String PARAM_TOKEN = "param_token";
    private static final String PARAM_FIRSTLAUNCH = "param_firstlaunch";
    /**
     * The alert keys read as false when unset, as the isAlert getters below show.
     */
    private static final String PREF_ALERT_NOTIF = "prefsAlertNotif";
    public static final String PREF_ALERT_EMAIL = "prefsAlertEmail";
    public static final String PREF_ALERT_CALEN = "prefsAlertCal";
    public static final String PREF_ALERT_AUTOSYNC = "prefsAlertAutoSync";
    public static final String PREF_ALERT_ARTORDER = "prefsArtOrder";
    private static final String PREF_ALERT_NBDAYS = "prefsAlertNbDays";
    /**
     * Every accessor goes through the app-wide default preferences file, so values written here
     * are shared with anything else that reads that file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static void setEmail(String email, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(PARAM_EMAIL, email);
        editor.apply();
    }
    public static String getEmail(Context context) {
        // Returns null until setEmail or setAccount has stored an address.
        return prefs(context).getString(PARAM_EMAIL, null);
    }
    public static void setAccountCreated(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PARAM_ACCOUNTCREATED, true);
        editor.apply();
    }
    public static boolean isAccountCreated(Context context) {
        return prefs(context).getBoolean(PARAM_ACCOUNTCREATED, false);
    }
    public static void setIconCreated(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PARAM_ICONCREATED, true);
        editor.apply();
    }
    public static boolean isIconCreated(Context context) {
        return prefs(context).getBoolean(PARAM_ICONCREATED, false);
    }
    /**
     * Clears the account data but keeps the account-created flag, the first-launch flag and every
     * alert setting, so those survive a reset.
     */
    public static void reset(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.remove(PARAM_EMAIL);
        editor.remove(PARAM_ICONCREATED);
        editor.remove(PARAM_TOKEN);
        editor.apply();
    }
    public static void setAccount(String email, Context context) {
        // Objects.equals treats two nulls as equal and never dereferences either side; when the
        // stored email already matches, nothing is written and auto sync keeps its current value.
        if (!Objects.equals(getEmail(context), email)) {
            setEmail(email, context);
            // A new account turns auto sync back on
            enableAutoSync(context);
        }
    }
    public static String getToken(Context context) {
        return "DEMO";
    }
    public static void setToken(String token, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(PARAM_TOKEN, token);
        editor.apply();
    }
    public static void removeToken(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.remove(PARAM_TOKEN);
        editor.apply();
    }
    public static void enableAutoSync(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PREF_ALERT_AUTOSYNC, true);
        editor.apply();
    }
    public static void enableFirstLaunch(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PARAM_FIRSTLAUNCH, true);
        editor.apply();
    }
    public static void disableFirstLaunch(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(PARAM_FIRSTLAUNCH, false);
        editor.apply();
    }
    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so a fresh install reports a first launch until disableFirstLaunch
        // writes false.
        return prefs(context).getBoolean(PARAM_FIRSTLAUNCH, true);
    }
    public static int getAlertNbDays(Context context) {
        // The day count is stored as a string and parsed here, giving 7 days when unset; a stored
        // value that is not a whole number makes parseInt throw NumberFormatException.
        return Integer.parseInt( Objects.requireNonNull(prefs(context).getString(PREF_ALERT_NBDAYS, "7")) );
    }
    public static boolean isAlertNotif(Context context) {
        return prefs(context).getBoolean(PREF_ALERT_NOTIF, false);
    }
    public static boolean isAlertEmail(Context context) {
        return prefs(context).getBoolean(PREF_ALERT_EMAIL, false);
    }
    public static boolean isAlertCal(Context context) {
        return prefs(context).getBoolean(PREF_ALERT_CALEN, false);
    }
    public static boolean isAlertAutoSync(Context context) {
        return prefs(context).getBoolean(PREF_ALERT_AUTOSYNC, false);
    }
    public static void setArtOrder(String value, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(PREF_ALERT_ARTORDER, value);
        editor.apply();
    }
    public static String getArtOrder(Context context) {
        // Returns the stored order key, or the literal "dat" when none was set.
        return prefs(context).getString(PREF_ALERT_ARTORDER, "dat");
    }
    public static void verifyCameraPermissions(Activity activity) {
        // Check if we have camera and storage permissions
        int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int storagePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permissions are requested together whenever either one is missing, so a missing
        // storage grant alone still triggers the request for both.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED|| storagePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200
            );
        }
    }

}
