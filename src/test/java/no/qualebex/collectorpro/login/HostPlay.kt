package no.qualebex.collectorpro.login

import android.app.DownloadManager
import android.content.Intent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Plays the DownloadManager transfer, which Robolectric only records: the request is fetched from the
 * stand-in server into its destination and marked successful (failed on an HTTP error), then
 * DOWNLOAD_COMPLETE is sent. Ids start at 1 as the system's do (the app reads 0 as "not queued").
 */
@Implements(DownloadManager::class)
class TransferringDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        var id = super.enqueue(request)
        if (id == 0L) id = super.enqueue(request)
        val shadow = Shadow.extract<ShadowRequest>(request)
        val connection = URL(shadow.uri.toString()).openConnection() as HttpURLConnection
        if (connection.responseCode == 200) {
            val bytes = connection.inputStream.readBytes()
            File(shadow.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            shadow.totalSize = bytes.size.toLong()
            shadow.bytesSoFar = shadow.totalSize
            shadow.status = DownloadManager.STATUS_SUCCESSFUL
        } else {
            shadow.status = DownloadManager.STATUS_FAILED
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        return id
    }
}
