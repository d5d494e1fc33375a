/*
 * Shows the users with access to one subscription and lets the signed-in user lock or unlock,
 * delete, view, re-code or edit the permissions of each one. onCreateView reads the session id and
 * token and the subscription id, then loadUsuarios starts UsuariosListTask, which posts to the
 * service, parses the reply into User objects and passes them to fillList for CustomListAdapter to
 * bind. Row taps start DeletePeopleTask or LockPeopleTask, each posting to its own endpoint; on
 * success each calls loadUsuarios so the list is read again from the server. Each task's
 * background step only records a result and an error text, and its onPostExecute on the main
 * thread shows a Toast or the list.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.usuarios.ViewUserActivity;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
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
 * Every network call is an AsyncTask inner class that reads host, usuario and suscription_id from
 * this fragment, so onCreateView must set those fields before any task runs.
 */
public class UsuariosFragment extends Fragment {

    /**
     * Loading indicator that showProgress swaps with list_users.
     */
    private View mProgressView;
    private ListView list_users;
    /**
     * Base service URL from the service_url string resource; endpoint paths such as usuarios/list
     * are appended directly, with no separator added.
     */
    private String host;
    /**
     * Each task field holds the last started task and is set back to null in that task's
     * onPostExecute or onCancelled; nothing in this class waits on them.
     */
    private UsuariosListTask usuariosListTask = null;
    private DeletePeopleTask deletePeopleTask = null;
    private LockPeopleTask lockPeopleTask = null;
    /**
     * Holds only the signed-in user's id and token, sent by every request as user_id and token; it
     * is not one of the listed users.
     */
    private User usuario = new User();
    SessionManager session;
    /**
     * Subscription whose users are listed; it is also passed on to PermissionsActivity and
     * CodeDialogFragment.
     */
    private String suscription_id;
    /**
     * Application object shared with other screens: fillList writes totalUsuarios into it and the
     * permissions tap writes currentUser.
     */
    private CSEDnet csednet;

    /**
     * Needs an arguments bundle with suscription_id and an Application that is a CSEDnet; the cast
     * or the getArguments call fails otherwise. The list request starts before the view is
     * returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_usuarios, container, false);
        this.csednet = (CSEDnet) this.getActivity().getApplication();
        this.suscription_id = this.getArguments().getString("suscription_id");
        this.session = new SessionManager(this.getActivity().getApplicationContext());
        // Session values are copied into usuario as they are; a missing entry stays null and is
        // sent that way.
        HashMap<String, String> user_details = session.getUserDetails();
        this.usuario.setId(user_details.get("id"));
        this.usuario.setToken(user_details.get("token"));
        this.getActivity().setTitle("Usuarios con acceso");
        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_users = rootView.findViewById(R.id.list_users);
        this.host = this.getString(R.string.service_url);
        loadUsuarios();
        return rootView;
    }


    /**
     * Shows the spinner and starts a new UsuariosListTask, because an AsyncTask instance runs only
     * once. Called on first display and after each successful delete or lock.
     */
    public void loadUsuarios() {
        showProgress(true);
        this.usuariosListTask = new UsuariosListTask();
        this.usuariosListTask.execute((Void) null);
    }

    /**
     * Swaps the list and the spinner: true hides the list and shows the progress view, false does
     * the reverse.
     */
    public void showProgress(final boolean show) {
        // From API 13 both views fade over the platform short animation time; on older versions
        // they switch at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again when the fade ends, so the view is in its
            // final state both at the start and after the alpha change.
            list_users.setVisibility(show ? View.GONE : View.VISIBLE);
            list_users.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_users.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_users.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Publishes the row count to the shared application object before binding; an empty list gives
     * 0 and an empty ListView. The adapter keeps the list it is given, so the task's list becomes
     * the adapter's data.
     */
    public void fillList(ArrayList<User> lista) {
        this.csednet.totalUsuarios = lista.size();
        CustomListAdapter customAdapter = new CustomListAdapter(getActivity().getApplicationContext(), lista);
        list_users.setAdapter(customAdapter);
    }

    /**
     * Binds User rows to list_people views and connects each row's taps to the fragment's tasks
     * and screens.
     */
    public class CustomListAdapter extends BaseAdapter {

        private ArrayList<User> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<User> listData) {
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
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        /**
         * Asks for confirmation and starts DeletePeopleTask only on Si, for the user held at
         * long-press time; No just closes the dialog. Returns true at once, before any answer, so
         * the long press counts as handled.
         */
        public Boolean deleteUser(ViewHolder hold) {
            final String id = hold.user.getId();
            AlertDialog.Builder builder = new AlertDialog.Builder(UsuariosFragment.this.getContext());
            builder.setMessage("¿Confirma que desea quitar a este usuario?")
                    .setCancelable(false)
                    .setPositiveButton(("Si"), (dialog, id1) -> {
                        UsuariosFragment.this.deletePeopleTask = new UsuariosFragment.DeletePeopleTask(id);
                        UsuariosFragment.this.deletePeopleTask.execute((Void) null);
                    })
                    .setNegativeButton("No", (dialog, id12) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        /**
         * Reuses convertView's ViewHolder when one is given, then rebinds every field and
         * listener, since a recycled view can still carry another row's user and handlers.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_people, null);
                holder = new ViewHolder();
                holder.isLock = (ImageView) convertView.findViewById(R.id.isLock);
                holder.name = (TextView) convertView.findViewById(R.id.value);
                holder.lastLogin = (TextView) convertView.findViewById(R.id.lastLogin);
                holder.permissions = (TextView) convertView.findViewById(R.id.permissions);
                holder.code = (TextView) convertView.findViewById(R.id.code);
                // The holder is stored on the row view so the row-wide long-press listener below
                // can read it.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.user = listData.get(position);
            // The lock state is copied into the holder so the icon click can send its negation
            // without reading the list again.
            holder.is_lock = listData.get(position).getIsLock();
            holder.code.setText(listData.get(position).getCode());

            if (listData.get(position).getIsLock()) {
                holder.isLock.setImageResource(R.drawable.ic_block_black_48dp);
            } else {
                holder.isLock.setImageResource(R.drawable.ic_check_black_48dp);
            }

            holder.name.setText(listData.get(position).getFirstName() + ' ' + listData.get(position).getLastName());
            holder.lastLogin.setText(listData.get(position).getLastLogin());

            // Each clickable child gets the holder as its tag, so its listener reads the user
            // bound at click time rather than when the listener was made.
            holder.isLock.setTag(holder);

            // Sends the opposite of the shown state: a locked row (is_lock true) posts is_lock
            // false, and on success the toast says activado and the list reloads.
            holder.isLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder hold = (ViewHolder) v.getTag();
                    String id = hold.user.getId();
                    Boolean is_lock = !hold.is_lock;
                    UsuariosFragment.this.lockPeopleTask = new LockPeopleTask(id, is_lock);
                    UsuariosFragment.this.lockPeopleTask.execute((Void) null);
                }
            });

            holder.permissions.setTag(holder);
            // Stores the tapped user in the shared application object before opening
            // PermissionsActivity, which gets only the subscription id as an extra.
            holder.permissions.setOnClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                UsuariosFragment.this.csednet.currentUser = hold.user;
                Intent intent = new Intent(UsuariosFragment.this.getActivity().getApplicationContext(), PermissionsActivity.class);
                intent.putExtra("suscription_id", UsuariosFragment.this.suscription_id);
                UsuariosFragment.this.startActivity(intent);
            });

            holder.code.setTag(holder);
            // Opens CodeDialogFragment with the subscription, the user's id and the user's current
            // code as arguments.
            holder.code.setOnClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                FragmentManager fm = UsuariosFragment.this.getActivity().getSupportFragmentManager();
                CodeDialogFragment codeFragment = new CodeDialogFragment();
                Bundle args = new Bundle();
                args.putString("suscription_id", UsuariosFragment.this.suscription_id);
                args.putString("usuario_id", hold.user.getId());
                args.putString("code", hold.user.getCode());
                codeFragment.setArguments(args);
                codeFragment.show(fm, "Cambiar código");
            });

            holder.name.setTag(holder);

            // Opens ViewUserActivity with the user's fields as extras; the id and permissions are
            // not passed.
            holder.name.setOnClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                Intent intent = new Intent(UsuariosFragment.this.getActivity().getApplicationContext(), ViewUserActivity.class);
                intent.putExtra("cedula", hold.user.getCedula());
                intent.putExtra("firstName", hold.user.getFirstName());
                intent.putExtra("lastName", hold.user.getLastName());
                intent.putExtra("phone", hold.user.getPhone());
                intent.putExtra("email", hold.user.getEmail());
                intent.putExtra("username", hold.user.getUsername());
                intent.putExtra("lastLogin", hold.user.getLastLogin());
                UsuariosFragment.this.startActivity(intent);
            });

            // A long press on the row, on the name or on the last login asks to delete that user;
            // each of those views has the same holder as its tag.
            convertView.setOnLongClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                return deleteUser(hold);
            });

            holder.name.setOnLongClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                return deleteUser(hold);
            });

            holder.lastLogin.setTag(holder);

            holder.lastLogin.setOnLongClickListener(v -> {
                ViewHolder hold = (ViewHolder) v.getTag();
                return deleteUser(hold);
            });

            return convertView;
        }

        /**
         * Cached child views of one row, plus the user and lock state last bound to it.
         */
        class ViewHolder {
            User user;
            TextView name;
            TextView lastLogin;
            TextView code;
            TextView permissions;
            ImageView isLock;
            Boolean is_lock;
        }
    }

    /**
     * Posts usuarios/delete for one user id on a background thread and reports the result on the
     * main thread; error keeps the text to show on failure.
     */
    public class DeletePeopleTask extends AsyncTask<Void, Void, Boolean> {

        private final String usuario_id;
        private String error;

        DeletePeopleTask(String id) {
            this.usuario_id = id;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request body is a JSON object with the caller's user_id and token, the
            // suscription_id and the target usuario_id.
            try {
                JSONObject jsonObject = new JSONObject();
                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = UsuariosFragment.this.host + "usuarios/delete";
                HttpPost postRequest = new HttpPost(url);

                jsonObject.put("user_id", UsuariosFragment.this.usuario.getId());
                jsonObject.put("token", UsuariosFragment.this.usuario.getToken());
                jsonObject.put("suscription_id", UsuariosFragment.this.suscription_id);
                jsonObject.put("usuario_id", this.usuario_id);

                StringEntity params2 = new StringEntity(jsonObject.toString());
                postRequest.setEntity(params2);
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = null;
                response = httpClient.execute(postRequest);
                // Only HTTP 200 is read; any other status sets a fixed connection error and falls
                // through to return false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resultString = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(resultString);
                    // Every top-level value is read with getString, which turns numbers, booleans
                    // and nested JSON into text, so the map holds strings only.
                    Iterator<String> iter = json.keys();
                    Map<String, String> keys = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = json.getString(key);
                        keys.put(key, (String) value);
                    }
                    // A status of OK means success; any other status puts the server's error value
                    // into the toast text.
                    if (keys.get("status").equals("OK")) {
                        return true;
                    } else {
                        this.error = keys.get("error");
                        return false;
                    }
                } else {
                    this.error = "Error de conexión";
                }
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (final ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (final IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared first so the task is released even when the fragment is gone.
            UsuariosFragment.this.deletePeopleTask = null;
            // No Activity means the fragment is detached, so no toast or view update is tried.
            if (UsuariosFragment.this.getActivity() == null) {
                return;
            }
            showProgress(false);
            if (success) {
                Toast.makeText(UsuariosFragment.this.getActivity().getApplicationContext(), "Usuario quitado exitosamente", Toast.LENGTH_SHORT).show();
                // The list is read again from the server, so the removed user drops out of the
                // server's answer rather than being taken from the local list.
                loadUsuarios();
            } else {
                Toast.makeText(UsuariosFragment.this.getActivity().getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Runs instead of onPostExecute when the task is cancelled; it only clears the field and
         * shows the list.
         */
        @Override
        protected void onCancelled() {
            UsuariosFragment.this.deletePeopleTask = null;
            showProgress(false);
        }
    }

    /**
     * Same request flow as DeletePeopleTask, but against usuarios/lock and with the requested lock
     * state added to the body.
     */
    public class LockPeopleTask extends AsyncTask<Void, Void, Boolean> {

        private final String usuario_id;
        private final boolean is_lock;
        private String error;

        LockPeopleTask(String id, boolean islock) {
            this.usuario_id = id;
            this.is_lock = islock;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = UsuariosFragment.this.host + "usuarios/lock";
                HttpPost postRequest = new HttpPost(url);

                jsonObject.put("user_id", UsuariosFragment.this.usuario.getId());
                jsonObject.put("token", UsuariosFragment.this.usuario.getToken());
                jsonObject.put("suscription_id", UsuariosFragment.this.suscription_id);
                jsonObject.put("usuario_id", this.usuario_id);
                // is_lock is sent as a JSON boolean: true locks the user and false unlocks them.
                jsonObject.put("is_lock", this.is_lock);

                StringEntity params2 = new StringEntity(jsonObject.toString());
                postRequest.setEntity(params2);
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = null;
                response = httpClient.execute(postRequest);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resultString = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(resultString);
                    Iterator<String> iter = json.keys();
                    Map<String, String> keys = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = json.getString(key);
                        keys.put(key, (String) value);
                    }
                    if (keys.get("status").equals("OK")) {
                        return true;
                    } else {
                        this.error = keys.get("error");
                        return false;
                    }
                } else {
                    this.error = "Error de conexión";
                }
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (final ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (final IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            UsuariosFragment.this.lockPeopleTask = null;
            if (UsuariosFragment.this.getActivity() == null) {
                return;
            }
            showProgress(false);
            if (success) {
                // The toast wording follows the requested state: true gives bloqueado and false
                // gives activado.
                String state = "activado";
                if (this.is_lock) {
                    state = "bloqueado";
                }
                Toast.makeText(UsuariosFragment.this.getActivity().getApplicationContext(), "Usuario " + state + " exitosamente", Toast.LENGTH_SHORT).show();
                loadUsuarios();
            } else {
                Toast.makeText(UsuariosFragment.this.getActivity().getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onCancelled() {
            UsuariosFragment.this.lockPeopleTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches the subscription's users from usuarios/list and builds User objects with their
     * permissions; each task has its own lista, which is only handed over in onPostExecute.
     */
    public class UsuariosListTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<User> lista = new ArrayList<>();
        private String error;

        UsuariosListTask() {
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                HttpClient httpClient = HttpClientBuilder.create().build();
                String url = UsuariosFragment.this.host + "usuarios/list";
                HttpPost postRequest = new HttpPost(url);

                // The list request carries only the caller's credentials and the subscription id.
                jsonObject.put("user_id", UsuariosFragment.this.usuario.getId());
                jsonObject.put("token", UsuariosFragment.this.usuario.getToken());
                jsonObject.put("suscription_id", UsuariosFragment.this.suscription_id);

                StringEntity params2 = new StringEntity(jsonObject.toString());
                postRequest.setEntity(params2);
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = null;
                response = httpClient.execute(postRequest);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resultString = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(resultString);
                    Iterator<String> iter = json.keys();
                    Map<String, String> keys = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = json.getString(key);
                        keys.put(key, (String) value);
                    }
                    if (keys.get("status").equals("OK")) {
                        // usuarios arrives as text through getString and is parsed again as a
                        // JSONArray; an empty array gives an empty list and still succeeds.
                        JSONArray jsonArray = new JSONArray(keys.get("usuarios"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj2 = jsonArray.getJSONObject(i);
                            Iterator<String> iter2 = jsonObj2.keys();
                            Map<String, String> keys2 = new HashMap<>();
                            // Each user's fields are turned into strings the same way, so
                            // permissions is also text here and is parsed again below.
                            while (iter2.hasNext()) {
                                String key = iter2.next();
                                Object value = jsonObj2.getString(key);
                                keys2.put(key, (String) value);
                            }
                            User usuario = new User();
                            usuario.setId(keys2.get("_id"));
                            usuario.setCedula(keys2.get("cedula"));
                            usuario.setFirstName(keys2.get("nombres"));
                            usuario.setLastName(keys2.get("apellidos"));
                            usuario.setPhone(keys2.get("telefono"));
                            usuario.setEmail(keys2.get("email"));
                            usuario.setUsername(keys2.get("username"));
                            usuario.setLastLogin(keys2.get("lastLogin"));
                            // parseBoolean gives true only for the text true, in any letter case;
                            // a missing or other value counts as unlocked.
                            usuario.setIsLock(Boolean.parseBoolean(keys2.get("is_lock")));
                            usuario.setCode(keys2.get("code"));

                            ArrayList<Permission> permissions = new ArrayList<>();
                            JSONArray jsonArrayPermissions = new JSONArray(keys2.get("permissions"));
                            for (int p = 0; p < jsonArrayPermissions.length(); p++) {
                                JSONObject jsonObj3 = jsonArrayPermissions.getJSONObject(p);
                                Iterator<String> iter3 = jsonObj3.keys();
                                Map<String, String> keys3 = new HashMap<>();
                                while (iter3.hasNext()) {
                                    String key = iter3.next();
                                    Object value = jsonObj3.getString(key);
                                    keys3.put(key, (String) value);
                                }
                                Permission permission = new Permission();
                                permission.setModule(keys3.get("module"));
                                permission.setSlug(keys3.get("module"));
                                permission.setAllow(Boolean.parseBoolean(keys3.get("allow")));
                                // rol is set only when the entry has one, so other permissions
                                // keep Permission's own default.
                                if (keys3.get("rol") != null) {
                                    permission.setRol(keys3.get("rol"));
                                }
                                permissions.add(permission);
                            }
                            usuario.setPermissions(permissions);
                            this.lista.add(usuario);
                        }
                        // Success is returned only after every user and permission has parsed; one
                        // malformed entry raises JSONException and the list is not shown.
                        return true;
                    } else {
                        this.error = keys.get("error");
                        return false;
                    }
                } else {
                    this.error = "Error de conexión";
                }
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (final ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (final IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            UsuariosFragment.this.usuariosListTask = null;
            if (UsuariosFragment.this.getActivity() == null) {
                return;
            }
            showProgress(false);
            if (success) {
                // Binds the parsed users; on failure any earlier adapter stays in place and only a
                // toast is shown.
                fillList(this.lista);
            } else {
                Toast.makeText(UsuariosFragment.this.getActivity().getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled; it clears the field and shows
         * the list without rebinding it.
         */
        @Override
        protected void onCancelled() {
            UsuariosFragment.this.usuariosListTask = null;
            showProgress(false);
        }
    }

}
