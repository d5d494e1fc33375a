/*
 * Robolectric tests of signing in and out through LoginActivity and MainActivity, with a backend
 * started by Host before each test and stopped after it. One test follows a good sign-in to the
 * home list, the stored session, a relaunch and the logout. The other checks the login form's own
 * validation first and then the error text sent by the server.
 */
package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.securityapp.securityapp.util.SessionManager;
import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void signInListsTheServicesAndLogOutReturnsToLogin() {
        MainActivity main = Host.signIn("ana", "ana123");

        ListView services = main.findViewById(R.id.list_services);
        // The wait passes only once all seven services have loaded, so the count doubles as an
        // assertion.
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        TextView first = services.getAdapter().getView(0, null, services).findViewById(R.id.service_name);
        assertEquals("Casa Segura", first.getText().toString());
        // A new SessionManager reads the session that the sign-in stored, including the token the
        // server issued ("tok-ana").
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("tok-ana", session.getUserDetails().get("token"));

        // signed in, the launcher goes straight on to the home
        Host.launch();
        // Host.launch returns before this, and Host.next checks that the launcher went on to
        // MainActivity.
        Host.next(MainActivity.class);

        // Logout returns to LoginActivity and clears the stored session.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_logout);
        Host.next(LoginActivity.class);
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void signInRefusesAnEmptyFieldAndShowsTheServersError() {
        LoginActivity login = Host.launch();
        EditText username = login.findViewById(R.id.login_username);
        EditText password = login.findViewById(R.id.login_password);

        username.setText("ana");
        login.findViewById(R.id.login_btn).performClick();
        // With an empty password, the form sets the field's error and shows no toast, so no server
        // answer was shown.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(password.getError()));
        assertNull(ShadowToast.getLatestToast());

        password.setText("clave-mala");
        // A wrong password shows the server's message as a toast, starts no activity and stores no
        // session.
        login.findViewById(R.id.login_btn).performClick();
        Waits.until("the server's answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }
}
