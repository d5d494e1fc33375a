/*
 * Shows the modules of the subscription held by the application object as a grid of tiles and
 * opens a screen for the tile that is tapped. onCreate loads the user id and token from the
 * session and reads the subscription id from the launching intent. For any status other than
 * "ACTIVADO" or "DESACTIVADO" it also starts a background task that posts these values to the
 * status-change endpoint and shows a toast if that fails. fillList builds the tiles from the
 * subscription's permission records or, when there are none, from rules keyed on the service code.
 * The menu and some tiles pass the subscription id on to the screens they start.
 */
package app.securityapp.securityapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.botones.BotonesActivity;
import app.securityapp.securityapp.cameras.CamerasActivity;
import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.dummy.DummyContent;
import app.securityapp.securityapp.gps.GpsActivity;
import app.securityapp.securityapp.location.LocationActivity;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.network.NetworkActivity;
import app.securityapp.securityapp.notify.NotifyActivity;
import app.securityapp.securityapp.reminder.ReminderActivity;
import app.securityapp.securityapp.usuarios.UsuariosActivity;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.video.VideoDevicesActivity;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.entity.StringEntity;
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

public class ModulesActivity extends AppCompatActivity {
    /**
     * Used only in onCreate to read the stored user id and token.
     */
    SessionManager session;
    /**
     * Application object whose currentSuscription supplies the title, status, service code,
     * permissions and owner id used on this screen.
     */
    private CSEDnet csednet;
    /**
     * Base service URL; the task appends "suscriptions/change/status" directly, so no separator is
     * added between the two.
     */
    private String host;
    private User usuario;
    private GridView gridView;
    /**
     * Holds the running status task and is set back to null when it finishes or is cancelled.
     */
    private ModulesActivity.UpdateSuscriptionStatusTask updateSuscriptionStatusTask = null;
    /**
     * Starts empty but is replaced in onCreate by the intent extra, which is null if the launching
     * intent did not carry it; it goes into the POST body and into the extras of several child
     * screens.
     */
    private String suscription_id;
    private ArrayList<DummyContent.DummyItem> list;

    /**
     * Creates the User up front so onCreate can fill in its id and token.
     */
    public ModulesActivity() {
        suscription_id = "";
        usuario = new User();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modules);

        // The cast requires the app's application class to be CSEDnet, because currentSuscription
        // is read from it throughout.
        csednet = (CSEDnet) getApplication();

        // Session Manager
        session = new SessionManager(getApplicationContext());
        // The id and token read here are sent in the status request, and the id also decides in
        // fillList whether the user owns the subscription.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId( user.get("id"));
        usuario.setToken( user.get("token"));

        host = getString(R.string.service_url);
        gridView =  findViewById(R.id.grid_view);
        suscription_id = getIntent().getStringExtra("suscription_id");

        setTitle(csednet.currentSuscription.getDescription());

        // Any status except the two literals triggers the update; the tile list below is built
        // without waiting for the task, and the task's result never rebuilds it.
        if(!csednet.currentSuscription.getStatus().equals("ACTIVADO")&&!csednet.currentSuscription.getStatus().equals("DESACTIVADO")){
            updateSuscriptionStatusTask = new UpdateSuscriptionStatusTask();
            updateSuscriptionStatusTask.execute((Void) null);
        }

        // Runs on every create, whatever happens to the status task.
        fillList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_modules, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button behaves like the back button.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return(true);
        }
        if (id == R.id.action_my_link) {
            startActivity(new Intent(getApplicationContext(), MyLinkActivity.class).putExtra("suscription_id", suscription_id));
            return true;
        }
        if (id == R.id.action_community_cameras) {
            startActivity(new Intent(getApplicationContext(), CamerasActivity.class).putExtra("suscription_id", suscription_id));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds the tile list from scratch and installs a new adapter, so calling it again replaces
     * the grid contents.
     */
    private void fillList(){
        list = new ArrayList<>();
        // With no permission records, tiles come from fixed service-code rules; for example, code
        // "CS" yields notify, video, location, chat, reminder and access, plus cobertura when the
        // company is non-empty, while "XS" yields only cameras and access.
        if(csednet.currentSuscription.getPermissions().size() == 0){
            // Tiles keep the order of DummyContent.ITEMS in this branch, since each item is
            // checked once against every rule.
            for (DummyContent.DummyItem item :DummyContent.ITEMS){
                if (item.getId().equals("notify")&&(csednet.currentSuscription.getServicio().getCode().equals("CS")||csednet.currentSuscription.getServicio().getCode().equals("LS"))){
                    list.add(item);
                }
                if (item.getId().equals("video")&&(csednet.currentSuscription.getServicio().getCode().equals("CS")||csednet.currentSuscription.getServicio().getCode().equals("LS"))){
                    list.add(item);
                }
                if (item.getId().equals("cameras")&&(csednet.currentSuscription.getServicio().getCode().equals("XS"))){
                    list.add(item);
                }
                if (item.getId().equals("location")&&(csednet.currentSuscription.getServicio().getCode().equals("CS")||csednet.currentSuscription.getServicio().getCode().equals("LS"))){
                    list.add(item);
                }
                if (item.getId().equals("gps")&&(csednet.currentSuscription.getServicio().getCode().equals("VS")||csednet.currentSuscription.getServicio().getCode().equals("SS"))){
                    list.add(item);
                }
                if (item.getId().equals("network")&&(csednet.currentSuscription.getServicio().getCode().equals("NET"))){
                    list.add(item);
                }
                if (item.getId().equals("botones")&&(csednet.currentSuscription.getServicio().getCode().equals("BTN"))){
                    list.add(item);
                }
                // Chat is offered for every service code except "XS".
                if (item.getId().equals("chat")&&(!csednet.currentSuscription.getServicio().getCode().equals("XS"))){
                    list.add(item);
                }
                if (item.getId().equals("reminder")&&(csednet.currentSuscription.getServicio().getCode().equals("CS")||csednet.currentSuscription.getServicio().getCode().equals("LS"))){
                    list.add(item);
                }
                // Cobertura needs service code "CS" or "LS" and a company value other than the
                // empty string.
                if (item.getId().equals("cobertura")&&(!csednet.currentSuscription.getServicio().getCode().equals("XS"))&&(csednet.currentSuscription.getServicio().getCode().equals("CS") || csednet.currentSuscription.getServicio().getCode().equals("LS")) && !csednet.currentSuscription.getEmpresa().equals("")){
                    list.add(item);
                }
                // Access is added whatever the service code.
                if (item.getId().equals("access")){
                    list.add(item);
                }
            }
        }else{
            // Permissions form the outer loop, so tile order follows the permission list, and a
            // module named by two permissions appears twice.
            for (Permission per : csednet.currentSuscription.getPermissions()){
                for (DummyContent.DummyItem item :DummyContent.ITEMS){
                    // A permission's module is shown if it is allowed, or for every permission
                    // when the subscription's client id equals the logged-in user id.
                    if (item.id.equals(per.getModule())&&(per.isAllow() || csednet.currentSuscription.getClientId().equals(usuario.getId()))){
                        list.add(item);
                    }
                }
            }
        }

        // The adapter keeps this same list instance, not a copy.
        CustomListAdapter adapter = new CustomListAdapter(this, list);
        gridView.setAdapter(adapter);
    }

    public class UpdateSuscriptionStatusTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        UpdateSuscriptionStatusTask() {
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // try-with-resources closes the HTTP client on every exit path, including the returns
            // inside the block.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                JSONObject jsonObject = new JSONObject();
                String url = host + "suscriptions/change/status";
                HttpPost request = new HttpPost(url);
                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());
                jsonObject.put("suscription_id", suscription_id);

                // The body is a JSON object with user_id, token and suscription_id.
                StringEntity entity = new StringEntity(jsonObject.toString());
                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                // Only HTTP 200 is parsed; any other status is reported as a connection error
                // without reading the body.
                if (response.getStatusLine().getStatusCode() == 200) {
                    final String strResponse = EntityUtils.toString(response.getEntity());
                    JSONObject jsonResponse = new JSONObject(strResponse);

                    // Copies every top-level key into a string map, so the status and error fields
                    // are read as strings.
                    Iterator<String> iter = jsonResponse.keys();
                    Map<String, String> dict = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        dict.put(key, jsonResponse.getString(key));
                    }

                    // A status of "OK" is success; otherwise the server's "error" value becomes
                    // the toast text.
                    if (dict.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = dict.get("error");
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
            // Runs on the UI thread, so the toast can be shown here; success changes nothing on
            // screen.
            updateSuscriptionStatusTask = null;
            if (!success) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so a cancelled task is not kept.
            updateSuscriptionStatusTask = null;
        }
    }

    /**
     * Supplies one tile per list entry to the grid and routes tile taps to the matching screen by
     * item id.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<DummyContent.DummyItem> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<DummyContent.DummyItem> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
            // The position doubles as the item id, as the list has no stable ids of its own.
            return position;
        }

        /**
         * Reuses recycled views through the ViewHolder stored in the tag, inflating and looking up
         * child views only when no view is passed in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_modules, null);
                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The item is rebound on every call so that a recycled view's click acts on its
            // current item, not the one it first showed.
            holder.app = listData.get(position);
            // Picasso loads the icon asynchronously into the reused ImageView.
            Picasso.get().load(listData.get(position).icon).into(holder.image);
            holder.name.setText(listData.get(position).content);
            // The listener reads the holder from the tag at click time, so it sees the item bound
            // most recently.
            convertView.setOnClickListener(v -> {
                ViewHolder vh = (ViewHolder) v.getTag();
                // Create intents to show distinct view
                if(vh.app.getId().equals("notify"))
                    startActivity( new Intent(getApplicationContext(), NotifyActivity.class));
                else if(vh.app.getId().equals("video"))
                    startActivity( new Intent(getApplicationContext(), VideoDevicesActivity.class));
                else if(vh.app.getId().equals("cameras"))
                    startActivity( new Intent(getApplicationContext(), VideoDevicesActivity.class));
                else if(vh.app.getId().equals("location"))
                    startActivity( new Intent(getApplicationContext(), LocationActivity.class));
                else if(vh.app.getId().equals("gps"))
                    startActivity(new Intent(getApplicationContext(), GpsActivity.class));
                else if(vh.app.getId().equals("network")) {
                    // Network, botones and chat receive the subscription id; the other screens are
                    // started with no extras.
                    Intent network = new Intent(getApplicationContext(), NetworkActivity.class);
                    network.putExtra("suscription_id",suscription_id);
                    startActivity(network);
                }
                else if(vh.app.getId().equals("botones")) {
                    Intent intent = new Intent(getApplicationContext(), BotonesActivity.class);
                    intent.putExtra("suscription_id", suscription_id);
                    startActivity(intent);
                }
                else if(vh.app.getId().equals("chat")) {
                    Intent chat = new Intent(getApplicationContext(), ChatActivity.class);
                    chat.putExtra("suscription_id", suscription_id);
                    startActivity(chat);
                }
                else if(vh.app.getId().equals("reminder")) {
                    startActivity(new Intent(getApplicationContext(), ReminderActivity.class));
                }
                else if(vh.app.getId().equals("cobertura")) {
                    startActivity(new Intent(getApplicationContext(), CoberturaActivity.class));
                }
                else if(vh.app.getId().equals("access")) {
                    startActivity(new Intent(getApplicationContext(), UsuariosActivity.class));
                }
            });
            return convertView;
        }

        /**
         * Caches the bound item and the child views of one tile so they are not looked up again on
         * reuse.
         */
        class ViewHolder {
            DummyContent.DummyItem app;
            TextView name;
            ImageView image;
        }
    }
}
