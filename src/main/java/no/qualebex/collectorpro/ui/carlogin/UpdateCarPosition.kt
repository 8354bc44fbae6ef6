package no.qualebex.collectorpro.ui.carlogin

/**
 * Sends the car position update while a progress dialog is shown.
 */
internal suspend fun CarLoginActivity.updateCarPosition() {
    val dialog = showProgressDialog()
    try {
        handleCarPositionUpdate(dialog)
    } finally {
        // Hidden in finally so a failed or cancelled update still closes the dialog.
        hideProgressDialog(dialog)
    }
}
