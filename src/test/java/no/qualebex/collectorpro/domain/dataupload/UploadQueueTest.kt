/*
 * Runs CheckQueueAndStoppedServicesWorker directly, opens ManualUploadActivity and sends the boot
 * broadcast, each after a login in setUp and with the queue, files and FunctionData tables
 * emptied. Tests seed rows through QueueDao and raw inserts, then run the worker one or more times
 * with runWorker. They check the tables with rows and check what the server received with
 * stub.query. Between worker runs, the RunTimeConfig timestamps decide which pass is chosen.
 */
package no.qualebex.collectorpro.domain.dataupload

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.app.Notification
import android.os.Environment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import no.qualebex.collectorpro.App
import no.qualebex.collectorpro.CheckQueueAndStoppedServicesWorker
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FileDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.utilities.TripAndTrailServicesUtility
import no.qualebex.collectorpro.ui.login.LoginActivity
import no.qualebex.collectorpro.ui.preferences.ManualUploadActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Queued, manual and immediate uploads, and the boot receiver, against the MobileApi stub. */
@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val db get() = DatabaseHelper.getInstance(app).myWritableDatabase
    /**
     * TestSession.stub calls startDefault on each access; here its result is read once per test
     * instance.
     */
    private val stub = TestSession.stub

    @Before
    fun setUp() {
        // The login must return 1; it also starts Firebase through TestSession.
        assertEquals(1, TestSession.login(app))
        // DatabaseHelper is a process-wide singleton, so rows from earlier tests are cleared.
        db.delete(QueueDao.DB_QUEUE_TABLE, null, null)
        db.delete(FileDao.DB_FILE_TABLE, null, null)
        db.delete("FunctionData", null, null)
        TripAndTrailServicesUtility.CHECK_FOR_RUNNING_SERVICES = true
    }

    @Test
    fun workerSendsQueuedRegistrationWithPhotoAndSignatures() {
        val guid = UUID.randomUUID().toString()
        file(Environment.DIRECTORY_PICTURES, "$guid/a.jpg")
        file(Environment.DIRECTORY_DOCUMENTS, "Signatures/$guid/s1.png")
        file(Environment.DIRECTORY_DOCUMENTS, "Signatures/$guid/s2.png")
        // Field type 6 holds the photo and type 36 the signatures. Two signed signatures name
        // files created above, and the third is unsigned with no file name, so three files are
        // expected to go out.
        saveRegistration(guid, field(1013, 6, "a.jpg"), field(1020, 36, signature("s1.png", true)),
            field(1021, 36, signature("s2.png", true)), field(1022, 36, signature("", false)))
        QueueDao.add(1, 1, guid, null, db, "test")

        assertTrue(runWorker() is ListenableWorker.Result.Success)

        assertTrue(stub.query("functionData").contains(guid))
        // The queue row is kept, marked uploaded (1) with no failures (0).
        assertEquals(listOf("1|0"), rows("select upload || '|' || failCount from queue where ref=?", guid))
        assertEquals(listOf("1"), rows("select Uploaded from FunctionData where Guid=?", guid))
        // Photos and signatures go out as multipart uploads, through the actors or the file queue.
        TestSession.awaitUntil { rows("select sync from files where guid=?", guid) == listOf("1", "1", "1") }
        val uploads = JSONArray(stub.query("uploads"))
        // Only this guid's uploads are kept and compared as a set, so order and repeats do not
        // matter.
        val sent = (0 until uploads.length()).map { uploads.getJSONObject(it) }.filter { it.getString("Guid") == guid }
            .map { it.getString("Kind") + ":" + it.getString("FileName") }.toSet()
        assertEquals(setOf("image:a.jpg", "signature:s1.png", "signature:s2.png"), sent)
    }

    @Test
    fun registrationWithAnUnreadableSignatureValueIsStillSent() {
        val guid = UUID.randomUUID().toString()
        // "Ola" is not signature JSON as built by signature, yet the registration still goes out.
        saveRegistration(guid, field(1001, 1, "x"), field(1020, 36, "Ola"))
        QueueDao.add(1, 1, guid, null, db, "test")
        assertTrue(runWorker() is ListenableWorker.Result.Success)
        assertTrue(stub.query("functionData").contains(guid))
    }

    @Test
    fun aRowQueuedAgainWithoutASecondReferenceIsKeptOnce() {
        val guid = UUID.randomUUID().toString()
        val id = QueueDao.add(1, 1, guid, null, db, "test")
        // Adding the same type, guid and null second reference returns the first row's id instead
        // of making a new row.
        assertEquals(id, QueueDao.add(1, 1, guid, null, db, "test"))
        assertEquals(listOf("1"), rows("select count(*) from queue"))
    }

    @Test
    fun manualUploadSendsRowsPastEveryStrategyCap() {
        val guid = UUID.randomUUID().toString()
        saveRegistration(guid, field(1001, 1, "Manual"))
        val id = QueueDao.add(1, 1, guid, null, db, "test")
        // A failCount of 30 is above every cap the worker test below reaches (20 at most), so only
        // the manual upload still sends this row.
        db.execSQL("update queue set failCount = 30 where _id = $id")

        val activity = Robolectric.buildActivity(ManualUploadActivity::class.java).setup().get()

        assertEquals(app.getString(R.string.manual_upload_started), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // The activity finishes at once while the upload runs later, hence the wait for upload to
        // become 1.
        TestSession.awaitUntil { rows("select upload from queue where _id=$id") == listOf("1") }
        assertTrue(stub.query("functionData").contains(guid))
    }

    @Test
    fun bootSchedulesWorkerAndWarnsWhenDayRunsWithoutTripService() {
        // A started day with no running trip service is what leads to the stopped-service
        // notification checked below.
        RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME).setBoolean("DayStarted", true)
        val workManager = WorkManager.getInstance(app)
        // WorkManager outlives a test; a request left by an earlier one is cancelled so KEEP enqueues anew.
        workManager.cancelUniqueWork("QueueWorkerSetupUtility").result.get()

        // The cancel above is awaited through result.get, so it has taken effect before the boot
        // broadcast is sent.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to the boot receiver.
        ShadowLooper.idleMainLooper()

        // single fails unless the unique name holds exactly one request.
        val work = workManager.getWorkInfosForUniqueWork("QueueWorkerSetupUtility").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(CheckQueueAndStoppedServicesWorker::class.java.name in work.tags)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(null, TripAndTrailServicesUtility.SERVICE_STOPPED_NOTIFICATION_ID)
        assertEquals(app.getString(R.string.trip_service_stopped_notification_title),
            notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens LoginActivity.
        assertEquals(LoginActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun failedUploadsStayQueuedUntilTheStrategyCapAndDailyIsChosenBeforeHourly() {
        // Work orders queued without local data fail on every pass ("No work order data found.").
        val ids = listOf(20, 15, 5).associateWith { count ->
            QueueDao.add(1, 2, UUID.randomUUID().toString(), null, db, "test")
                .also { db.execSQL("update queue set failCount = $count where _id = $it") }
        }
        val rtc = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        rtc.setLong("lastDailyQueueCheck", 0)
        rtc.setLong("lastHourlyQueueCheck", 0)
        // Reads each row's failCount in the 20, 15, 5 order; single fails if a row was marked
        // uploaded.
        fun counts() = ids.values.map { rows("select failCount from queue where _id=$it and upload=0").single().toInt() }

        // With both timestamps at 0 the daily pass is chosen first. It tries rows up to failCount
        // 20 inclusive, so 20, 15 and 5 become 21, 16 and 6.
        runWorker() // daily: cap 20
        assertEquals(listOf(21, 16, 6), counts())
        assertTrue(rtc.getLong("lastDailyQueueCheck", 0) > 0)
        assertEquals(0L, rtc.getLong("lastHourlyQueueCheck", 0))
        // The daily timestamp is now set, so the hourly pass runs: of 21, 16 and 6 only 6 is at
        // most 15, and it becomes 7.
        runWorker() // hourly: cap 15
        assertEquals(listOf(21, 16, 7), counts())
        assertTrue(rtc.getLong("lastHourlyQueueCheck", 0) > 0)
        // Both timestamps are set, so the frequent pass runs; no count is at most 5, so nothing
        // changes.
        runWorker() // frequent: cap 5
        assertEquals(listOf(21, 16, 7), counts())
        // All three rows fail with the same message.
        assertEquals(listOf("WorkOrderUploader: No work order data found."),
            rows("select distinct message from queue"))
    }

    @Test
    fun finishedAndEmptyRowsLeaveTheQueueWhichThenReportsEmpty() {
        val guid = UUID.randomUUID().toString()
        // A gpstrail file with the .upload suffix in the guid's folder, for the type 4 row below.
        file(Environment.DIRECTORY_DOCUMENTS, "gpstrail/$guid/101-1-1.txt.upload")
        QueueDao.add(1, 4, guid, null, db, "test")
        QueueDao.add(1, 1, UUID.randomUUID().toString(), null, db, "test") // registration no longer stored
        QueueDao.add(1, 9, null, null, db, "test") // no status waiting
        val emptied = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { emptied.add(intent) }
        }, IntentFilter(QueueHandlerUtility.QUEUE_EMPTY))

        runWorker()

        // ifnull keeps a null message from ending rows early; the expected list is empty because
        // every row has left the queue.
        assertEquals(emptyList<String>(), rows("select type || '|' || ifnull(message, '') from queue"))
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "gpstrail/$guid").exists())
        // The trail file reaches the server with a name ending in .stopped.
        assertTrue(stub.query("uploads").contains("\"FileName\":\"101-1-1.stopped\""))
        // The local broadcast is delivered on the main looper, so the looper is idled before
        // counting; exactly one QUEUE_EMPTY broadcast is expected.
        ShadowLooper.idleMainLooper()
        assertEquals(1, emptied.size)
    }

    // ------------------------------------------------------------------ helpers

    private fun runWorker(): ListenableWorker.Result {
        // Builds WorkerParameters by hand with a single-thread executor and the app's worker
        // factory, so the worker is created the way the app configures it. The progress and
        // foreground updaters fail if they are called.
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, executor, WorkManagerTaskExecutor(executor), app.getWorkManagerConfiguration().workerFactory,
            ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") })
        val worker = app.getWorkManagerConfiguration().workerFactory
            .createWorker(app, CheckQueueAndStoppedServicesWorker::class.java.name, params) as CoroutineWorker
        // doWork is called directly inside runBlocking, so one pass finishes before the test goes
        // on, without any WorkManager scheduling.
        return runBlocking { worker.doWork() }
    }

    /** Saves a FunctionData row the way RegistrationActivity does. */
    private fun saveRegistration(guid: String, vararg fields: JSONObject) {
        // The Data column holds a JSON array of the field objects built by field.
        db.insert("FunctionData", null, ContentValues().apply {
            put("Guid", guid); put("FunctionTypeId", 1); put("Formid", 100); put("FunctionType", 0)
            put("CurrentStatus", 0); put("IndexNo", 0); put("Data", JSONArray(fields.toList()).toString())
            put("SaveTime", "2026-12-17 10:00:00"); put("Uploaded", 0); put("Priority", 0); put("Preview", "test")
            put("Project", 0)
        })
    }

    /**
     * One item of a FunctionData Data array: field id, field type id and value.
     */
    private fun field(id: Int, type: Int, value: String) =
        JSONObject().put("DataFieldId", id).put("DataFieldTypeId", type).put("Value", value)

    /**
     * Returns the signature as a JSON string, which is stored as the field's Value.
     */
    private fun signature(fileName: String, signed: Boolean) = JSONObject().put("FileName", fileName)
        .put("SignedDate", "").put("SignedName", "Ola").put("HasSigned", signed).put("SignedLocation", "").toString()

    /**
     * Creates the parent folders and writes text that names the file, e.g. "content of a.jpg".
     */
    private fun file(dir: String, path: String) =
        File(app.getExternalFilesDir(dir), path).apply { parentFile!!.mkdirs(); writeText("content of $name") }

    /**
     * Returns column 0 of each row as a string; the sequence stops at the first null value.
     */
    private fun rows(sql: String, vararg args: String): List<String> =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
