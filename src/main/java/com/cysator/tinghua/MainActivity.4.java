package com.cysator.tinghua;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int INK = Color.rgb(35, 62, 51);
    private static final int MUTED = Color.rgb(117, 130, 115);
    private static final int PALE = Color.rgb(250, 251, 241);

    private AppModel model;
    private LinearLayout root;
    private LinearLayout body;
    private String page = "home";
    private String detail = "";
    private String phoneDraft = "";
    private String codeDraft = "";
    private boolean consentDraft;
    private String loginError = "";
    private boolean loginBusy;
    private int familyGroup;
    private LeafButton loginButton;
    private EditText passwordInput;
    private EditText codeInput;
    private EditText phoneInput;
    private boolean passwordMode, passwordAvailable, reviewPasswordAvailable, resetPasswordAfterOtp;
    private TextView loginStatus;
    private CheckBox loginConsent;
    private boolean codeBusy;
    private String challenge = "", challengePhone = "";
    private boolean promptSetupPending;
    private Dialog dialog;
    private final Set<String> shownInvitations = new HashSet<>();

    private void login() {
        if (loginBusy || codeBusy || phoneInput == null) return;
        boolean requestedPassword = passwordMode;
        String phoneValue = phoneInput.getText().toString();
        // Password mode passes the identity exactly as typed. Only the 11-digit phone in code mode
        // is trimmed.
        String phone = requestedPassword ? phoneValue : phoneValue.trim();
        if (!(requestedPassword
                ? PhoneLogin.passwordIdentity(phone, passwordAvailable, reviewPasswordAvailable)
                : PhoneLogin.phone(phone))) {
            toast(requestedPassword ? "请输入正确的手机号或可用账号。" : "请输入正确的11位手机号。");
            return;
        }
        if (!loginConsent.isChecked()) {
            toast("请先阅读并同意协议与隐私政策。");
            return;
        }
        // Consent is saved before any request. If saving fails, nothing is sent.
        if (!model.hasConsent() && !model.acceptPrivacy()) {
            toast("无法保存同意状态，请重试。");
            return;
        }
        if (model.restoring) {
            toast("正在恢复已有登录，请稍候。");
            return;
        }
        String secret = requestedPassword ? passwordInput.getText().toString() : codeInput.getText().toString().trim();
        boolean secretValid = requestedPassword
                ? PhoneLogin.passwordIdentity(phone, passwordAvailable, reviewPasswordAvailable) && PhoneLogin.password(secret)
                : PhoneLogin.code(secret);
        if (!secretValid) {
            toast(requestedPassword ? "请填写8–128个字符的密码。" : "请填写6位验证码。");
            return;
        }
        // Captured before the request so the success callback uses the mode at submit time, even
        // if passwordMode changes while the login is in flight.
        boolean codeSubmission = !requestedPassword;
        // Together with the guard at the top of login(), this blocks a second submit until a
        // callback clears the flag. It is set before refreshLoginModes() so the refresh sees the
        // busy state.
        loginBusy = true;
        refreshLoginModes();
        loginButton.setText("正在登录……");
        loginStatus.setText("");
        // The password field is emptied as soon as the request starts. The secret survives only in
        // the local variable handed to passwordLogin.
        if (passwordInput != null) passwordInput.setText("");
        AppModel.Result callback = new AppModel.Result() {
            public void success(JSONObject ignored) {
                loginBusy = false;
                loginError = "";
                codeDraft = "";
                phoneDraft = "";
                consentDraft = false;
                // With phoneInput null, login() returns at its first guard until a login form is
                // rendered again.
                passwordInput = null;
                codeInput = null;
                phoneInput = null;
                hideKeyboard();
                page = "home"; detail = "";
                // Cleared so invitations are shown afresh for the account that just signed in.
                shownInvitations.clear();
                // The setup prompt appears only after a code login that started from the "verify
                // by code" path in passwordSettings(), and only if the model then allows setting a
                // password.
                promptSetupPending = codeSubmission && model.canSetPassword()
                        && resetPasswordAfterOtp;
                resetPasswordAfterOtp = false;
                render();
                PlaybackService.recover(model);
            }

            public void failure(Exception error) {
                loginBusy = false;
                loginError = error.getMessage();
                render();
            }
        };
        if (requestedPassword) {
            model.passwordLogin(phone, secret, callback);
        } else {
            // The stored challenge is sent only for the phone it was issued to. Any other number
            // gets an empty challenge.
            model.login(phone, secret,
                    phone.equals(challengePhone) ? challenge : "", callback);
        }
    }

    private void passwordSettings() {
        if (reviewAccount()) {
            reading("账号密码", "此账号的登录密码由授权管理员维护，不使用手机号验证码修改。");
            return;
        }
        // A session that may already set a password skips the verification sheet.
        if (model.canSetPassword()) { passwordSetup(false); return; }
        LinearLayout layout = sheet("设置或重设登录密码");
        layout.addView(text("为保护账号，设置密码需要先验证手机号。当前保存的登录状态不能直接用于设置密码。",
                14, INK));
        gap(layout, 14);
        layout.addView(button("退出并用验证码验证", true, () -> {
            // Set before logout so the next successful code login opens password setup.
            // passwordMode is cleared so the code form is shown.
            resetPasswordAfterOtp = true;
            passwordMode = false;
            promptSetupPending = false;
            closeDialog(); model.logout(false); render();
        }), fill(dp(52))); gap(layout, 8);
        layout.addView(button("暂不修改", false, this::closeDialog), fill(dp(48)));
    }

    private void showRequestedPasswordSetup() {
        if (promptSetupPending && model.canSetPassword()) {
            // Cleared first so the prompt shows only once.
            promptSetupPending = false;
            passwordSetup(false);
        }
    }

    private void passwordSetup(boolean firstTime) {
        if (!model.canSetPassword()) {
            toast("验证码验证已过期，请重新用验证码登录。");
            return;
        }
        LinearLayout layout = sheet(
                model.person().optBoolean("hasPassword") ? "重设登录密码" : "设置登录密码");
        // Taken right after sheet() opens this dialog. The callbacks compare against it so a late
        // response cannot close, or re-enable a button on, a dialog that replaced this one.
        Dialog current = dialog;
        layout.addView(text("以后可以使用手机号和密码登录。密码需8–128个字符，本机不会保存密码。修改成功后其他设备需重新登录。", 13, MUTED));
        gap(layout, 12);
        EditText first = passwordField("新密码，8–128个字符");
        EditText second = passwordField("再输入一次新密码");
        layout.addView(first, fill(dp(50))); gap(layout, 9);
        layout.addView(second, fill(dp(50))); gap(layout, 12);
        // The no-op action is replaced below, because the real handler needs the field and button
        // references created here.
        LeafButton save = button("保存密码", true, () -> {});
        layout.addView(save, fill(dp(52))); gap(layout, 8);
        layout.addView(button(firstTime ? "以后再设置" : "取消", false, () -> {
            first.setText(""); second.setText(""); closeDialog();
        }), fill(dp(48)));
        // Both fields are wiped however the dialog closes, including back press and outside touch.
        current.setOnDismissListener(ignored -> {
            first.setText(""); second.setText(""); dialogDismissed(current);
        });
        save.setOnClickListener(ignored -> {
            String password = first.getText().toString();
            if (!PhoneLogin.confirmation(password, second.getText().toString())) {
                toast("密码需8–128个字符，且两次输入一致。");
                return;
            }
            // Fields are wiped before the request, and the button stays disabled unless the
            // request fails while this dialog is still open.
            first.setText(""); second.setText("");
            save.setEnabled(false);
            model.setPassword(password, new AppModel.Result() {
                public void success(JSONObject ignored) {
                    if (dialog == current) closeDialog();
                    toast("密码已保存，可使用手机号和密码登录。");
                }
                public void failure(Exception error) {
                    if (dialog == current) save.setEnabled(true);
                    toast(error.getMessage());
                }
            });
        });
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    private void renderProfile(boolean onboarding) {
        body = column(); body.setPadding(dp(22), dp(22), dp(22), dp(16));
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        renderProfileFields(onboarding);
    }

    private void renderProfileFields(boolean onboarding) {
        heading(onboarding ? "让我们认识一下" : "把称呼留给熟悉的人",
                onboarding ? "欢迎来到问福" : "个人资料", () -> {
                    if (onboarding) logout(); else { detail = ""; render(); }
                }, onboarding ? "退出" : "返回");
        EditText name = field("请输入姓名", InputType.TYPE_CLASS_TEXT, 20);
        if (!onboarding) name.setText(model.person().optString("name"));
        body.addView(name, fill(dp(52))); gap(body, 12);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton male = new RadioButton(this);
        RadioButton female = new RadioButton(this);
        male.setText("男"); female.setText("女");
        male.setId(View.generateViewId()); female.setId(View.generateViewId());
        group.addView(male, weight(1, dp(48))); group.addView(female, weight(1, dp(48)));
        String current = model.person().optString("gender");
        if (current.equals("male")) male.setChecked(true);
        else if (current.equals("female")) female.setChecked(true);
        body.addView(group); gap(body, 12);
        LeafButton save = button(onboarding ? "保存并开始" : "保存资料", true, () -> {});
        save.setOnClickListener(v -> {
            String nickname = name.getText().toString().trim();
            if (nickname.isEmpty() || !(male.isChecked() || female.isChecked())) {
                toast("请填写姓名并选择性别。"); return;
            }
            save.setEnabled(false);
            // onboardingPending is always sent as false, so any successful save ends onboarding.
            model.profile(ApiClient.json("name", nickname,
                    "gender", male.isChecked() ? "male" : "female",
                    "onboardingPending", false), new AppModel.Result() {
                public void success(JSONObject ignored) {
                    hideKeyboard();
                    // Onboarding returns to home. Editing returns to the "mine" page.
                    detail = ""; page = onboarding ? "home" : "mine"; render();
                    model.refreshFamily(); toast("个人资料已保存。");
                }
                public void failure(Exception error) {
                    save.setEnabled(true); toast(error.getMessage());
                }
            });
        });
        body.addView(save, fill(dp(52)));
    }

    private void renderFamily() {
        // Captured at render time and handed to acceptFamily, so accepting refers to the state the
        // list was drawn from.
        AppModel.Stamp stamp = model.stamp();
        heading("让熟悉的声音相伴", "家庭", this::invite, "绑定家人");
        String[] tabs = {"我的家人", "家人音色", "收到邀请", "已发邀请"};
        LinearLayout tabRow = row();
        for (int i = 0; i < tabs.length; i++) {
            // value copies i because the lambda needs an effectively final index.
            String tab = tabs[i]; boolean active = familyGroup == i; int value = i;
            LeafButton button = button(tab, active, () -> { familyGroup = value; render(); });
            button.setTextSize(10); tabRow.addView(button, weight(1, dp(48)));
            if (i < tabs.length - 1) hgap(tabRow, 3);
        }
        body.addView(tabRow); gap(body, 10);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(4));
        LinearLayout list = column();
        list.setPadding(dp(14), dp(14), dp(14), dp(14));
        list.setBackground(leaf(PALE, 10, 32));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // familyGroup must stay in 0–3. The values map to asOwner, asMember, received and sent,
        // and it also indexes tabs.
        JSONArray items = familyGroup == 0 ? AppModel.array(model.family, "asOwner")
                : familyGroup == 1 ? AppModel.array(model.family, "asMember")
                : familyGroup == 2 ? model.pending : model.sent;
        if (items.length() == 0) {
            TextView empty = title(tabs[familyGroup], 22);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty); gap(list, 18);
            list.addView(text(familyGroup == 0 ? "邀请家人登录并同意，分享你的音色。"
                    : familyGroup == 1 ? "家人录好音色并与你绑定后，会显示在这里。"
                    : familyGroup == 2 ? "暂时没有收到的邀请。"
                    : "暂时没有已发出的邀请。", 13, MUTED));
            gap(list, 12); list.addView(button("重新连接", false, model::refreshFamily), fill(dp(48)));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a card.
            if (item == null) continue;
            LinearLayout card = column();
            card.setPadding(dp(4), dp(9), dp(4), dp(12));
            // A received invitation's title falls back from senderRelation to senderName to "家人".
            card.addView(title(familyGroup == 2
                    ? item.optString("senderRelation", item.optString("senderName", "家人"))
                    : item.optString("nickname", "家人"), 21));
            gap(card, 6);
            card.addView(text(familyGroup == 0 ? "家人可选择我的音色"
                    : familyGroup == 1 ? (item.optBoolean("voiceReady")
                    ? "可以使用家人的音色" : "家人还未录制音色")
                    : familyGroup == 2
                    ? item.optString("senderName", "家人") + " 邀请与你绑定"
                    : (item.optBoolean("registered")
                    ? "等待对方同意" : "等待家人登录"), 12, MUTED));
            gap(card, 10);
            LinearLayout actions = row();
            if (familyGroup == 2) {
                actions.addView(button("同意", true, () -> acceptFamily(item, stamp)),
                        weight(1, dp(48))); hgap(actions, 8);
                actions.addView(button("忽略", false,
                        () -> familyAction("/api/family/decline",
                                "ownerId", item.optString("ownerId"))), weight(1, dp(48)));
            } else {
                actions.addView(button(familyGroup == 3 ? "撤回" : "解除", false, () -> {
                    // Rows from the owner list (0) and sent invitations (3) are keyed by memberId.
                    // Member rows (1) use ownerId.
                    String id = item.optString(familyGroup == 0 || familyGroup == 3
                            ? "memberId" : "ownerId");
                    if (familyGroup == 3) familyAction("/api/family/cancel-invite", "memberId", id);
                    else new AlertDialog.Builder(this).setTitle("解除家庭绑定？")
                            .setMessage("不再共享个人音色，各自问题记录保留。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("解除", (d, w) -> {
                                // Playback is invalidated before the unbind request is sent,
                                // whether or not the unbind succeeds.
                                PlaybackService.invalidate();
                                familyAction("/api/family/unbind", "otherId", id);
                            }).show();
                }), weight(1, dp(48)));
            }
            card.addView(actions); list.addView(card, fill(-2));
            if (i < items.length() - 1) {
                gap(list, 8); View divider = new View(this);
                divider.setBackgroundColor(Color.rgb(220, 226, 206));
                list.addView(divider, fill(dp(1))); gap(list, 8);
            }
        }
    }

    private boolean reviewAccount() {
        // Only an authMode of exactly "review" counts. A missing field gives "" and a normal
        // account.
        return "review".equals(model.person().optString("authMode"));
    }

    private void invite() {
        LinearLayout layout = sheet("绑定家人");
        layout.addView(text(reviewAccount()
                ? "使用邀请码添加家人。此账号只能与同一授权范围内的账号绑定。"
                : "可生成邀请码给家人，或填写家人提供的邀请码；绑定前需主动同意。", 13, MUTED));
        gap(layout, 14);
        layout.addView(button("生成邀请码", true, this::generateFamilyCode), fill(dp(48)));
        gap(layout, 8);
        layout.addView(button("填写邀请码并绑定", false, this::bindFamilyCode), fill(dp(48)));
        // Review accounts can bind only by invitation code, so the phone option is hidden.
        if (!reviewAccount()) {
            gap(layout, 8);
            layout.addView(button("通过手机号发送邀请", false, this::inviteByPhone), fill(dp(48)));
        }
    }

}
