/*
 * Shows a horizontal bar chart of per-node times for one subscription, filtered by the year and
 * month shown on two buttons. onCreateView reads the session credentials and subscription id, sets
 * the buttons to the current year and month, configures the chart, and then calls loadNodos.
 * loadNodos posts the credentials and the current button texts through a static Volley queue,
 * parses the returned array into NodoReport objects, and passes them to showChart, which rebuilds
 * the bars and the label list xVals1. Choosing a year or month in a dialog rewrites the button
 * text and reloads, and tapping a bar looks up its label in xVals1 by the bar's x index.
 */
package app.securityapp.securityapp.reporte;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.NodoReport;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DateFormat;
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

/**
 * Registers itself as the chart's selection listener, so taps on bars arrive at onValueSelected.
 */
public class NodosFragment extends Fragment implements OnChartValueSelectedListener {

    /**
     * The button texts are the filter state: getParams reads them each time a request body is
     * built.
     */
    private Button monthPicker, yearPicker;

    SessionManager session;
    private ProgressDialog progressDialog;
    private User usuario = new User();
    private String host;
    protected HorizontalBarChart mChart;
    private String suscription_id;
    /**
     * Static, so it is created on the first loadNodos and then shared by every instance of this
     * fragment for the life of the process; it is built from the application context, not the
     * activity.
     */
    private static RequestQueue queue;

    /**
     * Bar labels in x order, rebuilt by each showChart call; it stays null until the first
     * successful response, which is why onValueSelected checks it.
     */
    private ArrayList<String> xVals1 = null;

    /**
     * Reused on every selection so that getBarBounds does not allocate a new rectangle on each
     * tap.
     */
    protected RectF mOnValueSelectedRectF = new RectF();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nodos2, container, false);
        ((CSEDnet) getActivity().getApplication()).nodosFragment = this;

        // The creator must supply arguments that contain suscription_id, and this value is sent
        // with every request.
        suscription_id = getArguments().getString("suscription_id");

        session = new SessionManager(getActivity().getApplicationContext());

        // The credentials are copied once here, and every later request sends these copies.
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        host = getResources().getString(R.string.service_url);

        yearPicker = (Button) view.findViewById(R.id.yearPicker);

        yearPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickYear();
            }
        });

        // One Date supplies both the year and the month, so they come from the same instant;
        // Locale.US keeps the digits ASCII, and MM pads, so March shows as "03", while pickMonth
        // offers the unpadded "3". Either text is sent unchanged as the month.
        Date presentDate = new Date();
        DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        String year = yearFormat.format(presentDate);

        yearPicker.setText(year);

        monthPicker = (Button) view.findViewById(R.id.monthPicker);

        monthPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickMonth();
            }
        });

        DateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
        String month = monthFormat.format(presentDate);

        monthPicker.setText(month);

        mChart = (HorizontalBarChart) view.findViewById(R.id.chart1);

        mChart.setOnChartValueSelectedListener(this);

        mChart.setDrawBarShadow(false);

        mChart.setDrawValueAboveBar(true);

        mChart.getDescription().setEnabled(false);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        XAxis xl = mChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        // A granularity of 1 keeps x labels on whole values, matching the integer positions that
        // showChart gives each bar.
        xl.setGranularity(1f);

        YAxis yl = mChart.getAxisLeft();
        yl.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        yl.setDrawGridLines(false);
        // The left axis is hidden and the right one shows the value scale; both start at zero so
        // bars grow from the same baseline.
        yl.setEnabled(false);
        yl.setAxisMinimum(0f);

        YAxis xAxis = mChart.getAxisRight();
        xAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMinimum(0f);

        mChart.setFitBars(true);
        mChart.animateY(2500);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setXEntrySpace(4f);

        // The first load uses the default year and month just written into the buttons.
        loadNodos();

        return view;

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Nothing is looked up when the selection carries no entry.
        if (e == null)
            return;

        RectF bounds = mOnValueSelectedRectF;
        mChart.getBarBounds((BarEntry) e, bounds);
        MPPointF position = mChart.getPosition(e, mChart.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency());

        // Each bar's x is its index in xVals1, as assigned by showChart, so rounding recovers the
        // list position: the third bar, at x=2, shows xVals1.get(2).
        if(xVals1!=null) {
            Log.e("label", xVals1.get(Math.round(e.getX())));
            Toast.makeText(getActivity(), xVals1.get(Math.round(e.getX())), Toast.LENGTH_SHORT).show();
        }

        // The position came from the library's pool and is handed back here.
        MPPointF.recycleInstance(position);
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Creates a new dialog on every call and stores it in the field; it cannot be cancelled by the
     * user, so it stays up until a response or error handler dismisses it.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(getActivity(),
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Sends one POST per call; the success and error callbacks both dismiss the dialog that was
     * opened here.
     */
    public void loadNodos(){

        showProgress(getResources().getString(R.string.loading));

        // The path is appended directly to service_url, so the separator has to come from that
        // string.
        String url = host + "network/reporte/nodos";
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }

        // The form parameters come from getParams, which Volley calls when it builds the body, so
        // they reflect the button texts at send time.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // getString turns every top-level value into text, so the "data" array
                            // arrives as JSON text and is parsed again below.
                            Iterator<String> keys = jsonObj.keys();
                            Map<String, String> json = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                json.put(key, jsonObj.getString(key));
                            }

                            String status = json.get("status");

                            if(status.equals("OK")){

                                List<NodoReport> lista = new ArrayList<NodoReport>();
                                JSONArray arr = new JSONArray(json.get("data"));

                                for (int i = 0; i < arr.length(); i++) {

                                    JSONObject jsonMoro = arr.getJSONObject(i);

                                    Iterator<String> keysOK = jsonMoro.keys();

                                    Map<String, String> jsonOK = new HashMap<String, String>();

                                    while (keysOK.hasNext()) {
                                        String key = keysOK.next();
                                        jsonOK.put(key, jsonMoro.getString(key));
                                    }

                                    NodoReport smartNoti = new NodoReport();
                                    smartNoti.setId(jsonOK.get("_id"));
                                    smartNoti.setName(jsonOK.get("name"));
                                    smartNoti.setTime(Integer.parseInt(jsonOK.get("time")));

                                    lista.add(smartNoti);
                                }

                                // The response order fixes each node's bar position and label
                                // index.
                                showChart(lista);

                            }else{
                                // When status is not OK, the server's own error text is shown.
                                String error = json.get("error");
                                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                        }

                        // Runs after both the OK and non-OK branches and after a JSONException, so
                        // the dialog closes in each of those cases.
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                params.put("year", yearPicker.getText().toString());
                if(monthPicker.getText().toString().equals("Todos los meses")){
                    params.put("month", "0");
                }else {
                    params.put("month", monthPicker.getText().toString());
                }
                return  params;
            }
        };

        // Uses the default timeout with zero retries and no backoff, so Volley does not resend a
        // POST that timed out.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0f);

        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * Lists every year from 2017 through the device's current year; if the clock reads a year
     * before 2017, the list is empty.
     */
    private void pickYear(){

        ArrayList<String> lista = new ArrayList<String>();

        Date presentDate = new Date();
        DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        String year = yearFormat.format(presentDate);

        int presentYear = Integer.parseInt(year);

        for(int i=2017;i<=presentYear;i++){
            lista.add(String.valueOf(i));
        }

        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_a_year))
                .items(lista)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The text is written before loadNodos runs so that getParams sends the
                        // newly chosen year.
                        yearPicker.setText(text.toString());
                        loadNodos();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    private void pickMonth(){

        ArrayList<String> lista = new ArrayList<String>();

        lista.add("Todos los meses");

        for(int i=1;i<=12;i++){
            lista.add(String.valueOf(i));
        }

        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_a_month))
                .items(lista)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        monthPicker.setText(text.toString());
                        loadNodos();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Gives each node a bar at x = its position in the list and its name at the same index in
     * xVals1; an empty list leaves the chart with no bars.
     */
    private void showChart(List<NodoReport> lista){

        int i = 0;

        final ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        xVals1 = new ArrayList<String>();

        for(NodoReport nodo : lista) {
            yVals1.add(new BarEntry(i, nodo.getTime().intValue()));
            xVals1.add(nodo.getName());
            i++;
        }

        // The formatter holds this same list object, so axis labels and tap lookups use matching
        // indices.
        mChart.getXAxis().setValueFormatter(new CategoryBarChartXaxisFormatter(xVals1));
        String[] xValsModified = xVals1.toArray(new String[0]);

        // When a data set already exists, only its values are swapped; the label and stack labels
        // set on the first call stay as they were.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {

            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals1);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        }else{

            BarDataSet set1 = new BarDataSet(yVals1, "Nodos por tiempo de desconexión");
            set1.setDrawIcons(false);
            set1.setStackLabels(xValsModified);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            // Each bar takes 0.6 of one x unit, which leaves a 0.4 gap between neighbours.
            data.setBarWidth(.6f);

            mChart.setData(data);

        }

        // Refits the bars to the new count and redraws.
        mChart.setFitBars(true);
        mChart.invalidate();

    }

    /**
     * Maps an axis value to a node name by casting it to int; for example, 1.0 gives the second
     * name, and anything outside the list, such as -2, gives an empty label.
     */
    public class CategoryBarChartXaxisFormatter implements IAxisValueFormatter {

        ArrayList<String> mValues;

        public CategoryBarChartXaxisFormatter(ArrayList<String> values) {

            this.mValues = values;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            int val = (int) value;

            if(val >= 0 && val < mValues.size()) {

                return mValues.get(val);

            } else {

                return "";

            }

        }

    }

}
