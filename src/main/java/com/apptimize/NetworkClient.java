/*
 * Performs HTTP calls: each public fetch or post method wraps its arguments in a request object
 * bound to this client and passes it, with a response handler, to one synchronized dispatcher. The
 * dispatcher skips the call when the store reports offline. Otherwise it opens a connection, sets
 * the shared headers, optionally writes a compressed body, and maps the status code or exception
 * to a handler callback. Callbacks run on the calling thread before the public method returns.
 * Requests through one client never overlap, because every entry point locks the same instance.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NetworkClient sends and receives network requests.
 */
public class NetworkClient {

    /**
     * Table of string constants decoded once at class load. Each position is used for a fixed
     * header name or value, request method, charset or log fragment, so indexes must stay aligned
     * with their uses below.
     */
    private static final String[] STRINGS;

    static {
        // String constants, each XOR-decoded with a repeating five-value key.
        final String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        final int[] key = {41, 104, 126, 56, 110};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // The key repeats every five characters, so position 7 is combined with key[7 % 5]
                // = key[2] = 126.
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            // Interning makes equal decoded strings share one instance.
            STRINGS[index] = new String(chars).intern();
        }
    }

    static final String TAG = NetworkClient.class.getSimpleName();

    public static int skipFlag;

    private final ApptimizeStore connectivity;

    /* package */ final ConfigStore settings;

    /* package */ final Random random;

    /* package */ final String apiKey;

    private final AppCredentials credentials;
    private final Environment sink;

    public NetworkClient(final ConfigStore settings, final Random random,
                         final AppCredentials credentials,
                         final String apiKey, final Environment sink, final ApptimizeStore store) {
        this.settings = settings;
        this.random = random;
        this.credentials = credentials;
        this.apiKey = apiKey;
        this.sink = sink;
        connectivity = store;
    }

    JSONObject parseResponse(final InputStream inputStream) throws IOException {
        final byte[] responseBytes = CodecUtil.readStream(inputStream);
        try {
            // The charset is named by a string, so an unknown name throws
            // UnsupportedEncodingException, an IOException that reaches the caller instead of
            // being caught here.
            return new JSONObject(new String(responseBytes, STRINGS[1]));
        } catch (final JSONException exception) {
            Log2.error(TAG, STRINGS[0], exception);
            // Malformed JSON yields null rather than an exception, so callers must handle a null
            // result.
            return null;
        }
    }

    private void setHeaders(final HttpURLConnection httpConnection, final String token) {
        // The header value joins the app id and the device user agent with fixed fragments between
        // them.
        httpConnection.setRequestProperty(STRINGS[22],
            STRINGS[15] + credentials.appId + STRINGS[20] + DeviceInfo.userAgent());
        httpConnection.setRequestProperty(STRINGS[17], apiKey);
        httpConnection.setRequestProperty(STRINGS[21], STRINGS[16]);
        httpConnection.setRequestProperty(STRINGS[23], STRINGS[19]);
        // The token header is added only when the request carries a token.
        if (token != null) {
            httpConnection.setRequestProperty(STRINGS[18], token);
        }
    }

    /**
     * Synchronized on the same lock as the public entry points, which is reentrant, so only one
     * request per client is in flight at a time.
     */
    private synchronized <T>void sendRequest(final ApiRequest<T> request,
                                             ResponseHandler<T> responseHandler) {

        // When offline, no connection is opened and only onCancelled is called, not onFailure.
        if (connectivity.isOffline()) {
            responseHandler.onCancelled();
            return;
        }

        Log2.debug(TAG, STRINGS[12] + request.name + STRINGS[2] + request.url);
        HttpURLConnection httpConnection = null;

        try {
            URL url = new URL(request.url);
            httpConnection = openConnection(url);
            setHeaders(httpConnection, request.token);
            // This is the default method, replaced below when there is a body. Both must be set
            // before getOutputStream, because opening that stream connects.
            httpConnection.setRequestMethod(STRINGS[6]);
            if (request.body != null) {
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod(STRINGS[8]);
                httpConnection.setRequestProperty(STRINGS[9], STRINGS[13]);

                DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
                byte[] bytes = CodecUtil.compressString(request.body);
                // An empty compressed body is reported but still sent.
                if (bytes.length == 0) {
                    sink.getErrorReporter().report(ErrorType.EMPTY_COMPRESSED_BODY);
                }
                wr.write(bytes);
                wr.flush();
                // The body stream is closed before the response code is read.
                wr.close();
            }

            final int responseCode = httpConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log2.info(TAG, STRINGS[3] + request.name);
                responseHandler.onNotModified();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {

                final BufferedInputStream inputStream = new BufferedInputStream(
                    httpConnection.getInputStream());
                // The parsed value and the live connection go to the handler. The connection is
                // disconnected in the finally block as soon as onSuccess returns.
                responseHandler.onSuccess(request.parse(inputStream), httpConnection);

            } else {

                // Any other status, including other 2xx codes, is treated as a failure.
                Log2.warn(TAG, STRINGS[11] + request.name + STRINGS[4] + responseCode);

                responseHandler.onFailure();
            }
        } catch (final MalformedURLException exception) {

            Log2.error(TAG, STRINGS[14] + request.name + STRINGS[7], exception);

            responseHandler.onFailure();
        } catch (final IOException exception) {

            // Covers I/O errors from writing the body, reading the status and opening the response
            // stream.
            Log2.error(TAG, STRINGS[10] + request.name + STRINGS[5], exception);

            responseHandler.onFailure();
        } finally {

            // The connection is null when URL parsing or openConnection failed.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Open a connection to the server at the given url. Does not
     * Connect to server.
     *
     * @param url to open connection for
     * @return HttpConnection
     * @throws IOException           if error getting connection
     */
    public HttpURLConnection openConnection(final URL url) throws IOException {
        return (HttpURLConnection)url.openConnection();
    }

    public synchronized HttpURLConnection fetchConnection(String url, String filter) {
        // The holder is filled by the capture handler. It stays null unless a connection is
        // stored, and any stored connection has already been disconnected by sendRequest.
        final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();

        sendRequest(new ConnectionRequest(this, url, filter),
            new ConnectionCaptureHandler(this, connection));

        return connection.get();
    }

    public synchronized void fetchKeySet(final String url,
                                         final ResponseHandler<Set<String>> responseHandler) {
        // The handler is invoked synchronously, before this method returns.
        sendRequest(new KeySetRequest(this, url), responseHandler);
    }

    public synchronized void getJson(final String url,
                                     final String filter,
                                     final ResponseHandler<JSONObject> responseHandler) {

        sendRequest(new JsonGetRequest(this, url, filter), responseHandler);
    }

    public synchronized void postJson(final String url,
                                      final String json,
                                      final ResponseHandler<JSONObject> responseHandler) {

        sendRequest(new JsonPostRequest(this, url, json), responseHandler);
    }
}
