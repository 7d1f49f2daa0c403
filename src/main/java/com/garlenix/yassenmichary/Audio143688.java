package com.garlenix.yassenmichary;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity serves as its own button click listener and its own track click and track context
 * menu listener; refreshAdapter passes this same activity three times when it constructs the
 * PlaylistAdapter.
 */
public class Audio143688 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener,
		PlaybackListener.OnStateChange,
		PlaybackListener.OnTrackChange
{

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	private static boolean enabled = true;
	/**
	 * Constructed along with the activity on the main thread, so the Runnables that the track info
	 * callbacks post through it run their dialog and toast work on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and the
	 * share actions later pass it to AppInfo.getName when they build their fallback text.
	 */
	int themeId = -1;
	/**
	 * Set only when onToolbarSwatchReady receives a real swatch, that is, anything other than -1.
	 * It is painted as the background of the music_controls layout.
	 */
	private int toolbarColor;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it,
	 * onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 so that
	 * fresh info opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched. Context menu group 6 sets it before showDialog(3),
	 * and onPrepareDialog reads it to start the task. It is saved across recreation, where a
	 * non-null value tells onCreate that a fetch was under way. showTrackInfo, a cancel of the
	 * progress dialog and onDestroy clear it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The last text passed to setTrackTitle, which may differ from what a detached view shows.
	 * Several paths compare it with the no_track string to decide whether the title should be
	 * replaced or blanked, and it survives recreation through the saved state.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Root of the inflated audio_track_info layout, captured in onCreateDialog(2). onPrepareDialog
	 * finds the row views through it, and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Texts of the track info dialog rows, filled by setTrackInfoFields. They are kept in the
	 * saved state so that a recreated dialog shows the same content; an empty or null value hides
	 * its row.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Background task that reconciles cache states with files on disk; onStop cancels it and drops
	 * the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Null until playbackConnection connects and again after onDestroy. Every use either checks it
	 * for null or sits behind isPlayingCurrentPlaylist, which includes that check.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection. While it is null, the download and delete menu actions send intents
	 * to AudioCacheService instead of calling the service directly.
	 */
	private AudioCacheService audioCacheService;

	private ServiceHelper pendingServiceHelper;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * Color applied to the transport buttons and time labels. It starts as a translucent white and
	 * applyThemeColors replaces it once a toolbar theme or swatch accent is known.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Color for the inactive state of the shuffle and repeat indicators; applyThemeColors derives
	 * it from the primary color and the accent.
	 */
	private int secondaryColor = 0xdfffffff;
	private boolean blinkVisible = false;

	/**
	 * Set by cacheConnection when the cache service binds and cleared on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * serviceBound and serviceBinding together prevent double binding. onStart binds only when
	 * both are false, and onStop unbinds when either is true, so a bind that is still pending is
	 * released too.
	 */
	private boolean serviceBound = false; // Whether we are bound to AudioService
	private boolean serviceBinding = false; // Whether we are in the process of binding to AudioService

	/**
	 * Holds the display rotation read in onCreate; -1 means it has not been read.
	 */
	private int displayRotation = -1; // Initialize to invalid value

	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, where -1 means no request.
	 * Whichever of refreshAdapter or onServiceConnected first has both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True when the track resources need expansion by Audio143688_PlaylistManager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it
	 * survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog (id 2) should be visible. The dialog's OK button and cancel
	 * clear it. onCreate reads it to pass a zero age limit when loading the playlist, and
	 * onPrepareDialog fills the rows only while it is set.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it is compared with stream URIs by isNewErrorHtml. A live stream whose URI
	 * equals this value gets blank info instead of a remote fetch.
	 */
	volatile String lastErrorHtml;

	protected RecyclerView recyclerView;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Permission request codes
	private final static int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * Request codes 1 to 3 serve at once as the pending action type and as the code passed to
	 * requestPermissions, and onRequestPermissionsResult maps each back to its RingtoneManager
	 * type.
	 */
	private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
	private final static int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Used only for the system write-settings screen started with startActivityForResult. It sits
	 * apart from codes 1 to 3 so onActivityResult can recognise it.
	 */
	private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Ringtone behavior
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType it remembers which track and which sound type wait for a
	 * permission round trip; -1 in both means nothing is pending. Each denial, cancel or
	 * completion path resets the pair.
	 */
	private int pendingTrackIndex  = -1;

	/**
	 * The refresh action's menu item. It is null before the menu exists or when the refresh item
	 * was removed, and startRefreshAnimation falls back to the pending flag in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
	 * it is also saved across recreation.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * These switches gate the context menu entries and their handlers; the share option switch
	 * decides whether the toolbar keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, giving a blink while
	 * playback is paused. stopBlink stops the timer and forces the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the event name from a lowercased prefix: "Audio" becomes "audio", and the result is
	 * "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio"
				.toLowerCase()
				+ "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, int accent) {

		// -1 means no swatch was found, so the controls keep their current background; the accent
		// is still forwarded, and applyThemeColors treats Color.WHITE as a request to derive the
		// accent.
		if (swatch != -1) {
			toolbarColor = swatch;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accent);
	}

	/**
	 * Before Android M there is no runtime write-settings check, so the result stays true; from M
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having phone service. The ringtone context entry and setAsRingtone both
	 * rely on this answer.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button id, and the cancel
	 * listener covers dismissal by back press or an outside tap.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending type and index before the dialog shows, because the answer arrives later
	 * in onActivityResult. Yes opens the system write-settings screen for this package under code
	 * 50; No, any other button and cancel clear the pending pair.
	 */
	private void requestWriteSettingsPermission(final int pendingType, final int pendingIndex) {
		this.pendingPermissionType = pendingType;
		this.pendingTrackIndex = pendingIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User hit no
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// User hit yes
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.garlenix.yassenmichary"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								// A button other than No or Yes was tapped = treat like No
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Entry point once write-settings access is known. It stores the pending pair, and if storage
	 * permission is missing it either shows a rationale dialog or requests the permission
	 * directly, with the type used as the request code so onRequestPermissionsResult can resume.
	 * With permission already held it acts at once; for example type 2 with track 5 calls
	 * setAsRingtone(5, TYPE_NOTIFICATION).
	 */
	private void saveAsSoundWithPermission(final int type, final int trackindex) {

		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackindex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// The rationale branch runs only after an earlier refusal; the system reports whether
			// explaining first is appropriate.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// User hit no
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// User hit yes
										ActivityCompat.requestPermissions(Audio143688.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										// A button other than No or Yes was tapped = treat like No
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the permission code to the RingtoneManager type. Codes outside 1 to 3 do
			// nothing, but the pending pair is cleared in either case.
			switch (type) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone(trackindex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsRingtone(trackindex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsRingtone(trackindex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clearing here keeps a later onActivityResult from repeating an action that has
			// already run.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fetched first because onStart and onStop register and unregister every receiver through
		// this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar
		setToolbarTitle(R.string.Audio143688_activity_title);

		// Set layout
		
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls come from a ViewStub. They are inflated into music_controls, keeping
		// the inflated root's own id so that the findViewById calls below and in applyThemeColors
		// reach the controls.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id the inflated layout root already has.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play, pause, previous, next, shuffle and repeat all route to this activity's onClick,
		// which switches on the view id. A missing button is skipped.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when only the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value other than -1 is left as it is.
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}

		// Track info dialog state
		boolean fetchingTrackInfo = false;
		
		// A non-null bundle means recreation. Dialog state, track info texts, the last title and
		// the menu flags are restored here, and a saved pendingTrackItem shows that a metadata
		// fetch had been interrupted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				fetchingTrackInfo = true;
							
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the saved title back on screen before the service connects and refreshes
				// it.
				setTrackTitle(statusText);
			}
			
			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		if (intent != null) {
		    // -1 means the launching intent asked for no particular track.
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Get playlist (from saved file if possible) and display it
		if (!Audio143688_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is idle, the playlist is set up here. An expandable playlist is
			// requested asynchronously and its result arrives through PlaylistManagerReceiver;
			// otherwise the list is built from resources right away.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio143688_track_types, R.array.Audio143688_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A 0 limit is passed while a track info dialog is shown or being fetched.
				final long maxAgeMillis = showingTrackInfo || fetchingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS; // Don't preserve playlist for more than one day
				// The manager answers with PLAYLIST_LOADED when the saved file is usable, or with
				// PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
				loadPlaylistIfStale(maxAgeMillis);
			}
			else {
				// Builds the static playlist synchronously from the files, titles, descriptions
				// and types arrays, with the same id that expandPlaylist uses, the stored shuffle
				// and repeat modes and this activity's class name.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio143688/playlist_0";
				final Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio143688_track_files, R.array.Audio143688_track_titles, R.array.Audio143688_track_descriptions, R.array.Audio143688_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				
				refreshAdapter();
			}
		}
		else {
			// The manager is already loading or expanding, so only the flags are set. On a fresh
			// start expandability is recomputed because no saved state supplied it, and an
			// expansion in progress requests the spinner, which stays pending until the menu
			// exists.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio143688_track_types, R.array.Audio143688_track_files);
			}
			if (Audio143688_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Init content ad
		
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display disp = windowManager.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// Color.WHITE asks applyThemeColors to derive the accent from the toolbar theme until a
		// swatch supplies a real one.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Color.WHITE is a sentinel meaning "derive from the toolbar theme". If no toolbar theme
	 * attribute is set, the accentColor field keeps its previous value. The secondary color starts
	 * equal to the accent and is then derived from the primary color where a theme exists. Play,
	 * pause, previous, next and the three text labels take the accent; shuffle and repeat take the
	 * secondary color until their update methods recolor them by mode.
	 */
	private void applyThemeColors(int accentColor) {

		if (accentColor == Color.WHITE) {
			// Derive accent color from the toolbar theme
			int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int primaryColor = ThemeUtils.resolvePrimaryColor(this, toolbarTheme);
				accentColor = ThemeUtils.accentFor(primaryColor);
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}

        // Secondary color
        this.secondaryColor = this.accentColor;

		// Get theme for primary color
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int primaryColor = ThemeUtils.resolvePrimaryColor(this, toolbarTheme);
			this.secondaryColor = ThemeUtils.secondaryFor(primaryColor, this.accentColor);
		}

		ImageView colorImage = (ImageView) findViewById(R.id.play);
		if (colorImage != null)
            colorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		colorImage = (ImageView) findViewById(R.id.pause);
		if (colorImage != null)
            colorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		colorImage = (ImageView) findViewById(R.id.prev);
		if (colorImage != null)
            colorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		colorImage = (ImageView) findViewById(R.id.next);
		if (colorImage != null)
            colorImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
			shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    public void onStop() {

        super.onStop();

		// Saving is skipped while the manager is loading or expanding, so that the activity's copy
		// does not overwrite what the manager is producing.
		final boolean dontSave = Audio143688_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistExpandable && !dontSave) {
            savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, and resetting both flags lets
		// the next onStart bind afresh.
		if (serviceBound || serviceBinding) {
			//Audio Service
            unbindService(playbackConnection);
            serviceBound = false;
			serviceBinding = false;
        }

		// Receivers are unregistered and nulled so that onStart registers new ones; this keeps the
		// start and stop pairing balanced.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so that they are looked up again. A null titleView also makes
		// refreshPlaybackState rewrite the title, and a null seekBar ends the progressRunnable
		// loop.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();

    }

	@Override
    public void onDestroy() {

		// A fetch still running is cancelled, and the pending item is dropped, because its
		// callbacks would post dialog work to an activity that is going away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		if (blinkTimer != null)
			blinkTimer.stop();

		audioService = null;

		super.onDestroy();

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();

		// Stores the list scroll position, the playlist's player state and its current index in
		// the activity's preferences; refreshAdapter restores the scroll position.
		saveScrollPosition();

		retainingInstance = false;

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		
		super.onStart();
		final Intent intent;
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only if no bind is active or pending. The intent names the START action and player
		// type 0, and BIND_AUTO_CREATE creates the service when needed; playbackConnection
		// receives the result.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            intent = new Intent("com.garlenix.yassenmichary.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		//Audio Service
		if (audioServiceReceiver == null) {
			// The player service reports state, now-playing text, position, track changes and
			// errors on these actions, and AudioServiceReceiver handles them.
			final IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garlenix.yassenmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garlenix.yassenmichary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garlenix.yassenmichary.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garlenix.yassenmichary.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Set Ringtone
		if (setRingtoneReceiver == null) {
			// Registered for the two results that SetRingtoneService reports.
			final IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garlenix.yassenmichary.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Playlist Manager
		if (playlistManagerReceiver == null) {
			// Every result action of the playlist manager reaches PlaylistManagerReceiver, which
			// applies loaded or expanded lists and stops the spinner on errors.
			final IntentFilter intentFilter = new IntentFilter("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs even before the service connects; with a null service it shows the stopped state,
		// and onServiceConnected refreshes again once the service is available.
		refreshPlaybackState();

	}
	
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are reconsidered on return. An expanded status leads to a new
        // expansion, a saved status to a load limited to one day; any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio143688_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // Don't preserve playlist for more than one day
                loadPlaylistIfStale(maxAgeMillis);
            }
        }

    }

	/**
	 * Redraws the controls from the service. When the service is playing this playlist, the seek
	 * bar is enabled, its range is set to the duration once the media is prepared, and -1 for
	 * position or duration shows 0:00; if audio is playing, progressRunnable is scheduled one
	 * second later. Otherwise every control is reset to the stopped state with the no_track title.
	 */
	private void refreshPlaybackState() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				// Player activity is running.

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Media is loaded.

					// Set the seek bar range to the track duration.
					final int maxPos = audioService.getDuration();
					seekBar.setMax(maxPos);

					// The title is replaced only when the view was just dropped or no real title
					// is shown yet, so a title taken from a now-playing broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						final String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}

					final int position = audioService.getPosition();
					final String elapsedTime;
					if (position != -1) {
						seekBar.setProgress(position);
						elapsedTime = FormatUtils.formatTime(position);
					} else {
						seekBar.setProgress(0);
						elapsedTime = "0:00";
					}
					setCurrentTimeText(elapsedTime);

					final int duration = audioService.getDuration();
					final String durationTime;
					if (duration != -1) {
						durationTime = FormatUtils.formatTime(duration);
					} else {
						durationTime = "0:00";
					}
					setTotalTimeText(durationTime);

					// Update progress bar if the audio is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}

				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each refresh. Only user drags seek, and only
				// while the service plays this playlist, but the elapsed-time label follows the
				// drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(
							final SeekBar seekBar,
							final int progress,
							final boolean fromUser) {

						if (fromUser && audioService != null) {

							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							// Update the current time text box
							final String elapsedTime = FormatUtils.formatTime(progress);
							setCurrentTimeText(elapsedTime);

						}

					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Player activity is not running

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Redraws the list so that rows lose any playing markers.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}

		}

	}

	// Show/hide play/pause buttons.
    private void updatePlayPauseButtons(final boolean playing) {

		// Pause shows only while playing and while the service's playlist is this one; in every
		// other case play shows. The buttons are looked up again in case they were not found
		// earlier.
		final boolean hidePlay = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (hidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Handles player broadcasts only while the service is playing this activity's playlist, so
	 * events from another playlist leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.garlenix.yassenmichary.broadcast.STATE_CHANGED".equals(action)) {
				final String playerState = intent.getStringExtra("com.garlenix.yassenmichary.extra.STATE");
				intent.getIntExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 0);

				// valueOf needs the state extra to name a PlayerState constant exactly. Preparing
				// shows the pause button and resets progress; Playing runs a full refresh; Paused
				// starts the blink; Stopped resets progress and blanks the title unless no_track
				// is already shown.
				switch (AudioService.PlayerState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
						final String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
                        break;

                    case Playing:
						refreshPlaybackState();
					updatePlayPauseButtons(true);
					stopBlink(); // Stop title blinking
					break;

                    case Paused:
						updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start(); // Start title blinking
					break;

                    case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

                    default: {
                        break;
                    }
                }
				// After any state change the rows are redrawn so that each row's play marker
				// follows the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.garlenix.yassenmichary.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.garlenix.yassenmichary.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					
					final String formattedTime = FormatUtils.formatTime(seekPosition);
					setCurrentTimeText(formattedTime);
				}
			} else {
				// The local statusText shadows the field. An empty now-playing text becomes
				// no_track, and a text arriving while the service is stopped is blanked unless
				// no_track is on screen. TRACK_CHANGED leaves the value null, so the title is not
				// touched.
				String statusText = null;
				if ("com.garlenix.yassenmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					statusText = intent.getStringExtra("com.garlenix.yassenmichary.extra.NOW_PLAYING_TEXT");
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
							if (Audio143688.this.statusText != null && !Audio143688.this.statusText.equals(getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}
				} else if ("com.garlenix.yassenmichary.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garlenix.yassenmichary.broadcast.ERROR".equals(action)) {
					statusText = intent.getStringExtra("com.garlenix.yassenmichary.extra.ERROR_MESSAGE");
				}
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if ("com.garlenix.yassenmichary.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garlenix.yassenmichary.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * playlist with the stored modes, and NOT_LOADED starts an expansion; among errors only
     * ERROR_EXPANDING is handled, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			String statusName;

			if ("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean hasMusicService = audioService != null;
                // Computed before the field is replaced, so it compares the service's list with
                // the list that was shown before the load. The service adopts the new list only if
                // it had none or was playing that same list.
                final boolean updateAudioService = hasMusicService && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Make sure repeat and shuffle are set correctly
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist travels through a static field of the manager rather than inside
                // the intent.
                final Playlist playlist = Audio143688_PlaylistManager.getCurrentPlaylist(); // Will return null if playlist hasn't been loaded from storage
                if (playlist != null) {
                    Audio143688.this.playlist = playlist;
                    Audio143688.this.playlist.repeatMode = repeatMode;
                    Audio143688.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio143688.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved again so that the file carries the modes just
                    // applied.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(Audio143688.this.playlist);
                        audioService.trackIndex = 0;
                    }
					refreshPlaybackState();
					// After a load while the service is paused on this list, the blink resumes.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start(); // Start title blinking
					}	
                }
            }
            else if ("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, because it is missing or older than the age limit, so the
                // list is built again from the track resources.
                expandPlaylist();
            }
            else if ("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean hasMusicService = audioService != null;
                final boolean updateAudioService = hasMusicService && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Make sure repeat and shuffle are set correctly
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio143688_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio143688.this.playlist = playlist;
                    Audio143688.this.playlist.repeatMode = repeatMode;
                    Audio143688.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio143688.this.playlist);
                    // No save follows here because expandPlaylist asked the manager to save after
                    // expanding.
                    refreshAdapter();
                    updateModeIndicators();

                    if (updateAudioService) {
                        audioService.setPlaylist(Audio143688.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.garlenix.yassenmichary.Audio143688.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.garlenix.yassenmichary.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the status extra to name a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Stop progress animation and return to user
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
		}

    }

	// Brings the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping the service's position. If
		// the service's list differs from the current list and is not the same as the new one, the
		// service keeps its own list. Otherwise, when the service index does not point at the item
		// being played, the item is looked up in the new list, first as an item and then by URI;
		// for example a playing item now at position 3 of the new list sets index 3. A valid index
		// becomes current, and the player state is copied over.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Prepares shuffling before the lists are compared and handed over.
				Playlist.prepareShuffle();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or past the end leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Redraws both indicators from the stored or fallback modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Hands the current playlist to the manager through its static field and asks for a save to
	 * the JSON file; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		// Force save of expanded playlist
		final Intent playlistSaveIntent = new Intent("com.garlenix.yassenmichary.Audio143688.PlaylistManager.action.SAVE", null, this, Audio143688_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILENAME", "Audio143688_playlist.json");
		Audio143688_PlaylistManager.setCurrentPlaylist(playlist); // Pass playlist using static instead of by intent parameter
		startService(playlistSaveIntent);
	}

	/**
	 * Label used in error toasts. Only the three RingtoneManager types are accepted and any other
	 * type throws IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeLabel(final int type) {
		final String ringtoneTypeLabel;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeLabel;
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
	 * not a live stream, and phone service (for the ringtone type only); each failure shows a long
	 * toast. When every check passes, SetRingtoneService receives the item, the playlist's audio
	 * folder and the type, and reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int index, final int type) {
		AudioItem item;
		
		// Check external storage
		
		if (isExternalStorageMounted()) {
			
			// See that item at index exists.
			// It is conceivable that an item was removed from playlist between time user clicked set ringtone
			// and time operation is executed.
			// Does not need to be async.
			
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't set live stream as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) { // This device does not have a phone service
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent pushIntent = new Intent(this, SetRingtoneService.class);
							pushIntent.putExtra("com.garlenix.yassenmichary.SetRingtoneService.AUDIO_ITEM", item);
							pushIntent.putExtra("com.garlenix.yassenmichary.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							pushIntent.putExtra("com.garlenix.yassenmichary.SetRingtoneService.RINGTONE_TYPE", type);
							startService(pushIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item always shows in the toolbar with its icon; otherwise
		// it is removed.
		if (shareOptionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu was built starts now that the item can hold it.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

		MenuItem shuffleModeItem;
		shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				final int shuffleModeId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				}
				else {
					shuffleModeId = R.id.shuffle_mode_on;
				}
				shuffleModeItem = shuffleModeMenu.findItem(shuffleModeId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem;
		repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				final int repeatModeId;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				repeatModeItem = repeatModeMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean processed = false;

		switch (item.getItemId()) {

			// Stop goes to the service as an intent with its own stop action rather than as a
			// direct call.
			case R.id.stop:
				if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getActionStop(),
                            null,
                            this,
							audioService.getClass());
                    startService(stopIntent);
				}
				processed = true;
				break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist, and they pass no message, so no
                // toast appears.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.share: {

                String msg = "";

                // With prepared media, the text is "listening to" plus the service's title when it
                // is real, followed by the item's web URI. Otherwise the playlist's current item
                // is formatted by buildNowPlayingText. An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(currentItem);
                }

                if (msg.length() == 0) {
					final CharSequence appName = AppInfo.getName(this, themeId);
					msg = getString(R.string.listening_to, appName);
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);

                processed = true;
                break;

            }

            // Saves the scroll position so that refreshAdapter can restore it once the expanded
            // list arrives, then starts the expansion.
            case R.id.refresh: {
				saveScrollPosition(); // Save scroll position
				expandPlaylist();
				processed = true;

				getEventName();
				getActivityTitleForAnalytics();
                break;
            }

			case R.id.goto_current_track: {
				// Scrolls to the service's current index only when the service is active on this
				// playlist; otherwise a toast says there is no current track.
				if (isPlayingCurrentPlaylist() && audioService.isActive()) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			}

        }

		// Unhandled items and any case that did not set processed go to the superclass.
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio143688_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The fetch item is saved only while a fetch is running, and the dialog's scroll offset is
		// read only while it shows; the other fields are always written so that onCreate can
		// restore them.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the write-settings screen: with access granted, a complete pending pair
		// resumes through saveAsSoundWithPermission, which may still ask for storage permission;
		// without access the pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					saveAsSoundWithPermission (pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type. An empty result array, which an interrupted
		// request produces, counts as a denial. The pending pair is cleared after every outcome.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public final void onTrackClick(final int index) {
		// Negative positions are ignored.
		if (index < 0) return;
		playTrackAt(index);
	
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track position, which onContextItemSelected reads back as the
	 * index, and the group id picks the action: 6 for track info, then Menu.FIRST to Menu.FIRST+3
	 * for ringtone, notification, alarm and share. The ringtone entry needs phone service, and
	 * nothing is added for positions outside the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		AudioItem item;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						// Group ids are Menu.FIRST to Menu.FIRST+3. onContextItemSelected matches
						// the same values.
						menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(Menu.FIRST+1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(Menu.FIRST+2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(Menu.FIRST+3, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}

	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the track position set when the menu was built.
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			Intent intent;
			// Stores the track, then shows the progress dialog; its onPrepareDialog starts the
			// metadata task.
			if (groupId == 6) {
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
						pendingTrackItem = track; // Save track item for async retriever callback
						showDialog(3);
					}
				}
			}
            else if (groupId == Menu.FIRST) {
				if (ringtoneEnabled) {
                    // Write-settings access comes first, and only then the storage permission;
                    // requestWriteSettingsPermission resumes the same path from onActivityResult.
                    if (canWriteSettings()) {
						saveAsSoundWithPermission(
								REQUEST_RINGTONE_PERMISSION,
								index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
			}
            else if (groupId == Menu.FIRST+1) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
						saveAsSoundWithPermission(
								REQUEST_NOTIFICATION_PERMISSION,
								index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
				}
			}
            else if (groupId == Menu.FIRST+2) {
				if (alarmEnabled) {
                    if (canWriteSettings()) {
						saveAsSoundWithPermission(
								REQUEST_ALARM_PERMISSION,
								index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
				}
			}
			else if (groupId == Menu.FIRST+3) {
				if (shareEnabled) {
					Intent sharingIntent;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// Shares the formatted track text, falling back to the app name when
							// the text comes out empty.
							String msg = buildNowPlayingText(track);
							if (msg.length() == 0) {
								final CharSequence appName = AppInfo.getName(this, themeId);
								msg = getString(R.string.listening_to, appName);
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							sharingIntent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						sharingIntent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
			}
			else if (groupId == 11) { // Download and play
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					// Download and play applies only to downloadable tracks that are not live
					// streams. A PLAY intent for this track and playlist is wrapped in a
					// PendingIntent and handed to the cache service, which fires it when the
					// download completes.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// PendingIntents that differ only in extras are treated as the same, so
						// the play intent and the load intent each take a fresh request code to
						// stay distinct.
						final int requestCode = RequestCodes.next();
						final Playlist currentList = playlist;
						final String title = track.title;
						final Intent playIntent = new Intent("com.garlenix.yassenmichary.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("com.garlenix.yassenmichary.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.garlenix.yassenmichary.extra.PLAYLIST_MANAGER_PREFIX", Audio143688_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.garlenix.yassenmichary.extra.TITLE", title);
						}
						// Also passes an intent that reloads the saved playlist file, so the
						// service can obtain the list without this activity.
						final Intent loadIntent = Audio143688_PlaylistManager.createLoadIntent(this, "Audio143688_playlist.json");
						playIntent.putExtra("com.garlenix.yassenmichary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadWithIntent(track.uri, false, true, playPendingIntent);
							}
							else {
								intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", track.uri);
								intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", true);
								intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
            else if (groupId == 12) { // Download
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Uses the bound cache service when available; otherwise starts
						// AudioCacheService with a download intent whose autoplay flag is false.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false);
                        }
						else {
							intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", track.uri);
							intent.putExtra("com.garlenix.yassenmichary.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			else if (groupId == 13) {
				// Cancelling needs the bound cache service, and without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
			}
			else if (groupId == 14 || groupId == 15) {
				// Select item - action depends on player type
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
			}
			else if (groupId == 16) { // Pause selected item
				boolean isPlayingTrack = false;
				if (audioService != null) {
					if (playlist != null) {
						// Pauses only when this row is the service's current track of the same
						// playlist; auto-resume is switched off so that playback stays paused.
						if (playlist.isSameAs(audioService.getPlaylist()))
							isPlayingTrack = playlist.isCurrentIndex(index);
					}
					if (isPlayingTrack) {
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						final Intent pauseIntent = new Intent(
								audioService.getActionPause(),
								null,
                                this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			else if (groupId == 17) { // Stop selected item
				boolean isPlayingTrack = false;
				if (audioService != null) {
					if (playlist != null) {
						// Same check as pause: only the current track of the shared playlist is
						// stopped.
						if (playlist.isSameAs(audioService.getPlaylist()))
							isPlayingTrack = playlist.isCurrentIndex(index);
					}
					if (isPlayingTrack) {
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						final Intent stopIntent = new Intent(
								audioService.getActionStop(),
								null,
                                this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
			}
            else if (groupId == 18) {
                boolean changeDownloadState = false;
                if (audioService != null && playlist != null) {
                    // The reset rewinds the service only for the current item. The cache progress
                    // is reset through setProgress in either case.
                    final boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.keyAt(index), 0);
						}
                        changeDownloadState = true;
                    }
                    else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.keyAt(index), 0);
                        changeDownloadState = true;
                    }
                    if (changeDownloadState) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
                    }
                }
            }
			else if (groupId == 19) { // Delete cached file
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
						// Deletes the cached file directly through the bound service, or through a
						// DELETE intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent("com.garlenix.yassenmichary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garlenix.yassenmichary.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
			}
            else {
				return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Formats "title (artist, album, year)", listing only non-empty parts; for example title
	 * "Blue", artist "Ann" and year "1999" give "Blue (Ann, 1999)", and with none of them just
	 * "Blue". A web URI is appended after a space. Without a title the URI alone is used, or ""
	 * for a missing item, and in every case the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String msg = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			final boolean haveArtist = artist != null && artist.length() > 0;
			final boolean haveAlbum = album != null && album.length() > 0;
			final boolean haveYear = year != null && year.length() > 0;

			if (haveArtist || haveAlbum || haveYear) {
				msg = title + " (";
				if (haveArtist) {
					msg += artist;
					if (haveAlbum) {
						msg += ", " + album;
						if (haveYear) {
							msg += ", " + year;
						}
					} else if (haveYear) {
						msg += ", " + year;
					}
				} else if (haveAlbum) {
					msg += album;
					if (haveYear) {
						msg += ", " + year;
					}
				} else if (haveYear) {
					msg += year;
				}
				msg += ")";
			} else {
				msg = title;
			}

			if (audioItem.hasWebUri()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += audioItem.uri;
			}
		} else {
			if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
				msg = audioItem.uri;
			} else {
				msg = "";
			}
		}

		msg = getString(R.string.listening_to, msg);

		return msg;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, in the activity's
	 * own preferences. When a playlist exists, its player state name and current index are stored
	 * too. commit writes synchronously.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == RecyclerView.NO_POSITION) {
				topPosition = 0;
			}

			final SharedPreferences settings  = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{

		// A missing value scrolls to the top.
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final int topPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topPosition);
		}

	}

	/**
	 * Named preference file shared by the mode loaders and setters, separate from the
	 * activity-private preferences that hold the scroll position.
	 */
	private SharedPreferences getPreferencesStore()
	{
		return getSharedPreferences("com.garlenix.yassenmichary.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws if the stored text names no
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; the stored text must name a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	/**
	 * The stored preference wins. The playlist, then the service, then SEQUENTIAL are consulted
	 * only when loading returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist is the same
	 * as the one shown here.
	 */
	private boolean isPlayingCurrentPlaylist ()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * This stops the blink timer and leaves the elapsed time visible. Blinking starts only
	 * through blinkTimer.start().
	 */
	private void stopBlink() {

		// Stop title blinking
		
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * The view is found lazily and cached, and it is silently skipped when the layout lacks it.
	 */
	private void setTotalTimeText(final String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private void setCurrentTimeText(final String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * Records the text even when no title view exists, because the AudioServiceReceiver and
	 * refreshPlaybackState checks read statusText.
	 */
	private void setTrackTitle(final String message) {
		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isNewErrorHtml(final String url) {
		// A null URL is never new; otherwise any URL other than the stored one is.
		return url != null && !url.equals(lastErrorHtml);
	}

	private boolean isCacheFilePresent(final String cacheKey) {
		// True only with a bound cache service, a non-empty key, and a file present at the path
		// the service maps the key to.
		return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
				&& new File(audioCacheService.getFilePath(cacheKey)).exists();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then restores the scroll position. A
	 * pending autoplay request starts only if the service is stopped, or paused on a different
	 * playlist, so an existing session on this list is not interrupted. The request is consumed
	 * either way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// User never started playback - we need to start it at a specific position
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Auto-start playback at position 0
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// User never started playback - we need to start it at a specific position
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}

	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void setTrackInfoFields(final AudioItem item, final StreamInfo info) {
		// Stream metadata adds the song title under the item title after a blank line, for example
		// "Station" and "Live Set" become "Station", two line separators, then "Live Set". It also
		// adds a block with the online status (online when status is non-zero), the listener
		// counts and the bitrate. Without metadata, or with StreamInfo.empty(), only the item
		// title is used.
		final String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are the tags the reader found; onPrepareDialog hides the empty rows.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the task callbacks. It clears the task and pending item at once, and then posts
	 * the dialog work through the handler: the progress dialog is removed, the fields are filled,
	 * the scroll offset is reset and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task's item holds only what it read: the title and description are the track's.
		if (pendingTrackItem != null) {
			item.title = pendingTrackItem.title;
			item.description = pendingTrackItem.description;
		}
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		final LayoutInflater inflater;
		final View dialogView;
		// Id 2 is the track info dialog and id 3 the progress dialog shown while its metadata
		// loads; any other id goes to the superclass.
		switch (id) {
			case 2: {
				inflater =  LayoutInflater.from(this);
				dialogView = inflater.inflate(R.layout.audio_track_info, null);
				// Kept so that onPrepareDialog and onSaveInstanceState can reach the rows and the
				// scroll view.
				trackInfoView = dialogView;
		        dialog = new android.support.v7.app.AlertDialog.Builder(this)
		                .setTitle(R.string.track_info_dialog_title)
		                .setView(dialogView)
		                .setPositiveButton(android.R.string.ok,
		                        new DialogInterface.OnClickListener() {
		                            @Override
		                            public void onClick(final DialogInterface dialog, final int which) {
										showingTrackInfo = false;
		                            }
		                        })
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
		                    }
		                })
		                .create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
			    progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    // Cancelling the progress dialog stops the fetch and removes the dialog, so the
			    // next showDialog(3) creates it afresh and onPrepareDialog starts a new fetch.
			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
					});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each row shows only when its text is non-empty; its heading, separator line and text are
		// hidden together otherwise. An empty title shows track_has_no_title instead.
		if (id == 2) { // Track info
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String titleText = "";
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleText = trackInfoTitle;
							} else {
								titleText = getString(R.string.track_has_no_title);
							}
							textView.setText(titleText);
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// The restore is posted so that it runs after the dialog has laid out
							// its content; before layout the scroll view has no height to scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) { // Getting track info
			// onPrepareDialog runs each time dialog 3 is shown, so this is where each fetch
			// starts. Live streams use a remote task, assets a descriptor task, and other tracks a
			// stream task; all of them report through the callback.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) { // Stream
					// A stream whose URI equals lastErrorHtml skips the network and shows blank
					// info.
					if (isNewErrorHtml(item.uri)) {
						pendingTrackItem = item; // Save item for async retriever callback
						final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
							@Override
							public void trackInfoReady(AudioItem item, StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void trackInfoCancelled() {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// You only need something like this if you
											// call showDialog(int) , otherwise the
											// dialog dismisses itself automatically.
											removeDialog(3);
										}
									});
								}
							}

							@Override
							public void trackInfoFailed(AudioItem item) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// You only need something like this if you
											// call showDialog(int) , otherwise the
											// dialog dismisses itself automatically.
											removeDialog(3);
										}
									});
								}
								// A failed fetch still opens the info dialog, showing the item's
								// own fields with empty stream info.
								showTrackInfo(item, StreamInfo.empty());
							}

							@Override
							public void trackInfoHtml(AudioItem item, String html) {
							}

							@Override
							public void trackInfoError(AudioItem item, String html) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// You only need something like this if you
											// call showDialog(int) , otherwise the
											// dialog dismisses itself automatically.
											removeDialog(3);
										}
									});
								}
							}
						};
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty()); // Use blank info
					}
				} else {
					pendingTrackItem = item; // Save item for async retriever callback
					final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
						@Override
						public void trackInfoReady(final AudioItem item, final StreamInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public void trackInfoCancelled() {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// You only need something like this if you
										// call showDialog(int) , otherwise the
										// dialog dismisses itself automatically.
										removeDialog(3);
									}
								});
							}
						}

						@Override
						public void trackInfoFailed(final AudioItem item) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// You only need something like this if you
										// call showDialog(int) , otherwise the
										// dialog dismisses itself automatically.
										removeDialog(3);
									}
								});
							}
							showTrackInfo(item, StreamInfo.empty());
						}

						@Override
						public void trackInfoHtml(final AudioItem item, final String html) {
						}

						@Override
						public void trackInfoError(final AudioItem item, final String html) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// You only need something like this if you
										// call showDialog(int) , otherwise the
										// dialog dismisses itself automatically.
										removeDialog(3);
									}
								});
							}
						}
					};
					// Asset tracks open their descriptor under the playlist's audio folder when
					// one is set; for example folder "audio" with uri "a.mp3" opens "audio/a.mp3".
					if (item.isAsset()) {
						final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String file = item.uri;
							final String audioFolder = playlist.audioFolder;
							if (audioFolder != null && ! "".equals(audioFolder)) {
								file = audioFolder + "/" + file;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(file);
							task.execute(descriptor);
						} catch (IOException e) {
							// An unreadable asset ends the fetch: the progress dialog is removed
							// and a toast names the track.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// You only need something like this if you
										// call showDialog(int) , otherwise the
										// dialog dismisses itself automatically.
										removeDialog(3);
										final String msg = item.title + '\n' + "Could not get archive info";
										Toast.makeText(Audio143688.this, msg, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else { // File track
						final StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No pending item, which a cancel just before showing can leave behind, removes
				// the dialog and reports that no info is available.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// You only need something like this if you
							// call showDialog(int) , otherwise the
							// dialog dismisses itself automatically.
							removeDialog(3);
							Toast.makeText(Audio143688.this, "Track info not available", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

    /**
     * This reschedules itself every second while the service reports playing. A -1 position shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null) {
    			// onStop sets seekBar to null, so the once-per-second loop ends once the activity
    			// stops.
    			if (seekBar != null) {
                    final int currPos = audioService.getPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        final String elapsedTime = FormatUtils.formatTime(currPos);
						setCurrentTimeText(elapsedTime);
                    }
                    else {
                    	seekBar.setProgress(currPos);
						setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                    	seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
    			}
    		}
    	}
    };

    @Override
    public void onClick(final View v) {

        if (v != null) {

            switch (v.getId()) {

                // Hands the displayed playlist to the service and plays its current index, or
                // index 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0; // Reset track queue pointer since using new playlist
						final Intent playIntent = new Intent(
								audioService.getActionPlay(),
								null,
                                this,
								audioService.getClass());
						playIntent.putExtra(
								"com.garlenix.yassenmichary.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.garlenix.yassenmichary.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

                case R.id.pause:
                    if (audioService != null) {
						final Intent pauseIntent = new Intent(
								audioService.getActionPause(),
								null,
                                this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
					
                case R.id.stop:
                    if (audioService != null) {
						final Intent stopIntent = new Intent(
								audioService.getActionStop(),
								null,
                                this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;

                // When the service plays this list, it receives the previous action; otherwise
                // only the displayed current index moves and the rows redraw, without playback.
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        final Intent previousIntent = new Intent(
                                audioService.getActionPrevious(),
                                null,
                                this,
                                audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
					break;

                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        // Service player is already running and is attached to the current activity. Pass intent to it.
                        final Intent nextIntent = new Intent(
                                audioService.getActionNext(),
                                null,
                                this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            // Advances the displayed list as a manual step, without starting
                            // playback.
                            playlist.next(Playlist.AdvanceType.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE; a shuffle mode other than SEQUENTIAL
                // counts as on.
                case R.id.indicator_shuffle: {
                    final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    switch (currentRepeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;
            }

        }

    }

    /**
     * Applies the mode to the service and to the displayed list, redraws the indicator, stores it
     * under "REPEAT_MODE", and shows a toast only when a message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

		// Save repeat mode
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
        }
    }

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0) {
			// The toast is created once and only its text changes afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * OFF shows the plain icon in the secondary color; ONE_TRACK shows the single-track icon in
     * the accent; ALL_TRACKS shows the plain icon in the accent.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {

            final int color;
            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = Audio143688.this.secondaryColor;
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = Audio143688.this.accentColor;
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(Audio143688.this, R.attr.colorPrimary));
					color = Audio143688.this.accentColor;
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(Audio143688.this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Sets the mode on the displayed list and reshuffles it, then sets the service's list. When
	 * turning shuffle on, the service copies the displayed order if its item count matches or it
	 * has no items; for example 10 items against an order of 10 copy it, while 12 items shuffle
	 * independently. The mode is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				Playlist viewList = playlist;
				boolean viewListSynced = false;
				if (viewList != null) {
					viewList = playlist;
					if (viewList != null && viewList.shuffleOrder != null) {
						// Copying the order keeps the service playing tracks in the same order
						// that the list shows.
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || viewList.shuffleOrder.size() == servicePlaylist.items.size()) {
							// Reuse the order of the displayed playlist
							servicePlaylist.shuffleOrder = new ArrayList<Integer>(viewList.shuffleOrder);
							viewListSynced = true;
						}
					}
				}
				if (!viewListSynced) {
					servicePlaylist.shuffle();
				}
			}
		}

        updateShuffleIndicator(mode);

		// Save shuffle mode
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon in the secondary color; SHUFFLE keeps the
     * current icon and only recolors it with the accent.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            switch (mode) {
                case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	return;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            
        }

    }

    //Service
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is the service's LocalBinder, and the service is read from its reference.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
			refreshPlaybackState();
			// Reconnecting to a paused service on this playlist resumes the title blink.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start(); // Start title blinking
			}	

			if (playlist != null && audioService != null) {
				final Playlist currentList = audioService.getPlaylist();
				// When the service already holds the same non-empty playlist, its instance
				// replaces the local one so that both share one object; when its list is empty, it
				// receives the local list. Auto-resume is turned off in both cases.
				if (currentList != null && currentList.size() != 0) {
					if (playlist.isSameAs(currentList)) {
						playlist = currentList; // Keep playlist from service
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentList);
					}
				}
				else { // Service playlist is empty
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
				}

				// Unlike refreshAdapter, this path starts a pending autoplay request without
				// checking whether the service is already playing.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Auto-start playback at position 0
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();

		}

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

	/**
	 * Marks the index current, then takes the item from the adapter; nothing plays without both an
	 * item and the service. The service receives the playlist and a PLAY intent with the index,
	 * and the title view is dropped so that the refresh rewrites it. Without a bound service, the
	 * same intent is used to bind, and the refresh follows on connection.
	 */
	private void playTrackAt(int index) {
		AudioItem item;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0; // Reset track queue pointer since using new playlist
			audioService.setAutoResume(false);
			final Intent intent = new Intent(
					audioService.getActionPlay(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.garlenix.yassenmichary.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null; // Make refreshPlaybackState update the title

			// Bind to service
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file while passing the age limit in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		// Try loading list after checking if it is stale
		final Intent serviceIntent = new Intent("com.garlenix.yassenmichary.Audio143688.PlaylistManager.action.LOAD", null, this, Audio143688_PlaylistManager.class);
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILENAME", "Audio143688_playlist.json");
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Builds a playlist shell with the shared id, the stored modes and this class name, and passes
	 * it through the manager's static field. The track resource ids and the file name go in the
	 * intent, with save-after-expanding set. The spinner starts until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.garlenix.yassenmichary.Audio143688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143688_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio143688/playlist_0";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio143688_PlaylistManager.setCurrentPlaylist(builder.build()); // Pass playlist using static instead of by intent parameter
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143688_track_files);
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143688_track_titles);
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143688_track_descriptions);
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143688_track_types);
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.FILENAME", "Audio143688_playlist.json");
		serviceIntent.putExtra("com.garlenix.yassenmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * If the menu has not been built yet, refreshAnimationPending remembers the request, and
	 * onCreateOptionsMenu starts the animation once the refresh item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// The refresh item's icon is replaced by the refresh_progress layout while work runs.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimationPending = false;
		} else {
			// Start once the menu item exists
			refreshAnimationPending = true;
		}
	}

	/**
	 * refreshAnimationPending is cleared even without a menu item, so onCreateOptionsMenu will not
	 * start a finished animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Setting a null action view brings back the item's normal icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimationPending = false;
	}

    /**
     * Reconciles cache entries with files and the player in the background, and returns true when
     * rows need redrawing. With the service present, the current item's state is also set to
     * STREAMING, PLAYING or PAUSED, other items left PLAYING or STREAMING become STOPPED, and
     * QUEUED downloads restart when online. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {

			boolean needsRedraw = false;

			if (playlist != null && audioCacheService != null) {

				// Files are checked only when the connection state reports available; otherwise
				// every check below treats the file as absent.
				final boolean checkFileExists = ConnectionState.isAvailable();
				final boolean removeQueued = ConnectionState.isOnline();

				if (audioService != null) {

					final boolean isActualPlaylist = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem currentItem;
					if (isActualPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// On another playlist no item matches, so no row counts as current.
						currentItem = AudioItem.empty();
					}
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						// Set cache state if necessary
						final String key = item.uri;
						final boolean isCurrent = item.isSameAs(currentItem);
						if (audioCacheService.contains(key)) {
							final CacheItem cache = audioCacheService.getCacheItem(key);
							// An entry marked available loses that mark unless its file can be
							// checked and exists.
							if (cache.available) { // Remote file
								if (!(checkFileExists && isCacheFilePresent(cache.fileName))) {
									audioCacheService.setFlag(key, false);
									needsRedraw = true;
								}
							} else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
								if (checkFileExists && isCacheFilePresent(cache.fileName)) {
									audioCacheService.setFlag(key, true);
								} else {
									// Media file is no longer available - reset state to NONE
									audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								needsRedraw = true;
							}
							final CacheItem.CacheState itemState = cache.status;
							if (removeQueued && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!isActualPlaylist || !isCurrent)) {
								audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								needsRedraw = true;
							}
						}

						// Set play state of current item
						if (isActualPlaylist && isCurrent) {
							final CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							}
							else {
								// A current item that is neither playing nor paused keeps its
								// state.
								continue;
							}
							audioCacheService.setStatus(key, newState);
							needsRedraw = true;
						}
					}

				} else {

					// Without the service only the file checks run: available entries with present
					// files and entries that are not DOWNLOADED are skipped.
					final int trackCount = playlist.size();
					AudioItem track;
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						final String key = track.uri;
						if (audioCacheService.contains(key)) {
							final CacheItem cache = audioCacheService.getCacheItem(key);
							if (cache.available) { // Remote file
								if (checkFileExists && isCacheFilePresent(cache.fileName)) {
									continue;
								}
								audioCacheService.setFlag(key, false);
							} else {
								if (cache.status != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (checkFileExists && isCacheFilePresent(cache.fileName)) {
									audioCacheService.setFlag(key, true);
								} else {
									// Media file is no longer available - reset state to NONE
									audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
							}
							needsRedraw = true;
						}
					}

				}

			} else if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}

			return needsRedraw;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when work changed something and the task was not cancelled.
			final Boolean needsRedraw = (Boolean) result;
			if (! isCancelled() && needsRedraw && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// Once bound, the cache service is pointed at its data file and merges in this
			// playlist's cache file.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio143688_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			// Losing the cache service also drops the pending service helper.
			pendingServiceHelper = null;
		}

	};

}
