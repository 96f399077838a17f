/*
 * A holder whose public mutable fields callers fill in and read directly, with no checks.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * The tags read from one track: title, artist, album and year (each null when the track has no
 * such tag).
 */
class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
