package com.thin.downloadmanager;

/**
 * Stand-in for ThinDownloadManager's listener (no served release has this 3-argument
 * onProgress). ThinDownloadManager calls it on the main looper.
 */
public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, int progress);
}
