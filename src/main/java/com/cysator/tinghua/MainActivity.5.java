package com.cysator.tinghua;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int INK = Color.rgb(35, 62, 51), MUTED = Color.rgb(117, 130, 115), GREEN = Color.rgb(69, 107, 66), PALE = Color.rgb(250, 251, 241);
    private AppModel model;
    private LinearLayout body;
    private String page = "home", detail = "";
    private Dialog dialog;
    private JSONObject paymentConfig = new JSONObject();
    private boolean visible;
    private boolean loginBusy;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> shownInvitations = new HashSet<>();
    private String invitationOwner = "";
    private long invitationEpoch = -1;
    private boolean invitationBusy;
    private LeafButton invitationAcceptButton;

    private void generateFamilyCode() {
        LinearLayout panel = sheet("生成家人邀请码");
        // Captures the sheet that is open now. Callbacks compare against it, so a late reply never
        // touches a sheet that was closed or replaced in the meantime.
        final Dialog requestDialog = dialog;
        panel.addView(text("请填写对方的称呼。生成后由对方填写六位邀请码，并主动同意绑定。", 13, MUTED)); gap(panel, 12);
        EditText nickname = field("家人称呼，例如爸爸、妈妈", 1, 12); panel.addView(nickname, fill(dp(50))); gap(panel, 12);
        LeafButton generate = button("生成邀请码", true, () -> {}); panel.addView(generate, fill(dp(48)));
        generate.setOnClickListener(v -> {
            String value = nickname.getText().toString().trim();
            if (value.isEmpty()) { toast("请填写家人称呼。"); return; }
            generate.setEnabled(false);
            model.request("/api/family/invite", ApiClient.json("nickname", value), true, new AppModel.Result() {
                // The casts to String and Number rely on FamilyInvitation.confirmed having
                // accepted both values. Minutes use integer division, so 600 seconds shows 10 and
                // 90 seconds shows 1.
                public void success(JSONObject invite) { if (dialog != requestDialog) return; Object code = invite.opt("code"), seconds = invite.opt("expiresIn"); if (!FamilyInvitation.confirmed(code, seconds)) { generate.setEnabled(true); toast("邀请码尚未确认，请重试。"); return; } LinearLayout ready = sheet("家人邀请码"); ready.addView(title((String) code, 32)); gap(ready, 12); ready.addView(text("请把邀请码告诉家人，由家人填写并主动同意。有效期 " + (((Number) seconds).longValue() / 60) + " 分钟。", 14, INK)); }
                public void failure(Exception error) { if (dialog == requestDialog) generate.setEnabled(true); toast(error.getMessage()); }
            });
        });
    }

    private void bindFamilyCode() {
        LinearLayout panel = sheet("同意并绑定家人");
        final Dialog requestDialog = dialog;
        panel.addView(text("请输入家人提供的六位邀请码。点击下方按钮表示同意绑定，并按已有授权共享个人音色。", 13, MUTED)); gap(panel, 12);
        EditText code = field("六位家人邀请码", 2, 6);
        // Keeps the typed invitation code out of saved view state, so it is not restored after the
        // activity is recreated.
        code.setSaveEnabled(false); panel.addView(code, fill(dp(50))); gap(panel, 12);
        LeafButton bind = button("同意并绑定", true, () -> {}); panel.addView(bind, fill(dp(48)));
        bind.setOnClickListener(v -> {
            String value = code.getText().toString();
            if (!FamilyInvitation.code(value)) { toast("请填写六位家人邀请码。"); return; }
            bind.setEnabled(false);
            model.request("/api/family/bind", ApiClient.json("code", value), true, new AppModel.Result() {
                public void success(JSONObject binding) {
                    if (dialog == requestDialog) closeDialog();
                    // The binding changes which voices are shared, so cached playback is
                    // invalidated before the model is resynced. This runs even if the sheet was
                    // already dismissed.
                    PlaybackService.invalidate(); model.sync(); model.refreshFamily(); model.refreshServices(); toast("已同意绑定。");
                }
                public void failure(Exception error) { if (dialog == requestDialog) bind.setEnabled(true); toast(error.getMessage()); }
            });
        });
    }

    private void inviteByPhone() {
        LinearLayout panel = sheet("手机号邀请家人");
        panel.addView(text("家人登录后需同意。已就绪子女音色会自动优先，也可以更换。", 13, MUTED)); gap(panel, 12);
        EditText nickname = field("家人称呼，例如爸爸、妈妈", 1, 12), phone = field("家人11位手机号", 3, 11); panel.addView(nickname, fill(dp(50))); gap(panel, 9); panel.addView(phone, fill(dp(50))); gap(panel, 14);
        LeafButton send = button("发送绑定邀请", true, () -> {}); panel.addView(send, fill(dp(48)));
        send.setOnClickListener(v -> {
            String name = nickname.getText().toString().trim(), value = phone.getText().toString().trim();
            // Accepts exactly 11 digits: a 1, then 3 to 9, then nine more digits.
            if (name.isEmpty() || !value.matches("1[3-9][0-9]{9}")) { toast("请填写称呼和正确的手机号。"); return; }
            send.setEnabled(false);
            model.request("/api/family/invite-by-phone", ApiClient.json("phone", value, "nickname", name), true, new AppModel.Result() { public void success(JSONObject result) { closeDialog(); model.refreshFamily(); toast("邀请已发送，等待家人登录并同意。"); } public void failure(Exception error) { send.setEnabled(true); toast(error.getMessage()); } });
        });
    }

    private void familyAction(String path, String key, String value) { request(path, ApiClient.json(key, value), result -> { model.sync(); model.refreshFamily(); toast("已保存。"); }); }

    // Resets invitation state whenever the signed-in owner or the auth epoch changes.
    private void syncInvitationSession() {
        String owner = model.owner();
        // Nothing to reset while both the owner and the auth epoch are unchanged.
        if (invitationOwner.equals(owner) && invitationEpoch == model.authEpoch) return;
        // A new session may see every invitation again. A request still pending from the old
        // session must not block it, and the old sheet's button is dropped.
        invitationOwner = owner; invitationEpoch = model.authEpoch; shownInvitations.clear(); invitationBusy = false; invitationAcceptButton = null;
    }

    private void acceptFamily(JSONObject invite, AppModel.Stamp stamp) {
        syncInvitationSession();
        // Only one accept runs at a time. The stamp taken when the invitation was shown must still
        // match, so a switch of account between showing and tapping is ignored.
        if (invitationBusy || model.owner().isEmpty() || !model.matches(stamp) || invite.optString("ownerId").isEmpty()) return;
        // Same ownerId:createdAt key as showInvitation uses, so this invitation is not offered
        // again.
        shownInvitations.add(invite.optString("ownerId") + ":" + invite.optString("createdAt"));
        invitationBusy = true;
        // Kept so a failure re-enables the button only if the same sheet is still open.
        Dialog current = dialog; LeafButton currentButton = invitationAcceptButton; if (currentButton != null) currentButton.setEnabled(false);
        PlaybackService.invalidate();
        model.request("/api/family/accept", ApiClient.json("ownerId", invite.optString("ownerId")), true, new AppModel.Result() {
            public void success(JSONObject accepted) {
                // A reply from an older session is dropped. invitationBusy is then cleared by
                // syncInvitationSession when the owner or epoch changes.
                if (!model.matches(stamp)) return;
                // Posted so the next pending invitation is checked after this callback has
                // returned.
                invitationBusy = false; if (dialog == current) closeDialog(); model.refreshServices(); refreshHome(); if (page.equals("family")) render(); toast(accepted.optBoolean("autoVoiceApplied") ? "已绑定并自动使用子女音色，可更换。" : "已同意绑定，音色就绪后可使用。"); main.post(() -> showInvitation());
            }
            public void failure(Exception error) { if (!model.matches(stamp)) return; invitationBusy = false; if (dialog == current && currentButton != null) currentButton.setEnabled(true); toast(error.getMessage()); main.post(() -> showInvitation()); }
        });
    }

    private void showInvitation() {
        syncInvitationSession();
        // Only offers an invitation while the activity is focused, signed in and consented, not
        // restoring or logging in, and showing no other dialog.
        if (!visible || !model.hasConsent() || model.owner().isEmpty() || model.restoring || loginBusy || invitationBusy || dialog != null || isFinishing() || isDestroyed() || !hasWindowFocus()) return;
        // Set.add returns false for keys already offered this session, so each invitation appears
        // at most once. Choosing 稍后 does not bring it back until the session resets. Only the
        // first new invitation is shown per call.
        for (int index = 0; index < model.pending.length(); index++) { JSONObject invite = model.pending.optJSONObject(index); if (invite == null || invite.optString("ownerId").isEmpty() || !shownInvitations.add(invite.optString("ownerId") + ":" + invite.optString("createdAt"))) continue; AppModel.Stamp ownerStamp = model.stamp(); LinearLayout panel = sheet(invite.optString("senderRelation", invite.optString("senderName", "家人")) + " 想与你绑定"); panel.addView(text("同意后自动使用已就绪子女音色，可在「更换声音」中更换。", 14, INK)); gap(panel, 18); LinearLayout actions = row(); actions.addView(button("稍后", false, this::closeDialog), weight(1, dp(48))); hgap(actions, 10); invitationAcceptButton = button("同意绑定", true, () -> acceptFamily(invite, ownerStamp)); actions.addView(invitationAcceptButton, weight(1, dp(48))); panel.addView(actions); return; }
    }

    private LinearLayout mineGrid() {
        LinearLayout grid = new LinearLayout(this) {
            // Fixed grid height, capped by the available height when it is bounded.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int ideal = dp(compact() ? 330 : 450), height = ideal;
                // Under UNSPECIFIED, for example inside a ScrollView, the grid keeps its ideal
                // height. Otherwise it shrinks to fit, so 450dp against a 400dp limit becomes
                // 400dp.
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) height = Math.min(height, MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        grid.setOrientation(LinearLayout.VERTICAL);
        return grid;
    }

    private void renderMine() {
        JSONObject person = model.person();
        LinearLayout profile = row(); profile.setPadding(dp(12), dp(9), dp(12), dp(9)); profile.setBackground(leaf(PALE, 9, 28)); TextView avatar = title(person.optString("name", "听").substring(0, 1), 22); avatar.setGravity(Gravity.CENTER); avatar.setTextColor(GREEN); avatar.setBackground(leaf(Color.rgb(228, 235, 215), 24, 7)); profile.addView(avatar, new LinearLayout.LayoutParams(dp(42), dp(42))); hgap(profile, 12); LinearLayout copy = column(); copy.addView(title(person.optString("name", "问福用户"), 20)); copy.addView(text(person.optString("phoneMasked") + "   " + (person.optString("gender").equals("male") ? "男" : "女"), 11, MUTED)); profile.addView(copy, weight(1, -2)); profile.addView(button("编辑", false, () -> { detail = "profile"; render(); }), new LinearLayout.LayoutParams(dp(70), dp(48))); body.addView(profile, fill(compact() ? dp(64) : dp(76))); gap(body, compact() ? 10 : 16);
        String[] labels = { "我的点赞", "我的收藏", "我的音色", "个人音色会员", "发布 AI 提问", "应用设置" }, icons = { "heart", "star", "music", "diamond", "pencil", "settings" };
        String[] notes = { model.likes.size() + " 条喜欢", model.favorites.size() + " 条珍藏", "用熟悉的声音相伴", model.voice.optBoolean("member") ? "已开通" : "查看会员", "分享一句好奇", "协议 · 反馈 · 更新" };
        Runnable[] targets = { () -> { detail = "likes"; render(); }, () -> { detail = "favorites"; render(); }, () -> navigate("voice"), this::membership, this::communityMenu, this::settings };
        // index = row * 2 + column maps the 3×2 grid onto the six arrays, so labels, icons, notes
        // and targets must stay six long and in the same order. The touch listener returns false
        // so the click still fires. Rows have zero height and weight 1 to split the grid height
        // equally.
        LinearLayout grid = mineGrid(); body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1)); for (int row = 0; row < 3; row++) { LinearLayout line = row(); for (int column = 0; column < 2; column++) { int index = row * 2 + column; LinearLayout item = column(); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(dp(12), dp(compact() ? 9 : 14), dp(10), dp(9)); item.setBackground(leaf(Color.rgb(250, 251, 240), column == 0 ? 9 : 28, column == 0 ? 28 : 9)); item.setClickable(true); item.setFocusable(true); item.setContentDescription(labels[index] + "，" + notes[index]); item.setOnClickListener(v -> targets[index].run()); item.setOnTouchListener((view, event) -> { float scale; if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { view.setAlpha(.78f); scale = .985f; } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { view.setAlpha(1f); scale = 1f; } else return false; view.setScaleX(scale); view.setScaleY(scale); return false; }); item.addView(iconView(icons[index], compact() ? 20 : 24)); gap(item, compact() ? 4 : 8); item.addView(text(labels[index], compact() ? 14 : 16, GREEN)); gap(item, compact() ? 3 : 7); item.addView(text(notes[index], 10, MUTED)); line.addView(item, weight(1, -1)); if (column == 0) hgap(line, 10); } grid.addView(line, new LinearLayout.LayoutParams(-1, 0, 1)); if (row < 2) gap(grid, 10); }
    }

    private void renderCollection(String mode) {
        heading("把喜欢的日常留下", mode.equals("likes") ? "我的点赞" : "我的收藏", () -> { detail = ""; render(); }, "返回");
        // Reverses a copy, so the list shows the model's order backwards without changing the
        // model's collection.
        ArrayList<String> ids = new ArrayList<>(mode.equals("likes") ? model.likes : model.favorites); Collections.reverse(ids); ScrollView scroll = new ScrollView(this); LinearLayout list = column(); scroll.addView(list); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); if (ids.isEmpty()) { list.addView(text("这里还空着", 18, MUTED)); gap(list, 14); list.addView(button("去听问题", false, () -> navigate("home"))); }
        // Ids whose question is not currently known to the model are skipped.
        for (String id : ids) { JSONObject question = model.question(id); if (question == null) continue; LinearLayout item = row(); item.addView(text(question.optString("text"), 15, INK), weight(1, -2)); hgap(item, 8); LeafButton remove = button("", false, () -> model.toggleRecord(mode, id)); remove.icon(mode.equals("likes") ? "heart" : "star", false, 22); remove.setSelected(true); remove.setContentDescription(mode.equals("likes") ? "取消点赞" : "取消收藏"); item.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48))); item.setPadding(0, dp(12), 0, dp(12)); list.addView(item); }
    }

    private void membership() {
        LinearLayout panel = sheet("个人音色会员"); TextView loading = text("正在读取会员产品与订单状态……", 14, MUTED); panel.addView(loading);
        final Dialog requestDialog = dialog;
        // On failure the sheet stays open with a disabled buy button and only offers to restore
        // and query orders.
        model.request("/api/payments/config", null, true, new AppModel.Result() { public void success(JSONObject result) { if (dialog != requestDialog) return; paymentConfig = result; showProducts(0); } public void failure(Exception error) { if (dialog != requestDialog) return; loading.setText("会员支付服务尚未完成配置，暂时无法购买。公共声音仍可免费使用。"); gap(panel, 12); LeafButton unavailable = button("支付暂不可用", true, () -> {}); unavailable.setEnabled(false); panel.addView(unavailable, fill(dp(48))); gap(panel, 8); panel.addView(button("恢复并查询订单", false, () -> refreshOrder(true)), fill(dp(48))); } });
    }
}
