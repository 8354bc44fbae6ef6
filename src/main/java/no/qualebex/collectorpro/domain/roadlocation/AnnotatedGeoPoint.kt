/*
 * Base type for points that can give a text description of themselves.
 */
package no.qualebex.collectorpro.domain.roadlocation

abstract class AnnotatedGeoPoint {
    abstract fun getDescription(): String
}
