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
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: launch, find views by their text, tap, type, wait. */
final class Harness {
    private Harness() {}

    /** MainActivity started from the launcher intent, as a home screen starts it. */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cysator.tinghua");
        assertNotNull("launcher intent", intent);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        for (View view : views(activity)) {
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (label.equals(text.getText().toString())
                    || (view instanceof EditText && text.getHint() != null && label.equals(text.getHint().toString()))
                    || label.equals(String.valueOf(view.getContentDescription()))) {
                return text;
            }
        }
        return null;
    }

    static TextView await(Activity activity, String label) {
        waitFor("\"" + label + "\" on screen", () -> find(activity, label) != null);
        return find(activity, label);
    }

    static void tap(Activity activity, String label) {
        TextView view = await(activity, label);
        assertTrue("\"" + label + "\" is enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    static void type(Activity activity, String label, String value) {
        EditText field = (EditText) await(activity, label);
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
