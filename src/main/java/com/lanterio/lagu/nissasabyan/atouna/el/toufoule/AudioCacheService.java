/*
 * Runs an Android service that keeps a per-file map of audio cache entries keyed by source URI and
 * relays every result as a local broadcast. downloadFile marks an entry QUEUED, makes the service
 * started and foreground, and hands the transfer to FileDownloader. FileDownloaderReceiver applies
 * the download events to the current map, and hands events for another file to AudioCacheUpdater,
 * whose replies AudioCacheUpdaterReceiver handles. Maps are saved and loaded by AudioCacheSaver
 * and AudioCacheLoader. Before a save starts, the map is registered by file name in the static
 * cacheMaps registry and only the name is sent. lastChangeTime, lastSaveTime and saveStartTime
 * decide whether a save is due, and activeDownloads decides when the service leaves the
 * foreground. onCreate must run before the other methods, because it sets broadcastManager and
 * registers the receivers.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service, reached through the binder, and as a started one, driven by
 * action intents in onStartCommand. The CacheController methods act on whichever map cacheMap
 * holds at the time of the call.
 */
public class AudioCacheService extends Service implements CacheController {

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this same instance, so every client shares one
		// cacheMap and one download count.
		return new ServiceBinder<>(this);
	}

    // Cache maps by file name
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Empty or null names are ignored, and a null map removes the name's entry. The registry is
     * created on first use and is static, so it is shared by every instance in the process and
     * outlives a destroyed service.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps) cacheMaps = new ConcurrentHashMap<>();
            if (null != cacheMaps)
                if (null != map) cacheMaps.put(filename, map);
                else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, when no map has been registered yet, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return null != filename && filename.length() > 0 && null != cacheMaps ? cacheMaps.get(filename) : null;
    }


	// Listener for status changes
	private StatusListener listener;

	// Notification manager
	private NotificationManager notificationManager;

	// Notification builder
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts downloads that downloadFile started and that have not yet reported back. The
	 * receivers lower it and clamp it at 0. Reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	// Local broadcast manager
	LocalBroadcastManager broadcastManager;

    // File name of current cache
    private String currentFilename = "";


    /**
     * The receivers set queuedUrls back to null whenever it empties, so the set is created again
     * here. Adding a URI that is already present keeps one entry.
     */
    private void addQueued(String fromUrl) {
        if (null == queuedUrls) queuedUrls = new ArraySet<>();
        queuedUrls.add(fromUrl);
    }

	/**
	 * Gets the broadcast manager and notification channel ready, makes sure a map exists, and
	 * registers the four receivers, each once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because every broadcast and every receiver registration below goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Create channel for notifications
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel id passed in getNotificationBuilder. On
			// API 26 and later a notification on a channel that does not exist is not shown.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map, so this replaces it only when it is the
		// EMPTY marker or has been cleared.
		if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
		}
        // Attaching statusListener makes each state change stamp lastChangeTime, so the change
        // counts as unsaved.
        cacheMap.statusListener = statusListener;

		// The null guards keep a receiver from being registered twice. onDestroy nulls each field
		// after unregistering it.
		if (null == downloaderReceiver) {
			IntentFilter filter;

			// Create and register filter for receiving download file broadcasts
			filter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.ERROR");
			// Each broadcast sent from this class adds CATEGORY_DEFAULT as well.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (null == saverReceiver) {
			IntentFilter filter;

			// Create and register filter for receiving cache save broadcasts
			filter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// An empty savingFile means no save is in progress. startSaver compares against it
				// to reject a second save of the same file.
				savingFile = "";
			}
		}
		if (null == loaderReceiver) {
			IntentFilter filter;

			// Create and register filter for receiving loader broadcasts
			filter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// An empty loadingFile means no load is in progress. startLoader uses it the same
				// way.
				loadingFile = "";
			}
		}
		if (null == updaterReceiver) {
			IntentFilter filter;

			// Create and register filter for receiving updater broadcasts
			filter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

    /**
     * Unregisters the receivers before clearing the map, so a late broadcast cannot reach a
     * service whose map is gone.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile first lets the saveIfChanged call below start even if a save of
            // the same file was running.
            savingFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the current map under currentFilename before cacheMap is cleared,
        // so the map stays in the static registry for the save.
        saveIfChanged();

        // The map may stay in the static registry after this service is destroyed. Detaching the
        // listeners stops it from calling back into this instance.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
	
	/**
	 * Dispatches on the action. START and SET_ITEM do nothing here: START only makes the service a
	 * started one, as downloadFile needs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.START")) {
		}
		else if (action.equals("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// saveCache receives an empty name and does nothing.
			String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
			if ((null == filename || filename.length() == 0) &&
				null != currentFilename && currentFilename.length() > 0)
				filename = currentFilename;
			// When ONLY_IF_CHANGED is true, the save runs only if lastChangeTime is later than
			// lastSaveTime. Otherwise it always runs, unless that file is already being saved.
			if ( ! intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) saveCache(filename);
		}
		else if (action.equals("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
			if ((null == filename || filename.length() == 0) &&
				null != currentFilename && currentFilename.length() > 0)
				filename = currentFilename;
			// startLoader ignores the request if this file is already loading.
			startLoader(filename);
		}
		else if (action.equals("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD")) {
			// The autoplay PendingIntent extra may be absent. downloadFile then sends no autoplay
			// even if AUTOPLAY is true.
			downloadFile(intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI"),
				intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to redeliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Switching files first saves the outgoing map under its own name, then installs the incoming
	 * one. An empty name is ignored.
	 */
	public void selectFile(String filename) {
		if (filename.length() > 0) {
            if (null != cacheMap) {
                // Selecting the file that is already current changes nothing and starts no save.
                if (filename.equals(currentFilename)) {
                    return; // no change
                }
                // With no file selected yet, the entries gathered so far are merged into the new
                // file's map and not saved under any name.
                if (null == currentFilename || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Example: current "a", select "b". The map is registered as "a", a save of "a"
                // starts unless one is already running, and then switchCache("b", false) runs.
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            // Also reached when cacheMap is null, which goes straight to switching without saving.
            switchCache(filename, false);
        }
	}

	// Switch contents of cache map to file
	private void switchCache(String filename, boolean mergeFromCurrent) {
        // If no map is registered for the file, a new one (taking in the current entries when
        // mergeFromCurrent is set) becomes current at once and a load is started. The LOADED
        // handler later calls switchCache(filename, true) if the file is still current.
        AudioCacheMap map = getCacheMap(filename);
		// When no map is registered for the file, a fresh map is installed and registered before
		// the load begins. Changes made while loading then land in the map that the LOADED handler
		// finds again.
		if (null == map) {
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(mapListener);
			if (mergeFromCurrent && null != previous) cacheMap.mergeFrom(previous);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
			startLoader(filename);
		}
		else {
            // The registered map may have had its listeners cleared by onDestroy, so they are
            // bound to this instance again.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The check that map is not cacheMap keeps a map from being merged into itself.
            if (mergeFromCurrent && null != cacheMap && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
		}
        // Set in both branches. The loader and downloader receivers compare incoming file names
        // against this value.
        currentFilename = filename;
	}

	// Send broadcast when deletion has completed
	final void broadcastDeleted(String fromUri, String toPath) {
		// Sent by the asynchronous delete in deleteCachedFile and by mapListener, with the source
		// URI and the local path removed.
		Intent intent = new Intent();
		intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	// Check if the from URI is queued for download
	final boolean isQueued(String fromUri) {
		// False for a null URI or when nothing is queued. queuedUrls is null whenever it is empty.
		return
			null != queuedUrls &&
			null != fromUri &&
			queuedUrls.contains(fromUri);
	}

	// Start download a file from the specified URI to the specified local file
	public boolean downloadDefault(String fromUri) {
		// Downloads without overwriting and without autoplay, so an existing cached copy is
		// reused.
		return downloadFile(fromUri, false, false, null);
	}

	// Start download a file from the specified URI to the specified local file
	public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked before anything else, so a repeated request neither starts a second download nor
		// raises activeDownloads again.
		if (isQueued(fromUri)) return true;

		// Fail if map isn't valid
		if (null == cacheMap || null == fromUri || fromUri.length() <= 0) return false;

		// Don't download again if there's already a valid copy
		if ( ! overwrite && cacheMap.isAvailable(fromUri)) {
			String toPath = cacheMap.getPath(fromUri);
			if (new File(toPath).exists()) {
				// Resetting to READY and broadcasting ALREADY_IN_CACHE lets listeners treat a
				// cache hit like a finished download.
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				Intent broadcast = new Intent();
				broadcast.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(broadcast);
				if (autoplay && null != autoplayIntent) {
					try {
						// A cancelled PendingIntent is ignored. The cache hit still returns true.
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException cex) {
					}
				}
				return true;
			}
		}

		// Return false if offline
		if (!CacheEnvironment.isOnline()) return false;

		// Set state to queued
		cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

		// Make sure the target path exists
		new File(cacheMap.getDirectory()).mkdirs();
		// The built path is stored in the entry, so getPath and the TO_PATH extra below return
		// this same path.
		String toPath = cacheMap.buildPath(fromUri);
		cacheMap.setPath(fromUri, toPath);

		// Build cache retrieval notification
		Notification notification = getNotificationBuilder().setContentText("").build();

		// Update active download count and make the service foreground; started, it outlives the
		// screens' bindings until the download reports back
		activeDownloads++;
		// Starting the service on itself makes it a started service. With startForeground, it
		// keeps running after the screens unbind until the download reports back.
		startService(new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.START", null, this, AudioCacheService.class));
		// Uses the same notification id that PROGRESS events update, so progress replaces this
		// initial notification.
		startForeground(R.id.audio_download_notification, notification);

		// Add download intent to service
		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", fromUri);
		// Reads back the path stored just above.
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH", cacheMap.getPath(fromUri));
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", autoplay);
		// Tags the download with the file that is current now. When the events return,
		// FileDownloaderReceiver compares this tag with currentFilename, which may have changed in
		// between.
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUDIO_CACHE_FILENAME", currentFilename);
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TIMESTAMP", System.currentTimeMillis());
		if (null != autoplayIntent) download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT", autoplayIntent);
		download.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.OVERWRITE", overwrite);
		// The Accept header asks for audio, and text/html is listed as unacceptable, so an HTML
		// page served in place of audio is not accepted as the file.
		ArrayList<String> badMimeTypes = new ArrayList<>();
		badMimeTypes.add("text/html");
		download.putStringArrayListExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
		startService(download);

		// Recorded after the downloader is started. A later DOWNLOADING event adds the same URI
		// again, which keeps one entry.
		addQueued(fromUri);

		return true;
	}

	// Cancel download
	public void cancelDownload(String fromUri) {
		// Sends a cancel request only for entries that are QUEUED or DOWNLOADING. No local state
		// changes here: the CANCELLED broadcast later updates the entry and the download count.
		if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent cancel = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", fromUri);
				cancel.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancel);
			}
		}
	}

	// Delete file from cache
	public boolean deleteCachedFile(String fromUri) {
		// Proceeds only when the device is online and the map marks the URI available. Otherwise
		// it returns false and changes nothing.
		if (null != cacheMap &&
			null != fromUri &&
			fromUri.length() > 0 &&
			CacheEnvironment.isOnline() &&
			cacheMap.isAvailable(fromUri)
			) {
			final String uri = fromUri;
			String path = cacheMap.getPath(fromUri);
			if (null != path && path.length() > 0) {
				final String toPath = path;
				File file = new File(toPath);
				if (file.exists()) {
					// The delete runs asynchronously. On success the callback marks the entry
					// unavailable and READY, then broadcasts DELETED. On failure it broadcasts an
					// error with a localized message that names the path.
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setAvailable(uri, false);
								cacheMap.setState(uri, CacheItem.CacheState.READY);
								broadcastDeleted(uri, toPath);
							}
							else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					});
					deleteTask.execute(path);
					// True means the delete was started, not that it succeeded. The result arrives
					// by broadcast.
					return true;
				}
				else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cacheMap.setAvailable(fromUri, false);
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			// Also returns true when the entry has an empty path, without changing the entry.
			return true;
		}
		return false;
	}

	// Get cache item by fromUri
	public CacheItem getCacheItem(String fromUri) {
		// Returns CacheItem.empty() when there is no map.
		return null != cacheMap ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	// Check if the map has an entry for the item
	public boolean hasEntry(String fromUri) { return null != cacheMap && cacheMap.hasEntry(fromUri); }

	// Check if item is in cache
	public boolean isInCache(String fromUri) {
		return null != cacheMap && cacheMap.isAvailable(fromUri);
	}

	// Get file path of item in cache
	public String getFilePath(String fromUri) { return null != cacheMap ? cacheMap.getPath(fromUri) : ""; }

	// Set item status by fromUri
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		if (null != cacheMap) cacheMap.setState(fromUri, status);
	}

	// Set download progress by fromUri
	public void setProgress(String fromUri, int progress) {
		if (null != cacheMap) cacheMap.setProgress(fromUri, progress);
	}

	// Set availability status by fromUri
	public void setAvailable(String fromUri, boolean available) {
		if (null != cacheMap) cacheMap.setAvailable(fromUri, available);
	}

	// Set stored resume position by key
	public void setPosition(String key, int position) {
		// Empty or null keys are ignored.
		if (null != cacheMap && null != key && key.length() > 0) cacheMap.setPosition(key, position);
	}


	// Notify that loading has completed
	final void broadcastLoaded(String file) {
		// Carries the FILENAME that finished loading or merging.
		Intent intent = new Intent();
		intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	// Notify that loading or saving has been cancelled
	final void broadcastCancelled(String file) {
		// Used for cancelled saves and cancelled loads alike. Listeners tell them apart only by
		// FILENAME.
		Intent intent = new Intent();
		intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	// Notify user that error has occurred
	final void broadcastError() {
		// Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
		// ERROR_MESSAGE extra.
		Intent intent = new Intent();
		intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}
	// Notify that an error has occurred for a file
	final void broadcastErrorMessage(String uri, String message) {
		// FILE holds the source URI here, not a cache file name.
		Intent intent = new Intent();
		intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Passed to each map this service installs. It turns the map's own delete results into DELETED
	 * or localized ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Field initializers run in text order. mapListener is declared above, so it is already set
	 * when this map is built.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);


	/**
	 * Each status change stamps lastChangeTime, which makes hasChangedSinceSave true until a save
	 * that started later completes. It then broadcasts STATUS_CHANGE with the enum name and calls
	 * listener if one is set.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			// Broadcast event
			Intent intent = new Intent();
			intent.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.STATUS", status.name());
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			if (null != listener) listener.onStatusChanged(fromUri, status);
		}
	};

	/**
	 * Both start at 0, so nothing is saved until the first status change. A completed save counts
	 * from saveStartTime, so a change made while it ran is saved again.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;

	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose save is in progress, or empty when none is.
	 */
	private String savingFile;
	/**
	 * Saves whichever map is current under the given name.
	 */
	private void saveCache(String filename) { startSaver(filename, cacheMap); }
	/**
	 * A second save of a file already being saved is dropped. A change made during the running
	 * save stays later than saveStartTime, so hasChangedSinceSave remains true after SAVED.
	 */
	private void startSaver(String filename, AudioCacheMap srcMap) {
		if (null != filename && filename.length() > 0 && null != srcMap && ! filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The saver intent carries only the file name, so the map is registered under that
			// name before the saver starts.
			AudioCacheService.putCacheMap(filename, srcMap);
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME", filename);
			savingFile = filename;
			// Recorded at start. SAVED copies it into lastSaveTime, so changes made while the save
			// ran still count as unsaved.
			saveStartTime = System.currentTimeMillis();
			// Started as a foreground service, which on API 26 and later must call startForeground
			// soon after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * pendingFilename names a file to load once the running save ends. Each save outcome, and
	 * startLoader when it starts that file, clears it.
	 */
	private String loadingFile, pendingFilename = "";

	final void startLoader(String filename) {
		// A repeated request for the file that is already loading is ignored.
		if (null != filename && filename.length() > 0 && ! filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * Loads a file's map so it can be merged into the current one and the file then deleted. A
	 * file recorded as not found, or the current file, is skipped.
	 */
	public void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			int len = filename.length();
			if (len > 0) {
				// Same key that markNotFound writes, so a file that was merged or found missing is
				// not requested again.
				String key = "notfound_" + filename;
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (null != prefs) notFound = prefs.getBoolean(key, false);
			}
			// loadingFile is not set here, so calling this repeatedly for one file starts a load
			// each time.
			if ( ! notFound && ! filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME", filename);
				intent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}


	// Check if the cache contents have changed since last save
	private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

	// Merge with specified cache contents from file
	private boolean mergeCache(String filename) {
		// Returns false for an empty name, for the current file, or when the loader registered no
		// map under the name.
		if ( ! (null != filename && filename.length() > 0 && ! filename.equals(currentFilename))) return false;

		AudioCacheMap srcMap = getCacheMap(filename);
		if ( ! (null != srcMap)) return false;
		if (null != srcMap) {
			srcMap.deleteListener = mapListener;
			srcMap.statusListener = statusListener;
			// The current entries are merged into the loaded map, which then becomes current under
			// currentFilename. Example: current "main", merging "old": the "old" map takes in the
			// "main" entries and is registered as "main".
			if (srcMap != cacheMap && null != cacheMap) srcMap.mergeFrom(cacheMap);
			cacheMap = srcMap;
			putCacheMap(currentFilename, cacheMap);
		}
		// Trigger deletion of the merged map file
		File deleteFile = getFileStreamPath(filename);
		// getFileStreamPath points into the app's private files directory, where the merged file
		// is deleted from.
		final String toPath = deleteFile.getAbsolutePath();
		if (deleteFile.exists()) {
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onResult(boolean success) {
					/* Don't care about the result */
				}
			});
			// The delete result is ignored. The not-found mark below prevents a second merge
			// either way.
			deleteTask.execute(toPath);
		}

		markNotFound(this, filename);

		// Drops the registry entry for the merged name, so the merged map is reachable only under
		// currentFilename.
		if (null != filename && filename.length() > 0 && null != cacheMaps) cacheMaps.remove(filename);

		return true;
	}


	/**
	 * The write is applied asynchronously, so an immediate read in loadAndMerge may not see it
	 * yet.
	 */
	private static void markNotFound(Context context, String filename) {
		if (null != filename && filename.length() > 0) {
			String key = "notfound_" + filename;
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves the current map under currentFilename only when a change came after the last completed
	 * save's start time.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}


	/**
	 * Handles save results only for the file named in savingFile. Each outcome clears savingFile
	 * and starts any pending load. Only SAVED moves lastSaveTime forward, so after a cancel or an
	 * error the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				if (null != filename && filename.equals(savingFile)) {
					// Saving complete, update save time and notify user
					lastSaveTime = saveStartTime;

					// Relayed to listeners with the same FILENAME the saver reported.
					Intent broadcast = new Intent();
					broadcast.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Cleared, so the next startSaver for this file is accepted.
					savingFile = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						// A load that had to wait for this save starts now.
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				if (null != filename && filename.equals(savingFile)) {
					// lastSaveTime is left as it was, so saveIfChanged will try the save again.
					broadcastCancelled(filename);
					savingFile = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				if (null != filename && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Applies loader results. Merge loads go through mergeCache, and normal loads are applied only
	 * if their file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				// A result without a file name cannot be matched, so it is dropped.
				if ( ! (null != filename && filename.length() > 0)) return;

				if (intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.MERGE_AND_DELETE", false)) {
					// lastChangeTime is stamped only when the merge succeeded, so the merged map
					// is saved on the next saveIfChanged.
					if (mergeCache(filename)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFilename)) {
					// Merging from current keeps the entries recorded in the placeholder map while
					// loading. The stamp that follows makes the combined map count as unsaved.
					switchCache(filename, true);
					if (filename.equals(pendingFilename)) pendingFilename = "";
					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(filename);
					// When the file is no longer current, none of this runs and loadingFile keeps
					// its value.
					loadingFile = "";
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				// Ignores a cancellation for a file other than the one loading.
				if (null != filename && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				if (intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.MERGE_AND_DELETE", false)) {
					// A merge source that does not exist is recorded, so loadAndMerge will not ask
					// for it again.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (null != filename && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FILENAME");
				// Errors during a merge load are ignored. Only errors for the file in loadingFile
				// are broadcast.
				if ( ! intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.MERGE_AND_DELETE", false)) {
					if (null != filename && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the results of requests that sendSetDownloaded forwards to AudioCacheUpdater.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The updater returns the KEY and PATH extras that sendSetDownloaded set, together
			// with the AUTOPLAY extras copied from the downloader.
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.KEY");
				if (null == key || key.length() <= 0) return;
				String path = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PATH");

				// Trigger autoplay, if specified
				if (intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT");
					if (null != autoplayIntent) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException cex) {
						}
					}
				}

				// Remove key from queue, and leave the foreground once no downloads remain
				if (isQueued(key)) {
					// The count drops only for URIs this service queued. Once nothing remains, the
					// service saves if needed and removes the foreground notification.
					if (null != queuedUrls) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}

					broadcastDownloaded(key, path);

					// The clamp to 0 keeps extra or duplicate results from driving the count
					// negative.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Idle: Remove from foreground, make interruptable, remove notification
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					// Not queued by this service, so DOWNLOADED is relayed without touching the
					// count.
					broadcastDownloaded(key, path);
				}
			} else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancellation reported by the updater is not relayed. It only settles the queue
				// and the count.
				String key = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.KEY");
				if (null == key || key.length() <= 0) return;
				if (isQueued(key)) {
					if (null != queuedUrls) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Idle: Remove from foreground, make interruptable, remove notification
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// An error reported by the updater is not relayed either. It is bookkept like a
				// cancellation.
				String key = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.KEY");
				if (null == key || key.length() <= 0) return;
				if (isQueued(key)) {
					if (null != queuedUrls) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Idle: Remove from foreground, make interruptable, remove notification
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	// Send user broadcast that file is downloaded
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Sent for a finished download, whether the current map or the updater recorded it.
		Intent broadcast = new Intent();
		broadcast.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Build cache retrieval notification for downloads
	private NotificationCompat.Builder getNotificationBuilder () {
		// Built once and reused. Each setContentText or setProgress call changes the shared
		// builder, which is why downloadFile resets the text before building. setOnlyAlertOnce
		// keeps progress updates from alerting again.
		if (null == notificationBuilder) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return notificationBuilder;

	}

	/**
	 * Example: "/data/x/song.mp3" gives "song.mp3". A path with no '/' falls back to '\\', a path
	 * with neither is returned unchanged, and null gives "".
	 */
	private static String fileNameOf (String path) {
		if (null == path) return "";
		int idx = path.lastIndexOf('/');
		if (idx < 0) idx = path.lastIndexOf('\\');
		if (idx >= 0) path = path.substring(idx+1);
		return path;
	}

	/**
	 * Forwards a finished download for a file other than the current one to AudioCacheUpdater, so
	 * that file's map can record it. Missing arguments stop the forward.
	 */
	private void sendSetDownloaded(String filename, String key, String path, Intent intent) {
		// Ignore empty arguments
		if (null == filename || filename.isEmpty() ||
			null == key || key.isEmpty() ||
			null == path || path.isEmpty()) return;
		// Ask the AudioCacheUpdater service to mark the file as downloaded in the map;
		// it reports the result by broadcast
		Intent sendIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// Add all the extras from the event that triggered this task
		if (null != intent) sendIntent.putExtras(intent.getExtras());
		// The downloader's extras are copied first, and these three are put after them, so they
		// override any copied value.
		sendIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUDIO_CACHE_FILENAME", filename);
		sendIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.KEY", key);
		sendIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PATH", path);
		ContextCompat.startForegroundService(this, sendIntent);
	}


 	// URLs being downloaded or queued for download
 	private Set<String> queuedUrls;

	// Receiver for FileDownloader broadcasts
	private FileDownloaderReceiver downloaderReceiver;

	// FileDownloader event receiver
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Applies download events to the current map when the event's file is current or the map
		 * already has an entry for the URI. Downloads for another file are forwarded to
		 * AudioCacheUpdater when they finish.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This is the file that was current when downloadFile started the transfer, not
			// necessarily the current file now.
			String filename = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUDIO_CACHE_FILENAME");
			// true if this event pertains to the currently selected file
			boolean current = null != filename && filename.equals(currentFilename);

			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI");
				if (null == fromUri || fromUri.length() <= 0) return;
				// Events for a URI that is neither tagged with the current file nor present in the
				// current map leave the map unchanged.
				if (current || cacheMap.hasEntry(fromUri)) {
					String toPath = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Queues the URI even when it was started from an earlier file, so its later
					// result is counted.
					addQueued(fromUri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI");
				if (null == fromUri || fromUri.length() <= 0) return;

				// The entry is marked available before its state changes, so a listener reacting
				// to DOWNLOADED sees the file as available.
				if (current || cacheMap.hasEntry(fromUri)) {
					String toPath = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH");
					cacheMap.setAvailable(fromUri, true);
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					// Trigger autoplay, if specified
					if (intent.getBooleanExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT");
						if (null != autoplayIntent) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cex) {
							}
						}
					}

					// Remove fromUri from queue, and leave the foreground once no downloads remain
                    boolean queued = current || isQueued(fromUri);
					// Removed in every case. The count below drops only for a queued or current
					// download.
					if (null != queuedUrls) {
						queuedUrls.remove(fromUri);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if (queued) {
						activeDownloads--;
						// The last active download settles the service: it saves pending changes
						// and leaves the foreground.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// Example: started under "a" while "b" is now current. "b"'s map is updated only
				// if it has an entry, and AudioCacheUpdater is asked to mark the URI downloaded in
				// "a".
				if (!current) {
					String toPath = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH");
					sendSetDownloaded(filename, fromUri, toPath, intent);
				}
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI");
				if (null == fromUri || fromUri.length() <= 0) return;

				if (current || cacheMap.hasEntry(fromUri)) {
					// When TOTAL_BYTES is absent, both values default to 0, and setProgress(0, 0,
					// false) shows no progress bar.
					long downloaded = intent.getLongExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TOTAL_BYTES", 0L);
					String extraText = "";
					String toPath = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TO_PATH");
					if (null != toPath) {
						extraText = fileNameOf(toPath);
					}
					Notification notification = getNotificationBuilder().setContentText(extraText)
						.setProgress((int) total, (int) downloaded, false)
						.build();
					// Uses the id that startForeground used, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI");
				if (null == fromUri || fromUri.length() <= 0) return;

				if (current || cacheMap.hasEntry(fromUri)) {
					// The entry is marked CANCELLED before the queue and count are settled.
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					if (current || isQueued(fromUri)) {
						if (null != queuedUrls) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) queuedUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI");
				if (null == fromUri || fromUri.length() <= 0) return;

				if (current || cacheMap.hasEntry(fromUri)) {
					// When the downloader supplied a message, it is relayed with the URI.
					// Otherwise the generic ERROR broadcast with an empty FILE is sent.
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ERROR_MESSAGE");
					if (null != errorMessage && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					// Settled like a cancellation, so a failed download still lets the service
					// leave the foreground.
					if (current || isQueued(fromUri)) {
						if (null != queuedUrls) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) queuedUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}
}
