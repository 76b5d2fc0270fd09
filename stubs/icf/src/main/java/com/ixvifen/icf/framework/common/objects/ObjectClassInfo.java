// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import java.util.Set;

public final class ObjectClassInfo {
    private final String type;
    private final Set<AttributeInfo> attributeInfo;

    public ObjectClassInfo(String type, Set<AttributeInfo> attributeInfo) {
        this.type = type;
        this.attributeInfo = attributeInfo;
    }

    public String getType() {
        return type;
    }

    public Set<AttributeInfo> getAttributeInfo() {
        return attributeInfo;
    }
}
