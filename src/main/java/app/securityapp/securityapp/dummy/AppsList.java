/*
 * Holds a fixed catalogue of two apps, built once when the class loads. They are kept both in a
 * list in insertion order and in a map keyed by id.
 */
package app.securityapp.securityapp.dummy;

import app.securityapp.securityapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsList {

    public static List<App> APPS = new ArrayList<App>();
    public static Map<String, App> ITEM_MAP = new HashMap<String, App>();

    static {
        addItem(new App("unomas", "1+", R.drawable.app_unomas));
        addItem(new App("criollitos", "Criollitos", R.mipmap.criollitos));
    }

    /**
     * Keeps both collections in step; a repeated id would appear twice in the list but only once
     * in the map, as the later item.
     */
    private static void addItem(App item) {
        APPS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static class App {
        public String id;
        public String content;
        /**
         * Not a constructor argument: it starts at 0 and changes only through setBadge.
         */
        private int badge;
        public int icon;

        public App(String id, String content, int icon) {
            this.id = id;
            this.content = content;
            this.icon = icon;
        }

        public String getId() {
            return id;
        }

        public int getBadge() {
            return badge;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
