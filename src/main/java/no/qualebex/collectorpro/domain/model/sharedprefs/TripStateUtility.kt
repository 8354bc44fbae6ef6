package no.qualebex.collectorpro.domain.model.sharedprefs

import no.qualebex.collectorpro.domain.logging.LogUtility

/**
 * Utility class for managing trip state within the application.
 */
class TripStateUtility(
    private val runTimeConfig: RunTimeConfig,
    private val tag: String
) {

    /**
     * Checks if the trip has been started at the runtime configuration level.
     *
     * @return Boolean indicating if the trip has been started.
     */
    fun isTripStartedRuntimeConfig(): Boolean {
        // The key strings are the stored names. Changing their spelling or case, as between
        // "TripStarted" and "innerFenceTime", reads a different entry and loses saved state. A key
        // never written returns the given default.
        return runTimeConfig.getBoolean("TripStarted", false)
    }

    /**
     * Sets the trip started status at the runtime configuration level.
     *
     * @param isTripStarted The boolean value indicating if the trip has been started.
     */
    fun setTripStartedRuntimeConfig(isTripStarted: Boolean) {
        LogUtility.i(tag, "Setting isTripStartedRuntimeConfig: $isTripStarted")
        // Every setter logs the new value before writing it, so the log shows the requested value
        // even when the write is not reached.
        runTimeConfig.setBoolean("TripStarted", isTripStarted)
    }

    /**
     * Checks if the driver has been to the factory at the runtime configuration level.
     *
     * @return Boolean indicating if the driver has been to the factory.
     */
    fun getBeenToFactoryRuntimeConfig(): Boolean {
        // The key is "BeingToFactory" while the accessors say BeenToFactory. Stored data depends
        // on the key, so keep it when renaming methods.
        return runTimeConfig.getBoolean("BeingToFactory", false)
    }

    /**
     * Sets the status indicating if the driver has been to the factory at the runtime configuration level.
     *
     * @param beingToFactory The boolean value indicating if the driver has been to the factory.
     */
    fun setBeenToFactoryRuntimeConfig(beingToFactory: Boolean) {
        LogUtility.i(tag, "Setting beenToFactoryRuntimeConfig: $beingToFactory")
        runTimeConfig.setBoolean("BeingToFactory", beingToFactory)
    }

    /**
     * Checks if the driver has left the factory at the runtime configuration level.
     *
     * @return Boolean indicating if the driver has left the factory.
     */
    fun getDriverLeftTheFactoryRuntimeConfig(): Boolean {
        // "DriverLeftTheFactory" and "DriverLastLeftTheFactory" are separate keys, and
        // resetTripState sets both to false.
        return runTimeConfig.getBoolean("DriverLeftTheFactory", false)
    }

    /**
     * Sets the driver left factory status at the runtime configuration level.
     *
     * @param driverLeftTheFactory The boolean value indicating if the driver has left the factory.
     */
    fun setDriverLeftTheFactoryRuntimeConfig(driverLeftTheFactory: Boolean) {
        LogUtility.i(tag, "Setting driverLeftTheFactoryRuntimeConfig: $driverLeftTheFactory")
        runTimeConfig.setBoolean("DriverLeftTheFactory", driverLeftTheFactory)
    }

    /**
     * Checks if the notification for no trip is enabled at the runtime configuration level.
     *
     * @return Boolean indicating if notification for no trip is enabled.
     */
    fun getNotifyNoTripRuntimeConfig(): Boolean {
        // Defaults to true, unlike the other flags, so the notification stays on until it is
        // disabled. resetTripState also writes true.
        return runTimeConfig.getBoolean("NotifyNoTrip", true)
    }

    /**
     * Sets the notification for no trip status at the runtime configuration level.
     *
     * @param notifyNoTrip The boolean value indicating if the notification for no trip is enabled.
     */
    fun setNotifyNoTripRuntimeConfig(notifyNoTrip: Boolean) {
        LogUtility.i(tag, "Setting notifyNoTripRuntimeConfig: $notifyNoTrip")
        runTimeConfig.setBoolean("NotifyNoTrip", notifyNoTrip)
    }

    /**
     * Checks if the accumulation of inner factory geofence time is stopped at the runtime configuration level.
     *
     * @return Boolean indicating if the accumulation of inner factory geofence time is stopped.
     */
    fun getStopAccumulatingInnerFactoryGeofenceTimeRuntimeConfig(): Boolean {
        // This is only a stored flag. addToTotalSecondsInFactoryGeofenceRuntimeConfig does not
        // check it, so callers decide whether to add.
        return runTimeConfig.getBoolean("StopAccumulatingInnerFactoryGeofenceTime", false)
    }

    /**
     * Sets the stop accumulating inner factory geofence time status at the runtime configuration level.
     *
     * @param stopAccumulatingInnerFactoryGeofenceTime The boolean value indicating if the accumulation of inner factory geofence time is stopped.
     */
    fun setStopAccumulatingInnerFactoryGeofenceTimeRuntimeConfig(stopAccumulatingInnerFactoryGeofenceTime: Boolean) {
        LogUtility.i(tag, "Setting stopAccumulatingInnerFactoryGeofenceTimeRuntimeConfig: $stopAccumulatingInnerFactoryGeofenceTime")
        runTimeConfig.setBoolean("StopAccumulatingInnerFactoryGeofenceTime", stopAccumulatingInnerFactoryGeofenceTime)
    }

    /**
     * Checks if the driver last left the factory at the runtime configuration level.
     *
     * @return Boolean indicating if the driver last left the factory.
     */
    fun getDriverLastLeftTheFactoryRuntimeConfig(): Boolean {
        return runTimeConfig.getBoolean("DriverLastLeftTheFactory", false)
    }

    /**
     * Sets the driver last left factory status at the runtime configuration level.
     *
     * @param driverLastLeftTheFactory The boolean value indicating if the driver last left the factory.
     */
    fun setDriverLastLeftTheFactoryRuntimeConfig(driverLastLeftTheFactory: Boolean) {
        LogUtility.i(tag, "Setting driverLastLeftTheFactoryRuntimeConfig: $driverLastLeftTheFactory")
        runTimeConfig.setBoolean("DriverLastLeftTheFactory", driverLastLeftTheFactory)
    }

    /**
     * Checks the time the driver exited the factory fence at the runtime configuration level.
     *
     * @return Long indicating the time the driver exited the factory fence.
     */
    fun getFactoryFenceExitTimeRuntimeConfig(): Long {
        // 0 is both the default and the reset value, so an unset time reads the same as a cleared
        // one. The unit is whatever the caller stores.
        return runTimeConfig.getLong("FactoryFenceExitTime", 0)
    }

    /**
     * Sets the time the driver exited the factory fence at the runtime configuration level.
     *
     * @param factoryFenceExitTime The long value indicating the time the driver exited the factory fence.
     */
    fun setFactoryFenceExitTimeRuntimeConfig(factoryFenceExitTime: Long) {
        LogUtility.i(tag, "Setting factoryFenceExitTimeRuntimeConfig: $factoryFenceExitTime")
        runTimeConfig.setLong("FactoryFenceExitTime", factoryFenceExitTime)
    }

    /**
     * Checks the time the last inner factory geofence was entered at the runtime configuration level.
     *
     * @return Long indicating the time the last inner factory geofence was entered.
     */
    fun getLastInnerFactoryGeofenceEnteredTimeRuntimeConfig(): Long {
        return runTimeConfig.getLong("LastInnerFactoryGeofenceEnteredTime", 0)
    }

    /**
     * Sets the time the last inner factory geofence was entered at the runtime configuration level.
     *
     * @param lastInnerFactoryGeofenceEnteredTime The long value indicating the time the last inner factory geofence was entered.
     */
    fun setLastInnerFactoryGeofenceEnteredTimeRuntimeConfig(lastInnerFactoryGeofenceEnteredTime: Long) {
        LogUtility.i(tag, "Setting lastInnerFactoryGeofenceEnteredTimeRuntimeConfig: $lastInnerFactoryGeofenceEnteredTime")
        runTimeConfig.setLong("LastInnerFactoryGeofenceEnteredTime", lastInnerFactoryGeofenceEnteredTime)
    }

    /**
     * Checks the time spent inside the inner fence at the runtime configuration level.
     *
     * @return Long indicating the time spent inside the inner fence.
     */
    fun getInnerFenceTimeRuntimeConfig(): Long {
        // The keys from here on start lowercase, unlike "TripStarted"; keep each exactly as
        // written.
        return runTimeConfig.getLong("innerFenceTime", 0)
    }

    /**
     * Sets the time spent inside the inner fence at the runtime configuration level.
     *
     * @param innerFenceTime The long value indicating the time spent inside the inner fence.
     */
    fun setInnerFenceTimeRuntimeConfig(innerFenceTime: Long) {
        LogUtility.i(tag, "Setting innerFenceTimeRuntimeConfig: $innerFenceTime")
        runTimeConfig.setLong("innerFenceTime", innerFenceTime)
    }

    /**
     * Checks the time of the last inner fence at the runtime configuration level.
     *
     * @return Long indicating the time of the last inner fence.
     */
    fun getLastInnerFenceTimeRuntimeConfig(): Long {
        return runTimeConfig.getLong("lastInnerFenceTime", 0)
    }

    /**
     * Sets the time of the last inner fence at the runtime configuration level.
     *
     * @param lastInnerFenceTime The long value indicating the time of the last inner fence.
     */
    fun setLastInnerFenceTimeRuntimeConfig(lastInnerFenceTime: Long) {
        LogUtility.i(tag, "Setting lastInnerFenceTimeRuntimeConfig: $lastInnerFenceTime")
        runTimeConfig.setLong("lastInnerFenceTime", lastInnerFenceTime)
    }

    /**
     * Checks the total seconds spent in the factory geofence at the runtime configuration level.
     *
     * @return Long indicating the total seconds spent in the factory geofence.
     */
    fun getTotalSecondsInFactoryGeofenceRuntimeConfig(): Long {
        // Returns 0 when nothing has been accumulated and after resetTripState.
        return runTimeConfig.getLong("totalSecondsInFactoryGeofence", 0)
    }

    /**
     * Sets the total seconds spent in the factory geofence at the runtime configuration level.
     *
     * @param totalSecondsInFactoryGeofence The long value indicating the total seconds spent in the factory geofence.
     */
    fun setTotalSecondsInFactoryGeofenceRuntimeConfig(totalSecondsInFactoryGeofence: Long) {
        LogUtility.i(tag, "Setting totalSecondsInFactoryGeofenceRuntimeConfig: $totalSecondsInFactoryGeofence")
        runTimeConfig.setLong("totalSecondsInFactoryGeofence", totalSecondsInFactoryGeofence)
    }

    /**
     * Adds the given seconds to the total seconds spent in the factory geofence at the runtime configuration level.
     *
     * @param additionalSeconds The long value to add to the total seconds spent in the factory geofence.
     */
    fun addToTotalSecondsInFactoryGeofenceRuntimeConfig(additionalSeconds: Long) {
        // This reads the total and then writes it back. With 120 stored and additionalSeconds 30,
        // the new total is 150. A negative argument lowers the total, no bound is applied, and a
        // Long overflow wraps.
        val totalSecondsInFactoryGeofence = getTotalSecondsInFactoryGeofenceRuntimeConfig()
        val totalSeconds = totalSecondsInFactoryGeofence + additionalSeconds
        LogUtility.i(tag, "Setting setTotalSecondsInFactoryGeofenceRuntimeConfig, additional seconds: $additionalSeconds, total seconds: $totalSeconds")
        setTotalSecondsInFactoryGeofenceRuntimeConfig(totalSeconds)
    }

    /**
     * Checks the time spent inside the outer fence at the runtime configuration level.
     *
     * @return Long indicating the time spent inside the outer fence.
     */
    fun getOuterFenceTimeRuntimeConfig(): Long {
        return runTimeConfig.getLong("outerFenceTime", 0)
    }

    /**
     * Sets the time spent inside the outer fence at the runtime configuration level.
     *
     * @param outerFenceTime The long value indicating the time spent inside the outer fence.
     */
    fun setOuterFenceTimeRuntimeConfig(outerFenceTime: Long) {
        LogUtility.i(tag, "Setting outerFenceTimeRuntimeConfig: $outerFenceTime")
        runTimeConfig.setLong("outerFenceTime", outerFenceTime)
    }

    /**
     * Checks the time the outer fence was exited at the runtime configuration level.
     *
     * @return Long indicating the time the outer fence was exited.
     */
    fun getOuterFenceExitTimeRuntimeConfig(): Long {
        // This entry is separate from FactoryFenceExitTime, and resetTripState clears both.
        return runTimeConfig.getLong("outerFenceExitTime", 0)
    }

    /**
     * Sets the time the outer fence was exited at the runtime configuration level.
     *
     * @param outerFenceExitTime The long value indicating the time the outer fence was exited.
     */
    fun setOuterFenceExitTimeRuntimeConfig(outerFenceExitTime: Long) {
        LogUtility.i(tag, "Setting outerFenceExitTimeRuntimeConfig :$outerFenceExitTime")
        runTimeConfig.setLong("outerFenceExitTime", outerFenceExitTime)
    }

    /**
     * Checks if the delivery is done at the runtime configuration level.
     *
     * @return Boolean indicating if the delivery is done.
     */
    fun isDeliveryDoneRuntimeConfig(): Boolean {
        return runTimeConfig.getBoolean("deliveryDone", false)
    }

    /**
     * Sets the delivery done status at the runtime configuration level.
     *
     * @param deliveryDone The boolean value indicating if the delivery is done.
     */
    fun setDeliveryDoneRuntimeConfig(deliveryDone: Boolean) {
        LogUtility.i(tag, "Setting isDeliveryDoneRuntimeConfig() :$deliveryDone")
        runTimeConfig.setBoolean("deliveryDone", deliveryDone)
    }

    /**
     * Checks if the factory has no integration at the runtime configuration level.
     *
     * @return Boolean indicating if the factory has no integration.
     */
    fun isFactoryWithNoIntegrationRuntimeConfig(): Boolean {
        // resetTripState does not touch this, so the flag survives between trips until it is set
        // explicitly.
        return runTimeConfig.getBoolean("NoIntegrationFactory", false)
    }

    /**
     * Sets the factory with no integration status at the runtime configuration level.
     *
     * @param isNoIntegrationFactory The boolean value indicating if the factory has no integration.
     */
    fun setFactoryWithNoIntegrationRuntimeConfig(isNoIntegrationFactory: Boolean) {
        LogUtility.i(tag, "Setting isFactoryWithNoIntegrationRuntimeConfig :$isNoIntegrationFactory")
        runTimeConfig.setBoolean("NoIntegrationFactory", isNoIntegrationFactory)
    }

    /**
     * Checks if the outer fence was left at the runtime configuration level.
     *
     * @return Boolean indicating if the outer fence was left.
     */
    fun isLeftOuterFenceRuntimeConfig(): Boolean {
        return runTimeConfig.getBoolean("leftOuterFence", false)
    }

    /**
     * Sets the left outer fence status at the runtime configuration level.
     *
     * @param leftOuterFence The boolean value indicating if the outer fence was left.
     */
    fun setLeftOuterFenceRuntimeConfig(leftOuterFence: Boolean) {
        LogUtility.i(tag, "Setting isLeftOuterFenceRuntimeConfig :$leftOuterFence")
        runTimeConfig.setBoolean("leftOuterFence", leftOuterFence)
    }

    /**
     * Checks the ID of the closest vehicle at the runtime configuration level.
     *
     * @return Int indicating the ID of the closest vehicle.
     */
    fun getClosestVehicleIdRuntimeConfig(): Int {
        // Read through getInt and written through setInt, both under "closetVehicleId". A stored
        // 0 cannot be told from an unset id.
        return runTimeConfig.getInt("closetVehicleId", 0)
    }

    /**
     * Sets the ID of the closest vehicle at the runtime configuration level.
     *
     * @param closestVehicleId The integer value indicating the ID of the closest vehicle.
     */
    fun setClosestVehicleIdRuntimeConfig(closestVehicleId: Int) {
        LogUtility.i(tag, "Setting closestVehicleIdRuntimeConfig: $closestVehicleId")
        runTimeConfig.setInt("closetVehicleId", closestVehicleId)
    }

    /**
     * Checks the latitude of the location of the closest vehicle at the runtime configuration level.
     *
     * @return Double indicating the latitude of the location of the closest vehicle.
     */
    fun getClosestVehicleLocationLatitudeRuntimeConfig(): Double {
        // The default 0.0, 0.0 is itself a valid coordinate, so these getters cannot tell an unset
        // location from a real point there.
        return runTimeConfig.getDouble("ClosetVehicleLocationLatitude", 0.0)
    }

    /**
     * Sets the latitude of the location of the closest vehicle at the runtime configuration level.
     *
     * @param closestVehicleLocationLatitude The double value indicating the latitude of the location of the closest vehicle.
     */
    fun setClosestVehicleLocationLatitudeRuntimeConfig(closestVehicleLocationLatitude: Double) {
        LogUtility.i(tag, "Setting closestVehicleLocationLatitudeRuntimeConfig: $closestVehicleLocationLatitude")
        runTimeConfig.setDouble("ClosetVehicleLocationLatitude", closestVehicleLocationLatitude)
    }

    /**
     * Checks the longitude of the location of the closest vehicle at the runtime configuration level.
     *
     * @return Double indicating the longitude of the location of the closest vehicle.
     */
    fun getClosestVehicleLocationLongitudeRuntimeConfig(): Double {
        return runTimeConfig.getDouble("ClosetVehicleLocationLongitude", 0.0)
    }

    /**
     * Sets the longitude of the location of the closest vehicle at the runtime configuration level.
     *
     * @param closestVehicleLocationLongitude The double value indicating the longitude of the location of the closest vehicle.
     */
    fun setClosestVehicleLocationLongitudeRuntimeConfig(closestVehicleLocationLongitude: Double) {
        LogUtility.i(tag, "Setting closestVehicleLocationLongitudeRuntimeConfig: $closestVehicleLocationLongitude")
        runTimeConfig.setDouble("ClosetVehicleLocationLongitude", closestVehicleLocationLongitude)
    }

    /**
     * Checks the location of the factory at the runtime configuration level.
     *
     * @return String indicating the location of the factory.
     */
    fun getFactoryLocationRuntimeConfig(): String {
        // Returns an empty string when never set. resetTripState leaves this value in place.
        return runTimeConfig.getString("FactoryLocation", "")
    }

    /**
     * Sets the location of the factory at the runtime configuration level.
     *
     * @param factoryLocation The string value indicating the location of the factory.
     */
    fun setFactoryLocationRuntimeConfig(factoryLocation: String) {
        // The full location string goes to the log on every set.
        LogUtility.i(tag, "Setting factoryLocationRuntimeConfig: $factoryLocation")
        runTimeConfig.setString("FactoryLocation", factoryLocation)
    }

    /**
     * Resets the trip state to initial values.
     */
    fun resetTripState() {
        // Writes each key back to its getter's default, one write per call. FactoryLocation and
        // NoIntegrationFactory are not reset and keep their values across trips.
        setTotalSecondsInFactoryGeofenceRuntimeConfig(0)
        setTripStartedRuntimeConfig(false)
        setInnerFenceTimeRuntimeConfig(0)
        setLastInnerFenceTimeRuntimeConfig(0)
        setOuterFenceTimeRuntimeConfig(0)
        setDeliveryDoneRuntimeConfig(false)
        setClosestVehicleIdRuntimeConfig(0)
        setBeenToFactoryRuntimeConfig(false)
        setDriverLeftTheFactoryRuntimeConfig(false)
        // Written as true, not false, to match the default in getNotifyNoTripRuntimeConfig.
        setNotifyNoTripRuntimeConfig(true)
        setStopAccumulatingInnerFactoryGeofenceTimeRuntimeConfig(false)
        setDriverLastLeftTheFactoryRuntimeConfig(false)
        setFactoryFenceExitTimeRuntimeConfig(0)
        setLastInnerFactoryGeofenceEnteredTimeRuntimeConfig(0)
        setClosestVehicleLocationLatitudeRuntimeConfig(0.0)
        setClosestVehicleLocationLongitudeRuntimeConfig(0.0)
        setLeftOuterFenceRuntimeConfig(false)
        setOuterFenceExitTimeRuntimeConfig(0)
    }
}
