/*
 * Runs an audio playlist screen: it builds the track list from resource arrays or gets it from
 * Audio372640_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and plays it
 * through a bound AudioService while a bound AudioCacheService tracks downloads and cached files.
 * The playlist, audioService and audioCacheService fields are shared by the service connections,
 * the four local broadcast receivers and the UI handlers; onStart binds the services and registers
 * the receivers, and onStop undoes both. Playback requests hand this playlist to the service
 * without autoplay, then send a play action with a track index. Row context menus encode the
 * action in the group id and the row in the item id. The ringtone, notification and alarm actions
 * pass through a write-settings and storage permission chain before SetRingtoneService starts, and
 * track details are fetched by async metadata tasks behind a progress dialog.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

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

/**
 * Registers itself as the click listener for the transport buttons and as the row tap and row
 * context menu listener of the PlaylistAdapter created in refreshTrackList.
 */
public class Audio372640 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached with the "material" style.
	 */
	private static AndromoActivity.ParentHelper parentChecker;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track arrays need expanding by the playlist manager instead of being built in
	 * place. It is saved across recreation, decides whether onStop saves the list and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is waiting, the next service connection or track
	 * list refresh starts playback at track 0. Cleared once that attempt has been made.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands off a retained instance for a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refresh action item from the options menu, or null when the menu has not been built yet or
	 * the refresh action was removed. startRefreshAnimation and stopRefreshAnimation swap its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can start it once the item exists.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; true for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle and compared with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	private TextView trackTitleView;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheController pendingRequest;
	private PlayerType playerType;
	/**
	 * Resource id of the app name, -1 until onCreate looks it up; used for the fallback share
	 * text.
	 */
	int appNameId;
	private int toolbarColor;
	private Toast toast;
	/**
	 * Color for the play, pause, prev and next buttons and the track and time labels, set from the
	 * toolbar theme by applyThemeColors.
	 */
	private int normalColor;
	/**
	 * Color for the shuffle and repeat indicators, derived from normalColor by applyThemeColors;
	 * the indicator update methods pick between the two colors per mode.
	 */
	private int activeColor;
	/**
	 * True from onServiceConnected until disconnect or onStop; playTrack binds again when it is
	 * false.
	 */
	private boolean serviceBound;
	/**
	 * Set before each bindService call for AudioService so onStart does not bind a second time,
	 * and read by onStop to decide whether an unbindService is owed.
	 */
	private boolean serviceBindRequested;
	/**
	 * Pending settings action while permissions are requested: 1 ringtone, 2 notification sound, 3
	 * alarm sound, or -1 for none. It doubles as the request code of the storage permission
	 * request.
	 */
	private int pendingRequestCode;
	/**
	 * Row index the pending settings action applies to, or -1. Both pending fields are reset to -1
	 * after each permission outcome.
	 */
	private int pendingRequestArg;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Visibility flag flipped on each tick of titleBlinker.
	 */
	private boolean titleBlinkVisible;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * activity, which for an activity is the main thread.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate, -1 when no display was returned.
	 */
	private int displayRotation;
	/**
	 * Row index from the AutoPlayTrack intent extra, -1 when absent. It is consumed once, by
	 * onServiceConnected or refreshTrackList, and then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheServiceConnection;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private BlinkTimer titleBlinker;
	/**
	 * True while the cache service binding is held; onStop unbinds only when it is set.
	 */
	private boolean cacheServiceBound;
	/**
	 * Currently running cache sync, if any. The cache receiver cancels it before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog; null until that dialog has
	 * been created once.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in the bundle and reapplied after the
	 * description is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is parcelled in onSaveInstanceState so a recreated
	 * activity knows a fetch was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	AsyncLoader metadataTask;
	/**
	 * URL compared by isNewHtml. A live stream whose URL equals it is shown without a remote
	 * metadata fetch; the value survives recreation through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Polls the service position once a second while playing and reposts itself on the seek bar.
	 */
	private Runnable progressUpdater;
	
	static {
		parentChecker = new AndromoActivity.ParentHelper();
	}
	
	/**
	 * Sets the -1 sentinels and default flags before onCreate runs. The service connections, blink
	 * timer and progress poller are built here once, so the same objects are reused for every bind
	 * and unbind.
	 */
	public Audio372640() {
		super();
		this.appNameId = -1;
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
		// Placeholder until onStart reads the player type from preferences.
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.normalColor = 0xdfffffff;
		this.activeColor = 0xdfffffff;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.shareMenuEnabled = true;
		this.titleBlinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Runs on each bind. It records the service, refreshes the UI, then reconciles playlists:
		// the activity adopts the service's list when it matches, or hands its own list to a
		// service that holds none, and finally performs any pending autoplay.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder carries a reference to the service; the checks below allow for it
				// yielding null.
				Audio372640.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				Audio372640.this.serviceBound = true;
				// Runs before the playlist handover, so it shows the idle state unless the service
				// already holds a matching list.
				Audio372640.this.updatePlaybackUi();
				if (Audio372640.this.audioService != null && Audio372640.this.isServiceOnThisPlaylist() && Audio372640.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					Audio372640.this.startTitleBlink();
				}
				// Both a local playlist and a service are needed to reconcile; otherwise only the
				// mode icons are refreshed.
				if (Audio372640.this.playlist != null && Audio372640.this.audioService != null) {
					final Playlist servicePlaylist = Audio372640.this.audioService.getPlaylist();
					// A service list that is non-empty but does not match this one is left alone,
					// so another list's playback continues.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio372640.this.playlist.matches(servicePlaylist)) {
							// Adopting the service's instance means the current index and playback
							// state the service keeps are the ones this screen shows.
							Audio372640.this.playlist = servicePlaylist;
							// Resetting startIndex and play-when-ready keeps the handover itself
							// from starting playback.
							Audio372640.this.audioService.startIndex = 0;
							Audio372640.this.audioService.setPlayWhenReady(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio372640.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						Audio372640.this.audioService.setPlaylist(Audio372640.this.playlist);
						Audio372640.this.audioService.startIndex = 0;
						Audio372640.this.audioService.setPlayWhenReady(false);
					}
					// An explicit track from the launching intent wins over the generic autoplay
					// flag, and both are cleared so neither fires again on a later bind.
					if (Audio372640.this.autoPlayTrack >= 0) {
						Audio372640.this.playTrack(Audio372640.this.autoPlayTrack);
						Audio372640.this.autoPlayTrack = -1;
						Audio372640.this.autoPlayPending = false;
					}
					else if (Audio372640.this.autoPlayPending) {
						Audio372640.this.playTrack(0);
						Audio372640.this.autoPlayPending = false;
					}
				}
				Audio372640.this.updateModeIcons();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				Audio372640.this.serviceBound = false;
			}
		};
		// On every connect the cache service is pointed at the shared cache file and this screen's
		// own cache file is merged in, in that order.
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				Audio372640.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				Audio372640.this.cacheServiceBound = true;
				Audio372640.this.audioCacheService.selectFile("audio_cache.dat");
				Audio372640.this.audioCacheService.loadAndMerge("Audio372640_cache.dat");
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				Audio372640.this.cacheServiceBound = false;
				// Drops any request aimed at the disconnected service.
				Audio372640.this.pendingRequest = null;
			}
		};
		// Makes the current time text blink while playback is paused.
		this.titleBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Does nothing until setCurrentTimeText has looked up the time view.
				if (Audio372640.this.currentTimeView != null) {
					if (Audio372640.this.titleBlinkVisible) {
						Audio372640.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						Audio372640.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					// INVISIBLE keeps the view's space, so the controls do not shift while
					// blinking.
					Audio372640.this.titleBlinkVisible = !Audio372640.this.titleBlinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Stops silently when the service or seek bar is gone, for example after onStop
				// clears seekBar.
				if (Audio372640.this.audioService != null && Audio372640.this.seekBar != null) {
					final int position = Audio372640.this.audioService.getPosition();
					// A position of -1 means the service has none yet; the label then shows 0:00
					// and ProgressBar clamps the -1 to its minimum of 0.
					if (position != -1) {
						Audio372640.this.seekBar.setProgress(position);
						Audio372640.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio372640.this.seekBar.setProgress(position);
						Audio372640.this.setCurrentTimeText("0:00");
					}
					// Rescheduling only while playing means a pause or stop ends the loop;
					// updatePlaybackUi starts it again.
					if (Audio372640.this.audioService.isPlaying()) {
						Audio372640.this.seekBar.postDelayed(Audio372640.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receivers are registered with this manager in onStart, so it has to exist before then.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio372640_activity_title);
		// The transport controls sit behind a stub in the main layout and are inflated here; if
		// inflation yields no view, the stub is hidden.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are cached in fields and also looked up lazily by updatePlayPauseButtons, so
		// either path may fill them first.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Rows have a fixed size, so item changes do not trigger a relayout of the whole
		// RecyclerView.
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}
		// True when a track info fetch was running at save time; together with showingTrackInfo it
		// makes the playlist load below use a maximum age of zero.
		boolean pendingTrackInfoTask = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match the ones written in onSaveInstanceState, including the
			// spelling LastBad7Html.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				pendingTrackInfoTask = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text so the controls do not fall back to the no_track text
			// before the service binds.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// A non-negative AutoPlayTrack extra asks for that row to start once both the playlist
			// and the service are available.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// Three start paths. With the manager idle and no expansion needed, the list is built
		// from the resource arrays now. With the manager idle but expansion needed, it is loaded
		// through the manager and arrives by broadcast. While the manager is loading or expanding,
		// only the flags are set here and the manager's broadcast delivers the list.
		if (!Audio372640_PlaylistManager.isLoadingOrExpanding(this)) {
			// The assignment stores the expandability check in playlistExpandable and tests it in
			// the same step.
			if (!(this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio372640_track_types, R.array.Audio372640_track_files))) {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Building the list here makes it available at once, so refreshTrackList can set
				// up the adapter during onCreate.
				playlistBuilder.storageKey = "Audio372640/playlist_840631_495624_372640";
				final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withTracks(this, R.array.Audio372640_track_files, R.array.Audio372640_track_titles, R.array.Audio372640_track_descriptions, R.array.Audio372640_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle and repeat come from the app preferences, so the list starts in the
				// modes last chosen on this screen.
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.playlistId = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshTrackList();
			}
			else {
				this.needRefreshAction = true;
				// Maximum age for the saved list: one day in milliseconds normally, or zero when
				// the track info dialog was open or being fetched.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || pendingTrackInfoTask) {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			}
		}
		else {
			// After recreation these flags come from the bundle; only a fresh start recomputes
			// them while the manager is busy.
			if (savedInstanceState == null) {
				this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio372640_track_types, R.array.Audio372640_track_files));
			}
			// While an expansion runs, the spinner is requested now; the PLAYLIST_EXPANDED or
			// ERROR_EXPANDING broadcast stops it.
			if (Audio372640_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme;
		// onToolbarSwatchReady later repaints with palette colors.
		this.applyThemeColors(-1);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio372640_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio372640.parentChecker.canReachParent(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Cancels a running metadata fetch with interruption and drops the references to the pending
	 * item and the service, whose binding onStop has already released.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Stores the text in statusText even when the title view cannot be found, so it is still saved
	 * and compared later.
	 */
	private void setTrackTitle(final String s) {
		this.statusText = s;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(s);
		}
	}
	
	/**
	 * Looks the view up once and caches it; a missing view turns the call into a no-op.
	 * setTotalTimeText and setTrackTitle follow the same pattern.
	 */
	private void setCurrentTimeText(final String s) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(s);
		}
	}
	
	private void setTotalTimeText(final String s) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(s);
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A builder with the
	 * current modes and no tracks is published through setCurrentPlaylist, the array resource ids
	 * go in the intent, and the result arrives as a PLAYLIST_EXPANDED broadcast;
	 * SAVE_AFTER_EXPANDING asks the manager to write it to the JSON file.
	 */
	private void expandPlaylist() {
		// The intent is built on the application context rather than on this activity.
		final Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio372640_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey = "Audio372640/playlist_840631_495624_372640";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.playlistId = this.getClass().getName();
		// Published before startService, since the manager works on the playlist it holds.
		Audio372640_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372640_track_files);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372640_track_titles);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372640_track_descriptions);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372640_track_types);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", "Audio372640_playlist.json");
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner runs until the expanded or error broadcast arrives or onStop stops it.
		this.startRefreshAnimation();
	}
	
	/**
	 * Installs or updates the adapter, restores the scroll position saved by savePlaybackState,
	 * then decides whether a pending autoplay should start. Autoplay starts only when the service
	 * is stopped, or paused on a different list; when the service is busy with this list the
	 * request is dropped.
	 */
	private void refreshTrackList() {
		if (this.recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as context and listeners; later
		// calls only swap in the new playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio372640));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is the first fully visible row written by savePlaybackState; 0 when
			// nothing was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// For example, with autoPlayTrack 2 and a stopped service, row 2 starts; with the
			// service playing anything, autoPlayTrack is simply reset to -1.
			if (this.autoPlayTrack >= 0) {
				final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					this.playTrack(this.autoPlayTrack);
				}
				else if (this.audioService.isPaused() && !matches) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// Without an explicit track or a pending autoplay there is nothing to start.
				if (!this.autoPlayPending) {
					return;
				}
				final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					this.playTrack(0);
				}
				else if (this.audioService.isPaused() && !matches) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Starts a row by index. The current index is set on the local list first; the service request
	 * is made only when the adapter has a row at that index and a service reference exists. The
	 * list is handed over without play-when-ready, and playback starts from the play action intent
	 * carrying TRACK_INDEX.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setPlayWhenReady(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi take the service's now-playing
			// text, since that method replaces the title only when the view field is null or the
			// title is unset or no_track.
			this.trackTitleView = null;
			// When not bound, the same play intent is used to bind; onServiceConnected then
			// refreshes the UI, so the direct refresh below is skipped.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				// The UI is refreshed from onServiceConnected once
				// the bind completes.
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}
	
	@Override
	public void onPlaylistItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		Audio372640.getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist with maxAge as its age limit. The answer is
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.LOAD", null, this, Audio372640_PlaylistManager.class);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", "Audio372640_playlist.json");
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	/**
	 * Builds the row menu. Each entry's group id names the action and its item id carries the row
	 * index, which onContextItemSelected decodes; for example Download on row 4 is group 12, id 4.
	 * Invalid indices get no entries.
	 */
	@Override
	public void onPlaylistItemContextMenu(final ContextMenu contextMenu, final int i) {
		if (this.playlist != null && this.playlist.isValidIndex(i)) {
			final AudioItem item = this.playlist.getItem(i);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
				// Download entries appear only for downloadable items that are not live streams,
				// the same check the handlers repeat.
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
				}
				// Cancel download is offered whenever the cache service is bound, whether or not
				// this item is downloading.
				if (this.audioCacheService != null) {
					contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
				}
				contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
				contextMenu.add(19, i, 0, R.string.audio_context_menu_delete);
			}
			else {
				// Without an item a generic title is used, but the sound, share and playback
				// entries below are still added.
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry depends on hasTelephony; the notification and alarm entries only
			// on their flags.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
			if (this.audioService != null) {
				// Pause and stop are offered only for the row the service is currently on within
				// this playlist; rewind is offered for any row while the service exists.
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
					contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
					contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
				}
				contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
			}
		}
	}
	
	/**
	 * Dispatches row menu choices by group id, with the item id as the row index. Groups that
	 * break out of the switch still report the event as handled by the final return true; only
	 * unknown groups and item id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			default: {
				return super.onContextItemSelected(menuItem);
			}
			case 6: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						item.type.isLiveStream();
						// showDialog(3) creates the progress dialog, and onPrepareDialog then
						// starts the fetch for this pending item.
						this.pendingTrackItem = item;
						this.showDialog(3);
						break;
					}
					break;
				}
				break;
			}
			case 19: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					// With the cache service bound the file is deleted directly; otherwise a
					// DELETE intent starts the service to do it.
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteCachedFile(item.url);
						return true;
					}
					final Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", item.url);
					this.startService(intent);
					return true;
				}
				break;
			}
			case 16: {
				// Pause and stop only apply when the service is on this playlist and the track is
				// the current one.
				if (this.audioService == null || this.playlist == null || !(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
					break;
				}
				this.audioService.startIndex = 0;
				this.audioService.setPlayWhenReady(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				return true;
			}
			case 17: {
				if (this.audioService == null || this.playlist == null || !(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
					break;
				}
				this.audioService.startIndex = 0;
				this.audioService.setPlayWhenReady(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				return true;
			}
			case 18: {
				if (this.audioService == null || this.playlist == null) {
					break;
				}
				boolean changed;
				// changed records whether any playback or cached position was actually reset.
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					changed = true;
				}
				else {
					changed = false;
				}
				// Rewinding the current row seeks the player to 0 and resets the cached position;
				// for any other row only the cached position is reset, which needs the cache
				// service.
				if (changed) {
					this.audioService.startIndex = 0;
					this.audioService.setPlayWhenReady(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setPosition(this.playlist.urlAt(itemId), 0);
					}
				}
				else if (this.audioCacheService != null) {
					this.audioCacheService.setPosition(this.playlist.urlAt(itemId), 0);
					changed = true;
				}
				// Rows are redrawn so they show the reset positions.
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			case 14:
			// Play from the menu behaves like a row tap.
			case 15: {
				this.playTrack(itemId);
				Audio372640.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 12: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem item = this.playlist.getItem(itemId);
				if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
					break;
				}
				// Downloads without autoplay, directly through the bound cache service or through
				// a DOWNLOAD intent that starts it.
				if (this.audioCacheService != null) {
					this.audioCacheService.downloadDefault(item.url);
					return true;
				}
				final Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", item.url);
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", false);
				this.startService(intent);
				return true;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.url);
						return true;
					}
				}
				break;
			}
			case 11: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem item = this.playlist.getItem(itemId);
				if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
					break;
				}
				// Download and play. A play intent for AudioService, carrying the row index,
				// playlist id, manager prefix, title and a nested PendingIntent that loads the
				// saved playlist file, is wrapped in a PendingIntent and given to the cache
				// service as its autoplay intent.
				final int requestCode = IdGenerator.next();
				// The load intent below reads the saved list, also one built at once.
				this.savePlaylist();
				final Playlist playlist = this.playlist;
				final String title = item.title;
				final Intent playIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
				if (playlist != null) {
					playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_ID", playlist.id);
				}
				playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_MANAGER_PREFIX", Audio372640_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TITLE", title);
				}
				final Intent load = Audio372640_PlaylistManager.createLoadIntent(this, "Audio372640_playlist.json");
				// Each PendingIntent gets its own request code from IdGenerator, so the load and
				// play intents do not replace one another.
				playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
				final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				// A null PendingIntent leaves nothing to hand to the cache service, so the user is
				// told and no download starts.
				if (autoplayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// AUTOPLAY true plus the PendingIntent asks the cache service to start playback
				// after downloading.
				if (this.audioCacheService != null) {
					this.audioCacheService.downloadFile(item.url, false, true, autoplayIntent);
				}
				else {
					final Intent downloadIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", item.url);
					downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT", autoplayIntent);
					this.startService(downloadIntent);
				}
				Audio372640.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 4: {
				if (!this.shareEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						// Falls back to the listening_to text with the app name when the built
						// text is empty.
						String s = this.buildShareText(item);
						if (s.length() == 0) {
							s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
						}
						(shareIntent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, s);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
					return true;
				}
				break;
			}
			case 3: {
				// On API 23 and later the sound actions first need permission to write system
				// settings; with it already granted the flow goes straight to the storage
				// permission step, otherwise to the settings screen, which returns through
				// onActivityResult with code 50.
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, itemId);
						return true;
					}
					this.requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, itemId);
						return true;
					}
					this.requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			}
			case 1: {
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, itemId);
						return true;
					}
					this.requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Builds the share text for a row. Non-empty artist, album and year are joined with commas in
	 * parentheses after the title; web links append the URL after a space; an item without a title
	 * shares its URL alone. For example, title Rain, no artist, album Blue and year 2001 gives
	 * Rain (Blue, 2001). The result is formatted into the listening_to string.
	 */
	private String buildShareText(final AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (hasYear) {
						s += year;
					}
					title = s + ")";
				}
				if (audioItem.isWebLink()) {
					shareText = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else {
					shareText = title;
				}
			}
			else {
				final String url = audioItem.url;
				if (url != null && url.length() > 0) {
					shareText = audioItem.url;
				}
			}
		}
		return this.getString(R.string.listening_to, shareText);
	}
	
	/**
	 * Continues a sound action once write-settings access is settled. The code and row are stored
	 * first because a permission answer arrives later in onRequestPermissionsResult, with the code
	 * as request code. When storage permission is already granted, setRingtone runs at once and
	 * the pending state is cleared.
	 */
	private void requestStoragePermission(final int pendingRequestCode, final int pendingRequestArg) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRequestArg = pendingRequestArg;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user declined before, a confirm dialog explains the request first; OK asks
			// again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// Any other button drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio372640.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio372640.this.pendingRequestCode);
								return;
							}
							default: {
								Audio372640.this.pendingRequestCode = -1;
								Audio372640.this.pendingRequestArg = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio372640.this.pendingRequestCode = -1;
						Audio372640.this.pendingRequestArg = -1;
					}
				});
				return;
			}
			// The request code is the action code 1, 2 or 3, which onRequestPermissionsResult maps
			// back to the ringtone type.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			return;
		}
		switch (pendingRequestCode) {
			case 1: {
				this.setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
	}
	
	/**
	 * Stores the pending action, then offers to open the system write-settings screen for this
	 * package. The result comes back to onActivityResult with request code 50; declining or
	 * cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestArg) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRequestArg = pendingRequestArg;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lanterio.lagu.nissasabyan.atouna.el.toufoule"));
						Audio372640.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio372640.this.pendingRequestCode = -1;
						Audio372640.this.pendingRequestArg = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio372640.this.pendingRequestCode = -1;
				Audio372640.this.pendingRequestArg = -1;
			}
		});
	}
	
	/**
	 * Handles the toolbar menu. Refresh saves the scroll position and playback state, then
	 * rebuilds the list through the manager. Shuffle choices fall through to the superclass after
	 * applying the mode, while repeat choices are consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				Audio372640.getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				String s = "";
				// Prefers what the service reports as now playing, skipping the no_track
				// placeholder, and appends the URL when the current item is a web link. Without a
				// service track, the list's current row is shared through buildShareText.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += currentItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					s = this.buildShareText(this.playlist.getCurrentItem());
				}
				String shareText = s;
				// An empty result is replaced by the listening_to text with the app name.
				if (s.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				return true;
			}
			case R.id.stop: {
				// Stop is sent only when a service reference exists; otherwise the choice is still
				// consumed.
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Fills the track info dialog's views from the trackInfo fields, once that view exists.
	 */
	void updateTrackDescription() {
		// Each section's heading, divider line and text are shown together when its field is
		// non-empty and all hidden with GONE otherwise, so empty sections take no space. An empty
		// title falls back to track_has_no_title instead of being hidden.
		if (this.trackInfoView != null) {
			final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String text;
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					text = this.trackInfoTitle;
				}
				else {
					text = this.getString(R.string.track_has_no_title);
				}
				titleText.setText(text);
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				// A missing description view ends the method early, which also skips the scroll
				// restore.
				if (descriptionText == null) {
					return;
				}
				descriptionText.setText(this.trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					// The scroll is posted so it runs after layout has measured the new
					// description text.
					scroll.post(new Runnable() {
						@Override
						public final void run() {
							scroll.scrollTo(0, Audio372640.this.trackInfoScrollY);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Runs on every showDialog call. Dialog 2 is refilled from the trackInfo fields while it is
	 * meant to be visible. Dialog 3 starts the fetch for pendingTrackItem: live streams go to the
	 * remote metadata task or straight to TrackInfoUpdater, assets are read through an asset file
	 * descriptor, and anything else through the stream metadata task. With no pending item the
	 * progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo) {
				this.updateTrackDescription();
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams fetch remote metadata unless their URL equals lastBadHtml. In that
				// case TrackInfoUpdater shows the info at once without it.
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.url)) {
						this.pendingTrackItem = item;
						final RemoteMetadataTask metadataTask = new RemoteMetadataTask(new AudioTrackListener(this, item), new TrackInfoErrorNotifier(this));
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
						return;
					}
					this.handler.post(new TrackInfoUpdater(this, item));
					return;
				}
				this.pendingTrackItem = item;
				final TrackInfoListener tagLoadResultListener = new TrackInfoLoadHandler(this, item);
				// Asset paths are relative to the playlist folder when it is set: folder music and
				// url a.mp3 open music/a.mp3, while an empty or null folder opens a.mp3.
				if (item.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(tagLoadResultListener);
					this.metadataTask = assetTask;
					try {
						final String url = item.url;
						final String folder = this.playlist.folder;
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio372640.this.removeDialog(3);
									Audio372640.this.showToast(Audio372640.this.getString(R.string.error_reading_file) + " (" + item.title + ")");
								}
							});
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is read by the stream
				// metadata task from its URL.
				final StreamMetadataTask streamTask = new StreamMetadataTask(tagLoadResultListener);
				this.metadataTask = streamTask;
				streamTask.execute(new String[] { item.url });
				return;
			}
			// No pending item leaves nothing to fetch, so the progress dialog is removed through
			// the handler.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio372640.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Switches from the progress dialog to the info dialog. The fetch state is cleared at once;
	 * the dialog work is posted to the main-thread handler, where the fields are filled, the
	 * scroll reset to the top and dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio372640.this.removeDialog(3);
					Audio372640.this.fillTrackInfo(item, shoutcastInfo);
					Audio372640.this.trackInfoScrollY = 0;
					Audio372640.this.showingTrackInfo = true;
					Audio372640.this.showDialog(2);
					Audio372640.this.isNewHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * Clears the lookup state once a track info request has ended.
	 */
	void resetTrackInfo() {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		this.trackInfoScrollY = 0;
	}
	
	/**
	 * With real stream info, the title becomes the item title, two line breaks and the current
	 * song. The status is online when streamStatus is nonzero. Artist, album and year are always
	 * emptied here: only live streams come this way, so those sections stay hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// With stream info present, the status text is built one line each: online or offline,
		// current and unique listeners, peak, maximum and bitrate.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			final String separator = System.getProperty("line.separator");
			// For example, item title Radio One and song Morning Tune give Radio One, a blank
			// line, then Morning Tune; an empty song title leaves just Radio One.
			this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}
	
	/**
	 * A null URL never counts as new, so such a live stream is shown without a remote fetch.
	 */
	private boolean isNewHtml(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}
	
	/**
	 * Creates dialog 2, the track info view, and dialog 3, the progress indicator. removeDialog(3)
	 * is used after each fetch so the next request builds a fresh progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				// The inflated view is kept in trackInfoView, which updateTrackDescription fills
				// and onSaveInstanceState reads the scroll offset from.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						Audio372640.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio372640.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch with interruption and
				// removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio372640.this.metadataTask != null) {
							Audio372640.this.metadataTask.cancel(true);
							Audio372640.this.metadataTask = null;
							Audio372640.this.pendingTrackItem = null;
							Audio372640.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}
	
	/**
	 * Pins the share action to the toolbar or removes it, and keeps the refresh action only when
	 * needRefreshAction is set. A spinner requested before the menu existed is started here once
	 * the refresh item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Applies the shuffle mode to this list and the service's list, refreshes the icon and saves
	 * the choice under PLAYLIST_MODE. A non-empty message is shown as a toast; menu callers pass
	 * null, so only the indicator button shows one.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (this.audioService != null) {
			audioPlaylist = this.audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when hasSameOrder reports that its order differs
			// from this list's, so a list already in this order is left as is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences appPreferences = this.getAppPreferences();
		if (appPreferences != null) {
			final SharedPreferences.Editor edit = appPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before getShuffleMode reads
				// it again.
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}
	
	/**
	 * SEQUENTIAL shows the shuffle drawable tinted with activeColor; SHUFFLE keeps the current
	 * drawable and tints it with normalColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.activeColor;
					break;
				}
				case SHUFFLE: {
					color = this.normalColor;
					break;
				}
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the repeat mode on the service and this list, updates the indicator and stores
	 * REPEAT_MODE; a non-empty message becomes a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences appPreferences = this.getAppPreferences();
		if (appPreferences != null) {
			final SharedPreferences.Editor edit = appPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
	 * normalColor, and ALL_TRACKS the plain repeat icon ending in normalColor after the filter at
	 * the end.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.activeColor;
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.normalColor;
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.normalColor;
					break;
				}
				default: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Resolves and applies the control colors. With -1 the text color of the toolbar theme becomes
	 * normalColor; without a toolbar theme normalColor keeps its current value. activeColor is the
	 * theme's secondary color for normalColor, or normalColor itself without a theme. Transport
	 * buttons and labels get normalColor, the shuffle and repeat indicators activeColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int themeAttr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeAttr));
				this.normalColor = color;
			}
		}
		else {
			this.normalColor = color;
		}
		this.activeColor = this.normalColor;
		final int themeAttr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeAttr), this.normalColor);
		}
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.normalColor);
		}
		final TextView currentTimeLabel = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(this.normalColor);
		}
		final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeLabel = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(this.normalColor);
		}
	}
	
	/**
	 * A toolbarColor of -1 leaves the controls' background unchanged; the theme color is always
	 * passed on, so a -1 theme color means the toolbar theme is used.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int themeColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(themeColor);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Most UI updates and all service broadcasts are gated on this: the service exists and holds a
	 * playlist matching this screen's.
	 */
	private boolean isServiceOnThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	/**
	 * Handles the transport buttons. Play hands this list to the service and starts at the list's
	 * current index, or 0 without a list. Prev and next go to the service only when it plays this
	 * list; otherwise they move the local cursor and redraw the rows. The repeat button cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int currentIndex;
				if (this.playlist != null) {
					currentIndex = this.playlist.getCurrentIndex();
				}
				else {
					currentIndex = 0;
				}
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Audio372640.getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (this.isServiceOnThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isServiceOnThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.advance(Playlist.AddTrigger.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes based on the stored preference and reports the
			// new state in a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			switch (this.getRepeatMode()) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	
	/**
	 * Request code 50 is the return from the write-settings screen. If access is now granted and
	 * an action is still pending, it continues to the storage permission step; otherwise the
	 * pending action is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Maps the storage permission answer for codes 1 to 3 back to the ringtone type and applies it
	 * to the stored row. The pending action is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array, from an interrupted request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
	}
	
	/**
	 * Saves the scroll position, playback state and current track whenever the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes; OFF, and any other
	 * mode not listed, checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem menuItem;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int menuId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem repeatMenuItem = repeatSubMenu.findItem(menuId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * For expandable lists, returning to the screen reloads the list according to the manager's
	 * status: EXPANDED expands again, SAVED loads the saved copy with a one-day age limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio372640_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Writes the keys onCreate reads back. The scroll offset is captured only while the info
	 * dialog is showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds the audio service unless a bind is already requested, then registers the three
	 * receivers that onStop nulled, so each registers once per start. The cache receiver is
	 * created and the cache service bound on every start, and the UI is refreshed at the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
			// The START intent is used only to bind; BIND_AUTO_CREATE creates the service if it is
			// not running.
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		final IntentFilter cacheFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.LOADED");
		cacheFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DOWNLOADED");
		cacheFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DELETED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
		// bindService reports whether the bind was requested, and onStop unbinds only when it
		// returned true.
		this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
		this.updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is busy with it, cancels the cache sync,
	 * releases both bindings, unregisters the receivers, and forgets the cached title and seek bar
	 * views so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio372640_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding only after a requested bind matters, since unbindService throws for a
		// connection that is not registered.
		if (this.serviceBindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Yields audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Named preferences file holding the shuffle and repeat modes; the scroll and playback state
	 * go to this activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
	 * string that is not a RepeatMode name. The playlist and service fallbacks are reached only
	 * when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences appPreferences = this.getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (appPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same exception for an
	 * unknown name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences appPreferences = this.getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (appPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, mapped from -1 to 0 when no row is fully visible, plus
	 * the list's playback state name and current index in this activity's preferences.
	 * refreshTrackList reads listIndex back.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) {
			return;
		}
		int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstCompletelyVisibleItemPosition == -1) {
			firstCompletelyVisibleItemPosition = 0;
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		final SharedPreferences.Editor edit = preferences.edit();
		if (edit == null) {
			return;
		}
		edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
		if (this.playlist != null) {
			edit.putString("playerState", this.playlist.playbackState.name());
			edit.putInt("currentTrack", this.playlist.getCurrentIndex());
		}
		edit.commit();
	}
	
	/**
	 * Publishes this list to the manager before starting the SAVE action, so the manager has the
	 * list to write to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.SAVE", null, this, Audio372640_PlaylistManager.class);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", "Audio372640_playlist.json");
		Audio372640_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Below API 23 there is no runtime write-settings permission, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager counts as telephony. Only PHONE_TYPE_NONE means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId = 0;
		switch (type) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(resId);
	}
	
	/**
	 * Shows the spinner in place of the refresh icon if the item exists; otherwise progressPending
	 * is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean progressPending = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		this.progressPending = progressPending;
	}
	
	/**
	 * Restores the refresh icon and drops any pending spinner request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.progressPending = false;
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Shows exactly one of play and pause: pause only while playing this screen's list, play in
	 * every other case.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isServiceOnThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops the blink and makes the time visible again, so a blink that stopped in its invisible
	 * phase does not leave it hidden. Needs the time view to have been found.
	 */
	private void resetTitleBlink() {
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startTitleBlink() {
		if (this.titleBlinker != null) {
			this.titleBlinker.start();
		}
	}
	
	/**
	 * Returns the seek bar and the current time label to zero, looking the bar up again if onStop
	 * cleared it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}
	
	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}
	
	/**
	 * Checks the disk for the file the cache service maps the URL to; CacheSyncTask calls it from
	 * its background thread.
	 */
	private boolean isCachedFileAvailable(final String s) {
		// False when the cache service is unbound or the url is empty.
		return this.audioCacheService != null && s != null && s.length() > 0 && new File(this.audioCacheService.getFilePath(s)).exists();
	}
	
	/**
	 * Hands a newly loaded list to the service while keeping its position. If the service's list
	 * is another object that matches the loaded one, the current index is carried over; if it is
	 * this screen's own object, only the playback state is copied. A service list that matches
	 * neither returns early and is left alone.
	 */
	private void syncServicePlaylist(final Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.isDebugEnabled();
				if (!current.isIdentical(this.playlist)) {
					if (!current.matches(loaded)) {
						return;
					}
					// Example: a service list at index 3 on the item being played keeps 3; if the
					// service plays an item the loaded list holds at 5, the loaded list gets 5; an
					// item not found gives -1 and leaves the loaded index unchanged.
					int currentIndex = current.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loaded.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loaded.indexOf(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes over the service's playback state, so the handover does
				// not reset it.
				loaded.playbackState = this.audioService.getPlaybackState();
			}
			// Also reached when the service holds no list at all, in which case the loaded list is
			// handed over directly.
			this.audioService.setPlaylist(loaded);
			this.audioService.startIndex = 0;
		}
	}
	
	/**
	 * Redraws the transport area from the service. Without a service, or with the service on
	 * another list, everything is reset to idle and the rows redrawn. Otherwise the bar's range is
	 * the duration, position and total time come from the service, the progress poll starts if
	 * playing, and a seek listener is attached on each call.
	 */
	void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isServiceOnThisPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.resetTitleBlink();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			this.seekBar.setMax(this.audioService.getDuration());
			// The service's now-playing text replaces the title only when the view field is unset,
			// no title was stored, or the title is the no_track text, so text set by a broadcast
			// is not overwritten by each refresh.
			if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			final int position = this.audioService.getPosition();
			if (position != -1) {
				this.seekBar.setProgress(position);
				this.setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				this.seekBar.setProgress(0);
				this.setCurrentTimeText("0:00");
			}
			// A duration of -1 shows 0:00 as total time.
			final int duration = this.audioService.getDuration();
			if (duration != -1) {
				this.setTotalTimeText(TimeFormatter.format(duration));
			}
			else {
				this.setTotalTimeText("0:00");
			}
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000L);
			}
		}
		else {
			this.seekBar.setProgress(0);
		}
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Only user drags seek, and only on this screen's list; the time label follows the
				// thumb either way.
				if (fromUser && Audio372640.this.audioService != null) {
					if (Audio372640.this.isServiceOnThisPlaylist()) {
						Audio372640.this.audioService.seekTo(progress);
					}
					Audio372640.this.setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			
			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
			}
			
			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		this.updatePlayPauseButtons(this.audioService.isPlaying());
	}
	
	/**
	 * Sends a row to SetRingtoneService as ringtone, notification or alarm sound. It requires
	 * mounted external storage, a playlist and a valid row, each failed check showing its own
	 * toast; the item, the playlist folder and the type go in the intent.
	 */
	private void setRingtone(final int position, final int type) {
		// Live streams are rejected, and a ringtone needs telephony.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text of the one showing instead of queueing
	 * behind it.
	 */
	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
	 * with the stored modes, sync it with the service and refresh the list; LOADED also saves it
	 * and refreshes the controls. NOT_LOADED falls back to expanding, and an ERROR with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean loaded = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean keepOnService = true;
			if (loaded) {
				// Evaluated against the old playlist before it is replaced: the service keeps
				// receiving the list only if it exists and holds no list or a matching one.
				// keepOnService is false whenever audioService is null, which the setPlaylist call
				// below relies on.
				if (Audio372640.this.audioService == null || Audio372640.this.audioService.getPlaylist() != null && !Audio372640.this.audioService.getPlaylist().matches(Audio372640.this.playlist)) {
					keepOnService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio372640.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio372640.this.getShuffleMode();
				// The playlist the manager holds. When it is null, nothing is replaced.
				final Playlist takeLoaded = Audio372640_PlaylistManager.getCurrentPlaylist();
				if (takeLoaded != null) {
					Audio372640.this.playlist = takeLoaded;
					Audio372640.this.playlist.repeatMode = repeatMode;
					Audio372640.this.playlist.shuffleMode = shuffleMode;
					Audio372640.this.syncServicePlaylist(Audio372640.this.playlist);
					Audio372640.this.refreshTrackList();
					Audio372640.this.updateModeIcons();
					// Saving after a load writes the list with the modes just applied.
					Audio372640.this.savePlaylist();
					if (keepOnService) {
						Audio372640.this.audioService.setPlaylist(Audio372640.this.playlist);
						Audio372640.this.audioService.startIndex = 0;
					}
					Audio372640.this.updatePlaybackUi();
					if (Audio372640.this.audioService != null && Audio372640.this.isServiceOnThisPlaylist() && Audio372640.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio372640.this.startTitleBlink();
					}
				}
				return;
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio372640.this.expandPlaylist();
				return;
			}
			// EXPANDED does not save here, because expandPlaylist asked the manager to save after
			// expanding, and it stops the spinner even when the manager holds no list.
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio372640.this.audioService == null || Audio372640.this.audioService.getPlaylist() != null && !Audio372640.this.audioService.getPlaylist().matches(Audio372640.this.playlist)) {
					keepOnService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio372640.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio372640.this.getShuffleMode();
				final Playlist takeLoaded = Audio372640_PlaylistManager.getCurrentPlaylist();
				if (takeLoaded != null) {
					Audio372640.this.playlist = takeLoaded;
					Audio372640.this.playlist.repeatMode = repeatMode;
					Audio372640.this.playlist.shuffleMode = shuffleMode;
					Audio372640.this.syncServicePlaylist(Audio372640.this.playlist);
					Audio372640.this.refreshTrackList();
					Audio372640.this.updateModeIcons();
					if (keepOnService) {
						Audio372640.this.audioService.setPlaylist(Audio372640.this.playlist);
						Audio372640.this.audioService.startIndex = 0;
					}
				}
				Audio372640.this.stopRefreshAnimation();
				return;
			}
			// Only the ERROR action reaches the status check; PLAYLIST_SAVED needs no action here.
			// PlaylistStatus.valueOf throws for an unknown status name.
			if (!"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio372640.this.stopRefreshAnimation();
							return;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Any cache change restarts the sync: the previous task is cancelled so one runs at a time,
	 * and the rows are redrawn right away, then again when the sync reports changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (Audio372640.this.cacheSyncTask != null) {
				Audio372640.this.cacheSyncTask.cancel(true);
			}
			Audio372640.this.cacheSyncTask = new CacheSyncTask();
			Audio372640.this.cacheSyncTask.activity = Audio372640.this;
			Audio372640.this.cacheSyncTask.execute();
			final RecyclerView.Adapter adapter = Audio372640.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Applies playback broadcasts only while the service plays this screen's list, so other lists'
	 * state does not show here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio372640.this.isServiceOnThisPlaylist()) {
				return;
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.STATE");
				intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Preparing shows the pause
				// button and resets the position, Stopped resets to idle, Playing does a full
				// refresh, and Paused starts the blinking time; every state then redraws the rows.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (Audio372640.this.audioService != null) {
							Audio372640.this.setTrackTitle(Audio372640.this.audioService.getNowPlayingText());
						}
						Audio372640.this.updatePlayPauseButtons(true);
						Audio372640.this.resetTitleBlink();
						if (Audio372640.this.seekBar != null) {
							Audio372640.this.seekBar.setProgress(0);
						}
						Audio372640.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						Audio372640.this.resetSeekBar();
						Audio372640.this.updatePlayPauseButtons(false);
						Audio372640.this.resetTitleBlink();
						// After a stop a real title is blanked, while the no_track text is left in
						// place.
						if (Audio372640.this.statusText != null && !Audio372640.this.statusText.equals(Audio372640.this.getString(R.string.no_track))) {
							Audio372640.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio372640.this.updatePlaybackUi();
						Audio372640.this.updatePlayPauseButtons(true);
						Audio372640.this.resetTitleBlink();
						break;
					}
					case Paused: {
						Audio372640.this.updatePlayPauseButtons(false);
						Audio372640.this.startTitleBlink();
						break;
					}
					default: {
						break;
					}
				}
				final RecyclerView.Adapter adapter = Audio372640.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio372640.this.seekBar != null) {
					final int position = intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.SEEK_POSITION", 0);
					Audio372640.this.seekBar.setProgress(position);
					Audio372640.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String replacement = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty text arriving while the
				// service is stopped blanks the title, unless the title currently shows no_track,
				// in which case the new text is shown.
				if (replacement == null || replacement.length() == 0) {
					replacement = Audio372640.this.getString(R.string.no_track);
				}
				else if (Audio372640.this.audioService != null && Audio372640.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio372640.this.statusText != null && !Audio372640.this.statusText.equals(Audio372640.this.getString(R.string.no_track))) {
					replacement = "";
				}
				Audio372640.this.setTrackTitle(replacement);
				return;
			}
			// Only the ERROR action changes the title, to the service's error message when one is
			// given.
			if (!"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.TRACK_CHANGED".equals(action) && "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio372640.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose fields the task reads from its background thread; set before execute.
		 */
		Audio372640 activity;
		
		/**
		 * Runs off the main thread and returns whether any cache entry changed. With a service,
		 * each entry's availability is checked against the disk, queued items download when
		 * online, and the service's current item is marked streaming, playing or paused while
		 * other playing or streaming entries become stopped. The loops check isCancelled each
		 * pass, so cancel ends them early.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				final boolean storageMounted = CacheEnvironment.isStorageMounted();
				final boolean networkAvailable = CacheEnvironment.isOnline();
				if (this.activity.audioService != null) {
					final boolean onThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					final AudioItem currentItem = onThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.url;
							final boolean isCurrent = item.matches(currentItem);
							if (this.activity.audioCacheService.hasEntry(url)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								// An available entry whose file is gone or whose storage is
								// unmounted becomes unavailable; a DOWNLOADED entry not marked
								// available becomes available when the file exists, or falls back
								// to NONE.
								if (cacheItem.available) {
									if (!(storageMounted && this.activity.isCachedFileAvailable(url))) {
										this.activity.audioCacheService.setAvailable(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && this.activity.isCachedFileAvailable(url)) {
										this.activity.audioCacheService.setAvailable(url, true);
									}
									else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only with a network and only for
								// downloadable items that are not live streams.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.downloadDefault(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onThisPlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (onThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the availability checks run.
					final int size = this.activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.url;
							if (this.activity.audioCacheService.hasEntry(url)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if (cacheItem.available) {
									if (storageMounted && this.activity.isCachedFileAvailable(url)) {
										continue;
									}
									this.activity.audioCacheService.setAvailable(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageMounted && this.activity.isCachedFileAvailable(url)) {
										this.activity.audioCacheService.setAvailable(url, true);
									}
									else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Redraws the rows only when the task finished uncancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
