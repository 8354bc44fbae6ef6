/*
 * Sets up app-wide logging and how WorkManager builds workers. At startup it plants a Timber tree
 * that sends errors carrying a throwable to Crashlytics and writes entries to a log file. It also
 * gives WorkManager the injected Hilt worker factory.
 */
package no.qualebex.collectorpro

import android.app.Application
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.HiltAndroidApp
import java.text.SimpleDateFormat
import java.util.Calendar
import javax.inject.Inject
import no.qualebex.collectorpro.domain.logging.LogEntry
import no.qualebex.collectorpro.domain.logging.LogUtility
import timber.log.Timber

@HiltAndroidApp(Application::class)
class App : Hilt_App(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    override fun onCreate() {
        super.onCreate()

        Timber.plant(
            object : Timber.Tree() {
                override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                    if (priority == Log.ERROR && t != null) {
                        FirebaseCrashlytics.getInstance().recordException(t)
                    }
                    // Log.INFO is 4, so INFO, WARN, ERROR and ASSERT reach the file and VERBOSE
                    // and DEBUG do not. An ERROR with a throwable goes both to Crashlytics and to
                    // the file.
                    if (priority >= Log.INFO) {
                        LogUtility.logToFile(applicationContext, LogEntry(tag, priority, message, getCurrentDateTime()))
                    }
                }
            }
        )
    }

    private fun getCurrentDateTime(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().time)

    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
    }
}
