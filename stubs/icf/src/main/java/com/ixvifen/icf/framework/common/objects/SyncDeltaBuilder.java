// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import com.ixvifen.icf.framework.common.objects.attributes.Uid;

public final class SyncDeltaBuilder {
    private SyncToken token;
    private SyncDeltaType deltaType;
    private ObjectClass objectClass;
    private Uid uid;
    private ConnectorObject object;

    public SyncDeltaBuilder setToken(SyncToken token) {
        this.token = token;
        return this;
    }

    public SyncDeltaBuilder setDeltaType(SyncDeltaType deltaType) {
        this.deltaType = deltaType;
        return this;
    }

    public SyncDeltaBuilder setObjectClass(ObjectClass objectClass) {
        this.objectClass = objectClass;
        return this;
    }

    public SyncDeltaBuilder setUid(Uid uid) {
        this.uid = uid;
        return this;
    }

    /** Also sets the Uid and class from the object. */
    public SyncDeltaBuilder setObject(ConnectorObject object) {
        this.object = object;
        this.uid = object.getUid();
        this.objectClass = object.getObjectClass();
        return this;
    }

    public SyncDelta build() {
        return new SyncDelta(token, deltaType, objectClass, uid, object);
    }
}
