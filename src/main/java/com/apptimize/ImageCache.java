/*
 * Resolves image URIs from config batches, loads them into an in-memory map of drawables, and
 * signals completion through the event buffer. fetch, loadAll and isCached call resolveUris, which
 * passes each keyed change with a known key to a converter built on one shared UriResolver, then
 * returns the URIs that resolver gathered. requestDownloads starts a new generation, marks
 * uncached URIs as pending, and sends each one by scheme to the screenshot sender, to the
 * ImageLoader, or nowhere. Results come back through onBitmapLoaded or handleResponse, and
 * finishGeneration posts a BatchRunnable once the current generation has nothing pending.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements ImageFetcher, TimedAction {
    static final String logTag;
    /**
     * Read-only view of an ImageKeySet. The constructor gives each key a converter, and isKnown
     * tests membership here.
     */
    private static final Set<String> knownKeys;

    public static boolean isKnown(String url) {
        return knownKeys.contains(url);
    }

    /**
     * Decoded drawables by URI. requestDownloads skips any URI already present, and isCached
     * counts such a URI as cached.
     */
    Map<URI, Drawable> drawables;
    /**
     * Records the generation in which each URI was sent to the screenshot sender, so
     * handleResponse can finish that same generation.
     */
    private Map<URI, Integer> requestIds;
    ScreenshotSender listener;
    /**
     * Reverse lookup from drawable to URI, with weak keys, so this map alone keeps no drawable
     * alive.
     */
    Map<Drawable, URI> drawableUris;
    private final Context appContext;
    EventChannel configSync;
    EventChannel requestChannel;
    final DiskImageCache diskCache;
    final ImageLoader loader;
    private UriResolver resolver;
    /**
     * URIs of the current generation that are still awaited. The set is cleared at the start of
     * each generation and shrinks through storeBitmap or through schemes that need no load.
     */
    private Set<URI> pendingUris;
    /**
     * Incremented by every requestDownloads call. finishGeneration ignores any completion tagged
     * with an older value.
     */
    private int generation;
    final Environment environment;
    private final EventBuffer scheduler;
    private static final String[] strings;
    /**
     * Completion callbacks keyed by generation. requestDownloads clears the map first, so only the
     * latest generation's callback is kept.
     */
    Map<Integer, List<Runnable>> callbacks;
    /**
     * One converter per known key, all created from the shared resolver, so conversions feed URIs
     * into that resolver.
     */
    private Map<String, Converter<?, ?>> handlers;
    public static boolean verbose;

    /**
     * Handler for the configSync channel: marks the URI as used in the disk cache. A malformed URI
     * is logged and otherwise ignored.
     */
    private void prefetchUri(String uri) {
        URI u = null;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            Log2.error(logTag, strings[21], e);
        }
        if (u != null) {
            this.diskCache.markUsed(u);
        }
    }

    /**
     * Handler for requestChannel: it must run on the service thread, then starts a one-URI
     * generation. Starting that generation drops the pending URIs and callbacks of any generation
     * already in flight.
     */
    private void requestUri(String uri) {
        URI u = null;
        this.environment.getThreads().verifyService();

        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            Log2.error(logTag, strings[12], e);
        }

        if (u != null) {
            List<URI> uris = new LinkedList<>();
            uris.add(u);
            this.requestDownloads(uris, new UrlRequestCallback(this));
        }

    }

    /**
     * These TimedAction methods do nothing, and the checksum is always zero.
     */
    @Override
    public long getChecksum() {
        return 0L;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    public ImageCache(Context context, EventBuffer scheduler, ExecutorService service, ApptimizeStore db, Environment environment) {
        boolean prefetchDownloads;
        this.drawables = new HashMap();
        this.drawableUris = new WeakHashMap();
        this.pendingUris = new HashSet();
        this.requestIds = new HashMap();
        this.callbacks = new ConcurrentHashMap();
        this.diskCache = new DiskImageCache(this, null);
        this.generation = 0;
        prefetchDownloads = verbose;
        this.appContext = context.getApplicationContext();
        this.scheduler = scheduler;
        this.environment = environment;

        try {
            // Binds the private prefetchUri and requestUri methods by reflection. Renaming either
            // one or changing its parameter type makes getDeclaredMethod throw, and the fatal log
            // then leaves the channel fields unset.
            this.configSync = new EventChannelBuilder(this).on(strings[0], ImageCache.class.getDeclaredMethod("prefetchUri", new Class[]{String.class})).build(environment.getThreads());
            this.requestChannel = new EventChannelBuilder(this).on(strings[1], ImageCache.class.getDeclaredMethod("requestUri", new Class[]{String.class})).build(environment.getThreads());
        } catch (NoSuchMethodException e) {
            Log2.fatal(logTag, strings[2], e);
        }

        // The loader shares this instance's disk cache, so loads and handleResponse write to the
        // same store.
        this.loader = new ImageLoader(new LoaderCallback(this, null), context, service, db, this.diskCache);
        this.resolver = new UriResolver(this, null);
        this.handlers = new HashMap();
        Set<String> set = knownKeys;
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            this.handlers.put(key, ConverterFactory.forResolver(this.resolver));
            if (prefetchDownloads) {
                break;
            }
        }

        if (Log2.counter != 0) {
            prefetchDownloads = !prefetchDownloads;
        }

        verbose = prefetchDownloads;
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setScreenshotSender(ScreenshotSender listener) {
        this.listener = listener;
    }

    /**
     * The value is converted only if it is an instance of the converter's JSON type. A mismatch,
     * such as a number where a string is expected, throws a JSONException that carries the value
     * rather than failing inside the cast.
     */
    private static <S, T> void notifyHandler(Converter<S, T> converter, Object value) throws JSONException {
        if (converter.getJsonType().isInstance(value)) {
            converter.toViewValue(converter.getJsonType().cast(value));
            if (!verbose) {
                return;
            }
        }
        throw new JSONException(strings[14] + value);
    }

    /**
     * Resets the resolver before converting, so the result holds only URIs from these batches. A
     * JSONException or PropertyException ends the walk, and the URIs gathered up to that point are
     * still returned.
     */
    private synchronized List<URI> resolveUris(List<Batch> batches) {
        boolean skipDownloads = verbose;
        List<ConfigChange> changes = Batch.collectChanges(batches);
        this.resolver.reset();

        try {
            Iterator it = changes.iterator();

            while (it.hasNext()) {
                ConfigChange change = (ConfigChange) it.next();
                if (change instanceof KeyedChange) {
                    KeyedChange ic = (KeyedChange) change;
                    if (this.handlers.containsKey(ic.getKey())) {
                        notifyHandler(this.handlers.get(ic.getKey()), ic.getValue());
                    }
                }

                if (skipDownloads) {
                    break;
                }
            }
        } catch (JSONException e) {
            Log2.error(logTag, strings[4], e);
        } catch (PropertyException e) {
            Log2.error(logTag, strings[3], e);
        }

        return this.resolver.getUris();
    }

    /**
     * If no URIs resolve, the callback runs at once and no generation starts. Otherwise the
     * callback waits in requestDownloads.
     */
    public void fetch(List<Batch> batches, Runnable callback) {
        List<URI> uris = this.resolveUris(batches);
        if (uris.isEmpty()) {
            callback.run();
            if (!verbose) {
                return;
            }
        }

        this.requestDownloads(uris, callback);
    }

    /**
     * Example: with URI a already in drawables and URI b using a loader scheme, the generation
     * goes from 3 to 4. Only b becomes pending and is loaded with tag 4, and the callback is
     * stored under 4. finishGeneration(4) then waits until b leaves pendingUris.
     */
    private synchronized void requestDownloads(List<URI> uris, Runnable callback) {
        boolean skipDownloads = verbose;
        // Bumping the counter first means any load still running from an earlier generation
        // reports a stale number, which finishGeneration ignores.
        ++this.generation;
        this.pendingUris.clear();
        this.callbacks.clear();
        Iterator it = uris.iterator();

        URI uri;
        while (it.hasNext()) {
            uri = (URI) it.next();
            if (!this.drawables.containsKey(uri) || skipDownloads) {
                Log2.verbose(logTag, strings[6] + uri);
                this.pendingUris.add(uri);
                String scheme = uri.getScheme();

                dispatch:
                {
                    if (scheme.equals(strings[8])) {
                        // Without a listener the URI can't be requested, so the generation doesn't wait for it.
                        if (this.listener == null) {
                            this.pendingUris.remove(uri);
                            break dispatch;
                        }
                        // Records the generation so that handleResponse can finish it when the
                        // sender replies.
                        this.requestIds.put(uri, this.generation);
                        this.listener.requestImage(uri);
                        if (!skipDownloads) {
                            break dispatch;
                        }
                    }

                    if (scheme.equals(strings[5]) || scheme.equals(strings[10])) {
                        // The generation travels with the load, so its completion can be matched
                        // against the current one.
                        this.loader.load(uri, this.generation);
                        if (!skipDownloads) {
                            break dispatch;
                        }
                    }

                    if (scheme.equals(strings[7])) {
                        // This scheme needs no load, so the URI leaves the pending set
                        // immediately.
                        this.pendingUris.remove(uri);
                        if (!skipDownloads) {
                            break dispatch;
                        }
                    }

                    Log2.fatal(logTag, strings[9] + uri);
                }
            }

            if (skipDownloads) {
                break;
            }
        }

        // The callback is registered before finishGeneration runs, so a generation with nothing
        // pending completes right away.
        this.callbacks.put(this.generation, new ArrayList());
        this.callbacks.get(this.generation).add(callback);
        this.finishGeneration(this.generation);
    }

    private synchronized void finishGeneration(int n) {
        // Acts only for the newest generation and only when nothing is pending, then prunes the
        // disk cache.
        if (n == this.generation && this.pendingUris.isEmpty()) {
            this.scheduler.post(new BatchRunnable(this, n));
            this.diskCache.prune();
        }

    }

    /**
     * Keeps both maps in step and removes the URI from the pending set, which is what lets
     * finishGeneration complete.
     */
    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable d = new BitmapDrawable(this.appContext.getResources(), bitmap);
        this.diskCache.markUsed(uri);
        this.drawables.put(uri, d);
        this.drawableUris.put(d, uri);
        this.pendingUris.remove(uri);
    }

    /**
     * Uses the generation the load was tagged with, not the current one, so a late result cannot
     * finish a newer generation.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int generation) {
        Log2.debug(logTag, strings[13] + uri);
        this.storeBitmap(uri, bitmap);
        this.finishGeneration(generation);
    }

    /**
     * Rejects data that lacks the expected prefix, then drops a prefix's worth of characters and
     * Base64-decodes the rest with the default flags.
     */
    private byte[] decodeDataUri(String encodedData) throws IOException {
        if(!encodedData.startsWith(strings[24])) {
            throw new IOException(strings[23] + encodedData);
        } else {
            encodedData = encodedData.substring(strings[22].length());
            return Base64.decode(encodedData, Base64.DEFAULT);
        }
    }

    /**
     * Handles a reply from the screenshot sender. The bytes are written to the disk cache even if
     * no request is recorded for the URI, but only recorded URIs finish a generation. Parse,
     * decode and URI errors are logged as warnings and the reply is dropped.
     */
    public void handleResponse(JSONObject data) {
        try {
            byte[] imageData = this.decodeDataUri(data.getString(strings[19]).toString());
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            URI uri = new URI(data.getString(strings[15]).toString());
            this.diskCache.store(uri, imageData);
            if (this.requestIds.containsKey(uri)) {
                this.onBitmapLoaded(uri, bitmap, ((Integer) this.requestIds.get(uri)).intValue());
                if (!verbose) {
                    return;
                }
            }

            Log2.debug(logTag, strings[20] + uri);
        } catch (JSONException e) {
            Log2.warn(logTag, strings[17], e);
        } catch (IOException e) {
            Log2.warn(logTag, strings[18], e);
        } catch (URISyntaxException e) {
            Log2.warn(logTag, strings[16], e);
        }

    }

    @Override
    public void loadAsync(ExperimentGroup experiment, Runnable callback) {
        this.fetch(experiment.getBatches(), callback);
    }

    /**
     * Synchronous variant with no generation or pending set. Each resolved URI is loaded through
     * loadNow, a null bitmap is logged as fatal and ends the loop, and the callback runs in either
     * case.
     */
    @Override
    public void loadAll(ExperimentGroup experiment, Runnable callback) {
        boolean skipDownloads = verbose;
        List<URI> uris = this.resolveUris(experiment.getBatches());

        for (URI uri : uris) {
            Bitmap bitmap = this.loader.loadNow(uri);
            if (bitmap == null) {
                Log2.fatal(logTag, String.format(strings[11], uri));
                if (!skipDownloads) {
                    break;
                }
            }
            this.storeBitmap(uri, bitmap);
            if (skipDownloads) {
                break;
            }
        }

        callback.run();
    }

    public CacheObserver createObserver() {
        return new DrawableCacheObserver(this, null);
    }

    /**
     * Returns true only when every resolved URI already has a drawable. If nothing resolves, it
     * returns true.
     */
    public synchronized boolean isCached(List<Batch> batches) {
        boolean skipDownloads = verbose;
        List<URI> uris = this.resolveUris(batches);
        Iterator it = uris.iterator();

        URI uri;
        do {
            if (!it.hasNext()) {
                return true;
            }

            uri = (URI) it.next();

            if (!this.drawables.containsKey(uri)) {
                return false;
            }
        } while (!skipDownloads);

        return true;
    }

    static {
        // Decodes the string table, XOR-ed with a five-value key.
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 26;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Each decoded entry is interned. logTag and knownKeys are set only after the table is
            // filled.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = ImageCache.class.getSimpleName();
        knownKeys = Collections.unmodifiableSet(new ImageKeySet());
    }
}
