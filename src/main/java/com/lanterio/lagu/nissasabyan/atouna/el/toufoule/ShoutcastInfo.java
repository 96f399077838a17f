/*
 * Holds the figures that parseStatusLine puts into the public fields after construction. The song
 * title and genre are fixed at construction and never null.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * The state of a SHOUTcast v1 live stream: the numbers of its /7.html status page, the song it is
 * playing and its genre (from the stream's icy-genre header).
 */
final class ShoutcastInfo
{
	/**
	 * Every caller of empty() shares this instance, so its fields must not be changed.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", "");

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;
	private final String genre;

	ShoutcastInfo(String songTitle, String genre)
	{
		// Null becomes an empty string, so the getters never return null.
		this.songTitle = (songTitle != null) ? songTitle : "";
		this.genre = (genre != null) ? genre : "";
	}

	/**
	 * The one shared instance that stands for "no stream info" (callers compare by identity).
	 */
	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	String getGenre()
	{
		return genre;
	}
}
