// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

public final class ObjectClass {
    public static final String ACCOUNT_NAME = "__ACCOUNT__";
    public static final String GROUP_NAME = "__GROUP__";
    public static final String ORGANIZATION_NAME = "__ORGANIZATION__";
    public static final ObjectClass ACCOUNT = new ObjectClass(ACCOUNT_NAME);
    public static final ObjectClass GROUP = new ObjectClass(GROUP_NAME);
    public static final ObjectClass ORGANIZATION = new ObjectClass(ORGANIZATION_NAME);

    private final String value;

    public ObjectClass(String value) {
        this.value = value;
    }

    public String getObjectClassValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectClass && value.equals(((ObjectClass) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
