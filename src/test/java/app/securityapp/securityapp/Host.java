package app.securityapp.securityapp;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import backend.Backend;

import org.robolectric.RuntimeEnvironment;

/** The host's part of a test: the backend replacement with fresh seed data, and the providers a device creates at start. */
public final class Host {
    private Host() {}

    public static Backend start() throws Exception {
        Backend backend = Backend.start();
        // a device creates the manifest's providers when the process starts; Robolectric waits for a first query
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        return backend;
    }
}
