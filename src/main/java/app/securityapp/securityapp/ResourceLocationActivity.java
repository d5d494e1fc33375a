package app.securityapp.securityapp;

/**
 * Opened from a push about a responding resource: the map of NetworkLocationActivity, centred on
 * the "lat"/"lng" extras, under its own title.
 */
public class ResourceLocationActivity extends NetworkLocationActivity {
    @Override
    protected int screenTitle() {
        return R.string.resource_location_title;
    }
}
