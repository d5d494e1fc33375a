/*
 * Shows a paged, filterable list of desaparecido reports fetched from the server, and lets the
 * user view a photo, open a report, call its reporter or mark their own report as found.
 * ItemInteractionListener posts to desaparecidos/list: requestRefresh replaces mItemList and
 * requestMore appends to it. The fields skip and limit carry the paging state, and type,
 * search_token, currentTipo and the location filters carry the search state; searchAdvance sets
 * these before reloading. onCreate must run first, because it loads the session user and the
 * service URLs that every request and image load depends on. markAsFound posts to
 * desaparecidos/found and reloads the list when the server answers OK.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.City;
import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Desaparecido;
import app.securityapp.securityapp.model.Provincia;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.tips.RecyclerListAdapter;
import app.securityapp.securityapp.util.DragDistanceConverterEg;
import app.securityapp.securityapp.util.RecyclerFragment;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesaparecidosFragment extends RecyclerFragment<Desaparecido> {

    /*
    LISTA
     */
    private List<Desaparecido> mItemList = new ArrayList<>();
    /**
     * Page size sent as "limit". A page shorter than this ends paging. For example, with 20
     * requested and 13 returned, the base listener is told the list is complete.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". It is reset to 0 before a refresh and grows by limit after each OK
     * page, so the first page uses 0 and the next requestMore sends 20.
     */
    private int skip = 0;

    /**
     * Search scope sent as "type". It starts as "near", which goes with the user's lat/lng.
     * searchAdvance switches it to countries, provinces or cities and nothing here sets it back.
     */
    private String type = "near";
    /**
     * Free-text search word. While it is null, the request sends an empty string instead.
     */
    private String search_token = null;
    /**
     * Session user whose id, token and last known lat/lng are filled in onCreate and sent with
     * every request. Its id also decides which cards show the found button.
     */
    private User usuario = new User();
    /**
     * Base URL for the service endpoints and prefix for image paths. Both are read from string
     * resources in onCreate.
     */
    private String host, images_url = "";
    /**
     * Application object that keeps a reference to this fragment so other code can reach it.
     * onDestroy clears that reference again.
     */
    private CSEDnet csednet;
    /**
     * Created lazily by getRequestQueue and stopped and dropped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Dialog from the latest showProgress call. The markAsFound callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    private FragmentManager fm;
    /**
     * Category filter sent as "tipo". It defaults to the "all" string resource until searchAdvance
     * replaces it.
     */
    private String currentTipo;
    /**
     * Location filters chosen in searchAdvance. A null filter is sent as "all".
     */
    private Country currentCountry;
    private Provincia currentProvincia;
    private City currentCity;

    public DesaparecidosFragment() {

    }

    public static DesaparecidosFragment newInstance() {
        DesaparecidosFragment fragment = new DesaparecidosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registers this fragment on the application object so it can be reached from outside, for
        // example to call searchAdvance.
        csednet = (CSEDnet) getActivity().getApplication();
        csednet.desaparecidosFragment = this;

        session = new SessionManager(getContext());
        // Values come back as strings. If lat or lng is missing or not numeric, Double.parseDouble
        // throws and onCreate fails.
        HashMap<String, String> user = session.getUserDetails();
        // id
        usuario.setId (user.get("id"));
        // token
        usuario.setToken(user.get("token"));
        // Ultima latitud
        usuario.setLat(Double.parseDouble(user.get("lat")));
        // Ultima longitud
        usuario.setLng(Double.parseDouble(user.get("lng")));

        host = getString(R.string.service_url);
        images_url = getString(R.string.images_url);
        // The initial tipo is the localized "all" text, so the server receives that text until a
        // search chooses another category.
        currentTipo = getResources().getString(R.string.all);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points here, so a newer instance that has
        // already registered is not unhooked.
        if (csednet.desaparecidosFragment == this) {
            csednet.desaparecidosFragment = null;
        }
        if (requestQueue != null) {
            // Stopping the queue halts its dispatching once the fragment is gone. Setting the
            // field to null makes any later getRequestQueue build a fresh queue.
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Builds the queue with the application context, so the queue does not keep the activity
     * alive.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets the same list instance. Later clear/addAll calls on mItemList, followed
        // by notifyDataSetChanged, are what update the screen.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The adapter maps Desaparecido items to ItemViewHolder, which is the only view type
        // registered here.
        return new RecyclerListAdapter() {

            {
                addViewType(Desaparecido.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Stores the filters, then picks the most specific scope present. City wins over province, and
     * province wins over country, so a country with no province but with a city gives "cities". It
     * then reloads from offset 0.
     */
    public void searchAdvance(String word, String tipo, Country country, Provincia provincia, City city) {
        search_token = word;
        currentTipo = tipo;
        currentCountry = country;
        currentProvincia = provincia;
        currentCity = city;
        type = "countries";

        if(provincia != null) {
            type = "provinces";
        }
        if(city != null) {
            type = "cities";
        }

        reload();

    }

    /**
     * Binds one Desaparecido to a card_desaparecidos view and wires its click actions.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Desaparecido> {

        class ViewHolder {
            Desaparecido desaparecido;
            CircularImageView avatar;
            TextView tipo;
            TextView created;
            TextView name;
            TextView description;
            ImageView image;
            TextView title;
            ImageView phone;
            Button encontrado_btn;
            TextView found;
        }

        /**
         * View references are looked up once per inflated card and reused on every bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(final ViewGroup root) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_desaparecidos, root, false));
            holder.avatar = (CircularImageView) itemView.findViewById(R.id.avatar);
            holder.tipo = (TextView) itemView.findViewById(R.id.tipo);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.created = (TextView) itemView.findViewById(R.id.created);
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.title = (TextView) itemView.findViewById(R.id.title);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.phone = (ImageView) itemView.findViewById(R.id.phone);
            holder.encontrado_btn = itemView.findViewById(R.id.encontrado_btn);
            holder.found = itemView.findViewById(R.id.found);
        }

        @Override
        public void bind(final Desaparecido item, int position) {
            holder.desaparecido = item;

            // A null or empty avatar falls back to the default account icon. RGB_565 uses 2 bytes
            // per pixel instead of 4, which halves the bitmap memory.
            if (item.getUser().getAvatar() != null && !item.getUser().getAvatar().equals("")) {
                Picasso.get().load(images_url+item.getUser().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.ic_account_circle_black_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            } else {
                Picasso.get().load(R.drawable.ic_account_circle_black_48dp).into(holder.avatar);
            }

            holder.tipo.setText(item.getTipo());

            // Shows first and last name in upper case with a space between them. Both names must
            // be non-null.
            holder.name.setText(item.getUser().getFirstName().toUpperCase() + " "+item.getUser().getLastName().toUpperCase());
            holder.created.setText(Utils.timeAgo(item.getCreated()));
            // Holders are recycled, so both branches set both views. A reused card must not keep
            // the previous item's phone or found state.
            if(item.getEstado().equals("ENCONTRADO")){
                holder.phone.setVisibility(View.GONE);
                holder.found.setVisibility(View.VISIBLE);
            }else{
                holder.phone.setVisibility(View.VISIBLE);
                holder.found.setVisibility(View.GONE);
            }

            // The age is added only when tipo matches the "persona" string resource. For example,
            // name Ana with age 30 becomes "Ana, 30 AÑOS"; any other tipo shows the name alone.
            if(item.getTipo().equals(getResources().getString(R.string.persona))) {
                holder.title.setText(item.getName()+", "+item.getAge()+" AÑOS");
            }else{
                holder.title.setText(item.getName());
            }
            // Opens VerDesaparecidoActivity with only the item id, so that screen works from the
            // id alone.
            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), VerDesaparecidoActivity.class);
                    intent.putExtra("desaparecido_id", item.getId());
                    startActivity(intent);
                }
            });

            // Builds three labeled lines for place, date and description. Null fields show up as
            // the text "null".
            String descrip = "LUGAR: "+item.getPlace()+"\nFECHA: "+item.getSince()+"\nDESCRIPCIÓN: "+item.getDescription();
            holder.description.setText(descrip);

            // An empty photo path uses the placeholder. Otherwise the path is appended to
            // images_url, the same way the avatar is handled.
            if(!item.getPhoto().equals("")) {
                Picasso.get().load(images_url+item.getPhoto()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.image);
            }else{
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The full-screen viewer gets a one-element array, so it always opens on this
                    // single photo.
                    String[] images = new String[] {
                            images_url+item.getPhoto()
                    };
                    new ImageViewer.Builder<>(getActivity(), images)
                            .setStartPosition(0)
                            .show();
                }
            });

            holder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmCallBox(item);
                }
            });

            // The found button appears only on the viewer's own reports that are not yet found.
            // Each branch sets visibility explicitly because a recycled card may still carry
            // another item's state.
            if (item.getUser().getId().equals(usuario.getId())) {
                if(item.getEstado().equals("ENCONTRADO")){
                    holder.encontrado_btn.setVisibility(View.GONE);
                }else{
                    holder.encontrado_btn.setVisibility(View.VISIBLE);

                    holder.encontrado_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmFoundBox(item);
                        }
                    });
                }
            }else{
                holder.encontrado_btn.setVisibility(View.GONE);
            }

        }



    }

    /**
     * Loads pages for the base RecyclerFragment. Each result is reported back through the base
     * class's requestComplete, requestMore or requestFailure, which the code calls via
     * ItemInteractionListener.super so that this class's own overrides are not run.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Starts the refresh from the first page, whatever offset earlier pages reached.
            skip = 0;

            String urlListService = host+"desaparecidos/list";

            Log.e("URL", urlListService);

            RequestQueue requestQueue = getRequestQueue();
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, urlListService, new
                    Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                    // Flattens the top-level JSON into strings. The nested
                                    // "desaparecidos" array arrives as its JSON text and is parsed
                                    // again below.
                                    JSONObject jsonObject = new JSONObject(response);

                                    Iterator<?> keys = jsonObject.keys();
                                    Map<String, String> jsonResponse = new HashMap<String, String>();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        jsonResponse.put(key, jsonObject.getString(key));
                                    }
                                    if (jsonResponse.get("status").equals("OK")) {

                                        // The offset grows by limit, not by the number of items
                                        // received. That is enough because a short page stops
                                        // paging.
                                        skip = skip+limit;

                                        JSONArray JSONDesaparecidos = new JSONArray(jsonResponse.get("desaparecidos"));
                                        final List<Desaparecido> desaparecidos = fillList(JSONDesaparecidos);
                                        // Clearing before adding makes a refresh replace the list
                                        // instead of appending to it.
                                        mItemList.clear();
                                        mItemList.addAll(desaparecidos);

                                        getHeaderAdapter().notifyDataSetChanged();

                                        // A full page of 20 tells the base class more pages may
                                        // follow. A page of 0 to 19 marks the list complete.
                                        if(JSONDesaparecidos.length() < limit) {
                                            ItemInteractionListener.super.requestComplete();
                                        }else{
                                            ItemInteractionListener.super.requestMore();
                                        }
                                    } else {

                                        ItemInteractionListener.super.requestFailure();
                                        // Shows the server's own "error" text when the status is
                                        // not OK.
                                        Toast.makeText(getActivity(), jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ItemInteractionListener.super.requestFailure();
                    // The fragment may be detached by the time the error arrives, and getResources
                    // then throws. The guard keeps that from crashing the callback.
                    try {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", usuario.getId());
                    params.put("token", usuario.getToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("lat", String.valueOf(usuario.getLat()));
                    params.put("lng", String.valueOf(usuario.getLng()));
                    params.put("type", type);

                    if (search_token != null) {
                        params.put("search_token", search_token);
                    }else{
                        params.put("search_token", "");
                    }
                    params.put("tipo", currentTipo);
                    if(currentCountry != null) {
                        params.put("country_id", currentCountry.getId());
                    }else{
                        params.put("country_id", "all");
                    }
                    if(currentProvincia != null){
                        params.put("province_id", currentProvincia.getId());
                    }else{
                        params.put("province_id", "all");
                    }
                    if(currentCity != null) {
                        params.put("city_id", currentCity.getId());
                    }else{
                        params.put("city_id", "all");
                    }

                    // The session token is left out of the log
                    Map<String, String> loggedParams = new HashMap<String, String>(params);
                    loggedParams.remove("token");
                    Log.e("PARAMS", loggedParams.toString());
                    return params;
                }
            };
            // Zero retries, so a failed request is reported at once instead of being sent again.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            requestQueue.add(stringRequest);

        }

        @Override
        public void requestMore() {

            String urlListService = host+"desaparecidos/list";

            Log.e("URL", urlListService);

            RequestQueue requestQueue = getRequestQueue();
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, urlListService, new
                    Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                        JSONObject jsonObject = new JSONObject(response);

                                        Iterator<?> keys = jsonObject.keys();
                                        Map<String, String> jsonResponse = new HashMap<String, String>();
                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();
                                            jsonResponse.put(key, jsonObject.getString(key));
                                        }


                                    if (jsonResponse.get("status").equals("OK")) {

                                        skip = skip+limit;

                                        JSONArray JSONDesaparecidos = new JSONArray(jsonResponse.get("desaparecidos"));

                                        List<Desaparecido> desaparecidos = fillList(JSONDesaparecidos);

                                        // Appends instead of clearing, so the earlier pages stay
                                        // in the list.
                                        mItemList.addAll(desaparecidos);
                                        getHeaderAdapter().notifyDataSetChanged();

                                        if(JSONDesaparecidos.length() < limit)
                                            ItemInteractionListener.super.requestComplete();
                                        else
                                            ItemInteractionListener.super.requestMore();
                                    } else {

                                        ItemInteractionListener.super.requestFailure();
                                        Toast.makeText(getActivity(), jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // The stack trace is printed and then the error takes the same
                                    // failure path as a non-OK status.
                                    e.printStackTrace();
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ItemInteractionListener.super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", usuario.getId());
                    params.put("token", usuario.getToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("lat", String.valueOf(usuario.getLat()));
                    params.put("lng", String.valueOf(usuario.getLng()));
                    params.put("type", type);
                    if (search_token != null) {
                        params.put("search_token", search_token);
                    }else{
                        params.put("search_token", "");
                    }
                    params.put("tipo", currentTipo);
                    if(currentCountry != null) {
                        params.put("country_id", currentCountry.getId());
                    }else{
                        params.put("country_id", "all");
                    }
                    if(currentProvincia != null){
                        params.put("province_id", currentProvincia.getId());
                    }else{
                        params.put("province_id", "all");
                    }
                    if(currentCity != null) {
                        params.put("city_id", currentCity.getId());
                    }else{
                        params.put("city_id", "all");
                    }

                    // The session token is left out of the log
                    Map<String, String> loggedParams = new HashMap<String, String>(params);
                    loggedParams.remove("token");
                    Log.e("PARAMS", loggedParams.toString());
                    return params;
                }
            };

            // Same zero-retry policy as requestRefresh, so a failed page is not requested twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0));

            requestQueue.add(stringRequest);

        }

    }

    /**
     * Resets the offset and runs a refresh on a new listener. Its results still land in the shared
     * mItemList.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Creates a new non-cancelable dialog on each call and keeps it in progressDialog, so the user
     * waits until a callback dismisses it.
     */
    public void showProgress(final String message){
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns the server array into Desaparecido objects, including the nested "user" object. An
     * entry that throws a JSONException is skipped and the rest are still parsed; an
     * empty array gives an empty list.
     */
    private  List<Desaparecido> fillList(JSONArray JSONDesaparecidos){
        // Each entry is flattened to strings the same way as the response. Nested "location" and
        // "user" come back as JSON text and are parsed again.
        List<Desaparecido> desaparecidos = new ArrayList<>();
        for (int i = 0; i < JSONDesaparecidos.length(); i++) {
            try {
                JSONObject jsonDesaparecido = JSONDesaparecidos.getJSONObject(i);
                Iterator<?> keys2 = jsonDesaparecido.keys();
                Map<String, String> jsonDesaparecidoMap = new HashMap<String, String>();
                while (keys2.hasNext()) {
                    String key2 = (String) keys2.next();
                    jsonDesaparecidoMap.put(key2, jsonDesaparecido.getString(key2));
                }
                Desaparecido desaparecido = new Desaparecido();
                desaparecido.setId(jsonDesaparecidoMap.get("_id"));
                desaparecido.setTipo(jsonDesaparecidoMap.get("tipo"));
                desaparecido.setName(jsonDesaparecidoMap.get("name"));
                desaparecido.setDescription(jsonDesaparecidoMap.get("description"));
                desaparecido.setPhoto(jsonDesaparecidoMap.get("photo"));
                desaparecido.setPlace(jsonDesaparecidoMap.get("place"));
                desaparecido.setAge(jsonDesaparecidoMap.get("age"));
                desaparecido.setSince(jsonDesaparecidoMap.get("since"));
                JSONArray location = new JSONArray(jsonDesaparecidoMap.get("location"));
                // The location array is read as [lng, lat]. For [10.5, 20.25], lat becomes 20.25
                // and lng becomes 10.5.
                desaparecido.setLat(location.getDouble(1));
                desaparecido.setLng(location.getDouble(0));
                desaparecido.setEstado(jsonDesaparecidoMap.get("estado"));
                desaparecido.setCreated(jsonDesaparecidoMap.get("created_at"));

                // Only the user's id, names, avatar and phone are copied from the nested object.
                // The bound card and the call action rely on these.
                JSONObject jsonUser = new JSONObject(jsonDesaparecidoMap.get("user"));
                Iterator<?> keys3 = jsonUser.keys();
                Map<String, String> jsonUserMap = new HashMap<String, String>();
                while (keys3.hasNext()) {
                    String key3 = (String) keys3.next();
                    jsonUserMap.put(key3, jsonUser.getString(key3));
                }
                User user = new User();
                user.setId(jsonUserMap.get("_id"));
                user.setFirstName(jsonUserMap.get("first_name"));
                user.setLastName(jsonUserMap.get("last_name"));
                user.setAvatar(jsonUserMap.get("avatar"));
                user.setPhone(jsonUserMap.get("phone"));
                desaparecido.setUser(user);

                desaparecidos.add(desaparecido);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return desaparecidos;
    }

    /**
     * Request code that ties the CALL_PHONE permission prompt to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;

    /**
     * Asks for confirmation before dialing the reporter's phone. If CALL_PHONE is not granted, it
     * only requests the permission and does not call, so the user has to tap again after granting
     * it.
     */
    private void showConfirmCallBox(final Desaparecido item){
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.call_contact))
                .content(getResources().getString(R.string.confirm_call))
                .positiveText(R.string.call)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.CALL_PHONE)
                                            != PackageManager.PERMISSION_GRANTED) {

                                        // This is the fragment's own requestPermissions, so the
                                        // result comes back to this fragment's
                                        // onRequestPermissionsResult rather than only to the
                                        // activity.
                                        requestPermissions(
                                                new String[]{Manifest.permission.CALL_PHONE},
                                                MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                    }else {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        // The tel: URI is built from the reporter's phone as it
                                        // came from the server, and ACTION_CALL dials it directly
                                        // without the dialer step.
                                        intent.setData(Uri.parse("tel:" + item.getUser().getPhone()));
                                        startActivity(intent);
                                    }
                                }
                            }
                )
                .negativeText(R.string.cancel)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the call permission is handled here. It shows a message telling the user to tap
        // call again or that the permission is needed; other request codes are ignored.
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Ya puede llamar", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getActivity(), "Debe aprobar el permiso para poder llamar", Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    /**
     * Second confirmation before markAsFound, which changes the report on the server.
     */
    private void showConfirmFoundBox(final Desaparecido item){
        new MaterialDialog.Builder(getContext())
                .title("Encontrado")
                .content("¿Confirma que se ha encontrado a esta persona?")
                .positiveText(R.string.confirmar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    markAsFound(item);
                                }
                            }
                )
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts the found state for one item while a blocking progress dialog is shown. Both callbacks
     * dismiss the dialog, and an OK answer reloads the list so the card shows its found state.
     */
    private void markAsFound(final Desaparecido item){
        showProgress(getResources().getString(R.string.saving));

        String urlFollowService = host+"desaparecidos/found";

        RequestQueue requestQueue = getRequestQueue();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, urlFollowService, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<?> keys = jsonObject.keys();
                            Map<String, String> jsonResponse = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                jsonResponse.put(key, jsonObject.getString(key));
                            }

                            if (jsonResponse.get("status").equals("OK")) {
                                Toast.makeText(getActivity().getApplicationContext(),  getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                                // Reloading refetches from offset 0, so the card now comes back
                                // with the found state and without its found button.
                                reload();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), jsonResponse.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                // Only ids and the token are sent. The server decides whether this user may change
                // the item.
                params.put("desaparecido_id", item.getId());
                // The session token is left out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                Log.e("PARAMS",loggedParams.toString());
                return params;

            }
        };
        // Default timeout with zero retries, so the found update is not sent a second time after a
        // slow reply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

}
