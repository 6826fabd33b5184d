/*
 * Draws one of a fixed set of named line icons as a Drawable. Each draw clears a shared Path and
 * rebuilds the outline for the name in 24-unit coordinates. It paints that outline on a canvas
 * centred and scaled to the largest square that fits the bounds. Colour, fill state and alpha live
 * in fields and are applied to the Paint on every draw. Any name without a case in the switch
 * draws a plain circle.
 */
package com.cysator.tinghua;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Botanical symbols designed on a 24×24 grid and scaled with the drawable bounds.
 */
final class BotanicalIcon extends Drawable {
  /**
   * Matched against the exact case strings in draw; any other value, including a different letter
   * case, falls through to the circle.
   */
  private final String name;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Holds no shape between calls: draw resets it and builds it again from the name.
   */
  private final Path shape = new Path();
  private int color;
  /**
   * Only the heart and star respond to this flag, through the check after the switch.
   */
  private boolean filled;
  private int alpha = 255;

  BotanicalIcon(String name, int color) {
    this.name = name;
    this.color = color;
    // The width is in grid units, so it scales with the icon: with a 48 px side the scale is 2 and
    // the stroke is 3.3 px wide.
    paint.setStrokeWidth(1.65f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  void color(int color) {
    if (this.color != color) { this.color = color; invalidateSelf(); }
  }

  void filled(boolean value) {
    if (filled != value) { filled = value; invalidateSelf(); }
  }

  private void line(float startX, float startY, float endX, float endY) {
    shape.moveTo(startX, startY);
    shape.lineTo(endX, endY);
  }

  @Override public void draw(Canvas canvas) {
    Rect b = getBounds();
    // Bounds of 100×60 give a side of 60, and x is shifted by (100 − 60) / 2 = 20, so the square
    // sits in the middle.
    float side = Math.min(b.width(), b.height());
    // Empty or inverted bounds return before the scale is computed, so a zero scale never reaches
    // the canvas.
    if (side <= 0) return;
    // Saving here and restoring to this count undoes the translate and scale, so the caller's
    // canvas is unchanged afterwards.
    int layer = canvas.save();
    canvas.translate(b.left + (b.width() - side) / 2f, b.top + (b.height() - side) / 2f);
    float k = side / 24f;
    canvas.scale(k, k);
    paint.setColor(color);
    // Must follow setColor, because setColor also replaces the paint's alpha with the colour's own
    // alpha.
    paint.setAlpha(alpha);
    // Reset to STROKE on every draw because the Paint is shared and an earlier filled shape may
    // have left it on FILL.
    paint.setStyle(Paint.Style.STROKE);
    shape.reset();
    switch (name) {
      case "listen":
        // One closed curve bows left from (14,3) to (14,21) and is drawn filled.
        shape.moveTo(14f, 3f);
        shape.cubicTo(3f, 3f, 3f, 21f, 14f, 21f);
        shape.close();
        paint.setStyle(Paint.Style.FILL);
        break;
      case "family":
        shape.moveTo(12f, 11f);
        shape.cubicTo(4f,7f,7f,1f,11f,3f); shape.cubicTo(16f,0f,20f,7f,13f,11f);
        shape.cubicTo(22f,5f,24f,14f,16f,15f); shape.cubicTo(24f,21f,13f,23f,12f,15f);
        shape.cubicTo(10f,23f,0f,21f,8f,15f); shape.cubicTo(0f,14f,2f,5f,12f,11f);
        shape.close();
        // The stem is a separate open subpath, so it is stroked with the same paint but is not
        // joined to the closed outline.
        line(12f,13f,12f,22f);
        break;
      case "play":
        shape.moveTo(7f,4f); shape.lineTo(20f,12f); shape.lineTo(7f,20f); shape.close();
        paint.setStyle(Paint.Style.FILL); break;
      case "star":
        // Ten vertices alternate between outer tips and inner corners, running clockwise from the
        // top tip.
        float[][] points = {{12,2.3f},{15,8.6f},{22,9.4f},{16.9f,14.2f},{18.2f,21.2f},{12,17.7f},{5.8f,21.2f},{7.1f,14.2f},{2,9.4f},{9,8.6f}};
        shape.moveTo(points[0][0], points[0][1]);
        for (int i=1;i<points.length;i++) shape.lineTo(points[i][0], points[i][1]);
        shape.close(); break;
      case "plus":
        line(12,4,12,20); line(4,12,20,12); break;
      case "stop":
        shape.addRect(5,5,19,19,Path.Direction.CW); paint.setStyle(Paint.Style.FILL); break;
      case "pencil":
        shape.moveTo(4,15); shape.lineTo(4,20); shape.lineTo(9,20); shape.lineTo(20,9); shape.lineTo(15,4); shape.close();
        line(12.8f,6.2f,17.8f,11.2f); line(4,15,9,20); break;
      case "heart":
        shape.moveTo(12,21); shape.cubicTo(9,18.4f,2.8f,14.2f,2.8f,8.5f); shape.cubicTo(2.8f,3.6f,9,2.4f,12,7.2f); shape.cubicTo(15,2.4f,21.2f,3.6f,21.2f,8.5f); shape.cubicTo(21.2f,14.2f,15,18.4f,12,21f); shape.close(); break;
      case "microphone":
        shape.addRoundRect(8,2,16,15,4,4,Path.Direction.CW);
        // The arc under the rounded body is left open, so it only reads correctly as a stroke.
        shape.moveTo(5,10); shape.cubicTo(5,22,19,22,19,10); line(12,19,12,23); break;
      case "voice":
        shape.moveTo(12,2); shape.cubicTo(3,2,1,16,10,19); shape.cubicTo(18,15,19,7,12,2); shape.close();
        line(7,16,13,6); line(20,7,20,18); shape.addOval(15,17,20,21,Path.Direction.CW); break;
      case "music":
        line(14,2.5f,14,17.4f); shape.addOval(7,16,14,21,Path.Direction.CW); break;
      case "settings":
        // Draws three rows at y = 6, 12 and 18, each made of a short segment from 4 to 6 and a
        // long one from 10 to 20.
        for (int i=0;i<3;i++) { float y=6+i*6; line(4,y,6,y); line(10,y,20,y); } break;
      case "block":
        shape.addCircle(12,12,9,Path.Direction.CW); line(5.7f,18.3f,18.3f,5.7f); break;
      case "diamond":
        shape.moveTo(12,3); shape.lineTo(21,12); shape.lineTo(12,21); shape.lineTo(3,12); shape.close(); break;
      default:
        shape.addCircle(12,12,8,Path.Direction.CW);
    }
    // Runs after the switch so it overrides STROKE only for these two shapes; every other case
    // keeps the style it chose.
    if (filled && (name.equals("heart") || name.equals("star"))) paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(shape, paint);
    canvas.restoreToCount(layer);
  }

  @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
  /**
   * Reports translucent because the icon covers only part of its bounds and can carry alpha.
   */
  @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
