/*
 * Holds one booking's identifiers, target device, access token and time window, and turns it into
 * JSON in two different ways. toJson and parseString use a Gson instance that only handles @Expose
 * fields, so the token is read from JSON but left out of toJson output. getJsonBody builds a
 * request body by hand that does include the token. The has-methods test for non-empty strings and
 * feed isValid and isMultiDeviceCommand, which DeviceCommand uses to tell single-device from
 * multi-device commands.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.loggerInterface.LogData;

import org.json.JSONObject;

/**
 * DeviceBooking contains all the needed infos about the Booking.
 */

public class DeviceBooking implements ExclusionStrategy {
    private static final String TAG = BaseUtil.createTag(DeviceBooking.class);

    /**
     * Unique identification number of booking.
     */
    @SerializedName("id")
    @Expose
    protected String id;

    /**
     * the device id is used to identify a device.
     */
    @SerializedName("deviceId")
    @Expose
    protected String deviceId;

    /**
     * deviceName is used to identify a device.
     */
    @SerializedName("deviceName")
    @Expose
    protected String deviceName;

    /**
     * access token; excluded from serialization by this exclusion strategy.
     */
    @SerializedName("tobitAccessToken")
    @Expose(serialize = false)
    protected String tobitAccessToken;

    /**
     * Start of the booking window in milliseconds; it stays 0 when never set or when the parsed
     * JSON leaves it out.
     */
    @SerializedName("beginTimestampMs")
    @Expose
    protected long beginTimestampMs = 0;

    @SerializedName("endTimestampMs")
    @Expose
    protected long endTimestampMs = 0;

    /**
     * indicates if device name prefix is used
     */
    private transient boolean useDeviceNamePrefix = false;

    public DeviceBooking() {
    }

    /**
     * Copies id, deviceId, token and both timestamps from b; deviceName and the prefix flag keep
     * their defaults.
     */
    public DeviceBooking(DeviceBooking b) {
        id = b.id;
        deviceId = b.deviceId;
        tobitAccessToken = b.tobitAccessToken;
        beginTimestampMs = b.beginTimestampMs;
        endTimestampMs = b.endTimestampMs;
    }

    public DeviceBooking(String id, String deviceId, String deviceName, String tobitAccessToken, long beginTimestampMs, long endTimestampMs) {
        this.id = id;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.tobitAccessToken = tobitAccessToken;
        this.beginTimestampMs = beginTimestampMs;
        this.endTimestampMs = endTimestampMs;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String scooterId) {
        this.deviceName = scooterId;
    }

    public String getTobitAccessToken() {
        return tobitAccessToken;
    }

    public void setTobitAccessToken(String tobitAccessToken) {
        this.tobitAccessToken = tobitAccessToken;
    }

    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public LogData getLogData() {
        LogData logData = new LogData();
        logData.add("scooter_booking", BaseUtil.toPrettyJson(this));
        return logData;
    }

    public String getLogString() {
        return BaseUtil.toPrettyJson(this);
    }

    /**
     * Sends the booking id under the key "bookingId" and every null string as "", so the receiver
     * always gets all six keys; unlike toJson, the token is included.
     */
    public JSONObject getJsonBody() {
        try {
            JSONObject contentJson = new JSONObject();
            contentJson.put("beginTimestampMs", beginTimestampMs);
            contentJson.put("endTimestampMs", endTimestampMs);
            contentJson.put("deviceId", deviceId == null ? "" : deviceId);
            contentJson.put("deviceName", deviceName == null ? "" : deviceName);
            contentJson.put("bookingId", id == null ? "" : id);
            contentJson.put("tobitAccessToken", tobitAccessToken == null ? "" : tobitAccessToken);
            return contentJson;
        } catch (Exception ex) {
            // A JSONException from put ends here, and callers get null instead of a partial body.
            LogUtil.Companion.e(TAG, ex, "getJsonBody error, deviceId = " + deviceId);
            return null;
        }
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Parses in two steps, text to JsonElement and then to DeviceBooking, with the Expose-only
     * Gson; any exception is logged with the input string, and null is returned.
     */
    public static DeviceBooking parseString(String bookingString) {
        DeviceBooking booking = null;
        try {
            JsonElement element = gson.fromJson(bookingString, JsonElement.class);
            booking = gson.fromJson(element, DeviceBooking.class);
        } catch (Exception ex) {
            LogUtil.Companion.e(TAG, ex, "parseString error", LogUtil.Companion.createLogData("jsonString: " + bookingString ));
        }
        return booking;
    }

    public String getId() {
        return id;
    }

    public long getBeginTimestampMs() {
        return beginTimestampMs;
    }

    public long getEndTimestampMs() {
        return endTimestampMs;
    }

    public boolean isValid() {
        // Example: id "b7" with no deviceId and no deviceName is valid, because
        // isMultiDeviceCommand is then true; a null or empty id is always invalid.
        return (hasId() && (hasDeviceId() || hasDeviceName() || isMultiDeviceCommand()));

    }

    public boolean hasId() {
        return id != null && id.length() > 0;
    }

    public boolean hasDeviceId() {
        return deviceId != null && deviceId.length() > 0;
    }

    public boolean hasDeviceName() {
        return deviceName != null && deviceName.length() > 0;
    }

    /**
     * check if deviceName is ending on given name (case insensitive).
     * @param name name to verify if deviceName is ending on
     * @return true if given name is ending the deviceName
     */
    public boolean endsWithName(String name) {
        if(name == null) return false;
        // Both sides are upper-cased with the default locale; e.g. deviceName "Lock-AB12" with
        // name "ab12" gives true, and a null deviceName gives false.
        return deviceName != null && deviceName.toUpperCase().endsWith(name.toUpperCase());
    }

    public boolean isMultiDeviceCommand() {
        // True exactly when neither a device id nor a device name is set, so the booking names no
        // single device.
        return !hasDeviceId() && !hasDeviceName();
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // A null FieldAttributes, or a field named tobitAccessToken that another class declares,
        // is not skipped; if reading the attributes throws, the field is skipped rather than
        // failing serialization.
        try {
            // exclude the access token from serialization
            if (f != null &&
                    f.getDeclaringClass() == DeviceBooking.class &&
                    f.getName() != null &&
                    f.getName().equals("tobitAccessToken")) {
                return true;
            }
        } catch (Exception ex) {
            // swallow exception.
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    /**
     * The flag is transient, so Gson neither writes nor reads it; it lives only on this in-memory
     * object.
     */
    public boolean isUseDeviceNamePrefix() {
        return useDeviceNamePrefix;
    }

    public void setUseDeviceNamePrefix(boolean useDeviceNamePrefix) {
        this.useDeviceNamePrefix = useDeviceNamePrefix;
    }
}
