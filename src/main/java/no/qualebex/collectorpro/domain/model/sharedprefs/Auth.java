/*
 * Wraps session and user settings kept under keys prefixed "Auth." in the runtime
 * SharedPreferences file, with typed getters that default to 0, "" or false. Login state depends
 * only on whether the session key is non-empty. logout stops the trip and GPS trail services and
 * clears that whole file. It keeps three values across the clear: the previous user ID and the two
 * work order fetch times. killApp runs logout and then ends the process.
 */
package no.qualebex.collectorpro.domain.model.sharedprefs;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.workday.GpsTrailService;
import no.qualebex.collectorpro.domain.workday.TripLocationService;
import no.qualebex.collectorpro.ui.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class Auth {

    private Context context;
    private RunTimeConfig runtimeConfig;
    private final static String TAG = "Auth";

    public Auth(Context context) {
        this.context = context;
        // Uses the runtime file, so logout's clear never touches the persistent file where the
        // road database state lives.
        runtimeConfig = new RunTimeConfig(context, RunTimeConfig.CONFIG_TYPE_RUNTIME);
    }

    public String getSesKey(){
        return runtimeConfig.getString("Auth.SessionKey", "");
    }

    public void removeSessionKey(){
        runtimeConfig.remove("Auth.SessionKey");
    }


    public void setSesKey(String sesKey){
        runtimeConfig.setString("Auth.SessionKey", sesKey);
    }

    public int getUserId(){
        return runtimeConfig.getInt("Auth.UserId", 0);
    }

    /**
     * Written only by logout, where it holds the user ID that was active before the clear. It is 0
     * if logout has never run.
     */
    public int getLastUserId(){
        return runtimeConfig.getInt("Auth.LastUserId", 0);
    }

    public void setUserId(int userId) {
        runtimeConfig.setInt("Auth.UserId", userId);
    }

    /**
     * True while a non-empty session key is stored. removeSessionKey and logout both make it
     * false.
     */
    public Boolean isLoggedIn(){
        return !runtimeConfig.getString("Auth.SessionKey", "").equals("");
    }

    public int getCompanyId(){
        return runtimeConfig.getInt("Auth.CompanyId", 0);
    }

    public void setCompanyId(int companyId){
        runtimeConfig.setInt("Auth.CompanyId", companyId);
    }

    public String getCompanyName(){
        return runtimeConfig.getString("Auth.CompanyName", "");
    }

    public void setCompanyName(String companyName){
        runtimeConfig.setString("Auth.CompanyName", companyName);
    }


    public String getFullName() {
        return runtimeConfig.getString("Auth.FullName", "");
    }


    public void setFullName(String fullName){
        runtimeConfig.setString("Auth.FullName", fullName);
    }

    public String getLanguage(){
        return runtimeConfig.getString("Auth.Language", "");
    }

    public void setLanguage(String language){
        runtimeConfig.setString("Auth.Language", language);
    }

    /**
     * Only 1 counts as enabled in isRoadMapEnable, so any other value, such as 2, reads as
     * disabled.
     */
    public void setIsMapEnabled(int roadMap){ runtimeConfig.setInt("Auth.RoadMap", roadMap); }

    // Default 0 => Road database disabled
    public Boolean isRoadMapEnable(){
        return runtimeConfig.getInt("Auth.RoadMap", 0) == 1;
    }

    public void setCoordinateType(int coordinateType){ runtimeConfig.setInt("Auth.CoordinateType", coordinateType);}

    public int getCoordinateType(){ // Default 0
        return runtimeConfig.getInt("Auth.CoordinateType", 0);
    }

    public void setMainMenuButtons(String mainMenuButtons) {
        runtimeConfig.setString("Auth.MainMenuButtons", mainMenuButtons);
    }

    public String getMainMenuButtons() {
        return runtimeConfig.getString("Auth.MainMenuButtons", "");
    }

    /**
     * Stores true only for 1. Any other number is stored as false, and setEnableProject works the
     * same way.
     */
    public void setMobileLogin(int mobileLogin) {
        runtimeConfig.setBoolean("Auth.EnableMobileLogin",  (mobileLogin == 1));
    }

    public Boolean getMobileLogin() {
        return runtimeConfig.getBoolean("Auth.EnableMobileLogin", false);
    }

    public void setEnableProject(int enableProject) {
        runtimeConfig.setBoolean("Auth.EnableProject",  (enableProject == 1));
    }

    public Boolean getEnableProject() {
        return runtimeConfig.getBoolean("Auth.EnableProject", false);
    }


    public void setEnableViewAllWorkOrders(boolean enableViewAllWorkOrders) {
        runtimeConfig.setBoolean("Auth.EnableViewAllWorkOrders", enableViewAllWorkOrders);
    }

    public Boolean getEnableViewAllWorkOrders() {
        return runtimeConfig.getBoolean("Auth.EnableViewAllWorkOrders", false);
    }

    /**
     * List.toString gives text such as "[1, 2]", which getUserRoles parses as a JSON array. A null
     * list leaves the earlier stored value unchanged.
     */
    public void setUserRoles(List<Integer> roles){
        if(roles != null){
            runtimeConfig.setString("Auth.UserRoles", roles.toString());
        }
    }

    /**
     * Returns null when nothing is stored or the text does not parse.
     */
    private JSONArray getUserRoles() {
        String rolesString = runtimeConfig.getString("Auth.UserRoles", null);
        if (rolesString != null) {
            try {
                return new JSONArray(rolesString);
            } catch (JSONException e) {
                LogUtility.e(TAG, e);
            }
        }
        return null;
    }

    /**
     * Parses the stored text twice. An empty list "[]" gives false.
     */
    public boolean hasUserRole() {
        return getUserRoles() != null && getUserRoles().length() > 0;
    }

    /**
     * The services are stopped before the session key and preferences are removed.
     */
    public void logout() {
        // Mark inspection as no longer running
        runtimeConfig.setBoolean("isInspectionRunning", false);

        

        // If workday service is running turn it off
        GpsTrailService.stopGpsTrail(context);

        context.stopService(new Intent(context, TripLocationService.class));

        removeSessionKey();
        runtimeConfig.setInt("MetaVersion", -1); // Clear MetaVersion parameter

        // These reads must happen before clear, or they would return only the defaults.
        int userId = getUserId(); // Get previous user of logout
        String woLastFetchDatetime = runtimeConfig.getString("WoLastFetchTime", ""); // Get last work order fetch time
        String woDataLastFetchDatetime = runtimeConfig.getString("WoDataLastFetchTime", ""); // Get last work order data fetch time
        runtimeConfig.clear(); // Clear sharedPrefs
        // The three saved values are written back after the clear, so they are the only keys left
        // in the file.
        runtimeConfig.setInt("Auth.LastUserId", userId);   // Restore previous user ID
        runtimeConfig.setString("WoLastFetchTime", woLastFetchDatetime);   // Restore previous user woLastFetchTime
        runtimeConfig.setString("WoDataLastFetchTime", woDataLastFetchDatetime);   // Restore previous user woDataLastFetchTime
    }

    /**
     * RunTimeConfig writes with commit, which is synchronous, so logout's changes are stored
     * before the process is killed.
     */
    public void killApp() {
        logout();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * NEW_TASK allows starting from a non-activity context. Combined with CLEAR_TASK, it removes
     * the task's existing activities, so the login screen becomes the root.
     */
    public void returnToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


}
