/*
 * Lets the user edit one existing video device, such as a DVR or IP camera, and save it to the
 * server. onCreate builds a VideoDevice from the launching Intent, fills the buttons and text
 * fields from it and loads the user id and token from SessionManager. The type and brand buttons
 * open MaterialDialog lists whose choice is written straight into videoDevice. attemptSubmit
 * requires the six text fields and starts EditVideoDeviceTask. The task posts the stored id,
 * subscription, type and brand plus the form values to the update endpoint. On success it reloads
 * the device list and finishes; otherwise it shows the error.
 */
package app.securityapp.securityapp.video;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.VideoDevice;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;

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

public class EditVideoDeviceActivity extends AppCompatActivity {

    /**
     * Application object, used after a save to reach the list activity that it may hold.
     */
    private CSEDnet csednet;
    /**
     * Base service URL; the update path is appended to it directly with no separator added.
     */
    private String host;
    SessionManager session;
    /**
     * Only id and token are filled; both go into every update request.
     */
    private User usuario = new User();

    /**
     * Carries the fields the form does not edit: its id and suscription_id are sent back
     * unchanged, and its type and brand are overwritten by the dialogs.
     */
    private VideoDevice videoDevice;

    /**
     * Shows the type; the stored value lives in videoDevice, not in the button text.
     */
    private Button type_btn;
    private Button brand_btn;
    private EditText serie_txt;
    private EditText name_txt;
    private EditText ip_txt;
    private EditText port_txt;
    private EditText username_txt;
    private EditText password_txt;

    private Button saveBtn;

    /**
     * Set when a save starts and cleared in onPostExecute or onCancelled.
     */
    private EditVideoDeviceTask editVideoDeviceTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video_device);

        // The cast works only if the manifest names CSEDnet as the application class.
        csednet = (CSEDnet) getApplication();

        // Any extra the caller did not supply comes back null and leaves the matching field and
        // view empty.
        Intent intent = getIntent();
        videoDevice = new VideoDevice();
        videoDevice.setId(intent.getStringExtra("id"));
        videoDevice.setSuscription_id(intent.getStringExtra("suscription_id"));
        videoDevice.setType(intent.getStringExtra("type"));
        videoDevice.setBrand(intent.getStringExtra("brand"));
        videoDevice.setSerie(intent.getStringExtra("serie"));
        videoDevice.setName(intent.getStringExtra("name"));
        videoDevice.setIp(intent.getStringExtra("ip"));
        videoDevice.setPort(intent.getStringExtra("port"));
        videoDevice.setUsername(intent.getStringExtra("username"));
        videoDevice.setPassword(intent.getStringExtra("password"));

        // Session class instance
        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails(); // get user data
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        // Get fields from xml
        type_btn = (Button) findViewById(R.id.type_btn);
        // At start the button shows the stored code, such as "CAMARA IP"; after a pick it shows
        // the list item text instead.
        type_btn.setText(videoDevice.getType());

        brand_btn = (Button) findViewById(R.id.brand_btn);
        brand_btn.setText(videoDevice.getBrand());

        serie_txt = (EditText) findViewById(R.id.serie_txt);
        serie_txt.setText(videoDevice.getSerie());

        name_txt = (EditText) findViewById(R.id.name_txt);
        name_txt.setText(videoDevice.getName());

        ip_txt = (EditText) findViewById(R.id.ip_txt);
        ip_txt.setText(videoDevice.getIp());

        port_txt = (EditText) findViewById(R.id.port_txt);
        port_txt.setText(videoDevice.getPort());

        username_txt = (EditText) findViewById(R.id.username_txt);
        username_txt.setText(videoDevice.getUsername());

        password_txt = (EditText) findViewById(R.id.password_txt);
        // The stored password is placed in the field as passed, so saving without changes sends it
        // back unchanged.
        password_txt.setText(videoDevice.getPassword());

        // Escucha botón tipo
        type_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeBox();
            }
        });

        // Escucha botón marca
        brand_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBrandBox();
            }
        });

        saveBtn = (Button) findViewById(R.id.saveBtn);

        // Escucha botón guardado
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Muestra opciones para el tipo de dispositivo
    private void showTypeBox() {
        // Muestra cuadro para seleccionar tipo de dispositivo
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_type))
                .items(R.array.video_devices_type)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    // Maps the picked item text to a fixed code: only the item equal to the dvr
                    // string gives "DVR", and any other item gives "CAMARA IP".
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        if (text.toString().equals(getResources().getString(R.string.dvr))) {
                            videoDevice.setType("DVR");
                        }
                        else {
                            videoDevice.setType("CAMARA IP");
                        }

                        // The button shows the item text, while the request later sends the mapped
                        // code.
                        type_btn.setText(text.toString());
                    }
                })
                .show();
    }

    // Muestra opciones para las marcas disponibles
    private void showBrandBox() {
        // Muestra cuadro para la marca del dispositivo
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_brand))
                .items(R.array.video_devices_mark)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    // Only the item equal to the hik_vision string gives "HIK-VISION"; any other
                    // item, whatever it reads, stores "DAHUA".
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        if (text.toString().equals(getResources().getString(R.string.hik_vision))) {
                            videoDevice.setBrand("HIK-VISION");
                        }
                        else {
                            videoDevice.setBrand("DAHUA");
                        }

                        // The brand button shows the picked text; the fixed code set above is what
                        // gets sent.
                        brand_btn.setText(text.toString());
                    }
                })
                .show();
    }

    /**
     * All six text fields must be non-empty after trimming; type and brand are not checked because
     * they always hold the current or picked value. Checks run in the order serie, name, ip, port,
     * username, password, and each failure overwrites focusView. For example, with name and
     * password empty, both fields show errors and password receives focus. No format check is done
     * on the ip or port text.
     */
    public void attemptSubmit() {

        // Reset errors.
        serie_txt.setError(null);
        name_txt.setError(null);
        ip_txt.setError(null);
        port_txt.setError(null);
        username_txt.setError(null);
        password_txt.setError(null);

        // Store values at the time of the submit attempt.
        String serie = serie_txt.getText().toString().trim();
        String name = name_txt.getText().toString().trim();
        String ip = ip_txt.getText().toString().trim();
        String port = port_txt.getText().toString().trim();
        String username = username_txt.getText().toString().trim();
        String password = password_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid serie
        if (TextUtils.isEmpty(serie)) {
            serie_txt.setError(getString(R.string.error_field_required));
            focusView = serie_txt;
            cancel = true;
        }

        // Check for a valid name
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }

        // Check for a valid ip
        if (TextUtils.isEmpty(ip)) {
            ip_txt.setError(getString(R.string.error_field_required));
            focusView = ip_txt;
            cancel = true;
        }

        // Check for a valid port
        if (TextUtils.isEmpty(port)) {
            port_txt.setError(getString(R.string.error_field_required));
            focusView = port_txt;
            cancel = true;
        }

        // Check for a valid username
        if (TextUtils.isEmpty(username)) {
            username_txt.setError(getString(R.string.error_field_required));
            focusView = username_txt;
            cancel = true;
        }

        // Check for a valid password
        if (TextUtils.isEmpty(password)) {
            password_txt.setError(getString(R.string.error_field_required));
            focusView = password_txt;
            cancel = true;
        }

        // cancel becomes true only where focusView is also set, so the call below has a view to
        // focus.
        if (cancel) {
            // There was an error; don't submit and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to save the device.
            editVideoDeviceTask = new EditVideoDeviceTask(serie, name, ip, port, username, password);
            editVideoDeviceTask.execute((Void) null);
        }
    }

    /**
     * Asynchronous task that sends the edited device data to the server.
     */
    public class EditVideoDeviceTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Begins empty and ends as the server's "error" value, the fixed connection text or an
         * exception message; shown in a toast when the save fails.
         */
        private String error;

        private String serie;
        private String name;
        private String ip;
        private String port;
        private String username;
        private String password;

        /**
         * Captures the trimmed values at submit time so the request does not depend on later edits
         * to the form.
         */
        EditVideoDeviceTask(String serie, String name, String ip, String port, String username, String password) {
            this.serie = serie;
            this.name = name;
            this.ip = ip;
            this.port = port;
            this.username = username;
            this.password = password;
            error = "";
        }

        /**
         * Runs on a background thread. It returns true only for a 200 reply whose "status" value
         * is "OK"; every other path stores a message in error and returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Created before the try block, so the finally clause can close it without a null
            // check.
            CloseableHttpClient post = HttpClientBuilder.create().build();
            try {

                JSONObject json = new JSONObject();
                // Logged at error level so the endpoint shows up in the log.
                String url = host + "video/devices/update";
                Log.e("URL", url);
                HttpPost httpUrl = new HttpPost(url);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());

                json.put("id", videoDevice.getId());
                // type and brand come from videoDevice, so they reflect a dialog pick if one was
                // made and the Intent values otherwise.
                json.put("suscription_id", videoDevice.getSuscription_id());
                json.put("type", videoDevice.getType());
                json.put("brand", videoDevice.getBrand());
                // serie and name are upper-cased before sending; ip, port, username and password
                // go as entered.
                json.put("serie", serie.toUpperCase());
                json.put("name", name.toUpperCase());
                json.put("ip", ip);
                json.put("port", port);
                json.put("username", username);
                json.put("password", password);

                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                httpUrl.setEntity(entity);
                httpUrl.setHeader("Accept", "application/json");
                // Unlike the body alone, the header also states the charset, which matches the
                // UTF-8 encoding of the entity.
                httpUrl.setHeader("Content-type", "application/json; charset=UTF-8");

                // Execute HTTP Post Request
                HttpResponse response = post.execute(httpUrl);

                // Si la respuesta fué OK
                if (response.getStatusLine().getStatusCode()==200)
                {
                    // Obtenemos los datos de la respuesta
                    String resultados = EntityUtils.toString(response.getEntity());
                    // Every top-level value is read with getString, so "status" is compared as
                    // text.
                    JSONObject json_resultados = new JSONObject(resultados);
                    Iterator<String> KEYS = json_resultados.keys();

                    Map<String, Object> jsonResult = new HashMap<String, Object>();
                    while (KEYS.hasNext()) {
                        String CK = KEYS.next();
                        jsonResult.put(CK, json_resultados.getString(CK));
                    }

                    // A 200 reply with any other status is treated as a refusal and reports the
                    // server's message.
                    if(jsonResult.get("status").equals("OK")) {
                        // Guardado exitoso
                        return true;
                    }

                    // Error del servidor
                    error = (String) jsonResult.get("error");

                    return false;

                }
                else {
                    // Error de conexión
                    EntityUtils.consume(response.getEntity());
                    // The body of a non-200 reply is consumed first so the connection is released;
                    // the user then sees the fixed text.
                    error = "Error de conexión";
                }

            } catch (UnsupportedEncodingException e1) {
                // The two subclasses of IOException are caught ahead of it; catching IOException
                // first would make these clauses unreachable and fail to compile.
                e1.printStackTrace();
                error = e1.getMessage();
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                error = e2.getMessage();
            } catch (IOException e3) {
                e3.printStackTrace();
                error = e3.getMessage();
            } catch (JSONException e4) {
                e4.printStackTrace();
                error = e4.getMessage();
            } finally {
                try {
                    // Runs on every path, including the early returns, so each request's client is
                    // released.
                    post.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }

            // Reached after a non-200 reply or a caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread once doInBackground returns, so the UI calls below are
            // allowed.
            editVideoDeviceTask = null;

            if (success) {
                Toast toast1 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
                toast1.show();

                // Reload list
                if (csednet.listVideoDevicesActivity != null) {
                    // Reloads the list only when the application holds a reference to it, so the
                    // edit appears once this screen closes.
                    csednet.listVideoDevicesActivity.listDevices();
                }

                // The screen closes only after a confirmed save; on failure the form stays open
                // for another attempt.
                finish();
            } else {
                Toast toast1 = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                toast1.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Drops the reference so that a cancelled task is not kept.
            editVideoDeviceTask = null;
        }
    }
}
