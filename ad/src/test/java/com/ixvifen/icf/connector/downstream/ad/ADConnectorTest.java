/*
 * Runs the connector end to end against an in-memory directory server that is seeded with one
 * organizational unit and two groups. Each test configures connectors, changes entries through the
 * connector's own operations and reads them back through the filter translator and query path.
 * Every connector built is recorded so that it is disposed before the server shuts down. The
 * assertions check stored DNs, derived AD names, group membership, error keys, authentication, and
 * the order and tokens of sync deltas.
 */
package com.ixvifen.icf.connector.downstream.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.connector.downstream.ad.search.LdapFilter;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;
import com.ixvifen.icf.framework.common.exceptions.ConnectionFailedException;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;
import com.ixvifen.icf.framework.common.exceptions.InvalidCredentialException;
import com.ixvifen.icf.framework.common.exceptions.ObjectNotExistsException;
import com.ixvifen.icf.framework.common.exceptions.UnsupportedObjectOperationException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeBuilder;
import com.ixvifen.icf.framework.common.objects.AttributeInfo;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ConnectorMessages;
import com.ixvifen.icf.framework.common.objects.ConnectorObject;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfo;
import com.ixvifen.icf.framework.common.objects.SyncDelta;
import com.ixvifen.icf.framework.common.objects.SyncToken;
import com.ixvifen.icf.framework.common.objects.attributes.Code;
import com.ixvifen.icf.framework.common.objects.attributes.Fullname;
import com.ixvifen.icf.framework.common.objects.attributes.GroupMemberOf;
import com.ixvifen.icf.framework.common.objects.attributes.Name;
import com.ixvifen.icf.framework.common.objects.attributes.Organization;
import com.ixvifen.icf.framework.common.objects.attributes.Parent;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.ixvifen.icf.framework.common.objects.filter.AndFilter;
import com.ixvifen.icf.framework.common.objects.filter.ContainsFilter;
import com.ixvifen.icf.framework.common.objects.filter.EndsWithFilter;
import com.ixvifen.icf.framework.common.objects.filter.EqualsFilter;
import com.ixvifen.icf.framework.common.objects.filter.Filter;
import com.ixvifen.icf.framework.common.objects.filter.NotFilter;
import com.ixvifen.icf.framework.common.objects.filter.OrFilter;
import com.ixvifen.icf.framework.common.objects.filter.StartsWithFilter;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.servers.DirectoryServer;

class ADConnectorTest {
    /**
     * Upper-case DC keys, unlike the server's lower-case suffix; expected DNs built from BASE rely
     * on the connector keeping this spelling, while dns lowercases results that may come back in
     * the server's spelling.
     */
    private static final String BASE = "DC=example,DC=com";
    private static final ObjectClass ACCOUNT = ObjectClass.ACCOUNT;
    private static final ObjectClass ORG = ObjectClass.ORGANIZATION;

    private InMemoryDirectoryServer server;
    private final List<ADConnector> connectors = new ArrayList<>();

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        Path ldif = dir.resolve("seed.ldif");
        // ou=People is later found as an organization, and staff and admins are the group entries
        // used as membership targets; blank lines separate the LDIF entries.
        Files.writeString(ldif, "dn: ou=People,dc=example,dc=com\nobjectClass: organizationalUnit\nou: People\n\n"
                + "dn: cn=staff,dc=example,dc=com\nobjectClass: group\ncn: staff\n\n"
                + "dn: cn=admins,dc=example,dc=com\nobjectClass: group\ncn: admins\n");
        // Port 0 lets the server take any free port, which connect reads back through
        // getListenPort; the admin name and password match what connect binds with.
        server = DirectoryServer.start(0, "cn=admin", "secret", "dc=example,dc=com", ldif.toString());
    }

    @AfterEach
    void stop() {
        // Connectors are disposed before the server stops.
        connectors.forEach(ADConnector::dispose);
        server.shutDown(true);
    }

    /** A connector configured as the host does it: AD-like account classes unless changed. */
    private ADConnector connect(Consumer<ADConfiguration> change) {
        ADConfiguration config = new ADConfiguration();
        config.setHost("127.0.0.1");
        config.setPort(server.getListenPort());
        config.setPrincipal("cn=admin");
        config.setCredentials(secret("secret"));
        config.setBaseContexts(new String[] {BASE});
        config.setAccountObjectClasses(new String[] {"top", "person", "organizationalPerson", "inetOrgPerson", "user"});
        // The test's change runs after the defaults and before init, so it overrides any of them;
        // a configuration that is rejected makes connect itself throw, as the null base contexts
        // check expects.
        change.accept(config);
        config.setConnectorMessages(new ConnectorMessages(ADConnector.class));
        ADConnector connector = new ADConnector();
        connector.init(config);
        // Recorded before any use, so stop disposes it even when an assertion fails later.
        connectors.add(connector);
        return connector;
    }

    private ADConnector ad() {
        return connect(config -> { });
    }

    private ADConnector plain() {
        // The same classes without "user"; the schema and naming tests show sAMAccountName and
        // userPrincipalName then disappear.
        return connect(config -> config.setAccountObjectClasses(new String[] {"top", "person", "organizationalPerson", "inetOrgPerson"}));
    }

    private static GuardedString secret(String text) {
        return new GuardedString(text.toCharArray());
    }

    /** Attributes from name, value pairs; an Object[] value gives several values. */
    private static Set<Attribute> attrs(Object... pairs) {
        Set<Attribute> attrs = new HashSet<>();
        for (int i = 0; i < pairs.length; i += 2) {
            attrs.add(pairs[i + 1] instanceof Object[] ? AttributeBuilder.build((String) pairs[i], (Object[]) pairs[i + 1])
                    : AttributeBuilder.build((String) pairs[i], pairs[i + 1]));
        }
        return attrs;
    }

    /** The class's objects that the filter selects, through the translator as the host does. */
    private static List<ConnectorObject> search(ADConnector connector, ObjectClass oclass, Filter filter) {
        // Only the first translated query is used, and an empty translation becomes a null query,
        // as the whole-class searches below expect.
        List<LdapFilter> queries = connector.createFilterTranslator(oclass, null).translate(filter);
        List<ConnectorObject> found = new ArrayList<>();
        connector.executeQuery(oclass, queries.isEmpty() ? null : queries.get(0), found::add, null);
        return found;
    }

    private static ConnectorObject get(ADConnector connector, ObjectClass oclass, Uid uid) {
        List<ConnectorObject> found = search(connector, oclass, new EqualsFilter(uid));
        // Exactly one match is required, so an object that is missing or duplicated fails right
        // here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String value(ConnectorObject object, String name) {
        return AttributeUtil.getAsStringValue(object.getAttributeByName(name));
    }

    private static ConnectorObject group(ADConnector connector, String cn) {
        return search(connector, ObjectClass.GROUP, new EqualsFilter(AttributeBuilder.build("cn", cn))).get(0);
    }

    private static List<Object> members(ADConnector connector, String cn) {
        Attribute member = group(connector, cn).getAttributeByName("member");
        // A missing member attribute reads as an empty list, so a group emptied of members
        // compares equal to List.of().
        return member == null ? List.of() : member.getValue();
    }

    private static Uid account(ADConnector connector, String name, Object... more) {
        // account(ad, "ann") sends Name "ann" and Fullname "ann Lee"; the create checks show sn is
        // "ann Lee", and uid and sAMAccountName are "ann". Extra pairs are appended after these
        // two.
        List<Object> pairs = new ArrayList<>(List.of(Name.NAME, name, Fullname.NAME, name + " Lee"));
        pairs.addAll(List.of(more));
        return connector.create(ACCOUNT, attrs(pairs.toArray()), null);
    }

    @Test
    void testBindsAsThePrincipalAndFailsOnAWrongPassword() {
        ad().test();
        ad().checkAlive();
        // A wrong password does not stop connect from returning; it fails only at test(), with the
        // key ad.connection.failed.
        ConnectionFailedException e = assertThrows(ConnectionFailedException.class,
                () -> connect(config -> config.setCredentials(secret("wrong"))).test());
        assertEquals("ad.connection.failed", e.getKey());
        assertThrows(ConfigurationException.class, () -> connect(config -> config.setBaseContexts(null)));
    }

    @Test
    void schemaGivesEachClassTheAttributesOfItsLdapClasses() {
        Map<String, Set<String>> ad = names(ad().schema().getObjectClassInfo());
        assertTrue(ad.get(ObjectClass.ACCOUNT_NAME).containsAll(
                List.of(Name.NAME, Password.NAME, "sn", "cn", "uid", "sAMAccountName", "userPrincipalName")));
        assertTrue(ad.get(ObjectClass.GROUP_NAME).containsAll(List.of("cn", "member")));
        assertTrue(ad.get(ObjectClass.ORGANIZATION_NAME).containsAll(List.of(Name.NAME, "ou", "description")));
        // Without the "user" class, the AD name attributes are left out of the account schema.
        assertFalse(names(plain().schema().getObjectClassInfo()).get(ObjectClass.ACCOUNT_NAME).contains("sAMAccountName"));
    }

    private static Map<String, Set<String>> names(Set<ObjectClassInfo> infos) {
        return infos.stream().collect(Collectors.toMap(ObjectClassInfo::getType,
                info -> info.getAttributeInfo().stream().map(AttributeInfo::getName).collect(Collectors.toSet())));
    }

    @Test
    void createAccountUnderItsOrganizationJoiningItsGroups() {
        ADConnector ad = ad();
        Uid sales = ad.create(ORG, attrs(Name.NAME, "Sales"), null);
        // Organization and GroupMemberOf take Uid values, not DNs; the account lands under
        // ou=Sales and joins both groups.
        Uid ann = account(ad, "ann", Organization.NAME, sales.getUidValue(), GroupMemberOf.NAME,
                new Object[] {group(ad, "staff").getUid().getUidValue(), group(ad, "admins").getUid().getUidValue()});
        ConnectorObject object = get(ad, ACCOUNT, ann);
        String dn = "cn=ann,ou=Sales," + BASE;
        assertEquals(dn, value(object, Name.NAME));
        assertEquals("ann Lee", value(object, "sn"));
        assertEquals("ann", value(object, "uid"));
        assertEquals("ann@example.com", value(object, "userPrincipalName"));
        assertEquals("ann", value(object, "sAMAccountName"));
        assertEquals(List.of(dn), members(ad, "staff"));
        assertEquals(List.of(dn), members(ad, "admins"));
    }

    @Test
    void adNamesAreGivenOrDefaultedFromTheDcPartsAndAbsentOnAPlainSchema() {
        ADConnector ad = connect(config -> config.setBaseContexts(new String[] {"OU=People," + BASE}));
        ConnectorObject given = get(ad, ACCOUNT, account(ad, "bo", "userPrincipalName", "bo@corp.test", "sAMAccountName", "BO1"));
        assertEquals("bo@corp.test", value(given, "userPrincipalName"));
        assertEquals("BO1", value(given, "sAMAccountName"));
        ConnectorObject defaulted = get(ad, ACCOUNT, account(ad, "cy"));
        assertEquals("cn=cy,OU=People," + BASE, value(defaulted, Name.NAME));
        assertEquals("cy@example.com", value(defaulted, "userPrincipalName"));
        // Lower-case dc keys give the same default.
        ADConnector lower = connect(config -> config.setBaseContexts(new String[] {"dc=example,dc=com"}));
        assertEquals("zed@example.com", value(get(lower, ACCOUNT, account(lower, "zed")), "userPrincipalName"));
        ADConnector plain = plain();
        ConnectorObject none = get(plain, ACCOUNT, account(plain, "di"));
        assertNull(none.getAttributeByName("userPrincipalName"));
        assertNull(none.getAttributeByName("sAMAccountName"));
    }

    @Test
    void accountDnPrefixIsCnOrUidAndNothingElse() {
        // With the prefix uid, the RDN is uid=eve even though a cn of "Eve Adams" is sent.
        ADConnector byUid = connect(config -> config.setAccountDNPrefix("uid"));
        assertEquals("uid=eve," + BASE, value(get(byUid, ACCOUNT, account(byUid, "eve", "cn", "Eve Adams")), Name.NAME));
        ADConnector byMail = connect(config -> config.setAccountDNPrefix("mail"));
        // The mail prefix is accepted when connecting and only refused at create.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> account(byMail, "fay"));
        assertEquals("ad.accountDNPrefix.legalValue", e.getKey());
    }

    @Test
    void createNestedOrganizationsAndRefuseOtherClasses() {
        ADConnector ad = ad();
        Uid sales = ad.create(ORG, attrs(Name.NAME, "Sales", Code.NAME, "S01"), null);
        // Code is stored as description, and Parent nests EMEA under the Sales organization.
        Uid emea = ad.create(ORG, attrs(Name.NAME, "EMEA", Code.NAME, "S02", Parent.NAME, sales.getUidValue()), null);
        ConnectorObject object = get(ad, ORG, emea);
        assertEquals("ou=EMEA,ou=Sales," + BASE, value(object, Name.NAME));
        assertEquals("S02", value(object, "description"));
        ADConnector two = connect(config -> config.setBaseContexts(new String[] {BASE, "ou=People," + BASE}));
        // With two base contexts, a top-level organization goes under the first one.
        assertEquals("ou=Ops," + BASE, value(get(two, ORG, two.create(ORG, attrs(Name.NAME, "Ops"), null)), Name.NAME));
        UnsupportedObjectOperationException e = assertThrows(UnsupportedObjectOperationException.class,
                () -> ad.create(ObjectClass.GROUP, attrs(Name.NAME, "g"), null));
        assertEquals("ad.object.operation.unsupported", e.getKey());
    }

    @Test
    void updateMovesAndReplacesGroupsKeepingRdnParentAndSamAccountName() {
        ADConnector ad = ad();
        Uid emea = ad.create(ORG, attrs(Name.NAME, "EMEA"), null);
        Uid ann = account(ad, "ann", GroupMemberOf.NAME, group(ad, "staff").getUid().getUidValue());
        // The Name "annie" is sent but the RDN stays cn=ann. The account moves to EMEA, sn follows
        // the new Fullname, and GroupMemberOf replaces staff with admins.
        ad.update(ACCOUNT, ann, attrs(Name.NAME, "annie", Organization.NAME, emea.getUidValue(),
                Fullname.NAME, "Ann Smith", GroupMemberOf.NAME, group(ad, "admins").getUid().getUidValue()), null);
        ConnectorObject moved = get(ad, ACCOUNT, ann);
        String dn = "cn=ann,ou=EMEA," + BASE;
        assertEquals(dn, value(moved, Name.NAME));
        assertEquals("Ann Smith", value(moved, "sn"));
        // sAMAccountName and userPrincipalName stay as they were made at create.
        assertEquals("ann", value(moved, "sAMAccountName"));
        assertEquals("ann@example.com", value(moved, "userPrincipalName"));
        assertEquals(List.of(), members(ad, "staff"));
        assertEquals(List.of(dn), members(ad, "admins"));

        // Without Organization or GroupMemberOf, the parent and the groups are kept.
        ad.update(ACCOUNT, ann, attrs(Name.NAME, "annie", "title", "Lead"), null);
        ConnectorObject kept = get(ad, ACCOUNT, ann);
        assertEquals(dn, value(kept, Name.NAME));
        assertEquals("Lead", value(kept, "title"));
        assertEquals(List.of(dn), members(ad, "admins"));

        // An escaped comma in the RDN, with no Organization or cn sent, then an empty Organization: the entry stays.
        Uid smith = account(ad, "smith", "cn", "Smith, Ann", Organization.NAME, emea.getUidValue());
        ad.update(ACCOUNT, smith, attrs("title", "Lead"), null);
        ad.update(ACCOUNT, smith, attrs(Name.NAME, "smith", Organization.NAME, "", "title", "Head"), null);
        ConnectorObject stayed = get(ad, ACCOUNT, smith);
        // The comma stays escaped in the stored RDN across both updates.
        assertEquals("cn=Smith\\, Ann,ou=EMEA," + BASE, value(stayed, Name.NAME));
        assertEquals("Head", value(stayed, "title"));
    }

    @Test
    void addAndRemoveAttributeValues() {
        ADConnector ad = ad();
        Uid ann = account(ad, "ann");
        ad.addAttributeValues(ACCOUNT, ann, attrs("mail", new Object[] {"a@x.test", "b@x.test"}), null);
        ad.removeAttributeValues(ACCOUNT, ann, attrs("mail", "a@x.test"), null);
        assertEquals(List.of("b@x.test"), get(ad, ACCOUNT, ann).getAttributeByName("mail").getValue());
        ad.addAttributeValues(ACCOUNT, ann, attrs(GroupMemberOf.NAME, new Object[] {group(ad, "staff").getUid().getUidValue(),
                group(ad, "admins").getUid().getUidValue()}), null);
        ad.removeAttributeValues(ACCOUNT, ann, attrs(GroupMemberOf.NAME, group(ad, "staff").getUid().getUidValue()), null);
        assertEquals(List.of(), members(ad, "staff"));
        assertEquals(List.of("cn=ann," + BASE), members(ad, "admins"));
    }

    @Test
    void deleteByUidAndRefuseAnUnknownUid() {
        ADConnector ad = ad();
        Uid ann = account(ad, "ann");
        ad.delete(ACCOUNT, ann, Set.of(), null);
        assertTrue(search(ad, ACCOUNT, new EqualsFilter(ann)).isEmpty());
        // The second delete of the same Uid finds nothing and fails with ad.object.not.exist.
        ObjectNotExistsException e = assertThrows(ObjectNotExistsException.class, () -> ad.delete(ACCOUNT, ann, Set.of(), null));
        assertEquals("ad.object.not.exist", e.getKey());
    }

    @Test
    void searchTranslatesFiltersAndKeepsToTheClassUnderTheBaseContexts() {
        ADConnector ad = ad();
        // The seeded ou=People is found through the organization class by its ou.
        Uid people = search(ad, ORG, new EqualsFilter(AttributeBuilder.build("ou", "People"))).get(0).getUid();
        account(ad, "ann", Organization.NAME, people.getUidValue());
        account(ad, "bob");
        // Lowercased because ou=People comes from the seed and the base from BASE.
        String ann = "cn=ann,ou=people,dc=example,dc=com";
        // Both accounts have an sn starting with their name, so the starts-with part alone would
        // match only ann; the NOT contains "ob" part also drops bob.
        assertEquals(List.of(ann), dns(search(ad, ACCOUNT, new AndFilter(new StartsWithFilter(AttributeBuilder.build("sn", "ann")),
                new NotFilter(new ContainsFilter(AttributeBuilder.build("cn", "ob")))))));
        // The ends-with part matches bob's "bob Lee" and the Name part matches ann by DN, giving
        // 2.
        assertEquals(2, search(ad, ACCOUNT, new OrFilter(new EndsWithFilter(AttributeBuilder.build("sn", "b Lee")),
                new EqualsFilter(new Name(ann)))).size());
        // A null filter returns both accounts and nothing of another class.
        assertEquals(2, search(ad, ACCOUNT, null).size());
        ADConnector inPeople = connect(config -> config.setBaseContexts(new String[] {"ou=People," + BASE}));
        // A base of ou=People keeps bob, who sits directly under the domain, out of the results.
        assertEquals(List.of(ann), dns(search(inPeople, ACCOUNT, null)));
    }

    private static List<String> dns(List<ConnectorObject> objects) {
        return objects.stream().map(object -> value(object, Name.NAME).toLowerCase()).collect(Collectors.toList());
    }

    @Test
    void authenticateAndResolveTheAccountFoundByUserName() {
        ADConnector ad = ad();
        Uid ann = account(ad, "ann", Password.NAME, secret("pw-1"));
        assertEquals(ann, ad.authenticate(ACCOUNT, "ann", secret("pw-1"), null));
        assertEquals(ann, ad.resolveUsername(ACCOUNT, "ann", null));
        // A wrong password, an empty password and an unknown user all give the same exception and
        // key.
        for (String[] bad : new String[][] {{"ann", "wrong"}, {"ann", ""}, {"zed", "pw-1"}}) {
            ConnectorException e = assertThrows(InvalidCredentialException.class,
                    () -> ad.authenticate(ACCOUNT, bad[0], secret(bad[1]), null));
            assertEquals("ad.authenticate.invalid", e.getKey());
        }
        assertThrows(InvalidCredentialException.class, () -> ad.resolveUsername(ACCOUNT, "zed", null));
    }

    @Test
    void syncHandsTheClassChangesInOrderWithRenamesAndDeletedUids() {
        ADConnector ad = ad();
        // Taken before any change, so the sync below sees only the changes made in this test.
        SyncToken start = ad.getLatestSyncToken(ACCOUNT);
        Uid sales = ad.create(ORG, attrs(Name.NAME, "Sales"), null);
        Uid ann = account(ad, "ann");
        Uid bob = account(ad, "bob");
        // Moving ann into Sales shows up as a rename followed by a modify.
        ad.update(ACCOUNT, ann, attrs(Name.NAME, "ann", Organization.NAME, sales.getUidValue()), null);
        // Renaming the organization also changes ann's DN, though no delta is made for the
        // organization itself.
        ad.update(ORG, sales, attrs(Name.NAME, "Sales2"), null);
        ad.delete(ACCOUNT, bob, Set.of(), null);
        List<SyncDelta> deltas = new ArrayList<>();
        ad.sync(ACCOUNT, start, deltas::add, null);

        String a = ann.getUidValue();
        String b = bob.getUidValue();
        // ann's add, bob's add, ann's rename and modify, bob's delete; the organization and its rename are left out
        assertEquals(List.of("CREATE_OR_UPDATE " + a, "CREATE_OR_UPDATE " + b, "CREATE_OR_UPDATE " + a,
                "CREATE_OR_UPDATE " + a, "DELETE " + b), deltas.stream()
                .map(delta -> delta.getDeltaType() + " " + delta.getUid().getUidValue()).collect(Collectors.toList()));
        // Each create or update carries the entry as it stands now, so even ann's first add shows
        // the final ou=Sales2 DN.
        assertEquals("cn=ann,ou=Sales2," + BASE, value(deltas.get(0).getObject(), Name.NAME));
        // bob is gone, so his add carries the entry as recorded by his later delete.
        assertEquals("cn=bob," + BASE, value(deltas.get(1).getObject(), Name.NAME));
        for (int i = 1; i < deltas.size(); i++) {
            assertTrue(Integer.parseInt(deltas.get(i - 1).getToken().toString()) < Integer.parseInt(deltas.get(i).getToken().toString()));
        }
        // bob's delete is the last change made, so its token equals the latest token.
        assertEquals(deltas.get(4).getToken().toString(), ad.getLatestSyncToken(ACCOUNT).toString());
    }
}
