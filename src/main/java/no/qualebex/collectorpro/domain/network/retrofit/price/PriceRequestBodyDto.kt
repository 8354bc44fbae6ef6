package no.qualebex.collectorpro.domain.network.retrofit.price

// Klasse for data sendt til api for price (pricelist/getpriceforconfiguration)
data class PriceRequestBodyDto(
    val ObjectItem: String,

    val Amount: String,

    val FormId: Int,

    val Configurations: String
)
