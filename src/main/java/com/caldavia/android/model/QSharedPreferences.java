/*
 * Wraps one private SharedPreferences file behind static typed getters and setters, with a
 * separate table of defaults per type that the getters fall back to when a key is unset. init must
 * run before any other call, because every getter and setter uses the prefs field it assigns.
 * Defaults live only in memory, and registering the same key twice in one type's table throws.
 * Each setter writes one key and commits it synchronously.
 */
package com.caldavia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldavia.android.Quora;
import com.caldavia.android.util.QLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QSharedPreferences {
    private static SharedPreferences prefs;
    private static final String PREFS_NAME = "QuoraSharedPreferences";

    private static final String TAG = QSharedPreferences.class.getName();

    /**
     * Used by getString and getJSONArray, and by getJSONObject when no JSON default exists for the
     * key.
     */
    private static Map<String, String> defaults = new HashMap<String, String>();
    private static Map<String, Boolean> booleanDefaults = new HashMap<String, Boolean>();
    private static Map<String, Integer> integerDefaults = new HashMap<String, Integer>();
    /**
     * Kept as serialized text so getJSONObject can pass it straight to prefs.getString as the
     * default.
     */
    private static Map<String, String> jsonDefaults = new HashMap<String, String>();

    public static void init() {
        prefs = Quora.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Map<String, ?> getAllMappings() {
        return prefs.getAll();
    }

    /**
     * The duplicate check is per table, so one key can have both a string default and a Boolean
     * default.
     */
    public static void registerDefault(String key, String def) {
        if (defaults.containsKey(key)) {
            throw new IllegalStateException("You're trying to register the same default twice");
        }

        defaults.put(key, def);
    }

    /**
     * Both ids are resolved to strings from resources; the resolved text, not the id, becomes the
     * key.
     */
    public static void registerDefault(int keyStringId, int defStringId) {
        String key = Quora.context.getString(keyStringId);
        String def = Quora.context.getString(defStringId);
        registerDefault(key, def);
    }

    public static void registerDefault(String key, Boolean def) {
        if (booleanDefaults.containsKey(key)) {
            throw new IllegalStateException("You're trying to register the same default twice");
        }
        booleanDefaults.put(key, def);
    }

    public static void registerDefault(String key, Integer def) {
        if (integerDefaults.containsKey(key)) {
            throw new IllegalStateException("You're trying to register the same default twice");
        }
        integerDefaults.put(key, def);
    }

    public static void registerDefault(String key, JSONObject obj) {
        if (jsonDefaults.containsKey(key)) {
            throw new IllegalStateException("You're trying to register the same default twice");
        }
        // toString captures the object's contents at this moment; later changes to obj do not
        // alter the default.
        jsonDefaults.put(key, obj.toString());
    }

    /**
     * Returns "" only when the read throws, for example when the key holds a non-string; an unset
     * key without a default gives null.
     */
    public static String getString(String key) {
        String value = "";

        try {
            value = prefs.getString(key, defaults.get(key));
        } catch (Exception e) {
            QLog.e(TAG, "Got an exception getting string for key: " + key, e);
        }

        return value;
    }

    public static int getInt(String key) {
        int value = 0;

        try {
            // Needs a registered Integer default: without one, the unboxing throws before prefs is
            // read, and the catch leaves the result at 0.
            value = prefs.getInt(key, integerDefaults.get(key));
        } catch (Exception e) {
            QLog.e(TAG, "Got an exception getting int for key: " + key, e);
        }

        return value;
    }

    public static JSONObject getJSONObject(String key) {
        String jsonText = null;

        try {
            // A JSON default takes precedence over a string default registered for the same key.
            String def = jsonDefaults.containsKey(key) ? jsonDefaults.get(key) : defaults.get(key);
            jsonText = prefs.getString(key, def);
        } catch (Exception e) {
            QLog.e(TAG, "Exception getting JSON for key: " + key, e);
        }

        JSONObject obj = null;

        // jsonText is null when the key is unset and has no default or when the read failed;
        // malformed text also gives null, after logging.
        if (jsonText != null) {
            try {
                obj = new JSONObject(jsonText);
            } catch (JSONException e) {
                QLog.e(TAG, "JSONObject of key: " + key + "does not exist", e);
            }
        }
        return obj;
    }

    public static JSONArray getJSONArray(String key) {
        String jsonText = null;

        try {
            // Only the string table supplies a default here; a default registered as a JSONObject
            // is not consulted.
            jsonText = prefs.getString(key, defaults.get(key));
        } catch (Exception e) {
            QLog.e(TAG, "Exception getting JSON for key: " + key, e);
        }

        JSONArray obj = null;

        if (jsonText != null) {
            try {
                obj = new JSONArray(jsonText);
            } catch (JSONException e) {
                QLog.e(TAG, "JSONObject of key: " + key + "does not exist", e);
            }
        }
        return obj;
    }

    public static boolean getBoolean(String key) {
        boolean value = false;
        // A key with no registered default falls back to false.
        Boolean def = booleanDefaults.get(key);
        if (def == null) {
            def = false;
        }

        try {
            value = prefs.getBoolean(key, def);
        } catch (Exception e) {
            QLog.e(TAG, "Exception in getting boolean for key: " + key, e);
        }

        return value;
    }

    /**
     * commit writes the change to storage before returning.
     */
    public static void set(String key, int value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value);
        e.commit();
    }

    public static void set(String key, String value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        e.commit();
    }

    /**
     * Stored as text and read back with getJSONObject.
     */
    public static void set(String key, JSONObject obj) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, obj.toString());
        e.commit();
    }

    public static void set(String key, JSONArray obj) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, obj.toString());
        e.commit();
    }

    public static void set(String key, Boolean value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public static void remove(String key) {
        SharedPreferences.Editor e = prefs.edit();
        e.remove(key);
        e.commit();
    }

    /**
     * Clears stored values only; the registered defaults remain, so getters afterwards return
     * those defaults.
     */
    public static void removeAll() {
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.commit();
    }
}
