/*
 * Holds the flag telling whether a full data sync must be forced.
 */
package no.qualebex.collectorpro.domain.datasync.systemsync

import androidx.annotation.Keep

@Keep
data class CheckSystem(
    val forceDataSync:Boolean
)
