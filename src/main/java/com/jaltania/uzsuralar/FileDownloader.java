/*
 * Streams one HTTP resource into a file per request on the IntentService worker thread, announcing
 * each stage by local broadcast. Every broadcast is built by broadcastFor and so carries all of
 * the request's extras, letting receivers match it to what they asked for. A failed request
 * deletes the file at TO_PATH.
 */
package com.jaltania.uzsuralar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on its worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR with the extras it was given.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The action ends in the stage name, such as PROGRESS; putExtras copies the request's extras
     * onto it.
     */
    private Intent broadcastFor(Intent intent, String name) {
        Intent broadcastIntent = new Intent("com.jaltania.uzsuralar.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return(broadcastIntent.putExtras(intent));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.jaltania.uzsuralar.extra.TO_PATH"));
        // Sent before connecting, so a receiver sees DOWNLOADING even for requests that then fail.
        broadcastManager.sendBroadcast(broadcastFor(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.jaltania.uzsuralar.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.jaltania.uzsuralar.extra.ACCEPT_HEADER"));
            // getResponseCode performs the request; any 4xx or 5xx answer becomes an IOException
            // and takes the ERROR path.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jaltania.uzsuralar.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html,
            // lowercased, so the list must hold lowercase types; a missing header or list skips
            // the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // totalBytes is -1 when the server sends no length, and PROGRESS passes it on
            // unchanged.
            long totalBytes = connection.getContentLengthLong(), progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // One PROGRESS broadcast per read of at most 8192 bytes; read returns -1 at the
                // end of the stream, which ends the loop.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcastManager.sendBroadcast(broadcastFor(intent, "PROGRESS")
                            .putExtra("com.jaltania.uzsuralar.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.jaltania.uzsuralar.extra.TOTAL_BYTES", totalBytes));
                }
            }
            broadcastManager.sendBroadcast(broadcastFor(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // FileOutputStream creates the file before the first byte arrives, so this removes a
            // partial or empty file.
            file.delete();
            broadcastManager.sendBroadcast(broadcastFor(intent, "ERROR")
                    .putExtra("com.jaltania.uzsuralar.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
