/*
 * Holds the signed-in account, the question catalog, likes and favorites, and voice, speech and
 * family status, and runs all server work on background executors. Each request captures a Stamp
 * (owner plus auth epoch) when it is submitted. Its reply changes state only if matches(origin)
 * still holds, so any login, password change or logout, which all increment authEpoch under the
 * lock, silently retires older work. Version counters further order overlapping voice, profile,
 * record and speech updates. Listeners hear of changes through changed(topic) on the main thread.
 * Startup runs only after consent: bootstrapAfterConsent loads the catalog on catalogWorker and
 * restores the session on the auth executor.
 */
package com.cysator.tinghua;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 应用状态与后台边界。按账号版本号拒绝旧请求，异步回调仍需在主线程确认边界。 */
final class AppModel {
  /**
   * Every Result callback issued by this class is posted to the main handler and is normally
   * skipped once the request's stamp is stale.
   */
  interface Result { void success(JSONObject data); void failure(Exception error); }
  /**
   * Topics sent by this class are "assets", "questions", "session", "account", "family",
   * "services", "error", "profile" and "records".
   */
  interface Listener { void changed(String topic); }

  /**
   * Caps only the cached catalog file read through read(): 12 * 1024 * 1024 = 12,582,912 bytes.
   * Packaged assets read through asset() are not capped.
   */
  private static final long QUESTION_MAX_BYTES = 12L * 1024 * 1024;
  /**
   * Byte budget for playbackHistory, which sizes each entry from its result's "_nativeBytes"
   * field: 24 * 1024 * 1024 = 25,165,824 bytes.
   */
  static final long LISTENING_DISK_BUDGET_BYTES = 24L * 1024 * 1024;
  /**
   * SharedPreferences file and keys backing the consent store built in the constructor.
   */
  private static final String PRIVACY_PREFS = "native-privacy";
  private static final String PRIVACY_LEGAL_VERSION = "legalVersion";
  private static final String PRIVACY_ACCEPTED_AT = "acceptedAt";

  final Context context;
  private final PrivacyConsent privacy;
  /**
   * Receives the consent check as a method reference, so the client can ask about consent at call
   * time rather than at construction.
   */
  final ApiClient api;
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Four threads let independent reads (services, family, plain requests) overlap.
   */
  final ExecutorService network = Executors.newFixedThreadPool(4);
  /**
   * Single thread, so restore, logins, password setting and logout's server call run strictly in
   * submission order.
   */
  final ExecutorService auth = Executors.newSingleThreadExecutor();
  /**
   * Single thread, so record toggles reach the server one at a time in the order the worker loop
   * submits them.
   */
  final ExecutorService recordWrites = Executors.newSingleThreadExecutor();
  /**
   * Single thread, so profile patches are sent in the order they were made.
   */
  final ExecutorService profileWrites = Executors.newSingleThreadExecutor();
  /**
   * Guarded by this; changed() copies it under the lock before dispatching.
   */
  private final Set<Listener> listeners = new HashSet<>();
  /**
   * Keyed by owner, epoch, kind and question id (see toggleRecord). Guarded by this and emptied on
   * logout.
   */
  private final Map<String, RecordIntent> intents = new HashMap<>();
  private final ExecutorService communityWorker = Executors.newSingleThreadExecutor();
  /**
   * Tracks in-flight community operations. communityRequest treats a null ticket from begin() as
   * the same operation already running.
   */
  private final CommunityRequests communityRequests = new CommunityRequests();
  /**
   * Raw server rows for blocked authors, kept next to the id set in blockedAuthors. It is replaced
   * as a whole and handed out only as copies.
   */
  private JSONArray blockedAuthorRows = new JSONArray();
  /**
   * Question keeps its JSON private and only hands out copies through json(), so the adapter's
   * copy() returns the same instance.
   */
  private final QuestionCatalog<Question> questions = new QuestionCatalog<>(
      new QuestionCatalog.Fields<Question>() {
        public String id(Question question) { return question.id; }
        public boolean valid(Question question) {
          // Only questions of the bundled edition with text and a category are accepted.
          return CatalogEpoch.currentQuestion(question.id)
              && !question.text.trim().isEmpty()
              && !question.category.trim().isEmpty();
        }
        public Question copy(Question question) { return question; }
      });
  /**
   * Single thread, so bootstrap always finishes before any refresh queued after it, and refreshes
   * never overlap.
   */
  private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
  private final SessionRecovery sessionRecovery = new SessionRecovery();
  /**
   * Set only after bootstrap succeeds. Refreshes return early until then, and a failed bootstrap
   * leaves it false for the rest of the process.
   */
  private volatile boolean catalogReady;
  /**
   * Assigned on catalogWorker during bootstrap and used by writeQuestions on the same thread.
   */
  private AtomicFile questionCache;
  /**
   * The password-setup grant is valid only while token, owner and epoch all match and
   * NativeDiagnostics.now() is before passwordSetupUntil (milliseconds on that clock).
   */
  private long passwordSetupEpoch;
  private long passwordSetupUntil;
  private String passwordSetupToken = "";
  private String passwordSetupOwner = "";
  final ListeningHistory<PlaybackService.Entry> playbackHistory = new ListeningHistory<>(
      8, LISTENING_DISK_BUDGET_BYTES,
      entry -> entry.result.optInt("_nativeBytes"));
  /**
   * These JSON fields are replaced as whole objects rather than edited in place. Writes happen
   * under the lock.
   */
  JSONObject account = new JSONObject();
  JSONObject voice = new JSONObject();
  JSONObject speech = new JSONObject();
  JSONObject family = new JSONObject();
  JSONArray pending = new JSONArray();
  JSONArray sent = new JSONArray();
  JSONArray pendingClaims = new JSONArray();
  /**
   * Insertion-ordered id sets guarded by this. played only ever grows until a login, restore or
   * logout clears it.
   */
  final LinkedHashSet<String> likes = new LinkedHashSet<>();
  final LinkedHashSet<String> favorites = new LinkedHashSet<>();
  final LinkedHashSet<String> played = new LinkedHashSet<>();
  final HashSet<String> blockedAuthors = new HashSet<>();
  /**
   * Volatile flags and counters read by UI code on other threads without taking the lock.
   */
  volatile String status = "", error = "";
  volatile boolean assetsReady, recording, playing, preparing, restoring, reducedMotion;
  volatile long authEpoch, voiceVersion, recordVersion, profileVersion, publicSpeechVersion, serviceVersion;
  volatile long playIntentVersion;
  volatile int cursor = -1, historySize;
  volatile JSONObject currentQuestion;

  /**
   * Consent is read from and written to a private SharedPreferences file. save() uses commit(), so
   * accept() learns synchronously whether the write reached disk.
   */
  AppModel(Context context) {
    this.context = context;
    SharedPreferences consent = context.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE);
    privacy = new PrivacyConsent(new PrivacyConsent.Store() {
      public String version() { return consent.getString(PRIVACY_LEGAL_VERSION, ""); }
      public long acceptedAt() { return consent.getLong(PRIVACY_ACCEPTED_AT, 0); }
      public boolean save(String legalVersion, long epochMs) {
        return consent.edit()
            .putString(PRIVACY_LEGAL_VERSION, legalVersion)
            .putLong(PRIVACY_ACCEPTED_AT, epochMs)
            .commit();
      }
    });
    api = new ApiClient(context, privacy::accepted);
  }

  boolean hasConsent() { return privacy.accepted(); }

  boolean acceptPrivacy() { return privacy.accept(System.currentTimeMillis()); }

  void startAfterConsent() { bootstrapAfterConsent(true); }

  /**
   * restore is true for the normal startup path. authenticate passes false because a login already
   * owns the session, and a restore would race it.
   */
  private void bootstrapAfterConsent(boolean restore) {
    // privacy.beginStartup() acts as the gate. When it returns false, none of the startup work
    // below runs.
    if (!privacy.beginStartup()) return;
    if (restore) restoring = true;
    NativeDiagnostics.enable();
    catalogWorker.execute(() -> {
      try {
        // Older caches and claims are purged before the cache file is opened, so no data from a
        // previous edition is ever read.
        CatalogEpoch.purgeLegacyPublicCaches(context.getFilesDir());
        ClaimLedger.clearPreviousEdition(context);
        questionCache = new AtomicFile(new File(context.getFilesDir(), CatalogEpoch.CACHE_NAME));
        // A system animator scale of 0 means animations are off; the default 1 applies when the
        // setting is absent.
        float scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        reducedMotion = scale == 0f;
        // Leftover "listening-" files from an earlier process are deleted. listFiles() returns
        // null when the directory cannot be read.
        File[] staleListening = context.getCacheDir().listFiles();
        if (staleListening != null) for (File old : staleListening) if (old.getName().startsWith("listening-")) old.delete();

        // The packaged catalog is always loaded; a valid public cache from an
        // earlier refresh takes its place when present.
        List<Question> packaged = questionRows(new JSONArray(asset("questions.json")));
        List<Question> cached = null;
        String etag = "";
        long updatedAt = 0;
        try {
          // A missing file throws here and falls into the catch, exactly like a corrupt one.
          JSONObject cache = new JSONObject(read(questionCache.openRead()));
          // Must match the version 1 that writeQuestions stores.
          if (cache.getInt("version") != 1) throw new IOException("Unknown public cache version");
          cached = questionRows(cache.getJSONArray("questions"));
          // Detects a truncated or tampered file. For example, a count of 500 with 499 parsed rows
          // rejects the whole cache.
          if (!(cache.opt("count") instanceof Number)
              || ((Number) cache.opt("count")).doubleValue() != cached.size()) {
            throw new IOException("Incomplete public cache");
          }
          etag = cache.getString("etag");
          updatedAt = cache.getLong("updatedAt");
          // A timestamp in the future or below zero makes the cache unusable.
          if (updatedAt < 0 || updatedAt > System.currentTimeMillis()) {
            throw new IOException("Invalid public cache time");
          }
          // The catalog's own checks run here, and any exception they throw also discards the
          // cache.
          questions.validated(cached, etag, updatedAt);
        } catch (Exception ignored) {
          // Corrupt optional cache: use the packaged catalog and replace it after a successful network snapshot.
          cached = null; etag = ""; updatedAt = 0;
        }
        // Only the list that will be served is shuffled. nextQuestion walks the snapshot's items
        // in order, so this randomises which question comes next.
        if (cached == null) {
          Collections.shuffle(packaged);
        } else {
          Collections.shuffle(cached);
        }
        questions.bootstrap(packaged, cached, etag, updatedAt);
        catalogReady = true;
      }
      catch (Exception e) {
        error = "题库读取失败，请重新启动。";
      }
      // Evaluated even after a failure, so listeners always receive "assets" once bootstrap ends.
      assetsReady = questions.snapshot().size() > 0;
      changed("assets");
      refreshQuestions();
    });
    // Runs on the auth executor in parallel with the catalog work above.
    if (restore) restore();
  }

  /**
   * The try-with-resources closes the stream passed in. The size check runs before each write. For
   * example, with 12,580,000 bytes buffered, an 8192-byte chunk would pass 12,582,912, so it
   * throws.
   */
  private static String read(InputStream in) throws IOException {
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        if (out.size() + n > QUESTION_MAX_BYTES) throw new IOException("Public cache too large");
        out.write(buffer, 0, n);
      }
      return out.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * All-or-nothing: an empty array, any row whose id, text or category is not a non-blank string,
   * or any id from another edition rejects the entire list.
   */
  private static List<Question> questionRows(JSONArray rows) throws JSONException {
    if (rows.length() == 0) throw new JSONException("Empty question catalog");
    ArrayList<Question> result = new ArrayList<>(rows.length());
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      for (String key : new String[]{"id", "text", "category"}) {
        if (!(row.opt(key) instanceof String) || row.getString(key).trim().isEmpty()) {
          throw new JSONException("Invalid question row");
        }
      }
      if (!CatalogEpoch.currentQuestion(row.getString("id"))) {
        throw new JSONException("Previous catalog edition rejected");
      }
      result.add(new Question(row));
    }
    return result;
  }

  /**
   * Deep-copies nested objects and arrays recursively. Strings, numbers, booleans and
   * JSONObject.NULL are immutable, so they are returned as they are.
   */
  private static Object copyValue(Object value) throws JSONException {
    if (value instanceof JSONObject) return copyJson((JSONObject) value);
    if (value instanceof JSONArray) {
      JSONArray copy = new JSONArray();
      JSONArray source = (JSONArray) value;
      for (int index = 0; index < source.length(); index++) copy.put(copyValue(source.get(index)));
      return copy;
    }
    return value;
  }

  /**
   * JSONException from malformed content is rethrown unchecked. questionRows does not catch it,
   * but the bootstrap and refresh catch blocks do.
   */
  private static JSONObject copyJson(JSONObject source) {
    JSONObject copy = new JSONObject();
    try {
      Iterator<String> keys = source.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        copy.put(key, copyValue(source.get(key)));
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid decoded question", e);
    }
    return copy;
  }

  /**
   * Returns a fresh copy, or null when the id is not in the current snapshot.
   */
  JSONObject question(String id) {
    Question question = questions.snapshot().lookup(id);
    return question == null ? null : question.json();
  }

  /**
   * For example, epoch 3 with owner "u1" gives "3:u1". An empty owner gives "3:", which still
   * differs per epoch.
   */
  private synchronized String catalogContext() { return authEpoch + ":" + owner(); }

  /** Background refresh of the public catalog; the current snapshot stays in use on failure. */
  void refreshQuestions() {
    // Checked again on the worker, because consent or startup can change between queuing and
    // running.
    if (!hasConsent()) return;
    catalogWorker.execute(() -> {
      if (!hasConsent() || !catalogReady) return;
      String expectedContext = catalogContext();
      QuestionCatalog.Ticket ticket = questions.begin(System.currentTimeMillis(), expectedContext);
      // A null ticket means the catalog declined to start a refresh, so nothing is sent.
      if (ticket == null) return;
      boolean stale = false;
      try {
        // Sends the current snapshot's etag so the server can answer not-modified.
        ApiClient.CatalogReply catalog = api.questions(ticket.snapshot.etag);
        long now = System.currentTimeMillis();
        QuestionCatalog.Snapshot<Question> replacement;
        if (catalog.notModified) {
          replacement = questions.notModified(ticket, catalog.etag, now);
        } else {
          if (catalog.data == null) throw new IOException("Missing public catalog");
          // The same row, count and edition checks as the disk cache, so a partial or old-edition
          // reply never replaces the snapshot.
          List<Question> rows = questionRows(catalog.data.getJSONArray("questions"));
          Object count = catalog.data.opt("count");
          if (!(count instanceof Number) || ((Number) count).doubleValue() != rows.size()) {
            throw new IOException("Incomplete public catalog");
          }
          Collections.shuffle(rows);
          replacement = questions.validated(rows, rows.size(), catalog.etag, now);
        }
        boolean complete;
        // Reading the context and completing under the lock keeps a login, password change or
        // logout, which increment authEpoch under this same lock, from slipping in between.
        synchronized (this) {
          String current = catalogContext();
          stale = !expectedContext.equals(current);
          complete = questions.complete(ticket, replacement, current);
        }
        // The cache is written only for a replacement the catalog accepted, so the file on disk
        // follows the live snapshot.
        if (complete) { writeQuestions(replacement); changed("questions"); }
      } catch (Exception ignored) {
        // Any parse, network or validation failure ends the ticket here. The stale check is
        // repeated because the account may have changed during the failed call.
        questions.fail(ticket, System.currentTimeMillis());
        stale = !expectedContext.equals(catalogContext());
      } finally {
        // The account changed while the request was running: fetch again for the new context.
        if (stale) refreshQuestions();
      }
    });
  }

  /**
   * Writes through AtomicFile, so readers see either the old file or the complete new one.
   * failWrite discards a partial write and leaves the previous file in place.
   */
  private void writeQuestions(QuestionCatalog.Snapshot<Question> snapshot) {
    FileOutputStream out = null;
    try {
      JSONArray rows = new JSONArray();
      // Stores each question's original JSON, which bootstrap re-validates through questionRows on
      // the next start.
      for (Question question : snapshot.items()) rows.put(question.value);
      JSONObject cache = ApiClient.json(
          "version", 1,
          "count", snapshot.size(),
          "etag", snapshot.etag,
          "updatedAt", snapshot.updatedAt,
          "questions", rows);
      out = questionCache.startWrite();
      out.write(cache.toString().getBytes(StandardCharsets.UTF_8));
      questionCache.finishWrite(out);
    } catch (Exception ignored) {
      if (out != null) questionCache.failWrite(out);
    }
  }

  /**
   * Reads a packaged asset fully into memory as UTF-8, without the size cap used for the cache.
   */
  String asset(String name) throws IOException {
    try (InputStream input = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
      return out.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * An empty string means nobody is signed in; several methods return early on it.
   */
  synchronized String owner() { return account.optString("id"); }

  /** Defensive copy of the signed-in account. */
  synchronized JSONObject person() { return copy(account); }

  /** Snapshot of the current owner, auth epoch and version counters. */
  synchronized Stamp stamp() { return new Stamp(this); }

  /**
   * Only owner and epoch are compared. The version counters in a Stamp are checked separately by
   * the callers that need them.
   */
  synchronized boolean matches(Stamp s) { return s.epoch == authEpoch && s.owner.equals(owner()); }

  synchronized void listen(Listener value) { listeners.add(value); }
  synchronized void unlisten(Listener value) { listeners.remove(value); }

  /**
   * Listeners always run on the main thread. The copy taken under the lock lets a listener call
   * unlisten during dispatch.
   */
  void changed(String topic) { main.post(() -> {
    ArrayList<Listener> targets;
    synchronized (this) { targets = new ArrayList<>(listeners); }
    for (Listener target : targets) target.changed(topic);
  }); }

  /**
   * Deep copy through a string round trip. Null or unparsable input yields an empty object instead
   * of throwing.
   */
  static JSONObject copy(JSONObject value) {
    try { return value == null ? new JSONObject() : new JSONObject(value.toString()); }
    catch (Exception e) { return new JSONObject(); }
  }

  /**
   * A missing or non-array value yields a new empty array. Otherwise the stored array itself is
   * returned, not a copy.
   */
  static JSONArray array(JSONObject source, String key) {
    JSONArray result = source.optJSONArray(key);
    return result == null ? new JSONArray() : result;
  }

  /**
   * Non-string elements are converted by optString. Duplicates collapse, first-seen order is kept,
   * and null gives an empty set.
   */
  static Set<String> strings(JSONArray values) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    if (values != null) for (int i = 0; i < values.length(); i++) result.add(values.optString(i));
    return result;
  }

  /**
   * Server lists may contain historical identifiers. Project every remote set
   * through the locally bundled epoch before it affects cursors or refill.
   */
  private static Set<String> questionIds(JSONArray values) {
    return CatalogEpoch.currentIds(strings(values));
  }

  /**
   * The fallback id is used when the account has no preferred voice.
   */
  synchronized String preferred() { return account.optString("preferredVoice", "longyingling_v3"); }
  synchronized boolean profileComplete() { return account.optBoolean("profileComplete"); }

  /**
   * Merges a server reply into local state. Callers that are not already synchronized get the lock
   * through this method.
   */
  synchronized void apply(JSONObject data, Stamp origin) {
    JSONObject remoteAccount = data.optJSONObject("account");
    // A reply is dropped when it carries no account, belongs to another owner than the one it was
    // requested for, or arrives after the epoch moved on.
    if (remoteAccount == null || !remoteAccount.optString("id").equals(origin.owner) || !matches(origin)) return;
    JSONObject merged = copy(remoteAccount);
    try {
      // A fresher in-flight local display edit must not be overwritten by a response that raced it.
      if (origin.voice != voiceVersion) for (String key : new String[]{"preferredVoice","voicePreferenceSource","voiceTarget"}) if (account.has(key)) merged.put(key, account.opt(key));
      if (origin.profile != profileVersion) for (String key : new String[]{"name","gender","profileComplete","blockedCategories"}) if (account.has(key)) merged.put(key, account.opt(key));
    } catch (JSONException ignored) {}
    // For example, if the request was stamped with voice version 2 while voiceVersion is now 3,
    // the local preferredVoice, voicePreferenceSource and voiceTarget survive the merge.
    account = merged;
    JSONObject serverState = data.optJSONObject("state");
    if (serverState != null) {
      // Played ids are only ever added, never removed, by a server reply.
      played.addAll(questionIds(array(serverState, "played")));
      // The server's likes and favorites replace the local ones only if no record toggle or
      // confirmation has bumped recordVersion since the request was stamped.
      if (origin.records == recordVersion) { likes.clear(); likes.addAll(questionIds(array(serverState, "likes"))); favorites.clear(); favorites.addAll(questionIds(array(serverState, "favorites"))); }
      // Re-applies still-running toggles for this owner and epoch, so optimistic taps stay visible
      // after the server's copy replaced the sets.
      for (RecordIntent intent : intents.values()) if (intent.owner.equals(owner()) && intent.epoch == authEpoch && intent.running) setRecord(intent.kind, intent.qid, intent.desired);
    }
    // Pending claims are replaced only when the reply includes them; otherwise the previous list
    // stays.
    if (data.has("pendingClaims")) pendingClaims = array(data, "pendingClaims");
  }

  boolean restorePending() { return sessionRecovery.retryPending(); }

  /**
   * A login response is successful only when its structural authentication
   * contract is present. Later state/profile writes separately re-bind to both
   * this owner identifier and epoch before changing visible state.
   */
  private void confirmAuthentication(JSONObject data, boolean withLocalCredential) throws IOException {
    JSONObject confirmed = data.optJSONObject("account");
    // Code and password logins and password setting require a fresh authentication cookie. Restore
    // accepts any existing session.
    if (confirmed == null
        || !PhoneLogin.authMode(confirmed.opt("authMode"))
        || !PhoneLogin.authenticated(
            data.opt("authenticated"),
            confirmed.opt("id"),
            withLocalCredential ? api.hasFreshAuthenticationCookie() : api.hasSession())) {
      throw new IOException("登录状态尚未确认，请重新连接。");
    }
  }

  /**
   * passwordSetupEpoch is left as it is, since an empty token already makes canSetPassword false.
   */
  private synchronized void clearPasswordSetup() {
    passwordSetupToken = "";
    passwordSetupOwner = "";
    passwordSetupUntil = 0;
  }

  /**
   * The expiry is read as epoch seconds. For example, expires = now + 120 s gives remaining 120
   * and a deadline of now() + 120,000 ms. A remaining time of 0 or below, or over 300, stores no
   * grant at all.
   */
  private synchronized void rememberPasswordSetup(JSONObject data) {
    clearPasswordSetup();
    Object token = data.opt("passwordSetupToken");
    Object expires = data.opt("passwordSetupExpiresAt");
    if (PhoneLogin.setupToken(token) && expires instanceof Number) {
      long remaining = ((Number) expires).longValue() - System.currentTimeMillis() / 1000;
      if (remaining > 0 && remaining <= 300) {
        passwordSetupToken = (String) token;
        passwordSetupOwner = owner();
        passwordSetupEpoch = authEpoch;
        passwordSetupUntil = NativeDiagnostics.now() + remaining * 1000;
      }
    }
  }

  synchronized boolean canSetPassword() {
    return !passwordSetupToken.isEmpty()
        && passwordSetupOwner.equals(owner())
        && passwordSetupEpoch == authEpoch
        && NativeDiagnostics.now() < passwordSetupUntil;
  }

  /**
   * Only one recovery ticket is active at a time. begin() returning null means no restore starts,
   * and nothing changes.
   */
  void restore() {
    if (!hasConsent()) return;
    final SessionRecovery.Ticket recovery;
    synchronized (this) {
      recovery = sessionRecovery.begin(authEpoch);
      if (recovery == null) return;
      restoring = true;
    }
    changed("session");
    auth.execute(() -> {
      try {
        // Consent and ticket are rechecked on the auth thread, because a login may have
        // invalidated recovery while this was queued.
        if (!hasConsent() || !sessionRecovery.current(recovery, authEpoch)) return;
        api.initialize();
        if (!api.hasSession()) {
          sessionRecovery.noStoredSession(recovery, authEpoch);
          return;
        }
        // The session call carries no owner binding, because the owner is not yet known.
        JSONObject data = api.call("/api/auth/session", null, null);
        confirmAuthentication(data, false);
        synchronized (this) {
          // The confirmed ticket is checked under the lock before state is replaced, so a login
          // that began meanwhile wins.
          if (!sessionRecovery.confirmed(recovery, authEpoch)) return;
          account = copy(data.optJSONObject("account"));
          // The sets are cleared before apply so the restored account starts from server state
          // only, and the fresh stamp matches the new owner.
          played.clear(); likes.clear(); favorites.clear();
          apply(data, stamp());
          clearCommunity();
          clearPasswordSetup();
          error = "";
        }
        refreshServices();
      } catch (Exception e) {
        synchronized (this) {
          if (!sessionRecovery.current(recovery, authEpoch)) return;
          // A 401 counts as an expiry only if the client still considers that failure current; any
          // other error keeps the stored session for a later retry.
          boolean expired = e instanceof ApiClient.Failure
              && ((ApiClient.Failure) e).status == 401
              && api.failureCurrent((ApiClient.Failure) e);
          if (expired) {
            // Only a current 401 from the server discards the stored session.
            api.clear();
            account = new JSONObject();
            clearPasswordSetup();
            error = "登录已过期，请重新登录。";
          } else {
            error = "暂时无法恢复登录，请重新连接。";
          }
          sessionRecovery.failed(
              recovery,
              authEpoch,
              expired ? 401 : 0,
              api.hasStoredSession());
        }
      } finally {
        // When the ticket is no longer current, a newer login or logout owns the restoring flag,
        // so it is left alone.
        if (sessionRecovery.current(recovery, authEpoch)) {
          restoring = false;
          changed("session");
          refreshQuestions();
        }
      }
    });
  }

  /**
   * Malformed input fails on the main thread without touching authEpoch. Code logins pass
   * rememberSetup true, which allows a password-setup grant.
   */
  void login(String phone, String code, String challengeId, Result result) {
    if (!PhoneLogin.phone(phone) || !PhoneLogin.code(code)) {
      main.post(() -> result.failure(new IOException("请填写正确的手机号和6位验证码。")));
      return;
    }
    authenticate("/api/auth/login", ApiClient.json(
        "phone", phone, "code", code,
        "challengeId", challengeId.isEmpty() ? null : challengeId,
        "consent", true, "legalVersion", PrivacyConsent.LEGAL_VERSION), true, result);
  }

  /**
   * A review account name is accepted in place of a phone number. Password logins never receive a
   * setup grant.
   */
  void passwordLogin(String phone, String password, Result result) {
    if ((!PhoneLogin.phone(phone) && !PhoneLogin.reviewAccount(phone)) || !PhoneLogin.password(password)) {
      main.post(() -> result.failure(new IOException("请填写正确的手机号或账号和8–128个字符的密码。")));
      return;
    }
    authenticate("/api/auth/password/login", ApiClient.json(
        "phone", phone, "password", password,
        "consent", true, "legalVersion", PrivacyConsent.LEGAL_VERSION), false, result);
  }

  /**
   * Shared by both login kinds. Incrementing authEpoch first retires every in-flight reply stamped
   * earlier and any running restore.
   */
  private void authenticate(String path, JSONObject request, boolean rememberSetup, Result result) {
    if (!hasConsent()) {
      main.post(() -> result.failure(new IOException("请先阅读并同意隐私政策。")));
      return;
    }
    long epoch;
    synchronized (this) {
      epoch = ++authEpoch;
      restoring = true;
      sessionRecovery.invalidate();
      clearPasswordSetup();
      api.beginAuthentication();
    }
    auth.execute(() -> {
      try {
        // Another login or a logout may have run before this task started.
        if (epoch != authEpoch) return;
        api.initialize();
        // Review accounts may use a password only if the server states availability with a strict
        // true and the same legal version as the app.
        if (path.equals("/api/auth/password/login") && PhoneLogin.reviewAccount(request.optString("phone"))) {
          JSONObject status = api.call("/api/auth/status", null, null);
          if (epoch != authEpoch) return;
          if (!PhoneLogin.strictTrue(status.opt("reviewPasswordAvailable"))
              || !PrivacyConsent.LEGAL_VERSION.equals(status.opt("passwordLegalVersion"))) {
            throw new IOException("账号登录暂时不可用，请使用手机号验证码登录。");
          }
        }
        JSONObject data = api.call(path, request, null);
        confirmAuthentication(data, true);
        // The state replacement below happens only if no newer login or logout ran during the
        // network calls.
        synchronized (this) {
          if (epoch != authEpoch) return;
          account = copy(data.optJSONObject("account"));
          played.clear(); likes.clear(); favorites.clear();
          apply(data, stamp());
          clearCommunity();
          error = "";
          if (rememberSetup) rememberPasswordSetup(data);
        }
        // Starts the catalog if startup has not already run (beginStartup gates repeats), without
        // a session restore.
        bootstrapAfterConsent(false);
        main.post(() -> { if (authEpoch == epoch) result.success(data); });
        refreshServices();
      } catch (Exception e) {
        main.post(() -> { if (authEpoch == epoch) result.failure(e); });
      } finally {
        // The password is removed from the request body once the call has finished, whatever its
        // outcome.
        request.remove("password");
        if (epoch == authEpoch) { restoring = false; changed("session"); refreshQuestions(); }
      }
    });
  }

  /**
   * Setting a password needs a live setup grant from a code login for the same owner and epoch.
   */
  void setPassword(String password, Result result) {
    if (!PhoneLogin.password(password)) {
      main.post(() -> result.failure(new IOException("密码需为8–128个字符。")));
      return;
    }
    final String owner;
    final String setupToken;
    final long epoch;
    synchronized (this) {
      if (!hasConsent() || !canSetPassword()) {
        main.post(() -> result.failure(new IOException("请先用验证码登录，再设置或重设密码。")));
        return;
      }
      owner = owner();
      setupToken = passwordSetupToken;
      epoch = ++authEpoch;
      // The grant is moved to the new epoch so it stays valid for a retry if this attempt fails
      // for other reasons.
      passwordSetupEpoch = epoch;
      restoring = true;
      sessionRecovery.invalidate();
      api.beginAuthentication();
    }
    // Active playback is stopped before the credential change is sent.
    PlaybackService.stopActive();
    JSONObject request = ApiClient.json(
        "password", password, "passwordSetupToken", setupToken,
        "consent", true, "legalVersion", PrivacyConsent.LEGAL_VERSION);
    auth.execute(() -> {
      try {
        if (epoch != authEpoch) return;
        JSONObject data = api.call("/api/auth/password/set", request, owner);
        confirmAuthentication(data, true);
        JSONObject confirmed = data.optJSONObject("account");
        // Success also requires an explicit true for passwordChanged and the same account id the
        // grant was issued to.
        if (!PhoneLogin.strictTrue(data.opt("passwordChanged"))
            || confirmed == null
            || !owner.equals(confirmed.optString("id"))) {
          throw new IOException("密码修改尚未确认，请重新连接。");
        }
        synchronized (this) {
          if (epoch != authEpoch) return;
          apply(data, stamp());
          clearPasswordSetup();
          error = "";
        }
        main.post(() -> { if (epoch == authEpoch) result.success(data); });
        refreshServices();
      } catch (Exception e) {
        // A current 401 signs out through expire, using a stamp taken now with the new epoch.
        if (e instanceof ApiClient.Failure && ((ApiClient.Failure) e).status == 401
            && api.failureCurrent((ApiClient.Failure) e)) expire(stamp());
        // A rejected setup proof ends the grant, so canSetPassword turns false.
        if (e instanceof ApiClient.Failure && ((ApiClient.Failure) e).status == 409
            && ((ApiClient.Failure) e).code.equals("PASSWORD_PROOF_INVALID")) {
          synchronized (this) { if (epoch == authEpoch) clearPasswordSetup(); }
        }
        main.post(() -> { if (epoch == authEpoch) result.failure(e); });
      } finally {
        request.remove("password");
        request.remove("passwordSetupToken");
        if (epoch == authEpoch) { restoring = false; changed("session"); }
      }
    });
  }

  /**
   * The stamp is taken on the calling thread. Authenticated calls are bound to that owner.
   * Successes are delivered only while the stamp matches, while failures of unauthenticated calls
   * are always delivered.
   */
  void request(String path, JSONObject body, boolean authenticated, Result result) {
    final Stamp origin = stamp();
    network.execute(() -> {
      try {
        JSONObject data = api.call(path, body, authenticated ? origin.owner : null);
        main.post(() -> {
          if (matches(origin)) {
            if (data.has("account")) apply(data, origin);
            result.success(data);
          }
        });
      } catch (Exception e) {
        if (e instanceof ApiClient.Failure
            && ((ApiClient.Failure) e).status == 401
            && api.failureCurrent((ApiClient.Failure) e)
            && matches(origin)
            && authenticated) {
          expire(origin);
        }
        main.post(() -> { if (matches(origin) || !authenticated) result.failure(e); });
      }
    });
  }

  /**
   * Blocking call. sync() runs it on the network executor. Observers hear "account" even when
   * apply dropped the reply.
   */
  JSONObject freshAccount() throws IOException {
    final Stamp origin = stamp();
    JSONObject data = api.call("/api/account/state", null, origin.owner);
    // The request-time owner and epoch remain binding; apply() drops the reply if either changed.
    apply(data, origin);
    changed("account");
    return data;
  }

  /**
   * Blocking. The reply becomes the family state only while the request's owner and epoch are
   * still current.
   */
  JSONObject freshFamily() throws IOException {
    final Stamp origin = stamp();
    JSONObject data = api.call("/api/family/links", new JSONObject(), origin.owner);
    synchronized (this) {
      if (matches(origin)) { apply(data, origin); family = data; }
    }
    changed("family");
    return data;
  }

  JSONObject freshVoice() throws IOException {
    final Stamp origin = stamp();
    final long version;
    // Incrementing serviceVersion also makes replies from any refreshServices already in flight be
    // dropped.
    synchronized (this) { version = ++serviceVersion; }
    JSONObject data = api.call("/api/voice/status", null, origin.owner);
    synchronized (this) {
      if (matches(origin) && version == serviceVersion) voice = data;
    }
    changed("services");
    return data;
  }

  /**
   * A copy, so callers may iterate it without holding the lock.
   */
  synchronized Set<String> heardIds() { return new HashSet<>(played); }

  /**
   * Does nothing while signed out. Errors are reported through handleError with the stamp taken
   * here.
   */
  void sync() {
    final Stamp origin = stamp();
    if (origin.owner.isEmpty()) return;
    network.execute(() -> {
      try { freshAccount(); refreshServices(); }
      catch (Exception e) { handleError(e, origin); }
    });
  }

  /**
   * Fetches voice and speech status in parallel, with the same service version. Either reply is
   * dropped if a newer refresh or freshVoice started. The speech reply also yields to any newer
   * public-speech request or invalidation.
   */
  void refreshServices() {
    final Stamp origin = stamp();
    if (origin.owner.isEmpty()) return;
    final long version;
    final long speechVersion;
    synchronized (this) {
      version = ++serviceVersion;
      speechVersion = ++publicSpeechVersion;
    }
    for (String path : new String[]{"/api/voice/status", "/api/speech/status"}) network.execute(() -> {
      try {
        JSONObject data = api.call(path, null, origin.owner);
        synchronized (this) { if (!matches(origin) || version != serviceVersion) return;
          // Each reply fills only its own field: voice for the voice path, speech for the speech
          // path.
          if (path.contains("/voice/")) voice = data; else { if (speechVersion != publicSpeechVersion) return; speech = data; } }
        changed("services"); }
      catch (Exception e) {
        // Never retain a cached public voice list when the current server state is unavailable.
        if (path.contains("/speech/")) { synchronized (this) { if (matches(origin) && version == serviceVersion && speechVersion == publicSpeechVersion) speech = new JSONObject(); } changed("services"); }
        handleError(e, origin);
      }
    });
    refreshFamily();
  }

  /**
   * Blocking. If superseded, the IOException thrown inside the lock is caught by this method's own
   * catch. Speech is then left untouched there, because the version no longer matches, and the
   * exception is rethrown.
   */
  JSONObject freshPublicSpeech(Stamp origin) throws IOException {
    final long version;
    synchronized (this) { version = ++publicSpeechVersion; }
    try {
      JSONObject data = api.call("/api/speech/status", null, origin.owner);
      synchronized (this) {
        if (!matches(origin) || version != publicSpeechVersion) {
          throw new IOException("声音状态已变化，请重新开始。");
        }
        speech = data;
      }
      changed("services");
      return data;
    } catch (IOException problem) {
      synchronized (this) {
        // Never reuse a possibly stale public-voice inventory after an unverifiable refresh.
        if (matches(origin) && version == publicSpeechVersion) speech = new JSONObject();
      }
      changed("services");
      throw problem;
    }
  }

  /**
   * Clears the public voice list and retires every speech request in flight for this owner and
   * epoch.
   */
  void invalidatePublicSpeech(Stamp origin) {
    synchronized (this) {
      if (!matches(origin)) return;
      ++publicSpeechVersion;
      speech = new JSONObject();
    }
    changed("services");
  }

  /**
   * Fetches links and then pending invitations one after the other. Both are applied together
   * under one lock, or neither is if the stamp went stale.
   */
  void refreshFamily() {
    final Stamp origin = stamp();
    if (origin.owner.isEmpty()) return;
    network.execute(() -> {
      try {
        JSONObject links = api.call("/api/family/links", new JSONObject(), origin.owner);
        JSONObject pendingData = api.call("/api/family/pending", new JSONObject(), origin.owner);
        synchronized (this) { if (!matches(origin)) return; apply(links, origin); family = links;
          pending = array(pendingData, "pending"); sent = array(pendingData, "sent"); }
        changed("family");
      } catch (Exception e) { handleError(e, origin); }
    });
  }

  /**
   * Errors from stale work are ignored. A 401 ends the session only when the client still
   * considers it current; otherwise it is dropped silently. Any other error becomes the visible
   * message.
   */
  void handleError(Exception e, Stamp origin) {
    if (!matches(origin)) return;
    if (e instanceof ApiClient.Failure && ((ApiClient.Failure) e).status == 401) {
      if (api.failureCurrent((ApiClient.Failure) e)) expire(origin);
      return;
    }
    error = e.getMessage(); changed("error");
  }

  void profile(JSONObject body, Result result) {
    // A body with neither voice keys nor profile keys still counts as a profile patch, so every
    // submission bumps at least one counter.
    boolean voicePatch = body.has("preferredVoice") || body.has("voiceTarget");
    boolean profilePatch = body.has("name") || body.has("gender") || body.has("blockedCategories")
        || body.has("onboardingPending") || !voicePatch;
    Stamp origin;
    // The counters are bumped before stamping, so the stamp holds the values for this submission.
    // Any later edit of the same kind makes this one stale.
    synchronized (this) { if (voicePatch) ++voiceVersion; if (profilePatch) ++profileVersion; origin = stamp(); }
    final boolean submittedVoice = voicePatch, submittedProfile = profilePatch;
    profileWrites.execute(() -> {
      try {
        JSONObject data = api.call("/api/account/profile", body, origin.owner);
        boolean current; boolean targetChanged = false; long voiceNow, profileNow;
        synchronized (this) { if (!matches(origin)) return;
          // For example, with voiceVersion 1 stamped and still 1, the reply is current. apply then
          // takes the server's voice fields, and the counter moves to 2, so older replies still in
          // flight keep the local values.
          current = (!submittedVoice || voiceVersion == origin.voice) && (!submittedProfile || profileVersion == origin.profile);
          String beforeTarget = ReadingTarget.resolved(account.opt("voiceTarget"));
          apply(data, origin);
          targetChanged = current && !beforeTarget.equals(ReadingTarget.resolved(account.opt("voiceTarget")));
          if (current) { if (submittedVoice) voiceVersion++; if (submittedProfile) profileVersion++; }
          voiceNow = voiceVersion; profileNow = profileVersion; }
        // Playback is invalidated only when a current reply changed the resolved reading target.
        if (targetChanged) PlaybackService.invalidate();
        boolean matched = current;
        // Success is delivered only if nothing newer of the submitted kinds was made before the
        // main thread ran this.
        main.post(() -> { if (matched && matches(origin) && (!submittedVoice || voiceNow == voiceVersion) && (!submittedProfile || profileNow == profileVersion)) result.success(data); });
        changed("profile"); }
      catch (Exception e) { handleError(e, origin); main.post(() -> { if (matches(origin)) result.failure(e); }); }
    });
  }

  /** Applies a like or favorite to the local sets. */
  private synchronized void setRecord(String kind, String qid, boolean on) {
    Set<String> set = kind.equals("likes") ? likes : favorites; if (on) set.add(qid); else set.remove(qid);
  }
  synchronized boolean recorded(String kind, String qid) { return (kind.equals("likes") ? likes : favorites).contains(qid); }

  /**
   * Optimistic toggle. The local set flips at once, and only one worker per intent sends the
   * latest wish. Later taps just change desired and let the running loop pick it up.
   */
  void toggleRecord(String kind, String qid) {
    final RecordIntent intent;
    synchronized (this) {
      // The key includes the owner and the auth epoch, so intents from different accounts or
      // sessions never share state. Example: "u1:4:likes:q7".
      String key = owner() + ":" + authEpoch + ":" + kind + ":" + qid;
      intent = intents.computeIfAbsent(key, ignored -> { RecordIntent next=new RecordIntent();
        next.owner=owner(); next.kind=kind; next.qid=qid; next.epoch=authEpoch; next.desired=next.confirmed=recorded(kind,qid); return next; });
      intent.desired = !intent.desired; intent.version = ++recordVersion; setRecord(kind, qid, intent.desired);
      if (intent.running) { changed("records"); return; } intent.running = true;
    }
    changed("records");
    // Loops until the server state equals the wish or the account or epoch changes. Example: off,
    // tap on, tap off. If the "on" call fails, the version no longer matches, so no rollback
    // happens. desired false equals confirmed false, and the loop stops.
    recordWrites.execute(() -> { while (true) {
      final boolean desired; final long submittedVersion;
      synchronized (this) { if (intent.epoch != authEpoch || !intent.owner.equals(owner()) || intent.desired == intent.confirmed) { intent.running = false; return; }
        desired = intent.desired; submittedVersion = intent.version; }
      try { api.call("/api/account/record", ApiClient.json("kind", kind, "questionId", qid, "enabled", desired), intent.owner);
        // Incrementing recordVersion keeps an older in-flight account reply from replacing the
        // likes and favorites sets.
        synchronized (this) { if (intent.epoch != authEpoch) return; intent.confirmed = desired; ++recordVersion; } }
      catch (Exception e) { synchronized (this) { if (intent.epoch != authEpoch) return;
          // Rolls back only if no tap happened after this submission; otherwise the newer wish is
          // sent on the next pass.
          if (intent.version == submittedVersion) { intent.desired = intent.confirmed; intent.version = ++recordVersion; setRecord(kind, qid, intent.confirmed); } }
        handleError(e, stamp()); changed("records"); }
    } });
  }

  synchronized JSONObject nextQuestion() { return nextQuestion(Collections.emptySet()); }

  /**
   * Returns the first question in snapshot order that is not played, not in extraHeard, not in a
   * blocked category and not reserved by a pending claim. Returns null when none is left.
   */
  synchronized JSONObject nextQuestion(Set<String> extraHeard) {
    Set<String> blocked = strings(array(account, "blockedCategories"));
    for (Question candidate : questions.snapshot().items()) {
      String id = candidate.id;
      if (!played.contains(id) && !extraHeard.contains(id) && !blocked.contains(candidate.category)) {
        // Claims reserved on the server are omitted without creating local play history.
        boolean reserved = false;
        for (int claim = 0; claim < pendingClaims.length(); claim++) {
          JSONObject row = pendingClaims.optJSONObject(claim);
          if (row != null && id.equals(row.optString("questionId"))) {
            reserved = true;
            break;
          }
        }
        if (!reserved) return candidate.json();
      }
    }
    return null;
  }

  /**
   * Rechecks the system animator scale off the main thread, with the same zero test as bootstrap.
   */
  void refreshMotion() {
    if (!hasConsent()) return;
    network.execute(() -> {
      float scale = Settings.Global.getFloat(context.getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
      reducedMotion = scale == 0f;
    });
  }

  /**
   * Maps a known trimmed description to a display label. Unknown descriptions fall back to a
   * generic label by gender, or a neutral one.
   */
  static String publicVoiceName(JSONObject voice) {
    switch (voice.optString("description").trim()) {
      case "抑扬顿挫女": return "生动女声";
      case "低调冷静女": return "冷静女声";
      case "优雅知性女": return "优雅知性女声";
      case "利落从容女": return "利落女声";
      case "睿智轻熟男": return "成熟男声";
      case "博才干练男": return "干练男声";
      case "睿智青年男": return "青年男声";
      case "博才说书男": return "说书男声";
      case "知性积极女": return "明亮知性女声";
      case "高雅气质女": return "优雅女声";
      case "磁性理智男": return "磁性男声";
      case "呆板大暖男": return "朴实男声";
      case "烟火从容阿姨": return "亲切女声";
      case "多情忧郁男": return "低沉男声";
      case "经典直播女": return "播报女声";
      case "居家暖男": return "温暖男声";
      case "沧桑岁月爷": return "沧桑男声";
      case "沉稳权威女": return "沉稳女声";
      case "沉稳质感男": return "沉稳男声";
      case "活泼质感女": return "活泼女声";
      case "温和共情女": return "温和女声";
      case "浪漫风情女": return "柔美女声";
      case "温暖元气男": return "元气男声";
      case "温暖春风女": return "柔和女声";
      case "温暖治愈女": return "温暖女声";
      case "温暖痴情男": return "温柔男声";
      case "温暖磁性女": return "磁性女声";
      case "温柔淡定女": return "轻柔女声";
      case "热血磁性男": return "热情男声";
      default: return "male".equals(voice.optString("gender")) ? "男声" : "female".equals(voice.optString("gender")) ? "女声" : "公共声音";
    }
  }

  /**
   * Named values and "family:<ownerId>" ids are resolved first, and public voice ids are looked up
   * in the speech list. Each branch has a generic fallback label.
   */
  synchronized String selectedName() {
    String id = preferred(); if (id.equals("personal")) return "我的音色"; if (id.equals("random")) return "随机声音";
    if (id.startsWith("family:")) { for (int i=0; i<array(family,"asMember").length(); i++) { JSONObject item = array(family,"asMember").optJSONObject(i); if (item!=null && id.equals("family:"+item.optString("ownerId"))) return item.optString("nickname","家人")+"音色"; } return "家人音色"; }
    JSONArray voices = array(speech,"voices"); for (int i=0; i<voices.length(); i++) { JSONObject item = voices.optJSONObject(i); if (item!=null && id.equals(item.optString("id"))) return publicVoiceName(item); } return "公共声音";
  }

  synchronized void markPlayed(String questionId) { played.add(questionId); }

  /**
   * Community state belongs to one account, so it is dropped on every login, restore and logout.
   */
  private synchronized void clearCommunity() {
    blockedAuthors.clear(); blockedAuthorRows = new JSONArray();
    communityRequests.reset();
  }

  /**
   * A copy through a string round trip, so callers cannot change the stored rows.
   */
  synchronized JSONArray serverBlockedAuthors() {
    try {
      return new JSONArray(blockedAuthorRows.toString());
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  /**
   * Called on the main thread under the lock from communityRequest. The id set and the raw rows
   * are replaced together.
   */
  private synchronized void applyServerBlocks(JSONArray rows) {
    blockedAuthors.clear();
    for (int i = 0; i < rows.length(); i++) blockedAuthors.add(rows.optJSONObject(i).optString("id"));
    try {
      blockedAuthorRows = new JSONArray(rows.toString());
    } catch (JSONException impossible) {
      throw new IllegalArgumentException(impossible);
    }
  }

  /**
   * Checks each action's reply contract by path suffix. For example, a delete reply must say
   * deleted and echo the same questionId. Suffixes not listed pass unchecked.
   */
  private static void confirmCommunity(String path, JSONObject body, JSONObject data)
      throws IOException {
    if (path.endsWith("/list") || path.endsWith("/block")) {
      JSONArray blocked = data.optJSONArray("blockedAuthors");
      if (blocked == null) throw new IOException("服务器尚未确认屏蔽名单，请稍后重试。");
      for (int i = 0; i < blocked.length(); i++) {
        JSONObject row = blocked.optJSONObject(i);
        if (row == null || row.optString("id").isEmpty() || !(row.opt("name") instanceof String)) {
          throw new IOException("屏蔽名单格式尚未确认，请稍后重试。");
        }
      }
      if (path.endsWith("/list") && data.optJSONArray("items") == null) {
        throw new IOException("服务器尚未确认社区列表，请稍后重试。");
      }
    } else if (path.endsWith("/publish")) {
      if (data.optString("id").isEmpty()
          || !"pending".equals(data.optString("status"))) {
        throw new IOException("发布状态尚未确认，请在我的发布查询。");
      }
    } else if (path.endsWith("/delete")) {
      if (!data.optBoolean("deleted")
          || !body.optString("questionId").equals(data.optString("questionId"))) {
        throw new IOException("删除尚未确认，请刷新后重试。");
      }
    } else if (path.endsWith("/report")) {
      if (!data.optBoolean("reported")
          || data.optString("reportId").isEmpty()
          || !"open".equals(data.optString("status"))) {
        throw new IOException("举报尚未确认，请稍后重试。");
      }
    } else if (path.endsWith("/react")
        && (!body.optString("questionId").equals(data.optString("id"))
            || !CommunityRequests.canReact(data.optString("status")))) {
      throw new IOException("互动尚未确认，请刷新提问。");
    }
  }

  void communityRequest(String action, JSONObject body, Result result) {
    if (!hasConsent() || owner().isEmpty()) {
      main.post(() -> result.failure(new IOException("请先同意协议并登录。")));
      return;
    }
    Stamp origin = stamp();
    // Builds the key used to detect duplicates. "list" gets a random suffix, so it is never
    // treated as a duplicate. A delete of q7 with no kind gives "delete:q7:".
    String operation = action.equals("list")
        ? action + ":" + UUID.randomUUID()
        : action.equals("publish")
            ? action + ":" + body.optString("text")
            : action + ":" + body.optString(action.equals("block") ? "authorId" : "questionId")
                + ":" + body.optString("kind");
    CommunityRequests.Ticket ticket = communityRequests.begin(origin.owner, origin.epoch, operation);
    if (ticket == null) {
      main.post(() -> { if (matches(origin)) result.failure(new IOException("这项操作正在处理，请稍候。")); });
      return;
    }
    communityWorker.execute(() -> {
      try {
        // Rechecked on the worker, since a logout may have run while this was queued.
        if (!matches(origin) || !ticket.matches(owner(), authEpoch)) return;
        String path = "/api/community/" + action;
        JSONObject data = api.call(path, body, origin.owner);
        confirmCommunity(path, body, data);
        main.post(() -> {
          synchronized (AppModel.this) {
            if (matches(origin)) {
              // Server-confirmed block lists replace the local ones only while the stamp is still
              // current.
              if (data.has("blockedAuthors")) applyServerBlocks(array(data, "blockedAuthors"));
              result.success(data);
            }
          }
        });
      } catch (Exception e) {
        if (e instanceof ApiClient.Failure && ((ApiClient.Failure) e).status == 401
            && api.failureCurrent((ApiClient.Failure) e) && matches(origin)) {
          expire(origin);
        }
        main.post(() -> { if (matches(origin)) result.failure(e); });
      } finally {
        // The ticket is released on every path, including stale returns, so the same operation can
        // be tried again.
        communityRequests.finish(ticket);
      }
    });
  }

  /**
   * Incrementing the epoch under the lock retires every pending stamp, ticket and intent before
   * any state is reset.
   */
  void logout(boolean serverLogout) {
    String previousOwner;
    synchronized (this) {
      previousOwner = owner();
      ++authEpoch;
      sessionRecovery.invalidate();
      clearPasswordSetup();
      restoring = false;
      account = new JSONObject(); likes.clear(); favorites.clear(); played.clear();
      intents.clear();
      voice = new JSONObject(); speech = new JSONObject(); family = new JSONObject();
      pending = new JSONArray(); sent = new JSONArray(); pendingClaims = new JSONArray();
      clearCommunity();
      currentQuestion = null; cursor = -1; historySize = 0; playing = false; preparing = false; recording = false;
      error = "";
    }
    // Stop playback and delete the previous account's cached listening files.
    PlaybackService.stopActive();
    changed("session");
    refreshQuestions();
    // History is detached at once, and its files are deleted later on a background thread.
    List<PlaybackService.Entry> old = playbackHistory.clear();
    network.execute(() -> { for (PlaybackService.Entry entry : old) if (entry.file != null) entry.file.delete(); });
    // Queued on the auth executor after any login work. The server logout call is made only when
    // serverLogout is false and someone was signed in, and api.clear() runs in every case.
    auth.execute(() -> {
      try { if (!serverLogout && !previousOwner.isEmpty()) api.call("/api/auth/logout", new JSONObject(), previousOwner); }
      catch (Exception ignored) {}
      finally { api.clear(); }
    });
    // When serverLogout is true, the previous owner's private-filter entry is removed.
    if (serverLogout) context.getSharedPreferences("private-filters", Context.MODE_PRIVATE).edit().remove(previousOwner).apply();
  }

  void expire() { expire(stamp()); }

  /**
   * Runs on the main thread. It does nothing when signed out or when the stamp is stale. The
   * message is set after logout, because logout clears error.
   */
  void expire(Stamp origin) { main.post(() -> { if (owner().isEmpty() || !matches(origin)) return; logout(true); error = "登录已过期，请重新登录。"; changed("error"); }); }

  /**
   * desired is the user's latest wish and confirmed is the last server-accepted value. version is
   * the recordVersion at the last local change, and running marks an active worker loop.
   */
  private static final class RecordIntent { String owner, kind, qid; long epoch, version; boolean desired, confirmed, running; }

  /**
   * Immutable. The JSON is deep-copied in the constructor, and json() returns a new copy on every
   * call so callers may change what they get.
   */
  private static final class Question {
    private final JSONObject value;
    final String id, text, category;

    Question(JSONObject source) {
      this.value = copyJson(source);
      this.id = source.optString("id");
      this.text = source.optString("text");
      this.category = source.optString("category");
    }

    JSONObject json() { return copyJson(value); }
  }

  /**
   * stamp() builds this under the lock, so all fields come from one consistent moment. matches()
   * compares only owner and epoch.
   */
  static final class Stamp {
    final String owner; final long epoch, voice, records, profile, play;
    Stamp(AppModel model) { owner = model.owner(); epoch = model.authEpoch; voice = model.voiceVersion; records = model.recordVersion; profile = model.profileVersion; play = model.playIntentVersion; }
  }
}
