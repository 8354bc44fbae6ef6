/*
 * Wraps one of two private SharedPreferences files chosen at construction: "PersistingConfig" for
 * CONFIG_TYPE_PERSIST and "RunTimeConfig" for any other type. Each setter writes one key through
 * its own editor and saves it with commit, which is synchronous. Getters return the given default
 * when a key is missing. When the stored value has a different type, they catch the
 * ClassCastException, delete the key and return the default, so a mismatched entry is dropped on
 * its first read.
 */
package no.qualebex.collectorpro.domain.model.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

public class RunTimeConfig {
    private SharedPreferences runTimeConfig;

    public final static int CONFIG_TYPE_RUNTIME = 0;
    public final static int CONFIG_TYPE_PERSIST = 1;

    /**
     * Any type value other than 1 selects the runtime file.
     */
    public RunTimeConfig(Context context, int type){
        if(type == CONFIG_TYPE_PERSIST){
            runTimeConfig = context.getSharedPreferences("PersistingConfig", Context.MODE_PRIVATE);
        }else{
            runTimeConfig = context.getSharedPreferences("RunTimeConfig", Context.MODE_PRIVATE);
        }
    }

    /**
     * Removes every key in this file only. The other file is left as it is.
     */
    public void clear(){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.clear();
        editor.commit();
    }

    public void setString(String key ,String value){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setInt(String key ,int value){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setBoolean(String key ,boolean value){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setFloat(String key ,float value){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * SharedPreferences has no double type, so the raw IEEE bits are stored as a long. For
     * example, 1.0 is stored as 0x3FF0000000000000. getLong on the same key returns those bits,
     * not the number.
     */
    public void setDouble(String key ,double value){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    /**
     * The default is turned into bits first, so a missing key converts back to exactly defValue.
     */
    public Double getDouble(String key, double defValue){
        try {
            return Double.longBitsToDouble(getLong(key, Double.doubleToLongBits(defValue)));
        } catch (ClassCastException e) {
            remove(key);
            return defValue;
        }
    }

    public void setLong(String key ,long value){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public String getString(String key, String defValue){
        try {
            return runTimeConfig.getString(key, defValue);
        } catch (ClassCastException e) {
            remove(key);
            return defValue;
        }
    }

    public int getInt(String key, int defValue){
        try {
            return runTimeConfig.getInt(key, defValue);
        } catch (ClassCastException e) {
            remove(key);
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue){
        try {
            return runTimeConfig.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            remove(key);
            return defValue;
        }
    }

    public long getLong(String key, long defValue){
        try {
            return runTimeConfig.getLong(key, defValue);
        } catch (ClassCastException e) {
            remove(key);
            return defValue;
        }
    }

    /**
     * Commits at once, so a later read in the same process no longer sees the key.
     */
    public void remove(String key){
        SharedPreferences.Editor editor = runTimeConfig.edit();
        editor.remove(key);
        editor.commit();
    }
}
