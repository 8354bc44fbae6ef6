/*
 * Wipes the app's data once the user enters the required PIN. A reset tap reads the PIN field. An
 * exact match calls ResetUtility.resetAllData, logs out the session and closes the screen. Any
 * other input leaves the screen open and shows a red error message.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.utilities.ResetUtility
import android.graphics.Color

class ResetAppActivityDialog : AppCompatActivity() {
    private lateinit var auth: Auth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.resetapp)
        auth = Auth(this)
        val resetBtn: Button = findViewById<Button>(R.id.resetapp_btn_reset)
        resetBtn.setOnClickListener {
            val pinCodeText: EditText = findViewById<EditText>(R.id.resetapp_txt_pin)
            val userPin = pinCodeText.text.toString()
            // compareTo returns 0 only for an identical string, so an empty field or extra spaces
            // count as wrong.
            if (userPin.compareTo("00000") == 0) {
                ResetUtility.resetAllData(this, true)
                auth.logout()
                this.finish()
            } else {
                val feedbacktext: TextView = findViewById<TextView>(R.id.resetapp_txtvw_msg)
                feedbacktext.setTextColor(Color.RED)
                feedbacktext.text = getString(R.string.invalid_pin_code)
            }
        }
    }
}
