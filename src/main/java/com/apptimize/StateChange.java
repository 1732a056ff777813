/*
 * Immutable snapshot of experiment state: a map from experiment id to experiment, a list of
 * experiments and a revision number, read from and written to JSON. fromJson parses the map, the
 * list and the revision, then lets populateMap register more entries into the still mutable map
 * before the constructor copies both collections into unmodifiable ones. toJson writes the three
 * parts back out under keys held in the strings table.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateChange {

    private static final String tag = StateChange.class.getSimpleName();

    private final Map<Long, Experiment> entries; // experiment id -> experiment
    private final List<Experiment> items;
    private final long revision;

    /**
     * Empty state with revision 1 rather than 0 and empty unmodifiable collections.
     */
    StateChange() {
        entries = Collections.unmodifiableMap(new HashMap<Long, Experiment>());
        items = Collections.unmodifiableList(new ArrayList<Experiment>());
        revision = 1;
    }

    /**
     * Both collections are copied, so later changes to the caller's map or list do not reach this
     * object, and the getters hand out read-only views.
     */
    StateChange(final Map<Long, Experiment> entries, final List<Experiment> items, final long revision) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.revision = revision;
        if (entries == null || items == null) {
            throw new NullPointerException();
        }
    }

    public static StateChange fromJson(final JSONObject json, final Environment appConfig) {
        final Map<Long, Experiment> entries = parseEntries(json, appConfig);
        final List<Experiment> items = parseItems(json, appConfig);
        final long revision = json.getLong(strings[9]);
        // Runs after parsing and before construction, because the constructor copies the map and
        // entries added afterwards would be lost.
        populateMap(json, entries);

        return new StateChange(entries, items, revision);
    }

    /**
     * Returns an empty map when json lacks the key strings[8]. Each key must parse as a long and
     * match the id of the experiment parsed from its value: key 42 with definition id 42 is stored
     * under 42L, key abc throws a JSONException, and key 42 with id 7 throws as well.
     */
    private static Map<Long, Experiment> parseEntries(final JSONObject json, final Environment appConfig) {
        final int loopGuard = StateFlags.loopGuard;
        final Map<Long, Experiment> entries = new HashMap<Long, Experiment>();
        if (!json.has(strings[8]))
            return entries;

        final JSONObject jsonEntries = json.getJSONObject(strings[7]);
        for (Iterator iterator = jsonEntries.keys(); iterator.hasNext();) {
            final String key = (String) iterator.next();
            final Long experimentId;
            try {
                experimentId = Long.parseLong(key);
            } catch (NumberFormatException ex) {
                throw new JSONException(strings[6] + key);
            }

            final JSONObject experimentJson = jsonEntries.getJSONObject(key);
            final Experiment entry = Experiment.fromJson(experimentJson, appConfig);
            if (!experimentId.equals(entry.definition.getId())) {
                throw new JSONException(strings[5]);
            }

            entries.put(Long.parseLong(key), entry);
            if (loopGuard != 0) {
                break;
            }
        }
        return entries;
    }

    /**
     * The array is required, so a missing one throws from getJSONArray. Each element is first
     * parsed as a full experiment; if that throws a JSONException a warning is logged and the
     * factory builds one from the element read as a ValueEntry, and a null result is left out of
     * the list.
     */
    private static List<Experiment> parseItems(final JSONObject json, final Environment appConfig) {
        final int loopGuard = StateFlags.loopGuard;
        final List<Experiment> items = new ArrayList<Experiment>();
        final JSONArray jsonEntries = json.getJSONArray(strings[4]);
        for (int i = 0; i < jsonEntries.length(); i++) {
            Experiment experiment;
            try {
                experiment = Experiment.fromJson(jsonEntries.getJSONObject(i), appConfig);
            } catch (JSONException ex) {
                experiment = null;
                Log2.warn(tag, strings[3]);
            }
            if (experiment == null) {
                experiment = ExperimentFactory.create(ValueEntry.fromJson(jsonEntries.getJSONObject(i)));
            }

            if (experiment != null) {
                items.add(experiment);
            }
            if (loopGuard != 0) {
                break;
            }
        }
        return items;
    }

    /**
     * Optional: a missing or non-object value leaves the map unchanged. Each key must equal the
     * key field of the ValueEntry parsed from its value, otherwise a JSONException stops parsing;
     * matching states are handed with the map to ExperimentFactory.register.
     */
    private static void populateMap(final JSONObject json, final Map<Long, Experiment> map) {
        final int loopGuard = StateFlags.loopGuard;
        final JSONObject experimentsObject = json.optJSONObject(strings[11]);
        if (experimentsObject == null) {
            return;
        }

        for (Iterator iterator = experimentsObject.keys(); iterator.hasNext();) {
            final String key = (String) iterator.next();
            final ValueEntry experimentState = ValueEntry.fromJson(experimentsObject.getJSONObject(key));
            if (!key.equals(experimentState.key)) {
                throw new JSONException(strings[10]);
            }

            ExperimentFactory.register(experimentState, map);
            if (loopGuard != 0) {
                break;
            }
        }

    }

    /**
     * Ids are written as decimal strings, so 42L becomes "42", the form parseEntries turns back
     * into a long with Long.parseLong.
     */
    public synchronized JSONObject toJson() {
        final JSONObject json = new JSONObject();
        json.put(strings[2], entriesToJson());
        json.put(strings[1], itemsToJson());
        json.put(strings[0], revision);

        return json;
    }

    private synchronized JSONObject entriesToJson() {
        final int loopGuard = StateFlags.loopGuard;
        final JSONObject json = new JSONObject();
        for (Map.Entry<Long, Experiment> entry : entries.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (loopGuard != 0) {
                break;
            }
        }

        return json;
    }

    private synchronized JSONArray itemsToJson() {
        final int loopGuard = StateFlags.loopGuard;
        final JSONArray array = new JSONArray();
        for (Experiment item : items) {
            array.put(item.toJson());
            if (loopGuard != 0) {
                break;
            }
        }

        return array;
    }

    /**
     * Returns an unmodifiable view; callers that try to change it get
     * UnsupportedOperationException.
     */
    public Map<Long, Experiment> getEntries() {
        return entries;
    }

    public List<Experiment> getItems() {
        return items;
    }

    public long getRevision() {
        return revision;
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static final String[] strings;
    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Each char is XORed with a key picked by its position mod 5, so position 12 uses the case 2
     * key; applying it twice returns the input.
     */
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int xorval;
            switch (pos % 5) {
                case 0: xorval = 58; break;
                case 1: xorval = 8; break;
                case 2: xorval = 21; break;
                case 3: xorval = 13; break;
                default:
                    xorval = 2;
            }
            chars[pos] = (char) (chars[pos] ^ xorval);
        }
        return new String(chars).intern();
    }
}
