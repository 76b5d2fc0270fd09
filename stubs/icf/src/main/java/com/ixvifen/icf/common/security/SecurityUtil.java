// Stand-in for the connector framework's common library (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.common.security;

public final class SecurityUtil {
    private SecurityUtil() {
    }

    /** The clear text of the secret. */
    public static String decrypt(GuardedString guardedString) {
        StringBuilder clear = new StringBuilder();
        guardedString.access(clear::append);
        return clear.toString();
    }
}
