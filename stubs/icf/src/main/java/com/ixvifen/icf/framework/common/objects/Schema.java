// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import com.ixvifen.icf.framework.api.operations.APIOperation;

import java.util.Map;
import java.util.Set;

public final class Schema {
    private final Set<ObjectClassInfo> objectClassInfo;
    private final Map<Class<? extends APIOperation>, Set<OperationOptionInfo>> optionsByOperation;

    public Schema(Set<ObjectClassInfo> objectClassInfo,
                  Map<Class<? extends APIOperation>, Set<OperationOptionInfo>> optionsByOperation) {
        this.objectClassInfo = objectClassInfo;
        this.optionsByOperation = optionsByOperation;
    }

    public Set<ObjectClassInfo> getObjectClassInfo() {
        return objectClassInfo;
    }

    public Map<Class<? extends APIOperation>, Set<OperationOptionInfo>> getSupportedOptionsByOperation() {
        return optionsByOperation;
    }
}
