/*
 * Robolectric tests that drive the whole app through `Harness`: launch `MainActivity`, find views
 * by their text, tap, type and wait. A `StubServer` on the fixed port answers the requests. Each
 * test starts a new server. Afterwards it destroys every launched activity before stopping the
 * server, so that no post from one test reaches the next. Assertions check screen text, toasts,
 * the model behind `TinghuaApp.model()` and the server's own records.
 */
package com.cysator.tinghua;

import static com.cysator.tinghua.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.cysator.tinghua.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUiAutomation;

/** The sign-in and account jobs, run from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * An 11-digit phone; the profile card later shows it masked as its first three and last four
     * digits.
     */
    private static final String PHONE = "13812345678";
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = server();
    }

    @After
    public void stopServer() {
        // Activities go first, while the server still answers any request they make as they end.
        end();
        server.stop();
    }

    /**
     * Full code login plus onboarding with a name; returns the activity showing home.
     */
    private MainActivity signedIn() {
        MainActivity activity = launch();
        signIn(activity, server, PHONE, "小林");
        return activity;
    }

    @Test
    public void nothingReachesTheServerBeforeConsent() {
        MainActivity activity = launch();
        type(activity, "请输入手机号", PHONE);
        tap(activity, "获取验证码");
        assertEquals("请先阅读并同意协议与隐私政策。", toast());
        // Opening the agreement text happens locally: the zero count shows that neither this nor
        // the refused code request went out.
        tap(activity, "《用户注册协议》");
        await(activity, "用户注册协议");
        assertEquals(0, server.requestCount());
        ((CheckBox) view(activity, "同意用户注册协议与隐私政策")).setChecked(true);
        // Ticking consent is what lets the first request, the login status, leave.
        waitFor("the login status after consent", () -> server.requestCount() > 0);
    }

    @Test
    public void codeRequestCountsDownAndRefusesAWrongPhone() {
        MainActivity activity = launch();
        ((CheckBox) view(activity, "同意用户注册协议与隐私政策")).setChecked(true);
        // Five digits are refused by a toast before any request.
        type(activity, "请输入手机号", "12345");
        tap(activity, "获取验证码");
        assertEquals("请输入正确的11位手机号。", toast());
        type(activity, "请输入手机号", PHONE);
        tap(activity, "获取验证码");
        await(activity, "60秒后重发");
        assertNotNull(server.lastCode(PHONE));
        // The countdown runs on the main looper's clock, so two seconds of idling move it from 60
        // to 58.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNotNull(find(activity, "58秒后重发"));
    }

    @Test
    public void codeLoginOnboardsThenGoesHome() {
        MainActivity activity = launch();
        ((CheckBox) view(activity, "同意用户注册协议与隐私政策")).setChecked(true);
        loginStatus(activity);
        type(activity, "请输入手机号", PHONE);
        tap(activity, "获取验证码");
        await(activity, "验证码请求已确认，请查看短信。");
        // Picks a code that must differ from the real one: "111111" when the server sent "000000",
        // else "000000".
        type(activity, "6位验证码", "000000".equals(server.lastCode(PHONE)) ? "111111" : "000000");
        tap(activity, "登录");
        await(activity, "验证码错误或已过期，请重新获取。");
        type(activity, "6位验证码", server.lastCode(PHONE));
        tap(activity, "登录");
        await(activity, "欢迎来到问福");
        tap(activity, "女");
        tap(activity, "保存并开始");
        // A gender alone is refused; the name is required too.
        assertEquals("请填写姓名并选择性别。", toast());
        type(activity, "请输入姓名", "小林");
        tap(activity, "保存并开始");
        await(activity, "一起听");
        assertTrue(TinghuaApp.model().profileComplete());
    }

    @Test
    public void passwordSetAfterCodeLoginThenPasswordLogin() {
        MainActivity activity = signedIn();
        settings(activity, "账号服务");
        tap(activity, "设置或重设登录密码");
        await(activity, "设置登录密码");
        type(activity, "新密码，8–128个字符", "tinghua-2026");
        // The confirmation differs from the password, so saving is refused with the rules toast.
        type(activity, "再输入一次新密码", "tinghua-2025");
        tap(activity, "保存密码");
        assertEquals("密码需8–128个字符，且两次输入一致。", toast());
        type(activity, "新密码，8–128个字符", "tinghua-2026");
        type(activity, "再输入一次新密码", "tinghua-2026");
        tap(activity, "保存密码");
        awaitToast("密码已保存，可使用手机号和密码登录。");
        assertTrue(TinghuaApp.model().person().optBoolean("hasPassword"));

        // Ends the session on the client only, landing on the login screen, which offers password
        // login.
        TinghuaApp.model().logout(false);
        await(activity, "密码登录");
        passwordSignIn(activity, PHONE, "wrong-password");
        await(activity, "账号或密码错误。");
        type(activity, "登录密码", "tinghua-2026");
        tap(activity, "登录");
        await(activity, "一起听");
    }

    @Test
    public void reviewAccountSignsInWithItsPassword() {
        MainActivity activity = launch();
        // The review account from `Harness.server()` signs in by password alone; the person's auth
        // mode shows it.
        passwordSignIn(activity, "review_tester01", "review-pass-123");
        await(activity, "欢迎来到问福");
        assertEquals("review", TinghuaApp.model().person().optString("authMode"));
    }

    @Test
    public void forgottenPasswordLeadsThroughCodeLoginToTheSetupSheet() {
        MainActivity activity = launch();
        ((CheckBox) view(activity, "同意用户注册协议与隐私政策")).setChecked(true);
        loginStatus(activity);
        tap(activity, "密码登录");
        tap(activity, "忘记密码");
        await(activity, "验证手机号并登录后，可设置或重设密码。");
        type(activity, "请输入手机号", PHONE);
        tap(activity, "获取验证码");
        await(activity, "验证码请求已确认，请查看短信。");
        type(activity, "6位验证码", server.lastCode(PHONE));
        tap(activity, "登录");
        // After a code login started from the forgotten-password link, the password setup sheet
        // opens instead of home.
        await(activity, "设置登录密码");
    }

    @Test
    public void sessionIsRestoredOnTheNextStartOrOffersARetry() {
        signedIn();
        // The next start: a new TinghuaApp and AppModel on the same preferences.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity again = launch();
        await(again, "一起听");
        assertEquals("小林", TinghuaApp.model().person().optString("name"));

        // With the server gone, restoring fails, and the app offers a reconnect and a way back to
        // login.
        server.stop();
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity offline = launch();
        await(offline, "重新连接");
        tap(offline, "切换账号");
        await(offline, "获取验证码");
    }

    @Test
    public void mineShowsTheProfileCardAndEditsIt() {
        MainActivity activity = signedIn();
        tap(activity, "我的");
        // The masked phone and the gender chosen at onboarding.
        await(activity, "138****5678   女");
        // 我的 asks for the account state, and its reply draws the page again: the form is opened after it.
        settle();
        tap(activity, "编辑");
        type(activity, "请输入姓名", "林老师");
        tap(activity, "男");
        tap(activity, "保存资料");
        // The card shows the new gender, and the new name appears separately.
        await(activity, "138****5678   男");
        assertNotNull(find(activity, "林老师"));
    }

    @Test
    public void usageNotesAndDocumentsOpenInTheReader() {
        MainActivity activity = signedIn();
        settings(activity, "使用设置");
        tap(activity, "消息通知");
        await(activity, "当前原生消息推送尚未启用，暂时无法开启。后台朗读的媒体通知仅用于正在播放的控制。");
        tap(activity, "应用设置");
        tap(activity, "使用设置");
        tap(activity, "检查更新");
        // The version text is fixed in the app, not asked of the server.
        await(activity, "当前版本 0.8.2（805）");

        tap(activity, "应用设置");
        tap(activity, "协议与备案");
        tap(activity, "声音授权说明");
        waitFor("the voice authorization text", () -> shows(activity, "在你录制个人音色之前"));
        tap(activity, "应用设置");
        tap(activity, "协议与备案");
        // No browser is installed on this host, so the link falls back to the reader.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "ICP备案 闽ICP备2026021481号-1");
        await(activity, "请在可用浏览器中打开：https://beian.miit.gov.cn/");
    }

    /**
     * An empty form is refused; a submitted item appears in the list with its waiting status.
     */
    @Test
    public void feedbackIsSubmittedAndListed() {
        MainActivity activity = signedIn();
        settings(activity, "账号服务");
        tap(activity, "帮助与反馈");
        tap(activity, "提交反馈");
        assertEquals("请填写反馈内容。", toast());
        type(activity, "反馈内容，1–500字", "希望能调节朗读速度。");
        tap(activity, "提交反馈");
        await(activity, "已提交，可查看我的反馈");
        tap(activity, "我的反馈");
        waitFor("the feedback list", () -> shows(activity, "我的反馈 · 等待回复\n希望能调节朗读速度。"));
    }

    @Test
    public void contactAndLogoutReturnToTheLoginScreen() {
        MainActivity activity = signedIn();
        settings(activity, "账号服务");
        // With this check, an intent that no activity handles fails instead of passing silently,
        // so the address must be shown in the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "客服与隐私联系");
        await(activity, "客服与隐私邮箱：support@service.example");
        tap(activity, "应用设置");
        tap(activity, "账号服务");
        tap(activity, "退出登录");
        // Logout needs a second tap to confirm; afterwards the model has no owner.
        tap(activity, "退出");
        await(activity, "《隐私政策》");
        assertEquals("", TinghuaApp.model().owner());
    }

    @Test
    public void deletingTheAccountNeedsThePhraseAndTheBox() {
        MainActivity activity = signedIn();
        settings(activity, "账号服务");
        tap(activity, "注销账号");
        type(activity, "请输入「注销账号」", "注销账号");
        // The phrase alone leaves the button disabled; the box must be ticked as well.
        assertFalse(find(activity, "确认注销").isEnabled());
        ((CheckBox) view(activity, "我已了解注销影响")).setChecked(true);
        tap(activity, "确认注销");
        await(activity, "《隐私政策》");
        // The server has no account for the phone any more.
        assertNull(server.accountId(PHONE));
    }

    @Test
    public void backClosesASheetThenADetailThenGoesHomeThenFinishes() {
        MainActivity activity = signedIn();
        // As the device presses back: a key down and up delivered to the focused window.
        Runnable back = () -> {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0));
            }
            idle();
        };
        tap(activity, "我的");
        tap(activity, "应用设置");
        // Back closes the settings sheet.
        back.run();
        assertNull(find(activity, "使用设置"));
        tap(activity, "我的点赞");
        assertNotNull(find(activity, "这里还空着"));
        // The next back leaves the likes detail for the profile page.
        back.run();
        assertNull(find(activity, "这里还空着"));
        assertNotNull(find(activity, "138****5678   女"));
        // From the profile page back goes to home, and from home it finishes the activity.
        back.run();
        assertNotNull(find(activity, "开始"));
        back.run();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEndedSessionSignsOutWithAMessage() {
        MainActivity activity = signedIn();
        // Only the server ends the session; the client learns of it from the 401 on its next
        // request.
        server.endSessions(server.accountId(PHONE));
        tap(activity, "我的");
        await(activity, "《隐私政策》");
        await(activity, "登录已过期，请重新登录。");
    }
}
