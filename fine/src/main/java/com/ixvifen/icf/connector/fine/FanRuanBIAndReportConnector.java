/*
 * Provisions accounts and organizations into a remote reporting server through its HTTP JSON API,
 * implementing the framework's create, update, delete, schema and test operations. Each write
 * follows one path. judgeObjectClass checks the operation against the cached schema, and a
 * turnAttr method maps attributes into a remote map. A body builder shapes that map,
 * getAccessToken fetches a token, sendRequest calls the endpoint, and parseResponse checks the
 * reply and yields the Uid. For accounts, parseResponse then syncs departments, positions and
 * roles by diffing against prior attributes in the ALL_ATTRIBUTES option, or through the older
 * relation methods. init must run first because every step reads the shared configuration and
 * schema fields.
 */
package com.ixvifen.icf.connector.fine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.ixvifen.icf.common.CollectionUtil;
import com.ixvifen.icf.common.HttpClientUtil;
import com.ixvifen.icf.common.StringUtil;
import com.ixvifen.icf.common.logging.Log;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.common.security.SecurityUtil;
import com.ixvifen.icf.connector.fine.util.ConnectorSchemaFactory;
import com.ixvifen.icf.connector.fine.util.ErrorCodeEnum;
import com.ixvifen.icf.framework.api.operations.APIOperation;
import com.ixvifen.icf.framework.api.operations.CreateApiOp;
import com.ixvifen.icf.framework.api.operations.DeleteApiOp;
import com.ixvifen.icf.framework.api.operations.UpdateApiOp;
import com.ixvifen.icf.framework.common.exceptions.APIFailedException;
import com.ixvifen.icf.framework.common.exceptions.AlreadyExistsException;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.common.exceptions.ConnectionFailedException;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;
import com.ixvifen.icf.framework.common.exceptions.ConnectorUnKnownException;
import com.ixvifen.icf.framework.common.exceptions.InvalidAttributeValueException;
import com.ixvifen.icf.framework.common.exceptions.InvalidResultValueException;
import com.ixvifen.icf.framework.common.exceptions.ObjectNotExistsException;
import com.ixvifen.icf.framework.common.exceptions.PermissionDeniedException;
import com.ixvifen.icf.framework.common.exceptions.UnsupportedObjectOperationException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfoBuilder;
import com.ixvifen.icf.framework.common.objects.OperationOptionInfo;
import com.ixvifen.icf.framework.common.objects.OperationOptionInfoBuilder;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.Schema;
import com.ixvifen.icf.framework.common.objects.SchemaBuilder;
import com.ixvifen.icf.framework.common.objects.attributes.Enable;
import com.ixvifen.icf.framework.common.objects.attributes.Fullname;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Organization;
import com.ixvifen.icf.framework.common.objects.attributes.Parent;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.ixvifen.icf.framework.common.serializer.SerializerUtil;
import com.ixvifen.icf.framework.spi.Configuration;
import com.ixvifen.icf.framework.spi.Connector;
import com.ixvifen.icf.framework.spi.ConnectorClass;
import com.ixvifen.icf.framework.spi.operations.CreateOp;
import com.ixvifen.icf.framework.spi.operations.DeleteOp;
import com.ixvifen.icf.framework.spi.operations.SchemaOp;
import com.ixvifen.icf.framework.spi.operations.TestOp;
import com.ixvifen.icf.framework.spi.operations.UpdateOp;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers the connector with the framework and names its configuration class. The
 * JOB_RELATION_ATTRIBUTE_MODE value declared here is the enum name that parseResponse compares
 * with the PROVISION_JOB_RELATION_MODE option to choose between attribute-based job sync and the
 * older relation handling.
 */
@ConnectorClass(displayNameKey = "fine.connector.display", configurationClass = FanRuanBIAndReportConfiguration.class, ErrorMessageHandler = ConnectorClass.ErrorMessageHandlerEnum.NEW_ERROR_HANDLER, provisionJobRelationModeSupport = ConnectorClass.ProvisionJobRelationModeSupportEnum.JOB_RELATION_ATTRIBUTE_MODE)
public class FanRuanBIAndReportConnector
        implements Connector, CreateOp, DeleteOp, SchemaOp, TestOp, UpdateOp {
    private static final Log logger = Log.getLog(FanRuanBIAndReportConnector.class);

    private static final String AREA_SEPARATOR = "-";

    /**
     * Option keys for the enterprise and application IDs. In this class they are read only to
     * enrich the error logs in getAccessToken.
     */
    public static final String APP_ID = "APP_ID";

    public static final String CROP_ID = "CROP_ID";

    /**
     * Key of the operation option that selects how account relations are synced. parseResponse
     * reads the same key as a string literal, so a change here must be matched there.
     */
    public static final String PROVISION_JOB_RELATION_MODE = "PROVISION_JOB_RELATION_MODE";

    /**
     * Set by init and cleared by dispose. Every request URL, credential, parent organization and
     * default department is read from it, so operations called after dispose have no configuration
     * to work with.
     */
    private FanRuanBIAndReportConfiguration configuration;
    /**
     * Lazily built schema cache. getSchema fills it once, and judgeObjectClass reads its operation
     * options on every create, update and delete.
     */
    private Schema schema;

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void init(Configuration cfg) {
        // The cast assumes the framework passes the configuration class named in @ConnectorClass.
        // Building the schema here means the first write already finds it cached.
        configuration = (FanRuanBIAndReportConfiguration) cfg;
        schema();
    }

    @Override
    public void dispose() {
        // After both fields are cleared, a later operation needs a fresh init. getSchema could
        // rebuild the schema, but the configuration would stay null.
        configuration = null;
        schema = null;
        logger.ok("fineConnector is dispose!");
    }

    @Override
    public Uid create(
            final ObjectClass objectClass,
            final Set<Attribute> createAttributes,
            final OperationOptions options) {
        try {
            // Rejects object classes that the schema did not register for creation, before any
            // mapping or network call is made.
            judgeObjectClass(objectClass, CreateApiOp.class, schema, "Fine Connector");
            Map<String, Object> remoteObject = new HashMap<>();
            // Attributes with empty values are dropped at this step. The result holds remote field
            // names such as username, realName, departmentPostIds, attrJobInfo and pId.
            remoteObject =
                    buildRemoteObjectOfCreateAction(
                            objectClass, remoteObject, createAttributes, options, null);
            // extendsParams is a copy taken before the request body strips the relation keys. This
            // lets parseResponse still see departmentPostIds, role, position and attrJobInfo for
            // the follow-up calls made after the user exists.
            Map<String, Object> extendsParams = new HashMap<>(remoteObject);
            // A new token is requested for every operation, and nothing is kept between calls.
            String token = getAccessToken(configuration, options, CreateApiOp.class);
            extendsParams.put("accessToken", token);
            List<Map<String, Object>> requestBody = new ArrayList<>();
            // Produces a one-element list because the remote endpoints accept JSON arrays of
            // objects.
            requestBody =
                    buildRequestBodyOfCreateAction(
                            objectClass, requestBody, remoteObject, options, null);
            String response = "";
            response =
                    sendRequest(objectClass, requestBody, response, CreateApiOp.class, extendsParams);
            // The returned Uid comes from the id in the remote reply. For accounts, the
            // department, position and role sync runs inside this call, so an error there is
            // raised after the user itself was already created remotely.
            return parseResponse(objectClass, response, null, CreateApiOp.class, options, extendsParams);
        } catch (Exception e) {
            // Connector exceptions pass through unchanged so their message keys reach the caller.
            // Anything else, such as a JSON parsing runtime error, is logged and wrapped as an
            // unknown connector error.
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in the Fine Connector create event");
            throw new ConnectorUnKnownException(e);
        }
    }

    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> replaceAttributes, OperationOptions options) {
        try {
            // Same schema gate as create, checked against the update operation.
            judgeObjectClass(objectClass, UpdateApiOp.class, schema, "Fine Connector");
            Map<String, Object> remoteObject = new HashMap<>();
            // Besides mapping the changed attributes, this adds the Uid so the remote server can
            // locate the record. For accounts it is added under both uid and username.
            remoteObject =
                    buildRemoteObjectOfUpdateAction(
                            objectClass, remoteObject, uid, replaceAttributes, options, null);
            Map<String, Object> extendsParams = new HashMap<>(remoteObject);
            String token = getAccessToken(configuration, options, UpdateApiOp.class);
            extendsParams.put("accessToken", token);
            List<Map<String, Object>> requestBody = new ArrayList<>();
            requestBody =
                    buildRequestBodyOfUpdateAction(
                            objectClass, requestBody, remoteObject, options, null);
            String response = null;
            response =
                    sendRequest(objectClass, requestBody, response, UpdateApiOp.class, extendsParams);
            // The Uid returned by parseResponse is discarded. update answers with the Uid it was
            // given, because the legacy relation path returns null for updates.
            parseResponse(
                    objectClass, response, null, UpdateApiOp.class, options, extendsParams);
            return uid;
        } catch (Exception e) {
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in the Fine Connector update event");
            throw new ConnectorUnKnownException(e);
        }
    }

    @Override
    public void delete(
            final ObjectClass objectClass,
            final Uid uid,
            final Set<Attribute> attributes,
            final OperationOptions options) {
        try {
            judgeObjectClass(objectClass, DeleteApiOp.class, schema, "Fine Connector");
            Map<String, Object> remoteObject = new HashMap<>();
            // For delete only the Uid is kept, and the attributes argument is ignored.
            remoteObject =
                    buildRemoteObjectOfDeleteAction(
                            objectClass, remoteObject, uid, attributes, options, null);
            // Unlike create and update, the token is not added to remoteObject, so parseResponse
            // later sees only the uid. sendRequest receives the token through a separate one-entry
            // map instead.
            String token = getAccessToken(configuration, options, DeleteApiOp.class);
            List<String> requestBody = new ArrayList<>();
            // The body is a JSON array holding the uid as text, for example ["u1"].
            requestBody =
                    buildRequestBodyOfDeleteAction(
                            objectClass, requestBody, remoteObject, options, null);
            String response = null;
            response =
                    sendRequest(
                            objectClass,
                            requestBody,
                            response,
                            DeleteApiOp.class,
                            CollectionUtil.newMap("accessToken", token));
            // Passing remoteObject gives parseResponse the uid it reports for a delete.
            parseResponse(objectClass, response, objectClass, DeleteApiOp.class, options, remoteObject);
        } catch (Exception e) {
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in the Fine Connector delete event");
            throw new ConnectorUnKnownException(e);
        }
    }

    @Override
    public Schema schema() {
        return getSchema();
    }

    @Override
    public void test() {
        logger.ok("fine Connector test: begin");
        try {
            // The check performed is whatever validate does. No HTTP call is made in this method
            // itself.
            configuration.validate();
        } catch (Exception e) {
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in test");
            throw new ConnectorUnKnownException(e);
        }
        logger.ok("fine Connector test: end");
    }

    /**
     * Looks for an operation option whose name contains the object class value, under an operation
     * key that apiClazz is assignable from. getSchema registers one option per object class, named
     * after it, for create, update and delete. So accounts and organizations pass, and other
     * classes reach the exception. The first match returns at once.
     */
    public void judgeObjectClass(
            ObjectClass objectClass, Class apiClazz, Schema schema, String connectorName)
            throws UnsupportedObjectOperationException {
        Map<Class<? extends APIOperation>, Set<OperationOptionInfo>> supportObjectApiOps =
                schema.getSupportedOptionsByOperation();
        for (Map.Entry<Class<? extends APIOperation>, Set<OperationOptionInfo>> supportObjApiOps : supportObjectApiOps
                .entrySet()) {
            Class<? extends APIOperation> apiOperation = supportObjApiOps.getKey();
            Set<OperationOptionInfo> operationOptionInfo = supportObjApiOps.getValue();
            if (apiClazz.isAssignableFrom(apiOperation)) {
                for (OperationOptionInfo optionInfo : operationOptionInfo) {
                    // Containment is tested, not equality, so any option name that includes the
                    // class value also matches.
                    if (optionInfo.getName().contains(objectClass.getObjectClassValue())) {
                        return;
                    }
                }
            }
        }

        // Only the organization, account and group classes get a message suffix. The suffix is a
        // key naming the object type in the localized error message.
        String attrName = null;
        if (objectClass.getObjectClassValue().equals(ObjectClass.ORGANIZATION_NAME)) {
            attrName = ".organization.name";
        } else if (objectClass.getObjectClassValue().equals(ObjectClass.ACCOUNT_NAME)) {
            attrName = ".account.name";
        } else if (objectClass.getObjectClassValue().equals(ObjectClass.GROUP_NAME)) {
            attrName = ".group.name";
        }
        throw new UnsupportedObjectOperationException(
                connectorName + ".object.operation.unsupported",
                new String[] {connectorName + attrName});
    }

    /**
     * Fills the given map in place and returns it. An empty or null attribute set leaves the map
     * untouched.
     */
    public Map<String, Object> buildRemoteObjectOfCreateAction(
            ObjectClass objectClass,
            Map<String, Object> remoteObj,
            Set<Attribute> attributes,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams) throws InvalidAttributeValueException {
        if (CollectionUtils.isEmpty(attributes)) {
            return remoteObj;
        }
        for (Attribute attribute : attributes) {
            // An attribute counts as empty when its value list is null or empty or its first
            // element is null. So a multi-valued attribute whose first entry is null is dropped,
            // even if later entries are set.
            if (attribute.getValue() == null
                    || attribute.getValue().isEmpty()
                    || null == attribute.getValue().get(0)) {
                logger.warn(
                        "When building the target object, the value of attribute "
                                + attribute.getName()
                                + " is found to be empty");
                continue;
            }
            // The operation class matters only for accounts with a default department configured.
            // There the update path removes the previous department entry before the default is
            // written.
            turnAttrName(objectClass, remoteObj, attribute, CreateApiOp.class);
        }

        return remoteObj;
    }

    public Map<String, Object> buildRemoteObjectOfUpdateAction(
            ObjectClass objectClass,
            Map<String, Object> remoteObj,
            Uid uid,
            Set<Attribute> attributes,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams) throws InvalidAttributeValueException {
        if (CollectionUtils.isEmpty(attributes)) {
            return remoteObj;
        }
        for (Attribute attribute : attributes) {
            if (attribute.getValue() == null
                    || attribute.getValue().isEmpty()
                    || null == attribute.getValue().get(0)) {
                logger.warn(
                        "When building the target object, the value of attribute "
                                + attribute.getName()
                                + " is found to be empty");
                continue;
            }

            turnAttrName(objectClass, remoteObj, attribute, UpdateApiOp.class);
        }
        // Account Uids double as usernames: the same value goes into both uid and username, and
        // parseResponse and the role and department calls read it back. Other classes, here
        // organizations, are addressed by id.
        if (ObjectClass.ACCOUNT.equals(objectClass)) {
            remoteObj.put("uid", uid.getSingleValue());
            remoteObj.put("username", uid.getSingleValue());
        } else {
            remoteObj.put("id", uid.getSingleValue());
        }
        return remoteObj;
    }

    public Map<String, Object> buildRemoteObjectOfDeleteAction(
            ObjectClass objectClass,
            Map<String, Object> remoteObj,
            Uid uid,
            Set<Attribute> attributes,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams) throws InvalidAttributeValueException {
        // Only the Uid is carried forward. buildRequestBodyOfDeleteAction reads it back under this
        // uid key.
        remoteObj.put("uid", uid.getSingleValue());
        return remoteObj;
    }

    public List<Map<String, Object>> buildRequestBodyOfCreateAction(
            ObjectClass objectClass,
            List<Map<String, Object>> requestBody,
            Map<String, Object> remoteObj,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams) throws ConfigurationException {
        // Works on a copy, so removing keys here leaves remoteObj intact, along with the
        // extendsParams copy that create took from it.
        Map<String, Object> requestData = new HashMap<>(remoteObj);
        if (ObjectClass.ORGANIZATION.equals(objectClass)) {
            // An organization without a mapped parent falls back to the configured parent
            // organization id. putIfAbsent keeps a pId that came from the Parent attribute.
            requestData.putIfAbsent("pId", configuration.getParentOrgId());
        } else if (ObjectClass.ACCOUNT.equals(objectClass)) {
            // These keys are handled by separate calls after the user exists, so they are kept out
            // of the user payload. Other keys, such as attrJobInfo and the enable value, remain in
            // the body.
            requestData.remove("departmentPostIds");
            requestData.remove("role");
            requestData.remove("roleDescription");
            requestData.remove("position");
        }
        requestBody.add(requestData);
        return requestBody;
    }

    public List<Map<String, Object>> buildRequestBodyOfUpdateAction(
            ObjectClass objectClass,
            List<Map<String, Object>> requestBody,
            Map<String, Object> remoteObj,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams) throws ConfigurationException {
        // Same shaping as the create body, except that for accounts the enable value is also
        // converted to a JSON boolean.
        Map<String, Object> requestData = new HashMap<>(remoteObj);
        if (ObjectClass.ORGANIZATION.equals(objectClass)) {
            requestData.putIfAbsent("pId", configuration.getParentOrgId());
        } else if (ObjectClass.ACCOUNT.equals(objectClass)) {
            requestData.remove("departmentPostIds");
            requestData.remove("role");
            requestData.remove("roleDescription");
            requestData.remove("position");
            // The mapped enable value is a string. Only the exact text true becomes true, so True
            // or 1 both yield false. The string copy under Enable.NAME stays in the body beside
            // the boolean enable key.
            if (remoteObj.get(Enable.NAME) != null) {
                if ("true".equals(remoteObj.get(Enable.NAME).toString())) {
                    requestData.put("enable", true);
                } else {
                    requestData.put("enable", false);
                }
            }
        }
        requestBody.add(requestData);
        return requestBody;
    }

    public List<String> buildRequestBodyOfDeleteAction(
            ObjectClass objectClass,
            List<String> requestBody,
            Map<String, Object> remoteObj,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams) throws ConfigurationException {
        // Expects the uid key set by buildRemoteObjectOfDeleteAction and sends its value as text.
        requestBody.add(remoteObj.get("uid").toString());
        return requestBody;
    }

    /**
     * Picks the endpoint from the object class and the HTTP verb from the operation class. It
     * sends the JSON array body with the client_token header and returns the raw reply text, which
     * parseResponse interprets afterwards.
     */
    public String sendRequest(
            ObjectClass objectClass,
            List<?> requestBody, String responseBody,
            Class<? extends APIOperation> apiClazz,
            Map<String, Object> extendsParams) throws ConfigurationException, ConnectionFailedException {
        try {
            String result = null;
            String url = null;
            // extendsParams must contain accessToken. Create and update put it into their copy of
            // the remote object, while delete passes a one-entry map.
            String token = extendsParams.get("accessToken").toString();
            try {
                // Only organizations and accounts get an endpoint. The schema gate in the calling
                // operations admits only these two classes.
                if (ObjectClass.ORGANIZATION.equals(objectClass)) {
                    url = configuration.getServerUrl() + "/sp/client/api/v2/department";
                } else if (ObjectClass.ACCOUNT.equals(objectClass)) {
                    url = configuration.getServerUrl() + "/sp/client/api/v2/user";
                }

                HttpClientUtil.CustomResponse response = null;
                // The logged copy replaces any field named password with asterisks. The body
                // actually sent is serialized a second time without the filter.
                logger.info(
                        "fine app - {0} Operation - Call url {1} Interface Json Message: {2} ",
                        apiClazz, url, JSON.toJSONString(requestBody,
                                (ValueFilter) (object, name, value) -> "password".equals(name) ? "******" : value));
                // Create is a POST read through CustomResponse, and its HTTP status is not checked
                // here. parseResponse judges the reply body instead.
                if (CreateApiOp.class.isAssignableFrom(apiClazz)) {
                    response = HttpClientUtil.sendPostRequest(url, JSON.toJSONString(requestBody), setHeaders(token), 10000);
                    result =response.getData();

                } else if (UpdateApiOp.class.isAssignableFrom(apiClazz)) {
                    // When the enable attribute was mapped, the update goes to the user enable
                    // endpoint instead of the plain user endpoint. The whole body, including other
                    // changed fields, is sent there.
                    if (extendsParams.get(Enable.NAME) != null) {
                        url = configuration.getServerUrl() + "/sp/client/api/v2/user/enable";
                    }
                    result = HttpClientUtil.doPut(url, JSON.toJSONString(requestBody), setHeaders(token));
                } else if (DeleteApiOp.class.isAssignableFrom(apiClazz)) {
                    // Delete sends the uid array as the body of a DELETE request to the same user
                    // or department endpoint.
                    result =
                            HttpClientUtil.doDeleteString(url, JSON.toJSONString(requestBody), setHeaders(token), false,10000);

                }
                // This empty-reply error is thrown inside the try, so the catch below receives it.
                // No cause is passed to it, so none of the network branches match, and the final
                // throw rethrows it unchanged.
                if (StringUtil.isEmpty(result)) {
                    throw new InvalidResultValueException(
                            "fine.result.invalid.parsing.error",
                            new String[] {"fine.remote.server.name", result});
                }
                logger.ok("The target system response:" + result);
            } catch (Exception e) {
                // Only the wrapped cause is inspected. A network exception thrown directly rather
                // than wrapped is therefore rethrown as it is, not mapped to a connection error.
                Throwable cause = e.getCause();
                if ((cause instanceof UnknownHostException) || (cause instanceof ConnectException)) {
                    throw new ConnectionFailedException(
                            "Fine Connector.connection.address.error",
                            new String[] {url},
                            cause);
                } else if (cause instanceof SSLException) {
                    throw new ConnectionFailedException(
                            "Fine Connector.connection.ssl.exception",
                            new String[] {url},
                            cause);
                } else if (cause instanceof ConnectTimeoutException) {
                    throw new ConnectionFailedException(
                            "Fine Connector.connection.request.timeout",
                            new String[] {url},
                            cause);
                } else if (cause instanceof SocketTimeoutException) {
                    throw new ConnectionFailedException(
                            "Fine Connector.connection.response.timeout",
                            new String[] {"Fine Connector.remote.server.name"},
                            cause);
                } else if (cause instanceof SocketException) {
                    throw new ConnectionFailedException(
                            "Fine Connector.connection.socket.disconnected",
                            new String[] {"Fine Connector.remote.server.name"},
                            cause);
                }
                // Anything not recognized above leaves the method unchanged, including connector
                // exceptions such as the empty-reply error.
                throw e;
            }
            return result;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Validates the reply in two layers, derives the Uid by operation type, and for accounts runs
     * the department, position and role sync before returning.
     */
    public Uid parseResponse(
            ObjectClass objectClass,
            String responseBody,
            Object parseObject,
            Class<? extends APIOperation> apiClazz,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams)
            throws AlreadyExistsException, ObjectNotExistsException, InvalidResultValueException,
            PermissionDeniedException, APIFailedException {
        // A reply that is not a JSON object makes fastjson throw. The calling operation then wraps
        // that as an unknown connector error.
        JSONObject response = JSON.parseObject(responseBody);
        // A top-level errorCode means the whole call was rejected, and the data array is not
        // examined.
        if (response.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + responseBody);
            String message = response.getString("errorMsg");
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", message});
        }
        // Only the first item is read. This matches the single-element bodies sent by the request
        // builders.
        JSONArray dataArray = response.getJSONArray("data");
        JSONObject resultData = JSON.parseObject(dataArray.get(0).toString());
        // getBooleanValue yields false when status is missing, so an item without a status is
        // treated as a failure, not as a success.
        Boolean status = resultData.getBooleanValue("status");
        if (Boolean.FALSE.equals(status)) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + responseBody);
            String message = resultData.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
        String uid = null;
        if (CreateApiOp.class.isAssignableFrom(apiClazz)) {
            // On create, data[0].data is read as text and parsed again to get the id. Update and
            // delete take uid from extendsParams instead.
            uid = JSON.parseObject(resultData.getString("data")).getString("id");
        } else if (UpdateApiOp.class.isAssignableFrom(apiClazz)) {
            uid = String.valueOf(extendsParams.get("uid"));
        } else if (DeleteApiOp.class.isAssignableFrom(apiClazz)) {
            uid = String.valueOf(extendsParams.get("uid"));
        }
        // A blank uid means the reply or the mapped object had no identifier. The raw response is
        // attached to the error.
        if (StringUtils.isBlank(uid)) {
            throw new InvalidResultValueException(
                    "Fine Connector.result.invalid.parsing.error",
                    new String[] {"Fine Connector.remote.server.name", String.valueOf(responseBody)});
        }

        // Relation handling runs only for accounts. Organizations return as soon as the Uid is
        // known.
        if (ObjectClass.ACCOUNT.equals(objectClass)) {
            // Any value other than JOB_RELATION_ATTRIBUTE_MODE, including a missing option,
            // selects the older relation handling. Its return value replaces the Uid computed
            // above, and that value is null for updates and deletes.
            if (!ConnectorClass.ProvisionJobRelationModeSupportEnum.JOB_RELATION_ATTRIBUTE_MODE
                    .name()
                    .equals(operationOptions.getOptions().get("PROVISION_JOB_RELATION_MODE"))) {
                return handleUserRelationData(
                        objectClass,
                        apiClazz,
                        operationOptions,
                        extendsParams,
                        responseBody,
                        resultData);
            } else {
                // attrJobInfo takes priority. When it is present the department list is not synced
                // separately, since each job entry carries its own organization.
                if (extendsParams.get("attrJobInfo") != null) {
                    handleUserJobInfoData(apiClazz, operationOptions, extendsParams, uid);
                } else if (extendsParams.get("departmentPostIds") != null) {
                    // When the option carries no prior organizations, the old list is empty. Any
                    // non-empty new list then differs in size and is synced.
                    List<String> oldOrgUidList = getOldDepartmentList(operationOptions);
                    List<String> newOrgUidList = (List<String>) extendsParams.get("departmentPostIds");
                    // The sync is skipped only when both lists hold the same values and start with
                    // the same entry, since index 0 is compared on its own. For example, old [A,
                    // B] and new [B, A] pass the size and set tests but differ at index 0, so the
                    // call runs. get(0) on the old list is reached only after equal sizes, equal
                    // sets and a non-empty new list, so it is never out of range.
                    if (oldOrgUidList.size() != newOrgUidList.size()
                            || !new HashSet<>(oldOrgUidList).containsAll(newOrgUidList)
                            || !new HashSet<>(newOrgUidList).containsAll(oldOrgUidList)
                            || !newOrgUidList.isEmpty() && !newOrgUidList.get(0).equals(oldOrgUidList.get(0))) {
                        handleUserOrgInfoData(apiClazz, operationOptions, extendsParams, uid);
                    }
                }
            }
        }
        return new Uid(uid);
    }

    /**
     * Turns attrJobInfo JSON entries into department memberships, department-post pairs and role
     * names. On create, everything derived is added. On update, the prior entries from
     * ALL_ATTRIBUTES are derived the same way without remote calls, and only the set differences
     * are added or removed.
     */
    private void handleUserJobInfoData(
            Class<? extends APIOperation> apiClazz,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams,
            String uid) {
        String accessToken = extendsParams.get("accessToken").toString();
        String defaultOrgUid = configuration.getDefaultDpt();
        if (CreateApiOp.class.isAssignableFrom(apiClazz)) {
            // The cast relies on turnAttrForAccount having stored attrJobInfo as a List of
            // strings.
            List<String> newJobInfoList = (List<String>) extendsParams.get("attrJobInfo");
            Set<Map<String, String>> addDeptDatas = new HashSet<>();
            Set<String> addRoles = new HashSet<>();
            // This runs before the user update, so each position is already created and attached
            // to its department, and each role exists, when the user is assigned to them.
            processNewJobInfo(accessToken, defaultOrgUid, newJobInfoList, addDeptDatas, addRoles);
            // The remove sets are empty on create. Both user calls are made even when nothing was
            // derived, in which case they send empty lists.
            updateUserDepartment(uid, addDeptDatas, Collections.emptySet(), accessToken);
            updateUserRole(uid, addRoles, Collections.emptySet(), accessToken);
        }
        if (UpdateApiOp.class.isAssignableFrom(apiClazz)) {
            List<String> oldJobInfoList = getOldJobInfoList(operationOptions);
            List<String> newJobInfoList = (List<String>) extendsParams.get("attrJobInfo");
            Set<Map<String, String>> oldDeptDatas = new HashSet<>();
            Set<Map<String, String>> newDeptDatas = new HashSet<>();
            Set<String> oldRoles = new HashSet<>();
            Set<String> newRoles = new HashSet<>();
            processOldJobInfo(defaultOrgUid, oldJobInfoList, oldDeptDatas, oldRoles);
            processNewJobInfo(accessToken, defaultOrgUid, newJobInfoList, newDeptDatas, newRoles);
            // Handling addDeptDatas and removeDeptDatas
            Set<Map<String, String>> addDeptDatas = new HashSet<>(newDeptDatas);
            addDeptDatas.removeAll(oldDeptDatas);
            Set<Map<String, String>> removeDeptDatas = new HashSet<>(oldDeptDatas);
            removeDeptDatas.removeAll(newDeptDatas);
            updateUserDepartment(uid, addDeptDatas, removeDeptDatas, accessToken);

            // Handling addRoles and removeRoles
            Set<String> addRoles = new HashSet<>(newRoles);
            addRoles.removeAll(oldRoles);
            Set<String> removeRoles = new HashSet<>(oldRoles);
            removeRoles.removeAll(newRoles);
            updateUserRole(uid, addRoles, removeRoles, accessToken);
        }
    }

    /**
     * Builds the same department, department-post and role entries as processNewJobInfo, but only
     * collects them and makes no remote calls, so they can be subtracted from the new entries.
     */
    private void processOldJobInfo(
            String defaultOrgUid,
            List<String> oldJobInfoList,
            Set<Map<String, String>> oldDeptDatas,
            Set<String> oldRoles) {
        for (String jobInfoString : oldJobInfoList) {
            JSONObject jobInfo = JSON.parseObject(jobInfoString);
            JSONObject organization = jobInfo.getJSONObject("organization");
            // A configured default department replaces every job's organization. When one is set,
            // all entries land in that department and the organization object is not read at all.
            String orgUid =
                    StringUtils.isNotBlank(defaultOrgUid)
                            ? defaultOrgUid
                            : organization.getString("id");
            // Handling department fields
            Map<String, String> deptData = new HashMap<>();
            // Each job contributes a plain department entry and, when it has a position, a second
            // entry pairing department and post. Both shapes travel in the department add and
            // remove lists.
            deptData.put("department", orgUid);
            oldDeptDatas.add(deptData);
            // Handling position fields
            JSONObject jobPosition = jobInfo.getJSONObject("jobPosition");
            if (jobPosition != null) {
                String positionName = jobPosition.getString("name");
                Map<String, String> deptAndPositionData = new HashMap<>();
                deptAndPositionData.put("department", orgUid);
                deptAndPositionData.put("post", positionName);
                oldDeptDatas.add(deptAndPositionData);
            }

            // Handling role fields
            JSONObject jobTitle = jobInfo.getJSONObject("jobTitle");
            // The jobTitle name serves as the role name.
            if (jobTitle != null) {
                String titleName = jobTitle.getString("name");
                oldRoles.add(titleName);
            }
        }
    }

    private void processNewJobInfo(
            String accessToken,
            String defaultOrgUid,
            List<String> newJobInfoList,
            Set<Map<String, String>> addDeptDatas,
            Set<String> addRoles) {
        // Each entry is a JSON string holding organization.id, jobPosition.name and jobTitle.name;
        // the position and title objects may be absent.
        for (String jobInfoString : newJobInfoList) {
            JSONObject jobInfo = JSON.parseObject(jobInfoString);
            JSONObject organization = jobInfo.getJSONObject("organization");
            String orgUid =
                    StringUtils.isNotBlank(defaultOrgUid)
                            ? defaultOrgUid
                            : organization.getString("id");
            // Handling department fields
            Map<String, String> deptData = new HashMap<>();
            deptData.put("department", orgUid);
            addDeptDatas.add(deptData);
            // Handling position fields
            JSONObject jobPosition = jobInfo.getJSONObject("jobPosition");
            if (jobPosition != null) {
                String positionName = jobPosition.getString("name");
                // Creation tolerates an already existing position, and the binding call then
                // attaches it to the department. Both calls run once per job entry, including jobs
                // that were unchanged from the prior state.
                createPosition(positionName, accessToken);
                updateDepartmentPosition(orgUid, positionName, accessToken);
                Map<String, String> deptAndPositionData = new HashMap<>();
                deptAndPositionData.put("department", orgUid);
                deptAndPositionData.put("post", positionName);
                addDeptDatas.add(deptAndPositionData);
            }
            // Handling role fields
            JSONObject jobTitle = jobInfo.getJSONObject("jobTitle");
            if (jobTitle != null) {
                String titleName = jobTitle.getString("name");
                // The role is created before it is collected, and a duplicate is not an error, so
                // the later user role call refers to an existing role.
                createRole(titleName, accessToken);
                addRoles.add(titleName);
            }
        }
    }

    /**
     * Syncs only plain department memberships from departmentPostIds, with no positions. Create
     * adds every id. Update adds and removes the set difference against the Organization values in
     * ALL_ATTRIBUTES.
     */
    private void handleUserOrgInfoData(
            Class<? extends APIOperation> apiClazz,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams,
            String uid) {
        String accessToken = extendsParams.get("accessToken").toString();
        if (CreateApiOp.class.isAssignableFrom(apiClazz)) {
            // With a default department configured, this list is the single default id written by
            // turnAttrName.
            List<String> newOrgUidList = (List<String>) extendsParams.get("departmentPostIds");
            Set<Map<String, String>> addDeptDatas = new HashSet<>();
            for (String orgUid : newOrgUidList) {
                Map<String, String> deptData = new HashMap<>();
                deptData.put("department", orgUid);
                addDeptDatas.add(deptData);
            }
            updateUserDepartment(uid, addDeptDatas, Collections.emptySet(), accessToken);
        }
        if (UpdateApiOp.class.isAssignableFrom(apiClazz)) {
            List<String> oldOrgUidList = getOldDepartmentList(operationOptions);
            List<String> newOrgUidList = (List<String>) extendsParams.get("departmentPostIds");
            Set<Map<String, String>> oldDeptDatas = new HashSet<>();
            Set<Map<String, String>> newDeptDatas = new HashSet<>();
            for (String orgUid : oldOrgUidList) {
                Map<String, String> deptData = new HashMap<>();
                deptData.put("department", orgUid);
                oldDeptDatas.add(deptData);
            }
            for (String orgUid : newOrgUidList) {
                Map<String, String> deptData = new HashMap<>();
                deptData.put("department", orgUid);
                newDeptDatas.add(deptData);
            }
            // Handling addDeptDatas and removeDeptDatas
            Set<Map<String, String>> addDeptDatas = new HashSet<>(newDeptDatas);
            addDeptDatas.removeAll(oldDeptDatas);
            Set<Map<String, String>> removeDeptDatas = new HashSet<>(oldDeptDatas);
            removeDeptDatas.removeAll(newDeptDatas);
            updateUserDepartment(uid, addDeptDatas, removeDeptDatas, accessToken);
        }
    }

    /**
     * Creates a position by name and treats an already existing one as success. Errors are checked
     * at three levels: a blank reply, a top-level errorCode, then the item in data[0].
     */
    private void createPosition(String position, String accessToken) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/position";
        Map<String, Object> positionMap = new HashMap<>();
        positionMap.put("name", position);
        String response = HttpClientUtil.postJson(url, JSON.toJSONString(List.of(positionMap)), setHeaders(accessToken));
        if (StringUtil.isBlank(response)) {
            throw new InvalidResultValueException("fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", response});
        }
        JSONObject result = JSON.parseObject(response);
        if (result.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException("fine.api.failed",
                    new String[] {"fine.remote.server.name", result.getString("errorMsg")});
        }
        JSONArray dataArray = result.getJSONArray("data");
        JSONObject resultData = JSON.parseObject(dataArray.get(0).toString());
        Boolean status = resultData.getBooleanValue("status");
        // A true item status ends the method; otherwise the item's errorCode decides.
        if (Boolean.TRUE.equals(status)) {
            return;
        }
        String errorCode = resultData.getString("errorCode");
        // Only an error code other than the DUPLICATED code fails. A duplicate, or a false status
        // with no error code, returns quietly.
        if (StringUtils.isNotBlank(errorCode) && !ErrorCodeEnum.DUPLICATED.getCode().equals(errorCode)) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException("fine.api.failed",
                    new String[] {"fine.remote.server.name", resultData.getString("errorMsg")});
        }
    }

    /**
     * Mirrors createPosition for roles. It posts a one-element array of {name} to the role
     * endpoint and tolerates duplicates the same way.
     */
    private void createRole(String role, String accessToken) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/role";
        Map<String, Object> roleMap = new HashMap<>();
        roleMap.put("name", role);
        String response = HttpClientUtil.postJson(url, JSON.toJSONString(List.of(roleMap)), setHeaders(accessToken));
        if (StringUtil.isBlank(response)) {
            throw new InvalidResultValueException("fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", response});
        }
        JSONObject result = JSON.parseObject(response);
        if (result.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException("fine.api.failed",
                    new String[] {"fine.remote.server.name", result.getString("errorMsg")});
        }
        JSONArray dataArray = result.getJSONArray("data");
        JSONObject resultData = JSON.parseObject(dataArray.get(0).toString());
        Boolean status = resultData.getBooleanValue("status");
        if (Boolean.TRUE.equals(status)) {
            return;
        }

        String errorCode = resultData.getString("errorCode");
        if (StringUtils.isNotBlank(errorCode) && !ErrorCodeEnum.DUPLICATED.getCode().equals(errorCode)) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException("fine.api.failed",
                    new String[] {"fine.remote.server.name", resultData.getString("errorMsg")});
        }
    }

    /**
     * Attaches one position to one department. Unlike creation there is no allowance for a
     * duplicate code: any item status that is not true, including a missing one, fails.
     */
    private void updateDepartmentPosition(String orgUid, String position, String accessToken) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/department/position";
        Map<String, Object> map = new HashMap<>();
        map.put("id", orgUid);
        map.put("add", List.of(position));
        String response = HttpClientUtil.doPut(url, JSON.toJSONString(List.of(map)), setHeaders(accessToken));
        if (StringUtil.isBlank(response)) {
            throw new InvalidResultValueException("fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", response});
        }
        JSONObject result = JSON.parseObject(response);
        if (result.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException("fine.api.failed",
                    new String[] {"fine.remote.server.name", result.getString("errorMsg")});
        }
        JSONArray dataArray = result.getJSONArray("data");
        JSONObject resultData = JSON.parseObject(dataArray.get(0).toString());
        Boolean status = resultData.getBooleanValue("status");
        if (Boolean.TRUE.equals(status)) {
            return;
        }
        logger.error("INTERFACE_CALL_EXCEPTION: " + response);
        throw new APIFailedException("fine.api.failed",
                new String[] {"fine.remote.server.name", resultData.getString("errorMsg")});
    }

    /**
     * Adds and removes roles for one user in a single PUT. userUid is sent under username and is
     * the Uid value derived in parseResponse.
     */
    private void updateUserRole(
            String userUid, Set<String> addRoles, Set<String> removeRoles, String accessToken) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/user/role";
        Map<String, Object> map = new HashMap<>();
        map.put("username", userUid);
        map.put("add", addRoles);
        map.put("remove", removeRoles);
        String response =
                HttpClientUtil.doPut(url, JSON.toJSONString(List.of(map)), setHeaders(accessToken));
        if (StringUtil.isBlank(response)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", response});
        }
        JSONObject result = JSON.parseObject(response);
        if (result.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException(
                    "fine.api.failed",
                    new String[] {"fine.remote.server.name", result.getString("errorMsg")});
        }
        JSONArray dataArray = result.getJSONArray("data");
        JSONObject resultData = JSON.parseObject(dataArray.get(0).toString());
        Boolean status = resultData.getBooleanValue("status");
        if (Boolean.TRUE.equals(status)) {
            return;
        }
        logger.error("INTERFACE_CALL_EXCEPTION: " + response);
        throw new APIFailedException(
                "fine.api.failed",
                new String[] {"fine.remote.server.name", resultData.getString("errorMsg")});
    }

    /**
     * Works like updateUserRole, but the add and remove lists hold department maps, either
     * {department} or {department, post}, serialized as JSON objects.
     */
    private void updateUserDepartment(
            String userUid,
            Set<Map<String, String>> addDeptDatas,
            Set<Map<String, String>> removeDeptDatas,
            String accessToken) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/user/department";
        Map<String, Object> map = new HashMap<>();
        map.put("username", userUid);
        map.put("add", addDeptDatas);
        map.put("remove", removeDeptDatas);
        String response = HttpClientUtil.doPut(url, JSON.toJSONString(List.of(map)), setHeaders(accessToken));
        if (StringUtil.isBlank(response)) {
            throw new InvalidResultValueException("fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", response});
        }
        JSONObject result = JSON.parseObject(response);
        if (result.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + response);
            throw new APIFailedException("fine.api.failed",
                    new String[] {"fine.remote.server.name", result.getString("errorMsg")});
        }
        JSONArray dataArray = result.getJSONArray("data");
        JSONObject resultData = JSON.parseObject(dataArray.get(0).toString());
        Boolean status = resultData.getBooleanValue("status");
        if (Boolean.TRUE.equals(status)) {
            return;
        }
        logger.error("INTERFACE_CALL_EXCEPTION: " + response);
        throw new APIFailedException(
                "fine.api.failed",
                new String[] {"fine.remote.server.name", resultData.getString("errorMsg")});

    }

    /**
     * Used to get the old orgUid list
     *
     * @param operationOptions
     * @return List
     */
    public List<String> getOldDepartmentList(OperationOptions operationOptions) {
        // The prior state comes from the ALL_ATTRIBUTES option, not from the remote server.
        // Without that option the list is empty.
        Set<Attribute> oldAttributes = deserializeBase64Attrs(operationOptions);
        List<String> oldOrgUidList = new ArrayList<>();
        for (Attribute attribute : oldAttributes) {
            String name = attribute.getName();
            if (Organization.NAME.equals(name)) {
                // Only the first Organization attribute is used. Its values are stringified as
                // they are, without the empty-value filter and deduplication that
                // turnAttrForAccount applies to the new list.
                oldOrgUidList =
                        attribute.getValue().stream().map(String::valueOf).collect(Collectors.toList());
                break;
            }
        }
        return oldOrgUidList;
    }

    public List<String> getOldJobInfoList(OperationOptions operationOptions) {
        // Same lookup as getOldDepartmentList, applied to the attrJobInfo attribute, whose values
        // are the JSON job strings that processOldJobInfo parses.
        Set<Attribute> oldAttributes = deserializeBase64Attrs(operationOptions);
        List<String> oldJobInfoList = new ArrayList<>();
        for (Attribute attribute : oldAttributes) {
            String name = attribute.getName();
            if ("attrJobInfo".equals(name)) {
                oldJobInfoList =
                        attribute.getValue().stream().map(String::valueOf).collect(Collectors.toList());
                break;
            }
        }
        return oldJobInfoList;
    }

    /**
     * Older relation handling, used when the job-relation-mode option is not
     * JOB_RELATION_ATTRIBUTE_MODE. On create it binds the position, assigns departments and the
     * role, and returns the new Uid. On update it acts only when departmentPostIds is present and
     * returns null. Every other case, including delete, returns null without making calls.
     */
    @Deprecated(since = "20240830")
    private Uid handleUserRelationData(
            ObjectClass objectClass,
            Class<? extends APIOperation> apiClazz,
            OperationOptions operationOptions,
            Map<String, Object> extendsParams,
            String responseBody,
            JSONObject resultData) {
        if (CreateApiOp.class.isAssignableFrom(apiClazz)) {
            String uid = JSON.parseObject(resultData.getString("data")).getString("id");
            if (StringUtils.isNotBlank(uid)) {
                // The position is created and bound to the first department before the user is
                // assigned, so updateUserOrg can pair the user with that post.
                if (extendsParams.get("position") != null) {
                    createPositionAndOrgRelationship(extendsParams);
                }
                if (ObjectClass.ACCOUNT.equals(objectClass)) {
                    // These values are read from extendsParams because the create body removed
                    // departmentPostIds and position. Nothing is removed on create, hence the
                    // empty list and the null old position.
                    List<String> department = (List<String>) extendsParams.get("departmentPostIds");
                    String accessToken = extendsParams.get("accessToken").toString();
                    Object latestPositions = extendsParams.get("position");
                    updateUserOrg(uid, department, new ArrayList<>(), accessToken, latestPositions, null);
                }
                // roleDescription is used only if createUserRole has to create the role.
                if (extendsParams.get("role") != null) {
                    String role = extendsParams.get("role").toString();
                    String roleDescription = null;
                    if (extendsParams.get("roleDescription") != null) {
                        roleDescription = extendsParams.get("roleDescription").toString();
                    }
                    String accessToken = extendsParams.get("accessToken").toString();
                    createUserRole(uid, role, roleDescription, accessToken, null);
                }
                return new Uid(uid);
            } else {
                throw new InvalidResultValueException(
                        "Fine Connector.result.invalid.parsing.error",
                        new String[] {
                                "Fine Connector.remote.server.name", String.valueOf(responseBody)
                        });
            }
        } else if (UpdateApiOp.class.isAssignableFrom(apiClazz)
                && extendsParams.get("departmentPostIds") != null) {
            // Reached for updates only when departmentPostIds is present. With a default
            // department configured, that key is set whenever any account attribute was mapped.
            if (ObjectClass.ACCOUNT.equals(objectClass)) {
                if (extendsParams.get("position") != null) {
                    createPositionAndOrgRelationship(extendsParams);
                }
                String uid = String.valueOf(extendsParams.get("uid"));
                Set<Attribute> oldAttributes = deserializeBase64Attrs(operationOptions);
                List<String> oldDepartments = new ArrayList<>();
                if (oldAttributes != null) {
                    for (Attribute attribute : oldAttributes) {
                        String name = attribute.getName();
                        if (Organization.NAME.equals(name)) {
                            oldDepartments =
                                    attribute.getValue().stream()
                                            .map(String::valueOf)
                                            .collect(Collectors.toList());
                            break;
                        }
                    }
                }
                List<String> newDepartments = (List<String>) extendsParams.get("departmentPostIds");
                // Departments in the prior list but missing from the new one are removed.
                // Additions are not diffed: updateUserOrg sends the whole new list as additions.
                List<String> removeList = new ArrayList<>();
                for (String oldDepartment : oldDepartments) {
                    if (!newDepartments.contains(oldDepartment)) {
                        removeList.add(oldDepartment);
                    }
                }
                // oldPosition names the department-post pair to remove, and index 0 of each list
                // is taken as the main department. With old position P at main A: new Q at main A
                // removes {A, P}; new Q at main B also removes {A, P}; P moved to main B removes
                // {A, P}; P still at A removes nothing. The pair stays empty when no prior
                // position is known.
                Map<String, String> oldPosition = new HashMap<>();
                if (extendsParams.get("position") != null) {
                    String latestPosition = extendsParams.get("position").toString();
                    String oldPositionName = getOldPositionName(operationOptions);
                    if (StringUtils.isNotBlank(oldPositionName)) {
                        String oldMainOrgOfUser = oldDepartments.get(0);
                        String newMainOrgOfUser = newDepartments.get(0);
                        if (!latestPosition.equals(oldPositionName)) {
                            if (newMainOrgOfUser.equals(oldMainOrgOfUser)) {
                                oldPosition.put("department", newMainOrgOfUser);
                            } else {
                                oldPosition.put("department", oldMainOrgOfUser);
                            }
                            oldPosition.put("post", oldPositionName);
                        } else {
                            if (!newMainOrgOfUser.equals(oldMainOrgOfUser)) {
                                oldPosition.put("department", oldMainOrgOfUser);
                                oldPosition.put("post", oldPositionName);
                            }
                        }
                    }
                }
                // Inside updateUserOrg, the first new department is paired with the current
                // position.
                String accessToken = extendsParams.get("accessToken").toString();
                updateUserOrg(
                        uid,
                        newDepartments,
                        removeList,
                        accessToken,
                        extendsParams.get("position"),
                        oldPosition);
            }
            // A role change adds the new role and removes the prior one read from ALL_ATTRIBUTES.
            // When a description is given, it is written for the new role.
            if (extendsParams.get("role") != null) {
                String uid = String.valueOf(extendsParams.get("uid"));
                Set<Attribute> oldAttributes = deserializeBase64Attrs(operationOptions);
                String oldRole = null;
                if (oldAttributes != null) {
                    for (Attribute attribute : oldAttributes) {
                        String name = attribute.getName();
                        if ("role".equals(name)) {
                            List<Object> value = attribute.getValue();
                            if (!CollectionUtil.isEmpty(value) && null != value.get(0)) {
                                oldRole = value.get(0).toString();
                            }
                            break;
                        }
                    }
                }
                String role = extendsParams.get("role").toString();
                String roleDescription = null;
                if (extendsParams.get("roleDescription") != null) {
                    roleDescription = extendsParams.get("roleDescription").toString();
                }
                String accessToken = extendsParams.get("accessToken").toString();
                createUserRole(uid, role, roleDescription, accessToken, oldRole);
                if (StringUtils.isNotBlank(roleDescription)) {
                    updateUserRoleDescription(role, roleDescription, accessToken);
                }
            } else if (extendsParams.get("roleDescription") != null) {
                // With only a description change, the description is applied to the prior role.
                // Nothing happens when no prior role is known.
                Set<Attribute> oldAttributes = deserializeBase64Attrs(operationOptions);
                String roleDescription = extendsParams.get("roleDescription").toString();
                String oldRole = null;
                if (oldAttributes != null) {
                    for (Attribute attribute : oldAttributes) {
                        String name = attribute.getName();
                        if ("role".equals(name)) {
                            List<Object> value = attribute.getValue();
                            if (!CollectionUtil.isEmpty(value) && null != value.get(0)) {
                                oldRole = value.get(0).toString();
                            }
                            break;
                        }
                    }
                }
                String accessToken = extendsParams.get("accessToken").toString();
                if (StringUtils.isNotBlank(oldRole)) {
                    updateUserRoleDescription(oldRole, roleDescription, accessToken);
                }
            }
            // Update results are never used as the Uid, because update returns its own argument.
            return null;
        }
        return null;
    }


    /**
     * Decodes each Base64 string in the ALL_ATTRIBUTES option back into an Attribute, keeping
     * array order. A missing or empty option yields an empty immutable set, never null. The cast
     * assumes the option holds a String array.
     */
    private Set<Attribute> deserializeBase64Attrs(OperationOptions options) {
        String[] attributeStrArray = (String[]) options.getOptions().get("ALL_ATTRIBUTES");
        if (ArrayUtils.isEmpty(attributeStrArray)) {
            return Collections.emptySet();
        }
        Set<Attribute> allAttributes = new LinkedHashSet<>();
        for (String attributeStr : attributeStrArray) {
            allAttributes.add((Attribute) SerializerUtil.deserializeBase64Object(attributeStr));
        }
        return allAttributes;
    }

    /**
     * Dispatches by object class to the account or organization mapper. Any other class leaves the
     * map unchanged.
     */
    private void turnAttrName(
            ObjectClass objectClass,
            Map<String, Object> remoteObject,
            Attribute attribute,
            Class<? extends APIOperation> apiClazz) {
        if (ObjectClass.ACCOUNT.equals(objectClass)) {
            turnAttrForAccount(remoteObject, attribute);
            // With a default department configured, departmentPostIds is overwritten with that
            // single id after every account attribute, so whatever the Organization attribute
            // mapped is replaced. For example, organizations [A, B] with default D leave [D].
            if (StringUtils.isNotBlank(configuration.getDefaultDpt())) {
                if (UpdateApiOp.class.isAssignableFrom(apiClazz)) {
                    remoteObject.remove("departmentPostIds");
                }
                remoteObject.put(
                        "departmentPostIds", Collections.singletonList(configuration.getDefaultDpt()));
            }
        } else if (ObjectClass.ORGANIZATION.equals(objectClass)) {
            turnAttrForOrganization(remoteObject, attribute);
        }
    }

    /**
     * Name and Parent map to name and pId. Framework attributes named with double underscores at
     * both ends are dropped. Every other attribute passes under its own name as the string form of
     * its first value.
     */
    private void turnAttrForOrganization(Map<String, Object> remoteObject, Attribute attribute) {
        String name = attribute.getName();
        Object value = attribute.getValue().get(0);
        if (Name.NAME.equals(name)) {
            remoteObject.put("name", String.valueOf(value));
        } else if (Parent.NAME.equals(name)) {
            remoteObject.put("pId", String.valueOf(value));
        } else if (name.startsWith("__") && name.endsWith("__")) {
            // other framework attributes are not sent
        } else {
            remoteObject.put(name, String.valueOf(value));
        }
    }

    /**
     * Maps each account attribute to its remote field name. Single-valued fields send only the
     * first value as a string, while the organization and attrJobInfo attributes keep every value.
     */
    private void turnAttrForAccount(Map<String, Object> remoteObject, Attribute attribute) {
        String name = attribute.getName();
        Object value = attribute.getValue().get(0);
        if (Fullname.NAME.equals(name)) {
            remoteObject.put("realName", String.valueOf(value));
        } else if (Name.NAME.equals(name)) {
            remoteObject.put("username", String.valueOf(value));
        } else if (Password.NAME.equals(name)) {
            String password = null;
            // A password not held in a GuardedString is sent as null.
            if (value instanceof GuardedString) {
                password = getPassword((GuardedString) value);
            }
            remoteObject.put("password", password);
        } else if (Organization.NAME.equals(name)) {
            List<String> newOrgIds = new ArrayList<>();
            List<Object> orgIds = attribute.getValue();
            if (!CollectionUtil.isEmpty(orgIds)) {
                // Blank values are dropped and duplicates collapse, keeping first-seen order, so
                // [B, empty, A, B] becomes [B, A]. The order matters because parseResponse and the
                // legacy path treat index 0 specially.
                newOrgIds =
                        orgIds.stream()
                                .filter(ObjectUtils::isNotEmpty)
                                .map(String::valueOf)
                                .distinct()
                                .collect(Collectors.toList());
            }
            remoteObject.put("departmentPostIds", newOrgIds);
        } else if ("phone".equals(name)) {
            // Everything up to and including the first hyphen is cut, so 44-7700 becomes 7700 and
            // 1-2-3 becomes 2-3. Values without a hyphen pass through unchanged.
            if (ObjectUtils.isNotEmpty(value) && value.toString().contains("-")) {
                value = value.toString().substring(value.toString().indexOf("-") + 1);
            }
            remoteObject.put("mobile", String.valueOf(value));
        } else if (Enable.NAME.equals(name)) {
            // This branch is tested before the double-underscore rule, so the enable value is kept
            // whatever form its name has. buildRequestBodyOfUpdateAction and sendRequest read it
            // later.
            remoteObject.put(name, String.valueOf(value));
        } else if ("attrJobInfo".equals(name)){
            // The full value list is kept as strings, one JSON job entry each, for
            // handleUserJobInfoData.
            remoteObject.put(name,attribute.getValue().stream().map(String::valueOf).collect(Collectors.toList()));
        } else if (name.startsWith("__") && name.endsWith("__")) {
            // other framework attributes are not sent
        } else {
            remoteObject.put(name, String.valueOf(value));
        }

    }

    /**
     * Older single-method mapper covering both object classes. Unlike turnAttrName, a configured
     * default department makes it skip the Organization attribute entirely instead of overwriting
     * departmentPostIds.
     */
    @Deprecated(since = "20240830")
    private void turnAttrNameUpdate(
            ObjectClass objectClass, Map<String, Object> remoteObject, Attribute attribute) {
        String name = attribute.getName();
        Object value = attribute.getValue().get(0);
        if (ObjectClass.ACCOUNT.equals(objectClass)) {
            if (Fullname.NAME.equals(name)) {
                remoteObject.put("realName", String.valueOf(value));
            } else if (Name.NAME.equals(name)) {
                remoteObject.put("username", String.valueOf(value));
            } else if (Password.NAME.equals(name)) {
                String password = null;
                if (value instanceof GuardedString) {
                    password = getPassword((GuardedString) value);
                }
                remoteObject.put("password", password);
            } else if (Organization.NAME.equals(name)) {
                if (StringUtils.isNotBlank(configuration.getDefaultDpt())) {
                    return;
                } else {
                    List<String> newOrgIds = new ArrayList<>();
                    List<Object> orgIds = attribute.getValue();
                    if (!CollectionUtil.isEmpty(orgIds)) {
                        newOrgIds =
                                orgIds.stream()
                                        .filter(ObjectUtils::isNotEmpty)
                                        .map(String::valueOf)
                                        .distinct()
                                        .collect(Collectors.toList());
                    }
                    remoteObject.put("departmentPostIds", newOrgIds);
                }
            } else if ("phone".equals(name)) {
                if (ObjectUtils.isNotEmpty(value) && value.toString().contains("-")) {
                    value = value.toString().substring(value.toString().indexOf("-") + 1);
                }
                remoteObject.put("mobile", String.valueOf(value));
            } else if (Enable.NAME.equals(name)) {
                remoteObject.put(name, String.valueOf(value));
            } else if ("attrJobInfo".equals(name)) {
                remoteObject.put(
                        name, attribute.getValue().stream().map(String::valueOf).collect(Collectors.toList()));
            } else if (name.startsWith("__") && name.endsWith("__")) {
                // other framework attributes are not sent
            } else {
                remoteObject.put(name, String.valueOf(value));
            }
        } else if (ObjectClass.ORGANIZATION.equals(objectClass)) {
            if (Name.NAME.equals(name)) {
                remoteObject.put("name", String.valueOf(value));
            } else if (Parent.NAME.equals(name)) {
                remoteObject.put("pId", String.valueOf(value));
            } else if (name.startsWith("__") && name.endsWith("__")) {
                // other framework attributes are not sent
            } else {
                remoteObject.put(name, String.valueOf(value));
            }
        }
    }

    /**
     * Builds the schema once from the user and organization XML resources and caches it. The
     * operation options named after each object class, defined for create, update and delete, are
     * what judgeObjectClass searches. A class without such an option is rejected for every write.
     */
    public Schema getSchema() throws ConfigurationException {
        if (schema == null) {
            SchemaBuilder builder = new SchemaBuilder(FanRuanBIAndReportConnector.class);
            // getResource resolves the name relative to this class's package. A missing file gives
            // a null URL, which is handed to the parser as is.
            URL accountXmlUrl = this.getClass().getResource("user_schema.xml");
            ObjectClassInfoBuilder accountBuilder =
                    ConnectorSchemaFactory.parseXmlAndConvertToInfoBuilder(
                            ObjectClass.ACCOUNT_NAME, accountXmlUrl);
            builder.defineObjectClass(accountBuilder.build());

            URL orgXmlUrl = this.getClass().getResource("organization_schema.xml");
            ObjectClassInfoBuilder orgBuilder =
                    ConnectorSchemaFactory.parseXmlAndConvertToInfoBuilder(
                            ObjectClass.ORGANIZATION_NAME, orgXmlUrl);
            builder.defineObjectClass(orgBuilder.build());

            builder.defineOperationOption(
                    OperationOptionInfoBuilder.build(ObjectClass.ACCOUNT_NAME),
                    CreateOp.class, UpdateOp.class, DeleteOp.class);
            builder.defineOperationOption(
                    OperationOptionInfoBuilder.build(ObjectClass.ORGANIZATION_NAME),
                    CreateOp.class, UpdateOp.class, DeleteOp.class);
            schema = builder.build();
        }
        return schema;
    }

    /**
     * Requests a token with the decrypted client id and secret as headers and an empty POST body.
     * Before returning the token it checks, in order, for status 200, a non-empty body and a
     * data.access_token value.
     */
    public String getAccessToken(
            FanRuanBIAndReportConfiguration fineConnectorConfiguration,
            OperationOptions options,
            Class<? extends APIOperation> apiClazz) {
        Map<String, String> headers = new HashMap<>();
        headers.put("client_id", SecurityUtil.decrypt(fineConnectorConfiguration.getClientId()));
        headers.put("secret", SecurityUtil.decrypt(fineConnectorConfiguration.getSecret()));
        String url = fineConnectorConfiguration.getServerUrl() + "/sp/client/api/token";
        int statusCode = 0;
        String result = null;
        try {
            HttpClientUtil.CustomResponse response = HttpClientUtil.sendPostRequest(url, "", headers, 10000);
            statusCode = response.getHttpStatusCode();
            result = response.getData();
        } catch (Exception e) {
            // Both log lines print result, which is still null when the request itself threw. The
            // option IDs show which enterprise and application the failing call belonged to.
            logger.error(
                    "the {0} operation request body with enterprise ID {1} and application ID {2} is : {3}",
                    apiClazz.getName(),
                    options.getOptions().get(CROP_ID),
                    options.getOptions().get(APP_ID),
                    result);
            logger.error(
                    "the {0} operation response body with enterprise ID {1} and application ID {2} is : {3}",
                    apiClazz.getName(),
                    options.getOptions().get(CROP_ID),
                    options.getOptions().get(APP_ID),
                    result);
            // Cause mapping matches sendRequest, except that the timeout type checked here is the
            // org.apache.http.conn one and the message keys start with fine instead of Fine
            // Connector.
            Throwable cause = e.getCause();
            if ((cause instanceof UnknownHostException) || (cause instanceof ConnectException)) {
                throw new ConnectionFailedException(
                        "fine.connection.address.error", new String[] {url}, cause);
            } else if (cause instanceof SSLException) {
                throw new ConnectionFailedException("fine.connection.ssl.exception", new String[] {url}, cause);
            } else if (cause instanceof org.apache.http.conn.ConnectTimeoutException) {
                throw new ConnectionFailedException(
                        "fine.connection.request.timeout", new String[] {url}, cause);
            } else if (cause instanceof SocketTimeoutException) {
                throw new ConnectionFailedException(
                        "fine.connection.response.timeout",
                        new String[] {"fine.remote.server.name"},
                        cause);
            } else if (cause instanceof SocketException) {
                throw new ConnectionFailedException(
                        "fine.connection.socket.disconnected",
                        new String[] {"fine.remote.server.name"},
                        cause);
            } else {
                throw e;
            }
        }
        // Any status other than 200 fails, even if the body carries a token.
        if (statusCode != 200) {
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", result});
        }
        if (StringUtil.isEmpty(result)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", result});
        }
        JSONObject valueMap = null;
        // Parse failures, such as a plain-text error page, become an invalid-result error carrying
        // the raw reply.
        try {
            JSONObject resultObject = JSON.parseObject(result);
            valueMap = resultObject.getJSONObject("data");
        } catch (Exception e) {
            logger.error("get accessToken failed :" + e.getMessage());
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", result});
        }
        if (valueMap == null || StringUtil.isEmpty(valueMap.getString("access_token"))) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", result});
        }
        return valueMap.getString("access_token");
    }

    /**
     * Sends one department update: every id in addOrganizationIds becomes an add entry, plus one
     * post entry for the first id when latestPositions is not blank. For example, add [D1, D2]
     * with position P gives [{D1}, {D1, P}, {D2}].
     */
    @Deprecated(since = "20240830")
    public void updateUserOrg(
            String userId,
            List<String> addOrganizationIds,
            List<String> removeOrganizationIds,
            String accessToken,
            Object latestPositions,
            Map<String, String> oldPositions) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/user/department";
        List<Object> addOrganizationList = new ArrayList<>();
        Map<String, Object> organizationObject;
        Map<String, Object> params = new HashMap<>();
        if (CollectionUtils.isNotEmpty(addOrganizationIds)) {
            for (int i = 0; i < addOrganizationIds.size(); i++) {
                organizationObject = new HashMap<>();
                organizationObject.put("department", addOrganizationIds.get(i));
                addOrganizationList.add(organizationObject);
                if (latestPositions != null
                        && StringUtils.isNotBlank(latestPositions.toString())
                        && i == 0) {
                    Map<String, Object> postObject = new HashMap<>();
                    postObject.put("department", addOrganizationIds.get(i));
                    postObject.put("post", latestPositions);
                    addOrganizationList.add(postObject);
                }
            }
            params.put("add", addOrganizationList);
        }
        List<Object> removeList = new ArrayList<>();
        // removeOrganizationIds must not be null; callers pass an empty list when nothing is
        // removed.
        if (!removeOrganizationIds.isEmpty()) {
            for (int i = 0; i < removeOrganizationIds.size(); i++) {
                organizationObject = new HashMap<>();
                organizationObject.put("department", removeOrganizationIds.get(i));
                removeList.add(organizationObject);
            }
        }
        // A non-empty old position pair is removed along with the dropped departments.
        if (oldPositions != null && oldPositions.size() != 0) {
            removeList.add(oldPositions);
        }
        // remove is always sent, possibly empty, while add is left out when there is nothing to
        // add.
        params.put("remove", removeList);
        params.put("username", userId);
        List<Object> list = new ArrayList<>();
        list.add(params);
        logger.info(
                "fine app - Call url {0} Interface JSON Message: {1}", url, list);
        String result = HttpClientUtil.doPut(url, JSON.toJSONString(list), setHeaders(accessToken));
        if (StringUtil.isEmpty(result)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", result});
        }
        JSONObject jsonObject = JSON.parseObject(result);
        if (jsonObject.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + result);
            String message = jsonObject.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        JSONObject returnValue = JSON.parseObject(jsonArray.get(0).toString());
        Boolean status = returnValue.getBooleanValue("status");
        // As in parseResponse, a missing status reads as false and fails.
        if (Boolean.FALSE.equals(status)) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + result);
            String message = returnValue.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
    }

    /**
     * Posts the comma-split role names to the role-user endpoint. When data[0] reports status
     * false, it creates the role using the whole role text and the description. It then adds the
     * role to the user and, when oldRole is given, removes that role in the same PUT.
     */
    @Deprecated(since = "20240830")
    public void createUserRole(
            String userId, String role, String roleDescription, String accessToken, String oldRole) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/role/user";
        List<String> roleList = Arrays.asList(role.split(","));
        String result =
                HttpClientUtil.postJson(url, JSON.toJSONString(roleList), setHeaders(accessToken));
        if (StringUtil.isEmpty(result)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", result});
        }
        JSONObject jsonObject = JSON.parseObject(result);
        JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
        // status is compared as text, so only a literal false triggers creation, and a missing
        // status skips it.
        if (data.getString("status") != null) {
            String isCreate = data.getString("status");
            if ("false".equals(isCreate)) {
                String createRoleUrl = configuration.getServerUrl() + "/sp/client/api/v2/role";
                Map<String, String> body = new HashMap<>();
                body.put("name", role);
                body.put("description", roleDescription);
                List<Map<String, String>> list = new ArrayList<>();
                list.add(body);
                String createRoleResult =
                        HttpClientUtil.postJson(createRoleUrl, JSON.toJSONString(list), setHeaders(accessToken));
                // The creation reply is checked only for emptiness, not for an error code.
                if (StringUtil.isEmpty(createRoleResult)) {
                    throw new InvalidResultValueException(
                            "fine.result.invalid.parsing.error",
                            new String[] {"fine.remote.server.name", createRoleResult});
                }
            }
        }
        String createUserRoleUrl = configuration.getServerUrl() + "/sp/client/api/v2/user/role";
        List<Object> bodyList = new ArrayList<>();
        Map<String, Object> body = new HashMap<>();
        body.put("username", userId);
        List<String> list = new ArrayList<>();
        list.add(role);
        body.put("add", list);
        if (null != oldRole) {
            List<String> removeList = new ArrayList<>();
            removeList.add(oldRole);
            body.put("remove", removeList);
        }
        bodyList.add(body);
        logger.info(
                "fine app - Call url {0} Interface JSON Message: {1}",
                createUserRoleUrl, bodyList);
        String createUserRoleResult =
                HttpClientUtil.doPut(createUserRoleUrl, JSON.toJSONString(bodyList), setHeaders(accessToken));
        if (StringUtil.isEmpty(createUserRoleResult)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", result});
        }
        JSONObject createUserRoleJsonObject = JSON.parseObject(createUserRoleResult);
        // Only a top-level errorCode fails the assignment; the item status in data is not
        // inspected.
        if (createUserRoleJsonObject.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + createUserRoleResult);
            String message = createUserRoleJsonObject.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
    }

    /**
     * Updates a role's description by posting the role text as its id to the role endpoint.
     * Because status is read as a primitive, a missing status fails.
     */
    @Deprecated(since = "20240830")
    public void updateUserRoleDescription(String role, String roleDescription, String accessToken) {
        String roleUrl = configuration.getServerUrl() + "/sp/client/api/v2/role";
        Map<String, String> body = new HashMap<>();
        body.put("id", role);
        body.put("description", roleDescription);
        List<Map<String, String>> list = new ArrayList<>();
        list.add(body);
        String roleResult = HttpClientUtil.postJson(roleUrl, JSON.toJSONString(list), setHeaders(accessToken));
        if (StringUtil.isEmpty(roleResult)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", roleResult});
        }
        JSONObject roleJsonObject = JSON.parseObject(roleResult);
        if (roleJsonObject.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + roleResult);
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", roleJsonObject.getString("errorMsg")});
        }
        JSONObject returnValue = roleJsonObject.getJSONArray("data").getJSONObject(0);
        if (!returnValue.getBooleanValue("status")) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + roleResult);
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", returnValue.getString("errorMsg")});
        }
    }

    /**
     * Every API call except the token request authenticates with this single client_token header.
     */
    private Map<String, String> setHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("client_token", token);
        return headers;
    }

    /**
     * Copies the secret characters out through the accessor into a String. A null input yields an
     * empty string.
     */
    private String getPassword(GuardedString enPassword) {
        final StringBuilder sb = new StringBuilder();
        if (enPassword != null) {
            enPassword.access(
                    new GuardedString.Accessor() {
                        @Override
                        public void access(final char[] chars) {
                            sb.append(chars);
                        }
                    });
        }
        return sb.toString();
    }

    /**
     * Older position creation. A DUPLICATED error code is tolerated and the item status is never
     * read, so only a non-duplicate error code fails.
     */
    @Deprecated(since = "20240830")
    public void createPositionIgnoringStatus(String position, String accessToken) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/position";
        Map<String, Object> positionMap = new HashMap<>();
        positionMap.put("name", position);
        List<Object> body = Arrays.asList(positionMap);
        String createPositionResponseResult =
                HttpClientUtil.postJson(url, JSON.toJSONString(body), setHeaders(accessToken));
        if (StringUtil.isBlank(createPositionResponseResult)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", createPositionResponseResult});
        }
        JSONObject createPositionResponseJSONObject = JSON.parseObject(createPositionResponseResult);
        if (createPositionResponseJSONObject.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + createPositionResponseResult);
            String message = createPositionResponseJSONObject.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
        JSONArray jsonArray = createPositionResponseJSONObject.getJSONArray("data");
        JSONObject responseResult = JSON.parseObject(jsonArray.get(0).toString());
        String errorCode = responseResult.getString("errorCode");
        if (StringUtils.isNotBlank(errorCode)
                && !ErrorCodeEnum.DUPLICATED.getCode().equals(errorCode)) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + createPositionResponseResult);
            String message = responseResult.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
    }

    /**
     * Binds one position to one department. Because status is read as a primitive, a missing
     * status becomes a failure.
     */
    @Deprecated(since = "20240830")
    public void bindPositionForDepartment(String positionName, String accessToken, String orgId) {
        String url = configuration.getServerUrl() + "/sp/client/api/v2/department/position";
        List<String> positionList = Collections.singletonList(positionName);
        Map<String, Object> positionMap = new HashMap<>();
        positionMap.put("id", orgId);
        positionMap.put("add", positionList);
        List<Object> body = Arrays.asList(positionMap);
        String createPositionAndOrgRelationshipsResponseResult =
                HttpClientUtil.doPut(url, JSON.toJSONString(body), setHeaders(accessToken));
        if (StringUtil.isEmpty(createPositionAndOrgRelationshipsResponseResult)) {
            throw new InvalidResultValueException(
                    "fine.result.invalid.parsing.error",
                    new String[] {"fine.remote.server.name", createPositionAndOrgRelationshipsResponseResult});
        }
        JSONObject createPositionAndOrgRelationshipsResponseJSONObject =
                JSON.parseObject(createPositionAndOrgRelationshipsResponseResult);
        if (createPositionAndOrgRelationshipsResponseJSONObject.getString("errorCode") != null) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + createPositionAndOrgRelationshipsResponseResult);
            String message = createPositionAndOrgRelationshipsResponseJSONObject.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
        JSONArray jsonArray = createPositionAndOrgRelationshipsResponseJSONObject.getJSONArray("data");
        JSONObject returnValue = JSON.parseObject(jsonArray.get(0).toString());
        Boolean status = returnValue.getBooleanValue("status");
        if (Boolean.FALSE.equals(status)) {
            logger.error("INTERFACE_CALL_EXCEPTION: " + createPositionAndOrgRelationshipsResponseResult);
            String message = returnValue.getString("errorMsg");
            throw new APIFailedException(
                    "fine.api.failed", new String[] {"fine.remote.server.name", message});
        }
    }

    /**
     * Returns the first value of the position attribute from ALL_ATTRIBUTES, or null when it is
     * absent or empty. handleUserRelationData uses it to decide which department-post pair to
     * remove.
     */
    @Deprecated(since = "20240830")
    public String getOldPositionName(OperationOptions operationOptions) {
        Set<Attribute> oldAttributes = deserializeBase64Attrs(operationOptions);
        String oldPositionName = null;
        if (oldAttributes != null) {
            for (Attribute attribute : oldAttributes) {
                String name = attribute.getName();
                if ("position".equals(name)) {
                    List<Object> value = attribute.getValue();
                    if (!CollectionUtil.isEmpty(value) && null != value.get(0)) {
                        oldPositionName = value.get(0).toString();
                    }
                    break;
                }
            }
        }
        return oldPositionName;
    }

    /**
     * Requires position and accessToken in extendsParams and a non-empty departmentPostIds list.
     * The position is bound only to the first department in that list.
     */
    @Deprecated(since = "20240830")
    public void createPositionAndOrgRelationship(Map<String, Object> extendsParams) {
        String position = extendsParams.get("position").toString();
        String accessToken = extendsParams.get("accessToken").toString();
        createPositionIgnoringStatus(position, accessToken);
        List<String> department = (List<String>) extendsParams.get("departmentPostIds");
        bindPositionForDepartment(position, accessToken, department.get(0));
    }
}
