// Stand-in for the connector framework's common library (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.common.logging;

import java.text.MessageFormat;

/** Writes to standard error; a message with arguments is formatted with {0}, {1}... */
public final class Log {
    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }

    public void info(String message, Object... args) {
        write("INFO", null, message, args);
    }

    public void ok(String message, Object... args) {
        write("OK", null, message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", null, message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", null, message, args);
    }

    public void error(Throwable e, String message, Object... args) {
        write("ERROR", e, message, args);
    }

    private void write(String level, Throwable e, String message, Object... args) {
        String text = args.length == 0 ? message : MessageFormat.format(message, args);
        System.err.println("[" + level + "] " + name + ": " + text + (e == null ? "" : " (" + e + ")"));
    }
}
