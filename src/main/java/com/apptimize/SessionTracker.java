/*
 * Handles events and state changes, but only while its SelectionVisitor reports enabled. Each
 * experiment record becomes an Experiment in latestEvents and its id goes into seenIds. State
 * changes are filed against the current record taken from the IdentityVisitor. StoredValue states
 * are indexed by name, with reused names logged and reported as errors. SerializableValue states
 * add their payload to the actions list. All collections come from the constructor and are changed
 * in place. Both visitors must be set through the static setters before events arrive.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class SessionTracker extends EventHandlerBase {
    /**
     * Only read here, to find an earlier Experiment with the same id. Results are written to
     * latestEvents instead.
     */
    private final Map<Long, Experiment> eventsById;
    /**
     * Holds the latest StoredValue for each name. A reused name replaces the earlier state after
     * the duplicate is reported.
     */
    private final Map<String, StoredValue> statesByName;
    private final Map<Long, Experiment> latestEvents;
    /**
     * Maps a state name to the id of the record that was current when that state was stored.
     */
    private final Map<String, Long> namesToIds;
    /**
     * Receives the serializable payload of each SerializableValue state change.
     */
    private final List<Batch> actions;
    private final Set<Long> seenIds;
    private final Environment sink;
    private SelectionVisitor toggles;
    private IdentityVisitor provider;
    private static final String[] messages;

    public SessionTracker(Map<Long, Experiment> eventsById, Map<Long, Experiment> latestEvents, Set<Long> seenIds, Map<String, StoredValue> statesByName, Map<String, Long> namesToIds, List<Batch> actions, Environment sink) {
        this.eventsById = eventsById;
        this.latestEvents = latestEvents;
        this.seenIds = seenIds;
        this.statesByName = statesByName;
        this.namesToIds = namesToIds;
        this.actions = actions;
        this.sink = sink;
    }

    private void storeEvent(ExperimentRecord i) {
        Experiment before = this.eventsById.get(i.getId());
        Experiment after;
        if (before != null) {
            // When an earlier entry exists, the new Experiment is built from the record together
            // with that entry.
            after = Experiment.create(i, before);
            // With ControlFlags.FLAG nonzero, the earlier entry is ignored and the record alone is
            // used.
            if (ControlFlags.FLAG != 0) {
                after = Experiment.create(i);
            }
        } else {
            after = Experiment.create(i);
        }
        this.latestEvents.put(i.getId(), after);
        this.seenIds.add(i.getId());
    }

    @Override
    public boolean onEvent(ExperimentRecord i) {
        // Records are stored only while the selection is enabled, but the handler returns true
        // either way.
        if (this.toggles.isEnabled()) {
            storeEvent(i);
        }
        return true;
    }

    private void trackState(ExperimentRecord current, StringUtils state) {
        int flag = ControlFlags.FLAG;
        if (state instanceof StoredValue) {
            StoredValue stored = (StoredValue) state;
            String name = stored.getName();
            // A name already held by another state is reported; a name seen on an earlier record is only logged.
            nameChecks:
            {
                if (this.statesByName.containsKey(name)) {
                    duplicateLog:
                    {
                        // With ControlFlags.FLAG zero, a TestValue gets its own error message and
                        // skips the general one below; any other StoredValue gets only the general
                        // message.
                        if (stored instanceof TestValue) {
                            Log2.error(ExperimentRunner.TAG, messages[2] + StringUtils.quote(name));
                            if (flag == 0) {
                                break duplicateLog;
                            }
                        }
                        Log2.error(ExperimentRunner.TAG, messages[4] + StringUtils.quote(name));
                    }
                    // The duplicate is reported whatever the value type. With the flag zero, the
                    // earlier-record check below is then skipped.
                    this.sink.getErrorReporter().report(ErrorType.DUPLICATE_STATE);
                    if (flag == 0) {
                        break nameChecks;
                    }
                }
                if (this.namesToIds.containsKey(name)) {
                    // With the flag zero, a TestValue gets its own info message in place of the
                    // general one.
                    if (stored instanceof TestValue) {
                        Log2.info(ExperimentRunner.TAG, messages[5] + StringUtils.quote(name) + messages[3]);
                        if (flag == 0) {
                            break nameChecks;
                        }
                    }
                    Log2.info(ExperimentRunner.TAG, messages[1] + StringUtils.quote(name) + messages[0]);
                }
            }

            // Both maps are overwritten even after a duplicate is reported, so the newest state
            // and its record id win. For example, storing name "x" under record 7 and later under
            // record 9 leaves namesToIds mapping "x" to 9.
            this.statesByName.put(name, stored);
            this.namesToIds.put(name, current.getId());

            // With the flag zero, a StoredValue stops here and is not also checked as a
            // SerializableValue.
            if (flag == 0) {
                return;
            }
        }
        if (state instanceof SerializableValue) {
            this.actions.add(((SerializableValue) state).getSerializable());
        }
    }

    @Override
    public boolean onStateChange(StringUtils state) {
        // States are tracked only when there is a current record and the selection is enabled. The
        // base class is notified in every case, and its result is returned.
        if (this.provider.current() != null && this.toggles.isEnabled()) {
            trackState(this.provider.current(), state);
        }
        return super.onStateChange(state);
    }

    static IdentityVisitor setRecordVisitor(SessionTracker tracker, IdentityVisitor provider) {
        tracker.provider = provider;
        return provider;
    }

    static SelectionVisitor setSelection(SessionTracker tracker, SelectionVisitor toggles) {
        tracker.toggles = toggles;
        return toggles;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Decoded at class load. Entries 0 to 5 are the message parts that trackState joins around
        // quoted names.
        messages = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }
}
