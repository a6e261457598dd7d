/*
 * Downloads the application config JSON at the parser's URI through the download service and turns
 * it, on an AsyncTask, into Bundles for the application, an empty station and a list of stations.
 * parseAsync registers this object as a download listener and requests the file. onFileReady and
 * onFileUnavailable react only to the config URI: they unregister, then either start
 * ParserAsyncTask or report a download error result. The task parses off the main thread and hands
 * a ParsedData back through onDataParsed, which stores it before notifying the Parser listeners.
 * cancel drops the stored data, unregisters and flags the running task so its result is discarded.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivalor.data.ApplicationBundle;
import com.brivalor.data.StationBundle;
import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.ResourcesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigParser extends Parser implements DownloadService.IListener
{
    private static final String TAG = AppConfigParser.class.getSimpleName();
    private final Context mContext;
    /**
     * Result of the last parse that was delivered without cancellation; it is null before that and
     * after cancel, so every getter then returns null.
     */
    private ParsedData mParsedData;
    /**
     * Set when the config file is ready and cleared when its result is delivered or on cancel.
     */
    private ParserAsyncTask mAsyncTask;

    public AppConfigParser(Context context)
    {
        mContext = context;
    }

    @Override
    public void cancel()
    {
        // Clearing the data first makes the getters return null even while a task is still
        // finishing; the task's own flag then keeps it from calling onDataParsed.
        mParsedData = null;
        DownloadServiceHelper.removeListener(this);
        if (mAsyncTask != null)
        {
            mAsyncTask.cancel();
            mAsyncTask = null;
        }
    }

    public void parseAsync()
    {
        // setUri must be called beforehand, since the same getUri value is requested here and
        // matched in both callbacks. The listener is added before the request so that a callback
        // raised for it reaches this parser.
        DownloadServiceHelper.addListener(this);

        Uri jsonFileUri = getUri();
        DownloadServiceHelper.get(jsonFileUri, DownloadService.DownloadFlag.CHECK_FOR_UPDATE, DownloadService.CacheType.CONFIGFILES);
    }

    public Bundle getApplicationBundle()
    {
        // Also null after a version-too-old result or when the root object has "Enabled": false,
        // because ParsedData leaves that field unset then.
        return (mParsedData == null)? null : mParsedData.mApplicationBundle;
    }

    public Bundle getEmptyStationBundle()
    {
        return (mParsedData == null)? null : mParsedData.mEmptyStationBundle;
    }

    public ArrayList<Bundle> getStationBundleList()
    {
        // Holds only enabled stations, each built on the StationsDefaultValues bundle and
        // normalized; entries are dropped, not left as null.
        return (mParsedData == null)? null : mParsedData.mStationList;
    }

    /**
     * Called from the task's onPostExecute on the main thread for every non-cancelled result,
     * including SYNTAX_ERROR, whose data may be partly filled. Storing the data before notifying
     * lets listeners call the getters inside onParserPostExecute.
     */
    protected void onDataParsed(ParsedData parsedData)
    {
        mParsedData = parsedData;
        notifyParsePostExecute(parsedData.mResult);
        mAsyncTask = null;
    }

    @Override
    public void onFileReady(Uri uri, DownloadItem downloadItem, DownloadService.IListener.FileReadyDetails details)
    {
        Uri appConfigUri = getUri();
        // The listener is told about every download the service handles, so only the config URI's
        // item is acted on. Removing the listener before starting the task keeps later
        // notifications from starting another one.
        if (downloadItem.getUri().equals(appConfigUri))
        {
            Log.d(TAG, "Parsing: " + appConfigUri);
            DownloadServiceHelper.removeListener(this);

            mAsyncTask = new ParserAsyncTask(mContext, this);
            mAsyncTask.execute(downloadItem.getCacheFile());
        }
    }

    @Override
    public void onFileUnavailable(Uri uri, DownloadService.IListener.FileUnavailableDetails details)
    {
        // As in onFileReady, only the config URI's failure is this parser's result, and it ends
        // the parser's wait.
        if (!Objects.equals(uri, getUri()))
        {
            return;
        }
        DownloadServiceHelper.removeListener(this);

        ParseResult result;
        // Maps download failure details to parse results; for example NETWORK_UNREACHABLE becomes
        // NETWORK_ERROR, and any detail not listed becomes UNKNOWN_ERROR. Listeners get this
        // result directly, without onDataParsed, so mParsedData keeps its earlier value.
        switch (details)
        {
            case INVALID_URI:
                result = ParseResult.INVALID_URI;
                break;

            case NETWORK_UNREACHABLE:
                result = ParseResult.NETWORK_ERROR;
                break;

            case URI_NOT_FOUND:
                result = ParseResult.URI_NOT_FOUND;
                break;

            default:
                result = ParseResult.UNKNOWN_ERROR;
        }

        Log.e(TAG, "Download error: " + details + " URI: " + uri);
        notifyParsePostExecute(result);
    }

    /**
     * Output of one parse run. mResult is always set, while each bundle may be null depending on
     * the version, the Enabled flags, cancellation or where a JSONException stopped the work.
     */
    private static class ParsedData
    {
        Bundle mApplicationBundle;
        Bundle mEmptyStationBundle;
        ArrayList<Bundle> mStationList;
        ParseResult mResult;
    }
    
    /**
     * Parse the JSON string and store the informations inside Bundles.
     */
    private static class ParserAsyncTask extends AsyncTask<File, Void, ParsedData>
    {
        /**
         * Built from StationsDefaultValues before the station list is parsed, and used as the base
         * of the empty station and of every station. It stays null if that section is absent or
         * disabled.
         */
        private Bundle mStationDefaultValuesBundle;
        /**
         * volatile because cancel is called on the caller's thread while doInBackground reads the
         * flag on the worker thread.
         */
        private volatile boolean mCancelRequested;
        private Context mContext;
        private AppConfigParser mContainerClass;

        ParserAsyncTask(Context context, AppConfigParser containerClass)
        {
            mContext = context;
            mContainerClass = containerClass;
        }

        @Override
        protected ParsedData doInBackground(File... jsonFile)
        {
            ParsedData parsedData = new ParsedData();
            // Starts as SUCCESS and is overwritten, in this order, by the version check, the
            // cancel check or a syntax error.
            parsedData.mResult = ParseResult.SUCCESS;

            String fileContentStr = ResourcesUtil.readFileContent(jsonFile[0]);

            try
            {
                JSONObject appConfigJsonObj = new JSONObject(fileContentStr);

                int appConfigVersion = parseAppConfigVersion(appConfigJsonObj);
                // For example, AppConfigVersion 7 yields APPCONFIG_VERSION_TOO_OLD with all
                // bundles left null, while 8 or higher parses every section.
                if (appConfigVersion < 8)
                {
                    parsedData.mResult = ParseResult.APPCONFIG_VERSION_TOO_OLD;
                }
                else
                {
                    // Application
                    parsedData.mApplicationBundle = parseApplication(appConfigJsonObj);

                    // Station Default Values
                    JSONObject jsonObj = JsonUtil.getChildJsonObject(appConfigJsonObj, "StationsDefaultValues");
                    // Parsed with no defaults and not normalized, since it only serves as the
                    // starting entries for other station bundles.
                    mStationDefaultValuesBundle = parseStation(jsonObj);

                    // Empty Station
                    jsonObj = JsonUtil.getChildJsonObject(appConfigJsonObj, "EmptyStation");
                    // Must run after the defaults are parsed, because it takes them as its base.
                    parsedData.mEmptyStationBundle = parseEmptyStation(jsonObj, mStationDefaultValuesBundle);

                    // Station List
                    JSONArray jsonArray = appConfigJsonObj.getJSONArray("Stations");
                    // getJSONArray throws when "Stations" is absent or not an array, so such a
                    // config ends as SYNTAX_ERROR, unlike the optional sections read through
                    // JsonUtil.
                    parsedData.mStationList = parseStationList(jsonArray);
                }

                // Checked last, so a cancel at any point overrides the earlier result, even
                // APPCONFIG_VERSION_TOO_OLD; parse methods reached after the flag was set have
                // already returned null.
                if (mCancelRequested)
                {
                    parsedData.mResult = ParseResult.CANCELLED;
                }
            }
            catch (JSONException e)
            {
                // Any JSONException lands here, whether from the text itself or from a typed
                // getter meeting a wrong-typed value; sections parsed before the throw stay in
                // parsedData.
                parsedData.mResult = ParseResult.SYNTAX_ERROR;
                Assert.fail(e);
            }

            return parsedData;
        }

        private int parseAppConfigVersion(JSONObject appConfigJsonObj) throws JSONException
        {
            Assert.assertTrue("The application config file doesn't have the mandatory \"AppConfigVersion\" field.", appConfigJsonObj.has("AppConfigVersion"));
            // A value that is not numeric makes getInt throw, which ends the parse as
            // SYNTAX_ERROR.
            return appConfigJsonObj.getInt("AppConfigVersion");
        }
        
        /**
         * Receives the root config object, so the application keys and its CustomData are read at
         * top level, not from a nested section.
         */
        private Bundle parseApplication(JSONObject applicationJsonObj) throws JSONException
        {
            Bundle applicationBundle = null;

            if (!mCancelRequested && applicationJsonObj != null)
            {
                boolean enabled = isEnabled(applicationJsonObj, true);
                if (!enabled)
                {
                    applicationBundle = null;
                }
                else
                {
                    applicationBundle = new Bundle();
                    JsonUtil.putUriInBundle(applicationJsonObj, "ImageUri", applicationBundle, "ImageUri");
                    // Each key is copied only when present. parseCustomData runs after the fixed
                    // keys, so a custom entry with the same name replaces them before normalize
                    // runs.
                    JsonUtil.putUriInBundle(applicationJsonObj, "ProvisioningUri", applicationBundle, "ProvisioningUri");
                    JsonUtil.putStringInBundle(applicationJsonObj, "FacebookAppId", applicationBundle, "FacebookAppId");
                    JsonUtil.putStringInBundle(applicationJsonObj, "Language_ISO639-1", applicationBundle, "Language_ISO639-1");
                    JsonUtil.putStringInBundle(applicationJsonObj, "SupportEmail", applicationBundle, "SupportEmail");
                    parseCustomData(applicationJsonObj, applicationBundle);
                    ApplicationBundle.normalize(mContext, applicationBundle);
                }
            }

            return applicationBundle;
        }

        /**
         * Disabled entries come back null and are skipped, so list positions do not match array
         * positions; for example, three stations with the second "Enabled": false give a
         * two-element list. A non-object entry makes getJSONObject throw.
         */
        private ArrayList<Bundle> parseStationList(JSONArray stationJsonArray) throws JSONException
        {
            ArrayList<Bundle> stationList = null;

            if (!mCancelRequested && stationJsonArray != null)
            {
                stationList = new ArrayList<Bundle>();

                int stationCount = stationJsonArray.length();
                for (int i = 0; i < stationCount; i++)
                {
                    JSONObject stationObj = stationJsonArray.getJSONObject(i);
                    Bundle stationBundle = parseStation(stationObj, mStationDefaultValuesBundle);
                    if (stationBundle != null)
                    {
                        StationBundle.normalize(mContext, stationBundle);
                        stationList.add(stationBundle);
                    }
                }
            }

            return stationList;
        }

        /**
         * Always returns a bundle, falling back to an empty one when the section is missing or
         * disabled. "Callsign" and "Id" are removed afterwards, whether they came from the
         * defaults or from the section itself.
         */
        private Bundle parseEmptyStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException
        {
            Bundle stationBundle = parseStation(stationJsonObj, defaultValues);
            if (stationBundle == null)
            {
                stationBundle = new Bundle();
            }

            stationBundle.remove("Callsign");
            stationBundle.remove("Id");
            StationBundle.normalize(mContext, stationBundle);

            return stationBundle;
        }

        private Bundle parseStation(JSONObject jsonObj) throws JSONException
        {
            return parseStation(jsonObj, null);
        }

        /**
         * Starts from the defaults' entries and lets each key present in the station overwrite
         * them, while absent keys keep the default. For example, defaults with AutoStart true and
         * a station without AutoStart give true, while "AutoStart": false gives false. It returns
         * null for a null, disabled or cancelled object.
         */
        private Bundle parseStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException
        {
            Bundle stationBundle = null;

            if (!mCancelRequested && stationJsonObj != null && isEnabled(stationJsonObj, true))
            {
                if (defaultValues == null)
                {
                    stationBundle = new Bundle();
                }
                else
                {
                    stationBundle = new Bundle(defaultValues);
                }

                // AutoStart
                JsonUtil.putBooeanInBundle(stationJsonObj, "AutoStart", stationBundle, "AutoStart");

                // Geographic coordinates
                JsonUtil.putDoubleCoordInBundle(stationJsonObj, "Coordinates", stationBundle, "GeographicCoords");

                // Strings
                JsonUtil.putStringInBundle(stationJsonObj, "Callsign", stationBundle, "Callsign");
                JsonUtil.putStringInBundle(stationJsonObj, "City", stationBundle, "City");
                JsonUtil.putStringInBundle(stationJsonObj, "Country_ISO3166-2", stationBundle, "Country_ISO3166-2");
                JsonUtil.putStringInBundle(stationJsonObj, "Description", stationBundle, "Description");
                JsonUtil.putStringInBundle(stationJsonObj, "Genre", stationBundle, "Genre");
                JsonUtil.putStringInBundle(stationJsonObj, "Id", stationBundle, "Id");
                JsonUtil.putStringInBundle(stationJsonObj, "Language_ISO639-1", stationBundle, "Language_ISO639-1");
                JsonUtil.putStringInBundle(stationJsonObj, "Name", stationBundle, "Name");

                // Widgets
                JSONArray widgetJsonArray = JsonUtil.getChildJsonArray(stationJsonObj, "Widgets");
                // WidgetList is set only when the station has a "Widgets" array; otherwise any
                // list taken from the defaults remains.
                ArrayList<Bundle> widgetBundleList = parseWidgetList(widgetJsonArray);
                if (widgetBundleList != null)
                {
                    stationBundle.putParcelableArrayList("WidgetList", widgetBundleList);
                }

                // CustomData
                parseCustomData(stationJsonObj, stationBundle);
            }

            return stationBundle;
        }

        private ArrayList<Bundle> parseWidgetList(JSONArray widgetJsonArray) throws JSONException
        {
            ArrayList<Bundle> widgetBundleList = null;

            if (!mCancelRequested && widgetJsonArray != null)
            {
                widgetBundleList = new ArrayList<Bundle>();

                int widgetCount = widgetJsonArray.length();
                for (int i = 0; i < widgetCount; i++)
                {
                    JSONObject widgetJsonObj = widgetJsonArray.getJSONObject(i);
                    Bundle widgetBundle = parseWidget(widgetJsonObj);
                    if (widgetBundle != null)
                    {
                        widgetBundleList.add(widgetBundle);
                    }
                }
            }

            return widgetBundleList;
        }

        /**
         * Disabled widgets return null and are dropped by parseWidgetList; the JSON "Title" is
         * stored under "ForcedTitle".
         */
        private Bundle parseWidget(JSONObject jsonObj) throws JSONException
        {
            Bundle widgetBundle = null;

            if (!mCancelRequested && jsonObj != null)
            {
                boolean enabled = isEnabled(jsonObj, true);
                if (enabled)
                {
                    widgetBundle = new Bundle();
                    JsonUtil.putStringInBundle(jsonObj, "Class", widgetBundle, "Class");
                    JsonUtil.putStringInBundle(jsonObj, "Title", widgetBundle, "ForcedTitle");
                    parseCustomData(jsonObj, widgetBundle);
                }
            }

            return widgetBundle;
        }

        /**
         * Flattens every CustomData entry into outputBundle under its own key, choosing the Bundle
         * type from the value's runtime class. For example, {"Color":"red","Max":5,"Ratio":0.5}
         * stores a String, an int and a double. Other values, such as nested objects, arrays or
         * JSON null, are stored as their toString text.
         */
        private void parseCustomData(JSONObject jsonObj, Bundle outputBundle) throws JSONException
        {
            if (jsonObj.has("CustomData"))
            {
                JSONObject configJsonObj = jsonObj.getJSONObject("CustomData");
                Assert.assertNotNull(configJsonObj);

                // names() returns null for an empty object, in which case the count stays 0 and
                // nothing is added.
                JSONArray configKeys = configJsonObj.names();

                int configKeyCount = 0;
                if (configKeys != null)
                {
                    configKeyCount = configKeys.length();
                }

                for (int i = 0; i < configKeyCount; i++)
                {
                    String configKey = (String) configKeys.get(i);
                    Object configValue = configJsonObj.get(configKey);

                    if (configValue instanceof String)
                    {
                        outputBundle.putString(configKey, (String) configValue);
                    }
                    else if (configValue instanceof Boolean)
                    {
                        outputBundle.putBoolean(configKey, (Boolean) configValue);
                    }
                    else if (configValue instanceof Integer)
                    {
                        outputBundle.putInt(configKey, (Integer) configValue);
                    }
                    else if (configValue instanceof Double)
                    {
                        outputBundle.putDouble(configKey, (Double) configValue);
                    }
                    else if (configValue instanceof Long)
                    {
                        outputBundle.putLong(configKey, (Long) configValue);
                    }
                    else
                    {
                        outputBundle.putString(configKey, configValue.toString());
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(ParsedData parsedData)
        {
            Log.i(TAG, "Parse post executed: " + parsedData.mResult);
            // Runs on the main thread. When a cancel was requested the result is dropped without
            // notifying; in both cases the references are cleared so the finished task holds
            // neither the parser nor the context.
            if (!mCancelRequested)
            {
                mContainerClass.onDataParsed(parsedData);
            }

            mStationDefaultValuesBundle = null;
            mContext = null;
            mContainerClass = null;
        }
        
        public void cancel()
        {
            // Only sets the flag; work already running stops at the next parse-method check, not
            // at once.
            mCancelRequested = true;
        }

        /**
         * @return The "Enabled" value of the object, or defaultValue when it is absent.
         */
        private boolean isEnabled(JSONObject jsonObj, boolean defaultValue) throws JSONException
        {
            if (jsonObj.has("Enabled"))
            {
                // getBoolean throws for a value that is neither a boolean nor the text true or
                // false, which ends the whole parse as SYNTAX_ERROR.
                return jsonObj.getBoolean("Enabled");
            }

            return defaultValue;
        }
    }
}
