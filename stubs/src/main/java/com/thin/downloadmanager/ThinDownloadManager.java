package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for ThinDownloadManager (no served release has the 3-argument onProgress the app
 * implements). Each request is downloaded on its own thread to the destination path; progress,
 * completion and failure reach the listener on the main looper. The error code of a failure is
 * the HTTP status, or -1 when the address can't be read.
 */
public class ThinDownloadManager {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Handler main = new Handler(Looper.getMainLooper());

    public int add(final DownloadRequest request) {
        final int id = NEXT_ID.getAndIncrement();
        // Each request gets a new thread that is never limited or reused. ThinDownloadManager
        // instead puts requests in a queue that a small fixed pool of dispatcher threads works
        // through.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        }, "download-" + id).start();
        return id;
    }

    private void download(final int id, DownloadRequest request) {
        int status = -1;
        try {
            URLConnection connection = new URL(request.downloadUri.toString()).openConnection();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code / 100 != 2) {
                    status = code;
                    throw new IOException("HTTP " + code);
                }
            }
            final long total = connection.getContentLength();
            long done = 0;
            int reported = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.destinationUri.getPath())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != reported) {
                        reported = progress;
                        report(request, new Callback() {
                            public void call(DownloadStatusListener l) {
                                l.onProgress(id, total, progress);
                            }
                        });
                    }
                }
            }
            report(request, new Callback() {
                public void call(DownloadStatusListener l) {
                    l.onDownloadComplete(id);
                }
            });
        } catch (final IOException | RuntimeException e) {
            final int errorCode = status;
            report(request, new Callback() {
                public void call(DownloadStatusListener l) {
                    l.onDownloadFailed(id, errorCode, e.toString());
                }
            });
        }
    }

    private interface Callback {
        void call(DownloadStatusListener listener);
    }

    private void report(DownloadRequest request, final Callback callback) {
        final DownloadStatusListener listener = request.listener;
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(listener);
                }
            });
        }
    }
}
