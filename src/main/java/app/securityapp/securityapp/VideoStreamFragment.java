/*
 * Shows a user's camera zones in a list fetched from the service and plays the selected zone's
 * stream in an embedded MediaPlayer. The player sits either as a small preview over the list or
 * full screen, with a floating control panel that hides itself on a timer. Player status codes
 * arrive through Status, are posted to a Handler and update the spinner, the disconnect icon and
 * reconnects there. Background tasks fetch the zone list and delete zones using the stored session
 * id, token and subscription id. The zone list is then reloaded after a delete.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.Zone;
import app.securityapp.securityapp.util.OnSwipeTouchListener;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.SharedSettings;
import app.securityapp.securityapp.util.SystemUiHider;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;

public class VideoStreamFragment extends Fragment implements MediaPlayer.MediaPlayerCallback {
	public static final String TAG = "UNOMAS";

	/**
	 * Last failure seen from the player: Disconnected shows the disconnect icon, and Eos stops
	 * end-of-stream handling from running twice for one file.
	 */
	private enum PlayerStatesError {
		None, Disconnected, Eos
	};

	private VideoStreamFragment.ListZonesTask listZonesTask;
	private VideoStreamFragment.DeleteZoneTask deleteZoneTask;
	private View mProgressView;
	private boolean showPreview = false;
	private User usuario;
	private ListView list_zones;
	private SystemUiHider hider = null;
	/**
	 * Zone being played. playerConnect compares against it to skip reopening, and
	 * playNextChannelOrBack finds the next zone from it.
	 */
	private Zone m_cur_item = null;
	/**
	 * Countdown task that keeps the overlay panel up. Null means no panel timer is running, and
	 * updatePlayerPanelControl starts a new one only then.
	 */
	private PlayerPanelControlVisibleTask playerPanelControlTask = null;
	private String host;
	private String suscription_id;
	SessionManager session;
	private CSEDnet csednet; 

	PlayerStatesError player_state_error = PlayerStatesError.None;
	private MediaPlayer player = null;
	private FrameLayout playerContainer = null;
	private ProgressBar progress_bar = null;
	private ImageView picStatusDisconneted = null;
	private ImageView picPreviewLeftTop = null;
	private ImageView picPreviewRightBottom = null;
	private AudioManager audio_manager = null;
	private RelativeLayout layoutPlayerPanel = null;
	private RelativeLayout layoutPanelPlayerControl = null;
	private TextView textPanelPlayerCaptionText = null;
	private TextView textPanelPlayerCaptionDecoderType = null;
	private ImageButton playerPanelControlPlay = null;
	private ImageButton playerPanelControlScreen = null;

	private List<Zone> zonesList = null;
	private boolean isFileUrl = false;
	/**
	 * Whether the overlay control panel (layoutPlayerPanel) is shown over the full-screen player.
	 */
	public boolean isPlayerPanelVisible = false;
	/**
	 * True while the zone list is shown with the player as a small preview. False when the player
	 * fills the screen.
	 */
	private boolean mPanelIsVisible = true;

	/**
	 * Preview size and margins in dp, converted to pixels in showControlPanelAndGrid.
	 * printResolutionDevice shrinks the size on non-tablet screens.
	 */
	private int previewWidth = 240;
	private int previewHeight = 180;
	private int previewRightMargin = 10;
	private int previewBottomMargin = 10;

	private Drawable[] imgPlayPause = null;
	private Drawable[] imgAspects = null;
	/**
	 * Suffix picked from the screen density and used to build drawable names such as
	 * player_play_hdpi_scaled.
	 */
	private String densityDpiString = "_mdpi";

	/**
	 * Runs on every layout pass of the zone list. It gives the player a black background once
	 * playback has started, and the #111111 colour while nothing plays and the list is shown. The
	 * colour is only changed when it differs, so repeated layouts don't keep resetting it.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (player != null) {
				ColorDrawable playerBackground = (ColorDrawable) player.getBackground();
				int bg_color = playerBackground.getColor();

				if (isPlayerStarted() && bg_color != Color.BLACK) {
					player.backgroundColor(Color.BLACK);
				} else if (!isPlayerStarted() && bg_color != Color.parseColor("#111111") && mPanelIsVisible) {
					player.backgroundColor(Color.parseColor("#111111"));
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.fragment_video_stream, container, false);
		// Registers this fragment on the application object so other code holding it can reach the
		// fragment.
		csednet = (CSEDnet)getActivity().getApplication();
		csednet.videoStreamFragment = this;

		Bundle bundle = this.getArguments();
		// The fragment needs arguments carrying suscription_id. With no arguments, getArguments
		// returns null and this line throws.
		suscription_id = bundle.getString("suscription_id");
		usuario = new User();
		//INICIALIZACION DE ARGUMENTOS
		SharedSettings.getInstance(getActivity()).loadPrefSettings();
		SharedSettings.getInstance().savePrefSettings();
		session = new SessionManager(getActivity().getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		usuario.setId(user.get("id"));
		usuario.setToken(user.get("token"));

		mProgressView =  root.findViewById(R.id.loading_progress);
		list_zones = (ListView) root.findViewById(R.id.listZones);

		// The player must be looked up before showPlayerView and hidePlayerView, which do nothing
		// while player is null.
		this.player = (MediaPlayer)root.findViewById(R.id.playerView);
		list_zones.getViewTreeObserver().addOnGlobalLayoutListener(layoutListListener);

		// Preview mode is forced off below API 16, whatever the saved setting says.
		showPreview = guardedByBuildversionBooleanValue(SharedSettings.getInstance().showPreview);

		printResolutionDevice();

		audio_manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		progress_bar = (ProgressBar) root.findViewById(R.id.layout_hide_progress);
		playerContainer = (FrameLayout) root.findViewById(R.id.player_container);
		picStatusDisconneted = (ImageView) root.findViewById(R.id.pic_status_disconnected);
		picPreviewLeftTop = (ImageView) root.findViewById(R.id.pic_preview_lefttop);
		picPreviewRightBottom = (ImageView) root.findViewById(R.id.buttonPanelPlayerControlMinimizer);
		layoutPlayerPanel = (RelativeLayout) root.findViewById(R.id.layoutPlayerPanel);
		layoutPanelPlayerControl = (RelativeLayout) root.findViewById(R.id.layoutPanelPlayerControl);
		textPanelPlayerCaptionText = (TextView) root.findViewById(R.id.textPanelPlayerCaptionText);
		textPanelPlayerCaptionDecoderType = (TextView) root.findViewById(R.id.textPanelPlayerCaptionDecoderType);
		playerPanelControlPlay = (ImageButton) root.findViewById(R.id.buttonPanelPlayerControlPlayPause);
		playerPanelControlScreen = (ImageButton) root.findViewById(R.id.buttonPanelPlayerControlAspect);

		if(showPreview){
			showPlayerView();
		}else{
			hidePlayerView();
		}
		hider = SystemUiHider.getInstance(getActivity(), playerContainer, 6);
		hider.setup();
		hider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener()
		{
			@Override
			public void onVisibilityChange(boolean visible)
			{
				// When the system UI reappears over the full-screen player, the panel is shown
				// too, and it is hidden again when the system UI goes away.
				if (visible && !mPanelIsVisible)
				{
					updatePlayerPanelControl(true);
				}

				if(!visible)
				{
					updatePlayerPanelControl(false);
				}
			}
		});

		picStatusDisconneted.getDrawable().setLevel(5000);
		picPreviewLeftTop.getDrawable().setLevel(5000);
		playerPanelControlPlay.getDrawable().setLevel(5000);
		playerPanelControlScreen.getDrawable().setLevel(5000);

		playerPanelControlPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshPlayerPanelControlVisibleTimer();

				if (player == null) {
					return;
				}

				MediaPlayer.PlayerState ePlayerState = player.getState();
				// Only Started and Paused toggle. Taps in any other state, such as Opening or
				// Closed, only restart the panel timer.
				if (ePlayerState == MediaPlayer.PlayerState.Started || ePlayerState == MediaPlayer.PlayerState.Paused) {
					switch (ePlayerState) {
						case Started:
							player.Pause();
							updatePlayerPanelControlButtons(false, SharedSettings.getInstance().rendererAspectRatioMode);
							break;

						case Paused:
							player.Play();
							updatePlayerPanelControlButtons(true, SharedSettings.getInstance().rendererAspectRatioMode);
							break;
					}
				}
			}
		});

		picPreviewRightBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showControlPanelAndGrid();
			}
		});

		playerPanelControlScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshPlayerPanelControlVisibleTimer();

				if (player == null) {
					return;
				}

				SharedSettings settings = SharedSettings.getInstance();
				// Cycles the aspect mode through 0 to 4. For example, 4 becomes 5, which wraps to
				// 0. The mode is saved before it is applied to the running player.
				settings.rendererAspectRatioMode++;
				if (settings.rendererAspectRatioMode > 4) {
					settings.rendererAspectRatioMode = 0;
				}

				SharedSettings.getInstance().savePrefSettings();

				player.getConfig().setAspectRatioMode(settings.rendererAspectRatioMode);
				player.getConfig().setAspectRatioZoomModePercent(SharedSettings.getInstance().rendererAspectRatioZoomModePercent);
				player.UpdateView();

				updatePlayerPanelControlButtons(player.getState() == MediaPlayer.PlayerState.Started, settings.rendererAspectRatioMode);
			}
		});
		updatePlayerPanelControl(false);

		// Returning true consumes every touch on the control panel, so touches there only keep the
		// panel alive.
		layoutPanelPlayerControl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				refreshPlayerPanelControlVisibleTimer();
				return true;
			}
		});

		hideProgressView();
		this.player.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public void singleTap(int toX, int toY) {
				refreshPlayerPanelControlVisibleTimer();

				// While the list is shown and nothing is open, a tap on the preview is ignored.
				// With a stream open, a tap switches to full screen. In full screen, a tap toggles
				// the overlay panel.
				if (mPanelIsVisible && (player != null && player.getState() == MediaPlayer.PlayerState.Closed)) {
					return;
				}

				if (mPanelIsVisible) {
					hideControlPanelAndGrid();
				} else {
					updatePlayerPanelControl(!isPlayerPanelVisible);
					if(SharedSettings.getInstance().AllowFullscreenMode){
						hider.hide();
					}
				}
			}
		});

		picPreviewLeftTop.setVisibility(View.VISIBLE);
		getActivity().invalidateOptionsMenu();

		// Without preview mode, the player is closed and its container hidden until a zone is
		// picked.
		if (player != null && !showPreview) {
			player.Close();
			hidePlayerView();
		}

		// host must be set before loadZones, because ListZonesTask builds its URL from it.
		host = getString(R.string.service_url);
		loadZones();
		return root;
	}

	/**
	 * Shows the spinner in place of the list and starts a fresh ListZonesTask. AsyncTask instances
	 * run once, so each load needs a new one.
	 */
	public void loadZones(){
		showProgress(true);
		listZonesTask = new ListZonesTask();
		listZonesTask.execute((Void) null);
	}

	public void showProgress(final boolean show) {
		// From API 13, the list and the spinner fade in opposite directions. Visibility is set
		// both before the fade and again when it ends, so the final state holds even if the
		// animation is cut short.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			list_zones.setVisibility(show ? View.GONE : View.VISIBLE);
			list_zones.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					list_zones.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			list_zones.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}


	/**
	 * Player callback for each status code. It only records the code and posts it to handler,
	 * where the work on views and the player happens.
	 */
	@Override
	public int Status(int arg) {
		MediaPlayer.PlayerNotifyCodes statusCode = MediaPlayer.PlayerNotifyCodes.forValue(arg);

		Log.i("UNOMAS", "=Status arg="+arg);

		// Unknown codes, which make forValue return null, are dropped.
		if (this.handler == null || statusCode == null) {
			return 0;
		}
		if (player != null) {
			Log.i("UNOMAS", "Current state:" + player.getState());
		}

		switch (statusCode) {
			case CP_CONNECT_FAILED:
			case PLP_BUILD_FAILED:
			case PLP_PLAY_FAILED:
			case PLP_ERROR:
			// Failure codes mark the state Disconnected right away, before the handler runs, so
			// isPlayerBusy and the disconnect icon already see it.
			case CP_ERROR_DISCONNECTED:
				player_state_error = PlayerStatesError.Disconnected;
				Message msg = new Message();
				msg.obj = statusCode;
				msg.what = 1;
				// Every message uses what 1, and after the first post mOldMsg is also 1. A status
				// still waiting in the queue is removed, so only the newest is handled. For
				// example, a CP_CONNECT_STARTING not yet handled when CP_CONNECT_FAILED arrives is
				// never handled.
				handler.removeMessages(mOldMsg);
				mOldMsg = msg.what;
				handler.sendMessage(msg);
				break;

			default:
				Message msg1 = new Message();
				msg1.obj = statusCode;
				msg1.what = 1;
				handler.removeMessages(mOldMsg);
				mOldMsg = msg1.what;
				handler.sendMessage(msg1);
				break;
		}

		return 0;
	}

	@Override
	public int OnReceiveData(ByteBuffer byteBuffer, int i, long l) {
		return 0;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if (player != null){
			player.Close();
			player.onDestroy();
		}
		// Nulled so that later callbacks and clicks hit the player == null guards. Statuses still
		// queued for the handler would act on that null player, so they are dropped.
		player = null;
		handler.removeCallbacksAndMessages(null);
		if (playerPanelControlTask != null) {
			playerPanelControlTask.cancel(true);
			playerPanelControlTask = null;
		}
		// Below API 16 the listener must be removed with the older method name,
		// removeGlobalOnLayoutListener.
		if (Build.VERSION.SDK_INT < 16) {
			list_zones.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListListener);
		} else {
			list_zones.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListListener);
		}
	}

	/**
	 * Back first leaves full screen and returns to the list. When the list is already shown, it
	 * finishes the activity.
	 */
	public void onBackPressed() {
		if (!mPanelIsVisible) {
			updatePlayerPanelControl(true);
			showControlPanelAndGrid();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * True while the player is Opening or Closing. The handler checks it so it does not Close or
	 * reconnect in the middle of a transition.
	 */
	public boolean isPlayerBusy() {
		if (player == null) {
			return false;
		}

		return player.getState() == MediaPlayer.PlayerState.Closing || player.getState() == MediaPlayer.PlayerState.Opening;
	}

	private void hideProgressView() {
		progress_bar.setVisibility(View.GONE);

		// The disconnect icon shows only after a failure, so a normal close or a successful start
		// leaves it hidden.
		boolean bShow = player_state_error == PlayerStatesError.Disconnected;
		picStatusDisconneted.setVisibility(bShow == true ? View.VISIBLE : View.INVISIBLE);

		Log.i("UNOMAS", "=hideProgressView= " + player_state_error);
	}

	private void showProgressView() {
		progress_bar.setVisibility(View.VISIBLE);
		picStatusDisconneted.setVisibility(View.INVISIBLE);

		getActivity().invalidateOptionsMenu();

		Log.i("UNOMAS", "=showProgressView= " + player_state_error);
	}

	/**
	 * Plays the zone that follows m_cur_item in zonesList, matched by id with the first match
	 * winning. With zones A, B, C and current B, C is played. With current C the iterator runs out
	 * and item becomes null, and if the current id is not in the list, found_cur_item stays false.
	 * In both cases the player is just closed. zonesList and m_cur_item must be non-null.
	 */
	private void playNextChannelOrBack() {
		boolean found_cur_item = false;
		Zone item = null;

		Iterator<Zone> iterator = zonesList.iterator();
		while (true) {
			// no item follows the current one
			if (!iterator.hasNext()) {
				item = null;
				break;
			}
			item = iterator.next();
			if (found_cur_item) {
				break;
			}

			if (item.getId().equals(m_cur_item.getId()) )
			{
				found_cur_item = true;
			}
		}

		if (!found_cur_item || item == null) {
			player.Close();
			return;
		}

		selectChannel(item);
	}

	public void selectChannel(final Zone item) {
		if (item == null) {
			return;
		}

		// m_cur_item is set before playerConnect, so playerConnect's same-zone check matches this
		// item. A new Open happens only if the player is already Closed.
		m_cur_item = item;
		playerConnect(item);
	}

	/**
	 * Sets the density suffix and preview size, then loads the play/pause and aspect drawables by
	 * name. Large and xlarge screens count as tablets and keep the 240x180 default. Densities 213
	 * and 640 are matched by number, as the logs label TV and XXXHIGH, and 640 reuses the xxhdpi
	 * pictures. Any other density keeps the current suffix. The method returns true on every path,
	 * including when there is no display.
	 */
	private boolean printResolutionDevice() {
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean tabletSize;
		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				Log.i(TAG, "Density: Large screen");
				tabletSize = true;
				break;

			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				Log.i(TAG, "Density: Normal screen");
				tabletSize = false;
				break;

			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				Log.i(TAG, "Density: Small screen");
				tabletSize = false;
				break;

			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				Log.i(TAG, "Density: XLarge screen");
				tabletSize = true;
				break;

			default:
				Log.i(TAG, "Density: Screen size is neither large, normal or small " + screenSize);
				tabletSize = false;
				break;
		}

		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		switch (densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				Log.i(TAG, "Density: HDPI");
				densityDpiString = "_hdpi";
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
				Log.i(TAG, "Density: MDPI");
				densityDpiString = "_mdpi";
				break;

			case DisplayMetrics.DENSITY_LOW:
				Log.i(TAG, "Density: LDPI");
				densityDpiString = "_ldpi";
				break;

			case 213:
				Log.i(TAG, "Density: TV");
				densityDpiString = "_hdpi";
				break;

			case DisplayMetrics.DENSITY_XHIGH:
				Log.i(TAG, "Density: XHDPI");
				densityDpiString = "_xhdpi";
				break;

			case DisplayMetrics.DENSITY_XXHIGH:
				Log.i(TAG, "Density: XXHIGH");
				densityDpiString = "_xxhdpi";
				break;

			case 640:
				Log.i(TAG, "Density: XXXHIGH");
				densityDpiString = "_xxhdpi";
				break;

			default:
				Log.i(TAG, "Density: " + densityDpi);
				break;
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		if (display == null) {
			return true;
		}

		Point size = new Point();
		display.getSize(size);

		if (!tabletSize) {
			// Phone preview sizes follow the display in either orientation. For example, 1080x1920
			// passes the first test and gets 180x140. 800x480 fails it, because 480 is not above
			// 480, but passes the second and gets 180x120.
			if (size.x > 480 && size.y > 800 || size.y > 480 && size.x > 800 ) {
				previewWidth  = 180;
				previewHeight = 140;
			}
			else if (size.x > 480 && size.y > 320 || size.y > 480 && size.x > 320 ) {
				previewWidth  = 180;
				previewHeight = 120;
			}
			else {
				previewWidth  = 120;
				previewHeight = 100;
			}
		}


		// The drawables are built once per fragment. A missing resource name makes getPictureById
		// throw.
		if (imgPlayPause == null) {
			imgPlayPause = new Drawable[] {
					getPictureById("player_play" + densityDpiString + "_scaled", R.drawable.class),
					getPictureById("player_pause" + densityDpiString + "_scaled", R.drawable.class),
			};
		}

		if (imgAspects == null) {
			imgAspects = new Drawable[] {
					getPictureById("player_screen_stretch" + densityDpiString + "_scaled", R.drawable.class),
					getPictureById("player_screen_aspect" + densityDpiString + "_scaled", R.drawable.class),
					getPictureById("player_screen_crop" + densityDpiString + "_scaled", R.drawable.class),
					getPictureById("player_screen_realsize" +  densityDpiString + "_scaled", R.drawable.class),
					getPictureById("player_screen_zoom" + densityDpiString + "_scaled", R.drawable.class),
			};
		}

		for (Drawable img : imgPlayPause) {
			img.setLevel(5000);
		}
		for (Drawable img : imgAspects) {
			img.setLevel(5000);
		}

		return true;
	}

	private void hidePlayerView() {
		if (player == null) {
			return ;
		}

		playerContainer.setVisibility(View.GONE);
	}

	private void showPlayerView() {
		if (player == null) {
			return ;
		}

		playerContainer.setVisibility(View.VISIBLE);
	}
	/**
	 * Opens a zone with the same steps as playerConnect. It differs in two ways: it does not take
	 * the spinner down when the zone is already playing, and it always passes the configured data
	 * receive timeout, even for files.
	 */
	public void playerConnect_old(final Zone item) {
		if (player == null || item == null) {
			return;
		}

		if (item != null && m_cur_item != null && item.getId().equals(m_cur_item.getId()) && player.getState() != MediaPlayer.PlayerState.Closed) {
			return;
		}

		m_cur_item = item;
		if (!showPreview) {
			hideControlPanelAndGrid();
		}

		player.Close();
		String channelName = item.getName();
		textPanelPlayerCaptionText.setText(channelName);
		SharedSettings.getInstance().loadPrefSettings();

		SharedSettings settings = SharedSettings.getInstance();
		isFileUrl = isUrlFile(item.getRtsp());

		int protocol_id = settings.connectionProtocol;
		int detect_time = settings.connectionDetectionTime;
		int buffering_time = settings.connectionBufferingTime;
		int decoder_id = settings.decoderType;
		int renderer_id = settings.rendererType;
		int renderer_color = settings.rendererEnableColorVideo;
		int renderer_aspect = settings.rendererAspectRatioMode;
		int synchro_enable = settings.synchroEnable;
		int need_drop_video = settings.synchroNeedDropVideoFrames;

		if (mPanelIsVisible) {
			renderer_aspect = 0;
			player.backgroundColor(Color.parseColor("#DCE1E2"));
		} else {
			player.backgroundColor(Color.BLACK);
		}

		player.Open(item.getRtsp(), protocol_id, detect_time, buffering_time,
				decoder_id, renderer_id,
				synchro_enable, need_drop_video, renderer_color,
				renderer_aspect, player.getConfig().getDataReceiveTimeout(), settings.decoderNumberOfCpuCores,
				this);
		Log.e("PRUEBA","OK");
	}

	/**
	 * Closes any open stream and opens the zone's rtsp URL with the settings reloaded from
	 * preferences. Results arrive later through Status.
	 */
	public void playerConnect(final Zone item) {
		if (player == null || item == null) {
			return;
		}

		// Reopening the zone already in m_cur_item is skipped unless the player is Closed, so
		// tapping the row that is playing keeps the stream running. No connect status follows,
		// so the spinner shown for the tap is taken down here.
		if (item != null && m_cur_item != null && item.getId().equals(m_cur_item.getId()) && player.getState() != MediaPlayer.PlayerState.Closed) {
			hideProgressView();
			return;
		}

		m_cur_item = item;
		// Without preview mode, the player is switched to full screen before opening, because its
		// container is hidden while the list shows.
		if (!showPreview) {
			hideControlPanelAndGrid();
		}

		player.Close();
		String channelName = item.getName();
		textPanelPlayerCaptionText.setText(channelName);
		SharedSettings.getInstance().loadPrefSettings();

		SharedSettings settings = SharedSettings.getInstance();
		isFileUrl = isUrlFile(item.getRtsp());

		int protocol_id = settings.connectionProtocol;
		int detect_time = settings.connectionDetectionTime;
		int buffering_time = settings.connectionBufferingTime;
		int decoder_id = settings.decoderType;
		int renderer_id = settings.rendererType;
		int renderer_color = settings.rendererEnableColorVideo;
		int renderer_aspect = settings.rendererAspectRatioMode;
		int synchro_enable = settings.synchroEnable;
		int need_drop_video = settings.synchroNeedDropVideoFrames;

		// In the list view the preview always uses aspect mode 0 and the light #DCE1E2 background.
		// The saved aspect mode applies only in full screen.
		if (mPanelIsVisible) {
			renderer_aspect = 0;
			player.backgroundColor(Color.parseColor("#DCE1E2"));
		} else {
			player.backgroundColor(Color.BLACK);
		}
		Log.i(TAG, "=>playerConnect isStartedByIntent=" + (isFileUrl ? 1 : player.getConfig().getDataReceiveTimeout()));

		// Local files get a data receive timeout of 1 instead of the configured one.
		player.Open(	item.getRtsp(),
				protocol_id,
				detect_time, buffering_time,
				decoder_id, renderer_id,
				synchro_enable, need_drop_video,
				renderer_color,
				renderer_aspect,
				!isFileUrl ? player.getConfig().getDataReceiveTimeout() : 1,
				settings.decoderNumberOfCpuCores,
				this);
	}

	private boolean isUrlFile(final String url)
	{
		if (url == null || url.isEmpty()) {
			return false;
		}
		if (!url.contains("://")) {
			return true;
		}
		if (url.contains("file://")) {
			return true;
		}

		return false;
	}


	/**
	 * Handles each posted status on the thread that built the fragment, where it can touch views
	 * and the player.
	 */
	private Handler handler = new Handler() {
		String strText = "Status:";

		@Override
		public void handleMessage(Message msg) {
			MediaPlayer.PlayerNotifyCodes msgStatusCode = (MediaPlayer.PlayerNotifyCodes) msg.obj;

			Log.e(TAG, "Notify: " + msgStatusCode);
			switch (msgStatusCode) {
				// A new connection clears the previous error and shows the spinner, which also
				// hides the disconnect icon.
				case CP_CONNECT_STARTING:
					player_state_error = PlayerStatesError.None;
					showProgressView();
					break;

				case CP_CONNECT_FAILED:
				case PLP_BUILD_FAILED:
				case PLP_PLAY_FAILED:
				case PLP_ERROR:
					player_state_error = PlayerStatesError.Disconnected;
					hideProgressView();
					break;

				case CP_ERROR_DISCONNECTED:
					// auto reconnect
					if (!isPlayerBusy() && isFileUrl == false) {
						Log.e(TAG, "CONTENT_PROVIDER_ERROR_DISCONNECTED Close." );
						player.Close();

						playerConnect(m_cur_item);
						Log.e(TAG, "Reconnecting: " + player.getConfig().getDataReceiveTimeout());
					}
					break;

				// On a successful start, the buttons switch to the pause icon and the decoder
				// caption is refreshed.
				case PLP_PLAY_SUCCESSFUL:
					player_state_error = PlayerStatesError.None;
					hideProgressView();

					updatePlayerPanelControlButtons(true, SharedSettings.getInstance().rendererAspectRatioMode);
					break;

				case PLP_CLOSE_SUCCESSFUL:
					hideProgressView();
					updatePlayerPanelControlButtons(false, SharedSettings.getInstance().rendererAspectRatioMode);
					System.gc();
					break;

				case PLP_CLOSE_FAILED:
					hideProgressView();
					break;

				case CP_INTERRUPTED:
					hideProgressView();
					break;

				case PLP_EOS:{
					Log.e( TAG, "PLP_EOS: " + isFileUrl + ", " + player.getState());
					// End of stream is handled once per file: the Eos state blocks repeats until a
					// new connection resets it. In full screen, the next zone plays if sequential
					// play is allowed, and otherwise the player closes and goes back. In the list
					// view, the player only closes.
					if (isFileUrl && !isPlayerBusy() && player_state_error != PlayerStatesError.Eos) {
						player_state_error = PlayerStatesError.Eos;

						if ( !mPanelIsVisible ) {
							if(SharedSettings.getInstance().AllowPlayStreamsSequentially){
								playNextChannelOrBack();
							}else{
								player.Close();
								onBackPressed();
							}
							// return skips adding this status to strText.
							return;
						} else {
							Log.e( TAG, "CONTENT_PROVIDER_ERROR_DISCONNECTED Close." );
							player.Close();
						}
					}
					break;
				}

				// When any provider or renderer thread stops, the player is closed unless it is
				// already Opening or Closing.
				case CP_STOPPED:
				case VDP_STOPPED:
				case VRP_STOPPED:
				case ADP_STOPPED:
				case ARP_STOPPED:
					if (!isPlayerBusy()) {
						Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
						player.Close();
					}
					break;

				default:
					break;
			}
			strText += " " + msgStatusCode;
		}
	};

	/**
	 * what code of the last posted status, used by Status to drop a message still queued. It
	 * starts at 0, so the first post removes nothing.
	 */
	private int mOldMsg = 0;


	/**
	 * Keeps the list for playNextChannelOrBack and replaces the adapter with a new one each time
	 * the zones are loaded.
	 */
	public void fillList(List<Zone> lista){
		zonesList = lista;
		//OBTENEMOS LA INSTANCIA DEL ADAPTER
		CustomListAdapter adapter = new CustomListAdapter(getActivity().getApplicationContext(), lista);

		//PASAMOS EL ADAPTER A LA INSTANCIA DE LA VISTA
		list_zones.setAdapter(adapter);
	}

	/**
	 * Adapter for the zone rows. A tap on the code opens the zone editor, a tap on the row plays
	 * the zone, and a long press asks before deleting.
	 */
	public class CustomListAdapter extends BaseAdapter {
		private List<Zone>listData;
		private LayoutInflater layoutInflater;

		public  CustomListAdapter(Context aContext,  List<Zone> listData) {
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
			// The row position serves as the id, so ids change when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is given, and its ViewHolder
			// is kept in the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_zones, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.zone_name);
				holder.code = (TextView) convertView.findViewById(R.id.zone_code);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The holder is rebound to this position's zone. The listeners read the zone back from
			// the view tag, so a recycled row acts on the zone it now shows, not the one it showed
			// before.
			holder.zone = listData.get(position);
			holder.name.setText(listData.get(position).getName());
			holder.code.setText(listData.get(position).getValue());
			// The code view carries the holder in its own tag, because its click listener receives
			// that view rather than the row.
			holder.code.setTag(holder);
			holder.code.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					Intent i = new Intent(VideoStreamFragment.this.getActivity(), EditZoneActivity.class);
					i.putExtra("id", holder.zone.getId());
					i.putExtra("code", holder.zone.getValue());
					i.putExtra("name", holder.zone.getName());
					i.putExtra("rtsp", holder.zone.getRtsp());
					VideoStreamFragment.this.startActivity(i);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					// The spinner is shown first. If the zone is already playing, playerConnect
					// takes the spinner down itself, since no connect status will follow.
					showProgressView();
					playerConnect(holder.zone);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					ViewHolder row = (ViewHolder) v.getTag();
					// The id is copied before the dialog opens, so the delete acts on the zone
					// that was pressed even if the row is recycled meanwhile.
					final String zone_id = row.zone.getId();
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage("¿Confirma que desea eliminar esta zona?")
							.setCancelable(false)
							.setPositiveButton("Si", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									VideoStreamFragment.DeleteZoneTask mDeleteTask = new VideoStreamFragment.DeleteZoneTask(zone_id);
									deleteZoneTask = mDeleteTask;
									deleteZoneTask.execute((Void) null);
								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView code;
			Zone zone;
		}
	}

	/**
	 * Refreshes the decoder caption, the play/pause icon and the aspect icon. The aspect icon
	 * shows the mode the next tap will select. For example, mode 2 shows imgAspects[3], and mode 4
	 * wraps to imgAspects[0].
	 */
	private void updatePlayerPanelControlButtons(final boolean is_playing, int aspect_ratio_mode) {
		if (player == null) {
			return;
		}

		//DECODER
		String player_decoder = "";

		if (player.IsHardwareDecoding()) {
			player_decoder = getResources().getString(R.string.player_control_decoder_hw);
		} else {
			player_decoder = getResources().getString(R.string.player_control_decoder_sw);
		}
		textPanelPlayerCaptionDecoderType.setText(player_decoder);

		//PLAYER BUTTON PLAY
		if (is_playing == true) {
			playerPanelControlPlay.setImageDrawable(imgPlayPause[1]);
		} else {
			playerPanelControlPlay.setImageDrawable(imgPlayPause[0]);
		}
		playerPanelControlPlay.getDrawable().setLevel(5000);

		//PLAYER BUTTON SCREEN
		if (++aspect_ratio_mode > 4) {
			aspect_ratio_mode = 0;
		}

		playerPanelControlScreen.setImageDrawable(imgAspects[aspect_ratio_mode]);
		playerPanelControlScreen.getDrawable().setLevel(5000);

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Hiding clears the flag, hides the panel and cancels its timer task. Showing makes the panel
	 * visible, refreshes the decoder caption, and restarts the running timer or starts a new one.
	 * With no player, the panel is shown without a caption or timer.
	 */
	private void updatePlayerPanelControl(final boolean show) {
		if(!show){
			isPlayerPanelVisible = false;
			if(layoutPlayerPanel.getVisibility() == View.VISIBLE){
				layoutPlayerPanel.setVisibility(View.GONE);
			}
			if(playerPanelControlTask != null){
				playerPanelControlTask.cancel(true);
				playerPanelControlTask = null;
			}
			return;
		}else{
			isPlayerPanelVisible = true;
			if(layoutPlayerPanel.getVisibility() != View.VISIBLE){
				layoutPlayerPanel.setVisibility(View.VISIBLE);
			}
		}

		if (player == null) {
			return;
		}

		String player_decoder = "";
		if (player.IsHardwareDecoding()) {
			player_decoder = getResources().getString(R.string.player_control_decoder_hw);
		} else {
			player_decoder = getResources().getString(R.string.player_control_decoder_sw);
		}
		textPanelPlayerCaptionDecoderType.setText(player_decoder);
		refreshPlayerPanelControlVisibleTimer();

		if (playerPanelControlTask == null){
			playerPanelControlTask = new PlayerPanelControlVisibleTask();
			executeAsyncTask(playerPanelControlTask, "");
		}
	}

	/**
	 * Resets the countdown of the running panel task. It does nothing when no task is running.
	 */
	private void refreshPlayerPanelControlVisibleTimer() {
		if (playerPanelControlTask != null) {
			playerPanelControlTask.restartTimer();
		}
	}

	/**
	 * Counts Opening, Opened, Paused and Started as started. A null player counts as Closed.
	 */
	public boolean isPlayerStarted() {
		MediaPlayer.PlayerState ps;

		if (player == null) {
			ps = MediaPlayer.PlayerState.Closed;
		} else {
			ps = player.getState();
		}

		if (ps == MediaPlayer.PlayerState.Opened || ps == MediaPlayer.PlayerState.Opening || ps == MediaPlayer.PlayerState.Paused || ps == MediaPlayer.PlayerState.Started) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up a drawable id by field name in the given R class. The argument passed to getInt is
	 * ignored for a static field. Any failure, such as a name with no field, is rethrown as a
	 * RuntimeException naming the resource.
	 */
	public Drawable getPictureById(String name, Class<?> resourceClass) {
		try {
			Log.i(TAG, "getPictureById: " + name);
			Field pictureField = resourceClass.getDeclaredField(name);
			return getResources().getDrawable(pictureField.getInt(pictureField));
		} catch (Exception e) {
			throw new RuntimeException("No resource ID found for: "
					+ name + " / " + resourceClass, e);
		}
	}

	private boolean guardedByBuildversionBooleanValue(boolean boolResource) {
		int apiLevel = Build.VERSION.SDK_INT;
		boolResource = apiLevel >= Build.VERSION_CODES.JELLY_BEAN ? boolResource : false;

		return boolResource;
	}

	/**
	 * From API 11, the task runs on the thread pool. The default executor there is serial, which
	 * would make the panel task queue behind, or block, other tasks such as ListZonesTask.
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	/**
	 * Returns to the list view: the overlay panel is hidden, the player shrinks to the preview box
	 * at the bottom right, it uses aspect mode 0, and the screen may sleep again.
	 */
	private void showControlPanelAndGrid() {
		mPanelIsVisible = true;

		updatePlayerPanelControl(false);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)playerContainer.getLayoutParams();
		int width;
		int height;

		float fl_density = getResources().getDisplayMetrics().density;
		// The dp values become pixels, rounded to nearest. For example, 180 dp at density 1.5
		// gives 270.5, truncated to 270, and a 10 dp margin gives 15.5, truncated to 15.
		width = (int) (previewWidth * fl_density + 0.5f);
		height =(int) (previewHeight * fl_density + 0.5f);

		int rightMargin = (int)(previewRightMargin * fl_density + 0.5f);
		int bottomMargin = (int)(previewBottomMargin * fl_density + 0.5f);

		lp.width = width;
		lp.height = height;
		lp.rightMargin = rightMargin;
		lp.bottomMargin = bottomMargin;

		playerContainer.setLayoutParams(lp);
		playerContainer.setPadding(0, 0, 3, 3);

		if (Build.VERSION.SDK_INT < 16) {
			playerContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_border));
		}

		if (player != null) {
			player.backgroundColor(Color.parseColor("#DCE1E2"));
			player.getConfig().setAspectRatioMode(0);
			player.getConfig().setAspectRatioZoomModePercent(SharedSettings.getInstance().rendererAspectRatioZoomModePercent);

			player.UpdateView();
		}

		player.setKeepScreenOn(false);

		picPreviewLeftTop.setVisibility(View.VISIBLE);

		list_zones.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) list_zones.getLayoutParams();
		// This top margin is in raw pixels and is not scaled by density.
		flp.topMargin = 60;
		list_zones.setLayoutParams(flp);
		getActivity().invalidateOptionsMenu();

		// Without preview mode, returning to the list stops playback and hides the player.
		if (player != null && !showPreview) {
			player.Close();
			hidePlayerView();
		}
	}

	/**
	 * Switches to full screen: the player gets the saved aspect mode and a black background, the
	 * list and the top-left picture are hidden, the container fills its parent, and the screen is
	 * kept on.
	 */
	private void hideControlPanelAndGrid() {
		mPanelIsVisible = false;

		if (player != null) {
			player.backgroundColor(Color.BLACK);
			player.getConfig().setAspectRatioMode(SharedSettings.getInstance().rendererAspectRatioMode);
			player.getConfig().setAspectRatioZoomModePercent(SharedSettings.getInstance().rendererAspectRatioZoomModePercent);
			player.UpdateView();
		}

		picPreviewLeftTop.setVisibility(View.GONE);
		list_zones.setVisibility(View.GONE);
		// The system UI is hidden only when full-screen mode is allowed in the settings.
		if(SharedSettings.getInstance().AllowFullscreenMode){
			hider.hide();
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();

		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.rightMargin = 0;
		lp.bottomMargin = 0;

		playerContainer.setLayoutParams(lp);
		playerContainer.setPadding(0, 0, 0, 0);
		playerContainer.setBackgroundResource(android.R.color.transparent);

		player.setKeepScreenOn(true);
		getActivity().invalidateOptionsMenu();

		if ( !showPreview ) {
			showPlayerView();
		}
	}

	/**
	 * Background countdown that keeps the control panel open. restartTimer refills the count to
	 * 10. The loop stops when the count reaches 0, when the task is cancelled, or when a wait is
	 * interrupted, as happens when cancel(true) is called.
	 */
	private class PlayerPanelControlVisibleTask extends AsyncTask<String, Void, Boolean> {
		private int nAttempt = 10;

		public void restartTimer() {
			nAttempt = 10;
		}

		public void clearTimer() {
			nAttempt = 0;
		}

		@Override
		protected Boolean doInBackground(String... path) {

			final Runnable runnable = new Runnable() {
				public void run() {
					synchronized (this) {
						notify();
					}
				}
			};

			boolean bDismiss = false;
			// Each pass first waits on runnable. After a wait that returns without interruption,
			// it sleeps one second, decrements nAttempt and checks for cancellation. With no
			// restarts, that is about 10 passes.
			while (true) {
				try {
					synchronized (runnable) {
						boolean bInterrupted = false;
						try {
							runnable.wait();
						} catch (InterruptedException e) {
							bInterrupted = true;
						}

						if (bInterrupted) {
							bDismiss = true;
						}
					}

					if (bDismiss) {
						break;
					}
					Thread.sleep(1000);

					--nAttempt; // timer
					if (nAttempt <= 0) {
						break;
					}

					if (isCancelled()) {
						break;
					}
				} catch (Exception e) {
					break;
				}
			}

			clearTimer();
			synchronized (runnable) {
				try {
					// Bounded: the interrupt that ended the loop is spent, and nothing notifies.
					runnable.wait(1000);
				} catch (InterruptedException e) {
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Clearing the field lets updatePlayerPanelControl start a fresh task next time.
			playerPanelControlTask = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			playerPanelControlTask = null;
		}
	}

	/**
	 * Posts the user id, token, subscription id and zone id to host + "zones/delete". It succeeds
	 * only on HTTP 200 with status "OK". Otherwise error holds the server's error text, a
	 * connection message or the exception message, which is shown as a toast.
	 */
	public class DeleteZoneTask extends AsyncTask<Void, Void, Boolean> {
		private String zone_id;
		private String error;
		DeleteZoneTask(String id){
			zone_id = id;
			error = "";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String response;
			HttpResponse mResponse;
			try {
				JSONObject jsonobj = new JSONObject();
				HttpClient httpClient = HttpClientBuilder.create().build();
				String url = host+"zones/delete";
				HttpPost request = new HttpPost(url);
				jsonobj.put("user_id", usuario.getId());
				jsonobj.put("token", usuario.getToken());
				jsonobj.put("suscription_id", suscription_id);
				jsonobj.put("id", zone_id);
				request.setEntity(new StringEntity(jsonobj.toString()));
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				mResponse = httpClient.execute(request);
				if (mResponse.getStatusLine().getStatusCode() == 200) {
					// Reading the contents of the response
					response = EntityUtils.toString(mResponse.getEntity());
					JSONObject data = new JSONObject(response);
					Iterator<String> temp = data.keys();
					Map<String, String> map = new HashMap<>();
					// Every top-level value is read as a string. getString turns non-string values
					// into their JSON text.
					while (temp.hasNext()) {
						String key = temp.next();
						String value = data.getString(key);
						map.put(key, value);
					}
					String status = map.get("status");
					// A 200 reply with no status key makes status null, and the equals call throws
					// there.
					if (status.equals("OK")) {
						return true;
					} else {
						error = map.get("error");
					}
				}else{
					error = "Error de conexión";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (JSONException e){
				e.printStackTrace();
				error = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			deleteZoneTask = null;
			// The result is dropped when the fragment is no longer attached, because the toast and
			// the reload need the activity.
			if (getActivity() == null) {
				return;
			}
			showProgress(false);

			if (success) {
				Toast.makeText(getActivity().getApplicationContext(), "Zona eliminada", Toast.LENGTH_SHORT).show();
				// After a successful delete, the zone list is fetched again.
				loadZones();
			} else {
				Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			deleteZoneTask = null;
			showProgress(false);
		}
	}

	/**
	 * Fetches the zones of the subscription and builds Zone objects from each entry's _id, name,
	 * value and rtsp fields. fillList then shows them on the UI thread.
	 */
	public class ListZonesTask extends AsyncTask<Void, Void, Boolean> {

		private List<Zone> lista = new ArrayList<>();
		private String error = "";

		ListZonesTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// error starts empty, so a fresh task always goes on to the request.
			if(!error.equals("")) {
				return false;
			}
			String response;
			HttpResponse mResponse;
			try {
				JSONObject jsonobj = new JSONObject();
				HttpClient httpClient = HttpClientBuilder.create().build();
				String url = host+"zones/list";
				HttpPost request = new HttpPost(url);
				jsonobj.put("user_id", usuario.getId());
				jsonobj.put("token", usuario.getToken());
				jsonobj.put("suscription_id", suscription_id);
				request.setEntity(new StringEntity(jsonobj.toString()));
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				mResponse = httpClient.execute(request);
				if(mResponse.getStatusLine().getStatusCode() == 200){
					// Reading the contents of the response
					response = EntityUtils.toString(mResponse.getEntity());
					JSONObject data = new JSONObject(response);
					Iterator<String> temp = data.keys();
					Map<String, String> map = new HashMap<>();
					while (temp.hasNext()) {
						String key = temp.next();
						String value = data.getString(key);
						map.put(key, value);
					}
					String status = map.get("status");
					if(status.equals("OK")){
						// The zones value was read as a string, the array's JSON text, so here it
						// is parsed again as an array.
						JSONArray jsonArray = new JSONArray(map.get("zones"));
						for(int i = 0; i < jsonArray.length();i++){
							JSONObject zone = jsonArray.getJSONObject(i);
							Iterator<String> temp1 = zone.keys();
							Map<String, String> map1 = new HashMap<>();
							// Each zone's fields are read as strings. A missing field leaves the
							// matching Zone property null.
							while (temp1.hasNext()) {
								String key1 = temp1.next();
								String value1 = zone.getString(key1);
								map1.put(key1, value1);
							}
							Zone zona = new Zone();
							zona.setId(map1.get("_id"));
							zona.setName(map1.get("name"));
							zona.setValue(map1.get("value"));
							zona.setRtsp(map1.get("rtsp"));
							lista.add(zona);
						}
						return true;
					}else{
						error = map.get("error");
					}
				}else{
					error = "Error de conexión";
				}
			}catch(UnsupportedEncodingException e) {
				e.printStackTrace();
				error = e.getMessage();
			}catch(ClientProtocolException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				error = e.getMessage();
			} catch (JSONException e) {
				e.printStackTrace();
				error = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			listZonesTask = null;
			if (getActivity() == null) {
				return;
			}
			showProgress(false);

			if (success) {
				// The list is passed on only on success. On failure the previous adapter stays and
				// the error is shown.
				fillList(lista);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			listZonesTask = null;
			showProgress(false);
		}
	}
}
