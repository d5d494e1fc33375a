/*
 * Turns each incoming Firebase Cloud Messaging push into an Android system notification.
 * onMessageReceived hands the message to sendNotification. That method reads the title, body and
 * sound code from the notification block, or from the data map when there is no notification
 * block. It maps the sound code to a bundled raw audio resource and picks the screen to open from
 * the "action" data key. It then copies the known data keys onto that intent as extras, creates a
 * channel named after the sound code on Android 8 and later, and posts the notification, with a
 * downloaded picture when one is named. No fields are kept between messages, so each push is
 * handled on its own.
 */
package app.securityapp.securityapp;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.desaparecidos.VerDesaparecidoActivity;
import app.securityapp.securityapp.massive.EmergenciaActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Service subclass that the Firebase Messaging library calls for every push delivered to the app.
 * It holds no fields of its own, so all per-message state lives in local variables of
 * sendNotification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Firebase calls this off the main thread for each message it delivers to the app. That is
     * what lets sendNotification block further down while it downloads a picture.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The whole message object is passed on, because sendNotification reads both the
        // notification block and the data map.
        sendNotification(remoteMessage);

    }

    /**
     * Builds and posts one notification per call, in a fixed order. First it reads the counter,
     * then the text and sound, then the target intent and extras, then the channel (Android 8 and
     * later), then the builder, then an optional picture, and finally the notify call. Later steps
     * use the sound code and title chosen earlier as channel id, group id and group name, so those
     * must be settled before the channel section runs.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        // getFrom is the sender id or topic of the push. It is logged only to trace arrivals.
        Log.e("NOTIFICATION ARRIVE", remoteMessage.getFrom());
        // Badge number shown on the notification through setNumber. It defaults to 1 when the data
        // map has no "contador" key.
        int contador;
        try {
            // The counter arrives as a string in the data map and is parsed to an int. For
            // example, "contador" = "3" gives a badge of 3. When the key is absent the value is 1.
            if (remoteMessage.getData().get("contador") != null) contador = Integer.parseInt(remoteMessage.getData().get("contador"));
            else contador = 1;
        }catch (NullPointerException e) {
            e.printStackTrace();
            contador = 1;
        }



        // Base prefix for picture downloads, read from string resources. Photo file names from the
        // data map are appended to it directly with no separator added. The resource value must
        // therefore end with whatever separator the server path needs.
        final String images_url = getString(R.string.images_url);



        // Starting values are empty strings rather than null, so a data-only message that lacks
        // "sound", "title" or "body" still has usable text.
        String sonido = "";
        String title = "";
        String message = "";

        // A notification block takes precedence. When present, the data keys "sound", "title" and
        // "body" are ignored even if they are also sent. Its getters can return null, which is why
        // the sound code is null-checked again below.
        if (remoteMessage.getNotification() != null) {

            sonido = remoteMessage.getNotification().getSound();
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();

        } else {

            // Data-only path. Each key is copied only when present, so an absent key keeps the
            // empty default.
            if (remoteMessage.getData().get("sound") != null) sonido = remoteMessage.getData().get("sound");
            if (remoteMessage.getData().get("title") != null) title = remoteMessage.getData().get("title");
            if (remoteMessage.getData().get("body") != null) message = remoteMessage.getData().get("body");

        }


        // recurso de audio (res/raw) que corresponde al código de sonido
        int soundResId;
        // String.valueOf is used so a null sound code logs as the text "null" instead of throwing.
        Log.e("sonido", String.valueOf(sonido) );
        // A null code here can only come from a notification block with no sound. That case is
        // sent to the else branch, which gives a default tone and a non-null code for the channel
        // and group ids further down.
        if ( sonido!= null){

            // String switch matching is exact and case-sensitive. For example, "fuego" selects
            // R.raw.fuego, while "Fuego", an empty string, or any unlisted code drops to the
            // default branch and plays R.raw.alert_tone. Adding a new sound means adding a raw
            // resource and a case here.
            switch (sonido){
                case "move200":
                    soundResId = R.raw.move200;
                    break;
                case "turn_on":
                    soundResId = R.raw.turn_on;
                    break;
                case "turn_off":
                    soundResId = R.raw.turn_off;
                    break;
                case "alarma":
                    soundResId = R.raw.alarma;
                    break;
                case "robo_en_progreso":
                    soundResId = R.raw.robo_en_progreso;
                    break;
                case "medica":
                    soundResId = R.raw.medica;
                    break;
                case "fuego":
                    soundResId = R.raw.fuego;
                    break;
                case "restauracion_energia":
                    soundResId = R.raw.restauracion_energia;
                    break;
                case "falla_energia":
                    soundResId = R.raw.falla_energia;
                    break;
                case "alarmas_desactivadas":
                    soundResId = R.raw.alarmas_desactivadas;
                    break;
                case "alarmas_activadas":
                    soundResId = R.raw.alarmas_activadas;
                    break;
                case "movimiento":
                    soundResId = R.raw.movimiento;
                    break;
                case "notificacion":
                    soundResId = R.raw.notificacion;
                    break;
                case "alarma_comunitaria_activada":
                    soundResId = R.raw.alarma_comunitaria_activada;
                    break;
                case "emergency":
                    soundResId = R.raw.emergency;
                    break;
                case "recordatorio":
                    soundResId = R.raw.recordatorio;
                    break;
                case "solicitan_auxilio_en_vehiculo":
                    soundResId = R.raw.solicitan_auxilio_en_vehiculo;
                    break;
                case "asistencia_adulto_mayor":
                    soundResId = R.raw.asistencia_adulto_mayor;
                    break;
                case "asistencia_infantil":
                    soundResId = R.raw.asistencia_infantil;
                    break;
                case "sobrepaso_area_restriccion":
                    soundResId = R.raw.sobrepaso_area_restriccion;
                    break;
                case "vehiculo_alarmas_activadas":
                    soundResId = R.raw.vehiculo_alarmas_activadas;
                    break;
                case "vehiculo_movimiento":
                    soundResId = R.raw.vehiculo_movimiento;
                    break;
                case "vehiculo_sobrepasa_velocidad":
                    soundResId = R.raw.vehiculo_sobrepasa_velocidad;
                    break;
                case "vehiculo_puertas_abiertas":
                    soundResId = R.raw.vehiculo_puertas_abiertas;
                    break;
                case "servidor_online":
                    soundResId = R.raw.servidor_online;
                    break;
                case "servidor_offline":
                    soundResId = R.raw.servidor_offline;
                    break;
                case "router_online":
                    soundResId = R.raw.router_online;
                    break;
                case "router_offline":
                    soundResId = R.raw.router_offline;
                    break;
                case "antena_online":
                    soundResId = R.raw.antena_online;
                    break;
                case "antena_offline":
                    soundResId = R.raw.antena_offline;
                    break;
                case "estacion_online":
                    soundResId = R.raw.estacion_online;
                    break;
                case "estacion_offline":
                    soundResId = R.raw.estacion_offline;
                    break;
                case "ap_online":
                    soundResId = R.raw.ap_online;
                    break;
                case "ap_offline":
                    soundResId = R.raw.ap_offline;
                    break;
                case "nodo_online":
                    soundResId = R.raw.nodo_online;
                    break;
                case "nodo_offline":
                    soundResId = R.raw.nodo_offline;
                    break;
                case "raspberry_pi_online":
                    soundResId = R.raw.raspberry_pi_online;
                    break;
                case "raspberry_pi_offline":
                    soundResId = R.raw.raspberry_pi_offline;
                    break;
                case "asesinato":
                    soundResId = R.raw.asesinato;
                    break;
                case "atropello":
                    soundResId = R.raw.atropello;
                    break;
                case "caida":
                    soundResId = R.raw.caida;
                    break;
                case "choque":
                    soundResId = R.raw.choque;
                    break;
                case "consumo_venta_de_droga":
                    soundResId = R.raw.consumo_venta_de_droga;
                    break;
                case "convulsion":
                    soundResId = R.raw.convulsion;
                    break;
                case "delincuente_conocido":
                    soundResId = R.raw.delincuente_conocido;
                    break;
                case "desaparicion":
                    soundResId = R.raw.desaparicion;
                    break;
                case "dificultad_respiratoria":
                    soundResId = R.raw.dificultad_respiratoria;
                    break;
                case "disparos":
                    soundResId = R.raw.disparos;
                    break;
                case "embarazo":
                    soundResId = R.raw.embarazo;
                    break;
                case "estafa":
                    soundResId = R.raw.estafa;
                    break;
                case "fuga_de_gas":
                    soundResId = R.raw.fuga_de_gas;
                    break;
                case "herido_de_bala":
                    soundResId = R.raw.herido_de_bala;
                    break;
                case "incendio_infraestructura":
                    soundResId = R.raw.incendio_infraestructura;
                    break;
                case "incendio_vehiculares":
                    soundResId = R.raw.incendio_vehiculares;
                    break;
                case "individuo_armado":
                    soundResId = R.raw.individuo_armado;
                    break;
                case "intoxicacion":
                    soundResId = R.raw.intoxicacion;
                    break;
                case "inundacion":
                    soundResId = R.raw.inundacion;
                    break;
                case "invasion_a_domicilio":
                    soundResId = R.raw.invasion_a_domicilio;
                    break;
                case "libadores":
                    soundResId = R.raw.libadores;
                    break;
                case "paro_cardiaco":
                    soundResId = R.raw.paro_cardiaco;
                    break;
                case "persona_sospechosa":
                    soundResId = R.raw.persona_sospechosa;
                    break;
                case "prealerta":
                    soundResId = R.raw.prealerta;
                    break;
                case "prealerta_cancelada":
                    soundResId = R.raw.prealerta_cancelada;
                    break;
                case "prealerta_confirmada":
                    soundResId = R.raw.prealerta_confirmada;
                    break;
                case "quemadura":
                    soundResId = R.raw.quemadura;
                    break;
                case "rina_familiar":
                    soundResId = R.raw.rina_familiar;
                    break;
                case "robo":
                    soundResId = R.raw.robo;
                    break;
                case "riesgo":
                    soundResId = R.raw.riesgo;
                    break;
                case "rescate":
                    soundResId = R.raw.rescate;
                    break;
                case "secuestro":
                    soundResId = R.raw.secuestro;
                    break;
                case "vehiculo_mal_estacionado":
                    soundResId = R.raw.vehiculo_mal_estacionado;
                    break;
                case "violacion":
                    soundResId = R.raw.violacion;
                    break;
                case "volcamiento":
                    soundResId = R.raw.volcamiento;
                    break;
                case "exceso_velocidad":
                    soundResId = R.raw.exceso_velocidad;
                    break;
                case "inbox":
                    soundResId = R.raw.inbox;
                    break;
                case "chat":
                    soundResId = R.raw.chat;
                    break;
                case "camera_policia":
                    soundResId = R.raw.camera_policia;
                    break;
                case "camera_medica":
                    soundResId = R.raw.camera_medica;
                    break;
                case "camera_transito":
                    soundResId = R.raw.camera_transito;
                    break;
                case "camera_bomberos":
                    soundResId = R.raw.camera_bomberos;
                    break;
                case "missing":
                    soundResId = R.raw.missing;
                    break;
                case "missing_pet":
                    soundResId = R.raw.missing_pet;
                    break;
                case "missing_car":
                    soundResId = R.raw.missing_car;
                    break;
                case "perdida_video":
                    soundResId = R.raw.perdida_video;
                    break;
                case "restaura_video":
                    soundResId = R.raw.restaura_video;
                    break;
                case "alteracion_video":
                    soundResId = R.raw.alteracion_video;
                    break;
                case "movimiento_camara":
                    soundResId = R.raw.movimiento_camara;
                    break;
                case "error_disco":
                    soundResId = R.raw.error_disco;
                    break;
                case "acceso_incorrecto":
                    soundResId = R.raw.acceso_incorrecto;
                    break;
                case "lineas_deteccion":
                    soundResId = R.raw.lineas_deteccion;
                    break;
                case "ayuda":
                    soundResId = R.raw.ayuda;
                    break;
                case "vehiculo_sospechoso":
                    soundResId = R.raw.vehiculo_sospechoso;
                    break;
                default:
                    soundResId = R.raw.alert_tone;
                    break;
            }

        }else{

            // Replaces null with an empty string. The sound code is reused later as the channel
            // id, group id and builder group, so it must not be null.
            sonido = "";
            soundResId = R.raw.alert_tone;
        }

        //intent es para cuando la notificacion le hacen click
        Intent notificationIntent = new Intent(getApplication(), MainActivity.class);
        // The action comes only from the data map. If it is absent, the equals calls below throw,
        // the catch swallows it, and the MainActivity intent created above is kept.
        String action = remoteMessage.getData().get("action");
        try
        {
            // The action strings act as keys, not class lookups. A matching string opens the class
            // named in its branch, and that class need not match the string. For example,
            // "...SuscripcionDetailActivity" opens SuscriptionsActivity, and
            // "...EmergenciaActivity" opens the class from the massive package.
            if (action.equals("app.securityapp.securityapp.SuscripcionDetailActivity")) {
                notificationIntent = new Intent(getApplicationContext(), SuscriptionsActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.EmergenciaActivity")) {
                notificationIntent = new Intent(getApplicationContext(), EmergenciaActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.LiveActivity")) {
                notificationIntent = new Intent(getApplicationContext(), LiveActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.LocateActivity")) {
                notificationIntent = new Intent(getApplicationContext(), LocateActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.NetworkLocationActivity")) {
                notificationIntent = new Intent(getApplicationContext(), NetworkLocationActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.Ecu911AsistanceActivity")) {
                notificationIntent = new Intent(getApplicationContext(), Ecu911AsistanceActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.chat.ChatActivity")) {
                notificationIntent = new Intent(getApplicationContext(), ChatActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.ResourceLocationActivity")) {
                notificationIntent = new Intent(getApplicationContext(), ResourceLocationActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.desaparecidos.VerDesaparecidoActivity")) {
                notificationIntent = new Intent(getApplicationContext(), VerDesaparecidoActivity.class);
            }
            else if (action.equals("app.securityapp.securityapp.TrackingPhonesActivity")) {
                notificationIntent = new Intent(getApplicationContext(), TrackingPhonesActivity.class);
            }
            else {
                // Any action that is not one of the screen names above is treated as a package
                // name, and that app's launcher activity is opened; MainActivity stays when no such
                // app is installed.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(action);
                // getLaunchIntentForPackage returns null when no installed app has that package
                // name. The call on it then throws, the catch leaves notificationIntent as
                // MainActivity, and this assignment is never reached.
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent = launchIntent;
            }
        } catch (Exception e) {
            // Any failure while choosing the target only logs. The notification is still posted
            // and opens whatever intent was set before the failure.
            e.printStackTrace();
        }

        // Each data key is copied as a string extra only when present, so the opened screen sees
        // only the keys the server sent. Note that the "message" extra comes from the data key
        // "message", not from the "body" text used for display.
        try {
            if (remoteMessage.getData().get("title") != null) notificationIntent.putExtra("title", remoteMessage.getData().get("title"));
            if (remoteMessage.getData().get("message") != null) notificationIntent.putExtra("message", remoteMessage.getData().get("message"));
            if (remoteMessage.getData().get("suscription_id") != null) notificationIntent.putExtra("suscription_id", remoteMessage.getData().get("suscription_id"));
            if (remoteMessage.getData().get("service_id") != null) notificationIntent.putExtra("service_id", remoteMessage.getData().get("service_id"));
            if (remoteMessage.getData().get("service_code") != null) notificationIntent.putExtra("service_code", remoteMessage.getData().get("service_code"));
            if (remoteMessage.getData().get("service_name") != null) notificationIntent.putExtra("service_name", remoteMessage.getData().get("service_name"));
            // This is the only key whose name changes: the data value "fragment" is delivered to
            // the activity under the extra name "item_id".
            if (remoteMessage.getData().get("fragment") != null) notificationIntent.putExtra("item_id", remoteMessage.getData().get("fragment"));
            if (remoteMessage.getData().get("type") != null) notificationIntent.putExtra("type", remoteMessage.getData().get("type"));
            if (remoteMessage.getData().get("name") != null) notificationIntent.putExtra("name", remoteMessage.getData().get("name"));
            if (remoteMessage.getData().get("contact") != null) notificationIntent.putExtra("contact", remoteMessage.getData().get("contact"));
            if (remoteMessage.getData().get("address") != null) notificationIntent.putExtra("address", remoteMessage.getData().get("address"));
            if (remoteMessage.getData().get("user_id") != null) notificationIntent.putExtra("user_id", remoteMessage.getData().get("user_id"));
            if (remoteMessage.getData().get("tracking_request_id") != null) notificationIntent.putExtra("tracking_request_id", remoteMessage.getData().get("tracking_request_id"));
            if (remoteMessage.getData().get("nota") != null) notificationIntent.putExtra("nota", remoteMessage.getData().get("nota"));
            if (remoteMessage.getData().get("description") != null) notificationIntent.putExtra("description", remoteMessage.getData().get("description"));
            if (remoteMessage.getData().get("phone") != null) notificationIntent.putExtra("phone", remoteMessage.getData().get("phone"));
            if (remoteMessage.getData().get("cargo") != null) notificationIntent.putExtra("cargo", remoteMessage.getData().get("cargo"));
            if (remoteMessage.getData().get("emergency_id") != null) notificationIntent.putExtra("emergency_id", remoteMessage.getData().get("emergency_id"));
            if (remoteMessage.getData().get("desaparecido_id") != null) notificationIntent.putExtra("desaparecido_id", remoteMessage.getData().get("desaparecido_id"));
            if (remoteMessage.getData().get("rtsp") != null) notificationIntent.putExtra("rtsp", remoteMessage.getData().get("rtsp"));
            if (remoteMessage.getData().get("device_id") != null) notificationIntent.putExtra("device_id", remoteMessage.getData().get("device_id"));
            if (remoteMessage.getData().get("nodo_id") != null) notificationIntent.putExtra("nodo_id", remoteMessage.getData().get("nodo_id"));
            if (remoteMessage.getData().get("filename") != null) notificationIntent.putExtra("filename", remoteMessage.getData().get("filename"));
            if (remoteMessage.getData().get("video") != null) notificationIntent.putExtra("video", remoteMessage.getData().get("video"));
            if (remoteMessage.getData().get("avatar") != null) notificationIntent.putExtra("avatar", remoteMessage.getData().get("avatar"));
            if (remoteMessage.getData().get("image") != null) notificationIntent.putExtra("image", remoteMessage.getData().get("image"));
            if (remoteMessage.getData().get("lat") != null) notificationIntent.putExtra("lat", remoteMessage.getData().get("lat"));
            if (remoteMessage.getData().get("lng") != null) notificationIntent.putExtra("lng", remoteMessage.getData().get("lng"));
            if (remoteMessage.getData().get("speed") != null) notificationIntent.putExtra("speed", remoteMessage.getData().get("speed"));
            if (remoteMessage.getData().get("created") != null) notificationIntent.putExtra("created", remoteMessage.getData().get("created"));
            if (remoteMessage.getData().get("device_camera_id") != null) notificationIntent.putExtra("device_camera_id", remoteMessage.getData().get("device_camera_id"));
            if (remoteMessage.getData().get("network_id") != null) notificationIntent.putExtra("network_id", remoteMessage.getData().get("network_id"));
            if (remoteMessage.getData().get("rol") != null) notificationIntent.putExtra("rol", remoteMessage.getData().get("rol"));
            if (remoteMessage.getData().get("image_filename") != null) notificationIntent.putExtra("image_filename", remoteMessage.getData().get("image_filename"));
            if (remoteMessage.getData().get("sound_filename") != null) notificationIntent.putExtra("sound_filename", remoteMessage.getData().get("sound_filename"));
            if (remoteMessage.getData().get("video_filename") != null) notificationIntent.putExtra("video_filename", remoteMessage.getData().get("video_filename"));

        }catch (NullPointerException e) {
            // A null while copying extras stops the copying at that point. Extras already added
            // stay on the intent.
            System.out.print(e.getMessage());
        }

        /*1. Crear el canal de notificacion */
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels and groups exist only from Android 8 (API 26). Below that, the
        // builder's own setSound further down decides the tone, and the channel id passed to the
        // builder is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Usage NOTIFICATION makes the channel sound play on the notification volume stream.
            // The same attributes are attached to the channel sound set below.
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();


            // One group is created per sound code, with the message title as its visible name.
            // createNotificationChannelGroups takes a list, hence the one-element list.
            List<NotificationChannelGroup> g = new ArrayList<>();
            // The id of the group.
            String groupId = sonido;
            // The user visible name of the group.
            CharSequence groupName = title;
            NotificationChannelGroup group = new NotificationChannelGroup(groupId, groupName);
            g.add(group);

            notificationManager.createNotificationChannelGroups(g);


            // Default importance lets the channel play its sound and show in the status bar
            // without a heads-up popup.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id is the sound code, and the builder further down posts to the same id.
            // Every message with the same code therefore lands in the same channel. Android fixes
            // a channel's sound when it is first created, so later calls with that id update the
            // name and description but keep the original tone.
            NotificationChannel notificationChannel = new NotificationChannel(sonido, title, importance);


            // The channel description shown in system settings is the body of whichever message
            // last created or updated this channel.
            String description = message;
            notificationChannel.setDescription(description);
            // el grupo se crea en base al código del sonido
            String channelGroup = sonido;
            notificationChannel.setGroup(channelGroup);
            // The light and vibration settings take effect only when the channel is first created,
            // like its sound.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            // Pattern in milliseconds: wait 0, vibrate 500, pause 100, vibrate 10. The result is
            // one long buzz with a brief tick after it.
            notificationChannel.setVibrationPattern(new long[]{0, 500, 100, 10});
            notificationChannel.enableVibration(true);
            // The sound is addressed by numeric resource id in an android.resource URI built from
            // this app's package name. The switch above therefore decides which raw file plays on
            // a new channel.
            notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + soundResId), attributes);
            // The channel must exist before notify is called with its id, so this runs before the
            // builder is posted.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Expanded style that shows the full message instead of one truncated line. The builder
        // below turns the title, text, sound, group (the sound code) and counter into the
        // notification. Its setSound applies only below Android 8, where there are no channels.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);

        // la actividad se abre en una tarea nueva, limpiando la tarea previa
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code differs for every notification, so a new message does not reuse an
        // earlier PendingIntent that carries the old extras. Android 12 and later require a
        // mutability flag to be given explicitly.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                (int) System.nanoTime(),
                notificationIntent,
                PendingIntent.FLAG_MUTABLE);



        /*2. Compilar la notificacion */
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, sonido)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(bigTextStyle)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + soundResId))
                .setGroup(sonido)
                .setNumber(contador) // numero para mostrar en el contador
                .setContentIntent(pendingIntent)
        ;

        // Name of the picture to fetch, if any. When a picture loads, BigPictureStyle replaces the
        // BigTextStyle set on the builder, so the expanded view then shows the image instead of
        // the long text. The notify call at the end uses an id from System.nanoTime() cast to int,
        // so a later message normally adds a new entry rather than replacing this one.
        String img = "";

        //Si la noticia incluye fotografía se agrega la imagen a la notificación
        if (remoteMessage.getData().get("photo") != null) try {
            // "photo" is checked before "image_filename". When both are sent, only the photo is
            // fetched.
            img = remoteMessage.getData().get("photo");
            // Picasso's get() downloads synchronously and returns the bitmap. This works here only
            // because the messaging service runs this method off the main thread.
            final Bitmap bitmap = Picasso.get().load(images_url + img).get();
            // This runs only after a successful download. On IOException the text style stays and
            // the notification is still posted.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        } catch (IOException e) { e.printStackTrace();}

        else if (remoteMessage.getData().get("image_filename") != null) try {
            // Fallback picture key, used only when no "photo" key exists. The same value was also
            // copied to the intent as the "image_filename" extra above.
            img = remoteMessage.getData().get("image_filename");
            // Fetched with the same base prefix and the same blocking download as the photo path
            // above.
            final Bitmap bitmap = Picasso.get().load(images_url + img).get();
            // As with the photo, a failed fetch leaves the big text style in place, and the
            // notification is posted either way by the notify call below.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        } catch (IOException e) { e.printStackTrace();}

        /*3. mostrar la notificacion */
        notificationManager.notify(
                (int) System.nanoTime(),
                builder.build());

    }



}
