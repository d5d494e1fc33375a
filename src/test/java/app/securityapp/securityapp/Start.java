package app.securityapp.securityapp;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): the backend replacement, then the launcher screen in Robolectric,
 * signed in with the account given as -Dstart.user / -Dstart.password; prints the home screen.
 * Not one of the tests: `mvn -B test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = Host.start();
        try {
            MainActivity home = Host.signIn(System.getProperty("start.user", "ana"), System.getProperty("start.password", "ana123"));
            ListView list = home.findViewById(R.id.list_services);
            Waits.until("the services", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            ListAdapter services = list.getAdapter();
            System.out.println("== " + home.getTitle());
            for (int i = 0; i < services.getCount(); i++) {
                android.view.View row = services.getView(i, null, list);
                System.out.println("   " + ((TextView) row.findViewById(R.id.service_name)).getText()
                        + " (" + ((TextView) row.findViewById(R.id.service_code)).getText() + ")");
            }
        } finally {
            backend.stop();
        }
    }
}
