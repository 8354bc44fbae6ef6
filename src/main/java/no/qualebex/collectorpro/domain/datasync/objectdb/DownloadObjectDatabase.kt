/*
 * Empty marker class; each instance queues one handler download request.
 */
package no.qualebex.collectorpro.domain.datasync.objectdb

class DownloadObjectDatabase
