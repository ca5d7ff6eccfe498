/*
 * Creates a user record from a name and, if the user asks for them, sex, age, height and weight.
 * xUtils injects the layout and views in onCreate, and its @Event binding sends the back,
 * more-details and save taps to onClick. The isDetailsShow flag, flipped by toggleDetails, decides
 * at save time whether the extra fields are checked and stored or only a name-only User is
 * inserted. Each failed check shows a toast and keeps the screen open, while a successful UserDAO
 * insert finishes the activity.
 */
package com.garmera.spo2.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmera.spo2.R;
import com.garmera.spo2.user.User;
import com.garmera.spo2.user.UserDAO;
import com.garmera.spo2.util.TipUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_adduser)
public class AddUserActivity extends AppCompatActivity {
    @ViewInject(R.id.etName)
    private EditText etName;
    @ViewInject(R.id.llDetails)
    private LinearLayout llDetails;
    @ViewInject(R.id.etAge)
    private EditText etAge;
    @ViewInject(R.id.etHeight)
    private EditText etHeight;
    @ViewInject(R.id.etWeight)
    private EditText etWeight;
    @ViewInject(R.id.rgSex)
    private RadioGroup rgSex;

    /**
     * True while the details panel is expanded; it starts false, so a save stores only the name
     * until the panel is opened.
     */
    private boolean isDetailsShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields, which are null until this call, so it must run before any
        // view is used.
        x.view().inject(this);

        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check;
        // SystemBarTintManager then tints the status and navigation bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
    }

    @Event({R.id.ivBack, R.id.tvMoreDetails, R.id.btnSave})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvMoreDetails:
                toggleDetails();
                break;
            case R.id.btnSave:
                // The name checks run in order: empty, longer than 24 characters (24 passes, 25
                // fails), then already stored in UserDAO. Only the first failing check shows its
                // toast.
                String userName = etName.getText().toString();
                if (userName.length() == 0) {
                    TipUtils.ToastTip(this, R.string.adduser_toast_name_input);
                }else if (userName.length() > 24) {
                    TipUtils.ToastTip(this, R.string.adduser_toast_name_too_long);
                } else if (UserDAO.isContained(userName)) {
                    TipUtils.ToastTip(this, R.string.adduser_toast_name_existed);
                } else if (isDetailsShow) {
                    // Each field must hold an integer in int range, so the parse calls below
                    // cannot throw; empty text fails this too.
                    if (!isInt(etAge)) {
                        TipUtils.ToastTip(this, R.string.adduser_toast_age_input);
                    } else if (!isInt(etHeight)) {
                        TipUtils.ToastTip(this, R.string.adduser_toast_height_input);
                    } else if (!isInt(etWeight)) {
                        TipUtils.ToastTip(this, R.string.adduser_toast_weight_input);
                    } else {
                        int userSex;
                        // Any checked id other than rbFemale, including no selection, gives 1.
                        // toggleDetails checks the first radio button whenever the panel opens.
                        if(rgSex.getCheckedRadioButtonId() == R.id.rbFemale) userSex = 0;
                        else userSex = 1;
                        int userAge = Integer.parseInt(etAge.getText().toString());
                        int userHeight = Integer.parseInt(etHeight.getText().toString());
                        int userWeight = Integer.parseInt(etWeight.getText().toString());
                        UserDAO.insertUser(new User(userName, userSex, userAge, userHeight, userWeight));
                        finish();
                    }
                } else {
                    // Details hidden: a name-only User is stored, even if the detail fields still
                    // hold text from an earlier expanded state.
                    UserDAO.insertUser(new User(userName));
                    finish();
                }
                break;
        }
    }

    /**
     * True only when Integer.parseInt accepts the whole text: "12" and "-5" pass, while "", "1.5"
     * and "3000000000" (past int range) fail, so negative values get through.
     */
    private static boolean isInt(EditText et) {
        try {
            Integer.parseInt(et.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void toggleDetails() {
        // The flag flips first, so the branch below acts on the new state.
        isDetailsShow=!isDetailsShow;
        // Opening makes the panel visible, plays the grow-in animation and resets the sex choice
        // to the first radio button every time.
        if(isDetailsShow) {
            llDetails.setVisibility(View.VISIBLE);
            Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.abc_grow_fade_in_from_bottom);
            llDetails.startAnimation(inAnim);
            ((RadioButton)rgSex.getChildAt(0)).setChecked(true);
        } else {
            // On closing, the panel stays visible while the shrink animation plays, and the
            // listener sets GONE only when it ends; hiding it first would cut the animation off.
            Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.abc_shrink_fade_out_from_bottom);
            llDetails.startAnimation(outAnim);
            outAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    llDetails.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
