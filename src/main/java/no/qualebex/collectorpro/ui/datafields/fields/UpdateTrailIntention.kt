/*
 * Carries the trail location for a trail update request.
 */
package no.qualebex.collectorpro.ui.datafields.fields

sealed class UpdateTrailIntention {
    data class UpdateTrail(val trailLocation : Distance.TrailLocation ) : UpdateTrailIntention()
}
