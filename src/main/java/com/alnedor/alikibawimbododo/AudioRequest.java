package com.alnedor.alikibawimbododo;

/**
 * A request to AudioService to play one item from the given source (a URL or a downloaded file).
 */
final class AudioRequest {
  interface Callback {
    void onResult(AudioResult result);

    /**
     * A message on the way; code AudioService.OPEN_FAILED or PLAYBACK_FAILED for a failure.
     */
    void onStatus(String message, int code);
  }

  final AudioItem item;
  final String source;
  final Callback callback;

  AudioRequest(AudioItem item, String source, Callback callback) {
    this.item = item;
    this.source = source;
    this.callback = callback;
  }
}
