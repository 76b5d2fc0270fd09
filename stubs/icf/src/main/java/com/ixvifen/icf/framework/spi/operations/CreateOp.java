// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi.operations;

import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.Set;

public interface CreateOp extends SPIOperation {
    Uid create(ObjectClass objectClass, Set<Attribute> createAttributes, OperationOptions options);
}
