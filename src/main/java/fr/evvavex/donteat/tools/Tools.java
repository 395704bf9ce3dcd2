/*
 * Static helpers used across the app: e-mail and password checks, a simple alert dialog, image
 * file paths built from a nine-digit sequence name, app name and currency symbol lookups, SQL
 * date-time comparison, grid column counts from screen size and orientation, a connectivity check,
 * the MD5 of a file, the device id and a one-time home screen shortcut. None keeps state except
 * the shortcut flag stored through Prefs.
 */
package fr.evvavex.donteat.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.graphics.drawable.Icon;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import fr.evvavex.donteat.R;
import fr.evvavex.donteat.models.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.regex.Pattern;

public class Tools {
    /**
     * At least four characters, each a letter, digit, underscore or hyphen: "ab_1" matches, "abc"
     * and "ab c" do not.
     */
    private static final String PWD_REGEXP = "[a-zA-Z0-9_-]{4,}";
    private static final Pattern PWD_PATTERN = Pattern.compile(PWD_REGEXP);

    /**
     * True for null or anything the platform e-mail pattern does not fully match.
     */
    public static boolean isNotValidEmail(CharSequence target) {
        return (target == null || !Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static boolean isValidPwd(CharSequence target) {
        return (target != null && PWD_PATTERN.matcher(target).matches());
    }

    public static void errorDialog(Context context, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    public static File getFile(Context context, String fullPath, int imgSeq) {
        // fullPath is joined directly to the name, so it needs its own trailing separator: "prod/"
        // with seq 42 gives files/prod/000000042.jpg.
        return new File(context.getFilesDir(), File.separator + fullPath + getFileName(imgSeq) + Consts.IMG_EXT);
    }

    public static File getCacheFile(Context context, String fullPath) {
        // Always the same name, 999999999.jpg, under the cache dir, so each call points at one
        // shared working file.
        return new File(context.getCacheDir(), File.separator + fullPath + getFileName(Consts.TEMP_NUM) + Consts.IMG_EXT);
    }

    public static String getFileString(Context context, String fullPath, int imgSeq) {
        return context.getFilesDir() + File.separator + fullPath + getFileName(imgSeq) + Consts.IMG_EXT;
    }

    public static String getFileName(int id) {
        return String.format(Consts.FILE_NUMERIC_FORMAT, id);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was given as literal text, so the non-localized label is
        // used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String getCurrencySymbol(Context context) {
        // Currency.getInstance throws IllegalArgumentException for a locale without a supported
        // country.
        return Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
    }

    /**
     * Parses both strings as yyyy-MM-dd HH:mm:ss; returns true if either fails to parse or d1 is
     * strictly earlier, and false for equal times.
     */
    public static boolean sqlDateTimeBefore(String d1, String d2) {
        Date date1 = null;
        Date date2 = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(Consts.SQL_DATETIME_FORMAT);
        try {
            date1 = dateFormat.parse(d1);
            date2 = dateFormat.parse(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (date1 == null || date2 == null || date1.before(date2));
    }

    /**
     * Adjusts the base count by screen size, then multiplies by 1.5 in landscape and rounds.
     * Example with base 2: large landscape gives 2.5 * 1.5 = 3.75, so 4; small portrait gives 1;
     * normal stays 2. A base of 1 is never reduced on small screens.
     */
    public static int calculateNumberOfColumns(Context context, int baseColumns) {
        float nbColumns = baseColumns;

        switch (getScreenSizeCategory(context)) {
            case "small" :
                if (baseColumns != 1)
                    nbColumns--;
                break;
            case "large" :
                nbColumns += 0.5;
                break;
            case "xlarge" :
                nbColumns++;
                break;
        }
        return Math.round(nbColumns * getScreenOrientation(context));
    }

    private static float getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1.5f : 1.0f;
    }

    private static String getScreenSizeCategory(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case  Configuration.SCREENLAYOUT_SIZE_LARGE :
                return "large";
            case  Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case  Configuration.SCREENLAYOUT_SIZE_SMALL :
                return "small";
            case  Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting also counts as online.
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        return false;
    }

    /**
     * Reads the file in 1 KB chunks and returns 32 lowercase hex digits, or an empty string on any
     * error.
     */
    public static String getMd5OfFile(String path) {
        StringBuilder md5 = new StringBuilder();
        try {
            InputStream is = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            is.close();

            byte[] digestBytes = digest.digest();
            for (byte b : digestBytes)
                md5.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return md5.toString();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Puts the launcher activity's shortcut on the home screen once, where the platform can pin
     * shortcuts (API 26).
     */
    public static void addShortCut(Context context) {
        if (!Prefs.isIconCreated(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported() && launchIntent != null) {
                    ShortcutInfo shortcut = ApiHelper.createShortcutBuilder(context, context.getPackageName())
                            .setShortLabel(getApplicationName(context))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher_foreground))
                            .setIntent(launchIntent)
                            .build();
                    // A null callback means no result is reported back; the launcher may ask the
                    // user to confirm the pin.
                    shortcutManager.requestPinShortcut(shortcut, null);
                }
            }
            // The flag is stored even when pinning is unsupported or the device is below API 26,
            // so the request is made at most once.
            Prefs.setIconCreated(context);
        }
    }

}
