package no.qualebex.collectorpro.ui.carlogin

/**
 * Runs the car login for the current login type while a progress dialog is shown.
 */
internal suspend fun CarLoginActivity.performCarLogin() {
    val progressDialog = showProgressDialog()
    try {
        handleCarLogin(carLoginType)
    } finally {
        // In finally, so the dialog closes even when login throws or is cancelled.
        hideProgressDialog(progressDialog)
    }
}
