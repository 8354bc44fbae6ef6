/*
 * Runs the login screen and the startup sync that must finish before the home screen opens. A
 * logged-out user submits credentials through LoginHelper; after a successful login, or at launch
 * for a logged-in user, the activity chains SystemSync, then PermissionSync, then either an object
 * database download or an update, then a project list download, each step started from the
 * previous step's listener callback. The progress bar follows SystemSync reports and is then set
 * to 80, 90 and 100 percent as later steps start and finish. Each path that reaches the end of the
 * chain calls initializeServicesAndWorkerAndGoToHome, which starts background work and replaces
 * this screen with HomeActivity. The navigatedToHome flag it sets stops onStart and onStop from
 * requesting permissions or cancelling the download afterwards.
 */
package no.qualebex.collectorpro.ui.login

import androidx.appcompat.app.AppCompatActivity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.GarbageCollectorIntentService
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbDownloaderService
import no.qualebex.collectorpro.domain.datasync.nvdb.RoadDbUpdateIntentService
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseDownloadHandler
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync
import no.qualebex.collectorpro.domain.datasync.projectlist.ProjectListDownloadHandler
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync
import no.qualebex.collectorpro.domain.datasync.workorder.WorkOrderIntentService
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.fzappdb.sqlite.DatabaseHelper
import no.qualebex.collectorpro.domain.model.objectdb.ObjectDatabase
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbService
import no.qualebex.collectorpro.domain.network.retrofit.projects.ProjectService
import no.qualebex.collectorpro.domain.network.retrofit.sync.SyncService
import no.qualebex.collectorpro.domain.utilities.AndroidPermissionUtility
import no.qualebex.collectorpro.domain.utilities.FileUtility
import no.qualebex.collectorpro.domain.utilities.QueueWorkerSetupUtility
import no.qualebex.collectorpro.domain.utilities.ResetUtility
import no.qualebex.collectorpro.domain.utilities.TripAndTrailServicesUtility
import no.qualebex.collectorpro.domain.workday.TripLocationService
import no.qualebex.collectorpro.pushnotification.SendFcmTokenService
import no.qualebex.collectorpro.ui.home.HomeActivity

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the three sync listener interfaces to receive each step's callback, and the
 * EasyPermissions callbacks for the runtime permission request.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class LoginActivity : Hilt_LoginActivity(), SystemSync.SystemSyncListener, PermissionSync.PermissionSyncListener,
        ObjectDatabaseDownloadHandler.ObjectDatabaseDownloadListener, EasyPermissions.PermissionCallbacks {

    /**
     * Writable database from the DatabaseHelper singleton, passed to
     * ProjectListDownloadHandler.downloadProjects in both places where projects are fetched.
     */
    private lateinit var db: SQLiteDatabase
    private lateinit var databaseHelper: DatabaseHelper

    @Inject
    lateinit var projectService: ProjectService

    @Inject
    lateinit var odbService: OdbService

    @Inject
    lateinit var objectDatabaseDownloadHandler: ObjectDatabaseDownloadHandler

    @Inject
    lateinit var objectDatabaseUpdateHandler: ObjectDatabaseUpdateHandler
    /**
     * Created in onCreate before the memory check, and its auth state decides which branch
     * processViews takes.
     */
    lateinit var login: LoginHelper
    lateinit var loginLayout: LinearLayout
    lateinit var sysUpdateLayout: LinearLayout
    lateinit var loginUserName: EditText
    lateinit var loginPassword: EditText
    lateinit var loginSubmit: Button
    lateinit var loginTitle: TextView
    lateinit var loginProgressBar: ProgressBar
    lateinit var sysUpdateText: TextView
    private lateinit var sysUpdatePercentageText: TextView
    private lateinit var sysUpdateProgressBar: ProgressBar
    lateinit var resetPasswordButton: Button

    @Inject
    lateinit var syncService: SyncService

    @Inject
    lateinit var systemSync: SystemSync

    @Inject
    lateinit var permissionSync: PermissionSync

    /**
     * Set from DatabaseHelper.didJustUpgradeDatabaseVersion in processViews and passed as the
     * force argument to the launch checks and to the checkPermissions call in systemSyncUpdated;
     * it stays false on the login button path.
     */
    private var forceDataSync = false
    /**
     * Set just before leaving for HomeActivity; afterwards onStart no longer requests permissions
     * and onStop no longer cancels the system download.
     */
    private var navigatedToHome = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        TripAndTrailServicesUtility.CHECK_FOR_RUNNING_SERVICES = true
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(1001)

        val context = this
        login = LoginHelper(this)
        // When memory is short, onCreate returns here, so the database, the listeners and every
        // view binding in processViews are skipped.
        if (!FileUtility.isMemoryEnough(context, login.auth.isLoggedIn)) {
            return
        }
        databaseHelper = DatabaseHelper.getInstance(context)
        db = databaseHelper.myWritableDatabase
        val version = findViewById<TextView>(R.id.version)
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Builds text such as "Version: 2.1 Build: 57" from the package info; if the package
            // is not found, only the stack trace is printed and the label keeps its layout text.
            version.text = "Version: " + pInfo.versionName + " Build: " + pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Listeners are set here and again by the code that starts each step, because the steps
        // remove them as they hand off to one another.
        systemSync.setListener(this)
        permissionSync.setListener(this)
        objectDatabaseDownloadHandler.setListener(this)

        processViews()
    }

    override fun onStart() {
        super.onStart()
        // Runtime permissions exist from API 23 (M); below that they are granted at install, so
        // nothing is requested.
        if (!navigatedToHome && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions()
        }
    }

    /**
     * Binds views and wires both buttons, then chooses the start state from the stored login: the
     * login form for a logged-out user, a reset followed by the login form when forceLogout is
     * true, or the sync screen otherwise.
     */
    private fun processViews() {
        loginLayout = findViewById(R.id.LoginLayout)
        loginUserName = findViewById(R.id.loginUsername)
        loginPassword = findViewById(R.id.loginPassword)
        loginSubmit = findViewById(R.id.loginSubmit)
        loginTitle = findViewById(R.id.loginTitle)
        loginProgressBar = findViewById(R.id.loginProgressBar)
        resetPasswordButton = findViewById(R.id.resetPasswordButton)
        resetPasswordButton.setOnClickListener {
            startActivity(Intent(this, ResetPasswordActivity::class.java))
        }
        loginSubmit.setOnClickListener {
            // Login needs the network, so an offline tap only shows an error and leaves the form
            // unchanged.
            val connected = Connectivity(this@LoginActivity)
                    .isConnected()
            if (!connected) {
                loginTitle.setText(R.string.no_internet_error)
                loginTitle.setTextColor(Color.RED)
                return@setOnClickListener
            }
            // Hides both buttons while the request runs so they cannot be tapped again; they are
            // restored before the result is handled, whatever it is.
            loginSubmit.visibility = View.GONE
            resetPasswordButton.visibility = View.GONE
            loginProgressBar.visibility = View.VISIBLE
            lifecycleScope.launch {
                // performLogin suspends inside lifecycleScope, which resumes on the main thread,
                // so the view updates that follow run there.
                val loginResult: Int? = login.performLogin(loginUserName.text.toString(), loginPassword.text.toString())
                loginSubmit.visibility = View.VISIBLE
                resetPasswordButton.visibility = View.VISIBLE
                loginProgressBar.visibility = View.GONE
                        // Result codes returned by LoginHelper.performLogin
                        when (loginResult) {

                            0 -> {
                                loginTitle.setText(R.string.user_name_or_password_incorrect)
                                loginTitle.setTextColor(Color.RED)
                            }

                            // A successful login swaps to the sync layout and starts the
                            // first-launch chain with force set to false; systemSyncUpdated
                            // continues from here.
                            1 -> {
                                loginLayout.visibility = View.GONE
                                sysUpdateLayout.visibility = View.VISIBLE
                                systemSync.setListener(this@LoginActivity)
                                sysUpdateText.setText(R.string.downloading_system_data)
                                systemSync.checkSystem(false)
                            }

                            // Codes 2 and 3 both show the deactivated message.
                            2,
                            3 -> {
                                loginTitle.setText(R.string.user_or_company_deactivated)
                                loginTitle.setTextColor(Color.RED)
                            }

                            9 -> {
                                loginTitle.setText(R.string.connection_error)
                                loginTitle.setTextColor(Color.RED)
                            }

                            else -> {
                                // Reached for a null result and for any code not listed, such as
                                // 4.
                                loginTitle.setText(R.string.login_unknown_error)
                                loginTitle.setTextColor(Color.RED)
                            }
                        }
            }
        }

        sysUpdateLayout = findViewById(R.id.sysUpdateLayout)
        sysUpdateText = findViewById(R.id.sysUpdateText)
        sysUpdatePercentageText = findViewById(R.id.sysUpdatePercentageText)
        sysUpdateProgressBar = findViewById(R.id.sysUpdateProgressBar)
        val context: Context = this

        // All three branches write the flag that forceLogout reads; the reset branch runs only for
        // a logged-in user whose flag is absent, because getBoolean then returns its default false
        // and forceLogout returns true.
        if (!login.auth.isLoggedIn) {
            putDontForceLogoutValuesIntoPreferences()
            loginLayout.visibility = View.VISIBLE

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Defaults to false, so the dialog shows on each logged-out start until its neutral
            // button stores true.
            val dontAskAgain = prefs.getBoolean(KEY_NEW_APP_DONT_ASK_AGAIN, false)

            if (!dontAskAgain) {
                showMoveToNewAppDialog()
            }
        } else if (forceLogout()) {
            putDontForceLogoutValuesIntoPreferences()
            // Clears local data and logs out before showing the login form, so this user has to
            // log in again.
            ResetUtility.resetAllData(context, true)
            Auth(context).logout()
            loginLayout.visibility = View.VISIBLE
        } else {
            putDontForceLogoutValuesIntoPreferences()
            sysUpdateLayout.visibility = View.VISIBLE
            // Three cases follow: system setup missing or forced, permission setup missing, or
            // both present.
            forceDataSync = databaseHelper.didJustUpgradeDatabaseVersion()
            if (!systemSync.hasInitSetup() || forceDataSync) {
                systemSync.setListener(this)
                sysUpdateText.setText(R.string.downloading_system_data)
                systemSync.checkSystem(forceDataSync)
            } else if (!permissionSync.hasInitSetup(RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME))) {
                systemSync.removeListener()
                sysUpdateText.setText(R.string.downloading_permission_data)
                sysUpdateProgressBar.progress = SYSTEM_DATA_UPDATE_COMPLETE_PERCENTAGE
                sysUpdatePercentageText.text = "80%"
                permissionSync.setListener(this@LoginActivity)
                permissionSync.checkPermissions(forceDataSync)
            } else {
                // Both setups exist: the listeners are detached, the system check, the permission
                // check and the object database refresh are started, and home opens at once
                // without waiting for any of them.
                systemSync.removeListener()
                permissionSync.removeListener()
                objectDatabaseDownloadHandler.removeListener()
                systemSync.checkSystem(forceDataSync)
                permissionSync.checkPermissions(forceDataSync)
                if (ObjectDatabase.isOdbExist(context)) {
                    // This scope is not tied to the activity's lifecycle, so the update is not
                    // cancelled when finish() in initializeServicesAndWorkerAndGoToHome destroys
                    // the activity.
                    CoroutineScope(Job() + Dispatchers.IO)
                            .launch {
                                updateObjectAndProjectMetaData()
                            }
                } else {
                    // No object database file exists yet, so a full download is started instead of
                    // an update.
                    objectDatabaseDownloadHandler.downloadObjectDatabase()
                }
                initializeServicesAndWorkerAndGoToHome()
            }
        }
    }


    /**
     * Progress checkpoints are 80 after system data, 90 after permission data and 100 when all
     * steps are done; the percentage labels are set as literal strings that match these values.
     */
    companion object {
        const val SYSTEM_DATA_UPDATE_COMPLETE_PERCENTAGE = 80
        private const val PERMISSION_DATA_UPDATE_COMPLETE_PERCENTAGE = 90
        private const val ALL_UPDATES_COMPLETED_PERCENTAGE = 100
        private const val PERMISSIONS_REQUEST_CODE = 1
        private const val TAG = "LoginActivity"
        private const val KEY_NEW_APP_DONT_ASK_AGAIN = "KEY_NEW_APP_DONT_ASK_AGAIN"
    }

    /**
     * Offers a move to another app through the store. The dialog cannot be cancelled, so one of
     * the three buttons must be chosen. Only the neutral button stores KEY_NEW_APP_DONT_ASK_AGAIN,
     * so after Cancel or the store button the dialog appears again on the next logged-out start.
     */
    private fun showMoveToNewAppDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.use_new_app_title))
        builder.setMessage(getString(R.string.use_new_app_message))
        builder.setPositiveButton(getString(R.string.use_new_app_button)) { _, _ ->
            try {
                // Opens the listing in the store app first; if no activity handles the market
                // scheme, the ActivityNotFoundException branch opens the web listing instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=no.qualebex.collectormobile.android")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=no.qualebex.collectormobile.android")))
            }
        }
        builder.setNeutralButton(getString(R.string.use_new_app_dont_ask_again)) { dialog, _ ->
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(KEY_NEW_APP_DONT_ASK_AGAIN, true)
                    .apply()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setCancelable(false)
        builder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Requests every dangerous permission when any is missing, and EasyPermissions shows the
     * rationale text first when Android asks for it. Once all are granted, EasyPermissions calls
     * this method again, and the hasAllPermissions check then makes it do nothing.
     */
    @AfterPermissionGranted(PERMISSIONS_REQUEST_CODE)
    private fun checkAndRequestPermissions() {
        // Check if all dangerous permissions are already granted
        if (!AndroidPermissionUtility.hasAllPermissions(this)) {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.permissions_rationale),
                    PERMISSIONS_REQUEST_CODE,
                    *AndroidPermissionUtility.getDangerousPermissions()
            )
        }
    }

    /**
     * Only logs; the login and sync flow does not wait for this callback.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // All permissions granted
            LogUtility.i(TAG, "All permissions granted")
        }
    }

    /**
     * A plain denial gets no response here, and onStart asks again the next time the screen
     * starts; a permanent denial opens a dialog that leads to the app's system settings.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // User denied one or more permissions

                // Take user to settings if some permissions were permanently denied
                if (EasyPermissions.somePermissionPermanentlyDenied(this@LoginActivity, perms)) {
                    AppSettingsDialog.Builder(this@LoginActivity)
                            .setRationale(getString(R.string.permissions_rationale))
                            .build()
                            .show()
                }
            }

    override fun onStop() {
        super.onStop()
        // Leaving the screen stops the system data download, unless it was left for home.
        if (!navigatedToHome) {
            systemSync.cancelDownload()
        }
    }

    /**
     * Detaches this activity from the three sync objects it registered with.
     */
    override fun onDestroy() {
        super.onDestroy()
        systemSync.removeListener()
        permissionSync.removeListener()
        objectDatabaseDownloadHandler.removeListener()
    }

    override fun onBackPressed() {
        // On API 29 and above, when this is the root activity of its task, it finishes with a
        // transition instead of the default back handling.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && isTaskRoot) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Callback for SystemSync progress. A progress of -1 marks failure. While downloading, it
     * shows the download error. At done, a failure or a missing system setup shows either the
     * storage permission message or the corrupted file message. Each failure hides the bar and
     * percentage. Other types are ignored, and any exception is logged rather than thrown.
     */
    override fun systemSyncUpdated(type: Int?, progress: Int?) {
        try {
            // Update types reported by SystemSync: 3 = downloading, 4 = processing, 5 = done
            when (type) {
                3 -> if (progress != -1) {
                    sysUpdateProgressBar.progress = progress!!
                    sysUpdatePercentageText.text = "$progress%"
                } else {
                    sysUpdateText.setText(R.string.update_downloading_failed)
                    sysUpdateText.setTextColor(Color.RED)
                    sysUpdateProgressBar.visibility = View.GONE
                    sysUpdatePercentageText.visibility = View.GONE
                }
                4 -> {
                    sysUpdateText.setText(R.string.updating_system_data)
                    sysUpdateProgressBar.progress = progress!!
                    sysUpdatePercentageText.text = "$progress%"
                }
                // Success hands off to PermissionSync, whose result arrives in
                // permissionSyncFinished; for example, progress 100 with setup present moves on,
                // while progress -1 stops here.
                5 -> if (progress != -1 && systemSync.hasInitSetup()) {
                    sysUpdateText.setText(R.string.downloading_permission_data)
                    systemSync.removeListener()
                    permissionSync.setListener(this)
                    permissionSync.checkPermissions(forceDataSync)
                } else {
                    // A failure is reported as a missing storage permission when that permission
                    // is absent, and otherwise as a corrupted update file.
                    if (!AndroidPermissionUtility.hasStoragePermission(this)) {
                        sysUpdateText.setText(R.string.missing_storage_permission)
                    } else {
                        sysUpdateText.setText(R.string.update_file_corrupted)
                    }
                    sysUpdateText.setTextColor(Color.RED)
                    sysUpdateProgressBar.visibility = View.GONE
                    sysUpdatePercentageText.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * Checks the permission setup again instead of relying on the callback alone. If the setup
     * exists, the flow moves to the object database: it downloads the database when the file is
     * absent, or updates it, fetches projects and goes home when the file is present. If the setup
     * is missing, the failure is shown and the flow stops.
     */
    override fun permissionSyncFinished() {
        systemSync.removeListener()
        permissionSync.removeListener()
        val context: Context = this

        val setup = permissionSync.hasInitSetup(RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME))
        if (setup) {
            sysUpdateText.setText(R.string.downloading_project_and_object_data)
            sysUpdateProgressBar.progress = PERMISSION_DATA_UPDATE_COMPLETE_PERCENTAGE
            sysUpdatePercentageText.text = "90%"
            if (!ObjectDatabase.isOdbExist(context)) {
                objectDatabaseDownloadHandler.setListener(this)
                objectDatabaseDownloadHandler.downloadObjectDatabase()
            } else {
                // lifecycleScope resumes on the main thread, so the progress bar and navigation
                // run there once the IO work in updateObjectAndProjectMetaData returns.
                lifecycleScope.launch {
                    updateObjectAndProjectMetaData()
                    sysUpdateProgressBar.progress = ALL_UPDATES_COMPLETED_PERCENTAGE
                    sysUpdatePercentageText.text = "100%"
                    initializeServicesAndWorkerAndGoToHome()
                }
            }
        } else {
            sysUpdateText.setText(R.string.update_downloading_failed)
            sysUpdateText.setTextColor(Color.RED)
            sysUpdateProgressBar.visibility = View.GONE
            sysUpdatePercentageText.visibility = View.GONE
        }

    }

    /**
     * Only updates the status text; it does not move the flow to the next step.
     */
    override fun permissionDownloadFinished() {
        sysUpdateText.setText(R.string.updating_permission_data)
    }

    /**
     * Both outcomes continue to the project list and home: a 404 passes without a message, and any
     * other finish without a created file shows a toast first.
     */
    override fun objectDatabaseDownloadingFinished(failedWith404: Boolean) {
        val context: Context = this
        if (!failedWith404) {
            val odbFileCreated = ObjectDatabase.isOdbExist(context)
            if (!odbFileCreated) {
                Toast.makeText(context, R.string.object_db_download_failed, Toast.LENGTH_LONG)
                        .show()
            }
        }
        // Object database download is finished, so the listeners can be removed.
        systemSync.removeListener()
        permissionSync.removeListener()
        objectDatabaseDownloadHandler.removeListener()
        // After a fresh download only the project list is fetched, with no object database update;
        // the coroutine then sets 100 percent and leaves for home.
        lifecycleScope.launch {
            ProjectListDownloadHandler.downloadProjects(Auth(this@LoginActivity),
                    RunTimeConfig(this@LoginActivity, RunTimeConfig.CONFIG_TYPE_RUNTIME), db, Connectivity(this@LoginActivity), projectService)
            sysUpdateProgressBar.progress = ALL_UPDATES_COMPLETED_PERCENTAGE
            sysUpdatePercentageText.text = "100%"
            initializeServicesAndWorkerAndGoToHome()
        }
    }

    /**
     * Reads lastVersionIsMinimum390 with a default of false, so a missing key forces logout;
     * putDontForceLogoutValuesIntoPreferences writes the key as true.
     */
    private fun forceLogout(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val dontForceLogout = prefs.getBoolean("lastVersionIsMinimum390", false)
        return !dontForceLogout
    }

    /**
     * commit writes synchronously, so the flag is stored before the reset and logout that may
     * follow in processViews.
     */
    private fun putDontForceLogoutValuesIntoPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit().putBoolean("lastVersionIsMinimum390", true).commit()
    }

    /**
     * Sets navigatedToHome first, so onStop, reached while this screen is finishing, skips
     * cancelling the system download. It then starts GarbageCollectorIntentService,
     * WorkOrderIntentService, the trip, the token sync and the queue workers. The road database
     * update check runs only when isUpdatingFromAppUsingOldNvdbOrIsFreshInstall returns false.
     * Finally it opens HomeActivity and finishes this screen.
     */
    private fun initializeServicesAndWorkerAndGoToHome() {
        navigatedToHome = true
        val context: Context = this
        context.startService(Intent(context, GarbageCollectorIntentService::class.java))
        context.startService(Intent(context, WorkOrderIntentService::class.java))
        TripLocationService.startTrip(context)
        SendFcmTokenService.startSyncToServer(context)
        QueueWorkerSetupUtility.setUpWorkers(context)
        if (!RoadDbDownloaderService.isUpdatingFromAppUsingOldNvdbOrIsFreshInstall(context)) {
            RoadDbUpdateIntentService.checkUpdate(context)
        }

        val intent = Intent(context, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Suspends until both steps finish on the IO dispatcher, first the object database update and
     * then the project list download, one after the other.
     */
    private suspend fun updateObjectAndProjectMetaData() {
        val context: Context = this
        withContext(Dispatchers.IO) {
            objectDatabaseUpdateHandler.updateObjectDatabase()
            ProjectListDownloadHandler.downloadProjects(Auth(context),
                    RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME), db, Connectivity(context), projectService)
        }
    }

}
