/*
 * Supplies the current value of a named double variable through Apptimize.getVariableValue,
 * returning a fixed default whenever no value can be read.
 */
package com.apptimize;

final class DoubleVariableSupplier implements Supplier<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    DoubleVariableSupplier(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double get() {
        // Holds Apptimize.lock for the whole lookup, so the guard check and the read see the same
        // shared state.
        synchronized (Apptimize.lock) {
            // When a stateGuard exists and its verbose logMessage call returns true, the lookup is
            // skipped and the default is returned with no error report.
            if (Apptimize.stateGuard != null &&
                    Apptimize.stateGuard.logMessage(ApptimizeOptions.LogLevel.Verbose, Apptimize.TAG, verboseTag)) {
                return defaultValue;
            }
            Double value = Apptimize.getVariableValue(ApptimizeVar.createDouble(varName, defaultValue), options);
            // A missing value is reported to the environment's error reporter before falling back,
            // unlike the guard path above.
            if (value == null) {
                Apptimize.environment.getErrorReporter().report(ErrorType.DOUBLE_VALUE_MISSING);
                return defaultValue;
            }

            return value;
        }
    }

    private static final String verboseTag;

    // Decodes the obfuscated string.
    static {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        verboseTag = new String(chars).intern();
    }
}
