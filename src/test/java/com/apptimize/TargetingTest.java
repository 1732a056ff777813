/*
 * Checks how targeting conditions evaluate against one fixed client: single-value, list, set, map
 * and key operators, and AND, OR, NOT composites where null means undecided. Conditions are built
 * through Event's private constructor by reflection, with a null Environment. Each condition reads
 * its value from the ClientInfo made in the constructor through an attribute or provider source.
 * The node helper wraps any and all lists in a Visitable so that ConditionEvaluator can be run on
 * them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Targeting filters. Conditions read from metadata parse as invalid (their keys are hidden, so ""), and
 * the evaluator treats them as never holding; the operator rules run on conditions built directly.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * Client shared by every test: age 30L and color "Red", flag newUi true, group cohort {a, b},
     * one history entry signup with count 2L, and the device config.
     */
    private final ClientInfo client;

    public TargetingTest() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("age", 30L);
        attributes.put("color", "Red");
        Map<String, Boolean> flags = Collections.singletonMap("newUi", true);
        Map<String, Set<String>> groups = Collections.<String, Set<String>>singletonMap("cohort",
                new HashSet<>(Arrays.asList("a", "b")));
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", "signup");
        entry.put("count", 2L);
        List<Map<String, Object>> history = Collections.singletonList(entry);
        AppConfig config = new AppConfig("14", "Pixel", "Android", "1.2.3", "en_US", "UTC");
        client = new ClientInfo(config, attributes, Collections.<String, Object>emptyMap(), flags, history, groups, 0L, 1);
    }

    /**
     * Reaches the private five-argument constructor by reflection; a changed signature fails with
     * NoSuchMethodException.
     */
    private static Event event(ValueType type, Event.ValueSource source, Operator operator, Object expected) throws Exception {
        Constructor<Event> ctor = Event.class.getDeclaredConstructor(ValueType.class, Event.ValueSource.class,
                Operator.class, Object.class, Environment.class);
        ctor.setAccessible(true);
        return ctor.newInstance(type, source, operator, expected, null);
    }

    private static Event single(Event.ValueSource source, Operator operator, Object expected) throws Exception {
        return event(ValueType.SINGLE, source, operator, expected);
    }

    private static Event attr(String name, Operator operator, Object expected) throws Exception {
        return single(new Event.AttributeSource(name), operator, expected);
    }

    /**
     * Returns the given lists as they are, null included, so a test can leave either side null.
     */
    private static Visitable node(final List<Event> any, final List<Event> all) {
        return new Visitable() {
            public List<Event> getAnyConditions() {
                return any;
            }

            public List<Event> getAllConditions() {
                return all;
            }
        };
    }

    @Test
    public void metadataConditionsParseAsInvalid() throws Exception {
        Event parsed = Event.fromJson(new JSONObject("{\"operator\":\"EQUALS\",\"value\":\"x\"}"), null);
        // A null result means undecided rather than false.
        assertNull(parsed.evaluate(client));
        assertEquals("UNKNOWN", parsed.toJson().getString(""));

        try {
            Event.fromJson(new JSONObject("{\"\":\"EQUALS\"}"), null);
            fail("several sources read from the one hidden key");
        } catch (JSONException expected) {
        }

        // One OR entry with no conditions still parses to one item.
        ItemList list = ItemList.fromJson(new JSONObject("{\"\":[{\"operator\":\"OR\"}]}"), null);
        assertEquals(1, list.getItems().size());

        ConditionEvaluator evaluator = new ConditionEvaluator(client);
        // As any-conditions the invalid item is logged but not active; as all-conditions beside an
        // empty any-list it is sampled but not logged.
        ConditionResult visit = evaluator.transform(node(list.getItems(), null));
        assertFalse(visit.active);
        assertTrue(visit.logged);
        ConditionResult apply = evaluator.transform(node(Collections.<Event>emptyList(), list.getItems()));
        assertFalse(apply.logged);
        assertTrue(apply.sampled);
    }

    @Test
    public void singleValueOperators() throws Exception {
        // Numbers compare across types: Long 30 equals Integer 30, 30 is greater than the string
        // "18", and 30 <= 29.5 is false.
        assertTrue(attr("age", Operator.EQUALS, 30).evaluate(client));
        assertTrue(attr("age", Operator.GREATER_THAN, "18").evaluate(client));
        assertFalse(attr("age", Operator.LESS_OR_EQUAL, 29.5).evaluate(client));
        // Equality ignores case, "Red" equals "red"; MATCHES reads the value as a regular
        // expression, and "r.d" matching "Red" shows the match ignores case too.
        assertTrue(attr("color", Operator.EQUALS, "red").evaluate(client));
        assertTrue(attr("color", Operator.MATCHES, "r.d").evaluate(client));
        // An invalid pattern, ordering a string value, and an absent attribute all give null
        // instead of false.
        assertNull(attr("color", Operator.MATCHES, "(").evaluate(client));
        assertNull(attr("color", Operator.GREATER_THAN, "a").evaluate(client));
        assertNull(attr("missing", Operator.EQUALS, "x").evaluate(client));
        // an event without a value source is sent without a value
        assertEquals(1, Event.toJsonArrayFor(Collections.singletonList(single(null, Operator.EQUALS, "x")), client).length());
        // The provider source finds newUi in the flag map, so IS_TRUE holds.
        assertTrue(single(new Event.ProviderSource("newUi", null), Operator.IS_TRUE, null).evaluate(client));
        // Version strings compare through a hidden pattern: undecided.
        assertNull(single(new Event.ProviderSource(AppConfig.APP_VERSION, null), Operator.EQUALS, "1.2.3").evaluate(client));
    }

    @Test
    public void listSetMapAndKeyOperators() throws Exception {
        // List membership also ignores case: "Red" is found as "RED"; a null element in the list
        // makes NOT_IN_LIST undecided.
        assertTrue(event(ValueType.LIST, new Event.AttributeSource("color"), Operator.IN_LIST,
                Arrays.<Object>asList("blue", "RED")).evaluate(client));
        assertNull(event(ValueType.LIST, new Event.AttributeSource("color"), Operator.NOT_IN_LIST,
                Arrays.<Object>asList("blue", null)).evaluate(client));
        // Holds because both sets contain "b".
        assertTrue(event(ValueType.SET, new Event.ProviderSource("cohort", null), Operator.INTERSECTS,
                new HashSet<>(Arrays.asList("b", "c"))).evaluate(client));
        Map<String, Object> wanted = new HashMap<>();
        wanted.put("name", "signup");
        wanted.put("count", "2");
        // The history entry's Long 2 matches the string "2"; the later put changes the same map,
        // and the next evaluation, now wanting "3", gives false.
        Event containsMap = event(ValueType.MAP, new Event.ProviderSource(Event.ProviderSource.HISTORY, null),
                Operator.CONTAINS_MAP, wanted);
        assertTrue(containsMap.evaluate(client));
        wanted.put("count", "3");
        assertFalse(containsMap.evaluate(client));

        // With no source these check the client's keys and operator names: the model key is
        // present, "nothing" is missing, and IS_PRESENT without a value is false.
        assertTrue(event(ValueType.ATTRIBUTE, null, Operator.HAS_KEY, AppConfig.MODEL).evaluate(client));
        assertTrue(event(ValueType.ATTRIBUTE, null, Operator.IS_MISSING, "nothing").evaluate(client));
        assertTrue(event(ValueType.ATTRIBUTE, null, Operator.IS_OPERATOR, "INTERSECTS").evaluate(client));
        assertFalse(event(ValueType.ATTRIBUTE, null, Operator.IS_PRESENT, null).evaluate(client));
    }

    @Test
    public void compositesAreThreeValued() throws Exception {
        Event yes = attr("age", Operator.EQUALS, 30);
        Event no = attr("age", Operator.EQUALS, 31);
        Event unknown = attr("missing", Operator.EQUALS, 1);
        // AND is false when any part is false, even beside an undecided one, and undecided when
        // the others are true; OR is true when any part is true, and a null element counts as
        // undecided.
        assertFalse(event(ValueType.COMPOSITE, null, Operator.AND, Arrays.asList(unknown, no)).evaluate(client));
        assertNull(event(ValueType.COMPOSITE, null, Operator.AND, Arrays.asList(yes, unknown)).evaluate(client));
        assertTrue(event(ValueType.COMPOSITE, null, Operator.OR, Arrays.asList(unknown, yes)).evaluate(client));
        assertNull(event(ValueType.COMPOSITE, null, Operator.OR, Arrays.asList(no, null)).evaluate(client));
        assertTrue(event(ValueType.COMPOSITE, null, Operator.NOT, Arrays.asList(no)).evaluate(client));
        // UNDETERMINED holds for an undecided part, while NOT with two operands is undecided.
        assertTrue(event(ValueType.COMPOSITE, null, Operator.UNDETERMINED, Arrays.asList(unknown)).evaluate(client));
        assertNull(event(ValueType.COMPOSITE, null, Operator.NOT, Arrays.asList(yes, no)).evaluate(client));
    }
}
