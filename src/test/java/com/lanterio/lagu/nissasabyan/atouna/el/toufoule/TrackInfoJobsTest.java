/*
 * Each Screens test opens one audio screen, reads its private playlist by reflection, picks Track
 * info from a track's context menu, and pumps the harness so the background lookup and its result
 * both run. A lookup first shows managed dialog 3 (busy). On success that dialog is removed and
 * dialog 2 appears, whose text views assertInfo checks. Tags come from
 * ShadowMediaMetadataRetriever, registered for the exact DataSource the app will open. Station
 * status comes from a local StatusServer. StatusRules runs RemoteMetadataTask directly, with a
 * listener that records every result in order.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.groupItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a track's context menu, on the three screens, and the SHOUTcast status
 * rules it rests on.
 */
@RunWith(Enclosed.class)
public class TrackInfoJobsTest
{
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Screens
	{
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens()
		{
			// screen, field keeping a failed stream url, second title line of a stream, tag title shown,
			// failed look-up toasts, missing asset toasts
			return Arrays.asList(new Object[][] {
					{ Audio372630.class, "lastFailedUrl", "Test Tones", true, false, false },
					{ Audio372640.class, "lastBadHtml", "tone", false, true, true },
					{ Audio372652.class, "lastFailedUrl", "tone", false, true, false } });
		}

		private final Class<? extends Activity> screen;
		private final String failedUrlField;
		private final String streamLine;
		private final boolean tagTitleShown;
		private final boolean failureToasts;
		private final boolean missingAssetToasts;
		private AppHarness h;
		private Activity activity;
		private Playlist playlist;

		public Screens(Class<? extends Activity> screen, String failedUrlField, String streamLine, boolean tagTitleShown,
				boolean failureToasts, boolean missingAssetToasts)
		{
			this.screen = screen;
			this.failedUrlField = failedUrlField;
			this.streamLine = streamLine;
			this.tagTitleShown = tagTitleShown;
			this.failureToasts = failureToasts;
			this.missingAssetToasts = missingAssetToasts;
		}

		@Before
		public void setUp()
		{
			h = new AppHarness();
			activity = h.open(screen).get();
			// The playlist is read from a private field by name, so renaming that field breaks
			// every test in Screens.
			playlist = (Playlist) read(activity, "playlist");
		}

		@After
		public void tearDown()
		{
			h.close();
		}

		/** An asset's tags, read from its file descriptor (AssetMetadataTask), fill the info dialog. */
		@Test
		public void assetShowsItsTags() throws Exception
		{
			AudioItem asset = item(0);
			AssetFileDescriptor fd = activity.getAssets().openFd(playlist.folder + "/" + asset.url);
			// The transform keys a descriptor by "asset@" plus its start offset. Tags registered
			// below are then found when the app opens the same asset, as long as the app's
			// descriptor has the same offset.
			DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
			// Only the DataSource key is needed, so the descriptor is closed once the tags are
			// registered.
			addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
			fd.close();

			askTrackInfo(0);
			h.pump();

			// Only Audio372630 shows the title from the tags; the other screens keep the playlist
			// title. The description always comes from the playlist item.
			assertInfo((tagTitleShown ? "Tag Title" : asset.title), "Tag Artist", "Tag Album", "2001", asset.description);
		}

		/** A remote file's tags, read by url (StreamMetadataTask), fill the info dialog. */
		@Test
		public void remoteFileShowsItsTags()
		{
			AudioItem file = item(1);
			// The url together with an empty header map must equal the source the app sets on its
			// retriever, or no tags are found.
			addTags(DataSource.toDataSource(file.url, new HashMap<String, String>()));

			askTrackInfo(1);
			h.pump();

			assertInfo((tagTitleShown ? "Tag Title" : file.title), "Tag Artist", "Tag Album", "2001", file.description);
		}

		/** The stand-in station's /7.html and genre fill the info dialog of the live stream. */
		@Test
		public void liveStreamShowsTheStationStatus()
		{
			AudioItem stream = item(2);

			askTrackInfo(2);
			h.pump();

			// The app joins the status lines with the platform line separator. Listener counts
			// change with whoever is connected, so only digits are required there, while the
			// maximum (32) and the bitrate (64 kbps) are fixed values.
			String sep = System.getProperty("line.separator");
			TextView status = text(R.id.shoutcast_text);
			assertEquals(View.VISIBLE, status.getVisibility());
			assertTrue(status.getText().toString(), status.getText().toString().matches("Station is online" + sep
					+ "Listeners: \\d+ \\(\\d+ unique\\)" + sep + "Peak listeners: \\d+" + sep + "Maximum listeners: 32" + sep
					+ "Bitrate: 64 kbps"));
			// The title view holds the title, a blank line, then streamLine. For Audio372630 that
			// last line is "Test Tones", the station genre.
			assertEquals(stream.title + sep + sep + streamLine, text(R.id.title_text).getText().toString());
			assertEquals(View.GONE, text(R.id.artist_text).getVisibility());
			// A successful lookup leaves the failed-url field null.
			assertNull(read(activity, failedUrlField));
		}

		/** Cancelling the busy dialog cancels the running look-up: no info dialog follows. */
		@Test
		public void cancellingTheBusyDialogCancelsTheLookUp()
		{
			// the look-up is still running when the user cancels
			final List<Runnable> background = new ArrayList<>();
			// Background work is collected here instead of run, so the busy dialog can be
			// cancelled while the task is still pending. Running the work afterwards shows that a
			// cancelled task posts no dialog.
			ShadowPausedAsyncTask.overrideExecutor(command -> background.add(command));
			addTags(DataSource.toDataSource(item(1).url, new HashMap<String, String>()));

			askTrackInfo(1);
			dialog(3).cancel();
			h.idle();
			for (Runnable work : background)
			{
				work.run();
			}
			h.pump();

			assertNull(dialog(3));
			assertNull(dialog(2));
		}

		/** A station that answers no status line: its url is kept and not asked again. */
		@Test
		public void failedStreamIsNotAskedAgain() throws Exception
		{
			// This page has no comma-separated status line, so the status lookup fails.
			StatusServer station = new StatusServer("<html><body>Server busy</body></html>");
			AudioItem stream = item(2);
			stream.url = station.url + "/stream";
			try
			{
				askTrackInfo(2);
				h.pump();
				assertEquals(stream.url, read(activity, failedUrlField));
				assertNull(dialog(3));
				// On the first failure, a screen that toasts opens no dialog. Any other screen
				// falls back to the item's own title and description.
				if (failureToasts)
				{
					assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
					assertNull(dialog(2));
				}
				else
				{
					assertInfo(stream.title, null, null, null, stream.description);
					dialog(2).cancel();
					h.idle();
				}

				// The second request finds the url it kept and does not ask the station again. The
				// result is the item's own info with the status text hidden, no new toast, and
				// exactly one /7.html request counted by the server.
				askTrackInfo(2);
				h.pump();
				assertInfo(stream.title, null, null, null, stream.description);
				assertEquals(View.GONE, text(R.id.shoutcast_text).getVisibility());
				assertEquals(failureToasts ? 1 : 0, ShadowToast.shownToastCount());
				assertEquals(1, station.statusRequests.get());
			}
			finally
			{
				station.stop();
			}
		}

		/** An asset that cannot be opened: the item's own info, or (Audio372640) an error toast. */
		@Test
		public void missingAssetShowsTheItemOrAnError()
		{
			AudioItem asset = item(0);
			// No file of this name exists in the playlist folder, so opening the asset fails.
			asset.url = "missing.mp3";

			askTrackInfo(0);
			h.pump();

			if (missingAssetToasts)
			{
				// The toast reads R.string.error_reading_file, then the title in parentheses, for
				// example "... (Track title)". No dialog stays open.
				assertEquals(activity.getString(R.string.error_reading_file) + " (" + asset.title + ")",
						ShadowToast.getTextOfLatestToast());
				assertNull(dialog(3));
				assertNull(dialog(2));
			}
			else
			{
				assertInfo(asset.title, null, null, null, asset.description);
			}
		}

		/** The screen's managed dialog with that id (3 busy, 2 track info); null once removed. */
		private Dialog dialog(int id)
		{
			return shadowOf(activity).getDialogById(id);
		}

		private AudioItem item(int arrayIndex)
		{
			// Tests name a track by its place in the title array named after the screen class, for
			// example Audio372640_track_titles, not by its playlist position. The title is then
			// matched against the playlist, and a title not found there throws an AssertionError.
			String title = activity.getResources().getStringArray(activity.getResources().getIdentifier(
					screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()))[arrayIndex];
			for (int i = 0; i < playlist.size(); i++)
			{
				if (playlist.getItem(i).title.equals(title))
				{
					return playlist.getItem(i);
				}
			}
			throw new AssertionError("no track " + title);
		}

		/** Picks Track info in the track's context menu; the busy dialog opens. */
		private void askTrackInfo(int arrayIndex)
		{
			AudioItem track = item(arrayIndex);
			int position = 0;
			// The position is found by identity with the item item() returned, because the context
			// menu is built from a playlist position.
			while (playlist.getItem(position) != track)
			{
				position++;
			}
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			((PlaylistAdapter.ContextMenuListener) activity).onPlaylistItemContextMenu(menu, position);
			// The item groupItem gives for 6 must be titled Track info. This makes a changed menu
			// layout fail here, clearly, rather than through a wrong click.
			MenuItem info = groupItem(menu, 6);
			assertEquals(activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
			// Selecting the item must be reported as handled and must leave dialog 3, a
			// ProgressDialog, showing.
			assertTrue(activity.onContextItemSelected(info));
			assertTrue(dialog(3) instanceof ProgressDialog);
			assertTrue(dialog(3).isShowing());
		}

		private void assertInfo(String title, String artist, String album, String year, String description)
		{
			// A null expected value means the view must be GONE. Any other value means the view
			// must be VISIBLE and show exactly that text. The busy dialog must be gone in both
			// cases.
			assertNull(dialog(3));
			assertTrue(dialog(2).isShowing());
			assertEquals(title, text(R.id.title_text).getText().toString());
			int[] ids = { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text };
			String[] values = { artist, album, year, description };
			for (int i = 0; i < ids.length; i++)
			{
				TextView view = text(ids[i]);
				assertEquals(values[i] != null ? View.VISIBLE : View.GONE, view.getVisibility());
				if (values[i] != null)
				{
					assertEquals(values[i], view.getText().toString());
				}
			}
		}

		private TextView text(int id)
		{
			// A missing view fails with an assertion. If dialog 2 is not shown at all, the call
			// fails earlier on null.
			TextView view = (TextView) dialog(2).findViewById(id);
			assertNotNull(view);
			return view;
		}

		private static void addTags(DataSource source)
		{
			// All four tags are registered for the one source, so the title, artist, album and
			// year fields fill together.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class StatusRules
	{
		private AppHarness h;
		private final List<Object> results = new ArrayList<>();
		/**
		 * Results arrive in order: ShoutcastInfo objects for successes, and "url code" strings for
		 * errors.
		 */
		private final RemoteMetadataTask.ResultListener listener = new RemoteMetadataTask.ResultListener()
		{
			@Override
			public void onLoaded(ShoutcastInfo info)
			{
				results.add(info);
			}

			@Override
			public void onUrlError(String url, int errorCode)
			{
				results.add(url + " " + errorCode);
			}
		};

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

		@Test
		public void songTitleKeepsItsCommas() throws Exception
		{
			// The status fields are current, status, peak, max, unique and bitrate, followed by
			// the song. Only the first six commas split fields, so "Hello, World, Again" stays
			// whole. "Jazz" comes from the icy-genre header the server sends.
			StatusServer station = new StatusServer("<html><body>3,1,7,50,2,128,Hello, World, Again</body></html>");
			try
			{
				new RemoteMetadataTask(listener, null).execute(station.url + "/stream");
				h.idle();
			}
			finally
			{
				station.stop();
			}
			ShoutcastInfo info = (ShoutcastInfo) results.get(0);
			assertEquals("Hello, World, Again", info.getSongTitle());
			assertEquals("Jazz", info.getGenre());
			assertEquals(Arrays.asList(3, 1, 7, 50, 2, 128), Arrays.asList(info.currentListeners, info.streamStatus,
					info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		}

		@Test
		public void pageThatIsNotAStatusLineOrNoServerFails() throws Exception
		{
			final AtomicInteger failures = new AtomicInteger();
			// The callback records how many results existed when it ran. A value of 1 shows it ran
			// once, after the listener heard the first error.
			Runnable onFailure = new Runnable()
			{
				@Override
				public void run()
				{
					// runs after the listener heard of the error
					failures.set(results.size());
				}
			};
			// The bitrate field "abc" is not a number, which the task reports as -3. Once the
			// server is stopped, the refused connection is reported as -1.
			StatusServer station = new StatusServer("<html><body>1,1,2,32,1,abc,Song</body></html>");
			String stream = station.url + "/stream";
			new RemoteMetadataTask(listener, onFailure).execute(stream);
			h.idle();
			station.stop();
			// nothing listens there any more: connection refused
			new RemoteMetadataTask(listener, null).execute(stream);
			h.idle();

			assertEquals(Arrays.asList(stream + " -3", stream + " -1"), results);
			assertEquals(1, failures.get());
		}
	}

	/** A SHOUTcast v1 station on a free local port whose /7.html answers the given page. */
	private static final class StatusServer
	{
		/**
		 * Counts only /7.html requests. Every other path answers with an empty body.
		 */
		final AtomicInteger statusRequests = new AtomicInteger();
		final String url;
		private final HttpServer server;

		StatusServer(final String page) throws Exception
		{
			// Port 0 makes the system choose a free port, which is then read back to build url.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = new byte[0];
				if (exchange.getRequestURI().getPath().equals("/7.html"))
				{
					statusRequests.incrementAndGet();
					body = page.getBytes(StandardCharsets.UTF_8);
				}
				// This header is set on every answer, the empty ones included.
				exchange.getResponseHeaders().set("icy-genre", "Jazz");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			});
			server.start();
			url = "http://localhost:" + server.getAddress().getPort();
		}

		void stop()
		{
			server.stop(0);
		}
	}

	/**
	 * Only fields declared on the object's own runtime class are found. A field inherited from a
	 * superclass, or a misspelt name, fails the test with an AssertionError.
	 */
	static Object read(Object owner, String name)
	{
		try
		{
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
