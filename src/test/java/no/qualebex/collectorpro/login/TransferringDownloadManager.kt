package no.qualebex.collectorpro.login

import android.app.DownloadManager
import android.content.Intent
import no.qualebex.collectorpro.roaddb.FetchingDownloadManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * FetchingDownloadManager's transfer, then DOWNLOAD_COMPLETE sent as the system does, for the jobs
 * that wait for it.
 */
@Implements(DownloadManager::class)
class TransferringDownloadManager : FetchingDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        return id
    }
}
