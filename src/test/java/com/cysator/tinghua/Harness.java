package com.cysator.tinghua;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cysator.tinghua.stub.StubServer;

/** Drives the app as a person would: launch, find views by their text, tap, type, wait. */
final class Harness {
    private Harness() {}

    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** MainActivity started from the launcher intent, as a home screen starts it. */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cysator.tinghua");
        assertNotNull("launcher intent", intent);
        // Frames come with the clock, as on a device: the app keeps a frame callback while visible.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        idle();
        // The launched window takes the focus, as on a device.
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /** Ends the app as Android does: each launched activity is destroyed, so that none of its posts reach the next test. */
    static void end() {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** Runs the main looper for one frame's time: a pending layout holds other messages until its frame. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Runs the main looper until the model's network worker (account state, voices, family lists) has ended its requests and their replies are drawn. */
    static void settle() {
        ThreadPoolExecutor network = (ThreadPoolExecutor) TinghuaApp.model().network;
        waitFor("the app's requests to end", () -> network.getActiveCount() == 0 && network.getQueue().isEmpty());
        idle();
    }

    /** Runs the main looper until the condition holds; the app's workers post back to it. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The views of the open dialogs, newest first, then the activity's. */
    static List<View> views(Activity activity) {
        List<View> result = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) collect(dialogs.get(i).getWindow().getDecorView(), result);
        }
        collect(activity.getWindow().getDecorView(), result);
        return result;
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    /** A view whose text, hint or content description is the given label, or null. */
    static TextView find(Activity activity, String label) {
        View found = view(activity, label);
        return found instanceof TextView ? (TextView) found : null;
    }

    static View view(Activity activity, String label) {
        for (View view : views(activity)) {
            if (label.equals(String.valueOf(view.getContentDescription()))) return view;
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (label.equals(text.getText().toString())
                    || (view instanceof EditText && text.getHint() != null && label.equals(text.getHint().toString()))) {
                return text;
            }
        }
        return null;
    }

    static TextView await(Activity activity, String label) {
        try {
            waitFor("\"" + label + "\" on screen", () -> view(activity, label) != null);
        } catch (AssertionError missing) {
            throw new AssertionError(missing.getMessage() + "; the screen shows:\n" + screen(activity)
                    + "toast: " + toast());
        }
        return find(activity, label);
    }

    /** Taps the view with that label, or the clickable card that holds it. */
    static void tap(Activity activity, String label) {
        waitFor("\"" + label + "\" on screen", () -> view(activity, label) != null);
        View view = view(activity, label);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue("\"" + label + "\" is enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with that text. */
    static void awaitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 我的 → 应用设置 → the named group. */
    static void settings(MainActivity activity, String group) {
        tap(activity, "我的");
        tap(activity, "应用设置");
        tap(activity, group);
    }

    /** 账号服务 → 设置或重设登录密码, the same password twice. */
    static void setPassword(MainActivity activity, String password) {
        settings(activity, "账号服务");
        tap(activity, "设置或重设登录密码");
        type(activity, "新密码，8–128个字符", password);
        type(activity, "再输入一次新密码", password);
        tap(activity, "保存密码");
        awaitToast("密码已保存，可使用手机号和密码登录。");
    }

    /** From the login screen: consent, 密码登录, the phone or account and its password, 登录. */
    static void passwordSignIn(MainActivity activity, String identity, String password) {
        ((CheckBox) view(activity, "同意用户注册协议与隐私政策")).setChecked(true);
        loginStatus(activity);
        tap(activity, "密码登录");
        type(activity, "手机号或账号", identity);
        type(activity, "登录密码", password);
        tap(activity, "登录");
    }

    /** Waits until the login service's status has answered, as it has for a person reading the form. */
    static void loginStatus(MainActivity activity) {
        waitFor("the login status", () -> {
            try {
                java.lang.reflect.Field available = MainActivity.class.getDeclaredField("passwordAvailable");
                available.setAccessible(true);
                return available.getBoolean(activity);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    static StubServer server() throws IOException {
        return new StubServer(StubServer.PORT, "review_tester01", "review-pass-123");
    }

    /** From the login screen: consent, code by SMS, login, and the onboarding name and gender. */
    static void signIn(MainActivity activity, StubServer server, String phone, String name) {
        CheckBox consent = (CheckBox) view(activity, "同意用户注册协议与隐私政策");
        if (!consent.isChecked()) consent.setChecked(true);
        loginStatus(activity);
        type(activity, "请输入手机号", phone);
        tap(activity, "获取验证码");
        await(activity, "验证码请求已确认，请查看短信。");
        type(activity, "6位验证码", server.lastCode(phone));
        tap(activity, "登录");
        waitFor("onboarding or home", () -> view(activity, "欢迎来到问福") != null || view(activity, "开始") != null);
        if (view(activity, "欢迎来到问福") == null) return;
        type(activity, "请输入姓名", name);
        tap(activity, "女");
        tap(activity, "保存并开始");
        await(activity, "一起听");
    }

    static void type(Activity activity, String label, String value) {
        EditText field = (EditText) await(activity, label);
        field.requestFocus();
        field.setText(value);
        idle();
    }

    /** Every text on screen, dialogs first. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity)) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
        }
        return out.toString();
    }

    static boolean shows(Activity activity, String fragment) {
        return screen(activity).contains(fragment);
    }
}
