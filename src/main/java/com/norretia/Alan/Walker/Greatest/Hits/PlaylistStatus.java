/*
 * Names the phases of loading, expanding and saving a playlist, together with the outcomes each
 * phase can end in.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

/**
 * Where a PlaylistManager stands. The managers store the name of the constant in their shared
 * preferences, so the names must not change.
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
