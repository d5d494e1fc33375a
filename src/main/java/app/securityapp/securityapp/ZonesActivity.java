/*
 * Shows the zones of one subscription and lets the user add, edit or delete them through dialogs;
 * the subscription id arrives as the "suscription_id" intent extra. listZones posts the user id,
 * token and subscription id to zones/list on a background task and binds the parsed zones to the
 * list. borrarZona posts a zone id to zones/delete and, on success, calls listZones again so the
 * list reflects the deletion. Both tasks share the progress view and the session credentials
 * loaded in onCreate, and each clears its own task field when it ends.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.dialogs.AddZoneFragment;
import app.securityapp.securityapp.dialogs.ConfirmDeleteZoneFragment;
import app.securityapp.securityapp.dialogs.EditZoneFragment;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.Zone;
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

public class ZonesActivity extends AppCompatActivity {
	/**
	 * Current list load; reset to null when it ends or is cancelled.
	 */
	private ListZonesTask listZonesTask;
	private View mProgressView;
	private ListView list_zones;
	/**
	 * suscription_id is read once in onCreate, then sent with every list request and passed to the
	 * add dialog.
	 */
	private String host, suscription_id;
	/**
	 * Current delete; reset to null on completion or cancellation.
	 */
	private DeleteZoneTask deleteZoneTask;
	/**
	 * Replaced by fillList on each successful load.
	 */
	private CustomListAdapter linkAdapter;
	private User usuario = new User();
	SessionManager session;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zones);
		// Null if the launching intent has no such extra; JSONObject.put with a null value then
		// leaves the key out of the list request.
		suscription_id = getIntent().getStringExtra("suscription_id");
		session = new SessionManager(getApplicationContext());
		HashMap<String, String> userDetails = session.getUserDetails();

		usuario.setId(userDetails.get("id"));
		usuario.setToken(userDetails.get("token"));
		mProgressView = findViewById(R.id.loading_progress);
		list_zones = (ListView) findViewById(R.id.list_zones);

		setTitle("Zonas");
		host = getString(R.string.service_url);
		listZones();
	}
	/**
	 * Hides the list behind the progress view and starts a new load; runs at startup and again
	 * after each successful delete.
	 */
	public void listZones(){
		showProgress(true);
		listZonesTask = new ListZonesTask();
		listZonesTask.execute((Void) null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_zones, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The home/up button closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		// The add dialog receives only the subscription id in its arguments.
		if (id == R.id.action_add_zone) {
			AddZoneFragment c = new AddZoneFragment();
			Bundle bundle = new Bundle();
			bundle.putString("suscription_id", suscription_id);
			c.setArguments(bundle);
			c.show(getSupportFragmentManager(), "add_zone");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Cross-fades the list and the progress view. Visibility is set both at once and in
	 * onAnimationEnd, so the final state holds after the fade. Versions below HONEYCOMB_MR2 toggle
	 * visibility without animation.
	 */
	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			list_zones.setVisibility(show ? View.GONE : View.VISIBLE);
			list_zones.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					list_zones.setVisibility(show ? View.GONE : View.VISIBLE);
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
			list_zones.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}


	/**
	 * A new adapter per load means a reload after a delete shows only what the server returned.
	 */
	public void fillList(ArrayList<Zone> lista){
		ListView listView = list_zones;
		linkAdapter = new CustomListAdapter(getApplicationContext(), lista);
		listView.setAdapter(linkAdapter);
	}
	/**
	 * Shows progress and starts a delete for the given zone id; the list reloads only if the
	 * server answers OK.
	 */
	public void borrarZona(String zone_id){
		showProgress(true);
		deleteZoneTask = new DeleteZoneTask(zone_id);
		deleteZoneTask.execute((Void) null);
	}
	/**
	 * Each row shows a zone's name and value; item ids are positions.
	 */
	public class CustomListAdapter extends BaseAdapter {
		private ArrayList<Zone> listData;
		private LayoutInflater layoutInflater;

		public CustomListAdapter(Context aContext,  ArrayList<Zone> listData) {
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
			// Only new rows inflate and cache both text views; recycled rows reuse the holder from
			// the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_zones, null);
				holder = new ViewHolder();
				holder.zone_name     = (TextView) convertView.findViewById(R.id.zone_name);
				holder.zone_code     = (TextView) convertView.findViewById(R.id.zone_code);


				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.zone_name.setText(listData.get(position).getName());
			holder.zone_code.setText(listData.get(position).getValue());
			// The holder is rebound on every call, so both listeners act on the zone this row now
			// shows.
			holder.zone = listData.get(position);
			// The code view gets the same holder as its tag, because its click listener reads the
			// tag of the clicked view, not of the row.
			holder.zone_code.setTag(holder);

			// Tapping the code opens the edit dialog with the zone's id, name and value under the
			// keys zona_id, name and value.
			holder.zone_code.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					EditZoneFragment f = new EditZoneFragment();
					Bundle bundle = new Bundle();
					bundle.putString("zona_id", holder.zone.getId());
					bundle.putString("name", holder.zone.getName());
					bundle.putString("value", holder.zone.getValue());
					f.setArguments(bundle);
					f.show(getSupportFragmentManager(), "edit_zone");

				}
			});
			// A long press on the row asks for delete confirmation and passes only the zone id;
			// returning true consumes the event, so no click follows.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					FragmentManager fm = getSupportFragmentManager();
					ConfirmDeleteZoneFragment dialog = new ConfirmDeleteZoneFragment();
					Bundle bundle = new Bundle();
					bundle.putString("zona_id", holder.zone.getId());
					dialog.setArguments(bundle);
					dialog.show(fm, "delete_zone");
					return true;
				}
			});
			return convertView;
		}
		class ViewHolder {
			Zone zone;
			TextView zone_name, zone_code;
		}
	}

	/**
	 * Posts user_id, token and suscription_id to zones/list and fills lista with Zone objects; it
	 * returns false with error set on any non-OK reply or exception.
	 */
	public class ListZonesTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Zone> lista = new ArrayList<Zone>();
		private String error;
		ListZonesTask() {
			error = "";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			CloseableHttpClient httpclient = HttpClientBuilder.create().build();
			try{
				JSONObject resObj = new JSONObject();

				String _url = host+"zones/list";
				HttpPost request = new HttpPost(_url);

				resObj.put("user_id", usuario.getId());
				resObj.put("token", usuario.getToken());
				resObj.put("suscription_id", suscription_id);
				System.out.println(_url);
				// This body is encoded as UTF-8 explicitly, while a StringEntity built without a
				// charset, as in the delete request, uses ISO-8859-1.
				request.setEntity(new StringEntity(resObj.toString(), "UTF-8"));
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");

				HttpResponse response = httpclient.execute(request);
				int serverResponseCode = response.getStatusLine().getStatusCode();
				if(serverResponseCode ==HttpStatus.SC_OK){
					String respuesta = EntityUtils.toString(response.getEntity());
					System.out.println(respuesta);
					JSONObject resultado = new JSONObject(respuesta);
					// All top-level values are read as strings, so "zones" holds its JSON array
					// text, which is parsed again below.
					Iterator<String> x = resultado.keys();
					Map<String, String> mapa = new HashMap<>();
					while (x.hasNext()){
						String key = x.next();
						mapa.put(key, resultado.getString(key));
					}
					// Only status OK leads to parsing; otherwise the reply's "error" field becomes
					// the message.
					if(mapa.get("status").equals("OK")){
						JSONArray zones = new JSONArray(mapa.get("zones"));
						for(int i=0; i<zones.length();i++){
							JSONObject objPedido = zones.getJSONObject(i);
							Iterator<String> y = objPedido.keys();
							Map<String, String> mapaPedido = new HashMap<>();
							while (y.hasNext()){
								String key = y.next();
								mapaPedido.put(key, objPedido.getString(key));
							}
							Zone zone = new Zone();
							// Each entry maps "_id", "name" and "value" onto a Zone; getString
							// turns a numeric value into its text, so 3 becomes "3".
							zone.setId(mapaPedido.get("_id"));
							zone.setName(mapaPedido.get("name"));
							zone.setValue(mapaPedido.get("value"));
							lista.add(zone);
						}
						return true;
					}else{
						error = mapa.get("error");
						return false;
					}


				}else{
					// Any HTTP status other than 200 yields this fixed message.
					error = "Error de conexión";
					return false;
				}
			} catch (UnsupportedEncodingException e) {
				// Each exception's message becomes the toast text, and control falls through to
				// return false.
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
				// Closes the client on every path, including after an early return.
				try { httpclient.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clears the task field and restores the list before either binding the results or
			// showing the error.
			listZonesTask = null;
			showProgress(false);
			if (success) {
				fillList(lista);
			} else {
				Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation restores the UI without binding results or showing a message.
			listZonesTask = null;
			showProgress(false);
		}
	}
	/**
	 * Deletes one zone by sending its id under the key "id" along with the user's credentials; a
	 * status of OK is the only success.
	 */
	public class DeleteZoneTask extends AsyncTask<Void, Void, Boolean> {
		private String error,id;

		DeleteZoneTask(String _id) {
			id = _id;
			error = "";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			CloseableHttpClient httpclient = HttpClientBuilder.create().build();
			try{
				JSONObject resObj = new JSONObject();

				String _url = host+"zones/delete";
				HttpPost request = new HttpPost(_url);

				resObj.put("user_id", usuario.getId());
				resObj.put("token", usuario.getToken());
				resObj.put("id", id);
				System.out.println(_url);
				request.setEntity(new StringEntity(resObj.toString()));
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");

				HttpResponse response = httpclient.execute(request);
				int serverResponseCode = response.getStatusLine().getStatusCode();
				if(serverResponseCode ==HttpStatus.SC_OK){
					String respuesta = EntityUtils.toString(response.getEntity());
					JSONObject resultado = new JSONObject(respuesta);
					Iterator<String> x = resultado.keys();
					Map<String, String> mapa = new HashMap<>();
					while (x.hasNext()){
						String key = x.next();
						mapa.put(key, resultado.getString(key));
					}
					// The reply needs only a status; no zone data is read back.
					if(mapa.get("status").equals("OK")){
						return true;
					}else{
						error = mapa.get("error");
						return false;
					}


				}else{
					error = "Error de conexión";
					return false;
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
				try { httpclient.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			deleteZoneTask = null;
			showProgress(false);
			if (success) {
				// On success the whole list is fetched again instead of removing the row locally,
				// so the progress view shows a second time.
				listZones();
			} else {
				Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation only restores the UI, with no reload and no message.
			deleteZoneTask = null;
			showProgress(false);
		}
	}

}
