/*
 * Hosts the main screen: a SlidingMenu with menu entries and a container where the measure, chart
 * and setting fragments are swapped. onCreate adds the measure fragment; the chart and setting
 * fragments are created on their first menu tap, and after that they are hidden and shown rather
 * than replaced, with curFragmet recording the visible one. onResume reloads the current user
 * through shared preferences and UserDAO, shows its name and returns to the measure fragment. The
 * back key returns to measuring, gives the measure fragment a chance to close its dialog, and
 * exits only on a second press within two seconds.
 */
package com.garmera.spo2.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garmera.spo2.R;
import com.garmera.spo2.custom_view.SlidingMenu;
import com.garmera.spo2.fragment.ChartFragment;
import com.garmera.spo2.fragment.MeasureFragment;
import com.garmera.spo2.fragment.SettingFragment;
import com.garmera.spo2.user.User;
import com.garmera.spo2.user.UserDAO;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_main)
public class MainActivity extends AppCompatActivity {

    @ViewInject(R.id.smMain)
    private SlidingMenu mSlidingMenu;
    @ViewInject(R.id.tvUserName)
    private TextView tvUserName;


    public MeasureFragment mMeasureFragment;
    public ChartFragment mChartFragment;
    public SettingFragment mSettingFragment;
    /**
     * Reloaded in every onResume through initUser.
     */
    public User currentUser;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows it.
     */
    private long exitTime = 0;
    /**
     * Fragment shown in llfragmentContainer; switchFragment hides this one before it shows
     * another.
     */
    public Fragment curFragmet;


    public SlidingMenu getmSlidingMenu() {
        return mSlidingMenu;
    }

    /**
     * Runs after onCreate and on every return, for example from UserActivity, so a user picked
     * there appears here. initUser must come first because currentUser is read on the next line.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initUser();
        tvUserName.setText(currentUser.getName());
        switchFragment(mMeasureFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.colorAppBackground);

        // Creates the measure fragment only if it does not exist yet.
        if(mMeasureFragment==null)
            mMeasureFragment=new MeasureFragment();
        curFragmet=mMeasureFragment;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The first fragment is added without hiding anything; switchFragment later assumes
        // curFragmet is already added.
        transaction.add(R.id.llfragmentContainer, curFragmet).commit();
        transaction.show(curFragmet);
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

    public void switchFragment(Fragment to) {
        // Asking for the current fragment makes no transaction, and only the touch setting below
        // is applied again.
        if (curFragmet != to) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // A fragment's first switch adds it to the container; later switches only unhide it,
            // so each fragment keeps its views while hidden.
            if (!to.isAdded()) {
                transaction.hide(curFragmet).add(R.id.llfragmentContainer, to).commit();
                Log.i("FragMent", "add");
            } else {
                transaction.hide(curFragmet).show(to).commit();
                Log.i("FragMent", "show");
            }
            curFragmet=to;
        }

        // Passes true to InterceptTouchEvent only while the chart fragment is current, and false
        // for every other fragment.
        if(curFragmet == mChartFragment){
            mSlidingMenu.InterceptTouchEvent(true);
            Log.i(this.getClass().getSimpleName(), "onClick: true");
        }else{
            mSlidingMenu.InterceptTouchEvent(false);
            Log.i(this.getClass().getSimpleName(), "onClick: false");
        }
    }

    /**
     * Each menu tap, including the user entry that starts UserActivity, ends with toggleMenu.
     */
    @Event({R.id.llMenuUser, R.id.llMenuMeasure, R.id.llMenuChart, R.id.llMenuSetting})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMenuUser:
                startActivity(new Intent().setClass(this,UserActivity.class));
                break;
            case R.id.llMenuMeasure:
                switchFragment(mMeasureFragment);
                break;
            case R.id.llMenuChart:
                // Chart and setting fragments are built on their first tap and reused after that.
                if(mChartFragment==null)
                    mChartFragment=new ChartFragment();
                switchFragment(mChartFragment);
                break;
            case R.id.llMenuSetting:
                if(mSettingFragment==null)
                    mSettingFragment=new SettingFragment();
                switchFragment(mSettingFragment);
                break;
        }
        mSlidingMenu.toggleMenu();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mSlidingMenu.toggleMenu();
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK){
            // Away from measuring, back returns to it. On the measure fragment, popDownDialog goes
            // first; if it returns false, the 2000 ms rule applies: a press at t=0 shows the
            // toast, a press at t=1500 finishes and calls System.exit(0), and a press at t=2500
            // shows the toast again and starts a new window.
            if(curFragmet == mMeasureFragment) {
                if(!mMeasureFragment.popDownDialog()) {
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(this, getString(R.string.exit_tip), Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        finish();
                        System.exit(0);
                    }
                }
            }
            else switchFragment(mMeasureFragment);
        }
        // Other keys, such as volume, are left to the system.
        else return super.onKeyDown(keyCode, event);

        // Returns true for menu and back, so the default back behaviour never runs.
        return true;
    }

    public void toggleMenu() {
        mSlidingMenu.toggleMenu();
    }

    /**
     * An empty stored name means no user is set yet: a default User is created, its name is saved
     * under CURRENT_USER_NAME and it is inserted, so later runs take the lookup branch. Otherwise
     * the user is loaded by name from UserDAO.
     */
    public void initUser(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String name = sp.getString(User.CURRENT_USER_NAME, "");
        if(name.equals("")){
            currentUser = new User(User.DEFAULT_USER_NAME);
            sp.edit().putString(User.CURRENT_USER_NAME, currentUser.getName()).apply();
            UserDAO.insertUser(currentUser);
        }
        else{
            currentUser = UserDAO.getUser(name);
        }
    }
}
