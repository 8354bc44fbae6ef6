/*
 * Checks the rules beneath the work-order screens, mostly against the DAOs and utilities directly.
 * WorkOrderListActivity is driven only where sorting, seen marking and filtering need it. Each
 * test gets a fresh WorkOrderSession from setUp, so the tables hold only what the test creates
 * plus what sync and download bring. A test that changes the stored sort choice writes it back
 * before it ends.
 */
package no.qualebex.collectorpro.workorder

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import no.qualebex.collectorpro.Config.Status
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.FunctionDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.StatusDao
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.WorkOrderSortingDao
import no.qualebex.collectorpro.domain.utilities.PermissionUtility
import no.qualebex.collectorpro.domain.utilities.StatusUtility
import no.qualebex.collectorpro.ui.dialogs.WorkOrderFilterDialogFragment
import no.qualebex.collectorpro.roaddb.FetchingDownloadManager
import no.qualebex.collectorpro.ui.workorder.WorkOrderListActivity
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
import org.robolectric.annotation.Config

/** The rules the work-order jobs rest on: status transitions and permissions, sorting, seen marking, removal, errors. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class WorkOrderRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var s: WorkOrderSession

    @Before
    fun setUp() {
        // Logs in as the default "field" user.
        s = WorkOrderSession(ctx)
    }

    @Test
    fun statusChoicesFollowTheTransitionsAndPermissionBitsGateTheForm() {
        // 4, 65 and 100 match listExtras' function id and its day-start and day-end statuses;
        // current is the order's present status.
        fun offered(current: Int) = StatusDao.getStatusesWithPermission(s.db, 4, 65, 100, current).map { it.status }
        // Rejecting is open from any status; accepting only from the statuses before it.
        assertEquals(setOf(Status.REJECTED.id, Status.ACCEPTED.id), offered(Status.DOWNLOADED.id).toSet())
        // From the day start the day end is the work-day button's, so only rejecting remains.
        assertEquals(listOf(Status.REJECTED.id), offered(65))
        val helper = DatabaseHelper.getInstance(ctx)
        // Permission bits are read per function and status, and the PermissionUtility checks below
        // test single bits of that value.
        val accepted = FunctionDao.getPermissionForStatus(helper, 4, Status.ACCEPTED.id, "test")
        assertTrue(PermissionUtility.hasWritePermission(accepted) && PermissionUtility.hasStatusChangePermission(accepted))
        // For this user an accepted order allows writing and status changes but no comment; in the
        // jobs test the leader's dialog shows the comment field.
        assertFalse(PermissionUtility.hasCommentPermission(accepted))
        val finished = FunctionDao.getPermissionForStatus(helper, 4, Status.FINISH.id, "test")
        // A finished order allows neither writing nor a status change.
        assertFalse(PermissionUtility.hasWritePermission(finished) || PermissionUtility.hasStatusChangePermission(finished))
    }

    @Test
    fun listSortsByChoiceAndMarksOnlyUnseenRowsSeen() {
        // Start dates one month apart give a clear order for the estimated-start sort.
        val early = s.newOrderOnServer("Tidlig", "2030-01-01T07:00:00")
        val late = s.newOrderOnServer("Sent", "2030-02-01T07:00:00")
        s.download()
        // An order already read stays read when its row is shown.
        StatusUtility.setStatusWithoutUploading(ctx, late, Status.READ.id, null, 3, false, true, "test")
        // Stored before the list opens, so the first query already uses this sort.
        WorkOrderSortingDao.upsertSortedByValue(s.db, 4, 2, 0) // estimated start, descending
        val list = Robolectric.buildActivity(WorkOrderListActivity::class.java,
            Intent(ctx, WorkOrderListActivity::class.java).putExtras(s.listExtras())).setup().get()
        val listView = list.findViewById<ListView>(R.id.list_workorder)
        shadowOf(listView).populateItems()
        // Only the two test orders are kept, since the list may hold other rows.
        fun order() = (0 until listView.count).map { (listView.adapter.getItem(it) as Cursor).let { c -> c.getString(c.getColumnIndexOrThrow("UniqueId")) } }
            .filter { it == early || it == late }
        assertEquals(listOf(late, early), order())
        // The early order was unseen, so showing it marks it SEEN.
        assertEquals(Status.SEEN.id, s.latestStatus(early))
        assertEquals(Status.READ.id, s.latestStatus(late))

        WorkOrderSortingDao.upsertSortedByValue(s.db, 4, 2, 1)
        // Changing the stored choice does not reorder the list by itself; onSortedBySelected makes
        // the list read it again.
        list.onSortedBySelected()
        shadowOf(listView).populateItems()
        assertEquals(listOf(early, late), order())
        // Writes back 0, 0 for function 4, so the stored choice does not carry over.
        WorkOrderSortingDao.upsertSortedByValue(s.db, 4, 0, 0)
    }

    @Test
    fun aTitleFilterFromTheDialogNarrowsTheListAndClearingItRestoresIt() {
        val road = s.newOrderOnServer("Veg Ring 2")
        val yard = s.newOrderOnServer("Gardsplass")
        s.download()
        val list = Robolectric.buildActivity(WorkOrderListActivity::class.java,
            Intent(ctx, WorkOrderListActivity::class.java).putExtras(s.listExtras())).setup().get()
        val listView = list.findViewById<ListView>(R.id.list_workorder)
        fun shown(): Set<String> { shadowOf(listView).populateItems()
            return (0 until listView.count).map { (listView.adapter.getItem(it) as Cursor).let { c -> c.getString(c.getColumnIndexOrThrow("UniqueId")) } }.toSet() }
        // Opens the dialog from the menu, types the title and saves; each looper idle lets the
        // fragment attach and the list refresh.
        fun filterByTitle(text: String) {
            assertTrue(shadowOf(list).clickMenuItem(R.id.work_order_filter))
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = list.supportFragmentManager.fragments.filterIsInstance<WorkOrderFilterDialogFragment>().single().requireView()
            dialog.findViewById<EditText>(R.id.title_filter_edit_text).setText(text)
            dialog.findViewById<android.view.View>(R.id.filters_save_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(shown().containsAll(setOf(road, yard)))
        // Lower-case text still matches "Gardsplass", so the title match ignores case.
        filterByTitle("gardsplass")
        assertEquals(setOf(yard), shown())
        // Saving an empty title clears the filter.
        filterByTitle("")
        assertTrue(shown().containsAll(setOf(road, yard)))
    }

    @Test
    fun ordersDeletedAtTheServerAreRemovedAndAnOfflineRunReportsAConnectionError() {
        val kept = s.newOrderOnServer("Beholdes")
        val deleted = s.newOrderOnServer("Slettes")
        s.download()
        // Marked DELETED at the server after the first download, so the second download must
        // remove it locally and still report success.
        s.setStatusOnServer(deleted, Status.DELETED.id)
        assertTrue(s.download().getBooleanExtra("success", false))
        fun stored(guid: String) = s.db.rawQuery("SELECT 1 FROM WorkOrders WHERE UniqueId = ?", arrayOf(guid)).use { it.count == 1 }
        assertTrue(stored(kept))
        assertFalse(stored(deleted))

        // With every network cleared the app sees no connection; the broadcast then reports
        // failure with type 2.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val offline = s.download()
        assertFalse(offline.getBooleanExtra("success", true))
        assertEquals(2, offline.getIntExtra("type", -1))
    }
}
