package no.qualebex.collectorpro.domain.network.retrofit.user

/**
 * Property names keep the capitalized form, so renaming one can change which field it binds to.
 */
data class ButtonObject(val Id: String)
