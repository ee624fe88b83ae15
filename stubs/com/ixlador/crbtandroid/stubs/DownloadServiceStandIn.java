package com.ixlador.crbtandroid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for Android's download service, as a shadow of DownloadManager: use it with
 * @Config(shadows = DownloadServiceStandIn.class). On enqueue it fetches the request's URI into the
 * request's destination file on its own thread. As Android's, the total size is -1 until the response
 * tells it, the bytes so far grow as it copies, and the status ends SUCCESSFUL, or FAILED on an I/O error;
 * query answers every column with getInt, and no row for a removed download.
 */
@Implements(DownloadManager.class)
public class DownloadServiceStandIn extends ShadowDownloadManager {

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = shadowOf(request);
        update(shadow, DownloadManager.STATUS_PENDING, -1, 0);
        Thread thread = new Thread(() -> download(shadow));
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private void download(ShadowRequest request) {
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        try {
            URLConnection connection = new URL(request.getUri().toString()).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                long total = connection.getContentLengthLong(), soFar = 0;
                update(request, DownloadManager.STATUS_RUNNING, total, soFar);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    update(request, DownloadManager.STATUS_RUNNING, total, soFar);
                }
                update(request, DownloadManager.STATUS_SUCCESSFUL, soFar, soFar);
            }
        } catch (IOException e) {
            update(request, DownloadManager.STATUS_FAILED, request.getTotalSize(), request.getBytesSoFar());
        }
    }

    private synchronized void update(ShadowRequest request, int status, long total, long soFar) {
        request.setTotalSize(total);
        request.setBytesSoFar(soFar);
        request.setStatus(status);
    }

    @Implementation
    protected synchronized Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id : shadowOf(query).getIds()) {
            DownloadManager.Request asked = getRequest(id);
            if (asked == null)
                continue; // removed
            ShadowRequest request = shadowOf(asked);
            cursor.addRow(new Object[]{request.getStatus(), request.getBytesSoFar(), request.getTotalSize()});
        }
        return cursor;
    }
}
