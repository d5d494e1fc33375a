/*
 * Collects a new person's identity, contact, login and location data on a form, checks it, and
 * posts it as JSON to the service's usuarios/create endpoint under a subscription. Country,
 * province and city are chosen on separate picker screens and delivered back through the public
 * setters, which also clear dependent choices when a parent choice changes. A nationality dialog
 * switches between cedula and passport entry. attemptSubmit validates, then starts an AsyncTask
 * that encrypts the password, sends the request off the UI thread, and on success refreshes the
 * user list held on the application object and closes the screen.
 */
package app.securityapp.securityapp.usuarios;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.CityActivity;
import app.securityapp.securityapp.CountryActivity;
import app.securityapp.securityapp.ProvinciaActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.City;
import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Provincia;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.ValidateIdentity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.scottyab.aescrypt.AESCrypt;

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
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself on the application object for its lifetime, so other screens can
 * reach this form while it exists.
 */
public class AddPersonaActivity extends AppCompatActivity
{
    /**
     * Shared application object; holds the reference to this activity and the users list screen
     * that is refreshed after a successful create.
     */
    private CSEDnet csednet;

    private String host;
    SessionManager session;
    private EditText signup_cedula;
    private EditText signup_passport;
    private EditText singup_nombres;
    private EditText signup_apellidos;
    private EditText singup_phone;
    private EditText singup_email;
    private EditText singup_username;
    private EditText singup_password;
    private EditText singup_confirm_password;
    private Button country_btn;
    private Button provincia_btn;
    private Button city_btn;
    private Button nacionalidad_btn;

    private TextInputLayout cedula_wrapper;
    private TextInputLayout passport_wrapper;
    private TextView country_txt;
    private TextView provincia_txt;
    private TextView city_txt;

    /**
     * Non-null only while a submission is running; attemptSubmit uses it to ignore repeated taps,
     * and onPostExecute and onCancelled reset it.
     */
    private AddPersonaTask addPersonaTask = null;
    private View mSingupFormView;
    private View mProgressView;

    /**
     * Location choices must be made in order country, province, city; setCountry and setProvincia
     * null out the lower levels when a parent changes.
     */
    private Country country = null;
    private Provincia provincia = null;
    private City city = null;
    /**
     * Holds the displayed text of the chosen nationality, compared against the ecuatoriano and
     * extranjero string resources to pick which identity field is required and sent.
     */
    private String _nacionalidad;
    /**
     * Subscription the new person is added to; read from the launching intent and sent unchanged,
     * so it is null if the caller gave no extra.
     */
    private String suscription_id;

    /**
     * Carries only the session's id and token, which authenticate the create request.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_persona);

        // Read before anything else so it is available to the background task later.
        suscription_id = getIntent().getStringExtra("suscription_id");

        setTitle(getResources().getString(R.string.add_new_user));
        csednet = (CSEDnet) getApplication();
        csednet.addPersonaActivity = this;

        // The stored session details supply the caller's id and token for the request body.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Set up the form.
        mSingupFormView = findViewById(R.id.singup_form);
        mProgressView = findViewById(R.id.loading_progress);

        signup_cedula = (EditText) findViewById(R.id.signup_cedula);
        signup_passport = (EditText) findViewById(R.id.signup_passport);
        singup_nombres = (EditText) findViewById(R.id.singup_nombres);
        signup_apellidos = (EditText) findViewById(R.id.signup_apellidos);
        singup_phone = (EditText) findViewById(R.id.singup_phone);

        singup_email = (EditText) findViewById(R.id.singup_email);
        singup_username = (EditText) findViewById(R.id.singup_username);
        singup_password = (EditText) findViewById(R.id.singup_password);
        singup_confirm_password = (EditText) findViewById(R.id.singup_confirm_password);
        // Lets the keyboard action on the last field submit the form directly.
        singup_confirm_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // An action id of 0 is EditorInfo.IME_NULL, reported for example by an Enter key
                // press; other actions fall through to default handling.
                if (id == 0) {
                    attemptSubmit();
                    return true;
                }
                return false;
            }
        });

        country_txt = (TextView) findViewById(R.id.country_txt);
        provincia_txt = (TextView) findViewById(R.id.provincia_txt);
        city_txt = (TextView) findViewById(R.id.city_txt);

        // A default country with fixed id, name and code is preset so the province picker can open
        // before any country is chosen.
        country = new Country();
        country.setId("55fc81823daf8ec471cb43e2");
        country.setName("Ecuador");
        country.setCode("EC");

        country_txt.setText(getResources().getString(R.string.residency_country));
        provincia_txt.setText(getResources().getString(R.string.residency_provincia));
        city_txt.setText(getResources().getString(R.string.residency_city));

        nacionalidad_btn = (Button) findViewById(R.id.nacionalidad_btn);

        // Ecuadorian is the initial nationality, matching the visible cedula field and hidden
        // passport field set up below.
        nacionalidad_btn.setText(getResources().getString(R.string.ecuatoriano));
        _nacionalidad = getResources().getString(R.string.ecuatoriano);

        nacionalidad_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNacBox();
            }
        });

        // Each picker is told which screen launched it through the "activity" extra.
        country_btn = (Button) findViewById(R.id.country_btn);
        country_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), CountryActivity.class);
                i.putExtra("activity", "AddPersonaActivity");
                startActivity(i);
            }
        });

        // Provinces are filtered by the current country id; with the preset default country, the
        // null branch is only reachable if country is cleared elsewhere.
        provincia_btn = (Button) findViewById(R.id.provincia_btn);
        provincia_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(country != null)
                {
                    Intent i = new Intent(getApplicationContext(), ProvinciaActivity.class);
                    i.putExtra("country_id", country.getId());
                    i.putExtra("activity", "AddPersonaActivity");
                    startActivity(i);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_country_first), Toast.LENGTH_SHORT).show();
                }
            }
        });

        city_btn = (Button) findViewById(R.id.city_btn);
        city_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // City needs both a country and a province id, so it is blocked until setProvincia
                // has run.
                if(provincia != null) {
                    Intent i = new Intent(getApplicationContext(), CityActivity.class);
                    i.putExtra("country_id", country.getId());
                    i.putExtra("provincia_id", provincia.getId());
                    i.putExtra("activity", "AddPersonaActivity");
                    startActivity(i);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_provincia_first), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cedula_wrapper = (TextInputLayout) findViewById(R.id.cedula_wrapper);
        passport_wrapper = (TextInputLayout) findViewById(R.id.passport_wrapper);
        // Hidden at start because the default nationality uses the cedula field instead.
        passport_wrapper.setVisibility(View.GONE);

        Button mSignInButton = (Button) findViewById(R.id.singup_btn);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        // Base service URL; the task appends "usuarios/create", so the resource value is expected
        // to end with a slash.
        host = getString(R.string.service_url);
    }

    /**
     * Replaces the chosen country and updates its button. If the id differs from the current one,
     * the province and city are cleared and their buttons reset, because they belong to the old
     * country; picking the same country again keeps them.
     */
    public void setCountry(String id, String name, String code)
    {
        country_btn.setText(name);
        // Example: current id A, new id B gives provincia and city null; new id A leaves both as
        // they were.
        if (country == null || !country.getId().equals(id)) {
            provincia = null;
            city = null;
            provincia_btn.setText("Provincia");
            city_btn.setText("Ciudad");
        }
        country = new Country();
        country.setId(id);
        country.setName(name);
        country.setCode(code);
    }

    /**
     * Same rule one level down: a different province clears the city, the same province keeps it.
     */
    public void setProvincia(String id, String name)
    {
        provincia_btn.setText(name);
        if (provincia == null || !provincia.getId().equals(id)) {
            city = null;
            city_btn.setText("Ciudad");
        }
        provincia = new Provincia();
        provincia.setId(id);
        provincia.setName(name);
    }

    /**
     * Lowest level, so nothing below it needs clearing.
     */
    public void setCity(String id, String name)
    {
        city_btn.setText(name);
        city = new City();
        city.setId(id);
        city.setName(name);
    }

    /**
     * Validates the form and, if everything passes, shows the progress view and starts the create
     * task. Location selections are checked first with a toast each; field errors then go through
     * a single else-if chain, so only the first failing field gets an error and focus.
     */
    private void attemptSubmit() {
        // A task already in flight means a request is being sent, so extra taps are ignored.
        if (addPersonaTask != null) {
            return;
        }

        // Clears errors left from the previous attempt so only the current failure is shown.
        signup_cedula.setError(null);
        signup_passport.setError(null);
        singup_nombres.setError(null);
        signup_apellidos.setError(null);
        singup_phone.setError(null);
        singup_email.setError(null);
        singup_username.setError(null);
        singup_password.setError(null);
        singup_confirm_password.setError(null);

        // Every value is trimmed, so whitespace-only input counts as empty and the password is
        // compared and sent trimmed.
        String cedula = signup_cedula.getText().toString().trim();
        String passport = signup_passport.getText().toString().trim();
        String nombres = singup_nombres.getText().toString().trim();
        String apellidos = signup_apellidos.getText().toString().trim();
        String telefono = singup_phone.getText().toString().trim();
        String email = singup_email.getText().toString().trim();
        String username = singup_username.getText().toString().trim();
        String password = singup_password.getText().toString().trim();
        String confirm_password = singup_confirm_password.getText().toString().trim();

        // Any missing location level stops submission with a toast instead of a field error.
        if(country == null)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_country_first), Toast.LENGTH_SHORT).show();
            return;
        }

        if(provincia == null)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_provincia_first), Toast.LENGTH_SHORT).show();
            return;
        }

        if(city == null)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_city_first), Toast.LENGTH_SHORT).show();
            return;
        }

        // cancel marks a failed check and focusView is the field that receives focus afterwards.
        boolean cancel = false;
        View focusView = null;

        // The identity rules depend on nationality: Ecuadorians need a non-empty, valid cedula,
        // foreigners a non-empty passport. Example: extranjero with empty passport skips this
        // branch and fails on the next one.
        if (TextUtils.isEmpty(cedula) && _nacionalidad.equals(getResources().getString(R.string.ecuatoriano))) {
            signup_cedula.setError(getString(R.string.error_field_required));
            focusView = signup_cedula;
            cancel = true;
        }

        else if (TextUtils.isEmpty(passport) && _nacionalidad.equals(getResources().getString(R.string.extranjero))) {
            signup_passport.setError(getString(R.string.error_field_required));
            focusView = signup_passport;
            cancel = true;
        }
        else if(!ValidateIdentity.validar_cedula(cedula) && _nacionalidad.equals(getResources().getString(R.string.ecuatoriano)))
        {
            // Reached for a non-empty cedula with Ecuadorian nationality that ValidateIdentity
            // rejects.
            signup_cedula.setError(getString(R.string.error_invalid_identification));
            focusView = signup_cedula;
            cancel = true;
        }
        else if (TextUtils.isEmpty(nombres)) {
            singup_nombres.setError(getString(R.string.error_field_required));
            focusView = singup_nombres;
            cancel = true;
        }
        else if (TextUtils.isEmpty(apellidos)) {
            signup_apellidos.setError(getString(R.string.error_field_required));
            focusView = signup_apellidos;
            cancel = true;
        }
        else if (TextUtils.isEmpty(telefono)) {
            singup_phone.setError(getString(R.string.error_field_required));
            focusView = singup_phone;
            cancel = true;
        }
        else if (TextUtils.isEmpty(email)) {
            singup_email.setError(getString(R.string.error_field_required));
            focusView = singup_email;
            cancel = true;
        } else if (!(email.contains("@") && email.contains("."))) {
            singup_email.setError(getString(R.string.error_invalid_email));
            focusView = singup_email;
            cancel = true;
        }
        else if (TextUtils.isEmpty(username)) {
            singup_username.setError(getString(R.string.error_field_required));
            focusView = singup_username;
            cancel = true;
        }
        else if (username.contains(" ")) {
            singup_username.setError(getString(R.string.error_invalid_username));
            focusView = singup_username;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            singup_password.setError(getString(R.string.error_field_required));
            focusView = singup_password;
            cancel = true;
        }
        else if (password.length()<=4) {
            singup_password.setError(getString(R.string.error_invalid_password));
            focusView = singup_password;
            cancel = true;
        }
        else if (TextUtils.isEmpty(confirm_password)) {
            singup_confirm_password.setError(getString(R.string.error_field_required));
            focusView = singup_confirm_password;
            cancel = true;
        }
        else if (!password.equals(confirm_password)) {
            singup_confirm_password.setError(getString(R.string.error_password_not_match));
            focusView = singup_confirm_password;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is hidden before the task starts, so it cannot be edited while the request
            // is sent.
            showProgress(true);
            // The identity sent is the cedula for Ecuadorian nationality and the passport for any
            // other choice, and the task sends it under the same "cedula" key.
            addPersonaTask = new AddPersonaTask(country.getId(), provincia.getId(), city.getId(),
                _nacionalidad.equals(getResources().getString(R.string.ecuatoriano)) ? cedula : passport,
                nombres, apellidos, telefono, email, username, password);
            addPersonaTask.execute((Void) null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's home/up button closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference only if it still points to this instance, so a newer
        // instance that registered itself is not cleared.
        if (csednet.addPersonaActivity == this) {
            csednet.addPersonaActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Swaps the form and the progress indicator: show true hides the form and shows progress,
     * false does the opposite.
     */
    public void showProgress(final boolean show) {
        // On API 13 and above the views fade using the system's short animation duration; the end
        // listeners apply the final visibility again once each fade finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mSingupFormView.setVisibility(show ? View.GONE : View.VISIBLE);

            mSingupFormView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {mSingupFormView.setVisibility(show ? View.GONE : View.VISIBLE);}
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);}
            });
        } else {
            // Older versions switch visibility directly with no animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mSingupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Inner, non-static task, so it reads host, usuario, _nacionalidad and suscription_id from the
     * activity when it runs, and its callbacks touch the activity's views on the UI thread.
     */
    public class AddPersonaTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Ids of the chosen country, province and city, not the model objects the activity holds
         * under the same names.
         */
        private String country;
        private String provincia;
        private String city;
        private final String mCedula;
        private final String mNombres;
        private final String mApellidos;
        private final String mTelefono;
        private final String mEmail;
        private final String mUsername;
        private String mPassword;
        /**
         * Empty string means no failure so far; otherwise holds the message shown in the failure
         * toast.
         */
        private String error;

        /**
         * Runs on the calling thread. The password is AES-encrypted with a resource string as the
         * key; an encryption failure is stored in error, and doInBackground then returns false
         * before any request is made.
         */
        AddPersonaTask(String country, String provincia, String city, String cedula, String nombres, String apellidos, String telefono, String email, String username, String password) {
            this.country = country;
            this.provincia = provincia;
            this.city = city;
            mCedula = cedula;
            mNombres = nombres;
            mApellidos = apellidos;
            mTelefono = telefono;
            mEmail = email;
            mUsername = username;
            try {
                mPassword = AESCrypt.encrypt(getString(R.string.salt), password);
                error = "";
            } catch (GeneralSecurityException e) {
                error = e.getMessage();
            }
        }

        /**
         * Builds the JSON body, posts it with JSON Accept and Content-type headers, and turns the
         * reply into true or false. Failures store a message in error instead of throwing.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Stops here if the constructor could not encrypt the password.
            if(!error.equals("")) return false;
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonObject = new JSONObject();
                String url = host+"usuarios/create";
                System.out.println(url);
                HttpPost post = new HttpPost(url);
                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());

                // Nationality is sent as the displayed text of the chosen item.
                jsonObject.put("nacionalidad", _nacionalidad);
                jsonObject.put("suscription_id", suscription_id);

                jsonObject.put("country_id", country);
                jsonObject.put("provincia_id", provincia);
                jsonObject.put("city_id", city);
                // Holds the passport instead of the cedula for non-Ecuadorian nationality, as
                // chosen in attemptSubmit.
                jsonObject.put("cedula", mCedula);
                jsonObject.put("nombres", mNombres);
                jsonObject.put("apellidos", mApellidos);
                jsonObject.put("telefono", mTelefono);
                jsonObject.put("email", mEmail);
                jsonObject.put("username", mUsername);
                jsonObject.put("password", mPassword);

                // The body is encoded as UTF-8 so accented names survive the request.
                StringEntity postingString = new StringEntity(jsonObject.toString(), "UTF-8");

                post.setEntity(postingString);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only HTTP 200 is parsed; any other status gives a fixed connection-error
                // message.
                if(statusCode == 200)
                {
                    String strResult = EntityUtils.toString(response.getEntity());
                    JSONObject jsonMainNode = new JSONObject(strResult);
                    // Copies every top-level key into a map as a string; getString converts
                    // non-string values, for example 1 becomes "1".
                    Iterator<String> iterator = jsonMainNode.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while( iterator.hasNext() )
                    {
                        String key = iterator.next();
                        map.put(key, jsonMainNode.getString(key));
                    }

                    // The body must contain a "status" key; only the value "OK" counts as success,
                    // anything else uses the server's "error" value as the message.
                    if(map.get("status").equals("OK"))
                    {
                        return true;
                    }
                    else
                    {
                        error = map.get("error");
                        return false;
                    }
                }
                else
                {
                    error = "Error de conexión";
                    return false;
                }
            }
            catch (UnsupportedEncodingException e) {
                // Each failure type keeps its exception message for the toast and reports failure
                // instead of letting the exception escape.
                e.printStackTrace();
                error = e.getMessage();
                return false;
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            }
            catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            }
            finally {
                // The client is closed whether the request succeeded, failed or threw.
                try { httpClient.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        /**
         * Runs on the UI thread after the request finishes, so it can update views and finish the
         * activity.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // Reset first so a new submission is allowed after a failure.
            addPersonaTask = null;
            showProgress(false);

            if (success) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_created_successfully) , Toast.LENGTH_SHORT).show();

                // Reloads the user list on the screen held by the application object before this
                // screen closes, so the new person appears there.
                csednet.usuariosActivity.loadUsuarios();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A cancelled task only restores the form; no toast is shown.
         */
        @Override
        protected void onCancelled() {
            addPersonaTask = null;
            showProgress(false);
        }
    }

    /**
     * Opens a list dialog of nationalities; picking one updates the stored value and button text
     * and switches the labels and identity field. Closing the dialog without a choice leaves
     * everything unchanged.
     */
    public void showNacBox() {
        new MaterialDialog.Builder(this)
            .title(R.string.select_nacionality)
            .items(R.array.nacionalidades)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    _nacionalidad = text.toString();
                    nacionalidad_btn.setText(_nacionalidad);
                    // Ecuadorian wording uses residency labels and the cedula field; any other
                    // choice uses origin labels and the passport field.
                    if(text.equals(getResources().getString(R.string.ecuatoriano))) {
                        country_txt.setText(getResources().getString(R.string.residency_country));
                        provincia_txt.setText(getResources().getString(R.string.residency_provincia));
                        city_txt.setText(getResources().getString(R.string.residency_city));
                        cedula_wrapper.setVisibility(View.VISIBLE);
                        passport_wrapper.setVisibility(View.GONE);
                    }else{
                        // Any non-Ecuadorian item, whatever its text, switches to origin labels
                        // and shows the passport field.
                        country_txt.setText(getResources().getString(R.string.origin_country));
                        provincia_txt.setText(getResources().getString(R.string.origin_provincia));
                        city_txt.setText(getResources().getString(R.string.origin_city));
                        cedula_wrapper.setVisibility(View.GONE);
                        passport_wrapper.setVisibility(View.VISIBLE);
                    }
                }
            })
            .negativeText(R.string.action_close)
            .show();
    }
}
