// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
// See KontaktCloudFactory for how the stand-in answers.
package com.kontakt.sdk.android.cloud;

import com.kontakt.sdk.android.cloud.response.CloudCallback;
import com.kontakt.sdk.android.cloud.response.CloudHeaders;
import com.kontakt.sdk.android.cloud.response.paginated.Configs;
import com.kontakt.sdk.android.common.model.DeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KontaktCloud {

    public static class Simulation {
        /** Unique ids of beacons with a configuration waiting in the cloud. */
        public static final Set<String> pendingConfigIds = ConcurrentHashMap.newKeySet();
    }

    public ConfigsApi configs() {
        return new ConfigsApi();
    }

    public static class ConfigsApi {
        public ConfigsFetch fetch() {
            return new ConfigsFetch();
        }
    }

    public static class ConfigsFetch {
        private DeviceType type = DeviceType.BEACON;
        private final List<String> ids = new ArrayList<>();

        public ConfigsFetch type(DeviceType type) {
            this.type = type;
            return this;
        }

        public ConfigsFetch withIds(Collection<String> ids) {
            this.ids.addAll(ids);
            return this;
        }

        public void execute(final CloudCallback<Configs> callback) {
            new Thread(() -> {
                List<Configs.Config> pending = new ArrayList<>();
                if (type == DeviceType.BEACON) {
                    for (String id : ids) {
                        if (Simulation.pendingConfigIds.contains(id)) pending.add(new Configs.Config(id));
                    }
                }
                callback.onSuccess(new Configs(pending), new CloudHeaders());
            }, "kontakt-cloud").start();
        }
    }
}
