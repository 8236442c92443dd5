package com.zalvovan.uiview.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 테두리 모양 구성을 위한 RelativeLayout.
 *
 */
public final class BorderRelativeLayout
        extends RelativeLayout
        implements BorderLayout {

    /**
     * Assigned only after super(...) returns, so overrides called from the RelativeLayout
     * constructor see it null.
     */
    private BorderLayoutHelper helper;

    /**
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.helper = new BorderLayoutHelper(this, attrs, defStyleAttr, defStyleRes);
    }

    /**
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr int
     */
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.helper = new BorderLayoutHelper(this, attrs, defStyleAttr);
    }

    /**
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor with defStyleAttr 0, so the helper is created
        // there for these paths.
        this(context, attrs, 0);
    }

    /**
     *
     * @param context Context
     */
    public BorderRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     *
     * @param canvas Canvas
     */
    protected void dispatchDraw(Canvas canvas) {
        // helper is assigned only in the constructor, so it is either null for both reads or set
        // for both, and pre and post always run as a pair.
        BorderLayoutHelper helper = this.helper;
        if (helper != null) {
            helper.onPreDispatchDraw(canvas);
        }

        super.dispatchDraw(canvas);
        helper = this.helper;
        if (helper != null) {
            helper.onPostDispatchDraw(canvas);
        }

    }

    /**
     * 디스플레이 되는 보더라인에 대한 색상
     *
     * @return int
     */
    public final int getBorderColor() {
        BorderLayoutHelper helper = this.helper;
        // Before the helper exists, the getters report the helper's own defaults: color 0, radius
        // and width 0, every side visible.
        return helper != null ? helper.getBorderColor() : 0;
    }

    /**
     * 보더라인 모서리에 대한 반경
     *
     * @return float
     */
    public final float getBorderRadius() {
        BorderLayoutHelper helper = this.helper;
        return helper != null ? helper.getBorderRadius() : 0.0F;
    }

    /**
     * 디스플레이 되는 보더라인에 대한 두께(픽셀)
     *
     * @return float
     */
    public final float getBorderWidth() {
        BorderLayoutHelper helper = this.helper;
        return helper != null ? helper.getBorderWidth() : 0.0F;
    }

    /**
     * 컨트롤에 대한 각 라인의 보이기(가시성) 속성
     *
     * @param side int
     * @return boolean
     */
    public final boolean isBorderVisible(int side) {
        BorderLayoutHelper helper = this.helper;
        return helper != null ? helper.isBorderVisible(side) : true;
    }

    /**
     *
     * @param w int
     * @param h int
     * @param oldw int
     * @param oldh int
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BorderLayoutHelper helper = this.helper;
        if (helper != null) {
            helper.onSizeChanged(w, h);
        }

    }

    /**
     * 보더라인 색상 기본값 16진수 0xAARRGGBB
     *
     * @param color int
     */
    public final void setBorderColor(int color) {
        BorderLayoutHelper helper = this.helper;
        if (helper != null) {
            helper.setBorderColor(color);
        }

    }

    /**
     * 보더라인 라운딩
     *
     * @param radius float
     */
    public final void setBorderRadius(float radius) {
        BorderLayoutHelper helper = this.helper;
        if (helper != null) {
            helper.setBorderRadius(radius);
        }

    }

    /**
     * 컨트롤, 각 라인에 대한 보이기 속성 설정
     *
     * @param side int
     * @param visible boolean
     */
    public final void setBorderVisible(int side, boolean visible) {
        BorderLayoutHelper helper = this.helper;
        if (helper != null) {
            helper.setBorderVisible(side, visible);
        }

    }

    /**
     * 보더라인 두께 설정
     *
     * @param width float
     */
    public final void setBorderWidth(float width) {
        BorderLayoutHelper helper = this.helper;
        if (helper != null) {
            helper.setBorderWidth(width);
        }

    }

    /**
     * Without a helper the values pass through unchanged. The helper's posted refresh later
     * reapplies the stored padding with the border added.
     */
    public final void setPadding(int left, int top, int right, int bottom) {
        BorderLayoutHelper helper = this.helper;
        int[] result;
        if (helper != null) {
            result = helper.calculatePadding(left, top, right, bottom);
        } else {
            result = new int[]{left, top, right, bottom};
        }

        super.setPadding(result[0], result[1], result[2], result[3]);
    }
}
