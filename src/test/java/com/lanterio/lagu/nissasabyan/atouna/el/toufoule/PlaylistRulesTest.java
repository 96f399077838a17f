/*
 * Tests Playlist, AudioItem and the three screens' managers directly, without opening a screen.
 * Lists are built with PlaylistBuilder and then moved through with advance, previous and shuffle,
 * or looked up with matches, hasSameOrder and indexOf. Other tests write and read list files in
 * the app's private storage through a fresh AppHarness. The expand tests fetch M3U lists from a
 * local address and expect the tracks listed there. Manager checks deliver a LOAD intent and wait
 * for the single local broadcast it sends back.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.P;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.broadcastFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: moving through a list under the repeat and shuffle modes,
 * finding tracks, expanding "playlist" entries from an M3U list, saving and loading the JSON file
 * (and the managers' verdict on a stale or corrupt one), and an AudioItem in a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
	private AppHarness h;

	@Before
	public void setUp()
	{
		h = new AppHarness();
	}

	@After
	public void tearDown()
	{
		h.close();
	}

	/** A list of plain remote files, urls u0, u1, ... */
	private static Playlist files(int count)
	{
		String[] urls = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++)
		{
			urls[i] = "u" + i;
			types[i] = "file";
		}
		// The same array serves as url, title and description. Two calls with the same count give
		// lists with id "key" and identical tracks.
		return new Playlist.PlaylistBuilder("key", "title").addTracks(urls, urls, urls, types).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist list = files(3);
		// A new list has no current track, so the first advance goes to 0 whatever the trigger.
		assertEquals(0, list.advance(Playlist.AddTrigger.MANUAL));
		assertEquals(1, list.advance(Playlist.AddTrigger.END_OF_TRACK));
		assertEquals(2, list.advance(Playlist.AddTrigger.MANUAL));
		// OFF: past either end nothing is next and the current track stays
		assertEquals(-1, list.advance(Playlist.AddTrigger.END_OF_TRACK));
		assertEquals(2, list.getCurrentIndex());
		// previous steps back from 2 to 1 and then 0, then gives -1 and leaves the index at 0.
		assertEquals(1, list.previous());
		assertEquals(0, list.previous());
		assertEquals(-1, list.previous());
		assertEquals(0, list.getCurrentIndex());

		// ONE_TRACK replays the current track only on END_OF_TRACK. A MANUAL advance still moves
		// on, and past the last track it gives -1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, list.advance(Playlist.AddTrigger.END_OF_TRACK));
		assertEquals(1, list.advance(Playlist.AddTrigger.MANUAL));
		list.setCurrentIndex(2);
		assertEquals(-1, list.advance(Playlist.AddTrigger.MANUAL));

		// ALL_TRACKS wraps both ways: from 2, END_OF_TRACK goes to 0, and previous from 0 goes
		// back to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, list.advance(Playlist.AddTrigger.END_OF_TRACK));
		assertEquals(2, list.previous());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrent()
	{
		// The test runs twenty rounds because the shuffled order is random and a single round
		// could pass by chance.
		for (int round = 0; round < 20; round++)
		{
			Playlist list = files(6);
			list.setCurrentIndex(3);
			list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			// Track 3 starts the shuffled order, so advancing yields each of the other five tracks
			// once before -1.
			list.shuffle();
			List<Integer> order = new ArrayList<>(Arrays.asList(3));
			int next;
			while ((next = list.advance(Playlist.AddTrigger.MANUAL)) != -1)
			{
				order.add(next);
			}
			assertEquals(6, order.size());
			assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
			// After the last advance the list sits on order[5]. previous walks back through the
			// shuffled order, not the index order.
			assertEquals((int) order.get(5), list.getCurrentIndex());
			assertEquals((int) order.get(4), list.previous());
			list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			list.setCurrentIndex(order.get(5));
			// Under ALL_TRACKS the shuffled order wraps to its start, track 3, and previous from
			// there returns to the order's end.
			assertEquals(3, list.advance(Playlist.AddTrigger.END_OF_TRACK));
			assertEquals((int) order.get(5), list.previous());
		}
	}

	@Test
	public void playlistsMatchByIdAndTracksByUrlAndType()
	{
		Playlist list = files(4);
		Playlist same = files(4);
		// A list with a different id does not match, and neither does null.
		assertTrue(list.matches(same));
		assertFalse(list.matches(new Playlist.PlaylistBuilder("other", "title").build()));
		assertFalse(list.matches(null));
		assertTrue(list.hasSameOrder(same));
		list.setCurrentIndex(2);
		list.shuffle();
		assertTrue(list.hasSameOrder(list));
		// Shuffling reordered list but not same, so the two no longer share an order.
		assertFalse(list.hasSameOrder(same));
		assertFalse(list.hasSameOrder(null));

		Playlist mixed = new Playlist.PlaylistBuilder("key", "title").addTracks(new String[] { "a", "b", "b" },
				new String[] { "A", "B", "Live B" }, new String[3], new String[] { "file", "file", "stream" }).build();
		// indexOf(AudioItem) looks at url and type, not at the title. "b" as STREAM is row 2 and
		// "b" as FILE is row 1.
		assertEquals(2, mixed.indexOf(new AudioItem("any", "b", null, AudioItem.Type.STREAM)));
		assertEquals(1, mixed.indexOf(new AudioItem("any", "b", null, AudioItem.Type.FILE)));
		assertEquals(-1, mixed.indexOf(AudioItem.empty()));
		// indexOf(String) compares urls only and returns the first hit, which is row 1 for "b".
		assertEquals(1, mixed.indexOf("b"));
		assertEquals(-1, mixed.indexOf("c"));
	}

	@Test
	public void playlistEntriesAreExpandedFromTheirM3uList()
	{
		// Audio372630's arrays are expandable and Audio372652's are not, which matches which
		// screens send EXPAND on opening.
		assertTrue(Playlist.isExpandable(h.app, R.array.Audio372630_track_types, R.array.Audio372630_track_files));
		assertFalse(Playlist.isExpandable(h.app, R.array.Audio372652_track_types, R.array.Audio372652_track_files));

		Playlist list = new Playlist.PlaylistBuilder("Folder/key", "Title").addTracks(
				new String[] { "a.mp3", "http://localhost:8765/list.m3u" }, new String[] { "A", "Mix" },
				new String[] { "asset a", "from the list" }, new String[] { "asset", "playlist" }).build();
		// The single playlist entry becomes two tracks, so two entries give size 3. folder equals
		// the id in this case.
		assertEquals(Arrays.asList("Folder/key", "Folder/key", "Title", 3), Arrays.asList(list.id, list.folder, list.title, list.size()));
		assertItem(list.getItem(0), "A", "a.mp3", "asset a", AudioItem.Type.ASSET);
		// An expanded track takes its title and url from the M3U and its description from the
		// entry that listed it.
		assertItem(list.getItem(1), "tone", "http://localhost:8765/tone.mp3", "from the list", AudioItem.Type.FILE);
		// #EXTINF:-1 marks the live stream
		assertItem(list.getItem(2), "Stub Radio", "http://localhost:8765/stream", "from the list", AudioItem.Type.STREAM);
	}

	@Test
	public void failedFetchOrCancelBuildsNoPlaylist()
	{
		String[] missing = { "http://localhost:8765/missing.m3u" };
		String[] playlist = { "playlist" };
		Playlist.PlaylistBuilder failed = new Playlist.PlaylistBuilder("key", "title");
		// If the fetch fails, build returns null instead of a list that leaves the entry out.
		assertNull(failed.addTracks(missing, missing, missing, playlist).build());

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("key", "title");
		// Cancelling before addTracks is enough for build to return null, even though the list can
		// be fetched.
		cancelled.cancel();
		String[] list = { "http://localhost:8765/list.m3u" };
		assertNull(cancelled.addTracks(list, list, list, playlist).build());
	}

	@Test
	public void savedPlaylistLoadsBackAndAMissingFileIsNotFound() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/key", "Title");
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// The current index, the position and both modes are set here so that the round trip can
		// show each of them is saved.
		builder.currentIndex = 1;
		builder.currentPosition = 1500;
		Playlist saved = builder.addTracks(new String[] { "a.mp3", "http://localhost:8765/stream" }, new String[] { "A", "Radio" },
				new String[] { "first", null }, new String[] { "asset", "stream" }).build();
		saved.getItem(0).artist = "Artist";
		saved.getItem(0).album = "Album";
		saved.getItem(0).year = "2001";
		// before is taken ahead of save, so it bounds savedAt from below.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(h.app, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(h.app, "list.json");
		Playlist loaded = loader.createPlaylist(h.app);
		assertTrue(loader.savedAt >= before && loader.savedAt <= System.currentTimeMillis());
		assertEquals(Arrays.asList("Folder/key", "Folder/key", "Title", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, 1, 1500, 2),
				Arrays.asList(loaded.id, loaded.folder, loaded.title, loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex(),
						loaded.currentPosition, loaded.size()));
		assertItem(loaded.getItem(0), "A", "a.mp3", "first", AudioItem.Type.ASSET);
		assertEquals(Arrays.asList("Artist", "Album", "2001"),
				Arrays.asList(loaded.getItem(0).artist, loaded.getItem(0).album, loaded.getItem(0).year));
		assertItem(loaded.getItem(1), "Radio", "http://localhost:8765/stream", null, AudioItem.Type.STREAM);

		try
		{
			new Playlist.PlaylistLoader().load(h.app, "none.json");
			fail("no file");
		}
		catch (FileNotFoundException expected)
		{
			// the managers report NOT_FOUND and expand instead
		}
	}

	@Test
	public void managersRejectAStaleOrCorruptFile() throws Exception
	{
		// old.json's savedAt is twice the max age used below before now, so under that max age it
		// is stale. bad.json ends inside its items array and can't be parsed.
		write("old.json", "{\"savedAt\": " + (System.currentTimeMillis() - 2 * 86400000L) + ", \"id\": \"key\", \"items\": []}");
		write("bad.json", "{\"savedAt\": 1, \"items\": [");
		for (String screen : new String[] { "Audio372630", "Audio372640", "Audio372652" })
		{
			// The message names the screen, so a failure shows which manager gave a different
			// answer.
			assertEquals(screen, "NOT_LOADED STALE", load(screen, "old.json", 86400000L));
			// a max age of 0 takes a file of any age
			assertEquals(screen, "LOADED", load(screen, "old.json", 0L));
			assertEquals(screen, "NOT_LOADED ERROR_LOADING", load(screen, "bad.json", 0L));
		}
	}

	@Test
	public void audioItemTravelsThroughAParcel()
	{
		AudioItem sent = new AudioItem("Title", "http://localhost:8765/tone.mp3", null, AudioItem.Type.LINK);
		sent.artist = "Artist";
		sent.album = "Album";
		sent.year = "1999";
		Parcel parcel = Parcel.obtain();
		// The parcel position is reset to 0 before reading so readParcelable starts at the item
		// just written.
		parcel.writeParcelable(sent, 0);
		parcel.setDataPosition(0);
		AudioItem received = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertItem(received, "Title", "http://localhost:8765/tone.mp3", null, AudioItem.Type.LINK);
		assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(received.artist, received.album, received.year));
	}

	private static void assertItem(AudioItem item, String title, String url, String description, AudioItem.Type type)
	{
		assertEquals(Arrays.asList(title, url, description, type), Arrays.asList(item.title, item.url, item.description, item.type));
	}

	/** Hands a screen's manager a LOAD and returns what it broadcast: LOADED, or NOT_LOADED and its status. */
	private String load(String screen, String fileName, long maxAge) throws ClassNotFoundException
	{
		String prefix = P + screen + ".PlaylistManager.";
		final List<String> heard = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
				// STATUS is read for both actions but reported only for NOT_LOADED.
				heard.add((intent.getAction().endsWith("NOT_LOADED") ? "NOT_LOADED " + status : "LOADED"));
			}
		};
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(h.app);
		broadcasts.registerReceiver(receiver,
				broadcastFilter(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED"));
		// The intent names the manager class explicitly: the screen name followed by
		// _PlaylistManager.
		Intent intent = new Intent(prefix + "action.LOAD", null, h.app, Class.forName(P + screen + "_PlaylistManager"));
		intent.putExtra(P + "PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		h.deliver(intent);
		// idle must run before unregistering, or the broadcast could arrive with no receiver
		// registered.
		h.idle();
		broadcasts.unregisterReceiver(receiver);
		assertEquals(screen + " " + heard, 1, heard.size());
		return heard.get(0);
	}

	private void write(String fileName, String text) throws Exception
	{
		try (OutputStream out = h.app.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			// The text is written as UTF-8 bytes into the app's private files, which is where the
			// LOAD's FILENAME points.
			out.write(text.getBytes("UTF-8"));
		}
	}
}
