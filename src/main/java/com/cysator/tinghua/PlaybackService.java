/*
 * Reads questions aloud as a foreground media service. For each play request it claims a question
 * from the account API, prepares personal, family or public speech, decodes the audio into a cache
 * file, plays it with MediaPlayer and then reports the play as committed. Intents, media-session
 * callbacks and notification buttons all lead into start and stop on the main thread. Network
 * preparation runs on one prepare thread, file and player work on an audio thread, and claim
 * renewals and ledger writes on a scheduled pool. A generation counter, the desired flag and the
 * account stamp decide whether a late async step may still act; claim progress is mirrored into a
 * per-account ledger so recover can report started plays that were never confirmed.
 */
package com.cysator.tinghua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackService extends Service {
  /**
   * Intent actions read by onStartCommand: STOP stops, RESET also clears history, NEXT and
   * PREVIOUS start with step +1 and -1, and START or any other action starts with step 0.
   */
  static final String START = "start";
  static final String NEXT = "next";
  static final String PREVIOUS = "previous";
  static final String STOP = "stop";
  static final String RESET = "reset";
  private static final int NOTIFICATION_ID = 800;
  /**
   * Set in onCreate only after the consent check passes, and cleared in onDestroy; the static
   * helpers use it to reach the running service directly instead of sending an intent.
   */
  private static PlaybackService instance;

  /**
   * One prepared question kept in listening history so it can be replayed. result is the server
   * response after audioFile has swapped audioBase64 for _nativeBytes, account is the stamp owner
   * who claimed it, owner is the family voice owner for family voices, and selection is the voice
   * choice that was active.
   */
  static final class Entry {
    JSONObject question;
    JSONObject result;
    File file;
    boolean personal;
    String voice;
    String owner;
    String target;
    String account;
    String selection;
  }

  /**
   * One server claim on a question, followed from claim through arm, play and commit. The
   * lifecycle flags come from ClaimLifecycle, and metadata copies them into the ledger. The
   * volatile fields are read from the prepare, lease and main threads.
   */
  private static final class Lease extends ClaimLifecycle {
    Entry entry;
    AppModel.Stamp stamp;
    String id;
    String qid;
    /**
     * Stays empty until prepareNew assigns a voice request id; metadata then sends null rather
     * than an empty id.
     */
    String request = "";
    boolean personal;
    boolean finalTrial;
    volatile boolean committing;
    volatile boolean commitFailed;
    volatile boolean revoked;
    /**
     * Periodic renewal task; it is cancelled when rescheduled, committed, revoked, released or
     * refreshed.
     */
    ScheduledFuture<?> renew;

    /**
     * Snapshot written to ClaimLedger. armUnknown is reported as armed, so a crash between sending
     * arm and reading its reply still leads to an unarm later; terminalAuthorization mirrors
     * revoked, so recover skips the entry.
     */
    JSONObject metadata() {
      return ApiClient.json(
          "claimId", id, "questionId", qid,
          "voiceRequestId", request.isEmpty() ? null : request,
          "armed", armed || armUnknown, "attempted", attempted,
          "started", started, "terminalAuthorization", revoked);
    }
  }

  private AppModel model;
  private ListeningHistory<Entry> history;
  private ClaimLedger ledger;
  /**
   * Mirrors history.bytes(), refreshed after each new playback and zeroed on clear; the prefetch
   * path reads it from the prepare thread to apply its 24 MiB cap.
   */
  private volatile long cachedBytes;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single thread, so preparation chains run one at a time in submission order.
   */
  private final ExecutorService prepare = Executors.newSingleThreadExecutor();
  /**
   * Single thread that serialises setDataSource, player release and file deletes, so a file is
   * never deleted ahead of a pending read that was queued earlier.
   */
  private final ExecutorService audioIo = Executors.newSingleThreadExecutor();
  /**
   * Runs claim renewals plus the ledger writes and commits that must stay off the main thread.
   */
  private final ScheduledExecutorService leases = Executors.newScheduledThreadPool(2);
  private MediaPlayer player;
  private MediaSession session;
  private AudioManager audioManager;
  private AudioFocusRequest focusRequest;
  private AudioManager.OnAudioFocusChangeListener legacyFocus;
  /**
   * Incremented by start and stop; each async chain captures its value, and live() rejects the
   * chain once the value moves on.
   */
  private volatile long generation;
  /**
   * Lease being prepared or played for the user; future below is a prefetched lease whose audio is
   * ready for the next forward skip.
   */
  private volatile Lease current;
  private volatile Lease future;
  /**
   * Index in history of the entry last played, or -1 when history is empty; kept in step with
   * history.cursor().
   */
  private int cursor = -1;
  /**
   * True from start until the next stop; a chain whose start found it false, or that sees it go
   * false, drops its work.
   */
  private volatile boolean desired;
  /**
   * Thread that last ran a prepare task; stop hands it to api.cancel so the chain being ended can
   * be abandoned.
   */
  private volatile Thread prepareWorker;
  private boolean foreground;

  /**
   * Entry point for the UI. The version is bumped before the intent is built, so only the newest
   * intent passes the check in onStartCommand and earlier ones still queued are ignored. Without
   * consent nothing happens, and STOP reaches a running service directly without any foreground
   * start.
   */
  public static void command(Context context, String action) {
    AppModel appModel = TinghuaApp.model();
    if (appModel == null || !appModel.hasConsent()) return;
    // start ignores a start, next or previous while preparing; such a tap leaves the version alone,
    // so the chain being prepared stays current.
    if (!STOP.equals(action) && appModel.preparing) return;
    long version = ++appModel.playIntentVersion;
    Intent intent = new Intent(context, PlaybackService.class)
        .setAction(action)
        .putExtra("intentVersion", version);
    if (STOP.equals(action) && instance != null) {
      instance.stop(false);
      return;
    }
    // On API 26+ startForegroundService requires startForeground to follow soon; onStartCommand
    // calls ensureForeground before anything else for that reason.
    if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
    else context.startService(intent);
  }

  /**
   * Makes every queued intent stale, then stops with reset, which also drops the current question
   * and history. The stop runs on the main thread because stop touches the player and the session.
   */
  static void stopActive() {
    TinghuaApp.model().playIntentVersion++;
    PlaybackService service = instance;
    if (service == null) return;
    if (Looper.myLooper() == Looper.getMainLooper()) {
      service.stop(true);
    } else {
      service.main.post(() -> service.stop(true));
    }
  }

  /**
   * Like stopActive, but it clears history through clearHistory after a plain stop, so
   * model.currentQuestion is left as it is.
   */
  static void invalidate() {
    TinghuaApp.model().playIntentVersion++;
    PlaybackService service = instance;
    if (service == null) return;
    Runnable action = () -> {
      service.stop(false);
      service.clearHistory();
    };
    if (Looper.myLooper() == Looper.getMainLooper()) action.run();
    else service.main.post(action);
  }

  /**
   * Replays the ledger of the current account on app.network. Each started, unconfirmed claim is
   * reported to /api/account/played: success removes it, revocation marks it terminal so it is
   * never retried, and other errors go to handleError. It builds its own ClaimLedger, so it works
   * with no service running, and it rechecks the stamp for each entry.
   */
  static void recover(AppModel app) {
    if (!app.hasConsent()) return;
    AppModel.Stamp stamp = app.stamp();
    if (stamp.owner.isEmpty()) return;
    ClaimLedger accountLedger = new ClaimLedger(app.context);
    app.network.execute(() -> {
      JSONArray entries = accountLedger.read(stamp.owner);
      for (int i = 0; i < entries.length(); i++) {
        JSONObject entry = entries.optJSONObject(i);
        // Entries never started have nothing to report, and entries already marked terminal are
        // left for the user to confirm.
        if (entry == null || !entry.optBoolean("started")
            || entry.optBoolean("terminalAuthorization") || !app.matches(stamp)) continue;
        try {
          JSONObject response = app.api.call("/api/account/played", ApiClient.json(
              "questionId", entry.optString("questionId"),
              "claimId", entry.optString("claimId"),
              "voiceRequestId", entry.optString("voiceRequestId").isEmpty() ? null : entry.optString("voiceRequestId")),
              stamp.owner);
          app.apply(response, stamp);
          accountLedger.remove(stamp.owner, entry.optString("claimId"));
          app.changed("account");
        } catch (Exception error) {
          if (revoked(error)) {
            try { entry.put("terminalAuthorization", true); } catch (JSONException ignored) {}
            accountLedger.put(stamp.owner, entry);
            if (app.matches(stamp)) {
              app.error = revokedAccountingMessage();
              app.changed("error");
            }
          } else app.handleError(error, stamp);
        }
      }
    });
  }

  /**
   * Without consent the service stops at once and leaves instance and session null; onStartCommand
   * then sees session null and stops again. Cursor and byte count are read back from the shared
   * model history, so history outlives a service restart.
   */
  @Override public void onCreate() {
    super.onCreate();
    model = TinghuaApp.model();
    if (model == null || !model.hasConsent()) {
      stopSelf();
      return;
    }
    instance = this;
    history = model.playbackHistory;
    cursor = history.cursor();
    cachedBytes = history.bytes();
    ledger = new ClaimLedger(this);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(
          "listening", "问题朗读", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("用于显示正在进行的朗读及播放控制，不是服务推送。");
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    session = new MediaSession(this, "问福");
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // Play resumes the entry at the cursor (step 0). Pause and stop both stop without clearing
    // history.
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { start(false, 0); }
      @Override public void onPause() { stop(false); }
      @Override public void onSkipToNext() { start(false, 1); }
      @Override public void onSkipToPrevious() { start(false, -1); }
      @Override public void onStop() { stop(false); }
    });
    session.setActive(true);
    // Stops playback when audio becomes noisy, such as when headphones are unplugged; on API 33+
    // the receiver is registered as not exported.
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy, filter);
    receiverRegistered = true;
  }

  /**
   * ensureForeground runs before the stale check because a startForegroundService intent needs
   * startForeground even when it is then ignored. A null intent, as after a system restart, is
   * treated as STOP. Notification button intents carry no intentVersion, so they always pass.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (model == null || !model.hasConsent() || session == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!ensureForeground()) return START_NOT_STICKY;
    String action = intent == null ? STOP : intent.getAction();
    // For example, two quick command calls give versions 5 and 6; when intent 5 arrives,
    // playIntentVersion is already 6, so it is dropped.
    if (intent != null && intent.hasExtra("intentVersion")
        && intent.getLongExtra("intentVersion", -1) != model.playIntentVersion) {
      // Stale intent: ignore it, and leave the foreground state unless playback is wanted.
      if (!desired) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
      }
      return START_NOT_STICKY;
    }
    if (STOP.equals(action)) stop(false);
    else if (RESET.equals(action)) { stop(false); clearHistory(); }
    else start(intent != null && intent.getBooleanExtra("forcePersonal", false),
        PREVIOUS.equals(action) ? -1 : NEXT.equals(action) ? 1 : 0);
    return START_NOT_STICKY;
  }

  /**
   * startForeground can throw when the system refuses to start a foreground service from the
   * background. The user then sees an error, playback stops, and false tells the caller to abandon
   * the request.
   */
  private boolean ensureForeground() {
    if (foreground) return true;
    try {
      startForeground(NOTIFICATION_ID, notification());
      foreground = true;
      return true;
    } catch (RuntimeException error) {
      model.error = "系统暂不允许后台开始朗读，请返回问福后点开始。";
      model.changed("error");
      stop(false);
      return false;
    }
  }

  /**
   * Built from model state on every update; the content intent reopens MainActivity.
   */
  private Notification notification() {
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent content = PendingIntent.getActivity(
        this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, "listening")
        : new Notification.Builder(this);
    builder.setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("问福 · " + model.selectedName())
        .setContentText(model.preparing ? "正在准备声音" : model.playing ? "正在朗读问题" : "朗读已停止")
        .setContentIntent(content)
        .setOnlyAlertOnce(true)
        .setOngoing(model.playing || model.preparing)
        .setVisibility(Notification.VISIBILITY_PUBLIC);
    // Request codes 1, 2 and 3 keep the three service PendingIntents apart, so FLAG_UPDATE_CURRENT
    // never overwrites one action with another.
    builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一条", action(PREVIOUS, 1)).build());
    builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "停止", action(STOP, 2)).build());
    builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "下一条", action(NEXT, 3)).build());
    // Indices 0 to 2 follow the addAction order above, so the compact view shows previous, stop
    // and next.
    builder.setStyle(new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken())
        .setShowActionsInCompactView(0, 1, 2));
    return builder.build();
  }

  private PendingIntent action(String value, int request) {
    Intent intent = new Intent(this, PlaybackService.class).setAction(value);
    return PendingIntent.getService(this, request, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Pushes model state into the session's playback state and metadata and into the notification,
   * then tells the UI through model.changed. It is called on the main thread after every state
   * change. Position is 0 without a player, and speed is 1 only while playing.
   */
  private void update() {
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
        .setState(model.preparing ? PlaybackState.STATE_BUFFERING
            : model.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED,
            player != null ? safePosition() : 0,
            model.playing ? 1f : 0f)
        .build());
    session.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, "问福 · " + model.selectedName())
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "听一句，学一句")
        .build());
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification());
    model.changed("playback");
  }

  /**
   * getCurrentPosition can throw when the player is in an invalid state; 0 is returned instead,
   * which waitForStart treats as not yet started.
   */
  private int safePosition() {
    try { return player.getCurrentPosition(); } catch (Exception ignored) { return 0; }
  }

  /**
   * A chain may continue only while playback is wanted, no start or stop has happened since it
   * began, the account still matches its stamp, and no newer play intent was issued after the
   * stamp was taken.
   */
  private boolean live(long expected, AppModel.Stamp stamp) {
    return desired && generation == expected && model.matches(stamp)
        && stamp.play == model.playIntentVersion;
  }

  /**
   * Runs on the main thread and chooses among replaying history, promoting the prefetched future
   * and preparing a new question. With cursor 2 and history size 3: step -1 gives index 1
   * (replay), step 0 gives index 2, step +1 gives 3, which is not below 3, so -1, meaning use the
   * future if any, else prepareNew. Personal starts always prepare anew.
   */
  private void start(boolean personal, int step) {
    if (model.owner().isEmpty() || !model.profileComplete()) {
      model.error = "请先登录并完善个人资料。";
      model.changed("error");
      stop(false);
      return;
    }
    if (model.recording) {
      model.error = "请先结束录音。";
      model.changed("error");
      return;
    }
    // Ignored while preparing, so a repeated tap cannot start a second chain alongside the first.
    if (model.preparing) return;
    // A cursor of -1 or 0 means there is no earlier entry to go back to.
    if (step < 0 && cursor <= 0) {
      model.error = "还没有上一条。";
      model.changed("error");
      return;
    }
    int index = personal ? -1
        : step < 0 ? cursor - 1
        : step > 0 ? (cursor + 1 < history.size() ? cursor + 1 : -1)
        : cursor;
    // Only a forward skip past the end of history may use the future, and one without an entry is
    // discarded. future is cleared before stop runs, so stop does not release the lease being
    // promoted.
    Lease nextFuture = step > 0 && index < 0 && !personal ? future : null;
    if (nextFuture != null && nextFuture.entry == null) nextFuture = null;
    if (nextFuture != null) future = null;
    if (!ensureForeground()) return;
    // replacing=true releases the old lease and player but keeps the session active and the
    // service in the foreground. stop also bumps the generation, and the increment below gives
    // this chain a value of its own.
    stop(false, true);
    desired = true;
    long expected = ++generation;
    // Captured once; every async step of this chain checks against this same stamp.
    AppModel.Stamp stamp = model.stamp();
    model.preparing = true;
    model.status = "正在准备声音";
    session.setActive(true);
    update();
    if (index >= 0) {
      Entry entry = history.get(index);
      cursor = index;
      history.moveTo(index);
      prepare.execute(() -> replay(entry, expected, stamp));
    } else if (nextFuture != null) {
      current = nextFuture;
      Lease lease = nextFuture;
      prepare.execute(() -> startFuture(lease, expected, stamp));
    } else prepare.execute(() -> prepareNew(expected, stamp, personal, null));
  }

  /**
   * Overloads default to no forced question, no prefetch and zero retries.
   */
  private void prepareNew(long expected, AppModel.Stamp stamp, boolean personal, String forced) {
    prepareNew(expected, stamp, personal, forced, false);
  }

  private void prepareNew(long expected, AppModel.Stamp stamp, boolean personal,
      String forced, boolean prefetch) {
    prepareNew(expected, stamp, personal, forced, prefetch, 0);
  }

  /**
   * Runs on the prepare thread. In order: refresh the account, resolve the voice, pick and claim a
   * question, prepare speech, verify the reading target, decode the audio, and then either park
   * the lease as future (prefetch) or arm it and hand it to play. The outer loop repeats only
   * through continue in the catch block; every other path returns.
   */
  private void prepareNew(long expected, AppModel.Stamp stamp, boolean personal,
      String forced, boolean prefetch, int retries) {
    prepareWorker = Thread.currentThread();
    String questionId = forced;
    PendingTrialRecovery recovery = null;
    while (live(expected, stamp)) {
      Lease lease = new Lease();
      lease.stamp = stamp;
      // Scheduled before the claim exists, and scheduled again after a successful claim, so the 60
      // s period counts from the claim.
      renew(lease, expected, stamp);
      try {
        model.freshAccount();
        if (!live(expected, stamp)) { release(lease); return; }
        String selection = personal ? "personal" : model.preferred();
        JSONObject familyVoice = null;
        // Family data is refreshed and the preference read again, since either may have changed.
        // Only a member whose ownerId matches and whose voiceReady is true is accepted.
        if (selection.startsWith("family:")) {
          model.freshFamily();
          if (!live(expected, stamp)) { release(lease); return; }
          selection = personal ? "personal" : model.preferred();
          if (selection.startsWith("family:")) {
            JSONArray members = AppModel.array(model.family, "asMember");
            for (int i = 0; i < members.length(); i++) {
              JSONObject item = members.optJSONObject(i);
              if (item != null && selection.equals("family:" + item.optString("ownerId"))
                  && item.optBoolean("voiceReady")) { familyVoice = item; break; }
            }
            if (familyVoice == null) throw new IOException("这位家人的音色已不可用，请更换声音。");
          }
        }
        // A forced id comes from a target-change retry, a pending-trial recovery or a refresh;
        // otherwise the model picks the next question.
        JSONObject question = questionId == null ? model.nextQuestion() : model.question(questionId);
        if (question == null) throw new IOException("暂时没有可收听的新问题，可在设置中恢复被屏蔽的分类。");
        // Holds ids the server rejected as played or claimed, so nextQuestion(excluded) skips
        // them. Because ++rotations < 30, at most 29 replacements are tried before the failure is
        // thrown.
        Set<String> excluded = new HashSet<>();
        int rotations = 0;
        retry:
        while (true) {
          if (!live(expected, stamp)) { release(lease); return; }
          try {
            JSONObject claimResponse = model.api.call("/api/account/claim", ApiClient.json(
                "questionId", question.optString("id"), "requestId", UUID.randomUUID().toString()),
                stamp.owner);
            lease.id = claimResponse.optString("claimId");
            lease.qid = question.optString("id");
            // The claim is accepted only with a non-empty id, the same question id that was sent
            // and a positive lease length.
            if (lease.id.isEmpty() || !lease.qid.equals(claimResponse.optString("questionId"))
                || claimResponse.optInt("leaseSeconds") <= 0) throw new IOException("收听状态无效，请重试。");
          } catch (ApiClient.Failure error) {
            if ((error.code.equals("QUESTION_ALREADY_PLAYED") || error.code.equals("QUESTION_CLAIMED"))
                && ++rotations < 30) {
              // While recovering pending trials, replacements come only from the recovery list,
              // not from the general pool.
              if (recovery != null) {
                model.freshAccount();
                String replacement = recovery.next(model.heardIds());
                question = replacement == null ? null : model.question(replacement);
              } else {
                excluded.add(question.optString("id"));
                question = model.nextQuestion(excluded);
              }
              if (question == null) throw new IOException(recovery == null
                  ? "暂时没有可收听的新问题。"
                  : "已准备的问题正在另一台设备使用或已听过，请稍后重试或更换公共声音。");
              continue retry;
            }
            throw error;
          }
          // live is checked again after each network round trip; a chain that lost the race gives
          // its claim back.
          if (!live(expected, stamp)) { release(lease); return; }
          // Prefetch leases are not made current, so the lease now playing stays current; a
          // prefetch lease is stored in future at the end instead.
          if (!prefetch) current = lease;
          renew(lease, expected, stamp);
          // Family voices count as personal and go through /api/voice/prepare; for the user's own
          // voice the voice id is null.
          lease.personal = selection.equals("personal") || familyVoice != null;
          lease.request = UUID.randomUUID().toString();
          // Starts from the local profile. For personal voices it is replaced by the server's
          // confirmed target, which must equal the target in the freshly fetched profile.
          String expectedTarget = ReadingTarget.resolved(model.person().opt("voiceTarget"));
          JSONObject result;
          String voice;
          if (lease.personal) {
            result = model.api.call("/api/voice/prepare", ApiClient.json(
                "questionId", lease.qid, "target", "auto", "requestId", lease.request,
                "claimId", lease.id, "voice", familyVoice == null ? null : familyVoice.optString("voiceId")),
                stamp.owner);
            voice = selection;
          } else {
            JSONObject publicVoice = model.freshPublicSpeech(stamp);
            if (!live(expected, stamp)) { release(lease); return; }
            JSONArray catalogVoices = AppModel.array(publicVoice, "voices");
            if (!PublicSpeechGate.canPrepare(
                publicVoice.optBoolean("available", false), catalogVoices.length())) {
              throw new IOException("公共声音暂时不可用，请稍后重新打开声音选择页。");
            }
            voice = selection;
            // A random choice picks one catalog voice uniformly, and voice keeps that concrete id,
            // so a replay uses the same voice.
            if (selection.equals("random")) {
              if (catalogVoices.length() == 0) throw new IOException("公共声音暂时不可用。");
              voice = catalogVoices.getJSONObject(new Random().nextInt(catalogVoices.length())).optString("id");
            }
            result = model.api.call("/api/speech/prepare", ApiClient.json(
                "questionId", lease.qid, "voiceId", voice, "requestId", lease.request,
                "claimId", lease.id), stamp.owner);
          }
          if (!live(expected, stamp)) { release(lease); return; }
          if (lease.personal) {
            if (!ReadingTarget.confirmed(result.opt("target"), result.opt("targetSource"))) {
              throw new IOException("朗读称呼尚未确认，请重新准备声音。");
            }
            expectedTarget = (String) result.opt("target");
            model.freshAccount();
            if (!live(expected, stamp)) { release(lease); return; }
            if (!expectedTarget.equals(ReadingTarget.resolved(model.person().opt("voiceTarget")))) {
              throw new IOException("个人资料已变化，请重新开始朗读。");
            }
          }
          // Only immediate playback authorizes here; a prefetched personal entry is authorized in
          // startFuture when it is promoted.
          if (lease.personal && !prefetch) authorize(lease.request, lease.qid, stamp, expectedTarget);
          Entry entry = new Entry();
          entry.question = AppModel.copy(question);
          entry.result = result;
          entry.personal = lease.personal;
          entry.voice = familyVoice == null ? voice : familyVoice.optString("voiceId");
          entry.owner = familyVoice == null ? stamp.owner : familyVoice.optString("ownerId");
          entry.target = expectedTarget;
          entry.account = stamp.owner;
          entry.selection = selection;
          entry.file = audioFile(result);
          lease.entry = entry;
          if (!live(expected, stamp)) { delete(entry.file); release(lease); return; }
          // Caps history plus this clip at 24 MiB. For example, 20 MiB cached plus a 5 MiB clip
          // exceeds the cap, so the prefetch is dropped and its claim released.
          if (prefetch && cachedBytes + entry.result.optInt("_nativeBytes") > AppModel.LISTENING_DISK_BUDGET_BYTES) {
            release(lease); delete(entry.file); return;
          }
          if (prefetch) {
            // Locks the same monitor as the synchronized stop, so stop cannot run between the live
            // check and storing future and leave an orphaned prefetch.
            synchronized (PlaybackService.this) {
              if (!live(expected, stamp)) { release(lease); delete(entry.file); return; }
              future = lease;
            }
            return;
          }
          // The ledger is written before the arm call and again after it. A crash mid-call leaves
          // armUnknown set, so a later release or recovery still unarms.
          lease.armUnknown = true;
          ledger.put(stamp.owner, lease.metadata());
          model.api.call("/api/account/claim/arm", ApiClient.json(
              "claimId", lease.id, "voiceRequestId", lease.personal ? lease.request : null),
              stamp.owner);
          lease.armed = true;
          lease.armUnknown = false;
          ledger.put(stamp.owner, lease.metadata());
          if (!live(expected, stamp)) { delete(entry.file); release(lease); return; }
          // Posted to the main thread and checked there again, because stop may run before the
          // post is handled.
          main.post(() -> {
            if (live(expected, stamp)) play(entry, lease, expected, stamp, false);
            else { delete(entry.file); release(lease); }
          });
          return;
        }
      }
      catch (Exception error) {
        // release does nothing further for a lease that was never claimed or has started.
        release(lease);
        if (error instanceof ApiClient.Failure) {
          ApiClient.Failure failure = (ApiClient.Failure) error;
          // Target changes on personal voices are retried once with refreshed account, family and
          // voice data and the same question, and only if play was never attempted: retries goes
          // from 0 to 1, and the next failure falls through.
          if (lease.personal && CachedVoiceRecovery.targetChanged(failure.status, failure.code)
              && !lease.attempted && retries++ < 1 && live(expected, stamp)) {
            try {
              if (lease.entry != null) delete(lease.entry.file);
              model.freshAccount();
              model.freshFamily();
              model.freshVoice();
              questionId = lease.qid;
              continue;
            } catch (Exception refreshError) { error = refreshError; }
          }
          if (PublicSpeechGate.invalidatesCatalog(lease.personal, failure.code) && live(expected, stamp)) {
            model.invalidatePublicSpeech(stamp);
          }
          // The recovery is built once per call, from the failure's resumeQuestionId and the
          // account's pending trial ids; each retry takes the next unheard id from it.
          if (failure.code.equals("TRIAL_PREPARED_PENDING") && live(expected, stamp)) {
            try {
              if (recovery == null) {
                JSONObject details = failure.details;
                recovery = pendingRecovery(details == null ? "" : details.optString("resumeQuestionId"),
                    personal ? "personal" : model.preferred(), stamp);
              }
              questionId = recovery.next(model.heardIds());
              if (questionId != null) continue;
              error = new IOException("已准备的问题都已听过或暂不可用，请更换公共声音，"
                  + "或等待家人完成收听。");
            } catch (Exception recoveryError) {
              error = recoveryError;
            }
          }
        }
        // Prefetch failures stay silent; other failures are shown and stop playback if the chain
        // is still live.
        if (!prefetch) {
          Exception visible = error;
          main.post(() -> {
            if (live(expected, stamp)) {
              fail(visible);
              stop(false);
            }
          });
        }
      }
      return;
    }
  }

  /**
   * Collects pending trial ids for the user's own voice or for the matching family owner, then
   * drops unknown questions and blocked categories; public voices yield an empty list. An account
   * change throws.
   */
  private PendingTrialRecovery pendingRecovery(String resumeId, String voice,
      AppModel.Stamp stamp) throws IOException {
    model.freshAccount();
    JSONObject resource = model.freshVoice();
    if (!model.matches(stamp)) throw new IOException("账号已变化，请重新开始。");
    JSONArray pending = new JSONArray();
    if (voice.equals("personal")) {
      pending = AppModel.array(resource, "pendingTrialQuestionIds");
    } else if (voice.startsWith("family:")) {
      JSONArray shared = AppModel.array(resource, "sharedVoices");
      String id = voice.substring("family:".length());
      for (int i = 0; i < shared.length(); i++) {
        JSONObject item = shared.optJSONObject(i);
        if (item != null && id.equals(item.optString("ownerId"))) {
          pending = AppModel.array(item, "pendingTrialQuestionIds");
          break;
        }
      }
    }
    Set<String> blocked = AppModel.strings(AppModel.array(model.person(), "blockedCategories"));
    ArrayList<String> available = new ArrayList<>();
    for (int i = 0; i < pending.length(); i++) {
      String id = pending.optString(i);
      JSONObject item = model.question(id);
      if (item != null && !blocked.contains(item.optString("category"))) available.add(id);
    }
    return new PendingTrialRecovery(resumeId, available, model.heardIds());
  }

  /**
   * Promotes a prefetched lease. The cached voice is checked against the current preference and
   * profile: REFRESH gives the claim back and prepares a fresh question, and UNAVAILABLE fails.
   * Personal entries are authorized here because prefetch skipped that step; arming then follows
   * the same ledger order as prepareNew.
   */
  private void startFuture(Lease lease, long expected, AppModel.Stamp stamp) {
    prepareWorker = Thread.currentThread();
    lease.stamp = stamp;
    renew(lease, expected, stamp);
    try {
      model.freshAccount();
      if (lease.personal && lease.entry.selection.startsWith("family:")) model.freshFamily();
      if (!live(expected, stamp)) { release(lease); delete(lease.entry.file); return; }
      CachedVoiceRecovery.Decision decision = cachedDecision(lease.entry);
      if (decision == CachedVoiceRecovery.Decision.REFRESH) {
        refreshUnused(lease, expected, stamp);
        return;
      }
      if (decision == CachedVoiceRecovery.Decision.UNAVAILABLE) {
        throw new IOException("这位家人的音色已不可用，请更换声音。");
      }
      if (lease.personal) {
        checkFamilyEntry(lease.entry);
        authorize(lease.request, lease.qid, stamp, lease.entry.target);
      }
      if (!live(expected, stamp)) { release(lease); delete(lease.entry.file); return; }
      lease.armUnknown = true;
      ledger.put(stamp.owner, lease.metadata());
      model.api.call("/api/account/claim/arm", ApiClient.json(
          "claimId", lease.id, "voiceRequestId", lease.personal ? lease.request : null),
          stamp.owner);
      lease.armed = true;
      lease.armUnknown = false;
      ledger.put(stamp.owner, lease.metadata());
      if (!live(expected, stamp)) { release(lease); delete(lease.entry.file); return; }
      main.post(() -> {
        if (live(expected, stamp)) play(lease.entry, lease, expected, stamp, false);
        else release(lease);
      });
    } catch (Exception error) {
      if (error instanceof ApiClient.Failure) {
        ApiClient.Failure failure = (ApiClient.Failure) error;
        // When the failure allows a refresh (zero retries so far) and the voice is still usable,
        // the claim is handed to refreshUnused; otherwise the lease is released and its file
        // deleted.
        if (CachedVoiceRecovery.mayRefresh(lease.attempted, 0,
            failure.status, failure.code) && live(expected, stamp)) {
          try {
            model.freshAccount();
            model.freshFamily();
            if (cachedDecision(lease.entry) != CachedVoiceRecovery.Decision.UNAVAILABLE) {
              refreshUnused(lease, expected, stamp);
              return;
            }
          } catch (Exception refreshError) {
            error = refreshError;
          }
        }
      }
      release(lease);
      delete(lease.entry.file);
      Exception failure = error;
      // History is cleared as well, since other cached entries may carry the same voice that
      // failed.
      main.post(() -> { if (live(expected, stamp)) { clearHistory(); fail(failure); stop(false); } });
    }
  }

  /**
   * Compares the entry's stored selection, voice, personal flag and target with the current
   * preference, family readiness, family voice id and profile target. Non-family selections pass
   * voiceReady false and an empty voice id. Callers act on REFRESH and UNAVAILABLE, and any other
   * result lets the entry play.
   */
  private CachedVoiceRecovery.Decision cachedDecision(Entry entry) {
    JSONObject selected = null;
    if (entry.selection.startsWith("family:")) {
      JSONArray members = AppModel.array(model.family, "asMember");
      for (int i = 0; i < members.length(); i++) {
        JSONObject item = members.optJSONObject(i);
        if (item != null && entry.owner.equals(item.optString("ownerId"))) {
          selected = item;
          break;
        }
      }
    }
    return CachedVoiceRecovery.decide(entry.selection, model.preferred(), entry.personal,
        selected != null && selected.optBoolean("voiceReady"),
        entry.voice, selected == null ? "" : selected.optString("voiceId"),
        entry.target, ReadingTarget.resolved(model.person().opt("voiceTarget")));
  }

  /**
   * Allowed only for leases never attempted or started. It unarms the claim if it may be armed,
   * and the release must answer released=true, else it throws. Then, on the main thread, history
   * is cleared and prepareNew runs for the same question with retries=1, so no second
   * target-change retry follows, under the same generation.
   */
  private void refreshUnused(Lease lease, long expected, AppModel.Stamp stamp)
      throws IOException {
    if (lease.attempted || lease.started) throw new IOException("这次播放状态待确认，不能自动重新播放。");
    if (lease.renew != null) lease.renew.cancel(false);
    if (lease.armed || lease.armUnknown) {
      model.api.call("/api/account/claim/unarm", ApiClient.json(
          "claimId", lease.id, "reason", "cancelled-before-play"), stamp.owner);
    }
    if (!model.api.call("/api/account/claim/release", ApiClient.json("claimId", lease.id),
        stamp.owner).optBoolean("released")) {
      throw new IOException("旧问题的准备状态尚未解除，请稍后重试。");
    }
    ledger.remove(stamp.owner, lease.id);
    delete(lease.entry.file);
    String questionId = lease.qid;
    main.post(() -> {
      if (!live(expected, stamp)) return;
      if (current == lease) current = null;
      clearHistory();
      model.currentQuestion = null;
      update();
      prepare.execute(() -> prepareNew(expected, stamp, false, questionId, false, 1));
    });
  }

  /**
   * Renews the claim every 60 s, first after 60 s, while it is uncommitted and live; ticks that
   * find it committed or not live are skipped. A renewal error stops playback if still live.
   */
  private void renew(Lease lease, long expected, AppModel.Stamp stamp) {
    if (lease.renew != null) lease.renew.cancel(false);
    lease.renew = leases.scheduleAtFixedRate(() -> {
      if (lease.committed || !live(expected, stamp)) return;
      try {
        model.api.call("/api/account/claim/renew", ApiClient.json("claimId", lease.id), stamp.owner);
      }
      catch (Exception error) { main.post(() -> { if (live(expected, stamp)) { fail(error); stop(false); } }); }
    }, 60, 60, TimeUnit.SECONDS);
  }

  /**
   * Every personal entry must match the profile's current target. Family entries also need the
   * same owner, a ready voice and the same voice id.
   */
  private void checkFamilyEntry(Entry entry) throws IOException {
    if (!entry.target.equals(ReadingTarget.resolved(model.person().opt("voiceTarget")))) {
      throw new IOException("个人资料已变化，请重新开始朗读。");
    }
    if (!entry.selection.startsWith("family:")) return;
    JSONArray members = AppModel.array(model.family, "asMember");
    for (int i = 0; i < members.length(); i++) {
      JSONObject item = members.optJSONObject(i);
      if (item != null && entry.owner.equals(item.optString("ownerId"))
          && item.optBoolean("voiceReady") && entry.voice.equals(item.optString("voiceId"))) return;
    }
    throw new IOException("家人关系或音色已变化，请重新选择声音。");
  }

  /**
   * Rejects empty or overlong base64, decodes it and writes a temp file in the cache directory
   * that the caller later deletes. The decoded size is kept as _nativeBytes for the prefetch cap,
   * and the base64 text is dropped from result.
   */
  private File audioFile(JSONObject result) throws IOException {
    String base64 = result.optString("audioBase64");
    if (base64.isEmpty() || base64.length() > 12_582_912) throw new IOException("声音文件无效，请重新准备。");
    byte[] audio;
    try { audio = Base64.decode(base64, Base64.DEFAULT); }
    catch (Exception error) { throw new IOException("声音解码失败。"); }
    try { result.put("_nativeBytes", audio.length); result.remove("audioBase64"); } catch (Exception ignored) {}
    File file = File.createTempFile("listening-", ".audio", getCacheDir());
    try (FileOutputStream output = new FileOutputStream(file)) { output.write(audio); }
    return file;
  }

  /**
   * The server must answer strictly true for valid and return the same question and a confirmed
   * target equal to the expected one; anything else throws.
   */
  private void authorize(String requestId, String questionId, AppModel.Stamp stamp, String target)
      throws IOException {
    JSONObject result = model.api.call("/api/voice/authorize", ApiClient.json("requestId", requestId),
        stamp.owner);
    if (!PhoneLogin.strictTrue(result.opt("valid")) || !questionId.equals(result.optString("questionId"))
        || !ReadingTarget.confirmed(result.opt("target"), result.opt("targetSource"))
        || !target.equals(result.optString("target"))) {
      throw new IOException("音色授权已变化，请更换声音。");
    }
  }

  /**
   * Replays a history entry, which needs the same account and a file that still exists. Personal
   * entries are authorized again with the stored requestId. Play runs with no lease and
   * reuse=true, so no claim, commit or history append happens.
   */
  private void replay(Entry entry, long expected, AppModel.Stamp stamp) {
    prepareWorker = Thread.currentThread();
    try {
      if (!entry.account.equals(stamp.owner) || !entry.file.exists()) {
        throw new IOException("这条问题的声音已过期，请听下一条。");
      }
      model.freshAccount();
      if (entry.personal) model.freshFamily();
      CachedVoiceRecovery.Decision decision = cachedDecision(entry);
      if (decision == CachedVoiceRecovery.Decision.REFRESH) {
        refreshHistory(expected, stamp);
        return;
      }
      if (decision == CachedVoiceRecovery.Decision.UNAVAILABLE) {
        throw new IOException("这位家人的音色已不可用，请更换声音。");
      }
      if (entry.personal) {
        checkFamilyEntry(entry);
        authorize(entry.result.optString("requestId"), entry.question.optString("id"), stamp,
            entry.target);
      }
      if (live(expected, stamp)) main.post(() -> { if (live(expected, stamp)) play(entry, null, expected, stamp, true); });
    } catch (Exception error) {
      // Revocation or a target change leads to a fresh question when the voice is still usable;
      // otherwise the error is shown and history cleared.
      if ((revoked(error) || targetChanged(error)) && live(expected, stamp)) {
        try {
          model.freshAccount();
          model.freshFamily();
          if (cachedDecision(entry) != CachedVoiceRecovery.Decision.UNAVAILABLE) {
            refreshHistory(expected, stamp);
            return;
          }
        } catch (Exception refreshError) {
          error = refreshError;
        }
      }
      Exception failure = error;
      main.post(() -> {
        if (live(expected, stamp)) {
          fail(failure);
          stop(false);
          clearHistory();
        }
      });
    }
  }

  /**
   * Posts to the main thread, drops history and the shown question, then prepares a new question
   * with retries=1 under the same generation.
   */
  private void refreshHistory(long expected, AppModel.Stamp stamp) {
    main.post(() -> {
      if (!live(expected, stamp)) return;
      clearHistory();
      model.currentQuestion = null;
      update();
      prepare.execute(() -> prepareNew(expected, stamp, false, null, false, 1));
    });
  }

  private static boolean targetChanged(Exception error) {
    return error instanceof ApiClient.Failure
        && CachedVoiceRecovery.targetChanged(((ApiClient.Failure) error).status,
            ((ApiClient.Failure) error).code);
  }

  private static boolean revoked(Exception error) {
    return error instanceof ApiClient.Failure
        && CachedVoiceRecovery.revoked(((ApiClient.Failure) error).status,
            ((ApiClient.Failure) error).code);
  }

  /**
   * The listener captures the current generation, so callbacks that belong to an earlier play are
   * ignored. Ducking lowers volume to 25% and a regain restores full volume. On API 26+ the
   * request is kept so stop can abandon it; older versions keep the listener instead.
   */
  private boolean focus() {
    long expected = generation;
    AudioManager.OnAudioFocusChangeListener listener = change -> {
      if (expected != generation) return;
      if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        // Any loss of focus, even a transient one, stops playback.
        main.post(() -> stop(false));
      } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
        if (player != null) player.setVolume(0.25f, 0.25f);
      } else if (change == AudioManager.AUDIOFOCUS_GAIN && player != null) {
        player.setVolume(1f, 1f);
      }
    };
    if (Build.VERSION.SDK_INT >= 26) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setOnAudioFocusChangeListener(listener, main).build();
      return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    legacyFocus = listener;
    return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  /**
   * Main thread only. Creates the player, registers listeners, then queues setDataSource and
   * prepareAsync on audioIo. Every callback checks that its player is still the current one, so
   * callbacks from a replaced player do nothing.
   */
  private void play(Entry entry, Lease lease, long expected, AppModel.Stamp stamp, boolean reuse) {
    if (!live(expected, stamp)) return;
    try {
      if (!focus()) throw new IOException("声音被其他应用占用，请稍后再试。");
      MediaPlayer next = new MediaPlayer();
      player = next;
      next.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      next.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      next.setOnPreparedListener(prepared -> {
        if (!live(expected, stamp) || player != prepared) return;
        Runnable start = () -> {
          if (!live(expected, stamp) || player != prepared) return;
          try {
            prepared.start();
            waitForStart(prepared, entry, lease, expected, stamp, reuse, 0);
          } catch (Exception error) { fail(error); stop(false); }
        };
        // For claimed plays, attempting() is called and the ledger rewritten on the lease pool
        // before start is posted, so the record exists before any sound is played.
        if (lease != null) {
          leases.execute(() -> {
            try {
              lease.attempting();
              ledger.put(stamp.owner, lease.metadata());
              main.post(start);
            } catch (Exception error) {
              main.post(() -> { if (live(expected, stamp)) { fail(error); stop(false); } });
            }
          });
        } else start.run();
      });
      // Returning true marks the error as handled; the player then reports no completion for it.
      next.setOnErrorListener((ignored, a, b) -> {
        if (live(expected, stamp)) { fail(new IOException("这条声音未能播放，请重新开始。")); stop(false); }
        return true;
      });
      next.setOnCompletionListener(done -> {
        if (!live(expected, stamp) || player != done) return;
        // A lease that never reached started cannot be committed, so completion stops and asks the
        // user to confirm in settings instead of advancing.
        if (lease != null && !lease.started) {
          fail(new IOException("本次播放开始状态未确认，请在设置中确认。"));
          stop(false);
          return;
        }
        model.currentQuestion = null;
        model.preparing = true;
        update();
        // The commit is tried up to 3 times, 1.5 s apart, on the prepare thread, stopping early
        // once it is committed or revoked or the chain is no longer live; advancing happens
        // afterwards on the main thread.
        prepare.execute(() -> {
          if (lease != null && !lease.committed) {
            for (int attempt = 0; !lease.committed && !lease.revoked
                && live(expected, stamp) && attempt < 3; attempt++) {
              commit(lease);
              if (!lease.committed && !lease.revoked) {
                try { Thread.sleep(1500); }
                catch (InterruptedException ignored) {}
              }
            }
          }
          main.post(() -> {
            if (!live(expected, stamp)) return;
            if (lease != null && !lease.committed) {
              fail(new IOException(lease.revoked
                  ? revokedAccountingMessage() : "声音已播放，收听状态尚未同步。请稍后在设置中确认。"));
              stop(false);
              return;
            }
            if (lease != null && lease.finalTrial) {
              model.error = "个人音色已完成10个问题的试听，可查看会员购买是否已开通；仍可更换公共声音。";
              model.changed("membership");
              stop(false);
              return;
            }
            // preparing must be cleared first, or start would return at its preparing check.
            model.preparing = false;
            start(false, 1);
          });
        });
      });
      audioIo.execute(() -> {
        if (!live(expected, stamp) || player != next) return;
        try {
          // The stream is closed right after setDataSource; MediaPlayer lets the caller close the
          // descriptor once that call returns.
          try (FileInputStream input = new FileInputStream(entry.file)) {
            next.setDataSource(input.getFD());
          }
          if (!live(expected, stamp) || player != next) return;
          next.prepareAsync();
        }
        catch (Exception error) {
          main.post(() -> {
            if (live(expected, stamp) && player == next) {
              fail(error);
              stop(false);
            }
          });
        }
      });
    } catch (Exception error) { fail(error); stop(false); }
  }

  /**
   * Polls every 20 ms until the position is positive and the player reports playing, giving up
   * after 300 tries, about 6 s. Then it marks playback, shows the question text from the result,
   * appends the entry to history unless reused, deletes evicted files and updates the counters.
   */
  private void waitForStart(MediaPlayer playing, Entry entry, Lease lease, long expected,
      AppModel.Stamp stamp, boolean reuse, int attempt) {
    if (!live(expected, stamp) || player != playing) return;
    if (safePosition() <= 0 || !playing.isPlaying()) {
      if (attempt >= 300) { fail(new IOException("声音启动未确认，请在设置中确认后重试。")); stop(false); return; }
      main.postDelayed(() -> waitForStart(playing, entry, lease, expected, stamp, reuse, attempt + 1), 20);
      return;
    }
    model.preparing = false;
    model.playing = true;
    JSONObject question = AppModel.copy(entry.question);
    try { question.put("text", entry.result.optString("text", question.optString("text"))); }
    catch (Exception ignored) {}
    model.currentQuestion = question;
    if (!reuse) {
      for (Entry evicted : history.append(entry)) delete(evicted.file);
      cursor = history.cursor();
    }
    cachedBytes = historyBytes();
    model.cursor = cursor;
    model.historySize = history.size();
    NativeDiagnostics.queue(history.size(), cursor, 1);
    // For claimed plays it calls actualStart, marks the question as played, then writes the ledger
    // and commits on the lease pool.
    if (lease != null) {
      lease.actualStart();
      model.markPlayed(lease.qid);
      leases.execute(() -> {
        ledger.put(stamp.owner, lease.metadata());
        commit(lease);
      });
    }
    update();
  }

  /**
   * The synchronized guard lets only one commit run for a lease at a time, and only once started
   * is set and it is not yet committed or revoked. Success cancels renewal, removes the ledger
   * record and applies the response; failure sets commitFailed, and a revocation also stops
   * renewal. The ledger is rewritten so recover can retry.
   */
  private void commit(Lease lease) {
    synchronized (lease) {
      if (lease.committed || lease.revoked || !lease.started || lease.committing) return;
      lease.committing = true;
    }
    try {
      JSONObject response = model.api.call("/api/account/played", ApiClient.json(
          "questionId", lease.qid, "claimId", lease.id,
          "voiceRequestId", lease.personal ? lease.request : null), lease.stamp.owner);
      lease.committed = true;
      lease.commitFailed = false;
      JSONObject voice = response.optJSONObject("voicePlayback");
      lease.finalTrial = voice != null && voice.optBoolean("finalTrial");
      if (lease.renew != null) lease.renew.cancel(false);
      ledger.remove(lease.stamp.owner, lease.id);
      model.apply(response, lease.stamp);
      model.changed("account");
      // Captured now, so the follow-up prefetch runs only if no start or stop happens before it
      // begins.
      long expected = generation;
      // Prefetches the next question only for the lease still current, with no future already
      // parked, and not after a final trial.
      if (!lease.finalTrial && desired && model.matches(lease.stamp)
          && current == lease && future == null) {
        prepare.execute(() -> {
          if (live(expected, lease.stamp) && current == lease && future == null) {
            prepareNew(expected, model.stamp(), false, null, true);
          }
        });
      }
    } catch (Exception error) {
      lease.commitFailed = true;
      if (revoked(error)) {
        lease.revoked = true;
        if (lease.renew != null) lease.renew.cancel(false);
      }
      ledger.put(lease.stamp.owner, lease.metadata());
      if (model.matches(lease.stamp)) {
        model.error = lease.revoked
            ? revokedAccountingMessage() : "收听状态尚未同步，请保持网络连接。";
      }
    } finally { lease.committing = false; }
  }

  /**
   * Renewal is always cancelled. Unclaimed or started leases are left alone, since started ones
   * are settled by commit or recover. An attempted but unstarted lease keeps its ledger record
   * rather than being released, since playback may have begun. Otherwise it unarms if needed and
   * releases; on failure an armed claim stays in the ledger.
   */
  private void release(Lease lease) {
    if (lease == null) return;
    if (lease.renew != null) lease.renew.cancel(false);
    if (lease.id == null || lease.started) return;
    if (lease.entry != null) delete(lease.entry.file);
    if (lease.attempted) {
      leases.execute(() -> ledger.put(lease.stamp.owner, lease.metadata()));
      return;
    }
    leases.execute(() -> {
      try {
        if (lease.armed || lease.armUnknown) {
          model.api.call("/api/account/claim/unarm", ApiClient.json(
              "claimId", lease.id, "reason", "cancelled-before-play"), lease.stamp.owner);
        }
        model.api.call("/api/account/claim/release", ApiClient.json("claimId", lease.id), lease.stamp.owner);
        ledger.remove(lease.stamp.owner, lease.id);
      }
      catch (Exception ignored) {
        if (lease.armed || lease.armUnknown) ledger.put(lease.stamp.owner, lease.metadata());
      }
    });
  }

  private static String revokedAccountingMessage() {
    return "这次播放的音色授权已失效，已停止自动同步。已开始的问题保留待确认，"
        + "可更换公共声音继续。";
  }

  /**
   * A 401 expires the session without showing a message; a 402 is routed to membership; a null
   * message gets generic text.
   */
  private void fail(Exception error) {
    if (error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 401) { model.expire(); return; }
    model.error = error.getMessage() == null ? "声音暂时不可用，请重试。" : error.getMessage();
    model.changed(error instanceof ApiClient.Failure && ((ApiClient.Failure) error).status == 402
        ? "membership" : "error");
  }

  private void stop(boolean reset) { stop(reset, false); }

  /**
   * Synchronized with the prefetch store in prepareNew. The generation bump and desired=false come
   * first, so every in-flight chain stops being live before leases are released. The player is
   * paused here and released later on audioIo, and audio focus is abandoned.
   */
  private synchronized void stop(boolean reset, boolean replacing) {
    generation++;
    desired = false;
    Lease active = current;
    current = null;
    release(active);
    Lease prefetched = future;
    future = null;
    if (prefetched != null) { release(prefetched); if (prefetched.entry != null) delete(prefetched.entry.file); }
    if (prepareWorker != null) model.api.cancel(prepareWorker);
    MediaPlayer old = player;
    player = null;
    if (old != null) {
      try {
        // The listener is cleared before pausing, so the old player can no longer start a
        // commit-and-advance.
        old.setOnCompletionListener(null);
        old.pause();
      } catch (Exception ignored) {}
      // Released on audioIo after any setDataSource or prepareAsync already queued for this
      // player.
      audioIo.execute(old::release);
    }
    if (focusRequest != null && Build.VERSION.SDK_INT >= 26) {
      audioManager.abandonAudioFocusRequest(focusRequest);
      focusRequest = null;
    }
    if (legacyFocus != null) {
      audioManager.abandonAudioFocus(legacyFocus);
      legacyFocus = null;
    }
    model.preparing = false;
    model.playing = false;
    if (reset) {
      model.currentQuestion = null;
      clearHistory();
    }
    update();
    // Only a final stop leaves the foreground and deactivates the session; a replacing stop keeps
    // both for the start that follows.
    if (!replacing) {
      session.setActive(false);
      stopForeground(STOP_FOREGROUND_REMOVE);
      foreground = false;
    }
  }

  private long historyBytes() {
    return history.bytes();
  }

  /**
   * Deletes are queued on audioIo so they run after any queued read of the same file.
   */
  private void delete(File file) { if (file != null) audioIo.execute(file::delete); }
  /**
   * Deletes every history file and resets byte count, cursor and history size in both the service
   * and the model.
   */
  private void clearHistory() {
    for (Entry evicted : history.clear()) delete(evicted.file);
    cachedBytes = 0;
    cursor = -1;
    model.cursor = -1;
    model.historySize = 0;
    NativeDiagnostics.queue(0, -1, 2);
  }

  /**
   * A null session means onCreate bailed out early, so there is nothing to stop or release.
   * shutdownNow interrupts a running prepare task, while lease and audio tasks already queued are
   * allowed to finish.
   */
  @Override public void onDestroy() {
    if (session != null) {
      NativeDiagnostics.queue(history.size(), history.cursor(), 3);
      stop(false);
      session.release();
    }
    if (receiverRegistered) unregisterReceiver(noisy);
    prepare.shutdownNow();
    leases.shutdown();
    audioIo.shutdown();
    instance = null;
    super.onDestroy();
  }

  /**
   * Set only after registerReceiver succeeds, so onDestroy does not unregister after an early exit
   * from onCreate.
   */
  private boolean receiverRegistered;
  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { stop(false); }
  };

  /**
   * Binding is not offered; clients reach the service through intents and the static helpers.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
