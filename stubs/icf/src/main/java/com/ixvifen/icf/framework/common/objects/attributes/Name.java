// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects.attributes;

import com.ixvifen.icf.framework.common.objects.Attribute;

import java.util.List;

public final class Name extends Attribute {
    public static final String NAME = "__NAME__";

    public Name(String value) {
        super(NAME, List.of(value));
    }
}
