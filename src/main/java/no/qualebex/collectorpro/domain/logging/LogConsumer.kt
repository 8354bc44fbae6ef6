package no.qualebex.collectorpro.domain.logging

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.BlockingQueue

/**
 * Takes entries off the queue that LogUtility fills and appends one line per entry to
 * Documents/log.txt. The file is opened for each batch, so after GarbageCollectorIntentService
 * renames log.txt to log_old.txt the next batch starts a new log.txt. Errors go to Logcat only,
 * since logging them through LogUtility would queue more entries here.
 */
class LogConsumer(context: Context, private val logQueue: BlockingQueue<LogEntry>) : Runnable {

    private val context: Context = context.applicationContext ?: context

    override fun run() {
        try {
            while (true) {
                val batch = mutableListOf(logQueue.take())
                logQueue.drainTo(batch)
                write(batch)
            }
        } catch (e: InterruptedException) {
            // Ends the thread; LogUtility starts a new consumer on the next entry.
            Thread.currentThread().interrupt()
        }
    }

    private fun write(entries: List<LogEntry>) {
        val documents = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        if (documents == null) {
            Log.w(TAG, "No documents directory, dropping ${entries.size} log lines")
            return
        }
        try {
            BufferedWriter(FileWriter(File(documents, LOG_FILE_NAME), true)).use { writer ->
                for (entry in entries) {
                    writer.append(entry.toString())
                    writer.newLine()
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Could not write to $LOG_FILE_NAME", e)
        }
    }

    companion object {
        private const val TAG = "LogConsumer"
        private const val LOG_FILE_NAME = "log.txt"
    }
}
