/*
 * Shows a content layout inside an inflated dialog frame that is placed into a caller-owned
 * FrameLayout, with pop-up and pop-down animations. popUpDialog swaps the content into
 * flDialogContent at index 0, puts the frame into the container and wires the close button to
 * popDownDialog. popDownDialog plays the closing animation, empties and hides the container once
 * it ends, then notifies the MeasureDialogListener. isPopped and curContentLayout record which
 * content is showing, so the same layout is not popped twice.
 */
package com.garmera.spo2.custom_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garmera.spo2.R;

public class PopupDialog {
    private Context mContext;
    private FrameLayout mContainer;
    private LinearLayout curContentLayout;
    public boolean isPopped;

    LinearLayout llDialog;
    FrameLayout flDialogContent;


    public enum type {
        DIALOG_NULL, DIALOG_SEARCH,
        DIALOG_SPO2,
        DIALOG_PR,
        DIALOG_PI
    }


    public PopupDialog(Context context, FrameLayout container) {
        this.mContext = context;
        this.mContainer = container;
        isPopped = false;
        // Starts as an empty layout rather than null; with isPopped false the duplicate check
        // cannot match it.
        curContentLayout = new LinearLayout(context);
        // Inflated once with no parent and reused for every popup; only the content inside it
        // changes.
        llDialog = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.popup_dialog, null);
        flDialogContent = (FrameLayout) llDialog.findViewById(R.id.flDialogContent);
    }

    MeasureDialogListener mDialogListener;

    public interface MeasureDialogListener {
        void onPopDownDialog();
    }

    /**
     * 设置自定义回调
     */
    public void setDialogListener(MeasureDialogListener listener) {
        mDialogListener = listener;
    }

    /**
     * 弹出包含指定内容的dialog
     */
    public void popUpDialog(LinearLayout contentLayout) {
        //已弹出相同内容时不重复弹出
        if (isPopped && curContentLayout != null && curContentLayout.equals(contentLayout)) {
            // The same content is already on screen, so no animation or view changes happen.
            return;
        }

        // New content always goes in at index 0. The child there is removed only when more than
        // one child exists, so a lone child is never taken out.
        if (flDialogContent.getChildCount() > 1) {
            flDialogContent.removeViewAt(0);
        }
        flDialogContent.addView(contentLayout, 0);

        // Cleared first so the container holds only the dialog frame.
        if (mContainer.getChildCount() > 0) mContainer.removeAllViews();
        mContainer.addView(llDialog);
        mContainer.setVisibility(View.VISIBLE);

        mContainer.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.dialog_popup));

        // Recorded only after the views are in place, so the duplicate check reflects what is
        // actually shown.
        curContentLayout = contentLayout;
        isPopped = true;

        // The close button lives in the reused frame; setting the listener on each popup replaces
        // the previous one.
        View viewCloseBtn = llDialog.findViewById(R.id.btnDialogClose);
        viewCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDownDialog();
            }
        });
    }

    public void popDownDialog() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_popdown);
        // The listener is attached just after startAnimation; it still receives the end callback
        // because the animation runs on later frames.
        mContainer.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Views are removed only after the closing animation, so the dialog stays visible
                // while it plays.
                if (mContainer.getChildCount() > 0) mContainer.removeAllViews();
                mContainer.setVisibility(View.GONE);
                // The callback is optional; the dialog closes the same way without it.
                if (mDialogListener != null) mDialogListener.onPopDownDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // State is cleared at once, while the views go only when the animation ends.
        curContentLayout = null;
        isPopped = false;
    }
}
