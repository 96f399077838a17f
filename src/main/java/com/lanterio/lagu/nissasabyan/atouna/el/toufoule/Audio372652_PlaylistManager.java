/*
 * Loads, expands and saves one shared playlist on this IntentService's worker thread, and
 * announces each outcome through local broadcasts. Each phase is written to a private
 * SharedPreferences entry, so other components can poll it through the static status readers. LOAD
 * reads a file and keeps the playlist only if its saved time is within the max age, unless that
 * limit is zero or less. EXPAND rebuilds the stored playlist from four string-array resources and
 * may save the result, and SAVE writes the stored playlist. CANCEL is acted on in onStartCommand,
 * ahead of the queue, by flagging the service and cancelling any active loader or builder.
 */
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread. <p/>
 */
public class Audio372652_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both loading and saving, because savePlaylist replaces it with a loader wrapping
     * the playlist to write.
     */
    volatile private Playlist.PlaylistLoader loader;
    /**
     * Set only by the EXPAND branch and kept afterwards, so later intents and cancels still see
     * the last builder.
     */
    volatile private Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL in onStartCommand. Once set, it stays set for this service instance, so
     * any intent handled later by the same instance takes its cancelled path.
     */
    volatile private boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance. It is written by the loaded and expanded
     * broadcasts and by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent loadIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.LOAD",
                null, context, Audio372652_PlaylistManager.class);

        loadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist. If this extra were missing,
        // onHandleIntent would default to 86400000 ms, which is one day.
        loadIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Prefix shared by the names used by the playlist manager.
     */
    public static String getActionPrefix() {
        // Matches the action, broadcast and preferences names. The extra keys use a different
        // prefix that lacks the "Audio372652." segment.
        return "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.";
    }

    public Audio372652_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio372652_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so it must be set before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If playlist is saving, let it finish saving.

        // loader may not be initialized: onDestroy can be called without ever calling onHandleIntent.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // Unlike the loader, the builder is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so a null or empty filename still passes
                // through LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        86400000L);

                if (filename != null && ! "".equals(filename)) {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. A null
                    // result means stale, missing, failed or cancelled.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Any of three cancel sources counts: the service flag, the loader, or a
                    // builder still held from an earlier EXPAND.
                    if ( ! cancelled && ! (loader != null && loader.isCancelled()) && ! (expander != null && expander.isCancelled())) {
                        // A non-null playlist is stored statically by the loaded broadcast.
                        // Otherwise the not-loaded broadcast carries the status that loadPlaylist
                        // left.
                        if (loadedPlaylist != null)
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                    else {
                        // Overwrites whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the rest of this branch works on one playlist even if the static
                // field is replaced meanwhile.
                final Playlist initialPlaylist = loadedPlaylist;

                if (initialPlaylist != null) {
                    final String initialPlaylistId = initialPlaylist.id;

                    boolean saveAfterExpanding = false;
                    String saveFilename = null;

                    // A missing extra gives 0, so the caller must supply all four resource IDs for
                    // getStringArray to resolve them.
                    final int filesResId = intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test, because "".equals(null) is false. It
                    // then becomes saveFilename, and savePlaylist rejects it with ERROR_SAVING.
                    if ( ! "".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        saveFilename = filename;
                    }

                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            // Only the id and title go to the builder's constructor; the other
                            // metadata is copied below.
                            expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = initialPlaylist.description;
                                expander.artwork = initialPlaylist.artwork;
                                expander.author = initialPlaylist.author;
                                expander.genre = initialPlaylist.genre;
                                // The track list is taken from the four resource arrays, read in
                                // files, titles, descriptions, track-types order.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while addTracks or build
                    // runs, and that check takes priority over a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // If saving follows, the status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notified with the expanded playlist before the broadcast replaces the
                        // static playlist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // This replaces the static playlist, so a later SAVE writes the expanded
                        // version.
                        broadcastPlaylistExpanded(initialPlaylist, expandedPlaylist);

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME");
                // Writes the static playlist. A null playlist, or a null or empty filename, ends
                // in ERROR_SAVING and an error broadcast.
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.CANCEL".equals(action)) {
                // has been directly handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches work that
        // is already running. The intent is still passed to super, and onHandleIntent ignores it.
        if (intent != null && "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before load, so the time spent reading does not add to the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancel without a failure leaves the status at LOADING and returns null.
                if ( ! (loader.isCancelled() || loader.hasFailed())) { // if the loader has been cancelled, it is not accessed
                    long age = now - loader.savedAt;
                    // With maxAge 86400000, a file saved 2 hours ago has age 7200000 and is fresh,
                    // while one saved 25 hours ago is stale. A negative age, where savedAt is
                    // later than now, is stale unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before broadcastPlaylistLoaded
                        // stores it statically.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field. onDestroy skips cancelling the loader while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Reached on invalid arguments or an IOException, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // Also true during EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // Also true during EXPANDING, since an expand can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so readStatus in any component sees the new value before the
     * next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager",
                                                                   Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor pmAppSettingsEditor = sharedPreferences.edit();
            if (pmAppSettingsEditor != null) {
                pmAppSettingsEditor.putString("STATUS", status.name());
                pmAppSettingsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager",
                                                                                  Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }

        return status;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before sending, so receivers can read getLoadedPlaylist as soon as the broadcast
        // arrives.
        loadedPlaylist = playlist;

        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String initialPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status field, which is whatever setStatus last wrote, such as
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", filename);

        if(initialPlaylistId != null)
            intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.PLAYLIST_ID", initialPlaylistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING, as left by loadPlaylist.
        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is sent; receivers must read the playlist from the static field.
        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist initialPlaylist, final Playlist expandedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist replaces the static one before receivers are notified, and only
        // its id is sent.
        loadedPlaylist = expandedPlaylist;

        intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

        broadcastManager.sendBroadcast(intent);
    }
}
