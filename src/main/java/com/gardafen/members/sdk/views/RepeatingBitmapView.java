/*
 * Draws the activity's blurred bitmap through a paint whose shader wraps a copy of the bitmap
 * passed to setBitmap, at a fixed height from resources. setScrollOffset shifts that shader up by
 * the scroll amount and redraws. Nothing is drawn until both the activity's bitmap and this view's
 * bitmap exist.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import app.res.ViewIds;

public final class RepeatingBitmapView extends View {
    private Bitmap bitmap;
    private Paint paint;
    private Matrix matrix;
    private Shader shader;
    private MainActivity activity;

    public RepeatingBitmapView(MainActivity activity) {
        super(activity);

        this.paint = new Paint();
        this.matrix = new Matrix();
        this.activity = activity;

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setScrollOffset(final int scrollOffset) {
        // The bitmap check also guards the shader, because setBitmap assigns both together.
        if (activity.blurredBitmap == null || bitmap == null) return;

        // Example: a scroll offset of 120 moves the shader 120 px up.
        matrix.setTranslate(0, -scrollOffset);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap background = activity.blurredBitmap;
        if (background == null || bitmap == null) return;

        canvas.drawBitmap(background, 0, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Width follows the parent's spec, while the height is always the resource dimension.
        int height = getResources().getDimensionPixelSize(ViewIds.repeatingBitmapHeight);
        setMeasuredDimension(width, height);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null argument keeps the previous bitmap and shader.
        if (bitmap == null) return;
        this.bitmap = bitmap;
        Bitmap img = Bitmap.createBitmap(bitmap);
        this.shader = new BitmapShader(img, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.paint.setShader(shader);

        invalidate();
    }
}
