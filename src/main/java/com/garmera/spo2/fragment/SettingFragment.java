/*
 * Shows the settings screen. A switch stores the pulse-beep flag in the default SharedPreferences
 * under PULSE_BEEP_ENALBE, which MeasureFragment reads. A confirmation popup deletes the current
 * user's stored records, and there are a menu toggle and a link that opens the site given in a
 * string resource. The switch is loaded from preferences when the view is created and again each
 * time the fragment is unhidden.
 */
package com.garmera.spo2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garmera.spo2.R;
import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.custom_view.PopupDialog;
import com.garmera.spo2.record.RecordDAO;
import com.kyleduo.switchbutton.SwitchButton;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_setting)
public class SettingFragment extends Fragment {
    /**
     * Preference key shared with MeasureFragment; both fragments treat a missing value as true.
     */
    public static String PULSE_BEEP_ENALBE = "com.garmera.spo2.fragment.SettingFragment.PULSE_BEEP_ENALBE";
    @ViewInject(R.id.swPulseBeepBtn)
    private SwitchButton swPulseBeep;
    @ViewInject(R.id.flSettingDialog)
    private FrameLayout flSettingDialog;
    private LinearLayout llClearRecord;
    private PopupDialog settingDialog;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Syncs the switch again in case the stored flag changed while this fragment was
            // hidden.
            swPulseBeep.setChecked(sp.getBoolean(PULSE_BEEP_ENALBE, true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = x.view().inject(this, inflater, container);
        // 读取脉率声音的配置
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        swPulseBeep.setChecked(sp.getBoolean(PULSE_BEEP_ENALBE, true));
        // Registered after the initial setChecked, so loading the stored value does not write it
        // back. apply saves asynchronously.
        swPulseBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit().putBoolean(PULSE_BEEP_ENALBE, isChecked)
                        .apply();
            }
        });

        // 清除记录的弹出窗口
        settingDialog = new PopupDialog(getActivity(), flSettingDialog);
        // The confirmation layout is inflated once and reused each time the popup opens.
        llClearRecord = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.setting_dialog_clear_record, null);
        llClearRecord.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingDialog.popDownDialog();
            }
        });
        llClearRecord.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored record for the current user's name, then closes the popup.
                String name = ((MainActivity) getActivity()).currentUser.getName();
                RecordDAO.deleteRecord(name);
                settingDialog.popDownDialog();
            }
        });

        swPulseBeep.setTintColor(Color.argb(255,75,237,144));
        return v;
    }

    @Event({R.id.btnSettingsMenu, R.id.rlSettingClearRecords, R.id.rlSettingAboutUs})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSettingsMenu:
                ((MainActivity) getActivity()).toggleMenu();
                break;
            case R.id.rlSettingClearRecords:
                settingDialog.popUpDialog(llClearRecord);
                break;
            case R.id.rlSettingAboutUs:
                // Opens the site address from resources with ACTION_VIEW, handled by whatever app
                // the system resolves for that URI.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.setting_site))));
                break;
        }
    }

}
