/*
 * Runs each playlist job against the real screen classes, loaded by name. Every test opens its
 * screen through a fresh AppHarness, and tearDown closes that harness afterwards. The Enclosed
 * runner runs both nested classes: AllScreens covers all three screens, and ExpandedScreens covers
 * the two whose rows end with MIX. Results are read from several places: the intents the harness
 * recorded as delivered, the titles the rows show, the player's playlist and the shared prefs. The
 * static helpers at the end turn these into lists and strings that can be compared.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.P;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.TONE;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.adapter;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.laidOut;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.row;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.rowStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The playlist jobs on the three screens, driven through the screens' own entry points: the track
 * list, Refresh, saving on leave and loading on return, tapping and long pressing a row, and the
 * shuffle and repeat modes.
 */
@RunWith(Enclosed.class)
public class PlaylistJobsTest
{
	/**
	 * Titles of the two rows that a manager's expand adds at the end of a list. A screen's
	 * expected rows end with MIX exactly when that screen expands, and opensWithItsTrackList uses
	 * this to choose which manager actions to expect.
	 */
	static final String MIX = "tone,Stub Radio";

	/** The jobs every screen has. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class AllScreens
	{
		/**
		 * {0} names each run after the screen's simple name. The second column is the comma-joined
		 * titles that shownTitles must return once the screen is open.
		 */
		@Parameters(name = "{0}")
		public static Collection<Object[]> screens()
		{
			return Arrays.asList(new Object[][] {
				{ "Audio372630", "Morning Chime,Sunrise Tone,Morning Radio," + MIX },
				{ "Audio372640", "Evening Bell,Sunset Tone,Evening Radio," + MIX },
				{ "Audio372652", "Night Beep,Midnight Tone,Night Radio" } });
		}

		private final Class<? extends Activity> screen;
		private final String rows;
		/**
		 * The reopening test replaces this field with a new harness, so tearDown closes whichever
		 * harness is current.
		 */
		private AppHarness h;

		public AllScreens(String screen, String rows) throws ClassNotFoundException
		{
			// asSubclass throws ClassCastException if the name resolves to a class that is not an
			// Activity, so a wrong parameter fails at construction and not inside a test.
			this.screen = Class.forName(P + screen).asSubclass(Activity.class);
			this.rows = rows;
		}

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
		public void opensWithItsTrackList()
		{
			Activity activity = h.open(screen).get();
			assertEquals(rows, shownTitles(activity));
			// Only the expanding screens talk to their manager on opening; the third screen must
			// send it nothing at all.
			if (rows.endsWith(MIX))
			{
				// LOAD finds no saved list (NOT_FOUND), so the screen asks for an EXPAND
				assertEquals(Arrays.asList(managerAction(screen, "LOAD"), managerAction(screen, "EXPAND")),
						managerActions(h, screen));
			}
			else
			{
				assertTrue(managerActions(h, screen).isEmpty());
			}
		}

		@Test
		public void tapOnRowPlaysThatTrack()
		{
			Activity activity = h.open(screen).get();
			// Tapping row 1 must lead to a PLAY whose TRACK_INDEX is 1. playedIndex reads only the
			// last PLAY, so earlier ones can't hide a wrong index.
			h.tap(activity, 1);
			assertEquals(1, playedIndex(h));
			AudioService service = h.service(AudioService.class);
			// assertSame requires the service to hold the adapter's own item object, not an equal
			// copy.
			assertSame(adapter(activity).getItem(1), service.getCurrentItem());
			assertTrue(service.isPlaying());
			assertEquals(activity.getString(R.string.row_playing), rowStatus(activity, 1));
		}

		@Test
		public void reloadedListKeepsTheTrackThePlayerIsOn()
		{
			Activity activity = h.open(screen).get();
			h.tap(activity, 1);
			Playlist playing = h.service(AudioService.class).getPlaylist();
			// the manager hands over a fresh copy of the same list, with no current track
			int size = playing.size();
			// Copying url, title, description and the type's name gives a distinct Playlist object
			// with the same id and tracks, so the screen has to recognise it as the same list.
			String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
			for (int i = 0; i < size; i++)
			{
				AudioItem item = playing.getItem(i);
				files[i] = item.url;
				titles[i] = item.title;
				descriptions[i] = item.description;
				types[i] = item.type.name();
			}
			Playlist copy = new Playlist.PlaylistBuilder(playing.id, playing.title).addTracks(files, titles, descriptions, types).build();
			// Each manager exposes its list through its own static setter, and the names differ by
			// screen. The copy must go to the manager whose PLAYLIST_LOADED broadcast is sent
			// next.
			if (screen == Audio372652.class)
			{
				Audio372652_PlaylistManager.setLoadedPlaylist(copy);
			}
			else if (screen == Audio372640.class)
			{
				Audio372640_PlaylistManager.setCurrentPlaylist(copy);
			}
			else
			{
				Audio372630_PlaylistManager.setCurrentPlaylist(copy);
			}
			h.broadcast(new Intent(P + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));

			// This passes only if the player swapped in the copy and carried over index 1 and the
			// Playing state from the list it replaced.
			assertSame(copy, h.service(AudioService.class).getPlaylist());
			assertEquals(1, copy.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);
		}

		@Test
		public void longPressOpensTrackMenuForThatRow()
		{
			Activity activity = h.open(screen).get();
			h.tap(activity, 1);
			// row 1 is the remote file now playing, row 2 the live stream
			List<MenuItem> fileMenu = contextMenu(activity, 1);
			// Each item's id is the row position, which groups checks, and its group id is the
			// menu entry. The file row has groups 11, 12, 16 and 17, which the stream row lacks.
			assertEquals(Arrays.asList(1, 2, 3, 4, 6, 11, 12, 13, 14, 16, 17, 18, 19), groups(fileMenu, 1));
			assertEquals(activity.getString(R.string.audio_context_menu_track_info), find(fileMenu, 6).getTitle());
			List<MenuItem> streamMenu = contextMenu(activity, 2);
			assertEquals(Arrays.asList(1, 2, 3, 4, 6, 13, 14, 18, 19), groups(streamMenu, 2));
			// the position comes back through the chosen item: Play plays row 2
			assertTrue(activity.onContextItemSelected(find(streamMenu, 14)));
			// pump lets the queued PLAY reach the harness before playedIndex reads the recorded
			// intents.
			h.pump();
			assertEquals(2, playedIndex(h));
		}

		@Test
		public void shuffleAndRepeatModesAreKeptAndSurviveReopening() throws Exception
		{
			ActivityController<? extends Activity> controller = h.open(screen);
			Activity activity = controller.get();
			// Tapping row 0 first gives the player a playlist for the mode checks below to read.
			h.tap(activity, 0);
			// From the starting modes, one click on each indicator gives SHUFFLE and ONE_TRACK.
			// The menu item after that sets ALL_TRACKS directly.
			activity.findViewById(R.id.indicator_shuffle).performClick();
			activity.findViewById(R.id.indicator_repeat).performClick();
			Playlist list = h.service(AudioService.class).getPlaylist();
			assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
			assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
			shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
			// Every screen parameter reads the same prefs file, named from AudioActivity. Each
			// mode is stored as its enum's name.
			SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
			assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
			assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

			// the screen is left and the player goes away; a new screen takes the modes from the prefs
			h.closeScreen(controller);
			h.close();
			h = new AppHarness();
			// The screen is built by a new harness, so the tap below must take both modes from the
			// prefs.
			activity = h.open(screen).get();
			h.tap(activity, 0);
			list = h.service(AudioService.class).getPlaylist();
			assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
			assertTrue(menuItem(activity, R.id.shuffle_mode_on).isChecked());
			assertTrue(menuItem(activity, R.id.repeat_mode_all).isChecked());

			// Turning shuffle off through the menu must update the live playlist and also the
			// prefs read before the reopen.
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
			assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		}
	}

	/** The jobs of the screens whose list is expanded by their playlist manager. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class ExpandedScreens
	{
		/**
		 * Only the two expanding screens. Each of their full lists has five rows, the number that
		 * savedTracks and the player's list are checked against.
		 */
		@Parameters(name = "{0}")
		public static Collection<Object[]> screens()
		{
			return Arrays.asList(new Object[][] {
				{ "Audio372630", "Morning Chime,Sunrise Tone,Morning Radio," + MIX },
				{ "Audio372640", "Evening Bell,Sunset Tone,Evening Radio," + MIX } });
		}

		/**
		 * name is kept beside screen because the saved list's id and its file name are both built
		 * from it.
		 */
		private final String name;
		private final Class<? extends Activity> screen;
		private final String rows;
		private AppHarness h;

		public ExpandedScreens(String name, String rows) throws ClassNotFoundException
		{
			this.name = name;
			screen = Class.forName(P + name).asSubclass(Activity.class);
			this.rows = rows;
		}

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

		/** Saves a fresh list of one track, "Old Tone", as the screen's list file. */
		private void saveOneTrackList() throws IOException
		{
			String[] tone = { TONE };
			// The id ends in name without its first five characters; for Audio372630 that ending
			// is _372630. The title is P plus name. The test then expects the screen to accept
			// this file as its own list.
			Playlist saved = new Playlist.PlaylistBuilder(name + "/playlist_840631_495624_" + name.substring(5), P + name)
					.addTracks(tone, new String[] { "Old Tone" }, tone, new String[] { "file" }).build();
			// The file is saved as name + _playlist.json, which the screen's LOAD reads. It has
			// just been written, so it is fresh when the screen opens.
			new Playlist.PlaylistLoader(saved).save(h.app, name + "_playlist.json");
		}

		@Test
		public void refreshExpandsAgainWithSpinner() throws Exception
		{
			// a fresh saved list of one track is shown as it is
			saveOneTrackList();
			Activity activity = h.open(screen).get();
			// The saved one-track list replaces the screen's built-in rows, so only its single
			// title shows.
			assertEquals("Old Tone", shownTitles(activity));
			assertFalse(managerActions(h, screen).contains(managerAction(screen, "EXPAND")));

			// Clearing the record first means the check below demands exactly one EXPAND, caused
			// by Refresh alone.
			h.delivered.clear();
			shadowOf(activity).clickMenuItem(R.id.refresh);
			// While the expand runs, the Refresh item shows a ProgressBar as its action view.
			// After pump it must have no action view again.
			assertTrue(menuItem(activity, R.id.refresh).getActionView() instanceof ProgressBar);
			h.pump();
			assertEquals(Arrays.asList(managerAction(screen, "EXPAND")), managerActions(h, screen));
			assertEquals(rows, shownTitles(activity));
			assertNull(menuItem(activity, R.id.refresh).getActionView());
		}

		@Test
		public void aListExpandedAfterLeavingReachesThePlayer() throws Exception
		{
			saveOneTrackList();
			ActivityController<? extends Activity> controller = h.open(screen);
			// Tapping row 0 starts Old Tone, whose url is TONE, so the player has a current track
			// that the expanded list must keep.
			h.tap(controller.get(), 0);
			// the screen is gone when the expand it asked for ends; the player still gets the new list
			shadowOf(controller.get()).clickMenuItem(R.id.refresh);
			h.closeScreen(controller);
			// The expanded list must have all five tracks, with the current index pointing at the
			// track whose url is TONE.
			Playlist list = h.service(AudioService.class).getPlaylist();
			assertEquals(5, list.size());
			assertEquals(TONE, list.getItem(list.getCurrentIndex()).url);
		}

		private int savedTracks() throws IOException
		{
			// Reads the screen's list file directly, without its manager. load throws
			// FileNotFoundException if nothing was saved.
			Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
			file.load(h.app, name + "_playlist.json");
			return file.createPlaylist(h.app).size();
		}

		@Test
		public void listIsSavedOnLeaveAndLoadedOnReturn() throws Exception
		{
			ActivityController<? extends Activity> controller = h.open(screen);
			h.delivered.clear();
			// pause and then stop is the leave that triggers SAVE. pump lets the manager write the
			// file before savedTracks reads it.
			controller.pause().stop();
			h.pump();
			assertEquals(Arrays.asList(managerAction(screen, "SAVE")), managerActions(h, screen));
			// Five tracks shows that the screen saved the full list it shows: the built-in rows
			// plus the two added by the expand.
			assertEquals(5, savedTracks());
			controller.destroy();

			h.delivered.clear();
			Activity activity = h.open(screen).get();
			// On return LOAD must be the first manager action, and because the saved file is found
			// no EXPAND follows.
			assertEquals(managerAction(screen, "LOAD"), managerActions(h, screen).get(0));
			assertFalse(managerActions(h, screen).contains(managerAction(screen, "EXPAND")));
			assertEquals(rows, shownTitles(activity));
		}

		@Test
		public void leavingRightAfterRefreshSavesTheListOnce() throws Exception
		{
			ActivityController<? extends Activity> controller = h.open(screen);
			shadowOf(controller.get()).clickMenuItem(R.id.refresh);
			// left before the manager starts: the screen's save puts its list in the manager's slot
			controller.pause().stop();
			h.pump();
			// Only the resulting file is checked: it must hold the full five tracks, not the list
			// as it was before Refresh.
			assertEquals(5, savedTracks());
		}
	}

	static String managerAction(Class<? extends Activity> screen, String action)
	{
		// For Audio372630 and LOAD this gives P + "Audio372630.PlaylistManager.action.LOAD".
		return P + screen.getSimpleName() + ".PlaylistManager.action." + action;
	}

	/** The actions of the intents the screen's playlist manager was given, in order. */
	static List<String> managerActions(AppHarness h, Class<? extends Activity> screen)
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : h.delivered)
		{
			// An intent is kept only if its explicit component is the screen's class name +
			// _PlaylistManager. Every recorded intent must therefore carry a component, or this
			// throws.
			if (intent.getComponent().getClassName().equals(screen.getName() + "_PlaylistManager"))
			{
				actions.add(intent.getAction());
			}
		}
		return actions;
	}

	/** The TRACK_INDEX of the last PLAY the player was given. */
	static int playedIndex(AppHarness h)
	{
		// -2 means no PLAY was delivered and -1 means a PLAY had no TRACK_INDEX extra, so a failed
		// assertion shows which case happened.
		int index = -2;
		for (Intent intent : h.delivered)
		{
			if ((P + "audio.action.PLAY").equals(intent.getAction()))
			{
				index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
			}
		}
		return index;
	}

	/** The titles the list's rows show, comma separated. */
	static String shownTitles(Activity activity)
	{
		// findViewHolderForAdapterPosition gives null for a position with no bound view. This loop
		// relies on laidOut having bound every row.
		RecyclerView list = laidOut(activity);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			titles.append((i > 0) ? "," : "").append(((TextView) row.findViewById(R.id.row_title)).getText());
		}
		return titles.toString();
	}

	static MenuItem menuItem(Activity activity, int id)
	{
		// Reads from the toolbar's own menu, so the checked state and the action view are the ones
		// the screen set.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Long presses a row and returns the items of the context menu it opens. */
	static List<MenuItem> contextMenu(Activity activity, int position)
	{
		// performLongClick must report the press as handled. The menu's dialog is then the latest
		// one Robolectric tracked.
		assertTrue(row(activity, position).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		List<MenuItem> menu = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
		{
			menu.add((MenuItem) items.getItem(i));
		}
		dialog.dismiss();
		return menu;
	}

	/** The sorted group ids of a context menu, checking each item carries the row's position. */
	static List<Integer> groups(List<MenuItem> menu, int position)
	{
		List<Integer> groups = new ArrayList<>();
		for (MenuItem item : menu)
		{
			// Every item's id must equal the row position, because the chosen item is how the row
			// reaches onContextItemSelected.
			assertEquals(position, item.getItemId());
			groups.add(item.getGroupId());
		}
		// Sorting makes the comparison ignore the order in which the menu lists its items.
		Collections.sort(groups);
		return groups;
	}

	/**
	 * Returns the first item in the given group, and fails the test instead of returning null.
	 */
	static MenuItem find(List<MenuItem> menu, int group)
	{
		for (MenuItem item : menu)
		{
			if (item.getGroupId() == group)
			{
				return item;
			}
		}
		throw new AssertionError("no group " + group);
	}
}
