package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and the latest status is also written to shared preferences
 * so the static query methods can read it.
 */
public class Audio372630_PlaylistManager extends IntentService {

	/**
	 * Static so the current playlist outlives each service instance. Only a successful load, a
	 * successful expand or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Shown code only ever sets it to true, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy reach the loader and expander from the main
	 * thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	private static final String ACTION_PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372630.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager";
	private static final String STATUS_SHARED_PREFS = ACTION_PREFIX;

	/**
	 * An action for use when starting this service. Indicates the caller wants to load an
	 * existing playlist and make it the current playlist for the player.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";

	/**
	 * An action for use when starting this service. Indicates the caller wants to expand
	 * the current playlist with the tracks listed in string-array resources.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";

	/**
	 * An action for use when starting this service. Indicates the caller wants to
	 * save the current playlist to a file so it can be reloaded later.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";

	/**
	 * An action for use when starting this service. Indicates the caller wants to
	 * cancel a running load or expand operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";

	/**
	 * An extra for specifying the filename of the playlist.
	 *
	 * @see #ACTION_LOAD
	 * @see #ACTION_EXPAND
	 * @see #ACTION_SAVE
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";

	/**
	 * An extra for the maximum age (in milliseconds) a saved playlist may have before
	 * it is treated as stale. A value of zero or less accepts any age.
	 *
	 * @see #ACTION_LOAD which is the only operation in which this extra is used
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";

	/**
	 * An extra for holding the ID of the current playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";

	/**
	 * An extra to specify a string-array resource ID holding the filenames
	 * to expand the playlist with.
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";

	/**
	 * An extra to specify a string-array resource ID holding the titles
	 * to expand the playlist with.
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";

	/**
	 * An extra to specify a string-array resource ID holding the descriptions
	 * to expand the playlist with.
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra to specify a string-array resource ID holding the track types
	 * to expand the playlist with.
	 *
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";

	/**
	 * An extra for indicating whether the caller wants a playlist that has been
	 * expanded to be saved to a file right away. If specified, then the filename
	 * needs to be specified via the {@link #EXTRA_FILENAME} extra.
	 *
	 * @see #EXTRA_FILENAME which needs to be specified if this is true
	 * @see #ACTION_EXPAND which is the only operation in which this extra is used
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";

	/**
	 * An extra for returning status information about a broadcast.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";

	/**
	 * A broadcast for letting receivers know that a playlist has been loaded.
	 *
	 * @see #EXTRA_PLAYLIST_ID extra for identifying the loaded playlist
	 * @see #ACTION_LOAD the action leading to this event
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+".broadcast.PLAYLIST_LOADED";

	/**
	 * A broadcast indicating that a playlist was not loaded. Either the requested
	 * file was not found, or it had problems being loaded. More specific status
	 * information can be queried via the {@link #EXTRA_STATUS} extra.
	 *
	 * @see #EXTRA_STATUS for the extra containing more detailed status information
	 * @see #EXTRA_FILENAME for the filename that was not loaded
	 * @see #ACTION_LOAD the action leading to this event
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast for letting receivers know that the current playlist has been expanded.
	 *
	 * @see #EXTRA_PLAYLIST_ID extra for identifying the expanded playlist
	 * @see #ACTION_EXPAND the action leading to this event
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+".broadcast.PLAYLIST_EXPANDED";

	/**
	 * A broadcast for letting receivers know that the current playlist has been saved.
	 * The saved filename will be broadcast as well.
	 *
	 * @see #EXTRA_FILENAME for the filename used to save this playlist
	 * @see #ACTION_SAVE the action leading to this event
	 */
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+".broadcast.PLAYLIST_SAVED";

	/**
	 * A broadcast for indicating an error. The type of error and other identifying
	 * information (including the relative {@link #EXTRA_FILENAME filename} or {@link #EXTRA_PLAYLIST_ID playlistId})
	 * is returned.
	 *
	 * @see #EXTRA_STATUS for the specific status of this error
	 * @see #EXTRA_FILENAME for the filename the error is related to
	 * @see #EXTRA_PLAYLIST_ID for the ID of the playlist the error is related to
	 * @see #ACTION_LOAD the operation that might be causing this error
	 * @see #ACTION_EXPAND the operation that might be causing this error
	 * @see #ACTION_SAVE the operation that might be causing this error
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX+".broadcast.ERROR";

	/**
	 * Creates an intent for use when specifying {@link #ACTION_LOAD}.
	 *
	 * @param context the context from which the intent is being launched
	 * @param filename the name of the playlist file from which the playlist should be loaded
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio372630_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero accepts a saved playlist of any age. The one-day default in onHandleIntent applies
		// only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * @param filename the name of the playlist file from which the playlist should be loaded
	 * @param maxAgeMillisecs how old (in milliseconds) the playlist can be before it will be disregarded
	 * @return the loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the load.
				// For example, saved at 1,000 with a checkpoint at 86,401,000 gives an age of
				// 86,400,000 ms, which the one-day default still accepts.
				long checkpointTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status to onHandleIntent, which reports
				// CANCELLED_LOADING. A failure without an exception is ERROR_LOADING.
				if (!loader.isCancelled()
					&& !loader.hasFailed()) {
					long ageInMillisecs = checkpointTime - loader.savedAt;
					// A negative age, meaning a saved time later than the checkpoint, is treated
					// as stale unless maxAgeMillisecs is zero or less.
					if (maxAgeMillisecs <= 0
						|| (ageInMillisecs >= 0
							&& ageInMillisecs <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before it becomes current.
						// onHandleIntent assigns currentPlaylist afterwards.
						AudioService.onPlaylistLoaded(playlist); //..hand the loaded playlist to the audio service
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current playlist (or <code>null</code> when there's no playlist loaded yet).
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the prefix used for this service's actions and broadcasts.
	 */
	public static String getActionPrefix()
	{
		// The trailing dot lets callers match the prefix against full action names.
		return ACTION_PREFIX + ".";
	}

	/**
	 * Creates an instance of this service.
	 */
	public Audio372630_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio372630_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Makes a particular playlist the current one.
	 *
	 * <p>
	 * Note that calling this method does not trigger a
	 * {@link #ACTION_PLAYLIST_LOADED} broadcast.
	 * </p>
	 *
	 * @param playlist the playlist to make current
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING
		// plus an error broadcast. Only success sends PLAYLIST_SAVED.
		if (playlist != null
			&& filename != null
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//..let the caller know we're done
				Intent savedMsg = new Intent();
				savedMsg.setAction(ACTION_PLAYLIST_SAVED);
				savedMsg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				savedMsg.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedMsg);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Indicates whether we're in the process of loading (or expanding) a playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so it reflects the last value any instance wrote, even after
		// the service has stopped.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether we're in the process of expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether we're in the process of saving (or expanding) a playlist.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every request path broadcasts, so the broadcaster must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. createLoadIntent always sends 0,
				// so this default only covers intents built elsewhere.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null
					&& !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled
						|| (loader != null
							&& loader.isCancelled())
						|| (expander != null
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedMsg = new Intent();
							loadedMsg.setAction(ACTION_PLAYLIST_LOADED);
							loadedMsg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The playlist becomes current just before the broadcast, so receivers
							// can fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedMsg.putExtra(EXTRA_FILENAME, filename);
							loadedMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedMsg);
						}
					} else {
						Intent notLoadedMsg = new Intent();
						notLoadedMsg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedMsg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						notLoadedMsg.putExtra(EXTRA_STATUS, status.name());
						notLoadedMsg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedMsg);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename;
				Playlist playlist = currentPlaylist;
				final String playlistId;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename can still enable saving.
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								// Resource IDs default to 0 when their extras are missing, and
								// getStringArray throws Resources.NotFoundException for an ID it
								// cannot find. All four extras must therefore be supplied.
								String[] staticFilenames = res.getStringArray(filesResId);
								String[] staticTitles = res.getStringArray(titlesResId);
								String[] staticDescriptions = res.getStringArray(descriptionsResId);
								String[] staticTrackTypes = res.getStringArray(trackTypesResId);
								// Index, shuffle, position and repeat are copied so the expanded
								// playlist keeps the player where it was.
								expander.currentIndex = playlist.currentIndex;
								expander.shuffleMode = playlist.shuffleMode;
								expander.currentPosition = playlist.currentPosition;
								expander.repeatMode = playlist.repeatMode;
								playlist = expander.addTracks(staticFilenames, staticTitles, staticDescriptions, staticTrackTypes).build();
							} else playlist = null;
						} else playlist = null;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel arriving through onStartCommand during the build is reported as
				// CANCELLED_EXPANDING rather than success.
				if (expander != null
					&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service receives the expanded playlist, which also becomes
					// currentPlaylist below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedMsg = new Intent();
						expandedMsg.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedMsg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedMsg);
					}
					// Saving runs after the expanded broadcast, so status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//..cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Cancel must be handled here on the main thread. IntentService queues intents, so
			// handling it in onHandleIntent would wait until the running work finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the action prefix.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field feeds this instance's broadcasts, and the preference copy feeds the static
		// query methods.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must be called before this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a write in progress is
		// left to finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending()
					|| loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()
				|| expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
}
