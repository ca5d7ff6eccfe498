/*
 * Draws a splash-screen footer: a background-coloured band with a white slanted top edge, a white
 * bottom-left triangle, and three page markers along the triangle's slanted side. The current page
 * is drawn as a filled dot with a ring, a short line and its title and subtitle, all scaled by a
 * factor from the paging offset; other pages get small plain dots. Callers set the page with
 * setCurPageNum and feed scroll progress through setOffset, which redraws. Text comes from string
 * arrays, with built-in strings in the layout editor.
 */
package com.garmera.spo2.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.garmera.spo2.R;

public class SplashIndicator extends View {

    private Paint mPaint, mTitlePaint, mSubtitlePaint;
    private Paint mSelectDotPaint, mSelectCirclePaint, mDotPaint;

    private String[] titleStrings, subtitleStrings;

    /**
     * Pages are numbered 1 to 3, matching the loop in onDraw.
     */
    private int curPageNum = 1;
    /**
     * Set by setOffset: the page the offset refers to and how far the paging has moved.
     */
    private int offsetPageNum = 1;
    private float offset = 0.0f;

    public SplashIndicator(Context context) {
        this(context, null);
    }

    public SplashIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.SplashIndicator);
        // Text sizes default to 0 when the attributes are absent.
        float titleSize = array.getDimension(R.styleable.SplashIndicator_titleSize, 0);
        int titleColor = array.getColor(R.styleable.SplashIndicator_titleColor, Color.WHITE);
        float subtitleSize = array.getDimension(R.styleable.SplashIndicator_subtitleSize, 0);
        // The default subtitle colour has alpha 0, so subtitles are invisible unless a colour is
        // given.
        int subTitleColor = array.getColor(R.styleable.SplashIndicator_subtitleColor, 0x00DADADA);
        array.recycle();

        // 画笔初始化
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(getResources().getColor(R.color.splashColorDot));
        mDotPaint.setStyle(Paint.Style.FILL);

        mSelectDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectDotPaint.setColor(getResources().getColor(R.color.splashColorSelectDot));
        mSelectDotPaint.setStyle(Paint.Style.FILL);

        mSelectCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectCirclePaint.setColor(getResources().getColor(R.color.splashColorSelectDot));
        mSelectCirclePaint.setStrokeWidth(3.0f);
        mSelectCirclePaint.setStyle(Paint.Style.STROKE);

        mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setColor(titleColor);
        mTitlePaint.setTextSize(titleSize);

        mSubtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSubtitlePaint.setColor(subTitleColor);
        mSubtitlePaint.setTextSize(subtitleSize);


        //获取xml中的字符串数组
        if (!isInEditMode()) {
            // onDraw reads indices 0 to 2, so both arrays need at least three entries.
            subtitleStrings = getResources()
                    .getStringArray(R.array.splash_text_subtitle);

            titleStrings = getResources()
                    .getStringArray(R.array.splash_text_title);
        } else {   //测试界面字串符
            // The layout editor cannot load these arrays here, so fixed preview strings are used
            // instead.
            subtitleStrings = new String[]{"简单输入信息即可检测--测试", "血氧脉率数据检测精准可靠--测试", "保存数据以供参考--测试"};
            titleStrings = new String[]{"易用", "精准", "评估"};
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int width = getWidth();

        // The footer layout is tied to the bottom quarter of the height and the left quarter of
        // the width.
        final float SPLASH_HEIGHT = height * 0.25f;
        final float SPLASH_WIDTH = width * 0.25f;

        // All radii derive from a quarter of SPLASH_WIDTH: at width 1080 that is 67.5, giving dot
        // 16.875, selected dot 22.5 and ring 27.
        final float SPLASH_DOT_RADIUS = SPLASH_WIDTH / 4.0f / 4.0f;
        final float SPLASH_SELECTED_DOT_RADIUS = SPLASH_WIDTH / 4.0f / 3.0f;
        final float SPLASH_SELECTED_CIRCLE_RADIUS = SPLASH_WIDTH / 4.0f / 2.5f;

        mPaint.setColor(getResources().getColor(R.color.colorAppBackground));

        // The band runs from the left edge 0.9 quarter-heights above the bottom to 45% of the
        // height on the right, down to the bottom right, back to SPLASH_WIDTH, and up to the left
        // edge one quarter-height above the bottom.
        Path path = new Path();
        path.moveTo(0, height - SPLASH_HEIGHT * 0.9f);
        path.lineTo(width, height * 0.45f);
        path.lineTo(width, height);
        path.lineTo(SPLASH_WIDTH, height);
        path.lineTo(0, height - SPLASH_HEIGHT);
        canvas.drawPath(path, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3.0f);
        // White stroke along the band's slanted top edge.
        canvas.drawLine(0, height - SPLASH_HEIGHT * 0.9f, width, height * 0.45f, mPaint);

        mPaint.setColor(Color.WHITE);
        path.reset();
        // Triangle from the left edge at one quarter-height down to (SPLASH_WIDTH, height),
        // filling the bottom-left corner.
        path.moveTo(0, height - SPLASH_HEIGHT);
        path.lineTo(SPLASH_WIDTH, height);
        path.lineTo(0, height);
        path.close();
        canvas.drawPath(path, mPaint);


        // Marker i sits at x = SPLASH_WIDTH/4*i and y = height - SPLASH_HEIGHT/4*(4-i). At
        // 1080x1920 these are (67.5,1560), (135,1680) and (202.5,1800), all on the triangle's
        // slanted side.
        for (int i = 1; i <= 3; i++) {
            if (i == curPageNum) {

                final float offsetTemp;
                // When the offset refers to the current page, the marker shrinks as the offset
                // grows; otherwise it grows with it. With offset 0.3 the factor is 0.7 in the
                // first case and 0.3 in the second.
                if (curPageNum == offsetPageNum) {
                    offsetTemp = 1.0f - offset;
                } else {
                    offsetTemp = offset;
                }
                //绘圆点(同时放大)
                canvas.drawCircle((float) (SPLASH_WIDTH / 4.0 * i),
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i)),
                        SPLASH_SELECTED_DOT_RADIUS * offsetTemp, mSelectDotPaint);

                //绘圆圈(同时放大)
                canvas.drawCircle((float) (SPLASH_WIDTH / 4.0 * i),
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i)),
                        SPLASH_SELECTED_CIRCLE_RADIUS * offsetTemp, mSelectCirclePaint);

                //绘短横线(同时放大)
                canvas.drawLine(SPLASH_SELECTED_CIRCLE_RADIUS * offsetTemp
                                + (float) (SPLASH_WIDTH / 4.0 * i),
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i)),
                        SPLASH_SELECTED_CIRCLE_RADIUS * offsetTemp * 4.0f
                                + (float) (SPLASH_WIDTH / 4.0 * i),
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i)),
                        mSelectCirclePaint);

                //绘标题文字(+同时偏移)
                canvas.drawText(titleStrings[i - 1],
                        (float) (SPLASH_WIDTH / 4.0 * i)
                                + SPLASH_SELECTED_CIRCLE_RADIUS * offsetTemp * 5.0f,
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i))
                                - 2 * SPLASH_SELECTED_CIRCLE_RADIUS,
                        mTitlePaint);

                // Text starts five ring radii right of the marker, scaled by the factor. The title
                // sits two unscaled radii above the marker and the subtitle half a radius below
                // it.
                canvas.drawText(subtitleStrings[i - 1],
                        (float) (SPLASH_WIDTH / 4.0 * i)
                                + SPLASH_SELECTED_CIRCLE_RADIUS * offsetTemp * 5.0f,
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i))
                                + SPLASH_SELECTED_CIRCLE_RADIUS / 2.0f,
                        mSubtitlePaint);
            } else {
                // Pages that are not current keep a fixed small radius.
                canvas.drawCircle((float) (SPLASH_WIDTH / 4.0 * i),
                        height - (float) (SPLASH_HEIGHT / 4.0 * (4 - i)),
                        SPLASH_DOT_RADIUS, mDotPaint);
            }
        }
    }

    public void setCurPageNum(int pageNum) {
        // Does not redraw by itself; the change appears on the next setOffset or other redraw.
        curPageNum = pageNum;
    }

    public void setOffset(int offsetPageNum, float offset) {
        this.offsetPageNum = offsetPageNum;
        this.offset = offset;
        // Redraws so the marker scaling follows the paging offset.
        invalidate();
    }
}
