/*
 * Declares UpdateObjectData, an empty class with no members or constructor arguments.
 */
package no.qualebex.collectorpro.domain.datasync.objectdb

class UpdateObjectData
