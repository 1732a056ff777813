/*
 * Event holds one targeting condition: an operator, an expected value and, for most kinds, a
 * source that supplies the client's actual value. fromJson builds a condition from JSON. It picks
 * the value source, maps the operator to a value type through operatorTypes, and parses the
 * expected value into the shape that type needs; toJson writes those fields back. evaluate
 * dispatches on the value type. Single, list, set and map conditions resolve the client's value
 * and compare it; composite conditions combine nested conditions with three-valued logic in which
 * null means undetermined; attribute conditions inspect keys of the app config. The first static
 * block must decode the string table before any other static initializer or method reads it.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned only in the private constructor, and only fromJson calls it, so an event
 * does not change after it is parsed.
 */
public class Event {

    // Masked string table, decoded once when the class is loaded.
    private static final String[] strings = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };

    static {
        // Static initializers run in textual order, so this loop finishes before tag,
        // operatorTypes and versionPattern are set up, and every later static use of strings sees
        // decoded text. Each entry is replaced in place.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
    }

    /**
     * Serves as the log tag for every Log2 call in this class and in its nested value sources.
     */
    static final String tag = Event.class.getSimpleName();

    /**
     * Always derived from operator by typeOf in fromJson and never set on its own, so operator and
     * type cannot disagree.
     */
    private ValueType type;
    /**
     * Null when the JSON named no source. evaluate then gives null for single, list, map and set
     * conditions, and toJsonFor writes no resolved value.
     */
    private ValueSource valueSource;
    private Operator operator;
    /**
     * Its shape follows type. COMPOSITE holds an unmodifiable List of Event that may contain
     * nulls, LIST an unmodifiable List of strings, numbers and nulls, SET an unmodifiable Set of
     * String, MAP an unmodifiable Map, and SINGLE or ATTRIBUTE a String or Number. It is null when
     * the field is absent.
     */
    private Object expected;

    /**
     * The same Environment is handed to every nested event and to ProviderSource during parsing.
     */
    private Environment provider;

    /**
     * Only fromJson calls this, after it has computed type from operator.
     */
    private Event(ValueType type, ValueSource valueSource, Operator operator, Object expected, Environment provider) {
        this.type = type;
        this.valueSource = valueSource;
        this.operator = operator;
        this.expected = expected;
        this.provider = provider;
    }

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String masked) {
        // Works on a copy of the characters, so the argument string itself is not changed.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The position modulo 5 picks the key value; for example, the character at index 7
            // gives 7 % 5 = 2 and is XOR-ed with 49.
            switch (index % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 86;
                    break;
            }
            // XOR with the same key value twice restores the input, so applying decode to its own
            // output gives back the argument.
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the compiler asks for no throws
        // clause. Declaring a RuntimeException return lets callers write "throw rethrow(e)" so the
        // compiler sees that the path ends there.
        throw (T) thrown;
    }

    /**
     * The source fields are checked in a fixed order, and each present one replaces the source
     * chosen before it. Key therefore beats provider, which beats expression, then attribute, then
     * literal. The expected value is then parsed according to the operator's value type, recursing
     * for composites. A JSONException is thrown only after all nested parsing is done.
     */
    public static Event fromJson(JSONObject deserialized, Environment provider) {
        ValueSource valueSource = null;

        // optString with a null default gives null both when the field is missing and when it
        // holds JSON null, so only present, non-null fields produce a source.
        String literalValue = deserialized.optString(strings[72], null);
        if (literalValue != null) {
            valueSource = new LiteralSource(literalValue);
        }
        String attribute = deserialized.optString(strings[78], null);
        if (attribute != null) {
            valueSource = new AttributeSource(attribute);
        }
        String expression = deserialized.optString(strings[79], null);
        if (expression != null) {
            valueSource = new ExpressionSource(expression);
        }
        String providerId = deserialized.optString(strings[74], null);
        if (providerId != null) {
            valueSource = new ProviderSource(providerId, provider);
        }
        String key = deserialized.optString(strings[83], null);
        if (key != null) {
            valueSource = new KeySource(key);
        }

        // optString without a default gives an empty string for a missing field. parseOperator
        // then logs and returns whatever Operator.fromString yields, and typeOf turns any operator
        // it has no entry for into INVALID.
        Operator operator = parseOperator(deserialized.optString(strings[81]));
        ValueType type = typeOf(operator);

        Object expected = null;

        if (ValueType.COMPOSITE == type) {
            JSONArray nestedEvents = deserialized.optJSONArray(strings[70]);
            if (null == nestedEvents) {
                expected = null;
            } else {
                List<Event> events = new ArrayList<Event>();
                // Each nested object is parsed recursively with the same provider. Any failure
                // stores null in its slot instead of failing the parent, which keeps the positions
                // aligned and makes evaluateComposite treat that slot as undetermined.
                for (int ix = 0; ix != nestedEvents.length(); ++ix) {
                    try {
                        events.add(fromJson(nestedEvents.getJSONObject(ix), provider));
                    } catch (Exception ex) {
                        events.add(null);
                    }
                }
                // Wrapping the list stops evaluation or serialization from changing it through
                // expected.
                expected = Collections.unmodifiableList(events);
            }
        } else if (ValueType.LIST == type) {
            JSONArray jsonArray = deserialized.optJSONArray(strings[71]);
            if (null == jsonArray) {
                expected = null;
            } else {
                List<Object> objects = new ArrayList<Object>();
                for (int ix = 0; ix != jsonArray.length(); ++ix) {
                    // JSON nulls, and elements that are neither strings nor numbers (booleans,
                    // objects, arrays), become null entries. evaluateList counts a null entry as
                    // undetermined unless some other entry matches.
                    if (jsonArray.isNull(ix)) {
                        objects.add(null);
                    } else {
                        Object element = jsonArray.get(ix);
                        if (element instanceof String || element instanceof Number) {
                            objects.add(jsonArray.get(ix));
                        } else {
                            objects.add(null);
                        }
                    }
                }
                expected = Collections.unmodifiableList(objects);
            }
        } else if (ValueType.SET == type && Operator.INTERSECTS == operator) {
            JSONArray jsonArray = deserialized.optJSONArray(strings[77]);
            if (null == jsonArray) {
                expected = null;
            } else {
                // Numbers are stored as their text, so 3 becomes "3". Non-string, non-number
                // elements and JSON nulls all collapse into the single null element a HashSet can
                // hold.
                Set<String> values = new HashSet<String>();
                for (int ix = 0; ix != jsonArray.length(); ++ix) {
                    if (jsonArray.isNull(ix)) {
                        values.add(null);
                    } else {
                        Object element = jsonArray.get(ix);
                        if (element instanceof String) {
                            values.add((String)jsonArray.get(ix));
                        } else if (element instanceof Number) {
                            values.add(jsonArray.get(ix).toString());
                        } else {
                            values.add(null);
                        }
                    }
                }
                expected = Collections.unmodifiableSet(values);
            }
        } else if (ValueType.MAP == type && Operator.CONTAINS_MAP == operator) {
            JSONObject deserializedObjectMap = deserialized.optJSONObject(strings[75]);
            if (null == deserializedObjectMap) {
                expected = null;
            } else {
                Map<String, Object> map = ErrorFormatter.castValues(JsonUtils.toMap(deserializedObjectMap), String.class);
                expected = Collections.unmodifiableMap(map);
            }
        } else if (ValueType.SINGLE == type || ValueType.ATTRIBUTE == type) {
            // Only a String or Number survives as the expected value. Anything else becomes null,
            // which for ATTRIBUTE conditions sends evaluateKeyCheck down its no-value branch.
            if (deserialized.isNull(strings[73])) {
                expected = null;
            } else {
                expected = deserialized.get(strings[76]);
                if (!(expected instanceof String) && !(expected instanceof Number)) {
                    expected = null;
                }
            }
        } else {
            // Reached only for INVALID types. The raw value is kept for toJson, but evaluate
            // returns null for such events.
            Log2.info(tag, strings[69]);
            expected = deserialized.opt(strings[82]);
        }

        // Runs after the source fields have all been read, so a conflict is reported even though
        // one source has already been chosen.
        if (ErrorFormatter.countNonNull(literalValue, attribute, providerId, null) > 1) {
            throw new JSONException(strings[80]);
        }

        return new Event(type, valueSource, operator, expected, provider);
    }

    /**
     * Writes the source field through writeTo, then the operator name, then the expected value
     * under the field that matches its type. When expected is null, no expected field is written.
     */
    public JSONObject toJson() {
        JSONObject serialized = new JSONObject();

        try {
            // An event without a source writes no source field.
            if (valueSource != null)
                valueSource.writeTo(serialized);
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            serialized.put(strings[50], operatorName(operator));
            if (expected == null) {
                return serialized;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        // Recurses into each nested event, so the output nests as deeply as the composite does.
        // Slots that failed to parse are written as JSON null.
        if (type == ValueType.COMPOSITE) {
            List<Event> events = (List<Event>) expected;
            JSONArray result = new JSONArray();
            for (Event event : events) {
                try {
                    if (null == event) {
                        result.put(JSONObject.NULL);
                    } else {
                        result.put(event.toJson());
                    }
                } catch (IllegalStateException e) {
                    throw e;
                }
            }

            try {
                serialized.put(strings[53], result);
            } catch (IllegalStateException e) {
                throw e;
            }
            return serialized;

        }

        if (type == ValueType.LIST) {
            List<Object> value = (List<Object>) expected;
            JSONArray result = new JSONArray();
            for (Object object : value) {
                result.put(object);
            }
            try {
                serialized.put(strings[49], result);
            } catch (IllegalStateException e) {
                throw e;
            }
            return serialized;
        }

        // Follows HashSet iteration order, so the array order need not match the order in the
        // original JSON.
        if (type == ValueType.SET) {
            Set<String> value = (Set<String>) expected;
            JSONArray result = new JSONArray();
            for (String str : value) {
                result.put(str);
            }
            try {
                serialized.put(strings[48], result);
            } catch (IllegalStateException e) {
                throw e;
            }
            return serialized;
        }

        // typeOf maps only CONTAINS_MAP to MAP, so every MAP event takes this branch.
        if (type == ValueType.MAP && operator == Operator.CONTAINS_MAP) {
            Map<String, Object> map = (Map<String, Object>) expected;
            try {
                serialized.put(strings[52], new JSONObject(map));
            } catch (IllegalStateException e) {
                throw e;
            }
            return serialized;
        }

        try {
            // SINGLE, ATTRIBUTE and INVALID events end here with their scalar or raw expected
            // value. expected is known to be non-null at this point.
            serialized.put(strings[51], expected);
        } catch (IllegalStateException e) {
            throw e;
        }
        return serialized;
    }

    /**
     * Each element's toJson is called directly, so a null element in the list throws
     * NullPointerException.
     */
    public static JSONArray listToJson(List<Event> events) {
        JSONArray result = new JSONArray();
        for (Event e : events) {
            result.put(e.toJson());
        }
        return result;
    }

    /**
     * Returns null for every type except SINGLE and LIST. Otherwise it adds the client's resolved
     * value to the usual JSON. org.json's put removes the key when given null, so the field is
     * absent when there is no source or no value.
     */
    public JSONObject toJsonFor(ClientInfo clientInfo) {
        if (type != ValueType.SINGLE && type != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        json.put(strings[8], valueSource == null ? null : resolveValue(clientInfo));
        return json;
    }

    /**
     * Collects only events whose evaluate returns TRUE; both false and undetermined (null) results
     * are left out. Event does not override equals, so the set compares by identity and repeats of
     * one instance collapse into one.
     */
    public static Set<Event> filterMatching(List<Event> events, ClientInfo clientInfo) {
        Set<Event> matching = new HashSet<Event>();
        for (Event e : events) {
            Boolean match = e.evaluate(clientInfo);
            if (match != null && match) {
                matching.add(e);
            }
        }
        return matching;
    }

    /**
     * Holds the complement of filterMatching, so it includes both false and undetermined events.
     * Each event is evaluated once, inside filterMatching.
     */
    public static Set<Event> filterNotMatching(List<Event> events, ClientInfo clientInfo) {
        Set<Event> remaining = new HashSet<Event>(events);
        remaining.removeAll(filterMatching(events, clientInfo));
        return remaining;
    }

    /**
     * Events other than SINGLE and LIST give null from toJsonFor and are skipped rather than
     * written as nulls.
     */
    public static JSONArray toJsonArrayFor(Collection<Event> events, ClientInfo clientInfo) {
        JSONArray result = new JSONArray();
        for (Event e : events) {
            JSONObject json = e.toJsonFor(clientInfo);
            try {
                if (json != null) result.put(json);
            } catch (IllegalStateException e2) {
                throw e2;
            }
        }
        return result;
    }

    /**
     * Returns TRUE, FALSE or null, where null means the condition could not be decided: an invalid
     * operator, no source, a missing client value, or an unsupported comparison.
     */
    public Boolean evaluate(ClientInfo clientInfo) {
        try {
            if (type == ValueType.INVALID) {
                Log2.info(tag, strings[44]);
                return null;
            }
            if (type == ValueType.SINGLE || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
                if (valueSource == null) {
                    Log2.fatal(tag, strings[42]);
                    return null;
                }
                // isVersion is asked before the value is resolved, and only ProviderSource can
                // answer true.
                boolean isVersion = valueSource.isVersion(clientInfo);
                Object v = resolveValue(clientInfo);
                // A missing client value makes the condition undetermined rather than false;
                // resolveValue has already logged it through reportMissing.
                if (v == null) {
                    return null;
                }
                if (type == ValueType.SINGLE) {
                    return evaluateSingle(v, isVersion);
                }
                if (type == ValueType.LIST) {
                    return evaluateList(v, isVersion);
                }
                if (type == ValueType.SET) {
                    return evaluateSet(v);
                }
                // MAP is the only one of the four types left at this point.
                return evaluateMap(v);
            }
            if (type == ValueType.COMPOSITE) {
                return evaluateComposite(clientInfo);
            }
            if (type == ValueType.ATTRIBUTE) {
                return evaluateKeyCheck(clientInfo.getAppConfig());
            }
            Log2.error(tag, strings[43] + type);
            return null;
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Group 1 of the pattern is taken as the placeholder name, and its value from substitutions is
     * URL-encoded and inserted. The method returns null as soon as one placeholder has no value,
     * so a template is either fully filled or rejected.
     */
    static String substitutePlaceholders(String raw, Map<String, Object> substitutions) {
        String cooked = raw;
        Pattern pattern = Pattern.compile(strings[22]);
        Matcher matcher = pattern.matcher(cooked);
        while (matcher.find()) {
            Object newValue = substitutions.get(matcher.group(1));
            if (newValue != null) {
                String encoded;
                try {
                    encoded = URLEncoder.encode(newValue.toString(), strings[21]);
                } catch (UnsupportedEncodingException e) {
                    // Surfaces the checked encoding exception unchecked, so callers of
                    // substitutePlaceholders declare nothing.
                    throw rethrow(e);
                }
                cooked = matcher.replaceFirst(encoded);
                // continue searching after the inserted value
                int cursor = matcher.start(0) + encoded.length();
                // replaceFirst produced a new string, so a fresh matcher is needed; the region
                // then skips everything up to the cursor.
                matcher = pattern.matcher(cooked);
                matcher.region(cursor, cooked.length());
            } else {
                return null;
            }
        }
        return cooked;

    }

    /**
     * Appends one encoded name/value pair to the URL's text. The separator branch depends on
     * whether the URL already has a non-empty query.
     */
    static URL appendParams(URL url, String name, String value) {
        String query = url.getQuery();
        String symbol = "";
        if (query != null && query.length() != 0) {
            symbol = "";
        }
        String params = "";
        try {
            params += symbol + URLEncoder.encode(name.toString(), strings[40]);
            params += "" + URLEncoder.encode(value.toString(), strings[41]);
            // The combined text is parsed as a URL again; if that fails, MalformedURLException
            // reaches the caller unchecked.
            return new URL(url.toString() + params);
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            throw rethrow(e);
        }
    }

    /**
     * Fills the template's placeholders from attributes, parses the result and appends id as one
     * more parameter. For example, id 42 is appended as the encoded text "42". Returns null when
     * any placeholder had no value.
     */
    public static String buildUrl(String rawUrl, Map<String, Object> attributes, int id) {
        String path = substitutePlaceholders(rawUrl, attributes);
        if (path == null) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException mue) {
            throw rethrow(mue);
        }
        url = appendParams(url, strings[1], Integer.toString(id));
        return url.toString();
    }

    /**
     * The result holds at most one element: the URL built from the event's key template. It is
     * empty when the source is not a key source, a placeholder was unfilled, or the URL is empty.
     * A missing template still throws through resolveAttribute.
     */
    public Set<String> resolvedKeys(ClientInfo clientInfo) {
        Set<String> result = new HashSet<String>();
        String key = resolveAttribute(clientInfo);
        if ((key == null) || ("".compareTo(key) == 0)) {
            return result;
        }
        result.add(key);
        return result;
    }

    /**
     * Gives each supported operator exactly one value type. Operators left out, such as UNKNOWN,
     * make typeOf return INVALID. The static block below fills the map during class
     * initialization.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();

    static {
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);

        operatorTypes.put(Operator.CONTAINS_MAP, ValueType.MAP);

        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.COMPOSITE);
        operatorTypes.put(Operator.OR, ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT, ValueType.COMPOSITE);
        operatorTypes.put(Operator.UNDETERMINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.DETERMINED, ValueType.COMPOSITE);

        operatorTypes.put(Operator.IS_MISSING, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_PRESENT, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.HAS_KEY, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.LACKS_KEY, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_OPERATOR, ValueType.ATTRIBUTE);
    }

    /**
     * Only key sources yield a URL. The template is read from the app config values under the
     * source's key, and its absence is thrown as an unchecked DispatchException. The app config
     * and its values map are used without null checks.
     */
    private String resolveAttribute(ClientInfo clientInfo) {
        if (!(this.valueSource instanceof KeySource)) {
            return null;
        } else {
            KeySource attributeEventValue = (KeySource)this.valueSource;
            String key = KeySource.keyOf(attributeEventValue);
            String template = key == null ? null : (String) clientInfo.getAppConfig().getValues().get(key);
            if (template == null) {
                throw rethrow(new DispatchException(strings[2]));
            }
            Map attributes = clientInfo.getAttributes();
            int id = clientInfo.getId();
            String value = buildUrl(template, attributes, id);
            return value;
        }
    }

    /**
     * Guards against being called for another type; evaluate passes the IllegalStateException
     * through.
     */
    private Boolean evaluateSingle(Object v, boolean isVersion) {
        if (type != ValueType.SINGLE) throw new IllegalStateException();
        if (v == null) {
            Log2.info(tag, strings[0]);
            return null;
        }
        return compare(v, operator, expected, isVersion);
    }

    /**
     * Before comparing, a number is paired with a numeric form of the other side when that text
     * parses. For example, v = 3 with expected "3.0" compares 3.0 to 3.0 numerically, while v =
     * "abc" with expected 5 stays a string and gives null. Booleans support IS_TRUE with no
     * expected value, or EQUALS against one of two fixed texts. Every other pairing gives null.
     */
    private static Boolean compare(Object v, Operator operator, Object expected, boolean isVersion) {
        if (v == null) return null;

        if (v instanceof Number && expected instanceof String) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException e) {
            }
        }
        if (v instanceof String && expected instanceof Number) {
            try {
                v = Double.valueOf((String) v);
            } catch (NumberFormatException e) {
            }
        }

        if (v instanceof String) {
            if (expected != null) {
                if (expected instanceof String) {
                    return compareString((String) v, operator, (String) expected, isVersion);
                } else {
                    Log2.debug(tag, strings[56] + expected + strings[64] + expected.getClass() + strings[61]);
                    return null;
                }
            } else {
                Log2.debug(tag, strings[55]);
                return null;
            }
        } else if (v instanceof Number) {
            if (expected != null) {
                if (expected instanceof Number) {
                    return compareDouble(((Number) v).doubleValue(), operator, ((Number) expected).doubleValue());
                } else {
                    Log2.debug(tag, strings[58] + expected + strings[59] + expected.getClass() + strings[60]);
                    return null;
                }
            } else {
                Log2.debug(tag, strings[62]);
                return null;
            }
        } else if (v instanceof Boolean && expected == null && operator == Operator.IS_TRUE) {
            return (Boolean) v;
        } else if (v instanceof Boolean) {
            if (expected instanceof String) {
                boolean expectedBool = false;
                if (((String) expected).equals(strings[63])) {
                    expectedBool = true;
                } else if (((String) expected).equals(strings[57])) {
                    expectedBool = false;
                } else {
                    Log2.debug(tag, strings[54] + expected);
                    return null;
                }
                return compareBoolean(((Boolean) v).booleanValue(), operator, expectedBool);
            }
        }
        return null;
    }

    /**
     * EQUALS is the only supported operator; any other operator is logged and gives null.
     */
    private static Boolean compareBoolean(boolean v, Operator operator, boolean expected) {
        Log2.verbose(tag, strings[89] + operatorName(operator) + strings[87] + v + strings[88] + expected);

        if (operator == Operator.EQUALS) {
            return v == expected;
        } else {
            Log2.debug(tag, strings[86] + operator);
            return null;
        }
    }

    /**
     * Values count as equal when they differ by less than 1e-8. For example, v = 1.000000001 with
     * expected 1 has difference 1e-9, so EQUALS and GREATER_OR_EQUAL give true while GREATER_THAN
     * gives false. Operators that are not numeric give null.
     */
    private static Boolean compareDouble(double v, Operator operator, double expected) {
        Log2.verbose(tag, strings[32] + operatorName(operator) + strings[33] + v + strings[34] + expected);
        double difference = v - expected;
        double max = 0.00000001;
        if (operator == Operator.EQUALS) {
            return Math.abs(difference) < max;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(difference) > max;
        } else if (operator == Operator.GREATER_THAN) {
            return difference > max;
        } else if (operator == Operator.GREATER_OR_EQUAL) {
            return difference > -max;
        } else if (operator == Operator.LESS_THAN) {
            return difference < -max;
        } else if (operator == Operator.LESS_OR_EQUAL) {
            return difference < max;
        } else {
            return null;
        }
    }

    /**
     * MATCHES and NOT_MATCHES use regular expressions whether or not the value is a version. Other
     * texts allow only EQUALS and NOT_EQUALS, ignoring case. Version texts allow all six orderings
     * through compareVersions.
     */
    private static Boolean compareString(String v,
                                         Operator operator,
                                         String expected,
                                         boolean isVersion) {
        Log2.verbose(tag, strings[5] + operatorName(operator) + strings[7] + v + strings[4] + expected);

        if (operator == Operator.MATCHES) {
            return matchesRegex(v, expected);
        }

        if (operator == Operator.NOT_MATCHES) {
            Boolean result = matchesRegex(v, expected);
            return result == null ? null : !result;
        } else if (isVersion == false) {
            // Values that are not version numbers compare ignoring case
            if (operator == Operator.EQUALS) {
                return v.toLowerCase().equals(expected.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !v.toLowerCase().equals(expected.toLowerCase());
            }
            return null;
        } else {
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(v, expected) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(v, expected) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(v, expected) > 0;
                } else if (operator == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(v, expected) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(v, expected) < 0;
                } else if (operator == Operator.LESS_OR_EQUAL) {
                    return compareVersions(v, expected) <= 0;
                }
            } catch (NumberFormatException nfe) {
                // Integer.parseInt in compareVersions throws when a component cannot be parsed as
                // an int, for example when it is too large. That is logged and the result is
                // undetermined.
                Log2.fatal(tag, strings[6], nfe);

                return null;
            }
        }

        return null;
    }

    /**
     * Compiled once during class initialization, after the string table. Each match of this
     * pattern is read as one numeric component of a version.
     */
    static final private Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Walks both texts one pattern match at a time, in step. A side with no further match
     * contributes 0, and the first differing component decides with -1 or 1. For example,
     * components (1,10) against (1,9) give 1 because they compare as numbers, and (1,2) against
     * (1,2,0) give 0. The loop ends once neither side has a match left.
     */
    static int compareVersions(String v, String expected) {
        Matcher leftMatcher = versionPattern.matcher(v);
        Matcher rightMatcher = versionPattern.matcher(expected);
        boolean leftMatched = true;
        boolean rightMatched = true;
        while (leftMatched || rightMatched) {
            int leftInt = 0;
            int rightInt = 0;
            leftMatched = leftMatcher.find();
            if (leftMatched) {
                leftInt = Integer.parseInt(leftMatcher.group());
            }
            rightMatched = rightMatcher.find();
            if (rightMatched) {
                rightInt = Integer.parseInt(rightMatcher.group());
            }
            if (leftInt < rightInt) {
                return -1;
            }
            if (leftInt > rightInt) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The pattern is compiled on every call, ignores case, and must match the whole value because
     * matches() is used. A pattern that does not compile gives null.
     */
    private static Boolean matchesRegex(String value, String pattern) {
        int flags = Pattern.CASE_INSENSITIVE;
        try {
            Pattern regex = Pattern.compile(pattern, flags);
            return regex.matcher(value).matches();
        } catch (PatternSyntaxException pse) {
            Log2.warn(tag, strings[3] + pattern);
            return null;
        }
    }

    /**
     * Stops at the first entry equal to v, checked first with equals and then through compare with
     * EQUALS, which allows case-insensitive text, numeric tolerance and version order. A null
     * entry or an undetermined comparison makes the result null unless a later entry matches. For
     * example, v = "a" gives null for ["b", null] and true for [null, "a"]. An empty list gives
     * false.
     */
    private Boolean evaluateList(Object v, boolean isVersion) {
        if (type != ValueType.LIST) throw new IllegalStateException();
        if (expected == null) return null;
        List<Object> list = (List<Object>) expected;
        if (v == null) {
            Log2.info(tag, strings[15]);
            return null;
        }

        Log2.verbose(tag, strings[11] + operatorName(operator) + strings[14] + v + strings[17] + list);

        Boolean cumulative = false;
        for (Object item : list) {
            if (item == null) {
                cumulative = null;
                //treat multiple nulls as a null, not false
                Log2.verbose(tag, strings[12] + v + strings[16]);
            } else if (v.equals(item)) {
                cumulative = true;
                Log2.verbose(tag, strings[18] + v + strings[13] + item);
                break;
            } else {
                Boolean match = compare(v, Operator.EQUALS, item, isVersion);
                if (match == null) {
                    cumulative = null;
                }
                else if (match) {
                    cumulative = true;
                    break;
                }
            }
        }
        if (cumulative == null) return null;
        // Negation happens only after the null check, so an undetermined IN_LIST check stays
        // undetermined for NOT_IN_LIST too.
        if (operator == Operator.NOT_IN_LIST) {
            return !cumulative;
        } else if (operator == Operator.IN_LIST) {
            return cumulative;
        }
        return null;
    }

    private Boolean evaluateSet(Object v) {
        if (type != ValueType.SET) throw new IllegalStateException();
        if (expected == null) return null;

        Set<String> restrict = (Set<String>) expected;

        if (v == null) {
            Log2.info(tag, strings[38]);
            return null;
        }

        Log2.verbose(tag, strings[39] + operatorName(operator) + strings[37] + v + strings[36] + restrict);

        // The client value must be a Set of String, or this cast fails.
        Set<String> userVals = (Set<String>) v;

        // The intersection is computed on a copy, so expected stays unchanged. The result is true
        // when at least one element is shared.
        Set<String> intersection = new HashSet<String>(restrict);
        intersection.retainAll(userVals);
        return new Boolean(!intersection.isEmpty());
    }

    private Boolean evaluateMap(Object v) {
        if (type != ValueType.MAP) throw new IllegalStateException();
        if (operator != Operator.CONTAINS_MAP) {
            Log2.fatal(tag, strings[29] + operator);
            return null;
        }
        if (expected == null) return null;
        Map<String, Object> restrict = (Map<String, Object>) expected;
        // The client value is treated as a list of maps, and each element is compared against the
        // expected map.
        List<Map<String, Object>> userVals = (List<Map<String, Object>>) v;

        if (v == null) {
            Log2.info(tag, strings[28]);
            return null;
        }

        Log2.verbose(tag, strings[31] + operatorName(operator) + strings[30] + v + strings[27] + restrict);

        MapItem restrictItem = new MapItem(restrict);
        for (Map<String, Object> map : userVals) {
            MapItem valueItem = new MapItem(map);
            // Returns true as soon as one element's compare result is at least zero; an empty list
            // gives false.
            if (restrictItem.compare(valueItem, new MethodLookup()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the nested results with three-valued logic in which null means undetermined. A list
     * with no nested events gives null.
     */
    private Boolean evaluateComposite(ClientInfo clientInfo) {
        if (type != ValueType.COMPOSITE) throw new IllegalStateException();
        if (expected == null) return null;
        List<Event> subEvents = (List<Event>) expected;
        if (subEvents.size() < 1) {
            Log2.info(tag, strings[25]);
            return null;
        }

        // AND stops at the first false. A null slot or an undetermined result makes the answer
        // null unless a false comes later. For example, [true, null, false] gives false and [true,
        // null] gives null.
        if (operator == Operator.AND) {
            Boolean cumulative = true;
            for (Event event : subEvents) {
                if (event == null) {
                    cumulative = null;
                    //treat multiple nulls as a null, not false
                } else {
                    Boolean match = event.evaluate(clientInfo);
                    if (match == null) {
                        cumulative = null;
                    }
                    else if (!match) {
                        cumulative = false;
                        break;
                    }
                }
            }
            return cumulative;
        } else if (operator == Operator.OR) {
            // OR mirrors AND: the first true stops the loop, and undetermined results give null
            // only when no true follows.
            Boolean cumulative = false;
            for (Event event : subEvents) {
                if (event == null) {
                    cumulative = null;
                } else {
                    Boolean match = event.evaluate(clientInfo);
                    if (match == null) {
                        cumulative = null;
                    }
                    else if (match) {
                        cumulative = true;
                        break;
                    }
                }
            }
            return cumulative;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one nested event and keeps an undetermined result undetermined.
            if (subEvents.size() != 1) {
                Log2.error(tag, strings[23]);
                return null;
            }
            Event event = subEvents.get(0);
            if (event == null) {
                return null;
            }
            Boolean match = event.evaluate(clientInfo);
            if (match == null) {
                return null;
            } else {
                return !match;
            }
        } else if (operator == Operator.UNDETERMINED || operator == Operator.DETERMINED) {
            if (subEvents.size() == 1) {
                Event event = subEvents.get(0);
                if (event == null) {
                    return operator == Operator.UNDETERMINED;
                } else {
                    Boolean match = event.evaluate(clientInfo);
                    if (match == null) {
                        return operator == Operator.UNDETERMINED;
                    } else {
                        return operator != Operator.UNDETERMINED;
                    }
                }
            } else {
                Log2.error(tag, strings[24] + operatorName(operator) + strings[26]);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Requires valueSource to be non-null; evaluate and toJsonFor check that before calling. A
     * null value is logged through the source's reportMissing and then returned.
     */
    private Object resolveValue(ClientInfo clientInfo) {
        try {
            if (this.type != ValueType.SINGLE && this.type != ValueType.LIST && this.type != ValueType.MAP && this.type != ValueType.SET) {
                throw new IllegalStateException(strings[35]);
            } else {
                Object x = valueSource.resolve(clientInfo);
                if (x == null) {
                    valueSource.reportMissing();
                }
                return x;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Only logs an UNKNOWN operator and still returns its text. A null operator throws
     * NullPointerException at toString.
     */
    static String operatorName(Operator o) {
        if (o == Operator.UNKNOWN) {
            Log2.debug(tag, strings[68] + o + strings[67]);
        }
        return o.toString();
    }

    /**
     * With a string expected value, it is used as a config key or as operator text. Without one,
     * the negative operators (IS_MISSING, LACKS_KEY, IS_NOT_OPERATOR) give true and the positive
     * ones give false, as if nothing had been named.
     */
    private Boolean evaluateKeyCheck(AppConfig config) {
        if (expected != null && expected instanceof String) {
            if (operator == Operator.IS_MISSING) {
                // A key that exists but holds a null value, or whose read fails, counts as missing
                // for IS_MISSING and IS_PRESENT. HAS_KEY and LACKS_KEY look only at whether the
                // key exists.
                return lookup((String) expected, config) == null;
            } else if (operator == Operator.IS_PRESENT) {
                return lookup((String) expected, config) != null;
            } else if (operator == Operator.HAS_KEY) {
                return hasKey((String) expected, config);
            } else if (operator == Operator.LACKS_KEY) {
                return !hasKey((String) expected, config);
            } else if (operator == Operator.IS_OPERATOR) {
                return Event.parseOperator((String) expected) != Operator.UNKNOWN;
            } else if (operator == Operator.IS_NOT_OPERATOR) {
                return Event.parseOperator((String) expected) == Operator.UNKNOWN;
            }
            Log2.debug(tag, strings[10] + operatorName(operator));
            return null;
        } else if (operator == Operator.IS_MISSING || operator == Operator.LACKS_KEY
                || operator == Operator.IS_NOT_OPERATOR) {
            return true;
        } else if (operator == Operator.IS_PRESENT || operator == Operator.HAS_KEY
                || operator == Operator.IS_OPERATOR) {
            return false;
        } else {
            Log2.debug(tag, strings[9] + operatorName(operator));
            return null;
        }
    }

    /**
     * The key is read only after hasKey confirms it. A RuntimeException from the read is logged
     * and treated as a missing value instead of propagating.
     */
    private static Object lookup(String key, AppConfig config) {
        if (hasKey(key, config)) {
            try {
                Object val = config.getAttribute(key);
                if (val == null) {
                    Log2.info(tag, strings[46] + key);
                }
                return val;
            } catch (RuntimeException e) {
                Log2.fatal(tag, strings[47] + key, e);
                Log2.info(tag, strings[45] + key);
                return null;
            }
        } else {
            return null;
        }
    }

    private static boolean hasKey(String key, AppConfig config) {
        boolean result = config.hasAttribute(key);
        if (!result) {
            Log2.info(tag, strings[20] + key + strings[19]);
        }
        return result;
    }

    /**
     * An unrecognized text is logged but not thrown, and comes back as UNKNOWN. That gives
     * evaluateKeyCheck's IS_OPERATOR test its answer and makes typeOf return INVALID.
     */
    static Operator parseOperator(String s) {
        Operator result = Operator.fromString(s);
        if (result == Operator.UNKNOWN) {
            Log2.fatal(tag, strings[85] + s + strings[84]);
        }
        return result;
    }

    static ValueType typeOf(Operator op) {
        if (!operatorTypes.containsKey(op)) {
            Log2.debug(tag, strings[65] + op + strings[66]);
            return ValueType.INVALID;
        } else {
            return operatorTypes.get(op);
        }
    }

    public static boolean enabled;

    /** Where the value a condition compares comes from. */
    abstract static class ValueSource {
        abstract Object resolve(ClientInfo clientInfo);

        /** Whether the values are version numbers, compared part by part. */
        boolean isVersion(ClientInfo clientInfo) {
            return false;
        }

        void reportMissing() {
            Log2.info(tag, "no value from " + this);
        }

        abstract void writeTo(JSONObject json);
    }

    /** A fixed text. */
    static class LiteralSource extends ValueSource {
        private final String text;

        LiteralSource(String text) {
            this.text = text;
        }

        Object resolve(ClientInfo clientInfo) {
            return text;
        }

        void writeTo(JSONObject json) {
            json.put(strings[72], text);
        }

        public String toString() {
            return "literal " + text;
        }
    }

    /** A user attribute, set for this session or kept across sessions. */
    static class AttributeSource extends ValueSource {
        private final String name;

        AttributeSource(String name) {
            this.name = name;
        }

        Object resolve(ClientInfo clientInfo) {
            // Session attributes win, and persistent attributes are read only when the session has
            // no value. For example, if "plan" is set only persistently, the persistent value is
            // returned.
            Object value = clientInfo.getAttributes() == null ? null : clientInfo.getAttributes().get(name);
            if (value == null && clientInfo.getPersistentAttributes() != null) {
                value = clientInfo.getPersistentAttributes().get(name);
            }
            return value;
        }

        void writeTo(JSONObject json) {
            json.put(strings[78], name);
        }

        public String toString() {
            return "attribute " + name;
        }
    }

    /** A text with placeholders filled from the user attributes. */
    static class ExpressionSource extends ValueSource {
        private final String expression;

        ExpressionSource(String expression) {
            this.expression = expression;
        }

        Object resolve(ClientInfo clientInfo) {
            // Gives null when any placeholder in the expression has no attribute value.
            return substitutePlaceholders(expression, clientInfo.getAttributes());
        }

        void writeTo(JSONObject json) {
            json.put(strings[79], expression);
        }

        public String toString() {
            return "expression " + expression;
        }
    }

    /**
     * A value the library provides: a feature flag, the groups of an enrollment, the event history
     * (id "history") or a device property.
     */
    static class ProviderSource extends ValueSource {
        static final String HISTORY = "history";

        private final String id;
        private final Environment env;

        ProviderSource(String id, Environment env) {
            this.id = id;
            this.env = env;
        }

        /**
         * Looks up the id in a fixed order: feature flags, enrollment groups, the history id, then
         * app config attributes. containsKey is used, so a flag or group stored with a null value
         * returns null without falling through.
         */
        Object resolve(ClientInfo clientInfo) {
            if (clientInfo.getFeatureFlags() != null && clientInfo.getFeatureFlags().containsKey(id)) {
                return clientInfo.getFeatureFlags().get(id);
            }
            if (clientInfo.getEnrollmentGroups() != null && clientInfo.getEnrollmentGroups().containsKey(id)) {
                return clientInfo.getEnrollmentGroups().get(id);
            }
            if (HISTORY.equals(id)) {
                return clientInfo.getHistory();
            }
            return clientInfo.getAppConfig() == null ? null : clientInfo.getAppConfig().getAttribute(id);
        }

        /**
         * The only source that can mark its values as versions; the AppConfig check on the id
         * decides it.
         */
        boolean isVersion(ClientInfo clientInfo) {
            return AppConfig.isVersion(id);
        }

        void writeTo(JSONObject json) {
            json.put(strings[74], id);
        }

        public String toString() {
            return "provider " + id;
        }
    }

    /** A device property that holds the template of a URL. */
    static class KeySource extends ValueSource {
        private final String key;

        KeySource(String key) {
            this.key = key;
        }

        /**
         * Static accessor that resolveAttribute uses to read the key from outside this class.
         */
        static String keyOf(KeySource source) {
            return source.key;
        }

        Object resolve(ClientInfo clientInfo) {
            // Gives the raw URL template text, with no placeholders filled, unlike
            // resolveAttribute.
            return clientInfo.getAppConfig() == null ? null : clientInfo.getAppConfig().getValues().get(key);
        }

        void writeTo(JSONObject json) {
            json.put(strings[83], key);
        }

        public String toString() {
            return "key " + key;
        }
    }
}
