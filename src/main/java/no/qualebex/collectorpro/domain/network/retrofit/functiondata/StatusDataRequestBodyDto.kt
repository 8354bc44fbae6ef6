/*
 * One status entry for upload, where every field except Comment may be null.
 */
package no.qualebex.collectorpro.domain.network.retrofit.functiondata

data class StatusDataRequestBodyDto(val Guid: String?, val Status: Int?, val Comment: String, val CommentDate: String?)
