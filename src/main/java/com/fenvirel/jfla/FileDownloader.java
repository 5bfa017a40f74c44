/*
 * Runs each download on the IntentService worker thread and reports every stage as a local
 * broadcast that carries all of the request's extras, so receivers can match a report to its
 * request. DOWNLOADING goes out first. DOWNLOADED then follows at once when the target exists and
 * OVERWRITE is false. Otherwise the request connects, checks the status and content type, and
 * streams the body to the file with throttled PROGRESS reports. It ends with DOWNLOADED or ERROR,
 * and the connection is always disconnected.
 */
package com.fenvirel.jfla;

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
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH, one request at a time. It broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    //----------------------------------------------------------------------------------------------
    public FileDownloader() {
        super("FileDownloader");
    } // constructor


    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate rather than the constructor, because a service has no usable context
        // before then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate


    //----------------------------------------------------------------------------------------------
    private Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    } // result


    //----------------------------------------------------------------------------------------------
    private void broadcastError(Intent request, String message) {
        broadcastManager.sendBroadcast(
                result(request, "com.fenvirel.jfla.FileDownloader.broadcast.ERROR")
                        .putExtra("com.fenvirel.jfla.extra.ERROR_MESSAGE", message)
        );
    } // broadcastError


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.fenvirel.jfla.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.fenvirel.jfla.extra.TO_PATH"));

        broadcastManager.sendBroadcast(result(intent, "com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADING"));

        // OVERWRITE defaults to false, so an existing file is taken as already downloaded and no
        // connection is made.
        if (!intent.getBooleanExtra("com.fenvirel.jfla.extra.OVERWRITE", false) && file.exists()) {
            broadcastManager.sendBroadcast(result(intent, "com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADED"));
            return;
        } // if

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.fenvirel.jfla.extra.ACCEPT_HEADER"));

            // This sends the request; failing to reach the server throws IOException, which ends
            // in the catch below.
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, 3xx included, is an error. It returns before the file
            // is opened, so a file already at TO_PATH is left as it was. Example: 404 gives a
            // message such as HTTP 404 Not Found.
            if ((code < 200) || (code >= 300)) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            } // if

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.fenvirel.jfla.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: text/html;
            // charset=UTF-8 becomes text/html. List entries must be lowercase to match, and a
            // missing header or list skips the check.
            if ((contentType != null) && (unacceptable != null) &&
                unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            } // if

            // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            long transferred = 0;
            long lastProgress = 0;

            InputStream in = connection.getInputStream();
            // FileOutputStream truncates the target, so with OVERWRITE an older file is replaced
            // from here on.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    transferred += n;

                    // at most two progress reports a second
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After that at
                    // least 500 ms pass between reports, and the last bytes may go unreported
                    // before DOWNLOADED.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(
                                result(intent, "com.fenvirel.jfla.FileDownloader.broadcast.PROGRESS")
                                        .putExtra("com.fenvirel.jfla.extra.PROGRESS_BYTES", transferred)
                                        .putExtra("com.fenvirel.jfla.extra.TOTAL_BYTES", total)
                        );
                    } // if
                } // for
            } finally {
                out.close();
                in.close();
            } // finally

            broadcastManager.sendBroadcast(result(intent, "com.fenvirel.jfla.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // a partial file is not kept
            file.delete();
            // e.toString() gives the exception class and its message as ERROR_MESSAGE.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        } // finally
    } // onHandleIntent
} // FileDownloader
