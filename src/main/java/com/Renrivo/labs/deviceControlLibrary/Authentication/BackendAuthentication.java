package com.renrivo.labs.deviceControlLibrary.Authentication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Checks a command's booking against the backend (settings.validateBookingUrl) and keeps the key
 * it hands out. Commands whose actions need no online check, and modules without a validation
 * URL, are let through with the stored key.
 */
public class BackendAuthentication {
    private static final String TAG = BaseUtil.createTag(BackendAuthentication.class);

    private final DeviceControlModule module;
    private final Object syncKey = new Object();
    private DeviceKey currentKey;

    public BackendAuthentication(DeviceControlModule module) {
        this.module = module;
    }

    public DeviceKey getKey() {
        synchronized (syncKey) {
            return currentKey;
        }
    }

    public void deleteKey() {
        synchronized (syncKey) {
            currentKey = null;
        }
        LogUtil.Companion.v(TAG, "key deleted");
    }

    /**
     * Runs on the caller's thread (the module's command worker); the HTTP request blocks it.
     */
    public void authenticateUser(DeviceCommand command, CheckUserBookingCallback callback) {
        String url = module.getSettings().getValidateBookingUrl();
        boolean required = module.onlineAuthorizationRequired(command)
                || (command.getSettings() != null && command.getSettings().isForceAuthentificationRequest());
        DeviceKey storedKey = getKey();
        boolean keyFits = storedKey != null && storedKey.isValid(System.currentTimeMillis())
                && (storedKey.getBookingId() == null || storedKey.getBookingId().equals(command.getBooking().getId()));
        if (!required || url == null || url.isEmpty() || (keyFits && (command.getSettings() == null || !command.getSettings().isForceAuthentificationRequest()))) {
            callback.onAuthenticated(false, keyFits ? storedKey : null, false, false);
            return;
        }
        try {
            JsonObject response = postBooking(url, command.getBooking(), command.getSettings().getAuthenticateTimeoutMs());
            boolean isBlackList = response.has("isBlackList") && response.get("isBlackList").getAsBoolean();
            if (isBlackList) {
                callback.onError(new DeviceException(ProgressErrorType.UNAUTHORIZED, "user is blacklisted for this device"));
                return;
            }
            DeviceKey newKey = null;
            if (response.has("key") && !response.get("key").isJsonNull()) {
                long validTo = response.has("validToMs") ? response.get("validToMs").getAsLong() : command.getBooking().getEndTimestampMs();
                newKey = new DeviceKey(command.getBooking().getId(), command.getBooking().getDeviceId(), response.get("key").getAsString(), validTo);
            }
            boolean created = newKey != null && storedKey == null;
            boolean updated = newKey != null && storedKey != null && !newKey.getKey().equals(storedKey.getKey());
            if (newKey != null) {
                synchronized (syncKey) {
                    currentKey = newKey;
                }
            }
            callback.onAuthenticated(false, newKey != null ? newKey : (keyFits ? storedKey : null), created, updated);
        } catch (DeviceException e) {
            callback.onError(e);
        } catch (Exception e) {
            callback.onError(new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "booking validation failed", e));
        }
    }

    private JsonObject postBooking(String url, DeviceBooking booking, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (booking.getTobitAccessToken() != null) {
                connection.setRequestProperty("Authorization", "Bearer " + booking.getTobitAccessToken());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(String.valueOf(booking.getJsonBody()).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new DeviceException(ProgressErrorType.UNAUTHORIZED, "booking not valid, http " + code);
            }
            if (code < 200 || code >= 300) {
                throw new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, "booking validation, http " + code);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                body = buffer.toString("UTF-8");
            }
            return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
