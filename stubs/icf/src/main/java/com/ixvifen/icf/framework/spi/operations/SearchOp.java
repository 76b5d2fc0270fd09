// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi.operations;

import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.ResultsHandler;
import com.ixvifen.icf.framework.common.objects.filter.FilterTranslator;

public interface SearchOp<T> extends SPIOperation {
    FilterTranslator<T> createFilterTranslator(ObjectClass objectClass, OperationOptions options);

    /** query is null when there is no filter: everything of the class is handed over. */
    void executeQuery(ObjectClass objectClass, T query, ResultsHandler handler, OperationOptions options);
}
