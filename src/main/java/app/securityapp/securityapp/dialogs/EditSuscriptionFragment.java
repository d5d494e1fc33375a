/*
 * A dialog form that changes a subscription's description and address on the server. onCreateView
 * reads the id, the prefilled values and the session credentials, and Save runs attemptSubmit,
 * which checks both fields and starts EditSuscriptionTask in the background. Afterwards
 * onPostExecute either asks the application object's suscriptionsActivity, when it is set, to
 * reload and closes the dialog, or toasts the error. editSuscriptionTask is non-null while a
 * request runs, and that is what stops a second tap from starting another.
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

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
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

/**
 * Edits the place (description) and address of a subscription. Arguments: suscription_id, place,
 * address. After a save the subscriptions list reloads and the dialog closes.
 */
public class EditSuscriptionFragment extends DialogFragment {

    private EditText place_txt;
    private EditText address_txt;
    SessionManager session;
    private User usuario = new User();
    private String host;
    private EditSuscriptionTask editSuscriptionTask;
    private String suscription_id;
    /**
     * The application object. It may point to the subscriptions screen, and it is used as the
     * toast context so a message can still show after the dialog is gone.
     */
    private CSEDnet csednet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_suscription, container, false);
        suscription_id = getArguments().getString("suscription_id");
        // The application class must be CSEDnet, or this cast throws.
        csednet = (CSEDnet) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Paths such as "suscriptions/update" are appended directly to this string.
        host = getString(R.string.service_url);
        place_txt = (EditText) rootView.findViewById(R.id.place_txt);
        address_txt = (EditText) rootView.findViewById(R.id.address_txt);
        // Fields start with the argument values; trimming happens only on submit.
        place_txt.setText(getArguments().getString("place"));
        address_txt.setText(getArguments().getString("address"));

        Button cancel = (Button) rootView.findViewById(R.id.modal_cancel);
        Button save = (Button) rootView.findViewById(R.id.modal_save);
        cancel.setOnClickListener(view -> getDialog().cancel());
        save.setOnClickListener(view -> attemptSubmit());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getString(R.string.edit_suscription_title));
    }

    public void attemptSubmit() {
        // While a request runs, further taps on Save are ignored.
        if (editSuscriptionTask != null) {
            return;
        }
        place_txt.setError(null);
        address_txt.setError(null);

        // Trimming makes input that is only whitespace count as empty. It also means the server
        // gets the values without surrounding spaces.
        String place = place_txt.getText().toString().trim();
        String address = address_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;
        // Address is checked before place, so the last field flagged gets focus. Example: with
        // both fields blank, both show errors and focusView ends as place_txt.
        if (TextUtils.isEmpty(address)) {
            address_txt.setError(getString(R.string.error_field_required));
            focusView = address_txt;
            cancel = true;
        }
        if (TextUtils.isEmpty(place)) {
            place_txt.setError(getString(R.string.error_field_required));
            focusView = place_txt;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The reference is set before execute, so the guard at the top of this method holds
            // from this point on.
            editSuscriptionTask = new EditSuscriptionTask(place, address);
            editSuscriptionTask.execute((Void) null);
        }
    }

    /**
     * Posts the new description and address as JSON to "suscriptions/update".
     */
    public class EditSuscriptionTask extends AsyncTask<Void, Void, Boolean> {
        private String place;
        private String address;
        private String error = "";

        EditSuscriptionTask(String place, String address) {
            this.place = place;
            this.address = address;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                JSONObject jsonParams = new JSONObject();
                HttpClient httpClient = HttpClientBuilder.create().build();
                HttpPost httpPost = new HttpPost(host + "suscriptions/update");
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                jsonParams.put("suscription_id", suscription_id);
                jsonParams.put("description", place);
                jsonParams.put("address", address);

                // The body is encoded as UTF-8, so accented text in the description or address
                // arrives intact.
                httpPost.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Any status other than 200 gives a fixed message, and the body is not read.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                    Map<String, String> response = new HashMap<String, String>();
                    for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                        String keyString = iterator.next();
                        response.put(keyString, jsonObject.getString(keyString));
                    }
                    // Only a status of exactly "OK" counts as success; otherwise the server's
                    // "error" text is shown.
                    if (response.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = response.get("error");
                        return false;
                    }
                } else {
                    error = "Error de conexión";
                    return false;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                // For exceptions, the toast shows the exception's own message rather than the
                // fixed connection text.
                error = ex.getMessage();
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so that a new submit can start right away, whatever the outcome.
            editSuscriptionTask = null;
            if (success) {
                // The reload happens only when the application object holds a subscriptions screen
                // to refresh.
                if (csednet.suscriptionsActivity != null) {
                    csednet.suscriptionsActivity.loadSuscriptions();
                }
                // A dialog cancelled while the request ran is gone already; the change is saved all the same.
                if (getDialog() != null) {
                    getDialog().cancel();
                }
            } else {
                // The application context keeps the toast valid even if the fragment has been
                // detached.
                Toast.makeText(csednet, error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard so that attemptSubmit can start a new request.
            editSuscriptionTask = null;
        }
    }
}
