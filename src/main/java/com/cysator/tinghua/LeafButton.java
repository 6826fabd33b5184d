/*
 * A text button with a rounded leaf-shaped background and a ripple, which can carry a
 * BotanicalIcon that takes the text colour and is filled while selected. A press shrinks the
 * button slightly unless reduced motion is set. A release after the finger has moved more than 8
 * dp is turned into a cancel, so dragging off the button does not click it.
 */
package com.cysator.tinghua;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

final class LeafButton extends Button {
  private BotanicalIcon icon;
  /**
   * Read once at construction, so a later change to the setting does not affect existing buttons.
   */
  private final boolean reduced;
  private float downX, downY;
  private boolean dragged;

  LeafButton(Context context, String text, boolean primary) {
    super(context);
    setText(text);
    setAllCaps(false);
    setTextSize(15);
    setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    setGravity(Gravity.CENTER);
    setMinHeight(dp(48));
    setMinimumHeight(dp(48));
    setMinWidth(0);
    setMinimumWidth(0);
    setPadding(dp(10), dp(3), dp(10), dp(3));
    setElevation(0f);
    setStateListAnimator(null);
    // A null model means full motion.
    reduced = TinghuaApp.model() != null && TinghuaApp.model().reducedMotion;
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Color.parseColor(primary ? "#456b42" : "#e5ecd8"));
    shape.setStroke(dp(1), Color.parseColor(primary ? "#4c7145" : "#d4dec3"));
    float large = dp(21), small = dp(7);
    // Radii come in pairs ordered top-left, top-right, bottom-right, bottom-left, so only the
    // bottom-right corner uses the tighter 7 dp radius.
    shape.setCornerRadii(new float[]{large, large, large, large, small, small, large, large});
    GradientDrawable mask = new GradientDrawable();
    mask.setColor(Color.WHITE);
    // The mask uses the same radii, so the ripple is clipped to the same leaf outline.
    mask.setCornerRadii(new float[]{large, large, large, large, small, small, large, large});
    setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor(primary
        ? "#80afc486" : "#609ab478")), shape, mask));
    setTextColor(Color.parseColor(primary ? "#fffef1" : "#577244"));
  }

  private int dp(float value) {
    // With density 2.75, 48 dp becomes 132 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  void icon(String name, boolean trailing, int size) {
    icon = new BotanicalIcon(name, getCurrentTextColor());
    // setCompoundDrawables draws with the bounds already set on the drawable, so these bounds fix
    // the icon's size.
    icon.setBounds(0, 0, dp(size), dp(size));
    setCompoundDrawablePadding(dp(trailing ? 4 : 7));
    setCompoundDrawables(trailing ? null : icon, trailing ? icon : null, null, null);
  }

  @Override protected void onDraw(Canvas canvas) {
    // Synced on every draw. The icon's setters invalidate only when a value changes, so an
    // unchanged colour or selection causes no extra redraw.
    if (icon != null) { icon.color(getCurrentTextColor()); icon.filled(isSelected()); }
    super.onDraw(canvas);
  }

  @Override public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    setAlpha(enabled ? 1f : 0.48f);
    // A disabled button passes touches straight to super, so an up event would never restore the
    // scale set on a press; it is reset here.
    if (!enabled) { setScaleX(1f); setScaleY(1f); setPressed(false); }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return super.onTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = event.getX(); downY = event.getY(); dragged = false;
      long startedAt = System.nanoTime();
      // Hands the press timestamp to NativeDiagnostics.pressFrame on the next animation frame.
      postOnAnimation(() -> NativeDiagnostics.pressFrame(startedAt));
      if (!reduced) { setScaleX(0.985f); setScaleY(0.985f); }
    }
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE
        && Math.hypot(event.getX() - downX, event.getY() - downY) > dp(8)) {
      dragged = true; setPressed(false);
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      // Reset on both up and cancel, so the shrink never outlasts the gesture.
      setScaleX(1f); setScaleY(1f);
      if (dragged) {
        // The event is copied and changed to a cancel, so Button clears its pressed state without
        // performing a click. The copy is recycled and the caller's event is left untouched.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        boolean consumed = super.onTouchEvent(cancel);
        cancel.recycle();
        return consumed;
      }
    }
    return super.onTouchEvent(event);
  }
}
