/*
 * Device report sent by sendUserDeviceData; with no serialized names, the property names become
 * the JSON keys.
 */
package no.qualebex.collectorpro.domain.network.retrofit.user

data class UserDeviceDataRequestBodyDto(
    val Key: String,
    val Brand: String,
    val Model: String,
    val AndroidVersion: String,
    val AndroidApiVersion: String,
    val NetworkOperatorName: String,
    val AppVersion: Int,
    val AppVersionName: String,
    val DeviceId: String)
