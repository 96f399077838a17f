/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the status field and in a private SharedPreferences entry, so the static helpers can read
 * progress from any Context. A successful load or expand replaces the static currentPlaylist,
 * which expand and save then read, so expand and save need an earlier load or a setCurrentPlaylist
 * call. Cancel intents are caught in onStartCommand on the main thread. There they set a flag and
 * mark the active loader or builder, and the worker checks these after loading and during
 * expanding.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372640_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that stores only the latest status, under KEY_STATUS.
	 */
	static final String PLAYLIST_PREFS_NAME = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager";

	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
	 * register with that manager to get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_ARRAY_ID = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_ARRAY_ID = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_ARRAY_ID = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_ARRAY_ID = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String KEY_STATUS = "STATUS";

	// A max age of 0 accepts a saved playlist of any age
	static final long PLAYLIST_MAX_AGE_MILLISECS_ANY = 0L;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the default max age when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long PLAYLIST_MAX_AGE_MILLISECS_1DAY = 86400000L;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives a single service instance, which stops once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() {
		return "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372640.PlaylistManager.";
	}	

	/**
	 * Sets max age to ANY, so a load started with this intent never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD,
				null, context, Audio372640_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS,
				PLAYLIST_MAX_AGE_MILLISECS_ANY);
		return i;
	}
	
	public Audio372640_PlaylistManager() {
		super("Audio372640_PlaylistManager");
	}

	/**
	 * Returns the built playlist, or null when the file is missing, unreadable or too old, or the
	 * loader reports cancelled or failed. Only a built playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so the age is measured from the start of loading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000, savedAt 1,000 and now 86,401,500, the age is
					// 86,400,500, which exceeds the limit, so the status is STALE and the result
					// stays null. A negative age, meaning savedAt is later than now, is also
					// treated as stale. A maxAge of 0 skips the check.
					long loadedAgeMillis = now - loader.savedAt;
					if (maxAgeMillis > 0
							&& (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);						
					} else {
						result = loader.createPlaylist(this);		
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string matches no PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(Context context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PLAYLIST_PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			String statusName = settings.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	};

	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename, or no playlist, ends as ERROR_SAVING plus an error broadcast,
		// without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field with one wrapping the playlist. onDestroy leaves it unmarked
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}

	}


	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				PLAYLIST_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());				
				editor.commit();
			}
		}
	}


	/**
	 * The status extra comes from the field, so callers set the status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any Context without
	 * a service instance.
	 */
	static boolean isExpanding(Context context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any broadcast, which is why it is done in onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {

		// Loading is marked cancelled only when not saving; a running or pending builder is always
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {			
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();			
			}		
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		if (workIntent == null) {
			return;
		}

		String action = workIntent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing, unlike createLoadIntent, which passes
			// ANY.
			long maxAgeMillis = workIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_1DAY);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist pl = loadPlaylist(filename, maxAgeMillis);
			
			// A cancel wins even if a playlist was built: status becomes CANCELLED_LOADING and
			// currentPlaylist is not replaced.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				return;
			}
			
			// A null result covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart
			// by EXTRA_STATUS.
			if (pl == null) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				return;
			}

			if (pl != null) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// currentPlaylist changes only on a successful load.
				currentPlaylist = pl;

				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

				broadcastManager.sendBroadcast(intent);
			}			
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId;
			
			// Expanding builds on the playlist from an earlier load or setCurrentPlaylist; without
			// one it fails at once.
			Playlist pl = currentPlaylist;
			if (pl != null) {
				playlistId = pl.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, null);
				return;
			}	
			
			// Each id defaults to 0 when absent. getStringArray throws Resources.NotFoundException
			// for an id that names no array, so callers must supply all four.
			int files_array_id = workIntent.getIntExtra(EXTRA_FILES_ARRAY_ID, 0);
			int titles_array_id = workIntent.getIntExtra(EXTRA_TITLES_ARRAY_ID, 0);
			int desc_array_id = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_ID, 0);
			int track_types_array_id = workIntent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_ID, 0);
			
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes this test, but
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedList = null;

			// The cancel flag is checked once, before building starts.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {						
		
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(
						playlistId,
						pl.title);

					if (expander != null) {
						String[] files = res.getStringArray(files_array_id);
						String[] titles = res.getStringArray(titles_array_id);
						String[] descs = res.getStringArray(desc_array_id);
						String[] types = res.getStringArray(track_types_array_id);

						// The expander starts from the current playlist's own lists before addTracks
						// receives the resource arrays.
						expander.files = pl.files;
						expander.descriptions = pl.descriptions;
						expander.titles = pl.titles;
						expander.trackTypes = pl.trackTypes;
						expandedList = expander.addTracks(files, titles, descs, types).build();

					}
				}
			}

			// Covers a cancel that arrives while addTracks or build is running.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedList != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told before the broadcast goes out, so receivers of EXPANDED can
				// rely on the service having the expanded list.
				AudioService.onPlaylistExpanded(expandedList);	
				
				if (expandedList != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedList;

					intent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);

					broadcastManager.sendBroadcast(intent);
				}
				
				// Status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
				if (saveAfterExpand) {					
					savePlaylist(expandedList, filename);
				}
				
			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);

			}			

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist pl = currentPlaylist;
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(pl, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running on the worker. The cancel intent itself is still passed to super and queued.
	 * stopSelf then leads to onDestroy, which cancels anything still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
