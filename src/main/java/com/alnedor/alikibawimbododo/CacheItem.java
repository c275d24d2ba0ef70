package com.alnedor.alikibawimbododo;

/**
 * One entry of an audio cache: where its file is, whether that file is downloaded, and the state
 * and progress of its download.
 */
final class CacheItem {
    enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean cached;
    CacheItemStatus status = CacheItemStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
