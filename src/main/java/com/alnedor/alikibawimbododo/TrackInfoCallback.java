/*
 * Receives the TrackInfo read for a track.
 */
package com.alnedor.alikibawimbododo;

interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
