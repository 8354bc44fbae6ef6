package no.qualebex.collectorpro.domain.network.retrofit.price

import com.google.gson.annotations.SerializedName
import no.qualebex.collectorpro.domain.network.retrofit.BaseResponseDto

// Klasse which returns price for configuration from server (pricelist/getpriceforconfiguration)
class PriceDto(
    @SerializedName("Data") val data: Double?,

    @SerializedName("ResponseGuid") override var responseGuid: String,

    @SerializedName("ResponseStatus") override var responseStatus: Int,

    @SerializedName("Message") override var message: String?
): BaseResponseDto()
