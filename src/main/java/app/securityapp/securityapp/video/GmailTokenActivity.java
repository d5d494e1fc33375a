/*
 * Submits a code typed by the user for one video device to the service and reports the outcome.
 * onCreate takes the device id from the launching intent, the user's id and token from the
 * session, and the service base address from resources. attemptSubmit rejects an empty code;
 * otherwise it starts GmailTokenTask, which posts a JSON body in the background. On success the
 * device list is refreshed if its activity is registered, and the screen closes; on failure the
 * error text is shown in a toast.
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

public class GmailTokenActivity extends AppCompatActivity {

    SessionManager session;
    private User usuario = new User();
    private GmailTokenTask gmailTokenTask;
    private String video_device_id, host;
    private EditText code_txt;
    private Button saveBtn;
    private CSEDnet csednet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmail_token);

        csednet = (CSEDnet) getApplication();

        Intent intent = getIntent();
        // May be null when the intent lacks the extra; it is sent as is.
        video_device_id = intent.getStringExtra("video_device_id");

        session = new SessionManager(this.getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();

        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        host = this.getString(R.string.service_url);

        code_txt = (EditText) findViewById(R.id.code_txt);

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
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Trims the input first, so a code of only spaces counts as empty and is refused.
     */
    public void attemptSubmit() {
        // Reset errors.
        code_txt.setError(null);

        String code = code_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(code)) {
            code_txt.setError(getString(R.string.error_field_required));
            focusView = code_txt;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            gmailTokenTask = new GmailTokenTask(code);
            gmailTokenTask.execute((Void) null);
        }

    }

    /**
     * The background step builds and sends the request and sets error on failure; the UI step
     * reads the result and error on the main thread.
     */
    public class GmailTokenTask extends AsyncTask<Void, Void, Boolean> {

        private String code;
        private String error;

        GmailTokenTask(String code) {
            this.code = code;
            this.error = "";
        }

        /**
         * Returns true only for a 200 reply whose status field is "OK"; every other path returns
         * false with error set.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HttpResponse response;
            JSONObject json = new JSONObject();
            CloseableHttpClient httpClient = null;
            HttpPost httpPost;
            Map<String, String> jsonMap;

            try {
                httpClient = HttpClientBuilder.create().build();
                // The path is appended directly to the base address, so that string must end with
                // a separator.
                String URL = host+"video/devices/gmail/token";
                Log.e("URL",URL);
                httpPost = new HttpPost(URL);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("device_id", video_device_id);
                json.put("code", code);

                // Body fields are user_id, token, device_id and code.
                StringEntity se = new StringEntity( json.toString());

                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                response = httpClient.execute(httpPost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String response_str = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(response_str);

                    // Every top-level field is copied into a map as text, so status and error are
                    // read as strings.
                    Iterator<String> keysItr = jsonObject.keys();
                    jsonMap = new HashMap<String, String>();
                    while(keysItr.hasNext()) {
                        String key = keysItr.next();
                        String value = jsonObject.getString(key);

                        jsonMap.put(key, value);
                    }

                    String status = jsonMap.get("status");

                    if(status.equals("OK")) {
                        return true;
                    } else {
                        // error may be null if the reply has no error field; the toast then
                        // receives null.
                        error = jsonMap.get("error");
                        return false;
                    }
                } else {
                    // Any non-200 status gives this fixed message, without reading the body.
                    error = "Error de conexión";
                    return false;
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
                // The client is closed on every path, including after a return inside the try.
                if (httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after one of the caught exceptions.
            return false;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared so the activity does not keep a reference to a finished task.
            gmailTokenTask = null;

            if (success) {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT);
                toast.show();
                // The list activity registers itself on the application object; when it is absent,
                // no refresh is made.
                if (csednet.listVideoDevicesActivity != null) {
                    csednet.listVideoDevicesActivity.listDevices();
                }
                finish();

            } else {
                Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                toast.show();

            }
        }

        @Override
        protected void onCancelled() {
            gmailTokenTask = null;

        }
    }

}
