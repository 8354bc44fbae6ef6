/*
 * Shows a progress dialog while handleCarLogin runs with login type 1 and the selected car, and
 * hides it even if that login throws.
 */
package no.qualebex.collectorpro.ui.carlogin

internal suspend fun CarLoginActivity.carLoginWithProgress(
    isDriver: Boolean,
    projectId: String
) {
    val progressDialog = showProgressDialog()
    try {
        handleCarLogin(
            1,
            selectedCar,
            isDriver,
            projectId,
            true
        )
    } finally {
        hideProgressDialog(progressDialog)
    }
}
