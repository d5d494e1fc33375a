/*
 * Collects a subscription request and posts it once the inputs pass validation. On creation the
 * screen registers itself in the application object, so the separately started country and seller
 * pickers can call setCountry and setVendedor back on it. onDestroy removes that reference only if
 * it still points at this instance. Services load once in the background behind a blocking dialog,
 * and the service chooser lists whatever has arrived. attemptSubmit checks the chosen service and
 * country, then the two text fields, and only then starts AddSuscriptionTask, which closes the
 * screen on success.
 */
package app.securityapp.securityapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Service;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.Vendedor;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form to request a new subscription: service, place, address, country and an optional seller.
 * The request is stored by the server with status "SOLICITADO".
 */
public class SuscriptionActivity extends AppCompatActivity {
    /**
     * Source of the user id and token sent with both requests, and of the default country.
     */
    SessionManager session;
    private User usuario = new User();
    private String host;
    /**
     * A new dialog is created on each showProgress call. The task callbacks dismiss whichever one
     * was created last.
     */
    private ProgressDialog progressDialog;

    private Button service_btn, country_btn, vendedor_btn, send_btn;
    private EditText place_txt, address_txt;

    /**
     * Empty until ServicesTask succeeds, so the chooser opens with no entries before then.
     */
    private ArrayList<Service> services = new ArrayList<>();
    /**
     * Null until chosen in the dialog; attemptSubmit requires it.
     */
    private Service service = null;
    /**
     * Required before submitting; filled from the session in onCreate or later by CountryActivity.
     */
    private Country country = null;
    /**
     * Optional; stays null unless VendedorActivity returns a pick.
     */
    private Vendedor vendedor = null;

    private ServicesTask servicesTask = null;
    /**
     * Non-null while the request runs; attemptSubmit uses it to block a second submission.
     */
    private AddSuscriptionTask addSuscriptionTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suscription);

        // CountryActivity and VendedorActivity hand their pick back through this field.
        ((CSEDnet) getApplication()).suscriptionActivity = this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The stored id and token go into every request body this screen sends.
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        host = getString(R.string.service_url);

        place_txt = (EditText) findViewById(R.id.place_txt);
        address_txt = (EditText) findViewById(R.id.address_txt);

        service_btn = (Button) findViewById(R.id.service_btn);
        service_btn.setOnClickListener(view -> showServicesBox());

        country_btn = (Button) findViewById(R.id.country_btn);
        // The "activity" extra tells CountryActivity which screen should receive the chosen
        // country.
        country_btn.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), CountryActivity.class);
            intent.putExtra("activity", "SuscriptionActivity");
            startActivity(intent);
        });
        // The user's own country is the default.
        if (user.get("country_id") != null) {
            // The session supplies no country code here, so the default country is stored with a
            // null code.
            setCountry(user.get("country_id"), user.get("country_name"), null);
        }

        vendedor_btn = (Button) findViewById(R.id.vendedor_btn);
        vendedor_btn.setOnClickListener(view ->
                startActivity(new Intent(getApplicationContext(), VendedorActivity.class)));

        send_btn = (Button) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(view -> attemptSubmit());

        // The dialog cannot be cancelled, so the form is blocked until the service list loads or
        // fails.
        showProgress(getResources().getString(R.string.loading));
        servicesTask = new ServicesTask();
        servicesTask.execute((Void) null);
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here. Another instance of this screen may
        // have registered itself in the meantime and must keep its entry.
        if (((CSEDnet) getApplication()).suscriptionActivity == this) {
            ((CSEDnet) getApplication()).suscriptionActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The code may be null, as it is for the session default; the submit body never sends it.
     */
    public void setCountry(String id, String name, String code) {
        country_btn.setText(name);

        // A fresh object on each call, so an earlier pick is replaced completely.
        country = new Country();
        country.setId(id);
        country.setName(name);
        country.setCode(code);
    }

    public void setVendedor(String id, String name) {
        vendedor_btn.setText(name);

        vendedor = new Vendedor();
        vendedor.setId(id);
        vendedor.setName(name);
    }

    private void showServicesBox() {
        // The names array is parallel to services, so the dialog's index maps straight to
        // services.get(which).
        String[] names = new String[services.size()];
        for (int i = 0; i < services.size(); i++) {
            names[i] = services.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.suscription_select_service)
                .setItems(names, (dialog, which) -> {
                    service = services.get(which);
                    service_btn.setText(service.getName());
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void attemptSubmit() {
        // A tap while a request is already running does nothing.
        if (addSuscriptionTask != null) {
            return;
        }
        // Clears old error markers before the fields are checked again.
        place_txt.setError(null);
        address_txt.setError(null);

        // Trimmed, so input made only of spaces counts as empty.
        String place = place_txt.getText().toString().trim();
        String address = address_txt.getText().toString().trim();

        // Service and country are checked first with a toast. The text fields are only validated
        // once both are chosen.
        if (service == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.suscription_select_service), Toast.LENGTH_SHORT).show();
            return;
        }
        if (country == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.suscription_select_country), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean cancel = false;
        View focusView = null;
        // Address is checked before place, so when both are empty both show errors and focus goes
        // to place, the last assignment.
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
            showProgress(getResources().getString(R.string.saving));
            // Place and address are fixed now. Service, country and seller are read from the
            // fields when the body is built on the background thread.
            addSuscriptionTask = new AddSuscriptionTask(place, address);
            addSuscriptionTask.execute((Void) null);
        }
    }

    public void showProgress(String message) {
        // The dialog uses a custom style with a transparent window background.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither Back nor an outside touch closes it; only the task callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Loads the services the user can ask for, from "services/list".
     */
    public class ServicesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Replaces services in onPostExecute only when the load succeeds.
         */
        private ArrayList<Service> lista = new ArrayList<>();
        private String error = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // try-with-resources closes the client on every path, including the early returns.
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                JSONObject data_json = new JSONObject();
                HttpPost post = new HttpPost(host + "services/list");
                data_json.put("user_id", usuario.getId());
                data_json.put("token", usuario.getToken());
                post.setEntity(new StringEntity(data_json.toString()));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Each top-level value becomes a string, so "services" arrives as JSON text
                    // and is parsed again below.
                    JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Map<String, String> jsonResponse = new HashMap<String, String>();
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        jsonResponse.put(key, json.getString(key));
                    }
                    // Status "OK" means success. Otherwise the server's "error" field becomes the
                    // toast text.
                    if (jsonResponse.get("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(jsonResponse.get("services"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject row = jsonArray.getJSONObject(i);
                            Map<String, String> datos = new HashMap<String, String>();
                            for (Iterator<String> iter = row.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                datos.put(key, row.getString(key));
                            }
                            Service servicio = new Service();
                            // Only "_id", "code" and "name" are read from each row.
                            servicio.setId(datos.get("_id"));
                            servicio.setCode(datos.get("code"));
                            servicio.setName(datos.get("name"));
                            lista.add(servicio);
                        }
                        return true;
                    } else {
                        error = jsonResponse.get("error");
                        return false;
                    }
                } else {
                    // Any status other than 200 yields the fixed connection message without
                    // reading the body.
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
            // Reached only after a caught exception, with its message as the error.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            servicesTask = null;
            // Dismisses the loading dialog opened in onCreate.
            progressDialog.dismiss();
            if (success) {
                // Swaps the whole list, so the next time the chooser opens it shows the loaded
                // services.
                services = lista;
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            servicesTask = null;
            // A cancelled load leaves services empty and shows no message.
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the request to "suscriptions/add". The seller is optional: without one, the key is left
     * out of the body.
     */
    public class AddSuscriptionTask extends AsyncTask<Void, Void, Boolean> {
        private final String place;
        private final String address;
        private String error = "";

        AddSuscriptionTask(String place, String address) {
            this.place = place;
            this.address = address;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                JSONObject data_json = new JSONObject();
                HttpPost post = new HttpPost(host + "suscriptions/add");
                data_json.put("user_id", usuario.getId());
                data_json.put("token", usuario.getToken());
                // attemptSubmit checked service and country for null before starting this task.
                // Both fields are only ever replaced with new objects, never reset to null.
                data_json.put("service_id", service.getId());
                // The place text travels under the "description" key.
                data_json.put("description", place);
                data_json.put("address", address);
                data_json.put("country_id", country.getId());
                // Without a seller the "vendedor_id" key is omitted entirely, not sent empty.
                if (vendedor != null) {
                    data_json.put("vendedor_id", vendedor.getId());
                }
                // UTF-8 is given explicitly, so accented text in place and address is encoded as
                // UTF-8.
                post.setEntity(new StringEntity(data_json.toString(), "UTF-8"));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Map<String, String> jsonResponse = new HashMap<String, String>();
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        jsonResponse.put(key, json.getString(key));
                    }
                    // Only status "OK" counts as success. The response body carries nothing else
                    // that is used.
                    if (jsonResponse.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = jsonResponse.get("error");
                        return false;
                    }
                } else {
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
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            addSuscriptionTask = null;
            // Dismisses the dialog that attemptSubmit opened for the save.
            progressDialog.dismiss();
            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.suscription_requested), Toast.LENGTH_SHORT).show();
                // Closing the screen triggers onDestroy, which drops this screen's reference from
                // the application object.
                finish();
            } else {
                // On failure the form keeps its input and the task field is cleared, so the user
                // can submit again.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard so a cancelled request does not block later submissions.
            addSuscriptionTask = null;
            progressDialog.dismiss();
        }
    }
}
