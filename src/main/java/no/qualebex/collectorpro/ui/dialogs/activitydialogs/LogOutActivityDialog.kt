/*
 * Shows who is signed in and logs them out after up to two confirmations. A logout tap runs
 * confirmLogout, which asks first about a running inspection and then about pending queue entries.
 * Each accepted answer comes back through logoutQuestionConfirmed, which sets a flag and calls
 * confirmLogout again. This fixes the order of the questions, and each is asked at most until
 * accepted. When nothing is left to ask, logoutAndFinish notifies the server, clears the local
 * session and closes the activity.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.dao.QueueDao
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.user.UserService
import no.qualebex.collectorpro.ui.dialogs.ConfirmLogOutDialogFragment
import no.qualebex.collectorpro.R

@AndroidEntryPoint(AppCompatActivity::class)
class LogOutActivityDialog : Hilt_LogOutActivityDialog(), ConfirmLogOutDialogFragment.OnConfirmLogOutDialogFragmentInteractionListener {
    /**
     * Set only by logoutQuestionConfirmed. Once true, confirmLogout skips the matching question on
     * later passes.
     */
    private var isLogoutWithInspectionAccepted = false
    private var isLogoutWithQueueAccepted = false
    /**
     * Read for the isInspectionRunning flag. It is assigned in onCreate before the logout button
     * can trigger confirmLogout.
     */
    private lateinit var runTimeConfig: RunTimeConfig

    lateinit var auth: Auth

    @Inject
    lateinit var userService: UserService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_log_out)
        auth = Auth(this)
        val companyNameText = findViewById<TextView>(R.id.companyName)
        companyNameText.text = auth.companyName
        val fullNameText = findViewById<TextView>(R.id.fullName)
        fullNameText.text = auth.fullName
        runTimeConfig = RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME)
        val logOutBtn = findViewById<Button>(R.id.logout)
        logOutBtn.setOnClickListener { confirmLogout() }
        val cancelBtn: Button = findViewById<Button>(R.id.logout_cancel)
        cancelBtn.setOnClickListener { cancel() }
    }

    private fun confirmLogout() {
        // The order of checks matters. If an inspection is running and the queue is also pending,
        // the inspection question comes first. The queue question appears only after the first is
        // accepted.
        if (runTimeConfig.getBoolean("isInspectionRunning", false) && !isLogoutWithInspectionAccepted) {
            val title = this.resources.getString(R.string.confirm_log_out_title)
            val message = this.resources.getString(R.string.confirm_log_out_ongoing_inspection_message)
            showConfirmLogoutDialog(title, message, LOGOUT_WITH_INSPECTION_QUESTION_ID)
        } else if (QueueDao.isPending(DatabaseHelper.getInstance(this).myWritableDatabase, TAG) && !isLogoutWithQueueAccepted) {
            val title = this.resources.getString(R.string.confirm_log_out_title)
            val message = this.resources.getString(R.string.confirm_log_out_empty_queue_message)
            showConfirmLogoutDialog(title, message, LOGOUT_WITH_QUEUE_QUESTION_ID)
        } else {
            logoutAndFinish()
        }
    }

    private fun showConfirmLogoutDialog(title: String, message: String, logoutQuestionId: Int) {
        val dialog = ConfirmLogOutDialogFragment()
        val args = Bundle()
        args.putString("ARGUMENT_TITLE", title)
        args.putString("ARGUMENT_MESSAGE", message)
        // logoutQuestionConfirmed uses this id to decide which acceptance flag to set.
        args.putInt("LOGOUT_QUESTION_ID", logoutQuestionId)
        dialog.arguments = args
        val dialogFragmentManager: FragmentManager = this.supportFragmentManager
        dialog.show(dialogFragmentManager, "Log Out Dialog Fragment")
    }

    fun cancel(){
        this.finish()
    }

    override fun logoutQuestionConfirmed(logoutQuestionId: Int) {
        // An unrecognised id sets no flag, so the following confirmLogout call shows the same
        // question again.
        when (logoutQuestionId) {
            LOGOUT_WITH_INSPECTION_QUESTION_ID -> isLogoutWithInspectionAccepted = true
            LOGOUT_WITH_QUEUE_QUESTION_ID -> isLogoutWithQueueAccepted = true
        }
        confirmLogout()
    }

    private fun logoutAndFinish() {
        // Uses a new IO scope rather than the activity's lifecycleScope, so calling finish does
        // not cancel this coroutine.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            // Returns the logoff result only when the response passes validation
            val userLogOffCall = suspend {
                var result: Boolean? = null
                val response = userService.logOff(auth.sesKey)
                val dto = response.body()
                if (dto != null) {
                    if (RetrofitNetworkManager.validateResponse(auth, TAG, response.code(), dto.responseStatus, response.raw())) {
                        result = dto.data
                    }
                }
                result
            }
            // A null result is logged apart from an explicit false. Neither outcome stops the
            // logout below.
            val resp = RetrofitNetworkManager.performRequest(TAG, Connectivity(this@LogOutActivityDialog), false, userLogOffCall)
            if (resp != null) {
                if (resp) {
                    LogUtility.i(TAG, "user/logOff returned true")
                } else {
                    LogUtility.e(TAG, "user/logOff returned false")
                }
            } else {
                LogUtility.e(TAG, "user/logOff returned null")
            }

            // The local logout and finish run whatever the server answered, including null, so the
            // session is always cleared once this point is reached.
            auth.logout()
            finish()
        }
    }

    companion object {
        private const val TAG = "LogOutActivityDialog"
        /**
         * Question ids passed to the confirmation fragment. logoutQuestionConfirmed recognises
         * only these two values.
         */
        private const val LOGOUT_WITH_INSPECTION_QUESTION_ID = 1
        private const val LOGOUT_WITH_QUEUE_QUESTION_ID = 2
    }
}
