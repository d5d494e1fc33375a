/*
 * Plays one page of up to sixteen camera streams, each in its own MediaPlayer slot with a loading
 * spinner. onCreateView collects the sixteen players and spinners in slot order, then picks the
 * cameras for the page given by the application's cameraIndex. It opens each of those cameras
 * through playerConnect, with a PlayerCallBacks bound to the same slot. Each callback relays the
 * player's notification codes through its own Handler, which shows or hides the slot's spinner,
 * closes the player, or reopens the same URL. A slot number indexes playersView, progressBar,
 * callBacks and messages alike, so those lists must keep the same slot order.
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

public class SixteenSplitFragment extends Fragment {

    /**
     * Application object; supplies the camera list, the page number (cameraIndex) and the activity
     * that receives slot clicks.
     */
    private CSEDnet csednet;

    /**
     * Position i holds the player for slot i (0 to 15); playerConnect, isPlayerBusy and
     * onDestroyView all look players up by that slot number.
     */
    public List<MediaPlayer> playersView = new ArrayList<MediaPlayer>();
    public List<ProgressBar> progressBar = new ArrayList<ProgressBar>();
    public List<SixteenSplitFragment.PlayerCallBacks> callBacks = new ArrayList<SixteenSplitFragment.PlayerCallBacks>();
    /**
     * For each slot, the what value last sent to that slot's handler, which Status removes before
     * queuing the next notification.
     */
    public List<Integer> messages = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sixteen_split, container, false);

        csednet = (CSEDnet) getActivity().getApplication();

        // The fragment keeps these lists across view recreation, so without clearing a second
        // onCreateView would append sixteen more entries and slot numbers would point at the old
        // views.
        playersView.clear();
        progressBar.clear();
        callBacks.clear();
        messages.clear();

        // Settings must be loaded before playerConnect below, which reads connection and decoder
        // options from this same instance.
        SharedSettings.getInstance(getActivity()).loadPrefSettings();
        SharedSettings.getInstance().savePrefSettings();

        MediaPlayer mp1 = (MediaPlayer) view.findViewById(R.id.playerView1);
        ProgressBar pb1 = (ProgressBar) view.findViewById(R.id.loading_progress1);
        playersView.add(mp1);
        progressBar.add(pb1);

        MediaPlayer mp2 = (MediaPlayer) view.findViewById(R.id.playerView2);
        ProgressBar pb2 = (ProgressBar) view.findViewById(R.id.loading_progress2);
        playersView.add(mp2);
        progressBar.add(pb2);

        MediaPlayer mp3 = (MediaPlayer) view.findViewById(R.id.playerView3);
        ProgressBar pb3 = (ProgressBar) view.findViewById(R.id.loading_progress3);
        playersView.add(mp3);
        progressBar.add(pb3);

        MediaPlayer mp4 = (MediaPlayer) view.findViewById(R.id.playerView4);
        ProgressBar pb4 = (ProgressBar) view.findViewById(R.id.loading_progress4);
        playersView.add(mp4);
        progressBar.add(pb4);

        MediaPlayer mp5 = (MediaPlayer) view.findViewById(R.id.playerView5);
        ProgressBar pb5 = (ProgressBar) view.findViewById(R.id.loading_progress5);
        playersView.add(mp5);
        progressBar.add(pb5);

        MediaPlayer mp6 = (MediaPlayer) view.findViewById(R.id.playerView6);
        ProgressBar pb6 = (ProgressBar) view.findViewById(R.id.loading_progress6);
        playersView.add(mp6);
        progressBar.add(pb6);

        MediaPlayer mp7 = (MediaPlayer) view.findViewById(R.id.playerView7);
        ProgressBar pb7 = (ProgressBar) view.findViewById(R.id.loading_progress7);
        playersView.add(mp7);
        progressBar.add(pb7);

        MediaPlayer mp8 = (MediaPlayer) view.findViewById(R.id.playerView8);
        ProgressBar pb8 = (ProgressBar) view.findViewById(R.id.loading_progress8);
        playersView.add(mp8);
        progressBar.add(pb8);

        MediaPlayer mp9 = (MediaPlayer) view.findViewById(R.id.playerView9);
        ProgressBar pb9 = (ProgressBar) view.findViewById(R.id.loading_progress9);
        playersView.add(mp9);
        progressBar.add(pb9);

        MediaPlayer mp10 = (MediaPlayer) view.findViewById(R.id.playerView10);
        ProgressBar pb10 = (ProgressBar) view.findViewById(R.id.loading_progress10);
        playersView.add(mp10);
        progressBar.add(pb10);

        MediaPlayer mp11 = (MediaPlayer) view.findViewById(R.id.playerView11);
        ProgressBar pb11 = (ProgressBar) view.findViewById(R.id.loading_progress11);
        playersView.add(mp11);
        progressBar.add(pb11);

        MediaPlayer mp12 = (MediaPlayer) view.findViewById(R.id.playerView12);
        ProgressBar pb12 = (ProgressBar) view.findViewById(R.id.loading_progress12);
        playersView.add(mp12);
        progressBar.add(pb12);

        MediaPlayer mp13 = (MediaPlayer) view.findViewById(R.id.playerView13);
        ProgressBar pb13 = (ProgressBar) view.findViewById(R.id.loading_progress13);
        playersView.add(mp13);
        progressBar.add(pb13);

        MediaPlayer mp14 = (MediaPlayer) view.findViewById(R.id.playerView14);
        ProgressBar pb14 = (ProgressBar) view.findViewById(R.id.loading_progress14);
        playersView.add(mp14);
        progressBar.add(pb14);

        MediaPlayer mp15 = (MediaPlayer) view.findViewById(R.id.playerView15);
        ProgressBar pb15 = (ProgressBar) view.findViewById(R.id.loading_progress15);
        playersView.add(mp15);
        progressBar.add(pb15);

        MediaPlayer mp16 = (MediaPlayer) view.findViewById(R.id.playerView16);
        ProgressBar pb16 = (ProgressBar) view.findViewById(R.id.loading_progress16);
        playersView.add(mp16);
        progressBar.add(pb16);

        // One entry per slot, each starting at 0.
        for(int i = 0; i < playersView.size(); i++) {
            messages.add(0);
        }

        List<Cam> cams = new ArrayList<Cam>();
        // Page n covers cameras n*16 to n*16+15; for example, with cameraIndex 1 and 20 cameras, i
        // runs 16 to 31 but only 16 to 19 exist, so c takes 0 to 3 and only slots 1 to 4 get a
        // camera.
        int max = csednet.cameraIndex * 16;
        int c = 0;
        for(int i = max; i < max + 16; i++){
            if(i < csednet.videoCameras.size()){
                Cam cam = new Cam();
                cam.setIndex(c);
                cam.setRtsp(csednet.videoCameras.get(i).getRtsp());
                // Maps the page position c to the matching slot player; c never exceeds 15 because
                // the loop runs at most sixteen times.
                if(c == 0){
                    cam.setPlayer(mp1);
                } else if(c == 1){
                    cam.setPlayer(mp2);
                } else if(c == 2){
                    cam.setPlayer(mp3);
                } else if(c == 3){
                    cam.setPlayer(mp4);
                } else if(c == 4){
                    cam.setPlayer(mp5);
                } else if(c == 5){
                    cam.setPlayer(mp6);
                } else if(c == 6){
                    cam.setPlayer(mp7);
                } else if(c == 7){
                    cam.setPlayer(mp8);
                } else if(c == 8){
                    cam.setPlayer(mp9);
                } else if(c == 9){
                    cam.setPlayer(mp10);
                } else if(c == 10){
                    cam.setPlayer(mp11);
                } else if(c == 11){
                    cam.setPlayer(mp12);
                } else if(c == 12){
                    cam.setPlayer(mp13);
                } else if(c == 13){
                    cam.setPlayer(mp14);
                } else if(c == 14){
                    cam.setPlayer(mp15);
                } else {
                    cam.setPlayer(mp16);
                }
                cams.add(cam);
                c++;
            }
        }

        for(Cam cam : cams){
            // Cams are added with indexes 0, 1, 2 and so on, so callBacks.get(slot) finds the
            // callback for that slot as long as it is added before playerConnect runs.
            callBacks.add(new PlayerCallBacks(cam.getIndex(), cam.getPlayer(), cam.getRtsp()));
            playerConnect(cam.getIndex(), cam.getRtsp());
        }

        // Listeners are set on all sixteen slots, including ones left without a camera. The tag is
        // the slot's position on the page (0 to 15), not the camera's position in videoCameras.
        for(int i = 0; i < playersView.size(); i++) {
            playersView.get(i).setTag(i);
            playersView.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag();
                    csednet.videoDevicesActivity.onVideoClick(index);
                }
            });
        }

        return view;
    }

    /**
     * Receives notifications for one slot's player and forwards them to its handler, so that
     * spinners and reconnects are handled through that handler's thread.
     */
    public class PlayerCallBacks implements MediaPlayer.MediaPlayerCallback {
        public static final String TAG = "PlayerCallBack";
        /**
         * None after codes 16 or 5, Disconnected after codes 3, 6, 10 or 18, and Eos after code
         * 11; code 11 reads this to close the player only once.
         */
        public SixteenSplitFragment.PlayerStatesError player_state_error = SixteenSplitFragment.PlayerStatesError.None;
        private MediaPlayer player;
        private String rtsp;
        private int index;

        public PlayerCallBacks(int i, MediaPlayer p, String r) {
            index = i;
            player = p;
            rtsp = r;
        }

        /**
         * Turns arg into a notify code and forwards every recognised code to the handler,
         * returning 0 in all cases; an unknown code or a missing handler stops it before anything
         * is queued.
         */
        public int Status(int arg) {
            Log.i(TAG, "=Status arg=" + arg);
            MediaPlayer.PlayerNotifyCodes n = MediaPlayer.PlayerNotifyCodes.forValue(arg);
            if (handler == null)
                return 0;
            if (n == null)
                return 0;
            if (player != null) {
                Log.i(TAG, "Current state:" + player.getState());
            }

            // Case labels are ordinals of MediaPlayer.PlayerNotifyCodes
            switch (n.ordinal()) {
                default:
                    Message m = new Message();
                    m.obj = n;
                    m.what = 1;
                    // Drops this slot's pending message with the previously stored what before
                    // sending, so after the first call only the newest notification stays queued.
                    // For example, with messages[index] = 1, a waiting code is removed and
                    // replaced by the new one.
                    handler.removeMessages(messages.get(index));
                    messages.set(index, m.what);
                    handler.sendMessage(m);
                    break;

                // These codes also mark the player Disconnected at once, before the handler runs;
                // they are forwarded the same way as in the default branch.
                case 3:
                case 6:
                case 10:
                case 18:
                case 20:
                    player_state_error = SixteenSplitFragment.PlayerStatesError.Disconnected;
                    Message m2 = new Message();
                    m2.obj = n;
                    m2.what = 1;
                    handler.removeMessages(messages.get(index));
                    messages.set(index, m2.what);
                    handler.sendMessage(m2);
                    break;
            }
            return 0;
        }

        /**
         * Incoming data is not inspected; the callback only reacts to status codes.
         */
        public int OnReceiveData(ByteBuffer buffer, int bytes_has_been_written_in_buffer, long presentation_time_stamp_ms) {
            return 0;
        }

        /**
         * Created when the callback is constructed in onCreateView, so it runs on the fragment's
         * main thread, where changing the spinner's visibility is allowed.
         */
        public Handler handler = new Handler() {
            String strText = "Status:";

            public void handleMessage(Message msg) {
                MediaPlayer.PlayerNotifyCodes arg1 = (MediaPlayer.PlayerNotifyCodes) msg.obj;
                Log.e(TAG, "Notify: " + arg1);

                // Case labels are ordinals of MediaPlayer.PlayerNotifyCodes
                switch (arg1.ordinal()) {
                    // Code 16 clears the error and shows this slot's spinner; the codes below hide
                    // it again.
                    case 16: {
                        player_state_error = SixteenSplitFragment.PlayerStatesError.None;
                        showProgressView(index);
                        break;
                    }

                    case 5:{
                        player_state_error = SixteenSplitFragment.PlayerStatesError.None;
                        hideProgressView(index);
                        break;
                    }

                    // Hides the spinner and also asks the runtime to run garbage collection.
                    case 8: {
                        hideProgressView(index);
                        System.gc();
                        break;
                    }

                    case 9: {
                        hideProgressView(index);
                        break;
                    }

                    case 19: {
                        hideProgressView(index);
                        break;
                    }

                    case 3:
                    case 6:
                    case 10:
                    // Handles the same codes that Status already marked Disconnected, and hides
                    // the spinner; code 20 is handled separately below.
                    case 18: {
                        player_state_error = SixteenSplitFragment.PlayerStatesError.Disconnected;
                        hideProgressView(index);
                        break;
                    }

                    case 21:
                    case 36:
                    case 39:
                    case 48:
                    case 50: {
                        // Skip if the player is already opening or closing
                        if (!isPlayerBusy(index))
                        {
                            Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
                            // Closes without reconnecting; the slot stays closed until another
                            // path calls playerConnect.
                            player.Close();
                        }
                        break;
                    }
                    // Closes the player once per end of stream; a repeated code 11 is ignored
                    // while the state is still Eos.
                    case 11:
                        if (isPlayerBusy(index)) {
                            break;
                        }
                        if (player_state_error == SixteenSplitFragment.PlayerStatesError.Eos)
                            break;

                        player_state_error = SixteenSplitFragment.PlayerStatesError.Eos;
                        player.Close();

                        break;

                    // Closes and reopens the same URL with the slot's callback, unless the player
                    // is already opening or closing.
                    case 20:
                        if (isPlayerBusy(index))
                            break;
                        player.Close();
                        playerConnect(index, rtsp);
                        break;
                }

                strText += (" " + arg1);
            }
        };
    }

    public enum PlayerStatesError {
        None,
        Disconnected,
        Eos,
    }

    /**
     * index must be a slot from 0 to 15; callers pass the slot the callback was built with.
     */
    public void showProgressView(int index){
        progressBar.get(index).setVisibility(View.VISIBLE);
    }

    public void hideProgressView(int index){
        progressBar.get(index).setVisibility(View.GONE);
    }

    /**
     * Returns true only while the player is Opening or Closing; Close is skipped in that state,
     * and a missing player counts as not busy.
     */
    public boolean isPlayerBusy(int index) {
        if (playersView.get(index) == null)
            return false;

        if (playersView.get(index).getState() == MediaPlayer.PlayerState.Closing
                || playersView.get(index).getState() == MediaPlayer.PlayerState.Opening) {
            return true;
        }

        return false;
    }

    /**
     * Opens rtsp_url in the given slot using the current SharedSettings and callBacks.get(index),
     * so that slot's callback must already exist.
     */
    public void playerConnect(int index, String rtsp_url) {

        if (playersView.get(index) == null)
            return;

        // We need to close it before connect to new url
        playersView.get(index).Close();

        SharedSettings settings = SharedSettings.getInstance();

        int connection_protocol = settings.connectionProtocol;
        int connection_detection_time = settings.connectionDetectionTime;
        int connection_buffering_time = settings.connectionBufferingTime;
        int decoder_type_to_use = settings.decoderType;
        int renderer_to_use = settings.rendererType;
        int renderer_enable_color_video = settings.rendererEnableColorVideo;
        int renderer_aspect_ratio_mode = settings.rendererAspectRatioMode;
        int enable_synchro = settings.synchroEnable;
        int synchro_need_drop_video_frames = settings.synchroNeedDropVideoFrames;

        playersView.get(index).backgroundColor(Color.BLACK);

        // The data receive timeout is taken from the player's own config, and the CPU core count
        // is taken straight from the settings.
        playersView.get(index).Open(
                rtsp_url,
                connection_protocol,
                connection_detection_time,
                connection_buffering_time,
                decoder_type_to_use,
                renderer_to_use,
                enable_synchro,
                synchro_need_drop_video_frames,
                renderer_enable_color_video,
                renderer_aspect_ratio_mode,
                playersView.get(index).getConfig().getDataReceiveTimeout(),
                settings.decoderNumberOfCpuCores,
                callBacks.get(index));
    }

    /**
     * Removes queued notifications first, so that a pending code 20 cannot reopen a player or
     * touch a spinner after the view is gone. It then closes every player.
     */
    @Override
    public void onDestroyView() {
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
