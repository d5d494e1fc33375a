/*
 * Collects the details of a new video device and registers it with the server for the subscription
 * passed in the launching intent. onCreate reads the logged-in user's id and token from the
 * session, binds the form and starts with type "DVR" and the first brand. The two picker dialogs
 * change currentType and currentBrand. attemptSubmit validates the fields and starts at most one
 * AddVideoDeviceTask at a time. The task posts the form as JSON, and on success refreshes the list
 * screen held by the application object and closes this screen.
 */
package app.securityapp.securityapp.video;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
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

public class AddVideoDeviceActivity extends AppCompatActivity{

    /**
     * Application object; the success path uses it to reach the list screen that should reload its
     * devices.
     */
    private CSEDnet csednet;
    /**
     * Base service URL from resources; the task appends "video/devices/add", so the resource value
     * has to end with a slash.
     */
    private String host;

    /**
     * Value sent as "type"; it also decides whether the channels field is shown and required.
     */
    private String currentType;
    private String currentBrand;

    private Button type_btn;
    private Button brand_btn;
    private EditText serie_txt;
    private EditText name_txt;
    private EditText ip_txt;
    private EditText port_txt;
    private EditText username_txt;
    private EditText password_txt;
    private EditText channels_txt;
    private TextInputLayout channels_wrapper;

    private Button saveBtn;

    /**
     * Running submission, or null when none is running. attemptSubmit checks it to refuse a second
     * submission, and both onPostExecute and onCancelled set it back to null.
     */
    private AddVideoDeviceActivity.AddVideoDeviceTask addVideoDeviceTask;

    SessionManager session;

    private User usuario = new User();

    /**
     * Subscription the device is added to, taken from the intent extra and sent unchanged in the
     * request.
     */
    private String suscription_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_video_device);

        this.csednet = (CSEDnet) getApplication();

        // If the launching intent has no "suscription_id" extra, this stays null and is still put
        // into the request.
        suscription_id = getIntent().getStringExtra("suscription_id");

        // Obtener las credenciales del usuario logeado
        this.session = new SessionManager(getApplicationContext());
        // The id and token are copied once here, so the request uses the credentials stored when
        // this screen was created.
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("id"));
        this.usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        type_btn = (Button) findViewById(R.id.type_btn);
        brand_btn = (Button) findViewById(R.id.brand_btn);
        serie_txt = (EditText) findViewById(R.id.serie_txt);
        name_txt = (EditText) findViewById(R.id.name_txt);
        ip_txt = (EditText) findViewById(R.id.ip_txt);
        port_txt = (EditText) findViewById(R.id.port_txt);
        username_txt = (EditText) findViewById(R.id.username_txt);
        password_txt = (EditText) findViewById(R.id.password_txt);
        channels_txt = (EditText) findViewById(R.id.channels_txt);
        channels_wrapper = (TextInputLayout) findViewById(R.id.channels_wrapper);

        // These defaults match the labels the buttons show before any choice is made, so a submit
        // without opening either picker still sends a consistent type and brand.
        currentType = "DVR";
        currentBrand = "HIK-VISION";

        type_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeBox();
            }
        });

        brand_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBrandBox();
            }
        });

        // Accion boton Grabar registro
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
        // The toolbar's up arrow closes this screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTypeBox(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_type))
                .items(R.array.video_devices_type)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The choice is made by comparing the shown label with the dvr string
                        // resource. Any other item counts as an IP camera, whose channel field is
                        // hidden because the channel count is only required for DVRs.
                        if(text.toString().equals(getResources().getString(R.string.dvr))) {
                            currentType = "DVR";
                            channels_wrapper.setVisibility(View.VISIBLE);
                        }
                        else {
                            channels_wrapper.setVisibility(View.GONE);
                            currentType = "CAMARA IP";
                        }

                        // The button shows the localized label, while currentType keeps the fixed
                        // value the server expects.
                        type_btn.setText(text.toString());
                    }
                })
                .show();
    }

    private void showBrandBox(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_brand))
                .items(R.array.video_devices_mark)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Only the label that matches the hik_vision resource picks the first
                        // brand. Every other item in the array maps to the second brand.
                        if(text.toString().equals(getResources().getString(R.string.hik_vision)))
                            currentBrand = "HIK-VISION";
                        else
                            currentBrand = "DAHUA";

                        brand_btn.setText(text.toString());
                    }
                })
                .show();
    }

    /**
     * Validates the form and, if it passes, starts the upload in the background. Every required
     * field is checked, so all empty fields get an error at once.
     */
    public void attemptSubmit() {

        // Resetea errores.
        serie_txt.setError(null);
        name_txt.setError(null);
        ip_txt.setError(null);
        port_txt.setError(null);
        username_txt.setError(null);
        password_txt.setError(null);
        channels_txt.setError(null);

        // Guarda los datos ingresados por el usuario.
        String serie = serie_txt.getText().toString().trim();
        String name = name_txt.getText().toString().trim();
        String ip = ip_txt.getText().toString().trim();
        String port = port_txt.getText().toString().trim();
        String username = username_txt.getText().toString().trim();
        String password = password_txt.getText().toString().trim();
        String channels = channels_txt.getText().toString().trim();

        boolean cancel = false;
        // Each failing check overwrites focusView, so focus goes to the last failing field in
        // check order. For example, if name and port are both empty, port_txt gets focus.
        View focusView = null;

        // Chequea que los campos requeridos no esten vacios.
        if (TextUtils.isEmpty(serie)) {
            serie_txt.setError(getString(R.string.error_field_required));
            focusView = serie_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(ip)) {
            ip_txt.setError(getString(R.string.error_field_required));
            focusView = ip_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(port)) {
            port_txt.setError(getString(R.string.error_field_required));
            focusView = port_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
            username_txt.setError(getString(R.string.error_field_required));
            focusView = username_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            password_txt.setError(getString(R.string.error_field_required));
            focusView = password_txt;
            cancel = true;
        }

        // Channels are required only for a DVR. For an IP camera, an empty or hidden channels
        // value is still sent.
        if (TextUtils.isEmpty(channels) && currentType.equals("DVR")) {
            channels_txt.setError(getString(R.string.error_field_required));
            focusView = channels_txt;
            cancel = true;
        }

        // When cancel is true, at least one check has assigned focusView, so it is never null
        // here.
        if (cancel) {
            // Hubo un error; coloque el foco en el campo de error.
            focusView.requestFocus();
        } else if (addVideoDeviceTask == null) {
            // Realiza la conexion en segundo plano.
            addVideoDeviceTask = new AddVideoDeviceActivity.AddVideoDeviceTask(serie, name, ip, port, username, password, channels);
            addVideoDeviceTask.execute((Void) null);
        }
    }

    /**
     * Posts one device registration and reports the outcome on the UI thread. The form values are
     * captured when the task is built, but type, brand, credentials and subscription are read from
     * the activity when the task runs.
     */
    public class AddVideoDeviceTask extends AsyncTask<Void, Void, Boolean> {

        private String serie;
        private String name;
        private String ip;
        private String port;
        private String username;
        private String password;
        private String channels;

        /**
         * Message shown to the user on failure. It starts empty and is set by each failure branch
         * of doInBackground.
         */
        private String error;

        AddVideoDeviceTask(String serie_p, String name_p, String ip_p, String port_p, String username_p, String password_p, String channels_p) {
            this.serie = serie_p;
            this.name = name_p;
            this.ip = ip_p;
            this.port = port_p;
            this.username = username_p;
            this.password = password_p;
            this.channels = channels_p;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new client is created for each submission and closed in the finally block whatever
            // the outcome.
            CloseableHttpClient httpclient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String url = host + "video/devices/add";
                HttpPost httppost = new HttpPost(url);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                json.put("type", currentType);
                json.put("brand", currentBrand);
                // The serial and name are sent in upper case, for example "ab12" is sent as
                // "AB12". IP, port and credentials are sent as typed, apart from the trim.
                json.put("serie", this.serie.toUpperCase());
                json.put("name", this.name.toUpperCase());
                json.put("ip", this.ip);
                json.put("port", this.port);
                json.put("username", this.username);
                json.put("password", this.password);
                json.put("channels", this.channels);

                // The body is encoded explicitly as UTF-8 so that accented characters in names
                // arrive intact.
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(httppost);

                // Only HTTP 200 leads to reading the body. Any other status reports a generic
                // connection error without looking at the response.
                if (response.getStatusLine().getStatusCode() == 200 ) {
                    String responseBody = EntityUtils.toString(response.getEntity());

                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // Every top-level key is copied into a string map, with each value read
                    // through getString. Only "status" and "error" are used afterwards.
                    Iterator<String> keys = jsonResponse.keys();
                    Map<String, String> map = new HashMap<String,String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonResponse.getString(key);
                        map.put(key, value);
                    }

                    // The server signals success with status "OK". Any other status returns false
                    // and uses the server's "error" text as the message.
                    if (map.get("status").equals("OK")) {
                        return true;
                    }
                    else {
                        this.error = map.get("error");
                        return false;
                    }
                }
                else {
                    this.error = "Error de conexi\u00f3n";
                }
                return false;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            finally {
                try {
                    // Closing in finally releases the client's connections on success, failure and
                    // exception alike.
                    httpclient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The reference is cleared first, so a failed attempt can be resubmitted.
            addVideoDeviceTask = null;

            // On success the user sees a saved toast and the screen closes. On failure the screen
            // stays open with the entered values kept.
            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();

                // The list screen held on the application object is refreshed before this screen
                // closes, so the new device shows on return; a destroyed list is no longer held.
                if (csednet.listVideoDevicesActivity != null) {
                    csednet.listVideoDevicesActivity.listDevices();
                }

                finish();
            }
            else {
                // The toast shows the error text the task recorded, which may be the server's
                // message, the connection message or an exception message.
                Toast.makeText(getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // If the task is cancelled, clearing the reference lets a new submission start.
            addVideoDeviceTask = null;
        }
    }
}
