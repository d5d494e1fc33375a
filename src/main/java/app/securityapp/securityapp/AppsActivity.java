/*
 * Shows a grid of the apps listed in AppsList.APPS and lets the user request a new app by name.
 * onCreate loads the session user's id and token and fills the grid through CustomListAdapter,
 * whose item clicks open one of two known destinations. The add menu item opens a dialog. Its send
 * button calls addApp, which shows a progress dialog and posts the name with the user's
 * credentials through a Volley queue. The queue is created on first use and stopped in onDestroy.
 */
package app.securityapp.securityapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.dummy.AppsList;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsActivity extends AppCompatActivity {

    private GridView gridView;
    /**
     * A new list holding the entries of AppsList.APPS, so the adapter works on its own list rather
     * than on the static one.
     */
    private ArrayList<AppsList.App> list;
    /**
     * Kept so the response handler can dismiss the add dialog only after the server confirms the
     * request.
     */
    private MaterialDialog app_dialog;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;

    private String host;
    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);
        gridView = findViewById(R.id.grid_view);

        fillList();

    }

    @Override
    protected void onDestroy() {
        // The queue exists only after a first addApp call, hence the null check; stopping it halts
        // its dispatch threads along with the activity.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen; the add item opens the request dialog and then still falls
        // through to the superclass result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            showAddAppDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void fillList() {

        list = new ArrayList<>();
        list.addAll(AppsList.APPS);

        CustomListAdapter adapter = new CustomListAdapter(this, list);
        gridView.setAdapter(adapter);
    }

    /**
     * Binds each AppsList.App to a grid cell made of an icon and a label; the item id is simply
     * the position.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<AppsList.App> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<AppsList.App> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are recycled: a fresh cell gets a ViewHolder stored in its tag, and a reused
            // cell takes its holder back from the tag.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_modules, null);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The current app is stored on the holder because the click listener reads it from the
            // view's tag rather than from position, which stays correct when the cell is reused.
            holder.app = listData.get(position);

            // Picasso loads the icon asynchronously into the image view; the app's content field
            // supplies the label.
            Picasso.get().load(listData.get(position).icon).into(holder.image);
            holder.name.setText(listData.get(position).content);

            convertView.setOnClickListener((view) -> {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // Only two ids react to a click; every other app cell does nothing.
                if (viewHolder.app.getId().equals("unomas")) {

                    // Open the installed app, or its store page if it is missing
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("ec.unomas.app");
                    // If the package is not installed, the launch intent is null, so a market URI
                    // for the same package is opened instead.
                    if (launchIntent == null) {
                        launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse("market://details?id=" + "ec.unomas.app"));
                    }

                    // NEW_TASK makes the launched app or store page start in its own task.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                } else if (viewHolder.app.getId().equals("criollitos")) {
                    // The other known id opens a fixed web page in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-shop.example")));
                }

            });

            return convertView;
        }

        class ViewHolder {
            AppsList.App app;
            ImageView image;
            TextView name;
        }
    }

    private void showAddAppDialog() {
        // autoDismiss(false) and cancelable(false) keep the dialog open after Send, so it closes
        // only on Close or when addApp's response reports OK.
        app_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_app))
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_app_dd, true)
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    CheckBox agree = dialog.findViewById(R.id.agree);
                    // Sending requires the agreement box; otherwise a toast asks the user to agree
                    // and nothing is sent.
                    if (agree.isChecked()) {
                        // Get the app name from the EditText
                        TextView name = dialog.findViewById(R.id.name);
                        String email = name.getText().toString().trim();
                        // The trimmed text is passed to addApp as the app name; blank input only
                        // shows a hint toast.
                        if (!email.isEmpty()) {
                            addApp(email);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_package_name), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.should_agree), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    public void showProgress(String message) {
        // A new non-cancelable, indeterminate dialog is built on each call and stored in
        // progressDialog, which the request callbacks dismiss.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void addApp(final String name) {

        showProgress(getResources().getString(R.string.sending));
        String url = host + "apps/add";
        Log.e("URL", url);
        // The request queue is created on the first send and reused afterwards.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        RequestQueue request = requestQueue;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    progressDialog.dismiss();
                    try {

                        JSONObject responseJSON = new JSONObject(response);
                        Iterator i = responseJSON.keys();
                        Map data = new HashMap<>();
                        while (i.hasNext()) {
                            String key = (String)i.next();
                            data.put(key, responseJSON.getString(key));
                        }

                        if (data.get("status").equals("OK")) {
                            app_dialog.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), (CharSequence) data.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network failures also dismiss the progress dialog; any exception from
                    // dismiss is ignored so that the error toast still shows.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {}
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("name", name);

                return params;
            }
        };
        // Zero retries and a backoff multiplier of 0, so each send is attempted once and a failure
        // goes straight to the error handler.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        request.add(postRequest);
    }
}
