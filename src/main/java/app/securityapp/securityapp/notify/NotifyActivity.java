package app.securityapp.securityapp.notify;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.securityapp.securityapp.ActivityFragment;
import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.ReminderFragment;
import app.securityapp.securityapp.VideoStreamFragment;
import app.securityapp.securityapp.ZonesActivity;
import app.securityapp.securityapp.video.SectionsPagerAdapter;

/**
 * Home alarm screen of the current subscription (module "notify"). It shows, in tabs, the zones
 * with their live stream, the reminder and the activity history. The subscription comes from
 * csednet.currentSuscription, since the modules screen passes no extras.
 */
public class NotifyActivity extends AppCompatActivity {

    private CSEDnet csednet;
    private String suscription_id;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);

        csednet = (CSEDnet) getApplication();
        suscription_id = csednet.currentSuscription.getId();

        setTitle("Notificaciones");

        // Each fragment gets its own arguments bundle with the subscription id.
        VideoStreamFragment videoStreamFragment = new VideoStreamFragment();
        Bundle zonasArgs = new Bundle();
        zonasArgs.putString("suscription_id", suscription_id);
        videoStreamFragment.setArguments(zonasArgs);

        ReminderFragment reminderFragment = new ReminderFragment();
        Bundle reminderArgs = new Bundle();
        reminderArgs.putString("suscription_id", suscription_id);
        reminderFragment.setArguments(reminderArgs);

        ActivityFragment activityFragment = new ActivityFragment();
        Bundle activityArgs = new Bundle();
        activityArgs.putString("suscription_id", suscription_id);
        activityFragment.setArguments(activityArgs);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mSectionsPagerAdapter.addFragment(videoStreamFragment, "Zonas", 0);
        mSectionsPagerAdapter.addFragment(reminderFragment, "Recordatorio", 1);
        mSectionsPagerAdapter.addFragment(activityFragment, "Actividad", 2);

        mViewPager = (ViewPager) findViewById(R.id.notify_pager);
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The zones list (add, edit and delete zones) of this subscription.
        if (id == R.id.action_notify_zones) {
            Intent i = new Intent(getApplicationContext(), ZonesActivity.class);
            i.putExtra("suscription_id", suscription_id);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the zones tab the stream fragment handles back itself: from fullscreen it returns to
        // the list, from the list it finishes this screen.
        if (mViewPager.getCurrentItem() == 0 && csednet.videoStreamFragment != null
                && csednet.videoStreamFragment.isAdded()) {
            csednet.videoStreamFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
