/*
 * Runs caller-supplied network requests only when Connectivity reports a usable link, and turns a
 * set of network exceptions into a logged null result. validateResponse then decides whether an
 * HTTP code and an application status mean success. The suspend variant moves the work to the IO
 * dispatcher, and the other variant runs on the calling thread.
 */
package no.qualebex.collectorpro.domain.network.retrofit

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity

import okhttp3.Response

import retrofit2.HttpException

object RetrofitNetworkManager {

    /**
     * The HTTP code is checked first, so any code other than exactly 200 (including 201 or 204)
     * fails before the status is read. With a 200, status 1 is the only success. Statuses 3 and 4
     * call auth.killApp() and then return false.
     */
    fun validateResponse(
        auth: Auth,
        tag: String,
        responseCode: Int,
        responseStatus: Int,
        rawResponse: Response
    ): Boolean
    {
        when {
            responseCode != 200 -> {
                LogUtility.e(tag, "Failed with response code $responseCode. Request url:" +
                        " ${rawResponse.request().url()}")
                return false
            }
            responseStatus == 1 -> return true // success
            responseStatus == 3 -> {
                LogUtility.w(tag, "User deactivated. Request url:" +
                        " ${rawResponse.request().url()}")
                auth.killApp()
            }
            responseStatus == 4 -> {
                LogUtility.w(tag, "Session invalid. Request url:" +
                        " ${rawResponse.request().url()}")
                auth.killApp()
            }
            else -> LogUtility.w(tag, "Failed with response status $responseStatus. Request url:" +
                    " ${rawResponse.request().url()}")
        }
        return false
    }

    /**
     * The request runs if the link is fast, or if canTrySlowConnection is true and any connection
     * exists. For example, on GPRS with canTrySlowConnection false, the operation is never
     * invoked. Null also results when the operation returns null or throws one of the caught
     * types, and other exceptions propagate.
     */
    suspend fun <T> performRequest(
        tag: String,
        connectivity: Connectivity,
        canTrySlowConnection:Boolean,
        requestOperation: suspend () -> T?
    ): T?
    {
        var data: T? = null

        // withContext suspends until the block ends, so data is fully assigned before the return
        // below.
        withContext(Dispatchers.IO) {
            try {
                if (connectivity.isConnectedAndFast() || (canTrySlowConnection && connectivity.isConnected()))
                {
                    data = requestOperation.invoke()
                }
            } catch (ex: HttpException) {
                LogUtility.e(tag, "performRequest >> " +
                        "HttpResult code: " + ex.code() +
                        ", message: " + ex.message() +
                        ", response: " + ex.response())
            } catch (ex: SocketException) {
                LogUtility.e(tag, "performRequest >>", ex)
            } catch (ex: SocketTimeoutException) {
                LogUtility.e(tag, "performRequest >>", ex)
            } catch (ex: UnknownHostException) {
                LogUtility.e(tag, "performRequest >>", ex)
            } catch (ex: SSLException) {
                LogUtility.e(tag, "performRequest >>", ex)
            }
            // This warning is logged for every null outcome, including when no request was made.
            if (data == null) {
                LogUtility.w(tag, "Data is null")
            }
        }
        return data
    }

    /**
     * Uses the same gating and exception handling as performRequest, but the caller's thread
     * blocks until the checks and the operation finish.
     */
    fun <T> performRequestSync(
        tag: String,
        connectivity: Connectivity,
        canTrySlowConnection:Boolean,
        requestOperation: () -> T?
    ): T?
    {
        var data: T? = null
        try {
            if (connectivity.isConnectedAndFast() || (canTrySlowConnection && connectivity.isConnected()))
            {
                data = requestOperation.invoke()
            }
        } catch (ex: HttpException) {
            LogUtility.e(tag, "performRequestSync >> " +
                    "HttpResult code: " + ex.code() +
                    ", message: " + ex.message() +
                    ", response: " + ex.response())
        } catch (ex: SocketException) {
            LogUtility.e(tag, "performRequestSync >>", ex)
        } catch (ex: SocketTimeoutException) {
            LogUtility.e(tag, "performRequestSync >>", ex)
        } catch (ex: UnknownHostException) {
            LogUtility.e(tag, "performRequestSync >>", ex)
        } catch (ex: SSLException) {
            LogUtility.e(tag, "performRequestSync >>", ex)
        }
        if (data == null) {
            LogUtility.w(tag, "Data is null")
        }
        return data
    }
}
