/*
 * Value object for one track, passed between screens and the player service as a Parcelable. Type
 * decides how a track is played: ASSET is opened from the app's assets, FILE and LINK can be
 * downloaded, and STREAM is live. matches compares url and type only, while isSameTrack also
 * compares the title.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its text, where it is found (url) and what kind of source it is.
 * Parcelable so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of source. The track-type string arrays hold the lowercase names.
	 */
	public enum Type
	{
		ASSET,
		FILE,
		STREAM,
		LINK,
		PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * The type named by s ("asset", "file", "stream", "link", "playlist", any case); FILE when unknown.
		 */
		public static Type fromName(String s)
		{
			if (s != null)
			{
				for (Type type : values())
				{
					// Example: " Stream " trims to "Stream" and matches STREAM; "video" matches
					// nothing and falls back to FILE, as does null.
					if (type.name().equalsIgnoreCase(s.trim()))
					{
						return type;
					}
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	/**
	 * FILE unless a constructor or the parcel sets another; reading a parcel can restore null.
	 */
	public Type type = Type.FILE;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public AudioItem()
	{
	}

	public AudioItem(String title, String url, String description, Type type)
	{
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later field.
	 */
	private AudioItem(Parcel in)
	{
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		url = in.readString();
		description = in.readString();
		String typeName = in.readString();
		// A null name, written for a null type, comes back as null.
		type = (typeName != null) ? Type.valueOf(typeName) : null;
	}

	/**
	 * A shared item with an empty url; it matches no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * A remote file that can be downloaded (not a live stream).
	 */
	public boolean isDownloadable()
	{
		return type == Type.FILE || type == Type.LINK;
	}

	/**
	 * A web link: share texts append its url.
	 */
	public boolean isWebLink()
	{
		return type == Type.LINK;
	}

	/**
	 * Same url and same type.
	 */
	public boolean matches(AudioItem other)
	{
		// TextUtils.equals treats two null urls as equal, so two items with no url and the same
		// type match.
		return other != null
			&& TextUtils.equals(url, other.url)
			&& type == other.type;
	}

	/**
	 * Same url, type and title; two nulls are the same, one null is not.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		return a.matches(b) && TextUtils.equals(a.title, b.title);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(url);
		out.writeString(description);
		// The enum is sent by name, so the parcel does not depend on the order of the constants.
		out.writeString((type != null) ? type.name() : null);
	}
}
