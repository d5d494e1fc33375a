/*
 * Builds a three-tab report screen for one subscription. The id read from the launching intent is
 * copied into a separate arguments bundle for each of the three report fragments. The fragments
 * are then registered with the pager adapter in tab order and shown in the pager, and the up
 * button closes the screen.
 */
package app.securityapp.securityapp.network;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.reporte.EquiposFragment;
import app.securityapp.securityapp.reporte.NodosFragment;
import app.securityapp.securityapp.reporte.ResumenFragment;
import app.securityapp.securityapp.video.SectionsPagerAdapter;

/**
 * Network reports of one subscription, in tabs: the summary by equipment type, the downtime per
 * equipment and the downtime per node.
 */
public class NetworkReportActivity extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_report);

        // This may be null if the starter sent no such extra; it is passed on as it is to every
        // fragment.
        String suscription_id = getIntent().getStringExtra("suscription_id");

        setTitle("Reportes");

        ResumenFragment resumenFragment = new ResumenFragment();
        Bundle resumenArgs = new Bundle();
        resumenArgs.putString("suscription_id", suscription_id);
        resumenFragment.setArguments(resumenArgs);

        EquiposFragment equiposFragment = new EquiposFragment();
        Bundle equiposArgs = new Bundle();
        equiposArgs.putString("suscription_id", suscription_id);
        equiposFragment.setArguments(equiposArgs);

        NodosFragment nodosFragment = new NodosFragment();
        Bundle nodosArgs = new Bundle();
        nodosArgs.putString("suscription_id", suscription_id);
        nodosFragment.setArguments(nodosArgs);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mSectionsPagerAdapter.addFragment(resumenFragment, "Resumen", 0);
        mSectionsPagerAdapter.addFragment(equiposFragment, "Equipos", 1);
        mSectionsPagerAdapter.addFragment(nodosFragment, "Nodos", 2);

        mViewPager = (ViewPager) findViewById(R.id.report_pager);
        // With three pages, a limit of 2 keeps every tab alive once it is created, so swiping
        // between tabs does not rebuild the fragments or reload their data.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this activity, going back to the screen below it; every other
        // item falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
