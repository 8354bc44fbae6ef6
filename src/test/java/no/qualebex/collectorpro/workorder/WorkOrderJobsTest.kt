/*
 * Drives the work-order features end to end under Robolectric. Each test gets a fresh
 * WorkOrderSession, creates orders at the server through it and runs the app's download. It then
 * drives the real activities, dialogs and services, and checks both the local statusdata rows and
 * what MobileApiStub recorded. Uploads run in the background, so server-side checks poll with
 * TestSession.awaitUntil. UI steps drain the main looper after each click so that posted handlers
 * finish before the next assertion. The session must exist before workOrder or any assertion runs,
 * because they read its extras and database.
 */
package no.qualebex.collectorpro.workorder

import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.FrameLayout
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import no.qualebex.collectorpro.Config.Status
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.ui.functionlist.FunctionsTypeNameActivity
import no.qualebex.collectorpro.pushnotification.FcmService
import no.qualebex.collectorpro.roaddb.FetchingDownloadManager
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.NewWorkOrderAlertActivityDialog
import no.qualebex.collectorpro.ui.dialogs.activitydialogs.NotifySoundService
import no.qualebex.collectorpro.ui.workorder.AllWorkOrdersListActivity
import no.qualebex.collectorpro.ui.workorder.AttachmentHierarchyActivity
import no.qualebex.collectorpro.ui.workorder.AttachmentHierarchyAdapter
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity
import no.qualebex.collectorpro.ui.workorder.WorkOrderListActivity
import no.qualebex.collectorpro.ui.workorder.WorkOrderPreviewActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.mobileapi.MobileApiStub

/** Work orders from download to push commands, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class WorkOrderJobsTest {
    /**
     * The Robolectric application, shared by the session, every built activity and the
     * system-service shadows, so notifications and channels the app posts can be read from here.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt for every test in setUp; building it logs in, syncs and empties the work-order
     * tables, so no test sees another's orders.
     */
    private lateinit var s: WorkOrderSession

    /**
     * The annotation targets the getter because JUnit needs a public rule member; TestName gives
     * setUp the name of the running test method.
     */
    @get:Rule
    val test = TestName()

    /**
     * Only changeStatusOffersPermittedStatusesAndUploadsTheChoice starts with "changeStatus", so
     * it is the only test that logs in as "leader".
     */
    @Before
    fun setUp() {
        // Changing a status with a comment and photos is the leader's; the other jobs are the field worker's.
        s = WorkOrderSession(ctx, if (test.methodName.startsWith("changeStatus")) "leader" else "field")
    }

    /**
     * With a guid, the form loads that order and isAddNew is false; with null the list extras go
     * in unchanged, which gives the empty new-order form. setup() runs the lifecycle through
     * resume, so the form is built when this returns.
     */
    private fun workOrder(guid: String?) = Robolectric.buildActivity(WorkOrderActivity::class.java,
        Intent(ctx, WorkOrderActivity::class.java).putExtras(s.listExtras().apply { if (guid != null) { putString("guid", guid); putBoolean("isAddNew", false) } }))
        .setup().get()

    /**
     * Flattens a view tree depth-first, root first, to reach EditTexts and Buttons nested at any
     * depth inside forms and adapter rows built at run time.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Drains the main looper after the click so work the click handler posted runs before the
     * caller asserts; the cast fails if the fragment's dialog is not a platform AlertDialog.
     */
    private fun dialogButton(dialog: DialogFragment, which: Int) =
        (dialog.dialog as AlertDialog).getButton(which).performClick().also { ShadowLooper.idleMainLooper() }

    @Test
    fun downloadStoresTheUsersOrdersAsDownloadedAndReportsSuccess() {
        // Made at the server for this user, so the app has never seen the order before the
        // download.
        val guid = s.newOrderOnServer("Asfalt Parkveien")
        // Returns only after the WORKORDER_PROCESSED broadcast has arrived, so its extras can be
        // read right away.
        val processed = s.download()
        assertTrue(processed.getBooleanExtra("success", false))
        assertTrue(processed.getBooleanExtra("hasUpdatedWorkOrders", false))
        assertTrue("Asfalt Parkveien" in processed.getStringArrayListExtra("updatedWorkOrders")!!)
        // latestStatus reads the newest statusdata row for the guid, so this is the status the
        // download recorded last.
        assertEquals(Status.DOWNLOADED.id, s.latestStatus(guid))
        // 1003 belongs to the driver and 1004 is finished: neither is sent on a first fetch.
        val guids = s.db.rawQuery("SELECT UniqueId FROM WorkOrders", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertTrue(guid in guids && guids.none { it.endsWith("0003") || it.endsWith("0004") })
        // The DOWNLOADED status reaches the server in the background, so its history is polled
        // rather than read once.
        TestSession.awaitUntil { Status.DOWNLOADED.id in s.statusesReceived(guid) }
    }

    @Test
    fun listMarksRowsSeenAndThePreviewAcceptsAndOpensTheOrder() {
        val guid = s.newOrderOnServer("Lapping Parkveien")
        s.download()
        val list = Robolectric.buildActivity(WorkOrderListActivity::class.java,
            Intent(ctx, WorkOrderListActivity::class.java).putExtras(s.listExtras())).setup().get()
        val listView = list.findViewById<ListView>(R.id.list_workorder)
        // Rows are bound only when the list lays them out, and populateItems forces that; the next
        // assertion expects showing the row to mark the order SEEN.
        shadowOf(listView).populateItems()
        assertEquals(Status.SEEN.id, s.latestStatus(guid))
        // Finds the list position whose cursor row holds this guid, since other orders may also be
        // listed; first throws if no row matches.
        val row = (0 until listView.count).first { (listView.adapter.getItem(it) as android.database.Cursor).getString(
            (listView.adapter.getItem(it) as android.database.Cursor).getColumnIndexOrThrow("UniqueId")) == guid }
        // The row click must start the preview through startActivityForResult; otherwise
        // nextStartedActivityForResult is null.
        shadowOf(listView).performItemClick(row)
        val opened = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(WorkOrderPreviewActivity::class.java.name, opened.component!!.className)

        // Building the preview from the captured intent replays the navigation; opening it is
        // expected to move the order to READ.
        val preview = Robolectric.buildActivity(WorkOrderPreviewActivity::class.java, opened).setup().get()
        assertEquals(Status.READ.id, s.latestStatus(guid))
        preview.findViewById<Button>(R.id.preview_accept).performClick()
        // Lets the fragment transaction commit, so the confirmation dialog is the single attached
        // fragment when it is looked up.
        ShadowLooper.idleMainLooper()
        dialogButton(preview.supportFragmentManager.fragments.single() as DialogFragment, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Status.ACCEPTED.id, s.latestStatus(guid))
        // Confirming the dialog starts WorkOrderActivity for the same guid and finishes the
        // preview.
        val work = shadowOf(preview).nextStartedActivity
        assertEquals(WorkOrderActivity::class.java.name, work.component!!.className)
        assertEquals(guid, work.getStringExtra("guid"))
        assertTrue(preview.isFinishing)
        // Each of the three local transitions must reach the server; containsAll ignores their
        // order and any repeats.
        TestSession.awaitUntil {
            s.statusesReceived(guid).containsAll(listOf(Status.SEEN.id, Status.READ.id, Status.ACCEPTED.id))
        }
    }

    @Test
    fun allWorkOrdersRowListsTheOrdersOfEveryFunctionInTheCategory() {
        s.newOrderOnServer("Asfalt Torget")
        // Two orders in one category but in different functions: 4 is Asfaltarbeid, as in
        // listExtras, and 9500 is listed as "Brøyting" in the check below.
        s.newOrderOnServer("Brøyting Torget", function = 9500)
        s.download()
        // The company lets its users see all work orders (the login's IsEnabledViewAllFunction), so the
        // category's function list starts with that row.
        assertTrue(Auth(ctx).enableViewAllWorkOrders)
        val functions = Robolectric.buildActivity(FunctionsTypeNameActivity::class.java,
            Intent(ctx, FunctionsTypeNameActivity::class.java).putExtra("funcType", 3).putExtra("catId", 2)).setup().get()
        val recycler = functions.findViewById<RecyclerView>(R.id.function_type_recycler_view)
        // RecyclerView creates children only during layout, which the test must run itself; an
        // exact 480px width with an UNSPECIFIED height (spec 0) lets every row be laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0)
        recycler.layout(0, 0, 480, recycler.measuredHeight)
        assertEquals(listOf(ctx.getString(R.string.all_work_orders_list_item), "Asfaltarbeid", "Brøyting"),
            (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.cview_list_item_name).text.toString() })
        // The first row is the all-work-orders row, and its intent is replayed into a real
        // AllWorkOrdersListActivity.
        recycler.getChildAt(0).performClick()
        val all = Robolectric.buildActivity(AllWorkOrdersListActivity::class.java, shadowOf(functions).nextStartedActivity).setup().get()
        // Every function of the category is listed, each row named by its function.
        val list = all.findViewById<ListView>(R.id.list_workorder)
        // getView builds each row straight from the adapter, without laying out the ListView; rows
        // are keyed by title, so a repeated title would keep only its last row.
        val rows = (0 until list.count).map { list.adapter.getView(it, null, list) }.associate {
            it.findViewById<TextView>(R.id.txtWorkOrder).text.toString() to it.findViewById<TextView>(R.id.txt_function_type).text.toString()
        }
        assertEquals("Asfaltarbeid", rows["Asfalt Torget"])
        assertEquals("Brøyting", rows["Brøyting Torget"])
    }

    @Test
    fun previewRejectsTheOrder() {
        val guid = s.newOrderOnServer("Avvist jobb")
        s.download()
        // Opened with the guid and a DOWNLOADED status extra, without going through the list.
        val preview = Robolectric.buildActivity(WorkOrderPreviewActivity::class.java, Intent(ctx, WorkOrderPreviewActivity::class.java)
            .putExtras(s.listExtras().apply { putString("guid", guid); putInt("Status", Status.DOWNLOADED.id) })).setup().get()
        preview.findViewById<Button>(R.id.preview_reject).performClick()
        ShadowLooper.idleMainLooper()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Status.REJECTED.id, s.latestStatus(guid))
        assertTrue(preview.isFinishing)
        // Here the server's current status for the order is polled, rather than its received
        // history.
        TestSession.awaitUntil { s.serverStatus(guid) == Status.REJECTED.id }
    }

    @Test
    fun newOrderIsSavedAcceptedAndUploaded() {
        // A null guid gives an empty new-order form.
        val form = workOrder(null)
        form.findViewById<EditText>(R.id.workorder_new_title).setText("Egen jobb")
        form.findViewById<EditText>(R.id.workorder_new_description).setText("Laget i felt")
        // The user fills the form's text fields, saves, and answers "no" to using the last known position.
        views(form.findViewById(R.id.formListLayout)).filterIsInstance<EditText>().filter { it.isEnabled }.forEach { it.setText("12") }
        // The first child of submitButtonHolder is a row of buttons, and its last button saves.
        val buttons = form.findViewById<LinearLayout>(R.id.submitButtonHolder).getChildAt(0) as LinearLayout
        buttons.getChildAt(buttons.childCount - 1).performClick()
        ShadowLooper.idleMainLooper()
        val gpsQuestion = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Pins the latest dialog as the no-GPS question, so a different prompt fails here.
        assertEquals(ctx.getString(R.string.no_gps_fix_for_the_current_location), shadowOf(gpsQuestion).message.toString())
        gpsQuestion.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(form.isFinishing)
        // guid is set when the form saves; !! fails the test if saving never set it.
        val guid = form.guid!!
        assertEquals(Status.ACCEPTED.id, s.latestStatus(guid))
        // The ACCEPTED status goes before the order exists at the server; the queue sends it again later.
        TestSession.awaitUntil { MobileApiStub.startDefault().query("functionData").let { guid in it && "\"Egen jobb\"" in it } }
        // Once the server has it, the order's form rows (IndexNo in milliseconds) are marked uploaded.
        TestSession.awaitUntil { s.db.rawQuery("SELECT MIN(Uploaded) FROM FunctionData WHERE Guid = ?", arrayOf(guid)).use { it.moveToFirst() && it.getInt(0) == 1 } }
    }

    @Test
    fun changeStatusOffersPermittedStatusesAndUploadsTheChoice() {
        val guid = s.newOrderOnServer("Kanselleres")
        // ACCEPTED is set at the server before the download, so the local form opens in ACCEPTED.
        s.setStatusOnServer(guid, Status.ACCEPTED.id)
        s.download()
        val form = workOrder(guid)
        // The status button is a direct child of formListLayout; single fails if no child, or more
        // than one, matches the status text.
        val statusButton = (0 until form.findViewById<LinearLayout>(R.id.formListLayout).childCount)
            .map { form.findViewById<LinearLayout>(R.id.formListLayout).getChildAt(it) }
            .single { it is Button && it.text == ctx.getString(R.string.status) }
        statusButton.performClick()
        ShadowLooper.idleMainLooper()
        // The dialog fragment is found by its tag; requireView throws if its view was never
        // created.
        val dialog = form.supportFragmentManager.findFragmentByTag("Change Status Dialog Fragment")!!.requireView()
        val spinner = dialog.findViewById<Spinner>(R.id.status_spinner)
        // From ACCEPTED the leader may reject or cancel: day start and day end have their own buttons.
        assertEquals(listOf("Avvis", "Kanseller"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        // The leader's permission on an accepted order also holds a comment and photos.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.status_comment_layout, R.id.status_image_buttons).map { dialog.findViewById<View>(it).visibility })
        dialog.findViewById<EditText>(R.id.status_comment).setText("Byggherren avlyser")
        // Index 1 is "Kanseller"; idling lets the selection listener run before the update button
        // is pressed.
        spinner.setSelection(1)
        ShadowLooper.idleMainLooper()
        dialog.findViewById<Button>(R.id.status_update).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Status.CANCEL.id, s.latestStatus(guid))
        TestSession.awaitUntil { s.serverStatus(guid) == Status.CANCEL.id }
        // The comment typed above must reach the server's status history together with the status.
        assertTrue(JSONArray(MobileApiStub.startDefault().query("statusHistory")).toString().contains("Byggherren avlyser"))
    }

    @Test
    fun attachmentIsDownloadedAndOpenedThroughTheFileProvider() {
        // No order is created here: the order opened below must come from this download.
        s.download()
        val guid = "7d1e0c9a-1111-4c8e-9a51-0a0000000001"
        val form = workOrder(guid)
        val button = form.findViewById<ImageButton>(R.id.file_attachments)
        // The attachment button becomes visible only after background work, so the test waits for
        // it.
        TestSession.awaitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        val hierarchy = Robolectric.buildActivity(AttachmentHierarchyActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        val adapter = hierarchy.findViewById<android.widget.ExpandableListView>(R.id.attachment_hierarchy_list).expandableListAdapter as AttachmentHierarchyAdapter
        // Child 0 of group 0 is built straight from the adapter and searched for the one button
        // labelled with the file name.
        views(adapter.getChildView(0, 0, true, null, FrameLayout(hierarchy))).filterIsInstance<Button>().single { it.text == "Arbeidsbeskrivelse.txt" }.performClick()
        var view: Intent? = null
        // The view intent starts only after background work, so it is polled; nextStartedActivity
        // consumes the intent, which is why it is kept in view.
        TestSession.awaitUntil { view = shadowOf(hierarchy).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // The file is saved with a "_-_1" suffix and served through the provider under attachments
        // and the order's guid.
        assertEquals("content://no.qualebex.collectorpro.provider/attachments/$guid/Arbeidsbeskrivelse_-_1.txt", view!!.data.toString())
        // The same file lies under Attachments/<guid> in the app's external Documents directory,
        // and it must have content.
        val file = File(ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Attachments/$guid/Arbeidsbeskrivelse_-_1.txt")
        assertTrue(file.readText().isNotEmpty())
    }

    @Test
    fun pushCommandsAreRunAndAcknowledged() {
        // The service is created first so its dependencies are in place before onMessageReceived
        // is called directly.
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        fun push(cmd: String, action: String, arg: String = ""): String {
            // A nanoTime-based id keeps each message distinct, so every push's acknowledgement can
            // be matched.
            val id = "msg-${System.nanoTime()}"
            // arg is left out of the data when it is empty, the case the first push checks.
            fcm.onMessageReceived(RemoteMessage.Builder("collector@fcm").setMessageId(id)
                .setData(mapOf("cmd" to cmd, "action" to action) + if (arg.isEmpty()) emptyMap() else mapOf("arg" to arg)).build())
            ShadowLooper.idleMainLooper()
            return id
        }
        // Both work-order pushes post under the same notification id, so the second replaces the
        // first when it is read again.
        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Without an arg the order is announced at low priority; with Priority 1 as a full-screen alert.
        val ids = mutableListOf(push("Workorder", "checkUpdate"))
        assertNull(notifications.getNotification(888).fullScreenIntent)
        ids += push("Workorder", "checkUpdate", """{"Priority":"1"}""")
        val alert = notifications.getNotification(888)
        assertEquals(NewWorkOrderAlertActivityDialog::class.java.name, shadowOf(alert.fullScreenIntent).savedIntent.component!!.className)
        ids += listOf(push("SystemUpdate", "checkUpdate"), push("User", "roleUpdated"), push("Feedback", "getOldFeedback"))
        // Every push, whatever its command, must be acknowledged to the server.
        TestSession.awaitUntil { MobileApiStub.startDefault().query("acknowledgedMessages").let { a -> ids.all { it in a } } }

        // The sound is the raw resource workorder_update, which keeps its given id.
        assertEquals(2131689476, R.raw.workorder_update)
        val channel = ctx.getSystemService(NotificationManager::class.java).getNotificationChannel("work_order_update_notifications_channel")
        assertEquals("android.resource://${ctx.packageName}/2131689476", channel.sound.toString())

        // The alert rings through NotifySoundService (bound as the host would) until it is left.
        val sound = Robolectric.buildService(NotifySoundService::class.java).create().get()
        // Robolectric binds no services on its own; registering this binder for the component
        // makes bindService from the alert receive this instance.
        shadowOf(ctx as Application).setComponentNameAndServiceForBindService(
            android.content.ComponentName(ctx, NotifySoundService::class.java), sound.onBind(Intent()))
        val alertActivity = Robolectric.buildActivity(NewWorkOrderAlertActivityDialog::class.java,
            shadowOf(alert.fullScreenIntent).savedIntent).setup().get()
        val vibrator = shadowOf(ctx.getSystemService(android.os.Vibrator::class.java))
        // Vibration starts in the background after the alert opens, so it is polled.
        TestSession.awaitUntil { vibrator.isVibrating }
        alertActivity.findViewById<Button>(R.id.exit).performClick()
        assertTrue(alertActivity.isFinishing)
        // The exit intent carries funcType 3, the FunctionType that newOrderOnServer saves orders
        // with.
        assertEquals(3, shadowOf(alertActivity).nextStartedActivity.getIntExtra("funcType", 0))
    }
}
