/*
 * Shows one missing-report record (a person, a pet or a vehicle) fetched from the server by id. It
 * lets the reporter mark the record as found and lets a viewer call the reporter. onCreate reads
 * the session's id and token, binds the views, then calls loadDesaparecido, which POSTs those
 * credentials, parses the JSON reply into Desaparecido and User models and hands them to fillCard.
 * fillCard fills the card and wires the photo viewer, the call button and the found button; each
 * action passes through a confirmation dialog first. Both requests use one static Volley queue and
 * the single progressDialog field, which showProgress replaces and each response callback
 * dismisses.
 */
package app.securityapp.securityapp.desaparecidos;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Desaparecido;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.Utils;

import com.afollestad.materialdialogs.DialogAction;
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
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerDesaparecidoActivity extends AppCompatActivity {

    private CircularImageView avatar;
    private TextView title, name, description, created, found;
    private ImageView image, phone;
    private CSEDnet csednet;
    /**
     * Only the id and token are set on this User, from the session in onCreate; both requests read
     * them in getParams to authenticate.
     */
    private User usuario = new User();
    private Desaparecido desaparecido;
    private Button encontrado_btn;
    private ProgressDialog progressDialog;
    /**
     * images_url is a prefix joined to the relative avatar and photo paths the server returns, and
     * host is the base joined to the endpoint paths.
     */
    private String images_url = "", host;
    SessionManager session;
    /**
     * Static, so the queue outlives this activity and every later instance reuses it.
     */
    private static RequestQueue sharedRequestQueue;

    private RequestQueue getRequestQueue() {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return sharedRequestQueue;
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise the CALL_PHONE permission
     * reply.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_desaparecido);
        csednet = (CSEDnet) getApplication();

        // SESSION
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Id of the record to show, passed by the screen that opened this one; it goes unchanged
        // into the request URL.
        String desaparecido_id = getIntent().getStringExtra("desaparecido_id");

        host = getString(R.string.service_url);
        images_url    = getString(R.string.images_url);
        avatar = (CircularImageView) findViewById(R.id.avatar);
        name = (TextView) findViewById(R.id.name);
        created = (TextView) findViewById(R.id.created);
        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        phone = (ImageView) findViewById(R.id.phone);
        encontrado_btn = (Button) findViewById(R.id.encontrado_btn);
        found = (TextView) findViewById(R.id.found);

        // Must run after the views are bound, since the response callback fills them through
        // fillCard.
        loadDesaparecido(desaparecido_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Acciones si el usuario presiona el boton back de la actionbar
                if(csednet.mainActivity != null) {
                    finish();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds a new dialog and overwrites progressDialog, so the response callbacks
     * dismiss the latest one. Any exception while building or showing it is swallowed, and the
     * screen then carries on without a dialog.
     */
    public void showProgress(String message){
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * POSTs the session credentials to host + "desaparecidos/" + id. On a reply with status "OK"
     * it builds the models and calls fillCard; otherwise it shows the server's error text or a
     * connection error toast.
     */
    public void loadDesaparecido(final String desaparecido_id) {
        showProgress(getResources().getString(R.string.loading));

        // One request queue, bound to the application context, is shared by every load.
        RequestQueue requestQueue = getRequestQueue();
        String url = host + "desaparecidos/" + desaparecido_id;
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the dialog closes whether parsing succeeds
                        // or throws.
                        progressDialog.dismiss();
                        // response
                        try {
                            // Flattens the top-level reply into string pairs. A nested object such
                            // as "desaparecido" comes back from getString as its JSON text and is
                            // parsed again below.
                            JSONObject jobj = new JSONObject(response);
                            Iterator<?>keys = jobj.keys();
                            Map< String,String > responseData = new HashMap< String,String >() ;
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();
                                responseData.put(key, jobj.getString(key));
                            }
                            if (responseData.get("status").equals("OK")) {
                                JSONObject jobj_desaparecido = new JSONObject(responseData.get("desaparecido"));
                                Iterator<?>keys_desaparecido = jobj_desaparecido.keys();
                                Map< String,String > desaparecido = new HashMap< String,String >() ;
                                while( keys_desaparecido.hasNext() ) {
                                    String key = (String)keys_desaparecido.next();
                                    desaparecido.put(key, jobj_desaparecido.getString(key));
                                }
                                Desaparecido desaparecido_model = new Desaparecido();
                                desaparecido_model.setId(desaparecido.get("_id"));
                                desaparecido_model.setTipo(desaparecido.get("tipo"));
                                desaparecido_model.setName(desaparecido.get("name"));
                                desaparecido_model.setDescription(desaparecido.get("description"));
                                desaparecido_model.setPhoto(desaparecido.get("photo"));
                                desaparecido_model.setPlace(desaparecido.get("place"));
                                desaparecido_model.setAge(desaparecido.get("age"));
                                desaparecido_model.setSince(desaparecido.get("since"));
                                // The location array holds longitude first and latitude second.
                                // For example, [-58.38, -34.60] gives lng -58.38 and lat -34.60.
                                JSONArray jobj_location = new JSONArray(desaparecido.get("location"));
                                desaparecido_model.setLat(jobj_location.getDouble(1));
                                desaparecido_model.setLng(jobj_location.getDouble(0));
                                desaparecido_model.setEstado(desaparecido.get("estado"));
                                desaparecido_model.setCreated(desaparecido.get("created_at"));

                                // The reporter arrives as a nested object and is flattened the
                                // same way. Its _id is later compared with the session id to
                                // decide whether the found button is shown.
                                JSONObject jobj_user = new JSONObject(desaparecido.get("user"));
                                Iterator<?>keys_user = jobj_user.keys();
                                Map< String,String > user = new HashMap< String,String >() ;
                                while( keys_user.hasNext() ) {
                                    String key = (String)keys_user.next();
                                    user.put(key, jobj_user.getString(key));
                                }
                                User user_model = new User();
                                user_model.setId(user.get("_id"));
                                user_model.setFirstName(user.get("first_name"));
                                user_model.setLastName(user.get("last_name"));
                                user_model.setAvatar(user.get("avatar"));
                                user_model.setPhone(user.get("phone"));
                                desaparecido_model.setUser(user_model);
                                fillCard(desaparecido_model);
                            } else {
                                // Shows the server's own "error" text when the status is anything
                                // other than "OK".
                                Toast.makeText(getApplicationContext(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is reported with the same message as a network
                            // failure.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());

                return params;
            }
        };
        // Zero retries and a zero backoff multiplier mean Volley sends this POST once and never
        // resends it after a timeout or error. Volley's default timeout bounds the wait.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * Fills the card from the parsed record and wires its click handlers. The screen title depends
     * on tipo: "PERSONA" adds the age, so name "Ana" with age "30" shows "Ana, 30 AÑOS". "MASCOTA"
     * shows the name alone, and any other value is treated as a vehicle.
     */
    private void fillCard(final Desaparecido desaparecido) {
        if(desaparecido.getTipo().equals("PERSONA")) {
            this.setTitle("PERSONA DESAPARECIDA");
            this.title.setText(desaparecido.getName() + ", " + desaparecido.getAge() + " A\u00d1OS");
        } else if(desaparecido.getTipo().equals("MASCOTA")) {
            this.setTitle("MASCOTA DESAPARECIDA");
            this.title.setText(desaparecido.getName());
        } else {
            this.setTitle("VEH\u00cdCULO DESAPARECIDO");
            this.title.setText(desaparecido.getName());
        }

        // Avatar
        if (desaparecido.getUser().getAvatar() != null && !desaparecido.getUser().getAvatar().equals("")) {
            Picasso.get()
                    .load(images_url + desaparecido.getUser().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_account_circle_black_48dp)
                    .config(Bitmap.Config.RGB_565) // Balance entre ahorro de memoria y buena visualización
                    .fit()
                    .centerCrop() // Para que no se estiren las imagenes
                    .into(avatar);
        }

        this.name.setText(desaparecido.getUser().getFirstName().toUpperCase() + " " + desaparecido.getUser().getLastName().toUpperCase());
        // The created timestamp is shown as relative time by Utils.timeAgo.
        this.created.setText(Utils.timeAgo(desaparecido.getCreated()));

        // Encontrado
        if(desaparecido.getEstado().equals("ENCONTRADO")) {
            phone.setVisibility(View.GONE);
            found.setVisibility(View.VISIBLE);
        } else { found.setVisibility(View.GONE); }

        description.setText("LUGAR: " + desaparecido.getPlace() + "\nFECHA: " + desaparecido.getSince() + "\nDESCRIPCI\u00d3N: " + desaparecido.getDescription());

        // Image
        if (desaparecido.getPhoto().equals("")) {
            Picasso.get().load(R.drawable.placeholder).into(image);
        } else {
            Picasso.get()
                    .load(images_url + desaparecido.getPhoto())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(image);
        }

        // Opens a full-screen viewer on a one-element URL array built from the same prefix and
        // photo path as the card image.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] url = new String[1];
                url[0] = images_url + desaparecido.getPhoto();
                new ImageViewer.Builder<>(VerDesaparecidoActivity.this, url)
                        .setStartPosition(0)
                        .show();
            }
        });

        // Call
        final Desaparecido item = desaparecido;
        this.phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmCallBox(item);
            }
        });

        // Mostramos botón confirmar solo al autor y si no está encontrado
        if(desaparecido.getUser().getId().equals(usuario.getId())) {
            if(desaparecido.getEstado().equals("ENCONTRADO")) {
                encontrado_btn.setVisibility(View.GONE);
            } else {
                encontrado_btn.setVisibility(View.VISIBLE);

                encontrado_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmFoundBox(item);
                    }
                });
            }
        } else {
            encontrado_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation before calling. If CALL_PHONE is not yet granted, confirming only
     * requests the permission and no call starts, so the user has to tap call again after granting
     * it.
     */
    private void showConfirmCallBox(final Desaparecido desaparecido) {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.call_contact))
                .content(getResources().getString(R.string.confirm_call))
                .positiveText(R.string.call)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (ContextCompat.checkSelfPermission(VerDesaparecidoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(VerDesaparecidoActivity.this,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    MY_PERMISSIONS_REQUEST_CALL_PHONE);

                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // ACTION_CALL dials the reporter's phone directly through a tel: URI,
                            // which is why the CALL_PHONE permission check comes first.
                            callIntent.setData(Uri.parse("tel:" + desaparecido.getUser().getPhone()));
                            startActivity(callIntent);
                        }
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Ya puede llamar", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Debe aprobar el permiso para poder llamar", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Confirmation step before markAsFound; cancelling sends nothing.
     */
    private void showConfirmFoundBox(final Desaparecido desaparecido) {
        new MaterialDialog.Builder(this)
                .title("Encontrado")
                .content("\u00bfConfirma que se ha encontrado a esta persona?")
                .positiveText(R.string.confirmar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        markAsFound(desaparecido);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Marcar el desaparecido como encontrado
     * @param desaparecido
     */
    private void markAsFound(final Desaparecido desaparecido) {
        // Sends user_id, token and desaparecido_id to host + "desaparecidos/found". On status "OK"
        // it toasts and finishes, returning to the previous screen. It does not reload the card.
        showProgress(getResources().getString(R.string.saving));
        final String url = host + "desaparecidos/found";
        RequestQueue requestQueue = getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // response
                        try {
                            JSONObject jobj = new JSONObject(response);
                            Iterator<?> keys = jobj.keys();
                            Map< String,String > responseData = new HashMap< String,String >() ;
                            while( keys.hasNext() ) {
                                String key = (String)keys.next();
                                responseData.put(key, jobj.getString(key));
                            }
                            // Any status other than "OK" leaves the screen open with the server's
                            // error text shown.
                            if (responseData.get("status").equals("OK")) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), responseData.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("desaparecido_id", desaparecido.getId());

                return params;
            }
        };
        // Zero retries mean the POST is sent once. The timeout here is zero, rather than the
        // Volley default used by loadDesaparecido.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }
}
