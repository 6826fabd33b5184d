/*
 * Drives the app end to end from sign-in, covering playback, controls, likes and favourites,
 * blocked categories, voices, the personal-voice trial and recovery of interrupted plays. Each
 * test starts on a fresh server with a signed-in account and the model that the sign-in leaves
 * behind. PlaybackHost hands every service start the app records to PlaybackService, and it routes
 * media-session controls to the session. As a result, any step that sends a playback command must
 * be followed by host.deliver() or host.playing(...) before the model changes. Teardown undoes
 * this in reverse order and clears the fake microphone source.
 */
package com.cysator.tinghua;

import static com.cysator.tinghua.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.cysator.tinghua.stub.StubServer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Listening, voices, records and recovery, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListeningJobsTest {
    /**
     * The phone number this class signs in with, so every test runs under the same account on a
     * fresh server.
     */
    static final String PHONE = "13712345678";
    private StubServer server;
    private PlaybackHost host;
    private MainActivity activity;
    private AppModel model;

    /**
     * Order matters: the host must exist before launch so that the media-session proxy is
     * installed before the app creates its session.
     */
    @Before
    public void start() throws Exception {
        server = server();
        // The 3000 passed here becomes the duration every clip reports, so questions end on their
        // own within a test.
        host = new PlaybackHost(3000);
        activity = launch();
        signIn(activity, server, PHONE, "小林");
        // Read after sign-in so that the field holds the model of the signed-in account.
        model = TinghuaApp.model();
    }

    @After
    public void stop() {
        end();
        host.destroy();
        server.stop();
        // recordVoice installs a sample source, which is dropped here so the next test starts
        // without it.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Starts listening and waits for the first question; the check below confirms that the
     * question's text is shown on the page.
     */
    private JSONObject begin() {
        tap(activity, "开始");
        // null as previous means that any playing question will do.
        JSONObject first = host.playing(null);
        assertEquals(first.optString("text"), find(activity, first.optString("text")).getText().toString());
        return first;
    }

    /** 声音 → 生成我的音色 → the consent box → 30 s from the microphone → the voice is generated. */
    static void recordVoice(MainActivity activity) {
        // Without this permission the recording step cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Fills each requested slot with a sine of amplitude 4000 and a period of about
                // 126 samples (2π·20), so the recorder reads a non-silent signal. The sample
                // counter carries over between reads, so the wave continues without a jump.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (4000 * Math.sin(sample++ / 20.0));
                return size;
            }
        });
        tap(activity, "声音");
        // The button may exist before the voice service answers, so the wait is for the button to
        // be enabled, not only present.
        waitFor("the voice service", () -> find(activity, "生成我的音色") != null && find(activity, "生成我的音色").isEnabled());
        tap(activity, "生成我的音色");
        tap(activity, "开始录音");
        // The first tap is refused until the consent box is ticked.
        assertEquals("请先确认本人录音授权。", toast());
        ((CheckBox) view(activity, "我确认这是本人声音，同意录音完成后自动提交至音色服务复刻与朗读。")).setChecked(true);
        tap(activity, "开始录音");
        // Fixed recording length: 30 s. Generation has finished only when this toast appears.
        awaitToast("专属音色已生成，可点试听。");
    }

    @Test
    public void startNextPreviousAndStopFollowTheServer() {
        JSONObject first = begin();
        // At its end the prefetched next question follows.
        JSONObject second = host.playing(first.optString("id"));
        tap(activity, "下一条");
        JSONObject third = host.playing(second.optString("id"));
        tap(activity, "上一条");
        // After 上一条 the question two steps back plays again, so second's id returns.
        assertEquals(second.optString("id"), host.playing(third.optString("id")).optString("id"));
        tap(activity, "停止");
        // The stop tap takes effect only once the recorded service start is delivered.
        host.deliver();
        assertFalse(model.playing);
        Set<String> heard = new HashSet<>(model.heardIds());
        // Both the question that ended naturally and the one reached through 上一条 are counted as
        // heard.
        assertTrue(heard.contains(first.optString("id")) && heard.contains(third.optString("id")));
        // Played questions are not offered again.
        assertFalse(heard.contains(model.nextQuestion().optString("id")));
    }

    @Test
    public void notificationAndMediaSessionControlThePlayback() throws Exception {
        // Clips longer than the test, so that only a control moves the playback on.
        host = new PlaybackHost(600_000);
        JSONObject first = begin();
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The playback notification is posted under id 800; its third action is the skip forward.
        Notification shown = shadowOf(notifications).getNotification(800);
        assertEquals("下一条", shown.actions[2].title.toString());
        // Firing the action's PendingIntent records a service start, and playing() below delivers
        // it.
        shown.actions[2].actionIntent.send();
        JSONObject second = host.playing(first.optString("id"));
        // The session token comes from the notification, so the controller talks to the same
        // session that the notification belongs to.
        MediaController controller = new MediaController(RuntimeEnvironment.getApplication(),
                shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        controller.getTransportControls().stop();
        // The session's stop may itself start the service, so each poll delivers before checking
        // the flag.
        waitFor("the session's stop", () -> {
            host.deliver();
            return !model.playing;
        });
        // Skip is used while stopped, and playback resumes with a question other than second.
        controller.getTransportControls().skipToNext();
        JSONObject third = host.playing(second.optString("id"));
        controller.getTransportControls().skipToPrevious();
        assertEquals(second.optString("id"), host.playing(third.optString("id")).optString("id"));
    }

    @Test
    public void aSecondTapWhileTheFirstIsPreparedLeavesItPlaying() {
        // first's id is used below to wait for a different question than the one begin() started.
        JSONObject first = begin();
        tap(activity, "停止");
        tap(activity, "下一条");
        // A quick second tap lands after the service began preparing, before the buttons are drawn again.
        View next = view(activity, "下一条");
        // Posting the click to the main looper makes it run after the first tap's work is queued,
        // not inside it. One deliver() then hands both starts to the service.
        new Handler(Looper.getMainLooper()).post(next::performClick);
        host.deliver();
        // Passes only if a question ends up playing after the double start.
        host.playing(first.optString("id"));
    }

    @Test
    public void likeAndFavouriteTheQuestionThenRemoveThem() {
        JSONObject first = begin();
        tap(activity, "点赞");
        tap(activity, "收藏");
        // The like must reach the server before the session changes, or the removal below would
        // have nothing to remove.
        waitFor("the server's records", () -> model.recorded("likes", first.optString("id")));
        tap(activity, "停止");
        // A password set in between starts a new session; the removal below still reaches the server.
        setPassword(activity, "listen-pass-2026");
        tap(activity, "我的点赞");
        await(activity, first.optString("text"));
        tap(activity, "取消点赞");
        // Removing the like takes the question off 我的点赞, while it stays under 我的收藏.
        waitFor("the like removed", () -> find(activity, first.optString("text")) == null);
        tap(activity, "我的账号");
        tap(activity, "我的收藏");
        await(activity, first.optString("text"));
        // A fresh account state from the server agrees.
        model.sync();
        waitFor("the server's state", () -> !model.likes.contains(first.optString("id"))
                && model.favorites.contains(first.optString("id")));
    }

    @Test
    public void blockingACategoryLeavesItOutUntilRestored() {
        JSONObject first = begin();
        // The category is read from the playing question, so the test follows whatever the server
        // serves first.
        String category = first.optString("category");
        tap(activity, "不再听此类");
        awaitToast("已屏蔽「" + category + "」，可在设置中恢复。");
        // The question prefetched before the block may still play next; the one chosen after it
        // leaves the category out.
        JSONObject next = host.playing(first.optString("id"));
        tap(activity, "下一条");
        assertNotEquals(category, host.playing(next.optString("id")).optString("category"));
        tap(activity, "停止");
        settings(activity, "使用设置");
        tap(activity, "屏蔽的问题分类");
        tap(activity, "恢复 · " + category);
        // Restoring the only blocked category leaves the account's blockedCategories array empty.
        waitFor("the category restored", () -> model.person().optJSONArray("blockedCategories").length() == 0);
    }

    @Test
    public void tappingTheQuestionOpensItInTheReader() {
        JSONObject first = begin();
        tap(activity, first.optString("text"));
        await(activity, "正在收听的问题");
        // The reader opens on the current question alone, shown as one of one.
        assertNotNull(find(activity, "1 / 1"));
    }

    @Test
    public void aChosenPublicVoiceReadsTheNextQuestion() {
        // The voice picker opens from a label that names the current voice; a fresh account starts
        // on 轻柔女声.
        tap(activity, "轻柔女声 · 更换声音");
        tap(activity, "男声");
        await(activity, "说书男声");
        // 说书男声 and 沉稳男声 sit on different pages of the male list; the test returns to the first
        // page to pick.
        tap(activity, "下一页");
        await(activity, "沉稳男声");
        tap(activity, "上一页");
        tap(activity, "选择");
        awaitToast("已使用 说书男声");
        begin();
        // The history entry at the cursor records the voice id that the question was read in.
        assertEquals("voice_story_male", model.playbackHistory.get(model.playbackHistory.cursor()).voice);
        tap(activity, "停止");
        tap(activity, "说书男声 · 更换声音");
        tap(activity, "随机声音");
        awaitToast("已使用 随机声音");
    }

    @Test
    public void myVoiceIsRecordedGeneratedAuditionedAndDeleted() {
        recordVoice(activity);
        // Generating a personal voice also makes it the preferred selection.
        assertEquals("personal", model.preferred());
        tap(activity, "试听我的声音");
        host.playing(null);
        // The audition goes through the same playback history, and its entry is marked as
        // personal.
        PlaybackService.Entry entry = model.playbackHistory.get(model.playbackHistory.cursor());
        assertTrue(entry.personal);
        tap(activity, "停止");
        tap(activity, "声音");
        tap(activity, "删除我的音色");
        tap(activity, "确认删除");
        awaitToast("音色已删除。");
        // After deletion the voice state no longer reports a ready voice.
        assertFalse(model.voice.optBoolean("voiceReady"));
    }

    @Test
    public void theTrialEndsInTheMembershipSheet() {
        // Every new PlaybackHost resets the clip duration for all media, so clips now last 60 ms.
        // The host field is still used for delivery.
        new PlaybackHost(60);
        recordVoice(activity);
        tap(activity, "一起听");
        tap(activity, "开始");
        // Ten questions in the personal voice; the tenth's confirmation ends the trial.
        waitFor("the membership sheet", () -> {
            host.deliver();
            return find(activity, "个人音色会员") != null;
        });
        assertEquals(10, model.heardIds().size());
        tap(activity, "关闭");
        // Starting again after closing the sheet brings it back with the trial-over toast instead
        // of playing.
        tap(activity, "开始");
        waitFor("the membership sheet again", () -> {
            host.deliver();
            return find(activity, "个人音色会员") != null;
        });
        assertEquals("个人音色已完成10个问题的试听，开通会员后可继续使用。", toast());
    }

    /** A play this account's other device claimed and armed, then never confirmed. */
    private JSONObject interruptedPlay(String questionId) throws Exception {
        // A second client under the same owner id, so the server sees a claim made outside this
        // app's own client.
        ApiClient device = new ApiClient(RuntimeEnvironment.getApplication(), () -> true);
        String owner = model.owner();
        // The requestId is derived from the question id, so two interrupted plays never share one.
        JSONObject claim = device.call("/api/account/claim", ApiClient.json("questionId", questionId,
                "requestId", "other-device-" + questionId), owner);
        // Arming is the step after claiming; with no confirmation afterwards, the play stays
        // unresolved on the server.
        device.call("/api/account/claim/arm", ApiClient.json("claimId", claim.getString("claimId")), owner);
        return claim;
    }

    @Test
    public void interruptedPlaysAreConfirmedPlayedOrNotPlayed() throws Exception {
        String one = "q20261002-0d2e578c-00003", two = "q20261002-0d2e578c-00004";
        interruptedPlay(one);
        interruptedPlay(two);
        settings(activity, "使用设置");
        tap(activity, "上次播放意外中断");
        // Both interrupted plays are listed for review, the first of two shown.
        await(activity, "1 / 2");
        tap(activity, "已听过");
        await(activity, "1 / 1");
        tap(activity, "确认没播放");
        // Once both are resolved, the page shows the empty state instead of assuming anything
        // about plays still under lease.
        await(activity, "没有需要确认的播放。刚发生的中断可能仍在有效租约内，请稍后再查看，不能擅自假定未播放。");
        // Only the play confirmed as heard joins the played list; the one confirmed as not played
        // does not.
        waitFor("the server's played list", () -> model.heardIds().size() == 1);
        assertEquals(1, model.heardIds().size());
    }

    @Test
    public void startedPlaysInTheLedgerAreReportedOnTheNextStart() throws Exception {
        String id = "q20261002-0d2e578c-00005";
        JSONObject claim = interruptedPlay(id);
        // A local receipt marked armed, attempted and started but without terminal authorization
        // stands for a play that began before the app stopped.
        new ClaimLedger(RuntimeEnvironment.getApplication()).put(model.owner(), ApiClient.json(
                "claimId", claim.getString("claimId"), "questionId", id, "armed", true,
                "attempted", true, "started", true, "terminalAuthorization", false));
        // Rerunning the application's onCreate and launching again replays a cold start, which
        // reads the ledger.
        RuntimeEnvironment.getApplication().onCreate();
        launch();
        waitFor("the play reported", () -> TinghuaApp.model().heardIds().contains(id));
        // The receipt leaves the ledger once the server has the play.
        assertEquals(0, new ClaimLedger(RuntimeEnvironment.getApplication()).read(model.owner()).length());
    }
}
