/*
 * Collects a new user's nationality, identity document, names, phone, email, credentials and a
 * country/province/city location, checks them on the device, and sends them as a JSON POST to the
 * server's signup endpoint. Location choices are held in the country, provincia and city fields
 * through the public setCountry, setProvincia and setCity methods, which clear dependent choices
 * when a parent changes. Submission runs attemptSubmit, then registrar, then the SingupTask
 * constructor on the UI thread, then its background request. onPostExecute then opens a login
 * session and the main screen. The singupTask field is non-null only while a request is pending,
 * and this blocks a second submit.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.City;
import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Provincia;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingupActivity extends AppCompatActivity {
    /**
     * Serves as the in-flight marker: attemptSubmit returns early while it is set, and both
     * onPostExecute and onCancelled reset it to null so the form can be submitted again.
     */
    private SingupTask singupTask = null;
    private View mSingupFormView;
    private View mProgressView;

    private EditText signup_cedula, singup_nombres, signup_apellidos, singup_phone, singup_email, singup_username,
            singup_password, singup_confirm_password, signup_passport;

    /**
     * Location state: province depends on country and city on province. The setters below clear
     * the lower levels when a higher level changes, and attemptSubmit refuses to send while any of
     * them is null.
     */
    private Country country = null;
    private Provincia provincia = null;
    private City city = null;

    private Button singup_btn, nacionalidad_btn, city_btn, provincia_btn, country_btn, country_code_btn;

    /**
     * Base service address read from a string resource in onCreate; SingupTask appends "signup" to
     * it with no separator added.
     */
    private String host;

    private TextView country_txt, provincia_txt, city_txt;

    private TextInputLayout cedula_wrapper, passport_wrapper;
    /**
     * Holds the display text of the chosen nationality. It is compared with the ecuatoriano and
     * extranjero string resources to decide which document field is required and which value is
     * sent as "cedula".
     */
    private String _nacionalidad;

    private ProgressDialog progressDialog;

    private boolean ready = false;

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singup);

        ((CSEDnet)getApplication()).singupActivity = this;

        session = new SessionManager(getApplicationContext());

        // Set up the signup form.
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
        // The keyboard action on the last field submits the form only for IME_NULL. Every other
        // action id returns false so the default editor handling still runs.
        singup_confirm_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    attemptSubmit();
                    return true;
                }
                return false;
            }
        });

        country_txt = (TextView) findViewById(R.id.country_txt);
        provincia_txt = (TextView) findViewById(R.id.provincia_txt);
        city_txt = (TextView) findViewById(R.id.city_txt);
        country_txt.setText(getResources().getString(R.string.residency_country));
        provincia_txt.setText(getResources().getString(R.string.residency_provincia));
        city_txt.setText(getResources().getString(R.string.residency_city));

        // The form starts in the Ecuadorian mode: the button label and _nacionalidad are both set
        // to the ecuatoriano string, and the passport field is hidden further down, matching what
        // showNacBox does for that choice.
        nacionalidad_btn = (Button) findViewById(R.id.nacionalidad_btn);
        nacionalidad_btn.setText(getResources().getString(R.string.ecuatoriano));
        _nacionalidad = getResources().getString(R.string.ecuatoriano);
        nacionalidad_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showNacBox();
            }
        });

        // Default country
        country = new Country();
        // Pre-selects a default country so only province and city must be picked; the id is sent
        // to the server as country_id and passed to the province picker.
        country.setId("55fc81823daf8ec471cb43e2");
        country.setName("Ecuador");
        country.setCode("EC");

        country_btn = (Button) findViewById(R.id.country_btn);
        country_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), CountryActivity.class);
                // The "activity" extra tells the picker screen which screen launched it.
                intent.putExtra("activity", "SingupActivity");
                startActivity(intent);
            }
        });
        country_btn.setText(country.getName());

        provincia_btn = (Button) findViewById(R.id.provincia_btn);
        provincia_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // country is set by default in onCreate, so this branch normally opens the picker;
                // the toast covers the case where country is null.
                if (country != null) {
                    Intent intent = new Intent(getApplicationContext(), ProvinciaActivity.class);
                    intent.putExtra("country_id", country.getId());
                    intent.putExtra("activity", "SingupActivity");
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_country_first),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        city_btn = (Button) findViewById(R.id.city_btn);
        city_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // City lookup needs both parent ids, so it is blocked until a province is chosen;
                // country is assumed non-null here because a province can only follow a country.
                if (provincia != null) {
                    Intent intent = new Intent(getApplicationContext(), CityActivity.class);
                    intent.putExtra("country_id", country.getId());
                    intent.putExtra("provincia_id", provincia.getId());
                    intent.putExtra("activity", "SingupActivity");
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_provincia_first),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        country_code_btn = (Button) findViewById(R.id.country_code_btn);
        country_code_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry ends with the dialing prefix in parentheses. The selection callback
                // relies on that format to extract the code.
                ArrayList<String> items = new ArrayList<String>();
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

                MaterialDialog mMaterialDialog = new MaterialDialog.Builder(SingupActivity.this)
                        .title(getResources().getString(R.string.country_code))
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Takes the text between the first "(" and the first ")": for
                                // "Ecuador  (+593)" the button label becomes "+593". SingupTask
                                // later strips the "+" and prefixes the digits to the phone
                                // number.
                                String code = text.toString().substring(text.toString().indexOf("(") + 1, text.toString().indexOf(")"));
                                country_code_btn.setText(code);
                            }
                        })
                        .negativeText(R.string.close)
                        .show();
            }
        });

        cedula_wrapper = (TextInputLayout) findViewById(R.id.cedula_wrapper);
        passport_wrapper = (TextInputLayout) findViewById(R.id.passport_wrapper);
        passport_wrapper.setVisibility(View.GONE);
        
        singup_btn = (Button) findViewById(R.id.singup_btn);
        singup_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        // Read last, after all views are wired; it is only used by SingupTask.doInBackground.
        host = getString(R.string.service_url);
    }

    @Override
    protected void onDestroy() {
        // Another instance may already have replaced the reference, so it is cleared only when it
        // still refers to this one.
        if (((CSEDnet)getApplication()).singupActivity == this) {
            ((CSEDnet)getApplication()).singupActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Stores a chosen country and updates its button. When the id differs from the current one, or
     * none is set, the province and city choices and their labels are reset. Re-choosing the same
     * country keeps them. For example, switching from the default country to another id forces a
     * new province and city pick. The Country object is always rebuilt, so the name and code are
     * refreshed even when the id is unchanged.
     */
    public void setCountry(String _id, String _name, String _code) {
        country_btn.setText(_name);

        if (country == null || !country.getId().equals(_id)) {
            provincia = null;
            city = null;
            provincia_btn.setText("Provincia");
            city_btn.setText("Ciudad");
        }
        country = new Country();
        country.setId(_id); country.setName(_name); country.setCode(_code);
    }

    /**
     * Same pattern one level down: a different province id discards the chosen city, and the same
     * id keeps it. Provincia is replaced either way.
     */
    public void setProvincia(String _id, String _name) {
        provincia_btn.setText(_name);
        if (provincia == null || !provincia.getId().equals(_id)) {
            city = null;
            city_btn.setText("Ciudad");
        }

        provincia = new Provincia();
        provincia.setId(_id); provincia.setName(_name);
    }

    /**
     * The leaf level has nothing dependent to clear, so it just records the city and its label.
     */
    public void setCity(String _id, String _name) {
        city_btn.setText(_name);

        city = new City();
        city.setId(_id); city.setName(_name);
    }

    /**
     * Validates the form and, if everything passes, shows the progress view and starts
     * registration. Errors from an earlier attempt are cleared first so only the current problem
     * is marked.
     */
    private void attemptSubmit() {
        if (singupTask != null) {
            return;
        }

        signup_cedula.setError(null);
        signup_passport.setError(null);
        singup_nombres.setError(null);
        signup_apellidos.setError(null);
        singup_phone.setError(null);
        singup_email.setError(null);
        singup_username.setError(null);
        singup_password.setError(null);
        singup_confirm_password.setError(null);

        // Values are trimmed before every check, so input made only of spaces counts as empty.
        String cedula = signup_cedula.getText().toString().trim();
        String passport = signup_passport.getText().toString().trim();
        String nombres = singup_nombres.getText().toString().trim();
        String apellidos = signup_apellidos.getText().toString().trim();
        String phone = singup_phone.getText().toString().trim();
        String email = singup_email.getText().toString().trim();
        String username = singup_username.getText().toString().trim();
        String password = singup_password.getText().toString().trim();
        String confirm_password = singup_confirm_password.getText().toString().trim();

        // Missing location choices are reported with a toast and stop the method before any field
        // check, since they are buttons and cannot show an inline error.
        if (country == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_country_first),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (provincia == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_provincia_first),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (city == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_city_first), Toast.LENGTH_SHORT).show();
            return;
        }

        // The else-if chain stops at the first failing rule. Only that one field gets an error and
        // focus, and later fields are not checked until it is fixed.
        boolean cancel = false;
        View focusView = null;

        // Document rules depend on nationality. Ecuadorians need a non-empty cedula that passes
        // ValidateIdentity.validar_cedula, while extranjero needs a non-empty passport. The format
        // check only runs after the emptiness checks have passed.
        if (TextUtils.isEmpty(cedula) && _nacionalidad.equals(getResources().getString(R.string.ecuatoriano))) {
            signup_cedula.setError(getString(R.string.error_field_required));
            focusView = signup_cedula;
            cancel = true;
        } else if (TextUtils.isEmpty(passport) && _nacionalidad.equals(getResources().getString(R.string.extranjero))) {
            signup_passport.setError(getString(R.string.error_field_required));
            focusView = signup_passport;
            cancel = true;
        } else if (!ValidateIdentity.validar_cedula(cedula) && _nacionalidad.equals(getResources().getString(R.string.ecuatoriano))) {
            signup_cedula.setError(getString(R.string.error_invalid_identification));
            focusView = signup_cedula;
            cancel = true;
        } else if (TextUtils.isEmpty(nombres)) {
            singup_nombres.setError(getString(R.string.error_field_required));
            focusView = singup_nombres;
            cancel = true;
        } else if (TextUtils.isEmpty(apellidos)) {
            signup_apellidos.setError(getString(R.string.error_field_required));
            focusView = signup_apellidos;
            cancel = true;
        } else if (TextUtils.isEmpty(phone)) {
            singup_phone.setError(getString(R.string.error_field_required));
            focusView = singup_phone;
            cancel = true;
        } else if (phone.length() < 9) {
            singup_phone.setError(getString(R.string.phone_not_valid));
            focusView = singup_phone;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            singup_email.setError(getString(R.string.error_field_required));
            focusView = singup_email;
            cancel = true;
        } else if (email != null && (!email.contains("@") || !email.contains("."))) {
            singup_email.setError(getString(R.string.error_invalid_email));
            focusView = singup_email;
            cancel = true;
        } else if (TextUtils.isEmpty(username)) {
            singup_username.setError(getString(R.string.error_field_required));
            focusView = singup_username;
            cancel = true;
        } else if (username != null && username.contains(" ")) {
            singup_username.setError(getString(R.string.error_invalid_username));
            focusView = singup_username;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            singup_password.setError(getString(R.string.error_field_required));
            focusView = singup_password;
            cancel = true;
        } else if (password.length() <= 4) {
            singup_password.setError(getString(R.string.error_invalid_password));
            focusView = singup_password;
            cancel = true;
        } else if (TextUtils.isEmpty(confirm_password)) {
            singup_confirm_password.setError(getString(R.string.error_field_required));
            focusView = singup_confirm_password;
            cancel = true;
        } else if (!password.equals(confirm_password)) {
            singup_confirm_password.setError(getString(R.string.error_password_not_match));
            focusView = singup_confirm_password;
            cancel = true;
        }

        // focusView is always set whenever cancel is true, because each failing branch assigns
        // both.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            registrar();
        }
    }

    /**
     * Re-reads the form rather than receiving values from attemptSubmit, so it must be called
     * right after validation while the fields are unchanged.
     */
    private void registrar () {
        //send to server
        String cedula = signup_cedula.getText().toString().trim();
        String passport = signup_passport.getText().toString().trim();
        String nombres = singup_nombres.getText().toString().trim();
        String apellidos = signup_apellidos.getText().toString().trim();
        String phone = singup_phone.getText().toString().trim();
        String email = singup_email.getText().toString().trim();
        String username = singup_username.getText().toString().trim();
        String password = singup_password.getText().toString().trim();

        String _cedula = "";
        // Only one document value is sent, under the same "cedula" key: the cedula for Ecuadorians
        // and the passport number for any other nationality text.
        if (_nacionalidad.equals(getResources().getString(R.string.ecuatoriano))) {
            _cedula = cedula;
        } else {
            _cedula = passport;
        }

        // country, provincia and city are non-null here because attemptSubmit returned earlier
        // otherwise. The task keeps only their ids, while onPostExecute reads the names from the
        // activity fields.
        singupTask = new SingupTask(country.getId(), provincia.getId(), city.getId(),  _cedula, nombres, apellidos, phone, email, username, password);
        singupTask.execute((Void) null);
    }

    /**
     * Swaps the form and the spinner. Visibility is applied at once, and again when each fade
     * ends, so the final state holds even if the animation is cut short. On API levels below
     * HONEYCOMB_MR2 it only toggles visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mSingupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mSingupFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSingupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mSingupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Lets the user pick a nationality from the nacionalidades array. The chosen text becomes
     * _nacionalidad and the button label. The Ecuadorian choice shows the cedula input with
     * residency labels, and any other choice shows the passport input with origin labels. The
     * location choices already made are kept.
     */
    public void showNacBox(){
        new MaterialDialog.Builder(this)
                .title(R.string.select_nacionality)
                .items(R.array.nacionalidades)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        _nacionalidad = text.toString();
                        nacionalidad_btn.setText(text);
                        // text is compared with equals against the resource String, so this branch
                        // runs only when the selected item's text matches the ecuatoriano string
                        // exactly.
                        if (text.equals(getResources().getString(R.string.ecuatoriano))) {
                            country_txt.setText(getResources().getString(R.string.residency_country));
                            provincia_txt.setText(getResources().getString(R.string.residency_provincia));
                            city_txt.setText(getResources().getString(R.string.residency_city));
                            cedula_wrapper.setVisibility(View.VISIBLE);
                            passport_wrapper.setVisibility(View.GONE);
                        } else {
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

    /**
     * Builds a blocking indeterminate dialog that cannot be dismissed by back or outside touches.
     * An IllegalStateException while showing it is swallowed.
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (IllegalStateException e){
            //No debe suceder
        }
    }

    /**
     * Runs the signup request off the UI thread. The constructor prepares the payload,
     * doInBackground posts it and fills the user_* and profile fields from the reply, and
     * onPostExecute turns that reply into a session.
     */
    public class SingupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Empty string means no error so far. The constructor sets it from encryption, and
         * doInBackground overwrites it with a server or exception message on failure.
         * onPostExecute shows it in a toast.
         */
        private String error;

        private final String mCedula;
        private final String mNombres;
        private final String mApellidos;
        private final String mTelefono;
        private final String mEmail;
        private final String mUsername;
        private String mPassword;

        private String country_id, provincia_id, city_id;
        private String user_id;
        private String user_device_id;
        private String user_date_joined;
        private String user_last_login;
        private boolean user_is_client;
        private String user_token;
        private boolean user_is_gob;
        private boolean user_is_resource;
        private boolean user_is_supervisor;

        /**
         * Optional profile fields. They stay null unless the server's user object contains the
         * matching key.
         */
        private String fullname;
        private String gender;
        private String address;
        private String dob;
        private String civilState;

        SingupTask(String _country_id, String _provincia_id, String _city_id, String cedula, String nombres, String apellidos,
                   String telefono, String email, String username, String password) {
            this.country_id = _country_id;
            this.provincia_id = _provincia_id;
            this.city_id = _city_id;

            mCedula = cedula;
            mNombres = nombres;
            mApellidos = apellidos;
            // Runs on the UI thread because it reads the country-code button. Non-digits are
            // removed, then leading zeros are dropped when a digit follows. For example, code
            // "+593" and "099 123 4567" give "593" + "991234567" = "593991234567". A lone "0"
            // stays "0" because the lookahead needs a following digit.
            mTelefono = country_code_btn.getText().toString().replace("+", "") + telefono.replaceAll("\\D", "").replaceFirst("^0+(?=\\d)", "");
            mEmail = email;
            mUsername = username;
            try {
                // The password is sent encrypted with AESCrypt, keyed by the salt string resource.
                // If encryption throws, error holds the message and doInBackground returns false
                // without any network call.
                mPassword = AESCrypt.encrypt(getString(R.string.salt), password);
                error = "";
            } catch (GeneralSecurityException e){
                //handle error
                error = e.getMessage();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A non-empty error from the constructor skips the request and reports failure
            // straight away.
            if (error.equals("")) {
                CloseableHttpClient client = null;
                try {
                    JSONObject json = new JSONObject();

                    client = HttpClientBuilder.create().build();
                    String url = host + "signup";
                    HttpPost post = new HttpPost(url);
                    // nacionalidad is read from the activity field at the moment this runs, unlike
                    // the other values, which were captured in the constructor.
                    json.put("nacionalidad", _nacionalidad);
                    json.put("country_id", country_id);
                    json.put("provincia_id", provincia_id);
                    json.put("city_id", city_id);
                    json.put("cedula", mCedula);
                    json.put("nombres", mNombres);
                    json.put("apellidos", mApellidos);
                    json.put("telefono", mTelefono);
                    json.put("email", mEmail);
                    json.put("username", mUsername);
                    json.put("password", mPassword);
                    StringEntity se = new StringEntity(json.toString(), "UTF-8");
                    post.setEntity(se);
                    post.setHeader("Accept", "application/json");
                    post.setHeader("Content-type", "application/json");

                    HttpResponse response = client.execute(post);
                    // Any status other than 200 is reported with the same generic connection
                    // message, whatever the body holds.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject json2 = new JSONObject(result);
                        Iterator<?> keys2 = json2.keys();
                        Map<String, String> dato2 = new HashMap<String, String>();
                        // Flattens the top-level reply into strings with getString. A nested
                        // object such as "user" is kept as its JSON text and parsed again below.
                        while( keys2.hasNext() ) {
                            String key = (String)keys2.next();
                            String value = json2.getString(key);
                            dato2.put(key, value);
                        }

                        String status = dato2.get("status");
                        // An "OK" status means the account was created and the reply carries a
                        // "user" object. Any other status takes its message from the "error" key.
                        if (status.equals("OK")) {
                            String user = dato2.get("user");
                            JSONObject json3 = new JSONObject(user);

                            Iterator<?> keys3 = json3.keys();
                            Map<String, String> dato3 = new HashMap<String, String>();
                            while( keys3.hasNext() ) {
                                String key = (String)keys3.next();
                                String value = json3.getString(key);
                                dato3.put(key, value);
                            }

                            user_id = dato3.get("_id");
                            user_device_id = dato3.get("device_id");
                            user_date_joined = dato3.get("date_joined");
                            user_last_login = dato3.get("last_login");
                            // Boolean.parseBoolean gives true only for "true" (ignoring case), so
                            // a missing or differently spelled flag reads as false.
                            user_is_client = Boolean.parseBoolean(dato3.get("is_client"));
                            user_token = dato3.get("token");
                            user_is_gob = Boolean.parseBoolean(dato3.get("is_gob"));
                            user_is_resource = Boolean.parseBoolean(dato3.get("is_resource"));
                            user_is_supervisor = Boolean.parseBoolean(dato3.get("is_supervisor"));
                            if (dato3.get("fullname") != null) fullname = dato3.get("fullname");
                            if (dato3.get("gender") != null) gender = dato3.get("gender");
                            if (dato3.get("address") != null) address = dato3.get("address");
                            if (dato3.get("dob") != null) dob = dato3.get("dob");
                            if (dato3.get("civilState") != null) civilState = dato3.get("civilState");

                            return true;
                        } else {
                            error = dato2.get("error");
                            return false;
                        }
                    } else {
                        error = "Error de conexión";
                        return false;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    return false;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    return false;
                } finally {
                    if (client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before anything else so a later submit is accepted whether this one
            // succeeded or failed.
            singupTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.thanks), Toast.LENGTH_SHORT).show();

                // Starts the logged-in session from the form values plus the server's user fields.
                // The location ids and names come from the activity's current country, provincia
                // and city, and the fixed values "", "gratuito" and false fill the remaining
                // slots.
                session.createLoginSession(user_id, "", "gratuito", _nacionalidad,
                        country.getId(), country.getName(),
                        provincia.getId(), provincia.getName(),
                        city.getId(), city.getName(),
                        mCedula, mNombres, mApellidos, mTelefono,
                        mEmail, mUsername,
                        user_device_id, user_date_joined, user_last_login,
                        user_is_client, user_token, user_is_gob, user_is_resource, user_is_supervisor,
                        false, fullname, gender, address, dob, civilState);

                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                // After opening the main screen, this screen is finished, and so is the login
                // screen if LoginActivity.fa holds one, so back does not return to either.
                finish();
                if (LoginActivity.fa != null) LoginActivity.fa.finish();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * On cancellation no result is processed; the task marker and the progress view are reset
         * so the form is usable again.
         */
        @Override
        protected void onCancelled() {
            singupTask = null;
            showProgress(false);
        }
    }
}
