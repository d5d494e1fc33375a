/*
 * Shows which modules the user held in csednet.currentUser may use under the current subscription,
 * and lets the signed-in session user change them. onCreate checks DummyContent.ITEMS against that
 * user's permissions and the subscription's service code, and turns the matches into Permission
 * rows for CustomListAdapter. Tapping a row's checkbox flips it and starts UpdatePermissionTask,
 * which posts JSON to usuarios/access on a worker thread. Tapping the label of a network, video or
 * cameras row opens showRolesDialog, whose save button calls updateRol to post form parameters
 * through a Volley queue created on first use. Both paths use host, suscription_id and the session
 * user's id and token, all of which onCreate sets.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.dummy.DummyContent;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * permission user.
 *
 */
public class PermissionsActivity extends AppCompatActivity {

    // UI references.
    private View mProgressView;
    /**
     * Shows the Permission rows; hidden while an access update runs.
     */
    private ListView permissionsList;

    // Core Data
    private User usuario;
    /**
     * Application object that supplies currentUser, currentSuscription and the usuariosActivity
     * that is refreshed after a successful access update.
     */
    private CSEDnet csednet;
    SessionManager session;

    /**
     * Holds the running access task; the task sets it back to null in onPostExecute and
     * onCancelled.
     */
    private UpdatePermissionTask updatePermissionTask = null;
    /**
     * Base service URL; usuarios/access and usuarios/rol are appended to it.
     */
    private String host;
    /**
     * Subscription id from the launching intent, sent with every access and role update.
     */
    private String suscription_id;
    private List<DummyContent.DummyItem> list;

    /**
     * Modal dialog opened by showProgress(String); the Volley callbacks in updateRol dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on the first updateRol call, reused afterwards and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Creates an empty User, which onCreate fills with the session's id and token.
     */
    public PermissionsActivity() {
        usuario = new User();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        csednet = (CSEDnet) getApplication();
        // Session class instance
        session = new SessionManager(getApplicationContext());
// get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // usuario is the signed-in session user and authenticates every request, while
        // csednet.currentUser is the user whose permissions are listed and edited.
        usuario.setId( user.get("id"));
        usuario.setToken( user.get("token"));

        setTitle("Permisos del Usuario");

        // The launching intent must carry extras with a suscription_id string.
        Bundle bundle = getIntent().getExtras();
        suscription_id = bundle.getString("suscription_id");

        mProgressView = findViewById(R.id.loading_progress);

        permissionsList = (ListView) findViewById(R.id.list_permissions);

        // Rows for the adapter. This local list hides the field this.list, so all rows go into
        // this list only.
        final ArrayList<Permission> list = new ArrayList<>();
        this.list = new ArrayList<>();


        // Each catalogue item is paired with each permission of currentUser. A row is added when
        // the permission's module equals the item id and, for some modules, the subscription's
        // service code allows it. Rows follow the order of DummyContent.ITEMS, and two permissions
        // with the same module give two rows. Example: item gps and a permission gps with allow
        // true under service code VS give one checked row with slug gps; under code CS the same
        // pair gives nothing.
        for(DummyContent.DummyItem dummyItem : DummyContent.ITEMS)
        {

            for(Permission permiso: csednet.currentUser.getPermissions())
            {

                // notify, video, location and cobertura are listed only for service codes CS or
                // LS.
                if (dummyItem.getId().equals("notify") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("CS") || csednet.currentSuscription.getServicio().getCode().equals("LS") )
                        list.add(addPermiso(dummyItem,permiso.isAllow()));

                // massive, phones, chat, reminder and access are listed without a service-code
                // condition.
                if (dummyItem.getId().equals("massive") && permiso.getModule().equals(dummyItem.getId()))
                    list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("video") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("CS") || csednet.currentSuscription.getServicio().getCode().equals("LS") )
                        list.add(addPermiso(dummyItem,permiso.isAllow()));



                if (dummyItem.getId().equals("location") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("CS") || csednet.currentSuscription.getServicio().getCode().equals("LS") )
                        list.add(addPermiso(dummyItem,permiso.isAllow()));


                // gps is listed only for service codes VS or SS.
                if (dummyItem.getId().equals("gps") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("VS") || csednet.currentSuscription.getServicio().getCode().equals("SS") )
                        list.add(addPermiso(dummyItem,permiso.isAllow()));


                // cameras, network and botones each need a single service code: XS, NET and BTN
                // respectively.
                if (dummyItem.getId().equals("cameras") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("XS"))
                        list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("network") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("NET"))
                        list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("botones") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("BTN"))
                        list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("phones") && permiso.getModule().equals(dummyItem.getId()))
                    list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("chat") && permiso.getModule().equals(dummyItem.getId()))
                    list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("reminder") && permiso.getModule().equals(dummyItem.getId()))
                    list.add(addPermiso(dummyItem,permiso.isAllow()));

                if (dummyItem.getId().equals("access") && permiso.getModule().equals(dummyItem.getId()))
                    list.add(addPermiso(dummyItem,permiso.isAllow()));
                if (dummyItem.getId().equals("cobertura") && permiso.getModule().equals(dummyItem.getId()))
                    if(csednet.currentSuscription.getServicio().getCode().equals("CS") || csednet.currentSuscription.getServicio().getCode().equals("LS") )
                        list.add(addPermiso(dummyItem,permiso.isAllow()));
            }

        }

        // The adapter reads this list directly, so changes to its Permission objects appear the
        // next time a row is bound.
        permissionsList.setAdapter(new CustomListAdapter(getBaseContext(),list));

        // Read after the list is built; only the click handlers use it later.
        host = getString(R.string.service_url);

    }

    @Override
    protected void onDestroy() {
        // The queue exists only after updateRol has run at least once; stopping it ends pending
        // role requests along with the activity.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress UI and hides the permissions list.
     */
    public void showProgress(final boolean show) {
        // On API 13 and later the visibility is switched at once and an alpha fade runs on top of
        // it; onAnimationEnd sets the same visibility again so the end state holds after the fade.
        // Older versions only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            permissionsList.setVisibility(show ? View.GONE : View.VISIBLE);
            permissionsList.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    permissionsList.setVisibility(show ? View.GONE : View.VISIBLE);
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
            permissionsList.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds a display row. slug takes the item id, which is the module name the server uses, and
     * module takes the item content, which is shown as the label. Example: an item with id gps
     * gives a row with slug gps, labelled with that item's content.
     */
    private Permission addPermiso(DummyContent.DummyItem dummyItem,boolean allow){
        Permission permiso = new Permission();
        permiso.setSlug(dummyItem.id);
        permiso.setModule(dummyItem.content);
        permiso.setAllow(allow);
        return permiso;
    }
    /**
     * Asynchronous task that updates a module permission on the server.
     */
    public class UpdatePermissionTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Server module name, taken from the row's slug.
         */
        private String module;
        private boolean allow;
        /**
         * Message shown by onPostExecute on failure; starts empty.
         */
        private String error;

        /**
         * allow is unboxed into the primitive field; the row passes its new checkbox state.
         */
        UpdatePermissionTask(String module,Boolean allow) {
            this.module    = module;
            this.allow     = allow;
            this.error     = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new client for each task; the finally block closes it on every path.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonBody = new JSONObject();
                String url = host + "usuarios/access";
                System.out.println(url);
                HttpPost httpPost = new HttpPost(url);

                // user_id and token identify the session user; usuario_id names
                // csednet.currentUser, the user being edited.
                jsonBody.put("user_id",  usuario.getId());
                jsonBody.put("token", usuario.getToken());
                jsonBody.put("suscription_id", suscription_id);
                jsonBody.put("usuario_id",csednet.currentUser.getId());
                jsonBody.put("module", this.module);
                jsonBody.put("allow", this.allow);

                StringEntity stringEntity = new StringEntity(jsonBody.toString());
                httpPost.setEntity(stringEntity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                // Runs on the AsyncTask worker thread, so this blocking call does not stall the
                // UI.
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Only status 200 is parsed. The body must be a JSON object with a status key, and
                // every value is read as a string into map. Example: {"status":"OK"} returns true,
                // while {"status":"FAIL","error":"x"} returns false with error set to x.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject postResponse = new JSONObject(response);
                    Iterator<String> keysItr = postResponse.keys();
                    Map<String, String> map = new HashMap<>();

                    while(keysItr.hasNext()) {
                        String key = keysItr.next();
                        String value = postResponse.getString(key);
                        map.put(key, value);
                    }
                    if (map.get("status").equals("OK"))
                    {
                        return true;
                    }else {
                        this.error = map.get("error");
                        return false;
                    }

                } else {
                    // Reads the rest of the entity so the connection is released before returning.
                    EntityUtils.consume(httpResponse.getEntity());
                    this.error = "Error de conexión";
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // Each caught failure stores its message and falls through to the final return
                // false.
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } finally {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after one of the exceptions above was caught.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. The field is cleared and the list shown again before the
            // result toast.
            updatePermissionTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(getApplicationContext(),"Permiso actualizado!", Toast.LENGTH_SHORT).show();
                // Reloads the users screen if one is registered in CSEDnet, so it reflects the
                // change.
                if(csednet.usuariosActivity!=null)
                    csednet.usuariosActivity.loadUsuarios();
            } else {
                Toast.makeText(getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Brings the list back without a toast when the task is cancelled.
            updatePermissionTask = null;
            showProgress(false);
        }
    }


    /**
     * Adapter over the local Permission rows; getView binds a new or recycled row and sets up its
     * two click targets.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Permission> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Permission> listData) {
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
            // Positions double as ids, since rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Row views are recycled; the holder is kept as the view's tag, so children are looked
            // up only for newly inflated views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_permissions, null);
                holder = new ViewHolder();

                holder.module = (TextView) convertView.findViewById(R.id.module);
                holder.allow = (ImageView) convertView.findViewById(R.id.allow);



                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            // Rebound on every call, because a recycled holder still carries the previous row's
            // values.
            holder.slug = listData.get(position).getSlug();
            holder.module.setText(listData.get(position).getModule());



            // The holder is stored on both the label and the checkbox, so their listeners can read
            // the row state from the clicked view.
            holder.module.setTag(holder);

            // Only network, video and cameras rows have roles; their label is tinted and opens the
            // role dialog for that slug.
            if( holder.slug.equals("network") || holder.slug.equals("video") || holder.slug.equals("cameras")) {

                holder.module.setTextColor(getResources().getColor(R.color.fab_color));

                holder.module.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ViewHolder vh = (ViewHolder) v.getTag();
                        showRolesDialog(vh.slug);

                    }
                });
            }else{
                holder.module.setTextColor(getResources().getColor(R.color.black));
                // Other rows get an empty listener, so a recycled view does not keep the dialog
                // listener of an earlier roles row.
                holder.module.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            // is_allow copies the Permission's state at bind time; the checkbox listener toggles
            // this copy.
            holder.is_allow = listData.get(position).isAllow();
            if(listData.get(position).isAllow()){
                holder.allow.setImageResource(R.drawable.ic_check_box_black_24dp);
            }else {
                holder.allow.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
            }

            holder.allow.setTag(holder);
            // The row's Permission is captured so that a toggle also changes the adapter data, and
            // the row keeps its state when bound again.
            final Permission permiso = listData.get(position);
            holder.allow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ViewHolder vh = (ViewHolder) v.getTag();
                    // Hides the list until onPostExecute or onCancelled calls showProgress(false).
                    showProgress(true);
                    // The icon changes before the request starts, so the row shows the new state
                    // while the task runs.
                    if(!vh.is_allow) {
                        vh.allow.setImageResource(R.drawable.ic_check_box_black_24dp);
                    }else{
                        vh.allow.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    }
                    // Example: a checked row becomes unchecked, its Permission gets allow false,
                    // and the task is sent with allow false.
                    vh.is_allow = !vh.is_allow;
                    permiso.setAllow(vh.is_allow);
                    updatePermissionTask = new UpdatePermissionTask(vh.slug,vh.is_allow);
                    updatePermissionTask.execute((Void) null);
                }
            });



            return convertView;
        }

        /**
         * Per-row state: the label and checkbox views, the row's slug and its current allow flag.
         */
        class ViewHolder {
            TextView module;
            ImageView allow;
            String slug;
            Boolean is_allow;

        }

    }

    /**
     * Shows the role selection dialog for a module.
     */
    public void showRolesDialog(final String module) {


        // autoDismiss(false) keeps the dialog open when the save handler returns early, and
        // cancelable(false) leaves the two buttons as the only way to close it.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.user_role))
                .customView(R.layout.user_roles, true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.rolesGroup);
                        // getCheckedRadioButtonId returns -1 when nothing is selected; button ids
                        // start at 1, so any positive id means a choice was made.
                        if(!(rg.getCheckedRadioButtonId() > 0)){
                            Toast.makeText(getApplicationContext(),"Seleccione un rol", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The checked id is the role's position plus one; updateRol turns it back
                        // into a key.
                        updateRol(module, rg.getCheckedRadioButtonId());
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.action_close)

                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Current role of currentUser for this module; if several permissions match, the last
        // match wins.
        String rol = "";
        for(Permission permiso: csednet.currentUser.getPermissions()) {
            if (permiso.getModule().equals(module))
                rol = permiso.getRol();
        }

        // values holds the labels and values_key the matching keys at the same index; the loop
        // reads values_key[i] for each label, so values_key must be at least as long as values.
        final String[] values = getResources().getStringArray(R.array.roles);
        final String[] values_key = getResources().getStringArray(R.array.roles_key);
        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.rolesGroup);
        rg.setOrientation(RadioGroup.VERTICAL);
        for(int i=0;i<values.length;i++){
            RadioButton rdbtn = new RadioButton(this);
            // Ids i+1 keep every id positive. Example: with three roles the ids are 1, 2 and 3.
            rdbtn.setId((i+1));
            rdbtn.setText(String.valueOf(values[i]));

            if(rol.equals(values_key[i]))
                rdbtn.setChecked(true);

            rg.addView(rdbtn);
        }

        // The buttons are added after build() and before show(), so the dialog opens with the
        // current role already checked.
        dialog.show();
    }


    /**
     * Overload of showProgress(boolean) that shows a blocking dialog instead of swapping the list;
     * it is kept in progressDialog for updateRol's callbacks to dismiss.
     */
    public void showProgress(String message) {

        progressDialog =  new ProgressDialog(this,R.style.ProgressDialog);
        // A transparent window background means only the spinner and message are drawn over the
        // screen.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }



    /**
     * Actualiza el rol del usuario en el servidor y en CSEDnet.
     *
     */
    public void updateRol(final String module, final int role_key){

        // The dialog opens before the request is queued, so it is in place when either callback
        // dismisses it.
        showProgress(getResources().getString(R.string.saving));

        String url = host+"usuarios/rol";
        Log.e("URL",url);

        // One queue per activity, created on first use.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        // Volley delivers this on the main thread; the dialog closes before the
                        // body is parsed, whatever the body contains.
                        progressDialog.dismiss();

                        try {
                            // The body must be a JSON object whose values can be read as strings;
                            // a status of OK means the role was saved.
                            JSONObject postResponse = new JSONObject(response);
                            Iterator<String> keysItr = postResponse.keys();
                            Map<String, String> map = new HashMap<>();

                            while(keysItr.hasNext()) {
                                String key = keysItr.next();
                                String value = postResponse.getString(key);
                                map.put(key, value);
                            }
                            // currentUser's copy of the permissions changes only after the server
                            // confirms, so the next showRolesDialog pre-checks the new role.
                            if (map.get("status").equals("OK")){
                                //update list
                                for (int i=0;i< csednet.currentUser.getPermissions().size();i++){
                                    // role_key is a radio id starting at 1, so index role_key - 1
                                    // is read. For example, role_key 2 stores roles_key[1]. This
                                    // value is written only to permissions of currentUser for this module.
                                    String rol = getResources().getStringArray(R.array.roles_key)[role_key-1];
                                    if (csednet.currentUser.getPermissions().get(i).getModule().equals(module))
                                        csednet.currentUser.getPermissions().get(i).setRol(rol);
                                }


                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not a JSON object is reported as a connection error.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // The dismissal is wrapped so that an exception here does not stop the toast.
                    progressDialog.dismiss();
                }catch (Exception e){}
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            /*
            * Envio de parametros request
            * */
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form-encoded body parameters, unlike UpdatePermissionTask,
                // which sends a JSON body; rol is derived from role_key the same way as in
                // onResponse.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("usuario_id",csednet.currentUser.getId());
                params.put("suscription_id", suscription_id);
                params.put("module", module);
                params.put("rol",  getResources().getStringArray(R.array.roles_key)[role_key-1]);

                return params;
            }

        };
        // Default timeout, zero retries and no backoff: the POST is sent once, so a slow reply is
        // reported as an error instead of being sent again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0f));
        requestQueue.add(postRequest);
    }


}
