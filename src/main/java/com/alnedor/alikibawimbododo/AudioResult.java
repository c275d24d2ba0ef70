package com.alnedor.alikibawimbododo;

/**
 * How a play request ended: playing, with the track's duration in milliseconds, or failed.
 */
final class AudioResult {
  final boolean playing;
  final int duration;

  AudioResult(boolean playing, int duration) {
    this.playing = playing;
    this.duration = duration;
  }
}
