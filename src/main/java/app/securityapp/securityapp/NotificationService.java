/*
 * Shows incoming socket events as system notifications while the app is running. The socket comes
 * from the application object in onCreate, which also attaches one listener per event and starts a
 * handler loop that reconnects and registers the user whenever the device is online but the socket
 * is not connected. Each of the three listeners flattens the JSON payload into a string map and
 * builds a notification with its own sound, channel and target activity. All of them post under
 * notification id 1, so a new one replaces whatever is showing. onDestroy undoes onCreate: it
 * unregisters the user, stops the loop, removes the listeners and disconnects.
 */
package app.securityapp.securityapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.securityapp.securityapp.massive.EmergenciaActivity;
import app.securityapp.securityapp.util.SessionManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    private Socket mSocket;
    private String user_id;
    /**
     * Starts at the epoch, so the first alarm always passes the 10-second gap check in onAlarma.
     */
    private Date lastArrive  = new Date(0);
    private Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and restores the listeners and the reconnect loop; the intent is not
        // read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CSEDnet app = (CSEDnet) getApplication();
        mSocket = app.getSocket();
        // The listeners are held in fields so that onDestroy can pass the same instances to off();
        // new instances would not be removed.
        mSocket.on("alarma", onAlarma);
        mSocket.on("recordatorio", onRecordatorio);
        mSocket.on("masivo", onMasivo);

        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // The user id is read once here; a logout stops the service, so the next login creates it
        // again for its user.
        user_id = sessionManager.getUserDetails().get("id");
        // The first connection check runs after 500 ms, and the runnable then keeps itself on a
        // 5-second cycle.
        handler.postDelayed(runnable, 500);
    }

    @Override
    public void onDestroy() {
        // The unregister event is emitted before disconnect() closes the connection it would
        // travel on.
        mSocket.emit("unregister_device", user_id);
        // The next service adds its own listeners, and connects and registers its user again.
        handler.removeCallbacks(runnable);
        mSocket.off("alarma", onAlarma);
        mSocket.off("recordatorio", onRecordatorio);
        mSocket.off("masivo", onMasivo);
        mSocket.disconnect();
        super.onDestroy();
    }

    /**
     * From Android 8 a notification shows only in a channel, which holds its sound: one channel per
     * sound, named after it, as MyFirebaseMessagingService makes them.
     */
    private String channel(int sound) {
        // The entry name is the resource's file name, for example "alarma" for R.raw.alarma, so
        // each sound always maps to the same channel id.
        String id = getResources().getResourceEntryName(sound);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return id;
    }

    // Reconnects the socket every 5 seconds while the device is online
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(isOnline(getApplicationContext()) && !mSocket.connected()) {
                mSocket.connect();
                // Registration follows every reconnect this loop makes, so the server learns the
                // user id for each new connection.
                mSocket.emit("register_device", user_id);
            }
            // The loop reschedules on every run, whatever the check found; only removeCallbacks in
            // onDestroy ends it.
            handler.postDelayed(this, 5000);
        }
    };

    public boolean isOnline(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }

    private Emitter.Listener onAlarma = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Ignore alarms arriving within 10 seconds of the previous one
            if( ((new Date().getTime() - lastArrive.getTime()) / 1000) > 10) {
                // The timestamp is updated before parsing, so a payload that later fails still
                // starts a new 10-second window.
                lastArrive = new Date();

                try {
                    JSONObject obj = (JSONObject) args[0];
                    Iterator<String> iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // getString turns each value into a string, so numbers such as "contador"
                        // arrive as text and are parsed below.
                        map.put(key, obj.getString(key));
                    }

                    String message = map.get("message");
                    String  title = map.get("title");
                    int sound = R.raw.alert_tone;

                    // An absent or unrecognised "sound" value keeps the default alert_tone.
                    if(map.get("sound") != null) {
                        if (map.get("sound").equals("alarma")) {
                            sound = R.raw.alarma;
                        } else if (map.get("sound").equals("robo")) {
                            sound = R.raw.robo_en_progreso;
                        } else if (map.get("sound").equals("medica")) {
                            sound = R.raw.medica;
                        } else if (map.get("sound").equals("fuego")) {
                            sound = R.raw.fuego;
                        } else if (map.get("sound").equals("restauracion_energia")) {
                            sound = R.raw.restauracion_energia;
                        } else if (map.get("sound").equals("falla_energia")) {
                            sound = R.raw.falla_energia;
                        } else if (map.get("sound").equals("apertura")) {
                            sound = R.raw.alarmas_desactivadas;
                        } else if (map.get("sound").equals("cierre")) {
                            sound = R.raw.alarmas_activadas;
                        } else if (map.get("sound").equals("movimiento")) {
                            sound = R.raw.movimiento;
                        } else if (map.get("sound").equals("notification")) {
                            sound = R.raw.notificacion;
                        } else if (map.get("sound").equals("comunitaria")) {
                            sound = R.raw.alarma_comunitaria_activada;
                        }
                    }

                    Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                    try {
                        // If "click_action" is absent, equals() throws a NullPointerException. The
                        // catch below then leaves resultIntent pointing at MainActivity.
                        if(map.get("click_action").equals("app.securityapp.securityapp.SuscripcionDetailActivity")) {
                            resultIntent = new Intent(getApplicationContext(), SuscriptionsActivity.class);
                        } else {
                            String click_Action = map.get("click_action");
                            // Any other click_action is treated as a package name. When no launch
                            // intent exists for it, MainActivity remains the target.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(click_Action);
                            if (launchIntent != null) {
                                resultIntent = launchIntent;
                                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int contador = 1;
                    try {
                        if(map.get("contador") != null) {
                            // When "contador" is absent the badge number stays at 1.
                            contador = Integer.parseInt(map.get("contador"));
                        }
                    } catch( NullPointerException e) {
                        e.printStackTrace();
                    }

                    String zona = "";
                    try {
                        if (map.get("user") != null) {
                            // The user value is appended to the body text, so message "Alarma"
                            // with user "Casa" shows as "Alarma (Casa)".
                            zona = " (" + map.get("user") +")";
                        }
                    } catch( NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        if(map.get("suscription_id") != null) {
                            resultIntent.putExtra("suscription_id", map.get("suscription_id"));
                        }

                        if(map.get("fragment") != null) {
                            // The "fragment" field is passed to the activity under the extra name
                            // "item_id".
                            resultIntent.putExtra("item_id", map.get("fragment"));
                        }

                        if(map.get("title") != null) {
                            resultIntent.putExtra("title", map.get("title"));
                        }

                        if(map.get("message") != null) {
                            resultIntent.putExtra("message", map.get("message"));
                        }
                    } catch( NullPointerException e) {
                        e.printStackTrace();
                    }

                    NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
                    notiStyle.setBigContentTitle(title);
                    notiStyle.bigText(message + zona);
                    // setFlags replaces all flags on the intent, including any a launch intent
                    // already carried.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // All three listeners use request code 0. PendingIntents match on the intent's
                    // target and categories, not on its extras, so a second alarm for the same
                    // activity reuses the pending intent, and FLAG_UPDATE_CURRENT replaces its
                    // extras with the newest ones. FLAG_IMMUTABLE is required for pending intents
                    // on Android 12 and later.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel(sound));
                    mBuilder.setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(message + zona)
                            .setStyle(notiStyle)
                            .setAutoCancel(true)
                            .setNumber(contador)
                            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + sound))
                            .setContentIntent(pendingIntent);
                    mNotifyMgr.notify(1, mBuilder.build());
                    // The original payload object is sent back as the acknowledgement, and only
                    // after the notification has been posted.
                    mSocket.emit("recibido", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



        }
    };

    /**
     * Reminders pass through no time check and send no acknowledgement. They always use alert_tone
     * and open SuscriptionsActivity without extras.
     */
    private Emitter.Listener onRecordatorio = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                    JSONObject obj = (JSONObject) args[0];
                    Iterator<String> iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, obj.getString(key));
                    }

                    String message = map.get("message");
                    String  title = map.get("title");

                    int contador = 1;
                    try {
                        if(map.get("contador") != null) {
                            contador = Integer.parseInt(map.get("contador"));
                        }
                    } catch( NullPointerException e) {
                        e.printStackTrace();
                    }

                    // No payload fields are attached, so the activity opens with no data about the
                    // reminder.
                    Intent resultIntent = new Intent(getApplicationContext(), SuscriptionsActivity.class);
                    NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
                    notiStyle.setBigContentTitle(title);
                    notiStyle.bigText(message);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel(R.raw.alert_tone));
                    mBuilder.setAutoCancel(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(notiStyle)
                            .setAutoCancel(true)
                            .setNumber(contador)
                            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_tone))
                            .setContentIntent(pendingIntent);
                    // Id 1 is shared with the other listeners, so a reminder replaces a pending
                    // alarm or mass notification.
                    mNotifyMgr.notify(1, mBuilder.build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Mass events open EmergenciaActivity with the payload's title, message, cargo and
     * emergency_id, using the alarma_barrio sound and its channel. They pass through no time check
     * and send no acknowledgement.
     */
    private Emitter.Listener onMasivo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = (JSONObject) args[0];
                // Writes the raw payload to standard output before it is parsed.
                System.out.print(obj.toString());
                Iterator<String> iter = obj.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, obj.getString(key));
                }

                String message = map.get("message");
                String  title = map.get("title");

                int contador = 1;
                try {
                    if(map.get("contador") != null) {
                        contador = Integer.parseInt(map.get("contador"));
                    }
                } catch( NullPointerException e) {
                    e.printStackTrace();
                }

                Intent resultIntent = new Intent(getApplicationContext(), EmergenciaActivity.class);
                if(map.get("title") != null) {
                    resultIntent.putExtra("title", map.get("title"));
                }

                if(map.get("message") != null) {
                    resultIntent.putExtra("message", map.get("message"));
                }

                if(map.get("cargo") != null) {
                    resultIntent.putExtra("cargo", map.get("cargo"));
                }

                // Each extra is added only when the field was present, so the activity has to
                // handle any of them being missing.
                if(map.get("emergency_id") != null) {
                    resultIntent.putExtra("emergency_id", map.get("emergency_id"));
                }

                NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
                notiStyle.setBigContentTitle(title);
                notiStyle.bigText(message);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is created or looked up by the name of alarma_barrio, so mass
                // notifications keep a channel apart from alarms that use other sounds.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel(R.raw.alarma_barrio));
                mBuilder.setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(notiStyle)
                        .setAutoCancel(true)
                        .setNumber(contador)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarma_barrio))
                        .setContentIntent(pendingIntent);
                // Posting under id 1 replaces any alarm or reminder still on screen with this mass
                // notification.
                mNotifyMgr.notify(1, mBuilder.build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

}
