/*
 * Decides at launch whether to show a login form. With a saved session it starts MainActivity and
 * finishes before any layout is set. Otherwise attemptLogin checks that both fields are filled.
 * LoginTask then encrypts the password on the main thread and posts the credentials in the
 * background. On success, onPostExecute writes each returned user field into SessionManager and
 * replaces this screen with MainActivity. fa points at the live instance and is cleared in
 * onDestroy only while it still refers to this one.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.util.SessionManager;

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
 * The launcher. A user already logged in goes straight to MainActivity; otherwise the username and
 * the AES-encrypted password are posted to "login" and the returned user is stored in the session.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The live login screen. SingupActivity finishes it once a new account has been created.
     */
    public static Activity fa;

    /**
     * Guards against double submission: attemptLogin returns at once while a task is running.
     */
    private LoginTask loginTask = null;
    private View mLoginFormView;
    private View mProgressView;
    private EditText login_username, login_password;
    private String host;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the session check, so for a moment fa refers to an instance that is about to
        // finish; onDestroy clears it.
        fa = this;

        session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            // The return skips inflating the form and wiring buttons on a screen that is already
            // finishing.
            return;
        }

        setContentView(R.layout.activity_login);

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.loading_progress);
        login_username = (EditText) findViewById(R.id.login_username);
        login_password = (EditText) findViewById(R.id.login_password);

        Button login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(view -> attemptLogin());

        Button singup_link_btn = (Button) findViewById(R.id.singup_link_btn);
        singup_link_btn.setOnClickListener(view ->
                startActivity(new Intent(getApplicationContext(), SingupActivity.class)));

        // Endpoint paths are appended directly to this base URL, as in host + "login".
        host = getString(R.string.service_url);
    }

    @Override
    protected void onDestroy() {
        // A newer LoginActivity may already have replaced fa; clearing only this instance's own
        // reference keeps the newer one reachable.
        if (fa == this) {
            fa = null;
        }
        super.onDestroy();
    }

    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        login_username.setError(null);
        login_password.setError(null);

        // Both values are trimmed, so spaces around the password are never sent or encrypted.
        String username = login_username.getText().toString().trim();
        String password = login_password.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // The password is checked before the username, so when both are empty the later assignment
        // wins and focus goes to the username field.
        if (TextUtils.isEmpty(password)) {
            login_password.setError(getString(R.string.error_field_required));
            focusView = login_password;
            cancel = true;
        }
        if (TextUtils.isEmpty(username)) {
            login_username.setError(getString(R.string.error_field_required));
            focusView = login_username;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // The task is created and stored before execute, so a second tap during the request
            // hits the guard above.
            loginTask = new LoginTask(username, password);
            loginTask.execute((Void) null);
        }
    }

    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Posts username and encrypted password; on "OK" keeps every field of the returned "user"
     * under the keys SingupActivity and ProfileActivity read them from.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private final String mUsername;
        private String mPassword;
        private Map<String, String> dato3 = new HashMap<String, String>();

        /**
         * Encryption runs here, on the main thread; a failure is kept in error, and doInBackground
         * then returns false without sending a request.
         */
        LoginTask(String username, String password) {
            mUsername = username;
            try {
                // AESCrypt.encrypt takes the key text first and the message second, and returns
                // the ciphertext as Base64 text.
                mPassword = AESCrypt.encrypt(getString(R.string.salt), password);
                error = "";
            } catch (GeneralSecurityException e) {
                error = e.getMessage();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An empty error means the constructor's encryption succeeded.
            if (!error.equals("")) {
                return false;
            }
            // The try-with-resources closes the client on every path, including the early returns.
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                JSONObject json = new JSONObject();
                HttpPost post = new HttpPost(host + "login");
                json.put("username", mUsername);
                json.put("password", mPassword);
                post.setEntity(new StringEntity(json.toString(), "UTF-8"));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Each top-level value is read as a string, so "user" arrives as JSON text and
                    // is parsed again below.
                    JSONObject json2 = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Iterator<?> keys2 = json2.keys();
                    Map<String, String> dato2 = new HashMap<String, String>();
                    while (keys2.hasNext()) {
                        String key = (String) keys2.next();
                        dato2.put(key, json2.getString(key));
                    }

                    if (dato2.get("status").equals("OK")) {
                        // Each user field is copied as a string, so booleans arrive as "true" or
                        // "false" and numbers as their text.
                        JSONObject json3 = new JSONObject(dato2.get("user"));
                        Iterator<?> keys3 = json3.keys();
                        while (keys3.hasNext()) {
                            String key = (String) keys3.next();
                            dato3.put(key, json3.getString(key));
                        }
                        return true;
                    } else {
                        error = dato2.get("error");
                        return false;
                    }
                } else {
                    // The client is still closed by the enclosing try-with-resources on this path.
                    error = "Error de conexión";
                    return false;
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
            }
            // Reached only from a catch block, since every path inside the try returns.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loginTask = null;
            showProgress(false);

            if (success) {
                // lastLogin is camel case in profile/update and snake case in signup.
                String lastLogin = dato3.get("lastLogin") != null ? dato3.get("lastLogin") : dato3.get("last_login");
                // A missing avatar is stored as an empty string and other missing keys as null.
                // Boolean.parseBoolean gives false for null or any text but "true" in any case, so
                // a missing is_client is stored as false.
                session.createLoginSession(dato3.get("_id"),
                        dato3.get("avatar") != null ? dato3.get("avatar") : "",
                        dato3.get("perfil"),
                        dato3.get("nacionalidad"),
                        dato3.get("country_id"), dato3.get("country_name"),
                        dato3.get("provincia_id"), dato3.get("provincia_name"),
                        dato3.get("city_id"), dato3.get("city_name"),
                        dato3.get("cedula"), dato3.get("nombres"), dato3.get("apellidos"),
                        dato3.get("telefono"), dato3.get("email"), dato3.get("username"),
                        dato3.get("device_id"), dato3.get("date_joined"), lastLogin,
                        Boolean.parseBoolean(dato3.get("is_client")),
                        dato3.get("token"),
                        Boolean.parseBoolean(dato3.get("is_gob")),
                        Boolean.parseBoolean(dato3.get("is_resource")),
                        Boolean.parseBoolean(dato3.get("is_supervisor")),
                        Boolean.parseBoolean(dato3.get("network")),
                        dato3.get("fullname"), dato3.get("gender"), dato3.get("address"),
                        dato3.get("dob"), dato3.get("civilState"));

                // Finishing the login screen keeps back from MainActivity from returning to the
                // form.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            } else {
                // Shows the server's error text, the fixed connection message, or the exception's
                // message.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute; the form returns, and the cleared field allows
            // another attempt.
            loginTask = null;
            showProgress(false);
        }
    }
}
