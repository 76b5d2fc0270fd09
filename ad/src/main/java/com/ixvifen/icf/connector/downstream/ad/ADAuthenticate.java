/*
 * Authenticates a user name against the directory by looking up the one entry that holds it and
 * then binding as that entry. find builds an OR filter with one equality term per configured
 * user-name attribute, searches the given object class, and requires exactly one hit. authenticate
 * then opens a separate context bound as the found entry's DN with the decrypted password, so the
 * connection's shared context keeps its own principal. resolveUsername runs the same lookup
 * without binding. Every failure to identify or authenticate the user ends in the same
 * InvalidCredentialException naming the user.
 */
package com.ixvifen.icf.connector.downstream.ad;

import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.common.security.SecurityUtil;
import com.ixvifen.icf.connector.downstream.ad.search.LdapFilter;
import com.ixvifen.icf.connector.downstream.ad.search.LdapSearch;
import com.ixvifen.icf.framework.common.exceptions.InvalidCredentialException;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ConnectorObject;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;

import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/** Finds the one entry whose user name attributes hold the username, and binds as it. */
public class ADAuthenticate {

    private final ADConnection conn;
    private final ObjectClass oclass;
    private final String username;

    public ADAuthenticate(ADConnection conn, ObjectClass oclass, String username, OperationOptions options) {
        this.conn = conn;
        this.oclass = oclass;
        this.username = username;
    }

    public Uid authenticate(GuardedString password) {
        ConnectorObject user = find();
        String clear = password == null ? "" : SecurityUtil.decrypt(password);
        // An empty password would make a successful anonymous bind.
        if (clear.isEmpty()) {
            throw invalid();
        }
        try {
            // The bind uses the found entry's Name, which LdapSchemaMapping.createObject sets to
            // the DN, not the name the caller typed. The context is closed at once because only
            // whether the bind succeeds matters.
            conn.bind(AttributeUtil.getStringValue(user.getName()), clear).close();
        } catch (AuthenticationException e) {
            throw invalid();
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
        return user.getUid();
    }

    public Uid resolveUsername() {
        return find().getUid();
    }

    private ConnectorObject find() {
        // The loop adds one term per configured attribute inside (|...), so any one attribute
        // matching is enough. An empty attribute list leaves the filter as "(|)".
        StringBuilder filter = new StringBuilder("(|");
        for (String attr : conn.getConfiguration().getAccountUserNameAttributes()) {
            filter.append(LdapFilter.equalTo(attr, username));
        }
        List<ConnectorObject> found = new ArrayList<>();
        new LdapSearch(conn, oclass, new LdapFilter(filter.append(')').toString()), found::add, null).execute();
        // No match and several matches both fail. For example, one entry whose uid equals the name
        // and another whose mail equals it give two hits, and no entry is chosen.
        if (found.size() != 1) {
            throw invalid();
        }
        return found.get(0);
    }

    private InvalidCredentialException invalid() {
        return new InvalidCredentialException("ad.authenticate.invalid", new String[] {username});
    }
}
