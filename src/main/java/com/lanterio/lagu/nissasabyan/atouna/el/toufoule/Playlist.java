/*
 * Model of one playlist together with its builder and its JSON persistence. Playlist keeps its
 * items behind synchronized methods and moves currentIndex through previous() and advance(), which
 * map list indices to play-order positions via positionOf and indexAt; in SHUFFLE mode the order
 * comes from playOrder, rebuilt by shuffle() whenever its length no longer matches the list.
 * PlaylistBuilder gathers parallel string arrays, expands "playlist" entries by fetching M3U text,
 * and build() copies everything into a new Playlist. PlaylistLoader writes a playlist's fields and
 * items to a private file as JSON, and load() reads them back into a fresh Playlist, with
 * LoadState tracking progress and cancellation.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio tracks with the current track, the play order used while shuffling,
 * and the repeat and shuffle modes. Indices are list indices; the play order only decides which
 * index previous() and advance() move to. Built by {@link PlaylistBuilder}, saved to and read from
 * a JSON file by {@link PlaylistLoader}. The playlist managers build and save on a worker thread
 * while the screens read on the main thread, so the methods touching the list are synchronized.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	public enum AddTrigger
	{
		MANUAL,
		END_OF_TRACK
	}

	private static final boolean DEBUG = false;

	/** Storage key; also the JSON "id" and the PLAYLIST_ID extra. */
	public String id;
	public String title;
	/** Asset sub-folder of the tracks. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	public int currentIndex = -1;
	public int currentPosition;
	/** The raw entries the list was built from (may be null). */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	public String description;
	public String artwork;
	public String author;
	public String genre;

	/**
	 * Filled only by PlaylistBuilder.build and PlaylistLoader.load; Playlist's own methods never
	 * add or remove items.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Play order (list indices) while shuffling; null until the first shuffle. */
	private int[] playOrder;

	/**
	 * True when any entry of the track-types array is "playlist", i.e. the list has to be expanded
	 * by a playlist manager.
	 */
	public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes)
	{
		// Only the types array is examined, and a single "playlist" entry anywhere is enough to
		// return true.
		for (String type : c.getResources().getStringArray(trackTypesRes))
		{
			if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isDebugEnabled()
	{
		return DEBUG;
	}

	public synchronized int size()
	{
		return items.size();
	}

	/**
	 * The item at i, or null when i is out of range.
	 */
	public synchronized AudioItem getItem(int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	public synchronized boolean isValidIndex(int i)
	{
		return i >= 0 && i < items.size();
	}

	public synchronized int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * The current item, or null when there is none.
	 */
	public synchronized AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public synchronized void setCurrentIndex(int i)
	{
		currentIndex = i;
	}

	public synchronized boolean isCurrentIndex(int i)
	{
		// Negative values never count as current, so an unset currentIndex of -1 does not match i
		// = -1.
		return i >= 0 && i == currentIndex;
	}

	/**
	 * Same playlist (same id); false for null.
	 */
	public boolean matches(Playlist other)
	{
		// Ids are compared with TextUtils.equals, so two playlists that both have a null id match.
		return other != null
			&& TextUtils.equals(id, other.id);
	}

	/**
	 * The very same object.
	 */
	public boolean isIdentical(Object other)
	{
		return this == other;
	}

	/**
	 * Same play order; always true for this playlist itself.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == this)
		{
			return true;
		}
		// Each getPlayOrder call locks only its own playlist and returns a copy. A never-shuffled
		// playlist compares as 0..n-1, so two never-shuffled playlists of equal size have the same
		// order.
		return other != null
			&& Arrays.equals(getPlayOrder(), other.getPlayOrder());
	}

	/**
	 * Index of the first item that matches item (same url and type), -1 if none.
	 */
	public synchronized int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first item with this url, -1 if none.
	 */
	public synchronized int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).url, url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The url of item i, or null when i is out of range.
	 */
	public synchronized String urlAt(int i)
	{
		AudioItem item = getItem(i);
		return (item != null) ? item.url : null;
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public synchronized void shuffle()
	{
		// Fisher-Yates: each step swaps position i with a random position in 0..i, so every
		// permutation is equally likely; an empty list yields an empty order.
		int size = items.size();
		int[] order = new int[size];
		for (int i = 0; i < size; i++)
		{
			order[i] = i;
		}
		Random random = new Random();
		for (int i = size - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// The current track is then swapped to the front, so advance() from it walks the rest of
		// the order. Example: order [2,0,1] with currentIndex 1 becomes [1,0,2].
		if (isValidIndex(currentIndex))
		{
			for (int i = 0; i < size; i++)
			{
				if (order[i] == currentIndex)
				{
					order[i] = order[0];
					order[0] = currentIndex;
					break;
				}
			}
		}
		playOrder = order;
	}

	/**
	 * Moves to the track before the current one in play order. Before the first track it wraps
	 * to the last when repeating all tracks; otherwise it returns -1 and leaves the current index.
	 *
	 * @return the new current index, or -1
	 */
	public synchronized int previous()
	{
		int size = items.size();
		if (size == 0)
		{
			return -1;
		}
		// With no current track positionOf gives -1, so position is -2 and takes the wrap branch.
		// Example: sequential, 5 items, currentIndex 0: position -1, so ALL_TRACKS moves to index
		// 4 and any other mode returns -1.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return -1;
			}
			position = size - 1;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK repeats the current
	 * one; past the last track ALL_TRACKS wraps to the first, while otherwise -1 is returned and
	 * the current index is left alone.
	 *
	 * @return the new current index, or -1
	 */
	public synchronized int advance(AddTrigger trigger)
	{
		int size = items.size();
		if (size == 0)
		{
			return -1;
		}
		// Only END_OF_TRACK repeats the track; a MANUAL advance in ONE_TRACK mode moves on like
		// any other.
		if (trigger == AddTrigger.END_OF_TRACK
			&& repeatMode == RepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		// With no current track positionOf gives -1, so position 0 starts at the head of the play
		// order. Example: 3 items, sequential, currentIndex 2: position 3 >= 3, so ALL_TRACKS
		// gives 0, otherwise -1 with currentIndex left at 2.
		int position = positionOf(currentIndex) + 1;
		if (position >= size)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return -1;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Position of list index i in the play order, -1 when i is not a track.
	 */
	private int positionOf(int i)
	{
		// Not synchronized itself; only previous() and advance() call it, and they already hold
		// the lock.
		if (!isValidIndex(i))
		{
			return -1;
		}
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return i;
		}
		// currentPlayOrder may reshuffle here, which puts the current track at position 0.
		int[] order = currentPlayOrder();
		for (int position = 0; position < order.length; position++)
		{
			if (order[position] == i)
			{
				return position;
			}
		}
		return -1;
	}

	/**
	 * List index at a position of the play order.
	 */
	private int indexAt(int position)
	{
		// position must already be in 0..size-1; previous() and advance() wrap or return before
		// calling.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? currentPlayOrder()[position] : position;
	}

	/**
	 * The shuffled play order, made on first use in SHUFFLE mode.
	 */
	private int[] currentPlayOrder()
	{
		// Also rebuilt when its length differs from the list size, so every entry of the order is
		// a valid list index.
		if (playOrder == null || playOrder.length != items.size())
		{
			shuffle();
		}
		return playOrder;
	}

	/**
	 * A copy of the play order (the list order when never shuffled).
	 */
	private synchronized int[] getPlayOrder()
	{
		// Returns a clone, so callers cannot change the stored order; in SEQUENTIAL mode playOrder
		// can stay null, and then the list order is reported.
		if (playOrder != null)
		{
			return playOrder.clone();
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
		return order;
	}

	/**
	 * Builds playlists. The screens use {@link #PlaylistBuilder(Context)} with
	 * {@link #withTracks}; the playlist managers use {@link #PlaylistBuilder(String, String)} with
	 * {@link #addTracks}, which runs on a worker thread, fetches the "playlist" entries (M3U) over
	 * HTTP and puts their tracks in place of the entry. cancel() may be called from another thread
	 * and stops the expansion between entries.
	 */
	public static class PlaylistBuilder
	{
		/**
		 * Used as both the connect and the read timeout of each M3U fetch.
		 */
		private static final int TIMEOUT_MILLIS = 10000;

		/** Becomes Playlist.id and Playlist.folder. */
		public String storageKey;
		/** Becomes Playlist.title. */
		public String playlistId;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public int currentPosition;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;
		public String description;
		public String artwork;
		public String author;
		public String genre;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel() may run on another thread while addTracks reads the state
		 * between entries; cancel and moveTo share the lock, so a later RUNNING, DONE or FAILED
		 * never overwrites CANCELLED.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		/**
		 * Leaves storageKey and playlistId null, so the built playlist has a null id, folder and
		 * title, and any two such playlists match().
		 */
		public PlaylistBuilder(Context c)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			storageKey = id;
			playlistId = title;
		}

		/**
		 * {@link #addTracks} with the four string arrays (the screens use it only for lists without a
		 * "playlist" entry, so nothing is fetched).
		 */
		public PlaylistBuilder withTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			return addTracks(c.getResources().getStringArray(filesRes),
				c.getResources().getStringArray(titlesRes),
				c.getResources().getStringArray(descriptionsRes),
				c.getResources().getStringArray(typesRes));
		}

		/**
		 * Appends the entries to this builder's arrays, then adds them as tracks; each "playlist"
		 * entry is fetched and replaced by the tracks it lists. A failed fetch or a cancel makes
		 * {@link #build()} return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancelled builder is returned unchanged; otherwise the state becomes RUNNING, also
			// on a repeated call after DONE or FAILED.
			if (!moveTo(PlaylistLoader.LoadState.RUNNING))
			{
				return this;
			}
			// After append the builder's own arrays hold the old and new entries in step, so index
			// i denotes the same entry in files, titles, descriptions and trackTypes.
			append(files, titles, descriptions, types);
			for (int i = 0; i < this.files.length; i++)
			{
				// Cancellation is checked before each entry, not during a fetch; the items
				// gathered so far stay, but build() then returns null.
				if (isCancelled())
				{
					return this;
				}
				AudioItem.Type type = AudioItem.Type.fromName(at(trackTypes, i));
				if (type == AudioItem.Type.PLAYLIST)
				{
					try
					{
						// The fetched tracks stand in place of the entry and all take the entry's
						// description; their titles come from the M3U text.
						items.addAll(fetchPlaylist(this.files[i], at(this.descriptions, i)));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// Expansion stops at the first failing fetch; if a cancel came in first,
						// moveTo keeps CANCELLED.
						moveTo(PlaylistLoader.LoadState.FAILED);
						return this;
					}
				}
				else
				{
					// titles and descriptions may be shorter than files; at() supplies null for
					// missing entries.
					items.add(new AudioItem(at(this.titles, i), this.files[i], at(this.descriptions, i), type));
				}
			}
			moveTo(PlaylistLoader.LoadState.DONE);
			return this;
		}

		/**
		 * The playlist, or null when the expansion failed or was cancelled.
		 */
		public Playlist build()
		{
			// A builder still PENDING or RUNNING builds normally; playbackState is left at its
			// default Stopped.
			if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			// storageKey serves as both the id and the asset folder.
			playlist.id = storageKey;
			playlist.folder = storageKey;
			playlist.title = playlistId;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = currentIndex;
			playlist.currentPosition = currentPosition;
			// The arrays are handed over as they are and shared with the builder, while the items
			// are added to the new playlist's own list.
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.genre = genre;
			playlist.items.addAll(items);
			return playlist;
		}

		public synchronized void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		/**
		 * Changes the state unless cancelled; false when cancelled.
		 */
		private synchronized boolean moveTo(PlaylistLoader.LoadState newState)
		{
			if (state == PlaylistLoader.LoadState.CANCELLED)
			{
				return false;
			}
			state = newState;
			return true;
		}

		/**
		 * Adds the entries whose file is not yet among the builder's own, so a builder that starts
		 * from a playlist's entries (as a manager's expander may) takes each entry once.
		 */
		private void append(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Entries already held are skipped by exact file string, but duplicates within the
			// incoming array are all kept. Example: own files [a, b] and incoming [b, c] add only
			// index 1, giving [a, b, c] with the matching titles, descriptions and types.
			int count = (this.files != null) ? this.files.length : 0;
			List<Integer> added = new ArrayList<Integer>();
			for (int i = 0; i < files.length; i++)
			{
				if ((this.files == null) || !Arrays.asList(this.files).contains(files[i]))
				{
					added.add(i);
				}
			}
			this.files = concat(this.files, count, files, added);
			this.titles = concat(this.titles, count, titles, added);
			this.descriptions = concat(this.descriptions, count, descriptions, added);
			this.trackTypes = concat(this.trackTypes, count, types, added);
		}

		/**
		 * The first count entries of a followed by the entries of b at the added indices (missing
		 * entries null).
		 */
		private static String[] concat(String[] a, int count, String[] b, List<Integer> added)
		{
			String[] result = new String[count + added.size()];
			for (int i = 0; i < count; i++)
			{
				result[i] = at(a, i);
			}
			for (int i = 0; i < added.size(); i++)
			{
				result[count + i] = at(b, added.get(i));
			}
			return result;
		}

		private static String at(String[] array, int i)
		{
			// A null array or an index past its end gives null, which lets the parallel arrays
			// differ in length; indices passed here are never negative.
			return (array != null && i < array.length) ? array[i] : null;
		}

		/**
		 * Fetches an M3U list: "#EXTINF:seconds,title" lines each followed by a url line; -1
		 * seconds marks a live stream. Other # lines and blank lines are skipped.
		 */
		private static List<AudioItem> fetchPlaylist(String url, String description) throws IOException
		{
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try
			{
				// The body is decoded as UTF-8 whatever charset the response declares.
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try
				{
					String title = null;
					boolean live = false;
					String line;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("#EXTINF:"))
						{
							// Example: "#EXTINF:-1,Title A" sets title "Title A" and live, so the
							// next url line becomes a STREAM item with that title; "#EXTINF:215"
							// has no comma, gives no title, and the url then serves as title.
							String info = line.substring("#EXTINF:".length());
							int comma = info.indexOf(',');
							String seconds = (comma >= 0) ? info.substring(0, comma) : info;
							title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
							live = "-1".equals(seconds.trim());
						}
						else if (line.length() > 0 && !line.startsWith("#"))
						{
							tracks.add(new AudioItem((title != null) ? title : line, line, description,
								live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
							// Reset after each url line so an #EXTINF applies only to the track
							// right after it.
							title = null;
							live = false;
						}
					}
				}
				finally
				{
					reader.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
			return tracks;
		}
	}

	/**
	 * Saves a playlist as JSON to an app-private file and reads it back. The managers run it on a
	 * worker thread and may set {@link #state} to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile because a manager may set CANCELLED from the main thread while load or save
		 * runs on a worker thread.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved (epoch ms). */
		public long savedAt;
		/**
		 * Given to the constructor for save; replaced by load once parsing has finished.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist p)
		{
			playlist = p;
		}

		/**
		 * Reads the playlist saved in fileName.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or parsed
		 */
		public void load(Context c, String fileName) throws IOException
		{
			// Only PENDING moves to RUNNING, so a CANCELLED set earlier survives and load returns
			// after reading the file, without parsing it.
			if (state == LoadState.PENDING)
			{
				state = LoadState.RUNNING;
			}
			try
			{
				String text;
				InputStream in = c.openFileInput(fileName);
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						bytes.write(buffer, 0, count);
					}
					text = bytes.toString("UTF-8");
				}
				finally
				{
					in.close();
				}
				// Cancellation is checked once, after the whole file is read and before parsing.
				if (isCancelled())
				{
					return;
				}
				JSONObject json = new JSONObject(text);
				Playlist loaded = new Playlist();
				// savedAt and items are required, as getLong and getJSONArray throw JSONException
				// when they are absent; every other key falls back to a default.
				savedAt = json.getLong("savedAt");
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.folder = json.optString("folder", null);
				// valueOf throws IllegalArgumentException for an unknown name, which is caught
				// below as a parse failure.
				loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				loaded.currentIndex = json.optInt("currentIndex", -1);
				loaded.currentPosition = json.optInt("currentPosition", 0);
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("url", null),
						entry.optString("description", null), AudioItem.Type.fromName(entry.optString("type", null)));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					loaded.items.add(item);
				}
				// The loaded playlist is installed even when a cancel came in during parsing; only
				// the state then stays CANCELLED instead of DONE.
				playlist = loaded;
				if (state != LoadState.CANCELLED)
				{
					state = LoadState.DONE;
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Cannot parse playlist file " + fileName, e);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist to fileName, stamped with the current time.
		 */
		public void save(Context c, String fileName) throws IOException
		{
			// save does not look at cancellation; the state goes straight to RUNNING.
			state = LoadState.RUNNING;
			try
			{
				savedAt = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				// Same monitor as the playlist's synchronized methods, so the fields and items are
				// read as one consistent snapshot while the main thread may be calling advance()
				// or previous().
				synchronized (playlist)
				{
					json.put("savedAt", savedAt);
					json.put("id", playlist.id);
					json.put("title", playlist.title);
					json.put("folder", playlist.folder);
					// Only these fields and the items are written; the raw entry arrays,
					// playbackState, description, artwork, author and genre are not, so a loaded
					// playlist has them null or at their defaults.
					json.put("shuffleMode", playlist.shuffleMode.name());
					json.put("repeatMode", playlist.repeatMode.name());
					json.put("currentIndex", playlist.currentIndex);
					json.put("currentPosition", playlist.currentPosition);
					JSONArray array = new JSONArray();
					for (AudioItem item : playlist.items)
					{
						JSONObject entry = new JSONObject();
						// JSONObject.put with a null value removes the key, so null fields are
						// simply absent, and load's optString with a null fallback restores them
						// as null.
						entry.put("title", item.title);
						entry.put("artist", item.artist);
						entry.put("album", item.album);
						entry.put("year", item.year);
						entry.put("url", item.url);
						entry.put("description", item.description);
						entry.put("type", item.type.name());
						array.put(entry);
					}
					json.put("items", array);
				}
				// MODE_PRIVATE replaces any earlier file of this name, so each save overwrites the
				// last one.
				OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Cannot write playlist file " + fileName, e);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist read by load (or the one given to the constructor).
		 */
		public Playlist createPlaylist(Context c)
		{
			// The context is not used; the result is null for a loader made with the no-argument
			// constructor until a load finishes parsing.
			return playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}
	}
}
