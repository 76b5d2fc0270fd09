// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ConnectorObjectBuilder {
    private ObjectClass objectClass = ObjectClass.ACCOUNT;
    private final Set<Attribute> attributes = new LinkedHashSet<>();

    public ConnectorObjectBuilder setObjectClass(ObjectClass objectClass) {
        this.objectClass = objectClass;
        return this;
    }

    public ConnectorObjectBuilder setUid(String uid) {
        return addAttribute(new Uid(uid));
    }

    public ConnectorObjectBuilder setName(String name) {
        return addAttribute(new Name(name));
    }

    public ConnectorObjectBuilder addAttribute(Attribute attribute) {
        attributes.add(attribute);
        return this;
    }

    public ConnectorObject build() {
        return new ConnectorObject(objectClass, attributes);
    }
}
