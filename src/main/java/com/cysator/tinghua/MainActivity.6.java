package com.cysator.tinghua;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int INK = Color.rgb(35, 62, 51);
    private static final int MUTED = Color.rgb(117, 130, 115);
    private static final int GREEN = Color.rgb(69, 107, 66);

    private AppModel model;
    private Dialog dialog;
    private String detail = "";
    private JSONObject paymentConfig = new JSONObject();
    private int productPage;
    private boolean paymentBusy;
    private boolean visible;

    private void showProducts(int requestedPage) {
        LinearLayout panel = sheet("个人音色会员");
        JSONArray products = AppModel.array(paymentConfig, "products");
        // count is at least 1, so the clamp below stays valid with no products; page 0 then has no
        // product and shows the "being configured" text. With 3 products, a request for page 5
        // gives page 2.
        int count = Math.max(1, products.length());
        int page = Math.max(0, Math.min(requestedPage, count - 1));
        // Kept so the payment callbacks re-render the same page the user was on.
        productPage = page;
        JSONObject entitlement = paymentConfig.optJSONObject("entitlement");
        boolean active = entitlement != null && entitlement.optBoolean("active");
        panel.addView(text(active ? "会员权益已确认开通。" : "个人音色可试听10个不同问题，公共音色免费。",
                13, MUTED));
        gap(panel, 12);
        JSONObject product = products.optJSONObject(page);
        if (product == null) {
            panel.addView(text("产品正在配置，暂时无法购买。", 16, INK));
        } else {
            panel.addView(title(product.optInt("months") + " 个月个人音色会员", 22));
            gap(panel, 8);
            // priceMinor is in minor units: 1990 is shown as ¥19.90.
            panel.addView(text(String.format(Locale.CHINA, "¥%.2f · 一次性购买，到期不自动续费",
                    product.optInt("priceMinor") / 100.0), 14, GREEN));
            gap(panel, 16);
            JSONObject android = paymentConfig.optJSONObject("android");
            Set<String> productChannels = AppModel.strings(AppModel.array(product, "channels"));
            String[] channels = {"wechat", "alipay"};
            for (String channel : channels) {
                // A channel is usable only if payments are enabled overall, the android block
                // enables that channel, and the product lists it.
                boolean enabled = paymentConfig.optBoolean("enabled") && android != null
                        && android.optBoolean(channel.equals("wechat") ? "wechatEnabled" : "alipayEnabled")
                        && productChannels.contains(channel);
                LeafButton payment = button(channel.equals("wechat") ? "微信支付" : "支付宝支付", true,
                        () -> payProduct(product, channel));
                // Disabled while an order is being created, to avoid a second order.
                payment.setEnabled(enabled && !paymentBusy);
                panel.addView(payment, fill(dp(48)));
                gap(panel, 8);
            }
            if (!paymentConfig.optBoolean("enabled")) {
                panel.addView(text("商户尚未配置，付款暂不可用。", 12, MUTED));
            }
        }
        gap(panel, 7);
        panel.addView(button("恢复并查询订单", false, () -> refreshOrder(true)), fill(dp(48)));
        dialogPaging(panel, page, count, () -> showProducts(page - 1), () -> showProducts(page + 1));
    }

    private void payProduct(JSONObject product, String channel) {
        // Guards against a confirm dialog opened before the busy flag was set.
        if (paymentBusy) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认会员购买")
                .setMessage(product.optInt("months") + "个月 · "
                        + String.format(Locale.CHINA, "¥%.2f", product.optInt("priceMinor") / 100.0)
                        + "\n一次性支付，不自动扣费。仅在支付服务端核验成功后开通权益。")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续支付", (confirmation, which) -> {
                    // Set busy and re-render before the request is sent, so both pay buttons show
                    // disabled while the order is being created.
                    paymentBusy = true;
                    showProducts(productPage);
                    AppModel.Stamp stamp = model.stamp();
                    // The stamp and the open dialog are captured before the request. The reply can
                    // then tell an account change apart from the product sheet being closed or
                    // replaced.
                    Dialog opened = dialog;
                    model.request("/api/payments/orders", ApiClient.json(
                            "productId", product.optString("id"),
                            "channel", channel,
                            "requestId", UUID.randomUUID().toString()), true, new AppModel.Result() {
                        @Override
                        public void success(JSONObject response) {
                            paymentBusy = false;
                            // The busy flag is cleared before this check, so a reply that arrives
                            // after an account change still unlocks the pay buttons, but its order
                            // is dropped.
                            if (!model.matches(stamp)) {
                                return;
                            }
                            String orderId = response.optString("orderId");
                            JSONObject payment = response.optJSONObject("payment");
                            if (orderId.isEmpty() || payment == null) {
                                toast("支付订单尚未确认，请稍后查询。");
                                return;
                            }
                            // The product sheet was closed meanwhile: keep the order for a later status query.
                            if (dialog != opened) {
                                // Stored under the owner captured at request time, not whoever is
                                // signed in now.
                                NativePayments.remember(MainActivity.this, stamp.owner, orderId);
                                toast("订单已创建，请重新打开会员页面查询；尚未发起付款。");
                                return;
                            }
                            try {
                                NativePayments.launch(MainActivity.this, model, stamp.owner,
                                        orderId, channel, payment);
                            } catch (Exception exception) {
                                toast(exception.getMessage());
                            }
                            // Re-render even after a launch error, so the buttons come back
                            // enabled now that paymentBusy is false.
                            showProducts(productPage);
                        }

                        @Override
                        public void failure(Exception exception) {
                            paymentBusy = false;
                            // Re-render only if the same sheet is still open. Otherwise
                            // showProducts would open the product sheet over whatever replaced it.
                            if (dialog == opened) {
                                showProducts(productPage);
                            }
                            toast(exception.getMessage());
                        }
                    });
                })
                .show();
    }

    private void refreshOrder(boolean revealStatus) {
        String owner = model.owner();
        // Pending orders are kept per owner.
        String orderId = NativePayments.pending(this, owner);
        if (owner.isEmpty()) {
            return;
        }
        // With no pending order, a services refresh alone picks up entitlements granted on the
        // server.
        if (orderId.isEmpty()) {
            if (revealStatus) {
                toast("本机没有待确认订单。登录后服务端已开通的会员会自动同步。");
            }
            model.refreshServices();
            return;
        }
        request("/api/payments/orders/status", ApiClient.json("orderId", orderId), status -> {
            // Upper-cased so state comparison ignores case.
            String state = status.optString("state").toUpperCase(Locale.ROOT);
            JSONObject entitlement = status.optJSONObject("entitlement");
            if (entitlement != null) {
                // Cached in paymentConfig so the next product sheet shows the entitlement as
                // active.
                try {
                    paymentConfig.put("entitlement", entitlement);
                } catch (Exception ignored) {
                }
            }
            if (state.equals("PAID")) {
                NativePayments.forget(this, owner);
                model.refreshServices();
                // A background check stays silent while the activity is not visible.
                if (!revealStatus && !visible) {
                    return;
                }
                boolean active = entitlement != null && entitlement.optBoolean("active");
                toast(active
                        ? "服务端已确认付款，会员权益已同步。"
                        : "订单已付款，当前会员权益已到期或尚待核验，请查看状态。");
            } else if (state.equals("REVOKED")) {
                // A revoked order is final, so it is forgotten like a paid one.
                NativePayments.forget(this, owner);
                model.refreshServices();
                if (!revealStatus) {
                    return;
                }
                toast("订单已撤销，会员状态以服务端当前权益为准。");
            } else if (state.equals("REFUND_REVIEW")) {
                // The pending order is kept, so later checks query it again.
                model.refreshServices();
                if (!revealStatus) {
                    return;
                }
                toast("订单退款状态待核对，请通过帮助与反馈或客服邮箱联系。");
            } else if (revealStatus) {
                toast("订单尚待服务端确认，未按客户端结果开通会员。");
            }
        });
    }

    private void settings() {
        LinearLayout panel = sheet("应用设置");
        String[] labels = {"使用设置", "协议与备案", "账号服务"};
        // Parallel to labels; each index pairs a label with its action.
        Runnable[] actions = {this::usageSettings, this::documentSettings, this::accountSettings};
        for (int index = 0; index < labels.length; index++) {
            panel.addView(button(labels[index], false, actions[index]), fill(dp(48)));
            gap(panel, 9);
        }
    }

    private void usageSettings() {
        LinearLayout panel = sheet("使用设置");
        panel.addView(button("消息通知", false, () -> reading("消息通知",
                "当前原生消息推送尚未启用，暂时无法开启。后台朗读的媒体通知仅用于正在播放的控制。")),
                fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("上次播放意外中断", false, MainActivity.this::pendingPlayback),
                fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("屏蔽的问题分类", false, () -> blockedCategories(0)), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("已屏蔽的发布者", false, () -> blockedAuthors(0)), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("检查更新", false, this::checkUpdate), fill(dp(48)));
    }

    private void documentSettings() {
        LinearLayout panel = sheet("协议与备案");
        panel.addView(button("用户注册协议", false, () -> policy("terms")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("隐私政策", false, () -> policy("privacy")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("声音授权说明", false, () -> policy("voice-authorization")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("ICP备案 闽ICP备2026021481号-1", false,
                () -> openExternal("https://beian.miit.gov.cn/")), fill(dp(48)));
        gap(panel, 8);
        panel.addView(text("APP备案资料正在准备，正式上架前须完成。", 12, MUTED));
    }

    private void accountSettings() {
        LinearLayout panel = sheet("账号服务");
        panel.addView(button(reviewAccount() ? "账号登录帮助" : "设置或重设登录密码",
                false, MainActivity.this::passwordSettings), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("帮助与反馈", false, MainActivity.this::feedback), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("我的反馈", false, MainActivity.this::feedbackHistory), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("客服与隐私联系", false, () -> openExternal("mailto:service@mail.example")),
                fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("退出登录", false, MainActivity.this::logout), fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("注销账号", false, MainActivity.this::deleteAccount), fill(dp(48)));
    }

    private void checkUpdate() {
        LinearLayout panel = sheet("检查更新");
        panel.addView(text("当前版本 0.8.2（805）", 16, INK));
        gap(panel, 12);
        panel.addView(text("纯原生版本正在开发与验收，尚未上架。正式发布后可从应用商店更新；当前没有可用的商店更新链接。", 13, MUTED));
        gap(panel, 16);
        LeafButton store = button("前往应用商店", true, () -> {});
        store.setEnabled(false);
        panel.addView(store, fill(dp(48)));
        gap(panel, 8);
        panel.addView(button("完成", false, MainActivity.this::closeDialog), fill(dp(48)));
    }

    private void blockCategory() {
        JSONObject question = model.currentQuestion;
        String category = question == null ? "" : question.optString("category");
        if (category.isEmpty()) {
            return;
        }
        // A set, so blocking a category that is already blocked sends an unchanged list.
        Set<String> blocked = AppModel.strings(AppModel.array(model.person(), "blockedCategories"));
        blocked.add(category);
        model.profile(ApiClient.json("blockedCategories", new JSONArray(blocked)),
                result(response -> toast("已屏蔽「" + category + "」，可在设置中恢复。")));
    }

    private void blockedCategories(int requestedPage) {
        ArrayList<String> categories = new ArrayList<>(AppModel.strings(
                AppModel.array(model.person(), "blockedCategories")));
        LinearLayout panel = sheet("屏蔽的问题分类");
        if (categories.isEmpty()) {
            panel.addView(text("暂时没有屏蔽的分类。", 14, MUTED));
            // No paging row is added when the list is empty.
            return;
        }
        int pageSize = 3;
        // Ceiling division: 7 categories at 3 per page gives 3 pages.
        int pages = (categories.size() + pageSize - 1) / pageSize;
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        for (int index = page * pageSize;
             index < Math.min(categories.size(), page * pageSize + pageSize);
             index++) {
            String category = categories.get(index);
            panel.addView(button("恢复 · " + category, false, () -> {
                // The whole remaining list is sent. Re-rendering the same page is safe because the
                // clamp moves back a page if this one emptied.
                categories.remove(category);
                model.profile(ApiClient.json("blockedCategories", new JSONArray(categories)),
                        result(response -> blockedCategories(page)));
            }), fill(dp(48)));
            gap(panel, 9);
        }
        dialogPaging(panel, page, pages, () -> blockedCategories(page - 1),
                () -> blockedCategories(page + 1));
    }

    private boolean liveUi() {
        // True only while the activity is shown and not finishing or destroyed.
        return visible && !isFinishing() && !isDestroyed();
    }

    private void refreshCommunityPage() {
        if (liveUi() && detail.startsWith("community:")) {
            render();
        }
    }

    private void blockedAuthors(int requestedPage) {
        LinearLayout panel = sheet("已屏蔽的发布者");
        Dialog opened = dialog;
        TextView loading = text("正在读取账号的屏蔽名单……", 13, MUTED);
        panel.addView(loading);
        // The reply body is not read here. The sheet is rebuilt from model.serverBlockedAuthors().
        model.communityRequest("list", ApiClient.json("scope", "latest"),
                new AppModel.Result() {
                    @Override
                    public void success(JSONObject response) {
                        // Dropped if the activity is gone or another sheet replaced this one.
                        if (!liveUi() || dialog != opened) {
                            return;
                        }
                        showBlockedAuthors(requestedPage);
                    }

                    @Override
                    public void failure(Exception exception) {
                        if (!liveUi() || dialog != opened) {
                            return;
                        }
                        loading.setText(String.format(Locale.CHINA,
                                "读取失败：%s", exception.getMessage()));
                        gap(panel, 10);
                        panel.addView(button("重新读取", false,
                                () -> blockedAuthors(requestedPage)), fill(dp(48)));
                    }
                });
    }

    private void showBlockedAuthors(int requestedPage) {
        JSONArray authors = model.serverBlockedAuthors();
        LinearLayout panel = sheet("已屏蔽的发布者");
        Dialog opened = dialog;
        AppModel.Stamp stamp = model.stamp();
        if (authors.length() == 0) {
            panel.addView(text("暂无屏蔽的发布者。名单保存在账号中，可在其他设备同步使用。",
                    13, MUTED));
            return;
        }
        // One author per page, so the page number is the author index. After an unblock shortens
        // the list, the clamp moves back a page.
        int page = Math.max(0, Math.min(requestedPage, authors.length() - 1));
        JSONObject author = authors.optJSONObject(page);
        if (author == null) {
            return;
        }
        panel.addView(text(author.optString("name", "问福用户"), 18, INK));
        gap(panel, 8);
        panel.addView(text("解除后，其他设备也可重新看到该发布者的公开提问。",
                13, MUTED));
        gap(panel, 12);
        // The real listener is set below, so the lambda can refer to unblock itself.
        LeafButton unblock = button("解除屏蔽", false, () -> {});
        panel.addView(unblock, fill(dp(48)));
        unblock.setOnClickListener(view -> {
            // Ignores taps after an account change, and repeat taps while a request is running.
            if (!model.matches(stamp) || !unblock.isEnabled()) {
                return;
            }
            unblock.setEnabled(false);
            model.communityRequest("block", ApiClient.json(
                            "authorId", author.optString("id"),
                            "enabled", false),
                    new AppModel.Result() {
                        @Override
                        public void success(JSONObject response) {
                            if (!liveUi()) {
                                return;
                            }
                            if (dialog == opened) {
                                showBlockedAuthors(page);
                            }
                            refreshCommunityPage();
                            toast("已解除账号屏蔽。");
                        }

                        @Override
                        public void failure(Exception exception) {
                            // Re-enabled even when the UI is not live, so a retry is possible
                            // later.
                            unblock.setEnabled(true);
                            if (liveUi()) {
                                toast(exception.getMessage());
                            }
                        }
                    });
        });
        dialogPaging(panel, page, authors.length(),
                () -> showBlockedAuthors(page - 1), () -> showBlockedAuthors(page + 1));
    }

    private void dialogPaging(LinearLayout panel, int page, int pages,
                              Runnable previous, Runnable next) {
        gap(panel, 12);
        LinearLayout paging = row();
        LeafButton back = button("上一页", false, previous);
        LeafButton forward = button("下一页", false, next);
        back.setEnabled(page > 0);
        // With a single page, both buttons are disabled and the indicator reads "1 / 1".
        forward.setEnabled(page + 1 < pages);
        paging.addView(back, weight(1, dp(48)));
        TextView indicator = text((page + 1) + " / " + pages, 12, MUTED);
        indicator.setGravity(Gravity.CENTER);
        paging.addView(indicator, weight(0.6F, dp(48)));
        paging.addView(forward, weight(1, dp(48)));
        panel.addView(paging);
    }

}
