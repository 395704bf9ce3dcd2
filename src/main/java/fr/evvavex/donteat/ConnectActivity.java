/*
 * Drives the login screen: signing in with email and password, creating an account, or entering
 * demo mode, and then opening RangtActivity. The click handlers store mEmail and mPwd (a SHA-1 hex
 * string of the typed password) before each asynchronous AccountCalls request, and the callbacks
 * read them back. Sign-in asks for a token and stores it. Account creation first checks that the
 * email is free, then creates the account from the same stored fields. onCreate opens demo mode at
 * once with the form hidden, and the form is shown again when the user returns here.
 */
package fr.evvavex.donteat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fr.evvavex.donteat.models.About;
import fr.evvavex.donteat.models.Prefs;
import fr.evvavex.donteat.models.Product;
import fr.evvavex.donteat.models.Rangt;
import fr.evvavex.donteat.models.Stock;
import fr.evvavex.donteat.services.AccountCalls;
import fr.evvavex.donteat.tools.Tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import org.droidparts.widget.ClearableEditText;

public class ConnectActivity extends AppCompatActivity implements TextWatcher, AccountCalls.CallbacksGet, AccountCalls.CallbacksGetTokenCreated, AccountCalls.CallbacksExists, AccountCalls.CallbacksCreate {
    private Button mCnxConnectBtn, mCnxCreateBtn;
    private ClearableEditText mEmailEditText;
    private EditText mPwdEditText;
    private ProgressBar mCnxPrgBar;
    private LinearLayout mCnxLayout;
    /**
     * Set by the connect and create clicks and read later by the response callbacks; mPwd holds
     * the hash, not the typed text, and is null if hashing failed.
     */
    private String mPwd;
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        Tools.addShortCut(this);
        mCnxConnectBtn = findViewById(R.id.cnxConnectBtn);
        mCnxCreateBtn = findViewById(R.id.cnxCreateBtn);
        mEmailEditText = findViewById(R.id.cnxEmailInput);
        mPwdEditText = findViewById(R.id.cnxPwdInput);
        mCnxPrgBar = findViewById(R.id.cnxProgressBar);
        mCnxLayout = findViewById(R.id.cnxLayout);
        mEmailEditText.addTextChangedListener(this);
        mPwdEditText.addTextChangedListener(this);
        mCnxConnectBtn.setOnClickListener(this::onConnectClick);
        mCnxCreateBtn.setOnClickListener(this::onCreateClick);
        findViewById(R.id.cnxDemoBtn).setOnClickListener(this::onDemoClick);
        mEmailEditText.setOnEditorActionListener(this::onEmailEditorAction);
        mPwdEditText.setOnEditorActionListener(this::onPwdEditorAction);
        // Both focus listeners run on gaining and on losing focus, since neither reads the flag.
        mEmailEditText.setOnFocusChangeListener(this::onEmailFocusChange);
        mPwdEditText.setOnFocusChangeListener(this::onPwdFocusChange);
        // The form starts hidden and demo mode opens at once; onRestart shows the form when the
        // user comes back.
        mCnxLayout.setVisibility(View.GONE);
        goNextActivity(false);
    }

    /**
     * On the Next key, a non-empty valid email returns false so the system moves focus as usual;
     * otherwise focus stays and a toast asks for a valid email. Other actions are consumed by
     * returning true.
     */
    private boolean onEmailEditorAction(TextView texte, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!mEmailEditText.getText().toString().trim().equals("") && !Tools.isNotValidEmail(mEmailEditText.getText().toString().trim())) {
                return false;
            }
            mEmailEditText.requestFocus();
            Toast.makeText(getApplicationContext(), R.string.cnxValidEmailRequired, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * On Done, an empty password keeps focus. Otherwise the connect click runs, and false is
     * returned only for a password that passes isValidPwd, so the system finishes the Done action.
     */
    private boolean onPwdEditorAction(TextView texte, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mPwdEditText.getText().toString().trim().equals("")) {
                mPwdEditText.requestFocus();
                return true;
            } else {
                mCnxConnectBtn.performClick();
            }
            return !Tools.isValidPwd(mPwdEditText.getText().toString().trim());
        }
        return true;
    }

    /**
     * Any focus change with an empty or invalid email pulls focus back and shows the toast.
     */
    private void onEmailFocusChange(View champs, boolean flag) {
        if (mEmailEditText.getText().toString().trim().equals("") || Tools.isNotValidEmail(mEmailEditText.getText().toString().trim())) {
            mEmailEditText.requestFocus();
            Toast.makeText(getApplicationContext(), R.string.cnxValidEmailRequired, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the password on each focus change, so it must be typed again whenever the field is
     * entered or left.
     */
    private void onPwdFocusChange(View champs, boolean flag) {
        mPwdEditText.setText("");
    }

    /**
     * Logique au clic du button connect
     */
    private void onConnectClick(View view) {
        String pwd = mPwdEditText.getText().toString().trim();

        // An invalid password is cleared and refocused and no request is made; the email is
        // checked by its own editor and focus listeners.
        if (!Tools.isValidPwd(pwd)) {
            Toast.makeText(getApplicationContext(), R.string.cnxValidPwdRequired, Toast.LENGTH_SHORT).show();
            mPwdEditText.setText("");
            mPwdEditText.requestFocus();
            return;
        }

        mEmail = mEmailEditText.getText().toString().trim();
        // The password is hashed before the request. mEmail is kept because goNextActivity saves
        // it as the account once the token arrives.
        mPwd = getSha1Hex(mPwdEditText.getText().toString().trim());
        AccountCalls.getTokenCreated(this, mEmail, mPwd, Tools.getDeviceId(this));
    }

    /**
     * Logique au clic du button create
     */
    private void onCreateClick(View view) {
        mEmail = mEmailEditText.getText().toString().trim();
        mPwd = getSha1Hex(mPwdEditText.getText().toString().trim());
        // The progress bar stays up through the exists check and the create call, and is hidden in
        // their callbacks.
        mCnxPrgBar.setVisibility(View.VISIBLE);
        AccountCalls.exists(this, mEmail);
    }

    /**
     * Logique au clic du button demo
     */
    private void onDemoClick(View view) {
        // Takes the same path as at startup: demo mode with Rangt, Product and Stock reset.
        goNextActivity(false);
    }

    /**
     * A non-null, non-zero result counts as a valid account. Otherwise the form is shown: a stored
     * DEMO token gets an error dialog, and any other stored token is removed.
     */
    public void onResponseGet(Integer resCallback) {
        mCnxPrgBar.setVisibility(View.GONE);
        if (resCallback != null && resCallback != 0) {
            goNextActivity(true);
        } else {
            mCnxLayout.setVisibility(View.VISIBLE);
            if (Prefs.getToken(this).equals("DEMO")) {
                new AlertDialog.Builder(mCnxConnectBtn.getContext())
                        .setTitle(R.string.cnxErrorTitle)
                        .setMessage(R.string.cnxErrorTokenMsg)
                        .show();
                mEmailEditText.requestFocus();
            } else {
                // On supprime le token mémorisé si l'API le refuse
                Toast.makeText(this, R.string.cnxErrorTokenInvalid, Toast.LENGTH_LONG).show();
                Prefs.removeToken(this);
            }
        }
    }

    /**
     * A null or "0" reply means the login was refused; any other reply is the token, stored before
     * goNextActivity runs.
     */
    public void onResponseGetTokenCreated(String resCallback) {
        if (resCallback != null && !resCallback.equals("0")) {
            Prefs.setToken(resCallback, ConnectActivity.this);
            goNextActivity(true);
        } else {
            mCnxLayout.setVisibility(View.VISIBLE);
            new AlertDialog.Builder(mCnxConnectBtn.getContext())
                    .setTitle(R.string.cnxErrorTitle)
                    .setMessage(R.string.cnxErrorMsg)
                    .show();
            mEmailEditText.requestFocus();
        }
    }

    @Override
    public void onResponseCreate(String resCallback) {
        mCnxPrgBar.setVisibility(View.GONE);
        if (!Objects.equals(resCallback, "")) {
            if (!Objects.equals(resCallback, "TOVALIDATE")) {
                Prefs.setAccountCreated(this);
                Toast.makeText(this, R.string.cnxCreateOkTitle, Toast.LENGTH_SHORT).show();
                Prefs.setToken(resCallback, ConnectActivity.this);
                goNextActivity(true);
            } else {
                mPwdEditText.setText("");
                mEmailEditText.requestFocus();
                SpannableString s = new SpannableString(getText(R.string.cnxCreationClosed));
                Linkify.addLinks(s, Linkify.ALL);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cnxCreateTitle)
                        .setCancelable(true)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(s)
                        .show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cnxCreateErrorTitle)
                    .setMessage(R.string.cnxCreateErrorMsg)
                    .show();
            mEmailEditText.requestFocus();
        }
    }

    /**
     * True means the email already has an account and a dialog is shown. False or null goes on to
     * create the account with the email and hash saved by the create click, keeping the progress
     * bar up.
     */
    public void onResponseExists(Boolean resCallback) {
        mCnxPrgBar.setVisibility(View.GONE);
        if (resCallback != null && resCallback) {
            mCnxPrgBar.setVisibility(View.GONE);
            new AlertDialog.Builder(mCnxConnectBtn.getContext())
                    .setTitle(R.string.cnxCreateErrorTitle)
                    .setMessage(R.string.cnxCreateMsg)
                    .show();
            mEmailEditText.requestFocus();
        } else {
            mCnxPrgBar.setVisibility(View.VISIBLE);
            AccountCalls.create(this, mEmail, mPwd, Tools.getDeviceId(this));
        }
    }

    @Override
    public void onFailure() {
        mCnxPrgBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.connectionError, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cnx_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_prefs) {
            Intent prefsActivity = new Intent(this, PrefsActivity.class);
            startActivity(prefsActivity);
            return true;
        }
        if (id == R.id.action_help) {
            About.show(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing both fields also fires onTextChanged, which disables both buttons until text is
     * typed again.
     */
    private void resetUI() {
        mEmailEditText.setText("");
        mEmailEditText.setSelection(0);
        mEmailEditText.requestFocus();
        mPwdEditText.setText("");
        mCnxPrgBar.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        boolean enable = mEmailEditText.getText().toString().trim().length() != 0 && mPwdEditText.getText().toString().trim().length() != 0;

        mCnxConnectBtn.setEnabled(enable);
        mCnxCreateBtn.setEnabled(enable);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    /**
     * true stores mEmail as the account. false is demo mode, which shows a notice and resets
     * Rangt, Product and Stock. Either way the form is disabled, hidden and cleared, and the
     * first-launch flag is set before RangtActivity opens.
     */
    private void goNextActivity(boolean isConnect) {
        if (isConnect) {
            Prefs.setAccount(mEmail, this);
        } else {
            Toast.makeText(this, R.string.demoMsg, Toast.LENGTH_LONG).show();
            Rangt.reset();
            Product.reset();
            Stock.reset();
        }

        mCnxConnectBtn.setEnabled(false);
        mCnxCreateBtn.setEnabled(false);
        // INVISIBLE, not GONE, keeps the layout's space. This activity is not finished, so
        // returning to it runs onRestart.
        mCnxLayout.setVisibility(View.INVISIBLE);
        resetUI();
        Intent nextActivity = new Intent(this, RangtActivity.class);
        Prefs.enableFirstLaunch(this);
        startActivity(nextActivity);
    }

    /**
     * Hache un mot de passe en SHA1 (hexadécimal)
     */
    private String getSha1Hex(String clearString) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // The password is hashed as UTF-8 bytes.
            messageDigest.update(clearString.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = messageDigest.digest();
            StringBuilder buffer = new StringBuilder();
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and 256 is added, giving three hex digits whose
                // leading 1 is dropped, so every byte yields two digits: 0x0A gives 266, "10a",
                // "0a"; -1 gives 511, "1ff", "ff". The 20-byte digest becomes 40 characters.
                buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mCnxLayout.getVisibility() != View.VISIBLE) {
            mCnxLayout.setVisibility(View.VISIBLE);
        }
        // Remise a 0
        Rangt.reset();
        Product.reset();
        Stock.reset();
    }
}
