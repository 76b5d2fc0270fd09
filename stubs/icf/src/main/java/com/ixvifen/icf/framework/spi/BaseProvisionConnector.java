// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.spi;

import com.ixvifen.icf.framework.api.operations.APIOperation;
import com.ixvifen.icf.framework.common.exceptions.UnsupportedObjectOperationException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptionInfo;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.Schema;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The steps of a provisioning connector that talks to a remote API. */
public interface BaseProvisionConnector extends Connector {

    void validateConnectorConfig();

    void testConnectorConfig();

    Schema getSchema();

    <RMO> RMO buildRemoteObjectOfCreateAction(ObjectClass objectClass, RMO remoteObj, Set<Attribute> createAttributes,
                                              OperationOptions operationOptions, Map<String, Object> extendsParams);

    <RMO> RMO buildRemoteObjectOfUpdateAction(ObjectClass objectClass, RMO remoteObj, Uid uid,
                                              Set<Attribute> replaceAttributes, OperationOptions operationOptions,
                                              Map<String, Object> extendsParams);

    <RMO> RMO buildRemoteObjectOfDeleteAction(ObjectClass objectClass, RMO remoteObj, Uid uid,
                                              Set<Attribute> deleteAttributes, OperationOptions operationOptions,
                                              Map<String, Object> extendsParams);

    String getToken(OperationOptions options, Class<? extends APIOperation> apiClazz);

    <RMO, RQB> RQB buildRequestBodyOfCreateAction(ObjectClass objectClass, RQB requestBody, RMO remoteObj,
                                                  OperationOptions operationOptions, Map<String, Object> extendsParams);

    <RMO, RQB> RQB buildRequestBodyOfUpdateAction(ObjectClass objectClass, RQB requestBody, RMO remoteObj,
                                                  OperationOptions operationOptions, Map<String, Object> extendsParams);

    <RMO, RQB> RQB buildRequestBodyOfDeleteAction(ObjectClass objectClass, RQB requestBody, RMO remoteObj,
                                                  OperationOptions operationOptions, Map<String, Object> extendsParams);

    <RQB, RPB> RPB sendRequest(ObjectClass objectClass, RQB requestBody, RPB responseBody, Class apiClazz,
                               Map<String, List<Object>> attributeMap, OperationOptions operationOptions,
                               Map<String, Object> extendsParams);

    <RPB, O> O parseResponseOfProvision(ObjectClass objectClass, RPB responseBody, O parseObject,
                                        Class<? extends APIOperation> apiClazz, OperationOptions operationOptions,
                                        Map<String, Object> extendsParams);

    /**
     * Passes when an option recorded in the schema under the API operation (or one assignable to
     * it) is named after the object class; otherwise throws with the key
     * connectorName.object.operation.unsupported.
     */
    default void judgeObjectClass(ObjectClass objectClass, Class apiClazz, Schema schema, String connectorName) {
        for (Map.Entry<Class<? extends APIOperation>, Set<OperationOptionInfo>> entry
                : schema.getSupportedOptionsByOperation().entrySet()) {
            if (apiClazz.isAssignableFrom(entry.getKey())) {
                for (OperationOptionInfo option : entry.getValue()) {
                    if (option.getName().equals(objectClass.getObjectClassValue())) {
                        return;
                    }
                }
            }
        }
        throw new UnsupportedObjectOperationException(connectorName + ".object.operation.unsupported",
                new String[] {objectClass.getObjectClassValue()});
    }
}
