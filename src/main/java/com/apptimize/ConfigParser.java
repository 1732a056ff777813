/*
 * Reads configuration text from a ConfigSource, parses it as JSON and builds a Snapshot of
 * experiment state, stored values, experiment ids and participant names. loadConfig is the entry
 * point. It logs a JSON parse failure or an exception while building the snapshot and returns
 * null, but an exception from the reader itself propagates. parseConfig first builds the
 * experiment state and returns null when it has no group. It then collects participant ids,
 * derives per-experiment values from them, and walks the entries object to fill the value and id
 * maps.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    private static final String TAG;
    private static final String[] keys;

    /**
     * The reader is closed even when read or finish throws, and those exceptions propagate to the
     * caller. Malformed JSON is only logged and yields null.
     */
    static JSONObject loadConfigJson(ConfigSource configSource) {
        String configContents;
        JSONObject configObj = null;
        ConfigReader reader = configSource.openReader();
        try {
            configContents = reader.read(keys[11]);
            reader.finish();
        } finally {
            reader.close();
        }
        if (configContents != null) {
            try {
                configObj = new JSONObject(configContents);
            } catch (JSONException e) {
                Log2.error(TAG, keys[12]);
            }
        }
        return configObj;
    }

    /**
     * Returns null when configObj is null or has no such nested object, and otherwise returns the
     * nested object rather than the outer one.
     */
    public static JSONObject getInnerObject(JSONObject configObj) {
        if (configObj != null) {
            configObj = configObj.optJSONObject(keys[4]);
            if (configObj != null) {
                Log2.info(TAG, keys[5]);
            }
        }
        return configObj;
    }

    public static Snapshot loadConfig(ConfigSource configSource, Environment eventSink) {
        JSONObject json = loadConfigJson(configSource);
        if (json == null) {
            Log2.info(TAG, keys[3]);
            return null;
        }
        Log2.info(TAG, keys[1]);
        try {
            // parseConfig returns null when the experiment state has no group, and that null
            // passes through unchanged. Any exception, checked or unchecked, becomes null here.
            return parseConfig(json, eventSink);
        } catch (Exception e) {
            Log2.error(TAG, keys[2]);
            return null;
        }
    }

    private static Snapshot parseConfig(JSONObject cfg, Environment eventSink) throws JSONException {
        ExperimentState exps = ExperimentState.fromJson(cfg.getJSONObject(keys[0]), eventSink);
        // Without a group no snapshot is built, so ids and entries are never parsed.
        if (exps.getGroup() == null) {
            return null;
        }
        Map<String, StoredValue> values = new HashMap<>();
        Map<String, Long> experimentUsers = new HashMap<>();
        Map<String, Long> experimentIds = new HashMap<>();
        Set<Long> priorityIds = new HashSet<>();
        Set<String> participantNames = parseIds(cfg, exps);
        // The message list handed to the Snapshot starts out empty.
        ArrayList messages = new ArrayList<>();
        // Values are collected only after participant names are known, because collectValues takes
        // those names as input.
        Map ELpositions = ExperimentValues.collectValues(exps, participantNames);
        parseEntries(cfg, values, experimentIds, priorityIds);
        return new Snapshot(exps, values, ELpositions, experimentIds, priorityIds, participantNames, messages);
    }

    /**
     * A missing entries object leaves the maps untouched. Each entry's own key must match the JSON
     * field it is stored under, and a mismatch throws JSONException, which loadConfig turns into a
     * null snapshot. Entries handled before the mismatch have already been added to the caller's
     * maps and set.
     */
    private static void parseEntries(JSONObject cfg, Map<String, StoredValue> values, Map<String, Long> experimentIds, Set<Long> priorityIds) throws JSONException {
        int flag = LoopGuard.flag;
        JSONObject entries = cfg.optJSONObject(keys[10]);
        if (entries == null) {
            return;
        }
        Iterator it = entries.keys();
        while (it.hasNext()) {
            String entryKey = (String) it.next();
            ValueEntry entry = ValueEntry.fromJson(entries.getJSONObject(entryKey));
            if (!entryKey.equals(entry.key)) {
                throw new JSONException(keys[9]);
            }
            priorityIds.add(entry.variant.getId());
            ExperimentValues.addEntry(entry, values, experimentIds);
            // LoopGuard.flag is read once on entry, and when it is nonzero only the first entry is
            // processed.
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Duplicate ids collapse because they go into a set. When the id key is absent, ids come from
     * the items of the group if it is a ConditionGroup, and otherwise the set is empty.
     */
    private static Set<String> parseIds(JSONObject configJson, ExperimentState exps) throws JSONException {
        int flag = LoopGuard.flag;
        Set<String> ids = new HashSet<>();
        if (!configJson.has(keys[7])) {
            ExperimentGroup group = exps.getGroup();
            if (group instanceof ConditionGroup) {
                Iterator it = ((ConditionGroup) group).getItems().iterator();
                while (it.hasNext()) {
                    ids.add(((ConditionItem) it.next()).getId());
                    if (flag != 0) {
                        break;
                    }
                }
            }
            return ids;
        }
        JSONArray idArray = configJson.getJSONArray(keys[8]);
        int i = 0;
        while (i < idArray.length()) {
            String id = idArray.getString(i);
            // An empty or null id is rejected with DispatchException. That exception is unchecked
            // because this method declares only JSONException, so loadConfig's catch of Exception
            // still turns it into a null snapshot.
            if (id == null || "".equals(id)) {
                throw new DispatchException(keys[6]);
            }
            ids.add(id);
            i++;
            if (flag != 0) {
                break;
            }
        }
        return ids;
    }

    static {
        // String constants are stored XOR-encoded and decoded once at class load.
        String[] strings = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 100;
                        break;
                    default:
                        key = 60;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        keys = strings;
        TAG = ConfigParser.class.getSimpleName();
    }
}
