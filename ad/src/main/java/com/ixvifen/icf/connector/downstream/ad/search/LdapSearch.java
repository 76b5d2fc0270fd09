package com.ixvifen.icf.connector.downstream.ad.search;

import com.ixvifen.icf.connector.downstream.ad.ADConnection;
import com.ixvifen.icf.connector.downstream.ad.schema.LdapSchemaMapping;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.ResultsHandler;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/** A subtree search of each base context for the class's entries that match the query (all of them without one). */
public class LdapSearch {

    private final ADConnection conn;
    private final ObjectClass oclass;
    private final LdapFilter query;
    private final ResultsHandler handler;

    public LdapSearch(ADConnection conn, ObjectClass oclass, LdapFilter query, ResultsHandler handler,
                      OperationOptions options) {
        this.conn = conn;
        this.oclass = oclass;
        this.query = query;
        this.handler = handler;
    }

    /** Hands each entry to the handler as a ConnectorObject, until the handler returns false. */
    public void execute() {
        LdapSchemaMapping mapping = conn.getSchemaMapping();
        String filter = mapping.getClassFilter(oclass);
        if (query != null) {
            filter = "(&" + filter + query + ")";
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The uid attribute may be operational (entryUUID): it is only returned when asked for.
        controls.setReturningAttributes(new String[] {"*", conn.getConfiguration().getUidAttribute()});
        try {
            for (String base : conn.getConfiguration().getBaseContexts()) {
                NamingEnumeration<SearchResult> results = conn.getContext().search(new LdapName(base), filter, controls);
                try {
                    while (results.hasMore()) {
                        SearchResult result = results.next();
                        if (!handler.handle(mapping.createObject(oclass, result.getNameInNamespace(), result.getAttributes()))) {
                            return;
                        }
                    }
                } finally {
                    results.close();
                }
            }
        } catch (NamingException e) {
            throw ADConnection.error(e);
        }
    }
}
