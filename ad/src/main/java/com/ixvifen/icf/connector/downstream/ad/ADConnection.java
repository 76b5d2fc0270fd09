/*
 * Keeps one lazily bound LDAP context per configuration and turns directory failures into
 * connector exceptions. getContext binds with the configured principal on first use and reuses
 * that context until close drops it. bind, by contrast, returns a fresh context for a password
 * check. The root DSE is read through the shared context both to check liveness and to detect the
 * server vendor, which is cached once found. A failed initial bind becomes
 * ConnectionFailedException, and other NamingExceptions become the generic error.
 */
package com.ixvifen.icf.connector.downstream.ad;

import com.ixvifen.icf.common.StringUtil;
import com.ixvifen.icf.common.security.SecurityUtil;
import com.ixvifen.icf.connector.downstream.ad.schema.LdapSchemaMapping;
import com.ixvifen.icf.framework.common.exceptions.ConnectionFailedException;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/** The JNDI LDAP context of one configuration, bound as its principal when first used. */
public class ADConnection {

    /** The directory's vendor, as its root DSE's vendorName names it. */
    public enum ServerType {
        /**
         * UNKNOWN has no prefix, so the loop in of never matches it and returns it only as the
         * fallback.
         */
        SUN_DS("Sun Microsystems"), OPENDJ("ForgeRock"), UNKNOWN(null);

        private final String vendorPrefix;

        ServerType(String vendorPrefix) {
            this.vendorPrefix = vendorPrefix;
        }

        static ServerType of(String vendorName) {
            for (ServerType type : values()) {
                // The match is a case-sensitive prefix test. A vendorName starting with
                // "ForgeRock" gives OPENDJ, and a null or unmatched vendorName gives UNKNOWN.
                if (type.vendorPrefix != null && vendorName != null && vendorName.startsWith(type.vendorPrefix)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private final ADConfiguration config;
    private final LdapSchemaMapping schemaMapping;
    private LdapContext ctx;
    private ServerType serverType;

    public ADConnection(ADConfiguration config) {
        // Validation runs before any field is set, so an invalid configuration throws
        // ConfigurationException from the constructor.
        config.validate();
        this.config = config;
        this.schemaMapping = new LdapSchemaMapping(this);
    }

    public ADConfiguration getConfiguration() {
        return config;
    }

    public LdapSchemaMapping getSchemaMapping() {
        return schemaMapping;
    }

    public LdapContext getContext() {
        // After close sets ctx to null, the next call binds again with the current principal and
        // credentials.
        if (ctx == null) {
            try {
                ctx = bind(config.getPrincipal(), config.getCredentials() == null ? null
                        : SecurityUtil.decrypt(config.getCredentials()));
            } catch (NamingException e) {
                throw new ConnectionFailedException("ad.connection.failed", new String[] {url(), e.getMessage()}, e);
            }
        }
        return ctx;
    }

    /** A new context bound as that DN with that password (anonymous without a DN). */
    public LdapContext bind(String dn, String password) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url());
        // Only a non-empty DN turns on simple authentication. A null password is then sent as the
        // empty string.
        if (StringUtil.isNotEmpty(dn)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        return new InitialLdapContext(env, null);
    }

    private String url() {
        return (config.isSsl() ? "ldaps://" : "ldap://") + config.getHost() + ":" + config.getPort();
    }

    /** Binds anew with the configured principal. */
    public void test() {
        // Closing first forces a new bind, so test checks the current settings instead of reusing
        // an already open context.
        close();
        getContext();
    }

    public void checkAlive() {
        // Binds first if needed. The call throws a ConnectorException when the shared context can
        // no longer read the root DSE.
        readRootDSE("vendorName");
    }

    public void close() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                // the context is dropped anyway
            }
            ctx = null;
        }
    }

    public ServerType getServerType() {
        if (serverType == null) {
            // A server that does not publish vendorName yields UNKNOWN, which is cached like any
            // other result.
            Attribute vendor = readRootDSE("vendorName").get("vendorName");
            try {
                serverType = ServerType.of(vendor == null ? null : (String) vendor.get());
            } catch (NamingException e) {
                throw error(e);
            }
        }
        return serverType;
    }

    public Attributes readRootDSE(String... ids) {
        try {
            // The empty name addresses the root DSE, and ids limits which of its attributes are
            // returned.
            return getContext().getAttributes("", ids);
        } catch (NamingException e) {
            throw error(e);
        }
    }

    /** The connector's exception for a failed directory call, with the server's message. */
    public static ConnectorException error(NamingException e) {
        return new ConnectorException("ad.ldap.error", new String[] {e.getMessage()}, e);
    }
}
