/*
 * Custom View that draws one filled circle whose radius and color come from React props; each
 * setter stores its value and calls invalidate so onDraw repaints.
 */
package com.norrelor.app.circle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.facebook.react.uimanager.PixelUtil;

/**
 * 原生静态视图
 */
public final class CircleView extends View {
    private Paint paint;
    private float radius;
    private final String logTag = "CircleView";
    public CircleView(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(0xaa000000);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The center sits at (radius, radius), so the circle touches the top and left edges: a
        // radius of 50 dip at density 2 becomes 100 px and spans 0 to 200 px.
        canvas.drawCircle(radius, radius, radius, paint);
        Log.d(logTag,"绘图");
    }
    public void setColor(Integer color) {
        paint.setColor(color == null ? 0xaa000000 : color);
        invalidate();
    }
    public void setRadius(Integer radius) {
        // A null radius becomes 0, which draws nothing.
        this.radius = radius == null ? 0 : PixelUtil.toPixelFromDIP(radius);
        invalidate();
    }
}
