/*
 * Stand-in for the internet radio station and file host the app's track lists point at: a small
 * SHOUTcast v1 style server (live stream /stream with its /7.html status page), an M3U list
 * (/list.m3u) and the audio files of a folder (/<name>), served on localhost.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a folder's files, an M3U list of its audio files plus the live stream, the live stream
 * (the folder's first .mp3 looped at its bitrate, SHOUTcast icy-* headers) and the SHOUTcast v1
 * status page computed from the open stream connections.
 * Run: java StubServer [port (8765)] [files folder (stubs/server/files)].
 */
public class StubServer
{
	private static final int DEFAULT_PORT = 8765;
	private static final String DEFAULT_FILES = "stubs/server/files";
	private static final String STATION_NAME = "Stub Radio";
	private static final String STATION_GENRE = "Test Tones";
	private static final int MAX_LISTENERS = 32;
	/** bits per second assumed for a file whose own bitrate cannot be read */
	private static final int DEFAULT_BITRATE = 128000;
	private static final int PACE_MILLIS = 100;
	private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final int port;
	private final File filesDir;
	private HttpServer server;
	private ExecutorService executor;
	private int currentListeners;
	private int peakListeners;
	private final Set<String> listenerAddresses = new HashSet<String>();

	public StubServer(int port, File filesDir)
	{
		this.port = port;
		this.filesDir = filesDir;
	}

	public static void main(String[] args)
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File filesDir = new File((args.length > 1) ? args[1] : DEFAULT_FILES);
		new StubServer(port, filesDir).start();
		System.out.println("Serving " + filesDir.getAbsolutePath() + " on http://localhost:" + port + "/");
	}

	public void start()
	{
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				if ("/list.m3u".equals(path))
				{
					sendList(exchange);
				}
				else if ("/stream".equals(path))
				{
					sendStream(exchange);
				}
				else if ("/7.html".equals(path))
				{
					sendStatus(exchange);
				}
				else
				{
					sendFile(exchange, path.substring(1));
				}
			}
		});
		// the stream keeps its thread for as long as the listener stays
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException
	{
		File file = null;
		for (File candidate : files())
		{
			if (candidate.getName().equals(name))
			{
				file = candidate;
			}
		}
		if (file == null)
		{
			sendEmpty(exchange, 404);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		long length = file.length();
		exchange.sendResponseHeaders(200, (length > 0) ? length : -1);
		OutputStream body = exchange.getResponseBody();
		Files.copy(file.toPath(), body);
		body.close();
	}

	private void sendList(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
		{
			host = "localhost:" + port;
		}
		StringBuilder list = new StringBuilder("#EXTM3U\n");
		for (File file : files())
		{
			if (isAudio(file.getName()))
			{
				int bitrate = bitrateOf(file);
				long seconds = Math.max(1, (file.length() * 8 + bitrate / 2) / bitrate);
				list.append("#EXTINF:").append(seconds).append(',').append(titleOf(file)).append('\n');
				list.append("http://").append(host).append('/')
						.append(URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20")).append('\n');
			}
		}
		list.append("#EXTINF:-1,").append(STATION_NAME).append('\n');
		list.append("http://").append(host).append("/stream\n");
		sendText(exchange, "audio/x-mpegurl", list.toString());
	}

	private void sendStatus(HttpExchange exchange) throws IOException
	{
		File source = streamSource();
		int status = (source != null) ? 1 : 0;
		int kbps = (source != null) ? bitrateOf(source) / 1000 : 0;
		String song = (source != null) ? titleOf(source) : "";
		String line;
		synchronized (this)
		{
			line = currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
					+ "," + kbps + "," + song;
		}
		sendText(exchange, "text/html; charset=UTF-8", "<html><body>" + line + "</body></html>");
	}

	/**
	 * Loops the stream source's bytes to the client at its bitrate until the client goes away.
	 */
	private void sendStream(HttpExchange exchange) throws IOException
	{
		File source = streamSource();
		if (source == null)
		{
			sendEmpty(exchange, 404);
			return;
		}
		if (!addListener(exchange.getRemoteAddress().getAddress().getHostAddress()))
		{
			sendEmpty(exchange, 503);
			return;
		}
		try
		{
			byte[] audio = Files.readAllBytes(source.toPath());
			int bitrate = bitrateOf(source);
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", STATION_NAME);
			exchange.getResponseHeaders().set("icy-genre", STATION_GENRE);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate / 1000));
			// This stub answers with an HTTP 200 status line and ignores an Icy-MetaData request
			// header. A SHOUTcast v1 server answers ICY 200 OK, and when a client asks with
			// Icy-MetaData: 1 it sends icy-metaint and puts StreamTitle metadata into the audio
			// stream.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			int chunk = Math.max(1, bitrate / 8 * PACE_MILLIS / 1000);
			int offset = 0;
			while (true)
			{
				int count = Math.min(chunk, audio.length - offset);
				body.write(audio, offset, count);
				body.flush();
				offset = (offset + count) % audio.length;
				Thread.sleep(PACE_MILLIS);
			}
		}
		catch (IOException e)
		{
			// the listener disconnected
		}
		catch (InterruptedException e)
		{
			// the server is stopping
			Thread.currentThread().interrupt();
		}
		finally
		{
			removeListener();
			exchange.close();
		}
	}

	private synchronized boolean addListener(String address)
	{
		if (currentListeners >= MAX_LISTENERS)
		{
			return false;
		}
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		listenerAddresses.add(address);
		return true;
	}

	private synchronized void removeListener()
	{
		currentListeners--;
	}

	private static void sendEmpty(HttpExchange exchange, int status) throws IOException
	{
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static void sendText(HttpExchange exchange, String contentType, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream body = exchange.getResponseBody();
		body.write(bytes);
		body.close();
	}

	/** The folder's files, sorted by name. */
	private List<File> files()
	{
		List<File> files = new ArrayList<File>();
		File[] listed = filesDir.listFiles();
		if (listed != null)
		{
			Arrays.sort(listed);
			for (File file : listed)
			{
				if (file.isFile())
				{
					files.add(file);
				}
			}
		}
		return files;
	}

	/** The file the live stream loops: the first non-empty .mp3 of the folder; null if none. */
	private File streamSource()
	{
		for (File file : files())
		{
			if (file.getName().toLowerCase().endsWith(".mp3") && (file.length() > 0))
			{
				return file;
			}
		}
		return null;
	}

	private static boolean isAudio(String name)
	{
		String lower = name.toLowerCase();
		return lower.endsWith(".mp3") || lower.endsWith(".wav");
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		if (lower.endsWith(".wav"))
		{
			return "audio/wav";
		}
		return "application/octet-stream";
	}

	private static String titleOf(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * Bits per second of an audio file: from the first MPEG layer III frame header of an .mp3,
	 * from the byte rate of a .wav's fmt chunk, else DEFAULT_BITRATE.
	 */
	private static int bitrateOf(File file) throws IOException
	{
		byte[] data = Files.readAllBytes(file.toPath());
		String name = file.getName().toLowerCase();
		if (name.endsWith(".wav") && (data.length >= 32) && "RIFF".equals(new String(data, 0, 4, StandardCharsets.US_ASCII))
				&& "fmt ".equals(new String(data, 12, 4, StandardCharsets.US_ASCII)))
		{
			int byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
			if (byteRate > 0)
			{
				return byteRate * 8;
			}
		}
		if (name.endsWith(".mp3"))
		{
			int i = 0;
			// skip an ID3v2 tag (its size is stored in four 7-bit bytes)
			if ((data.length >= 10) && (data[0] == 'I') && (data[1] == 'D') && (data[2] == '3'))
			{
				i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
			}
			for (; i + 2 < data.length; i++)
			{
				// frame sync (11 bits set), then version (3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5) and layer (1 = III)
				int version = (data[i + 1] >> 3) & 3;
				int layer = (data[i + 1] >> 1) & 3;
				int index = (data[i + 2] >> 4) & 0xf;
				if (((data[i] & 0xff) == 0xff) && ((data[i + 1] & 0xe0) == 0xe0) && (version != 1) && (layer == 1)
						&& (index > 0) && (index < 15))
				{
					return ((version == 3) ? MPEG1_LAYER3_KBPS[index] : MPEG2_LAYER3_KBPS[index]) * 1000;
				}
			}
		}
		return DEFAULT_BITRATE;
	}
}
