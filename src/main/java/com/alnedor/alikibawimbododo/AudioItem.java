package com.alnedor.alikibawimbododo;

/**
 * One track of a playlist: path is its URL, type its MIME type.
 */
final class AudioItem {
  final String path;
  final String title;
  final String description;
  final String type;

  AudioItem(String path, String title, String description, String type) {
    this.path = path;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}
