/*
 * Plays up to four camera streams side by side, one per player view, chosen from the application's
 * camera list as a page of four set by the application's current camera index. onCreateView wires
 * each slot to a Cam, creates a PlayerCallBacks for every loaded slot, and opens its stream
 * through playerConnect. Status notifications from a player are turned into messages on that
 * callback's handler, which shows or hides the slot's progress bar and closes, or closes and
 * reopens, the player. The lists playersView, progressBar, callBacks and messages are all indexed
 * by slot number 0 to 3. onDestroyView drops pending messages before closing the players.
 */
package app.securityapp.securityapp.video;

import android.graphics.Color;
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

public class FourSplitFragment extends Fragment {

    /**
     * Always holds the four player views in slot order after onCreateView, even when fewer cameras
     * are loaded.
     */
    private List<MediaPlayer> playersView = new ArrayList<>();
    private List<ProgressBar> progressBar = new ArrayList<>();
    /**
     * Holds one callback per loaded camera, in slot order, so callBacks.get(index) matches the
     * slot passed to playerConnect.
     */
    private List<PlayerCallBacks> callBacks = new ArrayList<>();
    private Handler handler = new Handler();
    private List<Cam> cams;
    private CSEDnet csednet;

    /**
     * Per slot, the message code last sent for that slot, so the next status can remove its
     * still-pending predecessor; starts at 0 for every slot.
     */
    private List<Integer> messages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_four_split, container, false);

        // The shared application object carries the camera list, the page index and the activity
        // that handles clicks.
        csednet = (CSEDnet) getActivity().getApplication();

        playersView.clear();
        progressBar.clear();
        callBacks.clear();
        messages.clear();

        SharedSettings.getInstance(getActivity()).loadPrefSettings();
        SharedSettings.getInstance().savePrefSettings();

        MediaPlayer pv1 = (MediaPlayer) view.findViewById(R.id.playerView1);
        ProgressBar pb1 = (ProgressBar) view.findViewById(R.id.loading_progress1);
        playersView.add(pv1);
        progressBar.add(pb1);

        MediaPlayer pv2 = (MediaPlayer) view.findViewById(R.id.playerView2);
        ProgressBar pb2 = (ProgressBar) view.findViewById(R.id.loading_progress2);
        playersView.add(pv2);
        progressBar.add(pb2);

        MediaPlayer pv3 = (MediaPlayer) view.findViewById(R.id.playerView3);
        ProgressBar pb3 = (ProgressBar) view.findViewById(R.id.loading_progress3);
        playersView.add(pv3);
        progressBar.add(pb3);

        MediaPlayer pv4 = (MediaPlayer) view.findViewById(R.id.playerView4);
        ProgressBar pb4 = (ProgressBar) view.findViewById(R.id.loading_progress4);
        playersView.add(pv4);
        progressBar.add(pb4);

        cams = new ArrayList<>();

        // Example: cameraIndex 2 gives start 8 and covers cameras 8 to 11; with only 10 cameras,
        // cameras 8 and 9 fill slots 0 and 1, and slots 2 and 3 get no stream.
        int start = csednet.cameraIndex * 4;
        int maxIndex = start + 4;
        int j = 0;

        for(int i = start; i < maxIndex; i++) {
            if(i < csednet.videoCameras.size()) {
                Cam cam = new Cam();
                cam.setIndex(j);
                cam.setRtsp(csednet.videoCameras.get(i).getRtsp());
                // j counts only cameras that exist, so it stays between 0 and 3 and the final
                // branch is slot 3.
                if(j==0) {
                    cam.setPlayer(pv1);
                } else if( j==1) {
                    cam.setPlayer(pv2);
                } else if (j==2) {
                    cam.setPlayer(pv3);
                } else {
                    cam.setPlayer(pv4);
                }
                cams.add(cam);
                j++;
            }
        }

        // Filled before any callback is created, because Status reads and writes this list by
        // slot.
        for (int i=0; i < playersView.size(); i++) {
            messages.add(0);
        }

        // The callback must be added before playerConnect, which looks it up with
        // callBacks.get(index).
        for (Cam c : cams) {
            callBacks.add( new PlayerCallBacks(c.getIndex(), c.getPlayer(), c.getRtsp()));
            playerConnect(c.getIndex(), c.getRtsp());
        }

        for (int i=0; i < playersView.size(); i++) {

            // The tag is the slot number, which the click listener hands to the activity.
            playersView.get(i).setTag(i);
            playersView.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    csednet.videoDevicesActivity.onVideoClick((Integer)v.getTag());
                }
            });

            SharedSettings p = SharedSettings.getInstance();

            // The aspect ratio mode is forced to 0 and saved on every pass, then applied to each
            // view's config; streams were already opened above with the mode as loaded.
            p.rendererAspectRatioMode = 0;
            SharedSettings.getInstance().savePrefSettings();

            playersView.get(i).getConfig().setAspectRatioMode(p.rendererAspectRatioMode);
            playersView.get(i).getConfig().setAspectRatioZoomModePercent(SharedSettings.getInstance().rendererAspectRatioZoomModePercent);
            playersView.get(i).UpdateView();
        }

        return view;
    }

    public void showProgressView(int index) {
        progressBar.get(index).setVisibility(View.VISIBLE);
    }

    public void hideProgressView(int index) {
        progressBar.get(index).setVisibility(View.GONE);
    }

    /**
     * Opening and Closing count as busy; the handler skips Close or reconnect in those states so a
     * transition already under way is not interrupted. A null view is never busy.
     */
    public boolean isPlayerBusy(int index) {
        return playersView.get(index) != null && (playersView.get(index).getState() == MediaPlayer.PlayerState.Closing || playersView.get(index).getState() == MediaPlayer.PlayerState.Opening);
    }

    /**
     * Last error condition seen for a slot; Eos keeps a repeated end notification from closing the
     * player twice.
     */
    public enum PlayerStatesError {
        None,
        Disconnected,
        Eos
    }

    /**
     * Receives player notifications for one slot and keeps that slot's index, player and stream
     * address so it can reopen the same stream.
     */
    public class PlayerCallBacks implements MediaPlayer.MediaPlayerCallback{
        public static final String TAG = "PlayerCallBack";
        public PlayerStatesError player_state_error = PlayerStatesError.None;
        private int index;
        private MediaPlayer player;
        private String rtsp;

        public PlayerCallBacks(int index, MediaPlayer player, String rtsp) {
            this.index = index;
            this.player = player;
            this.rtsp = rtsp;
        }

        /**
         * Logs the code, marks the slot Disconnected for some codes, and forwards every recognised
         * code to this callback's handler, which does the UI work. Always returns 0.
         */
        @Override
        public int Status(final int arg) {

            Log.i(TAG, "=Status arg=" + arg);
            MediaPlayer.PlayerNotifyCodes e = MediaPlayer.PlayerNotifyCodes.forValue(arg);

            // handler here is this callback's own field, not the fragment's. Codes that forValue
            // cannot map give null and are dropped.
            if(handler != null && e != null) {

                if(player != null) {
                    Log.i(TAG, "Current state:" + player.getState());
                }

                // case values are ordinals of MediaPlayer.PlayerNotifyCodes
                switch (e.ordinal()) {
                    case 3:
                    case 6:
                    case 10:
                    case 18:
                    case 20:
                        player_state_error = PlayerStatesError.Disconnected;
                        break;

                    default:
                        break;
                }//end switch

                // All status messages use what 1; removing the slot's last code first means only
                // the newest unhandled status stays queued.
                Message streamMessage = new Message();
                streamMessage.obj = e;
                streamMessage.what = 1;
                handler.removeMessages(messages.get(index));
                messages.set(index, streamMessage.what);
                handler.sendMessage(streamMessage);
            }
            return 0;
        }//end Status

        @Override
        public int OnReceiveData(ByteBuffer data, int size, long pts) {
            return 0;
        }

        /**
         * Built on the thread that creates the callback, so handleMessage runs on that thread's
         * looper and can touch the progress bars.
         */
        public Handler handler = new Handler() {
            String strText = "Status:";
            @Override
            public void handleMessage(Message msg) {
                MediaPlayer.PlayerNotifyCodes arg = (MediaPlayer.PlayerNotifyCodes)msg.obj;
                Log.e(TAG, "Notify: " + arg);

                // case values are ordinals of MediaPlayer.PlayerNotifyCodes
                switch (arg.ordinal()) {

                    // Only this code shows the progress bar; the cases below hide it.
                    case 16: {
                        player_state_error = PlayerStatesError.None;
                        showProgressView(index);
                    }
                    break;
                    case 5: {
                        player_state_error = PlayerStatesError.None;
                        hideProgressView(index);
                    }
                    break;
                    case 8: {
                        hideProgressView(index);
                        System.gc();
                        break;
                    }
                    case 9: {
                        hideProgressView(index);
                        break;
                    }
                    case 3:
                    case 6:
                    case 10:
                    case 18: {
                        player_state_error = PlayerStatesError.Disconnected;
                        hideProgressView(index);
                    }
                    break;
                    case 19: {
                        hideProgressView(index);
                        break;
                    }
                    case 21:
                    case 36:
                    case 39:
                    case 48:
                    case 50:
                        // Closes the player only when it is not already opening or closing.
                        if(!isPlayerBusy(index)) {
                            Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
                            player.Close();
                        }
                        break;

                    // The first end notification sets Eos and closes; later ones are ignored until
                    // a status of 16 or 5 resets the error to None.
                    case 11:
                        if((!isPlayerBusy(index)) && player_state_error != PlayerStatesError.Eos) {
                            player_state_error = PlayerStatesError.Eos;
                            player.Close();
                        }
                        break;

                    // Closes and then reopens the same stream address, so this code leads to a
                    // reconnect.
                    case 20:
                        if(!isPlayerBusy(index)) {
                            player.Close();
                            playerConnect(index, rtsp);
                        }
                        break;

                    default: {
                        break;
                    }
                }//end switch
                strText += " " + arg;
            }
        };
    }

    /**
     * Reads connection, decoder and renderer options from the shared settings, closes whatever the
     * slot is playing, and opens rtsp with this slot's callback. A null view is skipped.
     */
    private void playerConnect(int index, String rtsp) {
        if (playersView.get(index) == null) {
            return;
        }
        // Closing first lets the same view be reopened on a reconnect.
        playersView.get(index).Close();

        SharedSettings p = SharedSettings.getInstance();

        int connectionProtocol = p.connectionProtocol;
        int connectionDetectionTime = p.connectionDetectionTime;
        int connectionBufferingTime = p.connectionBufferingTime;
        int decoderType = p.decoderType;
        int rendererType = p.rendererType;
        int rendererEnableColorVideo = p.rendererEnableColorVideo;
        int rendererAspectRatioMode = p.rendererAspectRatioMode ;
        int synchroEnable = p.synchroEnable;
        int synchroNeedDropVideoFrames = p.synchroNeedDropVideoFrames ;
        int backgroundColor = Color.BLACK;

        playersView.get(index).backgroundColor(backgroundColor);
        playersView.get(index).Open(rtsp, connectionProtocol, connectionDetectionTime,
                connectionBufferingTime, decoderType, rendererType, synchroEnable,
                synchroNeedDropVideoFrames, rendererEnableColorVideo, rendererAspectRatioMode, playersView.get(index).getConfig().getDataReceiveTimeout(),
                p.decoderNumberOfCpuCores, callBacks.get(index));
    }

    @Override
    public void onDestroyView() {
        // Pending messages are cleared first so no handler code runs against closed players or
        // removed progress bars.
        for (PlayerCallBacks cb : callBacks) {
            cb.handler.removeCallbacksAndMessages(null);
        }
        for (MediaPlayer player : playersView) {
            if (player != null) {
                player.Close();
            }
        }
        super.onDestroyView();
    }
}
