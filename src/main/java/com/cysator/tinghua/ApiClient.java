/*
 * Sends JSON requests to the server address read from the app's manifest and keeps the session
 * cookie the server sets. `call` and `questions` both go through `exchange`. It checks consent,
 * takes a snapshot of the session and generation under the lock, then does the HTTP work outside
 * the lock. Set-Cookie headers are passed to `remember`, which stores, replaces or clears the
 * session. The generation counter lets callers use `failureCurrent` to tell whether a `Failure`
 * came from the session still in force. `inFlight` lets `cancel` on another thread disconnect a
 * running request.
 */
package com.cysator.tinghua;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP to the server named by the manifest's apiBase meta-data. Keeps the session
 * cookie in memory and in private preferences; every call needs privacy consent.
 */
final class ApiClient {
    /**
     * Preference file and key that hold the cookie; `ApiClientTest` reads the same names directly
     * to see what was persisted.
     */
    private static final String PREFS = "native-session";
    private static final String SESSION = "sid";

    /** A non-2xx reply. status is the HTTP code, code the server's error code ("" when absent). */
    static final class Failure extends IOException {
        final int status;
        final String code;
        final JSONObject details;
        /**
         * The generation snapshot taken when the request was sent, compared by `failureCurrent`.
         */
        final long generation;

        Failure(int status, String code, JSONObject details, String message, long generation) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
            this.generation = generation;
        }
    }

    /**
     * Result of `exchange`. `notModified` is true only for a 304 reply, and then `data` is null.
     * `etag` is the reply's ETag, or the one sent when a 304 carries none.
     */
    static final class CatalogReply {
        final boolean notModified;
        final String etag;
        final JSONObject data;

        CatalogReply(boolean notModified, String etag, JSONObject data) {
            this.notModified = notModified;
            this.etag = etag;
            this.data = data;
        }
    }

    private final String base;
    private final SharedPreferences prefs;
    private final BooleanSupplier consent;
    /**
     * Keyed by the calling thread, so each thread has at most one entry; `exchange` adds it before
     * any I/O and removes it in finally.
     */
    private final Map<Thread, HttpURLConnection> inFlight = new ConcurrentHashMap<>();
    private boolean initialized;
    private String session = "";
    /**
     * Set only by `remember` on a new cookie, and reset by `beginAuthentication` and `clear`.
     */
    private boolean freshCookie;
    // Moves on each beginAuthentication, clear and new cookie; a Failure keeps the one it ran under.
    private long generation;

    ApiClient(Context context, BooleanSupplier consent) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.consent = consent;
        String address = "";
        try {
            // If the meta-data bundle is missing, `metaData` is null and the call throws, which
            // leaves `address` empty.
            address = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("apiBase", "");
        } catch (Exception ignored) {
            // Without the setting every call fails as a network error.
        }
        // Drops one trailing slash so paths starting with "/" join cleanly: "host/" + "/api/x"
        // gives "host/api/x".
        this.base = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    /**
     * Arguments alternate key and value. Entries with a null value are skipped, and an odd
     * trailing key is ignored because the loop needs i + 1: json("a", 1, "b", null, "c") gives
     * {"a":1}. A non-String key throws ClassCastException.
     */
    static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) result.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // `put` refuses values such as NaN doubles; the checked exception becomes an unchecked
            // one for callers.
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /** Loads the stored session once. */
    synchronized void initialize() {
        // `clear` also sets the flag, so a later call keeps the empty session instead of reading
        // preferences again.
        if (initialized) return;
        initialized = true;
        session = prefs.getString(SESSION, "");
    }

    synchronized boolean hasSession() {
        initialize();
        return !session.isEmpty();
    }

    /**
     * Reads preferences, not the in-memory copy, so it can differ from `hasSession` before
     * `initialize` runs.
     */
    synchronized boolean hasStoredSession() {
        return !prefs.getString(SESSION, "").isEmpty();
    }

    /** Only a cookie set after this call counts as fresh. */
    synchronized void beginAuthentication() {
        initialize();
        freshCookie = false;
        // Moving the generation makes failures of requests sent before this call no longer
        // current.
        generation++;
    }

    synchronized boolean hasFreshAuthenticationCookie() {
        // True only if `remember` stored a non-empty cookie since the last `beginAuthentication`
        // or `clear`.
        return freshCookie && !session.isEmpty();
    }

    synchronized boolean failureCurrent(Failure failure) {
        return failure.generation == generation;
    }

    synchronized void clear() {
        initialized = true;
        session = "";
        freshCookie = false;
        generation++;
        // `commit` writes synchronously while the lock is held, so the stored and in-memory
        // sessions change together.
        prefs.edit().remove(SESSION).commit();
    }

    /** Disconnects the connection that thread has in flight, if any. */
    void cancel(Thread thread) {
        HttpURLConnection connection = inFlight.get(thread);
        // Closing the connection makes that thread's `exchange` end with an I/O error, reported as
        // the network failure.
        if (connection != null) connection.disconnect();
    }

    /** body null: GET; else POST of the JSON. owner set: the call needs the session. */
    JSONObject call(String path, JSONObject body, String owner) throws IOException {
        return exchange(path, body, owner, "").data;
    }

    CatalogReply questions(String etag) throws IOException {
        // A null tag becomes "", so the first fetch sends no If-None-Match and gets the full
        // catalog.
        return exchange("/api/questions", null, null, etag == null ? "" : etag);
    }

    private CatalogReply exchange(String path, JSONObject body, String owner, String etag)
            throws IOException {
        // Checked before the session is read: nothing is sent and no diagnostics are recorded.
        if (!consent.getAsBoolean()) throw new IOException("请先阅读并同意隐私政策。");
        String cookie;
        long sent;
        synchronized (this) {
            initialize();
            cookie = session;
            sent = generation;
        }
        // An owner call without a cookie fails locally as a 401 carrying the sent generation, and
        // no request goes out.
        if (owner != null && cookie.isEmpty()) {
            throw new Failure(401, "AUTH_REQUIRED", null, "登录已过期，请重新登录。", sent);
        }
        long started = System.nanoTime();
        boolean success = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            inFlight.put(Thread.currentThread(), connection);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", "tinghua_voice_sid=" + cookie);
            if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Cookies are applied for every status before the body is read, so a reply that ends
            // or replaces the session takes effect even when it becomes a `Failure`.
            remember(SessionCookies.update(connection.getHeaderFields()));
            // Replies of 400 and above carry their body on the error stream; `text` turns a null
            // stream into "".
            String reply = text(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            String tag = connection.getHeaderField("ETag");
            if (status == 304) {
                success = true;
                return new CatalogReply(true, tag == null ? etag : tag, null);
            }
            JSONObject data;
            try {
                // A blank body counts as {}; an unparsable one becomes null and then gives no
                // server message or code.
                data = reply.trim().isEmpty() ? new JSONObject() : new JSONObject(reply);
            } catch (JSONException e) {
                data = null;
            }
            if (status < 200 || status >= 300) {
                String message = data == null ? "" : data.optString("message");
                // With no server message the status goes into the text, for example 503 shows
                // "（503）".
                if (message.isEmpty()) message = "服务暂时不可用（" + status + "），请稍后重试。";
                throw new Failure(status, data == null ? "" : data.optString("error"),
                        data == null ? null : data.optJSONObject("details"), message, sent);
            }
            if (data == null) throw new IOException("服务器回复无法识别，请稍后重试。");
            success = true;
            return new CatalogReply(false, tag == null ? "" : tag, data);
        } catch (Failure failure) {
            // `Failure` is an `IOException`, so it is rethrown here before the next clause would
            // wrap it in the network message.
            throw failure;
        } catch (IOException e) {
            // Every other `IOException` from this block gets one user-facing message and keeps the
            // original as its cause.
            throw new IOException("网络连接失败，请检查网络后重试。", e);
        } finally {
            inFlight.remove(Thread.currentThread());
            if (connection != null) connection.disconnect();
            // Nanoseconds become microseconds, so 1,500,000 ns is recorded as 1500. `success` is
            // true only for a 304 or a 2xx reply with JSON.
            NativeDiagnostics.request((System.nanoTime() - started) / 1_000L, success);
        }
    }

    /** null: no change; "": the server ended the session; else a new session. */
    private synchronized void remember(String cookie) {
        if (cookie == null) return;
        if (cookie.isEmpty()) {
            // `clear` also moves the generation and removes the stored cookie.
            clear();
            return;
        }
        session = cookie;
        freshCookie = true;
        // A new cookie moves the generation, so failures sent under the old cookie stop being
        // current.
        generation++;
        prefs.edit().putString(SESSION, cookie).commit();
    }

    private static String text(InputStream input) throws IOException {
        if (input == null) return "";
        // Closes the given stream once read, and decodes the whole body as UTF-8 only after all
        // bytes have arrived, so multi-byte characters are never split.
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
