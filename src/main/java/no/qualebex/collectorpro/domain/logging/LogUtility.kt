/*
 * Sends tagged messages at each level to Timber, turns Android log priority ints into labels, and
 * puts LogEntry objects on a queue shared with a LogConsumer that runs on its own thread.
 * logToFile starts that thread lazily and starts a new one when the old one is no longer alive. It
 * also copies the logged-in user's details from Auth into Firebase Crashlytics.
 */
package no.qualebex.collectorpro.domain.logging

import android.content.Context
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

import no.qualebex.collectorpro.domain.model.sharedprefs.Auth

import timber.log.Timber

/**
 * Logs through Timber and puts entries on a LinkedBlockingQueue,
 * so that writing to file happens on another thread.
 * Also sets the logged in user's details on Firebase Crashlytics.
 */
object LogUtility {
    private var consumerThread: Thread? = null
    /**
     * The queue is unbounded (capacity Integer.MAX_VALUE), and every consumer thread created later
     * is handed this same instance.
     */
    private val logQue: BlockingQueue<LogEntry> = LinkedBlockingQueue()
    

    @JvmStatic
    fun e(tag: String, message: String?) {
        Timber.tag(tag).e(message)
    }

    @JvmStatic
    fun e(tag: String, throwable: Throwable){
        Timber.tag(tag).e(throwable)
    }

    @JvmStatic
    fun e(tag: String, message: String?, throwable: Throwable?){
        Timber.tag(tag).e(throwable, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Timber.tag(tag).d(message)
    }

    @JvmStatic
    fun i(tag: String, message: String?) {
        Timber.tag(tag).i(message)
    }

    @JvmStatic
    fun v(tag: String, message: String) {
        Timber.tag(tag).v(message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Timber.tag(tag).w(message)
    }

    @JvmStatic
    fun w(tag: String, message: String?, throwable: Throwable?) {
        Timber.tag(tag).w(throwable, message)
    }

    @JvmStatic
    fun getLogLevel(level: Int): String {
        when (level) {
            Log.VERBOSE -> return "Verbose"
            Log.DEBUG -> return "Debug"
            Log.INFO -> return "Info"
            Log.WARN -> return "Warning"
            Log.ERROR -> return "Error"
            Log.ASSERT -> return "WTF"
        }
        // Any other value, such as 0, gives an empty string, so LogEntry.toString prints "--"
        // between the pid and the tag.
        return ""
    }


    @JvmStatic
    fun logToFile(context: Context, logEntry: LogEntry) {
        try {
            // Locking makes the check and the start happen as one step, so concurrent callers
            // cannot start two consumers; a dead thread is replaced and keeps the same queue.
            synchronized(this) {
                if (consumerThread == null || !consumerThread!!.isAlive) {
                    consumerThread = Thread(LogConsumer(context, logQue))
                    consumerThread!!.start()
                }
            }
            // The put runs outside the lock so callers do not wait on each other; if interrupted,
            // the trace is printed and this entry is not queued.
            logQue.put(logEntry)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun logUserToFirebaseWhenLoggedIn(context: Context){
        val auth = Auth(context)
        if(auth.isLoggedIn) {
            val firebase = FirebaseCrashlytics.getInstance()
            firebase.setUserId(auth.getUserId().toString())
            firebase.setCustomKey("UserId", auth.getUserId())
            firebase.setCustomKey("CompanyName", auth.companyName)
            firebase.setCustomKey("CompanyId", auth.companyId)
            firebase.setCustomKey("UserName", auth.fullName)

        }
    }
}
