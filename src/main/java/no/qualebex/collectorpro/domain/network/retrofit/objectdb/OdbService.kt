/*
 * Declares two Retrofit calls, for metadata and object data changed sets, each taking a key and
 * version and parsing into OdbDataChangedSetDto.
 */
package no.qualebex.collectorpro.domain.network.retrofit.objectdb

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface OdbService {

    @GET("object/getObjectMetaDataChangedSet")
    suspend fun getMetadata(
        @Query("key") key: String,
        @Query("version") version: Int
    ): Response<OdbDataChangedSetDto>

    @GET("object/GetObjectDataChangedSet")
    suspend fun getObjectDataChangedSet(
        @Query("key") key: String,
        @Query("version") version: Int
    ): Response<OdbDataChangedSetDto>
}
