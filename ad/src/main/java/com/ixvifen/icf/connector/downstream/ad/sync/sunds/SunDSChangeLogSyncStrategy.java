package com.ixvifen.icf.connector.downstream.ad.sync.sunds;

import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.connector.downstream.ad.search.LdapFilter;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearch;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;
import com.ixvifen.icf.framework.common.objects.ConnectorObject;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.SyncDelta;
import com.ixvifen.icf.framework.common.objects.SyncDeltaBuilder;
import com.ixvifen.icf.framework.common.objects.SyncDeltaType;
import com.ixvifen.icf.framework.common.objects.SyncResultsHandler;
import com.ixvifen.icf.framework.common.objects.SyncToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Sync from the changelog of the root DSE (cn=changelog, draft-good-ldap-changelog, as Sun DS and
 * UnboundID keep it): the token is a change number.
 */
public class SunDSChangeLogSyncStrategy {

    private final ADConnection conn;
    private final ObjectClass oclass;

    public SunDSChangeLogSyncStrategy(ADConnection conn, ObjectClass oclass) {
        this.conn = conn;
        this.oclass = oclass;
    }

    public SyncToken getLatestSyncToken() {
        return new SyncToken(Integer.valueOf(rootValue("lastChangeNumber")));
    }

    /**
     * Hands the class's changes after the token to the handler in order, each with its change
     * number as token: add, modify and rename as CREATE_OR_UPDATE with the entry as it now stands
     * (as it was last, from the later delete's deletedEntryAttrs, when it is gone), delete as DELETE
     * with the Uid of deletedEntryAttrs.
     */
    public void sync(SyncToken token, SyncResultsHandler handler, OperationOptions options) {
        int from = token == null ? 0 : Integer.parseInt(token.getValue().toString());
        LinkedList<SyncDelta> deltas = new LinkedList<>();
        try {
            List<Attributes> changes = readChanges(rootValue("changeLog"), from);
            // Walking back from the newest change, each DN, after the later renames of its entry or
            // of an entry above it, maps to what its entry became later (null: another class,
            // outside the base contexts).
            Map<LdapName, ConnectorObject> later = new HashMap<>();
            LinkedList<LdapName[]> renames = new LinkedList<>();
            for (int i = changes.size() - 1; i >= 0; i--) {
                Attributes change = changes.get(i);
                LdapName target = new LdapName(value(change, "targetDN"));
                SyncDeltaBuilder delta = new SyncDeltaBuilder().setToken(new SyncToken(Integer.valueOf(value(change, "changeNumber"))));
                ConnectorObject object;
                if ("delete".equalsIgnoreCase(value(change, "changeType"))) {
                    object = deleted(target, parseLdif(value(change, "deletedEntryAttrs")));
                    later.put(renamed(target, renames), object);
                    if (object != null) {
                        deltas.addFirst(delta.setDeltaType(SyncDeltaType.DELETE).setObjectClass(oclass).setUid(object.getUid()).build());
                    }
                    continue;
                }
                if (value(change, "newRDN") != null) {
                    String superior = value(change, "newSuperior");
                    LdapName to = superior != null ? new LdapName(superior) : (LdapName) target.getPrefix(target.size() - 1);
                    to.add(new Rdn(value(change, "newRDN")));
                    renames.addFirst(new LdapName[] {target, to});
                }
                LdapName now = renamed(target, renames);
                object = later.containsKey(now) ? later.get(now) : current(now);
                later.put(now, object);
                if (object != null) {
                    deltas.addFirst(delta.setDeltaType(SyncDeltaType.CREATE_OR_UPDATE).setObject(object).build());
                }
            }
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
        for (SyncDelta delta : deltas) {
            if (!handler.handle(delta)) {
                return;
            }
        }
    }

    private String rootValue(String id) {
        String value = value(conn.readRootDSE(id), id);
        if (value == null) {
            throw new ConnectorException("ad.changelog.missing", new String[] {id}, null);
        }
        return value;
    }

    /** The changelog entries after the change number, oldest first. */
    private List<Attributes> readChanges(String changeLog, int from) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        NamingEnumeration<SearchResult> results = conn.getContext()
                .search(new LdapName(changeLog), "(changeNumber>=" + (from + 1) + ")", controls);
        List<Attributes> changes = new ArrayList<>();
        while (results.hasMore()) {
            changes.add(results.next().getAttributes());
        }
        changes.sort(Comparator.comparingInt(change -> Integer.parseInt(value(change, "changeNumber"))));
        return changes;
    }

    /** The class's entry now at that DN, found by its Uid under the base contexts; null when there is none. */
    private ConnectorObject current(LdapName dn) throws NamingException {
        String uidAttribute = conn.getConfiguration().getUidAttribute();
        String uid;
        try {
            uid = value(conn.getContext().getAttributes(dn, new String[] {uidAttribute}), uidAttribute);
        } catch (NameNotFoundException e) {
            return null;
        }
        List<ConnectorObject> found = new ArrayList<>();
        if (uid != null) {
            new LdapSearch(conn, oclass, LdapFilter.equalTo(uidAttribute, uid), found::add, null).execute();
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** The deleted entry as it was, when it was of the class and under a base context; else null. */
    private ConnectorObject deleted(LdapName dn, Attributes attrs) throws NamingException {
        Attribute classes = attrs.get("objectClass");
        for (String ldapClass : conn.getSchemaMapping().getLdapClasses(oclass)) {
            if (classes == null || Collections.list(classes.getAll()).stream().noneMatch(value -> ldapClass.equalsIgnoreCase(value.toString()))) {
                return null;
            }
        }
        for (String base : conn.getConfiguration().getBaseContexts()) {
            if (dn.startsWith(new LdapName(base))) {
                return conn.getSchemaMapping().createObject(oclass, dn.toString(), attrs);
            }
        }
        return null;
    }

    /** The DN after the renames, oldest first, each of the entry or of an entry above it. */
    private static LdapName renamed(LdapName dn, List<LdapName[]> renames) throws NamingException {
        LdapName name = dn;
        for (LdapName[] rename : renames) {
            if (name.startsWith(rename[0])) {
                LdapName moved = (LdapName) rename[1].clone();
                moved.addAll(name.getSuffix(rename[0].size()));
                name = moved;
            }
        }
        return name;
    }

    /** The attributes of LDIF "name: value" lines ("name:: base64" too, folded lines joined). */
    private static Attributes parseLdif(String ldif) {
        Attributes attrs = new BasicAttributes(true);
        for (String line : (ldif == null ? "" : ldif).replaceAll("\r?\n ", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                boolean base64 = line.startsWith("::", colon);
                String value = line.substring(colon + (base64 ? 2 : 1)).trim();
                Attribute attr = attrs.get(line.substring(0, colon));
                if (attr == null) {
                    attr = new BasicAttribute(line.substring(0, colon));
                    attrs.put(attr);
                }
                attr.add(base64 ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value);
            }
        }
        return attrs;
    }

    private static String value(Attributes attrs, String id) {
        try {
            Attribute attr = attrs.get(id);
            return attr == null ? null : attr.get().toString();
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
    }
}
