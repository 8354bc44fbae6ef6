/*
 * Shows a checkable list of activities fetched from the server and saves the checked ones as a
 * comma-separated id list under the runtime config key "activityShortcutList". onCreate wires the
 * list to the adapter and calls loadData, which checks connectivity and, inside a coroutine behind
 * a progress dialog, calls retrieveData. retrieveData fills the shared activities list,
 * pre-checking any ids already saved, and then notifies the adapter. The adapter flips each item's
 * isSelected on tap, and the select button reads those flags, saves them and closes the screen.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import no.qualebex.collectorpro.domain.network.urlconnection.NetworkManager

/**
 * Hilt fills externalDataService during super.onCreate, so it is ready before loadData runs.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ActivityShortcutActivityDialog: Hilt_ActivityShortcutActivityDialog() {
    @Inject
    lateinit var externalDataService: ExternalDataService

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ActivityShortcutsAdapter
    /**
     * The adapter holds this same list instance, so items added here reach the list only after
     * notifyDataSetChanged.
     */
    private val activities = ArrayList<ActivityShortcutItem>()

    private lateinit var auth: Auth
    private lateinit var rtc: RunTimeConfig
    private lateinit var connectivity: Connectivity
    private lateinit var networkManager: NetworkManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activityshortcut)

        auth = Auth(this)
        rtc = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        connectivity = Connectivity(this)
        networkManager = NetworkManager(this)

        recyclerView = findViewById(R.id.activity_shortcuts_list)
        recyclerView.setHasFixedSize(true)
        val lm = LinearLayoutManager(this)
        recyclerView.layoutManager = lm
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, lm.orientation))

        adapter = ActivityShortcutsAdapter(activities)
        recyclerView.adapter = adapter

        loadData()

        findViewById<Button>(R.id.activityshortcut_select).setOnClickListener {
            // Builds e.g. "4,9," for selected ids 4 and 9, then trims the trailing comma to "4,9";
            // with nothing selected an empty string is saved.
            val ss = StringBuilder()
            for (i in activities) {
                if (i.isSelected) {
                    ss.append(i.id).append(",")
                }
            }
            if (ss.isNotEmpty()) {
                ss.deleteCharAt(ss.lastIndex)
            }
            rtc.setString("activityShortcutList", ss.toString())
            finish()
        }
    }

    /**
     * The whole body, including the request call and all list and view updates, runs inside a
     * Main-dispatcher context.
     */
    private suspend fun retrieveData() {
        withContext(Dispatchers.Main) {
        val activityList =
            RetrofitNetworkManager.performRequest(TAG, Connectivity(this@ActivityShortcutActivityDialog), false) {
                // Stays null when the body is missing or validation fails, so those cases reach
                // the error dialog below.
                var result: List<ActivityItemDataDto>? = null
                val resp = externalDataService.getActivityList(
                    auth.sesKey,
                    auth.companyId
                )
                val dto = resp.body()
                if (dto != null) {
                    val code = resp.code()
                    val responseStatus: Int = dto.responseStatus
                    val raw = resp.raw()
                    if (RetrofitNetworkManager.validateResponse(
                            auth,
                            TAG,
                            code,
                            responseStatus,
                            raw
                        )
                    ) {
                        result = dto.data?.data
                    }
                }
                result
            }
        // A null result from the request block is treated as a server error, and the user can only
        // close the screen.
        if (activityList != null) {
                val savedItems = rtc.getString("activityShortcutList", "")
                // Empty pieces are skipped below, which covers an empty saved value, where split
                // yields one empty piece. With saved "3,7", only items with id 3 or 7 start
                // checked.
                val si = savedItems.split(",")
                for (a in activityList) {
                    val shortcut = ActivityShortcutItem(a.id, a.description, false)
                    for (i in si) {
                        if (i.isNotEmpty() && i.toInt() == shortcut.id) {
                            shortcut.isSelected = true
                        }
                    }
                    activities.add(shortcut)
                }
                adapter.notifyDataSetChanged()
        } else {
            // error dialog
            val msg = getString(R.string.server_error_msg)
            val dlg = getDialog(msg)
            // Replaces the OK listener set in getDialog so that OK also closes this screen.
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)
            ) { d, _ ->
                d.dismiss()
                finish()
            }
            dlg.show()
        }
        }
    }

    /**
     * Without a connection no request is made, and an error dialog's OK closes the screen.
     */
    private fun loadData() {
        if(connectivity.isConnected()) {
            lifecycleScope.launch {
                val pd: ProgressDialog = ProgressDialog.show(
                    this@ActivityShortcutActivityDialog,
                    getString(R.string.app_name),
                    getString(R.string.loading_data)
                )
                try {
                    retrieveData()
                } finally {
                    if(pd.isShowing)
                        pd.dismiss()
                }
            }
        } else {
            // Error dialog
            val msg = getString(R.string.please_enable_the_internet_connection)
            val dlg = getDialog(msg)
            dlg.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok)
            ) { d, _ ->
                d.dismiss()
                finish()
            }
            dlg.show()
        }
    }

    /**
     * Not cancelable, so it can only be closed with its OK button. Callers replace that button
     * when OK should also finish the screen.
     */
    private fun getDialog(message: String): AlertDialog {
        val dlg: AlertDialog = AlertDialog.Builder(this).create()
        dlg.setCancelable(false)
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)
        ) { d, _ ->
            d.dismiss()
        }
        dlg.setMessage(message)
        return dlg
    }

    companion object {
        private const val TAG = "ActivityShortcutActivity"
    }

    /**
     * Tapping a row updates both the item's isSelected and its check mark, so later rebinds match
     * the list.
     */
    class ActivityShortcutsAdapter(private val activities: ArrayList<ActivityShortcutItem>) :
        RecyclerView.Adapter<ActivityShortcutsAdapter.ActivityShortcutsViewHolder>() {

        inner class ActivityShortcutsViewHolder(val checkedTextView: CheckedTextView) :
            RecyclerView.ViewHolder(checkedTextView) {
            init {
                checkedTextView.setOnClickListener { v ->
                    if (v.isPressed) {
                        val isChecked = !activities[adapterPosition].isSelected
                        checkedTextView.isChecked = isChecked
                        activities[adapterPosition].isSelected = isChecked
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityShortcutsViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(
                    android.R.layout.simple_list_item_multiple_choice,
                    parent,
                    false
                ) as CheckedTextView
            return ActivityShortcutsViewHolder(v)
        }

        override fun onBindViewHolder(activityShortcutsViewHolder: ActivityShortcutsViewHolder, position: Int) {
            // For id 12 and description "Drilling" the row reads "12 - Drilling".
            activityShortcutsViewHolder.checkedTextView.text = "${activities[position].id} - ${activities[position].description}"
            activityShortcutsViewHolder.checkedTextView.isChecked = activities[position].isSelected
        }

        override fun getItemCount(): Int {
            return activities.size
        }
    }

    /**
     * isSelected is the single source for both the check marks and the ids saved by the select
     * button.
     */
    class ActivityShortcutItem(var id: Int, var description: String, var isSelected: Boolean) {
        override fun toString(): String {
            return "$id $description"
        }
    }
}
