/*
 * Runs a housekeeping pass on the IntentService worker thread each time it is started. It reads a
 * retention period in days from the pref_delOldData preference. It deletes files in the app's
 * Documents/activities folder whose names begin with a millisecond timestamp older than that
 * period. It then moves log.txt aside to log_old.txt once the log grows past 3 MB. numOfDates is
 * shared state: onHandleIntent sets it and isOldData reads it, so isOldData gives the intended
 * result only after onHandleIntent has set it.
 */
package no.qualebex.collectorpro.domain;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.Config;

public class GarbageCollectorIntentService extends IntentService {

    private static final String TAG = "GarbageCollectorIntentService";
    /**
     * Retention window in days. It stays 0 until onHandleIntent sets it, and isOldData subtracts
     * it from the current date.
     */
    private int numOfDates;

    public GarbageCollectorIntentService() {
        super("QualebexGarbagecollector");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // GET numOfDates
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        String prefDelOldData = sPref.getString("pref_delOldData", "7");
        try {
            // Text that is not a number, such as "abc", falls back to 7 days. Zero or negative
            // values are raised to 1 below, so the cutoff is always at least one day back.
            numOfDates = Integer.valueOf(prefDelOldData);
        } catch (NumberFormatException e) {
            LogUtility.e(TAG, "pref_delOldData value : " + prefDelOldData, e);
            numOfDates = 7;
        }
        if (numOfDates < 1)
            numOfDates = 1;

        LogUtility.i(TAG, "GarbageCollectionService::onHandleIntent() >> Garbage collection service started.");

        clearVoiceMessages();

        renameLogFile();
    }

    private void clearVoiceMessages() {
        File activityDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/activities");
        if (activityDirectory.exists()) {
            // listFiles returns null on an I/O error or when the path is not a directory; the else
            // branch logs that case.
            File[] voiceMessages = activityDirectory.listFiles();
            SimpleDateFormat formatter = new SimpleDateFormat(Config.DATETIME_FORMAT_WITH_SEC);
            if (voiceMessages != null) {
                for (File msg : voiceMessages) {
                    // Expects names like "<millis>_rest". A name with no underscore yields the
                    // whole name as the first part. A first part that is not a long makes
                    // parseLong throw, and that exception is not caught in this method.
                    String[] arr_str = msg.getName().split("\\_");
                    String saved_time_string = arr_str[0]; // timestamp
                    // The millisecond timestamp is turned into Config.DATETIME_FORMAT_WITH_SEC
                    // text because isOldData takes that text form and parses it back.
                    saved_time_string = formatter.format(new Date(Long.parseLong(saved_time_string)));
                    if (isOldData(saved_time_string)) {
                        msg.delete();
                    }
                }
            }else{
                LogUtility.e(TAG, "clearVoiceMessages >> voiceMessages is NULL");
            }
        }

    }

    private void renameLogFile() {
        File currentLogFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/log.txt");
        if(currentLogFile.exists()){
            // Converts bytes to megabytes. For example, 4,194,304 bytes gives 4.0, which is above
            // 3, so the log is rotated.
            double size = currentLogFile.length() / 1024.0 / 1024.0; // in mb
            if(size > 3){
                File oldLogFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/log_old.txt");
                // Only one previous log is kept. Any existing log_old.txt is removed first so the
                // rename has a free target.
                if(oldLogFile.exists()) oldLogFile.delete();
                currentLogFile.renameTo(oldLogFile);
            }
        }
    }//end renameLogFile


    /**
     * Returns true when the parsed time is strictly earlier than now minus numOfDates days. A null
     * string returns false. Text that fails to parse is logged, and the calendar keeps the current
     * time, which with numOfDates of at least 1 is never before the cutoff, so that file is kept.
     */
    public Boolean isOldData(String saved_date_time_str) {
        if (saved_date_time_str == null)
            return false;

        Calendar saved_date_time = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(Config.DATETIME_FORMAT_WITH_SEC);
        try {
            saved_date_time.setTime(formatter.parse(saved_date_time_str));
            LogUtility.i(TAG, "isOldData >> Registration saved time : " + saved_date_time.getTime().toString());
        } catch (ParseException | NullPointerException exp) {
            LogUtility.e(TAG, exp);
        }

        Calendar one_week_ago = Calendar.getInstance();
        // Example: with numOfDates 7, a file saved 8 days ago falls before the cutoff and is
        // deleted, while one saved 6 days ago is kept.
        one_week_ago.add(Calendar.DAY_OF_YEAR, (numOfDates * -1));
        LogUtility.i(TAG, "isOldData >> Week back time : " + one_week_ago.getTime().toString());
        // Calendar.compareTo returns -1 only when the saved time is earlier, so a time exactly at
        // the cutoff counts as not old.
        if (saved_date_time.compareTo(one_week_ago) == -1) {
            LogUtility.i(TAG, "isOldData >> Old enough to delete.");
            return true;
        } else {
            LogUtility.i(TAG, "isOldData >> NOT old enough to delete.");
            return false;
        }
    }
}
