/*
 * Plays tracks through each playlist screen and checks AudioService state against the screen's
 * controls. Each test opens screens through open(), which records their controllers so tearDown
 * can close them before the harness. The helpers wrap a click, menu pick or clock advance with a
 * pump, so services have handled everything before assertions run. Track length comes from the
 * media info provider: 1000 ms unless tracksLast changes it, so clock(1000) reaches a track's end.
 * assertPlaying ties the service's current index and item to the adapter's item at that position.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.TONE;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.adapter;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.groupItem;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playback jobs on each of the three screens: the control bar, a tap on a track,
 * repeat and shuffle at the end of a track, autoplay from the start intent and after a download,
 * and player errors.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return AppHarness.screens();
	}

	private final Class<? extends Activity> screen;
	/**
	 * Every screen the test opened; a test that stops a screen itself removes it from this list.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private AppHarness h;
	private Activity activity;

	public PlaybackJobsTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp()
	{
		h = new AppHarness();
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager outlives the test: a screen left registered would hear the next test
		for (ActivityController<? extends Activity> controller : opened)
		{
			h.closeScreen(controller);
		}
		h.close();
	}

	@Test
	public void tapPlaysTrackAndControlBarShowsTitleTimesAndPause()
	{
		// 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so the total shows as
		// 1:02:05.
		tracksLast(3725000);
		open(screen, null);
		tap(1);
		assertPlaying(1);
		assertEquals(item(1).title, text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:02:05", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		// 2000 ms on the main looper clock moves the shown position to 0:02.
		clock(2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksTimeAndPlayResumesSameTrack()
	{
		open(screen, null);
		tap(0);
		// The pause comes after 300 ms of clock, so the kept position is at least 300.
		clock(300);
		click(R.id.pause);
		AudioService service = service();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		int position = service.getPosition();
		assertTrue(position >= 300);
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		View time = activity.findViewById(R.id.time_current);
		Set<Integer> seen = new HashSet<>();
		// Over two 500 ms ticks while paused, the time must be seen both visible and invisible,
		// and the position must not move.
		for (int tick = 0; tick < 2; tick++)
		{
			clock(500);
			seen.add(time.getVisibility());
		}
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
		assertEquals(position, service.getPosition());
		click(R.id.play);
		assertPlaying(0);
		assertTrue(service.getPosition() >= position);
		assertTrue(visible(R.id.pause));
		// Once play resumes, the time stays visible after another tick.
		clock(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopFromOptionsMenuThenPlayStartsTheTrackAgain()
	{
		open(screen, null);
		tap(1);
		// After a stop from the options menu the service holds no track, yet play starts index 1
		// again.
		shadowOf(activity).clickMenuItem(R.id.stop);
		h.pump();
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertFalse(service().hasTrack());
		assertTrue(visible(R.id.play));
		click(R.id.play);
		assertPlaying(1);
	}

	@Test
	public void nextAndPreviousMoveToTheNeighbourTrack()
	{
		open(screen, null);
		tap(0);
		click(R.id.next);
		assertPlaying(1);
		assertEquals(item(1).title, text(R.id.track_title));
		click(R.id.prev);
		assertPlaying(0);
		assertEquals(item(0).title, text(R.id.track_title));
	}

	@Test
	public void seekBarDragMovesThePlayerAndTheTime()
	{
		tracksLast(120000);
		open(screen, null);
		tap(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would (fromUser true) with 61000 ms, which formats as
		// 1:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		h.pump();
		assertEquals(61000, service().getPosition());
		assertEquals("1:01", text(R.id.time_current));
		assertPlaying(0);
	}

	@Test
	public void endOfTrackFollowsRepeatMode()
	{
		open(screen, null);
		// Index of the last track, the point where repeat all wraps and repeat off stops.
		int last = service().getPlaylist().size() - 1;
		menu(R.id.repeat_mode_all);
		tap(last);
		// With 1000 ms tracks: repeat all wraps from the last track to 0, repeat single restarts 0
		// near its start, and repeat off then moves on to 1.
		clock(1000);
		assertPlaying(0);
		menu(R.id.repeat_mode_single);
		clock(1000);
		assertPlaying(0);
		assertTrue(service().getPosition() < 500);
		menu(R.id.repeat_mode_off);
		clock(1000);
		assertPlaying(1);
		tap(last);
		// From the last track with repeat off, playback stops on the last index and the play
		// button shows.
		clock(1000);
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals(last, service().getPlaylist().getCurrentIndex());
		assertTrue(visible(R.id.play));
	}

	@Test
	public void endOfTrackFollowsShuffleOrder()
	{
		open(screen, null);
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		tap(0);
		Playlist list = service().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		// One index per track length; with repeat all each index appears once and the round ends
		// back on 0, where it began.
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
		{
			clock(1000);
			played.add(service().getPlaylist().getCurrentIndex());
		}
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals(list.size(), new HashSet<>(played).size());
		assertEquals(Integer.valueOf(0), played.get(list.size() - 1));
		// the order played is the list's own play order
		list.setCurrentIndex(0);
		for (int i = 0; i < list.size(); i++)
		{
			assertEquals(played.get(i), Integer.valueOf(list.advance(Playlist.AddTrigger.MANUAL)));
		}
	}

	@Test
	public void autoPlayTrackExtraStartsThatTrack()
	{
		// AutoPlayTrack is an int extra holding the position to play as the screen opens.
		open(screen, new Intent(h.app, screen).putExtra("AutoPlayTrack", 1));
		assertPlaying(1);
		assertEquals(item(1).title, text(R.id.track_title));
	}

	@Test
	public void downloadAndPlayStartsTheDownloadedTrack()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(screen, null);
		downloadAndPlay(1);
		h.pump();
		assertPlaying(1);
		// After the download the service plays the local copy, not a stream.
		assertFalse(service().isStreaming());
	}

	@Test
	public void downloadAndPlayLoadsItsListWhenTheServiceHoldsAnother()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<? extends Activity> first = open(screen, null);
		String listId = service().getPlaylist().id;
		AudioItem wanted = item(1);
		downloadAndPlay(1);
		// the download is still running while the user plays another screen's list
		List<Intent> download = new ArrayList<>();
		Intent next;
		while ((next = h.shadowApp.getNextStartedService()) != null)
		{
			download.add(next);
		}
		// The first screen is paused and stopped but not destroyed, and is removed from opened so
		// tearDown leaves it alone.
		first.pause().stop();
		opened.remove(first);
		// Picks a screen other than the current one, so the service's playlist id changes.
		open(screen == Audio372652.class ? Audio372630.class : Audio372652.class, null);
		tap(0);
		assertNotEquals(listId, service().getPlaylist().id);
		// Delivering the held intents must bring back the first screen's list and play the wanted
		// track from its local copy.
		for (Intent intent : download)
		{
			h.deliver(intent);
		}
		h.pump();
		AudioService service = service();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(listId, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.getCurrentItem().matches(wanted));
		assertFalse(service.isStreaming());
	}

	@Test
	public void playerErrorsShowInTheTitle()
	{
		// Opening TONE throws, so the tap on row 1 leaves playback stopped with the exception's
		// message as the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TONE), new IOException("Cannot open tone"));
		open(screen, null);
		tap(1);
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals("Cannot open tone", text(R.id.track_title));
		ShadowMediaPlayer.setMediaInfoProvider(source ->
		{
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			// An error at 500 ms into a 1000 ms track; clock(600) makes it fire, and the title
			// shows both codes as "Playback error (1, -1004)".
			info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		tap(0);
		clock(600);
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals("Playback error (1, -1004)", text(R.id.track_title));
		assertTrue(visible(R.id.play));
	}

	private ActivityController<? extends Activity> open(Class<? extends Activity> type, Intent start)
	{
		ActivityController<? extends Activity> controller = h.open(type, start);
		opened.add(controller);
		activity = controller.get();
		return controller;
	}

	private AudioService service()
	{
		return h.service(AudioService.class);
	}

	/** Every track gets this length instead of the harness's 1000 ms. */
	private static void tracksLast(int millis)
	{
		// Static for the player, so it holds for the rest of the test, until the next harness sets
		// the 1000 ms provider again.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	private void clock(int millis)
	{
		// Moves the clock, then pumps so services started by what fell due are handled.
		h.idleFor(millis);
		h.pump();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		h.pump();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		h.pump();
	}

	private void tap(int position)
	{
		h.tap(activity, position);
	}

	private AudioItem item(int position)
	{
		return adapter(activity).getItem(position);
	}

	/** Chooses "Download and play" (group 11) in the row's context menu; the download waits for a pump. */
	private void downloadAndPlay(int position)
	{
		// Builds the row's context menu directly rather than through a dialog; the chosen item's
		// id must equal the row position.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		MenuItem download = groupItem(menu, 11);
		assertEquals(position, download.getItemId());
		activity.onContextItemSelected(download);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(int index)
	{
		AudioService service = service();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		// Compares the service's current item with the adapter's item at the same index.
		assertTrue(service.getCurrentItem().matches(item(index)));
	}
}
