/*
 * Caches the signed-in user's identity and last location, both in public fields and in a private
 * SharedPreferences file. getData fills every field from the file only while user_id is empty, so
 * once it is loaded later reads come from memory. getLocationData rereads just the location keys
 * on each call. updateUserInfo and updateUserLocation write a DataRow to the file and mirror the
 * keys they recognise into the fields, and clear wipes the file. Every method reaches the file
 * through DeviceHelper.appContext, which must be set before any of them runs.
 */
package com.torvarex.genredohouse.dataManage;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.StringHelper;

import java.util.Iterator;
import java.util.Set;

public class UserData
{
    /**
     * Name of the preferences file; every method opens this same file, so identity and location
     * keys share one namespace and clear removes them all.
     */
    public static final String USER_DATA_CACHE_FILE = "torvarex-home-userinfo";

    /**
     * Preference keys; they double as the DataRow keys that updateUserInfo and updateUserLocation
     * recognise, so a row must use these exact strings for a field to be updated.
     */
    public static final String kUSER_ID = "user_info_user_id";
    public static final String kUSER_LOGIN_ID = "user_info_user_login_id";
    public static final String kTOKEN = "user_info_token";
    public static final String kUSER_NAME = "user_info_user_name";
    public static final String kFACE_URL = "user_info_face_url";
    public static final String kSEC = "user_info_sec";
    public static final String kOSS_KEY = "user_info_oss_key";
    public static final String KUSER_AUTHENTICATION = "user_info_user_authentication";
    public static final String KLOCATE_TIME = "user_info_locate_time";
    public static final String KLOCATE_ERROR_CODE = "user_info_locate_error_code";
    public static final String KLOCATE_LONGITUDE = "user_info_locate_longitude";
    public static final String KLOCATE_LATITUDE = "user_info_locate_latitude";
    public static final String KLOCATE_RADIUS = "user_info_locate_radius";
    public static final String KLOCATE_ADDR = "user_info_locate_addr";
    public static final String KLOCATE_PROVINCE = "user_info_locate_province";
    public static final String KLOCATE_CITY = "user_info_locate_city";
    public static final String KLOCATE_DISTRICT = "user_info_locate_district";

    /**
     * In-memory mirrors of the stored values, null until loaded or updated.
     */
    public String user_id;
    public String login_id;
    public String token;
    public String user_name;
    public String face_url;
    public String sec;
    public String oss_key;
    public String user_authentication;
    public String locate_time;
    public String locate_error_code;
    public String locate_longitude;
    public String locate_latitude;
    public String locate_radius;
    public String locate_addr;
    public String locate_province;
    public String locate_city;
    public String locate_district;

    /**
     * Loads lazily: only when StringHelper.isEmpty(user_id) holds is every field read from the
     * file, with a missing key giving null. Otherwise nothing is read and the cached values,
     * location ones included, stay as they are. Returns this so calls chain, as in
     * getData().token.
     */
    public UserData getData()
    {
        if(StringHelper.isEmpty(this.user_id))
        {
            SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(USER_DATA_CACHE_FILE, Context.MODE_PRIVATE);
            user_id = settings.getString(kUSER_ID, null);
            login_id = settings.getString(kUSER_LOGIN_ID, null);
            sec = settings.getString(kSEC, null);
            token = settings.getString(kTOKEN, null);
            user_name = settings.getString(kUSER_NAME, null);
            face_url = settings.getString(kFACE_URL,null);
            oss_key = settings.getString(kOSS_KEY,null);
            user_authentication = settings.getString(KUSER_AUTHENTICATION,null);

            locate_time = settings.getString(KLOCATE_TIME,null);
            locate_error_code = settings.getString(KLOCATE_ERROR_CODE,null);
            locate_longitude = settings.getString(KLOCATE_LONGITUDE,null);
            locate_latitude = settings.getString(KLOCATE_LATITUDE,null);
            locate_radius = settings.getString(KLOCATE_RADIUS,null);
            locate_addr = settings.getString(KLOCATE_ADDR,null);
            locate_province = settings.getString(KLOCATE_PROVINCE,null);
            locate_city = settings.getString(KLOCATE_CITY,null);
            locate_district = settings.getString(KLOCATE_DISTRICT,null);
        }

        return this;
    }

    /**
     * Unlike getData, rereads the location keys on every call, so it picks up a location written
     * since the last load even when user_id is already cached.
     */
    public UserData getLocationData()
    {
        SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(USER_DATA_CACHE_FILE, Context.MODE_PRIVATE);

        locate_time = settings.getString(KLOCATE_TIME,null);
        locate_error_code = settings.getString(KLOCATE_ERROR_CODE,null);
        locate_longitude = settings.getString(KLOCATE_LONGITUDE,null);
        locate_latitude = settings.getString(KLOCATE_LATITUDE,null);
        locate_radius = settings.getString(KLOCATE_RADIUS,null);
        locate_addr = settings.getString(KLOCATE_ADDR,null);
        locate_province = settings.getString(KLOCATE_PROVINCE,null);
        locate_city = settings.getString(KLOCATE_CITY,null);
        locate_district = settings.getString(KLOCATE_DISTRICT,null);

        return this;
    }

    /**
     * Every key in the row is written to the file, not just the known ones. For example, a row
     * with user_info_token "abc" and extra "1" stores both entries but sets only token in memory.
     * Location keys in the row are also persisted without touching their fields.
     */
    public void updateUserInfo(DataRow row)
    {
        SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(USER_DATA_CACHE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Set<String> keys = row.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext())
        {
            String key = it.next();
            String value = row.getString(key);
            editor.putString(key, value);

            if (kUSER_ID.equals(key))
            {
                this.user_id = value;
            }
            else if (kUSER_LOGIN_ID.equals(key))
            {
                this.login_id = value;
            }
            else if (kUSER_NAME.equals(key))
            {
                this.user_name = value;
            }
            else if (kFACE_URL.equals(key))
            {
                this.face_url = value;
            }
            else if (kSEC.equals(key))
            {
                this.sec = value;
            }
            else if (kTOKEN.equals(key))
            {
                this.token = value;
            }
            else if (kOSS_KEY.equals(key))
            {
                this.oss_key = value;
            }
            else if(KUSER_AUTHENTICATION.equals(key))
            {
                this.user_authentication = value;
            }
        }

        // commit writes synchronously and runs once after the loop, so the whole row is saved as
        // one batch.
        editor.commit();
    }

    /**
     * Nulls seven identity fields, while oss_key and the location fields keep their in-memory
     * values; editor.clear removes every key from the file, location ones included.
     */
    public void clear()
    {
        user_id = null;
        login_id = null;
        sec = null;
        token = null;
        user_name = null;
        face_url = null;
        user_authentication = null;

        SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(USER_DATA_CACHE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Same write-through pattern as updateUserInfo, but mirrors only the location keys; identity
     * keys in the row are still stored in the file and leave their fields untouched.
     */
    public void updateUserLocation(DataRow row)
    {
        SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(USER_DATA_CACHE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Set<String> keys = row.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext())
        {
            String key = it.next();
            String value = row.getString(key);
            editor.putString(key, value);

            if(KLOCATE_TIME.equals(key))
            {
                this.locate_time = value;
            }
            else if(KLOCATE_ERROR_CODE.equals(key))
            {
                this.locate_error_code = value;
            }
            else if(KLOCATE_LONGITUDE.equals(key))
            {
                this.locate_longitude = value;
            }
            else if(KLOCATE_LATITUDE.equals(key))
            {
                this.locate_latitude = value;
            }
            else if(KLOCATE_RADIUS.equals(key))
            {
                this.locate_radius = value;
            }
            else if(KLOCATE_ADDR.equals(key))
            {
                this.locate_addr = value;
            }
            else if(KLOCATE_PROVINCE.equals(key))
            {
                this.locate_province = value;
            }
            else if(KLOCATE_CITY.equals(key))
            {
                this.locate_city = value;
            }
            else if(KLOCATE_DISTRICT.equals(key))
            {
                this.locate_district = value;
            }
        }
        // One synchronous commit after all keys are staged.
        editor.commit();
    }
}
