/*
 * Shows the messages of one chat subscription in a reversed RecyclerView and keeps them current
 * from two sources. Pages come from the server through Volley POST requests that carry a limit and
 * skip offset. Live events arrive on the application's shared socket. "onMessage" pushes a new row
 * at index 0, and "readed" marks every row read and received. After a page loads or a message
 * arrives, the fragment emits its own "readed" event after half a second. The inner ItemViewHolder
 * draws a date, text, link, image or audio row from one inflated layout. It polls the server or
 * the file URL until the content is available, and it owns a MediaPlayer for audio rows. onCreate
 * must run before onViewCreated, which attaches the list and the socket listeners; onDestroyView
 * detaches them and releases every holder's player.
 */
package app.securityapp.securityapp.chat;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.ChatMessage;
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
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Index 0 of the item list is drawn at the bottom of the reversed layout, and pushLastMessage
 * inserts incoming messages there. Paging requests append older pages after the rows already held.
 * All list changes are followed by an adapter notification on the UI thread.
 */
public class ChatFragment extends RecyclerFragment<ChatMessage> {

    /**
     * Cached in onCreate so that socket and network callbacks, which carry no view of their own,
     * can reach runOnUiThread and the Volley context.
     */
    private FragmentActivity activity = null;
    /**
     * Application object that supplies the socket and the subscription id. Its chatFragment field
     * points at this fragment while its view exists.
     */
    private CSEDnet csednet;
    private Socket mSocket;
    /**
     * host is the service base URL that every endpoint path is appended to. suscription_id selects
     * the chat: it is sent with every request and compared with each socket event.
     */
    private String host, suscription_id;
    SessionManager session;
    /**
     * Created in onCreate, which runs on the main thread, so everything posted to it runs on the
     * UI thread. It carries the delayed read emission and the image-load results.
     */
    private Handler mHandler;
    private ProgressDialog progressDialog;
    /**
     * Set once a page shorter than limit arrives. From then on requestMore only reports completion
     * instead of asking the server again.
     */
    private boolean limit_reached = false;
    /**
     * Guard for onReaded. It is set when an event starts being handled and cleared when that
     * handling finishes, and also by pushLastMessage.
     */
    private boolean is_receiving = false;
    /**
     * Backing list handed to the origin adapter in onViewCreated. It is mutated in place by
     * refresh, paging, socket events and link polling, each followed by a notify call.
     */
    private List<ChatMessage> mItemList = new ArrayList<>();
    /**
     * limit is the page size and skip the offset sent with the next list request. With limit 20, a
     * refresh sends skip 0 and then sets skip to 20. The following requestMore sends skip 20 and
     * then sets skip to 40.
     */
    private int limit = 20;
    private int skip = 0;
    private ChatUtil chatUtil = new ChatUtil();
    private User usuario = new User();
    /**
     * Sender id of the last message received over the socket. It is sent as user_id in the readed
     * emission, and stays empty until the first such message arrives.
     */
    private String usuario_id = "";
    /**
     * Base URLs that the file names carried by audio and image messages are appended to.
     */
    private String audios_url = "";
    private String images_url = "";
    /**
     * Created lazily by getRequestQueue, stopped and cleared in onDestroy.
     */
    private RequestQueue requestQueue = null;
    /**
     * Every ItemViewHolder adds itself here in its constructor, so onDestroyView can stop each
     * holder's pending callbacks and player.
     */
    private final List<ItemViewHolder> holders = new ArrayList<>();

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        csednet = (CSEDnet) getActivity().getApplication();
        suscription_id = csednet.suscription_id;
        mSocket = csednet.getSocket();

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        host = getString(R.string.service_url);
        audios_url = getString(R.string.audio_url);
        images_url = getString(R.string.images_url);
        activity = getActivity();
        mHandler = new Handler();

    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(true);
        return layoutManager;
    }

    @Override
    public void onDestroyView() {
        // Once the view is gone the shared socket's events are not this fragment's any more: a
        // chat opened again has its own fragment listening.
        mSocket.off("readed", onReaded);
        mSocket.off("onMessage", onMessage);
        // onReaded acts only while the application's pointer is set, so clearing it here stops any
        // event still in flight from touching this fragment's list.
        csednet.chatFragment = null;
        // Releasing each holder removes its pending retry and ticker callbacks and frees its
        // MediaPlayer before the views go away.
        for (ItemViewHolder h : holders) {
            h.releasePlayer();
        }
        holders.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    private RequestQueue getRequestQueue() {
        // A single queue is shared by paging, markAsRead and link polling. It is built from the
        // activity cached in onCreate.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity);
        }
        return requestQueue;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is bound to the adapter before anything can change it. Socket events and
        // refreshes then mutate this same list object.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
        // Registering with the application lets onReaded's null check pass. onDestroyView clears
        // the pointer again.
        csednet.chatFragment = this;
        // Listeners are attached with each new view and removed in onDestroyView. The handlers
        // reach views only through the adapter and the UI thread.
        mSocket.on("readed",onReaded);
        mSocket.on("onMessage",onMessage);
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // One view type serves every ChatMessage. bind on the holder decides which part of the
        // shared layout to show, so a row can switch kind, for example from link to image_link, on
        // rebind.
        return new RecyclerListAdapter() {{
            addViewType(ChatMessage.class, new ViewHolderFactory<ViewHolder>() {
                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent) {
                    return new ItemViewHolder(parent);
                }
            });
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        // Supplies the listener whose requestRefresh and requestMore load the pages. Its outcome
        // calls go back to the base listener through super.
        return new ItemInteractionListener();
    }

    /**
     * Both methods post to chat/messages/list with the same parameters and parse the answer the
     * same way. requestRefresh replaces the list and requestMore appends to it. Each reports
     * requestMore when a full page arrived, requestComplete when a short one did, and
     * requestFailure on a server error, unparsable JSON or a network error.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // A refresh reloads from the first page, so the end-of-history mark is cleared before
            // requesting. Once a short page has arrived, load-more only reports completion.
            limit_reached = false;
            if (!limit_reached) {
                skip = 0; // Reinicio de cero para las listas con refresh
                RequestQueue queue = getRequestQueue();
                String url = host + "chat/messages/list";
                Log.e("URL", url);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Every top-level field is copied as a string. The messages
                                    // array therefore reaches JSONArray as its JSON text and is
                                    // parsed a second time.
                                    JSONObject json = new JSONObject(response);
                                    Iterator i = json.keys();
                                    Map<String, String> datos = new HashMap<>();
                                    while (i.hasNext()) {
                                        String key = (String) i.next();
                                        datos.put(key, json.getString(key));
                                    }
                                    // Any status other than OK reports a failure and shows the
                                    // server's own error text.
                                    if (datos.get("status").equals("OK")) {

                                        // The offset moves by limit, not by the number of rows
                                        // received. After a refresh that returned 20 rows, the
                                        // next request asks for skip 20.
                                        skip = skip + limit;
                                        JSONArray arreglo = new JSONArray(datos.get("messages"));
                                        final List<ChatMessage> array = fillList(arreglo);
                                        // A refresh replaces the rows instead of appending, so a
                                        // reload never shows duplicates of the first page.
                                        mItemList.clear();
                                        mItemList.addAll(array);
                                        getHeaderAdapter().notifyDataSetChanged();
                                        // Half a second after the first page is shown, the readed
                                        // event is emitted on the socket with the subscription and
                                        // the last known sender.
                                        mHandler.postDelayed(emitOnReaded,500);

                                        // A page shorter than limit means the history is
                                        // exhausted. With limit 20, a page of 7 sets limit_reached
                                        // and reports completion, while a page of 20 reports that
                                        // more may follow.
                                        if (array.size() < limit) {
                                            limit_reached = true;
                                            ItemInteractionListener.super.requestComplete();
                                        } else {
                                            ItemInteractionListener.super.requestMore();
                                        }

                                    } else {
                                        ItemInteractionListener.super.requestFailure();
                                        Toast.makeText(getActivity(), datos.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException err) {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Parameters are built when Volley sends the request, so skip is the value
                        // at send time, before the response advances it.
                        Map<String, String> params = new HashMap<>();
                        params.put("user_id", usuario.getId());
                        params.put("token", usuario.getToken());
                        params.put("suscription_id",suscription_id);
                        params.put("limit",String.valueOf(limit));
                        params.put("skip",String.valueOf(skip));
                        return params;
                    }
                };
                // No retries and a zero backoff multiplier, so a failed request reaches the error
                // listener once and is reported as a failure.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
                queue.add(stringRequest);
            } else {
                super.requestComplete();
            }
        }

        @Override
        public void requestMore() {
            // Does nothing but report completion once a short page has been seen, until a refresh
            // clears the flag.
            if (!limit_reached) {
                RequestQueue queue = getRequestQueue();
                String url = host + "chat/messages/list";
                Log.e("URL", url);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    Iterator i = json.keys();
                                    Map<String, String> datos = new HashMap<>();
                                    while (i.hasNext()) {
                                        String key = (String) i.next();
                                        datos.put(key, json.getString(key));
                                    }
                                    if (datos.get("status").equals("OK")) {

                                        skip = skip + limit;
                                        JSONArray arreglo = new JSONArray(datos.get("messages"));
                                        final List<ChatMessage> array = fillList(arreglo);
                                        // Older messages go after the current rows, which in the
                                        // reversed layout is above them.
                                        mItemList.addAll(array);
                                        getHeaderAdapter().notifyDataSetChanged();

                                        // Fewer than limit messages marks the end of the history.
                                        // Paging stops until the next refresh.
                                        if (array.size() < limit) {
                                            limit_reached = true;
                                            ItemInteractionListener.super.requestComplete();
                                        } else {
                                            ItemInteractionListener.super.requestMore();
                                        }

                                    } else {
                                        ItemInteractionListener.super.requestFailure();
                                        Toast.makeText(getActivity(), datos.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException err) {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("user_id", usuario.getId());
                        params.put("token", usuario.getToken());
                        params.put("suscription_id",suscription_id);
                        params.put("limit",String.valueOf(limit));
                        params.put("skip",String.valueOf(skip));
                        return params;
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
                queue.add(stringRequest);
            } else {
                super.requestComplete();
            }
        }
    }

    //********************************************************************
    // Socket
    //********************************************************************

    private Runnable emitOnReaded = new Runnable() {
        // Sends the readed event for this subscription, naming the sender recorded by onMessage.
        // Any failure while building or emitting is ignored. It is posted 500 ms after a page
        // loads or a message arrives.
        @Override
        public void run() {
            try {
                JSONObject data = new JSONObject();
                data.put("suscription_id", suscription_id);
                data.put("user_id", usuario_id);
                Log.e("EMIT READED",data.toString());
                mSocket.emit("readed", data);
            } catch (Exception e) {

            }
        }
    };

    /*************** LISTENERS ***************/

    private Emitter.Listener onMessage = new Emitter.Listener() {
        // Socket handler for new messages. It flattens the first argument to a string map and
        // ignores events for other subscriptions. For the current chat it builds a ChatMessage,
        // inserts it at the bottom of the list, remembers the sender, and schedules the readed
        // emission.
        @Override
        public void call(Object... args) {
            try {
                Log.e("ON MESSAGE",String.valueOf(args[0]));
                JSONObject json = new JSONObject(String.valueOf(args[0]));
                Iterator i = json.keys();
                Map<String, String> datos = new HashMap<>();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    datos.put(key, json.getString(key));
                }
                String suscription_id2 = datos.get("suscription_id");
                // An event without suscription_id gives null here, and equals(null) is false, so
                // the event is ignored.
                if (suscription_id.equals(suscription_id2)) {
                    final ChatMessage msg = new ChatMessage();
                    msg.setId(datos.get("id"));
                    msg.setUserId(datos.get("user_id"));
                    msg.setTipo(datos.get("tipo"));
                    msg.setName(datos.get("name"));
                    // Audio messages carry no text field. Image messages get their file name and
                    // audio messages their file and duration; other kinds keep only the text.
                    if (!msg.getTipo().equals("audio")) {
                        msg.setMsg(datos.get("msg"));
                    }
                    if (msg.getTipo().equals("image")) {
                        msg.setImage(datos.get("image"));
                    } else if (msg.getTipo().equals("audio")) {
                        msg.setAudio(datos.get("audio"));
                        msg.setDuration(datos.get("duration"));
                    }
                    msg.setCreated(datos.get("created_at"));
                    // Boolean.parseBoolean yields true only for the text "true" in any letter
                    // case. A missing or other value leaves the flag false.
                    msg.setReaded(Boolean.parseBoolean(datos.get("readed")));
                    msg.setReceived(Boolean.parseBoolean(datos.get("received")));

                    pushLastMessage(msg);
                    // The sender of the latest incoming message becomes the user_id of the next
                    // readed emission.
                    usuario_id = msg.getUserId();
                    mHandler.postDelayed(emitOnReaded,500);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private Emitter.Listener onReaded = new Emitter.Listener() {
        // Handles the other side's read receipt. For this subscription every row is marked read
        // and received, the adapter redraws on the UI thread, and the server is told through
        // markAsRead. Events for another subscription only clear the guard.
        @Override
        public void call(Object... args) {
            try {
                // The flag lets only one readed event be handled at a time. It is cleared once
                // the event has been handled.
                if(!is_receiving) {
                    is_receiving = true;
                    Log.e("ON READED", String.valueOf(args[0]));
                    if (csednet.chatFragment != null) {
                        JSONObject json = new JSONObject(String.valueOf(args[0]));
                        Iterator i = json.keys();
                        Map<String, String> datos = new HashMap<>();
                        while (i.hasNext()) {
                            String key = (String) i.next();
                            datos.put(key, json.getString(key));
                        }
                        String suscription_id2 = datos.get("suscription_id");
                        if (suscription_id.equals(suscription_id2)) {
                            // Flags are changed on the socket thread before the UI redraw is
                            // posted. The redraw then shows every row with the read mark.
                            for (int j = 0; j < mItemList.size(); j++) {
                                mItemList.get(j).setReaded(true);
                                mItemList.get(j).setReceived(true);
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A full redraw is used because every row's flags changed at
                                    // once.
                                    getOriginAdapter().notifyDataSetChanged();
                                    markAsRead();
                                    is_receiving = false;
                                }
                            });
                        } else {
                            is_receiving = false;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /*************** GENERAR LISTA ***************/

    private List<ChatMessage> fillList(JSONArray arreglo){

        // Converts each element to a flat string map and lets ChatUtil build the message. A JSON
        // error stops the loop, shows a toast and returns the rows built so far. If the second of
        // three elements is not an object, only the first comes back.
        List<ChatMessage> array = new ArrayList<>();
        try {
            for(int i=0;i<arreglo.length();i++){
                JSONObject obj = arreglo.getJSONObject(i);
                Iterator a = obj.keys();
                Map<String, String> datos = new HashMap<>();
                while (a.hasNext()) {
                    String key = (String) a.next();
                    datos.put(key, obj.getString(key));
                }
                array.add(chatUtil.fillChatMessage(datos));
            }
        } catch (JSONException err) {
            err.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }

        return array;
    }


    /*************** MANEJO DE LA LISTA ***************/

    public void reload(){
        // Reloads from the first page through a fresh listener, which resets skip and replaces the
        // list. When the fragment is detached, getActivity is null and nothing is requested.
        if(getActivity() != null){
            InteractionListener interactionListener = new ItemInteractionListener();
            interactionListener.requestRefresh();
        }
    }

    /**
     * Decides the bubble tail by comparing the sender with the newest row at index 0. An empty
     * list or a different sender gives a tail; the same sender twice in a row does not. A then A
     * gives true then false, and A, A, B gives true, false, true.
     */
    public void pushLastMessage(final ChatMessage msg){

        if(mItemList.size() == 0){
            // In bind a tail shows the thin marker view and a top margin of 10; without a tail the
            // top margin is 3, so consecutive messages from one sender sit closer together.
            msg.setThik(true);
        }else {
            if(mItemList.get(0).getUserId().equals(msg.getUserId())){
                msg.setThik(false);
            }else{
                msg.setThik(true);
            }
        }

        try {
            // Each arrival plays the push sound on its own player, which releases itself when the
            // sound ends. A null from create or any other failure is swallowed, so the message is
            // still inserted.
            MediaPlayer mPlayer = MediaPlayer.create(getActivity(), R.raw.push);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mPlayer.start();
        } catch (Exception e) {}

        // The socket listener that calls this may run off the main thread, so the list change,
        // the adapter notification and the scroll are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            // The list change, the notify and the scroll run in one UI-thread task, so the adapter
            // never sees the list in an intermediate state.
            @Override
            public void run() {
                mItemList.add(0, msg);
                getOriginAdapter().notifyItemInserted(0);
                getRecyclerView().scrollToPosition(0);
                // is_receiving is also cleared here once a pushed message is shown.
                is_receiving = false;
            }
        });
    }

    public void showProgress(String message){
        // Creamos un progres dialog
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        // The dialog window gets a transparent background so only the dialog style's content is
        // visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        // Seteamos el mensaje
        progressDialog.setMessage(message);
        // Neither the back button nor an outside touch can dismiss it. It stays until code
        // dismisses it through the stored reference.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Mostramos el dialog
        progressDialog.show();
    }

    public void markAsRead(){
        // Tells the server that this user has read the subscription's messages. The response and
        // any error are ignored, and with zero retries a failed call is not repeated.
        RequestQueue queue = getRequestQueue();
        String url = host+"chat/messages/read";
        Log.e("URL",url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {

            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> obj = new HashMap<>();
                obj.put("user_id",usuario.getId());
                obj.put("token",usuario.getToken());
                obj.put("suscription_id",suscription_id);
                return obj;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(stringRequest);
    }

    /**
     * One inflated layout holds every row kind. Names ending in 1 are the current user's side and
     * names ending in 2 the other participant's, with a separate link preview and checkmark set on
     * each side. bind hides the containers and one show method makes the right one visible.
     * Per-holder state covers a retry token, a handler and, for audio, a MediaPlayer with its
     * timing.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<ChatMessage> {
        private final TextView _myMessage;
        private final TextView _yourMessage;
        private final RelativeLayout fechaWrapper;
        private final RelativeLayout layout1;
        private final RelativeLayout layout2;
        private final TextView _until1;
        private final TextView _until2;
        private final ImageView _checked;
        private final ImageView _myMessageThin;
        private final ImageView _yourMessageThin;
        private final TextView _fecha;
        private final TextView _your_name;

        private final RelativeLayout audio_layout1;
        private final ImageView _audio_thin1;
        private final ImageView _audio_play1;
        private final ImageView _audio_wave1;
        private final TextView _audio_time1;
        private final SeekBar _audio_seekbar1;
        private final TextView _audio_until1;
        private final ImageView _audio_checked;

        private final TextView _audio2_name;
        private final RelativeLayout audio_layout2;
        private final ImageView _audio_thin2;
        private final ImageView _audio_play2;
        private final ImageView _audio_wave2;
        private final TextView _audio_time2;
        private final SeekBar _audio_seekbar2;
        private final TextView _audio_until2;

        private final RelativeLayout image_layout1;
        private final ImageView _image_thin1;
        private final TextView _image_msg1;
        private final ImageView _image1;
        private final TextView _image_until1;
        private final ImageView _image_checked;
        private final ProgressBar _image_loading1;

        private final TextView _image2_name;
        private final RelativeLayout image_layout2;
        private final ImageView _image_thin2;
        private final TextView _image_msg2;
        private final ImageView _image2;
        private final TextView _image_until2;
        private final ProgressBar _image_loading2;

        private final RelativeLayout _link_wrapper;
        private final TextView _link_host;
        private final ImageView _link_image;
        private final TextView _link_title;
        private final TextView _link_description;
        private final RelativeLayout _link2_wrapper;
        private final TextView _link2_host;
        private final ImageView _link2_image;
        private final TextView _link2_title;
        private final TextView _link2_description;

        /**
         * Made in the holder constructor, which the adapter calls on the main thread, so retries
         * and progress ticks run on the UI thread. releasePlayer clears all of its pending work.
         */
        private Handler handler = new Handler();
        /**
         * Identity token for pending polling. Each retry runnable compares itself with this field
         * and stops once bind or releasePlayer has replaced or cleared it, so a recycled holder
         * never acts for its previous message.
         */
        private Runnable validatingURL = null;
        /**
         * Player for the message whose id is in player_id. bind keeps it when the same message is
         * rebound and releases it when the holder shows another message.
         */
        private MediaPlayer mPlayer = null;
        private String player_id = null;
        /**
         * Percent at which onPrepared seeks instead of starting. At 0 playback starts immediately,
         * and completion sets it back to 0.
         */
        private int _progress = 0;
        /**
         * Track length in milliseconds, read when the player is prepared. It is the divisor for
         * the progress percent and the base for seek positions.
         */
        private int _duration = 0;
        private String img_url = "";
        private boolean _playing = false;
        /**
         * startHTime is the uptime at which playback would have begun at position 0, and
         * updatedTime is the elapsed playback in milliseconds. Pausing keeps updatedTime, so
         * resuming rebuilds startHTime from it.
         */
        private long startHTime = 0L;
        private long updatedTime = 0L;

        /**
         * Inflates the shared row layout without attaching it and looks up every variant's views
         * once. It then registers the holder for release in onDestroyView.
         */
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.chat_message, parent, false));
            _myMessage = (TextView) itemView.findViewById(R.id.myMessage);
            _yourMessage = (TextView) itemView.findViewById(R.id.yourMessage);
            fechaWrapper = (RelativeLayout) itemView.findViewById(R.id.fecha_wrapper);
            layout1 = (RelativeLayout) itemView.findViewById(R.id.layout1);
            layout2 = (RelativeLayout) itemView.findViewById(R.id.layout2);
            _until1 = (TextView) itemView.findViewById(R.id.until1);
            _until2 = (TextView) itemView.findViewById(R.id.until2);
            _checked = (ImageView) itemView.findViewById(R.id.checked);
            _myMessageThin = (ImageView) itemView.findViewById(R.id.myMessageThin);
            _yourMessageThin = (ImageView) itemView.findViewById(R.id.yourMessageThin);
            _fecha = (TextView) itemView.findViewById(R.id.fecha);
            _your_name = (TextView) itemView.findViewById(R.id.your_name);

            audio_layout1 = (RelativeLayout) itemView.findViewById(R.id.audio_layout1);
            _audio_thin1 = (ImageView) itemView.findViewById(R.id.audio_thin1);
            _audio_play1 = (ImageView) itemView.findViewById(R.id.audio_play1);
            _audio_wave1 = (ImageView) itemView.findViewById(R.id.audio_wave1);
            _audio_time1 = (TextView) itemView.findViewById(R.id.audio_time1);
            _audio_seekbar1 = (SeekBar) itemView.findViewById(R.id.audio_seekbar1);
            _audio_until1 = (TextView) itemView.findViewById(R.id.audio_until1);
            _audio_checked = (ImageView) itemView.findViewById(R.id.audio_checked);

            _audio2_name = (TextView) itemView.findViewById(R.id.audio2_name);
            audio_layout2 = (RelativeLayout) itemView.findViewById(R.id.audio_layout2);
            _audio_thin2 = (ImageView) itemView.findViewById(R.id.audio_thin2);
            _audio_play2 = (ImageView) itemView.findViewById(R.id.audio_play2);
            _audio_wave2 = (ImageView) itemView.findViewById(R.id.audio_wave2);
            _audio_time2 = (TextView) itemView.findViewById(R.id.audio_time2);
            _audio_seekbar2 = (SeekBar) itemView.findViewById(R.id.audio_seekbar2);
            _audio_until2 = (TextView) itemView.findViewById(R.id.audio_until2);

            image_layout1 = (RelativeLayout) itemView.findViewById(R.id.image_layout1);
            _image_thin1 = (ImageView) itemView.findViewById(R.id.image_thin1);
            _image_msg1 = (TextView) itemView.findViewById(R.id.image_msg1);
            _image1 = (ImageView) itemView.findViewById(R.id.image1);
            _image_until1 = (TextView) itemView.findViewById(R.id.image_until1);
            _image_checked = (ImageView) itemView.findViewById(R.id.image_checked);
            _image_loading1 = (ProgressBar) itemView.findViewById(R.id.image_loading1);

            _image2_name = (TextView) itemView.findViewById(R.id.image2_name);
            image_layout2 = (RelativeLayout) itemView.findViewById(R.id.image_layout2);
            _image_thin2 = (ImageView) itemView.findViewById(R.id.image_thin2);
            _image_msg2 = (TextView) itemView.findViewById(R.id.image_msg2);
            _image2 = (ImageView) itemView.findViewById(R.id.image2);
            _image_until2 = (TextView) itemView.findViewById(R.id.image_until2);
            _image_loading2 = (ProgressBar) itemView.findViewById(R.id.image_loading2);

            _link_wrapper = (RelativeLayout) itemView.findViewById(R.id.link_wrapper);
            _link_host = (TextView) itemView.findViewById(R.id.link_host);
            _link_image = (ImageView) itemView.findViewById(R.id.link_image);
            _link_title = (TextView) itemView.findViewById(R.id.link_title);
            _link_description = (TextView) itemView.findViewById(R.id.link_description);
            _link2_wrapper = (RelativeLayout) itemView.findViewById(R.id.link2_wrapper);
            _link2_host = (TextView) itemView.findViewById(R.id.link2_host);
            _link2_image = (ImageView) itemView.findViewById(R.id.link2_image);
            _link2_title = (TextView) itemView.findViewById(R.id.link2_title);
            _link2_description = (TextView) itemView.findViewById(R.id.link2_description);

            holders.add(this);
        }

        /**
         * Date separator row. The created text is parsed as year-month-day hours:minutes:seconds
         * in the device's time zone and reformatted as day, month name and year in the default
         * locale, upper-cased. A parse failure leaves the previous text in place.
         */
        private void showDate(final ChatMessage item){
            fechaWrapper.setVisibility(RelativeLayout.VISIBLE);
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getDefault());
                Date startDate = dateFormat.parse(item.getCreated());
                SimpleDateFormat nueva_fecha = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
                _fecha.setText(nueva_fecha.format(startDate).toUpperCase());
            } catch (ParseException err) {
                err.printStackTrace();
            }
        }

        private void showTextMessage(final ChatMessage item){
            // Fresh parameters for every bind. The margins set below therefore depend only on this
            // message's tail flag, not on what the recycled row showed before.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A link whose preview has not been produced yet starts a poll of this message on the
            // server. It first runs one second after bind and repeats every second until the
            // preview or a type change arrives.
            if(item.getTipo().equals("link") && item.getLinkHost().equals("")){
                validatingURL = new Runnable(){
                    public void run(){
                        final Runnable self = this;
                        // Stops when the holder has been rebound or released since this runnable
                        // was scheduled.
                        if (self != validatingURL) return;
                        final String url = host+"chat/messages/"+item.getId();
                        RequestQueue queue = getRequestQueue();
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try{
                                            JSONObject respuesta = new JSONObject(response);
                                            Iterator i = respuesta.keys();
                                            Map<String,String> obj = new HashMap<>();
                                            while(i.hasNext()){
                                                String key = (String)i.next();
                                                obj.put(key,respuesta.getString(key));
                                            }
                                            if(obj.get("status").equals("OK")){
                                                JSONObject msg_json = new JSONObject(obj.get("message"));
                                                Iterator a = msg_json.keys();
                                                Map<String,String> msg_map = new HashMap<>();
                                                while(a.hasNext()){
                                                    String msg_key = (String)a.next();
                                                    msg_map.put(msg_key,msg_json.getString(msg_key));
                                                }
                                                final ChatMessage res_msg = chatUtil.fillChatMessage(msg_map);
                                                // A filled link host ends the poll: the preview
                                                // fields are copied into the list row with the same
                                                // id and that position is redrawn. An empty host
                                                // schedules the next poll in 1000 ms.
                                                if(res_msg.getTipo().equals("link")){
                                                    if(!res_msg.getLinkHost().equals("")){
                                                        for(int j=0;j<mItemList.size();j++){
                                                            if(mItemList.get(j).getId().equals(res_msg.getId())){
                                                                mItemList.get(j).setTipo(res_msg.getTipo());
                                                                mItemList.get(j).setLinkHost(res_msg.getLinkHost());
                                                                mItemList.get(j).setLinkTitle(res_msg.getLinkTitle());
                                                                mItemList.get(j).setLinkDescription(res_msg.getLinkDescription());
                                                                mItemList.get(j).setLinkImage(res_msg.getLinkImage());
                                                                final int k = j;
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        getOriginAdapter().notifyItemChanged(k);
                                                                    }
                                                                });
                                                                break;
                                                            }
                                                        }
                                                    }else{
                                                        handler.postDelayed(self, 1000);
                                                    }
                                                }else if(res_msg.getTipo().equals("image_link")){
                                                    for(int j=0;j<mItemList.size();j++){
                                                        if(mItemList.get(j).getId().equals(res_msg.getId())){
                                                            mItemList.get(j).setTipo(res_msg.getTipo());
                                                            final int k = j;
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    getOriginAdapter().notifyItemChanged(k);
                                                                }
                                                            });
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Mensaje de error
                                                _link_host.setText(obj.get("error"));
                                            }
                                        } catch (JSONException err){
                                            err.printStackTrace();
                                            _link_host.setText(getResources().getString(R.string.error_conexion));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Mensaje de error
                                _link_host.setText(getResources().getString(R.string.error_conexion));
                            }
                        }) {
                            @Override
                            protected Map<String,String> getParams(){
                                Map<String,String> params = new HashMap<>();
                                // Only user id and token are sent. The message is identified by
                                // the id in the path.
                                params.put("user_id",usuario.getId());
                                params.put("token",usuario.getToken());
                                return params;
                            }
                        };
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
                        queue.add(stringRequest);
                    }
                };
                handler.postDelayed(validatingURL, 1000);
            }
            // Messages whose sender is the logged-in user use the first layout with checkmarks;
            // all others use the second with the sender's name.
            if(item.getUserId().equals(usuario.getId())){
                layout1.setVisibility(RelativeLayout.VISIBLE);
                if(item.getTipo().equals("link")){
                    // Link text is rendered as HTML, while plain text messages are set as literal
                    // text.
                    _myMessage.setText(Html.fromHtml(item.getMsg()));
                    _link_wrapper.setVisibility(RelativeLayout.VISIBLE);
                    // While the preview is pending, only a loading label shows in the host line.
                    if(item.getLinkHost().equals("")){
                        _link_image.setVisibility(ImageView.GONE);
                        _link_title.setVisibility(TextView.GONE);
                        _link_description.setVisibility(TextView.GONE);
                        _link_host.setText(getResources().getString(R.string.loading));
                    }else{
                        if(!item.getLinkImage().equals("")){
                            _link_image.setVisibility(ImageView.VISIBLE);
                            // The preview image is fetched, cut to a 64 by 64 square, and shows
                            // the placeholder while loading or on error.
                            Picasso.get().load(item.getLinkImage()).resize(64,64).centerCrop().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_link_image);
                        }else{
                            _link_image.setVisibility(ImageView.GONE);
                        }
                        if(!item.getLinkTitle().equals("")){
                            _link_title.setVisibility(TextView.VISIBLE);
                            _link_title.setText(item.getLinkTitle());
                        }else{
                            _link_title.setVisibility(TextView.GONE);
                        }
                        if(!item.getLinkDescription().equals("")){
                            _link_description.setVisibility(TextView.VISIBLE);
                            _link_description.setText(item.getLinkDescription());
                        }else{
                            _link_description.setVisibility(TextView.GONE);
                        }

                        _link_host.setText(item.getLinkHost());

                        // The bound message is stored on the view, so the click always opens the
                        // link of the message currently shown.
                        _link_wrapper.setTag(item);
                        _link_wrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatMessage msg = (ChatMessage) v.getTag();
                                try {
                                    Pattern urlPattern = Pattern.compile(
                                            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                                                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                                                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                                            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

                                    // Only the first match is kept because later iterations skip
                                    // once url is set. The match may begin with the one separator
                                    // character before the address, which trim removes when it is
                                    // whitespace.
                                    Matcher matcher = urlPattern.matcher(msg.getMsg());
                                    String url = "";
                                    while (matcher.find()) {
                                        if(url.equals("")){
                                            url = msg.getMsg().substring(matcher.start(0), matcher.end(0));
                                        }
                                    }
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url.trim()));
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_app_to_handle_this), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }else{
                    _link_wrapper.setVisibility(RelativeLayout.GONE);
                    _myMessage.setText(item.getMsg());
                }
                String hora = Utils.getTime(item.getCreated());
                _until1.setText(hora);
                // Every own message starts with a single check in the neutral tint. Received
                // switches the tint, and received plus read switches to the double-check icon. A
                // read flag without received leaves the single neutral check.
                _checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_checked);
                _checked.setVisibility(ImageView.VISIBLE);

                if(item.isReceived()){
                    _checked.setColorFilter(Color.parseColor("#006ca8"));
                    if(item.isReaded()){
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_checked);
                    }
                }

                // Tail rows get a top margin of 10 and show the tail marker; continuation rows get
                // 3. The bottom margin is 10 in both cases.
                if(item.isThik()){
                    _myMessageThin.setVisibility(ImageView.VISIBLE);
                    layoutParams.setMargins(0,10,0,10);
                }else{
                    _myMessageThin.setVisibility(ImageView.GONE);
                    layoutParams.setMargins(0,3,0,10);
                }
                layout1.setLayoutParams(layoutParams);
                layout1.requestLayout();
            }else{
                layout2.setVisibility(RelativeLayout.VISIBLE);
                // Messages from others show the sender's name and no delivery checks.
                _your_name.setText(item.getName());
                if(item.getTipo().equals("link")){
                    _yourMessage.setText(Html.fromHtml(item.getMsg()));
                    _link2_wrapper.setVisibility(RelativeLayout.VISIBLE);
                    if(item.getLinkHost().equals("")){
                        _link2_image.setVisibility(ImageView.GONE);
                        _link2_title.setVisibility(TextView.GONE);
                        _link2_description.setVisibility(TextView.GONE);
                        _link2_host.setText(getResources().getString(R.string.loading));
                    }else{
                        if(!item.getLinkImage().equals("")){
                            _link2_image.setVisibility(ImageView.VISIBLE);
                            Picasso.get().load(item.getLinkImage()).resize(64,64).centerCrop().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_link2_image);
                        }else{
                            _link2_image.setVisibility(ImageView.GONE);
                        }
                        if(!item.getLinkTitle().equals("")){
                            _link2_title.setVisibility(TextView.VISIBLE);
                            _link2_title.setText(item.getLinkTitle());
                        }else{
                            _link2_title.setVisibility(TextView.GONE);
                        }
                        if(!item.getLinkDescription().equals("")){
                            _link2_description.setVisibility(TextView.VISIBLE);
                            _link2_description.setText(item.getLinkDescription());
                        }else{
                            _link2_description.setVisibility(TextView.GONE);
                        }

                        _link2_host.setText(item.getLinkHost());

                        _link2_wrapper.setTag(item);
                        _link2_wrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatMessage msg = (ChatMessage) v.getTag();
                                try {
                                    Pattern urlPattern = Pattern.compile(
                                            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                                                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                                                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                                            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

                                    Matcher matcher = urlPattern.matcher(msg.getMsg());
                                    String url = "";
                                    while (matcher.find()) {
                                        if(url.equals("")){
                                            url = msg.getMsg().substring(matcher.start(0), matcher.end(0));
                                        }
                                    }
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url.trim()));
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_app_to_handle_this), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });

                    }

                }else{
                    // Plain text from others is set literally, and the other side's preview box is
                    // hidden because a recycled row may still show it.
                    _yourMessage.setText(item.getMsg());
                    _link2_wrapper.setVisibility(RelativeLayout.GONE);
                }

                String hora = Utils.getTime(item.getCreated());
                _until2.setText(hora);

                if(item.isThik()){
                    _yourMessageThin.setVisibility(ImageView.VISIBLE);
                    layoutParams.setMargins(0,10,0,10);
                }else{
                    _yourMessageThin.setVisibility(ImageView.GONE);
                    layoutParams.setMargins(0,3,0,10);
                }
                layout2.setLayoutParams(layoutParams);
                layout2.requestLayout();
            }
        }

        private void showImageMessage(final ChatMessage item){
            // Image rows take the file URL from the base images address and keep the text as the
            // caption. Image links take the first address found in the text as the image URL and
            // use the remaining text, trimmed, as the caption. For "see" followed by an address,
            // the caption becomes "see".
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            String msg = item.getMsg();
            if(item.getTipo().equals("image")){
                img_url = images_url+item.getImage();
            }else{
                Pattern urlPattern = Pattern.compile(
                        "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

                Matcher matcher = urlPattern.matcher(item.getMsg());
                String url = "";
                while (matcher.find()) {
                    if(url.equals("")){
                        url = item.getMsg().substring(matcher.start(0), matcher.end(0));
                    }
                }
                img_url = url;
                msg = item.getMsg().replace(url,"").trim();
            }
            if(item.getUserId().equals(usuario.getId())){
                image_layout1.setVisibility(RelativeLayout.VISIBLE);
                // The caption is hidden when it is null, empty or the literal text null.
                if(msg != null && !msg.equals("") && !msg.equals("null")){
                    _image_msg1.setText(msg);
                    _image_msg1.setVisibility(TextView.VISIBLE);
                }else{
                    _image_msg1.setVisibility(TextView.GONE);
                }

                // Checks the image with a HEAD request on a new thread. A status of 400 or more,
                // or any exception, retries after one second. Otherwise the main-thread handler
                // loads the image and wires the click.
                validatingURL = new Runnable() {
                    @Override
                    public void run() {
                        final Runnable self = this;
                        if (self != validatingURL) return;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpURLConnection con =  (HttpURLConnection) new URL(img_url).openConnection();
                                    con.setRequestMethod("HEAD");
                                    if(con.getResponseCode() >= 400){
                                        handler.postDelayed(self, 1000);
                                    }else{
                                        // The image load runs on the fragment's main-thread
                                        // handler, after a second token check because the holder
                                        // may have been rebound while the HEAD request was
                                        // running.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self != validatingURL) return;
                                                _image_loading1.setVisibility(ProgressBar.GONE);
                                                Picasso.get().load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image1);
                                                // Image links get a click listener that does
                                                // nothing, replacing a viewer listener a recycled
                                                // row may still hold. Real images open full screen
                                                // in the viewer.
                                                if(item.getTipo().equals("image_link")){
                                                    _image1.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {}
                                                    });
                                                }else{
                                                    _image1.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            String[] images = {img_url};
                                                            new ImageViewer.Builder<>(getActivity(), images).setStartPosition(0).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                } catch (final Exception e) {
                                    handler.postDelayed(self, 1000);
                                }
                            }
                        }).start();
                    }
                };
                _image_loading1.setVisibility(ProgressBar.VISIBLE);
                // The first check runs at once here, unlike the one-second delay used for link
                // previews.
                handler.post(validatingURL);

                String hora = Utils.getTime(item.getCreated());
                _image_until1.setText(hora);
                // Own image rows use the same check logic as text rows, with a different starting
                // tint.
                _image_checked.setColorFilter(Color.parseColor("#FFFFFF"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_image_checked);
                _image_checked.setVisibility(ImageView.VISIBLE);

                if(item.isReceived()){
                    _image_checked.setColorFilter(Color.parseColor("#006ca8"));
                    if(item.isReaded()){
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_image_checked);
                    }
                }

                if(item.isThik()){
                    _image_thin1.setVisibility(ImageView.VISIBLE);
                    layoutParams.setMargins(0,10,0,10);
                }else{
                    _image_thin1.setVisibility(ImageView.GONE);
                    layoutParams.setMargins(0,3,0,10);
                }
                // Seteamos los cambios
                image_layout1.setLayoutParams(layoutParams);
                // Requerimos nuevamente
                image_layout1.requestLayout();

            }else{
                image_layout2.setVisibility(RelativeLayout.VISIBLE);
                _image2_name.setText(item.getName());

                // Here the raw message text is the caption, hidden when null, empty, the text
                // null, or exactly the image URL.
                if(item.getMsg() != null && !item.getMsg().equals("") && !item.getMsg().equals("null") && !img_url.equals(item.getMsg())){
                    _image_msg2.setText(item.getMsg());
                    _image_msg2.setVisibility(TextView.VISIBLE);
                }else{
                    _image_msg2.setVisibility(TextView.GONE);
                }

                // A final local copy, so the background thread and the viewer click use the URL of
                // this bind even after the field is overwritten by a later bind.
                final String img_url = this.img_url;

                validatingURL = new Runnable() {
                    @Override
                    public void run() {
                        final Runnable self = this;
                        if (self != validatingURL) return;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpURLConnection con =  (HttpURLConnection) new URL(img_url).openConnection();
                                    con.setRequestMethod("HEAD");
                                    if(con.getResponseCode() >= 400){
                                        handler.postDelayed(self, 1000);
                                    }else{
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self != validatingURL) return;
                                                _image_loading2.setVisibility(ProgressBar.GONE);
                                                Picasso.get().load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image2);
                                                if(item.getTipo().equals("image_link")) {
                                                    _image2.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                        }
                                                    });
                                                }else { // image
                                                    _image2.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            String[] images = {img_url};
                                                            new ImageViewer.Builder<>(getActivity(), images).setStartPosition(0).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                } catch (final Exception e) {
                                    handler.postDelayed(self, 1000);
                                }
                            }
                        }).start();
                    }
                };

                _image_loading2.setVisibility(ProgressBar.VISIBLE);
                handler.post(validatingURL);

                String hora = Utils.getTime(item.getCreated());
                _image_until2.setText(hora);

                if(item.isThik()){
                    _image_thin2.setVisibility(ImageView.VISIBLE);
                    layoutParams.setMargins(0,10,0,10);
                }else{
                    _image_thin2.setVisibility(ImageView.GONE);
                    layoutParams.setMargins(0,3,0,10);
                }
                // Seteamos los cambios
                image_layout2.setLayoutParams(layoutParams);
                // Requerimos nuevamente
                image_layout2.requestLayout();
            }
        }

        private void showAudioMessage(final ChatMessage item){
            // Both sides work the same way. A click with no player shows a loading animation and
            // starts a HEAD check of the audio URL that retries every second. A success runs play,
            // which creates and prepares the player and starts it. Later clicks go straight to
            // play, which pauses or resumes.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if(item.getUserId().equals(usuario.getId())){
                audio_layout1.setVisibility(RelativeLayout.VISIBLE);
                // On API levels up to KitKat the seek bar gets explicit margins, including a
                // negative bottom margin.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(50,18,65,-7);
                    _audio_seekbar1.setLayoutParams(lp);
                }

                final String audio_url = audios_url+item.getAudio();

                // Progress ticker, repeating every 50 ms while playing. Elapsed 75500 ms gives 75
                // s, shown as 01:15. With a duration of 151000 ms the bar shows 75500*100/151000 =
                // 50.
                final Runnable playing = new Runnable() {
                    public void run() {
                        if(mPlayer != null){
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int s = (int) (updatedTime / 1000);
                            int m = s / 60;
                            s %= 60;
                            _audio_time1.setText(String.format("%02d",m)+":"+String.format("%02d",s));
                            int porciento = _duration > 0 ? (int) (updatedTime * 100 / _duration) : 0;
                            _audio_seekbar1.setProgress(porciento);
                            if(_playing){
                                handler.postDelayed(this, 50);
                            }
                        }else{
                            _audio_seekbar1.setProgress(0);
                        }
                    }
                };

                final Runnable play = new Runnable() {
                    public void run() {
                        // With a player already present, play toggles: pause stops the ticker and
                        // restores the idle icons, while resume restarts the player, the ticker
                        // and the wave animation.
                        if(mPlayer != null){
                            if(mPlayer.isPlaying()){
                                handler.removeCallbacks(playing);
                                mPlayer.pause();
                                _playing = false;
                                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);
                            }else{
                                mPlayer.start();
                                _playing = true;
                                // Moves the start mark back by the time already played. With
                                // updatedTime 4000, the ticker resumes at 00:04 instead of 00:00.
                                startHTime = SystemClock.uptimeMillis() - updatedTime;
                                handler.postDelayed(playing, 0);
                                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                                AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave1.getBackground();
                                frameAnimation.start();
                            }
                        }else{
                            try {
                                // Preparation is asynchronous. onPrepared reads the duration,
                                // starts playback unless a seek percent is pending, and starts the
                                // ticker and wave animation.
                                mPlayer = new MediaPlayer();
                                mPlayer.setDataSource(audio_url);
                                mPlayer.prepareAsync();
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        _duration = mPlayer.getDuration();
                                        if(_progress > 0){
                                            // Integer math divides before multiplying. A duration
                                            // of 151000 and 30 percent give 1510*30 = 45300 ms.
                                            int nuevoProgreso = _duration/100*_progress;
                                            mPlayer.seekTo(nuevoProgreso);
                                            startHTime = SystemClock.uptimeMillis() - nuevoProgreso;
                                        }else{
                                            mPlayer.start();
                                            _playing = true;
                                            startHTime = SystemClock.uptimeMillis();
                                            _audio_play1.setBackgroundResource(R.drawable.ic_loading0_36dp);
                                        }
                                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                        _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                                        AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave1.getBackground();
                                        frameAnimation.start();
                                        handler.postDelayed(playing, 0);
                                    }
                                });

                                mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mPlayer, int percent) {
                                        // The secondary bar shows how much of the stream has been
                                        // buffered.
                                        _audio_seekbar1.setSecondaryProgress(percent);
                                    }
                                });

                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // At the end the bar fills, the label shows the full
                                        // duration in minutes and seconds, and all position state
                                        // resets, so the next play starts from the beginning.
                                        _audio_seekbar1.setProgress(100);
                                        int s = _duration / 1000;
                                        int m = s / 60;
                                        s = s % 60;
                                        String moment = String.format(Locale.getDefault(), "%02d", m) + ":" +
                                                String.format(Locale.getDefault(), "%02d", s);
                                        _audio_time1.setText(moment);
                                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                        _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);
                                        _progress = 0;
                                        _playing = false;
                                        updatedTime = 0;
                                        handler.removeCallbacks(playing);
                                    }
                                });
                            } catch (Exception e){
                                // Setup failure stops the ticker and drops the player, so the next
                                // click starts the URL check again.
                                e.printStackTrace();
                                handler.removeCallbacks(playing);
                                mPlayer = null;
                            }

                            // Registered once a player exists. Dragging pauses playback and shows
                            // the time at the thumb; releasing seeks there. With a duration of
                            // 151000 and progress 40, the seek is 1510*40 = 60400 ms, shown as
                            // 01:00. Returning false leaves the SeekBar's own drag handling in
                            // place.
                            _audio_seekbar1.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (mPlayer == null) return false;
                                    SeekBar sb = (SeekBar) v;
                                    int nuevoProgreso = _duration / 100 * sb.getProgress();

                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // on touch stops this event is called seek to progress
                                        mPlayer.seekTo(nuevoProgreso);
                                        // Start mark and elapsed time are moved to the seek point,
                                        // so the ticker continues from the new position. Playback
                                        // restarts only when it was playing before the drag.
                                        startHTime = SystemClock.uptimeMillis() - nuevoProgreso;
                                        updatedTime = nuevoProgreso;
                                        if(_playing){
                                            mPlayer.start();
                                            handler.postDelayed(playing, 0);
                                        }
                                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        // on move event shows the time at the current progress
                                        if(mPlayer.isPlaying()){
                                            mPlayer.pause();
                                            handler.removeCallbacks(playing);
                                        }
                                        int s = nuevoProgreso / 1000;
                                        int m = s / 60;
                                        s = s % 60;
                                        _audio_time1.setText(String.format("%02d",m)+":"+String.format("%02d",s));
                                    }
                                    return false;
                                }
                            });
                        }

                    }
                };

                // Same HEAD check as for images, but the success is handed to the holder's own
                // handler. play runs only if the token is still current.
                validatingURL = new Runnable() {
                    @Override
                    public void run() {
                        final Runnable self = this;
                        if (self != validatingURL) return;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpURLConnection con =  (HttpURLConnection) new URL(audio_url).openConnection();
                                    con.setRequestMethod("HEAD");
                                    if(con.getResponseCode() >= 400){
                                        handler.postDelayed(self, 1000);
                                    }else{
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self == validatingURL) play.run();
                                            }
                                        });
                                    }
                                } catch (final Exception e) {
                                    handler.postDelayed(self, 1000);
                                }
                            }
                        }).start();
                    }
                };

                _audio_play1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mPlayer == null){
                            _audio_play1.setBackgroundResource(R.drawable.icon36_loading);
                            AnimationDrawable frameAnimation = (AnimationDrawable) _audio_play1.getBackground();
                            frameAnimation.start();
                            // The first click only starts validation. play runs later from the
                            // check, after the file is reachable.
                            handler.post(validatingURL);
                        }else{
                            handler.post(play);
                        }
                    }
                });


                // Until playback starts, the time label shows the duration text sent by the
                // server.
                String duracion = item.getDuration();
                _audio_time1.setText(duracion);
                String hora = Utils.getTime(item.getCreated());
                _audio_until1.setText(hora);
                // Delivery checks follow the same rule as own text messages: neutral single check,
                // tinted when received, double when received and read.
                _audio_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_audio_checked);
                _audio_checked.setVisibility(ImageView.VISIBLE);

                if(item.isReceived()){
                    _audio_checked.setColorFilter(Color.parseColor("#006ca8"));
                    if(item.isReaded()){
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_audio_checked);
                    }
                }

                if(item.isThik()){
                    _audio_thin1.setVisibility(ImageView.VISIBLE);
                    layoutParams.setMargins(0,10,0,10);
                }else{
                    _audio_thin1.setVisibility(ImageView.GONE);
                    layoutParams.setMargins(0,3,0,10);
                }
                audio_layout1.setLayoutParams(layoutParams);
                audio_layout1.requestLayout();

            }else{
                // The other participant's audio row shows the sender's name and no delivery
                // checks.
                audio_layout2.setVisibility(RelativeLayout.VISIBLE);
                _audio2_name.setText(item.getName());
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Same old-API adjustment as the own side, with a larger top margin.
                    lp.setMargins(50,46,65,-7);
                    _audio_seekbar2.setLayoutParams(lp);
                }

                final String audio_url = audios_url+item.getAudio();

                final Runnable playing = new Runnable() {
                    public void run() {
                        if(mPlayer != null){
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int s = (int) (updatedTime / 1000);
                            int m = s / 60;
                            s %= 60;
                            _audio_time2.setText(String.format("%02d",m)+":"+String.format("%02d",s));
                            int porciento = _duration > 0 ? (int) (updatedTime * 100 / _duration) : 0;
                            _audio_seekbar2.setProgress(porciento);
                            if(_playing){
                                handler.postDelayed(this, 50);
                            }
                        }else{
                            _audio_seekbar2.setProgress(0);
                        }
                    }
                };

                final Runnable play = new Runnable() {
                    public void run() {
                        if(mPlayer != null){
                            if(mPlayer.isPlaying()){
                                handler.removeCallbacks(playing);
                                mPlayer.pause();
                                _playing = false;
                                _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                _audio_wave2.setBackgroundResource(R.drawable.ic_empty_24dp);
                            }else{
                                mPlayer.start();
                                _playing = true;
                                startHTime = SystemClock.uptimeMillis() - updatedTime;
                                handler.postDelayed(playing, 0);
                                _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                _audio_wave2.setBackgroundResource(R.drawable.sound_wave);
                                AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave2.getBackground();
                                frameAnimation.start();
                            }
                        }else{
                            try {
                                mPlayer = new MediaPlayer();
                                mPlayer.setDataSource(audio_url);
                                mPlayer.prepareAsync();
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        _duration = mPlayer.getDuration();
                                        if(_progress > 0){
                                            int nuevoProgreso = _duration/100*_progress;
                                            mPlayer.seekTo(nuevoProgreso);
                                            startHTime = SystemClock.uptimeMillis() - nuevoProgreso;
                                        }else{
                                            mPlayer.start();
                                            _playing = true;
                                            startHTime = SystemClock.uptimeMillis();
                                            _audio_play2.setBackgroundResource(R.drawable.ic_loading0_36dp);
                                        }
                                        _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                        _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                        _audio_wave2.setBackgroundResource(R.drawable.sound_wave);
                                        AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave2.getBackground();
                                        frameAnimation.start();
                                        handler.postDelayed(playing, 0);
                                    }
                                });

                                mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mPlayer, int percent) {
                                        _audio_seekbar2.setSecondaryProgress(percent);
                                    }
                                });

                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        _audio_seekbar2.setProgress(100);
                                        int s = _duration / 1000;
                                        int m = s / 60;
                                        s = s % 60;
                                        String moment = String.format(Locale.getDefault(), "%02d", m) + ":" +
                                                String.format(Locale.getDefault(), "%02d", s);
                                        _audio_time2.setText(moment);
                                        _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                        _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                        _audio_wave2.setBackgroundResource(R.drawable.ic_empty_24dp);
                                        _progress = 0;
                                        _playing = false;
                                        updatedTime = 0;
                                        handler.removeCallbacks(playing);
                                    }
                                });
                            } catch (Exception e){
                                e.printStackTrace();
                                handler.removeCallbacks(playing);
                                mPlayer = null;
                            }

                            _audio_seekbar2.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (mPlayer == null) return false;
                                    SeekBar sb = (SeekBar) v;
                                    int nuevoProgreso = _duration / 100 * sb.getProgress();

                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // on touch stops this event is called seek to progress
                                        mPlayer.seekTo(nuevoProgreso);
                                        startHTime = SystemClock.uptimeMillis() - nuevoProgreso;
                                        updatedTime = nuevoProgreso;
                                        if(_playing){
                                            mPlayer.start();
                                            handler.postDelayed(playing, 0);
                                        }
                                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        // on move event shows the time at the current progress
                                        if(mPlayer.isPlaying()){
                                            mPlayer.pause();
                                            handler.removeCallbacks(playing);
                                        }
                                        int s = nuevoProgreso / 1000;
                                        int m = s / 60;
                                        s = s % 60;
                                        _audio_time2.setText(String.format("%02d",m)+":"+String.format("%02d",s));
                                    }
                                    return false;
                                }
                            });
                        }

                    }
                };

                validatingURL = new Runnable() {
                    @Override
                    public void run() {
                        final Runnable self = this;
                        if (self != validatingURL) return;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpURLConnection con =  (HttpURLConnection) new URL(audio_url).openConnection();
                                    con.setRequestMethod("HEAD");
                                    if(con.getResponseCode() >= 400){
                                        handler.postDelayed(self, 1000);
                                    }else{
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self == validatingURL) play.run();
                                            }
                                        });
                                    }
                                } catch (final Exception e) {
                                    handler.postDelayed(self, 1000);
                                }
                            }
                        }).start();
                    }
                };

                _audio_play2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mPlayer == null){
                            _audio_play2.setBackgroundResource(R.drawable.icon36_loading);
                            AnimationDrawable frameAnimation = (AnimationDrawable) _audio_play2.getBackground();
                            frameAnimation.start();
                            handler.post(validatingURL);
                        }else{
                            handler.post(play);
                        }
                    }
                });

                String duracion = item.getDuration();
                _audio_time2.setText(duracion);
                String hora = Utils.getTime(item.getCreated());
                _audio_until2.setText(hora);

                if(item.isThik()){
                    _audio_thin2.setVisibility(ImageView.VISIBLE);
                    layoutParams.setMargins(0,10,0,10);
                }else{
                    _audio_thin2.setVisibility(ImageView.GONE);
                    layoutParams.setMargins(0,3,0,10);
                }
                audio_layout2.setLayoutParams(layoutParams);
                audio_layout2.requestLayout();

            }
        }

        private void releasePlayer() {
            // Removes every pending callback on this holder's handler, including ticks and URL
            // retries. Clearing the token also stops a retry already running on a background
            // thread from posting more work.
            handler.removeCallbacksAndMessages(null);
            validatingURL = null;
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            // Position state resets, so the next audio bound to this holder starts at zero.
            _playing = false;
            _progress = 0;
            _duration = 0;
            updatedTime = 0;
        }

        @Override
        public void bind(final ChatMessage item, int position) {
            if (validatingURL != null) {
                handler.removeCallbacks(validatingURL);
                validatingURL = null;
            }
            // A player tied to a different message id, or to none, is released before the holder
            // shows new content.
            if (mPlayer != null && (player_id == null || !player_id.equals(item.getId()))) {
                releasePlayer();
            }
            player_id = item.getId();
            fechaWrapper.setVisibility(RelativeLayout.GONE);
            layout1.setVisibility(RelativeLayout.GONE);
            layout2.setVisibility(RelativeLayout.GONE);

            audio_layout1.setVisibility(RelativeLayout.GONE);
            audio_layout2.setVisibility(RelativeLayout.GONE);

            image_layout1.setVisibility(RelativeLayout.GONE);
            image_layout2.setVisibility(RelativeLayout.GONE);

            _link_wrapper.setVisibility(RelativeLayout.GONE);

            Log.e("TIPO",item.getTipo());

            if(item.getTipo().equals("date")){

                showDate(item);

            }else if(item.getTipo().equals("audio")){

                showAudioMessage(item);

            }else if(item.getTipo().equals("text")){

                showTextMessage(item);

            }else if(item.getTipo().equals("image") || item.getTipo().equals("image_link")){

                showImageMessage(item);

            }else if(item.getTipo().equals("link")){

                // Link messages share the text renderer, which adds the preview box and starts the
                // preview poll when needed.
                showTextMessage(item);

            }

        }
    }

}
