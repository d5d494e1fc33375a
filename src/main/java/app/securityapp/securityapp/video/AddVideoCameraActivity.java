/*
 * Collects a camera's name, channel, stream URL and zones, and registers the camera with the
 * backend for the video device and subscription named in the launching intent. onCreate reads the
 * user id and token from SessionManager. attemptSubmit validates the form and starts a single
 * AddVideoCameraTask, which posts a JSON body off the main thread. The task's onPostExecute shows
 * the result, reloads the camera list screen held by the application object and closes this screen
 * on success. The addVideoCameraTask field also works as a busy flag: it is set on submit and
 * cleared when the task ends or is cancelled.
 */
package app.securityapp.securityapp.video;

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

public class AddVideoCameraActivity extends AppCompatActivity {

    private EditText name_txt;
    private EditText channel_txt;
    private EditText rtsp_txt;
    private EditText zonas_txt;
    private Button saveBtn;
    private String host;

    /**
     * Filled only with the session's id and token, which go into the request body.
     */
    private User usuario = new User();

    private AddVideoCameraTask addVideoCameraTask;

    SessionManager session;

    private String video_device_id;
    private String suscription_id;

    private CSEDnet csednet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video_camera);

        // Kept so that the finished task can reach the camera list screen stored on the
        // application object.
        csednet = (CSEDnet) getApplication();
        // A missing extra gives null, and JSONObject.put with a null value leaves that key out of
        // the request.
        video_device_id = getIntent().getStringExtra("video_device_id");
        suscription_id = getIntent().getStringExtra("suscription_id");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> dataUser = session.getUserDetails();
        usuario.setId(dataUser.get(SessionManager.KEY_ID));
        usuario.setToken(dataUser.get(SessionManager.KEY_TOKEN));

        // The endpoint is built by plain concatenation, so this string must end with a slash for
        // video/cameras/add to resolve.
        host = getString(R.string.service_url);

        name_txt = (EditText) findViewById(R.id.name_txt);
        channel_txt = (EditText) findViewById(R.id.channel_txt);
        rtsp_txt = (EditText) findViewById(R.id.rtsp_txt);
        zonas_txt = (EditText) findViewById(R.id.zonas_txt);

        saveBtn = (Button) findViewById(R.id.saveBtn);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
    }

    /**
     * The toolbar home arrow closes the form without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns at once while a task is running, so repeated taps cannot post the same camera twice.
     */
    public void attemptSubmit() {
        if (addVideoCameraTask != null) {
            return;
        }

        // Reset errors.
        name_txt.setError(null);
        channel_txt.setError(null);
        rtsp_txt.setError(null);

        // Store values at the time of the submit attempt.
        String name = name_txt.getText().toString().trim();
        String channel = channel_txt.getText().toString().trim();
        String rtsp = rtsp_txt.getText().toString().trim();
        // Zones are optional: they are not checked, and their error is not reset.
        String zonas = zonas_txt.getText().toString().trim();

        // All three checks run so that every empty field shows its error. focusView ends on the
        // last failing field, so with name and URL empty the URL field gets focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }

        // Check for a valid channel.
        if (TextUtils.isEmpty(channel)) {
            channel_txt.setError(getString(R.string.error_field_required));
            focusView = channel_txt;
            cancel = true;
        }

        // Check for a valid rtsp url.
        if (TextUtils.isEmpty(rtsp)) {
            rtsp_txt.setError(getString(R.string.error_field_required));
            focusView = rtsp_txt;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to save the camera.
            addVideoCameraTask = new AddVideoCameraTask(name, channel, rtsp, zonas);
            addVideoCameraTask.execute((Void) null);
        }
    }

    /**
     * Sends the save request on a background thread and reports back on the main thread; error
     * holds the message shown when the result is false.
     */
    public class AddVideoCameraTask extends AsyncTask<Void, Void, Boolean> {

        private String name = "";
        private String channel = "";
        private String rtsp = "";
        private String zonas = "";

        private String error = "";

        AddVideoCameraTask(String name, String channel, String rtsp, String zonas) {
            this.name = name;
            this.channel = channel;
            this.rtsp = rtsp;
            this.zonas = zonas;

            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client is made for each request and closed in the finally block on every path.
            CloseableHttpClient client = HttpClientBuilder.create().build();
            try {
                JSONObject parametros = new JSONObject();

                String url = host+"video/cameras/add";
                Log.e("URL", url);

                HttpPost post = new HttpPost(url);

                parametros.put("user_id", usuario.getId());
                parametros.put("token", usuario.getToken());

                parametros.put("video_device_id", video_device_id);
                parametros.put("suscription_id", suscription_id);

                parametros.put("name", this.name);
                parametros.put("channel", this.channel);
                parametros.put("rtsp", this.rtsp);
                parametros.put("zonas", this.zonas);

                // log the request without the session token
                JSONObject logParams = new JSONObject(parametros.toString());
                // The copy is made by parsing the body again, so removing the token changes only
                // the logged text, not what is sent.
                logParams.remove("token");
                Log.e("PARAMS", logParams.toString());

                // The UTF-8 body matches the charset named in the Content-type header, so
                // non-ASCII names reach the server intact.
                StringEntity entity = new StringEntity(parametros.toString(), "UTF-8");
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json; charset=UTF-8");

                HttpResponse response = client.execute(post);
                // Any status other than 200 gives a fixed message, and the response body is
                // discarded.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resServ = EntityUtils.toString(response.getEntity());

                    JSONObject jo = new JSONObject(resServ);
                    // Every value is turned into a string with getString, so numeric or nested
                    // fields are compared as text.
                    Iterator<String> names = jo.keys();
                    Map<String, String> dataLog = new HashMap<String, String>();

                    while (names.hasNext()) {
                        String name = names.next();
                        dataLog.put(name, jo.getString(name));
                    }

                    // Success requires the server's status to be exactly OK; otherwise the
                    // server's error field becomes the message shown.
                    if(dataLog.get("status").equals("OK")) {
                        return true;
                    } else {
                        this.error = dataLog.get("error");
                        return false;
                    }
                } else {
                    // Reads the body to its end so the connection is released before the client is
                    // closed.
                    EntityUtils.consume(response.getEntity());
                    this.error = "Error de conexión";
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // Each failure path stores the exception message and returns false, so the user
                // sees that message in a toast.
                e.printStackTrace();
                this.error = e.getMessage();
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
                return false;
            } catch (JSONException e1) {
                e1.printStackTrace();
                this.error = e1.getMessage();
                return false;
            } finally {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that the form can be submitted again after a failure.
            addVideoCameraTask = null;

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                // The list screen is reloaded only when the application still holds a reference to
                // it; it drops that reference when it is destroyed.
                if (csednet.listVideoCamerasActivity != null) {
                    csednet.listVideoCamerasActivity.listDevices();
                }
                // The form closes only on success, which keeps the entered values for a retry
                // after an error.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field here as well keeps the form usable if the task is cancelled
            // before it finishes.
            addVideoCameraTask = null;
        }
    }
}
