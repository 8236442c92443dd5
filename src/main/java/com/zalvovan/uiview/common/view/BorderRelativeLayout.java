package com.zalvovan.uiview.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 테두리 모양 구성을 위한 RelativeLayout.
 *
 */
public class BorderRelativeLayout
    extends RelativeLayout
    implements BorderLayout {

    /**
     * Assigned only after super(...) returns, so overrides called from the RelativeLayout
     * constructor see it null.
     */
    private BorderLayoutHelper helper;

    /**
     * @param context context
     */
    public BorderRelativeLayout(Context context) {
        super(context);
        this.helper = new BorderLayoutHelper(this);
    }

    /**
     * @param context context
     * @param attrs Border 관련 속성을 추출하는데 쓰인다.
     */
    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.helper = new BorderLayoutHelper(this, attrs);
    }

    /**
     * @param context context
     * @param attrs Border 관련 속성을 추출하는데 쓰인다.
     * @param defStyle
     */
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.helper = new BorderLayoutHelper(this, attrs, defStyle);
    }

    /**
     * @param context context
     * @param attrs Border 관련 속성을 추출하는데 쓰인다.
     * @param defStyle
     * @param defStyleRes
     */
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.helper = new BorderLayoutHelper(this, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A draw during the super constructor has no helper yet, so it runs without border or
        // clip.
        if (helper == null) {
            super.dispatchDraw(canvas);
            return;
        }

        // Pre and post must run as a pair, because the post call restores the canvas state saved
        // by the pre call.
        helper.onPreDispatchDraw(canvas);
        super.dispatchDraw(canvas);
        helper.onPostDispatchDraw(canvas);
    }

    /**
     * 디스플레이 되는 보더라인에 대한 색상
     *
     * @return
     */
    @Override
    public int getBorderColor() {
        // Unlike dispatchDraw and setPadding, the accessors below assume the helper exists, so
        // they must not be reached from the super constructor.
        return helper.getBorderColor();
    }

    /**
     * 보더라인 모서리에 대한 반경
     *
     * @return
     */
    @Override
    public float getBorderRadius() {
        return helper.getBorderRadius();
    }

    /**
     * 디스플레이 되는 보더라인에 대한 두께(픽셀)
     *
     * @return
     */
    @Override
    public float getBorderWidth() {
        return helper.getBorderWidth();
    }

    /**
     * 컨트롤에 대한 각 라인의 보이기(가시성) 속성
     *
     * @param side {@link Gravity}
     * @return
     */
    @Override
    public boolean isBorderVisible(int side) {
        return helper.isBorderVisible(side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the clip path and border bounds for the new size.
        super.onSizeChanged(w, h, oldw, oldh);

        if (helper != null) {
            helper.onSizeChanged(w, h);
        }
    }

    /**
     * 보더라인 색상 기본값 16진수 0xAARRGGBB
     *
     * @param color int
     */
    @Override
    public void setBorderColor(int color) {
        helper.setBorderColor(color);
    }

    /**
     * 보더라인 라운딩
     *
     * @param radius
     */
    @Override
    public void setBorderRadius(int radius) {
        helper.setBorderRadius(radius);
    }

    /**
     * 컨트롤, 각 라인에 대한 보이기 속성 설정
     *
     * @param side {@link Gravity}
     * @param visible
     */
    @Override
    public void setBorderVisible(int side, boolean visible) {
        helper.setBorderVisible(side, visible);
    }

    /**
     * 보더라인 두께 설정
     *
     * @param width
     */
    @Override
    public void setBorderWidth(int width) {
        helper.setBorderWidth(width);
    }

    /**
     * 컨트롤에 대한 패딩(여백) 설정. 테두리가 있을 것을 고려하여 계산한 결과를 설정한다.
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding set while the super constructor runs is applied unchanged. The helper reads it
        // afterwards and its posted refresh reapplies it with the border added.
        if (helper == null) {
             super.setPadding(left, top, right, bottom);
        } else {
            // The helper records the raw values and returns them grown by the border width on each
            // visible side.
            int[] padding = helper.calculatePadding(left, top, right, bottom);
            super.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
    }
}
