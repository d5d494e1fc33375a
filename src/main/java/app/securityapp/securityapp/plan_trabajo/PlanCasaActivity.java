/*
 * Runs a housing-plan application form: the applicant comes from the saved session, and a spouse
 * and household members are added by looking up their ID numbers through a civil-registry service.
 * Each successful lookup becomes a Person held in shared state (conyuge, or the family list) and
 * is shown through CustomListAdapter rows. On save, attemptSubmit checks the required fields and
 * then starts SavePostulanteTask, which posts everything as one JSON document. Both network paths
 * call showProgress first, and their callbacks later dismiss that same progressDialog, so the call
 * order matters.
 */
package app.securityapp.securityapp.plan_trabajo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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

public class PlanCasaActivity extends AppCompatActivity {
    /**
     * Base service URL read in onCreate; the save task appends "plan_casas/add" to it, so the
     * resource is expected to end with a slash.
     */
    private String host;
    private Button zonaBtn, tipoBtn;
    private EditText ocupacionTxt, cantonTxt, resintoTxt;
    private LinearLayout conyuge_wrapper;
    /**
     * Replaced on every showProgress call; the lookup and save callbacks dismiss whichever dialog
     * was created most recently.
     */
    private ProgressDialog progressDialog;
    private EditText conyugeCedulaTxt, conyugeTelefonoTxt, familyCedulaTxt;
    private ImageView verify_conyuge, add_family_member;
    private TextView datos_del_miembro_del_hogar_txt;
    private ListView list_postulante, list_conyuge, family_members;
    private EditText postulante_ingreso, conyuge_ingreso, remesas_ingreso, otros_ingreso;
    private Button saveBtn;
    /**
     * Non-null only while a save is running; attemptSubmit returns early while it is set, and
     * onPostExecute or onCancelled clears it, so at most one save runs at a time.
     */
    private SavePostulanteTask savePostulanteTask = null;
    /**
     * Filled from the session in onCreate; its id and token go with every lookup and save, and its
     * cedula is used to reject the applicant's own ID as spouse or family member.
     */
    private User usuario = new User();
    /**
     * Created lazily on the first registry lookup and reused afterwards; onDestroy stops it only
     * if it exists.
     */
    private RequestQueue requestQueue;
    SessionManager session;
    /**
     * Plain holder for one displayed person, used for the applicant, the spouse and each household
     * member.
     */
    class Person{
        private String identity, name, dob, streats, homnumber, civilstate, genre;
        /**
         * Defaults to an empty string rather than null because the adapter calls equals("") on it;
         * only the applicant and a looked-up spouse ever receive a phone.
         */
        private String phone = "";
        public String getIdentity() {
            return identity;
        }
        public void setIdentity(String identity) {
            this.identity = identity;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getPhone() {
            return phone;
        }
        public void setPhone(String phone) {
            this.phone = phone;
        }
        public String getGenre() {
            return genre;
        }
        public void setGenre(String genre) {
            this.genre = genre;
        }
        public String getDob() {
            return dob;
        }
        public void setDob(String dob) {
            this.dob = dob;
        }
        public String getStreats() {
            return streats;
        }
        public void setStreats(String streats) {
            this.streats = streats;
        }
        public String getHomnumber() {
            return homnumber;
        }
        public void setHomnumber(String homnumber) {
            this.homnumber = homnumber;
        }
        public String getCivilstate() {
            return civilstate;
        }
        public void setCivilstate(String civilstate) {
            this.civilstate = civilstate;
        }
    }
    /**
     * conyuge stays null until a spouse lookup succeeds, and each later success replaces it;
     * family holds verified members newest first and is also the live backing list of the family
     * adapter.
     */
    private Person conyuge; private ArrayList<Person> family;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_casa);
        // Session class instance
        session = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> sessionUser = session.getUserDetails();
        // Every user field comes from the session map; the civil-state check further down calls
        // equals on getCivilState, so a session without "civil_state" would fail there.
        usuario.setId(sessionUser.get("id"));
        usuario.setToken(sessionUser.get("token"));
        usuario.setCedula(sessionUser.get("cedula"));
        usuario.setPhone(sessionUser.get("telefono"));
        usuario.setFullname(sessionUser.get("fullname"));
        usuario.setGender(sessionUser.get("gender"));
        usuario.setAddress(sessionUser.get("address"));
        usuario.setDob(sessionUser.get("dob"));
        usuario.setCivilState(sessionUser.get("civil_state"));
        // Host
        host = getString(R.string.service_url);
        // views
        zonaBtn = (Button) findViewById(R.id.zona_btn);
        tipoBtn = (Button) findViewById(R.id.tipo_btn);
        ocupacionTxt = (EditText) findViewById(R.id.ocupacion);
        cantonTxt = (EditText) findViewById(R.id.canton_parroquia);
        resintoTxt = (EditText) findViewById(R.id.resinto);
        conyuge_wrapper = (LinearLayout) findViewById(R.id.conyuge_wrapper);
        conyugeCedulaTxt = (EditText) findViewById(R.id.conyuge_cedula);
        conyugeTelefonoTxt = (EditText) findViewById(R.id.conyuge_telefono);
        verify_conyuge = (ImageView) findViewById(R.id.verify_conyuge);
        datos_del_miembro_del_hogar_txt = (TextView) findViewById(R.id.datos_del_miembro_del_hogar_txt);
        familyCedulaTxt = (EditText) findViewById(R.id.family_cedula);
        add_family_member = (ImageView) findViewById(R.id.add_family_member);
        postulante_ingreso = (EditText) findViewById(R.id.postulante);
        conyuge_ingreso = (EditText) findViewById(R.id.conyuge);
        remesas_ingreso = (EditText) findViewById(R.id.remesas);
        otros_ingreso = (EditText) findViewById(R.id.otros);
        saveBtn = (Button) findViewById(R.id.save_btn);
        // ListViews
        conyuge = null;
        list_postulante = (ListView) findViewById(R.id.list_postulante);
        list_conyuge = (ListView) findViewById(R.id.list_conyuge);
        family_members = (ListView) findViewById(R.id.family_members);
        family = new ArrayList<>();
        // Click events
        zonaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZonasBox();
            }
        });
        tipoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTiposBox();
            }
        });
        verify_conyuge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cedula = conyugeCedulaTxt.getText().toString().trim();
                if(cedula.isEmpty()){
                    Toast.makeText(getApplicationContext(), "Ingrese la cédula", Toast.LENGTH_SHORT).show();
                }else{
                    // Stays true only if no current family member has this ID; the loop does not
                    // stop early, it scans the whole list.
                    boolean indexFamily = true;
                    for (Person person: family) {
                        if(person.getIdentity().equals(cedula)){
                            indexFamily = false;
                        }
                    }
                    if(indexFamily){
                        // The applicant's own ID is checked only after the family check passes, so
                        // a number matching both reports the family message.
                        if(cedula.equals(usuario.getCedula())) {
                            Toast.makeText(getApplicationContext(), "No puede registrar su propia cédula, ya está como postulante", Toast.LENGTH_SHORT).show();
                        }else{
                            // The "conyuge" tag makes the lookup callback store the result as the
                            // spouse instead of appending it to family.
                            queryRegistroCivil(cedula, "conyuge");
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), "Esta cédula ya está registrada en los miembros de la familia", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        add_family_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(familyCedulaTxt.getText().toString().trim().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Ingrese la cédula", Toast.LENGTH_SHORT).show();
                }else{
                    String cedula = familyCedulaTxt.getText().toString().trim();
                    // The spouse field is cleared once verified, so also compare with the registered spouse
                    if(cedula.equals(conyugeCedulaTxt.getText().toString().trim())
                            || (conyuge != null && cedula.equals(conyuge.getIdentity()))){
                        Toast.makeText(getApplicationContext(), "Esta cédula ya está registrada en el cónyuge", Toast.LENGTH_SHORT).show();
                    }else {
                        // Same own-ID rule as the spouse path; only an ID that is neither the
                        // spouse nor the applicant reaches the lookup.
                        if(cedula.equals(usuario.getCedula())) {
                            Toast.makeText(getApplicationContext(), "No puede registrar su propia cédula, ya está como postulante", Toast.LENGTH_SHORT).show();
                        }else {
                            queryRegistroCivil(cedula, "family");
                        }
                    }
                }
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
        // set visibilities
        if(!usuario.getCivilState().equals("CASADO")){
            conyuge_wrapper.setVisibility(View.GONE);
            conyuge_ingreso.setVisibility(View.GONE);
        }
        // The applicant is shown in a single-row list built from session data only, so streets and
        // home number are left unset.
        Person postulante = new Person();
        postulante.setIdentity(usuario.getCedula());
        postulante.setName(usuario.getFullname());
        postulante.setGenre(usuario.getGender());
        postulante.setPhone(usuario.getPhone());
        postulante.setDob(usuario.getDob());
        postulante.setCivilstate(usuario.getCivilState());
        ArrayList<Person> person = new ArrayList<Person>();
        person.add(postulante);
        list_postulante.setAdapter(new CustomListAdapter(getApplicationContext(), person));
    }

    @Override
    protected void onDestroy() {
        // Halts the Volley dispatchers when the activity is destroyed; nothing to stop if no
        // lookup was ever made.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home arrow simply closes the form without saving.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The chosen zone is stored only as the button's label; the save task reads zonaBtn's text, so
     * if nothing was picked, the button's initial label is what gets sent.
     */
    private void showZonasBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_zona))
                .items(R.array.zonas)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence item) {
                        zonaBtn.setText(item);
                    }
                })
                .show();
    }
    /**
     * Same pattern as the zone picker: the selected type lives only in tipoBtn's text and is read
     * back at save time.
     */
    private void showTiposBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_tipo))
                .items(R.array.tipos)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence item) {
                        tipoBtn.setText(item);
                    }
                })
                .show();
    }

    /**
     * Posts to the registry URL with the ID appended, sending user_id and token as form
     * parameters; on a response with an empty "error" it builds a Person and routes it by tipo.
     * For example, a "family" lookup when two members already exist inserts the new one at index 0
     * and the header then reads "(3)".
     */
    private void queryRegistroCivil(String cedula, final String tipo) {
        // Shown before the request is queued because both the success and the error listener
        // dismiss progressDialog.
        showProgress(getResources().getString(R.string.loading));
        // The ID is concatenated onto the configured URL as typed (already trimmed by the caller),
        // with no encoding.
        String URL = getString(R.string.registro_civil_url) + cedula;
        Log.e("URL", URL);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = requestQueue;
        StringRequest sr = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Every top-level key is copied into a string map; getString turns non-string
                // values such as numbers into text.
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        map.put(key, value);
                    }
                    // An empty "error" value means success; any other text is shown to the user
                    // verbatim as a toast.
                    String error = map.get("error").trim();
                    if(error.equals("")){
                        Person rsponse = new Person();
                        rsponse.setIdentity(map.get("identity"));
                        rsponse.setName(map.get("name"));
                        rsponse.setGenre(map.get("genre"));
                        rsponse.setDob(map.get("dob"));
                        rsponse.setStreats(map.get("streets"));
                        rsponse.setHomnumber(map.get("homenumber"));
                        rsponse.setCivilstate(map.get("civilstate"));
                        // Spouse path: the phone is taken from the phone field at response time,
                        // both spouse inputs are cleared, and the spouse list gets a fresh one-row
                        // adapter.
                        if(tipo.equals("conyuge")){
                            rsponse.setPhone(conyugeTelefonoTxt.getText().toString());
                            conyugeCedulaTxt.setText(""); conyugeTelefonoTxt.setText(""); conyuge = rsponse;
                            ArrayList<Person> person = new ArrayList<Person>();
                            person.add(conyuge);
                            list_conyuge.setAdapter(new CustomListAdapter(getApplicationContext(), person));
                        }else{
                            familyCedulaTxt.setText("");
                            // Inserted at the front so the newest member is listed first; a new
                            // adapter is set over the same list each time so the view redraws.
                            family.add(0 , rsponse);
                            family_members.setAdapter(new CustomListAdapter(getApplicationContext(), family));
                            datos_del_miembro_del_hogar_txt.setText("DATOS DE LOS MIEMBROS DEL HOGAR ("+family.size()+")");
                        }
                    }else{
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                return params;
            }
        };
        // Zero retries, so a failed lookup goes straight to the error listener once instead of
        // being re-sent.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(sr);
    }

    /**
     * Validates in a fixed order and flags only the first empty field: occupation, then canton,
     * then precinct, then applicant income. Zone, type, spouse, family and the other income fields
     * are not checked.
     */
    private void attemptSubmit() {
        if (savePostulanteTask != null) {
            return;
        }
        // Reset errors.
        ocupacionTxt.setError(null);
        cantonTxt.setError(null);
        resintoTxt.setError(null);
        postulante_ingreso.setError(null);
        // Store values at the time of the save attempt.
        String ocupacion = ocupacionTxt.getText().toString().trim();
        String canton = cantonTxt.getText().toString().trim();
        String resinto = resintoTxt.getText().toString().trim();
        String postulante = postulante_ingreso.getText().toString().trim();
        boolean cancel = false;
        View focusView = null;
        // Check required fields.
        if (TextUtils.isEmpty(ocupacion)) {
            ocupacionTxt.setError(getString(R.string.error_field_required));
            focusView = ocupacionTxt;
            cancel = true;
        }else if (TextUtils.isEmpty(canton)) {
            cantonTxt.setError(getString(R.string.error_field_required));
            focusView = cantonTxt;
            cancel = true;
        }else if (TextUtils.isEmpty(resinto)) {
            resintoTxt.setError(getString(R.string.error_field_required));
            focusView = resintoTxt;
            cancel = true;
        }else if (TextUtils.isEmpty(postulante)) {
            postulante_ingreso.setError(getString(R.string.error_field_required));
            focusView = postulante_ingreso;
            cancel = true;
        }   if (cancel) {
            // There was an error; don't attempt save and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // The button is disabled and the task field set before execute, so a second tap either
            // hits a disabled button or returns at the guard above.
            saveBtn.setEnabled(false);
            showProgress(getResources().getString(R.string.saving));
            savePostulanteTask = new SavePostulanteTask();
            savePostulanteTask.execute((Void) null);
        }
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog each call with a transparent window
     * background and stores it in progressDialog for the callbacks to dismiss.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Assembles the whole form into one JSON object, posts it, and returns true only for HTTP 200
     * with "status" equal to "OK"; every other outcome returns false with a message left in error
     * for onPostExecute.
     */
    public class SavePostulanteTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Empty until a failure; it then holds the server's "error" text, a fixed connection
         * message, or an exception message, and is shown as the toast.
         */
        private String error = "";
        SavePostulanteTask() { }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals(""))
                return false;
            CloseableHttpClient client = null;
            try {
                JSONObject jsonObject = new JSONObject();
                client = HttpClientBuilder.create().build();
                // Save endpoint relative to the configured host.
                String URI = host + "plan_casas/add";
                System.out.println(URI);
                HttpPost request = new HttpPost(URI);
                // Seteo de Json
                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());
                jsonObject.put("zona", zonaBtn.getText().toString().trim());
                jsonObject.put("tipo", tipoBtn.getText().toString().trim());
                jsonObject.put("ocupacion", ocupacionTxt.getText().toString().trim());
                jsonObject.put("canton", cantonTxt.getText().toString().trim());
                jsonObject.put("resinto", resintoTxt.getText().toString().trim());
                // The "conyuge" key is always present; it is an empty object when no spouse lookup
                // has succeeded.
                JSONObject conyugeJson = new JSONObject();
                if(conyuge != null) {
                    conyugeJson.put("cedula", conyuge.getIdentity());
                    conyugeJson.put("fullname", conyuge.getName());
                    conyugeJson.put("phone", conyuge.getPhone());
                    conyugeJson.put("estado_civil", conyuge.getCivilstate());
                    conyugeJson.put("genero", conyuge.getGenre());
                    conyugeJson.put("dob", conyuge.getDob());
                }
                jsonObject.put("conyuge", conyugeJson);
                // Family members are serialized in list order, which is newest first, and without
                // a phone field.
                JSONArray familyJson = new JSONArray();
                for (Person person : family) {
                    JSONObject personJson = new JSONObject();
                    personJson.put("cedula", person.getIdentity());
                    personJson.put("fullname", person.getName());
                    personJson.put("estado_civil", person.getCivilstate());
                    personJson.put("genero", person.getGenre());
                    personJson.put("dob", person.getDob());
                    familyJson.put(personJson);
                }
                jsonObject.put("family", familyJson);
                jsonObject.put("postulante_ingreso", postulante_ingreso.getText().toString().trim());
                jsonObject.put("conyuge_ingreso", conyuge_ingreso.getText().toString().trim());
                jsonObject.put("remesas_ingreso", remesas_ingreso.getText().toString().trim());
                jsonObject.put("otros_ingreso", otros_ingreso.getText().toString().trim());
                // The JSON text is encoded as UTF-8, and the headers mark both request and
                // expected reply as JSON.
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = client.execute(request);
                // Any status other than 200 gives a fixed message, and the response body is
                // discarded.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    String main = EntityUtils.toString(response.getEntity());
                    JSONObject jObject = new JSONObject(main);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObject.getString(key);
                        map.put(key, value);
                    }
                    // Success is decided only by the body's "status" field; any other value takes
                    // the server's "error" text as the message.
                    if(map.get("status").equals("OK")){
                        return true;
                    }else{
                        error = map.get("error");
                        return false;
                    }
                }else{
                    EntityUtils.consumeQuietly(response.getEntity());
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
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread after the background work; the dialog, button and guard are
            // reset before the result is shown, and a successful save closes the activity.
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
            savePostulanteTask = null;
            if (success) {
                Toast.makeText(getApplicationContext(), "Guardado!", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors the cleanup in onPostExecute so a cancelled save leaves the form usable
            // again, but shows no message.
            savePostulanteTask = null;
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
        }
    }
    /* Adapter */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Person> listData;

        private LayoutInflater layoutInflater;


        public CustomListAdapter(Context aContext, ArrayList<Person> listData) {
            // Keeps the list reference passed in, so for family the adapter reads the same list
            // that later lookups modify.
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
            // Rows have no separate key, so the position doubles as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row only when no recycled view is offered, caching its seven TextViews
            // in a ViewHolder stored as the view's tag so later reuse skips the lookups.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_conyuge, null);
                holder = new ViewHolder();
                holder.fullname = (TextView) convertView.findViewById(R.id.fullname);
                holder.telefono_txt = (TextView) convertView.findViewById(R.id.telefono_txt);
                holder.telefono = (TextView) convertView.findViewById(R.id.telefono);
                holder.cedula = (TextView) convertView.findViewById(R.id.cedula);
                holder.estado_civil = (TextView) convertView.findViewById(R.id.estado_civil);
                holder.genero = (TextView) convertView.findViewById(R.id.genero);
                holder.dob = (TextView) convertView.findViewById(R.id.dob);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.fullname.setText(listData.get(position).getName());
            // An empty phone hides both the label and the value; family members from a lookup
            // always have an empty phone, so their rows show no phone line.
            if(listData.get(position).getPhone().equals("")){
                holder.telefono_txt.setVisibility(View.GONE);
                holder.telefono.setVisibility(View.GONE);
            }else{
                holder.telefono.setText(listData.get(position).getPhone());
            }
            holder.cedula.setText(listData.get(position).getIdentity());
            holder.estado_civil.setText(listData.get(position).getCivilstate());
            holder.genero.setText(listData.get(position).getGenre());
            holder.dob.setText(listData.get(position).getDob());


            return convertView;
        }

        /**
         * Caches the row's TextViews so getView fills a recycled row without calling findViewById
         * again.
         */
        class ViewHolder {
            TextView fullname, telefono_txt, telefono, cedula, estado_civil, genero, dob;
        }
    }
}
