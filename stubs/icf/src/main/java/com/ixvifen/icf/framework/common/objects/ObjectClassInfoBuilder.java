// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import java.util.LinkedHashSet;
import java.util.Set;

/** Builds an object class, of type account unless another is set. */
public final class ObjectClassInfoBuilder {
    private String type = ObjectClass.ACCOUNT_NAME;
    private final Set<AttributeInfo> attributeInfo = new LinkedHashSet<>();

    public ObjectClassInfoBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public ObjectClassInfoBuilder addAttributeInfo(AttributeInfo info) {
        attributeInfo.add(info);
        return this;
    }

    public ObjectClassInfo build() {
        return new ObjectClassInfo(type, new LinkedHashSet<>(attributeInfo));
    }
}
