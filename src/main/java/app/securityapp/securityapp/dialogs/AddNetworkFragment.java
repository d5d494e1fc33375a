/*
 * Shows a dialog form that adds a network to a subscription. The user picks a nodo through
 * NodosDialogFragment, picks a type from a list, and types a name and an IP; on save,
 * attemptSubmit checks the fields and starts an AddNetworkTask, which posts them as JSON to the
 * service's network/add endpoint. The fragment registers itself on the CSEDnet application object
 * so the nodo picker can hand its choice back through setNodo, and that must happen before a save
 * can pass. The task runs off the UI thread but reads the fragment's session, subscription and
 * nodo fields, and on success asks CSEDnet's network activity to reload and closes the dialog.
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
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Nodo;
import app.securityapp.securityapp.model.User;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNetworkFragment extends DialogFragment {
    private Button typeBtn;
    private EditText name_txt;
    private EditText ip_txt;
    private Button cancel;
    private Button save;
    /**
     * Stays null until setNodo is called; attemptSubmit refuses to submit while it is null, which
     * is what lets doInBackground read its id without a check.
     */
    private Nodo currentNodo = null;
    SessionManager session;
    private User usuario = new User();
    private FragmentManager fm;
    private String host;
    /**
     * Non-null from execute until onPostExecute or onCancelled clears it; attemptSubmit only
     * starts a request while it is null, so a second tap on save during a request does nothing.
     */
    private AddNetworkTask addNetworkTask;
    private Button nodoBtn;
    /**
     * Read from the "suscription_id" argument; it is sent in the request body and also passed on
     * to the nodo picker so that it lists that subscription's nodos.
     */
    private String suscription_id;
    private CSEDnet csednet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_network, container, false);
        // The caller must set an arguments Bundle holding "suscription_id"; without a Bundle,
        // getArguments returns null and this line throws.
        suscription_id = getArguments().getString("suscription_id");
        csednet = ((CSEDnet)getActivity().getApplication());
        csednet.addNetworkFragment = this; // Guardar referencia de este elemento para ser llamado desde el NodosDialogFragment
        session = new SessionManager(getActivity().getApplicationContext());
        // The id and token from the stored session are copied onto usuario and sent in the body of
        // every add request.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        fm = getActivity().getSupportFragmentManager();
        // Endpoints are built as host + path with no separator added, so the URL is this string
        // followed directly by "network/add".
        host = getString(R.string.service_url);
        nodoBtn = (Button) rootView.findViewById(R.id.nodo);
        typeBtn = (Button) rootView.findViewById(R.id.type);
        name_txt = (EditText) rootView.findViewById(R.id.name_txt);
        ip_txt = (EditText) rootView.findViewById(R.id.ip_txt);
        cancel = (Button) rootView.findViewById(R.id.modal_cancel);
        save = (Button) rootView.findViewById(R.id.modal_save);

        nodoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNodosDialog();
            }
        });

        typeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetworkTypeDialog();
            }
        });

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
     * The picker gets source "add_network" and the subscription id; the chosen nodo comes back
     * through setNodo on the reference stored on CSEDnet, not as a return value.
     */
    public void showNodosDialog(){
        NodosDialogFragment nodosDialogFragment = new NodosDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("suscription_id", suscription_id);
        bundle.putString("source", "add_network");
        nodosDialogFragment.setArguments(bundle);
        nodosDialogFragment.show(fm, "select_category");
    }

    /**
     * The button text is only for display; the id that is sent comes from currentNodo.
     */
    public void setNodo(Nodo nodo){
        currentNodo = nodo;
        nodoBtn.setText(nodo.getName());
    }

    /**
     * The chosen label is written straight onto typeBtn, and attemptSubmit reads the type back
     * from the button text, so the label is the only place the type is kept.
     */
    public void showNetworkTypeDialog(){
        new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.select_type))
                .items(R.array.network_types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        typeBtn.setText(text);
                    }
                })
                .show();
    }

    /**
     * The nodo check runs on its own, while name, ip and ip format form an else-if chain, so at
     * most one field error shows at a time; for example, an empty name with a bad IP flags only
     * the name.
     */
    public void attemptSubmit() {
        // Reset errors.
        name_txt.setError(null);
        ip_txt.setError(null);

        // Store values at the time of the submit attempt.
        String type = typeBtn.getText().toString();
        String name = name_txt.getText().toString().trim();
        String ip = ip_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a selected nodo.
        if (currentNodo==null) {
            // A missing nodo shows a toast but sets no focusView, so if the other fields pass,
            // nothing gets focus.
            Toast.makeText(getActivity().getApplicationContext(), "Debe seleccionar un nodo", Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        // Check for valid name and ip address.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }else if (TextUtils.isEmpty(ip)) {
            ip_txt.setError(getString(R.string.error_field_required));
            focusView = ip_txt;
            cancel = true;
        } else if (!type.equals("SERVIDOR") && !isValidIP(ip)) {
            ip_txt.setError(getString(R.string.ip_address_not_valid));
            focusView = ip_txt;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else if (addNetworkTask == null) {
            //http request with async task
            addNetworkTask = new AddNetworkTask(type, name, ip);
            addNetworkTask.execute((Void) null);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Agregar Red");
    }

    public static boolean isValidIP(String ip) {
        Pattern p;
        Matcher m;
        String IP_ADDRESS;


        if(ip.contains(":")) {
            //si la IP contiene un ":", hay un puerto de conexión
            IP_ADDRESS = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\."
                    + "(\\d{1,3}):(\\d{1,5})$";
        }
        else {
            //si no, es solo la dirección IP
            IP_ADDRESS = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\."
                    + "(\\d{1,3})$";
        }
        p = Pattern.compile(IP_ADDRESS);
        m = p.matcher(ip);

        return m.find();
    }

    /**
     * doInBackground turns the server reply into true or false and leaves a message in error;
     * onPostExecute then acts on the result on the UI thread.
     */
    public class AddNetworkTask extends AsyncTask<Void, Void, Boolean> {
        private String name;
        private String type;
        private String ip;
        private String error;

        AddNetworkTask(String type, String name, String ip) {
            this.type = type;
            this.name = name;
            this.ip = ip;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            // Created before the try so the finally block can close it on every path, including
            // the early returns.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonParams = new JSONObject();
                String url = host + "network/add";
                HttpPost httpPost = new HttpPost(url);
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                jsonParams.put("suscription_id", suscription_id);
                // Not null here because attemptSubmit only starts the task once a nodo is set.
                jsonParams.put("nodo_id", currentNodo.getId());
                jsonParams.put("name", name);
                jsonParams.put("type", type);
                jsonParams.put("ip", ip);

                StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");
                httpPost.setEntity(params);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Checking response
                if (httpResponse.getStatusLine().getStatusCode() == 200) {//Codigo de respuesta correcta
                    String jsonResult = EntityUtils.toString(httpResponse.getEntity());//Get the data in the entity
                    JSONObject jsonObject = new JSONObject(jsonResult);


                    // Every top-level key is copied into a string map. Success requires "status"
                    // to be "OK"; otherwise the "error" value becomes the message shown in the
                    // toast.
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
                    // A reply other than 200 gets a fixed message, and its body is discarded.
                    EntityUtils.consume(httpResponse.getEntity());
                    error = "Error de conexión";
                    return false;
                }

            } catch (UnsupportedEncodingException ex) {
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
            } finally {
                try {
                    httpClient.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that, after a failure, the form can submit again.
            addNetworkTask = null;

            if (success) {
                // networkActivity may be null when no network list screen is registered on
                // CSEDnet; then the dialog just closes without a reload.
                if (csednet.networkActivity != null){
                    csednet.networkActivity.loadNetworks();
                }
                // The fragment may have been dismissed or detached by the time the request ends,
                // so the dialog and activity are checked before use.
                if (getDialog() != null) {
                    getDialog().cancel();
                }
            } else if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Also cleared on cancel, so a cancelled request does not block later submits.
            addNetworkTask = null;
        }
    }
}
