/*
 * Plays one Playlist through a single MediaPlayer that is rebuilt for every track. Intents to
 * onStartCommand and methods called by bound screens drive play, resume, pause, stop and track
 * changes, which all report through setState. prepareTrack builds the player and starts
 * prepareAsync, and the prepared, completion and error listeners carry on from there. Resume
 * positions are kept per url in the cache map registered under "audio_cache.dat". The static
 * instance and a main-looper handler let playlist managers on worker threads hand lists to the
 * running service.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The music player every screen shares: a started and bound service that plays the tracks of one
 * Playlist with a MediaPlayer, takes the PLAY/PAUSE/STOP/PREV/NEXT actions and reports its state
 * to the screens through local broadcasts.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";

	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Bound to the main looper, so the static playlist callbacks, which arrive on worker threads,
	 * do their work on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The running service, or null. Only touched on the main thread. */
	private static AudioService instance;

	/** Index PLAY uses when its intent carries no TRACK_INDEX. */
	public int startIndex;

	private Playlist playlist;

	private PlaybackState state = PlaybackState.Stopped;

	private MediaPlayer player;

	/**
	 * True from onPrepared until releasePlayer. Every call to player.getCurrentPosition or
	 * getDuration is guarded by it, since an unprepared player has no position.
	 */
	private boolean prepared;

	private boolean streaming;

	private AudioItem currentItem;

	private String nowPlayingText = "";

	/**
	 * Taken from the last intent that carried PLAYER_TYPE and copied into every state broadcast.
	 */
	private int playerType;

	/**
	 * Together with pendingPlaylistId and pendingTrackIndex, records a PLAY that waits for another
	 * playlist to load.
	 */
	private boolean playWhenReady;

	/** Id of the playlist a PLAY is waiting for (see onPlaylistLoaded), or null. */
	private String pendingPlaylistId;

	private int pendingTrackIndex = -1;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			prepared = true;
			// Example: a track paused at 42000 ms and later prepared again seeks back to 42000 ms.
			// A kept 0, no cache map or a live stream starts from the beginning.
			if (!currentItem.type.isLiveStream())
			{
				// Resume where the track was left (see keepPosition).
				AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
				int keptPosition = (map != null) ? map.getItem(currentItem.url).position : 0;
				if (keptPosition > 0)
				{
					mp.seekTo(keptPosition);
				}
			}
			// A pause while preparing leaves the prepared track paused.
			if (state == PlaybackState.Preparing)
			{
				mp.start();
				setState(PlaybackState.Playing);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Released first, so the finished track keeps position 0 and not its end.
			releasePlayer();
			keepPosition(0);
			// An index of -1 from advance, or having no playlist, ends playback in Stopped; any
			// other index is prepared next.
			int next = (playlist != null) ? playlist.advance(Playlist.AddTrigger.END_OF_TRACK) : -1;
			if (next == -1)
			{
				setState(PlaybackState.Stopped);
			}
			else
			{
				prepareTrack(next);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError("Playback error (" + what + ", " + extra + ")");
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener and advance the playlist.
			return true;
		}
	};

	/**
	 * Called on a playlist manager's worker thread with a freshly loaded list (possibly null). A
	 * PLAY that waits for a list with this id starts it when playWhenReady is still set.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// Trace: a PLAY for list "b" at index 2 while "a" plays sets pendingPlaylistId to
				// "b". When "b" arrives here with playWhenReady still set, it becomes the playlist
				// and play(2) runs. Any other list, or no running service, is dropped.
				if ((service != null) && (loaded != null) && service.playWhenReady
						&& loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
				{
					service.pendingPlaylistId = null;
					service.playWhenReady = false;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/** A service on the list that was expanded plays on in the expanded one, from the same track. */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if ((service != null) && (expanded != null) && expanded.matches(service.playlist))
				{
					int index = expanded.indexOf(service.currentItem);
					// When the current track is not in the expanded list, the expanded list keeps
					// its own current index.
					if (expanded.isValidIndex(index))
					{
						expanded.setCurrentIndex(index);
					}
					service.setPlaylist(expanded);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// The position is taken before the release, since the player is gone after it.
		if (prepared)
		{
			keepPosition(player.getCurrentPosition());
		}
		releasePlayer();
		// Cleared only while it still points at this service, so a newer instance created in the
		// meantime keeps its reference.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
		{
			// Without TRACK_INDEX the index is startIndex; when that is not a valid index, play
			// resumes or restarts instead.
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming the list already held, or naming no list, plays from the held list at
			// once.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
			{
				// Another list: have its manager load it; onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				setPlayWhenReady(true);
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the request still waits, with playWhenReady set, for a
				// list with this id that is loaded some other way.
				if (loadIntent != null)
				{
					try
					{
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
						// The list cannot be loaded for this PLAY, so nothing waits for it.
						pendingPlaylistId = null;
					}
				}
			}
			else
			{
				play(trackIndex);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			if (playlist != null)
			{
				// PREV and NEXT do nothing without a playlist, or when the list returns an index
				// outside it.
				int index = playlist.previous();
				if (playlist.isValidIndex(index))
				{
					prepareTrack(index);
				}
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				int index = playlist.advance(Playlist.AddTrigger.MANUAL);
				if (playlist.isValidIndex(index))
				{
					prepareTrack(index);
				}
			}
		}
		// The START action ("...audio.action.START") only starts the service.
		return START_NOT_STICKY;
	}

	public void setPlayWhenReady(boolean playWhenReady)
	{
		this.playWhenReady = playWhenReady;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public int getPosition()
	{
		// -1 means no prepared track, for position and duration alike.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track plays from the network (a live stream or a remote file that has
	 * not been downloaded).
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean hasTrack()
	{
		return prepared;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public void seekTo(int ms)
	{
		// Seeks made before preparation are dropped, not queued.
		if (prepared)
		{
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
		// does nothing.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Index -1 (or no playlist) resumes a paused track, else starts the playlist's current index or
	 * index 0. A paused track resumes when it is the one asked for; any other track is prepared.
	 */
	private void play(int index)
	{
		// Trace: play(-1) while Paused resumes, and play(-1) while Stopped with current index 3
		// prepares track 3. play(-1) with no playlist calls resume, which acts only when Paused.
		if ((playlist == null) || !playlist.isValidIndex(index))
		{
			if ((state == PlaybackState.Paused) || (playlist == null))
			{
				resume();
				return;
			}
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// matches compares url and type, so a paused track found at another index resumes in
		// place, and that index becomes current.
		if ((state == PlaybackState.Paused) && item.matches(currentItem))
		{
			playlist.setCurrentIndex(index);
			resume();
		}
		else
		{
			prepareTrack(index);
		}
	}

	private void resume()
	{
		if (state == PlaybackState.Paused)
		{
			if (prepared)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				// Paused before it was prepared: onPrepared starts it.
				setState(PlaybackState.Preparing);
			}
		}
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			// The kept position lets a later prepare of this url seek back here.
			keepPosition(player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing)
		{
			// A pause during preparation leaves the player preparing; onPrepared then finds Paused
			// and does not start it.
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		if (prepared)
		{
			keepPosition(player.getCurrentPosition());
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * Leaves the current track (keeping its position) and prepares the playlist's track at index.
	 */
	private void prepareTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// The outgoing track's position is kept while currentItem still names it; moving this
		// below the assignment would store it under the new url.
		if (prepared)
		{
			keepPosition(player.getCurrentPosition());
		}
		releasePlayer();
		// Computed before currentItem changes, so preparing the same track again sends no
		// TRACK_CHANGED broadcast.
		boolean trackChanged = !AudioItem.isSameTrack(item, currentItem);
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.url));
				try
				{
					// The descriptor covers only this asset's bytes within a larger file, and the
					// player no longer needs it after setDataSource, so it is closed at once.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else
			{
				// A downloaded copy on disk is used before the network; only the url fallback
				// counts as streaming.
				String localPath = getDownloadedPath(item.url);
				if (localPath != null)
				{
					player.setDataSource(localPath);
				}
				else
				{
					player.setDataSource(item.url);
					streaming = true;
				}
			}
			setNowPlayingText((item.title != null) ? item.title : "");
			if (trackChanged)
			{
				broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			}
			// Preparing is broadcast before prepareAsync starts, so screens see that state for the
			// whole wait.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(e.getMessage());
		}
	}

	/**
	 * The path of an asset track: folder + "/" + url, or url alone when folder is empty.
	 */
	static String assetPath(String folder, String url)
	{
		// Example: folder "songs" and url "a.mp3" give "songs/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return TextUtils.isEmpty(folder) ? url : (folder + "/" + url);
	}

	/**
	 * The downloaded copy of url, or null when the cache has none on disk.
	 */
	static String getDownloadedPath(String url)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		if ((map != null) && map.isAvailable(url))
		{
			String path = map.getPath(url);
			// An entry marked available whose file has since been deleted returns null, so the
			// track streams from its url.
			if (new File(path).exists())
			{
				return path;
			}
		}
		return null;
	}

	/**
	 * Stores the resume position of the current track in the cache map (live streams have none).
	 */
	private void keepPosition(int position)
	{
		if ((currentItem != null) && !currentItem.type.isLiveStream())
		{
			// With no map registered under CACHE_FILE, no position is kept.
			AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
			if (map != null)
			{
				map.setPosition(currentItem.url, position);
			}
		}
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Reset even when there was no player, so prepared and streaming are false after any
		// release.
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState)
	{
		if (playlist != null)
		{
			// The playlist's copy of the state is updated on every call, but the broadcast goes
			// out only on a change, so Paused to Paused sends nothing.
			playlist.playbackState = newState;
		}
		if (state != newState)
		{
			state = newState;
			Intent intent = new Intent(BROADCAST_STATE_CHANGED);
			intent.putExtra(EXTRA_STATE, newState.name());
			intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
			broadcast(intent);
		}
	}

	private void setNowPlayingText(String text)
	{
		// Callers pass a non-null text, and a repeated title sends no broadcast.
		if (!text.equals(nowPlayingText))
		{
			nowPlayingText = text;
			Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
			broadcast(intent);
		}
	}

	private void sendError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast gets CATEGORY_DEFAULT and goes through LocalBroadcastManager, so only
		// receivers in this process see it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
