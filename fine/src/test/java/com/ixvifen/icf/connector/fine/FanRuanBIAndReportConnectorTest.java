/*
 * Tests FanRuanBIAndReportConnector against a FineServer stub started on a free port, asserting
 * directly on the stub's in-memory maps of departments, users, roles and department positions.
 * Each test gets a fresh stub and connector, disposed and stopped afterwards. options() imitates
 * the host: it sets the job relation mode when asked and serializes the previous attributes into
 * ALL_ATTRIBUTES, which the update cases need to diff old against new. Tests cover configuration
 * checks, the XML-based schema, organization changes, accounts in both relation modes and error
 * replies.
 */
package com.ixvifen.icf.connector.fine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ixvifen.icf.common.HttpClientUtil;
import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.framework.api.operations.CreateApiOp;
import com.ixvifen.icf.framework.common.exceptions.APIFailedException;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.common.exceptions.InvalidResultValueException;
import com.ixvifen.icf.framework.common.exceptions.UnsupportedObjectOperationException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeBuilder;
import com.ixvifen.icf.framework.common.objects.AttributeInfo;
import com.ixvifen.icf.framework.common.objects.ConnectorMessages;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfo;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.attributes.Enable;
import com.ixvifen.icf.framework.common.objects.attributes.Fullname;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Organization;
import com.ixvifen.icf.framework.common.objects.attributes.Parent;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.ixvifen.icf.framework.common.serializer.SerializerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.servers.FineServer;

class FanRuanBIAndReportConnectorTest {
    private FineServer fine;
    private String url;
    private FanRuanBIAndReportConnector connector;

    @BeforeEach
    void start() throws IOException {
        // The stub accepts client id "client" with secret "secret"; a connector built with any
        // other secret is refused.
        fine = FineServer.start(0, "client", "secret");
        url = "http://127.0.0.1:" + fine.port();
        connector = connect(url, "secret");
    }

    @AfterEach
    void stop() {
        // The connector is disposed before its server stops.
        connector.dispose();
        fine.stop();
    }

    /**
     * parentOrgId "root" is where organizations without a Parent are placed.
     */
    private static FanRuanBIAndReportConnector connect(String serverUrl, String secret) {
        FanRuanBIAndReportConfiguration configuration = new FanRuanBIAndReportConfiguration();
        configuration.setServerUrl(serverUrl);
        configuration.setClientId(new GuardedString("client".toCharArray()));
        // A null secret lets testValidatesTheConfigurationOnly check that test() rejects a missing
        // secret.
        configuration.setSecret(secret == null ? null : new GuardedString(secret.toCharArray()));
        configuration.setParentOrgId("root");
        configuration.setConnectorMessages(new ConnectorMessages(FanRuanBIAndReportConnector.class));
        FanRuanBIAndReportConnector fineConnector = new FanRuanBIAndReportConnector();
        fineConnector.init(configuration);
        return fineConnector;
    }

    private static Attribute attr(String name, Object... values) {
        return AttributeBuilder.build(name, values);
    }

    /** Options as the host gives them: the relation mode when jobMode, the old attributes in ALL_ATTRIBUTES. */
    private static OperationOptions options(boolean jobMode, Attribute... old) {
        Map<String, Object> options = new HashMap<>();
        if (jobMode) {
            options.put(FanRuanBIAndReportConnector.PROVISION_JOB_RELATION_MODE, "JOB_RELATION_ATTRIBUTE_MODE");
        }
        // Each old attribute is Base64-serialized with SerializerUtil; with none given the option
        // is an empty array.
        options.put("ALL_ATTRIBUTES", Arrays.stream(old).map(SerializerUtil::serializeBase64Object).toArray(String[]::new));
        return new OperationOptions(options);
    }

    private String org(String name, String parent) {
        Set<Attribute> attributes = parent == null ? Set.of(new Name(name)) : Set.of(new Name(name), attr(Parent.NAME, parent));
        return connector.create(ObjectClass.ORGANIZATION, attributes, options(false)).getUidValue();
    }

    private static String job(String orgId, String position, String title) {
        return JSON.toJSONString(Map.of("organization", Map.of("id", orgId),
                "jobPosition", Map.of("name", position), "jobTitle", Map.of("name", title)));
    }

    private static Map<String, Object> dept(String id, String... post) {
        // Mirrors an entry of the stub's User.departments: a plain department, or one with the
        // first given post.
        return post.length == 0 ? Map.of("department", id) : Map.of("department", id, "post", post[0]);
    }

    @Test
    void testValidatesTheConfigurationOnly() {
        connector.test();
        // A private-range address is refused with its own key, as is a missing secret.
        ConfigurationException privateUrl =
                assertThrows(ConfigurationException.class, () -> connect("http://192.168.1.20:8075", "secret").test());
        assertEquals("fine.baseUrl.public.error", privateUrl.getKey());
        assertThrows(ConfigurationException.class, () -> connect(url, null).test());
    }

    @Test
    void schemaComesFromTheXmlFilesAndLimitsTheClasses() {
        // Maps each object class type to the set of its attribute names.
        Map<String, Set<String>> classes = connector.schema().getObjectClassInfo().stream().collect(Collectors.toMap(
                ObjectClassInfo::getType,
                info -> info.getAttributeInfo().stream().map(AttributeInfo::getName).collect(Collectors.toSet())));
        assertEquals(Set.of(Name.NAME, Parent.NAME), classes.get(ObjectClass.ORGANIZATION_NAME));
        assertTrue(classes.get(ObjectClass.ACCOUNT_NAME).containsAll(
                Set.of(Name.NAME, Organization.NAME, "attrJobInfo", "phone", "role", "position")));
        // Only the organization and account classes are offered, and creating a group is rejected.
        assertEquals(2, classes.size());
        assertThrows(UnsupportedObjectOperationException.class,
                () -> connector.create(ObjectClass.GROUP, Set.of(new Name("g")), options(false)));
    }

    @Test
    void organizationsAreCreatedUpdatedAndDeleted() {
        String sales = org("Sales", null);
        String east = org("East", sales);
        // Sales was created without a Parent, so it got the configured parentOrgId.
        assertEquals("root", fine.departments.get(sales).get("pId"));
        assertEquals(Map.of("id", east, "name", "East", "pId", sales), fine.departments.get(east));

        connector.update(ObjectClass.ORGANIZATION, new Uid(east), Set.of(new Name("East 2"), attr(Parent.NAME, sales)), options(false));
        assertEquals(Map.of("id", east, "name", "East 2", "pId", sales), fine.departments.get(east));
        // An update without Parent sends the configured parentOrgId as pId.
        connector.update(ObjectClass.ORGANIZATION, new Uid(east), Set.of(new Name("East 3")), options(false));
        assertEquals("root", fine.departments.get(east).get("pId"));

        // The department disappears from the stub's map.
        connector.delete(ObjectClass.ORGANIZATION, new Uid(east), Set.of(), options(false));
        assertFalse(fine.departments.containsKey(east));
    }

    @Test
    void accountWithoutRelationModeSendsPositionRoleAndDepartments() {
        String a = org("A", null);
        String b = org("B", null);
        // System.err is captured around create to check the password is not logged, and restored
        // in finally even if create throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        Uid uid;
        try {
            uid = connector.create(ObjectClass.ACCOUNT, Set.of(new Name("alice"), attr(Fullname.NAME, "Alice"),
                    attr(Password.NAME, new GuardedString("pw".toCharArray())), attr(Organization.NAME, a, b),
                    attr("phone", "+86-13800000000"), attr("role", "Lead"), attr("roleDescription", "leads"),
                    attr("position", "Engineer")), options(false));
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString().contains("\"pw\""), "the password is not logged");
        assertEquals("alice", uid.getUidValue());
        FineServer.User alice = fine.users.get("alice");
        // The phone value is stored as mobile without its "+86-" prefix.
        assertEquals("13800000000", alice.fields.get("mobile"));
        assertEquals("pw", alice.fields.get("password"));
        // Every organization becomes a plain department entry, and the first one, a, also gets an
        // entry with the position as its post.
        assertEquals(Set.of(dept(a), dept(b), dept(a, "Engineer")), alice.departments);
        assertEquals(Set.of("Lead"), alice.roles);
        // The roleDescription is stored on the stub's role of that name.
        assertEquals("leads", fine.roles.get("Lead"));

        // Main department a -> b with the same position (created again: DUPLICATED is tolerated),
        // and a new role that takes over the old one.
        connector.update(ObjectClass.ACCOUNT, uid, Set.of(attr(Fullname.NAME, "Alice B"), attr(Organization.NAME, b),
                attr("position", "Engineer"), attr("role", "Head"), attr("roleDescription", "heads")),
                options(false, attr(Organization.NAME, a, b), attr("position", "Engineer"), attr("role", "Lead")));
        // The old organizations a and b from ALL_ATTRIBUTES are diffed against the new b alone, so
        // every entry for a is removed and the post moves to b.
        assertEquals("Alice B", alice.fields.get("realName"));
        assertEquals(Set.of(dept(b), dept(b, "Engineer")), alice.departments);
        assertEquals(Set.of("Head"), alice.roles);
        assertEquals("heads", fine.roles.get("Head"));

        // Enable false turns the stub user off; delete then removes it from the users map.
        connector.update(ObjectClass.ACCOUNT, uid, Set.of(attr(Enable.NAME, false)), options(false));
        assertFalse(alice.enabled);
        connector.delete(ObjectClass.ACCOUNT, uid, Set.of(), options(false));
        assertTrue(fine.users.isEmpty());
    }

    @Test
    void accountInJobRelationModeFollowsItsJobEntries() {
        String a = org("A", null);
        String b = org("B", null);
        String jobA = job(a, "Engineer", "Dev");
        String jobB = job(b, "Manager", "Lead");
        // In job mode every attrJobInfo entry names an organization, a position and a title.
        Uid uid = connector.create(ObjectClass.ACCOUNT, Set.of(new Name("bob"), attr("attrJobInfo", jobA, jobB)), options(true));
        FineServer.User bob = fine.users.get("bob");
        // Each job yields a plain department and one with its position as post, and each title
        // becomes a role.
        assertEquals(Set.of(dept(a), dept(a, "Engineer"), dept(b), dept(b, "Manager")), bob.departments);
        assertEquals(Set.of("Dev", "Lead"), bob.roles);

        // jobA is sent again, so its position and role are created again: DUPLICATED is tolerated.
        connector.update(ObjectClass.ACCOUNT, uid, Set.of(attr("attrJobInfo", jobA, job(b, "Architect", "Dev"))),
                options(true, attr("attrJobInfo", jobA, jobB)));
        // jobB's entry gives way to the new job in b, and Lead is dropped as no job uses it; Dev
        // stays since both new jobs name it.
        assertEquals(Set.of(dept(a), dept(a, "Engineer"), dept(b), dept(b, "Architect")), bob.departments);
        assertEquals(Set.of("Dev"), bob.roles);
        // Manager is still listed among b's positions even though no user holds it now.
        assertEquals(Set.of("Manager", "Architect"), fine.departmentPositions.get(b));

        connector.delete(ObjectClass.ACCOUNT, uid, Set.of(), options(true));
        assertFalse(fine.users.containsKey("bob"));
    }

    @Test
    void jobModeDiffsTheDepartmentListAndIgnoresPlainRoles() {
        String a = org("A", null);
        String b = org("B", null);
        String c = org("C", null);
        // In job mode the Organization values give plain departments, while a plain role attribute
        // creates and assigns nothing.
        Uid uid = connector.create(ObjectClass.ACCOUNT, Set.of(new Name("carol"), attr(Organization.NAME, a, b),
                attr("role", "Lead")), options(true));
        FineServer.User carol = fine.users.get("carol");
        assertEquals(Set.of(dept(a), dept(b)), carol.departments);
        assertTrue(carol.roles.isEmpty());
        assertFalse(fine.roles.containsKey("Lead"));

        // The old list a, b against the new b, c removes a, adds c and keeps b.
        connector.update(ObjectClass.ACCOUNT, uid, Set.of(attr(Organization.NAME, b, c)),
                options(true, attr(Organization.NAME, a, b)));
        assertEquals(Set.of(dept(b), dept(c)), carol.departments);
    }

    @Test
    void failuresInRepliesAndTokenAreReported() {
        // status false in data[0]: an unknown parent department.
        APIFailedException statusFalse = assertThrows(APIFailedException.class, () -> org("X", "unknown"));
        // The failed create adds nothing: root remains the only department.
        assertEquals("fine.api.failed", statusFalse.getKey());
        assertEquals(Set.of("root"), fine.departments.keySet());

        // A top-level errorCode, as FineServer answers a call without a valid token.
        String reply = HttpClientUtil.postJson(url + "/sp/client/api/v2/user", "[]", Map.of());
        InvalidResultValueException errorCode = assertThrows(InvalidResultValueException.class,
                () -> connector.parseResponse(ObjectClass.ACCOUNT, reply, null, CreateApiOp.class, options(false), Map.of()));
        // A top-level errorCode is reported with the parsing key, not the API failure key.
        assertEquals("fine.result.invalid.parsing.error", errorCode.getKey());

        // A wrong secret fails at the token step, so create raises an API failure whose second
        // argument mentions UNAUTHORIZED and creates no user.
        FanRuanBIAndReportConnector refused = connect(url, "wrong");
        APIFailedException token = assertThrows(APIFailedException.class,
                () -> refused.create(ObjectClass.ACCOUNT, Set.of(new Name("dave")), options(false)));
        assertTrue(token.getArgs()[1].contains("UNAUTHORIZED"));
        assertTrue(fine.users.isEmpty());
    }
}
