/*
 * Drives CarLoginActivity and Home's car status dialog under Robolectric against MobileApiStub,
 * comparing the app's runtime config with the vehicle logins the stub records. login picks a car
 * and a login type and presses login, dialog finds the alert still showing, and activeLogin reads
 * a user's active login from the stub. The tests cover a driver kicking off another driver,
 * updating the position and logging out; passenger and mobile logins; and status changes, logout
 * and a closed login from Home's menu.
 */
package no.qualebex.collectorpro.ui.carlogin

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ListView
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig
import no.qualebex.collectorpro.ui.home.HomeActivity
import no.qualebex.collectorpro.workday.StubSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.mobileapi.MobileApiStub

/** Car login, kick-off, position and logout, and car status from Home, against the stub. */
@RunWith(RobolectricTestRunner::class)
class CarLoginTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runtime config where the app keeps car state: carLoggedIn, vehicleLoginId, carId and
     * carStatusId.
     */
    private val rtc = RunTimeConfig(app, RunTimeConfig.CONFIG_TYPE_RUNTIME)
    /**
     * Started per test instance; query("vehicleLogins") returns the recorded logins as a JSON
     * array.
     */
    private val stub = MobileApiStub.startDefault()

    /**
     * last throws when the user has no active login, so a missing login fails here; with several
     * matches the last in the array is used.
     */
    private fun activeLogin(userId: Int) = JsonParser.parseString(stub.query("vehicleLogins")).asJsonArray
        .map { it.asJsonObject }.last { it["UserId"].asInt == userId && it["Active"].asBoolean }

    /** Opens CarLoginActivity, picks [car] and [type] and presses login. */
    private fun login(car: Int, type: Int): CarLoginActivity {
        val activity = Robolectric.buildActivity(CarLoginActivity::class.java).setup().get()
        val cars = activity.findViewById<AutoCompleteTextView>(R.id.car_reg_number)
        StubSession.waitFor("car list") { cars.adapter != null }
        // onItemClick needs an AdapterView parent; a throwaway ListView over the same adapter
        // supplies one, so [car] is a position in that adapter.
        val list = ListView(activity).apply { adapter = cars.adapter }
        cars.onItemClickListener.onItemClick(list, null, car, 0)
        // [type] is the id of a login-type button, pressed before the login button.
        activity.findViewById<Button>(type).performClick()
        activity.findViewById<Button>(R.id.car_login_button).performClick()
        return activity
    }

    /**
     * getLatestAlertDialog can return a dialog that is already dismissed, so only one still
     * showing counts.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun driverKicksOffOtherDriverUpdatesPositionAndLogsOut() {
        val leader = StubSession.signIn(app, "leader")
        // The leader takes vehicle 1 as driver through the API, so vehicle 1 is in use when the
        // driver picks it.
        StubSession.get("https://api.example/MobileApi/Vehicle/Login?key=${leader.getString("Key")}&vehicleId=1&isDriver=true&loginType=1&isKickOff=false")
        val driver = StubSession.signIn(app, "driver").getInt("UserId")

        // Position 0 of the car list is vehicle 1, as the carId check below expects.
        val activity = login(0, R.id.car_driver)
        // a progress dialog ("Please wait…") may show first
        StubSession.waitFor("in-use question") { dialog()?.let { shadowOf(it).message.contains("Lars Leder") } == true }
        // Answering yes kicks the leader off, which the stub records as a KickedOffBy field.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubSession.waitFor("login") { activity.isFinishing }
        val login = activeLogin(driver)
        assertTrue(rtc.getBoolean("carLoggedIn", false))
        // The stored id must be that of the server's active login for the driver.
        assertEquals(login["VehicleLoginId"].asInt, rtc.getInt("vehicleLoginId", 0))
        assertEquals("1", rtc.getString("carStatusId", ""))
        assertEquals(1, rtc.getInt("carId", 0))
        assertTrue(JsonParser.parseString(stub.query("vehicleLogins")).asJsonArray.any { it.asJsonObject.has("KickedOffBy") })
        // the statuses for Home's car status dialog
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("carStatus", "")!!.contains("\"Id\":-1"))

        // Permission is granted only here, because only the position update needs it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A new CarLoginActivity while logged in offers the position update; the fix is sent after
        // the button has started listening.
        val again = Robolectric.buildActivity(CarLoginActivity::class.java).setup().get()
        again.findViewById<Button>(R.id.update_positon).performClick()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.95; longitude = 10.75; time = System.currentTimeMillis() })
        StubSession.waitFor("position update") { again.isFinishing }
        assertTrue(activeLogin(driver)["Position"].asString.startsWith("59.95,10.75"))

        // While the car is logged in, the same login button logs out.
        val logout = Robolectric.buildActivity(CarLoginActivity::class.java).setup().get()
        logout.findViewById<Button>(R.id.car_login_button).performClick()
        StubSession.waitFor("logout") { logout.isFinishing }
        assertFalse(rtc.getBoolean("carLoggedIn", true))
        // Logout here leaves "0", unlike the "-1" that logout from Home leaves.
        assertEquals("0", rtc.getString("carStatusId", ""))
        assertTrue(JsonParser.parseString(stub.query("vehicleLogins")).asJsonArray.none {
            it.asJsonObject["UserId"].asInt == driver && it.asJsonObject["Active"].asBoolean })
    }

    @Test
    fun passengerAndMobileLoginsStartAtStatus9000AndMobileNeedsAPosition() {
        val user = StubSession.signIn(app, "field").getInt("UserId")
        // Position 1 is vehicle 2, as the VehicleId check expects.
        val passenger = login(1, R.id.car_passenger)
        StubSession.waitFor("passenger login") { passenger.isFinishing }
        assertEquals("9000", rtc.getString("carStatusId", ""))
        assertEquals(2, activeLogin(user)["VehicleId"].asInt)

        // Only the local flag is cleared; the server keeps the passenger login on vehicle 2.
        rtc.setBoolean("carLoggedIn", false)
        login(0, R.id.car_mobile)
        // No GPS fix was sent in this test, so the mobile login is refused with the position-empty
        // message.
        assertEquals(app.getString(R.string.car_login_position_empty), shadowOf(dialog()).message)
        // The active login is still on vehicle 2, so the refused login reached no server.
        assertEquals(2, activeLogin(user)["VehicleId"].asInt)
    }

    @Test
    fun homeCarStatusChangesStatusLogsOutAndAStaleLoginCountsAsLoggedOut() {
        val user = StubSession.signIn(app, "driver").getInt("UserId")
        val driver = login(1, R.id.car_driver)
        StubSession.waitFor("driver login") { driver.isFinishing }
        // Kept so the closed login can be put back later.
        val loginId = rtc.getInt("vehicleLoginId", 0)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens the car status item, waits for the dialog's list and clicks the row whose text
        // equals [status]; first throws if no row matches.
        fun pick(status: String) {
            shadowOf(home).clickMenuItem(R.id.action_carStatus)
            StubSession.waitFor("status list") { statusList(home) != null }
            val list = statusList(home)!!
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == status }, 0)
        }

        pick("Lasting")
        StubSession.waitFor("status change") { rtc.getString("carStatusId", "") == "4" }
        assertEquals(4, activeLogin(user)["StatusId"].asInt)

        pick("Logg ut")
        // Logout from the status list asks for confirmation first.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubSession.waitFor("log off") { rtc.getString("carStatusId", "") == "-1" }
        assertFalse(rtc.getBoolean("carLoggedIn", true))

        // a status change for a login the server has closed answers 0: the car counts as logged out
        rtc.setBoolean("carLoggedIn", true)
        // The local state is put back to the login the server has closed, so the next status
        // change gets the 0 answer.
        rtc.setInt("vehicleLoginId", loginId)
        pick("Ledig")
        // The error toast shows that the 0 answer has been handled.
        StubSession.waitFor("status 0 answer") { app.getString(R.string.an_error_occurred) == ShadowToast.getTextOfLatestToast() }
        assertFalse(rtc.getBoolean("carLoggedIn", true))
    }

    private fun statusList(home: HomeActivity): ListView? =
        (home.supportFragmentManager.findFragmentByTag("Car Status Dialog Fragment") as? androidx.fragment.app.DialogFragment)
            ?.dialog?.findViewById(R.id.statusList)
}
