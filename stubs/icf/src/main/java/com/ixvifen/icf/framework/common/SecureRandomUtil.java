// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common;

import java.security.SecureRandom;

public final class SecureRandomUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureRandomUtil() {
    }

    public static SecureRandom getInstance() {
        return RANDOM;
    }
}
