// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import com.ixvifen.icf.framework.common.objects.attributes.Uid;

public final class SyncDelta {
    private final SyncToken token;
    private final SyncDeltaType deltaType;
    private final ObjectClass objectClass;
    private final Uid uid;
    private final ConnectorObject object;

    public SyncDelta(SyncToken token, SyncDeltaType deltaType, ObjectClass objectClass, Uid uid, ConnectorObject object) {
        this.token = token;
        this.deltaType = deltaType;
        this.objectClass = objectClass;
        this.uid = uid;
        this.object = object;
    }

    public SyncToken getToken() {
        return token;
    }

    public SyncDeltaType getDeltaType() {
        return deltaType;
    }

    public Uid getUid() {
        return uid;
    }

    /** The object as it now stands; null for a delete. */
    public ConnectorObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "token=" + token + " " + deltaType + " " + uid + (object == null ? "" : " " + object);
    }
}
