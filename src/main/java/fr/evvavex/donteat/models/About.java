package fr.evvavex.donteat.models;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import fr.evvavex.donteat.BuildConfig;
import fr.evvavex.donteat.R;
import fr.evvavex.donteat.tools.Tools;

/**
 * The help dialog: the app's name, its version and what it does.
 */
public class About {
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(Tools.getApplicationName(activity))
                .setMessage(activity.getString(R.string.about) + "\n\n"
                        + activity.getString(R.string.version) + " " + BuildConfig.VERSION_NAME)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
