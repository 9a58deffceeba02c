package com.Renrivo.android.chayns.api.models.request;

/**
 * Body of POST /DeviceSettings/: the device's push token, the token it replaces, and (in the
 * chayns app) whether another person used the app before.
 */
public class DeviceTokenRequest {
    private final String token;
    private final String oldToken;
    private final Boolean isNewUser;

    public DeviceTokenRequest(String token, String oldToken) {
        this(token, oldToken, null);
    }

    public DeviceTokenRequest(String token, String oldToken, Boolean isNewUser) {
        this.token = token;
        this.oldToken = oldToken;
        this.isNewUser = isNewUser;
    }
}
