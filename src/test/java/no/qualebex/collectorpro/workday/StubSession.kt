package no.qualebex.collectorpro.workday

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import no.qualebex.collectorpro.TestSession
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth
import org.json.JSONObject
import stubs.mobileapi.MobileApiStub

/** Signs a seed user in at the stub and keeps the session where the app reads it; runs the main looper while waiting. */
object StubSession {

    fun signIn(ctx: Context, user: String): JSONObject {
        MobileApiStub.startDefault()
        firebase(ctx)
        val data = post("https://portal.example/MobileApi/user", """{"UserName":"$user","Password":"${user}123"}""")
            .getJSONObject("Data")
        Auth(ctx).apply { setSesKey(data.getString("Key")); setUserId(data.getInt("UserId")); setCompanyId(data.getInt("CompanyId")) }
        return data
    }

    /** The Firebase app (from res/values/firebase.xml) that crash reporting and Home look up. */
    fun firebase(ctx: Context) {
        TestSession.startFirebase()
    }

    fun get(url: String): JSONObject =
        JSONObject((URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText())

    private fun post(url: String, body: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun waitFor(what: String, cond: () -> Boolean) = TestSession.awaitUntil(what = what, done = cond)
}
