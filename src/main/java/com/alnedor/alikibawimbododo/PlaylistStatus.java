package com.alnedor.alikibawimbododo;

/**
 * The steps and outcomes of a PlaylistManager, stored by name in its shared preferences.
 */
enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
