/*
 * An ImageView that fakes rounded corners. After the image is drawn, onDraw lays over it a bitmap
 * filled with a solid colour in which a rounded rectangle has been cleared, so only the corners
 * are covered. The size comes from onMeasure, the colour from setBackgroundColor and the radius
 * from setCornerRadius. With a radius of zero or less the view draws as a plain ImageView.
 */
package com.draderix.eren1.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
public class RoundedCornerNetworkImageView extends ImageView {

    /**
     * Opaque white, used until setBackgroundColor is called.
     */
    private int backgroundColor = Color.WHITE;
    private int cornerRadius;
    private RectF rectF;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLEAR mode erases whatever it draws over, which is how the rounded area becomes transparent
     * in the overlay.
     */
    private final Paint clearPaint;

    public RoundedCornerNetworkImageView(Context context) {
        this(context, null);
    }

    public RoundedCornerNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.fillPaint.setColor(this.backgroundColor);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public int getCornerRadius() {
        return this.cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Overridden so the colour feeds the corner fill paint instead of the view's background.
        this.backgroundColor = backgroundColor;
        this.fillPaint.setColor(backgroundColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onDraw relies on this rectangle, so it must be rebuilt whenever the measured size
        // changes.
        this.rectF = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.cornerRadius > 0) {
            // Fill the corners outside the rounded rectangle with the background color
            final Bitmap bitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas auxCanvas = new Canvas(bitmap);
            auxCanvas.drawPaint(this.fillPaint);
            // The same radius is used for x and y, so the corners are circular arcs.
            auxCanvas.drawRoundRect(this.rectF, this.cornerRadius, this.cornerRadius, this.clearPaint);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
