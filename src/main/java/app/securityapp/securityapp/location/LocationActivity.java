package app.securityapp.securityapp.location;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.LocationFragment;
import app.securityapp.securityapp.R;

/**
 * Location of the property of the current subscription (module "location"). It only hosts
 * LocationFragment, which loads and saves the location itself.
 */
public class LocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        CSEDnet csednet = (CSEDnet) getApplication();

        // Added only on first creation; after recreation the framework restores it.
        if (savedInstanceState == null) {
            LocationFragment locationFragment = new LocationFragment();
            Bundle args = new Bundle();
            args.putString("suscription_id", csednet.currentSuscription.getId());
            locationFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.location_container, locationFragment)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // LocationFragment asks through this activity, so its result is handed on to it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.location_container);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
