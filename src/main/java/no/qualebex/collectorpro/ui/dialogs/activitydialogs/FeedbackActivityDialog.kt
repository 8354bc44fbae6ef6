/*
 * Sends typed feedback and reports the outcome. Tapping send starts a coroutine tied to the
 * activity's lifecycle. It shows a spinner the user cannot cancel, passes the text to
 * FeedbackUploadUtility.uploadFeedback and hides the spinner. It then opens an alert whose OK
 * button closes the activity.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.utilities.FeedbackUploadUtility

class FeedbackActivityDialog : AppCompatActivity() {
    /**
     * Created once in onCreate and reused by every tap on send.
     */
    lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.feedback)

        this.progressDialog = ProgressDialog(this)
        val sendBtn: Button = findViewById<Button>(R.id.feedback_send)
        val commentTxt = findViewById<TextView>(R.id.feedback_text)
        sendBtn.setOnClickListener {
            lifecycleScope.launch {
                progressDialog.setMessage(getString(R.string.sending_feedback))
                progressDialog.setCancelable(false)
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog.show()
                try {
                    // The spinner stays up until this returns. If it throws, the result alert is
                    // skipped and only the finally block runs.
                    val resp = FeedbackUploadUtility.uploadFeedback(this@FeedbackActivityDialog, commentTxt.text.toString())
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    val dialogBuilder = AlertDialog.Builder(this@FeedbackActivityDialog)
                    // True shows the success texts and false shows the error texts. In both cases
                    // the activity ends only when OK is tapped.
                    if (resp) {
                        dialogBuilder.setTitle(getString(R.string.sent))
                        dialogBuilder.setMessage(getString(R.string.feedback_successful))
                    } else {
                        dialogBuilder.setTitle(R.string.error)
                        dialogBuilder.setMessage(getString(R.string.feedback_unsuccessful))
                    }
                    dialogBuilder.setNegativeButton(R.string.ok) { dialogInterface: DialogInterface?, i: Int -> finish() }
                    dialogBuilder.show()
                } finally {
                    // Also hides the spinner when the upload throws. The isShowing check stops the
                    // normal path from dismissing it twice.
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }
            }
        }
    }
}
