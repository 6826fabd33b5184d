package com.cysator.tinghua;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.UUID;
import org.json.JSONObject;

public final class MainActivity extends Activity implements AppModel.Listener {
    private static final int INK = Color.rgb(35, 62, 51);
    private static final int MUTED = Color.rgb(117, 130, 115);

    private long authStatusRevision;
    private boolean codeBusy;
    private LeafButton codeButton;
    private EditText codeInput;
    private boolean consentDraft;
    private long cooldownUntil;
    private LoginBackground loginBackground;
    private boolean loginBusy;
    private LeafButton loginButton;
    private CheckBox loginConsent;
    private LeafButton loginRetryButton;
    private TextView loginStatus;
    private AppModel model;
    private LeafButton otpModeButton;
    private boolean passwordAvailable;
    private EditText passwordInput;
    private boolean passwordMode;
    private LeafButton passwordModeButton;
    private EditText phoneInput;
    private boolean resetPasswordAfterOtp;
    private boolean reviewPasswordAvailable;
    private LinearLayout root;
    private boolean visible;
    private String phoneDraft = "";
    private String codeDraft = "";
    private String loginError = "";
    private String challenge = "";
    private String challengePhone = "";
    private String codeRequestId = "";
    private String codeRequestPhone = "";
    private final Handler main = new Handler(Looper.getMainLooper());

    private void renderSessionRetry() {
        // Nulling the inputs marks the login form as gone, which makes pending auth-status
        // successes return early.
        passwordInput = null;
        codeInput = null;
        phoneInput = null;
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.addView(column, fill(-1));
        column.addView(title("问福", 38));
        gap(column, 20);
        column.addView(text("已有登录状态已保留。暂时无法连接服务，请重新连接。", 15, MUTED));
        gap(column, 20);
        column.addView(button("重新连接", true, model::restore), fill(dp(52)));
        gap(column, 10);
        column.addView(button("切换账号", false, () -> {
            // Signs out, then returns to code mode before showing the login form.
            model.logout(false);
            passwordMode = false;
            render();
        }), fill(dp(48)));
    }

    /**
     * Mode buttons are only created for the current mode. Resetting them lets refreshLoginModes
     * skip the ones not shown.
     */
    private void renderLogin() {
        loginRetryButton = null;
        passwordModeButton = null;
        otpModeButton = null;
        LoginBackground background = new LoginBackground(this);
        loginBackground = background;
        root.addView(background, fill(-1));

        TextView brand = title("问福", 21);
        brand.setTextColor(Color.WHITE);
        brand.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        brandParams.setMargins(dp(20), dp(24), dp(20), 0);
        background.addView(brand, brandParams);

        ScrollView panelScroll = new ScrollView(this);
        panelScroll.setFillViewport(false);
        panelScroll.setClipToOutline(true);
        panelScroll.setBackground(loginGlass(0x10FFFFFF, 0x61FFFFFF, 24));
        panelScroll.setElevation(0);
        panelScroll.setVerticalScrollBarEnabled(false);
        LinearLayout panel = column();
        int panelPadding = 14;
        panel.setPadding(dp(panelPadding), dp(panelPadding), dp(panelPadding), dp(panelPadding));
        panelScroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                dp(290), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        panelParams.setMargins(dp(56), dp(12), dp(20), dp(26));
        background.addView(panelScroll, panelParams);
        // One-element array so the lambdas can update the inset they share.
        int[] imeBottomInset = new int[]{0};
        // Fits the panel to the available width and to the space above the keyboard.
        Runnable adaptPanel = () -> {
            // Skip until the background has real bounds; before the first layout the sizes are 0.
            if (background.getWidth() <= 0 || background.getHeight() <= 0) {
                return;
            }
            int adaptivePadding = background.getWidth() < dp(359) ? 10 : 14;
            panel.setPadding(dp(adaptivePadding), dp(adaptivePadding),
                    dp(adaptivePadding), dp(adaptivePadding));
            // 76dp is the 56dp left plus 20dp right margin. A 320dp-wide screen gives min(290,
            // 244) = 244dp. The floor of 1 px keeps the spec valid on tiny widths.
            int maxWidth = Math.max(1, Math.min(dp(290),
                    background.getWidth() - dp(76)));
            int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth,
                    View.MeasureSpec.EXACTLY);
            // UNSPECIFIED height measures the full content, which is then capped to the room left
            // by the margins.
            int heightMeasure = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            panel.measure(widthMeasure, heightMeasure);
            int bottom = dp(26) + imeBottomInset[0];
            int maxHeight = background.getHeight() - bottom - dp(12);
            // Shorter content keeps its own height; taller content is clipped to maxHeight and
            // scrolls inside panelScroll.
            int targetHeight = Math.max(1, Math.min(
                    panel.getMeasuredHeight(), maxHeight));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panelScroll.getLayoutParams();
            // Only reassign when something changed: setLayoutParams requests a new layout, which
            // fires both layout listeners and runs this block again, so an unconditional call
            // would keep re-laying out the panel.
            if (params.width != maxWidth || params.height != targetHeight || params.bottomMargin != bottom) {
                params.width = maxWidth;
                params.height = targetHeight;
                params.bottomMargin = bottom;
                panelScroll.setLayoutParams(params);
            }
        };
        background.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> adaptPanel.run());
        panel.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> adaptPanel.run());
        // Below API 30 no insets listener is set, so imeBottomInset stays 0 and the panel ignores
        // the keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            background.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets navigation = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                // The ime inset includes the system bar below it, so only the part above the bars
                // is added to the margin. For example, ime 900 px and bars 48 px give 852 px; a
                // hidden keyboard gives 0 - 48, clamped to 0.
                imeBottomInset[0] = Math.max(0, keyboard.bottom - navigation.bottom);
                panelScroll.post(adaptPanel);
                return insets;
            });
            background.requestApplyInsets();
        }

        // Password mode takes a phone or account name up to 47 chars. The visible-password
        // variation turns off suggestions while keeping the text readable. Code mode takes an
        // 11-digit phone keypad entry.
        phoneInput = passwordMode
                ? field("手机号或账号", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 47)
                : field("请输入手机号", InputType.TYPE_CLASS_PHONE, 11);
        loginFieldStyle(phoneInput, false);
        phoneInput.setText(phoneDraft);
        panel.addView(phoneInput, fill(dp(44)));
        gap(panel, 8);
        passwordInput = null;
        codeInput = null;
        codeButton = null;
        if (passwordMode) {
            passwordInput = passwordField("登录密码");
            loginFieldStyle(passwordInput, false);
            panel.addView(passwordInput, fill(dp(44)));
        } else {
            LinearLayout code = row();
            codeInput = field("6位验证码", InputType.TYPE_CLASS_NUMBER, 6);
            loginFieldStyle(codeInput, true);
            // Not restored from saved state; the field is refilled from codeDraft on each render.
            codeInput.setSaveEnabled(false);
            codeInput.setText(codeDraft);
            code.addView(codeInput, weight(1, dp(44)));
            hgap(code, 6);
            codeButton = loginControl("获取验证码", false, this::sendCode);
            codeButton.setTextSize(12);
            codeButton.setPadding(dp(4), 0, dp(4), 0);
            // Screen width in dp is pixels divided by density; below 359dp the button shrinks to
            // 94dp.
            int codeButtonWidth = getResources().getDisplayMetrics().widthPixels
                    / getResources().getDisplayMetrics().density < 359 ? 94 : 100;
            code.addView(codeButton, new LinearLayout.LayoutParams(dp(codeButtonWidth), dp(44)));
            panel.addView(code);
            if (resetPasswordAfterOtp) {
                gap(panel, 8);
                panel.addView(loginCopy("验证手机号并登录后，可设置或重设密码。", 12));
            }
        }
        gap(panel, 8);

        LinearLayout consentRow = row();
        loginConsent = new CheckBox(this);
        loginConsent.setText("");
        loginConsent.setContentDescription("同意用户注册协议与隐私政策");
        loginConsent.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        loginConsent.setChecked(consentDraft);
        loginConsent.setMinHeight(dp(44));
        loginConsent.setMinWidth(dp(44));
        loginConsent.setPadding(0, 0, 0, 0);
        consentRow.addView(loginConsent, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout consent = column();
        consent.addView(loginCopy("我已阅读并同意", 12));
        LinearLayout consentLinks = row();
        LeafButton terms = loginTextLink("《用户注册协议》", () -> policy("terms"));
        LeafButton privacy = loginTextLink("《隐私政策》", () -> policy("privacy"));
        terms.setTextSize(12);
        privacy.setTextSize(12);
        terms.setPadding(0, 0, 0, 0);
        privacy.setPadding(0, 0, 0, 0);
        consentLinks.addView(terms, weight(1.1f, dp(44)));
        consentLinks.addView(privacy, weight(1f, dp(44)));
        consent.addView(consentLinks);
        consentRow.addView(consent, weight(1, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(consentRow);

        // A local login error takes priority over the model's error.
        loginStatus = loginCopy(loginError.isEmpty() ? model.error : loginError, 12);
        loginStatus.setVisibility(loginStatus.length() == 0 ? View.GONE : View.VISIBLE);
        loginStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Empty status text collapses the line, and the panel height is refitted either
                // way.
                loginStatus.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
                panelScroll.post(adaptPanel);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        panel.addView(loginStatus);
        gap(panel, 8);
        loginButton = loginControl("登录", true, this::login);
        loginButton.setTextSize(16);
        panel.addView(loginButton, fill(dp(44)));
        LinearLayout modeRow = row();
        LeafButton switchMode;
        if (passwordMode) {
            otpModeButton = loginTextLink("验证码登录", () -> switchLoginMode(false));
            modeRow.addView(otpModeButton, weight(1, dp(44)));
            // Forgot password goes through code login with a hint to set the password afterwards.
            switchMode = loginTextLink("忘记密码", () -> {
                resetPasswordAfterOtp = true;
                switchLoginMode(false);
            });
        } else {
            switchMode = loginTextLink("密码登录", () -> switchLoginMode(true));
            passwordModeButton = switchMode;
        }
        modeRow.addView(switchMode, weight(1, dp(44)));
        panel.addView(modeRow);
        loginRetryButton = loginTextLink("重试登录服务", this::refreshAuthStatus);
        loginRetryButton.setVisibility(View.GONE);
        panel.addView(loginRetryButton, fill(dp(44)));

        TextView icp = loginCopy("闽ICP备2026021481号-1", 11);
        icp.setGravity(Gravity.CENTER);
        icp.setOnClickListener(value -> openExternal("https://beian.miit.gov.cn/"));
        panel.addView(icp, fill(dp(28)));
        // Attached only after setChecked(consentDraft), so restoring the draft checkbox state does
        // not call acceptPrivacy again.
        loginConsent.setOnCheckedChangeListener((value, checked) -> loginConsentChanged(checked));
        // Run after every control exists, so enabled states, the countdown and the status query
        // apply to this form.
        refreshLoginModes();
        refreshCode();
        refreshAuthStatus();
        panelScroll.post(adaptPanel);
        // The video only plays while the activity is visible.
        if (visible) {
            background.resumeVideo();
        }
    }

    private void loginConsentChanged(boolean checked) {
        consentDraft = checked;
        // If storing consent fails, the box is unticked again. That re-enters this listener with
        // false, which only clears consentDraft.
        if (checked && !model.hasConsent() && !model.acceptPrivacy()) {
            consentDraft = false;
            loginConsent.setChecked(false);
            toast("无法保存同意状态，请重试。");
        } else if (checked && model.hasConsent()) {
            refreshAuthStatus();
        }
    }

    /**
     * Translucent rounded panel with a 1dp outline; radius is in dp.
     */
    private GradientDrawable loginGlass(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView loginCopy(String value, int size) {
        TextView view = text(value, size, Color.WHITE);
        view.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        return view;
    }

    private LeafButton loginControl(String label, boolean primary, Runnable action) {
        LeafButton button = button(label, primary, action);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        // The white mask limits the ripple to the rounded glass shape; its colour is not drawn.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x2EFFFFFF),
                loginGlass(primary ? 0x1FFFFFFF : 0x14FFFFFF, 0x59FFFFFF, 14),
                loginGlass(Color.WHITE, 0, 14)));
        return button;
    }

    private LeafButton loginTextLink(String label, Runnable action) {
        LeafButton button = loginControl(label, false, action);
        button.setTextSize(13);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x2EFFFFFF),
                new ColorDrawable(Color.TRANSPARENT),
                loginGlass(Color.WHITE, 0, 10)));
        return button;
    }

    private void loginFieldStyle(EditText field, boolean code) {
        field.setTextSize(16);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(0xE0FFFFFF);
        field.setPadding(dp(code ? 8 : 12), 0, dp(code ? 8 : 12), 0);
        field.setShadowLayer(dp(3), 0, dp(1), 0x80000000);
        StateListDrawable background = new StateListDrawable();
        // The focused state goes first; the empty state set matches everything, so it must stay
        // last as the default.
        background.addState(new int[]{android.R.attr.state_focused},
                loginGlass(0x14FFFFFF, 0xD9FFFFFF, 14));
        background.addState(new int[]{}, loginGlass(0x14FFFFFF, 0x59FFFFFF, 14));
        field.setBackground(background);
    }

    private EditText passwordField(String hint) {
        EditText field = field(hint, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        field.setSaveEnabled(false);
        // A password is a credential; keep it out of Android's autofill services.
        if (Build.VERSION.SDK_INT >= 26) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        return field;
    }

    private void switchLoginMode(boolean wantPassword) {
        // The mode cannot change while a code or login request is in flight.
        if (loginBusy || codeBusy) {
            return;
        }
        // The block only applies once consent exists; before that the status was never queried, so
        // the switch is allowed.
        if (wantPassword && model.hasConsent()
                && !passwordAvailable && !reviewPasswordAvailable) {
            toast("密码登录暂未就绪，可先使用验证码登录。");
            return;
        }
        if (passwordInput != null) {
            // Clear the typed password before the form is rebuilt.
            passwordInput.setText("");
        }
        passwordMode = wantPassword;
        loginError = "";
        render();
    }

    private void refreshLoginModes() {
        if (passwordModeButton != null) {
            passwordModeButton.setEnabled((!model.hasConsent() || passwordAvailable || reviewPasswordAvailable) && !loginBusy && !codeBusy);
        }
        if (otpModeButton != null) {
            otpModeButton.setEnabled(!loginBusy && !codeBusy);
        }
        if (loginButton != null) {
            // In password mode, login stays disabled until the server reports a password mode as
            // available.
            loginButton.setEnabled(!loginBusy && !codeBusy && (!passwordMode || passwordAvailable || reviewPasswordAvailable));
        }
        if (loginRetryButton != null) {
            // The retry link appears only when the status answered with no password mode, or
            // failed, after consent.
            loginRetryButton.setVisibility(
                    model.hasConsent() && !passwordAvailable
                            && !reviewPasswordAvailable && !loginBusy && !codeBusy
                            ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshAuthStatus() {
        // Status is only queried once consent is stored and no owner is signed in.
        if (!model.hasConsent() || !model.owner().isEmpty()) {
            return;
        }
        // Each call bumps the revision, so only the newest request's answer is applied. The epoch
        // snapshot also drops answers that arrive after the auth epoch changes.
        long revision = ++authStatusRevision;
        long epoch = model.authEpoch;
        model.request("/api/auth/status", null, false, new AppModel.Result() {
            @Override public void success(JSONObject value) {
                // phoneInput is null while the session-retry screen is shown, so a late answer
                // leaves it alone.
                if (epoch != model.authEpoch || revision != authStatusRevision || phoneInput == null) {
                    return;
                }
                // Each flag needs a strict true and an exact match of passwordLegalVersion; any
                // other version leaves password login off.
                passwordAvailable = PhoneLogin.strictTrue(value.opt("passwordAvailable"))
                        && "2026-10-02".equals(value.opt("passwordLegalVersion"));
                reviewPasswordAvailable = PhoneLogin.strictTrue(
                        value.opt("reviewPasswordAvailable"))
                        && "2026-10-02".equals(value.opt("passwordLegalVersion"));
                refreshLoginModes();
                if (passwordMode && !passwordAvailable
                        && !reviewPasswordAvailable && loginStatus != null) {
                    loginStatus.setText("密码登录暂时不可用，请切换验证码登录。");
                }
            }

            @Override public void failure(Exception error) {
                if (epoch != model.authEpoch || revision != authStatusRevision) {
                    return;
                }
                passwordAvailable = false;
                reviewPasswordAvailable = false;
                refreshLoginModes();
                if (passwordMode && loginStatus != null) {
                    loginStatus.setText("暂时无法确认密码登录服务，请重新检查或使用验证码。");
                }
            }
        });
    }

    /**
     * Length filter caps typed and pasted text at the given count.
     */
    private EditText field(String hint, int inputType, int length) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setTextSize(15);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(leaf(Color.rgb(252, 252, 244), 16, 6));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        return input;
    }

    private void refreshCode() {
        if (codeButton == null) {
            return;
        }
        // Rounds the remaining milliseconds up to whole seconds: 1500 ms shows 2, 1 ms shows 1.
        // Zero or negative remainders clamp to 0, which re-enables the button.
        long seconds = Math.max(0, (cooldownUntil - NativeDiagnostics.now() + 999) / 1000);
        codeButton.setEnabled(!codeBusy && !loginBusy && seconds == 0);
        codeButton.setText(codeBusy ? "正在发送……" : seconds > 0 ? seconds + "秒后重发" : "获取验证码");
        if (seconds > 0) {
            // Keeps ticking once a second until the countdown reaches 0, then stops reposting.
            main.postDelayed(this::refreshCode, 1000);
        }
    }

    private void sendCode() {
        // Ignores taps while a request is running or during the resend cooldown.
        if (codeBusy || loginBusy || NativeDiagnostics.now() < cooldownUntil) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        // Eleven digits: a 1, then 3 to 9, then nine more, e.g. 13812345678.
        if (!phone.matches("1[3-9][0-9]{9}")) {
            toast("请输入正确的11位手机号。");
            return;
        }
        if (!loginConsent.isChecked()) {
            toast("请先阅读并同意协议与隐私政策。");
            return;
        }
        // Consent must be stored before any code request is sent.
        if (!model.hasConsent() && !model.acceptPrivacy()) {
            toast("无法保存同意状态，请重试。");
            return;
        }
        if (model.restoring) {
            toast("正在恢复已有登录，请稍候。");
            return;
        }
        // Marking busy before the request disables the button and shows the sending label at once.
        codeBusy = true;
        refreshCode();
        // A retry keeps the same id while the phone is unchanged.
        if (!phone.equals(codeRequestPhone)) {
            codeRequestPhone = phone;
            codeRequestId = UUID.randomUUID().toString();
        }
        long epoch = model.authEpoch;
        model.request("/api/auth/code", ApiClient.json("phone", phone,
                "requestId", codeRequestId), false, new AppModel.Result() {
            @Override public void success(JSONObject value) {
                // Answers from an earlier auth epoch are ignored.
                if (epoch != model.authEpoch) {
                    return;
                }
                codeBusy = false;
                challenge = value.optString("challengeId");
                challengePhone = phone;
                // retryAfter is in seconds, defaults to 60 and is never below 1; 45 gives 45000
                // ms. The 1000L keeps the product in long arithmetic.
                cooldownUntil = NativeDiagnostics.now() + Math.max(1, value.optInt("retryAfter", 60)) * 1000L;
                loginStatus.setText("验证码请求已确认，请查看短信。");
                refreshCode();
            }

            @Override public void failure(Exception error) {
                if (epoch != model.authEpoch) {
                    return;
                }
                codeBusy = false;
                loginStatus.setText(error.getMessage());
                refreshCode();
            }
        });
    }

}
