/*
 * doInBackground makes two HTTP GETs on the stream's host. readStatusPage fetches /7.html, and
 * readGenre reads the stream's own response headers. parseStatusLine then combines both into a
 * ShoutcastInfo. Any network failure or non-200 answer becomes ERROR_IO, and a page that does not
 * parse becomes ERROR_NOT_STATUS_PAGE. onPostExecute gets either the info or the Integer code,
 * routes it to the listener, and runs onFailure only on errors.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the state of a SHOUTcast v1 live stream: its /7.html status page (listeners, status,
 * bitrate, current song) and its icy-genre header, and reports it to a listener on the main
 * thread.
 */
class RemoteMetadataTask extends AsyncLoader<String>
{
	/**
	 * Receives the stream info, or the stream url and an error code (-1 the server could not be
	 * read, -3 the status page is not a SHOUTcast v1 status line).
	 */
	public interface ResultListener
	{
		void onLoaded(ShoutcastInfo info);

		void onUrlError(String url, int errorCode);
	}

	static final int ERROR_IO = -1;
	static final int ERROR_NOT_STATUS_PAGE = -3;
	private static final int TIMEOUT_MILLIS = 10000;
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final ResultListener listener;
	private final Runnable onFailure;
	private String streamUrl;

	/**
	 * @param onFailure run after listener.onUrlError; may be null
	 */
	RemoteMetadataTask(ResultListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		// Kept in a field so the error report in onPostExecute can name the url.
		streamUrl = urls[0];
		try
		{
			URL url = new URL(streamUrl);
			String page = readStatusPage(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
			String genre = readGenre(url);
			ShoutcastInfo info = parseStatusLine(page, genre);
			return (info != null) ? info : Integer.valueOf(ERROR_NOT_STATUS_PAGE);
		}
		catch (IOException e)
		{
			// This also covers a malformed url, since MalformedURLException is an IOException.
			return Integer.valueOf(ERROR_IO);
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result instanceof ShoutcastInfo)
		{
			listener.onLoaded((ShoutcastInfo) result);
		}
		else
		{
			// Any result that is not a ShoutcastInfo is an Integer error code.
			listener.onUrlError(streamUrl, ((Integer) result).intValue());
			if (onFailure != null)
			{
				onFailure.run();
			}
		}
	}

	private static HttpURLConnection open(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Without these timeouts, a server that accepts the connection but never answers would
		// block the task indefinitely.
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}

	private static void checkStatus(HttpURLConnection connection) throws IOException
	{
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
		{
			// Turning a non-200 answer into an IOException lets doInBackground report it as
			// ERROR_IO.
			throw new IOException("HTTP " + code + " from " + connection.getURL());
		}
	}

	/**
	 * The status page; SHOUTcast v1 serves it only to a browser User-Agent (others get the stream).
	 */
	private static String readStatusPage(URL url) throws IOException
	{
		HttpURLConnection connection = open(url);
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			checkStatus(connection);
			// The page is decoded as UTF-8, whatever charset the server declares.
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				StringBuilder page = new StringBuilder();
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1)
				{
					page.append(buffer, 0, count);
				}
				return page.toString();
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
	}

	/**
	 * The stream's icy-genre header, from a GET of the stream that reads only the headers.
	 */
	private static String readGenre(URL url) throws IOException
	{
		HttpURLConnection connection = open(url);
		// Asks the server not to mix metadata into the audio. The body is never read, and
		// disconnect ends the stream after the headers.
		connection.setRequestProperty("Icy-MetaData", "0");
		try
		{
			checkStatus(connection);
			// Null when the header is absent; ShoutcastInfo turns that into an empty genre.
			return connection.getHeaderField("icy-genre");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Parses "<html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,
	 * uniquelisteners,bitrate,songtitle</body></html>" (the song title is everything after the
	 * sixth comma); null when the page is not such a line.
	 */
	private static ShoutcastInfo parseStatusLine(String page, String genre)
	{
		// DOTALL lets the body span lines, and the greedy group runs to the last </body>.
		Matcher body = BODY.matcher(page);
		if (!body.find())
		{
			return null;
		}
		// The limit of 7 keeps commas in the title: "12,1,40,100,9,128,Artist - Song, Live" gives
		// fields[6] = "Artist - Song, Live".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo(fields[6], genre);
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			// Any non-integer among the six numbers rejects the whole page.
			return null;
		}
		return info;
	}
}
