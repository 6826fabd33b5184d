/*
 * Runs family binding, phone invitations, community posts and membership orders across several
 * accounts on one server. switchTo signs one account out and another in on a fresh activity, and
 * most tests move between accounts this way while sharing one PlaybackHost. Steps that change
 * server state wait for a toast or the screen before the next account acts. Some server-side
 * actions, such as approving a post or marking an order paid, are done directly on the server
 * object.
 */
package com.cysator.tinghua;

import static com.cysator.tinghua.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cysator.tinghua.stub.StubServer;
import com.cysator.tinghua.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Family, community and membership, with two or three accounts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    /**
     * Three accounts: the owner, a second member, and the parent who receives phone invitations.
     */
    private static final String OWNER = "13600000001", MEMBER = "13600000002", PARENT = "13600000003";
    private StubServer server;
    private PlaybackHost host;

    @Before
    public void start() throws Exception {
        server = server();
        host = new PlaybackHost(3000);
    }

    @After
    public void stop() {
        end();
        host.destroy();
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Signs the current account out and another in, on a fresh start of the activity: as on a phone, one app is open at a time. */
    private MainActivity switchTo(String phone, String name) {
        // Logs out only when an account is signed in, since the first switch starts from no
        // session.
        if (TinghuaApp.model() != null && !TinghuaApp.model().owner().isEmpty()) TinghuaApp.model().logout(false);
        end();
        MainActivity activity = launch();
        signIn(activity, server, phone, name);
        return activity;
    }

    /**
     * Returns the first text on screen made of exactly six digits, which is how the invitation
     * code appears.
     */
    private static String sixDigits(MainActivity activity) {
        for (View view : views(activity)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().matches("[0-9]{6}")) {
                return ((TextView) view).getText().toString();
            }
        }
        // The screen dump shows what was on the page when no code was found.
        throw new AssertionError("no code on screen:\n" + screen(activity));
    }

    @Test
    public void familyCodeBindsAndTheMemberHearsTheOwnersVoice() {
        MainActivity owner = switchTo(OWNER, "小林");
        ListeningJobsTest.recordVoice(owner);
        tap(owner, "家庭");
        tap(owner, "绑定家人");
        tap(owner, "生成邀请码");
        type(owner, "家人称呼，例如爸爸、妈妈", "妈妈");
        // The first tap opens the form; this second tap, after the nickname is typed, generates
        // the code.
        tap(owner, "生成邀请码");
        await(owner, "请把邀请码告诉家人，由家人填写并主动同意。有效期 10 分钟。");
        String code = sixDigits(owner);

        MainActivity member = switchTo(MEMBER, "林妈妈");
        tap(member, "家庭");
        tap(member, "绑定家人");
        tap(member, "填写邀请码并绑定");
        // A code sure to differ from the real one: 000001 if the real code happens to be 000000,
        // otherwise 000000.
        type(member, "六位家人邀请码", code.equals("000000") ? "000001" : "000000");
        tap(member, "同意并绑定");
        awaitToast("邀请码无效或已过期，请向家人重新获取。");
        type(member, "六位家人邀请码", code);
        tap(member, "同意并绑定");
        awaitToast("已同意绑定。");
        tap(member, "家人音色");
        await(member, "可以使用家人的音色");
        tap(member, "一起听");
        tap(member, "轻柔女声 · 更换声音");
        await(member, "小林 · 妈妈");
        tap(member, "选择");
        awaitToast("已使用 妈妈音色");
        tap(member, "开始");
        host.playing(null);
        AppModel model = TinghuaApp.model();
        PlaybackService.Entry entry = model.playbackHistory.get(model.playbackHistory.cursor());
        // The entry records the selection as family plus the owner's account id.
        assertEquals("family:" + server.accountId(OWNER), entry.selection);
        tap(member, "停止");

        // Either side may unbind.
        tap(member, "家庭");
        tap(member, "家人音色");
        tap(member, "解除");
        // The second 解除 completes the unbinding, after which the family voice list is empty.
        tap(member, "解除");
        awaitToast("已保存。");
        await(member, "家人录好音色并与你绑定后，会显示在这里。");
    }

    /** 绑定家人 → 通过手机号发送邀请 to the parent's phone. */
    private static void invite(MainActivity activity, String nickname) {
        tap(activity, "绑定家人");
        tap(activity, "通过手机号发送邀请");
        type(activity, "家人称呼，例如爸爸、妈妈", nickname);
        type(activity, "家人11位手机号", PARENT);
        tap(activity, "发送绑定邀请");
        awaitToast("邀请已发送，等待家人登录并同意。");
    }

    @Test
    public void phoneInvitationsAreAcceptedIgnoredOrWithdrawn() {
        MainActivity owner = switchTo(OWNER, "小林");
        setPassword(owner, "tinghua-2026");
        tap(owner, "家庭");
        // This first invitation is withdrawn at once, to check that it leaves the sent list.
        invite(owner, "爸爸");
        tap(owner, "已发邀请");
        await(owner, "等待家人登录");
        tap(owner, "撤回");
        awaitToast("已保存。");
        await(owner, "暂时没有已发出的邀请。");
        invite(owner, "爸爸");

        MainActivity other = switchTo(MEMBER, "小周");
        tap(other, "家庭");
        // A second owner invites the same parent, so the parent holds two invitations.
        invite(other, "叔叔");

        // The invitee sees the first invitation pop up at sign-in and accepts it, leaves the
        // second for later and ignores it from the 收到邀请 tab.
        MainActivity parent = switchTo(PARENT, "林爸爸");
        // The pending invitation pops up right after the parent signs in.
        await(parent, "小林 想与你绑定");
        tap(parent, "同意绑定");
        awaitToast("已同意绑定，音色就绪后可使用。");
        // 稍后 defers the second invitation so it can be ignored from the tab.
        tap(parent, "稍后");
        tap(parent, "家庭");
        tap(parent, "收到邀请");
        // 家庭 asks for the family lists again: the list is read once the app's replies have come.
        settle();
        tap(parent, "忽略");
        awaitToast("已保存。");
        await(parent, "暂时没有收到的邀请。");
        tap(parent, "家人音色");
        await(parent, "家人还未录制音色");

        // The owner's 我的家人 tab shows the parent who accepted.
        TinghuaApp.model().logout(false);
        end();
        owner = launch();
        // The password set earlier lets the owner sign back in without another SMS code.
        passwordSignIn(owner, OWNER, "tinghua-2026");
        tap(owner, "家庭");
        await(owner, "家人可选择我的音色");
        assertNotNull(find(owner, "爸爸"));
    }

    /** The page may be drawn again meanwhile, so the button is looked up each time. */
    private static boolean counted(MainActivity activity, String button) {
        TextView view = find(activity, button);
        return view != null && "1".contentEquals(view.getText());
    }

    @Test
    public void postsAreModeratedSharedReportedBlockedAndDeleted() {
        MainActivity author = switchTo(OWNER, "小林");
        // The author comes back later by password, as the SMS code may be asked once a minute.
        setPassword(author, "tinghua-2026");
        tap(author, "我的");
        tap(author, "发布 AI 提问");
        tap(author, "分享一句好奇");
        type(author, "请输入4–60字的提问", "为什么");
        tap(author, "提交审核");
        // "为什么" has three characters, under the minimum of four, so submission is refused.
        assertEquals("请填写4到60字的提问。", toast());
        type(author, "请输入4–60字的提问", "天空的尽头有什么呢？");
        tap(author, "提交审核");
        await(author, "我的发布");
        await(author, "小林 · 待审核");
        // The server approves the post directly, so the second account can see it as public.
        server.approve(server.postId("天空的尽头有什么呢？"));

        MainActivity reader = switchTo(MEMBER, "小周");
        tap(reader, "我的");
        tap(reader, "发布 AI 提问");
        tap(reader, "提问广场 · 热门");
        await(reader, "小林 · 已公开");
        tap(reader, "点赞提问");
        waitFor("the like counted", () -> counted(reader, "点赞提问"));
        tap(reader, "收藏提问");
        waitFor("the favourite counted", () -> counted(reader, "收藏提问"));
        tap(reader, "更多");
        tap(reader, "举报此提问");
        type(reader, "请输入举报理由", "与好奇提问无关");
        tap(reader, "提交举报");
        awaitToast("举报已受理，管理员将核查内容。");
        tap(reader, "关闭");
        tap(reader, "更多");
        tap(reader, "屏蔽此发布者");
        awaitToast("已屏蔽该发布者，账号在其他设备也会同步。");
        // Blocking the only publisher empties the square.
        await(reader, "暂时没有公开提问。");
        // Settings list the blocked publisher, and unblocking brings the post back.
        tap(reader, "返回");
        tap(reader, "应用设置");
        tap(reader, "使用设置");
        tap(reader, "已屏蔽的发布者");
        await(reader, "小林");
        tap(reader, "解除屏蔽");
        awaitToast("已解除账号屏蔽。");

        TinghuaApp.model().logout(false);
        end();
        author = launch();
        passwordSignIn(author, OWNER, "tinghua-2026");
        tap(author, "我的");
        tap(author, "发布 AI 提问");
        tap(author, "我的发布");
        await(author, "小林 · 已公开");
        tap(author, "更多");
        tap(author, "删除此提问");
        tap(author, "删除");
        awaitToast("提问已删除。");
        // After deletion the server no longer knows the post's text.
        assertNull(server.postId("天空的尽头有什么呢？"));
    }

    @Test
    public void membershipOrdersComeBackUnpaidUntilThePaymentIsConfirmed() {
        MainActivity activity = switchTo(OWNER, "小林");
        tap(activity, "我的");
        tap(activity, "个人音色会员");
        await(activity, "1 个月个人音色会员");
        tap(activity, "下一页");
        await(activity, "3 个月个人音色会员");
        tap(activity, "恢复并查询订单");
        // With no local order, restoring only reports that there is nothing to check.
        awaitToast("本机没有待确认订单。登录后服务端已开通的会员会自动同步。");
        tap(activity, "微信支付");
        tap(activity, "继续支付");
        awaitToast("请先安装微信；订单未支付，可改用可用的其他渠道。");
        tap(activity, "恢复并查询订单");
        // The unpaid order is queried and stays pending.
        awaitToast("订单尚待服务端确认，未按客户端结果开通会员。");
        // Clears earlier toasts, so awaitToast below waits for a new toast with the same text.
        ShadowToast.reset();
        tap(activity, "支付宝支付");
        tap(activity, "继续支付");
        // Alipay answers cancelled; the return queries the order, which stays pending.
        waitFor("the second order", () -> server.orderIds().size() == 2);
        awaitToast("订单尚待服务端确认，未按客户端结果开通会员。");
        List<String> orders = server.orderIds();
        server.markPaid(orders.get(1));
        // Marks the return from the payment app, which queries the order again; by now it is paid.
        NativePayments.returned();
        awaitToast("服务端已确认付款，会员权益已同步。");
        waitFor("the membership", () -> TinghuaApp.model().voice.optBoolean("member"));
    }

    @Test
    public void weChatsReturnQueriesTheOrderAgain() {
        MainActivity activity = switchTo(OWNER, "小林");
        tap(activity, "我的");
        tap(activity, "个人音色会员");
        tap(activity, "微信支付");
        tap(activity, "继续支付");
        awaitToast("请先安装微信；订单未支付，可改用可用的其他渠道。");
        int requests = server.requestCount();
        // Error code 0 in the SDK's response still grants nothing by itself.
        Intent response = new Intent().putExtra(BaseResp.EXTRA_ERR_CODE, 0);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, response).setup().get();
        // The entry activity closes immediately after handing on the response.
        assertTrue(entry.isFinishing());
        awaitToast("订单尚待服务端确认，未按客户端结果开通会员。");
        // More requests than before shows that the return triggered another order query.
        assertTrue(server.requestCount() > requests);
    }
}
