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

public class Audio372630 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Legacy managed dialog ids: showDialog(DIALOG_GET_INFO) opens a progress dialog whose
	 * onPrepareDialog starts the metadata lookup, and that lookup's callback removes it and opens
	 * DIALOG_TRACK_INFO, which onPrepareDialog fills from the trackInfo fields.
	 */
	private static final int DIALOG_GET_INFO = 3;

	// request code for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Obtained once in onCreate; all four receivers register with it in onStart, so they receive
	 * only broadcasts sent inside this app's process, and they unregister in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one sync task is kept: a new cache broadcast cancels the running task before
	 * starting a fresh one, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	// track info popup dialog state
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it, and
	 * saved and restored across recreation so onPrepareDialog refills the views afterward.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it from the
	 * live view and onPrepareDialog reapplies it through a post once layout is done. New info
	 * always starts at 0.
	 */
	int trackInfoScrollY;

	AudioItem pendingTrackItem;		// used when we get metadata async

	AsyncLoader currentMetadataTask;	// async task to get track info
	volatile String lastFailedUrl;		// url of the last stream whose shoutcast info could not be loaded

	// State values.
	private static boolean defaultFlag = true;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo.
	 */
	int appNameId = -1;
	/**
	 * Decided in onCreate from the track types and files arrays. When true the list goes through
	 * the playlist manager (load, expand, save), onRestart reloads it and onStop saves it; when
	 * false the list is built directly from the arrays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configRetained;
	/**
	 * Toolbar colour from the last swatch callback; -1 values are ignored, so the previous colour
	 * stays on the controls background.
	 */
	private int toolbarColor;

	// Android views.
	protected RecyclerView recyclerView;
	/**
	 * Its first fully visible position is stored as "listIndex" in savePlaybackState and scrolled
	 * back to in refreshPlaylistAdapter.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the options menu is created with a refresh action; while it is null,
	 * startRefreshAnimation just records progressWhenReady so the spinner starts once the menu
	 * exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;		// true = show progress when created
	private boolean needRefreshAction;		// true = we have a refresh action
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Saved as "StatusText" and restored in onCreate. refreshPlaybackUi replaces it with the
	 * service's text only when it is null or equals the no_track string, so a user-visible status
	 * such as an error message survives a UI refresh.
	 */
	private String statusText;		// text last sent to track title view
	private ImageButton playButton;
	private ImageButton pauseButton;

	// playlist state
	private Playlist playlist;
	/**
	 * Ringtone request waiting on a permission: -1 means none. Types 1, 2 and 3 map to ringtone,
	 * notification and alarm sound and are also used as the permission request code, so
	 * onRequestPermissionsResult can tell them apart.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Reread from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is created lazily and reused, so a quick second message replaces the first instead
	 * of queueing behind it.
	 */
	private Toast toast = null;

	// helpers
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	// theme colors
	private int primaryColor = 0xdfffffff;

	/**
	 * Secondary colour derived in applyThemeColors; indicators use it for the inactive state and
	 * primaryColor for the active state.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set before
	 * bindService is called, so onStart and playTrack never issue a second bind while the first is
	 * still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Set from bindService's return value in onStart and again on connection; onStop unbinds only
	 * when it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags decide which per-track context menu entries are added and also gate the matching
	 * actions when selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flips on each blink tick; the next tick applies the opposite visibility to the current time
	 * text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity; metadata callbacks that may run elsewhere post
	 * their UI work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, either on service connection or in refreshPlaylistAdapter, and reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Binding callback for the playback service. On connection it reconciles playlists: an empty
	 * service gets this screen's list, a matching service list replaces this screen's instance so
	 * both share one object, and a service playing another list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; its get() result may be null, which is
			// why every later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshing first makes the seek bar, title and buttons reflect the service before
			// the playlist handover below.
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState playerState = audioService.getPlaybackState();
				// Reconnecting to a service paused on this list resumes the blinking time display
				// that marks the paused state.
				if (playerState == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this screen's list without
				// starting playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Adopting the service's instance keeps one shared playlist, so index changes
					// made by the service show up in this screen's adapter.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending autoplay request from the launching intent plays its track once the
				// service exists; otherwise a pending generic autoplay starts from track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from stored preferences, not from the service, so they match
			// what the menu shows.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			updateRepeatIndicator(repeatMode);
		} // onServiceConnected()

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; serviceBindRequested stays true, so onStart issues no new
			// bind until onStop has unbound and reset both flags.
			serviceBound = false;
		}
	}; // playerConnection
	/**
	 * Binding callback for the cache service; the cache entries are loaded here as soon as it
	 * connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache file is selected first and the screen-specific cache file is then merged
			// into it; reversing these calls would merge into whichever file was selected before.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio372630_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCallback = null;
		}
	}; // cacheConnection
	/**
	 * Toggles the current time text between visible and invisible on each tick; started whenever
	 * playback pauses and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	}); // blinkTimer

	private CacheController pendingCallback;

	/**
	 * Polls the service once per second while it plays, updating the seek bar and time text, and
	 * reposts itself only while isPlaying is true, so polling stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int progress;

				if (seekBar != null)
				{
					progress = audioService.getPosition();
					// A position of -1 means the service has no position yet; the bar is set to -1
					// and the time shows "0:00".
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives player broadcasts and updates the controls. Every broadcast is ignored unless the
	 * service is playing this screen's playlist, so another screen's player cannot change this
	 * screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.STATE_CHANGED".equals(action))
			{
				// player state changed
				String stateName = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.STATE");
				intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
				// The broadcast must carry a valid state name; Enum.valueOf throws on a missing or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						// show pause, clear seekbar & position
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// here.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
				}
				// Rows draw their own play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.POSITION_CHANGED".equals(action))
			{
				// player time position changed
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// track title or status text changed
				String text = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, any other text is
				// blanked unless the title currently shows no_track, which keeps stale track names
				// off the stopped player.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do when the track changes
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.ERROR".equals(action))
			{
				// player error
				String errorMessage = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		} // onReceive()
	} // class AudioServiceReceiver

	/**
	 * Any of the cache broadcasts (loaded, downloaded, deleted) restarts the background sync and
	 * redraws the list at once; the sync task redraws again when it finds changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (cacheTask != null)
			{
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio372630.this;
			cacheTask.execute();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

	} // class AudioCacheServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// successfully set ringtone
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.ERROR".equals(action))
			{
				// error setting ringtone
			}
		}
	} // class SetRingtoneReceiver

	/**
	 * Receives playlist manager broadcasts. A loaded or expanded list is read from the manager's
	 * static current playlist, given the stored modes, handed to the service and shown; a missing
	 * saved list triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playlist loaded OK
				boolean startPlayback = true;
				// Playback handover happens only when the service exists and either has no
				// playlist or already has one that matches this one. A service playing something
				// else keeps its list.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					startPlayback = false;
				}
				// Stored shuffle and repeat modes override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The list itself is passed through the manager's static current playlist, not
				// through the broadcast intent.
				Playlist pendingPlaylist = Audio372630_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
					updateShuffleIndicator(savedShuffleMode);
					Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
					updateRepeatIndicator(savedRepeatMode);
					// A freshly loaded list is sent straight back for saving.
					savePlaylistFile();
					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if (playerState == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no existing playlist; expand a new one
				expandPlaylist();
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// playlist expanded & ready for selecting
				boolean startPlayback = true;
				// Same handover rule as for a loaded list, checked against the list held before
				// this broadcast.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					startPlayback = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist pendingPlaylist = Audio372630_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
					updateShuffleIndicator(savedShuffleMode);
					Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
					updateRepeatIndicator(savedRepeatMode);
					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops on every expand broadcast, even when no pending playlist is
				// found.
				stopRefreshAnimation();
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// playlist saved
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// error updating playlist - loading, expanding, saving
				String statusName = intent.getStringExtra(
						"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise. Load and save errors are ignored and only an expand error stops
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		} // onReceive()

	} // class PlaylistManagerReceiver

	/**
	 * Brings the service in line with a newly loaded or expanded playlist. It refuses the handover
	 * (returns without calling setPlaylist) only when the service already holds a playlist that is
	 * not matching the new one. Otherwise it carries over the current track index and the playback
	 * state before the service gets the new instance.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// When the service already holds the very instance this screen uses, its index and
				// state need no reconciliation and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// reconcile current track
					int startIndex = servicePlaylist.getCurrentIndex();
					// The service's saved index is trusted only if the item at that index is the
					// track the service is actually playing. For example, if the service is at
					// index 3 but the playing item sits at index 5 of the new list, the item
					// lookup returns 5.
					if ((startIndex == -1)
							|| (!AudioItem.isSameTrack(servicePlaylist.getItem(startIndex),
									audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							startIndex = newPlaylist.indexOf(currentItem);
							// When the item itself is not found, a second lookup by its url
							// catches the same track held as a different object.
							if (startIndex == -1)
							{
								startIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							startIndex = -1;
						}
					}
					// An index of -1 (track not found, or nothing playing) is not valid, so the
					// new list keeps its own current index.
					if (newPlaylist.isValidIndex(startIndex))
					{
						newPlaylist.setCurrentIndex(startIndex);
					}
				}
				// The service's playback state is copied so the new list reports the same state
				// the player is in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	} // syncServicePlaylist()

	/**
	 * Builds the share and now-playing text for one item; a null item or one with neither title
	 * nor url gives empty text inside the listening_to wrapper.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// Builds "Title (Artist, Album)" from the parts that are present. For example, a
				// title "Song" with only an album "Best" gives "Song (Best)". A url is appended
				// when the item is a web link, and without a title the url alone is used.
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isWebLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
				text = title;
			}
			else
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0))
				{
					text = item.url;
				}
			}
		}
		// Every path goes through the listening_to format string, so even an empty text is
		// returned wrapped.
		text = getString(R.string.listening_to, text);
		return text;
	} // getNowPlayingText()

	/**
	 * Sets a ringtone, notification or alarm sound for a track once storage write permission is
	 * present. The request is stored in the pending fields first, because a permission prompt
	 * answers later through onRequestPermissionsResult, which reads pendingTrackPosition.
	 */
	private void requestRingtonePermission(final int type, final int position)
	{
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a confirm dialog explains the request; OK
			// asks for the permission and cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio372630.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRingtoneType = -1;
									pendingTrackPosition = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission already held: act at once. Type 1 is ringtone, 2 notification, 3 alarm;
			// any other type does nothing but still clears the pending fields.
			switch (type)
			{
				case 1:
				{
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	} // requestRingtonePermission()

	/**
	 * Asks the playlist manager to load the saved list from "Audio372630_playlist.json", passing
	 * maxAge in milliseconds; callers pass 86400000 (one day) or 0. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent(
				"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.action.LOAD", null,
				this, Audio372630_PlaylistManager.class);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME",
				"Audio372630_playlist.json");
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	} // loadPlaylist()

	/**
	 * Shows metadata for a track in the info dialog; it is called from metadata callbacks, so the
	 * dialog work is posted to the handler. The task and pending item are cleared at once so a
	 * later save does not restart the lookup.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		currentMetadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GET_INFO);
					String shoutcastText = null;
					// Null, or the value returned by ShoutcastInfo.empty() (compared by
					// reference), means no stream info: only the track title is shown and the
					// stream section stays empty.
					if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					else
					{
						String crlf = System.getProperty("line.separator");
						// A non-empty genre is appended to the title after two line separators, so
						// it shows as a separate paragraph under the title.
						trackInfoTitle = (shoutcastInfo.getGenre().length() > 0) ? (item.title + crlf + crlf + shoutcastInfo.getGenre()) : item.title;
						shoutcastText = getString((shoutcastInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ crlf + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners) + crlf + getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners) + crlf + getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate);
					}
					trackInfoShoutcast = shoutcastText;
					// Stream lookups have no artist, album or year, so those sections are cleared
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackUrl(item.url);
				}
			});
		}
	} // showTrackInfo()

	/**
	 * SEQUENTIAL resets the shuffle icon and applies the tint colour; SHUFFLE keeps the current
	 * icon and applies the primary colour; any other value resets and tints and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			int filterColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = tintColor;
					break;
				}
				case SHUFFLE:
				{
					filterColor = primaryColor;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	} // updateShuffleIndicator()

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, redraws the
	 * indicator, stores the mode under "PLAYLIST_MODE" and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shouldShuffle = true;
				if (playlist != null)
				{
					// When the service holds this same list, or one in the same order, it is
					// already shuffled by the call above; shuffling again would give the two lists
					// different orders.
					shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shouldShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the getSavedShuffleMode calls that follow see
				// the new value.
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	} // setShuffleMode()

	/**
	 * OFF uses the plain repeat icon with the tint colour, ONE_TRACK the repeat-one icon with the
	 * primary colour, ALL_TRACKS the plain icon with the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int filterColor;
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = tintColor;
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = primaryColor;
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					filterColor = primaryColor;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	} // updateRepeatIndicator()

	/**
	 * Repeat mode goes to the service through its setter and to this screen's list directly, then
	 * is stored under "REPEAT_MODE" so later indicator and menu updates read it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	} // setRepeatMode()

	/**
	 * Both buttons share one listener, which tells them apart by the button constant; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the caller says it plays and the service plays this screen's
		// list; exactly one of the two buttons is visible after each call.
		boolean currentPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (currentPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (currentPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons()

	/**
	 * True for a non-null url that differs from the last url whose stream info lookup failed. For
	 * example, after a failure on url A, A gives false and B gives true.
	 */
	private boolean isNewTrackUrl(String url)
	{
		boolean isNew = (url != null) && !url.equals(lastFailedUrl);
		return isNew;
	}

	/**
	 * Explains why the app needs to modify system settings and, on OK, opens the system screen for
	 * this package; onActivityResult then retries requestRingtonePermission if the pending request
	 * is still set.
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.lanterio.lagu.nissasabyan.atouna.el.toufoule"));
						Audio372630.this.startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		});
	} // requestWriteSettingsPermission()

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	} // showToast()

	/**
	 * Derives colours for the player controls. With -1 the primary colour comes from the toolbar
	 * theme's text colour; if no toolbar theme attribute exists the previous primaryColor stays.
	 * The tint is the theme's secondary colour when available, else the primary colour.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
				this.primaryColor = primaryColor;
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}
		tintColor = this.primaryColor;
		int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(this.primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Shuffle and repeat indicators start in the inactive tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them to the primary colour when active.
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(this.primaryColor);
		}
	} // applyThemeColors()

	/**
	 * Checks, in order: external storage mounted, a playlist exists, the position names an item,
	 * the item is not a live stream, and ringtones need telephony. Each failure shows a toast;
	 * success hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem selectedAudioItem = null;
				if (playlist.isValidIndex(position))
				{
					selectedAudioItem = playlist.getItem(position);
				}
				if (selectedAudioItem != null)
				{
					if (selectedAudioItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.AUDIO_ITEM",
								selectedAudioItem);
						serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(serviceIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	} // setRingtoneOrSound()

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	} // setTotalTimeText()

	/**
	 * Starts a track by index. The playlist's index is set first, the service gets this list, and
	 * a play intent with the index is sent; the service is bound if needed, otherwise the controls
	 * are refreshed at once. recyclerView must already exist.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view forces setTrackTitle to look it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	} // playTrack()

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	} // setCurrentTimeText()

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of those constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resID = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				resID = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				resID = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resID = R.string.notification_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		String ringtoneTypeName = getString(resID);
		return ringtoneTypeName;
	} // getRingtoneTypeName()

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the title view is missing, so saved state and later
		// comparisons still see the latest text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	} // setTrackTitle()

	/**
	 * Starts a fresh expand of the playlist. An empty list carrying the storage key, stored modes
	 * and this class name as id is published through the manager's static current playlist, then
	 * the manager gets the resource array ids and saves the result; PLAYLIST_EXPANDED delivers it
	 * and stops the spinner.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio372630_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio372630/playlist_840631_495624_372630";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio372630_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio372630_track_files);
		expandIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio372630_track_titles);
		expandIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio372630_track_descriptions);
		expandIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio372630_track_types);
		expandIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME",
			"Audio372630_playlist.json");
		expandIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		startRefreshAnimation();
	} // expandPlaylist()

	/**
	 * Creates the list adapter on first call, or swaps its playlist, then scrolls to the saved
	 * "listIndex". With a connected service, a pending autoplay request is then honoured once.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372630);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
		if (savedValues != null)
		{
			int savedPosition = savedValues.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(savedPosition);
			}
		}
		if (playlist != null)
		{
			if (audioService != null)
			{
				// Autoplay starts only when the service is stopped, or is paused on a different
				// playlist. autoPlayTrack is consumed either way so it cannot fire twice.
				if (autoPlayTrack >= 0)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(servicePlaylist);
					// Autoplay runs only if the service is stopped, or paused on another list. For
					// example, a service paused on this same list keeps its position and the
					// requested track is not started.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (!autoPlayPending)
				{
					// Nothing is pending, so autoPlayPending needs no reset.
					return;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.matches(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	} // refreshPlaylistAdapter()

	/**
	 * Named preference file for shuffle and repeat modes; per-screen scroll and track values go to
	 * getPreferences instead.
	 */
	private SharedPreferences getAppPreferences()
	{
		SharedPreferences settings = getSharedPreferences(
				"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioActivity", MODE_PRIVATE);
		return settings;
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF; the fallbacks to the list, the service, then OFF
	 * apply only when no preferences object is returned. A stored name must be a RepeatMode
	 * constant, as valueOf throws otherwise.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	} // getSavedRepeatMode()

	/**
	 * Same lookup as getSavedRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	} // getSavedShuffleMode()

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example an empty list, so position 0 is
			// stored instead.
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}
			// store the activity state in a preference
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	} // savePlaybackState()

	/**
	 * The gate for most controls: the service is connected, a playlist exists, and the service's
	 * list matches this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// A null service list fails the matches check as well, so a service holding no playlist
		// counts as not playing this one.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M, apps could write system settings without asking, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	} // canWriteSettings()

	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony, so the ringtone option stays
		// available in that case.
		boolean hasTelephony = (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * If the refresh menu item exists, its action view becomes the progress layout at once;
	 * otherwise progressWhenReady is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		boolean animate;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			animate = false;
		}
		else
		{
			animate = true;
		}
		progressWhenReady = animate;
	} // startRefreshAnimation()

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * anew each call, and nothing happens if the layout lacks it. When the service is not playing
	 * this list the controls are reset to an idle, no-track state.
	 */
	private void refreshPlaybackUi()
	{
		int position;
		int duration;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				int trackDuration = audioService.getDuration();
				seekBar.setMax(trackDuration);
				// The service's text replaces the title only when no title has been shown or it
				// shows no_track, so a status or error message stays.
				if ((trackTitleView == null) || (statusText == null)
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				duration = audioService.getDuration();
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// User drags seek only when the service plays this list; the time text follows the
			// drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	} // refreshPlaybackUi()

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio372630_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean isReachable = activityHelper.canReachParent(this, "material");
		return isReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After the system write settings screen returns, a still-pending request is retried through
	 * the storage permission step; without the permission the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1))
				{
					requestRingtonePermission(pendingRingtoneType, pendingTrackPosition);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult()

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons. Play sends the current index to the service; prev and
	 * next go through the service when it plays this list, and otherwise only move this list's
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// Without a playlist the index sent is 0.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", index);
					intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AddTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The stored mode decides the toggle, so the button and the options menu always
				// flip the same value.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	} // onClick()

	/**
	 * Dispatches per-track context actions. The item id is the track position set in
	 * onPlaylistItemContextMenu and the group id selects the action; ids handled here return true
	 * and the rest go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 opens the progress dialog; its onPrepareDialog starts the metadata lookup for
		// pendingTrackItem.
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem selectedAudioItem = playlist.getItem(itemId);
				if (selectedAudioItem != null)
				{
					selectedAudioItem.type.isLiveStream();
					pendingTrackItem = selectedAudioItem;
					showDialog(DIALOG_GET_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
			{
				// Each sound kind checks the system write settings permission first; with it, the
				// storage permission step follows, otherwise the write settings screen is
				// requested.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selectedAudioItem = playlist.getItem(itemId);
						if (selectedAudioItem != null)
						{
							// A shared item is described the same way as the now-playing text; an
							// empty result falls back to the app name.
							String menuText = getNowPlayingText(selectedAudioItem);
							if (menuText.length() == 0)
							{
								menuText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, menuText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11:
			{
				// download the track and play it when done
				if (playlist != null)
				{
					AudioItem selectedAudioItem = playlist.getItem(itemId);
					if ((selectedAudioItem != null) && selectedAudioItem.isDownloadable()
							&& !selectedAudioItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, since PendingIntents with equal intents and request codes are
						// reused.
						int requestCode = IdGenerator.next();
						// The load intent below reads the saved list, also one built at once.
						savePlaylistFile();
						Playlist currentPlaylist = playlist;
						String title = selectedAudioItem.title;
						Intent playIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_MANAGER_PREFIX",
								Audio372630_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TITLE", title);
						}
						// The play intent carries a pending load intent, so the service can reload
						// the saved list when the download finishes and autoplay starts.
						Intent loadIntent = Audio372630_PlaylistManager.createLoadIntent(this, "Audio372630_playlist.json");
						playIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A connected cache service gets the download directly; otherwise the
							// cache service is started with a DOWNLOAD intent carrying the same
							// url and autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(selectedAudioItem.url, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI",
										selectedAudioItem.url);
								downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// download the track
				if (playlist != null)
				{
					AudioItem selectedAudioItem = playlist.getItem(itemId);
					if ((selectedAudioItem != null) && selectedAudioItem.isDownloadable()
							&& !selectedAudioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadDefault(selectedAudioItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI",
									selectedAudioItem.url);
							downloadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// cancel the download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedAudioItem = playlist.getItem(itemId);
					if (selectedAudioItem != null)
					{
						audioCacheService.cancelDownload(selectedAudioItem.url);
					}
				}
				break;
			}
			// Both groups play the chosen track; the menu built here adds only group 14.
			case 14:
			case 15:
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// pause
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				// stop
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				// rewind to the start of the track
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					// For the playing track the service seeks to 0 and the cached position resets;
					// for other tracks only the cached position resets, which needs a connected
					// cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.urlAt(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.urlAt(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// delete the downloaded file
				if (playlist != null)
				{
					AudioItem selectedAudioItem = playlist.getItem(itemId);
					if (selectedAudioItem != null)
					{
						// Without a connected cache service, deletion goes through a DELETE intent
						// to the cache service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedAudioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI",
									selectedAudioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	} // onContextItemSelected()

	/**
	 * Sets up the screen in order: controls, list view, restored dialog and status state, then the
	 * playlist source, volume stream, ad and colours. The playlist source depends on whether the
	 * manager is already loading: if so, its broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio372630_activity_title);
		// Player controls are inflated from a ViewStub; a failed inflate hides the stub.
		ViewStub showMediaControls = (ViewStub) findViewById(R.id.music_controls);
		if (showMediaControls != null)
		{
			showMediaControls.setLayoutResource(R.layout.music_controls);
			showMediaControls.setInflatedId(View.NO_ID);
			View inflatedView = showMediaControls.inflate();
			if (inflatedView == null)
			{
				showMediaControls.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code calls it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean showTrackInfoDialog = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// A saved in-progress lookup item makes the restored screen reload the list with max
			// age 0.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				showTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// Autoplay is read from the launching intent each time the activity is created.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Unless a load or expand is already running (its broadcast delivers the list), an expandable
		// list is requested from the playlist manager, and any other is built at once from the arrays.
		if (!Audio372630_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio372630_track_types, R.array.Audio372630_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is one day; a restored info dialog or lookup passes 0 instead.
				loadPlaylist((showingTrackInfo || showTrackInfoDialog) ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio372630/playlist_840631_495624_372630";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(
						this, R.array.Audio372630_track_files,
						R.array.Audio372630_track_titles, R.array.Audio372630_track_descriptions,
						R.array.Audio372630_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.playlistId = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; a recreated screen has it from
			// the saved bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio372630_track_types,
						R.array.Audio372630_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand that is still running keeps the refresh spinner going on this new
			// instance.
			if (Audio372630_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive colours from the toolbar theme until
		// onToolbarSwatchReady supplies a title colour.
		applyThemeColors(-1);
	} // onCreate()

	/**
	 * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs on
	 * each showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_GET_INFO:  // show progress while getting metadata
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running lookup and clears the
						// pending item, so a later save does not restart it.
						if (currentMetadataTask != null)
						{
							currentMetadataTask.cancel(true);
							currentMetadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_INFO);
						}
					}
				});
				dialog = progress;
				break;
			}

			case DIALOG_TRACK_INFO:     	// show track info dialog
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
						trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
		}
		if (dialog == null)
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	} // onCreateDialog()

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item always shows as an action with its icon; otherwise
		// it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; if an expand started before the menu
		// existed, its spinner starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu()

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata task is cancelled so its callback does not show dialogs for a
		// destroyed activity.
		if (currentMetadataTask != null)
		{
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options menu items; any branch leaving result false also passes the item to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int itemId = item.getItemId();
		String shareText = null;
		Intent intent = null;
		if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				result = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				result = false;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				result = false;
			}
		}
		else if (itemId == R.id.refresh)
		{
			// Scroll position is saved before re-expanding so refreshPlaylistAdapter can restore
			// it when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.share)
		{
			// Share text prefers the service's now-playing text plus a web link url; without a
			// service track it describes this list's current item; an empty result falls back to
			// the app name.
			shareText = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				String titleText = audioService.getNowPlayingText();
				if ((titleText != null) && (titleText.length() > 0) && !titleText.equals(
						getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, titleText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isWebLink())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += currentItem.url;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
		}
		else
		{
			result = false;
		}
		if (!result)
		{
			result = (super.onOptionsItemSelected(item));
		}
		return result;
	} // onOptionsItemSelected()

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position is saved on every pause so a later refreshPlaylistAdapter restores it.
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Fills the track info dialog, showing each optional section only when its text is non-empty,
	 * or starts the metadata lookup for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)		// track info dialog
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleView.setText(text);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout; scrolling before
							// layout would have no content height to scroll into.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_INFO)    // get info dialog
		{
			// Lookups are chosen by item kind: live streams query stream info by url, assets read
			// tags through a file descriptor, other tracks through the stream url. Each path ends
			// in showTrackInfo or a direct DIALOG_TRACK_INFO.
			final AudioItem currentTrackItem = pendingTrackItem;
			if (currentTrackItem != null)
			{
				if (currentTrackItem.type.isLiveStream())
				{
					// A live stream whose info lookup failed before (its url kept in
					// lastFailedUrl) is not queried again. The dialog opens at once with empty
					// stream info.
					if (isNewTrackUrl(currentTrackItem.url))
					{
						pendingTrackItem = currentTrackItem;
						RemoteMetadataTask.ResultListener callback = new RemoteMetadataTask.ResultListener()
						{
							@Override
							public final void onLoaded(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(currentTrackItem, shoutcastInfo);
							}

							@Override
							public final void onUrlError(String url, int errorCode)
							{
								// remember the stream so it is not queried again
								lastFailedUrl = currentTrackItem.url;
								showTrackInfo(currentTrackItem, ShoutcastInfo.empty());
							}
						};
						RemoteMetadataTask task = new RemoteMetadataTask(callback, null);
						currentMetadataTask = task;
						task.execute(new String[]{currentTrackItem.url});
					}
					else
					{
						showTrackInfo(currentTrackItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = currentTrackItem;
					AsyncLoader.MetadataLoader callback = new AsyncLoader.MetadataLoader()
					{
						@Override
						public final void onComplete(final String title, final String artist, final String album,
								final String year)
						{
							currentMetadataTask = null;
							pendingTrackItem = null;
							// This callback may run off the main thread, so the dialog swap is
							// posted to the handler.
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GET_INFO);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : currentTrackItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = currentTrackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}

						@Override
						public final void onError()
						{
							showTrackInfo(currentTrackItem, null);
						}
					};
					// The asset path is the playlist folder plus the item url; for example folder
					// "audio" and url "a.mp3" give "audio/a.mp3".
					if (currentTrackItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						currentMetadataTask = task;
						try
						{
							String filename = currentTrackItem.url;
							String assetFolder = playlist.folder;
							if ((assetFolder != null) && !"".equals(assetFolder))
							{
								filename = assetFolder + "/" + filename;
							}
							// openFd throws IOException for a missing asset; the catch removes the
							// progress dialog and shows the info without tags.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							currentMetadataTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GET_INFO);
										showTrackInfo(currentTrackItem, null);
									}
								});
							}
						}
					}
					else
					{
						StreamMetadataTask task = new StreamMetadataTask(callback);
						currentMetadataTask = task;
						task.execute(new String[]{currentTrackItem.url});
					}
				}
			}
			else
			{
				// With no pending item, for example after a cancel, the progress dialog is removed
				// again.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GET_INFO);
						}
					});
				}
			}
		}
	} // onPrepareDialog()

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes, so the menu agrees
	 * with the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectItem = subMenu.findItem(resId);
				if (selectItem != null)
				{
					selectItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem selectItem = subMenu.findItem(resId);
				if (selectItem != null)
				{
					selectItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu()

	@Override
	public void onPlaylistItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track context menu; every entry uses the track position as item id and an
	 * action code as group id, which onContextItemSelected decodes.
	 */
	@Override
	public void onPlaylistItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem mediaItem = playlist.getItem(position);
		if (mediaItem != null)
		{
			menu.setHeaderTitle(mediaItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		if ((mediaItem != null) && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if ((mediaItem != null) && (audioCacheService != null))
		{
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// Pause and stop are offered only for the row that is current in the service's list,
		// matching the checks in onContextItemSelected.
		if ((audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (audioService != null)
		{
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (mediaItem != null)
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	} // onPlaylistItemContextMenu()

	/**
	 * Request codes 1 to 3 are the sound kinds set by requestRingtonePermission; after any result
	 * the pending request is cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		}
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	} // onRequestPermissionsResult()

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On restart an expandable list is refreshed from the manager's status: EXPANDED triggers
		// a new expand and SAVED a load with a one-day max age.
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio372630_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	} // onRestart()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		Object retained = super.onRetainCustomNonConfigurationInstance();
		return retained;
	} // onRetainCustomNonConfigurationInstance()

	/**
	 * Every key here must match the key onCreate reads back, including "LastBad7Html" for
	 * lastFailedUrl.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is saved only while a lookup is running; onCreate reads it back and opens the
		// load with max age 0.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll position is read from the live view so it survives recreation.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} // onSaveInstanceState()

	/**
	 * Binds the playback and cache services, registers the four receivers once per start, then
	 * redraws the controls from whatever service state is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();  // Always call the superclass method first
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent intent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start and unbound in onStop when cacheBound is true.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		refreshPlaybackUi();
	} // onStart()

	/**
	 * Undoes onStart: saves an expandable list, cancels the sync task, unbinds both services and
	 * unregisters all receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is written out before the screen stops, unless the manager is
		// still saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio372630_PlaylistManager.isSaving(this))
			{
				savePlaylistFile();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding happens once a bind was requested, even one not yet connected, and it clears
		// both flags so the next onStart binds again.
		if (serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Publishes the current list through the manager's static current playlist, then asks it to
	 * save "Audio372630_playlist.json"; a null playlist is published as is.
	 */
	void savePlaylistFile()
	{
		Intent serviceIntent = new Intent(
				"com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager.action.SAVE", null,
				this, Audio372630_PlaylistManager.class);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME",
				"Audio372630_playlist.json");
		Audio372630_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		// A -1 colour leaves the controls background as it is; the title colour is always applied.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	} // onToolbarSwatchReady()

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Blinking stops only when the time view has been looked up; it then stays visible.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * the player's state. It reads the activity's fields from its worker thread and returns true
	 * when any entry changed, which makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio372630 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean storageMounted = CacheEnvironment.isStorageMounted();
				boolean isOnline = CacheEnvironment.isOnline();
				if (activity.audioService != null)
				{
					boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list a placeholder item is used; isCurrent is
					// then unused because both later checks also require isPlayingCurrent.
					AudioItem currentTrack = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem mediaItem = activity.playlist.getItem(i);
						if (mediaItem != null)
						{
							String itemUrl = mediaItem.url;
							boolean isCurrent = mediaItem.matches(currentTrack);
							boolean fileFound;
							CacheItem cacheItem;
							CacheItem.CacheState cacheState;
							if (activity.audioCacheService.hasEntry(itemUrl))
							{
								cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								// An entry marked available whose file is gone, or whose storage
								// is unmounted, is marked unavailable.
								if (cacheItem.available)
								{
									fileFound = false;
									if (storageMounted && (activity.audioCacheService != null) &&
											(cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
									{
										File file = new File(activity.audioCacheService.getFilePath(itemUrl));
										fileFound = file.exists();
									}
									if (!fileFound)
									{
										activity.audioCacheService.setAvailable(itemUrl, false);
										result = true;
									}
								}
								else
								{
									cacheState = cacheItem.state;
									// A DOWNLOADED entry not yet marked available becomes
									// available when its file exists; otherwise its state is reset
									// to NONE.
									if (cacheState == CacheItem.CacheState.DOWNLOADED)
									{
										fileFound = false;
										if (storageMounted && (activity.audioCacheService != null) &&
												(cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
										{
											File file = new File(activity.audioCacheService.getFilePath(itemUrl));
											fileFound = file.exists();
										}
										if (fileFound)
										{
											activity.audioCacheService.setAvailable(itemUrl, true);
										}
										else
										{
											activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								cacheState = cacheItem.state;
								// Queued downloads resume while online, but only for downloadable
								// tracks that are not live streams.
								if (isOnline && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadDefault(mediaItem.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark left on a track the service is
									// not playing is reset to STOPPED.
									if (!isPlayingCurrent || !isCurrent)
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's entry gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service skips the update and leaves result
							// unchanged.
							if (isPlayingCurrent && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a service only file presence is checked; entries with files present
					// and no changes skip setting result.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem mediaItem = activity.playlist.getItem(i);
						if (mediaItem != null)
						{
							String itemUrl = mediaItem.url;
							boolean fileFound;
							CacheItem cacheItem;
							CacheItem.CacheState cacheState;
							if (activity.audioCacheService.hasEntry(itemUrl))
							{
								cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.available)
								{
									fileFound = false;
									if (storageMounted && (activity.audioCacheService != null) &&
											(cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
									{
										File file = new File(activity.audioCacheService.getFilePath(itemUrl));
										fileFound = file.exists();
									}
									if (!fileFound)
									{
										activity.audioCacheService.setAvailable(itemUrl, false);
									}
									else
									{
										continue;
									}
								}
								else
								{
									cacheState = cacheItem.state;
									if (cacheState != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									fileFound = false;
									if (storageMounted && (activity.audioCacheService != null) &&
											(cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
									{
										File file = new File(activity.audioCacheService.getFilePath(itemUrl));
										fileFound = file.exists();
									}
									if (fileFound)
									{
										activity.audioCacheService.setAvailable(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			// The boolean is boxed because this raw AsyncTask returns Object; onPostExecute
			// unboxes it.
			return new Boolean(result);
		} // doInBackground()

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshList = (Boolean) result;
			// Runs on the main thread; a cancelled task or one that found nothing to change leaves
			// the list as it is.
			if (!isCancelled() && refreshList && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // class CacheSyncTask
}
