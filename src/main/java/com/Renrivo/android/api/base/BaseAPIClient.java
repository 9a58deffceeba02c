package com.Renrivo.android.api.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.Renrivo.android.api.base.response.BaseResponse;
import com.google.gson.Gson;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Client for API communication.
 *
 * @param <T> Serviceclass
 */
public abstract class BaseAPIClient<T> {

    /**
     * Current App internal api version
     */
    private String apiVersion = "v0.1";

    /**
     * Whether the Content-Type JSON header is sent.
     */
    private boolean contentTypeJSON = true;

    /**
     * Auth Bearer.
     */
    private static final String AUTH_HEADER = "Bearer ";

    /**
     * Locationid for security.
     */
    private int locationID;

    /**
     * Current app version code.
     */
    private int appVersion;

    /**
     * Generated hash for API usage.
     */
    private String apiToken;

    /**
     * User Defined optional tobit access token.
     */
    private String tobitAccessToken;

    /**
     * User Defined device token.
     */
    private String deviceToken;

    /**
     * Optional server url.
     */
    private String optionalServerUrl;

    /**
     * System name.
     */
    private static final String SYS_NAME = "Android";

    /**
     * System version (e.g.: 6.0)
     */
    private String sysVersion;

    /**
     * Unique identifier of the device.
     */
    private String udid;

    /**
     * The installer source.
     */
    private String installerSource;

    /**
     * Useful app context.
     */
    private Context context;

    /**
     * RestAPI service object.
     */
    private T service;

    /**
     * Log service calls.
     */
    private boolean logging;

    /**
     * Whether the debug server is used.
     */
    private boolean debugServer;

    /**
     * Language for service calls.
     */
    private String language = "de";

    /**
     * Gson for general usage.
     */
    private Gson mGson;

    /**
     * Etag value.
     */
    private String eTag = null;

    /**********************************************************************************************
     * METHODS
     *
     * @param mContext - a useful app context.
     * @param isDebug - server instance
     * @param isLogging - log service calls
     * @param accessToken - The tobit access token
     * @param language - language to pass for service calls
     *********************************************************************************************/
    public BaseAPIClient(Context mContext, boolean isDebug, boolean isLogging, String accessToken, String language) {
        this.context = mContext;
        this.debugServer = isDebug;
        this.logging = isLogging;
        this.tobitAccessToken = accessToken;
        this.language = language;
        mGson = new Gson();
        init();
    }

    /**********************************************************************************************
     * METHODS
     *
     * @param mContext - A useful app context.
     * @param isDebug - Server instance
     * @param isLogging - Log service calls
     * @param accessToken - The tobit access token
     * @param language - Language to pass for service calls
     * @param installer - App store identifier
     *********************************************************************************************/
    public BaseAPIClient(Context mContext, boolean isDebug, boolean isLogging, String accessToken,
                         String language, String installer) {
        this.context = mContext;
        this.debugServer = isDebug;
        this.logging = isLogging;

        // With logging on, the passed installer is always replaced by "internal", so logged builds
        // report that value in the User-Agent whatever store installed them.
        if (isLogging) {
            installer = "internal";
        }
        if (installer != null && installer.length() > 0) {
            // Every character other than ASCII letters and digits becomes an underscore, so
            // "com.android.vending" is sent as "com_android_vending". A null or empty installer
            // leaves installerSource null, and the User-Agent then ends after the udid.
            installerSource = installer.replaceAll("[^a-zA-Z0-9]", "_");
        }
        this.tobitAccessToken = accessToken;
        this.language = language;
        mGson = new Gson();
        init();
    }

    /**********************************************************************************************
     * METHODS
     *
     * @param mContext - a useful app context.
     * @param isDebug - server instance
     * @param isLogging - log service calls
     * @param accessToken - The tobit access token
     * @param language - language to pass for service calls
     * @param installer - the app store identifier
     * @param appVersionCode - The app version code
     *********************************************************************************************/
    public BaseAPIClient(Context mContext, boolean isDebug, boolean isLogging, String accessToken,
                         String language, String installer, int appVersionCode) {
        this.context = mContext;
        this.debugServer = isDebug;
        this.logging = isLogging;

        if (isLogging) {
            installer = "internal";
        }
        if (installer != null && installer.length() > 0) {
            installerSource = installer.replaceAll("[^a-zA-Z0-9]", "_");
        }
        this.tobitAccessToken = accessToken;
        this.language = language;
        mGson = new Gson();
        // This must be set before init(), which reads the package versionCode only while
        // appVersion is still below 1.
        this.appVersion = appVersionCode;
        init();
    }

    /**********************************************************************************************
     * METHODS
     *
     * @param mContext - a useful app context.
     * @param isDebug - server instance
     * @param isLogging - log service calls
     * @param accessToken - The tobit access token
     * @param language - language to pass for service calls
     * @param installer - the app store identifier
     * @param deviceToken - the app specific device token
     *********************************************************************************************/
    public BaseAPIClient(Context mContext, boolean isDebug, boolean isLogging, String accessToken,
                         String language, String installer, String deviceToken) {
        this.context = mContext;
        this.debugServer = isDebug;
        this.logging = isLogging;

        if (isLogging) {
            installer = "internal";
        }
        if (installer != null && installer.length() > 0) {
            installerSource = installer.replaceAll("[^a-zA-Z0-9]", "_");
        }
        this.tobitAccessToken = accessToken;
        this.deviceToken = deviceToken;
        this.language = language;
        mGson = new Gson();
        init();
    }

    /**********************************************************************************************
     * METHODS
     *
     * @param mContext - A useful app context.
     * @param isDebug - Server instance
     * @param isLogging - Log service calls
     * @param accessToken - The tobit access token
     * @param language - Language to pass for service calls
     * @param overwriteServiceUrl - if the serviceurl should be the parsed string
     * @param isJSONContentTypeEnabled - (no JSON) used to disable json check
     *********************************************************************************************/
    public BaseAPIClient(Context mContext, boolean isDebug, boolean isLogging, String accessToken,
                         String language, String overwriteServiceUrl, boolean isJSONContentTypeEnabled) {
        this.context = mContext;
        this.debugServer = isDebug;
        this.logging = isLogging;
        this.tobitAccessToken = accessToken;
        this.language = language;
        // Null keeps the URL from getServerURL.
        if (overwriteServiceUrl != null) {
            this.optionalServerUrl = overwriteServiceUrl;
        }
        // False leaves out the Content-Type header on every request.
        this.contentTypeJSON = isJSONContentTypeEnabled;
        mGson = new Gson();
        init();
    }

    /**********************************************************************************************
     * Init.
     *********************************************************************************************/
    private void init() {
        // If the meta-data cannot be read, the error is only logged, and locationID stays 0 and
        // apiVersion stays "v0.1".
        ApplicationInfo ai = null;
        try {
            PackageManager pm = context.getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("metadata", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ai != null && ai.metaData != null) {
            // Values found in the manifest meta-data replace the "v0.1" default. A Bundle returns
            // 0 for a missing int key, and a missing version keeps the default.
            locationID = ai.metaData.getInt(context.getString(R.string.meta_data_LOCATIONID));
            apiVersion = ai.metaData.getString(context.getString(R.string.meta_data_API_VERSION), apiVersion);
        }
        // Only the constructor taking appVersionCode sets appVersion, so the other constructors
        // always fall back to the package versionCode here. A supplied code of 0 or less is also
        // replaced.
        if (appVersion < 1) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        sysVersion = Build.VERSION.RELEASE;
        udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The key depends on both the device id and the location, so udid "abc" with locationID
        // 1214 hashes "abc-1214". If the meta-data is missing, the input ends in "-0".
        apiToken = Utils.md5(udid + "-" + locationID);
        // This runs last because the endpoint and interceptor read every field set above.
        initAdapter();
    }

    /**********************************************************************************************
     * Init Retrofit Adapter.
     *********************************************************************************************/
    private void initAdapter() {
        // A non-null optionalServerUrl always wins, and getServerURL is then never called, so
        // apiVersion and debugServer do not affect the endpoint.
        try {
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // The interceptor reads these fields on every request, for example "App/123
                    // (Android 6.0) <udid> com_android_vending". getAppName() is also called per
                    // request.
                    request.addHeader("User-Agent", getAppName() + "/" + appVersion + " (" + SYS_NAME + " " + sysVersion + ") " + udid + (installerSource != null ? " " + installerSource : ""));
                    if (contentTypeJSON) {
                        request.addHeader("Content-Type", "application/json");
                    }
                    request.addHeader("X-Api-Key", apiToken);
                    request.addHeader("Accept-Language", language);

                    // We check if deviceToken is not null and apply it to the authorization header:
                    if (deviceToken != null) {
                        // The device token takes precedence, and the access token is only sent
                        // while no device token is set.
                        request.addHeader("Authorization", AUTH_HEADER + deviceToken);
                    } else if (tobitAccessToken != null) {
                        request.addHeader("Authorization", AUTH_HEADER + tobitAccessToken);
                    }
                    // The field is read per request, so updateETag takes effect on the next call
                    // without rebuilding the adapter.
                    if (eTag != null) {
                        request.addHeader("If-None-Match", eTag);
                    }
                }
            };

            // We build the Retrofit Adapter:
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(optionalServerUrl == null ? getServerURL(context, apiVersion, locationID, debugServer) : optionalServerUrl)
                    .setLogLevel(logging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(requestInterceptor)
                    .build();

            // Create interface and instantiate with new adapter:
            service = adapter.create(getServiceClass());

        } catch (Exception e) {
            // Any failure is only printed, so service keeps its previous value, which is null
            // after a failed first init, and getService() may return it.
            e.printStackTrace();
        }
    }

    /**********************************************************************************************
     * Updates the access token and optional reinits the adapter.
     *
     * @param token - the new token
     *********************************************************************************************/
    public void updateAccessToken(String token) {
        boolean reInit = false;
        // The adapter is rebuilt when the token goes from null to a value, from a value to null,
        // or to a value differing other than by case. A change only in case just updates the
        // field, which the interceptor reads per request anyway.
        if (tobitAccessToken != null && !tobitAccessToken.equalsIgnoreCase(token) || tobitAccessToken == null && token != null) {
            reInit = true;
        }
        tobitAccessToken = token;

        if (reInit) {
            initAdapter();
        }
    }

    /**********************************************************************************************
     * Set updated eTag value
     *
     * @param eTag - the new eTag
     *********************************************************************************************/
    public void updateETag(String eTag) {
        this.eTag = eTag;
    }

    /**********************************************************************************************
     * Reinit with custom apiVersion
     *********************************************************************************************/
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        // The endpoint is built from apiVersion, so the adapter is rebuilt for the new version to
        // take effect.
        initAdapter();
    }

    /**********************************************************************************************
     * Try to get ServiceCallErrors from Response.
     *********************************************************************************************/
    protected <T extends BaseResponse> T checkError(Class<T> clazz, Exception e) {
        try {
            // A null result means the error carried no parsable response body, for example a
            // network failure without a response.
            if (e != null && e instanceof RetrofitError) {
                RetrofitError retroErr = (RetrofitError) e;
                if (retroErr.getResponse() != null) {
                    // This assumes a TypedByteArray body. Any other type, or JSON that does not
                    // fit clazz, is caught and gives null. The bytes are decoded with the platform
                    // default charset.
                    TypedByteArray byteData = (TypedByteArray) retroErr.getResponse().getBody();
                    String r = new String(byteData.getBytes());
                    return mGson.fromJson(r, clazz);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**********************************************************************************************
     * Try to get any Response.
     *********************************************************************************************/
    protected <T extends BaseResponse> T getFullResponse(Class<T> clazz, Response response) {
        try {
            // A null response or a non-buffered body ends in the catch and returns null.
            TypedByteArray byteData = (TypedByteArray) response.getBody();
            String r = new String(byteData.getBytes());
            return mGson.fromJson(r, clazz);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**********************************************************************************************
     * Retrofit service for subclasses.
     *********************************************************************************************/
    protected T getService() {
        return service;
    }

    /**********************************************************************************************
     * Whether a bearer token is set.
     *********************************************************************************************/
    protected boolean hasToken() {
        // This only checks the access token, and a set device token is not counted.
        return tobitAccessToken != null;
    }

    /**********************************************************************************************
     * Gson used for parsing.
     *********************************************************************************************/
    protected Gson getGson() {
        return mGson;
    }

    /**********************************************************************************************
     * Please return the current assoc. app.
     *********************************************************************************************/
    protected abstract String getAppName();

    /**********************************************************************************************
     * Return the current serverurl.
     *
     * @param context
     * @param version    - internal apiVersion
     * @param locationID
     * @param debugMode  - to switch between live and testserver
     * @return - the service url
     *********************************************************************************************/
    protected abstract String getServerURL(Context context, String version, int locationID, boolean debugMode);

    /**********************************************************************************************
     * Generic for each clientclass.
     *********************************************************************************************/
    protected abstract Class<T> getServiceClass();

    /**
     * No adapter rebuild is needed, because the interceptor picks up the new value on the next
     * request, where it overrides the access token.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
