/*
 * Runs a first-run introduction: three full-screen images in a ViewPager with a page indicator,
 * where the last page reveals a start button. A boolean in the default shared preferences records
 * whether the intro was finished; once it reads false, onCreate starts LaunchActivity and
 * finishes. Tapping the start button stores false and leaves for LaunchActivity the same way, so
 * the intro keeps appearing until that tap.
 */
package com.garmera.spo2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmera.spo2.R;
import com.garmera.spo2.custom_view.SplashIndicator;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_splash)
public class SplashActivity extends AppCompatActivity {

    @ViewInject(R.id.vpSplash)
    private ViewPager vpSplash;
    @ViewInject(R.id.btn_splash_start)
    private Button btnStart;
    @ViewInject(R.id.SplashIndicator)
    private SplashIndicator mySpalshIndicator;

    /**
     * Preference key for the first-run flag; a missing value reads as true, so a fresh install
     * shows the intro.
     */
    private String IS_FIRST_IN = "com.garmera.spo2.activity.APP_FIRST_IN";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        boolean isFirstRun=PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_FIRST_IN, true);
        if(isFirstRun==false) {
            startActivity(new Intent().setClass(this, LaunchActivity.class));
            finish();
        }
        // Full-screen mode hides the status bar while the intro runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each page image fills the pager.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        ArrayList<ImageView> listImage=new ArrayList<ImageView>();
        ImageView iv01=new ImageView(this);
        iv01.setImageResource(R.mipmap.splash01);
        ImageView iv02 = new ImageView(this);
        iv02.setImageResource(R.mipmap.splash02);
        ImageView iv03=new ImageView(this);
        iv03.setImageResource(R.mipmap.splash03);
        iv01.setLayoutParams(params);
        iv02.setLayoutParams(params);
        iv03.setLayoutParams(params);

        listImage.add(iv01);
        listImage.add(iv02);
        listImage.add(iv03);
        // The pager holds three pages; the listener below numbers them 1 to 3, with 3 as the last
        // page.
        vpSplash.setAdapter(new ViewPageAdapter(listImage));
        vpSplash.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator counts pages from 1, and positionOffset is the swipe fraction
                // toward the next page: halfway from the first page to the second gives
                // setOffset(1, 0.5).
                mySpalshIndicator.setOffset(position+1,positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                mySpalshIndicator.setCurPageNum(position + 1);
                // Landing on the last page (position 2) slides the button in. Leaving that page
                // slides it out only if it is visible, so moving between pages 1 and 2 leaves it
                // alone.
                if (position + 1 == 3) {
                    btnStart.setVisibility(View.VISIBLE);
                    btnStart.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.splash_btn_right_in));
                } else if (btnStart.getVisibility() == View.VISIBLE) {
                    btnStart.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.splash_btn_right_out));
                    btnStart.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Event(R.id.btn_splash_start)
    private void OnClick(View v){
        // commit() writes the flag before returning, so the intro is marked done before
        // LaunchActivity starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(IS_FIRST_IN, false).commit();
        startActivity(new Intent().setClass(this, LaunchActivity.class));
        finish();
    }

    /**
     * Serves the prebuilt ImageViews. instantiateItem adds the view at a position and returns that
     * same view as the page key, which is why isViewFromObject compares by identity; destroyItem
     * removes it, and it can be added again later.
     */
    class ViewPageAdapter extends PagerAdapter {
        private ArrayList<ImageView> list = null;

        public ViewPageAdapter(ArrayList<ImageView> list) {
            this.list = list;
        }

        @Override
        public int getCount(){
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(list.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
