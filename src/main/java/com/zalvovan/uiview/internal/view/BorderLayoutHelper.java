/*
 * Draws a rounded border around a ViewGroup, clips the group's children to the same rounded shape,
 * and widens the group's padding by the border width. The host's onSizeChanged calls
 * onSizeChanged(w, h) to rebuild rect and path. Its dispatchDraw calls onPreDispatchDraw to save
 * and clip before the children draw, then onPostDispatchDraw to stroke and restore, so the two
 * must run as a pair in that order because they share canvasSave. The host's setPadding goes
 * through calculatePadding, which stores the requested padding and returns it widened.
 * refreshPadding re-applies the stored values so that width or visibility changes are widened
 * again.
 */
package com.zalvovan.uiview.internal.view;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.webview.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * BorderRelativeLayout 을 위한 Helper Object
 *
 */
public final class BorderLayoutHelper {

    /**
     * Companion has no members of its own; its public constructor only delegates to the private
     * one.
     */
    public static final Companion Companion = new Companion(null);
    private static final String TAG = BorderLayoutHelper.class.getName();

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Paint paint = new Paint();
    /**
     * Keyed by Gravity side constants; a side with no entry reads as visible.
     */
    private final SparseBooleanArray borderVisible = new SparseBooleanArray();
    /**
     * Padding as the caller asked for it, before border width is added, keyed by Gravity side.
     */
    private final SparseIntArray paddingOriginal = new SparseIntArray();

    private ViewGroup layout;
    private float borderRadius;
    private int borderColor;
    private float borderWidth;

    /**
     * Save count from onPreDispatchDraw, later restored by onPostDispatchDraw.
     */
    private int canvasSave;
    private int defStyleRes;

    /**
     *
     * @param layout ViewGroup
     */
    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyle) {
        initialize(layout, attrs, defStyle);
    }

    /**
     *
     * @param layout ViewGroup
     */
    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Assigned before initialize because initialize passes it to obtainStyledAttributes.
        this.defStyleRes = defStyleRes;
        initialize(layout, attrs, defStyle);
    }

    /**
     * borderColor, borderRadius, borderWidth 을 초기화(initialize) 한다.
     *
     * @param layout ViewGroup
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    private void initialize(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        // Below API 18, clipPath is not supported with hardware acceleration, and
        // onPreDispatchDraw relies on it, so the view uses a software layer.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.borderVisible.put(Gravity.LEFT, true);
        this.borderVisible.put(Gravity.TOP, true);
        this.borderVisible.put(Gravity.RIGHT, true);
        this.borderVisible.put(Gravity.BOTTOM, true);

        // Any padding set while the host is still in its super constructor reaches plain
        // setPadding, because the host's helper field is not yet assigned, so it is stored here
        // unwidened.
        this.paddingOriginal.put(Gravity.LEFT, layout.getPaddingLeft());
        this.paddingOriginal.put(Gravity.TOP, layout.getPaddingTop());
        this.paddingOriginal.put(Gravity.RIGHT, layout.getPaddingRight());
        this.paddingOriginal.put(Gravity.BOTTOM, layout.getPaddingBottom());

        this.layout = layout;

        // Posted to the constructing thread's Looper, so it runs after the host's constructor has
        // assigned its helper; the re-applied padding then passes through calculatePadding and
        // gains the border width.
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                BorderLayoutHelper.this.refreshPadding();
            }
        });

        // With no attrs, radius, width and color all stay 0, so no padding is added.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = layout.getContext().obtainStyledAttributes(attrs, R.styleable.BorderRelativeLayout, defStyleAttr, this.defStyleRes);

        // layout is already assigned, so each setter invalidates. setBorderWidth also refreshes
        // padding, though that pass is not widened while the host's helper field is still unset.
        this.setBorderRadius(typedArray.getDimension(R.styleable.BorderRelativeLayout_borderRadius, 0.0F));
        this.setBorderWidth(typedArray.getDimension(R.styleable.BorderRelativeLayout_borderWidth, 0.0F));
        this.setBorderColor(typedArray.getColor(R.styleable.BorderRelativeLayout_borderColor, 0));

        typedArray.recycle();
    }

    /**
     * padding 을 원래 설정 값으로 새로고침
     */
    private void refreshPadding() {
        ViewGroup layout = this.layout;
        if (layout != null) {
            layout.setPadding(this.paddingOriginal.get(Gravity.LEFT, 0), this.paddingOriginal.get(Gravity.TOP, 0), this.paddingOriginal.get(Gravity.RIGHT, 0), this.paddingOriginal.get(Gravity.BOTTOM, 0));
        }
    }

    /**
     *
     * @param left int
     * @param top int
     * @param right int
     * @param bottom int
     * @return
     */
    public final int[] calculatePadding(int left, int top, int right, int bottom) {
        // Storing the caller's values means refreshPadding re-applies the originals and not
        // widened ones. For example, with width 6 and left 10, 10 is stored and 16 returned; a
        // refresh passes 10 again, giving 16 rather than 22.
        this.paddingOriginal.put(Gravity.LEFT, left);
        this.paddingOriginal.put(Gravity.TOP, top);
        this.paddingOriginal.put(Gravity.RIGHT, right);
        this.paddingOriginal.put(Gravity.BOTTOM, bottom);

        // Width is truncated to int; on API 16 or lower it is also divided by 3, so 7.9 becomes 7
        // and then 2.
        int paddingAdd = (int)this.borderWidth;
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ) {
            paddingAdd = (int)((float)paddingAdd / 3);
        }

        // A hidden side keeps only its original padding.
        return new int[] {
                left + (this.isBorderVisible(Gravity.LEFT) ? paddingAdd : 0),
                top + (this.isBorderVisible(Gravity.TOP) ? paddingAdd : 0),
                right + (this.isBorderVisible(Gravity.RIGHT) ? paddingAdd : 0),
                bottom + (this.isBorderVisible(Gravity.BOTTOM) ? paddingAdd : 0)
        };
    }

    /**
     *
     * @param side int
     * @return boolean
     */
    public final boolean isBorderVisible(int side) {
        return this.borderVisible.get(side, true);
    }

    /**
     * 컨트롤에 대한 각 라인의 보이기(가시성) 속성 설정
     *
     * @param side int
     * @param visible boolean
     */
    public final void setBorderVisible(int side, boolean visible) {
        this.borderVisible.put(side, visible);
        // Re-applying padding drops or restores the border amount on the changed side.
        this.refreshPadding();

        ViewGroup layout = this.layout;
        if (layout != null) {
            layout.invalidate();
        }
    }

    /**
     * 보더라인 색상 기본값 16진수 0xAARRGGBB
     *
     * @param color int
     */
    public final void setBorderColor(int color) {
        this.borderColor = color;

        ViewGroup layout = this.layout;
        if (layout != null) {
            layout.invalidate();
        }
    }

    /**
     *
     * @return int
     */
    public final int getBorderColor() {
        return this.borderColor;
    }

    /**
     * 보더라인 라운딩
     *
     * @param radius float
     */
    public final void setBorderRadius(float radius) {
        this.borderRadius = radius;
        ViewGroup layout = this.layout;
        if (layout != null) {
            layout.invalidate();
        }
    }

    /**
     *
     * @return float
     */
    public final float getBorderRadius() {
        return this.borderRadius;
    }

    /**
     * 보더라인 두께 설정
     *
     * @param width float
     */
    public final void setBorderWidth(float width) {
        this.borderWidth = width;
        // Re-applying padding makes the added amount follow the new width.
        this.refreshPadding();
        ViewGroup layout = this.layout;
        if (layout != null) {
            layout.invalidate();
        }
    }

    /**
     *
     * @return float
     */
    public final float getBorderWidth() {
        return this.borderWidth;
    }

    /**
     *
     * @param canvas Canvas
     */
    public final void onPostDispatchDraw(Canvas canvas) {
        // setFlags(1) replaces every paint flag with anti-aliasing alone.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.borderWidth);
        this.paint.setColor(this.borderColor);
        this.paint.setFlags(1);
        // Drawn before the restore, so the clip from onPreDispatchDraw, with the same rounded
        // shape as rect, still applies to the stroke.
        canvas.drawRoundRect(this.rect, this.borderRadius, this.borderRadius, this.paint);
        canvas.restoreToCount(this.canvasSave);
    }

    /**
     *
     * @param canvas Canvas
     */
    public final void onPreDispatchDraw(Canvas canvas) {
        // The returned save count lets onPostDispatchDraw restore exactly this state.
        this.canvasSave = canvas.save();
        canvas.clipPath(this.path);
    }

    /**
     *
     * @param w int
     * @param h int
     */
    public final void onSizeChanged(int w, int h) {
        this.path.reset();
        // Half the width, truncated: width 5 gives 2. Inset by this, with w=100, h=50 and width 6,
        // rect becomes (3, 3, 97, 47). A hidden side's edge and its corners move 10000 px outside
        // the view.
        int strokeWidth = (int)(this.borderWidth / (float)2);
        // 숨김 처리된 변은 화면 밖으로 밀어내 테두리가 그려지지 않게 한다
        this.rect.set(this.isBorderVisible(Gravity.LEFT) ? (float)strokeWidth : -10000.0F,
                this.isBorderVisible(Gravity.TOP) ? (float)strokeWidth : -10000.0F,
                this.isBorderVisible(Gravity.RIGHT) ? (float)(w - strokeWidth) : (float)(w + 10000),
                this.isBorderVisible(Gravity.BOTTOM) ? (float)(h - strokeWidth) : (float)(h + 10000));
        // path traces the same rounded rect and is what onPreDispatchDraw clips to; rect and path
        // are recomputed only in this method.
        this.path.addRoundRect(this.rect, this.borderRadius, this.borderRadius, Path.Direction.CW);
        this.path.close();
    }
}
