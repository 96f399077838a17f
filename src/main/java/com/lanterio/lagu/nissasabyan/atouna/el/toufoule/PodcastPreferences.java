/*
 * Turns a stored string into a PlayerType.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player preferences from the default shared preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The player type stored under "PLAYER_TYPE", STREAM by default.
	 */
	static PlayerType getPlayerType(Context c)
	{
		// The stored string must be an exact constant name; otherwise valueOf throws
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
