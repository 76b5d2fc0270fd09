// Stand-in for the connector framework's common library (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.common;

import java.net.URI;
import java.net.URISyntaxException;

public final class IPV4Util {
    private IPV4Util() {
    }

    /** True when the URL's host is a literal IPv4 address in 10/8, 172.16/12 or 192.168/16. */
    public static boolean includePrivateIp(String url) {
        String host;
        try {
            host = new URI(url).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        String[] parts = host.split("\\.");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
    }
}
