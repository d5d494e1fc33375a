/*
 * Receives status codes from the media player and turns them into state changes on the camera
 * screen. Status runs as the player's callback, records a disconnect for some codes and posts each
 * code to handler. handleMessage switches on the code to show or hide the activity's progress
 * view, close the player or reconnect it. player_state_error is written by both methods.
 */
package app.securityapp.securityapp.cameras;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.MediaPlayer;

public class PlayerCallBacks implements MediaPlayer.MediaPlayerCallback {
    public static final String TAG = "PlayerCallBack";

    public enum PlayerStatesError
    {
        None,
        Disconnected,
        Eos
    }

    /**
     * Declared volatile, so a value written in Status or handleMessage is visible to any thread
     * that reads it.
     */
    public volatile PlayerStatesError player_state_error = PlayerStatesError.None;

    private CamerasActivity act;
    private MediaPlayer player;



    public PlayerCallBacks(CamerasActivity act, MediaPlayer player)
    {
        this.act = act;
        this.player = player;
    }

    @Override
    public int OnReceiveData(ByteBuffer buffer, int size, long pts) {
        return 0;
    }

    @Override
    public int Status(int arg) {
        Log.i(TAG, "=Status arg="+arg);
        MediaPlayer.PlayerNotifyCodes playerCode = MediaPlayer.PlayerNotifyCodes.forValue(arg);
        // Codes for which forValue yields null are only logged, and nothing is posted.
        if(handler!=null && playerCode!=null)
        {
            // Debug Current state
            if(player!=null) {

                Log.i(TAG, "Current state:" + player.getState());


            }
            // Codes are matched by their ordinal in PlayerNotifyCodes
            switch(playerCode.ordinal())
            {
                // These ordinals mark a disconnect as soon as the code arrives. handleMessage sets
                // the same state for all of them except 20, which triggers a reconnect there
                // instead.
                case 3:
                case 6:
                case 10:
                case 18:
                case 20:
                {
                    player_state_error = PlayerStatesError.Disconnected;
                    break;
                }
            }

            Message msg = new Message();
            msg.obj = playerCode;
            msg.what = 1;

            // Once mOldMsg holds 1, this drops any status still queued. A burst of codes therefore
            // leaves only the newest for the handler.
            handler.removeMessages(act.mOldMsg);
            act.mOldMsg = msg.what;
            handler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * Created without a Looper argument, so it runs messages on the thread that constructs this
     * object.
     */
    public Handler handler = new Handler() {
        String strText="Status:";

        public void handleMessage(Message msg) {
            MediaPlayer.PlayerNotifyCodes playerCode = (MediaPlayer.PlayerNotifyCodes)msg.obj;

            Log.e(TAG, "Notify: "+playerCode);
            // Codes are matched by their ordinal in PlayerNotifyCodes
            switch( playerCode.ordinal() )
            {
                case 11:
                {
                    // The Eos check limits this to one close per end of stream. No close happens
                    // while the activity reports the player busy.
                    if(!act.isPlayerBusy() && player_state_error != PlayerStatesError.Eos) {
                        player_state_error = PlayerStatesError.Eos;
                        player.Close();
                    }
                    break;
                }
                case 3:
                case 6:
                case 10:
                case 18:
                {
                    player_state_error = PlayerStatesError.Disconnected;
                    act.hideProgressView();
                    break;
                }

                case 16:
                {
                    player_state_error = PlayerStatesError.None;
                    act.showProgressView();
                    break;
                }

                case 5:
                {
                    player_state_error = PlayerStatesError.None;
                    act.hideProgressView();
                    break;
                }


                case 8:
                {
                    act.hideProgressView();
                    System.gc();
                    break;
                }

                case 9:
                case 19:
                {
                    act.hideProgressView();
                    break;
                }

                case 21:
                case 36:
                case 39:
                case 48:
                case 50:
                {
                    if(!act.isPlayerBusy())
                    {
                        Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
                        player.Close();
                    }
                    break;
                }
                case 20:
                {
                    // Unless the player is busy, closes it and then reconnects through the
                    // activity.
                    if(!act.isPlayerBusy()) {
                        player.Close();
                        act.playerConnect();
                    }
                    break;
                }
            }
            strText+=" "+playerCode;
        }
    };
}
