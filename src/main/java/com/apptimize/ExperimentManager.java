/*
 * Sits between app code and an ExperimentEngine. It runs experiment variants by reflectively
 * calling a public no-argument method on an ApptimizeTest, and it resolves typed variables against
 * values held in the engine. Events, metrics, attributes and listeners are forwarded to the
 * engine. Test runs and variable reads fall back to baseline or default values on lookup, type or
 * invocation problems, and they enroll only once a variant or value is actually used. Attribute
 * changes are written to the engine first and then announced through the DashboardSession when one
 * exists. Static helpers validate and read a Properties configuration, using key tables built once
 * at class load from a fixed string table.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * All instance fields are final and set in the constructor, so an instance keeps no mutable state
 * of its own; instance methods delegate to or return these collaborators.
 */
public class ExperimentManager {
    /**
     * Engine holding stored values, enrollments, attributes and listeners; runTestMethod is static
     * and therefore receives it as a parameter instead.
     */
    private final ExperimentEngine dataStore;
    /**
     * The attribute setters check this for null before sending attribute keys, so they still work
     * without a session.
     */
    private final DashboardSession dashboardSession;
    private final Environment environment;
    private static final String TAG = ExperimentManager.class.getSimpleName();
    /**
     * Flushed together with pendingQueue by flushQueues, this one first.
     */
    private final EventQueue eventQueue;
    private final EventQueue pendingQueue;
    private final Context appContext;
    private final String appKey;
    private final ApptimizeOptions options;
    private final Properties properties;

    /**
     * Stores the arguments without checks; a null dataStore makes most instance methods fail with
     * NullPointerException.
     */
    public ExperimentManager(ExperimentEngine dataStore, DashboardSession dashboardSession, Environment environment, Context appContext, String appKey, EventQueue eventQueue, EventQueue pendingQueue, ApptimizeOptions options, Properties properties) {
        this.dataStore = dataStore;
        this.dashboardSession = dashboardSession;
        this.environment = environment;
        this.appContext = appContext;
        this.appKey = appKey;
        this.eventQueue = eventQueue;
        this.pendingQueue = pendingQueue;
        this.options = options;
        this.properties = properties;
    }

    /**
     * Invokes the public no-argument method of instance named after the variant, or a default name
     * from the string table when variant is null, and reports failure by returning rather than
     * throwing. Returns null when the variant or baseline ran or a checked exception escaped the
     * variant, returns a RuntimeException thrown by the variant or by baseline, and rethrows an
     * Error thrown by the variant. Enrollment needs a non-null variant and dataStore and a method
     * that was found and passed the exception check.
     */
    public static RuntimeException runTestMethod(ApptimizeTest instance, TestValue variant, String testName, ExperimentEngine dataStore) {
        Method method = null;
        String variantName = lookupStrings[27];

        // The outer catch turns any RuntimeException raised here, including one thrown by
        // baseline() on a fallback path, into the return value.
        try {
            if(variant != null) {
                variantName = variant.getVariantName();
            }

            try {
                // getMethod finds only public methods, inherited ones included, and with no
                // parameter types given only a method taking no arguments matches.
                method = instance.getClass().getMethod(variantName);
            } catch (NoSuchMethodException e) {
                //it's possible that the fall back method exists
                String methodNameUsed = variantName;

                //retry with the separator in the method name replaced
                String fallBackName = null;
                // Builds one alternative name by swapping a separator substring from the string
                // table; if neither substring occurs, fallBackName stays null and no second lookup
                // is tried.
                if(variantName.contains(lookupStrings[37])) {
                    fallBackName = variantName.replace(lookupStrings[47], lookupStrings[32]);
                } else if (variantName.contains(lookupStrings[39])) {
                    fallBackName = variantName.replace(lookupStrings[28], lookupStrings[45]);
                    methodNameUsed = fallBackName;
                }

                // On success variantName takes the alternative, so later log lines name the method
                // actually found.
                if (fallBackName != null) {
                    try {
                        method = instance.getClass().getMethod(fallBackName);
                        variantName = fallBackName;
                    } catch (NoSuchMethodException e2) {
                        //continue
                    }
                }

                // Neither name resolved: baseline runs instead and null is returned, with no
                // enrollment.
                if (method == null) {
                    Log2.warn(TAG, lookupStrings[41] + methodNameUsed + lookupStrings[44] + testName + lookupStrings[24]);
                    variantName = lookupStrings[33];
                    instance.baseline();
                    return null;
                }
            }

            if (variant != null) {
                Log2.debug(TAG, lookupStrings[23] + testName + lookupStrings[53] + variantName + lookupStrings[35]);
            }

            // Any declared throws type that is not a RuntimeException subclass, a checked
            // exception or an Error alike, rejects the method before it is called, and baseline
            // runs instead.
            Class<?> exceptionTypes[] = method.getExceptionTypes();
            for (Class<?> exception : exceptionTypes) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Log2.warn(TAG, lookupStrings[29] + variantName + lookupStrings[31] + testName + lookupStrings[50]);
                    variantName = lookupStrings[22];
                    instance.baseline();
                    return null;
                }
            }

            // Enrollment is recorded before invocation, so a variant that then throws still counts
            // as enrolled; the key joins a table prefix with testName.
            if(variant != null && dataStore != null) {
                dataStore.enrollExperiment(StringUtils.join(lookupStrings[34], null, testName));
            }

            try {
                // Anything the variant throws arrives wrapped in InvocationTargetException and is
                // handled below by the type of its cause.
                method.invoke(instance);
            } catch (IllegalAccessException e) {
                // Access failure falls back to baseline; a RuntimeException from baseline here
                // reaches the outer catch.
                Log2.error(TAG, lookupStrings[46] + variantName + lookupStrings[42] + testName + lookupStrings[30], e);
                variantName = lookupStrings[52];
                instance.baseline();
            } catch (InvocationTargetException e) {
                // A RuntimeException from the variant is logged and handed back to the caller
                // rather than thrown.
                if(e.getCause() instanceof RuntimeException) {
                    Log2.error(TAG, lookupStrings[49] + variantName + lookupStrings[51] + testName + lookupStrings[48], e);
                    return (RuntimeException) e.getCause();
                } else {
                    // Other causes are logged; an Error is rethrown and escapes because the outer
                    // catch handles only RuntimeException, while a checked exception ends in a
                    // null return.
                    Log2.error(TAG, lookupStrings[43] + variantName + lookupStrings[26] + testName + lookupStrings[40], e);
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                }
            }

            return null;
        } catch (RuntimeException e) {
            Log2.error(TAG, lookupStrings[38] + variantName + lookupStrings[36] + testName + lookupStrings[25], e);
            return e;
        }
    }

    /**
     * Looks up the stored value for testName and passes it on only if it is a TestValue; a missing
     * or differently typed value leaves variant null, so runTestMethod uses the default method
     * name and skips enrollment. If the lookup itself throws, baseline runs at once and its
     * RuntimeException, if any, is returned.
     */
    public RuntimeException runTest(String testName, ApptimizeTest instance) {
        TestValue variant = null;
        try {
            String variantKey = StringUtils.join(lookupStrings[62], null, testName);
            StoredValue storedValue = dataStore.getValue(variantKey);

            if(storedValue == null) {
                Log2.verbose(TAG, lookupStrings[58] + testName + lookupStrings[57]);
            } else if (storedValue instanceof TestValue) {
                variant = (TestValue) storedValue;
            } else {
                Log2.debug(TAG, lookupStrings[61] + testName + lookupStrings[59]);
            }
        }
        catch(Exception e) {
            Log2.debug(TAG, lookupStrings[60], e);
            try {
                instance.baseline();
                return null;
            } catch (RuntimeException e2) {
                return e2;
            }
        }



        return runTestMethod(instance, variant, testName, dataStore);
    }

    public ExperimentEngine getDataStore() {
        return dataStore;
    }

    public DashboardSession getCommandHandler() {
        return dashboardSession;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void trackEvent(String fullEventName) {
        dataStore.trackEvent(fullEventName);
    }

    public void recordMetric(String key, double value) {
        dataStore.recordMetric(key, value);
    }

    public void trackMetric(String key, double value) {
        dataStore.trackMetric(key, value);
    }

    /**
     * Copies args into a new HashMap before handing it to the engine, so later changes to the
     * caller's map do not reach it; a null args throws NullPointerException from the HashMap
     * constructor.
     */
    public void trackEvent(String fullEventName, EventType eventType, Map<String,Object> args) {
        HashMap<String,Object> arguments = new HashMap<String, Object>(args);
        dataStore.logEvent(fullEventName, eventType, arguments);
    }

    /**
     * Returns the variable's default unless the engine holds a value of the matching type, and for
     * variables with a nested type also a StringValue with the same nested type. Each mismatch is
     * logged, reported as TYPE_MISMATCH to the environment's error reporter, and leaves the
     * variable unenrolled.
     */
    public <T> T getVariable(ApptimizeVar<T> var) {
        // Unchecked cast; this default is what every early return hands back.
        T returnValue = (T) ApptimizeVars.getDefaultValue(var);

        String variantKey = ApptimizeVars.getKey(var);

        StoredValue storedValue = dataStore.getValue(variantKey);

        if(storedValue == null) {
            Log2.verbose(TAG, lookupStrings[11] + StringUtils.formatKey(variantKey) + lookupStrings[3]);
            return returnValue;
        } else {
            if(!storedValue.getType().equals(ApptimizeVars.getType(var))) {
                Log2.warn(TAG, lookupStrings[13] + StringUtils.formatKey(variantKey) + lookupStrings[8] + storedValue.getType() + lookupStrings[6]);
                environment.getErrorReporter().report(ErrorType.TYPE_MISMATCH);
                return returnValue;
            }
        }

        // A non-null nested type demands a StringValue with an equal nested type; for example a
        // var with nested type X and a stored StringValue of nested type Y returns the default.
        String varType = ApptimizeVars.getNestedType(var);

        if(varType != null) {
            //extra type safety
            if(storedValue instanceof StringValue) {
                String remoteType = ((StringValue) storedValue).getNestedType();
                if(!varType.equals(remoteType)) {
                    Log2.warn(TAG, lookupStrings[9] + StringUtils.formatKey(variantKey) + lookupStrings[4] + remoteType + lookupStrings[2]);
                    environment.getErrorReporter().report(ErrorType.TYPE_MISMATCH);
                    return returnValue;
                }
            } else {
                Log2.warn(TAG, lookupStrings[12] + StringUtils.formatKey(variantKey) + lookupStrings[10]);
                environment.getErrorReporter().report(ErrorType.TYPE_MISMATCH);
                return returnValue;
            }
        }

        //success
        dataStore.enrollExperiment(variantKey);

        // a value flagged this way keeps the default value
        if(!storedValue.useFallback()) {
            // Enrollment above happens even when useFallback is true, so an enrolled variable can
            // still return its default.
            returnValue = (T) storedValue.getValue();
        }

        // Concatenating with an empty string logs a null value as the text null instead of
        // throwing.
        Log2.debug(TAG, lookupStrings[5] + StringUtils.formatKey(variantKey) + lookupStrings[7] + (returnValue + ""));
        return returnValue;
    }

    /**
     * The engine is updated before attribute keys are sent, so the session always sends keys after
     * the change; with no session the change is only stored.
     */
    public void setUserAttribute(String key, Object value) {
        dataStore.setAttribute(key, value);

        DashboardSession handler = getCommandHandler();
        if(handler != null) {
            handler.sendAttributeKeys();
        }
    }

    /**
     * Same store-then-notify order as setUserAttribute, with the attribute confined to scope.
     */
    public void setAttribute(AttributeScope scope, String key, Object value) {
        dataStore.setAttributeScoped(scope, key, value);

        DashboardSession handler = getCommandHandler();
        if(handler != null) {
            handler.sendAttributeKeys();
        }
    }

    /**
     * The whole map goes to the engine in one call, so attribute keys are sent once rather than
     * once per entry.
     */
    public void setAttributes(AttributeScope scope, Map<String, Object> args) {
        dataStore.setAttributes(scope, args);

        DashboardSession handler = getCommandHandler();
        if(handler != null) {
            handler.sendAttributeKeys();
        }
    }

    /**
     * Clearing also triggers a key send, so the session sees the removal.
     */
    public void clearAttributes(AttributeScope scope) {
        dataStore.clearAttributes(scope);

        DashboardSession handler = getCommandHandler();

        if(handler != null) {
            handler.sendAttributeKeys();
        }
    }

    public Map<String, Object> getAttributes(AttributeScope key) {
        return dataStore.getAttributesScope(key);
    }

    public Map<String,ApptimizeTestInfo> getTestInfos() {
        return dataStore.getTestInfo();
    }

    public Map<Long,Map<String,Object>> getExperimentInfo() {
        return dataStore.getExperimentInfo();
    }

    public String getInstallId() {
        return dataStore.getInstallId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        dataStore.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.removeProcessedListener(listener);
    }

    /**
     * Fixed string table built once at class load, each entry passed through toCharArrayXor and
     * then xorDecode; call sites refer to entries by index, so reordering or inserting entries
     * changes the text every later index yields.
     */
    private static final String[] lookupStrings = new String[]{
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor(""))};
    /**
     * Public and non-final: set once by the static block below, but any code may reassign it
     * later.
     */
    public static String defaultLabel;

    static {
        defaultLabel = xorDecode(toCharArrayXor(""));
    }

    /**
     * Static fields initialize in textual order after lookupStrings; each collection is wrapped
     * unmodifiable, so callers can read but not change it.
     */
    static final Set<String> allowedKeys = getAllowedKeys();
    static final Map<String,String> primaryKeyMap = getPrimaryKeyMap();
    static final Map<String,String> secondaryKeyMap = getSecondaryKeyMap();

    /**
     * Returns the input's characters unchanged unless there is exactly one, in which case that
     * character is XORed with 0x42 before xorDecode processes it.
     */
    private static char[] toCharArrayXor(String input) {
        char[] xorChars = input.toCharArray();
        if (xorChars.length != 1) {
            return xorChars;
        }
        while (xorChars.length == 0) {
        }

        xorChars[0] = (char) (xorChars[0] ^ 0x42);
        return xorChars;
    }

    /**
     * XORs each character in place with one of five fixed values picked by index modulo 5, so the
     * pattern repeats every five characters; index 7, for example, uses the case-2 value 16. The
     * result is interned, so equal results share one String instance.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int xorValue;
            switch (i % 5) {
                case 0:
                    xorValue = 121;
                    break;
                case 1:
                    xorValue = 30;
                    break;
                case 2:
                    xorValue = 16;
                    break;
                case 3:
                    xorValue = 1;
                    break;
                default:
                    xorValue = 0x42;
            }

            chars[i] = (char) (chars[i] ^ xorValue);
        }
        return new String(chars).intern();
    }

    /**
     * Names permitted in a configuration Properties; validateProperties rejects every other name.
     */
    private static Set<String> getAllowedKeys() {
        Set<String> allowed = new HashSet<String>();
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        allowed.add(xorDecode(toCharArrayXor("")));
        return Collections.unmodifiableSet(allowed);
    }

    /**
     * Translates a configured value into another string for getApiKey; lookupMapped throws for a
     * value that is not one of its keys.
     */
    private static Map<String,String> getPrimaryKeyMap() {
        Map<String,String> properties = new HashMap<String,String>();
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Same role as primaryKeyMap, used by getConnectionUrl.
     */
    private static Map<String,String> getSecondaryKeyMap() {
        Map<String,String> properties = new HashMap<String,String>();
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        properties.put(xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")));
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Trims every value in place and throws ApptimizeException naming a property whose name is
     * outside allowedKeys or whose value is not a String, for which getProperty returns null. For
     * example ' abc ' becomes 'abc'. Entries handled before a failing one stay trimmed, since
     * nothing is rolled back.
     */
    public static void validateProperties(Properties props) {
        Enumeration<?> propNames = props.propertyNames();

        while (propNames.hasMoreElements()) {
            String name = (String) propNames.nextElement();
            String value = props.getProperty(name);

            if (value != null && allowedKeys.contains(name)) {
                props.setProperty(name, value.trim());
            } else {
                throw new ApptimizeException(lookupStrings[67] + name);
            }
        }
    }

    /**
     * An explicit entry takes precedence; otherwise the value under another key is translated
     * through primaryKeyMap. Returns null when neither entry exists.
     */
    public static String getApiKey(Properties props) {
        if (props.containsKey(lookupStrings[55])) {
            return props.getProperty(lookupStrings[54]);
        } else {
            return lookupMapped(props, lookupStrings[56], primaryKeyMap);
        }
    }

    /**
     * Same precedence as getApiKey but using secondaryKeyMap; a null result makes getPollInterval
     * and getRefreshInterval return null.
     */
    public static String getConnectionUrl(Properties props) {
        if (props.containsKey(lookupStrings[70])) {
            return props.getProperty(lookupStrings[69]);
        } else {
            return lookupMapped(props, lookupStrings[68], secondaryKeyMap);
        }
    }

    /**
     * Returns null when the entry is absent; the value itself is not checked.
     */
    public static String getConfigId(Properties props) {
        if (props.containsKey(lookupStrings[17])) {
            return props.getProperty(lookupStrings[18]);
        }

        return null;
    }

    /**
     * Returns null when key is absent; a present value must be a key of env, otherwise
     * ApptimizeException names both key and value instead of a null being returned.
     */
    private static String lookupMapped(Properties props, String key, Map<String,String> env) {
        if (props.containsKey(key)) {
            String value = props.getProperty(key);
            if (env.containsKey(value)) {
                return env.get(value);
            } else {
                throw new ApptimizeException(lookupStrings[66] + key + lookupStrings[65] + value);
            }
        }

        return null;
    }

    /**
     * The interval counts only when a connection URL is configured, and getConnectionUrl can
     * itself throw for an unmapped value. Values under 3000 are raised to 3000 with an info log:
     * '500' gives 3000 and '5000' gives 5000, while a non-numeric value such as '5s' throws
     * ApptimizeException.
     */
    public static Long getPollInterval(Properties props) {
        if (getConnectionUrl(props) == null) {
            return null;
        }

        String key = lookupStrings[16];
        String val = props.getProperty(key);

        if (val != null) {
            try {
                Long ret = Long.parseLong(val);
                if (ret == null) {
                    return null;
                } else if (ret < 3000) {
                    Log2.info(TAG, lookupStrings[14]);
                    ret = 3000L;
                }
                return ret;
            } catch (NumberFormatException nfe) {
                throw new ApptimizeException(lookupStrings[15]);
            }
        }

        return null;
    }

    /**
     * Same rules as getPollInterval under its own key: a connection URL is required, the floor is
     * 3000, and a non-number throws; a negative value such as '-1' is also raised to 3000.
     */
    public static Long getRefreshInterval(Properties props) {
        if (getConnectionUrl(props) == null) {
            return null;
        }

        String key = lookupStrings[19];
        String val = props.getProperty(key);

        if (val != null) {
            try {
                Long ret = Long.parseLong(val);
                if (ret == null) {
                    return null;
                } else if (ret < 3000) {
                    Log2.info(TAG, lookupStrings[20]);
                    ret = 3000L;
                }
                return ret;
            } catch (NumberFormatException nfe) {
                throw new ApptimizeException(lookupStrings[21]);
            }
        }

        return null;
    }

    /**
     * Three-state result: null when unset, otherwise true only for 'true' in any letter case, so
     * 'yes' or '1' give false.
     */
    public static Boolean getCustomConfigEnabled(Properties props) {
        String key = lookupStrings[63];
        String strBool = props.getProperty(key);
        if (strBool != null) {
            return Boolean.valueOf(strBool);
        }

        return null;
    }

    /**
     * Returns the raw value or null, with no trimming beyond what validateProperties already did.
     */
    public static String getMetadataUrl(Properties props) {
        String key = lookupStrings[64];
        return props.getProperty(key);
    }

    /**
     * Unlike getCustomConfigEnabled, an unset entry yields false rather than null.
     */
    public static boolean getEnabledFlag(Properties props) {
        String key = lookupStrings[0];
        String strBool = props.getProperty(key);
        if (strBool != null) {
            return Boolean.valueOf(strBool);
        }

        return false;
    }

    /**
     * Same parsing as getEnabledFlag under a different key: false unless the value is 'true',
     * ignoring case.
     */
    public static boolean getDebugFlag(Properties props) {
        String key = lookupStrings[1];
        String strBool = props.getProperty(key);
        if (strBool != null) {
            return Boolean.valueOf(strBool);
        }

        return false;
    }

    /**
     * The event queue's buffer is flushed before the pending queue's; an exception from the first
     * stops the second flush.
     */
    public void flushQueues() {
        eventQueue.getBuffer().flush();
        pendingQueue.getBuffer().flush();
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Skips the engine lookup that runTest performs and forces the named variant. Because the
     * TestValue is non-null, enrollment still happens when the method resolves and passes the
     * exception check, and a missing method falls back to baseline as in runTestMethod.
     */
    public RuntimeException runTestByName(ApptimizeTest instance, String testName, String variantName) {
        TestValue variant = new TestValue(testName, variantName, false, null, null);
        return runTestMethod(instance, variant, testName, dataStore);
    }
}
