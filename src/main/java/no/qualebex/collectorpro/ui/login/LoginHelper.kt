/*
 * Logs a user in against the mobile API and stores the returned session data on success. The
 * constructor builds a Retrofit user service. performLogin sends the credentials through
 * RetrofitNetworkManager and returns a status code. On status 1, loginSuccessful copies the
 * response into the shared Auth store, first calling resetDataIfNewUser to clear local data when a
 * different user than the previous one signs in.
 */
package no.qualebex.collectorpro.ui.login

import android.content.Context

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import no.qualebex.collectorpro.domain.network.Connectivity
import no.qualebex.collectorpro.domain.network.retrofit.RetrofitNetworkManager
import no.qualebex.collectorpro.domain.network.retrofit.user.LoginDataDto
import no.qualebex.collectorpro.domain.network.retrofit.user.LoginRequestBodyDto
import no.qualebex.collectorpro.domain.network.retrofit.user.UserService
import no.qualebex.collectorpro.domain.utilities.ResetUtility

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginHelper(
    private val ctx: Context
) {
    /**
     * Session store passed to validateResponse during the request and written field by field in
     * loginSuccessful.
     */
    val auth = Auth(ctx)
    private val userService: UserService

    companion object {
        private const val TAG = "LoginHelper"
    }

    init {

        // Client for every request made through this helper, allowing 60 seconds to connect and
        // 120 seconds to read a response.
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://portal.example/MobileApi/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Retrofit builds the service implementation from the interface, and JSON bodies are
        // decoded with the Gson converter added above.
        userService = retrofit.create(UserService::class.java)
    }

    /**
     * Perform a login with the provided username and password on the main thread
     */
    suspend fun performLogin(username: String, password: String): Int {
        return withContext(Dispatchers.Main) {
            val networkResponseObj = RetrofitNetworkManager.performRequest(
                TAG,
                Connectivity(ctx),
                false
            ) {
                // The block yields the response data only when a body exists and validateResponse
                // accepts the HTTP code, the body's status and the raw response; otherwise it
                // yields null.
                val resp = userService.login(LoginRequestBodyDto(UserName = username, Password = password))
                val res = resp.body()
                if (res != null
                    && RetrofitNetworkManager.validateResponse(
                        auth,
                        TAG,
                        resp.code(),
                        res.responseStatus,
                        resp.raw()
                    )
                ) {
                    res.data
                }
                else{
                    null
                }
            }


            // A null result becomes status 9. Any other status is returned unchanged, but only
            // status 1 stores the session.
            if(networkResponseObj != null){
                if(networkResponseObj.status == 1){
                    loginSuccessful(result = networkResponseObj)
                }
                return@withContext  networkResponseObj.status
            }
            else{
                return@withContext 9
            }
        }

    }

    private fun loginSuccessful(result: LoginDataDto) {
        // The check runs before any new values are written, so anything the reset clears is gone
        // before the new user's session is stored.
        resetDataIfNewUser(result.userId)

        auth.sesKey = result.key
        auth.userId = result.userId
        auth.companyId = result.companyId

        // group
        auth.fullName = result.fullName
        auth.companyName = result.companyName

        // settings
        auth.language = result.language
        auth.setIsMapEnabled(result.isMapEnabled)
        auth.coordinateType = result.coordinateType
        val gson = Gson()
        // The button list is kept in Auth as a JSON string rather than as objects.
        val json = gson.toJson(result.buttons)
        auth.mainMenuButtons = json
        auth.setMobileLogin(result.enableMobileLogin)
        auth.setEnableProject(result.enableProject)
        auth.enableViewAllWorkOrders = result.isEnabledViewAllFunction
        auth.setUserRoles(result.userRoles)
    }

    private fun resetDataIfNewUser(userId: Int) {
        // detect login with different user than previous
        val lastUserId: Int = auth.lastUserId

        // A lastUserId of 0 means there was no earlier login, so nothing is reset. For example,
        // last 5 and new 7 resets all data, while last 5 and new 5 keeps it.
        if (lastUserId != 0) { // not the first login
            if (lastUserId != userId) { // and a different user logs in, reset
                ResetUtility.resetAllData(ctx, false)
            }
        }
    }
}
