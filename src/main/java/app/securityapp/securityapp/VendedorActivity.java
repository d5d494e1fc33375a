/*
 * Reads the stored session id and token, posts them as JSON to the service's vendedores endpoint
 * on a background task, and shows the returned sellers in a list. onCreate starts the load with
 * the progress view showing. The task's onPostExecute hides the progress view, then either binds
 * the parsed sellers through CustomListAdapter or shows the error text in a toast. A tap on a row
 * reads the seller from the row's ViewHolder tag and passes its id and name to the subscription
 * form held on the application object, then finishes.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.Vendedor;
import app.securityapp.securityapp.util.SessionManager;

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

/**
 * Lists the sellers the service returns for the logged-in user. Tapping a row hands that seller to
 * the subscription request form and closes this screen.
 */
public class VendedorActivity extends AppCompatActivity {
	/**
	 * Holds the running load; onPostExecute and onCancelled set it back to null.
	 */
	private LoadVendedoresTask loadVendedoresTask = null;
	/**
	 * Filled in onCreate from the session's "id" and "token" entries, which the task sends as
	 * user_id and token.
	 */
	private User usuario = new User();
	private View mProgressView;
	private ListView list_vendedores;
	/**
	 * Base service URL from resources; endpoint names are concatenated to it with no separator
	 * added.
	 */
	private String   host;
    /**
     * Set only when a row is tapped, read from the application object at that moment.
     */
    private SuscriptionActivity suscriptionActivity ;
	SessionManager session;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendedor);

		session = new SessionManager(getApplicationContext());
		HashMap<String, String> userDetails = session.getUserDetails();

		usuario.setId(userDetails.get("id"));
		usuario.setToken(userDetails.get("token"));

		mProgressView = findViewById(R.id.loading_progress);
		list_vendedores = (ListView) findViewById(R.id.list_vendedores);

		host     = getString(R.string.service_url);
		// Progress is shown before execute so the list stays hidden until onPostExecute or
		// onCancelled calls showProgress(false).
		showProgress(true);
		loadVendedoresTask = new LoadVendedoresTask();
		loadVendedoresTask.execute((Void) null);
	}
	/**
	 * With show true, the list fades to alpha 0 and becomes GONE while the spinner fades in; false
	 * does the reverse. From HONEYCOMB_MR2 on, visibility is set at once and set again in each
	 * onAnimationEnd, so the final state holds after the fade. Older versions only toggle
	 * visibility.
	 */
	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			list_vendedores.setVisibility(show ? View.GONE : View.VISIBLE);
			list_vendedores.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					list_vendedores.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			list_vendedores.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Builds a fresh adapter on each call, so the list shows exactly the given sellers.
	 */
	public void fillList(ArrayList<Vendedor> lista){
		ListView listView = list_vendedores;
		CustomListAdapter linkAdapter = new CustomListAdapter(getApplicationContext(), lista);
		listView.setAdapter(linkAdapter);
	}

	/**
	 * Adapts the seller list to rows of R.layout.list_vendedores that show only the name; item ids
	 * are the row positions.
	 */
	public class CustomListAdapter extends BaseAdapter {
		private ArrayList<Vendedor> listData;
		private LayoutInflater layoutInflater;

		public CustomListAdapter(Context aContext,  ArrayList<Vendedor> listData) {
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



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row inflates and caches the name view; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_vendedores, null);
				holder = new ViewHolder();
				holder.name     = (TextView) convertView.findViewById(R.id.vendedor_name);


				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(listData.get(position).getName());
			// The holder is rebound to the current seller on every call, so a recycled row's click
			// reads the seller it now shows, not the one it was created for.
			holder.vendedor = listData.get(position);


			// A new listener is set on each bind; it finds the seller through the view's tag
			// rather than through the position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
                    // Hands the picked seller to the form registered on the application object,
                    // then closes this screen.
                    CSEDnet app = (CSEDnet) getApplication();
                    // The form must already have stored itself in CSEDnet.suscriptionActivity
                    // before a row is tapped.
                    suscriptionActivity = app.suscriptionActivity;
                    suscriptionActivity.setVendedor(holder.vendedor.getId(), holder.vendedor.getName());
                    finish();

				}
			});
			return convertView;
		}
		class ViewHolder {
			Vendedor vendedor;
			TextView name;
		}
	}
	/**
	 * Posts the credentials, parses the reply into Vendedor objects in lista and returns success
	 * as a Boolean; on failure error holds the text for the toast.
	 */
	public class LoadVendedoresTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Vendedor> lista = new ArrayList<Vendedor>();
		private String error;
		LoadVendedoresTask() {
			// Starts empty; each failure path overwrites it.
			error = "";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			CloseableHttpClient httpclient = HttpClientBuilder.create().build();
			try{
				JSONObject resObj = new JSONObject();

				String _url = host+"vendedores";
				HttpPost request = new HttpPost(_url);

				resObj.put("user_id", usuario.getId());
				resObj.put("token", usuario.getToken());

				// The body is a JSON object such as {"user_id": id, "token": token}, sent with
				// JSON Accept and Content-type headers.
				request.setEntity(new StringEntity(resObj.toString()));
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");

				HttpResponse response = httpclient.execute(request);
				int serverResponseCode = response.getStatusLine().getStatusCode();
				if(serverResponseCode ==HttpStatus.SC_OK){

					String respuesta = EntityUtils.toString(response.getEntity());
					JSONObject resultado = new JSONObject(respuesta);
					// Every top-level value is read with getString, so the nested "vendedores"
					// array lands in the map as its JSON text and is parsed again below.
					Iterator<String> x = resultado.keys();
					Map<String, String> mapa = new HashMap<>();
					while (x.hasNext()){
						String key = x.next();
						mapa.put(key, resultado.getString(key));
					}
					// Only a status of exactly OK counts as success; any other value takes the
					// reply's "error" field as the message.
					if(mapa.get("status").equals("OK")){
						JSONArray vendedores = new JSONArray(mapa.get("vendedores"));
						for(int i=0; i<vendedores.length();i++){
							JSONObject objPedido = vendedores.getJSONObject(i);
							Iterator<String> y = objPedido.keys();
							Map<String, String> mapaPedido = new HashMap<>();
							while (y.hasNext()){
								String key = y.next();
								mapaPedido.put(key, objPedido.getString(key));
							}
							Vendedor vendedor = new Vendedor();
							// Each array entry becomes a Vendedor built from its "_id" and "name"
							// fields; other fields are copied into the map but not read.
							vendedor.setId(mapaPedido.get("_id"));
							vendedor.setName(mapaPedido.get("name"));
							lista.add(vendedor);
						}
						return true;
					}else{
						error = mapa.get("error");
						return false;
					}


				}else{
					// Any status other than 200 gives this fixed message, and the body is
					// discarded unread.
					EntityUtils.consume(response.getEntity());
					error = "Error de conexión";
					return false;
				}
			} catch (UnsupportedEncodingException e) {
				// Each caught exception leaves its message in error, and control falls through to
				// the final return false.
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
					// The client is closed whether the request succeeded, failed or threw.
					httpclient.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread, so the list and the toast can be touched here.
			loadVendedoresTask = null;
			showProgress(false);
			if (success) {
				fillList(lista);
			} else {

				Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled load restores the UI without filling the list or showing a message.
			loadVendedoresTask = null;
			showProgress(false);
		}
	}


}
