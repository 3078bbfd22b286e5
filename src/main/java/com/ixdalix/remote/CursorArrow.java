/*
 * Draws an arrow-shaped pointer, scaled by screen density, with its tip at the given point.
 */
package com.ixdalix.remote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

final class CursorArrow {
  private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path=new Path();
  /**
   * The outline is built once in density-scaled units and starts from the tip at 0,0.
   */
  CursorArrow(float density){path.moveTo(0,0);path.lineTo(0,18*density);path.lineTo(5*density,13*density);path.lineTo(8*density,20*density);path.lineTo(11*density,18*density);path.lineTo(8*density,11*density);path.lineTo(15*density,11*density);path.close();paint.setStrokeWidth(2*density);paint.setStrokeJoin(Paint.Join.ROUND);}
  /**
   * The path is filled white and then stroked black; save and restore undo the translate for later
   * drawing.
   */
  void draw(Canvas canvas,float x,float y){canvas.save();canvas.translate(x,y);paint.setStyle(Paint.Style.FILL);paint.setColor(Color.WHITE);canvas.drawPath(path,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(Color.BLACK);canvas.drawPath(path,paint);canvas.restore();}
}
