// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
// Only iBeacon filters are supported; null major/minor match any value.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    static class IBeaconId {
        final UUID uuid;
        final Short major;
        final Short minor;

        IBeaconId(UUID uuid, Short major, Short minor) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }

        boolean matches(UUID uuid, int major, int minor) {
            return this.uuid.equals(uuid) && (this.major == null || (this.major & 0xFFFF) == major)
                    && (this.minor == null || (this.minor & 0xFFFF) == minor);
        }
    }

    final List<IBeaconId> iBeaconIds;

    private MessageFilter(List<IBeaconId> iBeaconIds) {
        this.iBeaconIds = iBeaconIds;
    }

    /** With no iBeacon ids every iBeacon passes. */
    boolean matches(UUID uuid, int major, int minor) {
        if (iBeaconIds.isEmpty()) return true;
        for (IBeaconId id : iBeaconIds) {
            if (id.matches(uuid, major, minor)) return true;
        }
        return false;
    }

    public static class Builder {
        private final List<IBeaconId> iBeaconIds = new ArrayList<>();

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            iBeaconIds.add(new IBeaconId(proximityUuid, major, minor));
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(iBeaconIds);
        }
    }
}
