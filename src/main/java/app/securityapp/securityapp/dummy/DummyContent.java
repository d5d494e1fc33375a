package app.securityapp.securityapp.dummy;

import app.securityapp.securityapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static registry of the modules a subscription can open, filled once when the class loads. The
 * order of ITEMS is the order in which the modules are shown; the id is the module name the
 * server's permissions use.
 */
public class DummyContent {

    public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    static {
        addItem(new DummyItem("notify", "Notificaciones", R.drawable.ic_module_notify));
        addItem(new DummyItem("massive", "Notificaciones masivas", R.drawable.ic_module_massive));
        addItem(new DummyItem("video", "Video vigilancia", R.drawable.ic_module_video));
        addItem(new DummyItem("cameras", "Cámaras", R.drawable.ic_module_cameras));
        addItem(new DummyItem("location", "Ubicación", R.drawable.ic_module_location));
        addItem(new DummyItem("gps", "GPS", R.drawable.ic_module_gps));
        addItem(new DummyItem("network", "Monitoreo de red", R.drawable.ic_module_network));
        addItem(new DummyItem("botones", "Botones de pánico", R.drawable.ic_module_botones));
        addItem(new DummyItem("phones", "Teléfonos de emergencia", R.drawable.ic_module_phones));
        addItem(new DummyItem("chat", "Chat", R.drawable.ic_module_chat));
        addItem(new DummyItem("reminder", "Recordatorio", R.drawable.ic_module_reminder));
        addItem(new DummyItem("access", "Accesos", R.drawable.ic_module_access));
        addItem(new DummyItem("cobertura", "Cobertura", R.drawable.ic_module_cobertura));
    }

    private static void addItem(DummyItem item) {
        ITEMS.add(item);
    }

    public static class DummyItem {
        public String id;
        /**
         * The label shown for the module.
         */
        public String content;
        /**
         * Drawable resource of the module's icon.
         */
        public int icon;

        public DummyItem(String id, String content, int icon) {
            this.id = id;
            this.content = content;
            this.icon = icon;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
