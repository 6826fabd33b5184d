/*
 * Starts a WeChat or Alipay payment for an order and records, per user, the order id awaiting a
 * result in the private "payment-pending" preferences. launch checks consent, the current owner
 * and profile completeness, stores the id, then either sends a validated WeChat PayReq or runs an
 * Alipay PayTask on the model's network executor. Both paths report back by calling
 * model.changed("payment-return"): the Alipay task does so itself, and the WeChat path relies on
 * an outside caller invoking returned().
 */
package com.cysator.tinghua;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public final class NativePayments {
    private static IWXAPI wechat;

    /**
     * Gives out the API from the most recent WeChat launch, but only while consent is held. It is
     * null before any such launch.
     */
    public static IWXAPI wechat() {
        AppModel model = TinghuaApp.model();
        return model == null || !model.hasConsent() ? null : wechat;
    }

    /**
     * Returns the empty string when the user has no pending order.
     */
    static String pending(Context context, String user) {
        return context.getSharedPreferences("payment-pending", Context.MODE_PRIVATE).getString(user, "");
    }

    static void remember(Context context, String user, String id) {
        context.getSharedPreferences("payment-pending", Context.MODE_PRIVATE).edit().putString(user, id).apply();
    }

    static void forget(Context context, String user) {
        context.getSharedPreferences("payment-pending", Context.MODE_PRIVATE).edit().remove(user).apply();
    }

    static void launch(Activity activity, AppModel model, String user, String id, String mode, JSONObject data) throws Exception {
        if (!model.hasConsent()) throw new IllegalStateException("请先阅读并同意隐私政策。");
        if (!user.equals(model.owner()) || !model.profileComplete()) throw new IllegalStateException("账号已变化，请重新发起购买。");
        // The id is stored before any channel check, so an order whose launch then throws stays
        // recorded as pending.
        remember(activity, user, id);
        if (mode.equals("wechat")) {
            String appId = data.optString("appId");
            if (appId.isEmpty()) throw new IllegalStateException("微信支付参数尚未配置。");
            // A new API object is created on each WeChat launch and kept in the static field for
            // wechat().
            wechat = WXAPIFactory.createWXAPI(activity, appId, false);
            wechat.registerApp(appId);
            if (!wechat.isWXAppInstalled()) throw new IllegalStateException("请先安装微信；订单未支付，可改用可用的其他渠道。");
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = data.optString("partnerId");
            request.prepayId = data.optString("prepayId");
            request.packageValue = data.optString("packageValue");
            request.nonceStr = data.optString("nonceStr");
            request.timeStamp = data.optString("timeStamp");
            request.sign = data.optString("sign");
            // Rejects the request unless the package value is exactly "Sign=WXPay" and the
            // partner, prepay and sign fields are non-empty.
            if (!request.packageValue.equals("Sign=WXPay") || request.partnerId.isEmpty() || request.prepayId.isEmpty() || request.sign.isEmpty())
                throw new IllegalStateException("微信支付参数不完整，请重新发起。");
            if (!wechat.sendReq(request)) throw new IllegalStateException("微信未接受支付请求，请查询订单或稍后重试。");
            return;
        }
        if (!mode.equals("alipay")) throw new IllegalStateException("支付渠道暂不可用。");
        String order = data.optString("orderString");
        if (order.isEmpty()) throw new IllegalStateException("支付宝支付参数尚未配置。");
        // Exceptions from the payment call are swallowed, and the finally block signals a return
        // whatever the outcome. Consent is checked again because it may have been withdrawn before
        // the task runs.
        model.network.execute(() -> {
            try {
                if (model.hasConsent()) new PayTask(activity).payV2(order, true);
            } catch (Exception ignored) {
            } finally {
                model.changed("payment-return");
            }
        });
    }

    /**
     * Entry point for an outside caller to signal that a payment screen has returned; it does
     * nothing without a model or without consent.
     */
    public static void returned() {
        AppModel model = TinghuaApp.model();
        if (model != null && model.hasConsent()) model.changed("payment-return");
    }
}
