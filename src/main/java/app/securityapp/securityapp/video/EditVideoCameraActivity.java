/*
 * Lets the user edit one existing video camera and save it to the server. onCreate builds a
 * VideoCamera from the launching Intent's extras, fills the form from it and reads the user id and
 * token from SessionManager. The save button runs attemptSubmit, which checks the required fields
 * and then starts EditVideoCameraTask. The task posts the credentials, the camera id and the
 * trimmed form values as JSON to the update endpoint on a background thread. Back on the main
 * thread it either shows the saved toast, asks the camera list to reload and closes this screen,
 * or shows the error text and keeps the form open.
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
import app.securityapp.securityapp.model.VideoCamera;
import app.securityapp.securityapp.util.SessionManager;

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

public class EditVideoCameraActivity extends AppCompatActivity {

    /**
     * Application object, kept so onPostExecute can reach the list activity that it may hold.
     */
    private CSEDnet csednet;
    /**
     * Base service URL; endpoint paths are appended to it with no separator added, so the base
     * must end with its own.
     */
    private String host;
    SessionManager session;
    /**
     * Only the id and token are filled; they are sent with each update to identify the user.
     */
    private User usuario = new User();

    /**
     * Holds the values passed in, but only its id is sent back; the edited values travel in the
     * task's own fields.
     */
    private VideoCamera videoCamera;

    private EditText name_txt;
    private EditText channel_txt;
    private EditText port_txt;
    private EditText rtsp_txt;
    private EditText zonas_txt;
    private EditText serie_txt;
    private EditText sound_txt;

    private Button saveBtn;

    /**
     * Set when a save starts and cleared in onPostExecute or onCancelled.
     */
    private EditVideoCameraTask editVideoCameraTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video_camera);

        // The cast assumes the manifest declares CSEDnet as the application class; any other class
        // throws ClassCastException here.
        csednet = (CSEDnet) getApplication();

        // getStringExtra gives null for any key the caller left out, so each absent extra becomes
        // a null field and an empty text box.
        Intent intent = getIntent();
        videoCamera = new VideoCamera();
        videoCamera.setId(intent.getStringExtra("id"));
        videoCamera.setName(intent.getStringExtra("name"));
        videoCamera.setChannel(intent.getStringExtra("channel"));
        videoCamera.setPort(intent.getStringExtra("port"));
        videoCamera.setRtsp(intent.getStringExtra("rtsp"));
        videoCamera.setZonas(intent.getStringExtra("zonas"));
        videoCamera.setSerie(intent.getStringExtra("serie"));
        videoCamera.setSound_id(intent.getStringExtra("sound_id"));

        // Session class instance
        session = new SessionManager(getApplicationContext());

        // Reads the values stored under the "id" and "token" keys.
        HashMap<String, String> user = session.getUserDetails(); // get user data
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        // Get fields from xml
        name_txt = (EditText) findViewById(R.id.name_txt);
        name_txt.setText(videoCamera.getName());

        sound_txt = (EditText) findViewById(R.id.sound_txt);
        sound_txt.setText(videoCamera.getSound_id());

        channel_txt = (EditText) findViewById(R.id.channel_txt);
        channel_txt.setText(videoCamera.getChannel());

        port_txt = (EditText) findViewById(R.id.port_txt);
        port_txt.setText(videoCamera.getPort());

        rtsp_txt = (EditText) findViewById(R.id.rtsp_txt);
        rtsp_txt.setText(videoCamera.getRtsp());

        zonas_txt = (EditText) findViewById(R.id.zonas_txt);
        zonas_txt.setText(videoCamera.getZonas());

        serie_txt = (EditText) findViewById(R.id.serie_txt);
        serie_txt.setText(videoCamera.getSerie());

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

    /**
     * Trims all seven fields but requires only name, channel and rtsp; sound, port, zonas and
     * serie may be sent empty. Each failing check overwrites focusView, so focus goes to the last
     * failing field in check order. For example, with name and rtsp both empty, both show errors
     * and rtsp gets focus.
     */
    public void attemptSubmit() {

        // Reset errors.
        name_txt.setError(null);
        channel_txt.setError(null);
        rtsp_txt.setError(null);

        // Store values at the time of the submit attempt.
        String name = name_txt.getText().toString().trim();
        String sound = sound_txt.getText().toString().trim();
        String channel = channel_txt.getText().toString().trim();
        String port = port_txt.getText().toString().trim();
        String rtsp = rtsp_txt.getText().toString().trim();
        String zonas = zonas_txt.getText().toString().trim();
        String serie = serie_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid name
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }

        // Check for a valid channel
        if (TextUtils.isEmpty(channel)) {
            channel_txt.setError(getString(R.string.error_field_required));
            focusView = channel_txt;
            cancel = true;
        }

        // Check for a valid rtsp
        if (TextUtils.isEmpty(rtsp)) {
            rtsp_txt.setError(getString(R.string.error_field_required));
            focusView = rtsp_txt;
            cancel = true;
        }

        // cancel is set only together with focusView, so focusView is never null here.
        if (cancel) {
            // There was an error; don't submit and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to save the camera.
            editVideoCameraTask = new EditVideoCameraTask(name, sound, channel, port, rtsp, zonas, serie);
            editVideoCameraTask.execute((Void) null);
        }
    }

    /**
     * Asynchronous task that sends the edited camera data to the server.
     */
    public class EditVideoCameraTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Starts empty and is replaced by the server's "error" value, the fixed connection text or
         * an exception message; onPostExecute shows it in a toast on failure.
         */
        private String error;

        private String name;
        private String sound;
        private String channel;
        private String port;
        private String rtsp;
        private String zonas;
        private String serie;

        /**
         * Copies the values as they were at submit time, so edits made while the request runs do
         * not change what is sent.
         */
        EditVideoCameraTask(String name, String sound, String channel, String port, String rtsp, String zonas, String serie) {
            this.name = name;
            this.sound = sound;
            this.channel = channel;
            this.port = port;
            this.rtsp = rtsp;
            this.zonas = zonas;
            this.serie = serie;

            error = "";
        }

        /**
         * Runs off the main thread and returns true only when the reply has status 200 and its
         * "status" field is "OK". Any other outcome records a message in error and returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            CloseableHttpClient post = null;
            try {

                JSONObject json = new JSONObject();

                // A new client is built for each save and closed in finally.
                post = HttpClientBuilder.create().build();
                String url = host + "video/cameras/update";
                Log.e("URL", url);
                HttpPost httpUrl = new HttpPost(url);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());

                json.put("id", videoCamera.getId());
                // Only the name is upper-cased; the other values are sent as typed, after
                // trimming.
                json.put("name", name.toUpperCase());
                json.put("sound", sound);
                json.put("channel", channel);
                json.put("port", port);
                json.put("rtsp", rtsp);
                json.put("zonas", zonas);
                json.put("serie", serie);

                // The body is encoded as UTF-8, matching the JSON content type set below.
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                httpUrl.setEntity(entity);
                httpUrl.setHeader("Accept", "application/json");
                httpUrl.setHeader("Content-type", "application/json");

                // Execute HTTP Post Request
                HttpResponse response = post.execute(httpUrl);

                // Si la respuesta fué OK
                if (response.getStatusLine().getStatusCode()==200)
                {
                    // Obtenemos los datos de la respuesta
                    String resultados = EntityUtils.toString(response.getEntity());
                    // Each top-level value is copied as a string with getString, so the check
                    // below compares the text "OK".
                    JSONObject json_resultados = new JSONObject(resultados);
                    Iterator<String> KEYS = json_resultados.keys();

                    Map<String, Object> jsonResult = new HashMap<String, Object>();
                    while (KEYS.hasNext()) {
                        String CK = KEYS.next();
                        jsonResult.put(CK, json_resultados.getString(CK));
                    }

                    if(jsonResult.get("status").equals("OK")) {
                        // Guardado exitoso
                        return true;
                    }

                    // Error del servidor
                    error = (String) jsonResult.get("error");

                    // A 200 reply whose status is not "OK" counts as a server-side refusal, not a
                    // connection error.
                    return false;

                }
                else {
                    // Error de conexión
                    EntityUtils.consume(response.getEntity());
                    // Consuming the body of a non-200 reply frees the connection before the client
                    // is closed.
                    error = "Error de conexión";
                }

            } catch (UnsupportedEncodingException e1) {
                // Both UnsupportedEncodingException and ClientProtocolException are subclasses of
                // IOException, so they must be caught before it or this would not compile.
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
                // post stays null if building the client threw, so the check keeps close from
                // failing.
                if (post != null) {
                    try {
                        post.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
            }

            // Reached after a non-200 reply or any caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, so it can show toasts and finish the activity.
            editVideoCameraTask = null;

            if (success) {
                Toast toast1 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
                toast1.show();

                // The list activity is reloaded only if the application currently holds one;
                // otherwise saving just closes this screen.
                if (csednet.listVideoCamerasActivity != null) {
                    // Reload list
                    csednet.listVideoCamerasActivity.listDevices();

                }

                // Closing here returns the user to the previous screen only after a confirmed
                // save.
                finish();
            } else {
                Toast toast1 = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                toast1.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so that a cancelled task is not kept.
            editVideoCameraTask = null;
        }
    }

}
