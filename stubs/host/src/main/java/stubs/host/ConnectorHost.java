// Stand-in for the identity-management host that loads the connectors (the maker's program, not
// served anywhere): it loads one connector, configures it from a properties file, calls one
// operation and prints the result.
package stubs.host;

import com.ixvifen.icf.common.security.GuardedString;
import com.ixvifen.icf.framework.common.exceptions.ConnectorException;
import com.ixvifen.icf.framework.common.objects.Attribute;
import com.ixvifen.icf.framework.common.objects.AttributeBuilder;
import com.ixvifen.icf.framework.common.objects.ConnectorMessages;
import com.ixvifen.icf.framework.common.objects.ObjectClass;
import com.ixvifen.icf.framework.common.objects.ObjectClassInfo;
import com.ixvifen.icf.framework.common.objects.OperationOptions;
import com.ixvifen.icf.framework.common.objects.SyncToken;
import com.ixvifen.icf.framework.common.objects.attributes.Password;
import com.ixvifen.icf.framework.common.objects.attributes.Uid;
import com.ixvifen.icf.framework.common.objects.filter.AndFilter;
import com.ixvifen.icf.framework.common.objects.filter.EqualsFilter;
import com.ixvifen.icf.framework.common.objects.filter.Filter;
import com.ixvifen.icf.framework.common.serializer.SerializerUtil;
import com.ixvifen.icf.framework.spi.Configuration;
import com.ixvifen.icf.framework.spi.Connector;
import com.ixvifen.icf.framework.spi.ConnectorClass;
import com.ixvifen.icf.framework.spi.operations.AuthenticateOp;
import com.ixvifen.icf.framework.spi.operations.CreateOp;
import com.ixvifen.icf.framework.spi.operations.DeleteOp;
import com.ixvifen.icf.framework.spi.operations.ResolveUsernameOp;
import com.ixvifen.icf.framework.spi.operations.SchemaOp;
import com.ixvifen.icf.framework.spi.operations.SearchOp;
import com.ixvifen.icf.framework.spi.operations.SyncOp;
import com.ixvifen.icf.framework.spi.operations.TestOp;
import com.ixvifen.icf.framework.spi.operations.UpdateAttributeValuesOp;
import com.ixvifen.icf.framework.spi.operations.UpdateOp;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ConnectorHost {
    private static final String USAGE = "usage: java -jar connector-host.jar CONFIG.properties OPERATION [objectClass] [uid]"
            + " [NAME=value ...] [-o OPTION=value ...]\n"
            + "  test | schema | create OC NAME=v.. | update OC UID NAME=v.. [old.NAME=v..] | delete OC UID"
            + " | search OC [NAME=v..] | authenticate OC USER PASSWORD | resolve OC USER"
            + " | addValues OC UID NAME=v.. | removeValues OC UID NAME=v.. | latestToken OC | sync OC TOKEN";

    private ConnectorHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Properties config = new Properties();
        try (Reader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
            config.load(in);
        }
        Class<?> connectorClass = Class.forName(config.getProperty("connector"));
        ConnectorMessages messages = new ConnectorMessages(connectorClass);
        Connector connector = (Connector) connectorClass.getDeclaredConstructor().newInstance();
        try {
            connector.init(configure(connectorClass, config, messages));
            try {
                run(connector, args);
            } finally {
                connector.dispose();
            }
        } catch (ConnectorException e) {
            System.err.println("error: " + messages.format(e.getKey(), null, (Object[]) e.getArgs()));
            System.exit(1);
        }
    }

    /** The configuration class named by @ConnectorClass, with each property of the file set on its bean setter. */
    private static Configuration configure(Class<?> connectorClass, Properties config, ConnectorMessages messages)
            throws Exception {
        Configuration configuration = connectorClass.getAnnotation(ConnectorClass.class).configurationClass()
                .getDeclaredConstructor().newInstance();
        configuration.setConnectorMessages(messages);
        for (String key : config.stringPropertyNames()) {
            if (key.equals("connector")) {
                continue;
            }
            String value = config.getProperty(key).trim();
            Method setter = null;
            for (Method method : configuration.getClass().getMethods()) {
                if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterCount() == 1) {
                    setter = method;
                }
            }
            if (setter == null) {
                throw new IllegalArgumentException("no configuration property " + key);
            }
            Class<?> type = setter.getParameterTypes()[0];
            Object converted = value;
            if (type == int.class || type == Integer.class) {
                converted = Integer.valueOf(value);
            } else if (type == boolean.class || type == Boolean.class) {
                converted = Boolean.valueOf(value);
            } else if (type == String[].class) {
                // Values part at ";" or at a comma, but not at a comma inside a DN (one followed by NAME=).
                converted = value.split("\\s*;\\s*|\\s*,\\s*(?![\\w-]+\\s*=)");
            } else if (type == GuardedString.class) {
                converted = new GuardedString(value.toCharArray());
            }
            setter.invoke(configuration, converted);
        }
        return configuration;
    }

    private static void run(Connector connector, String[] args) {
        String operation = args[1];
        if (operation.equals("test")) {
            ((TestOp) connector).test();
            System.out.println("ok");
            return;
        }
        if (operation.equals("schema")) {
            for (ObjectClassInfo info : ((SchemaOp) connector).schema().getObjectClassInfo()) {
                System.out.println(info.getType() + " " + info.getAttributeInfo());
            }
            return;
        }
        ObjectClass oclass = new ObjectClass(args[2]);
        // Positional arguments after the class (uid, user, token), then NAME=value pairs and -o options.
        List<String> positional = new ArrayList<>();
        Map<String, List<Object>> values = new LinkedHashMap<>();
        Map<String, List<Object>> oldValues = new LinkedHashMap<>();
        Map<String, Object> options = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("-o")) {
                String[] option = args[++i].split("=", 2);
                options.put(option[0], option[1]);
            } else if (args[i].contains("=")) {
                String[] pair = args[i].split("=", 2);
                boolean old = pair[0].startsWith("old.");
                String name = old ? pair[0].substring(4) : pair[0];
                Object value = Password.NAME.equals(name) ? new GuardedString(pair[1].toCharArray()) : pair[1];
                (old ? oldValues : values).computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            } else {
                positional.add(args[i]);
            }
        }
        if (!oldValues.isEmpty()) {
            options.put("ALL_ATTRIBUTES", toAttributes(oldValues).stream()
                    .map(SerializerUtil::serializeBase64Object).toArray(String[]::new));
        }
        OperationOptions opts = new OperationOptions(options);
        Set<Attribute> attrs = toAttributes(values);
        switch (operation) {
            case "create":
                System.out.println(((CreateOp) connector).create(oclass, attrs, opts).getUidValue());
                break;
            case "update":
                System.out.println(((UpdateOp) connector).update(oclass, new Uid(positional.get(0)), attrs, opts)
                        .getUidValue());
                break;
            case "delete":
                ((DeleteOp) connector).delete(oclass, new Uid(positional.get(0)), attrs, opts);
                System.out.println("ok");
                break;
            case "search":
                search((SearchOp<?>) connector, oclass, attrs, opts);
                break;
            case "authenticate":
                System.out.println(((AuthenticateOp) connector).authenticate(oclass, positional.get(0),
                        new GuardedString(positional.get(1).toCharArray()), opts).getUidValue());
                break;
            case "resolve":
                System.out.println(((ResolveUsernameOp) connector).resolveUsername(oclass, positional.get(0), opts)
                        .getUidValue());
                break;
            case "addValues":
                System.out.println(((UpdateAttributeValuesOp) connector).addAttributeValues(oclass,
                        new Uid(positional.get(0)), attrs, opts).getUidValue());
                break;
            case "removeValues":
                System.out.println(((UpdateAttributeValuesOp) connector).removeAttributeValues(oclass,
                        new Uid(positional.get(0)), attrs, opts).getUidValue());
                break;
            case "latestToken":
                System.out.println(((SyncOp) connector).getLatestSyncToken(oclass));
                break;
            case "sync":
                ((SyncOp) connector).sync(oclass, new SyncToken(positional.get(0)), delta -> {
                    System.out.println(delta);
                    return true;
                }, opts);
                break;
            default:
                throw new IllegalArgumentException("unknown operation " + operation + "\n" + USAGE);
        }
    }

    /** Each NAME=value pair becomes an equality filter; the filters are joined with AND. */
    private static <T> void search(SearchOp<T> connector, ObjectClass oclass, Set<Attribute> attrs,
                                   OperationOptions opts) {
        Filter filter = null;
        for (Attribute attr : attrs) {
            filter = filter == null ? new EqualsFilter(attr) : new AndFilter(filter, new EqualsFilter(attr));
        }
        List<T> queries = connector.createFilterTranslator(oclass, opts).translate(filter);
        if (queries.isEmpty()) {
            queries.add(null);
        }
        for (T query : queries) {
            connector.executeQuery(oclass, query, object -> {
                System.out.println(object);
                return true;
            }, opts);
        }
    }

    private static Set<Attribute> toAttributes(Map<String, List<Object>> values) {
        Set<Attribute> attrs = new LinkedHashSet<>();
        values.forEach((name, list) -> attrs.add(AttributeBuilder.build(name, list)));
        return attrs;
    }
}
