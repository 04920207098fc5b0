/*
 * Handles one download per request on the worker thread and reports through local broadcasts that
 * copy the request's extras, so a receiver can match them by FROM_URI, TO_PATH or its own extras.
 * A download sends DOWNLOADING, then PROGRESS at most every 250 ms, then DOWNLOADED, CANCELLED or
 * ERROR. An existing target without OVERWRITE gives only ERROR. On cancel or error the file at
 * TO_PATH is deleted.
 */
package coom.choppa.lifeinsurance;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that carry all of the request's extras. Stopping the service cancels a download.
 */
public class FileDownloader extends CancellableIntentService {
    private static final String EXTRA = "coom.choppa.lifeinsurance.extra.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE an existing file is left alone, and ERROR_MESSAGE names its path.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
            send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", to + " exists"));
            return;
        }
        send(broadcast(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted. Any other code, including a redirect the connection did not
            // follow, becomes an ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(from + ": HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing type gives "", which is rejected only if the list holds "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException(from + ": unacceptable type " + mimeType);
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            // reported starts at 0, so the first chunk always sends PROGRESS.
            long reported = 0;
            to.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a stop ends the download after the
                // current chunk; read returns -1 at the end.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLISECS) {
                        reported = System.currentTimeMillis();
                        sendProgress(request, done, total);
                    }
                }
            }
            // try-with-resources has closed both streams by now, so the file is deleted after
            // closing.
            if (cancelled) {
                to.delete();
                send(broadcast(request, "CANCELLED"));
            } else {
                // A final PROGRESS lets receivers see the full count even when the last chunk came
                // within 250 ms of a report.
                sendProgress(request, done, total);
                send(broadcast(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // The checks above also throw IOException, so this deletes whatever is at TO_PATH.
            to.delete();
            send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        send(broadcast(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private static Intent broadcast(Intent request, String name) {
        // putExtras copies every extra of the request into the broadcast.
        return broadcast("coom.choppa.lifeinsurance.FileDownloader.broadcast." + name).putExtras(request);
    }
}
