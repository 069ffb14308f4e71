/*
 * Prints a throwable's stack trace into a string, which Logger appends to a message before writing
 * it.
 */
package com.tallevik.logger.thirdparty;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Utils {
    private Utils() {
    }

    public static String getStackTraceString(Throwable tr) {
        StringWriter writer = new StringWriter();
        tr.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
