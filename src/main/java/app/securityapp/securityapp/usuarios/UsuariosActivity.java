package app.securityapp.securityapp.usuarios;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.UsuariosFragment;

/**
 * Users with access to the current subscription (module "access"). It hosts UsuariosFragment and
 * registers itself as csednet.usuariosActivity, so the permissions, code and add-user screens can
 * reload the list through loadUsuarios().
 */
public class UsuariosActivity extends AppCompatActivity {

    private CSEDnet csednet;
    private String suscription_id;
    private UsuariosFragment usuariosFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios);

        csednet = (CSEDnet) getApplication();
        csednet.usuariosActivity = this;

        suscription_id = csednet.currentSuscription.getId();

        if (savedInstanceState == null) {
            usuariosFragment = new UsuariosFragment();
            Bundle args = new Bundle();
            args.putString("suscription_id", suscription_id);
            usuariosFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.usuarios_container, usuariosFragment)
                    .commit();
        } else {
            usuariosFragment = (UsuariosFragment) getSupportFragmentManager().findFragmentById(R.id.usuarios_container);
        }
    }

    /**
     * Reloads the users list, once the fragment has its views.
     */
    public void loadUsuarios() {
        if (usuariosFragment != null && usuariosFragment.getView() != null) {
            usuariosFragment.loadUsuarios();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_usuarios, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_add_persona) {
            Intent i = new Intent(getApplicationContext(), AddPersonaActivity.class);
            i.putExtra("suscription_id", suscription_id);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (csednet.usuariosActivity == this) {
            csednet.usuariosActivity = null;
        }
    }
}
