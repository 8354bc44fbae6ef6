/*
 * Login request body with no annotations, so Gson uses these capitalized property names as keys.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

data class LoginRequestBodyDto(val UserName: String,
                               val Password: String)
