/*
 * Builds LDAP filter strings from the host's filter objects. AND and OR join two filters that are
 * already complete. Each comparison goes through one helper that differs only in the wildcards it
 * puts around the escaped value. Attribute names are mapped through the schema mapping given at
 * construction.
 */
package com.ixvifen.icf.connector.downstream.ad.search;

import com.ixvifen.icf.connector.downstream.ad.schema.LdapSchemaMapping;
import com.ixvifen.icf.framework.common.objects.AttributeUtil;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.filter.AbstractFilterTranslator;
import com.ixvifen.icf.framework.common.objects.filter.AttributeFilter;
import com.ixvifen.icf.framework.common.objects.filter.ContainsFilter;
import com.ixvifen.icf.framework.common.objects.filter.EndsWithFilter;
import com.ixvifen.icf.framework.common.objects.filter.EqualsFilter;
import com.ixvifen.icf.framework.common.objects.filter.StartsWithFilter;

/** Turns the host's filters into one LDAP filter, attribute names mapped as LdapSchemaMapping says. */
public class LdapFilterTranslator extends AbstractFilterTranslator<LdapFilter> {

    /**
     * Turns host attribute names into the LDAP attribute names written into each comparison.
     */
    private final LdapSchemaMapping mapping;

    public LdapFilterTranslator(LdapSchemaMapping mapping, ObjectClass oclass) {
        this.mapping = mapping;
    }

    @Override
    protected LdapFilter createAndExpression(LdapFilter left, LdapFilter right) {
        // Both operands are already complete parenthesised filters, so joining them gives prefix
        // form, e.g. (&(sn=ann*)(!(cn=*ob*))).
        return new LdapFilter("(&" + left + right + ")");
    }

    @Override
    protected LdapFilter createOrExpression(LdapFilter left, LdapFilter right) {
        return new LdapFilter("(|" + left + right + ")");
    }

    @Override
    protected LdapFilter createEqualsExpression(EqualsFilter filter, boolean not) {
        return create(filter, not, "", "");
    }

    @Override
    protected LdapFilter createContainsExpression(ContainsFilter filter, boolean not) {
        // Contains puts a wildcard on both sides: cn containing "ob" becomes (cn=*ob*) when cn
        // maps to itself.
        return create(filter, not, "*", "*");
    }

    @Override
    protected LdapFilter createStartsWithExpression(StartsWithFilter filter, boolean not) {
        return create(filter, not, "", "*");
    }

    @Override
    protected LdapFilter createEndsWithExpression(EndsWithFilter filter, boolean not) {
        return create(filter, not, "*", "");
    }

    /** (name=before value after), negated when not; null (not expressible) without a value. */
    private LdapFilter create(AttributeFilter filter, boolean not, String before, String after) {
        // Only the attribute's value in string form is compared.
        String value = AttributeUtil.getAsStringValue(filter.getAttribute());
        if (value == null) {
            return null;
        }
        // The value is escaped before the wildcards are added, so a * inside the value matches
        // literally as \2a while the added ones stay wildcards.
        String ldap = "(" + mapping.getLdapAttribute(filter.getName()) + "=" + before + LdapFilter.escape(value) + after + ")";
        return new LdapFilter(not ? "(!" + ldap + ")" : ldap);
    }
}
