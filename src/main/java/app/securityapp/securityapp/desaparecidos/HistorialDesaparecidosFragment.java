/*
 * Shows a paged, pull-to-refresh list of Desaparecido records fetched by POST from the service's
 * desaparecidos/historial endpoint, each drawn as a card with the poster's avatar and name, a
 * title, details and a photo. onCreate loads the session user and the service and image URLs.
 * requestRefresh resets the offset and replaces the list, requestMore appends the next page, and
 * both send the same filter parameters built from fields that searchAdvance sets. The shared skip
 * counter advances by limit after each successful page, and a page shorter than limit ends paging.
 * fillList turns each JSON entry into a Desaparecido with its User, and ItemViewHolder binds one
 * to a card whose title opens VerDesaparecidoActivity and whose photo opens a full-screen viewer.
 */
package app.securityapp.securityapp.desaparecidos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * The refresh layout, header adapter and InteractionListener used below are inherited from
 * RecyclerFragment, typed here to Desaparecido items.
 */
public class HistorialDesaparecidosFragment extends RecyclerFragment<Desaparecido> {
    private CSEDnet csednet;
    private FragmentManager fm;
    /**
     * Holds every loaded page in server order; requestRefresh clears it before adding the first
     * page, requestMore only appends.
     */
    private  List<Desaparecido> mItemList = new ArrayList<>();
    /**
     * Page size, sent as "limit" and compared with the returned count to decide whether more pages
     * may exist.
     */
    private int limit = 20;
    /**
     * Server offset: 0 for a refresh, then raised by limit after each OK reply, so successive
     * pages ask for 0, 20, 40 and so on.
     */
    private int skip = 0;
    private String host;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    SessionManager session;
    /**
     * Stays "near" until searchAdvance sets countries, provinces or cities.
     */
    private String type = "near";
    /**
     * A null token is sent as an empty "search_token" parameter.
     */
    private String search_token = null;
    private String currentTipo;
    private Country currentCountry;
    private Provincia currentProvincia;
    private City currentCity;
    /**
     * Filled from the session in onCreate; its id, token, lat and lng go with every request.
     */
    private User usuario = new User();
    /**
     * Prefix joined with the relative avatar and photo paths that the server returns.
     */
    private String images_url = "";

    public static HistorialDesaparecidosFragment newInstance() {
        return new HistorialDesaparecidosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        csednet = (CSEDnet) getActivity().getApplication();
        // The application object keeps a reference to this fragment instance.
        csednet.historialDesaparecidosFragment = this;

        session = new SessionManager(getContext());
        // The session must hold numeric "lat" and "lng" strings, since Double.parseDouble throws
        // on null or non-numeric text.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        usuario.setLat(Double.parseDouble(user.get("lat")));
        usuario.setLng(Double.parseDouble(user.get("lng")));

        host = getString(R.string.service_url);
        images_url = getString(R.string.images_url);

        // Until searchAdvance runs, "tipo" is sent as the text of the R.string.all resource.
        currentTipo = getResources().getString(R.string.all);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // A LinearLayoutManager built from a context alone lays the cards out vertically.
        return new LinearLayoutManager(getActivity());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replies still on their way would reach a fragment that is gone, so they are cancelled
        // before the queue's threads are stopped.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /** One queue serves every refresh and further page of this fragment. */
    private RequestQueue getRequestQueue() {
        // Created on first use; onDestroy stops and clears it, so any later call would build a new
        // queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // mItemList is handed to the adapter here; the request callbacks later change mItemList
        // and call notifyDataSetChanged on the header adapter to show the change.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Each Desaparecido item in the list is drawn by an ItemViewHolder built from this
                // factory.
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
        // The base class uses this listener for refresh and paging; reload builds its own separate
        // instance.
        return new ItemInteractionListener();
    }

    /**
     * Inflates card_desaparecidos once per holder and looks up its views in the constructor, so
     * bind, which runs on every reuse, only sets content.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Desaparecido> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.card_desaparecidos, parent, false));


            holder.avatar = (CircularImageView) itemView.findViewById(R.id.avatar);
            holder.tipo = (TextView) itemView.findViewById(R.id.tipo);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.created = (TextView) itemView.findViewById(R.id.created);
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.title = (TextView) itemView.findViewById(R.id.title);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.phone = (ImageView) itemView.findViewById(R.id.phone);
            holder.encontrado_btn = (Button) itemView.findViewById(R.id.encontrado_btn);
            holder.found = (TextView) itemView.findViewById(R.id.found);


        }

        @Override
        public void bind(final Desaparecido item, int position) {
            // The bound record is kept on the inner holder for the current item.
            holder.desaparecido = item;

            // A null or empty avatar path loads the local account icon instead of a network image.
            if(item.getUser().getAvatar()!=null && !item.getUser().getAvatar().equals("")) {
                // RGB_565 uses two bytes per pixel instead of four; fit and centerCrop scale the
                // image to the view's measured size and crop the overflow, with the placeholder
                // shown while loading and the account icon on failure.
                Picasso.get()
                        .load(images_url + item.getUser().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_account_circle_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(R.drawable.ic_account_circle_black_48dp).into(holder.avatar);
            }
            holder.tipo.setText(item.getTipo());
            // First and last names must be non-null here, because both are uppercased without a
            // check.
            holder.name.setText(item.getUser().getFirstName().toUpperCase() + " " + item.getUser().getLastName().toUpperCase());
            holder.created.setText(Utils.timeAgo(item.getCreated()));
            // Both visibilities are set on every bind so that a recycled card never keeps a state
            // left by its previous item.
            holder.phone.setVisibility(View.GONE);
            holder.found.setVisibility(View.VISIBLE);

            // Only items whose tipo equals the R.string.persona text show an age, so a name "Ana"
            // with age "30" becomes "Ana, 30 AÑOS"; any other tipo shows the name alone.
            if(item.getTipo().equals(getResources().getString(R.string.persona))) {
                holder.title.setText(item.getName() + ", " + item.getAge() + " AÑOS");
            }else {
                holder.title.setText(item.getName());
            }
            // The listener is replaced on each bind and captures the final item, so a tap opens
            // the record currently shown, identified by its id in the "desaparecido_id" extra.
            holder.title.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), VerDesaparecidoActivity.class);
                    intent.putExtra("desaparecido_id", item.getId());
                    startActivity(intent);
                }
            });


            // Three labelled lines, for example "LUGAR: Plaza", "FECHA: 2 días" and "DESCRIPCIÓN:
            // ..." separated by newlines.
            holder.description.setText("LUGAR: " + item.getPlace() + "\n" + "FECHA: " + item.getSince() + "\n" + "DESCRIPCIÓN: " + item.getDescription());

            // An empty photo path loads the local placeholder; unlike the avatar there is no null
            // check, so getPhoto must not return null.
            if(!item.getPhoto().equals("")) {
                Picasso.get()
                        .load(images_url + item.getPhoto())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);
            }else {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A one-element URL array opened at position 0 makes the viewer show only this
                    // card's photo.
                    String[] array = new String[1];
                    array[0] = images_url + item.getPhoto();
                    new ImageViewer.Builder<>(getActivity(), array)
                            .setStartPosition(0)
                            .show();
                }
            });
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView tipo, name, created;
            ImageView image;
            TextView title;
            TextView description;
            ImageView phone;
            TextView found;
            Button encontrado_btn;
            Desaparecido desaparecido;
        }
    }



    /**
     * Stores the filters and chooses the most specific level given: a country alone sends
     * "countries", a province sends "provinces", and any city sends "cities" even when the
     * province is null. The search then restarts from the first page.
     */
    public void searchAdvance(String token, String tipo, Country country, Provincia provincia, City city) {
        search_token = token;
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

    public void reload() {
        skip = 0;
        // A fresh listener is built here, so its base-class calls act on that new instance rather
        // than on the one from createInteraction.
        new ItemInteractionListener().requestRefresh();
    }


    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued so that getParams, which runs at send time, asks
            // for offset 0.
            skip = 0;
            String url = host + "desaparecidos/historial";

            Log.e("URL", url);
            RequestQueue queue = getRequestQueue();

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Every top-level value is stored through getString, so the
                                // "desaparecidos" array arrives as JSON text and is parsed again
                                // below.
                                JSONObject jsonObject = new JSONObject(response);
                                Iterator iterator = jsonObject.keys();
                                Map<String, Object> responseMap = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    Object value = jsonObject.getString(key);
                                    responseMap.put(key, value);
                                }
                                // Any status other than "OK" is a server-side failure and takes
                                // the error branch with the server's message.
                                if (responseMap.get("status").equals("OK")) {
                                    // The offset moves past this page as soon as the status is OK,
                                    // so the next requestMore asks for the following page.
                                    skip = skip + limit;

                                    JSONArray array = new JSONArray(responseMap.get("desaparecidos").toString());

                                    final List<Desaparecido> pageData =  fillList(array);

                                    // A refresh replaces the whole list instead of appending to
                                    // earlier pages.
                                    mItemList.clear();
                                    mItemList.addAll(pageData);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // A short page means the server has nothing more: with limit
                                    // 20, a reply of 7 items completes paging, while exactly 20
                                    // asks for more.
                                    if (array.length() < limit) {
                                        // The qualified super call runs the base-class version of
                                        // this method, not the override in this class.
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                }
                                else {

                                    ItemInteractionListener.super.requestFailure();
                                    // The "error" string from the reply is shown as the toast
                                    // text.
                                    Toast.makeText(getActivity(), (CharSequence) responseMap.get("error"), Toast.LENGTH_SHORT).show();

                                }

                            } catch (JSONException e) {
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The failure state is set first; any exception thrown while showing
                            // the toast is then swallowed so it cannot escape the callback.
                            ItemInteractionListener.super.requestFailure();
                            try {
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            } catch (Exception e){

                            }

                        }
                    }
            )
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley calls this when it builds the body, so skip, type and the filters are
                    // read at send time and not when the request was created.
                    Map<String, String>  params = new HashMap<String, String> ();
                    params.put("user_id", usuario.getId());
                    params.put("token", usuario.getToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    params.put("lat", String.valueOf(usuario.getLat()));
                    params.put("lng", String.valueOf(usuario.getLng()));
                    params.put("type", type);

                    if(search_token != null) {
                        params.put("search_token", search_token);
                    }else {
                        params.put("search_token", "");
                    }
                    // The "tipo" filter is sent on every request, defaulting to the R.string.all
                    // text.
                    params.put("tipo", currentTipo);

                    // Each unset location filter is sent as "all", so the server always receives
                    // all three ids.
                    if(currentCountry != null) {
                        params.put("country_id", currentCountry.getId());
                    }else {
                        params.put("country_id", "all");
                    }
                    if(currentProvincia != null) {
                        params.put("province_id", currentProvincia.getId());
                    }else {
                        params.put("province_id", "all");
                    }
                    if(currentCity != null) {
                        params.put("city_id", currentCity.getId());
                    }else {
                        params.put("city_id", "all");
                    }

                    return params;
                }
            };

            // Zero retries, so a failed or timed-out request goes straight to the error listener
            // and is never sent again.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            // Unlike requestRefresh, skip is not reset, so this asks for the page after the ones
            // already loaded.
            String url = host + "desaparecidos/historial";
            Log.e("URL", url);
            RequestQueue queue = getRequestQueue();

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                Iterator iterator = jsonObject.keys();
                                Map<String, Object> responseMap = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    Object value = jsonObject.getString(key);
                                    responseMap.put(key, value);
                                }

                                if (responseMap.get("status").equals("OK")) {
                                    skip = skip + limit;
                                    JSONArray array = new JSONArray(responseMap.get("desaparecidos").toString());
                                    final List<Desaparecido> pageData =  fillList(array);

                                    // New items are appended after the earlier pages, keeping
                                    // server order.
                                    mItemList.addAll(pageData);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    if (array.length() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), (CharSequence) responseMap.get("error"), Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                // The trace is printed before the failure is reported, and skip
                                // has already moved only if the status was OK.
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                        }
                    }
            )
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Sends the same parameters as requestRefresh, so a page continues exactly the
                    // query the refresh started.
                    Map<String, String>  params = new HashMap<String, String> ();
                    params.put("user_id", usuario.getId());
                    params.put("token", usuario.getToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    params.put("lat", String.valueOf(usuario.getLat()));
                    params.put("lng", String.valueOf(usuario.getLng()));
                    params.put("type", type);

                    if(search_token != null) {
                        params.put("search_token", search_token);
                    }else {
                        params.put("search_token", "");
                    }

                    params.put("tipo", currentTipo);

                    if(currentCountry != null) {
                        params.put("country_id", currentCountry.getId());
                    }else {
                        params.put("country_id", "all");
                    }
                    if(currentProvincia != null) {
                        params.put("province_id", currentProvincia.getId());
                    }else {
                        params.put("province_id", "all");
                    }
                    if(currentCity != null) {
                        params.put("city_id", currentCity.getId());
                    }else {
                        params.put("city_id", "all");
                    }

                    return params;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(postRequest);
        }
    }

    public void showProgress(String message) {
        // A new dialog is built on every call, and the field keeps only the latest; setCancelable
        // and setCanceledOnTouchOutside stop it closing on back or outside taps.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Converts the "desaparecidos" array into models. An entry that throws a JSONException is
     * skipped and the rest are still parsed. A bad third entry of five yields a list of four.
     */
    private List<Desaparecido> fillList(JSONArray jsonArray) {
        List<Desaparecido> itemList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator <String> iterator = jsonObject.keys();
                Map<String, Object> responseMap = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Values are read as strings, so nested objects and arrays come back as JSON
                    // text that is parsed again below.
                    Object value = jsonObject.getString(key);
                    responseMap.put(key, value);
                }
                Desaparecido desaparecido = new Desaparecido();

                desaparecido.setId((String) responseMap.get("_id"));
                desaparecido.setTipo((String) responseMap.get("tipo"));
                desaparecido.setName((String) responseMap.get("name"));
                desaparecido.setDescription((String) responseMap.get("description"));
                desaparecido.setPhoto((String) responseMap.get("photo"));
                desaparecido.setPlace((String) responseMap.get("place"));
                desaparecido.setAge((String) responseMap.get("age"));
                desaparecido.setSince((String) responseMap.get("since"));
                // location is [lng, lat]
                JSONArray  jsonLocation = new JSONArray((String) responseMap.get("location"));
                desaparecido.setLat(jsonLocation.getDouble(1));
                desaparecido.setLng(jsonLocation.getDouble(0));
                desaparecido.setEstado((String) responseMap.get("estado"));
                desaparecido.setCreated((String) responseMap.get("created_at"));

                // The nested user object is flattened to strings in the same way before its fields
                // are copied into a User.
                JSONObject jsonUser = new JSONObject((String) responseMap.get("user"));
                Iterator <String> iterator1 = jsonUser.keys();
                Map<String, Object> responseMap1 = new HashMap<>();
                while (iterator1.hasNext()) {
                    String key = iterator1.next();
                    Object value = jsonUser.getString(key);
                    responseMap1.put(key, value);
                }

                User user = new User();
                user.setId((String) responseMap1.get("_id"));
                user.setFirstName((String) responseMap1.get("first_name"));
                user.setLastName((String) responseMap1.get("last_name"));
                user.setAvatar((String) responseMap1.get("avatar"));
                user.setPhone((String) responseMap1.get("phone"));
                desaparecido.setUser(user);
                // An entry is only added after every field, including location and user, has been
                // parsed without an exception.
                itemList.add(desaparecido);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

}
