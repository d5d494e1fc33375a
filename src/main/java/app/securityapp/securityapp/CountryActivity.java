/*
 * Lets the user pick a country from a list fetched from the service and hands the choice back to
 * the screen that opened this one. onCreate reads the session credentials and the name of the
 * calling screen, shows a spinner and starts CountryTask, which posts the credentials and parses
 * the countries that come back. On success fillList copies them into two lists: lstBkp keeps the
 * full set, and lstCp is the list the adapter shows, which filter rebuilds from lstBkp whenever
 * the search box changes. Tapping a row passes the country's id, name and code to the matching
 * screen held by the application object, then closes this activity.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryActivity extends AppCompatActivity {

    private View mProgressView;
    /**
     * Reference to the load that is running; cleared when the task finishes or is cancelled.
     */
    private CountryTask countryTask = null;
    private String host;
    private EditText search;
    /**
     * The adapter's backing list, shared by reference; filter changes it in place and then
     * notifies the adapter rather than building a new one.
     */
    private ArrayList<Country> lstCp;
    /**
     * The full, unfiltered set of loaded countries; only fillList adds to it.
     */
    private ArrayList<Country> lstBkp;
    private ListView list_countries;
    private CustomListAdapter adapterNormal;
    /**
     * Name of the calling screen; it stays empty when the intent has no extras, and then a row tap
     * matches no branch and only closes this screen.
     */
    private String activity = "";
    private User usuario = new User();
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        // Name of the activity that asked for a country.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            activity = extras.getString("activity");
        }

        mProgressView = findViewById(R.id.loading_progress);
        list_countries = (ListView) findViewById(R.id.list_countries);
        search = (EditText) findViewById(R.id.search);
        // Filters on every keystroke; before the countries arrive, lstBkp is empty and the adapter
        // is null, so early typing only takes effect when fillList applies the text again.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        this.lstCp = new ArrayList<Country>();
        this.lstBkp = new ArrayList<Country>();
        this.host = getString(R.string.service_url);
        // The spinner is shown before the task starts, so the empty list never appears while
        // loading.
        showProgress(true);
        countryTask = new CountryTask();
        countryTask.execute((Void) null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button in the action bar closes the picker without choosing a country.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress UI and hides the country list.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both fades use the system's short animation duration, so the list and the spinner
            // cross-fade together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The list is hidden whenever the spinner shows, and the reverse; visibility is set
            // both before the fade and in onAnimationEnd, so the views end in the requested state.
            list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
            list_countries.animate().setDuration(shortAnimTime).alpha(
                    show ? 0f : 1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_countries.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void filter(String charText) {
        // Matching is a case-insensitive substring test on the name: with "ar", "Argentina" is
        // kept because "argentina" contains "ar"; an empty query brings back every country.
        charText = charText.toLowerCase();
        // lstCp is cleared in place because the adapter holds this same list object.
        lstCp.clear();
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
            appendAddItem(lstBkp);
        }
        else {
            for (int x = 0; x < lstBkp.size(); x++) {
                if(lstBkp.get(x).getName().toLowerCase().contains(charText)) {
                    lstCp.add(lstBkp.get(x));
                }
            }
            appendAddItem(lstCp);
        }
    }

    private void appendAddItem(final List<Country> novaLista) {
        // Sends the change notification on the UI thread; the adapter always draws lstCp, which
        // filter has already rebuilt.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter only exists once the countries have loaded.
                if (adapterNormal != null) {
                    adapterNormal.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Each country goes into both lists, and the adapter is bound to lstCp only here; filter then
     * applies any text typed during loading, so "ar" entered during the request narrows the list
     * as soon as it appears.
     */
    public void fillList(ArrayList<Country> lista) {
        for (Country country : lista) {
            this.lstCp.add(country);
            this.lstBkp.add(country);
        }

        this.adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        this.list_countries.setAdapter(adapterNormal);
        filter(search.getText().toString());
    }

    /**
     * Adapter over a list it does not copy, so the changes filter makes show up after
     * notifyDataSetChanged.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Country> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Country> listData) {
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
            // The row position doubles as the id, so ids shift after every filter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycles row views: a new row is inflated and its holder stored as the tag, while a
            // reused row keeps its holder and only has its contents rewritten below.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_countries, null);
                holder = new ViewHolder();
                holder.code = (TextView) convertView.findViewById(R.id.country_code);
                holder.name = (TextView) convertView.findViewById(R.id.country_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.code.setText(listData.get(position).getCode());
            holder.name.setText(listData.get(position).getName());
            // The holder also keeps the row's id, name and code, rewritten on every bind, so a
            // recycled view's tag always describes the country it is showing now.
            holder.id = listData.get(position).getId();
            holder.countrySelected = listData.get(position).getName();
            holder.countryCode = listData.get(position).getCode();

            // A new listener is set on every bind; it reads the tag at click time instead of
            // capturing the position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ViewHolder holderC = (ViewHolder) v.getTag();
                    CSEDnet csednet = (CSEDnet) getApplication();

                    // Picks the receiving screen by the name given in the intent; each target is a
                    // field on the application object and must be set there, and an unknown name
                    // just closes this screen.
                    if(activity.equals("SuscriptionActivity")) {
                        csednet.suscriptionActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    } else if(activity.equals("SingupActivity")) {
                        csednet.singupActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    } else if(activity.equals("AddPersonaActivity")) {
                        csednet.addPersonaActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    } else if(activity.equals("ProfileActivity")) {
                        csednet.profileActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    } else if(activity.equals("AddDesaparecidoActivity")) {
                        csednet.addDesaparecidoActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    } else if(activity.equals("DesaparecidosActivity")) {
                        csednet.desaparecidosActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    } else if(activity.equals("HistorialDesaparecidosActivity")) {
                        csednet.historialDesaparecidosActivity.setCountry(holderC.id, holderC.countrySelected, holderC.countryCode);
                    }

                    // Closes the picker in every case, after handing over the choice if a screen
                    // matched.
                    finish();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView code;
            TextView name;
            String id;
            String countrySelected;
            String countryCode;
        }
    }

    /**
     * Loads the countries in the background; the parsed list stays in lista and reaches the UI
     * only in onPostExecute, on the main thread.
     */
    public class CountryTask extends AsyncTask<Void, Void, Boolean> {

        private String error = "";
        private ArrayList<Country> lista = new ArrayList<Country>();

        CountryTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            // Created outside the try so the finally block can close it on every path.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonObject = new JSONObject();

                String URL = host + "countries";
                HttpPost httpPost = new HttpPost(URL);

                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());

                StringEntity entity = new StringEntity(jsonObject.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if(httpResponse.getStatusLine().getStatusCode() == 200) {
                    String respJson = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject respObj = new JSONObject(respJson);
                    Map<String, String> resp = new HashMap<String, String>();
                    // getString turns non-string values into their JSON text, so "countries" ends
                    // up here as a string and is parsed again as an array below.
                    for (Iterator<String> iter = respObj.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = respObj.getString(key);
                        resp.put(key, value);
                    }

                    // Only a status of "OK" counts as success; otherwise the service's "error"
                    // text is returned to be shown in a toast.
                    if( resp.get("status").equals("OK") ) {
                        JSONArray jsonArray = new JSONArray(resp.get("countries"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            // Each element's fields are flattened the same way; "_id", "code" and
                            // "name" become the Country's id, code and name, and a missing key
                            // gives null.
                            Map<String, String> params2 = new HashMap<String, String>();
                            for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                                String key2 = iter.next();
                                String value2 = jsonObj.getString(key2);
                                params2.put(key2, value2);
                            }

                            Country country = new Country();
                            country.setId(params2.get("_id"));
                            country.setCode(params2.get("code"));
                            country.setName(params2.get("name"));

                            lista.add(country);
                        }
                        return true;
                    } else {
                        error = resp.get("error");
                        return false;
                    }
                } else {
                    // A non-200 response reaches the final return false with this message.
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
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            countryTask = null;
            // The spinner is hidden in both outcomes; on failure the list stays empty and the
            // error is shown in a toast.
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            countryTask = null;
            // Cancelling hides the spinner without filling the list or showing a message.
            showProgress(false);
        }
    }
}
