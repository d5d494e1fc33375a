/*
 * Lets the user change an IoT device's code, name, type and param and send the change to the
 * server. onCreate builds an IotDevice from the launching intent's extras, copies its values into
 * four text fields, and reads the user id and token from SessionManager and the base URL from
 * resources. The save button calls attemptSubmit, which checks the required fields and starts an
 * EditIotTask that posts JSON off the main thread. onPostExecute re-enables the button; on success
 * it asks the application's videoDevicesActivity, if set, to reload its list, then closes the
 * screen. The button stays disabled while a task runs, so a second tap cannot start another
 * request.
 */
package app.securityapp.securityapp.iot;

import android.content.Intent;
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
import app.securityapp.securityapp.model.IotDevice;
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
 * Form to edit one IoT actuator. Its current values arrive in the extras "id", "type", "code",
 * "name" and "param"; the screen closes when the server accepts the update.
 */
public class EditIotActivity extends AppCompatActivity {

    /**
     * Application object shared across screens; after a successful save it is used to reach the
     * device list screen.
     */
    private CSEDnet csednet;
    /**
     * Base service URL from R.string.service_url; the endpoint path is appended directly, so any
     * separator the path needs must already be at the end of this value.
     */
    private String host;
    SessionManager session;
    /**
     * Only id and token are filled, from the session, and both go into the body of every update
     * request.
     */
    private User usuario = new User();

    /**
     * Holds the values the screen opened with; only its id is sent back, because the other fields
     * are read from the edited text fields.
     */
    private IotDevice iotDevice;

    private EditText code_txt;
    private EditText name_txt;
    private EditText type_txt;
    private EditText param_txt;
    private Button saveBtn;

    /**
     * The running save task, or null when none; it is reset in both onPostExecute and onCancelled.
     */
    private EditIotTask editIotTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_iot);

        // The cast throws ClassCastException unless the app's application class is CSEDnet.
        csednet = (CSEDnet) getApplication();

        Intent intent = getIntent();
        // A missing extra leaves that field null, and setText with null shows an empty field.
        iotDevice = new IotDevice();
        iotDevice.setId(intent.getStringExtra("id"));
        iotDevice.setType(intent.getStringExtra("type"));
        iotDevice.setCode(intent.getStringExtra("code"));
        iotDevice.setName(intent.getStringExtra("name"));
        iotDevice.setParam(intent.getStringExtra("param"));

        setTitle("Editar dispositivo IoT");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        code_txt = (EditText) findViewById(R.id.code_txt);
        code_txt.setText(iotDevice.getCode());

        name_txt = (EditText) findViewById(R.id.name_txt);
        name_txt.setText(iotDevice.getName());

        type_txt = (EditText) findViewById(R.id.type_txt);
        type_txt.setText(iotDevice.getType());

        param_txt = (EditText) findViewById(R.id.param_txt);
        param_txt.setText(iotDevice.getParam());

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
        // android.R.id.home is the action bar's up arrow; it closes the screen without saving
        // anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code, name and type are required; param may be empty. Type is sent in upper case.
     */
    public void attemptSubmit() {
        // Earlier error marks are cleared first so that only this attempt's failures show.
        code_txt.setError(null);
        name_txt.setError(null);
        type_txt.setError(null);

        String code = code_txt.getText().toString().trim();
        String name = name_txt.getText().toString().trim();
        // Upper-casing happens before the empty check; for example " alarma " is sent as "ALARMA".
        String type = type_txt.getText().toString().trim().toUpperCase();
        String param = param_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Checks run in the order code, name, type, and each empty field gets its own error mark.
        // focusView ends on the last empty one; for example, with code and type both empty, focus
        // goes to type.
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

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Disabling the button before starting the task blocks a second submission until
            // onPostExecute or onCancelled enables it again.
            saveBtn.setEnabled(false);
            editIotTask = new EditIotTask(code, name, type, param);
            // execute runs doInBackground on a worker thread and then onPostExecute back on the
            // main thread.
            editIotTask.execute((Void) null);
        }
    }

    /**
     * Posts the edited device as JSON to host + "iot/update".
     */
    public class EditIotTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message shown on failure: either the server's own "error" text or the connection error
         * string resource.
         */
        private String error;
        private String code, name, type, param;

        /**
         * Receives the already trimmed field values, with type upper-cased, so doInBackground
         * never reads the views from the worker thread.
         */
        EditIotTask(String code, String name, String type, String param) {
            this.code = code;
            this.name = name;
            this.type = type;
            this.param = param;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Declared outside the try so the finally block can close it on every path.
            CloseableHttpClient httpClient = null;
            try {
                JSONObject json = new JSONObject();
                httpClient = HttpClientBuilder.create().build();
                String url = host + "iot/update";
                HttpPost httpPost = new HttpPost(url);

                // The server's field names differ from the model's: the device record's id goes as
                // "id", and the edited code goes as "iot_id".
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("id", iotDevice.getId());
                json.put("iot_id", code);
                json.put("name", name);
                json.put("type", type);
                json.put("param", param);

                // The body is encoded as UTF-8 so non-ASCII names keep their characters.
                httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(httpPost);

                // Only HTTP 200 is parsed. Any other status discards the body and reports a
                // connection error.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(body);
                    // Every top-level value is read with getString, which turns numbers and
                    // booleans into text before they go into the map.
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> result = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, jsonObject.getString(key));
                    }

                    // Only a status of exactly "OK" counts as success; any other value makes the
                    // reply's "error" entry the message to show.
                    if (result.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = result.get("error");
                        return false;
                    }
                } else {
                    // consume reads the response stream to its end so the connection is released
                    // before the client is closed.
                    EntityUtils.consume(response.getEntity());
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
                // httpClient is still null if building it threw. Errors while closing are only
                // logged.
                if (httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after a non-200 status or any caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference and re-enabling the button happen on both outcomes, so the
            // form can be submitted again.
            editIotTask = null;
            saveBtn.setEnabled(true);

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                // videoDevicesActivity may be null; when it is set, its list is reloaded so the
                // edited values show there.
                if (csednet.videoDevicesActivity != null) {
                    csednet.videoDevicesActivity.listIotDevices();
                }
                // On failure the screen stays open with the user's edits, so the user can retry.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            editIotTask = null;
            saveBtn.setEnabled(true);
        }
    }
}
