// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.Set;

public final class ConnectorObject {
    private final ObjectClass objectClass;
    private final Set<Attribute> attributes;

    public ConnectorObject(ObjectClass objectClass, Set<Attribute> attributes) {
        this.objectClass = objectClass;
        this.attributes = attributes;
    }

    public ObjectClass getObjectClass() {
        return objectClass;
    }

    public Set<Attribute> getAttributes() {
        return attributes;
    }

    public Attribute getAttributeByName(String name) {
        return AttributeUtil.find(name, attributes);
    }

    public Uid getUid() {
        return (Uid) getAttributeByName(Uid.NAME);
    }

    public Name getName() {
        return (Name) getAttributeByName(Name.NAME);
    }

    @Override
    public String toString() {
        return objectClass + " " + attributes;
    }
}
