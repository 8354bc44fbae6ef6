package no.qualebex.collectorpro.ui.carlogin

/**
 * Logs in to the selected car for a project while a progress dialog is shown.
 *
 * @param isDriver Boolean indicating if the user logs in as the driver.
 * @param selectedProject The selected project for login.
 */
internal suspend fun CarLoginActivity.performProjectLogin(
    isDriver: Boolean,
    selectedProject: CarLoginActivity.Project
) {
    val progressDialog = showProgressDialog()
    try {
        // The project id is passed as text, and the trailing positional argument is always false
        // here.
        handleCarLogin(
            loginType = carLoginType,
            car = selectedCar,
            isDriver = isDriver,
            projectId = selectedProject.id.toString(),
            false
        )
    } finally {
        hideProgressDialog(progressDialog)
    }
}
