/*
 * Shows the R.layout.activity_edit_desaparecido layout and has no other behavior of its own.
 */
package app.securityapp.securityapp.desaparecidos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;

public class EditDesaparecidoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_desaparecido);
    }
}
