/*
 * Draws placeholder cover art from three colours: a rounded rectangle with a diagonal gradient,
 * overlaid with a translucent accent circle and a soft white circle. All positions are fractions
 * of the current size, so the art scales with the view.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class RomArtView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int startColor;
    private final int endColor;
    private final int accentColor;

    RomArtView(Context context, int startColor, int endColor, int accentColor) {
        super(context);
        this.startColor = startColor;
        this.endColor = endColor;
        this.accentColor = accentColor;
        // Without this, a plain View may skip onDraw and show nothing.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = DesignTokens.dp(getContext(), 8);
        bounds.set(0, 0, getWidth(), getHeight());
        // A new gradient is built on every draw, so it runs from the top-left corner to the
        // bottom-right corner at whatever size the view has now.
        paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // The shader is cleared so the gradient does not stay on the paint after it is used.
        paint.setShader(null);
        accentPaint.setColor(Color.argb(95, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        // The accent colour keeps its RGB but its alpha is forced to 95. On a 200×100 view, this
        // circle is centred at (156, 28) with radius 42 and may run past the edges.
        canvas.drawCircle(getWidth() * 0.78f, getHeight() * 0.28f, getHeight() * 0.42f, accentPaint);
        accentPaint.setColor(Color.argb(115, 255, 255, 255));
        canvas.drawCircle(getWidth() * 0.28f, getHeight() * 0.58f, getHeight() * 0.18f, accentPaint);
    }
}
