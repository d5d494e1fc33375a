/*
 * Edits the code, name and stream address of one zone and saves them to the service. onCreate
 * builds a Zone from the intent extras and fills three text fields with its values; the update
 * button runs attemptSubmit, which requires all three fields and starts EditZonesTask. The task
 * posts the zone id, the session credentials and the new values as UTF-8 JSON. On success it asks
 * csednet.videoStreamFragment to reload its zones and closes this screen. Failures leave the
 * screen open and show a toast.
 */
package app.securityapp.securityapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.Zone;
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

public class EditZoneActivity extends AppCompatActivity {

    private EditZonesTask editZonesTask;

    private String host;
    private CSEDnet csednet;
    private Button updateBtn;
    private EditText code_txt, name_txt, rtsp_txt;
    /**
     * Holds the values the caller passed in; only its id is sent on update, and the other values
     * come from the text fields.
     */
    private Zone zone;
    private User usuario = new User();
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_zone);
        this.csednet = (CSEDnet) getApplication();

        // Zone being edited, passed by the caller.
        Bundle extras = getIntent().getExtras();
        // The extras must exist and carry "id", "name", "code" and "rtsp"; "code" is stored as the
        // zone's value and shown in the code field.
        this.zone = new Zone();
        this.zone.setId(extras.getString("id"));
        this.zone.setName(extras.getString("name"));
        this.zone.setValue(extras.getString("code"));
        this.zone.setRtsp(extras.getString("rtsp"));
        session = new SessionManager(this.getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        this.host = getString(R.string.service_url);
        code_txt = (EditText) findViewById(R.id.code_txt);
        code_txt.setText(this.zone.getValue());

        name_txt = (EditText) findViewById(R.id.name_txt);
        name_txt.setText(this.zone.getName());

        rtsp_txt = (EditText) findViewById(R.id.rtsp_txt);
        rtsp_txt.setText(this.zone.getRtsp());

        updateBtn = (Button) findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void attemptSubmit() {
        // Errors are cleared first, so a field that has been corrected loses its old message.
        code_txt.setError(null);
        name_txt.setError(null);
        rtsp_txt.setError(null);

        // Values are trimmed before the checks, so a field holding only spaces counts as empty.
        String code = code_txt.getText().toString().trim();
        String name = name_txt.getText().toString().trim();
        String rtsp = rtsp_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // All fields are required.
        if (TextUtils.isEmpty(code)) {
            code_txt.setError(getString(R.string.error_field_required));
            focusView = code_txt;
            cancel = true;
        }

        // The checks are independent, so each empty field gets its own error; focusView ends on
        // the last one, so with code and rtsp both empty the rtsp field gets focus.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }

        if (TextUtils.isEmpty(rtsp)) {
            rtsp_txt.setError(getString(R.string.error_field_required));
            focusView = rtsp_txt;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the last field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to send the zone update.
            editZonesTask = new EditZonesTask(code, name, rtsp);
            editZonesTask.execute((Void) null);
        }
    }

    /**
     * Carries the trimmed values captured at submit time, so later edits to the fields do not
     * change the request.
     */
    public class EditZonesTask extends AsyncTask<Void, Void, Boolean> {

        private String error, code, name, rtsp;

        EditZonesTask(String code, String name, String rtsp) {
            this.code = code;
            this.name = name;
            this.rtsp = rtsp;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonObject = new JSONObject();

                String URL = host + "zones/update";
                HttpPost httpPost = new HttpPost(URL);

                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());
                jsonObject.put("id", zone.getId());
                // The code field is sent under "value", the same key onCreate stored it under in
                // the zone.
                jsonObject.put("value", code);
                jsonObject.put("name", name);
                jsonObject.put("rtsp", rtsp);

                // Encoding the body as UTF-8 keeps non-ASCII characters in names intact.
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if(httpResponse.getStatusLine().getStatusCode() == 200) {
                    String respJson = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject respObj = new JSONObject(respJson);
                    Map<String, String> resp = new HashMap<String, String>();
                    for (Iterator<String> iter = respObj.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = respObj.getString(key);
                        resp.put(key, value);
                    }

                    if( resp.get("status").equals("OK") ) {
                        return true;
                    } else {
                        error = resp.get("error");
                        return false;
                    }
                } else {
                    // Reads and discards the unused body of a non-200 response before the client
                    // is closed.
                    EntityUtils.consume(httpResponse.getEntity());
                    error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                // Closes the client on every path, including a return from inside the try.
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
            editZonesTask = null;

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                // The zone list in csednet.videoStreamFragment is refreshed before this screen
                // closes.
                csednet.videoStreamFragment.loadZones();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling only clears the task reference; no message is shown.
            editZonesTask = null;
        }
    }
}
