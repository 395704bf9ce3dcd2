package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import signin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private AccountServer server;

    @Before
    public void callbacksOnTheMainLooper() throws ClassNotFoundException {
        // On a device Retrofit calls back on the main thread; it chooses so when the VM is Dalvik.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private void startServer() throws IOException {
        server = new AccountServer(URI.create(System.getProperty("donteat.accountUrl")).getPort());
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static void fill(ConnectActivity connect, String email, String pwd) {
        ((TextView) connect.findViewById(R.id.cnxEmailInput)).setText(email);
        ((TextView) connect.findViewById(R.id.cnxPwdInput)).setText(pwd);
    }

    private static String dialogMessage() {
        return ((TextView) AppRun.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Creates the account through the form and waits for the main screen. */
    private static void createAccount(ConnectActivity connect, String email, String pwd) throws InterruptedException {
        fill(connect, email, pwd);
        connect.findViewById(R.id.cnxCreateBtn).performClick();
        AppRun.awaitAnswer(connect);
    }

    private static String storedToken(ConnectActivity connect) {
        return PreferenceManager.getDefaultSharedPreferences(connect).getString("param_token", null);
    }

    @Test
    public void creatingAnAccountOpensTheMainScreenAndTheSameEmailIsRefused() throws Exception {
        startServer();
        ConnectActivity connect = AppRun.backToConnect();
        assertEquals(View.VISIBLE, connect.findViewById(R.id.cnxLayout).getVisibility());
        createAccount(connect, "ann@mail.example", "secret1");
        assertTrue(ShadowToast.showedToast(connect.getString(R.string.cnxCreateOkTitle)));
        AppRun.next(connect, RangtActivity.class);
        String token = storedToken(connect);
        assertEquals(32, token.length());

        ConnectActivity again = AppRun.backToConnect();
        createAccount(again, "ann@mail.example", "other1");
        assertEquals(again.getString(R.string.cnxCreateMsg), dialogMessage());
        assertEquals(token, storedToken(again));
    }

    @Test
    public void loggingInStoresTheTokenOrRefusesAWrongPassword() throws Exception {
        startServer();
        ConnectActivity connect = AppRun.backToConnect();
        createAccount(connect, "bob@mail.example", "secret2");
        String token = storedToken(connect);
        PreferenceManager.getDefaultSharedPreferences(connect).edit().remove("param_token").commit();

        ConnectActivity login = AppRun.backToConnect();
        fill(login, "bob@mail.example", "wrong-one");
        login.findViewById(R.id.cnxConnectBtn).performClick();
        AppRun.awaitAnswer(login);
        assertEquals(login.getString(R.string.cnxErrorMsg), dialogMessage());
        assertNull(storedToken(login));

        fill(login, "bob@mail.example", "secret2");
        login.findViewById(R.id.cnxConnectBtn).performClick();
        AppRun.awaitAnswer(login);
        AppRun.next(login, RangtActivity.class);
        assertEquals(token, storedToken(login));
    }

    @Test
    public void aShortPasswordIsRefusedBeforeAnyRequest() throws Exception {
        ConnectActivity connect = AppRun.backToConnect();
        fill(connect, "cid@mail.example", "abc");
        connect.findViewById(R.id.cnxConnectBtn).performClick();
        AppRun.toastWas(connect, R.string.cnxValidPwdRequired);
        assertEquals("", ((TextView) connect.findViewById(R.id.cnxPwdInput)).getText().toString());
        Thread.sleep(300);
        AppRun.idle();
        assertFalse(ShadowToast.showedToast(connect.getString(R.string.connectionError)));
    }

    @Test
    public void withoutServerLoggingInSaysConnectionError() throws Exception {
        ConnectActivity connect = AppRun.backToConnect();
        fill(connect, "dan@mail.example", "secret4");
        connect.findViewById(R.id.cnxConnectBtn).performClick();
        AppRun.awaitAnswer(connect);
        AppRun.toastWas(connect, R.string.connectionError);
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void anErrorStatusFromTheServerIsAConnectionErrorAndNoAccount() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(System.getProperty("donteat.accountUrl")).getPort()), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            ConnectActivity connect = AppRun.backToConnect();
            createAccount(connect, "eve@mail.example", "secret5");
            AppRun.toastWas(connect, R.string.connectionError);
            assertFalse(ShadowToast.showedToast(connect.getString(R.string.cnxCreateOkTitle)));
            assertNull(storedToken(connect));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void theDemoButtonOpensTheDemo() {
        ConnectActivity connect = AppRun.backToConnect();
        connect.findViewById(R.id.cnxDemoBtn).performClick();
        assertTrue(ShadowToast.showedToast(connect.getString(R.string.demoMsg)));
        RangtActivity main = AppRun.next(connect, RangtActivity.class);
        assertEquals(7, AppRun.titles(main, R.id.rvRangt, R.id.cellRangtTitle).size());
    }
}
