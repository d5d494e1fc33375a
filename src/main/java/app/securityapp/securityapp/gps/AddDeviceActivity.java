/*
 * Collects a device code, name and phone, plus a kid/adult choice, birth date and gender depending
 * on the current subscription's service code, and posts them as JSON to the service's devices/add
 * endpoint. onCreate reads the subscription id from the intent and the user id and token from the
 * session, wires the buttons and hides fields for the "VS" service. attemptSubmit checks the
 * required fields, picks a type letter and starts one AddDeviceTask at a time. The task reads
 * host, suscription_id and usuario from the activity, runs the HTTP call in the background, then
 * either refreshes the GPS screen's device list and closes or shows the error.
 */
package app.securityapp.securityapp.gps;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.dialogs.DatePickerFragment;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Application object; this screen reads its currentSuscription and gpsActivity.
     */
    private CSEDnet csednet;
    SessionManager session;
    /**
     * Non-null only while a submission is running; attemptSubmit returns early while it is set,
     * and onPostExecute or onCancelled clears it.
     */
    private AddDeviceTask addDeviceTask = null;
    /**
     * Base service URL; "devices/add" is appended directly, so the resource must supply any
     * trailing slash.
     */
    private String host;
    /**
     * Comes from the "suscription_id" intent extra and is null if the extra is absent; it is sent
     * unchanged.
     */
    private String suscription_id;
    /**
     * Only the id and token are filled in, from the session; both go into every request body.
     */
    private User usuario = new User();
    private EditText code_txt;
    private EditText name_txt;
    private EditText phone_txt;
    private TextView para;
    private RadioGroup kidAdult;
    private RadioButton kid_rbtn;
    private RadioButton adult_rbtn;
    private TextView born_txt;
    private Button bornBtn;
    private TextView genero_txt;
    private Button generoBtn;
    private Button saveBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Intent intent = getIntent();
        suscription_id = intent.getStringExtra("suscription_id");
        // The cast assumes the application object is a CSEDnet, and currentSuscription is read a
        // few lines down, so it must already be set before this screen opens.
        csednet=(CSEDnet)this.getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        code_txt = findViewById(R.id.code_txt);
        name_txt = findViewById(R.id.name_txt);
        phone_txt = findViewById(R.id.phone_txt);

        para = findViewById(R.id.para);
        kidAdult = findViewById(R.id.kidAdult);
        kid_rbtn = findViewById(R.id.kid_rbtn);
        adult_rbtn = findViewById(R.id.adult_rbtn);
        // For the "VS" service the kid/adult group and its label are hidden, but attemptSubmit
        // still reads kid_rbtn's checked state.
        if(csednet.currentSuscription.getServicio().getCode().equals("VS")) {
            kidAdult.setVisibility(View.GONE);
            para.setVisibility(View.GONE);
        }

        born_txt = findViewById(R.id.born_txt);
        bornBtn = findViewById(R.id.bornBtn);
        // The button's own text stores the birth date, so its current value seeds the picker;
        // setDate writes a new value back into the same text.
        bornBtn.setOnClickListener(v -> {
            String fecha = bornBtn.getText().toString();
            DialogFragment dialog = new DatePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fecha", fecha);
            bundle.putString("activity", "AddDevice");
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "datePicker");
        });
        // The default is today's date as yyyy-MM-dd; Locale.US keeps the digits ASCII whatever the
        // device locale is.
        Date date = new Date();//tomamos la fecha actual
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String now = sdf.format(date);
        bornBtn.setText(now);
        genero_txt = findViewById(R.id.genero_txt);
        generoBtn = findViewById(R.id.generoBtn);
        generoBtn.setOnClickListener(v -> showGeneroDialogBox());
        saveBtn = findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(v -> attemptSubmit());

        // Birth date and gender are hidden for "VS", matching attemptSubmit, which leaves born and
        // genero empty for that service.
        if(csednet.currentSuscription.getServicio().getCode().equals("VS")) {
            born_txt.setVisibility(View.GONE);
            genero_txt.setVisibility(View.GONE);
            bornBtn.setVisibility(View.GONE);
            generoBtn.setVisibility(View.GONE);
        }

        host = this.getString(R.string.service_url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen without submitting anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The text set here is sent unchanged as "born" for the "SS" service, so it should follow the
     * same yyyy-MM-dd form as the default.
     */
    public void setDate(String fecha){
        bornBtn.setText(fecha);
    }

    /**
     * The chosen item's text replaces the button text, and that text is what gets sent as
     * "genero".
     */
    private void showGeneroDialogBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_gender))
                .items(R.array.genero)
                .itemsCallback((dialog, view, which, text) -> {
                    generoBtn.setText(text);
                })
                .show();
    }

    private void attemptSubmit() {
        // Ignores taps while a request is already in flight, which stops duplicate devices from
        // being added by repeated taps.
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

        boolean cancel = false;
        View focusView = null;

        // Code, name and phone are all required.
        if (TextUtils.isEmpty(code)) {
            code_txt.setError(getString(R.string.error_field_required));
            focusView = code_txt;
            cancel = true;
        } else if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        } else if(TextUtils.isEmpty(phone)){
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
            // add the device.
            String tipo = "";
            String born="";
            String genero="";
            // "VS" maps to type "V" and "SS" maps to "P" with the date and gender button texts;
            // any other service code maps to "A", and born and genero stay empty for both "V" and
            // "A".
            if(csednet.currentSuscription.getServicio().getCode().equals("VS")) {
                tipo="V";
            }else if(csednet.currentSuscription.getServicio().getCode().equals("SS")){
                genero = generoBtn.getText().toString();
                born = bornBtn.getText().toString();
                tipo="P";
            }else{
                tipo="A";
            }
            // Only kid_rbtn is checked; if neither radio button is selected, is_kid stays false.
            Boolean is_kid = false;
            if(kid_rbtn.isChecked()){
                is_kid=true;
            }
            // The button stays disabled and relabeled until onPostExecute or onCancelled restores
            // it, so the user can't submit again meanwhile.
            saveBtn.setEnabled(false);
            saveBtn.setText("Guardando...");
            addDeviceTask = new AddDeviceTask(code, name, phone, tipo, is_kid, born, genero);
            addDeviceTask.execute((Void) null);
        }
    }

    /**
     * Represents an asynchronous task that registers a new device
     * for the current subscription.
     */
    public class AddDeviceTask extends AsyncTask<Void, Void, Boolean> {

        private final String code;
        private final String name;
        private final String phone;
        private final boolean is_kid;
        private final String tipo;
        private final String born;
        private final String genero;
        /**
         * Holds the message for the failure toast; it starts empty and is set by the server's
         * "error" value, a connection message or an exception message.
         */
        private String error;

        AddDeviceTask(String c, String n, String p, String t, boolean is_kid, String born, String genero) {
            code = c;
            name = n;
            phone = p;
            tipo = t;
            this.is_kid = is_kid;
            this.genero=genero;
            this.born=born;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(!error.equals("")) {
                return false;
            }
            // Declared outside the try so the finally block can close it on every path.
            CloseableHttpClient client = null;
            try {
                JSONObject js = new JSONObject();

                client = HttpClientBuilder.create().build();
                String addUrl = host+"devices/add";
                System.out.println(addUrl);
                HttpPost post = new HttpPost(addUrl);
                // Credentials and subscription id go in the JSON body alongside the form values;
                // the server does not receive them as headers.
                js.put("user_id", usuario.getId());
                js.put("token", usuario.getToken());
                js.put("suscription_id", suscription_id);
                js.put("code", code);
                js.put("name", name);
                js.put("phone", phone);
                js.put("type", tipo);
                js.put("is_kid", is_kid);
                js.put("born", born);
                js.put("genero", genero);

                // Encoding the body as UTF-8 keeps accented characters in names intact.
                StringEntity entity = new StringEntity(js.toString(), "UTF-8");
                post.setEntity(entity);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                // Only a 200 response is parsed; any other status becomes a generic connection
                // error without reading the body.
                if(response.getStatusLine().getStatusCode()==200) {
                    String result = EntityUtils.toString(response.getEntity());

                    // Top-level keys are copied into a string map; only "status" and "error" are
                    // used from it.
                    JSONObject jsonRootObject = new JSONObject(result);
                    Iterator<String> iterator = jsonRootObject.keys();
                    Map<String, String> hm = new HashMap<>();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        hm.put(key,jsonRootObject.getString(key));
                    }
                    // Success requires status "OK"; otherwise the server's error text is kept for
                    // the toast.
                    if(hm.get("status").equals("OK")){
                        return true;
                    }else{
                        error=hm.get("error");
                    }
                }else{
                    error="Error de conexi\u00f3n";
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error=e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error=e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error=e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error=e.getMessage();
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached on every failure path; the only true result is returned from inside the
            // status check.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, so touching the button here is allowed; clearing
            // addDeviceTask lets a later submit start.
            saveBtn.setEnabled(true);
            saveBtn.setText("Guardar");
            addDeviceTask = null;

            if (success) {
                Toast.makeText(getApplicationContext(),"Dispositivo agregado!",Toast.LENGTH_SHORT).show();
                // gpsActivity may be null if that screen is not alive; when present, its device
                // list reloads before this screen finishes.
                if(csednet.gpsActivity!=null) {
                    csednet.gpsActivity.loadDevices();
                }
                finish();
            } else {
                Toast.makeText(getApplicationContext(),this.error,Toast.LENGTH_SHORT).show();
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
