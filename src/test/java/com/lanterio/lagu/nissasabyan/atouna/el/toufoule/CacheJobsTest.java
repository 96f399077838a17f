/*
 * Checks the offline-copy work end to end. OnEachScreen runs once per playlist screen with
 * external storage mounted, recording every data source the media player is given. It picks
 * context menu groups on the row of the first FILE track and asserts the row status, the files on
 * disk, the download notification and what AudioService plays. CacheRules calls AudioCacheService
 * directly and covers refused downloads, early exits, forced downloads, a download requested
 * before selectFile, and a merged AudioCacheMap saved and loaded. Both build an AppHarness before
 * each test and close it afterwards.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.P;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.TONE;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.broadcastFilter;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.pickContextItem;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.position;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.rowStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The screens' offline-copy jobs through AudioCacheService, then the cache rules they rest
 * on.
 */
@RunWith(Enclosed.class)
public class CacheJobsTest
{
	/** The cache service's download notification, shown while it is in the foreground. */
	static Notification downloadNotification()
	{
		// Looks the notification up by its id; null means none is posted at that moment.
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	/** The jobs, the same on each screen. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class OnEachScreen
	{
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens()
		{
			return AppHarness.screens();
		}

		private final Class<? extends Activity> screen;
		/**
		 * Every data source given to the media player, in order; the last entry is what the most
		 * recent play used.
		 */
		private final List<DataSource> played = new ArrayList<>();
		private AppHarness h;
		private ActivityController<? extends Activity> controller;
		private Activity activity;
		/**
		 * Adapter position of the screen's first FILE track, the row every job acts on; open()
		 * sets it again after a reopen.
		 */
		private int tone;

		public OnEachScreen(Class<? extends Activity> screen)
		{
			this.screen = screen;
		}

		@Before
		public void setUp()
		{
			h = new AppHarness();
			// Reported as mounted for every test in this class, before the screen opens.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Replaces the harness's provider so each source is also recorded, keeping the same
			// 1000 ms length.
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
			{
				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource source)
				{
					played.add(source);
					return new ShadowMediaPlayer.MediaInfo(1000, 0);
				}
			});
			open();
		}

		@After
		public void tearDown()
		{
			// The screen is closed before the harness, so its receivers go before the broadcast
			// manager is reset.
			h.closeScreen(controller);
			h.close();
		}

		@Test
		public void downloadsATrackThatThenPlaysFromItsLocalCopy()
		{
			// The notification is checked before pumping, while the download intent still waits in
			// the queue; after the pump the row shows the downloaded status and the notification
			// is gone.
			pickContextItem(activity, tone, 12);
			assertNotNull(downloadNotification());
			h.pump();

			assertEquals(activity.getString(R.string.row_downloaded), rowStatus(activity, tone));
			assertNull(downloadNotification());
			String copy = cache().getFilePath(TONE);
			assertTrue(new File(copy).exists());
			// With no active network the tap must play the local file, so the last recorded source
			// equals the copy's path.
			shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			h.tap(activity, tone);
			assertEquals(DataSource.toDataSource(copy), played.get(played.size() - 1));
			assertTrue(h.service(AudioService.class).isPlaying());
		}

		@Test
		public void downloadsATrackAndPlaysItWhenDone()
		{
			// Group 11 must start playback once the download finishes, with the last recorded
			// source being the cached path of TONE.
			pickContextItem(activity, tone, 11);
			h.pump();

			AudioService audio = h.service(AudioService.class);
			assertTrue(audio.isPlaying());
			assertEquals(TONE, audio.getCurrentItem().url);
			assertEquals(DataSource.toDataSource(cache().getFilePath(TONE)), played.get(played.size() - 1));
		}

		@Test
		public void cancelsAQueuedDownload()
		{
			pickContextItem(activity, tone, 12);
			pickContextItem(activity, tone, 13);
			// the cancel reaches the downloader while the download still waits in its queue, so
			// it is handed over first
			List<Intent> started = new ArrayList<>();
			for (Intent intent; (intent = h.shadowApp.getNextStartedService()) != null;)
			{
				// CANCEL intents are inserted at the front and all others appended, so a queue of
				// [download, cancel] is delivered as [cancel, download].
				started.add(intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL") ? 0 : started.size(), intent);
			}
			for (Intent intent : started)
			{
				h.deliver(intent);
			}
			h.pump();

			// The cancelled download leaves a CANCELLED entry, no file, an empty row status and no
			// notification.
			assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(TONE).state);
			assertFalse(new File(cache().getFilePath(TONE)).exists());
			assertEquals("", rowStatus(activity, tone));
			assertNull(downloadNotification());
		}

		@Test
		public void deletesTheDownloadedCopy()
		{
			pickContextItem(activity, tone, 12);
			h.pump();
			String copy = cache().getFilePath(TONE);
			assertTrue(new File(copy).exists());

			// After this second pick and a pump, the copy is gone and the row status is empty
			// again.
			pickContextItem(activity, tone, 19);
			h.pump();
			assertFalse(new File(copy).exists());
			assertEquals("", rowStatus(activity, tone));
		}

		@Test
		public void rewindsAKeptPosition()
		{
			// Playing TONE for 400 ms and then switching to the ASSET track makes the cache keep a
			// non-zero position for TONE.
			h.tap(activity, tone);
			h.idleFor(400);
			h.tap(activity, position(activity, AudioItem.Type.ASSET));
			assertTrue(cache().getCacheItem(TONE).position > 0);

			// The position is reset to 0 at once, without a pump.
			pickContextItem(activity, tone, 18);
			assertEquals(0, cache().getCacheItem(TONE).position);
		}

		@Test
		public void cacheStateSurvivesLeavingAndReopeningTheApp()
		{
			pickContextItem(activity, tone, 12);
			h.pump();
			h.tap(activity, tone);
			h.idleFor(400);
			h.tap(activity, position(activity, AudioItem.Type.ASSET));
			// The position kept after 400 ms of play on the downloaded copy, compared after the
			// restart.
			int kept = cache().getCacheItem(TONE).position;
			assertTrue(kept > 0);

			h.closeScreen(controller);
			h.close();
			// the save the cache service starts as it stops
			h.pump();
			// a fresh process: new services, no maps in memory
			h = new AppHarness();
			open();
			assertEquals(activity.getString(R.string.row_downloaded), rowStatus(activity, tone));
			assertTrue(cache().getCacheItem(TONE).available);
			assertEquals(kept, cache().getCacheItem(TONE).position);
		}

		private AudioCacheService cache()
		{
			return h.service(AudioCacheService.class);
		}

		private void open()
		{
			controller = h.open(screen);
			activity = controller.get();
			tone = position(activity, AudioItem.Type.FILE);
		}
	}

	/** Rules of the cache service and its helpers that the jobs rest on. */
	@RunWith(RobolectricTestRunner.class)
	public static class CacheRules
	{
		private AppHarness h;
		private AudioCacheService cache;

		@Before
		public void setUp()
		{
			h = new AppHarness();
			cache = h.service(AudioCacheService.class);
		}

		@After
		public void tearDown()
		{
			h.close();
		}

		@Test
		public void aRefusedDownloadReportsItsMessageAndLeavesNoFile()
		{
			// Each rule test selects the same cache file name and pumps before acting, except the
			// one that requests a download first.
			cache.selectFile("audio_cache.dat");
			h.pump();
			final List<Intent> errors = new ArrayList<>();
			LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					errors.add(intent);
				}
			}, broadcastFilter(P + "AudioCache.broadcast.ERROR"));
			// A page the server answers with text/html; the download must be refused with a
			// message naming that type.
			String page = "http://localhost:8765/7.html";

			// The request is accepted, so the call returns true; the refusal comes only when the
			// download runs during the pump.
			assertTrue(cache.downloadDefault(page));
			h.pump();
			assertEquals(1, errors.size());
			assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
			assertEquals(page, errors.get(0).getStringExtra(P + "extra.FILE"));
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
			assertFalse(new File(cache.getFilePath(page)).exists());
			assertNull(downloadNotification());
		}

		@Test
		public void earlyExitsLeaveNoForegroundAndACachedTrackStillAutoplays()
		{
			cache.selectFile("audio_cache.dat");
			h.pump();
			ConnectivityManager network = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = network.getActiveNetworkInfo();
			// With no active network downloadDefault returns false and posts no notification; an
			// empty URL also returns false.
			shadowOf(network).setActiveNetworkInfo(null);
			assertFalse(cache.downloadDefault(TONE));
			assertFalse(cache.downloadDefault(""));
			assertNull(downloadNotification());

			shadowOf(network).setActiveNetworkInfo(online);
			assertTrue(cache.downloadDefault(TONE));
			h.pump();
			assertTrue(cache.getCacheItem(TONE).available);
			assertNull(downloadNotification());

			Intent play = new Intent(P + "audio.action.PLAY", null, h.app, AudioService.class);
			// For a copy already cached, the call returns true and the PendingIntent's PLAY intent
			// is started after a looper idle alone, with no pump and no notification.
			assertTrue(cache.downloadFile(TONE, false, true, PendingIntent.getService(h.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
			h.idle();
			// filterEquals compares action, data, type, component and categories, and ignores
			// extras.
			assertTrue(play.filterEquals(h.shadowApp.getNextStartedService()));
			assertNull(downloadNotification());
		}

		@Test
		public void aForcedDownloadReplacesAStaleCopyAndAPlainOneKeepsIt() throws IOException
		{
			cache.selectFile("audio_cache.dat");
			h.pump();
			cache.downloadDefault(TONE);
			h.pump();
			File copy = new File(cache.getFilePath(TONE));
			// Overwrites the downloaded copy with 5 bytes, the length of "stale" in UTF-8.
			FileOutputStream out = new FileOutputStream(copy);
			out.write("stale".getBytes("UTF-8"));
			out.close();

			cache.downloadDefault(TONE);
			h.pump();
			// A plain downloadDefault leaves the 5-byte file as it is.
			assertEquals(5, copy.length());
			// With true as its first flag, downloadFile replaces the copy, so its length matches
			// the server's file again.
			cache.downloadFile(TONE, true, false, null);
			h.pump();
			assertEquals(new File("stubs/server/files/tone.mp3").length(), copy.length());
		}

		@Test
		public void aDownloadStartedBeforeTheFirstSelectFileIsKept()
		{
			// The download is requested before selectFile, and both are handled in one pump; the
			// result must still reach the map stored under that file name.
			cache.downloadDefault(TONE);
			cache.selectFile("audio_cache.dat");
			h.pump();

			assertTrue(cache.getCacheItem(TONE).available);
			assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isAvailable(TONE));
			assertNull(downloadNotification());
		}

		@Test
		public void aMergedMapSurvivesSaveAndLoad() throws Exception
		{
			// Key a is in both maps, b only in this one, and c in neither; after the merge and a
			// reload, a carries every recorded value (position 700, not 5), b keeps ERROR, and c
			// has no entry.
			AudioCacheMap map = new AudioCacheMap(null);
			map.setState("a", CacheItem.CacheState.QUEUED);
			map.setPosition("a", 5);
			map.setState("b", CacheItem.CacheState.ERROR);
			AudioCacheMap recorded = new AudioCacheMap(null);
			recorded.setPath("a", "/cache/a.mp3");
			recorded.setAvailable("a", true);
			recorded.setState("a", CacheItem.CacheState.DOWNLOADED);
			recorded.setPosition("a", 700);
			recorded.setProgress("a", 100);
			map.mergeFrom(recorded);
			// Saved under its own file name so audio_cache.dat is left alone.
			map.save(h.app, "merged.dat");

			AudioCacheMap loaded = AudioCacheMap.load(h.app, "merged.dat");
			CacheItem a = loaded.getItem("a");
			assertTrue(a.available);
			assertEquals("/cache/a.mp3", a.filePath);
			assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
			assertEquals(700, a.position);
			assertEquals(100, a.progress);
			assertEquals(CacheItem.CacheState.ERROR, loaded.getItem("b").state);
			assertFalse(loaded.hasEntry("c"));
		}
	}
}
