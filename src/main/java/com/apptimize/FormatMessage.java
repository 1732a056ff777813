package com.apptimize;

class FormatMessage {
    private String format;
    private Object[] args;

    public FormatMessage(String format, Object[] args) {
        this.format = format;
        this.args = args;
    }

    static String _access$100(FormatMessage message) {
        return message.format;
    }

    static Object[] _access$200(FormatMessage message) {
        return message.args;
    }
}
