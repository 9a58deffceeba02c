// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
    private MessagesOptions() {
    }

    public static class Builder {
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
