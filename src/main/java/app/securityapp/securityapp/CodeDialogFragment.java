/*
 * Lets the user change the numeric code of one subscription entry from a dialog and sends the
 * change to the service. onCreateView reads the subscription id, user id and current code from the
 * fragment arguments, loads the session id and token, and wires the two buttons. The save button
 * runs attemptSubmit, which checks and zero-pads the code and then starts UpdateCodeTask. The task
 * posts the change as JSON in the background; in onPostExecute it shows the result, asks
 * csednet.usuariosActivity (when set) to reload, and closes the dialog on success. The
 * updateCodeTask field keeps requests from overlapping and is cleared when the task ends or is
 * cancelled.
 */
package app.securityapp.securityapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeDialogFragment extends DialogFragment {

    /**
     * Non-null while a request is running; attemptSubmit returns early then, so a second tap on
     * save cannot start a second request.
     */
    private UpdateCodeTask updateCodeTask;

    private String host;
    private CSEDnet csednet;
    private User usuario = new User();
    private EditText code;
    private Button cancel;
    private Button save;
    private String usuario_id;
    private String suscription_id;
    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code_dialog, container, false);
        // The application object supplies the toast context and the usuariosActivity reference
        // that is used after a successful update.
        this.csednet = (CSEDnet) getActivity().getApplication();
        // The arguments must carry "suscription_id", "usuario_id" and "code"; the two ids go
        // unchanged into the request body, and "code" seeds the text field.
        this.suscription_id = getArguments().getString("suscription_id");
        this.usuario_id = getArguments().getString("usuario_id");

        session = new SessionManager(this.getActivity().getApplicationContext());
        // The session id and token that authenticate the request are read once here, not again for
        // each request.
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        code = (EditText) view.findViewById(R.id.code);
        code.setText(getArguments().getString("code"));
        cancel = (Button) view.findViewById(R.id.code_cancel);
        save = (Button) view.findViewById(R.id.code_update);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        // Base URL of the service; the task appends "usuarios/code" to it directly.
        this.host = getString(R.string.service_url);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Cambiar código");
    }

    private void attemptSubmit() {
        // Ignores taps while an earlier request is still running.
        if (updateCodeTask != null) {
            return;
        }

        // Reset errors.
        code.setError(null);

        String codeStr = code.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // The code is required and may be at most 999.
        if (TextUtils.isEmpty(codeStr)) {
            code.setError(getString(R.string.error_field_required));
            focusView = code;
            cancel = true;
        } else if(Integer.parseInt(codeStr) > 999) {
            code.setError(getString(R.string.error_999_max));
            focusView = code;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        } else {
            // Pads the number to three digits so the service always gets the same width: "7"
            // becomes "007", "42" becomes "042" and "999" stays "999"; an input of "007" parses to
            // 7 and comes back as "007".
            String formatted = String.format("%03d", Integer.parseInt(codeStr));
            // Kick off a background task to send the new code.
            updateCodeTask = new UpdateCodeTask(formatted);
            updateCodeTask.execute((Void) null);
        }
    }

    /**
     * Runs the update off the main thread; doInBackground returns true only when the service
     * answers HTTP 200 with status "OK", and every other outcome leaves a message in error for
     * onPostExecute to show.
     */
    public class UpdateCodeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the already formatted three-digit string; inside this class it hides the
         * fragment's EditText of the same name.
         */
        private String code;
        private String error;

        UpdateCodeTask(String code) {
            this.code = code;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                HttpClient httpClient = HttpClientBuilder.create().build();
                String URL = host + "usuarios/code";
                HttpPost httpPost = new HttpPost(URL);
                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());
                jsonObject.put("suscription_id", suscription_id);
                jsonObject.put("usuario_id", usuario_id);
                jsonObject.put("code", code);
                StringEntity entity = new StringEntity(jsonObject.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if(httpResponse.getStatusLine().getStatusCode() == 200) {
                    String respJson = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject respObj = new JSONObject(respJson);
                    Map<String, String> resp = new HashMap<String, String>();
                    // Copies every top-level value into a string map through getString, after
                    // which only "status" and "error" are read.
                    for (Iterator<String> iter = respObj.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = respObj.getString(key);
                        resp.put(key, value);
                    }
                    // Only a status of "OK" counts as success; any other status keeps the
                    // service's "error" text for the toast.
                    if( resp.get("status").equals("OK") ) {
                        return true;
                    }
                    else {
                        error = resp.get("error");
                        return false;
                    }
                } else {
                    // A non-200 status falls through to the final return false with this message.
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
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first so that a failed attempt can be sent again from the dialog, which is
            // still open.
            updateCodeTask = null;

            if ( success ) {
                // The application context is used because the dialog may have been cancelled
                // while the request ran; the code is saved all the same.
                Toast.makeText(csednet, "Código actualizado exitosamente", Toast.LENGTH_SHORT).show();
                if(csednet.usuariosActivity != null) {
                    csednet.usuariosActivity.loadUsuarios();
                }
                // The dialog closes only on success. On failure it stays open with the entered
                // code for another try. A dialog cancelled meanwhile is gone already.
                if (getDialog() != null) {
                    getDialog().cancel();
                }
            } else {
                Toast.makeText(csednet, error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling only releases the guard; no message is shown.
            updateCodeTask = null;
        }
    }
}
