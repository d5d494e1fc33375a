/*
 * Shows and edits the signed-in user's profile. onCreate fills an in-memory User and the form
 * fields from SessionManager's stored details. It also stores this instance in the CSEDnet
 * application's profileActivity field, where other screens can reach the public setCountry,
 * setProvincia and setCity setters. A new avatar is picked through a PickerBuilder dialog,
 * uploaded with a Volley POST, then polled with HEAD requests until its URL answers. Submitting
 * validates the location selection and the fields, then runs UpdateProfileTask off the main
 * thread; on success the whole session is rewritten from the response and local state, and the
 * updateProfileTask field blocks a second submit meanwhile.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.City;
import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Provincia;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.FilePath;
import app.securityapp.securityapp.util.PickerBuilder;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.Utils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the profile form plus a full-screen progress view that showProgress(boolean)
 * swaps in while an update runs.
 */
public class ProfileActivity extends AppCompatActivity {

    // UI references.
    private View mProfileFormView;
    private View mProgressView;
    private EditText profile_cedula;
    private EditText profile_nombres;
    private EditText profile_apellidos;
    private EditText profile_phone;
    private EditText profile_email;
    private EditText profile_username;
    private TextView country_txt;
    private TextView provincia_txt;
    private TextView city_txt;
    private Button country_btn;
    private Button provincia_btn;
    private Button city_btn;
    private CircularImageView avatar;
    private Button profile_btn;

    /**
     * Non-null only while an update is in flight; attemptSubmit returns early while it is set, and
     * onPostExecute and onCancelled reset it.
     */
    private ProfileActivity.UpdateProfileTask updateProfileTask = null;
    private String host;
    /**
     * Base prefix for avatar images; a stored filename is appended directly, so images_url +
     * "abc.jpg" is the URL Picasso loads and the poller checks.
     */
    private String images_url = "";
    /**
     * Main-thread handler that carries the avatar polling runnable; onDestroy removes everything
     * queued on it.
     */
    private Handler mHandler;
    /**
     * Self-rescheduling check built anew for each successful upload, so a later upload replaces
     * the runnable that reposts itself.
     */
    private Runnable validatingURL;
    SessionManager session;
    /**
     * Current location selection; null means a change higher up cleared it, which blocks submit
     * until it is picked again.
     */
    private Country country = null;
    private Provincia provincia = null;
    private City city = null;

    /**
     * In-memory copy of the session user; its avatar changes after an upload and again from the
     * update response.
     */
    private User usuario = new User();
    /**
     * Set by showProgress(String) on each call; both upload listeners dismiss whichever dialog
     * this last holds.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ((CSEDnet) this.getApplication()).profileActivity = this;

        session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        usuario.setPerfil(user.get("perfil"));
        usuario.setNacionality(user.get("nacionalidad"));
        usuario.setAvatar(user.get("avatar"));
        usuario.setFullname(user.get("fullname"));
        usuario.setGender(user.get("gender"));
        usuario.setAddress(user.get("address"));
        usuario.setDob(user.get("dob"));
        usuario.setCivilState(user.get("civil_state"));
        usuario.setNetwork(Boolean.parseBoolean(user.get("network")));

        mProfileFormView = findViewById(R.id.profile_form);
        mProgressView = findViewById(R.id.loading_progress);

        host = getString(R.string.service_url);
        images_url = getString(R.string.images_url);

        mHandler = new Handler();

        avatar = (CircularImageView)findViewById(R.id.avatar);

        // RGB_565 stores 2 bytes per pixel instead of 4, and fit() waits for the view to be
        // measured before resizing to it.
        Picasso.get().load(images_url + usuario.getAvatar())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.mipmap.default_avatar)
                .config( Bitmap.Config.RGB_565).fit().centerCrop()
                .into(avatar);
        avatar.setOnClickListener(view -> {
            showAddFotoDialog();
        });

        profile_cedula = (EditText) findViewById(R.id.profile_cedula);
        profile_nombres = (EditText) findViewById(R.id.profile_nombres);
        profile_apellidos = (EditText) findViewById(R.id.profile_apellidos);
        profile_phone = (EditText) findViewById(R.id.profile_phone);
        profile_email = (EditText) findViewById(R.id.profile_email);
        profile_username = (EditText) findViewById(R.id.profile_username);

        profile_cedula.setText(user.get("cedula"));
        profile_nombres.setText(user.get("nombres"));
        profile_apellidos.setText(user.get("apellidos"));
        profile_phone.setText(user.get("telefono"));
        profile_email.setText(user.get("email"));
        profile_username.setText(user.get("username"));

        profile_username.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Only IME_NULL submits; any other editor action returns false so the default handling
            // still runs.
            if (id == EditorInfo.IME_NULL) {
                attemptSubmit();
                return true;
            }
            return false;
        });


        country_txt = (TextView) findViewById(R.id.country_txt);
        provincia_txt = (TextView) findViewById(R.id.provincia_txt);
        city_txt = (TextView) findViewById(R.id.city_txt);

        // A nationality equal to the ecuatoriano string gets the residency labels; any other value
        // gets the origin labels.
        if(usuario.getNacionality().equals(getResources().getString(R.string.ecuatoriano))){
            country_txt.setText(getResources().getString(R.string.residency_country));
            provincia_txt.setText(getResources().getString(R.string.residency_provincia));
            city_txt.setText(getResources().getString(R.string.residency_city));
        }else{
            country_txt.setText(getResources().getString(R.string.origin_country));
            provincia_txt.setText(getResources().getString(R.string.origin_provincia));
            city_txt.setText(getResources().getString(R.string.origin_city));
        }

        country_btn = (Button) findViewById(R.id.country_btn);
        country_btn.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), CountryActivity.class);
            intent.putExtra("activity","ProfileActivity");
            startActivity(intent);
        });
        // Built from session values even when they are missing, so country starts non-null and the
        // provincia button opens its picker at once.
        country = new Country();
        country.setId(user.get("country_id"));
        country.setName(user.get("country_name"));
        country_btn.setText(country.getName());

        provincia_btn = (Button) findViewById(R.id.provincia_btn);
        provincia_btn.setOnClickListener(view -> {
            // The picker receives the current country id and the "activity" extra naming this
            // screen.
            if(country != null){
                Intent intent = new Intent(getApplicationContext(), ProvinciaActivity.class);
                intent.putExtra("country_id",country.getId());
                intent.putExtra("activity", "ProfileActivity");
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.select_country_first),
                        Toast.LENGTH_SHORT).show();
            }
        });
        provincia = new Provincia();
        provincia.setId(user.get("provincia_id"));
        provincia.setName(user.get("provincia_name"));
        provincia_btn.setText(provincia.getName());

        city_btn = (Button) findViewById(R.id.city_btn);
        city_btn.setOnClickListener(view -> {
            // provincia is null after a country change, so the user gets a toast until a new
            // provincia is picked.
            if(provincia != null){
                Intent intent = new Intent(getApplicationContext(), CityActivity.class);
                intent.putExtra("country_id",country.getId());
                intent.putExtra("provincia_id",provincia.getId());

                intent.putExtra("activity","ProfileActivity");
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.select_provincia_first),
                        Toast.LENGTH_SHORT).show();
            }
        });
        city = new City();
        city.setId(user.get("city_id"));
        city.setName(user.get("city_name"));
        city_btn.setText(city.getName());

        profile_btn = (Button) findViewById(R.id.profile_btn);
        profile_btn.setOnClickListener(view -> {
            attemptSubmit();
        });

        // Keeps the soft keyboard closed when the screen opens, even though the first field could
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending avatar check so no new poll starts after destroy; the isDestroyed test
        // in the runnable covers one already running.
        mHandler.removeCallbacksAndMessages(null);
        // Clears the reference only if it still points here, so a newer ProfileActivity that
        // registered itself meanwhile stays registered.
        if (((CSEDnet) this.getApplication()).profileActivity == this) {
            ((CSEDnet) this.getApplication()).profileActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Each setter replaces the whole object and its button text. Choosing another country clears
     * the current provincia and city, and another provincia clears the city.
     */
    public void setCountry(String id, String name, String code){
        // For example, with country id "1" selected, choosing id "2" nulls provincia and city and
        // resets both buttons, while choosing "1" again keeps them.
        country_btn.setText(name);

        if (!id.equals(country.getId())) {
            provincia = null;
            city = null;
            provincia_btn.setText("Provincia");
            city_btn.setText("Ciudad");
        }
        // The code argument is kept only on this object; the session later stores country id and
        // name.
        country = new Country();
        country.setId(id);
        country.setName(name);
        country.setCode(code);
    }

    public void setProvincia(String id, String name){
        provincia_btn.setText(name);
        // The null test covers the first provincia picked after a country change; otherwise the
        // city is kept only when the same provincia id is chosen again.
        if (provincia == null || !id.equals(provincia.getId())) {
            city = null;
            city_btn.setText("Ciudad");
        }

        provincia = new Provincia();
        provincia.setId(id);
        provincia.setName(name);
    }

    public void setCity(String id, String name){
        // Sets only the city, since nothing depends on it.
        city_btn.setText(name);

        city = new City();
        city.setId(id);
        city.setName(name);
    }

    public void showAddFotoDialog(){
        // Two-button dialog whose choices each dismiss it and start a PickerBuilder that hands the
        // chosen image Uri to uploadAvatar.
        final MaterialDialog add_foto_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton take_picture = (ImageButton) add_foto_dialog.getCustomView().findViewById(R.id.camera);
        take_picture.setOnClickListener(view -> {
            add_foto_dialog.dismiss();

            // 1 = camera
            PickerBuilder photoPickerBuilder = new PickerBuilder(this, 1)
                    .setOnImageReceivedListener(imageUri -> {
                        uploadAvatar(imageUri);
                    })
                    .setImageName("avatar")
                    .setImageFolderName("security_app")
                    .setCropScreenColor(Color.BLUE);
            photoPickerBuilder.start();
        });

        ImageButton open_picture = (ImageButton) add_foto_dialog.getCustomView().findViewById(R.id.gallery);
        open_picture.setOnClickListener(view -> {
            add_foto_dialog.dismiss();

            // 0 = gallery
            PickerBuilder photoPickerBuilder = new PickerBuilder(this, 0)
                    .setOnImageReceivedListener(imageUri -> {
                        uploadAvatar(imageUri);
                    })
                    .setImageName("avatar")
                    .setImageFolderName("security_app")
                    .setCropScreenColor(Color.BLUE);
            photoPickerBuilder.start();
        });
        add_foto_dialog.show();
    }

    public void showProgress(String message){
        // Creates a new dialog on every call and overwrites the field, which uploadAvatar's
        // listeners later dismiss.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void uploadAvatar(Uri uri){
        // Turns the picked Uri into a file path; getParams reads the file only when Volley builds
        // the request body.
        String picture_path = FilePath.getPath(this, uri);
        showProgress(getResources().getString(R.string.uploading));
        // A fresh queue per upload; both listeners stop it, so its worker threads don't stay alive
        // after the one request.
        RequestQueue rq = Volley.newRequestQueue(this);
        String URL = host + "uploads/image";
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                rq.stop();
                try {
                    // Flattens the top-level JSON into a string map, so status, filename and error
                    // are read as plain strings.
                    JSONObject json_response = new JSONObject(response);
                    Iterator<String> iterator = json_response.keys();
                    Map<String, String> json_data = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        json_data.put(key, json_response.getString(key));
                    }

                    // With status "OK" the server's filename becomes the new avatar; any other
                    // status shows the server's error text.
                    if(json_data.get("status").equals("OK")){
                        usuario.setAvatar(json_data.get("filename"));
                        // Shows the placeholder at once, because the new file may not be served
                        // yet.
                        Picasso.get().load(R.drawable.ic_timelapse_white_48dp)
                                .into(avatar);
                        String url = images_url + usuario.getAvatar();
                        // poll the image URL until the server serves it, then load it
                        validatingURL = () -> {
                            // The check runs on the main thread but opens the connection on a new
                            // thread, since Android forbids network calls on the main thread.
                            if (isDestroyed()) return;
                            new Thread(() -> {
                            HttpURLConnection urlConn = null;
                            try {
                                urlConn = (HttpURLConnection) new URL(url).openConnection();
                                urlConn.setRequestMethod("HEAD");
                                // Any status of 400 or above, or any exception, schedules another
                                // check 1000 ms later. Checks repeat for as long as the server
                                // keeps failing and the screen is not destroyed, so the image appears about one second after the
                                // server first answers below 400.
                                if (urlConn.getResponseCode() >= 400) {
                                    mHandler.postDelayed(validatingURL, 1000);
                                } else {
                                    // Picasso must target the view from the main thread, so the
                                    // load is posted back through the handler.
                                    mHandler.post(() -> {
                                        Picasso.get().load(url)
                                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                                .into(avatar);
                                    });
                                }
                            } catch (Exception e) {
                                mHandler.postDelayed(validatingURL, 1000);
                            } finally {
                                if (urlConn != null) {
                                    urlConn.disconnect();
                                }
                            }
                        }).start();
                        };
                        // The first check runs immediately; later ones come only from the failure
                        // paths above.
                        mHandler.post(validatingURL);

                    }else{
                        Toast.makeText(ProfileActivity.this,
                                json_data.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ProfileActivity.this,
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                rq.stop();
                Toast.makeText(ProfileActivity.this,
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                // Volley calls this on its network thread while building the body; the image is
                // encoded as a string by Utils.getStringImage, and filename is the file's last
                // path segment.
                Map<String,String> params = new HashMap<String, String>();
                File file = new File(picture_path);
                Uri resultUri = Uri.fromFile(file);
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("image", Utils.getStringImage(resultUri));
                params.put("filename", file.getName());

                return params;
            }
        };
        // Zero retries send a failed upload straight to the error listener; the zero timeout is
        // passed to HttpURLConnection, where 0 means no limit.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        rq.add(stringRequest);
    }

    /**
     * Checks run in a fixed order: the in-flight guard, then country, provincia and city (toast
     * and return), then the fields, where the else-if chain flags only the first bad one.
     */
    private void attemptSubmit() {

        if (updateProfileTask != null) {
            return;
        }

        // Reset errors.
        profile_nombres.setError(null);
        profile_apellidos.setError(null);
        profile_phone.setError(null);
        profile_email.setError(null);
        profile_username.setError(null);

        // Store values at the time of the update attempt.
        String nombres = profile_nombres.getText().toString().trim();
        String apellidos = profile_apellidos.getText().toString().trim();
        String telefono = profile_phone.getText().toString().trim();
        String email = profile_email.getText().toString().trim();
        String username = profile_username.getText().toString().trim();

        // Location gaps are reported before the fields, so an empty nombres stays unmarked while
        // city is missing.
        if(country == null){
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.select_country_first),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if(provincia == null){
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.select_provincia_first),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if(city == null){
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.select_city_first),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // For example, with apellidos empty and the email invalid, only apellidos gets an error
        // and the focus.
        if (TextUtils.isEmpty(nombres)) {
            profile_nombres.setError(getString(R.string.error_field_required));
            focusView = profile_nombres;
            cancel = true;
        }else if (TextUtils.isEmpty(apellidos)) {
            profile_apellidos.setError(getString(R.string.error_field_required));
            focusView = profile_apellidos;
            cancel = true;
        }else if (TextUtils.isEmpty(telefono)) {
            profile_phone.setError(getString(R.string.error_field_required));
            focusView = profile_phone;
            cancel = true;
        }else if (TextUtils.isEmpty(email)) {
            profile_email.setError(getString(R.string.error_field_required));
            focusView = profile_email;
            cancel = true;
        } else if (!email.contains("@") || !email.contains(".")) {
            profile_email.setError(getString(R.string.error_invalid_email));
            focusView = profile_email;
            cancel = true;
        }else if (TextUtils.isEmpty(username)) {
            profile_username.setError(getString(R.string.error_field_required));
            focusView = profile_username;
            cancel = true;
        } else if (username.contains(" ")) {
            profile_username.setError(getString(R.string.error_invalid_username));
            focusView = profile_username;
            cancel = true;
        }
        if (cancel) {
            // There was an error sending focus to the first form field with an error.
            focusView.requestFocus();
        } else {
            // The boolean overload swaps the form for the progress view; the String overload is
            // the dialog used by uploads.
            showProgress(true);
            // Ids and texts are copied now, so edits made while the task runs don't change what is
            // sent.
            updateProfileTask = new ProfileActivity.UpdateProfileTask(country.getId(), provincia.getId(), city.getId(), nombres, apellidos, telefono, email, username);
            updateProfileTask.execute((Void) null);
        }
    }

    /**
     * Sets the final visibility right away and again when each fade ends; a new listener replaces
     * the old one, so only the latest call's state is applied.
     */
    public void showProgress(final boolean show) {
        // HONEYCOMB_MR2 is API 13; older devices just switch visibility without animating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mProfileFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mProfileFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProfileFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProfileFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Inner class, so it reads host, usuario, session and the current selection straight from the
     * activity and can reset updateProfileTask.
     */
    public class UpdateProfileTask extends AsyncTask<Void, Void, Boolean> {
        private String country_id;
        private String provincia_id;
        private String city_id;
        private String mNombres;
        private String mApellidos;
        private String mTelefono;
        private String mEmail;
        private String mUsername;
        /**
         * Text shown on failure: the server's error value, the fixed connection message, or an
         * exception message.
         */
        private String error;

        /**
         * Filled by doInBackground from the response's "user" object and read by onPostExecute on
         * the main thread.
         */
        private String user_id;
        private String user_cedula;
        private String user_first_name;
        private String user_last_name;
        private String user_phone;
        private String user_email;
        private String user_username;
        private String user_device_id;
        private String user_date_joined;
        private String user_last_login;
        private boolean user_is_client;
        private String user_token;
        private boolean user_is_active;
        private boolean user_is_gob;
        private boolean user_is_resource;
        private boolean user_is_supervisor;
        private String user_type;
        private String user_access;


        UpdateProfileTask(String country_id, String provincia_id, String city_id, String nombres, String apellidos, String telefono, String email, String username) {
            this.country_id = country_id;
            this.provincia_id = provincia_id;
            this.city_id = city_id;
            mNombres = nombres;
            mApellidos = apellidos;
            mTelefono = telefono;
            mEmail = email;
            mUsername = username;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient client = null;
            try {
                JSONObject normal_credentials= new JSONObject();
                // A new client per call, closed in finally whatever the outcome.
                client = HttpClientBuilder.create().build();
                String URL = host + "profile/update";
                HttpPost post = new HttpPost(URL);

                normal_credentials.put("user_id", usuario.getId());
                normal_credentials.put("token", usuario.getToken());
                normal_credentials.put("country_id", this.country_id);
                normal_credentials.put("provincia_id", this.provincia_id);
                normal_credentials.put("city_id", this.city_id);
                // Sends the current avatar, so a filename from a finished upload is saved with the
                // profile.
                normal_credentials.put("avatar", usuario.getAvatar());
                normal_credentials.put("nombres", mNombres);
                normal_credentials.put("apellidos", mApellidos);
                normal_credentials.put("telefono", mTelefono);
                normal_credentials.put("email", mEmail);
                normal_credentials.put("username", mUsername);

                // The body is encoded as UTF-8, matching the JSON content type set below.
                StringEntity se = new StringEntity(normal_credentials.toString(),"UTF-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                // Any status other than 200 is reported with the fixed connection message, and the
                // body is discarded unread.
                if (response.getStatusLine().getStatusCode() == 200){
                    String responseText = EntityUtils.toString(response.getEntity());
                    JSONObject json_response = new JSONObject(responseText);
                    Iterator<String> iterator = json_response.keys();
                    Map<String, String> json_data = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        json_data.put(key, json_response.getString(key));
                    }

                    if(json_data.get("status").equals("OK")){
                        // The nested user object was flattened to its JSON text above, so it is
                        // parsed again here.
                        JSONObject user_data = new JSONObject(json_data.get("user"));
                        iterator = user_data.keys();
                        Map<String, String> json_user_data = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            json_user_data.put(key, user_data.getString(key));
                        }
                        // collecting user data
                        user_id = json_user_data.get("_id");
                        usuario.setAvatar(json_user_data.get("avatar"));
                        user_cedula = json_user_data.get("cedula");
                        user_first_name = json_user_data.get("nombres");
                        user_last_name = json_user_data.get("apellidos");
                        user_phone = json_user_data.get("telefono");
                        user_email = json_user_data.get("email");
                        user_username = json_user_data.get("username");
                        user_device_id = json_user_data.get("device_id");
                        user_date_joined = json_user_data.get("date_joined");
                        user_last_login = json_user_data.get("lastLogin");
                        user_is_client = Boolean.parseBoolean(json_user_data.get("is_client"));
                        user_token = json_user_data.get("token");
                        user_type = json_user_data.get("tipo");
                        user_access = json_user_data.get("acceso");
                        user_is_active = Boolean.parseBoolean(json_user_data.get("is_active"));
                        user_is_gob = Boolean.parseBoolean(json_user_data.get("is_gob"));
                        user_is_resource = Boolean.parseBoolean(json_user_data.get("is_resource"));
                        user_is_supervisor = Boolean.parseBoolean(json_user_data.get("is_supervisor"));

                        return true;
                    }else{
                        // The server's error value becomes the toast text.
                        this.error = json_data.get("error");
                    }
                } else {
                    // Reading the entity to its end lets the connection be released before close.
                    EntityUtils.consume(response.getEntity());
                    this.error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                // Each exception's message becomes the toast text, which can be null for some
                // exceptions.
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                this.error = e2.getMessage();
            } catch (IOException e3) {
                e3.printStackTrace();
                this.error = e3.getMessage();
            } catch (JSONException e4){
                e4.printStackTrace();
                this.error = e4.getMessage();
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Reached on every failure path, including a "status" other than "OK".
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new submit is possible whatever the outcome.
            updateProfileTask = null;
            showProgress(false);

            if (success) {
                // Country, provincia and city ids and names come from this screen's current
                // selection, not from the response. Perfil, nacionalidad, network, fullname, gender,
                // address, dob and civil state keep the values loaded in onCreate.
                session.createLoginSession(user_id,
                        usuario.getAvatar(),
                        usuario.getPerfil(),
                        usuario.getNacionality(),
                        country.getId(),
                        country.getName(),
                        provincia.getId(),
                        provincia.getName(),
                        city.getId(),
                        city.getName(),
                        user_cedula,
                        user_first_name,
                        user_last_name,
                        user_phone,
                        user_email,
                        user_username,
                        user_device_id,
                        user_date_joined,
                        user_last_login,
                        user_is_client,
                        user_token,
                        user_is_gob,
                        user_is_resource,
                        user_is_supervisor,
                        usuario.getNetwork(),
                        usuario.getFullname(),
                        usuario.getGender(),
                        usuario.getAddress(),
                        usuario.getDob(),
                        usuario.getCivilState());

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.profile_updated),
                        Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getApplicationContext(),
                        this.error,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute, but with no toast and no session change.
            updateProfileTask = null;
            showProgress(false);
        }
    }
}
