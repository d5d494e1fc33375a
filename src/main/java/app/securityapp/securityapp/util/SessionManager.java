/*
 * Persists the signed-in user's profile and app flags in one private SharedPreferences file and
 * reads them back for other screens. createLoginSession writes the whole profile and the logged-in
 * flag in a single commit. The smaller setters and update methods then change single keys, and the
 * getters read with fixed defaults. isLoggedIn and checkLogin both depend on that flag, so a
 * profile only counts as a session after createLoginSession has run. logoutUser wipes every key,
 * including location and tracking values, and then opens the login screen.
 */
package app.securityapp.securityapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.securityapp.securityapp.LoginActivity;

import java.util.HashMap;

/**
 * Every instance opens the same preference file, so values one SessionManager has committed or
 * applied can be read through any other.
 */
public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;

    /**
     * One editor is created per instance and reused by every write method, and puts pile up on it
     * until the next commit or apply. A put left without either is therefore saved by whichever
     * save call comes next.
     */
    SharedPreferences.Editor editor;
    /**
     * When this is not an Activity context, such as the application context that
     * AddVideoCameraActivity passes, startActivity needs FLAG_ACTIVITY_NEW_TASK, and both launch
     * methods add it.
     */
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "AndroidHivePref";

    /**
     * Set to true only by createLoginSession and removed by logoutUser's clear; isLoggedIn reads
     * it with false as the default.
     */
    private static final String IS_LOGIN = "IsLoggedIn";

    /**
     * Each key string below is both the name stored on disk and the key of the map that
     * getUserDetails returns, so renaming one makes values saved earlier unreadable.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_FIRST_NAME = "nombres";
    public static final String KEY_LAST_NAME = "apellidos";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_COUNTRY_ID = "country_id";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_PROVINCIA_ID = "provincia_id";
    public static final String KEY_PROVINCIA_NAME = "provincia_name";
    public static final String KEY_CITY_ID = "city_id";
    public static final String KEY_CITY_NAME = "city_name";
    public static final String KEY_IS_CLIENTE = "is_client";
    /**
     * Latitude and longitude are not set by createLoginSession; updateLocation stores them as
     * floats, and they read as 0 when never set.
     */
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";

    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PERFIL = "perfil";
    public static final String KEY_NACIONALITY = "nacionalidad";
    public static final String KEY_PHONE = "telefono";
    public static final String KEY_CEDULA = "cedula";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_DATE_JOINED = "date_joined";
    public static final String KEY_LAST_LOGIN = "lastLogin";
    public static final String KEY_IS_GOB = "is_gob";
    public static final String KEY_IS_RESOURSE = "is_res";
    public static final String KEY_IS_SUPERVISOR = "is_supervisor";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_DOB = "dob";
    public static final String KEY_CIVILSTATE = "civil_state";

    public static final String KEY_UPDATED = "updated";

    public static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    public static final String KEY_TRACKING_ID = "tracking_id";

    /**
     * Opens the file in private mode (0 is Context.MODE_PRIVATE) and creates the shared editor;
     * nothing is read from the file at this point.
     */
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Stores the login profile, with strings as strings and the five role and network flags as
     * booleans, in one synchronous commit so the logged-in flag and the profile land together. A
     * null string passed to putString removes that key, and getUserDetails then returns null for
     * it.
     */
    public void createLoginSession(
            String id,
            String avatar,
            String perfil,
            String nacionalidad,
            String country_id,
            String country_name,
            String provincia_id,
            String provincia_name,
            String city_id,
            String city_name,
            String cedula,
            String first_name,
            String last_name,
            String phone,
            String email,
            String username,
            String device_id,
            String date_joined,
            String lastLogin,
            boolean is_client,
            String token,
            boolean is_gob,
            boolean is_res,
            boolean is_supervisor,
            boolean network,
            String fullname,
            String gender,
            String address,
            String dob,
            String civil_state
    ) {
        // store all session values
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_ID, id);
        editor.putString(KEY_AVATAR, avatar);
        editor.putString(KEY_PERFIL, perfil);

        editor.putString(KEY_NACIONALITY, nacionalidad);

        editor.putString(KEY_COUNTRY_ID, country_id);
        editor.putString(KEY_COUNTRY_NAME, country_name);
        editor.putString(KEY_CITY_ID, city_id);
        editor.putString(KEY_CITY_NAME, city_name);
        editor.putString(KEY_PROVINCIA_ID, provincia_id);
        editor.putString(KEY_PROVINCIA_NAME, provincia_name);

        editor.putString(KEY_CEDULA, cedula);
        editor.putString(KEY_FIRST_NAME, first_name);
        editor.putString(KEY_LAST_NAME, last_name);
        editor.putString(KEY_PHONE, phone);

        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_DEVICE_ID, device_id);
        editor.putString(KEY_DATE_JOINED, date_joined);
        editor.putString(KEY_LAST_LOGIN, lastLogin);
        editor.putBoolean(KEY_IS_CLIENTE, is_client);
        editor.putString(KEY_TOKEN, token);
        editor.putBoolean(KEY_IS_GOB, is_gob);
        editor.putBoolean(KEY_IS_RESOURSE, is_res);
        editor.putBoolean(KEY_IS_SUPERVISOR, is_supervisor);
        editor.putBoolean(KEY_NETWORK, network);
        editor.putString(KEY_FULLNAME, fullname);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_ADDRESS, address);
        editor.putString(KEY_DOB, dob);
        editor.putString(KEY_CIVILSTATE, civil_state);

        // commit changes
        editor.commit();
    }

    /**
     * Uses commit, so the new device id is on disk before this method returns; getDeviceID gives
     * an empty string when none is stored.
     */
    public void updateDeviceID (String device_id) {
        editor.putString(KEY_DEVICE_ID, device_id);
        editor.commit();
    }

    public String getDeviceID() {
        return pref.getString(KEY_DEVICE_ID, "");
    }

    /**
     * The doubles are narrowed to float, which keeps about seven significant digits: 78.123456789
     * comes back as roughly 78.12346. getLat and getLng widen the value again but cannot restore
     * the lost digits.
     */
    public void updateLocation (double lat, double lng) {
        editor.putFloat(KEY_LAT, (float)lat);
        editor.putFloat(KEY_LNG, (float) lng);
        editor.commit();
    }

    /**
     * From here the setters use apply, which updates the in-memory values at once and writes to
     * disk in the background, unlike commit.
     */
    public void updateAvatarSession(String avatar) {
        editor.putString(KEY_AVATAR, avatar);
        editor.apply();
    }

    public void setTrackingId(String tracking_id) {
        editor.putString(KEY_TRACKING_ID, tracking_id);
        editor.apply();
    }

    public void setPerfil(String perfil) {
        editor.putString(KEY_PERFIL, perfil);
        editor.apply();
    }

    public String getTrackingID() {
        return pref.getString(KEY_TRACKING_ID, "");
    }

    /**
     * Starts the login screen when the flag is missing or false, but does not finish the calling
     * screen, which keeps running behind it.
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(i);

        }

    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails() {
        // Builds a new map on every call, so edits to it are not saved. A missing string key maps
        // to null, and a boolean maps to "true" or "false" with false as the default. Lat and lng
        // map to the float as text, "0.0" when never set.
        HashMap<String, String> user = new HashMap<String, String>();
        // user id
        user.put(KEY_ID, pref.getString(KEY_ID, null));

        // avatar
        user.put(KEY_AVATAR, pref.getString(KEY_AVATAR, null));

        // perfil
        user.put(KEY_PERFIL, pref.getString(KEY_PERFIL, null));

        // nacionalidad
        user.put(KEY_NACIONALITY, pref.getString(KEY_NACIONALITY, null));

        // country
        user.put(KEY_COUNTRY_ID, pref.getString(KEY_COUNTRY_ID, null));
        user.put(KEY_COUNTRY_NAME, pref.getString(KEY_COUNTRY_NAME, null));

        user.put(KEY_PROVINCIA_ID, pref.getString(KEY_PROVINCIA_ID, null));
        user.put(KEY_PROVINCIA_NAME, pref.getString(KEY_PROVINCIA_NAME, null));

        user.put(KEY_CITY_ID, pref.getString(KEY_CITY_ID, null));
        user.put(KEY_CITY_NAME, pref.getString(KEY_CITY_NAME, null));

        user.put(KEY_CEDULA, pref.getString(KEY_CEDULA, null));
        user.put(KEY_FIRST_NAME, pref.getString(KEY_FIRST_NAME, null));
        user.put(KEY_LAST_NAME, pref.getString(KEY_LAST_NAME, null));
        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_DEVICE_ID, pref.getString(KEY_DEVICE_ID, null));
        user.put(KEY_DATE_JOINED, pref.getString(KEY_DATE_JOINED, null));
        user.put(KEY_LAST_LOGIN, pref.getString(KEY_LAST_LOGIN, null));
        user.put(KEY_IS_CLIENTE, String.valueOf(pref.getBoolean(KEY_IS_CLIENTE, false)));
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));
        user.put(KEY_IS_GOB, String.valueOf(pref.getBoolean(KEY_IS_GOB, false)));
        user.put(KEY_LAT, String.valueOf(pref.getFloat(KEY_LAT, 0)));
        user.put(KEY_LNG, String.valueOf(pref.getFloat(KEY_LNG, 0)));
        user.put(KEY_IS_RESOURSE, String.valueOf(pref.getBoolean(KEY_IS_RESOURSE, false)));
        user.put(KEY_IS_SUPERVISOR, String.valueOf(pref.getBoolean(KEY_IS_SUPERVISOR, false)));
        user.put(KEY_NETWORK, String.valueOf(pref.getBoolean(KEY_NETWORK, false)));
        user.put(KEY_FULLNAME, pref.getString(KEY_FULLNAME, null));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_ADDRESS, pref.getString(KEY_ADDRESS, null));
        user.put(KEY_DOB, pref.getString(KEY_DOB, null));
        user.put(KEY_CIVILSTATE, pref.getString(KEY_CIVILSTATE, null));

        // return user
        return user;
    }

    /**
     * Clear session details
     * */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        // Because commit is synchronous, the cleared state, including the removed logged-in flag,
        // is on disk before the login screen starts.
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Returns false both before any login and after logoutUser, since clear removes the key and
     * the default is false.
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public double getLat () {
        return (double)pref.getFloat(KEY_LAT, 0f);
    }

    public double getLng () {
        return (double)pref.getFloat(KEY_LNG, 0f);
    }

    public String getUpdated() {
        return pref.getString(KEY_UPDATED, "");
    }

    public String getPerfil() {
        // Falls back to "freemium" when no profile type is stored, whereas getUserDetails gives
        // null for the same missing key.
        return pref.getString(KEY_PERFIL, "freemium");
    }

    /**
     * Changes only the government flag; the other role flags stay as createLoginSession stored
     * them.
     */
    public void setUserGob(boolean foo) {
        editor.putBoolean(KEY_IS_GOB, foo);
        editor.apply();
    }

    public void setTrackingEnabled(boolean enabled) {
        editor.putBoolean(KEY_TRACKING_ENABLED, enabled);
        editor.apply();
    }

    public boolean isTrackingEnabled() {
        return pref.getBoolean(KEY_TRACKING_ENABLED, false);
    }
}
