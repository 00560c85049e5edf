/*
 * Draws the photo with the parent's shape clipping, then draws its own stroke over it along the
 * same shape outline. The setters store the stroke width, gradient item and path effect and
 * invalidate, and onDraw reads them on each pass. The parent still supplies the shape appearance
 * model and the stroke colour.
 */
package com.welsavex.base.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearancePathProvider;
import com.welsavex.base.GradientItem;

/**
 * A ShapeableImageView whose stroke lies wholly inside the shape (the parent centres it on the
 * outline, so half is clipped): solid in the stroke colour, or a linear gradient of a palette
 * item's colours, dashed by the border path effect.
 */
public class FixStrokeShapeableImageView extends ShapeableImageView {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ShapeAppearancePathProvider pathProvider = new ShapeAppearancePathProvider();
    private final Path shapePath = new Path();
    private final RectF bounds = new RectF();
    /**
     * Read only in onDraw; a value of 0 or less draws no stroke.
     */
    private float strokeWidth;
    private GradientItem gradientItem;
    private PathEffect borderPathEffect;

    public FixStrokeShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /** Kept here: the parent's own stroke stays at 0 width. */
    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /** A non-null item draws the stroke as its gradient instead of the stroke colour. */
    public void setStrokeGradientPaletteItem(GradientItem item) {
        gradientItem = item;
        invalidate();
    }

    public PathEffect getBorderPathEffect() {
        return borderPathEffect;
    }

    public void setBorderPathEffect(PathEffect effect) {
        borderPathEffect = effect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent clears outside the shape, which needs a layer of its own: a software canvas
        // (a saved picture) has none, and would lose what lies behind.
        int layer = canvas.isHardwareAccelerated() ? canvas.save() : canvas.saveLayer(null, null);
        super.onDraw(canvas);
        canvas.restoreToCount(layer);
        ColorStateList color = getStrokeColor();
        // No stroke without a width, or without a gradient or colour to draw it in.
        if (strokeWidth <= 0 || (gradientItem == null && color == null)) return;
        // The outline follows the content area, inside the padding.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Interpolation 1 gives the full shape, with corners as the model defines them.
        pathProvider.calculatePath(getShapeAppearanceModel(), 1f, bounds, shapePath);
        // Twice the width on the outline, clipped to the shape: the inner half stays.
        strokePaint.setStrokeWidth(strokeWidth * 2);
        // A null effect draws a solid line. For example, width 6 becomes a 12-pixel line, of which
        // the 6 pixels inside the clip stay.
        strokePaint.setPathEffect(borderPathEffect);
        if (gradientItem != null) {
            // Opaque, because the paint's alpha also applies to the shader.
            strokePaint.setColor(Color.BLACK);
            // The gradient runs from the top-left to the bottom-right corner. Null positions space
            // the colours evenly, and CLAMP holds the end colours beyond the bounds.
            strokePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    gradientItem.getColors(), null, Shader.TileMode.CLAMP));
        } else {
            strokePaint.setShader(null);
            // Uses the colour for the view's current state, falling back to the list's default.
            strokePaint.setColor(color.getColorForState(getDrawableState(), color.getDefaultColor()));
        }
        // Saved and restored so the clip does not reach later drawing.
        canvas.save();
        canvas.clipPath(shapePath);
        canvas.drawPath(shapePath, strokePaint);
        canvas.restore();
    }
}
