/*
 * Request message queued to PermissionSync's actor; forceDataSync makes the sync ignore the stored
 * version.
 */
package no.qualebex.collectorpro.domain.datasync.permissionsync

data class CheckPermissions(val forceDataSync: Boolean)
