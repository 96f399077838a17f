/*
 * Fetches one url into one file per request and reports each step as a local broadcast carrying
 * the url and the cache filename. Requests run in arrival order on the single IntentService
 * thread, while onStartCommand sees a CANCEL on the main thread as soon as it arrives, records its
 * timestamp per url under lock and raises cancelRequested if that url is the one downloading.
 * onHandleIntent publishes runningUri and checks the recorded cancel time before calling download,
 * and copy polls cancelRequested between buffers. An existing target file without OVERWRITE is
 * reported as DOWNLOADED without any fetch.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads remote files for AudioCacheService, one request at a time on its worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. A CANCEL
 * request stops a queued or running download of its url that was requested no later than it.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
	private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	// Least time between two PROGRESS broadcasts of one download
	private static final long PROGRESS_INTERVAL_MS = 500;

	// Guards cancelTimes, runningUri and runningTimestamp (worker thread and main thread)
	private final Object lock = new Object();
	// Time of the latest CANCEL by url
	private final Map<String, Long> cancelTimes = new HashMap<>();
	/**
	 * Url and request time of the download on the worker thread; runningUri is null between
	 * requests, so a CANCEL then only gets recorded.
	 */
	private String runningUri;
	private long runningTimestamp;
	// Set when the running download is to stop
	private volatile boolean cancelRequested;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here, on the main thread, so it reaches a download that is running. It is
	 * still queued like every request, so the service stops after its last request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A CANCEL without a timestamp counts as sent now, so it reaches every earlier request
			// for its url.
			long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			synchronized (lock)
			{
				// Recorded even when nothing runs, so a queued request of this url stamped no
				// later is skipped when dequeued; entries are never removed, so the latest cancel
				// per url stays in force.
				cancelTimes.put(fromUri, timestamp);
				// Example: request stamped 1000 is running and a cancel stamped 1200 arrives, 1000
				// <= 1200, so it stops; a request re-sent at 1500 is not affected.
				if (null != fromUri && fromUri.equals(runningUri) && runningTimestamp <= timestamp)
				{
					cancelRequested = true;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A request without a timestamp gets 0, so any recorded cancel for its url cancels it.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		synchronized (lock)
		{
			runningUri = fromUri;
			runningTimestamp = timestamp;
			Long cancelTime = cancelTimes.get(fromUri);
			// Example: cancel recorded at 1200; a request stamped 1000 starts cancelled, one
			// stamped 1300 runs normally.
			cancelRequested = null != cancelTime && timestamp <= cancelTime;
		}
		try
		{
			download(intent, fromUri);
		}
		finally
		{
			// Cleared in finally, so a cancel aimed at this download cannot carry over into the
			// next request, even when download throws.
			synchronized (lock)
			{
				runningUri = null;
				cancelRequested = false;
			}
		}
	}

	private void download(Intent request, String fromUri)
	{
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		// Cancelled before any network access: CANCELLED is sent without a DOWNLOADING before it.
		if (cancelRequested)
		{
			send(newBroadcast(BROADCAST_CANCELLED, fromUri, filename));
			return;
		}
		File file = new File(toPath);
		// Without OVERWRITE an existing file is reused as is and DOWNLOADED goes out with no
		// DOWNLOADING first.
		if (file.exists() && ! request.getBooleanExtra(EXTRA_OVERWRITE, false))
		{
			sendDownloaded(request, fromUri, toPath, filename);
			return;
		}

		Intent downloading = newBroadcast(BROADCAST_DOWNLOADING, fromUri, filename);
		downloading.putExtra(EXTRA_TO_PATH, toPath);
		send(downloading);

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (null != accept)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode performs the request; any status outside 200..299 ends in ERROR with
			// a message such as "HTTP 404", before the file is opened.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				sendError(fromUri, filename, "HTTP " + code);
				return;
			}
			String mimeType = mimeTypeOf(connection.getContentType());
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Compared with the normalised type from mimeTypeOf, so list entries must be lower
			// case and without parameters; a missing Content-Type gives "", which only an empty
			// entry matches.
			if (null != unacceptable && unacceptable.contains(mimeType))
			{
				sendError(fromUri, filename, "Unacceptable content type: " + mimeType);
				return;
			}
			// getContentLength is -1 when the length is unknown; clamped so PROGRESS then reports
			// 0 total bytes.
			long total = Math.max(0, connection.getContentLength());
			// copy returns false only on cancel; a read or write failure throws IOException and
			// ends as ERROR below.
			if (copy(connection.getInputStream(), file, fromUri, toPath, filename, total))
			{
				sendDownloaded(request, fromUri, toPath, filename);
			}
			else
			{
				send(newBroadcast(BROADCAST_CANCELLED, fromUri, filename));
			}
		}
		catch (IOException e)
		{
			sendError(fromUri, filename, e.toString());
		}
		finally
		{
			if (null != connection)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Writes the body to the file, sending PROGRESS now and then. Returns false when cancelled. The
	 * partial file is deleted when cancelled or failed.
	 */
	private boolean copy(InputStream in, File file, String fromUri, String toPath, String filename, long total) throws IOException
	{
		boolean complete = false;
		// Opening the stream truncates an existing file, which is how OVERWRITE replaces it.
		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[16384];
			long downloaded = 0;
			// lastProgress starting at 0 makes the first chunk always send PROGRESS; after that at
			// most one goes out per 500 ms.
			long lastProgress = 0;
			int count;
			while ((count = in.read(buffer)) >= 0)
			{
				// Checked after each read, so a cancel takes effect within one chunk of up to
				// 16384 bytes, and the chunk just read is not written.
				if (cancelRequested)
				{
					return false;
				}
				out.write(buffer, 0, count);
				downloaded += count;
				long now = System.currentTimeMillis();
				if (now - lastProgress >= PROGRESS_INTERVAL_MS)
				{
					lastProgress = now;
					Intent progress = newBroadcast(BROADCAST_PROGRESS, fromUri, filename);
					progress.putExtra(EXTRA_TO_PATH, toPath);
					progress.putExtra(EXTRA_PROGRESS_BYTES, downloaded);
					progress.putExtra(EXTRA_TOTAL_BYTES, total);
					send(progress);
				}
			}
			// A cancel arriving after the last read still counts, so even a fully written file is
			// deleted and CANCELLED is sent.
			complete = ! cancelRequested;
			return complete;
		}
		finally
		{
			// Runs on return false and on IOException alike; complete is true only on the success
			// path, so in every other case the partial file is removed.
			in.close();
			out.close();
			if ( ! complete)
			{
				file.delete();
			}
		}
	}

	// "text/html; charset=UTF-8" gives "text/html"; null gives ""
	private static String mimeTypeOf(String contentType)
	{
		if (null == contentType)
		{
			return "";
		}
		int end = contentType.indexOf(';');
		return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.ROOT);
	}

	private void sendDownloaded(Intent request, String fromUri, String toPath, String filename)
	{
		Intent downloaded = newBroadcast(BROADCAST_DOWNLOADED, fromUri, filename);
		downloaded.putExtra(EXTRA_TO_PATH, toPath);
		downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// Copied onto DOWNLOADED only when the request carried one.
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (null != autoplayIntent)
		{
			downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		send(downloaded);
	}

	private void sendError(String fromUri, String filename, String message)
	{
		Intent error = newBroadcast(BROADCAST_ERROR, fromUri, filename);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(error);
	}

	private static Intent newBroadcast(String action, String fromUri, String filename)
	{
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT plus the url and cache filename, so a receiver
		// can tell which entry it concerns.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
		return intent;
	}

	private void send(Intent intent)
	{
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
