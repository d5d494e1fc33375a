/*
 * Shows a device's speed report for a chosen year and month as a list, and tapping a row opens
 * TrackSnapshotActivity for that row's device and date. onCreate reads device_id from the intent
 * and the user id and token from SessionManager, presets both picker buttons to the current year
 * and month, and calls loadReporte. Each pick from the year or month dialog becomes the button's
 * text and triggers loadReporte again. loadReporte POSTs the button texts through one lazily
 * created Volley queue, turns the response into Locations objects and hands them to fillList,
 * which installs a new CustomListAdapter. The button texts are the only record of the selected
 * period, and onDestroy stops the queue.
 */
package app.securityapp.securityapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.model.Locations;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporteVelocidadesActivity extends AppCompatActivity {

    private String host;
    SessionManager session;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    private CSEDnet csednet;
    /**
     * Read from the launching intent and sent with every report request.
     */
    private String device_id;

    private ListView list_equipos_reporte;
    private FragmentManager fm;

    private Button yearPicker, monthPicker;

    /**
     * Replaced with a new adapter on each successful load.
     */
    private CustomListAdapter adapterNormal;

    /**
     * Created on the first loadReporte call and stopped in onDestroy.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_velocidades);

        device_id = getIntent().getStringExtra("device_id");

        session = new SessionManager(getApplicationContext());
        this.csednet = (CSEDnet)getApplication();

        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("id"));
        this.usuario.setToken(user.get("token"));

        this.host = getString(R.string.service_url);

        //MATCHEO LOS COMPONENTES GRAFICOS CON LAS VARIABLES
        list_equipos_reporte = (ListView)findViewById(R.id.list_reporte_velocidad);

        fm = getSupportFragmentManager();

        yearPicker = (Button)findViewById(R.id.yearPicker);
        yearPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickYear();
            }
        });

        Date date = new Date();
        // The year is formatted as four digits, for example "2021", and later sent as the year
        // parameter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
        String anio = sdf.format(date);
        this.yearPicker.setText(anio);

        monthPicker = (Button)findViewById(R.id.monthPicker);
        monthPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickMonth();
            }
        });

        // "MM" zero-pads the month, so in March the button shows "03", while pickMonth offers "3".
        // Either form is sent unchanged as the month parameter.
        SimpleDateFormat mes = new SimpleDateFormat("MM", Locale.US);
        String meses = mes.format(date);
        this.monthPicker.setText(meses);

        this.loadReporte();
    }

    @Override
    protected void onDestroy() {
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call builds a new non-cancelable dialog and stores it in progressDialog. The response
     * and error listeners dismiss whichever dialog that field holds when they run.
     */
    public void showProgress(String mensaje){
        this.progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(mensaje);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    /**
     * Offers every year from 2017 through the current year inclusive; in 2020, for example, the
     * list is 2017, 2018, 2019 and 2020.
     */
    private void pickYear(){
        ArrayList<String> arrayOfYears = new ArrayList<>();
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
        String anio = sdf.format(date);
        int years = Integer.parseInt(anio);
        for (int i = 2017; i <= years; i++) {
            String year = String.valueOf(i);
            arrayOfYears.add(year);
        }

        new MaterialDialog.Builder(ReporteVelocidadesActivity.this)
                .title(getResources().getString(R.string.select_a_year))
                .items(arrayOfYears)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The chosen text is stored on the button first, because getParams reads
                        // the period from the button texts when the request is built.
                        yearPicker.setText(text.toString());
                        loadReporte();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Shows the progress dialog, then queues a POST for the current device and selected period.
     * Both listeners run on the main thread and end by dismissing the dialog.
     */
    public void loadReporte(){
        showProgress(getResources().getString(R.string.loading));

        String url = this.host+"devices/reporte/velocidades";

        // All loads share one request queue, created on first use.
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Top-level keys are flattened to strings, so the "velocidades" array
                            // arrives as text and is parsed again as a JSONArray below.
                            JSONObject json = new JSONObject(response);

                            Iterator iterator = json.keys();
                            Map<String, String> mapRespuesta = new HashMap<String, String>();
                            while (iterator.hasNext()) {
                                String clave = (String) iterator.next();
                                String valor = json.getString(clave);
                                mapRespuesta.put(clave, valor);
                            }

                            // Anything other than "OK" shows the server's "error" text and leaves
                            // the current list unchanged.
                            if (mapRespuesta.get("status").equals("OK")) {
                                ArrayList<Locations> coordenadas = new ArrayList<>();
                                JSONArray velocidades = new JSONArray(mapRespuesta.get("velocidades"));
                                for (int i = 0; i < velocidades.length(); i++) {
                                    JSONObject jsonvelocidad = velocidades.getJSONObject(i);

                                    // Each entry is flattened the same way. device_id, fecha and
                                    // speed are read from it, and speed is parsed as a double, so
                                    // "45.5" becomes 45.5.
                                    Iterator iteratorcoor = jsonvelocidad.keys();
                                    Map<String, String> mapcoor = new HashMap<String, String>();
                                    while (iteratorcoor.hasNext()) {
                                        String clave = (String) iteratorcoor.next();
                                        String valor = jsonvelocidad.getString(clave);
                                        mapcoor.put(clave, valor);
                                    }

                                    Locations mimarker = new Locations();
                                    mimarker.setDeviceId(mapcoor.get("device_id"));
                                    mimarker.setFecha(mapcoor.get("fecha"));
                                    mimarker.setSpeed(Double.parseDouble(mapcoor.get("speed")));
                                    coordenadas.add(mimarker);
                                }
                                // An empty array still replaces the adapter, leaving the list
                                // empty.
                                fillList(coordenadas);
                            } else {
                                Toast.makeText(getApplicationContext(), mapRespuesta.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON shows the generic connection error; the dialog is
                            // dismissed after either branch.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and timeouts land here, and the list keeps its previous
                        // contents.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("device_id", device_id);
                params.put("year", yearPicker.getText().toString());
                // The "all months" entry is sent as month "0"; otherwise the button text goes as
                // is, for example "7" or "07".
                if(monthPicker.getText().toString().equals("Todos los meses")){
                    params.put("month", "0");
                }else{
                    params.put("month", monthPicker.getText().toString());
                }

                return params;
            }

        };

        // The library's default timeout is handed to the connection. With 0
        // retries the request is sent exactly once.
        int timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(timeout, 0, 0.0F);
        postRequest.setRetryPolicy(policy);

        queue.add(postRequest);
    }

    private void pickMonth(){
        // Builds 13 entries: the all-months option first, then "1" through "12".
        ArrayList<String> arrayOfYears = new ArrayList<>();
        arrayOfYears.add("Todos los meses");
        for (int i = 1; i <= 12; i++) {
            String year = String.valueOf(i);
            arrayOfYears.add(year);
        }

        new MaterialDialog.Builder(ReporteVelocidadesActivity.this)
                .title(getResources().getString(R.string.select_a_month))
                .items(arrayOfYears)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        monthPicker.setText(text.toString());
                        loadReporte();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    public void fillList(ArrayList<Locations> lista) {
        // The adapter wraps the given list directly; rows appear in the order the server sent
        // them.
        this.adapterNormal = new CustomListAdapter(getApplicationContext(), lista);
        this.list_equipos_reporte.setAdapter(this.adapterNormal);
    }

    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<Locations> listData;

        private CustomListAdapter(Context aContext, ArrayList<Locations> listData) {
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
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored in the view's tag. holder.location is
         * reassigned on every bind, so a recycled row always points at its current item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_reporte_velocidad, null);
                holder = new ViewHolder();
                holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                holder.speed = (TextView) convertView.findViewById(R.id.speed);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.location = listData.get(position);
            holder.fecha.setText(listData.get(position).getFecha());
            // Speed is shown with Java's default double formatting, so 45 appears as "45.0".
            holder.speed.setText(String.valueOf(listData.get(position).getSpeed()));

            // The listener reads the holder back from the clicked view's tag rather than capturing
            // position, so it opens whatever item the row shows at click time.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();

                    // TrackSnapshotActivity receives the row's device_id and fecha as extras.
                    Intent intent = new Intent(getApplicationContext(), TrackSnapshotActivity.class);
                    intent.putExtra("device_id", holder.location.getDeviceId());
                    intent.putExtra("fecha", holder.location.getFecha());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's two text views and the Locations item currently bound to the row.
         */
        class ViewHolder {
            Locations location;
            TextView fecha, speed;
        }
    }
}
