// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
// iBeacon sightings arrive as messages of type "__i_beacon_id" in the reserved namespace whose
// content is the proximity UUID (16 bytes), major and minor (2 bytes each), as with Nearby.
package com.google.android.gms.nearby.messages;

public class Message {
    public static final String MESSAGE_NAMESPACE_RESERVED = "__reserved_namespace";
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String namespace;
    private final String type;

    public Message(byte[] content, String namespace, String type) {
        this.content = content;
        this.namespace = namespace;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }
}
