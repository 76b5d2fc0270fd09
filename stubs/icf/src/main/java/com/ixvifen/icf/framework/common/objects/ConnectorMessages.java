// Stand-in for the connector framework's own type (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.framework.common.objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/** The texts of a connector's Messages.properties, which lies in the connector class's package. */
public final class ConnectorMessages {
    private final Properties texts = new Properties();

    public ConnectorMessages(Class<?> connectorClass) {
        try (InputStream in = connectorClass.getResourceAsStream("Messages.properties")) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The key's text (else dflt, else the key) with the arguments put in for {0}, {1}...; an
     * argument that is itself a key is replaced by its text.
     */
    public String format(String key, String dflt, Object... args) {
        String text = texts.getProperty(key, dflt != null ? dflt : key);
        if (args == null || args.length == 0) {
            return text;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof String ? texts.getProperty((String) args[i], (String) args[i]) : args[i];
        }
        return MessageFormat.format(text, values);
    }
}
