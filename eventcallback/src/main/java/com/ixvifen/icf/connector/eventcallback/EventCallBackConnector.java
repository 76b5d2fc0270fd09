/*
 * Turns create, update and delete requests for accounts and organizations into encrypted,
 * optionally signed JSON event callbacks. Each callback is posted to one configured URL, and the
 * reply becomes a Uid. Every operation runs the same chain: buildRemoteObj, turnAttrName and
 * unifiedHandleOtherAttr map the attributes into a flat map. buildRequestBody then encrypts that
 * map into an envelope tagged with an event type, and sendRequest posts it with a bearer token,
 * mapping network failures to connection exceptions. parseResponseOfProvision checks the reply
 * code and reads the returned id. The configuration and the cached schema are instance state that
 * init sets and dispose clears, so init must run before any operation.
 */
package com.ixvifen.icf.connector.eventcallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ixvifen.icf.common.CollectionUtil;
import com.ixvifen.icf.common.HttpClientUtil;
import com.ixvifen.icf.common.logging.Log;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.common.security.SecurityUtil;
import com.ixvifen.icf.connector.eventcallback.util.DataSyncEventCallbackUtil;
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
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfoBuilder;
import com.ixvifen.icf.framework.common.objects.OperationOptionInfoBuilder;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.Schema;
import com.ixvifen.icf.framework.common.objects.SchemaBuilder;
import com.ixvifen.icf.framework.common.objects.attributes.Enable;
import com.ixvifen.icf.framework.common.objects.attributes.Fullname;
import com.ixvifen.icf.framework.common.objects.attributes.Id;
import com.ixvifen.icf.framework.common.objects.attributes.Lockout;
import com.ixvifen.icf.framework.common.objects.attributes.ManagerId;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Organization;
import com.ixvifen.icf.framework.common.objects.attributes.Parent;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.ixvifen.icf.framework.spi.BaseProvisionConnector;
import com.ixvifen.icf.framework.spi.Configuration;
import com.ixvifen.icf.framework.spi.ConnectorClass;
import com.ixvifen.icf.framework.spi.operations.CreateOp;
import com.ixvifen.icf.framework.spi.operations.DeleteOp;
import com.ixvifen.icf.framework.spi.operations.SchemaOp;
import com.ixvifen.icf.framework.spi.operations.TestOp;
import com.ixvifen.icf.framework.spi.operations.UpdateOp;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * @Desc 事件回调连接器
 */
@ConnectorClass(displayNameKey = "eventCallBack.connector.display", ErrorMessageHandler = ConnectorClass.ErrorMessageHandlerEnum.NEW_ERROR_HANDLER, configurationClass = EventCallBackConfiguration.class)
public class EventCallBackConnector implements BaseProvisionConnector, SchemaOp, TestOp, CreateOp, UpdateOp, DeleteOp {

    /**
     * One static logger shared by all connector instances; every branch that wraps or rethrows an
     * unexpected exception logs it here first.
     */
    private static final Log logger = Log.getLog(EventCallBackConnector.class);

    /**
     * 配置参数
     */
    private EventCallBackConfiguration configuration;

    /**
     * 事件回调 body 中的 业务类型字段
     */
    private static String EVENT_CALL_TYPE = "eventType";

    /**
     * 资源类型
     */
    private Schema schema;

    /**
     * 用于构造远端对象时，过滤掉 ICF 定义的逻辑参数列表，比如 id、锁定状态 等
     */
    private List<String> noPostAttrs = Arrays.asList(Id.NAME, Lockout.NAME);

    /**
     * Returns the field set by init, so it is null before init and after dispose.
     */
    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    @Override
    public void init(Configuration configuration) {

        // The cast assumes the framework passes the EventCallBackConfiguration named in the
        // ConnectorClass annotation; any other type fails here with ClassCastException.
        this.configuration = (EventCallBackConfiguration) configuration;
        // Builds and caches the schema now, because create, update and delete pass the field
        // this.schema to judgeObjectClass instead of calling getSchema.
        this.schema();
    }

    @Override
    public Schema schema() {
        // Delegates to getSchema, which builds the schema on the first call and returns the cached
        // instance afterwards.
        return this.getSchema();
    }

    @Override
    public void dispose() {

        // After both fields are cleared, getSchema would rebuild the schema, but every operation
        // dereferences configuration, so init must run again before reuse.
        this.configuration = null;
        this.schema = null;
    }

    @Override
    public void test() {

        // Validation runs first so a bad configuration is reported before the connectivity check
        // is attempted.
        this.validateConnectorConfig();
        this.testConnectorConfig();

    }

    @Override
    public Uid create(ObjectClass objectClass, Set<Attribute> createAttributes, OperationOptions options) {

        try {

            // A null value (a cleared attribute) is kept here; buildRemoteObj skips it, and its
            // Collectors.toMap throws IllegalStateException if two attributes share a name, which
            // ends up as ConnectorUnKnownException.
            Map<String, List<Object>> createAttributeMap = createAttributes.stream()
                    .collect(HashMap::new, (map, attribute) -> map.put(attribute.getName(), attribute.getValue()), HashMap::putAll);

            // 判断操作对象是否支持该操作
            this.judgeObjectClass(objectClass, CreateApiOp.class, this.schema, "eventCallBack");

            // buildRemoteObj fills this same map in place and returns it, so the reassignment
            // below keeps a single map instance through the chain.
            Map<String, Object> remoteObject = new HashMap<>();

            // 构造创建对象参数
            remoteObject = this.buildRemoteObjectOfCreateAction(objectClass, remoteObject, createAttributes,
                    options, null);

            // 查询token
            String token = this.getToken(options, CreateApiOp.class);

            // 构造请求 BODY
            Map<String, Object> requestBody = new HashMap<>();
            // Afterwards requestBody holds one "BODY" entry with the serialized JSON envelope,
            // which is the only entry sendRequest reads.
            requestBody = this.buildRequestBodyOfCreateAction(objectClass, requestBody, remoteObject, options, null);
            // The empty string only fixes the generic response type for sendRequest; the reply
            // string replaces it.
            String response = "";

            // 向远程系统发起请求
            response = this.sendRequest(objectClass, requestBody, response, CreateApiOp.class, null,
                    options, CollectionUtil.newMap("token", token));

            // 构造返回值
            return this.parseResponseOfProvision(objectClass, response, null, CreateApiOp.class,
                    options, null);


        } catch (Exception e) {
            // ConnectorExceptions raised anywhere in the chain pass through unchanged, including
            // the connection errors from sendRequest and the result errors from
            // parseResponseOfProvision, so the caller keeps the specific message key.
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in the event callback create event");
            // Anything else is logged and wrapped. An example is a NullPointerException from
            // buildRemoteObj when the options carry no APP_ID.
            throw new ConnectorUnKnownException(e);
        }
    }

    /**
     * Returns the Uid read from data.id in the reply, not the uid passed in; the passed uid only
     * supplies the "id" field of the payload.
     */
    @Override
    public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> replaceAttributes, OperationOptions options) {

        try {

            // As in create: a null value is kept, and duplicate names abort the update before any
            // request is sent.
            Map<String, List<Object>> replaceAttributeMap = replaceAttributes.stream()
                    .collect(HashMap::new, (map, attribute) -> map.put(attribute.getName(), attribute.getValue()), HashMap::putAll);

            Map<String, Boolean> replaceAttributeTypeMap = replaceAttributes.stream()
                    .collect(Collectors.toMap(Attribute::getName, Attribute::isMultiValued));

            // 判断操作对象是否支持该操作
            this.judgeObjectClass(objectClass, UpdateApiOp.class, this.schema, "eventCallBack");

            Map<String, Object> remoteObject = new HashMap<>();

            // 构造更新对象参数
            remoteObject = this.buildRemoteObjectOfUpdateAction(objectClass, remoteObject, uid, replaceAttributes,
                    options, null);

            // 查询token
            String token = this.getToken(options, UpdateApiOp.class);

            // 构造请求 BODY
            Map<String, Object> requestBody = new HashMap<>();
            // The event type here is UPDATE_USER for accounts and UPDATE_ORGANIZATION for every
            // other class.
            requestBody = this.buildRequestBodyOfUpdateAction(objectClass, requestBody, remoteObject, options, null);
            String response = "";

            // 向远程系统发起请求
            response = this.sendRequest(objectClass, requestBody, response, UpdateApiOp.class, null,
                    options, CollectionUtil.newMap("token", token));

            // 构造返回值
            return this.parseResponseOfProvision(objectClass, response, uid, UpdateApiOp.class,
                    options, null);

        } catch (Exception e) {
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in the event callback update event");
            throw new ConnectorUnKnownException(e);
        }

    }

    /**
     * The parse result is discarded for deletes, but parseResponseOfProvision still throws when
     * the reply code is not 200, so a rejected delete surfaces as APIFailedException.
     */
    @Override
    public void delete(ObjectClass objectClass, Uid uid, Set<Attribute> attributes, OperationOptions options) {

        try {

            // As in create: a null value is kept, and duplicate names abort the delete before any
            // request is sent.
            Map<String, List<Object>> deleteAttributeMap = attributes.stream()
                    .collect(HashMap::new, (map, attribute) -> map.put(attribute.getName(), attribute.getValue()), HashMap::putAll);

            Map<String, Boolean> deleteAttributeTypeMap = attributes.stream()
                    .collect(Collectors.toMap(Attribute::getName, Attribute::isMultiValued));

            // 判断操作对象是否支持该操作
            this.judgeObjectClass(objectClass, DeleteApiOp.class, this.schema, "eventCallBack");

            Map<String, Object> remoteObject = new HashMap<>();

            // 构造删除对象参数
            remoteObject = this.buildRemoteObjectOfDeleteAction(objectClass, remoteObject, uid,
                    attributes, options, null);

            // 查询token
            String token = this.getToken(options, DeleteApiOp.class);

            // 构造请求 BODY
            Map<String, Object> requestBody = new HashMap<>();
            // The delete event type is chosen the same way: DELETE_USER for accounts,
            // DELETE_ORGANIZATION otherwise.
            requestBody = this.buildRequestBodyOfDeleteAction(objectClass, requestBody, remoteObject, options, null);
            String response = "";

            // 向远程系统发起请求
            response = this.sendRequest(objectClass, requestBody, response, DeleteApiOp.class, null,
                    options, CollectionUtil.newMap("token", token));

            // 构造返回值
            this.parseResponseOfProvision(objectClass, response, uid, DeleteApiOp.class, options, null);

        } catch (Exception e) {
            if (e instanceof ConnectorException) {
                throw (ConnectorException) e;
            }
            logger.error(e, "An unknown exception occurred in the event callback delete event");
            throw new ConnectorUnKnownException(e);
        }
    }

    /**
     * 校验配置信息
     */
    @Override
    public void validateConnectorConfig() throws ConfigurationException {

        // The rules being checked live in EventCallBackConfiguration.validate; this method adds
        // none of its own.
        configuration.validate();
    }

    /**
     * 测试配置信息
     */
    @Override
    public void testConnectorConfig() throws ConfigurationException, ConnectionFailedException, InvalidResultValueException, PermissionDeniedException, APIFailedException {


    }

    /**
     * 获取schema String接口信息
     */
    @Override
    public Schema getSchema() throws ConfigurationException {

        try {
            // The schema is built lazily once and cached until dispose clears the field.
            if (null == this.schema) {
                SchemaBuilder builder = new SchemaBuilder(EventCallBackConnector.class);

                // build ic ObjectClass
                ObjectClassInfoBuilder objectClassInfoBuilder = new ObjectClassInfoBuilder();

                // build ic OperationOption
                builder.defineObjectClass(objectClassInfoBuilder.build());
                // Besides that object class info, which is built with no attributes, the schema
                // registers the account and organization option infos for the create, update and
                // delete operations.
                builder.defineOperationOption(OperationOptionInfoBuilder.build(ObjectClass.ACCOUNT_NAME),
                        CreateOp.class, UpdateOp.class, DeleteOp.class);
                builder.defineOperationOption(OperationOptionInfoBuilder.build(ObjectClass.ORGANIZATION_NAME),
                        CreateOp.class, UpdateOp.class, DeleteOp.class);
                this.schema = builder.build();
            }

        } catch (Exception e) {
            logger.error(e, "An error occurred while getting the schema");
            // Any build failure becomes a ConfigurationException carrying only the message key;
            // the cause is logged above but not attached.
            throw new ConfigurationException("eventCallBack.schema.error");
        }

        // On success this is the cached instance, the same object returned by every later call
        // until dispose.
        return this.schema;
    }

    /**
     * 目标系统创建动作，构造目标对象参数
     * <p>
     * 实现说明：
     * <p>
     * 1、将ICF的属性转换成远程系统的目标对象RemoteObject。
     * 2、目标系统创建的对象分两种：“账户”和“组织机构”，通过{@code objectClass}来区分两种类型。
     *
     * @param objectClass         ICF的对象类型
     * @param remoteObj           目标系统创建动作提交的对象参数
     * @param createAttributes    IAM提交的创建对象属性
     * @param operationOptions    操作设置信息
     * @param extendsParams       扩展信息
     * @param <RMO>               请求参数类型
     * @return 目标对象参数
     * @throws InvalidAttributeValueException 无效的参数值
     */
    @Override
    public <RMO> RMO buildRemoteObjectOfCreateAction(ObjectClass objectClass, RMO remoteObj,
                                                     Set<Attribute> createAttributes, OperationOptions operationOptions, Map<String, Object> extendsParams)
            throws InvalidAttributeValueException {

        // The cast requires callers to pass a Map<String, Object>. buildRemoteObj fills that same
        // map, so the argument and the return value are one object.
        Map<String, Object> remoteObject = buildRemoteObj(objectClass, createAttributes, operationOptions,
                extendsParams, (Map<String, Object>) remoteObj);

        logger.info("End the remoteObject data build and the create object is " + objectClass.getObjectClassValue());
        return (RMO) remoteObject;
    }

    /**
     * 目标系统更新动作，构造目标对象参数
     * <p>
     * 实现说明：
     * <p>
     * 1、将ICF的属性转换成远程系统的目标对象RemoteObject；该操作与创建操作共享。
     * 2、需要将{@link Uid}参数添加到RemoteObject对象中进行操作。
     *
     * @param objectClass         ICF待操作的对象类型
     * @param remoteObj           目标系统执行动作提交的对象参数
     * @param uid                 远端对象唯一标识
     * @param replaceAttributes   待修改的属性列表
     * @param operationOptions    操作设置信息
     * @param extendsParams       扩展信息
     * @param <RMO>               请求参数类型
     * @return 目标对象
     * @throws InvalidAttributeValueException 无效的参数值
     */
    @Override
    public <RMO> RMO buildRemoteObjectOfUpdateAction(ObjectClass objectClass, RMO remoteObj, Uid uid,
                                                     Set<Attribute> replaceAttributes, OperationOptions operationOptions, Map<String, Object> extendsParams)
            throws InvalidAttributeValueException {

        // Attribute mapping runs before the uid is written under "id". The uid's first value
        // therefore overrides any "id" key that a custom attribute produced through
        // unifiedHandleOtherAttr.
        Map<String, Object> remoteObject = buildRemoteObj(objectClass, replaceAttributes, operationOptions,
                extendsParams, (Map<String, Object>) remoteObj);
        //目标应用id
        remoteObject.put("id", uid.getValue().get(0));
        logger.info("End the remoteObject data build and the update object is " + objectClass.getObjectClassValue());
        return (RMO) remoteObject;
    }

    /**
     * 目标系统删除动作，构造目标对象参数
     * <p>
     * 实现说明：
     * <p>
     * 1、将ICF的属性转换成远程系统的目标对象RemoteObject；该操作与创建和更新操作共享。
     * 2、需要将{@link Uid}参数添加到RemoteObject对象中进行操作。
     *
     * @param objectClass         ICF待操作的对象类型
     * @param remoteObj           目标系统执行动作提交的对象参数
     * @param uid                 远端对象唯一标识
     * @param deleteAttributes    IAM提交的删除对象属性
     * @param operationOptions    操作设置信息
     * @param extendsParams       扩展信息
     * @param <RMO>               请求参数类型
     * @return 目标对象
     * @throws InvalidAttributeValueException 无效的参数值
     */
    @Override
    public <RMO> RMO buildRemoteObjectOfDeleteAction(ObjectClass objectClass, RMO remoteObj, Uid uid,
                                                     Set<Attribute> deleteAttributes, OperationOptions operationOptions, Map<String, Object> extendsParams)
            throws InvalidAttributeValueException {

        // The mapping is the same as for update, and the uid's first value is again written under
        // "id" after it.
        Map<String, Object> remoteObject = buildRemoteObj(objectClass, deleteAttributes, operationOptions,
                extendsParams, (Map<String, Object>) remoteObj);
        //目标应用id
        remoteObject.put("id", uid.getValue().get(0));
        // The login name and full name keys are removed after mapping, so the delete payload
        // carries the id and any other mapped fields but neither of these two.
        remoteObject.remove("username");
        remoteObject.remove("name");
        logger.info("End the remoteObject data build and the delete object is " + objectClass.getObjectClassValue());
        return (RMO) remoteObject;
    }

    /**
     * 获取配置中的接口调用凭证
     *
     * @param options               操作设置信息
     * @param apiClazz              请求接口类型
     * @return 认证参数|调用凭证
     * @throws ConfigurationException       服务配置错误
     * @throws ConnectionFailedException    服务连接错误
     * @throws InvalidResultValueException  目标系统出错
     * @throws PermissionDeniedException    无操作权限错误|无效的凭证
     * @throws APIFailedException           接口调用错误
     */
    @Override
    public String getToken(OperationOptions options, Class<? extends APIOperation> apiClazz)
            throws ConfigurationException, ConnectionFailedException, InvalidResultValueException,
            PermissionDeniedException, APIFailedException {

        // The token is decrypted on every call. An unset token yields null, which sendRequest
        // concatenates into the Authorization header as the text "null".
        return this.guardedStringDecrypt(this.configuration.getToken());
    }

    /**
     * 构造目标系统动作的完整请求参数
     * <p>
     * 将对象参数加密后组装成请求内容，放入 BODY 中
     *
     * @param objectClass         ICF待操作的对象类型
     * @param requestBody         基于{@link Map}构造的请求参数包
     * @param remoteObj           目标系统执行动作提交的对象参数
     * @param <RMO>               目标对象类型
     * @param <RQB>               请求参数类型
     * @return 请求参数包
     * @throws ConfigurationException 服务配置错误
     */
    @Override
    public <RMO, RQB> RQB buildRequestBodyOfCreateAction(ObjectClass objectClass, RQB requestBody,
                                                         RMO remoteObj, OperationOptions operationOptions,
                                                         Map<String, Object> extendsParams) throws ConfigurationException {

        Map<String, Object> params = (Map<String, Object>) remoteObj;

        // Example: ObjectClass.ACCOUNT gives CREATE_USER, and any other class, including
        // ORGANIZATION, gives CREATE_ORGANIZATION.
        String eventType = objectClass.equals(ObjectClass.ACCOUNT) ? "CREATE_USER" : "CREATE_ORGANIZATION";

        // The event type goes into the envelope's eventType field and is also one of the inputs to
        // the signature.
        return (RQB) buildRequestBody(eventType, params, (Map<String, Object>) requestBody);
    }

    /**
     * 构造目标系统动作的完整请求参数
     * <p>
     * 将对象参数加密后组装成请求内容，放入 BODY 中
     *
     * @param objectClass         ICF待操作的对象类型
     * @param requestBody         基于{@link Map}构造的请求参数包
     * @param remoteObj           目标系统执行动作提交的对象参数
     * @param <RMO>               目标对象类型
     * @param <RQB>               请求参数类型
     * @return 请求参数包
     * @throws ConfigurationException 服务配置错误
     */
    @Override
    public <RMO, RQB> RQB buildRequestBodyOfUpdateAction(ObjectClass objectClass, RQB requestBody,
                                                         RMO remoteObj, OperationOptions operationOptions,
                                                         Map<String, Object> extendsParams) throws ConfigurationException {

        Map<String, Object> params = (Map<String, Object>) remoteObj;

        // Same choice as create: only ACCOUNT maps to the user event, and every other class maps
        // to the organization event.
        String eventType = objectClass.equals(ObjectClass.ACCOUNT) ? "UPDATE_USER" : "UPDATE_ORGANIZATION";

        return (RQB) buildRequestBody(eventType, params, (Map<String, Object>) requestBody);
    }

    /**
     * 构造目标系统动作的完整请求参数
     * <p>
     * 将对象参数加密后组装成请求内容，放入 BODY 中
     *
     * @param objectClass         ICF待操作的对象类型
     * @param requestBody         基于{@link Map}构造的请求参数包
     * @param remoteObj           目标系统执行动作提交的对象参数
     * @param <RMO>               目标对象类型
     * @param <RQB>               请求参数类型
     * @return 请求参数包
     * @throws ConfigurationException 服务配置错误
     */
    @Override
    public <RMO, RQB> RQB buildRequestBodyOfDeleteAction(ObjectClass objectClass, RQB requestBody,
                                                         RMO remoteObj, OperationOptions operationOptions,
                                                         Map<String, Object> extendsParams) throws ConfigurationException {

        Map<String, Object> params = (Map<String, Object>) remoteObj;

        // As with create and update, any class other than ACCOUNT is reported as an organization
        // event.
        String eventType = objectClass.equals(ObjectClass.ACCOUNT) ? "DELETE_USER" : "DELETE_ORGANIZATION";

        return (RQB) buildRequestBody(eventType, params, (Map<String, Object>) requestBody);
    }

    /**
     * 向目标应用发送请求
     * <p>
     * 实现说明:
     * 1、将认证参数（Token）设置到请求头部（header)中。
     * 2、失败的情况，将异常转换成ICF异常，便于IAM接收指定的异常类型。
     *
     * @param objectClass         ICF待操作的对象类型
     * @param requestBody         基于{@link Map}构造的请求参数包
     * @param responseBody        响应的返回值
     * @param apiClazz            请求接口
     * @param attributeMap        执行动作的条件属性
     * @param operationOptions    操作设置信息
     * @param extendsParams       扩展信息
     * @param <RQB>               请求参数类型
     * @param <RPB>               返回值类型
     * @return 返回对象
     * @throws ConfigurationException 服务配置错误
     * @throws ConnectionFailedException 服务错误
     */
    @SneakyThrows
    @Override
    public <RQB, RPB> RPB sendRequest(ObjectClass objectClass, RQB requestBody,
                                      RPB responseBody, Class apiClazz, Map<String, List<Object>> attributeMap,
                                      OperationOptions operationOptions, Map<String, Object> extendsParams)
            throws ConfigurationException, ConnectionFailedException {

        // Expects the map built by buildRequestBody; only its "BODY" string is sent.
        final Map<String, Object> request = (Map<String, Object>) requestBody;

        Map<String, String> header = new HashMap<>();

        // extendsParams must carry a "token" entry, which create, update and delete supply through
        // CollectionUtil.newMap. A null extendsParams would throw here.
        header.put("Authorization", "Bearer " + extendsParams.get("token"));

        // The body is already serialized JSON text, so no further conversion happens before
        // posting.
        final String body = (String) request.get("BODY");

        try {
            // Posts the envelope as JSON to the configured info URL and returns the raw reply.
            // Whether the call succeeded is decided later by the code field, not here.
            String result = HttpClientUtil.postJson(this.configuration.getInfoURL(), body, header);
            logger.info("The target system response:" + result);
            return (RPB) result;

        } catch (Exception e) {
            // The cause is classified, or the caught exception itself when it has none.
            // ConnectException is checked before the SocketException branch because it is a
            // subclass of SocketException; moving that branch down would report refused
            // connections as socket disconnects instead of address errors.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // NoHttpResponseException is matched by exact canonical class name, so only that class
            // itself lands in this branch and not subclasses of it.
            if ((cause instanceof UnknownHostException) ||
                    (cause instanceof ConnectException) ||
                    (cause.getClass().getCanonicalName().equals(NoHttpResponseException.class.getCanonicalName()))) {
                // Address-level failures pass the configured URL as the message argument; the
                // timeout and socket cases further down pass a server-name message key instead.
                throw new ConnectionFailedException("eventCallBack.connection.address.error",
                        new String[]{this.configuration.getInfoURL()}, cause);

            } else if (cause instanceof SSLException) {
                throw new ConnectionFailedException("eventCallBack.connection.ssl.exception",
                        new String[]{this.configuration.getInfoURL()}, cause);

            } else if (cause instanceof ConnectTimeoutException) {
                // A ConnectTimeoutException means the connection could not be established and is
                // reported as a request timeout. A SocketTimeoutException, handled next, is
                // reported as a response timeout.
                throw new ConnectionFailedException("eventCallBack.connection.request.timeout",
                        new String[]{this.configuration.getInfoURL()}, cause);

            } else if (cause instanceof SocketTimeoutException) {
                throw new ConnectionFailedException("eventCallBack.connection.response.timeout",
                        new String[]{"eventCallBack.remote.server.name"}, cause);

            } else if (cause instanceof SocketException) {
                throw new ConnectionFailedException("eventCallBack.connection.socket.disconnected",
                        new String[]{"eventCallBack.remote.server.name"}, cause);

            } else {
                // Unclassified causes are rethrown as they are; @SneakyThrows lets a checked cause
                // escape without a declaration. The calling operation then wraps any
                // non-ConnectorException as ConnectorUnKnownException.
                throw cause;
            }
        }
    }

    /**
     * 对请求接口的返回值进行解析和校验，非删除操作时返回创建的对象id(Uid)。
     *
     * 实现说明：
     *
     * 返回 code,code非正常时抛出异常
     *
     * 用请求者指定的密钥解密返回data数据
     *
     * @param objectClass         ICF待操作的对象类型
     * @param responseBody        响应的返回值
     * @param parseObject         解析对象
     * @param apiClazz            请求接口
     * @param operationOptions    操作设置信息
     * @param extendsParams       扩展信息
     * @param <RPB>               返回值类型
     * @param <O>                 解析对象
     * @return 解析对象
     * @throws AlreadyExistsException 对象已存在
     * @throws ObjectNotExistsException 对象不存在
     * @throws InvalidResultValueException 返回对象错误
     * @throws PermissionDeniedException 操作权限拒绝
     * @throws APIFailedException 接口失败
     */
    @Override
    public <RPB, O> O parseResponseOfProvision(ObjectClass objectClass, RPB responseBody, O parseObject,
                                               Class<? extends APIOperation> apiClazz, OperationOptions operationOptions,
                                               Map<String, Object> extendsParams)
            throws AlreadyExistsException, ObjectNotExistsException, InvalidResultValueException,
            PermissionDeniedException, APIFailedException {
        final String result = (String) responseBody;

        // A null or whitespace-only reply is rejected before parsing; String.valueOf keeps a null
        // reply printable as "null" in the message arguments.
        if (StringUtils.isBlank(result)) {
            throw new InvalidResultValueException("eventCallBack.result.invalid.parsing.error",
                    new String[]{"eventCallBack.remote.server.name", String.valueOf(result)});
        }

        JSONObject response = null;
        try {
            // Non-JSON text, or JSON that is not an object, fails here and is reported with the
            // same parsing message key as a blank reply.
            response = JSON.parseObject(result);
        } catch (Exception e) {
            logger.error(e, "parse response data error!");
            throw new InvalidResultValueException("eventCallBack.result.invalid.parsing.error",
                    new String[]{"eventCallBack.remote.server.name", String.valueOf(result)});
        }

        // getString turns a numeric code into text, so both 200 and "200" pass the check below.
        // Any other value fails it, and so does a missing code.
        String returnCode = response.getString("code");

        // returnCode 不为正常则抛出异常，并返回失败原因
        if (!"200".equals(returnCode)) {
            // The whole parsed reply is passed as a message argument, so the remote side's error
            // details reach the caller.
            throw new APIFailedException("eventCallBack.api.failed",
                    new String[]{"eventCallBack.remote.server.name", String.valueOf(response)});
        }

        JSONObject responseData = null;

        // 如果设置了key,则需要使用key进行解密data
        if (this.configuration.getKey() != null) {

            // The data field is decrypted only when a key is configured and it decrypts to
            // non-blank text. Otherwise data is read as plain JSON by one of the two parse calls
            // further down.
            String key = this.guardedStringDecrypt(this.configuration.getKey());

            if (StringUtils.isNotBlank(key)) {
                try {
                    // The anonymous TypeReference has the util deserialize the decrypted text into
                    // a JSONObject, using the same configured algorithm that buildRequestBody uses
                    // to encrypt.
                    responseData = DataSyncEventCallbackUtil.decrypt(response.getString("data"), key, new TypeReference<JSONObject>() {
                    }, this.configuration.getEncryptAlgorithm());

                } catch (Exception e) {
                    logger.error(e, "Failed to decryption or deserialization of the JSON as response data object\uff1a" + responseData);
                    // Decryption or deserialization failures keep the original exception as the
                    // cause and pass the raw data string as a message argument.
                    throw new InvalidResultValueException("eventCallBack.result.decrypt.error",
                            new String[]{"eventCallBack.remote.server.name", String.valueOf(response.getString("data"))}, e);
                }
            } else {
                // Example: for {"code":200,"data":{"id":"42"}}, getString("data") returns the
                // nested object's JSON text, which parses back into an object with id "42".
                responseData = JSON.parseObject(response.getString("data"));
            }

        } else {
            responseData = JSON.parseObject(response.getString("data"));
        }

        // 不是删除类型的操作，则根据返回数据构造目标UID
        if (!DeleteApiOp.class.isAssignableFrom(apiClazz)) {
            // For create and update, either a null data object or a blank id is an invalid result.
            // With the example reply above, the method returns new Uid("42").
            if (null != responseData) {
                String uid = responseData.getString("id");
                if (StringUtils.isNotBlank(uid)) {
                    return (O) new Uid(uid);

                }
            }
            throw new InvalidResultValueException("eventCallBack.result.invalid.parsing.error",
                    new String[]{"eventCallBack.remote.server.name", String.valueOf(response)});
        }
        // Deletes return null; for them only the code check above has effect.
        return null;
    }

    /**
     * 构造远程对象
     *
     * @param objectClass         ICF待操作的对象类型
     * @param attributes          IAM提交的对象属性
     * @param operationOptions    操作设置信息
     * @param extendsParams       扩展信息
     * @return 目标对象
     */
    public Map<String, Object> buildRemoteObj(ObjectClass objectClass, Set<Attribute> attributes,
                                              OperationOptions operationOptions, Map<String, Object> extendsParams,
                                              Map<String, Object> remoteObject) {

        // APP_ID must be present in the operation options, otherwise toString throws and the
        // calling operation wraps the error. The value is used only to decide how
        // unifiedHandleOtherAttr names custom attributes.
        String appId = operationOptions.getOptions().get("APP_ID").toString();

        //所有属性转map
        Map<String, Attribute> attributeMap = attributes.stream()
                .collect(Collectors.toMap(Attribute::getName, Function.identity()));

        // HashMap iteration order is unspecified. It matters only when two attributes write the
        // same key, for example a custom attribute named username alongside the Name attribute.
        for (Map.Entry<String, Attribute> entry : attributeMap.entrySet()) {
            String attributeName = entry.getKey();
            Attribute attribute = entry.getValue();

            List<Object> attributeValue = attribute.getValue();

            boolean isMultiValued = attribute.isMultiValued();

            //在无属性值的情况下直接跳过此属性处理
            if (null == attributeValue || attributeValue.isEmpty() || null == attributeValue.get(0)) {
                // Attributes whose value list is null, empty or starts with null are left out of
                // the payload rather than sent as null. This also guarantees that the get(0) calls
                // in turnAttrName have a non-null element.
                continue;
            }

            // The return value is ignored because turnAttrName writes directly into remoteObject.
            turnAttrName(objectClass, remoteObject, attributeName, attributeValue, appId, isMultiValued);

        }
        return remoteObject;
    }

    private Map<String, Object> buildRequestBody(String eventType, Map<String, Object> params,
                                                 Map<String, Object> requestBody) {
        // The envelope holds nonce, timestamp, eventType, the encrypted data and an optional
        // signature; the params never appear in clear text.
        JSONObject jsonObject = new JSONObject();

        // 获取随机数
        String nonce = DataSyncEventCallbackUtil.generate(16);
        // A new nonce is generated for each request, and both it and the timestamp are included in
        // the signature below.
        jsonObject.put("nonce", nonce);

        // 时间戳
        Long timestamp = System.currentTimeMillis();
        // Milliseconds since the epoch, taken once and reused for the signature so both carry the
        // same value.
        jsonObject.put("timestamp", timestamp);

        // eventtype
        jsonObject.put(EVENT_CALL_TYPE, eventType);

        String encryptRequestData = "";
        // 对params进行加密，加密用的 key 用 请求者指定的密钥
        try {
            // Encryption always runs with the configured key and algorithm. Any failure, including
            // one from decrypting the key, becomes a ConfigurationException with the encrypt
            // message key.
            encryptRequestData = DataSyncEventCallbackUtil.encrypt(
                    params,
                    guardedStringDecrypt(this.configuration.getKey()),
                    this.configuration.getEncryptAlgorithm()
            );

            jsonObject.put("data", encryptRequestData);
        } catch (Exception e) {
            logger.error(e, "Encrypt data failed!");
            throw new ConfigurationException("eventCallBack.configuration.encrypt.error", e);
        }

        // 如果请求者设置了签名key，则计算签名信息并添加到请求体；签名使用 nonce、timestamp、eventType 和加密后的数据
        try {
            // guardedStringDecrypt returns null for an unset sign key, and the check below treats
            // that the same as an empty key, so no signing happens.
            String signKey = this.guardedStringDecrypt(this.configuration.getSignKey());

            if (signKey != null && !signKey.isEmpty()) {
                String signature = DataSyncEventCallbackUtil.signature(signKey, nonce, timestamp, eventType, encryptRequestData);
                // Without a sign key the envelope has no signature field at all rather than an
                // empty one.
                jsonObject.put("signature", signature);
            }
        } catch (Exception e) {
            logger.error(e, "Signature failed!");
            // Signing failures become a ConfigurationException with the sign message key, which
            // create, update and delete rethrow only if it is a ConnectorException.
            throw new ConfigurationException("eventCallBack.configuration.sign.error", e);
        }

        // The envelope is serialized once here; sendRequest posts exactly this string.
        requestBody.put("BODY", jsonObject.toJSONString());
        return requestBody;
    }

    /**
     * 获取ICF处理过的明文. <br>
     * <p>
     * 将{@code GuardedString}的明文字符数组追加到字符串中。
     *
     * @param enPassword {@code GuardedString}类型
     * @return 明文字符串
     */
    private String getPassword(GuardedString enPassword) {
        // A null GuardedString yields an empty string here, not null.
        StringBuilder sb = new StringBuilder();
        if (enPassword != null) {
            // access hands the clear characters to the callback, and appending copies them into
            // the builder, which is then returned as a String.
            enPassword.access(clearChars -> {
                //将密码从GuardedString转化为字符串
                sb.append(clearChars);
            });
        }
        return sb.toString();
    }

    /**
     * GuardedString解码,若输入参数为空，则返回空
     *
     * @param guardedString 加密实体类
     * @return 解码后的字符串
     */
    private String guardedStringDecrypt(GuardedString guardedString) {
        // A null input stays null rather than becoming an empty string, which is what lets callers
        // tell an unset secret apart.
        return guardedString != null ? SecurityUtil.decrypt(guardedString) : null;
    }

    /**
     * 将ICF属性转换为远程对象中的字段
     */
    private Map<String, Object> turnAttrName(ObjectClass objectClass, Map<String, Object> remoteObject, String attrName,
                                             List<Object> attributeValue, String appId,
                                             boolean isMultiValued) {

        //单值属性 取第一个
        Object firstValue = attributeValue.get(0);

        // Id and Lockout values are dropped for every object class before any mapping.
        if (noPostAttrs.contains(attrName)) {
            return remoteObject;
        }

        if (ObjectClass.ACCOUNT.equals(objectClass)) {
            if (Password.NAME.equals(attrName)) {

                if (!this.configuration.getIsSyncPwd()) {
                    // When password sync is off, returning here only skips the password: the
                    // caller ignores the null, and the other attributes still map.
                    return null;
                }

                String password = null;
                // A password value that is not a GuardedString is sent as null under the
                // "password" key.
                if (firstValue != null && firstValue instanceof GuardedString) {
                    password = getPassword((GuardedString) firstValue);
                }

                remoteObject.put("password", password);

            } else if (Enable.NAME.equals(attrName)) {

                // Example: "true" gives disabled false, while "false", "yes" or "1" give disabled
                // true, because Boolean.valueOf accepts only a case-insensitive "true".
                remoteObject.put("disabled", !Boolean.valueOf(firstValue.toString()));

            } else if (Organization.NAME.equals(attrName)) {

                List<String> newOrgIds = new ArrayList<>();
                String mainDept = null;

                if (!CollectionUtil.isEmpty(attributeValue)) {
                    // Example: ["d2", "", "d1", "d2"] gives organizationIds ["d2", "d1"] and
                    // organizationId "d2". Because String.valueOf is applied before the filter, a
                    // null element becomes "null" and is kept.
                    newOrgIds = attributeValue.stream()
                            .filter(orgId -> StringUtils.isNotEmpty(String.valueOf(orgId)))
                            .map(String::valueOf).distinct().collect(Collectors.toList());

                    if (newOrgIds.size() > 0) {
                        // The first distinct non-empty id is taken as the main department.
                        mainDept = newOrgIds.get(0);
                    }
                }

                //所有的部门id
                remoteObject.put("organizationIds", newOrgIds);
                //第一个部门 默认作为主部门
                remoteObject.put("organizationId", mainDept);

            } else if (Name.NAME.equals(attrName)) {
                //username
                remoteObject.put("username", firstValue.toString());
            } else if (Fullname.NAME.equals(attrName)) {

                //姓名
                remoteObject.put("name", firstValue.toString());

            } else if (ManagerId.NAME.equals(attrName)) {
                //经理id
                remoteObject.put("attrManagerId", firstValue.toString());
            } else {
                // Any account attribute without a specific mapping, including custom ones, is
                // handled by the generic naming rule.
                unifiedHandleOtherAttr(attrName, attributeValue, appId, remoteObject, isMultiValued);
            }
        } else if (ObjectClass.ORGANIZATION.equals(objectClass)) {
            // Organizations map only Enable and Parent specially, so their name and full name go
            // through the generic handler. Object classes other than account and organization
            // write nothing here.
            if (Enable.NAME.equals(attrName)) {

                remoteObject.put("disabled", !Boolean.valueOf(firstValue.toString()));

            } else if (Parent.NAME.equals(attrName)) {
                // The first value is sent as text under parentId, and any further values are
                // ignored.
                remoteObject.put("parentId", firstValue.toString());
            } else {
                unifiedHandleOtherAttr(attrName, attributeValue, appId, remoteObject, isMultiValued);
            }
        }
        return remoteObject;
    }

    /**
     * @Desc 统一处理其它属性的逻辑
     */
    private void unifiedHandleOtherAttr(String attrName, List<Object> value, String appId,
                                        Map<String, Object> data, boolean isMultiValued) {
        String name = null;
        // 内置属性及指定应用的属性名去掉下划线并转小写
        if (attrName.startsWith("__") && attrName.endsWith("__")) {
            // Example: "__LAST_LOGIN__" becomes "lastlogin", because every underscore is removed
            // before lowercasing.
            name = attrName.replace("_", "").toLowerCase();
        } else {
            // When appId is exactly "YOUR_APP_ID", other names are normalized the same way, for
            // example "employee_no" becomes "employeeno"; for any other appId the name is kept
            // unchanged.
            name = "YOUR_APP_ID".equals(appId) ? attrName.replace("_", "").toLowerCase() : attrName;
        }

        if (isMultiValued) {
            // A multi-valued attribute stores its whole list, while a single-valued one stores
            // only its first value, so extra values on it are dropped.
            data.put(name, value);
        } else {
            data.put(name, value.get(0));
        }
    }
}
