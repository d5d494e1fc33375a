/*
 * Shows a dialog form that adds a zone, made of a name and a value, to a subscription, and posts
 * it as JSON to the service's zones/add endpoint from a background AddZonesTask. The user id and
 * token come from SessionManager when the view is built, and they go into every request body
 * together with the subscription id from the fragment arguments. On success the task casts the
 * hosting activity to ZonesActivity to reload its zone list and then closes the dialog, so the
 * dialog has to be shown from that activity. On failure it shows the server's or the exception's
 * message in a toast.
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
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddZoneFragment extends DialogFragment {

    private EditText name_txt;
    private EditText value_txt;
    private Button cancel;
    private Button save;
    SessionManager session;
    private User usuario = new User();
    private String host;
    private AddZonesTask addZonesTask;
    private String suscription_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_zone, container, false);
        // The arguments Bundle must carry "suscription_id"; without a Bundle, getArguments returns
        // null and this line throws.
        suscription_id = getArguments().getString("suscription_id");
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // The endpoint URL is this string followed directly by "zones/add".
        host = getString(R.string.service_url);
        name_txt = (EditText) rootView.findViewById(R.id.name_txt);
        value_txt = (EditText) rootView.findViewById(R.id.value_txt);
        cancel = (Button) rootView.findViewById(R.id.modal_cancel);
        save = (Button) rootView.findViewById(R.id.modal_save);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    /**
     * Unlike the network form, the two checks are separate ifs, so both fields can be flagged at
     * once; with both empty, focus ends on the value field because it is checked last.
     */
    public void attemptSubmit() {
        // Reset errors.
        name_txt.setError(null);

        // Store values at the time of the submit attempt.
        String name = name_txt.getText().toString().trim();
        String value = value_txt.getText().toString().trim();


        boolean cancel = false;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }if (TextUtils.isEmpty(value)) {
            value_txt.setError(getString(R.string.error_field_required));
            focusView = value_txt;
            cancel = true;
        }

        // cancel is only set together with focusView, so focusView is non-null in this branch.
        if (cancel) {
            // There was an error; don't submit and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            //http request with async task
            addZonesTask = new AddZonesTask(name, value);
            addZonesTask.execute((Void) null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Agregar Zona");
    }


    /**
     * Same flow as the network task: doInBackground maps the reply to true or false and sets
     * error, and onPostExecute reacts on the UI thread.
     */
    public class AddZonesTask extends AsyncTask<Void, Void, Boolean> {
        private String name;
        private String value;
        private String error;

        AddZonesTask(String name, String value) {
            this.name = name;
            this.value = value;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            try {
                JSONObject jsonParams = new JSONObject();
                // A new client is built for each request.
                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = host + "zones/add";
                HttpPost httpPost = new HttpPost(url);
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                jsonParams.put("suscription_id", suscription_id);
                jsonParams.put("name", name);
                jsonParams.put("value", value);

                StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");
                httpPost.setEntity(params);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Checking response
                if (httpResponse.getStatusLine().getStatusCode() == 200) {//Codigo de respuesta correcta
                    String jsonResult = EntityUtils.toString(httpResponse.getEntity());//Get the data in the entity
                    // The raw reply body is printed to standard output before it is parsed.
                    System.out.println(jsonResult);
                    JSONObject jsonObject = new JSONObject(jsonResult);


                    // Copies each top-level key into a string map; only a "status" of "OK" counts
                    // as success, and otherwise the "error" value is shown.
                    Iterator iterator = jsonObject.keys();
                    Map <String, String> response = new HashMap<String, String>();
                    String keyString;
                    while (iterator.hasNext()) {
                        keyString = (String) iterator.next();
                        response.put(keyString, jsonObject.getString(keyString));
                    }

                    if (response.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = response.get("error");
                        return false;
                    }

                } else {
                    // For any status other than 200, the body is not read and a fixed connection
                    // message is shown instead.
                    error = "Error de conexión";
                    return false;
                }

            } catch (UnsupportedEncodingException ex) {
                // Each catch stores the exception message in error and falls through to the final
                // return false.
                ex.printStackTrace();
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
            addZonesTask = null;
            // When the fragment is detached there is no activity to cast or dialog to close, so
            // the result is dropped.
            if (getActivity() == null) {
                return;
            }

            // The cast assumes the host is ZonesActivity; any other host would throw here.
            if (success) {
                ((ZonesActivity)getActivity()).listZones(); //cargar zonas actualizadas
                getDialog().cancel();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared on cancel just as after a normal finish.
            addZonesTask = null;
        }
    }
}
