/*
 * Plays one camera's RTSP stream in a fragment, using the MediaPlayer view from its layout and the
 * camera picked by the application's cameraIndex. onCreateView builds the views, registers the
 * fragment on the application object and opens the stream through playerConnect, passing a
 * PlayerCallBacks instance. The player reports status codes to PlayerCallBacks.Status, which wraps
 * each code in a Message for a Handler. The handler then shows or hides the progress spinner,
 * records a PlayerStatesError, closes the player, or closes and reconnects. Connection and aspect
 * options come from the SharedSettings singleton, and onDestroyView clears queued messages before
 * closing the player.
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.util.SharedSettings;

import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.MediaPlayer;

public class OneSplitFragment extends Fragment {

    /**
     * Application object, cast from getApplication(); it supplies the camera list and selected
     * index and holds a reference back to this fragment.
     */
    private CSEDnet csednet;

    public MediaPlayer playerView;
    public ImageView ivLed;
    private PlayerCallBacks currentPlayerCallBacks;
    private ProgressBar mProgressView;

    /**
     * Last error seen by the callbacks: Disconnected for connection codes, Eos once an end code
     * has triggered a close, None after a successful state.
     */
    public enum PlayerStatesError {
        None, Disconnected, Eos
    }

    public OneSplitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_split, container, false);
        playerView = (MediaPlayer) view.findViewById(R.id.playerView1);
        csednet = (CSEDnet) getActivity().getApplication();
        // Stored on the application so other code can reach this fragment's player methods.
        csednet.oneSplitFragment = this;
        ivLed= (ImageView) view.findViewById(R.id.led);
        mProgressView = (ProgressBar) view.findViewById(R.id.loading_progress);
        // The context-taking getInstance call comes before the no-argument getInstance calls used
        // elsewhere in this class.
        SharedSettings.getInstance(getActivity()).loadPrefSettings();
        SharedSettings.getInstance().savePrefSettings();
        // Assumes the camera list has an entry at cameraIndex; the size check in playerConnect
        // runs only after this get.
        String rtsp = csednet.videoCameras.get(csednet.cameraIndex).getRtsp();
        // The callbacks, and so their Handler, are created here during onCreateView, so the
        // Handler is bound to this thread's Looper.
        currentPlayerCallBacks = new PlayerCallBacks(playerView, rtsp);
        playerConnect(rtsp);
        return view;
    }

    public void fullscreen() {
        SharedSettings sharedSettings = SharedSettings.getInstance();
        // Example: mode 4 becomes 5, fails the range, and resets to 0; modes 0 to 3 just advance
        // by one.
        sharedSettings.rendererAspectRatioMode++;
        // cycle through aspect ratio modes 0..4
        if (sharedSettings.rendererAspectRatioMode > 4) {
            sharedSettings.rendererAspectRatioMode = 0;
        }
        SharedSettings.getInstance().savePrefSettings();
        playerView.getConfig().setAspectRatioMode(sharedSettings.rendererAspectRatioMode);
        playerView.getConfig().setAspectRatioZoomModePercent(SharedSettings.getInstance().rendererAspectRatioZoomModePercent);
        playerView.UpdateView();
    }

    @Override
    public void onDestroyView() {
        // Drops every queued status message first, so none is handled against views or a player
        // that are being torn down.
        currentPlayerCallBacks.handler.removeCallbacksAndMessages(null);
        playerView.Close();
        super.onDestroyView();
    }

    public void updateView() {
        playerView.UpdateView();
    }

    public ByteBuffer snapshot() {
        // Takes a 300 by 300 video frame from the player and returns only its pixel buffer.
        return playerView.getVideoShot(300, 300).getData();
    }

    public void showProgressView() {
        try {
            // Rebuilds the options menu while loading; any exception here, for example with no
            // attached activity, is ignored.
            getActivity().invalidateOptionsMenu();
            mProgressView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }

    }

    public void hideProgressView() {
        try {
            mProgressView.setVisibility(View.GONE);
        } catch (Exception ex) {

        }


    }

    /**
     * True only while the player is mid-transition (Opening or Closing); the handler checks this
     * before calling Close so it does not interrupt one.
     */
    public boolean isPlayerBusy() {
        return (
                (playerView != null)
                        && ((playerView.getState() == MediaPlayer.PlayerState.Closing) || (playerView.getState() == MediaPlayer.PlayerState.Opening))
        );
    }

    public void pausePlayer() {
        playerView.onPause();
    }

    public void resumePlayer() {
        playerView.onResume();
    }

    public boolean isPaused() {
        return playerView.mIsPaused;
    }

    public void playerConnect(String rtsp) {
        Log.e("RTSP", rtsp);

        if (playerView == null) return;
        // The current stream is always closed first, even when the camera list is empty and
        // nothing is reopened.
        playerView.Close();
        if (csednet.videoCameras.size() > 0) {
            SharedSettings sharedSettings = SharedSettings.getInstance();

            int connectionProtocol = sharedSettings.connectionProtocol;
            int connectionDetectionTime = sharedSettings.connectionDetectionTime;
            int connectionBufferingTime = sharedSettings.connectionBufferingTime;

            int decoderType = sharedSettings.decoderType;
            int rendererType = sharedSettings.rendererType;
            int rendererEnableColorVideo = sharedSettings.rendererEnableColorVideo;
            int rendererAspectRatioMode = sharedSettings.rendererAspectRatioMode;
            int synchroEnable = sharedSettings.synchroEnable;
            int synchroNeedDropVideoFrames = sharedSettings.synchroNeedDropVideoFrames;
            // Updated before Open so a later reconnect uses this address.
            currentPlayerCallBacks.rtsp = rtsp;
            playerView.backgroundColor(Color.BLACK);
            playerView.Open(rtsp, connectionProtocol, connectionDetectionTime, connectionBufferingTime, decoderType, rendererType, synchroEnable, synchroNeedDropVideoFrames, rendererEnableColorVideo, rendererAspectRatioMode, playerView.getConfig().getDataReceiveTimeout(), sharedSettings.decoderNumberOfCpuCores, currentPlayerCallBacks);
        }
    }

    /**
     * The "what" value of the last message sent; starts at 0, then stays 1 after the first Status
     * call, since every message uses 0x01.
     */
    private int mOldMsg = 0x00;

    public class PlayerCallBacks implements MediaPlayer.MediaPlayerCallback {
        public static final String TAG = "PlayerCallBack";
        private String rtsp;
        private MediaPlayer player;
        public PlayerStatesError player_state_error = PlayerStatesError.None;
        /**
         * The handler
         */
        public Handler handler = new Handler() {
            String strText = "Status:";

            /**
             * @see android.os.Handler#handleMessage(android.os.Message)
             * @param msg  Message
             */
            public void handleMessage(Message msg) {
                MediaPlayer.PlayerNotifyCodes notify = (MediaPlayer.PlayerNotifyCodes) msg.obj;
                Log.e(TAG, "Notify: " + notify);
                // cases are ordinals of MediaPlayer.PlayerNotifyCodes
                switch (notify.ordinal()) {
                    case 16:
                        player_state_error = PlayerStatesError.None;
                        showProgressView();
                        break;
                    case 5:
                        player_state_error = PlayerStatesError.None;
                        hideProgressView();
                        break;
                    case 8:
                        hideProgressView();
                        // Besides hiding the spinner, this code requests garbage collection.
                        System.gc();
                        break;
                    case 9:
                    case 19:
                        hideProgressView();
                        break;
                    case 18:
                    case 3:
                    case 6:
                    case 10:
                        player_state_error = PlayerStatesError.Disconnected;
                        hideProgressView();
                        break;
                    case 21:
                    case 36:
                    case 39:
                    case 48:
                    case 50:
                        if (!isPlayerBusy()) {
                            Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
                            player.Close();
                        }
                        break;
                    case 11:
                        // The Eos check makes this close happen only once per stream; the flag
                        // stays Eos until code 16 or 5 resets it.
                        if (!isPlayerBusy() && player_state_error != PlayerStatesError.Eos) {
                            player_state_error = PlayerStatesError.Eos;
                            player.Close();
                        }
                        break;
                    // Reconnects to the address most recently passed to playerConnect.
                    case 20:
                        if (!isPlayerBusy()) {
                            // Closes before reopening; playerConnect closes again, which is
                            // harmless on a closed player.
                            player.Close();
                            playerConnect(rtsp);
                        }
                        break;
                    default:
                        break;
                }
                strText += " " + notify;
            } // handleMessage
        };

        public PlayerCallBacks(MediaPlayer player, String rtsp) {
            this.player = player;
            this.rtsp = rtsp;
        }

        @Override
        public int Status(int arg) {
            Log.i(TAG, "=" + "Status " + "arg=" + arg);
            MediaPlayer.PlayerNotifyCodes notify = MediaPlayer.PlayerNotifyCodes.forValue(arg);
            // Codes that forValue cannot map are dropped with a return of 0.
            if (handler == null || notify == null) {
                return 0;
            }
            if (player != null)
                Log.i(TAG, "Current state:" + player.getState());
            // cases are ordinals of MediaPlayer.PlayerNotifyCodes
            switch (notify.ordinal()) {
                case 20:
                case 18:
                case 3:
                case 6:
                case 10:
                    // No break: these codes mark Disconnected at once and then fall into default,
                    // so they are still posted to the handler.
                    player_state_error = PlayerStatesError.Disconnected;
                default:
                    Message msg = new Message();
                    msg.obj = notify;
                    msg.what = 0x01;
                    // Removes any still-queued message with the previous "what" before sending, so
                    // only the newest status waits in the queue; on the first call this removes
                    // what 0, which nothing uses.
                    handler.removeMessages(mOldMsg);
                    mOldMsg = msg.what;
                    handler.sendMessage(msg);
                    break;
            }
            return 0;
        }

        @Override
        public int OnReceiveData(ByteBuffer data, int arg, long timeStamp) {
            return 0;
        }
    }
}
