// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.attributes;

import com.ixvifen.icf.framework.common.objects.Attribute;

import java.util.List;

public final class Uid extends Attribute {
    public static final String NAME = "__UID__";

    public Uid(String value) {
        super(NAME, List.of(value));
    }

    public String getUidValue() {
        return (String) getSingleValue();
    }
}
