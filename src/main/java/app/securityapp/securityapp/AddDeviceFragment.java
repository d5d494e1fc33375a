/*
 * Shows a dialog form that collects a device's code, name and phone and posts them to the
 * service's devices/add endpoint, along with the session user's id and token and the subscription
 * id. onCreateView reads the arguments and the session and wires the buttons. Save runs
 * attemptSubmit, which validates the form and starts one AddDeviceTask. The task makes the HTTP
 * call off the UI thread. Its onPostExecute restores the button and clears the task reference; on
 * success it also reloads the device list through the application object and closes the dialog.
 */
package app.securityapp.securityapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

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
 * Dialog that registers a new device for a subscription.
 */
public class AddDeviceFragment extends DialogFragment {


    private View view;
    //UI references
    private EditText code_txt;
    private EditText name_txt;
    private EditText phone_txt;
    private RadioGroup kidAdult;
    private RadioButton kid_rbtn;
    private RadioButton adult_rbtn;
    private TextView para;
    private Button cancelBtn;
    private Button saveBtn;
    private TextView nota;
    private CSEDnet csednet;
    /**
     * Read from the "total" argument; it only decides whether the note view is shown.
     */
    private int total = 0;

    /**
     * Non-null while a submission is running, so attemptSubmit returns early and a second tap
     * cannot start a parallel request; both onPostExecute and onCancelled reset it.
     */
    private AddDeviceTask addDeviceTask = null;
    private String host;
    private String suscription_id;
    SessionManager session;
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_device, container, false);

        // A missing "total" argument reads as 0, which hides the note below.
        suscription_id = getArguments().getString("suscription_id");
        total = getArguments().getInt("total");

        // The application object is shared state: its currentSuscription decides the form layout
        // and the device type, and its gpsActivity is refreshed after a successful add.
        csednet = ((CSEDnet) getActivity().getApplication());

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Set up the form.
        code_txt = (EditText) view.findViewById(R.id.code_txt);
        name_txt = (EditText) view.findViewById(R.id.name_txt);
        phone_txt = (EditText) view.findViewById(R.id.phone_txt);
        para = (TextView) view.findViewById(R.id.para);
        kidAdult = (RadioGroup) view.findViewById(R.id.kidAdult);
        kid_rbtn = (RadioButton) view.findViewById(R.id.kid_rbtn);
        adult_rbtn = (RadioButton) view.findViewById(R.id.adult_rbtn);

        // For the "VS" service the kid/adult question is not asked, so the radio group and its
        // label are hidden.
        if (csednet.currentSuscription.getServicio().getCode().equals("VS")) {
            kidAdult.setVisibility(View.GONE);
            para.setVisibility(View.GONE);
        }

        cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        saveBtn = (Button) view.findViewById(R.id.saveBtn);

        nota = (TextView) view.findViewById(R.id.nota);

        if (total == 0) {
            nota.setVisibility(View.GONE);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        host = getString(R.string.service_url);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to "Agregar Dispositivo" when no "title" argument was given, then asks for
        // the soft keyboard to be shown along with the dialog.
        String title = getArguments().getString("title", "Agregar Dispositivo");
        getDialog().setTitle(title);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void attemptSubmit() {

        if (addDeviceTask != null) {
            return;
        }

        // Reset errors.
        code_txt.setError(null);
        name_txt.setError(null);
        phone_txt.setError(null);

        // Store values at the time of the submit attempt.
        String code = code_txt.getText().toString().trim();
        String name = name_txt.getText().toString().trim();
        String phone = phone_txt.getText().toString().trim();
        // The device type follows the subscription's service code: "VS" gives "V", "SS" gives "P",
        // and any other code, for example "GP", keeps the default "A".
        String tipo = "A";
        if (csednet.currentSuscription.getServicio().getCode().equals("VS")) {
            tipo = "V";
        } else if (csednet.currentSuscription.getServicio().getCode().equals("SS")) {
            tipo = "P";
        }

        boolean cancel = false;
        View focusView = null;

        // Whether the device belongs to a kid
        Boolean is_kid = false;
        if (kid_rbtn.isChecked()) {
            is_kid = true;
        }

        // Check for a valid code
        if (TextUtils.isEmpty(code)) {
            code_txt.setError(getString(R.string.error_field_required));
            focusView = code_txt;
            cancel = true;
        } else if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        } else if (TextUtils.isEmpty(phone)) {
            phone_txt.setError(getString(R.string.error_field_required));
            focusView = phone_txt;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Disable the save button and kick off a background task to
            // perform the device add attempt.
            saveBtn.setEnabled(false);
            saveBtn.setText("Guardando...");
            // The trimmed values are captured now, so edits made while the request runs do not
            // change what is sent.
            addDeviceTask = new AddDeviceTask(code, name, phone, tipo, is_kid);
            addDeviceTask.execute((Void) null);
        }
    }

    /**
     * Posts the form as JSON and reports success as a Boolean; on failure the message is kept in
     * error for onPostExecute to show.
     */
    public class AddDeviceTask extends AsyncTask<Void, Void, Boolean> {

        private String code;
        private String name;
        private String phone;
        private String tipo;
        private boolean is_kid;
        private String error;

        AddDeviceTask(String code, String name, String phone, String tipo, boolean is_kid) {
            this.code = code;
            this.name = name;
            this.phone = phone;
            this.tipo = tipo;
            this.is_kid = is_kid;
            // Starts empty; doInBackground treats a non-empty value as an earlier failure and
            // returns false without sending.
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (!error.equals("")) {
                return false;
            }
            CloseableHttpClient client = HttpClientBuilder.create().build();
            try {

                JSONObject json = new JSONObject();
                // host comes from the service_url string resource and is joined directly, so it
                // must end with a slash for the path to form correctly.
                String url = host + "devices/add";
                System.out.println(url);

                HttpPost post = new HttpPost(url);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                json.put("code", code);
                json.put("name", name);
                json.put("phone", phone);
                json.put("type", tipo);
                json.put("is_kid", is_kid);
                // The body is sent as UTF-8 JSON, matching the Content-type header set below.
                StringEntity se = new StringEntity( json.toString(), "UTF-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);

                //Checking response
                if (response.getStatusLine().getStatusCode() == 200) { //Server response
                    String stringResponse = EntityUtils.toString(response.getEntity());

                    JSONObject responseJSON = new JSONObject(stringResponse);
                    // Every top-level value is read as a string into data, so "status" and "error"
                    // are compared and shown as text.
                    Iterator i = responseJSON.keys();
                    Map data = new HashMap<>();
                    while (i.hasNext()) {
                        String key = (String)i.next();
                        data.put(key, responseJSON.getString(key));
                    }
                    if (data.get("status").equals("OK")) {
                        return  true; //Todo Ok!
                    }
                    // Any status other than "OK" uses the server's "error" text as the message.
                    error = (String) data.get("error");
                } else {
                    // A non-200 body is read and discarded so the connection can be released
                    // before the client closes; the user sees a generic connection error.
                    EntityUtils.consume(response.getEntity());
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
                // The client is closed on every path, including the early success return.
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            saveBtn.setEnabled(true);
            saveBtn.setText("Guardar");
            addDeviceTask = null;

            if (success) {
                Toast.makeText(getActivity().getApplicationContext(), "Dispositivo agregado!", Toast.LENGTH_SHORT).show();
                // Refreshes the device list on the activity held by the application object before
                // the dialog closes.
                csednet.gpsActivity.loadDevices();
                getDialog().cancel();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            addDeviceTask = null;
            saveBtn.setEnabled(true);
            saveBtn.setText("Guardar");
        }
    }

}
