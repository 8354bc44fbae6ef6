/*
 * Base for response DTOs: status code, optional message, response GUID.
 */
package no.qualebex.collectorpro.domain.network.retrofit

abstract class BaseResponseDto {
    abstract var responseStatus : Int
    abstract var message: String?
    abstract var responseGuid : String
}
