/*
 * Holds the app-wide state that every screen reaches through the Application object. This includes
 * the chosen subscription, user, device, node and tracker, the camera list and the live-view
 * layout. It also keeps references that screens store so that pickers and other screens can call
 * their methods directly. onCreate configures the Fresco image pipeline once per process before
 * any screen runs. getSocket lazily builds a single socket.io client that all callers share. The
 * public fields are plain and unsynchronised, so each screen reads and writes them directly; only
 * the socket's creation is guarded by a lock.
 */
package app.securityapp.securityapp;

import android.app.Application;

import app.securityapp.securityapp.botones.BotonesActivity;
import app.securityapp.securityapp.cameras.CamerasActivity;
import app.securityapp.securityapp.chat.ChatFragment;
import app.securityapp.securityapp.desaparecidos.AddDesaparecidoActivity;
import app.securityapp.securityapp.desaparecidos.DesaparecidosActivity;
import app.securityapp.securityapp.desaparecidos.DesaparecidosFragment;
import app.securityapp.securityapp.desaparecidos.HistorialDesaparecidosActivity;
import app.securityapp.securityapp.desaparecidos.HistorialDesaparecidosFragment;
import app.securityapp.securityapp.dialogs.AddNetworkFragment;
import app.securityapp.securityapp.gps.GpsActivity;
import app.securityapp.securityapp.model.Device;
import app.securityapp.securityapp.model.Nodo;
import app.securityapp.securityapp.model.Suscription;
import app.securityapp.securityapp.model.Tracker;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.VideoCamera;
import app.securityapp.securityapp.network.NetworkActivity;
import app.securityapp.securityapp.phones.EmergencyPhonesActivity;
import app.securityapp.securityapp.reporte.EquiposFragment;
import app.securityapp.securityapp.reporte.NodosFragment;
import app.securityapp.securityapp.usuarios.AddPersonaActivity;
import app.securityapp.securityapp.usuarios.UsuariosActivity;
import app.securityapp.securityapp.video.ListVideoCamerasActivity;
import app.securityapp.securityapp.video.ListVideoDevicesActivity;
import app.securityapp.securityapp.video.OneSplitFragment;
import app.securityapp.securityapp.video.VideoDevicesActivity;
import app.securityapp.securityapp.video.ViewPagerFragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.net.URISyntaxException;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The application object. Screens reach it with (CSEDnet) getApplication() and share through it
 * the selected items, the screens that others call back, and one socket.io client.
 */
public class CSEDnet extends Application {

    /**
     * Null until the first getSocket call; after that the same instance is returned for the rest
     * of the process.
     */
    private Socket mSocket;

    // Shared state
    public Suscription currentSuscription;
    public User currentUser;
    public Device currentDevice;
    public Nodo currentNodo;
    public Tracker currentTracker;
    public List<VideoCamera> videoCameras;
    public int cameraIndex;
    /** Cameras per page of the live view: 0, 1, 4, 9 or 16. */
    public int split;
    public String suscription_id;
    public int totalUsuarios;
    public boolean tracking_enabled;

    // Screens that register themselves so that others can call them back
    public MainActivity mainActivity;
    public ProfileActivity profileActivity;
    public SingupActivity singupActivity;
    public SuscriptionActivity suscriptionActivity;
    public SuscriptionsActivity suscriptionsActivity;
    public AddPersonaActivity addPersonaActivity;
    public AddDesaparecidoActivity addDesaparecidoActivity;
    public DesaparecidosActivity desaparecidosActivity;
    public HistorialDesaparecidosActivity historialDesaparecidosActivity;
    public DesaparecidosFragment desaparecidosFragment;
    public HistorialDesaparecidosFragment historialDesaparecidosFragment;
    public UsuariosActivity usuariosActivity;
    public NodosFragment nodosFragment;
    public GeoFragment geoFragment;
    public EquiposFragment equiposFragment;
    public AddNetworkFragment addNetworkFragment;
    public NetworkActivity networkActivity;
    public BotonesActivity botonesActivity;
    public CamerasActivity camerasActivity;
    public EmergencyPhonesActivity emergencyPhonesActivity;
    public GpsActivity gpsActivity;
    public VideoStreamFragment videoStreamFragment;
    public ChatFragment chatFragment;
    public ListVideoDevicesActivity listVideoDevicesActivity;
    public ListVideoCamerasActivity listVideoCamerasActivity;
    public VideoDevicesActivity videoDevicesActivity;
    public OneSplitFragment oneSplitFragment;
    public ViewPagerFragment viewPagerFragment;

    @Override
    public void onCreate() {
        // super.onCreate runs first, and Fresco is set up here because its image views cannot load
        // anything until Fresco.initialize has been called.
        super.onCreate();
        // Java-only image pipeline: no native memory chunks, transcoder or decoders are needed.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Application.onCreate runs once per process, so the pipeline is initialized exactly once,
        // before any activity is created.
        Fresco.initialize(this, config);
    }

    /**
     * The one socket.io client of the app, made on first use from R.string.socket_url. It is not
     * connected here: callers connect it and add their listeners.
     */
    public synchronized Socket getSocket() {
        // The method is synchronized on the application instance, so two threads asking at the
        // same moment cannot both see null and build two clients.
        if (mSocket == null) {
            try {
                // IO.socket only parses the URL and builds the client; no connection is opened
                // until a caller connects it.
                mSocket = IO.socket(getString(R.string.socket_url));
            } catch (URISyntaxException e) {
                // The checked exception is rethrown unchecked so the method keeps a plain
                // signature; a malformed socket_url fails on the first call.
                throw new RuntimeException(e);
            }
        }
        return mSocket;
    }
}
