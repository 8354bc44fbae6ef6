package no.qualebex.collectorpro.domain.network.retrofit.price

import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

// Klasse which returns price for configuration from server (pricelist/getpriceforconfiguration)
class PriceDto(
    val Data: Double?,

    override var ResponseGuid: String,

    override var ResponseStatus: Int,

    override var Message: String?
): BaseResponseDto()
