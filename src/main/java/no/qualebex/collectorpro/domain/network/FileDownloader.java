/*
 * Queues file downloads with the Android DownloadManager into the app's external files directory,
 * then reads back the state of a queued download by its id. getFile and getSystemUpdateFileForced
 * build a request and pass it to sendFileRequest, which enqueues it and returns the download id.
 * getStatus, getReason, getProgress and cancelDownload take that id later. All of them share the
 * one DownloadManager obtained at construction. The enqueue paths return 0 instead of an id when
 * that manager is missing or storage permission is absent.
 */
package no.qualebex.collectorpro.domain.network;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility;

public class FileDownloader {
    protected static final String TAG = "FileDownloader";
    /**
     * Used for the storage permission check and to resolve the external files directory for each
     * request.
     */
    private Context baseContext;
    /**
     * Null when the system offers no download service; getFile, getSystemUpdateFileForced and
     * getProgress check for that and return 0.
     */
    private DownloadManager downloadManager;

    public FileDownloader(Context context) {
        baseContext = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the id that enqueue hands back, or 0 when no DownloadManager is available; type is
     * the subdirectory under the app's external files directory.
     */
    public long getFile(String url, String type, String folder, String filename) {
        if (downloadManager != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            return sendFileRequest(url, type, folder, filename, request);
        } else {
            LogUtility.e(TAG, "DownloadManager Not Available");
            return 0;
        }
    }

    /**
     * Same as getFile but with the type fixed to Environment.DIRECTORY_DOWNLOADS, so the file
     * lands in the downloads subfolder of the app's external files directory.
     */
    public long getSystemUpdateFileForced(String url, String folder, String filename) {
        if (downloadManager != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            return sendFileRequest(url, Environment.DIRECTORY_DOWNLOADS, folder, filename, request);
        } else {
            LogUtility.e(TAG, "DownloadManager Not Available when forcing system update");
            return 0;
        }
    }

    /**
     * Shared tail of both enqueue paths: sets title and description and hides the entry from the
     * Downloads UI. It only enqueues when storage permission is held; otherwise it returns 0
     * without queuing anything.
     */
    private long sendFileRequest(String url, String type, String folder, String filename, DownloadManager.Request request) {
        request.setDescription("Downloading files...");
        request.setTitle("CollectorPro");
        request.setVisibleInDownloadsUi(false);
        if (AndroidPermissionUtility.hasStoragePermission(baseContext)) {
            // folder and filename are joined with no separator, so folder must end with one:
            // folder "updates/" with filename "app.apk" gives updates/app.apk, while "updates"
            // would give updatesapp.apk.
            request.setDestinationInExternalFilesDir(baseContext, type, folder + filename);
            LogUtility.i(TAG, "sendFileRequest >> url is: " + Uri.parse(url).toString());
            return downloadManager.enqueue(request);
        } else {
            LogUtility.e(TAG, "DownloadManager is missing storage permission");
            return 0;
        }
    }

    public int cancelDownload(long downloadId) {
        return downloadManager.remove(downloadId);
    }

    /**
     * Returns the DownloadManager STATUS_* value for the id, or 0 when the query finds no row, for
     * example after cancelDownload has removed it.
     */
    public int getStatus(long downloadId) {
        int result = 0;
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(q);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the COLUMN_REASON value for the id, or -1 when no row matches, so a missing download
     * is kept apart from any reason code.
     */
    public int getReason(long downloadId) {
        int result = -1;
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(q);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Maps the download's state to a percentage. Pending, paused or running gives
     * downloaded*100/size; successful gives 100; failed gives -1. Any other status, a missing row
     * or a missing manager gives 0.
     */
    public int getProgress(long id) {
        if (downloadManager != null) {
            int sizeIndex;
            int downloadedIndex;
            long size;
            long downloaded;
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);
            Cursor cursor = downloadManager.query(q);

            if (cursor != null && cursor.moveToFirst()) {
                sizeIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                downloadedIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                size = cursor.getInt(sizeIndex);
                downloaded = cursor.getInt(downloadedIndex);

                if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PENDING ||
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PAUSED ||
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                    // The size check guards the division while the total is still unknown; for
                    // example 512 of 2048 bytes gives 512*100/2048 = 25.
                    int status = size > 0 ? (int) ((downloaded * 100) / size) : 0;
                    LogUtility.i(TAG, "Download is running status: " + cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            + " (size=" + size + ") (downloaded" + downloaded + ") AttachmentFile downloaded : "
                            + status);

                    cursor.close();
                    return status;

                } else if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    LogUtility.i(TAG, "Download is done status: " + cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)));
                    cursor.close();
                    return 100;
                } else if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    LogUtility.e(TAG, "Download failed status: " + cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)));
                    LogUtility.e(TAG, "Download failed, Reason: " + cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
                    cursor.close();
                    return -1;
                }
            }
            // Reached when no row matched or the status fell through every branch above, so the
            // cursor still has to be closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
