/*
 * Names the states of a playlist manager's loading, expanding and saving, each group running from
 * its busy state to its outcomes.
 */
package com.prileZa.BestNewRingtones;

/**
 * The state of a playlist manager's last request, stored by name in its preferences (so a rename
 * breaks stored values) and sent as the STATUS extra of its broadcasts.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
