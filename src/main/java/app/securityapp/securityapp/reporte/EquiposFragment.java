/*
 * Lists network devices for one subscription, filtered by year, month, node and type. Each filter
 * button opens a picker and writes the choice into its own label, then calls loadEquipos. The
 * button labels are the filter state: getParams reads them back when Volley builds the POST body.
 * The reply's "data" array becomes EquipoReporte rows, which a list adapter shows with each
 * device's time formatted as days, hours and minutes. The fragment registers itself in
 * csednet.equiposFragment, and setNodo is the public way to pass in a chosen node.
 */
package app.securityapp.securityapp.reporte;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.dialogs.NodosDialogFragment;
import app.securityapp.securityapp.model.EquipoReporte;
import app.securityapp.securityapp.model.Nodo;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquiposFragment extends Fragment {

    private CSEDnet csednet;
    private ListView list_equipos_reporte;
    private CustomListAdapter adapterNormal;

    /**
     * The activity's support fragment manager, used to show the node dialog.
     */
    private FragmentManager fm;

    private String host;

    SessionManager session;
    /**
     * Points to the dialog from the latest showProgress call; the response handlers dismiss
     * whatever it points to when they run.
     */
    private ProgressDialog progressDialog;
    private User usuario = new User();

    private Button nodoPicker;
    private Button monthPicker;
    private Button yearPicker;
    private Button typePicker;


    private String suscription_id;
    private Nodo currentNodo = null;
    /**
     * Static, so one queue is shared by every instance of this fragment. It is built lazily from
     * the application context rather than from an activity.
     */
    private static RequestQueue queue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_equipos, container, false);

        // The fragment needs a "suscription_id" argument; without arguments this line throws.
        suscription_id = this.getArguments().getString("suscription_id");;

        session = new SessionManager(getActivity().getApplicationContext());
        csednet = (CSEDnet) getActivity().getApplication();
        // Registers this fragment on the application object so other code can reach it there.
        csednet.equiposFragment = this;
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        list_equipos_reporte = (ListView) view.findViewById(R.id.list_equipos_reporte);

        fm = getActivity().getSupportFragmentManager();

        yearPicker = (Button) view.findViewById(R.id.yearPicker);
        yearPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickYear();
            }
        });
        // The year and month start from the current date. The month is formatted as two digits,
        // such as "03", while the month dialog later offers "3"; both are sent as text.
        Date date = new Date();
        String year = new SimpleDateFormat("yyyy", Locale.US).format(date);
        yearPicker.setText(year);

        monthPicker = (Button) view.findViewById(R.id.monthPicker);
        monthPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickMonth();
            }
        });
        String month = new SimpleDateFormat("MM", Locale.US).format(date);
        monthPicker.setText(month);

        nodoPicker = (Button) view.findViewById(R.id.nodoPicker);
        nodoPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickNodo();
            }
        });

        typePicker = (Button) view.findViewById(R.id.typePicker);
        typePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickType();
            }
        });

        // The first load uses the current year and month, no node filter, and whatever the type
        // button's layout text is.
        loadEquipos();

        return view;
    }

    public void showProgress(String m){
        // The dialog cannot be cancelled by the user, so only the response handlers close it.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(m);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void pickYear() {
        List<String> years = new ArrayList<>();
        Date date = new Date();
        // The dialog offers a fixed first year up to the current year, inclusive.
        int a = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(date));
        for (int i=2017; i<=a; i++){
            years.add(String.valueOf(i));
        }
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_a_year))
                .items(years)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {
                        yearPicker.setText(text.toString());
                        // The label is set before reloading, because getParams reads the filter
                        // from it.
                        loadEquipos();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    private void pickMonth() {
        List<String> months = new ArrayList<>();
        // This entry's text is matched word for word in getParams and sent as month "0".
        months.add("Todos los meses");
        for (int i=1; i<=12; i++){
            months.add(String.valueOf(i));
        }
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_a_month))
                .items(months)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {
                        monthPicker.setText(text.toString());
                        loadEquipos();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    private void pickNodo() {
        NodosDialogFragment ndf = new NodosDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("suscription_id", suscription_id);
        // The "source" value tells the node dialog which screen opened it.
        bundle.putString("source", "equipos_reporte");
        ndf.setArguments(bundle);
        ndf.show(fm, "select_category");
    }

    public void setNodo(Nodo pNodo) {
        currentNodo = pNodo;
        // The label shows the node's name, and the reload picks up the new currentNodo.
        nodoPicker.setText(pNodo.getName());
        loadEquipos();
    }

    private void pickType() {
        List<String> types = new ArrayList<>();
        types.add("TODOS LOS TIPOS");
        types.add("SERVIDOR");
        types.add("ROUTER");
        types.add("BASE MULTIPUNTO");
        types.add("PTP ESTACION");
        types.add("PTP AP");
        types.add("CLIENTE CORP");
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_a_type))
                .items(types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence text) {
                        typePicker.setText(text.toString());
                        loadEquipos();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    public void loadEquipos() {
        // A new progress dialog is shown for each load, before the request is queued.
        showProgress(getResources().getString(R.string.loading));
        final String url = host+"network/reporte/equipos";
        Log.e("URL", url);

        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }
        // Volley delivers both callbacks on the main thread, so they update views directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the user has left has no screen to fill.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject respJSON = new JSONObject(response);
                    Iterator<?> keys = respJSON.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // getString turns a nested array into its JSON text, which is why "data"
                        // is parsed again as a JSONArray below.
                        String value = respJSON.getString(key);
                        map.put(key, value);
                    }
                    // Only "OK" fills the list; any other status shows the server's "error" text
                    // and leaves the old list in place.
                    if(map.get("status").equals("OK")){
                        ArrayList<EquipoReporte> equiposReporte = new ArrayList<>();
                        JSONArray jsArray = new JSONArray(map.get("data"));
                        for (int i=0; i<jsArray.length(); i++) {
                            JSONObject obj = jsArray.getJSONObject(i);
                            // Each device object is flattened into a string map in the same way.
                            Iterator<?> k = obj.keys();
                            Map<String, String> m = new HashMap<>();
                            while (k.hasNext()) {
                                String key = (String) k.next();
                                String value = obj.getString(key);
                                m.put(key, value);
                            }

                            EquipoReporte er = new EquipoReporte();
                            er.setId(m.get("_id"));
                            er.setNodo(m.get("nodo"));
                            er.setName(m.get("name"));
                            er.setType(m.get("type"));
                            er.setIp(m.get("ip"));
                            // "time" is parsed as a whole number of minutes, which the adapter
                            // formats.
                            er.setTime(Integer.parseInt(m.get("time")));

                            equiposReporte.add(er);
                        }
                        // A new adapter replaces the list contents on every successful load.
                        fillList(equiposReporte);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is shown to the user as the generic connection error.
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
                // Reached after both the success branch and the JSON error branch, so the spinner
                // closes either way.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the user has already left, the reply is dropped because there is no screen to
                // update.
                if (getActivity() == null) {
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                params.put("year", yearPicker.getText().toString());
                if (monthPicker.getText().toString().equals("Todos los meses")) {
                    params.put("month", "0");
                } else {
                    params.put("month", monthPicker.getText().toString());
                }
                if((currentNodo != null) && !currentNodo.getName().equals("TODOS LOS NODOS")){
                    params.put("nodo_id", currentNodo.getId());
                }
                if(!typePicker.getText().toString().equals("TODOS LOS TIPOS")){
                    params.put("type", typePicker.getText().toString());
                }
                return params;
            }
        };
        // Zero retries means one attempt with the default timeout, so a timeout goes straight to
        // the error listener instead of resending the POST.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        queue.add(request);
    }

    public void fillList(ArrayList<EquipoReporte> lista) {
        // The rows are inflated with the application context.
        adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lista);
        list_equipos_reporte.setAdapter(adapterNormal);
    }

    /**
     * Shows a fixed list of devices; a new adapter is made for every load instead of updating an
     * existing one.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<EquipoReporte> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<EquipoReporte> listData) {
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
            // The row position serves as the id, so ids are not stable across loads.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            EquiposFragment.CustomListAdapter.ViewHolder holder;
            // A new row view is inflated only when none is offered for reuse, and its child views
            // are cached in a tag holder. Recycled rows just refill those views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_equipos_reporte, null);
                holder = new EquiposFragment.CustomListAdapter.ViewHolder();
                holder.nodo = (TextView) convertView.findViewById(R.id.nodo);
                holder.equipo = (TextView) convertView.findViewById(R.id.equipo);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (EquiposFragment.CustomListAdapter.ViewHolder) convertView.getTag();
            }

            holder.equipoReporte = listData.get(position);

            holder.nodo.setText(listData.get(position).getNodo().toUpperCase());
            String line = listData.get(position).getType() + ": " + listData.get(position).getName() + " (" + listData.get(position).getIp() + ")";
            holder.equipo.setText(line);

            // Minutes are split by size. Under 60 they show as is, so 45 gives "45min" and a
            // negative value also lands here. Under 1440, 135 gives "2h 15min". Otherwise 1505
            // gives 1505/1440 = 1 day, then (1505−1440)/60 = 1 hour, leaving 5, so "1d 1h 5min".
            if (listData.get(position).getTime() < 60) {
                String status = listData.get(position).getTime() + "min";
                holder.time.setText(status);
            } else if (listData.get(position).getTime() < 1440) {
                int h = listData.get(position).getTime() / 60;
                h = Math.abs(h);
                int m = listData.get(position).getTime() - (h * 60);
                holder.time.setText(String.valueOf(h) + "h " + String.valueOf(m) + "min");
            } else {
                int d = listData.get(position).getTime() / 1440;
                d = Math.abs(d);
                int h = (listData.get(position).getTime() - (d * 1440)) / 60;
                h = Math.abs(h);
                int m = listData.get(position).getTime() - (d * 1440) - (h * 60);
                holder.time.setText(String.valueOf(d) + "d " + String.valueOf(h) + "h " + String.valueOf(m) + "min");
            }
            return convertView;
        }

        /**
         * Holds one row's device and its text views so recycled rows skip the findViewById calls.
         */
        class ViewHolder {
            EquipoReporte equipoReporte;
            TextView nodo;
            TextView equipo;
            TextView time;
        }
    }
}
