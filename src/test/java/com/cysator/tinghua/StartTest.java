/*
 * Robolectric UI tests that launch MainActivity through the Harness helpers and check the first
 * screen: the login form with an unchecked consent box and a poster image behind it, paging
 * through the privacy policy to its last page, and storing the legal version when consent is
 * ticked. end() runs after every test.
 */
package com.cysator.tinghua;

import static com.cysator.tinghua.Harness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stop() {
        end();
    }

    @Test
    public void firstLaunchShowsTheLoginScreenOverThePoster() {
        MainActivity activity = launch();
        assertNotNull(find(activity, "请输入手机号"));
        assertNotNull(find(activity, "获取验证码"));
        assertNotNull(find(activity, "《用户注册协议》"));
        assertNotNull(find(activity, "《隐私政策》"));
        assertNotNull(find(activity, "登录"));
        CheckBox consent = (CheckBox) find(activity, "同意用户注册协议与隐私政策");
        assertFalse(consent.isChecked());
        boolean poster = false;
        // The poster counts only for an ImageView whose direct parent is a LoginBackground; if
        // several match, the last one found decides.
        for (android.view.View view : views(activity)) {
            if (view.getParent() instanceof LoginBackground && view instanceof ImageView) {
                poster = ((ImageView) view).getDrawable() != null;
            }
        }
        assertTrue("the poster is drawn behind the form", poster);
    }

    @Test
    public void privacyPolicyOpensInThePagedReader() {
        MainActivity activity = launch();
        tap(activity, "《隐私政策》");
        await(activity, "隐私政策");
        assertTrue(shows(activity, "问福重视你的个人信息"));
        // With no 下一页 button, first stays empty and the next assertion fails; otherwise it holds
        // the whole screen text.
        String first = find(activity, "下一页") == null ? "" : screen(activity);
        assertTrue(first.contains("1 / "));
        // The regex takes N from a "1 / N" counter in that text.
        int pages = Integer.parseInt(first.replaceAll("(?s).*1 / (\\d+).*", "$1"));
        assertTrue("the policy pages", pages > 1);
        // Each tap must move the counter on by one, up to page N of N.
        for (int page = 2; page <= pages; page++) {
            tap(activity, "下一页");
            assertTrue(shows(activity, page + " / " + pages));
        }
        assertFalse("the last page disables 下一页", find(activity, "下一页").isEnabled());
    }

    @Test
    public void tickingTheConsentBoxStoresTheLegalVersion() {
        MainActivity activity = launch();
        ((CheckBox) find(activity, "同意用户注册协议与隐私政策")).setChecked(true);
        // The preferences are read only after idle().
        idle();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("2026-10-02", context.getSharedPreferences("native-privacy", Context.MODE_PRIVATE)
                .getString("legalVersion", ""));
        // A new AppModel over the same context reports consent, so the consent is read back from
        // storage and not only held in the activity's model.
        assertTrue(new AppModel(context).hasConsent());
    }
}
