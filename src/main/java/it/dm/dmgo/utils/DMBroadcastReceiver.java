/*
 * Handles two broadcasts. The webview action relaunches WebViewActivity with the sender's extras.
 * DownloadManager's download-complete broadcast flows through openDownloadedFile, which reads the
 * download's status and local URI, then through openFile, which converts file URIs and starts a
 * view intent for the media type.
 */
package it.dm.dmgo.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import it.dm.dmgo.R;
import it.dm.dmgo.activity.WebViewActivity;

import java.io.File;

public class DMBroadcastReceiver extends BroadcastReceiver {

    /**
     * onReceive compares incoming actions against this value, so senders must use exactly this
     * string.
     */
    public static String OPEN_WEBVIEW_ACTION = "WEBVIEW";

    private void openDownloadedFile(Context context, long downloadId) {

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));

        // A file is opened only for a successful download with a local URI; otherwise the cursor
        // is just closed.
        if (c.moveToFirst() && c.getColumnIndex(DownloadManager.COLUMN_STATUS) >= 0) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String local_uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String media_type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if (status == DownloadManager.STATUS_SUCCESSFUL && local_uri != null) {
                openFile(context, Uri.parse(local_uri), media_type);
            }
        }
        c.close();
    }

    private void openFile(Context context, Uri fileUri, String mediaType) {
        if (fileUri != null) {

            if ("file".equals(fileUri.getScheme())) {
               // Other apps cannot be granted file-scheme URIs, so the path is wrapped as a
               // content URI through the FileProvider registered under this authority.
               fileUri = FileProvider.getUriForFile(context, "it.dm.dmgo.provider", new File(fileUri.getPath()));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mediaType);
            // setFlags replaces any earlier flags, so the read grant comes first and the task
            // flags are added after it.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK is required because a receiver's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            /* start activity */
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // No installed app handles this media type, so the user sees a toast instead of a
                // crash.
                Toast.makeText(context,
                        context.getString(R.string.error_unable_to_open), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DMBroadcastReceiver", "Receive broadcast");

        if (!intent.getAction().isEmpty() && intent.getAction().equals(OPEN_WEBVIEW_ACTION)) {
            Log.d("DMBroadcastReceiver", "Open webview");
            Intent webViewIntent = new Intent(context, WebViewActivity.class);
            Bundle bundle = intent.getExtras();
            // All extras of the broadcast are forwarded unchanged to WebViewActivity.
            webViewIntent.putExtras(bundle);
            webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(webViewIntent);
        }
        if (!intent.getAction().isEmpty() && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // The id from the broadcast selects which download row openDownloadedFile queries.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            openDownloadedFile(context, downloadId);
        }
    }


}
