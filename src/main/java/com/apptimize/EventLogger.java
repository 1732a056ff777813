/*
 * Turns event builders into timestamped, sequence-numbered records, buffers them for upload and
 * tracks how many are held. Public log methods stamp an event on the calling thread with
 * wall-clock time, elapsed time and the current attributes, then post it to the work queue. The
 * queued task calls process, which on the service thread assigns the next sequence number, applies
 * the 1000-record cap and adds the record to the batch store and history. After an upload,
 * onUploaded deletes the sent records, appends an upload record and commits the buffered batch.
 * Sequence, last timestamp and count are restored from storage at construction and shared under
 * the instance lock.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger
{
    private static final String[] STRINGS;
    EventChannel scheduler;
    /**
     * Wall-clock time at device boot, fixed at class load; for example currentTimeMillis 1,000,000
     * and elapsedRealtime 400,000 give 600,000. Every stamped event carries it.
     */
    private static final long bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private final EventQueue storage;
    private final AttributeStore attributeStore;
    private final HistoryStore history;
    private final WorkQueue executor;
    final Environment environment;
    /**
     * Last sequence number handed out; the next record gets sequence + 1.
     */
    private long sequence;
    /**
     * Sequence value restored at construction, used only in mismatch diagnostics.
     */
    private long initialSequence;
    /**
     * Highest timestamp given so far; assignTimes keeps new timestamps above it.
     */
    private long lastTimestamp;
    /**
     * Count of records held in storage and the batch store as tracked here; drives the 1000-record
     * cap and is recomputed after each upload.
     */
    private int batchCount;
    /**
     * Set by enqueue when the most recently enqueued event has type 14; read by logItems.
     */
    private boolean stalled = false;
    private volatile boolean shutdownFlag = false;
    private final EventStore batchStore;
    /**
     * Context of the last stored record, compared in checkServerParams.
     */
    private Map<String, Object> serverParams;
    CountDownLatch readyLatch = new CountDownLatch(1);
    private static final String TAG = EventLogger.class.getSimpleName();

    static {
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        STRINGS = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            STRINGS[n] = unmask(masked[n]);
        }
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, and the result is
     * interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public EventLogger(final EventQueue storage, final AttributeStore attributeStore,
                       final HistoryStore history, final UploadScheduler uploadScheduler,
                       final Environment environment, EventStore batchStore, WorkQueue executor)
    {
        this.storage = storage;
        this.attributeStore = attributeStore;
        this.history = history;
        sequence = 0;
        lastTimestamp = 0;
        batchCount = 0;
        this.environment = environment;
        this.batchStore = batchStore;
        this.executor = executor;

        try {
            // If the reflective method lookup fails, the error is logged and scheduler stays
            // unassigned.
            scheduler = new EventChannelBuilder(this).on(STRINGS[28], EventLogger.class.getDeclaredMethod("", EntryBuilder.class, EventPriority.class))
                                    .build(environment.getThreads());
        } catch (NoSuchMethodException nsme) {
            Log2.error(TAG, STRINGS[30], nsme);
        }
        ConfigReader transaction = storage.open().openReader();
        try {
            // The last stored record seeds the sequence counter, timestamp floor and context so
            // numbering continues across restarts; with an empty store sequence, lastTimestamp and
            // batchCount stay 0 and serverParams stays null.
            JSONObject object = transaction.getLast();
            int storedCount = transaction.count();
            // finish comes before close, and close runs in finally even when reading the record
            // throws.
            transaction.finish();
            if (object != null) {
                sequence = BaseEntry.sequenceOf(object);
                lastTimestamp = BaseEntry.timestampOf(object);
                serverParams = Collections.unmodifiableMap(new HashMap<>(BaseEntry.contextOf(object)));
                batchCount = storedCount;
            }
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[29], e);
        } finally {
            transaction.close();
        }
        initialSequence = sequence;
        // Registered only after the stored state has been read.
        uploadScheduler.register(this);
    }

    public synchronized void shutdown() {
        // Once set, processEvent, submit, submitWithOwnTime and logClockReset return without doing
        // anything.
        shutdownFlag = true;
        batchStore.shutdown();
    }

    public void scheduleReadySignal() {
        // A fresh latch per call; a thread still waiting on the previous latch is not released by
        // the later signalReady.
        readyLatch = new CountDownLatch(1);
        executor.post(new ReadySignalTask(this));
    }

    public void signalReady() {
        readyLatch.countDown();
    }

    /**
     * Sequence numbers are assigned here rather than at stamping, so they follow the order in
     * which queued tasks run.
     */
    private synchronized void processEvent(EntryBuilder<?, ?> event, EventPriority priority) {
        if (shutdownFlag) {
            return;
        }
        environment.getThreads().verifyService();
        assignSequence(event);
        BaseEntry record = event.build();
        int type = record.getTypeId();
        // After assignSequence the record's sequence should equal sequence; a larger one is
        // reported with the initial counter, current counter and count.
        if (sequence < record.sequence) {
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[3], STRINGS[9]);
            map.put(STRINGS[5], initialSequence);
            map.put(STRINGS[7], sequence);
            map.put(STRINGS[8], batchCount);
            map.put(STRINGS[10], record.sequence);
            environment.getErrorReporter().report(ErrorType.SEQUENCE_MISMATCH, map);
            Log2.error(TAG, STRINGS[11] + map);
        }
        // At 1000 stored events the event is replaced by a limit event; beyond that events are dropped
        if (batchCount == 1000) {
            // With batchCount 999 a record is stored and the count becomes 1000; the next record
            // not of type 12 is swapped for a limit record carrying 1000 (its own sequence number
            // is still consumed), the count becomes 1001, and later records are dropped until
            // onUploaded recomputes the count.
            if (type != 12) {
                record = createLimitEvent(batchCount);
            }
        } else if (batchCount > 1000) {
            Log2.warn(TAG, STRINGS[6]);
            return;
        }
        checkServerParams(record);
        // The record is buffered before history is written, so a serialization failure only logs a
        // warning and the record is still counted.
        batchStore.add(record);
        try {
            history.add(record.toCompactJson());
        } catch (JSONException e) {
            Log2.warn(TAG, STRINGS[4], e);
        }
        batchCount++;
        serverParams = record.getContext();
        // IMMEDIATE records force the batch store to flush at once; BUFFERED ones wait for a later
        // flush.
        if (priority == EventPriority.IMMEDIATE) {
            batchStore.flush();
        }
    }

    protected synchronized void enqueue(EntryBuilder<?, ?> event, EventPriority priority) {
        // The builder is built on the caller's thread only to read its type.
        stalled = event.build().getTypeId() == 14;
        Objects.requireNonNull(event);
        executor.post(new ProcessEventTask(this, event, priority));
    }

    private synchronized void checkServerParams(BaseEntry record) {
        environment.getThreads().verifyService();
        // Only logs when the context changed since the last record; a record whose type name
        // matches STRINGS[27], or with sequence 1, is exempt. Nothing is altered.
        if (serverParams != null && !record.getContext().equals(serverParams) && !record.getTypeName().equals(STRINGS[27]) && record.sequence != 1L) {
            Log2.debug(TAG, STRINGS[26]);
        }
    }

    protected synchronized void logCustomEvent(String name, EventType type, Map<String, Object> attributes) {
        // Custom, number, flush-marker, id-set and enrolled-id events use IMMEDIATE; the others
        // use BUFFERED.
        submit(KeyedEntry.builder().setName(name).setType(type).setAttributes(attributes), EventPriority.IMMEDIATE);
    }

    protected synchronized void logEvent(String name, Map<String, Object> attributes) {
        submit(AttributesRecord.createBuilder().setName(name).setAttributes(attributes), EventPriority.BUFFERED);
    }

    protected synchronized void logNumberEvent(long value) {
        submit(LongEntry.builder().setValue(value), EventPriority.IMMEDIATE);
    }

    protected synchronized void logMarkerEvent() {
        submit(SimpleRecord.createBuilder(), EventPriority.BUFFERED);
    }

    protected synchronized void logFlushMarkerEvent() {
        submit(EmptyEntry.builder(), EventPriority.IMMEDIATE);
    }

    protected synchronized void logIdSet(int kind, Set<Long> ids) {
        submit(IdSetRecord.createBuilder().setVersion(kind).setIds(ids), EventPriority.IMMEDIATE);
    }

    // Records that the wall clock went backwards
    private synchronized void logClockReset(long time, long elapsed) {
        if (shutdownFlag) {
            return;
        }
        ClockResetEntryBuilder event = ClockResetEntry.builder();
        // The previous time is reported as the timestamp the next event would have received.
        long previous = this.lastTimestamp + 1L;
        event.setTimestamp(time);
        // lastTimestamp moves back to the new clock so later timestamps continue from it rather
        // than from the old value.
        this.lastTimestamp = time;
        event.setElapsed(elapsed);
        event.setBootOffset(bootTimeOffset);
        attachContext(event);
        event.setPreviousTime(previous).setNewTime(time);
        // Already stamped here, so it goes straight to enqueue rather than through submit.
        enqueue(event, EventPriority.BUFFERED);
    }

    private synchronized BaseEntry createLimitEvent(int count) {
        environment.getThreads().verifyService();
        IntEntryBuilder<?> event = IntEntry.builder();
        stamp(event);
        assignSequence(event);
        return event.setValue(count).build();
    }

    /**
     * Runs on the service thread and consumes a sequence number for the upload record.
     */
    private synchronized BaseEntry createUploadEvent(List<JSONObject> list, HttpURLConnection connection) {
        environment.getThreads().verifyService();
        long firstSequence = -1L;
        long lastSequence = -1L;
        try {
            // First and last sequences default to -1 when the list is empty or the sequence can't
            // be read.
            firstSequence = list.isEmpty() ? -1L : BaseEntry.sequenceOf(list.get(0));
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[16], e);
        }
        try {
            lastSequence = list.isEmpty() ? -1L : BaseEntry.sequenceOf(list.get(list.size() - 1));
        } catch (JSONException e) {
            Log2.error(TAG, STRINGS[17], e);
        }
        long serverTime = -1L;
        // Server time comes from a response header parsed with the STRINGS[18] pattern; it stays
        // -1 when the header is absent or unparseable.
        String headerField = connection.getHeaderField(STRINGS[19]);
        if (headerField != null) {
            try {
                serverTime = new SimpleDateFormat(STRINGS[18]).parse(headerField).getTime();
            } catch (ParseException e) {
                Log2.warn(TAG, STRINGS[24] + headerField, e);
                if (BaseEntry.guard != 0) {
                    Log2.debug(TAG, STRINGS[15]);
                }
            }
        } else {
            Log2.debug(TAG, STRINGS[15]);
        }
        MetricsRecordBuilder<?> event = MetricsRecord.createBuilder();
        stamp(event);
        assignSequence(event);
        BaseEntry record = event.setServerTime(serverTime).setFirstSequence(firstSequence).setLastSequence(lastSequence).build();
        // The upload record is numbered after every uploaded entry, so its sequence must exceed
        // lastSequence; otherwise it is reported as a mismatch.
        if (lastSequence >= record.sequence) {
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[21], STRINGS[25]);
            map.put(STRINGS[14], initialSequence);
            map.put(STRINGS[13], sequence);
            map.put(STRINGS[22], batchCount);
            map.put(STRINGS[20], record.sequence);
            environment.getErrorReporter().report(ErrorType.SEQUENCE_MISMATCH, map);
            Log2.error(TAG, STRINGS[23] + map);
        }
        return record;
    }

    protected synchronized void logIds(Set<Long> ids) {
        // Current attributes go in both as attributes and, through stamping, as context.
        submit(EnrolledIdsEntry.builder().setIds(ids).setAttributes(attributeStore.getByType(AttributeType.CURRENT)), EventPriority.IMMEDIATE);
    }

    protected synchronized void logItems(List<Item> list) {
        if (stalled) {
            Log2.verbose(TAG, STRINGS[12]);
            if (BaseEntry.guard == 0) {
                return;
            }
        }
        submit(ItemListEntry.builder().setItems(list), EventPriority.BUFFERED);
    }

    protected synchronized void handleItems(List<Item> list) {}

    protected synchronized void submit(EntryBuilder<?, ?> event, EventPriority priority) {
        if (shutdownFlag) {
            return;
        }
        // Stamped on the caller's thread under the instance lock, so timestamps follow call order.
        stamp(event);
        enqueue(event, priority);
    }

    // Submits an event that already carries its own wall-clock and elapsed times
    protected synchronized void submitWithOwnTime(EntryBuilder<?, ?> event, EventPriority priority) {
        if (shutdownFlag) {
            return;
        }
        // The builder's own client time and elapsed time are used, but assignTimes may still raise
        // the timestamp above lastTimestamp.
        stamp(event, event.getClientTime(), event.getElapsed());
        enqueue(event, priority);
    }

    private synchronized void stamp(EntryBuilder<?, ?> event) {
        stamp(event, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stamp(EntryBuilder<?, ?> event, long time, long elapsed) {
        assignTimes(event, time, elapsed);
        attachContext(event);
    }

    // Keeps event timestamps strictly increasing
    private synchronized void assignTimes(EntryBuilder<?, ?> event, long time, long elapsed) {
        // A clock more than 60 seconds behind is logged as a reset first; with lastTimestamp
        // 200,000 and time 100,000 the reset sets lastTimestamp to 100,000 and this event then
        // gets 100,001.
        if (time <= this.lastTimestamp - 60000L) {
            logClockReset(time, elapsed);
        }
        // Client time keeps the raw clock value; only the timestamp is adjusted.
        event.setClientTime(time);
        if (time > this.lastTimestamp) {
            event.setTimestamp(time);
            this.lastTimestamp = time;
            if (BaseEntry.guard != 0) {
                event.setTimestamp(this.lastTimestamp + 1L);
                this.lastTimestamp += 1L;
            }
        } else {
            // Equal or earlier times within 60 seconds are bumped to one past the last timestamp;
            // with lastTimestamp 200,000, a time of 170,000 yields 200,001.
            event.setTimestamp(this.lastTimestamp + 1L);
            this.lastTimestamp += 1L;
        }
        event.setElapsed(elapsed);
        event.setBootOffset(bootTimeOffset);
    }

    private synchronized void attachContext(EntryBuilder<?, ?> event) {
        event.setContext(attributeStore.getByType(AttributeType.CURRENT));
    }

    private synchronized void assignSequence(EntryBuilder<?, ?> event) {
        event.setSequence(sequence + 1L);
        sequence += 1L;
    }

    protected synchronized List<JSONObject> loadPending() {
        environment.getThreads().verifyService();
        // Flushed first so buffered records are in storage before they are read.
        batchStore.flush();
        ConfigReader transaction = storage.open().openReader();
        List<JSONObject> pending = new ArrayList<>();
        try {
            pending = transaction.getAll();
            transaction.finish();
        } finally {
            transaction.close();
        }
        return pending;
    }

    protected synchronized boolean hasPending() {
        // Returns false off the main service thread instead of reaching verifyService in
        // pendingCount.
        if (!environment.getThreads().isMainService()) {
            return false;
        }
        return pendingCount() != 0;
    }

    protected synchronized int pendingCount() {
        environment.getThreads().verifyService();
        ConfigReader transaction = storage.open().openReader();
        int storedCount;
        try {
            storedCount = transaction.count();
            transaction.finish();
        } finally {
            transaction.close();
        }
        // Includes records still buffered in the batch store.
        return storedCount + batchStore.pendingCount();
    }

    protected synchronized void onUploaded(List<JSONObject> list, HttpURLConnection connection) {
        int flag = BaseEntry.guard;
        environment.getThreads().verifyService();
        BaseEntry record = createUploadEvent(list, connection);
        boolean committed = false;
        ConfigWriter transaction = storage.open().openWriter();
        try {
            transaction.delete(list);
            int remaining = transaction.count() + batchStore.pendingCount();
            // Expected: remaining plus uploaded equals batchCount, e.g. 50 tracked, 40 sent and 10
            // left; a difference is only logged.
            if (remaining + list.size() != batchCount) {
                Log2.warn(TAG, STRINGS[1] + remaining + STRINGS[2] + list.size() + STRINGS[0] + batchCount);
            }
            // Same cap as processEvent, applied to the count after deletion: at exactly 1000 the
            // upload record becomes a limit record, and above 1000 nothing is added.
            if (remaining == 1000) {
                record = createLimitEvent(remaining);
            } else if (remaining > 1000) {
                record = null;
            }
            if (record != null) {
                checkServerParams(record);
                batchStore.add(record);
                serverParams = record.getContext();
            }
            // Buffered records are written into the same transaction as the deletion so both
            // commit together.
            batchStore.writeTo(transaction);
            transaction.commit();
            committed = true;
        } finally {
            transaction.close();
            if (committed) {
                // Written records leave the buffer only after a successful commit; otherwise they
                // stay buffered.
                batchStore.forgetWritten();
            }
            // batchCount is recomputed from storage whether or not the commit succeeded.
            batchCount = pendingCount();
        }
        if (Log2.counter != 0) {
            flag++;
            BaseEntry.guard = flag;
        }
    }

    // Entry point for the queued task
    static void process(EventLogger logger, EntryBuilder<?, ?> event, EventPriority priority) {
        // Takes the instance lock through processEvent.
        logger.processEvent(event, priority);
    }
}
