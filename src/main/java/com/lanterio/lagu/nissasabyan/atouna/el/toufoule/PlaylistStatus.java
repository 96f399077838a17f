/*
 * Lists the loading, expanding and saving states with their outcomes; UNKNOWN comes first, so its
 * ordinal is 0.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * Steps of a playlist manager's load, expand and save work. The names are stored in shared
 * preferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
