// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi.operations;

import com.ixvifen.icf.framework.common.objects.Schema;

public interface SchemaOp extends SPIOperation {
    Schema schema();
}
