// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
package com.kontakt.sdk.android.cloud.response.paginated;

import java.util.ArrayList;
import java.util.List;

public class Configs {
    /** A configuration waiting in the Kontakt cloud to be written to a beacon. */
    public static class Config {
        private final String uniqueId;

        public Config(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        public String getUniqueId() {
            return uniqueId;
        }
    }

    private final List<Config> content;

    public Configs(List<Config> content) {
        this.content = content == null ? new ArrayList<>() : content;
    }

    public List<Config> getContent() {
        return content;
    }
}
