/*
 * Collects the fields of a new IoT actuator and registers it with the service for one
 * subscription. attemptSubmit checks the form, disables the save button and starts AddIotTask. The
 * task captures the camera selected on the application object, posts everything as JSON and reads
 * back an OK or an error message. On success it tells the registered video screen to reload its
 * IoT list and closes this form; on failure it toasts the error and enables the button again.
 */
package app.securityapp.securityapp.iot;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form to add an IoT actuator (for example a door opener) to the subscription given in the
 * "suscription_id" extra. It is tied to the camera the video screen shows, when there is one.
 */
public class AddIotActivity extends AppCompatActivity {

    /**
     * The application object shared with other screens; it is read for the selected camera and for
     * the video screen reference.
     */
    private CSEDnet csednet;
    private String host;
    /**
     * Read from the intent extra and sent under the same key.
     */
    private String suscription_id;
    SessionManager session;
    private User usuario = new User();

    private EditText code_txt;
    private EditText name_txt;
    private EditText type_txt;
    private EditText accion_txt;
    private EditText param_txt;
    /**
     * Disabled while a request runs, so repeated taps cannot start a second one; enabled again
     * when the task ends or is cancelled.
     */
    private Button saveBtn;

    /**
     * Set when a request starts and cleared in onPostExecute or onCancelled.
     */
    private AddIotTask addIotTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iot);

        // The cast requires the app's Application class to be CSEDnet.
        csednet = (CSEDnet) getApplication();
        suscription_id = getIntent().getStringExtra("suscription_id");

        setTitle("Agregar dispositivo IoT");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Base URL; the task appends "iot/add" to it directly.
        host = getString(R.string.service_url);

        code_txt = (EditText) findViewById(R.id.code_txt);
        name_txt = (EditText) findViewById(R.id.name_txt);
        type_txt = (EditText) findViewById(R.id.type_txt);
        accion_txt = (EditText) findViewById(R.id.accion_txt);
        param_txt = (EditText) findViewById(R.id.param_txt);

        saveBtn = (Button) findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code, name, type and action are required; param may be empty. Type and action are sent in
     * upper case, as the video screens compare them (e.g. "DOOR").
     */
    public void attemptSubmit() {
        // Old errors are cleared first, so only the fields that fail this attempt are marked.
        code_txt.setError(null);
        name_txt.setError(null);
        type_txt.setError(null);
        accion_txt.setError(null);

        String code = code_txt.getText().toString().trim();
        String name = name_txt.getText().toString().trim();
        // Upper-cased before checking and sending; for example " door " becomes "DOOR".
        String type = type_txt.getText().toString().trim().toUpperCase();
        String accion = accion_txt.getText().toString().trim().toUpperCase();
        // Only trimmed, never checked, so an empty param is sent as an empty string.
        String param = param_txt.getText().toString().trim();

        boolean cancel = false;
        // Each failing check overwrites focusView, so focus lands on the last failing field in the
        // order code, name, type, action; with name and action both empty, action gets focus.
        View focusView = null;

        if (TextUtils.isEmpty(code)) {
            code_txt.setError(getString(R.string.error_field_required));
            focusView = code_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(type)) {
            type_txt.setError(getString(R.string.error_field_required));
            focusView = type_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(accion)) {
            accion_txt.setError(getString(R.string.error_field_required));
            focusView = accion_txt;
            cancel = true;
        }

        if (cancel) {
            // Nothing is sent while any required field is empty.
            focusView.requestFocus();
        } else {
            // Disabled before the task starts, so the button cannot fire again while the request
            // is pending.
            saveBtn.setEnabled(false);
            addIotTask = new AddIotTask(code, name, type, accion, param);
            addIotTask.execute((Void) null);
        }
    }

    /**
     * Posts the new device as JSON to host + "iot/add".
     */
    public class AddIotTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set to empty in the constructor; on failure it holds the server's message or the
         * connection message.
         */
        private String error;
        private String code, name, type, accion, param;
        /**
         * Stays null when no camera is selected, and org.json then leaves "video_camera_id" out of
         * the body.
         */
        private String video_camera_id;

        AddIotTask(String code, String name, String type, String accion, String param) {
            this.code = code;
            this.name = name;
            this.type = type;
            this.accion = accion;
            this.param = param;
            // The camera shown on the video screen, if any; the IoT list is filtered by it.
            if (csednet.videoCameras != null && csednet.cameraIndex >= 0
                    && csednet.cameraIndex < csednet.videoCameras.size()) {
                // The bounds check skips an index outside the list; for example, index 2 with two
                // cameras gives no camera id.
                this.video_camera_id = csednet.videoCameras.get(csednet.cameraIndex).getId();
            }
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh client per request; the finally block closes it on every path.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String url = host + "iot/add";
                HttpPost httpPost = new HttpPost(url);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                json.put("video_camera_id", video_camera_id);
                // The form's code field is sent under the key "iot_id".
                json.put("iot_id", code);
                json.put("name", name);
                json.put("type", type);
                json.put("accion", accion);
                json.put("param", param);

                // UTF-8 keeps accented names and parameters intact in the body.
                httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);

                // Only 200 is parsed; any other code gives the connection message.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(body);
                    // Every top-level value is flattened to a string; only "status" and "error"
                    // are read.
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> result = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, jsonObject.getString(key));
                    }

                    // The server's "status" decides the outcome; "OK" means the device was added.
                    if (result.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = result.get("error");
                        return false;
                    }
                } else {
                    // The unread body of a non-200 reply is consumed, so the connection is
                    // released before the client closes.
                    EntityUtils.consume(response.getEntity());
                    // Resources are read directly here; looking up a string is allowed off the
                    // main thread.
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // A failure to close is only logged and does not change the result.
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field and button are reset on both outcomes.
            addIotTask = null;
            saveBtn.setEnabled(true);

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                // The video screen shows the IoT list; it is reloaded if it is still registered.
                if (csednet.videoDevicesActivity != null) {
                    csednet.videoDevicesActivity.listIotDevices();
                }
                // This form closes only after the video screen has been told to reload.
                finish();
            } else {
                // The form stays open with its input, so the user can correct it and submit again.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // After a cancel onPostExecute is skipped, so the button is enabled again here.
            addIotTask = null;
            saveBtn.setEnabled(true);
        }
    }
}
