// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import com.ixvifen.icf.framework.api.operations.APIOperation;
import com.ixvifen.icf.framework.api.operations.CreateApiOp;
import com.ixvifen.icf.framework.api.operations.DeleteApiOp;
import com.ixvifen.icf.framework.api.operations.UpdateApiOp;
import com.ixvifen.icf.framework.spi.operations.CreateOp;
import com.ixvifen.icf.framework.spi.operations.DeleteOp;
import com.ixvifen.icf.framework.spi.operations.UpdateOp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SchemaBuilder {
    /** The API operation under which an option defined for a connector operation is recorded. */
    private static final Map<Class<?>, Class<? extends APIOperation>> API_OPS = Map.of(
            CreateOp.class, CreateApiOp.class, UpdateOp.class, UpdateApiOp.class, DeleteOp.class, DeleteApiOp.class);

    private final Set<ObjectClassInfo> objectClassInfo = new LinkedHashSet<>();
    private final Map<Class<? extends APIOperation>, Set<OperationOptionInfo>> options = new LinkedHashMap<>();

    public SchemaBuilder(Class<?> connectorClass) {
    }

    public void defineObjectClass(ObjectClassInfo info) {
        objectClassInfo.add(info);
    }

    public void defineOperationOption(OperationOptionInfo info, Class<?>... operations) {
        for (Class<?> operation : operations) {
            options.computeIfAbsent(API_OPS.get(operation), k -> new LinkedHashSet<>()).add(info);
        }
    }

    public Schema build() {
        return new Schema(objectClassInfo, options);
    }
}
