package no.qualebex.collectorpro.domain.network.retrofit.price

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

// Klasse which returns price for configuration from server (pricelist/getpriceforconfiguration)
interface PriceService {
    /**
     * Key is sent in the query string, not the body. PriceDto.Data is nullable.
     */
    @POST("pricelist/getpriceforconfiguration")
    suspend fun getPriceForConfiguration(
        @Body priceData: PriceRequestBodyDto,
        @Query("key") key: String,
    ): Response<PriceDto>
}
