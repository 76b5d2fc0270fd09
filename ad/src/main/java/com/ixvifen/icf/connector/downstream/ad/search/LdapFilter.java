package com.ixvifen.icf.connector.downstream.ad.search;

/** An LDAP search filter (RFC 4515), as the server takes it. */
public final class LdapFilter {

    private final String filter;

    public LdapFilter(String filter) {
        this.filter = filter;
    }

    /** (name=value), the value escaped. */
    public static LdapFilter equalTo(String name, String value) {
        return new LdapFilter("(" + name + "=" + escape(value) + ")");
    }

    /** The value with \ * ( ) and NUL escaped as \hh, so that it matches literally. */
    public static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')' || c == 0) {
                escaped.append(String.format("\\%02x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public String toString() {
        return filter;
    }
}
