/*
 * Static helpers that read an optional key from a JSONObject: each does nothing, or returns null,
 * when the key is absent, and otherwise reads it with a typed getter that throws JSONException on
 * a wrong type. An absent key therefore leaves an existing bundle entry, such as one copied from
 * defaults, untouched.
 */
package com.brivalor.parser;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil
{
    public static String TAG = JsonUtil.class.getSimpleName();

    public static JSONObject getChildJsonObject(JSONObject jsonObj, String key) throws JSONException
    {
        return (jsonObj.has(key)) ? jsonObj.getJSONObject(key) : null;
    }

    public static JSONArray getChildJsonArray(JSONObject jsonObj, String key) throws JSONException
    {
        return (jsonObj.has(key)) ? jsonObj.getJSONArray(key) : null;
    }

    public static void putBooeanInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
    {
        if (jsonObj.has(jsonKey))
        {
            bundle.putBoolean(bundleKey, jsonObj.getBoolean(jsonKey));
        }
    }

    public static void putStringInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
    {
        if (parentObj.has(jsonKey))
        {
            bundle.putString(bundleKey, parentObj.getString(jsonKey));
        }
    }

    public static void putDoubleCoordInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
    {
        if (jsonObj.has(jsonKey))
        {
            JSONArray coordJsonArray = jsonObj.getJSONArray(jsonKey);
            // Reads only indexes 0 and 1; for example, [48.85, 2.35] becomes {48.85, 2.35}. Extra
            // entries are ignored, and fewer than two make getDouble throw.
            double coord[] = new double[]{coordJsonArray.getDouble(0), coordJsonArray.getDouble(1)};
            bundle.putDoubleArray(bundleKey, coord);
        }
    }

    public static void putUriInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException
    {
        if (jsonObj.has(jsonKey))
        {
            // Uri.parse does not validate the text, so any string is stored as a Uri.
            Uri uri = Uri.parse(jsonObj.getString(jsonKey));
            bundle.putParcelable(bundleKey, uri);
        }
    }
}
