package no.qualebex.collectorpro.ui.carlogin

/**
 * Logs out of the car while a progress dialog is shown.
 */
internal suspend fun CarLoginActivity.performCarLogout() {
    val progressDialog = showProgressDialog()
    try {
        // The logout handler also receives the dialog, and the finally block still hides it
        // afterwards.
        handleCarLogout(-1, progressDialog)
    } finally {
        hideProgressDialog(progressDialog)
    }
}
