/*
 * Lets the signed-in user mark one link from a server-provided list as the quick-access link for
 * the subscription named in the launching intent. onCreate loads the user id and token from the
 * session and starts GetMyLinkTask. When that task finishes, whether or not it succeeded, it
 * starts ListLinksTask, which fills the ListView. Tapping a row's radio icon starts
 * DeleteMyLinkTask when that row is already selected, or SetMyLinkTask otherwise. Every task posts
 * JSON with the user id and token to host plus a path, and on success updates the shared my_link
 * field, which the adapter reads to decide which row shows as checked.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Link;
import app.securityapp.securityapp.model.MyLink;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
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

public class MyLinkActivity extends AppCompatActivity {
    /**
     * Read from the "suscription_id" intent extra; sent with the get and set requests but not with
     * list or delete.
     */
    private String suscription_id;
    /**
     * Each task field holds the running task instance and is set back to null in that task's
     * onPostExecute or onCancelled.
     */
    private DeleteMyLinkTask deleteMyLinkTask;
    private GetMyLinkTask getMyLinkTask;
    SessionManager session;
    private String host;
    /**
     * Currently selected link; null means no selection. The adapter compares row values against
     * it, and the click handler uses it to choose between delete and set.
     */
    private MyLink my_link = null;
    /**
     * Only id and token are filled in, from the session; every request body carries both as
     * user_id and token.
     */
    private User usuario = new User();
    /**
     * Created by fillList after the list request succeeds; the delete and set tasks refresh it
     * with notifyDataSetChanged so the checked icon moves.
     */
    private CustomListAdapter lkAdapter;
    private View mProgressView;
    private ListLinksTask listLinksTask;
    private SetMyLinkTask setMyLinkTask;
    private ListView list_links;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_link);
        //récupération de la Intent
        suscription_id = getIntent().getStringExtra("suscription_id");
        session = new SessionManager(getApplicationContext());
        // Session values are read once here, so later requests keep using these credentials even
        // if the session changes while the activity is open.
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("id"));
        this.usuario.setToken(user.get("token"));

        mProgressView = findViewById(R.id.loading_progress);

        list_links = (ListView) findViewById(R.id.list_links);

        setTitle("Configurar enlace de acceso rápido");
        // Request URLs are built by plain concatenation, such as host + "mylinks/get", so this
        // string must already end with any separator the paths need.
        this.host = getString(R.string.service_url);
        // The spinner stays up through both the get and list requests, because GetMyLinkTask shows
        // it again before starting ListLinksTask.
        showProgress(true);
        getMyLinkTask = new GetMyLinkTask();
        getMyLinkTask.execute((Void) null);
    }
    /**
     * Swaps the list and the progress view: show=true hides the list and reveals the spinner, and
     * show=false does the reverse.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts and again in onAnimationEnd, so each view
            // ends in the state that matches show once its alpha animation completes.
            list_links.setVisibility(show ? View.GONE : View.VISIBLE);
            list_links.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_links.setVisibility(show ? View.GONE : View.VISIBLE);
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
            // On older platforms the views are swapped at once, with no fade.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_links.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button closes this screen instead of navigating elsewhere.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter on every call, replacing any previous one. The adapter reads my_link
     * each time it draws a row, so the selection does not need to be passed in.
     */
    public void fillList(ArrayList<Link> lista){
        lkAdapter = new CustomListAdapter(getApplicationContext(),lista);
        list_links.setAdapter(lkAdapter);
    }

    /**
     * Each close runs in its own try, so a failure closing the response still lets the client
     * close. Either argument may be null when the request failed before it was created or
     * executed.
     */
    private static void closeQuietly(CloseableHttpResponse response, CloseableHttpClient httpClient) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds Link rows to the list_links layout. Each row shows the link name and a radio icon that
     * both reflects and changes the selection.
     */
    public class CustomListAdapter extends BaseAdapter  {

        private ArrayList<Link> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Link> listData) {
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
            // The position doubles as the id, since Link rows carry no id field in this list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_links, null);
                holder = new ViewHolder();
                holder.link_name = (TextView) convertView.findViewById(R.id.link_name);
                holder.default_link = (ImageView) convertView.findViewById(R.id.default_link);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.link_name.setText(listData.get(position).getName());
            // The row's value is kept on the holder so the click listener can find out which link
            // was tapped without needing the position.
            holder.value = listData.get(position).getValue();
            // A row is checked only when its value equals my_link's value. For example, with
            // my_link value "b" and rows "a" and "b", only the second row shows the checked icon.
            // A row with a null value is never checked.
            if(my_link != null){
                if(holder.value != null && holder.value.equals(my_link.getValue())){
                    holder.default_link.setImageResource(R.drawable.ic_radio_button_checked_white_24dp);
                }
                else{
                    holder.default_link.setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
                }
            }
            else{
                holder.default_link.setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
            }
            // The icon's tag points to its holder, and the listener is attached again on every
            // bind, so a recycled view always acts on the row it currently shows.
            holder.default_link.setTag(holder);
            holder.default_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder local_holder = (ViewHolder) v.getTag();
                        if (my_link != null){
                            // Tapping the row that is already selected clears the selection. The
                            // delete request uses my_link's id, which is the "_id" the server
                            // returned when the link was fetched or set.
                            if (my_link.getValue().equals(local_holder.value)){
                                showProgress(true);
                                deleteMyLinkTask = new DeleteMyLinkTask(my_link.getId());
                                deleteMyLinkTask.execute((Void) null);
                            }
                            else{
                                // SetMyLinkTask works on a new object; my_link changes only once the set succeeds.
                                MyLink new_link = new MyLink();
                                new_link.setValue(local_holder.value);
                                showProgress(true);
                                setMyLinkTask = new SetMyLinkTask(new_link);
                                setMyLinkTask.execute((Void) null);
                            }
                        }
                        else{
                            // With no current selection, any tap sets that row's value as the new
                            // link.
                            MyLink new_link = new MyLink();
                            new_link.setValue(local_holder.value);
                            showProgress(true);
                            setMyLinkTask = new SetMyLinkTask(new_link);
                            setMyLinkTask.execute((Void) null);
                        }
                    }
                });

            return convertView;
        }

        /**
         * Per-row cache of the views and the link value, stored in the row view's tag.
         */
        class ViewHolder {
            TextView link_name;
            ImageView default_link;
            String value;
        }
    }

    /**
     * Clears the selected link on the server. On success my_link becomes null and every row is
     * redrawn unchecked.
     */
    public class DeleteMyLinkTask extends AsyncTask<Void, Void, Boolean> {

        private String error;
        private String id;

        DeleteMyLinkTask(String _id) {
            id = _id;
            error = "";
        }

        /**
         * Posts user_id, token and the link id to mylinks/delete. A non-200 status gives a fixed
         * connection error. Otherwise the top-level JSON fields are flattened into a string map,
         * and the task succeeds only when "status" is "OK".
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse response = null;
            try {
                JSONObject json = new JSONObject();
                HttpPost post;
                StringEntity se;

                // get httpclient object
                httpClient = HttpClientBuilder.create().build();
                String v = "mylinks/delete";
                String url = host + v;
                post = new HttpPost(url);

                // create json object
                json.put("user_id",usuario.getId());
                json.put("token",usuario.getToken());
                json.put("id", id);
                // setting StringEntity
                se = new StringEntity(json.toString());

                // setting json object in HttpPost object
                post.setEntity(se);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                //execute httpclient
                response = httpClient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    // Returned before the body is read; the finally block still closes the
                    // response and client.
                    error = "Error de conexión";
                    return false;
                }

                //get the result in string
                String jsonResult = EntityUtils.toString(response.getEntity());

                JSONObject jObject = new JSONObject(jsonResult);
                Iterator<?> keys = jObject.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // getString turns every value into text, including nested objects and arrays.
                    // This is why the other tasks parse "links" and "link" again from strings.
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    return true;
                }

                // When the server does not answer "OK", its "error" field becomes the toast text
                // and the method falls through to the final return false.
                error = map.get("error");

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } finally {
                // Runs on every exit path, including the early returns in the try and in the catch
                // blocks.
                closeQuietly(response, httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            deleteMyLinkTask = null;
            showProgress(false);
            // On failure my_link is left unchanged, so the previous selection stays checked and
            // only a toast is shown.
            if (success) {
                my_link = null;
                lkAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            deleteMyLinkTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches the user's available links from mylinks/list and hands them to fillList on success.
     * On failure the list is left as it was and the error is toasted.
     */
    public class ListLinksTask extends AsyncTask<Void, Void, Boolean> {

        private String error;
        /**
         * Filled on the background thread, then read in onPostExecute on the UI thread after
         * doInBackground returns.
         */
        private ArrayList<Link> lista = new ArrayList<Link>();

        ListLinksTask() {
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse response = null;
            try {
                JSONObject json = new JSONObject();
                HttpPost post;
                StringEntity se;

                // get httpclient object
                httpClient = HttpClientBuilder.create().build();
                String v = "mylinks/list";
                String url = host + v;
                post = new HttpPost(url);

                // create json object
                json.put("user_id",usuario.getId());
                json.put("token",usuario.getToken());

                // setting StringEntity
                se = new StringEntity(json.toString());

                // setting json object in HttpPost object
                post.setEntity(se);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                //execute httpclient
                response = httpClient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    error = "Error de conexión";
                    return false;
                }

                //get the result in string
                String jsonResult = EntityUtils.toString(response.getEntity());
                System.out.println(jsonResult);

                JSONObject jObject = new JSONObject(jsonResult);
                Iterator<?> keys = jObject.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    // "links" reaches here as JSON text because of the string flattening above, so
                    // it is parsed again as an array. Each element is flattened the same way, and
                    // only its name and value fields are kept.
                    JSONArray resultArray = new JSONArray(map.get("links"));
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject l = resultArray.getJSONObject(i);
                        Iterator<?> lKeys = l.keys();
                        Map<String, String> lMap = new HashMap<String, String>();

                        while (lKeys.hasNext()) {
                            String key = (String) lKeys.next();
                            String value = l.getString(key);
                            lMap.put(key, value);
                        }
                        Link obj_Links = new Link();
                        obj_Links.setName(lMap.get("name"));
                        obj_Links.setValue(lMap.get("value"));
                        lista.add(obj_Links);
                    }
                    // An empty "links" array still counts as success and produces an empty list.
                    return true;
                }

                error = map.get("error");

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } finally {
                closeQuietly(response, httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            listLinksTask = null;
            showProgress(false);
            if (success) {
                // The adapter is created only here, so rows show the selection loaded by
                // GetMyLinkTask, which always finishes before this task starts.
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            listLinksTask = null;
            showProgress(false);
        }
    }

    /**
     * Stores the chosen value as the subscription's link through mylinks/set, then adopts the
     * server's copy as my_link.
     */
    public class SetMyLinkTask extends AsyncTask<Void, Void, Boolean> {

        private String error;
        /**
         * The default instance is always replaced by the object passed to the constructor.
         */
        private MyLink link = new MyLink();

        SetMyLinkTask(MyLink my_link) {
            this.link = my_link;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse response = null;
            try {
                JSONObject json = new JSONObject();
                HttpPost post;
                StringEntity se;

                // get httpclient object
                httpClient = HttpClientBuilder.create().build();
                String v = "mylinks/set";
                String url = host + v;
                post = new HttpPost(url);

                // create json object
                json.put("user_id",usuario.getId());
                json.put("token",usuario.getToken());
                // The request carries the subscription id and the chosen value; the server's reply
                // holds the stored link.
                json.put("suscription_id",suscription_id);
                json.put("value",link.getValue());
                // setting StringEntity
                se = new StringEntity(json.toString());

                // setting json object in HttpPost object
                post.setEntity(se);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                //execute httpclient
                response = httpClient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    error = "Error de conexión";
                    return false;
                }

                //get the result in string
                String jsonResult = EntityUtils.toString(response.getEntity());
                System.out.println(jsonResult);

                JSONObject jObject = new JSONObject(jsonResult);
                Iterator<?> keys = jObject.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    // The "link" field is JSON text after flattening, so it is parsed again to
                    // read "_id" and "value".
                    JSONObject jObject2 = new JSONObject(map.get("link"));
                    Iterator<?> keys2 = jObject2.keys();
                    Map<String, String> map2 = new HashMap<String, String>();

                    while (keys2.hasNext()) {
                        String key2 = (String) keys2.next();
                        String value2 = jObject2.getString(key2);
                        map2.put(key2, value2);
                    }
                    // The id comes only from the server here; a later tap that deletes this
                    // selection sends this id.
                    link.setId(map2.get("_id"));
                    link.setValue(map2.get("value"));

                    return true;
                }

                error = map.get("error");

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } finally {
                closeQuietly(response, httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            setMyLinkTask = null;
            showProgress(false);
            if (success) {
                // link is the object built in the click handler, so my_link only changes once the
                // server has stored the value.
                my_link = link;
                lkAdapter.notifyDataSetChanged();

            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();;
            }
        }

        @Override
        protected void onCancelled() {
            setMyLinkTask = null;
            showProgress(false);
        }
    }

    /**
     * Loads the link currently chosen for the subscription from mylinks/get, then always starts
     * loading the list of available links.
     */
    public class GetMyLinkTask extends AsyncTask<Void, Void, Boolean> {

        private String error;
        /**
         * Filled in doInBackground from the server's "link" object and adopted as my_link only on
         * success.
         */
        private MyLink link = new MyLink();

        GetMyLinkTask() {
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse response = null;
            try {
                JSONObject json = new JSONObject();
                HttpPost post;
                StringEntity se;

                // get httpclient object
                httpClient = HttpClientBuilder.create().build();
                String v = "mylinks/get";
                String url = host + v;
                post = new HttpPost(url);

                // create json object
                json.put("user_id",usuario.getId());
                json.put("token",usuario.getToken());
                // Unlike the list request, this one is scoped to the subscription from the intent.
                json.put("suscription_id",suscription_id);
                // setting StringEntity
                se = new StringEntity(json.toString());

                // setting json object in HttpPost object
                post.setEntity(se);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                //execute httpclient
                response = httpClient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    error = "Error de conexión";
                    return false;
                }

                //get the result in string
                String jsonResult = EntityUtils.toString(response.getEntity());
                System.out.println(jsonResult);

                JSONObject jObject = new JSONObject(jsonResult);
                Iterator<?> keys = jObject.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObject.getString(key);
                    map.put(key, value);
                }

                if (map.get("status").equals("OK")) {
                    JSONObject jObject2 = new JSONObject(map.get("link"));
                    Iterator<?> keys2 = jObject2.keys();
                    Map<String, String> map2 = new HashMap<String, String>();

                    while (keys2.hasNext()) {
                        String key2 = (String) keys2.next();
                        String value2 = jObject2.getString(key2);
                        map2.put(key2, value2);
                    }
                    // The server's "_id" is kept so the delete request can name this link later.
                    link.setId(map2.get("_id"));
                    link.setValue(map2.get("value"));

                    return true;
                }

                error = map.get("error");

            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                return false;
            } finally {
                closeQuietly(response, httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            getMyLinkTask = null;
            showProgress(false);
            // showProgress(false) above and showProgress(true) below run one after the other, so
            // the spinner stays up until the list arrives. On failure a toast is shown, my_link
            // stays null, and the list still loads with nothing checked.
            if (success) {
                my_link = link;

            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();;
            }
            // load the available links once the current selection is known
            showProgress(true);
            listLinksTask = new ListLinksTask();
            listLinksTask.execute((Void) null);

        }

        /**
         * When this task is cancelled the list request is never started, so the list stays empty.
         */
        @Override
        protected void onCancelled() {
            getMyLinkTask = null;
            showProgress(false);
        }
    }


}
