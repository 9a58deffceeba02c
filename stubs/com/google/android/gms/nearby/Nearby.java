// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
package com.google.android.gms.nearby;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient(context);
    }

    public static MessagesClient getMessagesClient(Activity activity, MessagesOptions options) {
        return new MessagesClient(activity);
    }
}
