package app.securityapp.securityapp.usuarios;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;

/**
 * Read-only view of one user of the subscription, from the extras the users list passes.
 */
public class ViewUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user);

        setTitle("Usuario");

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        ((TextView) findViewById(R.id.cedula)).setText(extras.getString("cedula"));
        ((TextView) findViewById(R.id.first_name)).setText(extras.getString("firstName"));
        ((TextView) findViewById(R.id.last_name)).setText(extras.getString("lastName"));
        ((TextView) findViewById(R.id.phone)).setText(extras.getString("phone"));
        ((TextView) findViewById(R.id.email)).setText(extras.getString("email"));
        ((TextView) findViewById(R.id.username)).setText(extras.getString("username"));
        ((TextView) findViewById(R.id.last_login)).setText(extras.getString("lastLogin"));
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
