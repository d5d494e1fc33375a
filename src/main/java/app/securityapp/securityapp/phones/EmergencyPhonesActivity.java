/*
 * Lists the user's emergency contacts from the "phones/list" service, lets the user call one by
 * tapping it, and lets the user delete one by long-pressing it and confirming. The screen
 * registers itself on the application object so the add screen can call loadPhones after a contact
 * is saved, and it removes that reference in onDestroy. ListPhonesTask fetches the contacts and
 * hands them to fillList, which installs a new CustomListAdapter. fillList also sets the flag that
 * decides whether the add menu action opens AddPhoneActivity. DeletePhonesTask removes one contact
 * by its id and then reloads the list. Both tasks POST the session's user id and token as JSON and
 * report failures as toast text.
 */
package app.securityapp.securityapp.phones;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Phone;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyPhonesActivity extends AppCompatActivity {

    /**
     * Request code passed when asking for CALL_PHONE; onRequestPermissionsResult matches the reply
     * on this value.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;
    /**
     * The most recently started list request; loadPhones replaces it without checking whether one
     * is still running.
     */
    private ListPhonesTask listPhonesTask = null;
    /**
     * The most recently started delete request, set from the confirmation dialog and cleared when
     * it finishes or is cancelled.
     */
    private DeletePhonesTask deletePhonesTask = null;

    SessionManager session;
    private User usuario = new User();
    private String host;

    private ListView list_phones;
    private View mProgressView;

    /**
     * Decides whether the add action opens AddPhoneActivity. Only fillList sets it, so it stays
     * false until a list load succeeds, and until then the add action shows the limit message.
     */
    private boolean enabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_phones);

        // Registered so AddPhoneActivity can reload the list after adding a phone
        ((CSEDnet) getApplication()).emergencyPhonesActivity = this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));
        // The profile is read here because fillList compares it to "gratuito" to decide the
        // contact limit.
        usuario.setPerfil(userDetails.get("perfil"));

        setTitle("Contactos de emergencia");

        mProgressView = findViewById(R.id.loading_progress);
        list_phones = (ListView) findViewById(R.id.list_phones);

        host = getString(R.string.service_url);

        loadPhones();
    }

    @Override
    protected void onDestroy() {
        CSEDnet app = (CSEDnet) getApplication();
        // The reference is cleared only if it still points to this instance, so destroying an
        // older instance does not unregister a newer one.
        if (app.emergencyPhonesActivity == this) {
            app.emergencyPhonesActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu that holds the action_add item handled below.
        getMenuInflater().inflate(R.menu.suscription_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }else if (id == R.id.action_add) {
            // The limit is checked against the list from the last successful load, not against the
            // server at the time of the tap.
            if (this.enabled){
                startActivity(new Intent(getApplicationContext(), AddPhoneActivity.class));
            }else{
                Toast.makeText(getApplicationContext(), "Ya alcanzó el límite de contactos que puede registrar", Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // No call is placed on grant; the user has to tap the contact again.
                    Toast.makeText(this, "Ya puede llamar", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Debe aprobar el permiso para poder llamar", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Public so AddPhoneActivity can refresh this screen; every call shows the progress view and
     * starts a new ListPhonesTask.
     */
    public void loadPhones() {
        showProgress(true);
        listPhonesTask = new ListPhonesTask();
        listPhonesTask.execute((Void) null);
    }

    /**
     * Sets the add flag from the loaded list and shows the list. The size counts every phone
     * returned, including those that are not of type "extra".
     */
    public void fillList(ArrayList<Phone> lista){
        this.enabled = false;
        // Free profiles may register up to 3 contacts
        if (lista.size() < 3){
            this.enabled = true;
        }
        // Any other profile lifts the limit: with 3 phones, a "Gratuito" profile leaves enabled
        // false, while any profile that is not "gratuito" in any case sets it true.
        if(!usuario.getPerfil().equalsIgnoreCase("gratuito")){
            this.enabled = true;
        }
        // A new adapter is created on each load instead of updating the old one, so the list
        // always shows exactly the latest response.
        list_phones.setAdapter(new CustomListAdapter(this, lista));
    }

    /**
     * Swaps the list and the progress view in the same way as the add screen, setting visibility
     * at once and again when each fade ends.
     */
    public void showProgress(final boolean show){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_phones.setVisibility(show ? View.GONE : View.VISIBLE);
            list_phones.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_phones.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_phones.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shared by both tasks' finally blocks; the client is null when the work fails before the
     * client is built, and a failure while closing is only printed.
     */
    private static void closeClient(CloseableHttpClient client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one contact by id off the UI thread; on success it reloads the list so the screen
     * matches the server.
     */
    public class DeletePhonesTask extends AsyncTask<Void, Void, Boolean> {

        private String id;
        private String error;

        DeletePhonesTask(String param_id) {
            this.id = param_id;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts as null so the finally block can tell whether a client was ever built.
            CloseableHttpClient httpclient = null;
            try {
                JSONObject data = new JSONObject();

                httpclient = HttpClientBuilder.create().build();
                String URL = host + "phones/delete";
                Log.e("URL", URL);
                HttpPost request = new HttpPost(URL);
                data.put("user_id", usuario.getId());
                data.put("token", usuario.getToken());
                // The id comes from the Phone bound to the pressed row; ListPhonesTask sets it
                // only for contacts of type "extra".
                data.put("id", id);
                request.setEntity(new StringEntity(data.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(request);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity entity = response.getEntity();

                    String result = EntityUtils.toString(entity);
                    JSONObject json = new JSONObject( result );

                    Iterator<String> keys = json.keys();
                    Map<String, String> fields = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        fields.put( key, json.getString( key ) );
                    }
                    // Success depends on the "status" value in the body, not only on the HTTP
                    // code; any other status shows the server's "error" text.
                    if (fields.get("status").equals("OK")){
                        return true;
                    }else{
                        error = fields.get("error");
                        return false;
                    }
                }else {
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
                closeClient(httpclient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared before reloading so a later delete can start.
            deletePhonesTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(EmergencyPhonesActivity.this, "Contacto eliminado!", Toast.LENGTH_SHORT).show();
                // Reloading runs a new ListPhonesTask, which also recomputes the add limit after
                // the delete.
                loadPhones();
            } else {
                Toast.makeText(EmergencyPhonesActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            deletePhonesTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches all contacts of the user and turns each JSON entry into a Phone before handing the
     * list to fillList on the UI thread.
     */
    public class ListPhonesTask extends AsyncTask<Void, Void, Boolean> {

        private String error;
        /**
         * Filled on the background thread and read only in onPostExecute, after doInBackground has
         * finished.
         */
        private ArrayList<Phone> lista;

        ListPhonesTask() {
            lista = new ArrayList<>();
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpclient = null;
            try {
                JSONObject data = new JSONObject();

                httpclient = HttpClientBuilder.create().build();
                String URL = host + "phones/list";
                Log.e("URL", URL);
                HttpPost request = new HttpPost(URL);
                data.put("user_id", usuario.getId());
                data.put("token", usuario.getToken());
                request.setEntity(new StringEntity(data.toString(),"UTF-8"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(request);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity entity = response.getEntity();

                    String result = EntityUtils.toString(entity);
                    JSONObject json = new JSONObject( result );

                    Iterator<String> keys = json.keys();
                    Map<String, String> fields = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        fields.put( key, json.getString( key ) );
                    }
                    if(fields.get("status").equals("OK")){
                        // getString returns the JSON text of the "phones" array, which is parsed
                        // again here into a JSONArray.
                        JSONArray phones = new JSONArray(fields.get("phones"));

                        for(int i = 0; i < phones.length(); i++ ) {
                            JSONObject phone = phones.getJSONObject(i);
                            Iterator<String> keys_phone = phone.keys();
                            Map<String, String> params_phone = new HashMap<>();
                            while( keys_phone.hasNext() ) {
                                String key = keys_phone.next();
                                // Every field of an entry is kept as a string, so "name", "value"
                                // and "tipo" are copied into the Phone unchanged.
                                params_phone.put( key, phone.getString( key ) );
                            }
                            Phone new_phone = new Phone();
                            // Only user-added ("extra") phones carry an id and can be deleted
                            if (params_phone.get("tipo").equals("extra")){
                                new_phone.setId(params_phone.get("_id"));
                            }
                            new_phone.setName(params_phone.get("name"));
                            new_phone.setValue(params_phone.get("value"));
                            // The type is stored for every entry, so rows of any type appear in
                            // the list.
                            new_phone.setType(params_phone.get("tipo"));
                            lista.add(new_phone);
                        }
                        return true;
                    }else{
                        error = fields.get("error");
                        return false;
                    }
                }else {
                    // The body of a non-200 reply is consumed so the connection is released before
                    // the client is closed.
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
                closeClient(httpclient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            listPhonesTask = null;
            showProgress(false);

            if (success) {
               // fillList runs on the UI thread, where it is allowed to replace the adapter.
               fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            listPhonesTask = null;
            showProgress(false);
        }
    }

    /**
     * Shows each Phone as a row with name and number and wires tap-to-call and
     * long-press-to-delete on every row.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Phone> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Phone> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id; the server id is kept on the Phone in the view
            // holder.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row reuses its holder, so the child views are looked up only once per
            // inflated row.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_phones, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.value);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's Phone is replaced on every bind, so a recycled row acts on the contact
            // it shows now.
            holder.telefono = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            holder.phone.setText(listData.get(position).getValue());

            convertView.setLongClickable(true);
            // The listener reads the holder from the clicked view's tag instead of capturing
            // position, which keeps it right after the row is recycled.
            convertView.setOnLongClickListener((v) -> {
                ViewHolder holde = (ViewHolder) v.getTag();

                AlertDialog.Builder builder = new AlertDialog.Builder(EmergencyPhonesActivity.this);

                builder.setMessage("¿Confirma que desea eliminar este número de teléfono?")
                        .setCancelable(false)
                        .setPositiveButton("Si", (dialog, id) -> {
                            // A new DeletePhonesTask is built for each confirmed delete; the
                            // dialog cannot be dismissed by tapping outside it.
                            deletePhonesTask = new DeletePhonesTask(holde.telefono.getId());
                            deletePhonesTask.execute((Void) null);
                        })
                        .setNegativeButton("No", (dialog, id) -> {
                            dialog.cancel();
                        });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            });

            // Without CALL_PHONE the tap only asks for it; the call starts only on a later tap
            // once it is granted.
            convertView.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                if (ContextCompat
                        .checkSelfPermission(EmergencyPhonesActivity.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(EmergencyPhonesActivity.this,
                            new String[] {Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);

                } else {

                    Intent phone_intent = new Intent(Intent.ACTION_CALL);
                    // The number dialed is the text shown in the row, exactly the value the server
                    // returned.
                    phone_intent.setData(Uri.parse("tel:"+holder1.phone.getText()));
                    startActivity(phone_intent);
                }
            });

            return convertView;
        }

        /**
         * Per-row cache of the row's two text views and the Phone currently bound to it, stored as
         * the row view's tag.
         */
        class ViewHolder {
            Phone telefono;
            TextView name;
            TextView phone;
        }
    }
}
