/*
 * Runs one chat screen for the suscription_id passed in the intent, mixing HTTP calls on a Volley
 * queue with events on the application's shared Socket.IO connection. onCreate registers the
 * socket listeners, reads the session user, wires the input field, send button and photo picker,
 * and calls loadChat; a successful load fills users, sets the toolbar and announces entry. Text,
 * image and audio all go through sendMessage, which posts to the server and, on success, pushes
 * the result to csednet.chatFragment and rebroadcasts it on the socket. Presence and typing events
 * are filtered by suscription_id and applied on the main thread through mHandler.
 */
package app.securityapp.securityapp.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.ChatMessage;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.FilePath;
import app.securityapp.securityapp.util.PickerBuilder;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.Utils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    private CSEDnet csednet;
    /**
     * The socket belongs to the application object and outlives this activity, so every listener
     * attached in onCreate must be detached in onDestroy with the same listener instance.
     */
    private Socket mSocket;

    SessionManager session;
    private String host;

    private Handler mHandler;
    private RequestQueue requestQueue;
    private FloatingActionButton sendBtn;
    private EditText message;
    private ImageView _photo;
    /**
     * suscription_id comes from the intent and is compared against every incoming room event;
     * suscription_name stays null until loadChat succeeds; usuario_id is set only when the intent
     * carries user_id and is read only by emitOnReaded.
     */
    private String suscription_id, suscription_name, usuario_id;
    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    /**
     * Static, so the path of the latest recording is shared by every instance of this activity;
     * recordAudio writes it and sendMessage's getParams reads the file back from it.
     */
    private static String mFileName = null;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * True while the input field is empty, which makes the send button start or stop a recording
     * instead of sending text.
     */
    private boolean do_record = true;
    private int record_state = 0;
    private ArrayList<User> users = new ArrayList<User>();
    /**
     * Set by the picker callback just before sendMessage("image"); getParams reads it later to
     * build the upload.
     */
    private Uri _photo_uri = null;
    /**
     * Formatted as mm:ss when a recording stops; if measuring fails it keeps its previous value,
     * "00:00" at first.
     */
    private String _record_duration = "00:00";

    /**
     * Placed into R.id.messagesContainer; sent messages are pushed to csednet.chatFragment, the
     * reference held by the application object, not to this field.
     */
    private Fragment chatFragment = null;

    /**
     * Holds the logged-in user from the session; its id and token go into every request and socket
     * payload.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // BASICS
        csednet = (CSEDnet)getApplication();
        // Listeners are attached before register_user is emitted, so events sent in reply to the
        // registration have a handler.
        mSocket = csednet.getSocket();
        mSocket.on( "entry", onEntry );
        mSocket.on( "leave", onLeave );

        mSocket.on( "connected", onConnected );
        mSocket.on( "disconnected", onDisconnected );
        mSocket.on( "is_onroom", isOnRoom );

        mSocket.on( "typing", onTyping );
        mSocket.on( "stop_typing", onStopTyping );

        session = new SessionManager( getApplicationContext() );
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId( user.get( "id" ));
        usuario.setToken( user.get( "token" ));
        usuario.setFirstName( user.get( "nombres" ) );
        usuario.setLastName( user.get( "apellidos" ) );

        host = getString(R.string.service_url);

        // Announces this user on the socket; entry to this particular room is emitted separately,
        // only after loadChat succeeds.
        mSocket.emit( "register_user", usuario.getId() );

        // SUSCRIPTION
        suscription_id = getIntent().getStringExtra("suscription_id");
        // Copied onto the application object so code holding the application can see which chat is
        // open.
        csednet.suscription_id = suscription_id;

        // Placeholder title and subtitle; loadChat replaces them once the room name and member
        // list arrive.
        setToolbar( getResources().getString(R.string.loading), getResources().getString(R.string.loading) );

        // MESSAGES AREA
        mHandler = new Handler();
        requestQueue = Volley.newRequestQueue(this);
        sendBtn = (FloatingActionButton) findViewById(R.id.sendBtn);
        message = (EditText) findViewById(R.id.message);
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean was_handled = false;
                // Only the IME send action is consumed; any other editor action returns false and
                // keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage("text");
                    was_handled = true;
                }
                return was_handled;
            }
        });

        message.addTextChangedListener(new TextWatcher() {

            // Each keystroke emits typing with this user's id and full name, then restarts the
            // stop timer, so others see a stop_typing 5000 ms after the last change.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    JSONObject donde = new JSONObject();
                    donde.put("suscription_id", suscription_id);
                    donde.put("user_id", usuario.getId());
                    donde.put("name", usuario.getFirstName() + " " + usuario.getLastName());
                    mSocket.emit("typing", donde);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Removing the pending runnable first keeps a single stop_typing scheduled;
                // without it, every keystroke would queue its own stop event.
                mHandler.removeCallbacks(stopTyping);
                mHandler.postDelayed(stopTyping, 5000);

                // The check uses the untrimmed text, so a field holding only spaces switches to
                // send mode; sendMessage then trims it and treats it as empty.
                if( s.toString().equals("") ){
                    do_record = true;
                    sendBtn.setImageResource(R.drawable.ic_mic_white_36dp);
                }else{
                    do_record = false;
                    sendBtn.setImageResource(R.drawable.ic_send_white_36dp);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }

        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do_record reflects the last text change: empty field records audio, otherwise
                // the text is sent.
                if( do_record )
                    recordAudio();
                else
                    sendMessage("text");
            }
        });

        _photo = (ImageView) findViewById(R.id.photo);
        _photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image URI is stored and sendMessage("image") runs at once, so any
                // text in the field at that moment is uploaded as the image's msg.
                PickerBuilder cameraPicker = new PickerBuilder(ChatActivity.this, 1)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {

                                _photo_uri = imageUri;

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploading_photo), Toast.LENGTH_SHORT).show();

                                sendMessage("image");
                            }
                        })
                        .setImageName("photo")
                        .setImageFolderName("security")
                        .setCropScreenColor(Color.BLUE);

                cameraPicker.start();
            }
        });

        chatFragment = new ChatFragment();
        // replace swaps out whatever fragment is in the container, so a recreated activity ends up
        // with a single chat fragment there.
        getSupportFragmentManager().beginTransaction().replace( R.id.messagesContainer, chatFragment).commit();

        // Asynchronous; the toolbar, users list and entry announcement are all set in its response
        // handler.
        loadChat();

        // When opened with a user_id extra, a readed event is sent 500 ms later for that user and
        // this suscription.
        if( getIntent().hasExtra("user_id") ){
            usuario_id = getIntent().getStringExtra("user_id");
            mHandler.postDelayed(emitOnReaded, 500);
        }
    }

    /**
     * Sends the intent's user_id, not the session user's, together with suscription_id; any
     * exception is swallowed.
     */
    private Runnable emitOnReaded = new Runnable() {
        public void run() {
            try {
                JSONObject donde = new JSONObject();
                donde.put("suscription_id", suscription_id);
                donde.put("user_id", usuario_id);

                Log.e("EMIT READED", donde.toString() );

                mSocket.emit("readed", donde);
            } catch (Exception ex) {
            }
        }
    };

    private Emitter.Listener onEntry = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Log.e("ON ENTRY", String.valueOf(args[0]));
                // The first argument is turned into text and re-parsed, and every value is
                // flattened to a string, so nested values arrive as their JSON text.
                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                Iterator<?> keys = jsonObject.keys();
                Map<String,String> mapJSON = new HashMap<String,String>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    mapJSON.put(key, jsonObject.getString(key));
                }

                String suscription = mapJSON.get("suscription_id");
                String user_id = mapJSON.get("user_id");

                // A payload without suscription_id yields null, which never equals, so events for
                // other rooms or malformed ones are ignored; status 1 marks the user online.
                if (suscription_id.equals(suscription)) {
                    changeStatus(1, user_id);
                }

            } catch (Exception ex) {
            }
        }
    };

    /**
     * Same parsing and room filter as onEntry, but status 3 marks the user offline.
     */
    private Emitter.Listener onLeave = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Log.e("ON LEAVE", String.valueOf(args[0]));
                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                Iterator<?> keys = jsonObject.keys();
                Map<String,String> mapJSON = new HashMap<String,String>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    mapJSON.put(key, jsonObject.getString(key));
                }

                String suscription = mapJSON.get("suscription_id");
                String user_id = mapJSON.get("user_id");

                if (suscription_id.equals(suscription)) {
                    changeStatus(3, user_id);
                }

            } catch (Exception ex) {
            }
        }
    };

    /**
     * Unlike entry and leave there is no room filter: args[0] is taken as a user id and marked
     * online if it is in users.
     */
    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                String user_id = String.valueOf(args[0]);
                Log.e("ON CONNECTED", user_id );
                changeStatus(1, user_id);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Mirror of onConnected, marking the user offline with status 3.
     */
    private Emitter.Listener onDisconnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                String user_id = String.valueOf(args[0]);
                Log.e("ON DISCONNECTED", user_id );
                changeStatus(3, user_id);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * args[0] is the status and args[1] the user id; nothing catches a non-numeric status, so
     * parseInt's exception propagates to the socket's caller. Example: ("3", id) marks id offline,
     * ("1", id) online.
     */
    private Emitter.Listener isOnRoom = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.e("IS ON ROOM", String.valueOf(args[0]));
            changeStatus( Integer.parseInt( String.valueOf(args[0]) ), String.valueOf(args[1]) );
        }
    };

    /**
     * Payload matches the typing events: suscription_id, own user id and full name; it runs only
     * after a successful load.
     */
    private Runnable emitEntry = new Runnable() {
        public void run() {
            try {
                JSONObject donde = new JSONObject();
                donde.put("suscription_id", suscription_id);
                donde.put("user_id", usuario.getId());
                donde.put("name", usuario.getFirstName() + " " + usuario.getLastName());
                mSocket.emit("entry", donde);
            } catch (JSONException ex) {
            }
        }
    };

    /**
     * Posted 5000 ms after the last keystroke and right after a successful send; carries the same
     * fields as typing.
     */
    private Runnable stopTyping = new Runnable() {
        public void run() {
            try {
                JSONObject donde = new JSONObject();
                donde.put("suscription_id", suscription_id);
                donde.put("user_id", usuario.getId());
                donde.put("name", usuario.getFirstName() + " " + usuario.getLastName());
                mSocket.emit("stop_typing", donde);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Only the name is used; the indicator reads that name, even for this user's own typing events
     * if the server echoes them.
     */
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Log.e("ON TYPING", String.valueOf(args[0]));
                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                Iterator<?> keys = jsonObject.keys();
                Map<String,String> mapJSON = new HashMap<String,String>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    mapJSON.put(key, jsonObject.getString(key));
                }

                String suscription = mapJSON.get("suscription_id");
                String name = mapJSON.get("name");
                if( suscription_id.equals(suscription) ){
                    typingChange( true, name );
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Clears the indicator for any stop_typing in this room, whoever sent it.
     */
    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Log.e("ON STOP TYPING", String.valueOf(args[0]));
                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                Iterator<?> keys = jsonObject.keys();
                Map<String,String> mapJSON = new HashMap<String,String>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    mapJSON.put(key, jsonObject.getString(key));
                }

                String suscription = mapJSON.get("suscription_id");
                if(suscription_id.equals(suscription)){
                    typingChange( false, "" );
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * POSTs user_id, token and suscription_id to host + "chat/load"; on status OK it reads the
     * room name and members, rebuilds the toolbar, then posts emitEntry.
     */
    public void loadChat(){
        String url = host + "chat/load";
        Log.e("URL", url);

        // The activity's single request queue is used for every load.
        RequestQueue colaSolicitudes = requestQueue;
        StringRequest solicitud = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            // Keys are flattened to strings; a missing status key makes get return
                            // null and the equals call throws a NullPointerException, which the
                            // JSONException catch does not handle.
                            Iterator<?> keys = jsonObject.keys(); Map<String,String> mapJSON = new HashMap<String,String>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next(); mapJSON.put(key, jsonObject.getString(key)); }

                            if( mapJSON.get("status").equals("OK") ){

                                suscription_name = mapJSON.get("suscription");
                                // getString on an array returns its JSON text, which is why the
                                // users value is parsed a second time here.
                                JSONArray array = new JSONArray( mapJSON.get("users") );
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject2 = array.getJSONObject(i);
                                    Iterator<?> keys2 = jsonObject2.keys(); Map<String,String> mapJSON2 = new HashMap<String,String>();
                                    while( keys2.hasNext() ){
                                        String key2 = (String)keys2.next(); mapJSON2.put(key2, jsonObject2.getString(key2)); }
                                    User user = new User();
                                    user.setId( mapJSON2.get("_id") );
                                    user.setFirstName( mapJSON2.get("nombres") );
                                    user.setLastName( mapJSON2.get("apellidos") );
                                    // parseBoolean is true only for "true" in any case; a missing
                                    // or other value counts as offline.
                                    user.setIsOnline( Boolean.parseBoolean( mapJSON2.get("is_online") ) );

                                    // Members are appended without clearing users first; onCreate
                                    // calls this method once.
                                    users.add( user );
                                }

                                // Lists the first word of each online member's first name plus the
                                // session user's own. Example: two qualifying users give "A, B, "
                                // and the trim below leaves "A, B"; none gives "".
                                String title = "";
                                for( int i = 0; i< users.size(); i++){
                                    if( users.get(i).getIsOnline() || users.get(i).getId().equals( usuario.getId() ) ){
                                        title += users.get(i).getFirstName().split(" ")[0]+", ";
                                    }
                                }
                                // Removes the trailing ", "; an empty title has length 0 and is
                                // left alone.
                                if( title.length() > 2 ){
                                    title = title.substring(0, title.length() - 2);
                                }

                                setToolbar( suscription_name, title);

                                // Entry is announced only on an OK response; an error status or
                                // parse failure sends no entry event.
                                mHandler.post(emitEntry);

                            }else{
                                // Shows the server's error text as sent.
                                Toast.makeText(getApplicationContext(), mapJSON.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Volley calls this when it builds the form body, so the fields hold their values at
            // request time.
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                params.put("user_id", usuario.getId() );
                params.put("token", usuario.getToken() );
                params.put("suscription_id", suscription_id );

                Log.e("PARAMS", params.keySet().toString());

                return params;
            }
        };

        // Zero retries, so a failed call reaches the error listener after one attempt.
        solicitud.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        colaSolicitudes.add(solicitud);
    }

    /**
     * tipo is "text", "image" or "audio". The trimmed field text is captured first and sent as msg
     * for text and image; audio is read from mFileName and image from _photo_uri inside getParams.
     */
    public void sendMessage( final String tipo){
        final String msg = message.getText().toString().trim();

        // An empty text message sends nothing; image and audio go ahead even with an empty field.
        if (tipo.equals("text") && msg.equals("")) {
            message.findFocus();
        }else{
            // Clearing the field runs the text watcher, which emits typing, restarts the stop
            // timer and switches the button back to microphone mode.
            message.setText("");

            // The button stays disabled until the response arrives, so a second send cannot start while
            // one is in flight.
            sendBtn.setEnabled(false);

            final String url = host + "chat/messages/send";
            Log.e("URL", url);

            final RequestQueue colaSolicitudes = requestQueue;
            StringRequest solicitud = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                Iterator<?> keys = jsonObject.keys(); Map<String,String> mapJSON = new HashMap<String,String>();
                                while( keys.hasNext() ){
                                    String key = (String)keys.next(); mapJSON.put(key, jsonObject.getString(key)); }
                                // Only the OK branch builds and broadcasts the message; every
                                // other outcome just re-enables the button and shows an error.
                                if( mapJSON.get("status").equals("OK") ){

                                    message.setText("");
                                    sendBtn.setEnabled(true);

                                    // A zero delay posts stop_typing to run as soon as the main
                                    // thread is free; the one still queued from the watcher fires
                                    // again later.
                                    mHandler.postDelayed(stopTyping, 0);

                                    // The saved message comes back as JSON text and is flattened
                                    // the same way as the outer reply.
                                    JSONObject jsonObject2 = new JSONObject( mapJSON.get("message") );
                                    Iterator<?> keys2 = jsonObject2.keys(); Map<String,String> mapJSON2 = new HashMap<String,String>();
                                    while( keys2.hasNext() ){
                                        String key2 = (String)keys2.next(); mapJSON2.put(key2, jsonObject2.getString(key2)); }

                                    ChatMessage chatMsg = new ChatMessage();
                                    chatMsg.setId( mapJSON2.get("_id") );
                                    chatMsg.setUserId( mapJSON2.get("user_id") );
                                    chatMsg.setTipo( mapJSON2.get("tipo") );
                                    // Audio messages carry no msg; image adds the image value,
                                    // audio adds audio and duration. The remaining fields apply to
                                    // every type.
                                    if( !chatMsg.getTipo().equals("audio") ){
                                        chatMsg.setMsg( mapJSON2.get("msg") );
                                    }
                                    if( chatMsg.getTipo().equals("image") ){
                                        chatMsg.setImage( mapJSON2.get("image"));
                                    }else if( chatMsg.getTipo().equals("audio") ){
                                        chatMsg.setAudio( mapJSON2.get("audio"));
                                        chatMsg.setDuration( mapJSON2.get("duration"));
                                    }
                                    chatMsg.setCreated( mapJSON2.get("created_at") );
                                    chatMsg.setReaded( Boolean.parseBoolean( mapJSON2.get("readed")) );
                                    chatMsg.setReceived( Boolean.parseBoolean( mapJSON2.get("received")) );

                                    // Pushed through the fragment reference held by the
                                    // application object.
                                    csednet.chatFragment.pushLastMessage(chatMsg);

                                    //EMIT
                                    JSONObject donde = new JSONObject();
                                    // The broadcast copies the server's id, dates and flags, plus
                                    // this room and user so receivers can filter by
                                    // suscription_id.
                                    donde.put("id", mapJSON2.get("_id") );
                                    donde.put("tipo", tipo );
                                    donde.put("name", usuario.getFirstName() + " " + usuario.getLastName());

                                    if( !chatMsg.getTipo().equals("audio") ){
                                        // msg here is the locally captured text, not the server's
                                        // stored msg.
                                        donde.put("msg", msg );
                                    }
                                    if( chatMsg.getTipo().equals("image") ){
                                        donde.put("image", mapJSON2.get("image") );
                                    }else if( chatMsg.getTipo().equals("audio") ){
                                        donde.put("audio", mapJSON2.get("audio") );
                                        donde.put("duration", mapJSON2.get("duration") );
                                    }

                                    donde.put("created_at", mapJSON2.get("created_at") );
                                    donde.put("readed", mapJSON2.get("readed") );
                                    donde.put("received", mapJSON2.get("received") );

                                    donde.put("suscription_id", suscription_id );
                                    donde.put("user_id", usuario.getId() );

                                    Log.e("EMIT", "sendMessage");

                                    mSocket.emit( "sendMessage", donde );

                                }else{
                                    // Both failure paths re-enable the button; the cleared text is
                                    // not restored.
                                    sendBtn.setEnabled(true);
                                    Toast.makeText(getApplicationContext(), mapJSON.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            }catch (JSONException ex){
                                sendBtn.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                            }
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            sendBtn.setEnabled(true);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                // Adds msg for text and image, a Base64 file for audio, and the image fields for
                // image; other tipo values send only the common four fields.
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("user_id", usuario.getId() );
                    params.put("token", usuario.getToken() );
                    params.put("suscription_id", suscription_id );
                    params.put("tipo", tipo );

                    if( tipo.equals("text") || tipo.equals("image") )
                        params.put("msg", msg );

                    if( tipo.equals("audio") ) {
                        try {
                            File photoFile = new File(mFileName);
                            // The whole recording is read into memory before encoding.
                            byte[] audioBytes = FileUtils.readFileToByteArray( photoFile );
                            // Base64.DEFAULT inserts line breaks into the encoded text, and they
                            // are sent as part of the audio value.
                            byte[] audioBase64Bytes = Base64.encode(audioBytes, Base64.DEFAULT);

                            params.put("audio", new String(audioBase64Bytes));
                            params.put("filename", photoFile.getName());
                            params.put("duration", _record_duration );

                        } catch (IOException e) {
                            // If the file cannot be read, audio, filename and duration are left
                            // out and the request is still sent with tipo audio.
                            e.printStackTrace();
                        }
                    }

                    if( tipo.equals("image") ){
                        // FilePath resolves the picker's URI to a filesystem path, which becomes a
                        // file URI for Utils.getStringImage.
                        String filePath = FilePath.getPath( getApplicationContext(), _photo_uri );
                        File photoFile = new File(filePath);

                        params.put("image", Utils.getStringImage(Uri.fromFile(photoFile)));
                        params.put("image_filename", photoFile.getName());
                        params.put("content_type", Utils.getContentType( photoFile ));
                    }

                    Log.e("PARAMS", params.keySet().toString());

                    return params;
                }
            };

            solicitud.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            colaSolicitudes.add(solicitud);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    /**
     * Home closes the chat; the users action opens the dialog and then falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_users:
                showUsersDialogBox();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    public void showUsersDialogBox(){
        // With an empty users list (before loadChat succeeds, for example) no dialog appears.
        if( users.size() > 0 ) {
            MaterialDialog box = new MaterialDialog.Builder(this)
                    .title(R.string.users)
                    .customView(R.layout.chat_users, true)
                    .negativeText(R.string.action_close)
                    .build();

            ListView list = (ListView) box.findViewById(R.id.list_users);
            // The adapter is given the activity's own users list, so it reflects status changes
            // made before the dialog opens.
            list.setAdapter(new CustomListAdapter(this, users));

            box.show();
        }
    }

    public void setToolbar( String title, String subtitle ){
        LayoutInflater inflater = getLayoutInflater();
        // A fresh custom view is inflated on every call and replaces the last one, so any typing
        // indicator shown in the old view disappears.
        final View customView = inflater.inflate(R.layout.custom_action_bar_layout, null);

        TextView tv = (TextView) customView.findViewById(R.id.toolbar_title);
        tv.setText( title );

        TextView tv2 = (TextView) customView.findViewById(R.id.toolbar_subtitle);
        tv2.setText( subtitle );

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);
    }

    public void changeStatus(final int status, final String user_id) {
        // The 500 ms delay moves the update off the socket callback onto the main thread. A user
        // id not in users changes nothing, but the toolbar is still rebuilt.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("STATUS", String.valueOf(status));

                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).getId().equals(user_id)) {

                        // Only 3 means offline; any other status, such as 1 or 2, marks the user
                        // online.
                        if (status == 3) {
                            users.get(i).setIsOnline(false);
                        } else {
                            users.get(i).setIsOnline(true);
                        }
                    }
                }

                // Same title rule as loadChat: online members plus the session user, first word of
                // each first name, joined by ", ".
                String title = "";
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).getIsOnline() || users.get(i).getId().equals(usuario.getId())) {
                        title += users.get(i).getFirstName().split(" ")[0] + ", ";
                    }
                }
                if (title.length() > 2) {
                    title = title.substring(0, title.length() - 2);
                }

                setToolbar(suscription_name, title);
            }
        }, 500 );
    }

    public void typingChange( final Boolean foo, final String name){
        // Posted because socket callbacks run off the UI thread; it runs after onCreate returns,
        // so the custom view from onCreate's setToolbar already exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ActionBar actionBar = getSupportActionBar();

                // Both views are looked up in whichever custom view setToolbar installed last.
                TextView tv2 = (TextView) actionBar.getCustomView().findViewById(R.id.toolbar_subtitle);
                TextView typing = (TextView) actionBar.getCustomView().findViewById(R.id.typing);

                // true hides the member list and shows the name with the typing text; false
                // restores the list and clears the text.
                if( foo )
                {
                    tv2.setVisibility(View.GONE);
                    typing.setVisibility(View.VISIBLE);
                    typing.setText(name + " está escribiendo...");
                }
                else
                {
                    tv2.setVisibility(View.VISIBLE);
                    typing.setVisibility(View.GONE);
                    typing.setText("");
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        try {
            // leave is sent before the listeners are removed, while the socket is still shared
            // with the rest of the app.
            JSONObject donde = new JSONObject();
            donde.put("suscription_id", suscription_id);
            donde.put("user_id", usuario.getId());
            donde.put("name", usuario.getFirstName() + " " + usuario.getLastName());
            mSocket.emit("leave", donde);
        } catch (JSONException ex) {
        }
        // Each off pairs with an on in onCreate and uses the same listener instance, which is what
        // removes it.
        mSocket.off( "entry", onEntry );
        mSocket.off( "leave", onLeave );
        mSocket.off( "connected", onConnected );
        mSocket.off( "disconnected", onDisconnected );
        mSocket.off( "is_onroom", isOnRoom );
        mSocket.off( "typing", onTyping );
        mSocket.off( "stop_typing", onStopTyping );
        // A recording in progress is stopped and released; stop throws a RuntimeException when too
        // little was recorded, which is ignored so release still runs.
        if( mRecorder != null ){
            try {
                mRecorder.stop();
            } catch (RuntimeException ex) {
            }
            mRecorder.release();
            mRecorder = null;
            record_state = 0;
        }
        // Stops the queue's dispatchers for this activity's requests.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Lists every chat member with an online or offline marker; tapping a row asks the socket
     * whether that member is in this room.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<User> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<User> listData) {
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
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled; the holder is created once per view and reused afterwards.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_chatusers, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.status = (ImageView) convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder's user is updated on every bind, so the click listener reads the member
            // now shown, not the one the view was first created for.
            holder.user = listData.get(position);
            holder.name.setText( listData.get(position).getFirstName() + " " + listData.get(position).getLastName());

            // The session user always shows as online, matching the toolbar rule.
            if( listData.get(position).getIsOnline() || listData.get(position).getId().equals(usuario.getId()) ){
                holder.status.setImageDrawable( getResources().getDrawable(R.drawable.status_online) );
            }else{
                holder.status.setImageDrawable( getResources().getDrawable(R.drawable.status_offline) );
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The member is read from the clicked view's tag; the socket event carries
                        // this room and that member's id, and isOnRoom listens on the same event
                        // name.
                        User user = ((ViewHolder)v.getTag()).user;
                        JSONObject donde = new JSONObject();
                        donde.put("suscription_id", suscription_id);
                        donde.put("user_id", user.getId());
                        mSocket.emit("is_onroom", donde);
                    }catch(JSONException ex){}
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView status;
            User user;
        }

    }

    /**
     * A tap while the cue is playing (state 2) matches neither branch and is ignored. Without
     * permission it asks for it and exits; the result handler calls back here.
     */
    public void recordAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {

            // record_state 0 means idle, 2 means the cue is playing and 1 means recording. The recorder starts only after the
            // cue sound has finished, so the cue is not captured. The state becomes 1 only inside
            // that completion callback.
            if( record_state == 0 )
            {
                // The file name joins the external cache dir, the user id and the current epoch
                // millis, so each recording gets its own .3gp file.
                Long tsLong = new Date().getTime();
                mFileName = getExternalCacheDir().getAbsolutePath();
                mFileName += "/" + usuario.getId() + "_" + tsLong.toString() +  ".3gp";

                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v.hasVibrator()) {
                    v.vibrate(200);
                }

                // The stop icon and danger tint show right away, even though recording only begins
                // when the cue finishes.
                sendBtn.setImageResource(R.drawable.ic_stop_white_24dp);
                sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.danger)));

                final MediaPlayer player = MediaPlayer.create(this, R.raw.plucky);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Left while the cue played: no recorder is started for a destroyed chat.
                        if( isDestroyed() ){
                            player.release();
                            return;
                        }
                        try {
                            // MIC source, 3GPP container and AMR-NB encoder; MediaRecorder needs
                            // the output file before prepare and prepare before start.
                            mRecorder = new MediaRecorder();
                            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            mRecorder.setOutputFile(mFileName);
                            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                            mRecorder.prepare();
                            mRecorder.start();
                            record_state = 1;

                            // On success the cue player is released after the recorder has started.
                            player.release();
                        } catch ( IOException e ) {
                            Log.e("IOException", "prepare() failed");
                            // On failure the player and recorder are released and the button is
                            // set back to its microphone look, so the next tap starts over from
                            // state 0.
                            player.release();
                            mRecorder.release();
                            mRecorder = null;
                            record_state = 0;
                            sendBtn.setImageResource(R.drawable.ic_mic_white_36dp);
                            sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        }
                    }
                });

                // Set before start so taps during the cue are ignored until the completion
                // callback sets 1.
                record_state = 2;
                player.start();
            }
            else if( record_state == 1 )
            {
                // Reset first, so the next tap begins a new recording.
                record_state = 0;

                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v.hasVibrator()) {
                    v.vibrate(100);
                }

                // Must stop before release to finalize the file that the player reads next.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;

                try {

                    // The recording is opened with a MediaPlayer only to read its length; nothing
                    // is played.
                    mPlayer = new MediaPlayer();
                    mPlayer.setDataSource(mFileName);
                    mPlayer.prepare();

                    // Duration is in milliseconds. Example: 75400 ms gives 75 s, 1 minute and 15
                    // seconds, formatted as "01:15".
                    int mDuration = mPlayer.getDuration()/1000;
                    int mMinutes = mDuration / 60;
                    int mSeconds = mDuration % 60;

                    _record_duration = String.format(Locale.getDefault(),"%02d", mMinutes ) + ":" + String.format(Locale.getDefault(),"%02d", mSeconds );

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Released whether or not prepare succeeded.
                if( mPlayer != null ){
                    mPlayer.release();
                    mPlayer = null;
                }

                sendBtn.setImageResource(R.drawable.ic_mic_white_36dp);
                sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

                // Sent at once; getParams reads the file from mFileName and the length from
                // _record_duration.
                sendMessage( "audio" );
            }
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty result, as when the request is cancelled, counts as a denial and shows a
            // message.
            if (grantResults.length == 0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_record_audio), Toast.LENGTH_SHORT).show();
            }else{
                // Retries the same entry point now that permission is granted; record_state is
                // still 0, so recording starts.
                recordAudio();
            }
        }
    }
}
