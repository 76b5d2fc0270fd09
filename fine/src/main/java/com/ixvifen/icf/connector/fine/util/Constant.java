/*
 * Collects the string and number constants the connector shares: REST endpoint paths under
 * /sp/client/api, JSON field names, separators for building URLs, and fine.-prefixed message keys
 * for localized errors. Every member is public static final with a literal value, so each is a
 * compile-time constant and the class carries no state.
 */
package com.ixvifen.icf.connector.fine.util;

public class Constant {

    /** 获取accessToken */
    public static final String GET_ACCESS_TOKEN = "/sp/client/api/token";

    /** 新建用户 */
    public static final String ADD_USER = "/sp/client/api/v2/user";

    /** 获取用户信息 */
    public static final String GET_USER = "/sp/client/api/v2/user/detail";

    /** 修改用户信息 */
    public static final String EDIT_USER = "/sp/client/api/v2/user";

    /** 批量修改用户所属组织 */
    public static final String EDIT_USER_DEPT = "/sp/client/api/v2/user/department";

    /** 批量启用或者禁用用户 */
    public static final String ENABLE_OR_DISABLE_USER = "/sp/client/api/v2/user/enable";

    /** 删除用户 */
    public static final String DELETE_USER = "/sp/client/api/v2/user";

    /** 创建部门(根部门传初始ID即可) */
    public static final String ADD_DEPT = "/sp/client/api/v2/department";

    /** 修改部门 */
    public static final String EDIT_DEPT = "/sp/client/api/v2/department";

    /** 删除部门 */
    public static final String DELETE_DEPT = "/sp/client/api/v2/department";

    /** 获取用户角色 */
    public static final String SEARCH_ROLE = "/sp/client/api/v2/role/user";

    /** 创建角色 */
    public static final String CREATE_ROLE = "/sp/client/api/v2/role";

    /** 批量修改用户角色 */
    public static final String UPDATE_USER_ROLE = "/sp/client/api/v2/user/role";

    /** 创建岗位 */
    public static final String CREATE_POSITION = "/sp/client/api/v2/position";

    /** 岗位绑定部门 */
    public static final String POSITION_BIND_DEPARTMENT = "/sp/client/api/v2/department/position";

    /**
     * Attribute names written exactly as the remote API spells its JSON keys, so changing the text
     * changes every key built from them.
     */
    public static final String REALNAME = "realName";
    public static final String NAME = "name";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * The constant name and its text differ: the key it holds is departmentPostIds.
     */
    public static final String DEPARTMENTS = "departmentPostIds";

    public static final String PHONE = "phone";

    public static final String ROLE = "role";
    public static final String ROLE_DESCRIPTION = "roleDescription";

    public static final String POSITION = "position";

    public static final String CONNECTOR_NAME = "Fine Connector";

    public static final String URL = "url";

    public static final String USERID = "userId";

    public static final String DEPARTMENT = "department";

    public static final String ACCESS_TOKEN = "accessToken";

    public static final String MOBILE = "mobile";

    public static final String BODY = "body";

    public static final String TYPE = "type";
    public static final String IS_CREATE_USER = "isCreateUser";
    public static final String IS_UPDATE_USER = "isCreateUser";
    public static final String DATATYPE = "dataType";
    public static final String POST = "post";
    /**
     * TOKEN and ACCESS_TOKEN hold different spellings, access_token and accessToken, so the two
     * are not interchangeable.
     */
    public static final String TOKEN = "access_token";

    /**
     * Keys for the error text, error code and status fields; ERROR_MESSAGE holds errorMsg.
     */
    public static final String ERROR_MESSAGE = "errorMsg";
    public static final String ERROR_CODE = "errorCode";
    public static final String STATUS = "status";

    public static final String DATA = "data";

    public static final String ENABLE = "enable";

    public static final String ID = "id";
    /**
     * Holds the short key pId.
     */
    public static final String PARENT_ID="pId";



    /**
     * Ends with a colon and a space so that text appended after it reads as a message.
     */
    public static final String EXCEPTION_MSG = "INTERFACE_CALL_EXCEPTION: ";

    /**
     * Together with EQUAL_SIGN these can build a query suffix; for example, QUESTION_MARK + TOKEN
     * + EQUAL_SIGN + "abc" gives ?access_token=abc.
     */
    public static final String QUESTION_MARK = "?";

    public static final String EQUAL_SIGN = "=";

    public static final String SEPARATOR_DOLLAR = "$";

    /**
     * Holds the forward slash used between path segments, as in the endpoint paths above.
     */
    public static final String SEPARATOR_BACKSLASH = "/";

    /**
     * Booleans kept as text, for places that compare or send the words true and false.
     */
    public static final String FALSE = "false";

    public static final String TRUE = "true";

    /**
     * An int limit of ten, the only numeric constant in the class.
     */
    public static final int MAX_FAILED_COUNTS = 10;

    /**
     * Starts with a dot, so it forms the tail of a longer key when appended to a prefix.
     */
    public static final String REMOTE_SERVER_NAME = ".remote.server.name";

    /**
     * The message keys from here down share the fine. prefix used by
     * FanRuanBIAndReportConfiguration; PARAMETERS_ARE_MISSING holds the same key that its validate
     * passes to getConnectorMessages().format.
     */
    public static final String INTERFACE_CONNECTION_FAILURE = "fine.interface.connection.failure";

    public static final String INTERFACE_CALL_EXCEPTION = "fine.interface.call.exception";

    public static final String INVALID_CERTIFICATE = "fine.invalid.certificate";

    public static final String PARAMS_FORMAT_ERROR = "fine.params.format.error";

    public static final String OBJECT_TYPE_FAILURE = "fine.object.type.failure";

    public static final String MISSING_ATTRIBUTES = "fine.missing.attributes";

    public static final String PARAMETERS_ARE_MISSING = "fine.parameters.are.missing";

}
