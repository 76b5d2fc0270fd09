// Stand-in for the connector framework's common library (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.common.security;

import java.io.Serializable;

/** A secret whose characters are only handed out through an Accessor. */
public final class GuardedString implements Serializable {
    private final char[] chars;

    public GuardedString(char[] chars) {
        this.chars = chars.clone();
    }

    public void access(Accessor accessor) {
        accessor.access(chars.clone());
    }

    public interface Accessor {
        void access(char[] clearChars);
    }
}
