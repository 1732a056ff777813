/*
 * Pairs a format string with its argument array. The static accessors return both exactly as the
 * constructor received them.
 */
package com.apptimize;

class FormatMessage {
    private String format;
    private Object[] args;

    public FormatMessage(String format, Object[] args) {
        this.format = format;
        this.args = args;
    }

    static String formatOf(FormatMessage message) {
        return message.format;
    }

    static Object[] argsOf(FormatMessage message) {
        return message.args;
    }
}
