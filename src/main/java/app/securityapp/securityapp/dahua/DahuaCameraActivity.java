/*
 * Activity whose only behaviour is to inflate the activity_dahua_camera layout when it is created.
 */
package app.securityapp.securityapp.dahua;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;

public class DahuaCameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dahua_camera);
    }
}
