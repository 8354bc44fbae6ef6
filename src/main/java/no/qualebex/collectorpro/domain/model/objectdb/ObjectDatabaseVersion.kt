/*
 * The Gson target for Version.json; the property names double as the JSON keys.
 */
package no.qualebex.collectorpro.domain.model.objectdb

data class ObjectDatabaseVersion(
    val MetaVersion: Int,
    val DataVersion: Int
)
