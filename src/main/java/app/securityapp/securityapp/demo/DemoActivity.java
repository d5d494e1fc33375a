/*
 * Builds the demo screen in one pass: onCreate sets the layout and title, fills a
 * SectionsPagerAdapter with ten fragments, and hands that adapter to the demo_pager ViewPager.
 * Each fragment gets a page title and an index that counts up from 0 in the same order as the
 * calls. The activity keeps no state of its own beyond what the adapter holds.
 */
package app.securityapp.securityapp.demo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.video.SectionsPagerAdapter;

/**
 * The alert sounds of every service, one page per demo fragment; tapping a sound plays it.
 * Reached from the home's menu.
 */
public class DemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        setTitle(getString(R.string.menu_demo));

        // Page titles are passed as literal text rather than string resources. The third argument
        // runs from 0 to 9 in call order, so a new page needs both a call here and the next index.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new CasaSeguraFragment(), "Casa Segura", 0);
        adapter.addFragment(new AlarmaComunitaraFragment(), "Alarma Comunitaria", 1);
        adapter.addFragment(new BotonPanicoFragment(), "Botón de Pánico", 2);
        adapter.addFragment(new VehiculoSeguroFragment(), "Vehículo Seguro", 3);
        adapter.addFragment(new SeguridadSocialFragment(), "Seguridad Social", 4);
        adapter.addFragment(new MonitoreoRedesFragment(), "Monitoreo de Redes", 5);
        adapter.addFragment(new MissingFragment(), "Desaparecidos", 6);
        adapter.addFragment(new PreAlertaFragment(), "Pre Alerta", 7);
        adapter.addFragment(new Ecu911Fragment(), "ECU 911", 8);
        adapter.addFragment(new NotificacionesMasivasFragment(), "Notificaciones Masivas", 9);

        ((ViewPager) findViewById(R.id.demo_pager)).setAdapter(adapter);
    }
}
