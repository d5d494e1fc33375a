package app.securityapp.securityapp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.dummy.DummyContent;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a user does to reach a module's screen, and reads the lists, maps and dialogs the module shows. */
public final class ModuleScreens {
    private ModuleScreens() {}

    /** Signs in, opens the service at that place of the home, its first subscription, then the module. */
    public static <T extends Activity> T open(String username, String password, int service, String module, Class<T> screen) {
        MainActivity main = Host.signIn(username, password);
        ListView services = main.findViewById(R.id.list_services);
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        services.getAdapter().getView(service, null, services).performClick();
        RecyclerView suscriptions = Host.next(SuscriptionsActivity.class).findViewById(R.id.reciclador);
        Waits.until("the subscription", () -> suscriptions.findViewHolderForAdapterPosition(0) != null);
        suscriptions.findViewHolderForAdapterPosition(0).itemView.performClick();
        GridView grid = Host.next(ModulesActivity.class).findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((DummyContent.DummyItem) grid.getAdapter().getItem(i)).getId().equals(module)) {
                grid.getAdapter().getView(i, null, grid).performClick();
            }
        }
        return Host.next(screen);
    }

    /** Waits for the list to show that many rows. */
    public static ListView rows(ListView list, int count) {
        Waits.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of one view of every row. */
    public static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The map the screen's map view hands out. */
    public static MapboxMap map(MapView view) {
        MapboxMap[] map = new MapboxMap[1];
        view.getMapAsync(m -> map[0] = m);
        Waits.until("the map", () -> map[0] != null);
        return map[0];
    }

    /** The view of the dialog fragment shown under that tag, once it is made. */
    public static View fragmentView(FragmentActivity activity, String tag) {
        Waits.until("the " + tag + " dialog", () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The dialog shown last, once it is of that type. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        Waits.until("a " + type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()));
        return type.cast(ShadowDialog.getLatestDialog());
    }
}
