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
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger
{
    private static final String[] STRINGS;
    bs scheduler;
    private static final long bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private final qu storage;
    private final g7 clock;
    private final gv uploadSink;
    private final gd executor;
    final tp appContext;
    private long sequence;
    private long initialSequence;
    private long lastTimestamp;
    private int batchCount;
    private boolean stalled = false;
    private volatile boolean shutdownFlag = false;
    private final hg batchStore;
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

    public EventLogger(final qu storage, final g7 clock,
                       final gv uploadSink, final g configurator,
                       final tp appContext, hg batchStore, gd executor)
    {
        this.storage = storage;
        this.clock = clock;
        this.uploadSink = uploadSink;
        sequence = 0;
        lastTimestamp = 0;
        batchCount = 0;
        this.appContext = appContext;
        this.batchStore = batchStore;
        this.executor = executor;

        try {
            scheduler = new ms(this).a(STRINGS[28], EventLogger.class.getDeclaredMethod("", j9.class, ih.class))
                                    .a(appContext.d());
        } catch (NoSuchMethodException nsme) {
            e6.j(TAG, STRINGS[30], nsme);
        }
        dr transaction = storage.a().a();
        try {
            JSONObject object = transaction.b();
            int storedCount = transaction.e();
            transaction.d();
            if (object != null) {
                sequence = nx.c(object);
                lastTimestamp = nx.b(object);
                serverParams = Collections.unmodifiableMap(new HashMap<>(nx.a(object)));
                batchCount = storedCount;
            }
        } catch (JSONException e) {
            e6.j(TAG, STRINGS[29], e);
        } finally {
            transaction.c();
        }
        initialSequence = sequence;
        configurator.a(this);
    }

    public synchronized void shutdown() {
        shutdownFlag = true;
        batchStore.b();
    }

    public void scheduleReadySignal() {
        readyLatch = new CountDownLatch(1);
        executor.a(new ll(this));
    }

    public void signalReady() {
        readyLatch.countDown();
    }

    private synchronized void processEvent(j9<?, ?> event, ih priority) {
        if (shutdownFlag) {
            return;
        }
        appContext.d().b();
        assignSequence(event);
        nx record = event.b();
        int type = record.a();
        if (sequence < record.e) {
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[3], STRINGS[9]);
            map.put(STRINGS[5], initialSequence);
            map.put(STRINGS[7], sequence);
            map.put(STRINGS[8], batchCount);
            map.put(STRINGS[10], record.e);
            appContext.c().a(f9.B, map);
            e6.g(TAG, STRINGS[11] + map);
        }
        // At 1000 stored events the event is replaced by a limit event; beyond that events are dropped
        if (batchCount == 1000) {
            if (type != 12) {
                record = createLimitEvent(batchCount);
            }
        } else if (batchCount > 1000) {
            e6.l(TAG, STRINGS[6]);
            return;
        }
        checkServerParams(record);
        batchStore.a(record);
        try {
            uploadSink.a(record.d());
        } catch (JSONException e) {
            e6.f(TAG, STRINGS[4], e);
        }
        batchCount++;
        serverParams = record.c();
        if (priority == ih.c) {
            batchStore.c();
        }
    }

    protected synchronized void enqueue(j9<?, ?> event, ih priority) {
        stalled = event.b().a() == 14;
        e.b(event);
        executor.a(new qx(this, event, priority));
    }

    private synchronized void checkServerParams(nx record) {
        appContext.d().b();
        if (serverParams != null && !dv.a(record.c(), serverParams) && !record.b().equals(STRINGS[27]) && record.e != 1L) {
            e6.s(TAG, STRINGS[26]);
        }
    }

    protected synchronized void logCustomEvent(String name, cq type, Map<String, Object> attributes) {
        submit(nl.f().a(name).a(type).b(attributes), ih.c);
    }

    protected synchronized void logEvent(String name, Map<String, Object> attributes) {
        submit(n8.f().a(name).b(attributes), ih.a);
    }

    protected synchronized void logNumberEvent(long value) {
        submit(nq.f().f(value), ih.c);
    }

    protected synchronized void logMarkerEvent() {
        submit(n4.f(), ih.a);
    }

    protected synchronized void logFlushMarkerEvent() {
        submit(nm.f(), ih.c);
    }

    protected synchronized void logIdSet(int kind, Set<Long> ids) {
        submit(n7.f().a(kind).a(ids), ih.c);
    }

    // Records that the wall clock went backwards
    private synchronized void logClockReset(long time, long elapsed) {
        if (shutdownFlag) {
            return;
        }
        jt event = nv.f();
        long previous = this.lastTimestamp + 1L;
        event.b(time);
        this.lastTimestamp = time;
        event.a(elapsed);
        event.e(bootTimeOffset);
        attachContext(event);
        event.f(previous).g(time);
        enqueue(event, ih.a);
    }

    private synchronized nx createLimitEvent(int count) {
        appContext.d().b();
        ji event = ni.f();
        stamp(event);
        assignSequence(event);
        return event.a(count).b();
    }

    private synchronized nx createUploadEvent(List<JSONObject> list, HttpURLConnection connection) {
        appContext.d().b();
        long firstSequence = -1L;
        long lastSequence = -1L;
        try {
            firstSequence = nx.c(list.get(0));
        } catch (JSONException e) {
            e6.j(TAG, STRINGS[16], e);
        }
        try {
            lastSequence = nx.c(list.get(list.size() - 1));
        } catch (JSONException e) {
            e6.j(TAG, STRINGS[17], e);
        }
        long serverTime = -1L;
        String headerField = connection.getHeaderField(STRINGS[19]);
        if (headerField != null) {
            try {
                serverTime = new SimpleDateFormat(STRINGS[18]).parse(headerField).getTime();
            } catch (ParseException e) {
                e6.l(TAG, STRINGS[24] + headerField, e);
                if (nx.d != 0) {
                    e6.o(TAG, STRINGS[15]);
                }
            }
        } else {
            e6.o(TAG, STRINGS[15]);
        }
        jc event = n0.f();
        stamp(event);
        assignSequence(event);
        nx record = event.g(serverTime).f(firstSequence).h(lastSequence).b();
        if (lastSequence >= record.e) {
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[21], STRINGS[25]);
            map.put(STRINGS[14], initialSequence);
            map.put(STRINGS[13], sequence);
            map.put(STRINGS[22], batchCount);
            map.put(STRINGS[20], record.e);
            appContext.c().a(f9.B, map);
            e6.g(TAG, STRINGS[23] + map);
        }
        return record;
    }

    protected synchronized void logIds(Set<Long> ids) {
        submit(nu.f().a(ids).b(clock.a(dn.c())), ih.c);
    }

    protected synchronized void logItems(List<ky> list) {
        if (stalled) {
            e6.p(TAG, STRINGS[12]);
            if (nx.d == 0) {
                return;
            }
        }
        submit(np.f().a(list), ih.a);
    }

    protected synchronized void handleItems(List<ky> list) {}

    protected synchronized void submit(j9<?, ?> event, ih priority) {
        if (shutdownFlag) {
            return;
        }
        stamp(event);
        enqueue(event, priority);
    }

    // Submits an event that already carries its own wall-clock and elapsed times
    protected synchronized void submitWithOwnTime(j9<?, ?> event, ih priority) {
        if (shutdownFlag) {
            return;
        }
        stamp(event, event.a(), event.d());
        enqueue(event, priority);
    }

    private synchronized void stamp(j9<?, ?> event) {
        stamp(event, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stamp(j9<?, ?> event, long time, long elapsed) {
        assignTimes(event, time, elapsed);
        attachContext(event);
    }

    // Keeps event timestamps strictly increasing
    private synchronized void assignTimes(j9<?, ?> event, long time, long elapsed) {
        if (time <= this.lastTimestamp - 60000L) {
            logClockReset(time, elapsed);
        }
        event.d(time);
        if (time > this.lastTimestamp) {
            event.b(time);
            this.lastTimestamp = time;
            if (nx.d != 0) {
                event.b(this.lastTimestamp + 1L);
                this.lastTimestamp += 1L;
            }
        } else {
            event.b(this.lastTimestamp + 1L);
            this.lastTimestamp += 1L;
        }
        event.a(elapsed);
        event.e(bootTimeOffset);
    }

    private synchronized void attachContext(j9<?, ?> event) {
        event.a(clock.a(dn.c()));
    }

    private synchronized void assignSequence(j9<?, ?> event) {
        event.c(sequence + 1L);
        sequence += 1L;
    }

    protected synchronized List<JSONObject> loadPending() {
        appContext.d().b();
        batchStore.c();
        dr transaction = storage.a().a();
        List<JSONObject> pending = new ArrayList<>();
        try {
            pending = transaction.a();
            transaction.d();
        } finally {
            transaction.c();
        }
        return pending;
    }

    protected synchronized boolean hasPending() {
        if (!appContext.d().g()) {
            return false;
        }
        return pendingCount() != 0;
    }

    protected synchronized int pendingCount() {
        appContext.d().b();
        dr transaction = storage.a().a();
        int storedCount;
        try {
            storedCount = transaction.e();
            transaction.d();
        } finally {
            transaction.c();
        }
        return storedCount + batchStore.a();
    }

    protected synchronized void onUploaded(List<JSONObject> list, HttpURLConnection connection) {
        int flag = nx.d;
        appContext.d().b();
        nx record = createUploadEvent(list, connection);
        boolean committed = false;
        kl transaction = storage.a().c();
        try {
            transaction.a(list);
            int remaining = transaction.e() + batchStore.a();
            if (remaining + list.size() != batchCount) {
                e6.b(TAG, STRINGS[1] + remaining + STRINGS[2] + list.size() + STRINGS[0] + batchCount);
            }
            if (remaining == 1000) {
                record = createLimitEvent(remaining);
            } else if (remaining > 1000) {
                record = null;
            }
            if (record != null) {
                checkServerParams(record);
                batchStore.a(record);
                serverParams = record.c();
            }
            batchStore.a(transaction);
            transaction.d();
            committed = true;
        } finally {
            transaction.c();
            if (committed) {
                batchStore.d();
            }
            batchCount = pendingCount();
        }
        if (e6.c != 0) {
            flag++;
            nx.d = flag;
        }
    }

    // Entry point for the queued task
    static void process(EventLogger logger, j9 event, ih priority) {
        logger.processEvent(event, priority);
    }
}
