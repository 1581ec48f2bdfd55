package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Stand-in for ThinDownloadManager's DownloadRequest: what to download, where to write it and
 * whom to tell.
 */
public class DownloadRequest {

    final Uri downloadUri;
    Uri destinationUri;
    DownloadStatusListener listener;

    public DownloadRequest(Uri downloadUri) {
        this.downloadUri = downloadUri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
