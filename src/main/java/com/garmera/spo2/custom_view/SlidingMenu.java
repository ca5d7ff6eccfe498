/*
 * Horizontal scroll view that puts a menu pane and a content pane side by side and scrolls between
 * them. Scroll x 0 means the menu is fully shown, and scroll x equal to the menu width means it is
 * hidden. onMeasure sizes both panes once from the screen width, onLayout hides the menu whenever
 * layout changes, and releasing a touch or calling menuCheck snaps to the nearer end.
 * onScrollChanged pins the menu and scales the content as the scroll moves. isMenuOpen records the
 * state, and onInterceptTouchEvent reads it together with the flag set through
 * InterceptTouchEvent.
 */
package com.garmera.spo2.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

public class SlidingMenu extends HorizontalScrollView {

    public String TAG = getClass().getSimpleName();
    private int mScreenWidth;
    private int mMenuRightPadding;
    private int mMenuWidth;
    private boolean isInitOnce = false;
    private ViewGroup vgMenu;
    private ViewGroup vgContent;
    // menu初始状态关闭
    private boolean isInterceptTouchEventEnbale = false;
    private boolean isMenuOpen = false;

    /**
     * 未使用自定义属性
     */
    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Uses the default display's width, not the view's own measured width.
        mScreenWidth = dm.widthPixels;
        // Half the screen is left as padding, so the menu is half as wide: 540 px on a 1080 px
        // screen.
        mMenuRightPadding = (int) (mScreenWidth * 0.5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isInitOnce) {
            // Expects exactly one LinearLayout child whose first two children are the menu and the
            // content; any other structure fails the casts.
            LinearLayout llMain = (LinearLayout) getChildAt(0);
            vgMenu = (ViewGroup) llMain.getChildAt(0);
            vgContent = (ViewGroup) llMain.getChildAt(1);

            // Content spans the full screen, so the scroll range equals mMenuWidth.
            mMenuWidth = vgMenu.getLayoutParams().width = mScreenWidth - mMenuRightPadding;
            vgContent.getLayoutParams().width = mScreenWidth;
            isInitOnce = true;
        }
        // Called after the widths are set so they take effect in this same measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Any layout change resets to the hidden-menu position.
            scrollTo(mMenuWidth, 0);
            isMenuOpen = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            // Snaps to the nearer end: with a 540 px menu, a scroll of 270 or more closes it and
            // less opens it.
            case MotionEvent.ACTION_UP:
                //判断显示部分大小
                if (getScrollX() >= mMenuWidth / 2) {
                    smoothScrollTo(mMenuWidth, 0);
                    isMenuOpen = false;
                } else {
                    smoothScrollTo(0, 0);
                    isMenuOpen = true;
                }
                Log.i(TAG, "onTouchEvent: isMenuOpen " + isMenuOpen + "  isInterceptTouchEventEnbale:" + isInterceptTouchEventEnbale);
                // 返回true 消费该Event
                return true;
            case MotionEvent.ACTION_MOVE:
                // Any drag away from the closed position counts as open; it falls through so the
                // scroll view still handles the move.
                if (getScrollX() != mMenuWidth)
                    isMenuOpen = true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 返回false 不拦截Event，交由子View处理
        boolean intercept = false;
        // When the menu is closed and interception is enabled, touches go straight to the
        // children; otherwise the scroll view decides, so an open menu stays draggable.
        if (!isMenuOpen && isInterceptTouchEventEnbale) {
            intercept = false;
        } else {
            Log.i(getClass().getSimpleName(), "onInterceptTouchEvent: " + isMenuOpen + ": " + isInterceptTouchEventEnbale);
            intercept = super.onInterceptTouchEvent(ev);
        }
        return intercept;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Scale runs from 0 with the menu open to 1 with it hidden.
        float scale = 1.0f * l / mMenuWidth;
        // Translation equals the scroll offset, so the menu stays pinned at the left edge while
        // the content slides over it.
        ViewHelper.setTranslationX(vgMenu, mMenuWidth * scale);

        ViewHelper.setPivotX(this.vgContent, 0);
        ViewHelper.setPivotY(this.vgContent, this.vgContent.getHeight() / 2);
        // Content scales from 0.8 with the menu open to 1.0 with it closed, around its left-middle
        // point: at half scroll it is 0.9.
        ViewHelper.setScaleX(this.vgContent, 0.8f + scale * 0.2f);
        ViewHelper.setScaleY(this.vgContent, 0.8f + scale * 0.2f);
    }

    public void toggleMenu() {
        // Any scroll above 0, even a partly open menu, counts as not open and opens fully.
        if (getScrollX() > 0) {  //需要打开菜单
            smoothScrollTo(0, 0);
            isMenuOpen = true;
        } else {
            smoothScrollTo(mMenuWidth, 0);
            isMenuOpen = false;
        }
        Log.i(TAG, "toggleMenu: isMenuOpen " + isMenuOpen);
    }

    public void openMenu() {
        smoothScrollTo(0, 0);
        isMenuOpen = true;
    }

    /**
     * Applies the same half-width snap rule as touch release, for callers outside touch handling.
     */
    public void menuCheck() {
        //判断显示部分大小
        if (getScrollX() >= mMenuWidth / 2) {
            smoothScrollTo(mMenuWidth, 0);
            isMenuOpen = false;

        } else {
            smoothScrollTo(0, 0);
            isMenuOpen = true;
        }
    }

    public boolean isMenuOpen() {
        return isMenuOpen;
    }

    /**
     * Sets the flag that onInterceptTouchEvent reads while the menu is closed.
     */
    public void InterceptTouchEvent(boolean isInterceptEnbale) {
        isInterceptTouchEventEnbale = isInterceptEnbale;
    }
}
