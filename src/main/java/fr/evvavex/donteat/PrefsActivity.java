package fr.evvavex.donteat;

import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import fr.evvavex.donteat.tools.NotificationScheduler;

import java.util.Objects;

/**
 * Settings screen over the preferences that Prefs reads.
 */
public class PrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PrefsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Prefs.getAlertNbDays parses the stored string, so only digits are kept.
            EditTextPreference nbDays = Objects.requireNonNull(findPreference("prefsAlertNbDays"));
            nbDays.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            nbDays.setOnPreferenceChangeListener((preference, newValue) -> newValue.toString().matches("[0-9]+"));

            Preference notif = Objects.requireNonNull(findPreference("prefsAlertNotif"));
            notif.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    NotificationScheduler.setReminder(requireContext());
                } else {
                    NotificationScheduler.cancelReminder(requireContext());
                }
                return true;
            });
        }
    }
}
