/*
 * A dialog form that edits a zone's name and value on the server. onCreateView reads zona_id,
 * prefills both fields and loads the session's id and token, and Save calls attemptSubmit, which
 * validates the fields and starts EditZonesTask on a background thread. On success onPostExecute
 * calls the host ZonesActivity's listZones and closes the dialog; on failure it toasts the
 * message. editZonesTask is set while a request runs and cleared when the task ends or is
 * cancelled.
 */
package app.securityapp.securityapp.dialogs;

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

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.ZonesActivity;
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

/**
 * Dialog to rename a zone or change its code. Arguments "zona_id", "name" and "value"; it must be
 * shown from ZonesActivity, whose list is reloaded after a save.
 */
public class EditZoneFragment extends DialogFragment {

    private EditText name_txt;
    private EditText value_txt;
    private Button cancel;
    private Button save;
    SessionManager session;
    private User usuario = new User();
    private String host;
    /**
     * Holds the running request, if any, and is set back to null by onPostExecute or onCancelled.
     */
    private EditZonesTask editZonesTask;
    private String zona_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_zone, container, false);
        // An arguments Bundle is required; without one this line throws.
        zona_id = getArguments().getString("zona_id");
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // The endpoint path is appended directly to this string, so the resource must end with the
        // separator.
        host = getString(R.string.service_url);
        name_txt = (EditText) rootView.findViewById(R.id.name_txt);
        value_txt = (EditText) rootView.findViewById(R.id.value_txt);
        // Prefilled from the arguments; the values are trimmed only when they are submitted.
        name_txt.setText(getArguments().getString("name"));
        value_txt.setText(getArguments().getString("value"));
        cancel = (Button) rootView.findViewById(R.id.modal_cancel);
        save = (Button) rootView.findViewById(R.id.modal_save);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without any request; a request already running carries on.
                getDialog().cancel();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Editar Zona");
    }

    public void attemptSubmit() {
        // Errors from an earlier attempt are cleared, so only the current problems are shown.
        name_txt.setError(null);
        value_txt.setError(null);

        // Trimmed, so input that is only spaces fails the required check below.
        String name = name_txt.getText().toString().trim();
        String value = value_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Name is checked first and value last, so the last field flagged gets focus. Example:
        // with both fields blank, both show errors and focus goes to value_txt.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }
        if (TextUtils.isEmpty(value)) {
            value_txt.setError(getString(R.string.error_field_required));
            focusView = value_txt;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The task takes the trimmed values and sends them as they are.
            editZonesTask = new EditZonesTask(name, value);
            editZonesTask.execute((Void) null);
        }
    }

    /**
     * Posts the zone id with the new name and value (the zone code) to host + "zones/update".
     * The zone's rtsp is not edited here and is not sent.
     */
    public class EditZonesTask extends AsyncTask<Void, Void, Boolean> {
        private String name;
        private String value;
        /**
         * Starts empty and is replaced on every path that returns false.
         */
        private String error;

        EditZonesTask(String name, String value) {
            this.name = name;
            this.value = value;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Created outside the try block so that the finally block can close it on every path.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonParams = new JSONObject();
                HttpPost httpPost = new HttpPost(host + "zones/update");
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                // The server expects the zone's id under the key "id", not "zona_id".
                jsonParams.put("id", zona_id);
                jsonParams.put("value", value);
                jsonParams.put("name", name);

                // The body is encoded as UTF-8, so accented zone names arrive intact.
                httpPost.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                    Iterator<String> iterator = jsonObject.keys();
                    Map<String, String> response = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String keyString = iterator.next();
                        response.put(keyString, jsonObject.getString(keyString));
                    }

                    // Only a status of exactly "OK" counts as success; otherwise the server's own
                    // "error" text is shown.
                    if (response.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = response.get("error");
                        return false;
                    }
                } else {
                    // Non-200 replies and every caught exception share the error_conexion text.
                    error = getResources().getString(R.string.error_conexion);
                    return false;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException ex) {
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                try {
                    // close() is called on every path; an exception it throws is only logged and
                    // does not change the result.
                    httpClient.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached only after a caught exception, with error already set.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            editZonesTask = null;
            // If the fragment was detached while the request ran, neither the host nor the dialog
            // is touched. A successful save still happened on the server.
            if (getActivity() == null) {
                return;
            }

            if (success) {
                ((ZonesActivity) getActivity()).listZones();
                // The list refresh is requested before the dialog closes; the cast above requires
                // the host to be a ZonesActivity.
                getDialog().cancel();
            } else {
                // Shows either the server's message or the connection text, depending on where the
                // task failed.
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so that the next submit starts from a clean state.
            editZonesTask = null;
        }
    }
}
