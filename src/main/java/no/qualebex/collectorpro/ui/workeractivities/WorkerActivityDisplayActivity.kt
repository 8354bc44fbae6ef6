/*
 * Shows the worker activities configured as shortcuts in a grid, so the user can switch away from
 * the activity that is currently running. On creation it reads the runtime config and fetches the
 * full activity list from the external data service in a lifecycle coroutine. It keeps only the
 * entries whose ids appear in the comma-separated shortcut setting and binds them to a GridView
 * through the inner adapter. The adapter's getView records which activity sits at each position,
 * and the click listener reads that record to pass the chosen id and show-amount flag to
 * WorkerActivitiesActivity. The screen closes itself whenever the config says no activity is
 * started.
 */
package no.qualebex.collectorpro.ui.workeractivities

import androidx.appcompat.app.AppCompatActivity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ActivityItemDataDto
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ExternalDataService

/**
 * Hilt fills externalDataService through the generated base class during super.onCreate, before
 * getActivityList can use it.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class WorkerActivityDisplayActivity : Hilt_WorkerActivityDisplayActivity() {

    companion object {
        private const val TAG: String = "WorkerActivityDisplayActivity"
    }

    /**
     * Filled once by getActivityList in response order; it is the adapter's only data source, so
     * its size is the grid's item count.
     */
    private val shortcutActivities = mutableListOf<WorkerActivitiesActivity.WorkerActivity>()
    /**
     * Maps a grid position to the activity drawn there; getView writes it and the item click
     * listener reads it.
     */
    private val workerActivityMap = hashMapOf<Int,WorkerActivitiesActivity.WorkerActivity>()
    private lateinit var connectivity: Connectivity
    private lateinit var rtc: RunTimeConfig
    /**
     * Shared between getActivityList, which creates it, and the finally block in loadData, which
     * dismisses it if it is still set.
     */
    private var progressDialog: ProgressDialog? = null

    @Inject
    lateinit var externalDataService: ExternalDataService

    /**
     * The fetch starts before the started check, and the stop button is wired only when an
     * activity is running; otherwise the screen finishes at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activitymain)

        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        connectivity = Connectivity(this)

        loadData()
        // The stored flag is a string, so only text that parses as "true" (in any letter case)
        // counts as started; an empty default reads as false.
        if (rtc.getString("isActivityStarted","").toBoolean()) {
            findViewById<Button>(R.id.worker_activity_stop).setOnClickListener {
                val intent = Intent(this, WorkerActivitiesActivity::class.java)
                startActivity(intent)
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * The current-activity label is refreshed on each resume so it reflects the latest ActivityId
     * from the runtime config.
     */
    override fun onResume() {
        if (rtc.getString("isActivityStarted","").toBoolean()) {
            findViewById<TextView>(R.id.worker_activity_current).text = getString(R.string.current_activity_) + rtc.getString("ActivityId", "")
        } else {
            finish()
        }
        super.onResume()
    }

    /**
     * With no connection, the request is skipped, and the OK button on the error dialog closes the
     * screen instead of only dismissing the dialog.
     */
    private fun loadData() {
        if (connectivity.isConnected()) {
            lifecycleScope.launch {
                try {
                    getActivityList()
                } finally {
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.dismiss()
                        }
                        progressDialog = null
                    }
                }
            }
        } else {
            getDialog(getString(R.string.please_enable_the_internet_connection)).apply {
                setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            }.show()
        }
    }

    /**
     * All work runs on the main dispatcher, because it shows a dialog and touches views; the
     * network call is left to performRequest.
     */
    private suspend fun getActivityList() {
        withContext(Dispatchers.Main) {
            progressDialog = ProgressDialog.show(
                this@WorkerActivityDisplayActivity,
                getString(R.string.app_name),
                getString(R.string.loading_data)
            )

            val auth = Auth(this@WorkerActivityDisplayActivity)
            val connectivity = Connectivity(this@WorkerActivityDisplayActivity)

            // The lambda yields null when the body is missing or validateResponse rejects it, and
            // a null result here leads to the server error dialog.
            val responseModel = RetrofitNetworkManager.performRequest(
                "WorkerActivityDisplayActivity",
                connectivity,
                false
            ) {
                var responseModel: List<ActivityItemDataDto>? = null
                val response = externalDataService.getActivityList(auth.sesKey, auth.companyId)
                response.body()?.let { responseBody ->
                    with(responseBody) {
                        if (RetrofitNetworkManager.validateResponse(
                                auth,
                                "WorkerActivityDisplayActivity",
                                response.code(),
                                responseStatus,
                                response.raw()
                            )
                        ) {
                            responseModel = data?.data
                        }
                    }
                }
                responseModel
            }

            if (responseModel != null) {
                // Keep only the activities configured as shortcuts
                val shortCutIds = rtc.getString("activityShortcutList", "").split(",")
                // The outer loop runs over the response, so kept activities follow server order;
                // an id listed twice adds the same activity twice.
                for (activity in responseModel) {
                    for (id in shortCutIds) {
                        // Each remaining entry goes through toInt, so an entry that is not numeric
                        // throws here.
                        if (!id.isEmpty() && id != "null" && id.toInt() ==  activity.id) {
                            shortcutActivities.add(WorkerActivitiesActivity.WorkerActivity(activity.id, activity.description,activity.showAmount == 1))
                        }
                    }
                }
            } else {
                getDialog(getString(R.string.server_error_msg)).show()
            }

            // The dialog is dismissed here but the field stays set, so the finally block in
            // loadData checks isShowing before dismissing again.
            progressDialog!!.dismiss()

            // The adapter is attached even after a server error; in that case the list is empty
            // and the grid shows nothing.
            findViewById<GridView>(R.id.worker_activity_activity_list).apply {
                adapter = ActivityAdapter(this@WorkerActivityDisplayActivity)
                verticalSpacing = 5
                horizontalSpacing = 5
                setOnItemClickListener { parent, v, position, id ->
                    val intent = Intent(this@WorkerActivityDisplayActivity, WorkerActivitiesActivity::class.java)
                    // Looks up the activity by position in workerActivityMap, which is populated
                    // only for positions getView has already drawn.
                    intent.putExtra("NewActivityId", workerActivityMap[position]!!.id)
                    intent.putExtra("NewActivityShowAmount", workerActivityMap[position]!!.isShowAmount)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    inner class ActivityAdapter(private val mContext: Context) : BaseAdapter() {

        override fun getCount(): Int {
            return shortcutActivities.size
        }

        /**
         * Returns the position itself rather than the activity; the click listener resolves items
         * through workerActivityMap instead.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * convertView is ignored, so a new layout with two text views is built on every call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val ll = LinearLayout(this@WorkerActivityDisplayActivity)
            ll.orientation = LinearLayout.VERTICAL
            ll.setBackgroundResource(R.drawable.shape_rounded_corners_purple)

            val smallSpacing = resources.getDimension(R.dimen.small_spacing).toInt()
            val mediumSpacing = resources.getDimension(R.dimen.medium_spacing).toInt()

            TextView(mContext).apply {
                setHeight(120)
                val activity = shortcutActivities[position]
                text = activity.id.toString()
                // The ActivityId string must parse as an integer; the entry matching the running
                // activity is coloured green and the others white.
                if (activity.id == rtc.getString("ActivityId","").toInt()) setTextColor(Color.GREEN) else setTextColor(Color.WHITE)
                textSize = 25f
                setPadding(mediumSpacing, smallSpacing, smallSpacing, smallSpacing)
                ll.addView(this)
            }

            TextView(mContext).apply {
                setHeight(225)
                val activity = shortcutActivities[position]
                text = activity.description
                if (activity.id == rtc.getString("ActivityId","").toInt()) setTextColor(Color.GREEN) else setTextColor(Color.WHITE)
                textSize = 18f
                setPadding(mediumSpacing, smallSpacing, smallSpacing, smallSpacing)
                ll.addView(this)
            }

            // Remember which activity is shown at this grid position for the click handler
            workerActivityMap[position] = shortcutActivities[position]

            return ll
        }
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside it; callers may replace the OK
     * button, as loadData does to also finish.
     */
    private fun getDialog(message: String): AlertDialog {
        return AlertDialog.Builder(this).create().apply {
            setCancelable(false)
            setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
            setMessage(message)
        }
    }
}
