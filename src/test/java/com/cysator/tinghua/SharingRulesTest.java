/*
 * Robolectric tests that pin down three sets of rules by their results: which invitation codes and
 * lifetimes are confirmed, how community requests are held to one open ticket per owner, epoch and
 * action key, and which payment launches are refused and with what message. The payment test
 * shares the app-wide model from TinghuaApp and changes it step by step (privacy, then account),
 * so its assertions depend on their order.
 */
package com.cysator.tinghua;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FamilyInvitation, CommunityRequests and NativePayments' checks. */
@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest {
    @Test
    public void invitationCodesAreSixDigitsWithAWholeLifetime() {
        // Accepted: a six-character string code, where a leading zero counts, with a lifetime of
        // 600 or 86400.0. Refused: five characters, a numeric code, a fractional lifetime, zero,
        // and 86401, one past 86400.
        assertTrue(FamilyInvitation.confirmed("012345", 600));
        assertTrue(FamilyInvitation.confirmed("012345", 86400.0));
        assertFalse(FamilyInvitation.confirmed("12345", 600));
        assertFalse(FamilyInvitation.confirmed(123456, 600));
        assertFalse(FamilyInvitation.confirmed("012345", 1.5));
        assertFalse(FamilyInvitation.confirmed("012345", 0));
        assertFalse(FamilyInvitation.confirmed("012345", 86401));
    }

    @Test
    public void communityActionsRunOncePerOwnerAndEpoch() {
        CommunityRequests requests = new CommunityRequests();
        CommunityRequests.Ticket first = requests.begin("u1", 1, "react:p1:like");
        assertNotNull(first);
        // While the first ticket is open, the same owner, epoch and key get null; a new epoch gets
        // its own ticket, and an empty owner gets none.
        assertNull(requests.begin("u1", 1, "react:p1:like"));
        assertNotNull(requests.begin("u1", 2, "react:p1:like"));
        assertNull(requests.begin("", 1, "list"));
        // After reset the old ticket no longer blocks, so the next begin hands out a fresh one.
        requests.reset();
        CommunityRequests.Ticket again = requests.begin("u1", 1, "react:p1:like");
        // The stale ticket finishing late leaves the newer one in place.
        requests.finish(first);
        assertNull(requests.begin("u1", 1, "react:p1:like"));
        // Finishing the current ticket frees the key, so the following begin succeeds again.
        requests.finish(again);
        assertNotNull(requests.begin("u1", 1, "react:p1:like"));
        // Only an approved post takes reactions; a pending one is refused.
        assertTrue(CommunityRequests.canReact("approved"));
        assertFalse(CommunityRequests.canReact("pending"));
        // Surrounding spaces are not counted and the emoji's surrogate pair counts once: 1 + 3 =
        // 4, inside 4–4. Two characters fall short of a minimum of 4.
        assertTrue(CommunityRequests.textLength(" \uD83D\uDE00问福好 ", 4, 4));
        assertFalse(CommunityRequests.textLength("问福", 4, 60));
    }

    /**
     * Gives the IllegalStateException message from a refused launch, or an empty string when
     * launch returns normally; any other exception fails the test.
     */
    private static String refusal(Activity activity, AppModel model, String user, String mode, String payment)
            throws Exception {
        try {
            NativePayments.launch(activity, model, user, "order-1", mode, new org.json.JSONObject(payment));
            return "";
        } catch (IllegalStateException refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void paymentsCheckTheAccountTheChannelAndItsParameters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppModel model = TinghuaApp.model();
        // Before privacy is accepted, the privacy refusal is expected whatever the user and
        // channel.
        assertEquals("请先阅读并同意隐私政策。", refusal(activity, model, "u1", "wechat", "{}"));
        model.acceptPrivacy();
        model.account = ApiClient.json("id", "u1", "profileComplete", true);
        // A user id other than the account's id is refused before any channel parameters are
        // checked.
        assertEquals("账号已变化，请重新发起购买。", refusal(activity, model, "u2", "wechat", "{}"));
        assertEquals("微信支付参数尚未配置。", refusal(activity, model, "u1", "wechat", "{}"));
        // The order stays pending for a later query, whatever the launch said.
        assertEquals("order-1", NativePayments.pending(activity, "u1"));
        // With an appId present the parameter check passes and the not-installed refusal is
        // expected instead.
        assertEquals("请先安装微信；订单未支付，可改用可用的其他渠道。",
                refusal(activity, model, "u1", "wechat", "{\"appId\":\"wx1\"}"));
        assertEquals("支付宝支付参数尚未配置。", refusal(activity, model, "u1", "alipay", "{}"));
        // A channel other than wechat or alipay is refused.
        assertEquals("支付渠道暂不可用。", refusal(activity, model, "u1", "card", "{}"));
        // forget clears the pending order, after which pending gives an empty string.
        NativePayments.forget(activity, "u1");
        assertEquals("", NativePayments.pending(activity, "u1"));
    }
}
