package no.qualebex.collectorpro.domain.roadlocation

/**
 * Stands for a location with no road near it; its description is the text given, such as the
 * "no road found" message.
 */
class UnknownGeoPoint(private val text: String) : AnnotatedGeoPoint() {
    override fun getDescription(): String {
        return text
    }
}
