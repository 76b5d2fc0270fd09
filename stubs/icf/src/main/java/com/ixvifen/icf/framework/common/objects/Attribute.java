// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Attribute implements Serializable {
    private final String name;
    private final List<Object> value;

    /** A null value list clears the attribute. */
    public Attribute(String name, List<?> value) {
        this.name = name;
        this.value = value == null ? null : Collections.unmodifiableList(new ArrayList<>(value));
    }

    public String getName() {
        return name;
    }

    public List<Object> getValue() {
        return value;
    }

    /** More than one value was given. */
    public boolean isMultiValued() {
        return value != null && value.size() > 1;
    }

    public Object getSingleValue() {
        return value.isEmpty() ? null : value.get(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Attribute && name.equals(((Attribute) o).name) && Objects.equals(value, ((Attribute) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
