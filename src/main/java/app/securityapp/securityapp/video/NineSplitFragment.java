/*
 * Shows up to nine RTSP camera streams side by side, one per MediaPlayer tile, for the page of
 * cameras selected by the application's cameraIndex. onCreateView gathers the nine players and
 * their spinners into parallel lists. It then builds a Cam for each stream on the page and gives
 * each one a PlayerCallBacks before calling playerConnect to open it. Player notifications reach
 * Status, which posts them to that callback's Handler; handleMessage then shows or hides the
 * tile's spinner, closes the player or reopens it. Every list is indexed by tile position 0–8, and
 * onDestroyView drops pending messages and closes the players.
 */
package app.securityapp.securityapp.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Cam;
import app.securityapp.securityapp.util.SharedSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import veg.mediaplayer.sdk.MediaPlayer;

public class NineSplitFragment extends Fragment {

    public enum PlayerStatesError {None, Disconnected, Eos}

    /**
     * Parallel lists indexed by tile position; after onCreateView playersView and progressBar hold
     * nine entries each, while callBacks holds one per stream actually opened.
     */
    public List<MediaPlayer> playersView = new ArrayList<>();
    public List<ProgressBar> progressBar = new ArrayList<>();
    public List<PlayerCallBacks> callBacks = new ArrayList<>();
    /**
     * Per tile, the Message.what last posted for it, which Status reads and replaces under a lock
     * on this list.
     */
    public List<Integer> messages = new ArrayList<>();

    private CSEDnet csednet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nine_split, container, false);

        // The application object supplies the camera list, the page number and the activity that
        // receives tile clicks.
        csednet = (CSEDnet) getActivity().getApplication();
        // The same fragment can create its view again, so clearing keeps each list at nine entries
        // and keeps index k pointing at tile k.
        playersView.clear();
        progressBar.clear();
        callBacks.clear();
        messages.clear();
        // Settings are loaded here, before any playerConnect call reads connection options from
        // the shared instance.
        SharedSettings.getInstance(getActivity()).loadPrefSettings();
        SharedSettings.getInstance().savePrefSettings();

        // The order of these adds fixes the tile index: playerView1 is index 0 and playerView9 is
        // index 8.
        MediaPlayer playerView = view.findViewById(R.id.playerView1);
        ProgressBar progress = view.findViewById(R.id.loading_progress1);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView2);
        progress = view.findViewById(R.id.loading_progress2);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView3);
        progress = view.findViewById(R.id.loading_progress3);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView4);
        progress = view.findViewById(R.id.loading_progress4);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView5);
        progress = view.findViewById(R.id.loading_progress5);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView6);
        progress = view.findViewById(R.id.loading_progress6);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView7);
        progress = view.findViewById(R.id.loading_progress7);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView8);
        progress = view.findViewById(R.id.loading_progress8);
        playersView.add(playerView);
        progressBar.add(progress);

        playerView = view.findViewById(R.id.playerView9);
        progress = view.findViewById(R.id.loading_progress9);
        playersView.add(playerView);
        progressBar.add(progress);

        List<Cam> cams = new ArrayList<>();
        int c = 0;
        // Selects page cameraIndex in steps of nine; with cameraIndex 1 and 12 cameras, i runs 9
        // to 17 but only 9, 10 and 11 exist, giving tiles 0, 1 and 2.
        for(int i = csednet.cameraIndex * 9; i < (csednet.cameraIndex * 9) + 9; i++){
            if(i < csednet.videoCameras.size()) {
                Cam cam = new Cam();
                cam.setIndex(c);
                cam.setRtsp(csednet.videoCameras.get(i).getRtsp());
                // c counts only cameras that exist and stays below 9, so this chain always picks
                // playersView.get(c).
                if (c == 0) {
                    cam.setPlayer(playersView.get(0));
                } else if (c == 1) {
                    cam.setPlayer(playersView.get(1));
                } else if (c == 2) {
                    cam.setPlayer(playersView.get(2));
                } else if (c == 3) {
                    cam.setPlayer(playersView.get(3));
                } else if (c == 4) {
                    cam.setPlayer(playersView.get(4));
                } else if (c == 5) {
                    cam.setPlayer(playersView.get(5));
                } else if (c == 6) {
                    cam.setPlayer(playersView.get(6));
                } else if (c == 7) {
                    cam.setPlayer(playersView.get(7));
                } else {
                    cam.setPlayer(playersView.get(8));
                }
                cams.add(cam);
                c++;
            }
        }
        // Seeds every tile with 0 so that Status can call messages.get(index) for any tile.
        for (int i = 0; i < playersView.size(); i++) {
            messages.add(0);
        }
        // Callbacks are added in tile order, so callBacks.get(k) belongs to tile k; each must be
        // added before playerConnect, which passes callBacks.get(k) to Open.
        for (Cam cam : cams) {
            callBacks.add(new PlayerCallBacks(cam.getIndex(),cam.getPlayer(),cam.getRtsp()));
            playerConnect(cam.getIndex(),cam.getRtsp());
        }

        // All nine tiles get a listener, including empty ones, and the tag carries the tile index
        // handed to onVideoClick.
        for(int i = 0;i<playersView.size();i++){
            playersView.get(i).setTag(i);
            playersView.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    csednet.videoDevicesActivity.onVideoClick((int)v.getTag());
                }
            });
        }

        return view;
    }


    /**
     * Receives one tile's player notifications and turns them into UI updates and reconnects for
     * that tile's index, player and URL.
     */
    public class PlayerCallBacks implements MediaPlayer.MediaPlayerCallback {

        public static final String TAG = "PlayerCallBack";

        /**
         * Set by both Status and the handler; the Eos value stops code 11 from closing the player
         * again until code 16 or 5 resets it to None.
         */
        public PlayerStatesError player_state_error = PlayerStatesError.None;

        @Override
        public int OnReceiveData(ByteBuffer buffer, int size, long timeStamp) {
            // Received media data is ignored and 0 is returned.
            return 0;
        }

        public PlayerCallBacks(int index, MediaPlayer player, String rtsp) {
            this.index = index;
            this.player = player;
            this.rtsp = rtsp;
        }

        private int index;
        private MediaPlayer player;
        private String rtsp;

        /**
         * May be called on the player's own thread, so it only records the error state and
         * forwards the code to the handler.
         */
        @Override
        public int Status(int arg) {
            Log.i("PlayerCallBack", "=Status arg=" + arg);

            MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(arg);
            if (handler != null && code != null) {

                if (player != null) {
                    Log.i(TAG, "Current state:" + player.getState());
                }

                // These notify codes (by ordinal) mark the stream as lost before being handed on
                switch (code.ordinal()) {
                    // These ordinals set Disconnected at once, before the queued message is
                    // handled; ordinal 20 is set here but not in the handler.
                    case 3:
                    case 6:
                    case 10:
                    case 18:
                    case 20:
                        player_state_error = PlayerStatesError.Disconnected;
                        break;
                    default:
                        break;
                }

                final Handler parent_handler = handler;

                Message m = new Message();
                m.obj = code;
                // Every message uses what 1, so after the first notification the value stored in
                // messages is always 1.
                m.what = 1;

                // Removes queued messages whose what equals the stored value, so only the newest
                // status for this tile waits in the queue; the first call stores 1 in place of the
                // seed 0.
                synchronized (messages) {
                    parent_handler.removeMessages(messages.get(index));
                    messages.set(index, m.what);
                }

                parent_handler.sendMessage(m);
            }
            return 0;
        }

        /**
         * The no-argument Handler is bound to the looper of the thread that builds the callback,
         * which is onCreateView's thread, so handleMessage can change views.
         */
        public Handler handler = new Handler() {
            String strText = "Status:";

            @Override public void handleMessage(Message msg) {
                MediaPlayer.PlayerNotifyCodes code = (MediaPlayer.PlayerNotifyCodes)msg.obj;
                Log.e(TAG, "Notify: " + code);

                // Dispatch on the ordinal of the notify code
                switch (code.ordinal()) {

                    // Clears the error state and shows this tile's spinner.
                    case 16:
                        player_state_error = PlayerStatesError.None;

                        showProgressView(index);

                        break;

                    // Clears the error state and hides the spinner.
                    case 5:
                        player_state_error = PlayerStatesError.None;

                        hideProgressView(index);

                        break;

                    case 8:
                        hideProgressView(index);
                        // Hides the spinner and also asks the runtime to collect garbage.
                        System.gc();
                        break;

                    case 9:
                        hideProgressView(index);
                        break;

                    // Marks the stream disconnected and hides the spinner without reopening it.
                    case 3:
                    case 6:
                    case 10:
                    case 18:
                        player_state_error = PlayerStatesError.Disconnected;
                        hideProgressView(index);
                        break;

                    case 19:
                        hideProgressView(index);
                        break;

                    case 21:
                    case 36:
                    case 39:
                    case 48:
                    case 50:
                        // The player is closed only when it is not already opening or closing.
                        if (!isPlayerBusy(index)) {
                            Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
                            player.Close();
                        }
                        break;

                    case 11:
                        // Closes once per end of stream: the Eos check skips repeats until code 16
                        // or 5 sets the state back to None.
                        if (!isPlayerBusy(index) &&
                                (player_state_error != PlayerStatesError.Eos)) {
                            player_state_error = PlayerStatesError.Eos;
                            player.Close();
                        }
                        break;

                    case 20:
                        // Reopens the same URL on the same tile through playerConnect, unless the
                        // player is already opening or closing.
                        if (!isPlayerBusy(index)) {
                            player.Close();
                            playerConnect(index,rtsp);
                        }
                        break;

                    default:
                        break;
                }
                strText += " " + code;
            }
        };
    }

    public void showProgressView(int k) {
        progressBar.get(k).setVisibility(View.VISIBLE);
    }

    public void hideProgressView(int k) {
        progressBar.get(k).setVisibility(View.GONE);
    }

    public boolean isPlayerBusy(int k) {
        // A tile counts as busy only while its player is Closing or Opening; a null player is
        // never busy.
        return (playersView.get(k) != null) && ((playersView.get(k).getState() == MediaPlayer.PlayerState.Closing) ||
                (playersView.get(k).getState() == MediaPlayer.PlayerState.Opening));
    }

    /**
     * Opens rtsp on tile k with the stored connection settings; k must have a callback in
     * callBacks, which holds for every index built in onCreateView.
     */
    public void playerConnect(int k,String rtsp) {

        if (playersView.get(k) == null){
            return;
        }

        // Any current session on the tile is closed before the new Open.
        playersView.get(k).Close();
        SharedSettings settings = SharedSettings.getInstance();
        int protocol = settings.connectionProtocol;
        int detectionTime = settings.connectionDetectionTime;
        int bufferingTime = settings.connectionBufferingTime;
        int decoderType = settings.decoderType;
        int rendererType = settings.rendererType;
        int synchroEnable = settings.synchroEnable;
        int synchroNeedDropVideoFrames = settings.synchroNeedDropVideoFrames;
        int enableColorVideo = settings.rendererEnableColorVideo;
        int aspectRatioMode = settings.rendererAspectRatioMode;

        // 0xFF000000 is opaque black in ARGB, used as the tile background.
        playersView.get(k).backgroundColor(0xFF000000);
        // The data receive timeout comes from the player's own config rather than from the
        // settings, and the tile's callback is passed last to receive its notifications.
        playersView.get(k).Open(
                rtsp,
                protocol,
                detectionTime,
                bufferingTime,
                decoderType,
                rendererType,
                synchroEnable,
                synchroNeedDropVideoFrames,
                enableColorVideo,
                aspectRatioMode,
                playersView.get(k).getConfig().getDataReceiveTimeout(),
                settings.decoderNumberOfCpuCores,
                callBacks.get(k));
    }

    @Override
    public void onDestroyView() {
        // Pending messages are dropped first so no queued status touches spinners after the view
        // is gone.
        for (PlayerCallBacks cb : callBacks) {
            cb.handler.removeCallbacksAndMessages(null);
        }
        // Then every tile's player is closed, including tiles that never opened a stream.
        for (MediaPlayer player : playersView) {
            if (player != null) {
                player.Close();
            }
        }
        super.onDestroyView();
    }
}
