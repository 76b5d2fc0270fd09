/*
 * Tests EventCallBackConnector end to end against a receiver built on the JDK HTTP server and
 * bound to a free loopback port. Each test builds a connector through connector(...), which also
 * stores the key and algorithm so that ok() and sent() encrypt replies and decrypt captured events
 * the way a receiver would with DataSyncEventCallbackUtil. The /events handler saves the last
 * Authorization header and JSON body into fields and answers with whatever the swappable reply
 * Callable returns. Assertions therefore read the state left by the most recent connector call.
 * Tests cover configuration checks, the schema, account and organization events, signing,
 * encryption, reply error keys and connection failures.
 */
package com.ixvifen.icf.connector.eventcallback;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.connector.eventcallback.util.DataSyncEventCallbackUtil;
import com.ixvifen.icf.framework.api.operations.CreateApiOp;
import com.ixvifen.icf.framework.api.operations.DeleteApiOp;
import com.ixvifen.icf.framework.api.operations.UpdateApiOp;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;
import com.ixvifen.icf.framework.common.exceptions.ConnectorUnKnownException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeBuilder;
import com.ixvifen.icf.framework.common.objects.ConnectorMessages;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptionInfo;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.Schema;
import com.ixvifen.icf.framework.common.objects.attributes.Enable;
import com.ixvifen.icf.framework.common.objects.attributes.Fullname;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Organization;
import com.ixvifen.icf.framework.common.objects.attributes.Parent;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** EventCallBackConnector against a small receiver on the JDK's HTTP server, using the util as a receiver does. */
class EventCallBackConnectorTest {
    /**
     * Credentials of the valid baseline configuration; invalidConfigurations swaps one of them at
     * a time for a value that test() must reject.
     */
    private static final String TOKEN = "Token0123456789abcdefABCDEF45678";
    private static final String SIGN_KEY = "Sign0123456789ab";
    private static final String KEY = "Key0123456789abc";
    private static final String GCM = "AES/GCM/NoPadding";
    /**
     * Every connector call passes these same options, carrying only APP_ID.
     */
    private static final OperationOptions OPTIONS = new OperationOptions(Map.of("APP_ID", "app1"));
    /**
     * The anonymous subclass captures JSONObject as the target type that decrypt parses into.
     */
    private static final TypeReference<JSONObject> JSON_OBJECT = new TypeReference<JSONObject>() {
    };

    /**
     * Shared between the handler thread and the test; each request overwrites authorization and
     * body, so a test only sees the latest event.
     */
    private HttpServer server;
    private String key;
    private String algorithm;
    private String authorization;
    private JSONObject body;
    /**
     * Defaults to a reply whose decrypted id is 42, which is why create calls return Uid 42 unless
     * a test reassigns reply; JUnit's default per-method instance resets it for each test.
     */
    private Callable<String> reply = () -> ok("42");

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port; connector() later reads the real one from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out;
            try {
                // An exception from reply becomes the response text instead of escaping the
                // handler, so the connector still gets an answer to parse.
                out = reply.call().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                out = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            // The JDK server treats -1 as "no body" and 0 as chunked, so an empty reply is sent as
            // a response without a body, as badReplies' empty case needs.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopReceiver() {
        // Stops without waiting so the port is freed before the next test starts.
        server.stop(0);
    }

    /**
     * Null arguments leave the matching configuration fields null, because guarded passes null
     * through; key and algorithm are saved before init so ok() and sent() use the same settings as
     * the connector.
     */
    private EventCallBackConnector connector(String signKey, String key, String algorithm, boolean syncPwd) {
        EventCallBackConfiguration config = new EventCallBackConfiguration();
        config.setInfoURL("http://127.0.0.1:" + server.getAddress().getPort() + "/events");
        config.setToken(guarded(TOKEN));
        config.setSignKey(guarded(signKey));
        config.setKey(guarded(key));
        config.setIsSyncPwd(syncPwd);
        config.setEncryptAlgorithm(algorithm);
        config.setConnectorMessages(new ConnectorMessages(EventCallBackConnector.class));
        this.key = key;
        this.algorithm = algorithm;
        EventCallBackConnector connector = new EventCallBackConnector();
        connector.init(config);
        return connector;
    }

    private static GuardedString guarded(String text) {
        return text == null ? null : new GuardedString(text.toCharArray());
    }

    /** A receiver's reply: code 200 and {"id":…} encrypted with the configured key and algorithm. */
    private String ok(String id) throws Exception {
        // The connector takes the created or updated Uid from this id after decrypting data with
        // its own key and algorithm.
        return JSON.toJSONString(Map.of("code", 200, "data", DataSyncEventCallbackUtil.encrypt(Map.of("id", id), key, algorithm)));
    }

    /** The last event's data as the receiver decrypts it. */
    private JSONObject sent() throws Exception {
        // Reads data from the last captured request, so it must be called after the connector call
        // whose event is checked.
        return DataSyncEventCallbackUtil.decrypt(body.getString("data"), key, JSON_OBJECT, algorithm);
    }

    private static void assertKey(String key, Executable call) {
        // Also accepts any subclass of ConnectorException and compares its message key, not its
        // text.
        assertEquals(key, assertThrows(ConnectorException.class, call).getKey());
    }

    @Test
    void testValidatesAGoodConfiguration() {
        // The bound method reference evaluates connector(...) at once, so only the call to test()
        // runs inside assertDoesNotThrow.
        assertDoesNotThrow(connector(SIGN_KEY, KEY, GCM, true)::test);
    }

    /**
     * Each case alters one property of an otherwise valid configuration: a blank URL, a localhost
     * URL, a private 10.x address, a missing token, an unaccepted token, sign key or key, and a
     * CBC algorithm.
     */
    static Stream<Arguments> invalidConfigurations() {
        return Stream.of(
                invalid("eventCallBack.configuration.property.empty", c -> c.setInfoURL(" ")),
                invalid("eventCallBack.configuration.property.format.error", c -> c.setInfoURL("http://localhost:8090/events")),
                invalid("eventCallBack.baseUrl.public.error", c -> c.setInfoURL("http://10.0.0.5/events")),
                invalid("eventCallBack.configuration.property.empty", c -> c.setToken(null)),
                invalid("eventCallBack.attribute.token.Invalid.value", c -> c.setToken(guarded("Short123"))),
                invalid("eventCallBack.attribute.signKey.Invalid.value", c -> c.setSignKey(guarded("0123456789abcdef0"))),
                invalid("eventCallBack.attribute.key.Invalid.value", c -> c.setKey(guarded("abcdefghijklmnop"))),
                invalid("eventCallBack.configuration.property.encryptAlgorithm.is.error",
                        c -> c.setEncryptAlgorithm("AES/CBC/PKCS5Padding")));
    }

    private static Arguments invalid(String key, Consumer<EventCallBackConfiguration> change) {
        return Arguments.of(key, change);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("invalidConfigurations")
    void testRejectsAnInvalidConfiguration(String key, Consumer<EventCallBackConfiguration> change) {
        // The change mutates the object getConfiguration returns after init, so the test relies on
        // that being the instance test() then validates.
        EventCallBackConnector connector = connector(SIGN_KEY, KEY, null, false);
        change.accept((EventCallBackConfiguration) connector.getConfiguration());
        assertKey(key, connector::test);
    }

    @Test
    void schemaOffersAccountsAndOrganizationsToCreateUpdateAndDelete() {
        // The schema is built even with no sign key, key or algorithm configured.
        EventCallBackConnector connector = connector(null, null, null, false);
        Schema schema = connector.schema();
        for (Class<?> op : List.of(CreateApiOp.class, UpdateApiOp.class, DeleteApiOp.class)) {
            // For each of the three operations the names of the supported option infos must be
            // exactly the account and organization class names.
            assertEquals(Set.of(ObjectClass.ACCOUNT_NAME, ObjectClass.ORGANIZATION_NAME), schema.getSupportedOptionsByOperation()
                    .get(op).stream().map(OperationOptionInfo::getName).collect(Collectors.toSet()));
        }
        assertKey("eventCallBack.object.operation.unsupported",
                () -> connector.create(ObjectClass.GROUP, Set.of(AttributeBuilder.build(Name.NAME, "g")), OPTIONS));
    }

    @Test
    void accountCreateUpdateDeletePostSignedEncryptedEvents() throws Exception {
        // Signing is on, data is encrypted with KEY under the default algorithm, and passwords are
        // synced.
        EventCallBackConnector connector = connector(SIGN_KEY, KEY, null, true);
        // The mobile attribute has a null value so the payload check below can show it is left
        // out.
        Uid uid = connector.create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "alice"),
                AttributeBuilder.build(Fullname.NAME, "Alice"), AttributeBuilder.build(Enable.NAME, true),
                AttributeBuilder.build(Password.NAME, guarded("Secret#1")), AttributeBuilder.build("email", "a@x.org"),
                new Attribute("mobile", null)), OPTIONS);
        assertEquals("42", uid.getUidValue());
        assertEquals("Bearer " + TOKEN, authorization);
        assertEquals("CREATE_USER", body.getString("eventType"));
        // The signature covers nonce, timestamp, event type and the data string exactly as sent.
        assertTrue(DataSyncEventCallbackUtil.signatureVerify(SIGN_KEY, body.getString("nonce"), body.getLongValue("timestamp"),
                "CREATE_USER", body.getString("data"), body.getString("signature")));
        // Name maps to username, Fullname to name, Enable true to disabled false; the password
        // goes as plain text inside the encrypted data and the null-valued mobile is dropped.
        assertEquals(Map.of("username", "alice", "name", "Alice", "disabled", false, "password", "Secret#1",
                "email", "a@x.org"), sent());

        // A different reply id shows that update returns the id from the reply, not the Uid it was
        // given (42).
        reply = () -> ok("43");
        assertEquals("43", connector.update(ObjectClass.ACCOUNT, uid, Set.of(AttributeBuilder.build(Fullname.NAME, "Alice B"),
                new Attribute("email", null)), OPTIONS).getUidValue());
        assertEquals("UPDATE_USER", body.getString("eventType"));
        // The update carries the target id plus only the changed values; the email attribute set
        // to null does not appear.
        assertEquals(Map.of("id", "42", "name", "Alice B"), sent());

        connector.delete(ObjectClass.ACCOUNT, uid, Set.of(AttributeBuilder.build(Name.NAME, "alice"),
                AttributeBuilder.build(Fullname.NAME, "Alice"), AttributeBuilder.build("email", "a@x.org")), OPTIONS);
        assertEquals("DELETE_USER", body.getString("eventType"));
        // Delete sends the id and email but neither username nor name, although Name and Fullname
        // were passed.
        assertEquals(Map.of("id", "42", "email", "a@x.org"), sent());
    }

    @Test
    void organizationCreateUpdateDeletePostOrganizationEvents() throws Exception {
        // No sign key and no password sync; data is encrypted with KEY.
        EventCallBackConnector connector = connector(null, KEY, null, false);
        Uid uid = connector.create(ObjectClass.ORGANIZATION, Set.of(AttributeBuilder.build(Name.NAME, "Sales"),
                AttributeBuilder.build(Parent.NAME, "7")), OPTIONS);
        assertEquals("42", uid.getUidValue());
        assertEquals("CREATE_ORGANIZATION", body.getString("eventType"));
        // Parent becomes parentId; unlike an account, the organization's Name goes out as name.
        assertEquals(Map.of("name", "Sales", "parentId", "7"), sent());
        connector.update(ObjectClass.ORGANIZATION, uid, Set.of(AttributeBuilder.build(Enable.NAME, false)), OPTIONS);
        assertEquals("UPDATE_ORGANIZATION", body.getString("eventType"));
        // Enable false is inverted into disabled true.
        assertEquals(Map.of("id", "42", "disabled", true), sent());
        connector.delete(ObjectClass.ORGANIZATION, uid, Set.of(AttributeBuilder.build(Name.NAME, "Sales")), OPTIONS);
        assertEquals("DELETE_ORGANIZATION", body.getString("eventType"));
        // Only the id is sent on delete, even though a Name was passed.
        assertEquals(Map.of("id", "42"), sent());
    }

    @Test
    void utilSignsVerifiesEncryptsAndDecryptsAsAReceiverDoes() throws Exception {
        // Changing only the event type from CREATE_USER to DELETE_USER is enough to make
        // verification fail.
        String signature = DataSyncEventCallbackUtil.signature(SIGN_KEY, "n1", 5L, "CREATE_USER", "data");
        assertTrue(DataSyncEventCallbackUtil.signatureVerify(SIGN_KEY, "n1", 5L, "CREATE_USER", "data", signature));
        assertFalse(DataSyncEventCallbackUtil.signatureVerify(SIGN_KEY, "n1", 5L, "DELETE_USER", "data", signature));
        // Both ECB and GCM must round-trip, and a different 16-character key must make decrypt
        // throw.
        for (String mode : new String[] {"AES/ECB/PKCS5Padding", GCM}) {
            String cipher = DataSyncEventCallbackUtil.encrypt(Map.of("id", "7"), KEY, mode);
            assertEquals(Map.of("id", "7"), DataSyncEventCallbackUtil.decrypt(cipher, KEY, JSON_OBJECT, mode));
            assertThrows(Exception.class, () -> DataSyncEventCallbackUtil.decrypt(cipher, "Other0123456789a", JSON_OBJECT, mode));
        }
    }

    @ParameterizedTest
    @MethodSource("encryptions")
    void dataAndReplyUseTheConfiguredEncryption(String key, String algorithm) throws Exception {
        // Runs once with KEY under GCM and once with neither key nor algorithm.
        Uid uid = connector(null, key, algorithm, false).create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "dan")), OPTIONS);
        assertEquals("42", uid.getUidValue());
        // With no key the data field is plain JSON text starting with "{"; with a key it is not,
        // and sent() must read it back either way.
        assertEquals(key == null, body.getString("data").startsWith("{"));
        assertEquals(Map.of("username", "dan"), sent());
    }

    static Stream<Arguments> encryptions() {
        return Stream.of(Arguments.of(KEY, GCM), Arguments.of(null, null));
    }

    @Test
    void noSignatureWithoutSignKeyAndNoPasswordWithoutSyncPwd() throws Exception {
        connector(null, KEY, null, false).create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "carol"),
                AttributeBuilder.build(Password.NAME, guarded("Secret#1"))), OPTIONS);
        // Without a sign key no signature field is sent, and without password sync the password
        // attribute is dropped.
        assertFalse(body.containsKey("signature"));
        assertEquals(Map.of("username", "carol"), sent());
    }

    @Test
    void organizationIdsAreDeduplicatedWithTheFirstAsMain() throws Exception {
        // Organization values "20", "", "10", "20" yield organizationIds [20, 10]: the blank is
        // dropped, the repeated 20 is removed, first-seen order is kept, and the first id becomes
        // organizationId.
        connector(null, null, null, false).create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "bob"),
                AttributeBuilder.build(Organization.NAME, "20", "", "10", "20")), OPTIONS);
        assertEquals(List.of("20", "10"), sent().getJSONArray("organizationIds"));
        assertEquals("20", sent().getString("organizationId"));
    }

    /**
     * A code 500 reply maps to the API failure key, an empty or HTML body to the parsing key, and
     * a code 200 reply whose data does not decrypt under KEY to the decrypt key.
     */
    static Stream<Arguments> badReplies() {
        return Stream.of(Arguments.of("{\"code\":500,\"message\":\"boom\"}", "eventCallBack.api.failed"),
                Arguments.of("", "eventCallBack.result.invalid.parsing.error"),
                Arguments.of("<html>busy</html>", "eventCallBack.result.invalid.parsing.error"),
                Arguments.of("{\"code\":200,\"data\":\"bm90IGVuY3J5cHRlZA==\"}", "eventCallBack.result.decrypt.error"));
    }

    @ParameterizedTest
    @MethodSource("badReplies")
    void badReplyRaisesItsKey(String text, String key) {
        EventCallBackConnector connector = connector(null, KEY, null, false);
        // Replaces the default reply for this test only.
        reply = () -> text;
        assertKey(key, () -> connector.create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "eve")), OPTIONS));
    }

    @Test
    void refusedConnectionIsAnAddressError() throws Exception {
        EventCallBackConnector connector = connector(null, null, null, false);
        // Binding and then closing a socket on a free loopback port leaves a port where nothing
        // listens, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ((EventCallBackConfiguration) connector.getConfiguration()).setInfoURL("http://127.0.0.1:" + closed.getLocalPort() + "/events");
        }
        assertKey("eventCallBack.connection.address.error",
                () -> connector.create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "fay")), OPTIONS));
        // An error the HTTP client throws without a cause is handed on as it is.
        ((EventCallBackConfiguration) connector.getConfiguration()).setInfoURL("http://127.0.0.1:99999/events");
        // Port 99999 lies above 65535, so the client fails before connecting, and the connector
        // wraps that failure as a ConnectorUnKnownException.
        assertInstanceOf(IllegalArgumentException.class, assertThrows(ConnectorUnKnownException.class,
                () -> connector.create(ObjectClass.ACCOUNT, Set.of(AttributeBuilder.build(Name.NAME, "fay")), OPTIONS)).getCause());
    }
}
