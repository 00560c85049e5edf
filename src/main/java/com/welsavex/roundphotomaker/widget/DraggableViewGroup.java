/*
 * Hosts one draggable child, the first inflated child, sized to 31% of each dimension and centered
 * at the fractions positionX and positionY of this group's size. On DOWN, onInterceptTouchEvent
 * decides whether the gesture targets the delete icon drawn at the child's top-right corner or the
 * child itself. onTouchEvent then either removes the emoji when released inside the icon, or drags
 * the child. During slow drags the child's center or edges snap to the group's center and borders,
 * and dispatchDraw draws blue guide lines for them. Position changes reach onLayout through
 * requestLayout and are copied into the activity's EditorData.
 */
package com.welsavex.roundphotomaker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;

import com.welsavex.base.GuidePoint;
import com.welsavex.base.DisplayUnits;
import com.welsavex.base.LineSegment;
import com.welsavex.base.ActivityListener;
import com.welsavex.base.EditorData;
import com.welsavex.base.OnLongClickEmojiListener;
import com.welsavex.base.OnPositionChangeListener;
import com.welsavex.base.VibrationHelper;
import com.welsavex.roundphotomaker.R;
import com.welsavex.roundphotomaker.activity.MainActivity;

public class DraggableViewGroup extends ViewGroup {

    /**
     * A snap is only tried when one MOVE's delta on that axis is at most this value, and a center
     * or edge must lie strictly closer than this value to a snap line to count as aligned.
     */
    public static final float SNAP_THRESHOLD_X = DisplayUnits.dpToPx(1.0F);
    public static final float SNAP_THRESHOLD_Y = DisplayUnits.dpToPx(1.0F);
    /**
     * While held in a snap, each MOVE's delta is added up instead of applied, and once the sum
     * reaches this distance the child is released with an extra push.
     */
    public static final float UNSNAP_DISTANCE_X = DisplayUnits.dpToPx(30.0F);
    public static final float UNSNAP_DISTANCE_Y = DisplayUnits.dpToPx(30.0F);

    /**
     * Child center as a fraction of this group's width, where 0.5 is centered; drags clamp it to
     * [0,1].
     */
    public float positionX = 0.5f;
    /**
     * Child center as a fraction of this group's height, handled the same way as positionX.
     */
    public float positionY = 0.5f;
    /**
     * Set when a DOWN lands inside the child, and cleared on UP or CANCEL; while false,
     * onTouchEvent ignores drag handling.
     */
    public boolean draggingChild = false;
    /**
     * Reference point for the next MOVE's delta, first set on DOWN and then moved to each MOVE's
     * position, so deltas are per event and not measured from the gesture start.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Movement summed while held in a snap on that axis, reset to 0 when the snap breaks or no
     * snap line is near.
     */
    public float accumulatedDy;
    public float accumulatedDx;
    public View childView;
    /**
     * Rasterised delete icon, created lazily by loadDeleteBitmap and recycled when the view
     * detaches.
     */
    public Bitmap deleteBitmap;


    //region bitmap绘制
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True from a DOWN inside the delete icon until the next UP; while set, onTouchEvent consumes
     * every event.
     */
    public boolean touchingDelete = false;

    //endregion
    //region 辅助线
    public static final float[] snapPointsX = {0f, 0.5f, 1f};              //X轴吸附点比例
    public static final float[] snapPointsY = {0f, 0.5f, 1f};              //Y轴吸附点比例
    public static final int guideStrokeWidth = DisplayUnits.dpToPx(3.0F);    //辅助线宽度
    /**
     * X-axis snapping fills horizontalGuide as a line of constant x from top to bottom, and Y-axis
     * snapping fills verticalGuide as a line of constant y across the width; both objects are
     * reused.
     */
    public final LineSegment horizontalGuide = new LineSegment(24);
    public final LineSegment verticalGuide = new LineSegment(24);
    /**
     * Slot 0 holds the X-axis snap line and slot 1 the Y-axis one; dispatchDraw skips null slots.
     */
    public final LineSegment[] guides = new LineSegment[2];
    public final Paint guidePaint = new Paint();
    /**
     * Reused on each MOVE to hold the child's bounds from its last layout.
     */
    public final RectF childRect = new RectF();
    //endregion
    public OnLongClickEmojiListener longClickEmojiListener;
    public OnPositionChangeListener positionChangeListener;

    public DraggableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rasterises the delete vector drawable at its intrinsic size into an ARGB_8888 bitmap, only
     * when none exists or the previous one was recycled, and throws if the resource cannot be
     * loaded.
     */
    public final void loadDeleteBitmap() {
        if (deleteBitmap == null || deleteBitmap.isRecycled()) {
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_emoji_delete);
            if (drawable == null) throw new RuntimeException("getBitmapFromVectorDrawable is null");
            int bitmapWidth = drawable.getIntrinsicWidth();
            int bitmapHeight = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
            drawable.draw(canvas);
            deleteBitmap = bitmap;
        }
    }

    /**
     * Hit-tests the icon's box at the child's top-right corner, in this group's coordinates with
     * inclusive edges; for example, child right 300, top 100 and a 48x48 icon accept x in
     * [252,300] and y in [100,148].
     */
    public final boolean isInDeleteArea(float x, float y) {
        if (childView == null || deleteBitmap == null) return false;

        float left = childView.getRight() - deleteBitmap.getWidth();
        float top = childView.getTop();

        if (x < left || x > childView.getRight() || y < top || y > top + deleteBitmap.getHeight())
            return false;
        return true;
    }

    /**
     * Children are drawn first, then the guides, then the delete icon, so both overlays sit on top
     * of the child; the paint is reset and reconfigured on every frame.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final Paint paint = guidePaint;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xFF236EFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(guideStrokeWidth);

        // A line on the view's border is centered on the clip edge, so half its stroke would be
        // cut off; for a 9px stroke, a left-edge line is drawn at x=4.5 so the whole stroke shows.
        final float halfStroke = guideStrokeWidth / 2.0F;

        int width = getWidth();
        int height = getHeight();
        for (LineSegment guide : guides) {
            if (guide == null) continue;

            GuidePoint start = guide.start;
            GuidePoint end = guide.end;
            float left;
            float top;
            float right;
            float bottom;
            // Exact endpoint matches catch the four border guides that snapping to fraction 0 or 1
            // produces; center guides and any guide whose stored size differs from the current
            // size fall through to the else branch unshifted.
            if (start.x == 0f && start.y == 0f && end.x == 0f && end.y == height) {
                //左侧竖线，向右偏移，防止部分缺失
                left = halfStroke;
                top = 0f;
                right = halfStroke;
                bottom = height;
            } else if (start.x == 0f && start.y == 0f && end.x == width && end.y == 0f) {
                //上方横线，向下偏移，防止部分缺失
                left = 0f;
                top = halfStroke;
                right = width;
                bottom = halfStroke;
            } else if (start.x == width && start.y == 0f && end.x == width && end.y == height) {
                //右侧竖线，向左偏移，防止部分缺失
                left = width - halfStroke;
                top = 0f;
                right = width - halfStroke;
                bottom = height;
            } else if (start.x == 0f && start.y == height && end.x == width && end.y == height) {
                //下方横线，向上偏移，防止部分缺失
                left = 0f;
                top = height - halfStroke;
                right = width;
                bottom = height - halfStroke;
            } else {
                left = start.x;
                top = start.y;
                right = end.x;
                bottom = end.y;
            }
            canvas.drawLine(left, top, right, bottom, paint);
        }

        // The icon is drawn only while the child is visible, at the same spot that isInDeleteArea
        // tests.
        if (childView != null && childView.getVisibility() == View.VISIBLE) {
            loadDeleteBitmap();
            if (deleteBitmap != null) {
                float left = childView.getRight() - deleteBitmap.getWidth();
                float top = childView.getTop();
                canvas.drawBitmap(deleteBitmap, left, top, bitmapPaint);
            }
        }
    }

    public float getPositionX() {
        return positionX;
    }


    public float getPositionY() {
        return positionY;
    }

    /**
     * Frees the icon bitmap; loadDeleteBitmap recreates it on the next draw or DOWN.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (deleteBitmap != null && !deleteBitmap.isRecycled()) {
            deleteBitmap.recycle();
            deleteBitmap = null;
        }
    }

    /**
     * Only the first child is tracked, and onMeasure and onLayout handle no other child.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            childView = getChildAt(0);
        }
    }

    /**
     * On DOWN, claims the gesture when it lands on the delete icon or within the child's bounds,
     * so the rest of it goes to onTouchEvent instead of the child; in every other case it falls
     * back to the default.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (childView == null || childView.getVisibility() != View.VISIBLE)
            return super.onInterceptTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();

            //判断是否点击删除按钮
            loadDeleteBitmap();
            // The icon is loaded before the hit test so its size is known even before the first
            // draw; isInDeleteArea returns false while the bitmap is null.
            touchingDelete = isInDeleteArea(touchDownX, touchDownY);
            if (touchingDelete) return true;

            //判断是否点击子View
            int[] location = new int[2];
            // Window positions of child and parent are subtracted to get the child's offset inside
            // this group, which is the frame event.getX and getY use.
            childView.getLocationInWindow(location);
            int childScreenX = location[0];
            int childScreenY = location[1];
            // 再获取 ViewGroup 的坐标
            int[] parentLocation = new int[2];
            getLocationInWindow(parentLocation);

            int parentgroupX = parentLocation[0];
            int parentgroupY = parentLocation[1];

            int childX = childScreenX - parentgroupX;
            int childY = childScreenY - parentgroupY;

            // The bounds check is inclusive on all four sides.
            if (touchDownX >= childX && touchDownX <= childX + childView.getWidth()) {
                if (touchDownY >= childY && touchDownY <= childY + childView.getHeight()) {
                    draggingChild = true;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Centers the child on (positionX*width, positionY*height), so at 0 or 1 half the child hangs
     * outside; for example, width 1000, child 310 and positionX 0.5 give center 500 and left 345.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (childView != null) {
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            int centerx = (int) (positionX * (right - left));
            int centery = (int) (positionY * (bottom - top));

            int childLeft = centerx - childWidth / 2;
            int childTop = centery - childHeight / 2;

            childView.layout(childLeft, childTop,
                    childLeft + childWidth,
                    childTop + childHeight);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as they are, whatever the mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        if (childView != null) {
            // 测量子View
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    (int) (width * 0.31f), MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(
                    (int) (height * 0.31f), MeasureSpec.EXACTLY);
            // The child is forced to exactly 31% of each side, so a 1000x800 group gives a 310x248
            // child.
            childView.measure(childWidthSpec, childHeightSpec);
        }
    }

    /**
     * Handles the delete tap first, then the drag; snapping, clamping, layout and the EditorData
     * update all happen per MOVE, and UP or CANCEL tidies up.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The emoji is removed only if UP is still inside the icon, so sliding off before release
        // cancels the delete.
        if (touchingDelete) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isInDeleteArea(event.getX(), event.getY())) {
                    if (longClickEmojiListener != null) {
                        // 删除表情
                        MainActivity activity = ((ActivityListener) longClickEmojiListener).activity;
                        EditorData data = activity.data;
                        data.emoji = null;
                        activity.updateEmoji();
                        VibrationHelper.vibrate();
                    }
                }
                touchingDelete = false;
            }
            return true;
        }

        // 如果不是拖拽子View的状态，不处理触摸事件
        if (childView == null || !draggingChild) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            // The DOWN was already recorded in onInterceptTouchEvent, so nothing more is needed
            // here.
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                float currentY = event.getY();

                // Delta is measured from the previous MOVE, because touchDownX and touchDownY are
                // advanced at the end of each MOVE.
                float[] delta = new float[]{
                        currentX - touchDownX,
                        currentY - touchDownY
                };

                // 获取子View的当前位置信息
                int childLeft = childView.getLeft();
                int childTop = childView.getTop();
                int childWidth = childView.getWidth();
                int childHeight = childView.getHeight();

                final RectF childRect = this.childRect;
                // 设置矩形四个点的坐标
                childRect.set(
                        childLeft,                // left
                        childTop,                 // top
                        childLeft + childWidth,   // right
                        childTop + childHeight    // bottom
                );

                //region 检查X轴是否需要吸附
                float fractionX = -1f;
                boolean snappedX = false;
                // Fast horizontal moves skip snapping entirely and pass straight through snap
                // lines.
                float absX = Math.abs(delta[0]);
                if (absX <= SNAP_THRESHOLD_X) {
                    //检查中间
                    float middle = getWidth() * snapPointsX[1];
                    // Center is checked first, then the left edge, then the right, and the first
                    // match wins; fractionX stays -1 when none is within the threshold.
                    if (Math.abs(middle - childRect.centerX()) < SNAP_THRESHOLD_X) {
                        fractionX = snapPointsX[1];
                    } else {
                        //检查两侧
                        float leftEdge = getWidth() * snapPointsX[0];
                        if (Math.abs(leftEdge - childRect.left) < SNAP_THRESHOLD_X) {
                            fractionX = snapPointsX[0];
                        } else {
                            float rightEdge = getWidth() * snapPointsX[2];
                            if (Math.abs(rightEdge - childRect.right) < SNAP_THRESHOLD_X)
                                fractionX = snapPointsX[2];
                        }
                    }

                    if (fractionX != -1f) { //已吸附，更新水平引导线
                        // The guide is a full-height line at x = width * fraction, for example
                        // x=500 for the center of a 1000px group.
                        float baseX = getWidth() * fractionX;
                        LineSegment horizontalGuide = this.horizontalGuide;
                        GuidePoint start = horizontalGuide.start;
                        start.x = baseX;
                        start.y = 0f;
                        GuidePoint end = horizontalGuide.end;
                        end.x = baseX;
                        end.y = getHeight();
                        guides[0] = horizontalGuide;

                        // True only on the first MOVE that enters the snap, with nothing
                        // accumulated yet and a nonzero delta; this triggers the exact placement
                        // and vibration below, while later held MOVEs leave it false.
                        snappedX = accumulatedDx == 0f && delta[0] != 0f;
                        accumulatedDx += delta[0];
                        // Held movement is swallowed until the accumulated drag reaches the unsnap
                        // distance in either direction; positive and negative deltas cancel out in
                        // the sum.
                        if (Math.abs(accumulatedDx) >= UNSNAP_DISTANCE_X) {
                            accumulatedDx = 0f;
                            // The release adds twice the snap threshold in the drag's direction,
                            // so the child jumps clear of the snap range; for example, with a 3px
                            // threshold, a -2px delta becomes -8px.
                            delta[0] = delta[0] + (delta[0] < 0 ? -SNAP_THRESHOLD_X * 2 : SNAP_THRESHOLD_X * 2);
                        } else {
                            // Zeroing the delta keeps the child pinned on the snap line while the
                            // drag is held.
                            delta[0] = 0;
                        }
                    } else { //未吸附，清除水平引导线和累积值
                        guides[0] = null;
                        accumulatedDx = 0;
                    }
                } else { //清除水平引导线和累积值
                    // A fast move drops the guide and the accumulator, so it also breaks an
                    // existing snap and moves the child freely.
                    guides[0] = null;
                    accumulatedDx = 0;
                }
                //endregion

                //region 检查Y轴是否需要吸附
                float fractionY = -1f;
                boolean snappedY = false;
                float absY = Math.abs(delta[1]);
                // Same scheme as the X axis, comparing the group's top, middle and bottom with the
                // child's top, centerY and bottom.
                if (absY <= SNAP_THRESHOLD_Y) {
                    //检查中间
                    float middle = getHeight() * snapPointsY[1];
                    if (Math.abs(middle - childRect.centerY()) < SNAP_THRESHOLD_Y) {
                        fractionY = snapPointsY[1];
                    } else {
                        //检查两侧
                        float leftEdge = getHeight() * snapPointsY[0];
                        if (Math.abs(leftEdge - childRect.top) < SNAP_THRESHOLD_Y) {
                            fractionY = snapPointsY[0];
                        } else {
                            float rightEdge = getHeight() * snapPointsY[2];
                            if (Math.abs(rightEdge - childRect.bottom) < SNAP_THRESHOLD_Y) {
                                fractionY = snapPointsY[2];
                            }
                        }
                    }

                    if (fractionY != -1f) {
                        // 更新辅助线位置
                        float baseY = getHeight() * fractionY;
                        LineSegment verticalGuide = this.verticalGuide;
                        GuidePoint start = verticalGuide.start;
                        start.x = 0f;
                        start.y = baseY;
                        GuidePoint end = verticalGuide.end;
                        end.x = getWidth();
                        end.y = baseY;
                        guides[1] = verticalGuide;

                        // As on X, only the first MOVE into a Y snap sets snappedY.
                        snappedY = accumulatedDy == 0f && delta[1] != 0f;
                        accumulatedDy += delta[1];
                        if (Math.abs(accumulatedDy) >= UNSNAP_DISTANCE_Y) {
                            accumulatedDy = 0f;
                            delta[1] = delta[1] + (delta[1] < 0 ? -SNAP_THRESHOLD_Y * 2 : SNAP_THRESHOLD_Y * 2);
                        } else {
                            delta[1] = 0;
                        }
                    } else {
                        guides[1] = null;
                        accumulatedDy = 0;
                    }
                } else {
                    guides[1] = null;
                    accumulatedDy = 0;
                }
                //endregion

                // 重绘引导线
                invalidate();

                // 首先获取View的尺寸
                int width = getWidth();
                int height = getHeight();

                //更新位置
                if (!snappedX && !snappedY) {
                    // Neither axis just entered a snap, so the deltas, which are zero on a held
                    // axis, are turned into fractions and added; for example, 10px on a 1000px
                    // width adds 0.01.
                    fractionX = delta[0] / width;
                    fractionY = delta[1] / height;
                    positionX += fractionX;
                    positionY += fractionY;
                } else {
                    // Entering a snap on either axis vibrates once and places that axis exactly,
                    // while the other axis still moves by its delta.
                    VibrationHelper.vibrate();

                    //更新 x 比例
                    if (snappedX) {
                        // A left snap puts the center at half the child width so its left edge
                        // sits at 0; for example, width 1000 and child 310 give 0.155.
                        if (fractionX == 0f) {
                            float centerDistance = childWidth / 2f;
                            positionX = (centerDistance / width);
                        } else if (fractionX == 1f) {
                            // A right snap subtracts the integer half width; for example, width
                            // 1000 and child 310 give 845/1000 = 0.845, so the right edge sits at
                            // 1000.
                            float centerDistance = (float) (width - childWidth / 2);
                            positionX = centerDistance / width;
                        } else {
                            positionX = 0.5f;
                        }
                    } else {
                        // Here delta[0] is zero if X is held in a snap, so positionX only moves
                        // when X is free.
                        fractionX = delta[0] / width;
                        positionX += fractionX;
                    }

                    //更新 y 比例
                    if (snappedY) {
                        if (fractionY == 0f) {
                            float centerDistance = childHeight / 2f;
                            positionY = (centerDistance / height);
                        } else if (fractionY == 1f) {
                            float centerDistance = (float) (height - childHeight / 2);
                            positionY = centerDistance / height;
                        } else {
                            positionY = 0.5f;
                        }
                    } else {
                        fractionY = delta[1] / height;
                        positionY += fractionY;
                    }
                }

                // 确保位置在有效范围内
                positionX = Math.max(0f, Math.min(1f, positionX));
                // Clamping keeps the child's center inside the group; at either limit half of the
                // child lies outside.
                positionY = Math.max(0f, Math.min(1f, positionY));

                // 请求重新布局子View
                requestLayout();

                //通知 x y 变化
                if (positionChangeListener != null) {
                    // Written on every MOVE. The listener must be an ActivityListener, as above.
                    MainActivity activity = ((ActivityListener) positionChangeListener).activity;
                    // Position is written straight into the activity's EditorData; no method of
                    // the listener itself is called.
                    EditorData data = activity.data;
                    data.emojiX = positionX;
                    data.emojiY = positionY;
                }

                // The reference point advances even when a snap swallowed the delta, so held
                // movement survives only in the accumulator.
                touchDownX = currentX;
                touchDownY = currentY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //添加超出边界检测
                if (childView != null) {
                    // Uses the child's last laid-out center; the check fires only when that center
                    // is at or beyond an edge, which after clamping means a position that
                    // truncates to the edge pixel.
                    int centerX = childView.getLeft() + (childView.getWidth() / 2);
                    int centerY = childView.getTop() + (childView.getHeight() / 2);

                    //检查子 View 中心点是否超出 母 View 边界
                    if (centerX <= 0 || centerY <= 0 || centerX >= getWidth() || centerY >= getHeight()) {
                        //重置小于 0.1 的 x 和 y 值为 0，大于0.9的重置为1
                        if (positionX < 0.1f) positionX = 0f;
                        else if (positionX > 0.9f) positionX = 1f;

                        if (positionY < 0.1f) positionY = 0f;
                        else if (positionY > 0.9f) positionY = 1f;

                        //更新布局
                        requestLayout();
                    }
                }

                // Both guides are cleared after every drag, snapped or not.
                guides[0] = null;
                guides[1] = null;
                // 清除引导线
                invalidate();
                // 重置拖拽状态
                draggingChild = false;
                break;
        }
        // Every event that reaches this point is consumed, including actions with no matching
        // case.
        return true;
    }

    /**
     * The stored listener is later cast to ActivityListener in onTouchEvent, so it must be one.
     */
    public void setOnLongClickEmojiListener(OnLongClickEmojiListener listener) {
        longClickEmojiListener = listener;
    }

    /**
     * Also cast to ActivityListener on each MOVE, so it must be one.
     */
    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        positionChangeListener = listener;
    }
}
