/*
 * Runs the screen for adding an emergency contact: the user types a name and local number and
 * picks a dialing code from a dialog, which is stored as the text of the code button. On submit,
 * attemptSubmit checks the fields and starts an AddPhoneTask, which joins the code and number and
 * POSTs them with the session's user id and token to the "phones/add" service as JSON. The task's
 * result comes back on the UI thread in onPostExecute. On success it clears the form, asks the
 * registered EmergencyPhonesActivity to reload its list, and closes this screen; on failure it
 * shows the server or exception message in a toast.
 */
package app.securityapp.securityapp.phones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.afollestad.materialdialogs.MaterialDialog;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneActivity extends AppCompatActivity {

    /**
     * Non-null only while a request is in flight; attemptSubmit returns early when it is set, and
     * onPostExecute and onCancelled reset it so the next submit can start.
     */
    private AddPhoneTask addPhoneTask = null;

    SessionManager session;
    /**
     * Holds only the id and token read from the session, which every request sends to identify the
     * user.
     */
    private User usuario = new User();
    /**
     * Base service URL read from resources in onCreate; the task appends "phones/add" to it, so it
     * is expected to end with a slash.
     */
    private String host;

    private EditText name_txt;
    private EditText phone_txt;
    private Button country_code_btn;
    private Button add_btn;
    private View mProgressView;
    private View mAddPhoneFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone);
        setTitle("Agregar contacto");

        // The session is read once here, so the id and token stay fixed for the life of this
        // screen.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        mAddPhoneFormView = findViewById(R.id.add_phone_form);
        mProgressView = findViewById(R.id.loading_progress);

        name_txt = (EditText) findViewById(R.id.value);
        phone_txt = (EditText) findViewById(R.id.phone);
        country_code_btn = (Button) findViewById(R.id.country_code_btn);
        // Each tap rebuilds the list of "Country  (+code)" labels and opens a single-choice
        // dialog; closing it without a choice leaves the button text unchanged.
        country_code_btn.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<>();
            items.add("Argentina  (+54)");
            items.add("Australia  (+61)");
            items.add("Brasil  (+55)");
            items.add("Canadá  (+1)");
            items.add("Chile  (+56)");
            items.add("China  (+86)");
            items.add("Colombia  (+57)");
            items.add("Dinamarca  (+45)");
            items.add("Egipto  (+20)");
            items.add("Ecuador  (+593)");
            items.add("Emiratos Árabes Unidos  (+971)");
            items.add("España  (+34)");
            items.add("Estados Unidos  (+1)");
            items.add("Filipinas  (+63)");
            items.add("Francia  (+33)");
            items.add("India  (+91)");
            items.add("Indonesia  (+62)");
            items.add("Irlanda  (+353)");
            items.add("Italia  (+39)");
            items.add("Japón  (+81)");
            items.add("Malasia  (+60)");
            items.add("México  (+52)");
            items.add("Nigeria  (+234)");
            items.add("Noruega  (+47)");
            items.add("Nueva Zelanda  (+64)");
            items.add("Países Bajos  (+31)");
            items.add("Pakistán  (+92)");
            items.add("Perú  (+51)");
            items.add("Portugal  (+351)");
            items.add("Reino Unido  (+44)");
            items.add("Rusia  (+7)");
            items.add("Singapur  (+65)");
            items.add("Sudáfrica  (+27)");
            items.add("Suecia  (+46)");
            items.add("Suiza  (+41)");
            items.add("Tailandia  (+66)");
            items.add("Turquía  (+90)");
            items.add("Venezuela  (+58)");

            new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.country_code))
                    .items(items)
                    .itemsCallback((dialog1, view, which, text) -> {
                        // Keep only the code between the parentheses, e.g. "+54"
                        String code = text.toString().substring(text.toString().indexOf("(")+1, text.toString().indexOf(")"));
                        // The button text is the only place the chosen code is kept; AddPhoneTask
                        // reads it back when the submit starts.
                        country_code_btn.setText(code);
                    }).negativeText(R.string.close).show();
        });

        add_btn = (Button) findViewById(R.id.add);
        add_btn.setOnClickListener(v -> {
            attemptSubmit();
        });

        host = getString(R.string.service_url);
    }

    /**
     * Validates the form and starts at most one AddPhoneTask at a time, showing the progress view
     * while it runs.
     */
    private void attemptSubmit() {
        if (addPhoneTask != null) {
            return;
        }

        // Reset errors.
        name_txt.setError(null);
        phone_txt.setError(null);

        // Store values at the time of the submit attempt.
        String name = name_txt.getText().toString().trim();
        String phone = phone_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Checks stop at the first failure, so only one field gets an error and the focus; with an
        // empty name and the phone "123", only the name is marked.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        } else if (TextUtils.isEmpty(phone)) {
            phone_txt.setError(getString(R.string.error_field_required));
            focusView = phone_txt;
            cancel = true;
        } else if (phone.length() < 9) {
            phone_txt.setError(getString(R.string.phone_not_valid));
            focusView = phone_txt;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // A new task is built for every submit because an AsyncTask instance can be executed
            // only once.
            addPhoneTask = new AddPhoneTask(name, phone);
            addPhoneTask.execute((Void) null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one add request off the UI thread and reports the outcome back through error and the
     * Boolean result.
     */
    public class AddPhoneTask extends AsyncTask<Void, Void, Boolean> {

        private String name;
        private String value;
        private String error;

        AddPhoneTask(String param_name, String param_value) {
            this.name = param_name;
            // The code loses its "+" and the parsed local number is appended: "+54" with
            // "0112345678" gives "54" + "112345678" = "54112345678".
            this.value = country_code_btn.getText().toString().replace("+", "");
            // Parsing drops leading zeros of the local number
            this.value += String.valueOf(Long.parseLong(param_value));
            // An empty error means no failure yet; any failure path in doInBackground replaces it
            // with the text that onPostExecute shows.
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")){
                return false;
            }
            // The client is built before the try block so the finally clause can close it on every
            // return path.
            CloseableHttpClient httpclient = HttpClientBuilder.create().build();
            try {
                JSONObject data = new JSONObject();
                String URL = host + "phones/add";
                System.out.println(URL);
                HttpPost request = new HttpPost(URL);
                data.put("user_id", usuario.getId());
                data.put("token", usuario.getToken());
                // The name goes up in upper case; value holds digits only, country code first.
                data.put("name", name.toUpperCase());
                data.put("value", value);
                // Encoding the body as UTF-8 keeps accented letters in names intact.
                request.setEntity(new StringEntity(data.toString(),"UTF-8"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(request);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity entity = response.getEntity();

                    String result = EntityUtils.toString(entity);
                    // Every top-level value is copied into a string map; a "status" of "OK" means
                    // success, and otherwise the "error" value becomes the message.
                    JSONObject json = new JSONObject( result );

                    Iterator<String> keys = json.keys();
                    Map<String, String> fields = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        fields.put( key, json.getString( key ) );
                    }
                    if(fields.get("status").equals("OK")){
                        return true;
                    }else{
                        error = fields.get("error");
                        return false;
                    }
                }else {
                    // A non-200 reply keeps the body unread, falls through to return false, and
                    // shows a generic connection message.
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
                try {
                    httpclient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets the user submit again after a failure.
            addPhoneTask = null;
            showProgress(false);

            if (success) {
                name_txt.setText("");
                phone_txt.setText("");
                Toast.makeText(getApplicationContext(), "Teléfono agregado exitosamente", Toast.LENGTH_SHORT).show();
                // The list screen registers itself on the application object, so it can reload and
                // show the new contact before this screen closes.
                if (((CSEDnet) getApplication()).emergencyPhonesActivity != null) {
                    ((CSEDnet) getApplication()).emergencyPhonesActivity.loadPhones();
                }
                finish();
            } else {
                // On failure the form keeps its contents so the user can correct them and retry.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task resets the same state as a finished one, hiding the progress view
            // and allowing a new submit.
            addPhoneTask = null;
            showProgress(false);
        }
    }

    /**
     * Swaps the form and the progress view; the form is hidden while a request runs and shown
     * again when it ends.
     */
    public void showProgress(final boolean show){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the final state is
            // correct even if the animation is cut short.
            mAddPhoneFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mAddPhoneFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mAddPhoneFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Below HONEYCOMB_MR2 the view animation API is not used, so the two views are simply
            // toggled.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mAddPhoneFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

}
