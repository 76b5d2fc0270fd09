// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi.operations;

import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

public interface AuthenticateOp extends SPIOperation {
    Uid authenticate(ObjectClass objectClass, String username, GuardedString password, OperationOptions options);
}
