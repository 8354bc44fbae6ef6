/*
 * Shows the portal's password reset page inside a WebView, with JavaScript and built-in zoom
 * enabled.
 */
package no.qualebex.collectorpro.ui.login

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import no.qualebex.collectorpro.R

class ResetPasswordActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "ResetPasswordActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        val webview = findViewById<WebView>(R.id.reset_password_view)
        webview.settings.javaScriptEnabled = true
        webview.settings.builtInZoomControls = true
        // Setting a WebViewClient keeps links opened from the page inside this view instead of
        // handing them to an external browser.
        webview.webViewClient = WebViewClient()
        webview.loadUrl("https://portal.example/ClientPortal/reset-link.html")
    }
}
