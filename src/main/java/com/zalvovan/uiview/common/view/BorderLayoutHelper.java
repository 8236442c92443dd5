package com.zalvovan.uiview.common.view;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.commonwebview.R;

/**
 * BorderRelativeLayout 을 위한 Helper Object
 *
 */
public class BorderLayoutHelper {
    /**
     * path is the clip shape and rect the stroke bounds. Both are rebuilt only in onSizeChanged,
     * so new width, radius or side visibility reach them at the next size change.
     */
    private Path path = new Path();
    private RectF rect = new RectF();
    private Paint paint = new Paint();

    private ViewGroup layout;

    private float borderRadius = 0F;
    private int   borderColor  = 0;
    private float borderWidth  = 0F;
    private SparseBooleanArray borderVisible = new SparseBooleanArray();

    /**
     * Padding as the caller asked for it, without the border added. refreshPadding replays these
     * values so the border inset is never added twice.
     */
    private SparseIntArray paddingOriginal = new SparseIntArray();

    /**
     * Default style resource read with the border attributes, 0 when none was given
     */
    private int defStyleRes = 0;

    /**
     * Canvas 에 대한 차후 처리를 위한 저장 또는 핸들
     */
    private int canvasSave;

    /**
     * @param layout 컨트롤에 대한 참조 핸들
     */
    public BorderLayoutHelper(ViewGroup layout) {
        initialize(layout, null, 0);
    }

    /**
     * @param layout 컨트롤에 대한 참조 핸들
     * @param attrs
     */
    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs) {
        initialize(layout, attrs, 0);
    }

    /**
     * @param layout 컨트롤에 대한 참조 핸들
     * @param attrs
     * @param defStyleAttr
     */
    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        initialize(layout, attrs, defStyleAttr);
    }

    /**
     * @param layout 컨트롤에 대한 참조 핸들
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.defStyleRes = defStyleRes;
        initialize(layout, attrs, defStyleAttr);
    }

    /**
     * borderColor, borderRadius, borderWidth 을 초기화(initialize) 한다.
     *
     * @param layout layout 컨트롤에 대한 참조 핸들
     * @param attrs
     * @param defStyleAttr
     */
    private void initialize(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        // Before API 18, clipPath is not supported with hardware acceleration, so the layout is
        // drawn in software there.
        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        borderVisible.put(Gravity.LEFT, true);
        borderVisible.put(Gravity.TOP, true);
        borderVisible.put(Gravity.RIGHT, true);
        borderVisible.put(Gravity.BOTTOM, true);

        paddingOriginal.put(Gravity.LEFT, layout.getPaddingLeft());
        paddingOriginal.put(Gravity.TOP, layout.getPaddingTop());
        paddingOriginal.put(Gravity.RIGHT, layout.getPaddingRight());
        paddingOriginal.put(Gravity.BOTTOM, layout.getPaddingBottom());

        this.layout = layout;

        // Runs after construction and after the border attributes below are read, so setPadding
        // adds the final border width. new Handler() needs a Looper on the constructing thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshPadding();
            }
        });

        if (attrs == null) {
            return;
        }

        TypedArray typedArray = layout.getContext().obtainStyledAttributes(attrs, R.styleable.BorderRelativeLayout, defStyleAttr, defStyleRes);

        borderRadius = typedArray.getDimension(R.styleable.BorderRelativeLayout_borderRadius, 0F);
        borderWidth  = typedArray.getDimension(R.styleable.BorderRelativeLayout_borderWidth, 0F);
        borderColor  = typedArray.getColor(R.styleable.BorderRelativeLayout_borderColor, 0);

        typedArray.recycle();
    }

    /**
     * padding 을 원래 설정 값으로 새로고침
     */
    private void refreshPadding() {
        layout.setPadding(
                paddingOriginal.get(Gravity.LEFT, 0),
                paddingOriginal.get(Gravity.TOP, 0),
                paddingOriginal.get(Gravity.RIGHT, 0),
                paddingOriginal.get(Gravity.BOTTOM, 0)
        );
    }

    /**
     * 4방향 패딩 변경시 Border를 포함한 결과값을 계산
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @return
     */
    public int[] calculatePadding(int left, int top, int right, int bottom) {
        // Stored before adjustment so refreshPadding can reapply the plain values.
        paddingOriginal.put(Gravity.LEFT, left);
        paddingOriginal.put(Gravity.TOP, top);
        paddingOriginal.put(Gravity.RIGHT, right);
        paddingOriginal.put(Gravity.BOTTOM, bottom);

        // Width is truncated, then added on each visible side. borderWidth 6 with padding 10 gives
        // 16; on API 16 and below 6 / 3 = 2 gives 12.
        int paddingAdd = (int)borderWidth;
        if ( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
            paddingAdd = paddingAdd / 3;
        }

        return new int[] {
                left   + (isBorderVisible(Gravity.LEFT)   ? paddingAdd : 0),
                top    + (isBorderVisible(Gravity.TOP)    ? paddingAdd : 0),
                right  + (isBorderVisible(Gravity.RIGHT)  ? paddingAdd : 0),
                bottom + (isBorderVisible(Gravity.BOTTOM) ? paddingAdd : 0)
        };
    }

    /**
     * 컨트롤에 대한 각 라인의 보이기(가시성) 속성
     *
     * @param side {@link Gravity}
     * @return
     */
    public boolean isBorderVisible(int side) {
        // Sides never set count as visible. Keys are Gravity.LEFT, TOP, RIGHT and BOTTOM; another
        // value such as Gravity.START is stored separately and never read by drawing or padding.
        return borderVisible.get(side, true);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void onPostDispatchDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        // setFlags replaces every flag, leaving only anti-aliasing.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Drawn before the restore, so the clip from onPreDispatchDraw also trims the stroke.
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);

        // Must follow onPreDispatchDraw on the same canvas, because canvasSave comes from that
        // call.
        canvas.restoreToCount(canvasSave);
    }

    public void onPreDispatchDraw(Canvas canvas) {
        // Everything drawn until onPostDispatchDraw, children included, is clipped to the rounded
        // path.
        canvasSave = canvas.save();
        canvas.clipPath(path);
    }

    public void onSizeChanged(int w, int h) {
        path.reset();

        // The stroke is centred on rect's edge, so insetting by half the width keeps it inside the
        // view. w 200 and borderWidth 6 give left 3 and right 197.
        int strokeWidth = (int)(borderWidth / 2.0f);

        // 숨김 처리된 변은 화면 밖으로 밀어내 테두리가 그려지지 않게 한다
        rect.set(
                isBorderVisible(Gravity.LEFT)   ? strokeWidth : -10000,
                isBorderVisible(Gravity.TOP)    ? strokeWidth : -10000,
                isBorderVisible(Gravity.RIGHT)  ? w - strokeWidth : w + 10000,
                isBorderVisible(Gravity.BOTTOM) ? h - strokeWidth : h + 10000
        );

        path.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW);
        path.close();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        layout.invalidate();
    }

    public void setBorderRadius(int radius) {
        borderRadius = radius;
        layout.invalidate();
    }

    /**
     * 컨트롤에 대한 각 라인의 보이기(가시성) 속성 설정
     *
     * @param side {@link Gravity}
     * @param visible
     */
    public void setBorderVisible(int side, boolean visible) {
        // Through the layout's setPadding, this adds or removes the border inset on the changed
        // side.
        borderVisible.put(side, visible);

        refreshPadding();

        layout.invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        refreshPadding();
        layout.invalidate();
    }
}
