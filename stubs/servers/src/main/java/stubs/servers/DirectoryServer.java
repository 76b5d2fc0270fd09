/*
 * Stand-in: replaces the LDAP directory (Active Directory or another LDAP server) the AD connector
 * talks to, with UnboundID's in-memory directory server on 127.0.0.1: the standard schema plus an
 * AD-like addition (sAMAccountName, userPrincipalName, object classes user and group), a changelog
 * (cn=changelog), referential integrity of member values, the base entry and an optional LDIF.
 * Start: java -cp stub-servers-1.0.0.jar stubs.servers.DirectoryServer PORT BIND_DN PASSWORD BASE_DN [LDIF]
 */
package stubs.servers;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.schema.Schema;

import java.net.InetAddress;

public class DirectoryServer {
    private static final String[] AD_SCHEMA = {
        "dn: cn=schema",
        "objectClass: top",
        "objectClass: subschema",
        "attributeTypes: ( 1.2.840.113556.1.4.221 NAME 'sAMAccountName' EQUALITY caseIgnoreMatch"
                + " SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
        "attributeTypes: ( 1.2.840.113556.1.4.656 NAME 'userPrincipalName' EQUALITY caseIgnoreMatch"
                + " SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
        "objectClasses: ( 1.2.840.113556.1.5.9 NAME 'user' SUP inetOrgPerson STRUCTURAL"
                + " MAY ( sAMAccountName $ userPrincipalName ) )",
        "objectClasses: ( 1.2.840.113556.1.5.8 NAME 'group' SUP top STRUCTURAL MUST cn MAY ( member $ description ) )"
    };

    /** Starts the server on 127.0.0.1 (port 0: a free port, see getListenPort()). */
    public static InMemoryDirectoryServer start(int port, String bindDN, String password, String baseDN, String ldif)
            throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.addAdditionalBindCredentials(bindDN, password);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(AD_SCHEMA))));
        config.setMaxChangeLogEntries(10000);
        config.setReferentialIntegrityAttributes("member");
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        RDN rdn = new DN(baseDN).getRDN();
        String type = rdn.getAttributeNames()[0].toLowerCase();
        server.add(new Entry(baseDN, new Attribute("objectClass", "top",
                type.equals("dc") ? "domain" : type.equals("o") ? "organization" : "organizationalUnit"),
                new Attribute(type, rdn.getAttributeValues()[0])));
        if (ldif != null) {
            server.importFromLDIF(false, ldif);
        }
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: DirectoryServer PORT BIND_DN PASSWORD BASE_DN [LDIF]");
            System.exit(2);
        }
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args.length > 4 ? args[4] : null);
        System.out.println("LDAP directory on ldap://127.0.0.1:" + server.getListenPort() + "/" + args[3]
                + " (bind as " + args[1] + "; changelog cn=changelog)");
    }
}
