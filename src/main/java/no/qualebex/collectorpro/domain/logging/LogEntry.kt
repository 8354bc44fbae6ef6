package no.qualebex.collectorpro.domain.logging

/**
 * A single log message. toString() renders it in a custom log line format.
 */
class LogEntry(
    val tag: String?,
    private val level: Int,
    val message: String,
    val dateTime: String
) {
    /**
     * Caps the message at MAX_CHAR characters: a 12000-character message keeps its first 10000.
     */
    private fun createClippedMessage(): String {
        return if (message.length > MAX_CHAR)
            message.substring(0, MAX_CHAR)
        else
            message
    }

    /*
    * Custom log line format.
    */
    override fun toString(): String {
        // The process id is read each time this is rendered. A null tag prints as "null".
        return dateTime + " " + android.os.Process.myPid() + " -" + LogUtility.getLogLevel(level) + "- " + tag + " >> " + createClippedMessage()
    }

    companion object {
        private const val MAX_CHAR = 10000
    }

}
