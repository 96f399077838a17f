/*
 * Runs the ringtone and share entries of each screen's menus against a fresh AppHarness and a
 * freshly opened screen. Results are read from what Robolectric records: started activities,
 * permission requests, content resolver inserts, toasts and the default sound settings. The sound
 * test plays the whole permission flow by hand, in a fixed order: deny both permissions, confirm
 * the dialog, answer the settings screen, then answer the storage request. open closes any
 * previous screen first, so only one controller is ever live and tearDown closes the last one.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.adapter;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.pickContextItem;
import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * On each screen: the track context menu sets a track as ringtone, notification or alarm
 * sound through the permission flow, refuses a live stream, and "Share" (context and options
 * menu) sends the text the screen builds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// Each row of AppHarness.screens holds a single screen class, which the constructor
		// receives.
		return AppHarness.screens();
	}

	private final Class<? extends Activity> screen;
	private AppHarness h;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public RingtoneShareTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp()
	{
		h = new AppHarness();
		// External storage is marked mounted before the first screen opens. The sounds set later
		// must land in MediaStore's external audio collection.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
	}

	@After
	public void tearDown()
	{
		h.closeScreen(controller);
		h.close();
	}

	/** Opens the screen afresh (closing the one before), as the user does. */
	private void open()
	{
		if (controller != null)
		{
			h.closeScreen(controller);
		}
		controller = h.open(screen);
		activity = controller.get();
	}

	@Test
	public void setsTheAssetTrackAsEachDefaultSoundThroughThePermissionFlow()
	{
		// Both arrays are indexed by group - 1: context menu groups 1, 2 and 3 set the ringtone,
		// the notification sound and the alarm sound.
		int[] soundTypes = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		for (int group = 1; group <= 3; group++)
		{
			// an Activity takes one permission request at a time, so each entry gets a fresh screen
			if (group > 1)
			{
				open();
			}
			// Both permissions are refused at the start of every round, so each round runs the
			// full flow from the confirm dialog on.
			setCanWriteSettings(false);
			shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			pickContextItem(activity, position(activity, AudioItem.Type.ASSET), group);

			// write settings first: the confirm dialog leads to the system screen and back
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
					.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			h.idle();
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			// The settings screen must be requested with code 50, and receiveResult sends the
			// result back under that request.
			assertEquals(50, settings.requestCode);
			// Write settings are allowed before the result arrives, as if the user had granted
			// them on the system screen.
			setCanWriteSettings(true);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

			// then the storage permission
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
			shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The grant goes to the shadow first and is then reported to the activity, which
			// continues the flow from that result.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
			h.pump();

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(h.app, soundTypes[group - 1]);
			assertNotNull(sound);
			assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(h.app.getContentResolver()).getInsertStatements();
			// The app's resolver keeps every round's insert, so round n sees n inserts and checks
			// only the newest.
			assertEquals(group, inserts.size());
			ContentValues entry = inserts.get(group - 1).getContentValues();
			for (String flag : flags)
			{
				// Only the flag of this round's sound type may be true. getAsBoolean gives null
				// for a missing key, so the other two flags must be present and false.
				assertEquals(flag, flag.equals(flags[group - 1]), entry.getAsBoolean(flag));
			}
		}
	}

	@Test
	public void refusesALiveStream()
	{
		shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Group 1 is chosen on the stream row with storage already granted, so any refusal can
		// only come from the track type.
		pickContextItem(activity, position(activity, AudioItem.Type.STREAM), 1);
		h.pump();

		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		// The refusal must leave the ringtone unset, not merely report an error.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void sharesATrackFromTheContextMenu()
	{
		int asset = position(activity, AudioItem.Type.ASSET);
		// Group 4 is the share entry. The shared text must name the asset row's title.
		pickContextItem(activity, asset, 4);

		assertShared(activity.getString(R.string.listening_to, adapter(activity).getItem(asset).title));
	}

	@Test
	public void sharesWhatIsPlayingFromTheOptionsMenu()
	{
		int asset = position(activity, AudioItem.Type.ASSET);
		// The options-menu share uses the playing track, so the asset row is tapped first.
		h.tap(activity, asset);
		shadowOf(activity).clickMenuItem(R.id.share);

		assertShared(activity.getString(R.string.listening_to, adapter(activity).getItem(asset).title));
	}

	private void assertShared(String text)
	{
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private void setCanWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the mode for this app's uid and package, and the assert confirms that canWrite now
		// reports the value.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(h.app));
	}
}
