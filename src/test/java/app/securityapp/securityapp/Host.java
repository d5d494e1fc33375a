package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The host's part of a test: the backend replacement with fresh seed data, and the providers a device creates at start. */
public final class Host {
    private Host() {}

    /** The screens opened by next, with what drives their lifecycle. */
    private static final java.util.Map<Activity, ActivityController<?>> screens = new java.util.WeakHashMap<>();

    public static Backend start() throws Exception {
        Backend backend = Backend.start();
        // a device creates the manifest's providers when the process starts; Robolectric waits for a first query
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        return backend;
    }

    /** The screen the app starts next, as the device would show it. */
    public static <T extends Activity> T next(Class<T> screen) {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Waits.until(screen.getSimpleName() + " to be started", () -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves a screen opened by next: it finishes and is paused, stopped and destroyed. */
    public static void leave(Activity screen) {
        screen.finish();
        screens.get(screen).pause().stop().destroy();
    }

    /** The service the app started, created and started as the device does. */
    public static <T extends android.app.Service> T service(Class<T> service) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Opens the launcher screen as the device does. */
    public static LoginActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** A push as FCM hands it to the app's messaging service, then a tap on its notification, which opens the screen. */
    public static <T extends Activity> T push(Class<T> screen, java.util.Map<String, String> data) {
        android.os.Bundle message = new android.os.Bundle();
        message.putString("from", "backend");
        for (java.util.Map.Entry<String, String> entry : data.entrySet()) message.putString(entry.getKey(), entry.getValue());
        android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // a push's notification id is the moment it came in, and the shown ones come back in no order:
        // the one shown before is put away first
        manager.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(message));
        java.util.List<android.app.Notification> posted = Shadows.shadowOf(manager).getAllNotifications();
        Intent intent = Shadows.shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signs in from the launcher with a seeded account and returns the home screen. */
    public static MainActivity signIn(String username, String password) {
        app.securityapp.securityapp.util.SessionManager session =
                new app.securityapp.securityapp.util.SessionManager(RuntimeEnvironment.getApplication());
        if (session.isLoggedIn()) {
            // another user is still signed in: log out as the home's menu does
            session.logoutUser();
            next(LoginActivity.class);
        }
        LoginActivity login = launch();
        ((android.widget.EditText) login.findViewById(R.id.login_username)).setText(username);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return next(MainActivity.class);
    }
}
