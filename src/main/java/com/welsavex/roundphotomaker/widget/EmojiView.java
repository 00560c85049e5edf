/*
 * Draws an emoji string centered on a filled circle whose diameter is the smaller side of the
 * view, and draws nothing while the emoji is null. onMeasure derives the text size from the
 * measured size and onDraw uses it, so setEmoji requests a new layout while setBgColor only
 * redraws. The circle color lives in the circle paint, which setBgColor keeps in step with
 * bgColor.
 */
package com.welsavex.roundphotomaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class EmojiView extends View {
    public final Paint circlePaint;
    public final Paint textPaint;
    public String emoji;
    /**
     * Set in onMeasure to half the smaller side, shrunk if the text is too wide; it keeps its
     * previous value while emoji is null.
     */
    public float textSize;
    public final Rect textBounds = new Rect();
    /**
     * The starting circle color, which the constructor copies into circlePaint.
     */
    public int bgColor = Color.WHITE;

    public EmojiView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circlePaint.setStyle(Paint.Style.FILL);
        this.circlePaint.setColor(this.bgColor);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Center alignment makes drawText's x the circle's center, so no width offset is needed.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        this.textPaint = paint;
    }

    public final int getBgColor() {
        return this.bgColor;
    }

    public final String getEmoji() {
        return this.emoji;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.emoji != null) {
            final float centerX = this.getWidth() / 2.0f;
            final float centerY = this.getHeight() / 2.0f;
            final int width = this.getWidth();
            final int height = this.getHeight();
            final float radius = Math.min(width, height) / 2.0f;
            canvas.drawCircle(centerX, centerY, radius, this.circlePaint);
            this.textPaint.setTextSize(this.textSize);
            // The baseline is moved by half of ascent plus descent (ascent is negative) to center
            // the glyph box; for example, ascent -40 and descent 10 put the baseline at
            // centerY+15.
            final Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
            // 文字垂直居中
            canvas.drawText(this.getEmoji(), centerX, centerY - (fontMetrics.ascent + fontMetrics.descent) / 2, this.textPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measured size is kept; only the text size is derived from it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = this.getMeasuredWidth();
        final int measuredHeight = this.getMeasuredHeight();
        final float halfSize = Math.min(measuredWidth, measuredHeight) / 2.0f;
        final String emoji = this.emoji;
        if (emoji != null) {
            this.textSize = halfSize;
            this.textPaint.setTextSize(halfSize);
            this.textPaint.getTextBounds(emoji, 0, emoji.length(), this.textBounds);
            final int width = this.textBounds.width();
            // 文字过宽时按比例缩小
            final float maxWidth = halfSize * 1.8f;
            if (width > maxWidth) {
                this.textSize = maxWidth / width * this.textSize;
            }
        }
    }

    public final void setBgColor(final int bgColor) {
        // Transparent 0 stays transparent: in photo mode the photo shows through the circle.
        this.bgColor = bgColor;
        this.circlePaint.setColor(bgColor);
        this.invalidate();
    }

    public final void setEmoji(final String emoji) {
        // textSize is recomputed only in onMeasure, so a new emoji asks for a new measure pass.
        this.emoji = emoji;
        this.requestLayout();
        this.invalidate();
    }
}
