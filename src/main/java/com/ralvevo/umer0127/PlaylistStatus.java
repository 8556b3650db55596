package com.ralvevo.umer0127;

/**
 * The step the PlaylistManager last reached with the current playlist.
 */
public enum PlaylistStatus
{
	/**
	 * Stored by name in preferences, so renaming a constant makes readStatus throw on a value
	 * stored under the old name.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
	EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
