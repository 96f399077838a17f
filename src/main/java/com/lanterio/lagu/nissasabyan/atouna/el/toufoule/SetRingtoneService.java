/*
 * onHandleIntent reads the item, folder and type. For anything but a live stream it calls
 * setSound, which opens the asset or downloaded file and passes the stream to storeSound.
 * storeSound writes the copy and inserts the media store row: from Android 10 the media store does
 * this itself, and before that a direct file write plus the DATA path does. setSound then makes
 * the returned uri the default. Every outcome, an exception included, ends in exactly one local
 * broadcast, RINGTONE_SET or ERROR.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies the asset or the
 * downloaded copy to the public Ringtones / Notifications / Alarms folder, adds it to the media
 * store flagged for that use, makes it the default, then broadcasts RINGTONE_SET (or ERROR).
 * Started with an explicit intent carrying AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.";

	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without this extra, the track becomes the phone ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean done = false;
		if (item != null && !item.type.isLiveStream())
		{
			try
			{
				done = setSound(item, folder, type);
			}
			catch (IOException | SecurityException e)
			{
				// SecurityException covers, for example, an app that may not write system
				// settings, which setActualDefaultRingtoneUri needs.
				done = false;
			}
		}
		Intent result = new Intent(done ? RINGTONE_SET : ERROR);
		// A local receiver must list CATEGORY_DEFAULT in its filter, because every category of the
		// intent has to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the item's local audio and installs it as the default sound of the type; false when
	 * there is no local audio or the media store refused it.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		InputStream in;
		String fileName;
		if (item.isAsset())
		{
			in = getAssets().open(AudioService.assetPath(folder, item.url));
			// The file name is the last path segment of the url, and its extension later picks the
			// MIME type.
			fileName = new File(item.url).getName();
		}
		else
		{
			String cachedPath = AudioService.getDownloadedPath(item.url);
			if (cachedPath == null)
			{
				// Nothing has been opened yet, so returning before the try below leaves nothing
				// open.
				return false;
			}
			File cached = new File(cachedPath);
			in = new FileInputStream(cached);
			fileName = cached.getName();
		}

		try
		{
			Uri uri = storeSound(in, fileName, item.title, type);
			if (uri == null)
			{
				return false;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return true;
		}
		finally
		{
			// Closes the input on every path, including a failed copy or a null uri.
			in.close();
		}
	}

	/**
	 * Copies the audio into the public folder of the type and adds it to the media store flagged
	 * for that use. From Android 10 the media store names and writes the file itself.
	 */
	private Uri storeSound(InputStream in, String fileName, String title, int type) throws IOException
	{
		// Example: song.mp3 gives mp3 and so audio/mpeg; an unknown extension leaves MIME_TYPE
		// null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// At most one flag is true; a type other than these three sets none and is filed under
		// Ringtones.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
			// The row is inserted first to get a uri to write to; if insert returns null, nothing
			// is written and setSound reports failure.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null)
			{
				copy(in, getContentResolver().openOutputStream(uri));
			}
			return uri;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
		dir.mkdirs();
		File target = new File(dir, fileName);
		// A file of the same name in the folder is overwritten.
		copy(in, new FileOutputStream(target));
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Leaves in open, because setSound closes it.
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			out.close();
		}
	}

	private static String directoryFor(int type)
	{
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			return Environment.DIRECTORY_NOTIFICATIONS;
		}
		if (type == RingtoneManager.TYPE_ALARM)
		{
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}
}
