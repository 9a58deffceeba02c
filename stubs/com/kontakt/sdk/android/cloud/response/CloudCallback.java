// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
package com.kontakt.sdk.android.cloud.response;

public interface CloudCallback<T> {
    void onSuccess(T response, CloudHeaders headers);

    void onError(CloudError error);
}
