// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

public final class AttributeInfo {
    private final String name;
    private final Class<?> type;
    private final boolean required;
    private final boolean multiValued;

    public AttributeInfo(String name, Class<?> type, boolean required, boolean multiValued) {
        this.name = name;
        this.type = type;
        this.required = required;
        this.multiValued = multiValued;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    @Override
    public String toString() {
        return name + "(" + type.getSimpleName() + (required ? ", required" : "") + (multiValued ? ", multi-valued" : "") + ")";
    }
}
