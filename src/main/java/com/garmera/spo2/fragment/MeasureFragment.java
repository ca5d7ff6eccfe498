/*
 * Drives the live pulse-oximetry screen. It connects to a sensor either over Bluetooth, chosen
 * from a scan list in a popup, or over USB serial, and passes every received byte chunk to a
 * ParseRunnable running on its own thread. The parser calls back with parameter changes, which are
 * routed to the UI thread through a Handler message, and with waveform samples, which are drawn
 * directly. While a link is up, a one-second Timer stores valid readings for the current user in
 * the database: connecting or plugging in starts it, and disconnecting or unplugging stops it.
 */
package com.garmera.spo2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmera.spo2.Adapter.BluetoothDeviceAdapter;
import com.garmera.spo2.R;
import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.bluetooth.BluetoothUtils;
import com.garmera.spo2.bluetooth.ParseRunnable;
import com.garmera.spo2.custom_view.ParamView;
import com.garmera.spo2.custom_view.PopupDialog;
import com.garmera.spo2.custom_view.WaveForm;
import com.garmera.spo2.record.Record;
import com.garmera.spo2.record.RecordDAO;
import com.garmera.spo2.usbserial.USBCommManager;
import com.garmera.spo2.user.User;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 测量 Fragment
 */
@ContentView(R.layout.fragment_measure)
public class MeasureFragment extends Fragment implements BluetoothUtils.BTConnectListener,
        ParseRunnable.OnDataChangeListener, PopupDialog.MeasureDialogListener, USBCommManager.USBCommListener {
    private static final String TAG = MeasureFragment.class.getSimpleName();

    /**
     * Shared default instance taken in the constructor; this fragment is its connect listener, so
     * scan and connection events arrive here.
     */
    private BluetoothUtils mBtUtils;
    /**
     * The adapter holds this same list object, so it is changed in place with clear or add
     * followed by notifyDataSetChanged; assigning a new list would leave the ListView showing the
     * old one.
     */
    private ArrayList<BluetoothDevice> arrayBluetoothDevices; // 蓝牙设备的列表
    private BluetoothDeviceAdapter mBluetoothDeviceAdapter; // 蓝牙设备适配器
    private Context mContext; // 上下文
    private ParseRunnable mParseRunnable; // 解析线程
    /**
     * Non-null exactly while recording; stopRecord sets it back to null so that startRecord builds
     * a new Timer, because a cancelled java.util.Timer cannot be scheduled again.
     */
    private Timer mRecordTimer; // 记录器
    private Handler mUIHandler; // UI刷新的Handler
    private SoundPool mBeepSoundPool;
    private int mBeepID;

    @ViewInject(R.id.tvMeasureTitle)
    private TextView tvMeasureTitle;
    @ViewInject(R.id.wfSpO2Wave)
    private WaveForm wfSpO2Wave; // SpO2的波形View
    @ViewInject(R.id.viewSpO2Value)
    private ParamView mSpO2ValueView; // SpO2的显示View
    @ViewInject(R.id.viewPRValue)
    private ParamView mPRValueView; // PR的显示View
    @ViewInject(R.id.viewPiValue)
    private ParamView mPIValueView; // PI的显示View
    @ViewInject(R.id.tvPulseRate)
    private TextView tvPulseRate;
    @ViewInject(R.id.tvSpO2)
    private TextView tvSpO2;
    @ViewInject(R.id.tvPi)
    private TextView tvPi;
    @ViewInject(R.id.pbSearchDeviceBar)
    private ProgressBar pbSearchBar;
    @ViewInject(R.id.btnMeasureSearch)
    private ImageView btnMeasureSearch;
    @ViewInject(R.id.flDialog)
    private FrameLayout flDialog;
    private ProgressDialog mConnectProgressDialog;
    private LinearLayout llDialogSearch;
    private LinearLayout llDialogTips;
    private PopupDialog mMeasureDialog;
    /**
     * Remembers which popup is showing, so that onPopDownDialog clears the device list and stops
     * scanning only when the search popup is the one closed.
     */
    private PopupDialog.type curDialog = PopupDialog.type.DIALOG_NULL;
    /**
     * Read from preferences on resume and when unhidden, and forced to false while hidden, so
     * beeps play only while this screen is visible.
     */
    private boolean isPulseBeepEable = false;
    private final int MESSAGE_REFRESH_VIEWS = 0;
    private USBCommManager mUsbCommManager;

    /**
     * The listener is set at construction, but the device list, adapter and views it touches are
     * only created in onCreateView.
     */
    public MeasureFragment() {
        mBtUtils = BluetoothUtils.getDefaultBluetoothUtils();
        mBtUtils.setConnectListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so that a beep setting changed in SettingFragment takes effect;
        // the default of true matches the default used there.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String name = sp.getString(User.CURRENT_USER_NAME, "");
        tvMeasureTitle.setText(name);
        isPulseBeepEable = sp.getBoolean(SettingFragment.PULSE_BEEP_ENALBE, true);
        wfSpO2Wave.setWaveformVisiable(true);

        // The USB manager is fetched again and initConnection is called on every resume, not only
        // once.
        mUsbCommManager = USBCommManager.getUSBManager(getActivity());
        mUsbCommManager.initConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops waveform drawing while paused; onResume turns it back on.
        wfSpO2Wave.setWaveformVisiable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDestroy() {
        // Releases what onCreateView and the connection callbacks set up: the broadcast receiver,
        // the service binding, any running record timer and the SoundPool.
        super.onDestroy();
        // 取消广播注册
        mBtUtils.unregisterBroadcastReceiver(mContext);
        // 取消绑定服务
        mBtUtils.unbindService(mContext);
        // Null if no connection or plug-in ever started recording.
        if (mRecordTimer != null) mRecordTimer.cancel();
        mBeepSoundPool.release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called when the fragment is shown or hidden by a transaction instead of being paused, so
        // it repeats the waveform and beep handling of onResume and onPause.
        super.onHiddenChanged(hidden);
        wfSpO2Wave.setWaveformVisiable(!hidden);
        if (!hidden) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            isPulseBeepEable = sp.getBoolean(SettingFragment.PULSE_BEEP_ENALBE, true);
        } else {
            isPulseBeepEable = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // xUtils inflates the @ContentView layout and fills every @ViewInject field; it has to run
        // before any of those fields is used below.
        View v = x.view().inject(this, inflater, container);

        // 弹出窗口
        mMeasureDialog = new PopupDialog(mContext, flDialog);
        // Closing this popup calls back onPopDownDialog, which clears the list and shows the
        // waveform again.
        mMeasureDialog.setDialogListener(this);

        // 弹出窗口View
        llDialogSearch = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.measure_dialog_search, null);
        // 搜索按钮
        ((Button) llDialogSearch.findViewById(R.id.btnResearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rescan empties the list first, so only devices found by the new scan are
                // listed.
                arrayBluetoothDevices.clear();
                mBluetoothDeviceAdapter.notifyDataSetChanged();
                mBtUtils.startScan(true);
            }
        });
        // 设备搜索框上的取消按钮
        ((Button) llDialogSearch.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDownDialog();
            }
        });

        // 弹出窗口View
        llDialogTips = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.measure_dialog_tips, null);

        ListView lvBluetoothDevices = (ListView) llDialogSearch.findViewById(R.id.lvDevices); // 显示设备的ListView

        // 初始化列表
        arrayBluetoothDevices = new ArrayList<>();
        mBluetoothDeviceAdapter = new BluetoothDeviceAdapter(mContext, arrayBluetoothDevices);
        lvBluetoothDevices.setAdapter(mBluetoothDeviceAdapter);
        lvBluetoothDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The connect call returns before the link is made; the progress dialog shown here
                // is dismissed in onConnected or onDisconnected.
                mBtUtils.connect(mContext, arrayBluetoothDevices.get(position));
                Log.i(TAG, "Connect to " + arrayBluetoothDevices.get(position).getName());
                mConnectProgressDialog = new ProgressDialog(getActivity());
                mConnectProgressDialog.setMessage("Connecting...");
                mConnectProgressDialog.show();
            }
        });


        // 注册监听器
        mBtUtils.registerBroadcastReceiver(mContext);

        // One parse thread is started each time the view is created. It receives raw bytes through
        // onReceiveData and reports back through this fragment's OnDataChangeListener methods.
        mParseRunnable = new ParseRunnable(this);
        new Thread(mParseRunnable).start();//解析接收的数据，并回调更新UI

        // 初始化提示音
        mBeepSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        mBeepID = mBeepSoundPool.load(getActivity(), R.raw.beep, 1);

        // Created here on the UI thread, so a message sent from any thread makes RefreshViews run
        // on the UI thread.
        mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_REFRESH_VIEWS:
                        RefreshViews();// 刷新各个控件
                        break;

                    default:
                        break;
                }
            }
        };


        // Registers this fragment for USB data and for plug-state callbacks.
        USBCommManager.getUSBManager(getActivity()).setListener(this);
        return v;
    }

    @Event({R.id.btnMeasureSearch, R.id.btnMeasureMenu, R.id.viewSpO2Value, R.id.viewPRValue, R.id.viewPiValue})
    private void onClick(View v) {
        // Every clickable view except the menu button hides the waveform while its popup is open;
        // onPopDownDialog shows it again.
        if (v.getId() != R.id.btnMeasureMenu) {
            wfSpO2Wave.setWaveformVisiable(false);
        }
        switch (v.getId()) {
            case R.id.btnMeasureSearch:// 搜索按钮
                // The search popup and progress bar are not shown here; they appear when the
                // onStartScan callback arrives.
                mBtUtils.enable();
                arrayBluetoothDevices.clear();
                mBluetoothDeviceAdapter.notifyDataSetChanged();
                // 开始搜索
                mBtUtils.startScan(true);
                Log.i(MeasureFragment.class.getName(), "Start Scan..." + arrayBluetoothDevices.size());
                break;
            case R.id.btnMeasureMenu:// 主界面菜单按钮
                ((MainActivity) getActivity()).toggleMenu();
                break;
            // All three value views share one tips layout, whose title and content are replaced
            // before it is shown.
            case R.id.viewSpO2Value:
                ((TextView) llDialogTips.findViewById(R.id.tvTitle)).
                        setText(getString(R.string.spo2_tips_dialog_title));
                ((TextView) llDialogTips.findViewById(R.id.tvContent)).
                        setText(getString(R.string.spo2_tips_dialog_content));
                curDialog = PopupDialog.type.DIALOG_SPO2;
                mMeasureDialog.popUpDialog(llDialogTips);
                break;
            case R.id.viewPRValue:
                ((TextView) llDialogTips.findViewById(R.id.tvTitle)).
                        setText(getString(R.string.pr_tips_dialog_title));
                ((TextView) llDialogTips.findViewById(R.id.tvContent)).
                        setText(getString(R.string.pr_tips_dialog_content));
                curDialog = PopupDialog.type.DIALOG_PR;
                mMeasureDialog.popUpDialog(llDialogTips);
                break;
            case R.id.viewPiValue:
                ((TextView) llDialogTips.findViewById(R.id.tvTitle)).
                        setText(getString(R.string.pi_tips_dialog_title));
                ((TextView) llDialogTips.findViewById(R.id.tvContent)).
                        setText(getString(R.string.pi_tips_dialog_content));
                curDialog = PopupDialog.type.DIALOG_PI;
                mMeasureDialog.popUpDialog(llDialogTips);
                break;
        }
    }

    /**
     * 取消弹出窗口
     *
     * @return 是否关闭了弹出窗口
     */
    public boolean popDownDialog() {
        // Returns true only when a popup was open and has been closed. Scanning is stopped and the
        // list cleared whichever popup was open.
        boolean res = false;
        if (mMeasureDialog.isPopped) {
            mMeasureDialog.popDownDialog();
            // 停止搜索
            mBtUtils.startScan(false);
            // 清空已有列表
            arrayBluetoothDevices.clear();
            mBluetoothDeviceAdapter.notifyDataSetChanged();
            res = true;
        }
        return res;
    }

    @Override
    public void onFoundDevice(BluetoothDevice device) {
        Log.i(MeasureFragment.class.getName(), device.getName() + "---" + device.getAddress());
        // Skips a device that is already listed; BluetoothDevice equality compares the hardware
        // address, so repeated discoveries of one device add a single entry.
        if (!arrayBluetoothDevices.contains(device)) {
            arrayBluetoothDevices.add(device);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onStopScan() {
        Log.i(MeasureFragment.class.getName(), "Stop Scan..." + arrayBluetoothDevices.size());
        // Hides the progress spinner and shows the search button again once the scan ends.
        pbSearchBar.setVisibility(View.GONE);
        btnMeasureSearch.setVisibility(View.VISIBLE);
    }


    @Override
    public void onStartScan() {
        // Swaps the search button for the spinner and opens the device-list popup; curDialog marks
        // it so that closing it stops the scan.
        pbSearchBar.setVisibility(View.VISIBLE);
        btnMeasureSearch.setVisibility(View.GONE);
        mMeasureDialog.popUpDialog(llDialogSearch);
        curDialog = PopupDialog.type.DIALOG_SEARCH;
    }

    /**
     * BT已经连接
     */
    @Override
    public void onConnected() {
        // Only the dialog work is posted to the UI thread; recording starts straight away on the
        // calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectProgressDialog.dismiss();
                popDownDialog();
            }
        });
        startRecord();//开始记录这次用户测量的数据（静默处理）
    }

    /**
     * BT断开连接的回调
     */
    @Override
    public void onDisconnected() {
        // Dismisses the connecting dialog and stops recording, so no further rows are stored after
        // the link drops.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectProgressDialog.dismiss();
            }
        });
        stopRecord();
    }

    @Override
    public void onPopDownDialog() {
        // Only closing the search popup clears the list and stops scanning; closing any popup
        // shows the waveform again.
        if (curDialog == PopupDialog.type.DIALOG_SEARCH) {
            // 清空已有列表
            arrayBluetoothDevices.clear();
            mBluetoothDeviceAdapter.notifyDataSetChanged();

            // 停止搜索
            mBtUtils.startScan(false);
        }
        wfSpO2Wave.setWaveformVisiable(true);
    }

    /**
     * 接收到串口数据的回调函数
     */
    @Override
    public void onReceiveData(byte[] dat) {
        // Queues raw USB bytes for the parse thread; no parsing happens on the caller's thread.
        mParseRunnable.add(dat);
    }

    /**
     * USB连接状态变更回调函数
     */
    @Override
    public void onUSBStateChanged(boolean isPlugged) {
        Log.i(TAG, "onUSBStateChanged: ----------" + isPlugged);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        if (isPlugged) {
            // Plugging in USB drops any Bluetooth link and disables the search button, because
            // data now arrives over USB. Recording starts inside the UI-thread runnable.
            mBtUtils.disconnect();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnMeasureSearch.setImageResource(R.mipmap.usb_oximeter);
                    btnMeasureSearch.setClickable(false);
                    startRecord();
                }
            });
        } else {
            // Unplugged: stop recording, as onDisconnected does, so the last reading is not
            // stored again every second.
            stopRecord();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnMeasureSearch.setImageResource(R.mipmap.measure_search);
                    btnMeasureSearch.setClickable(true);
                }
            });
        }
    }

    /**
     * 血氧参数的回调函数
     */
    @Override
    public void onSpO2ParamsChanged() {
        mUIHandler.obtainMessage(MESSAGE_REFRESH_VIEWS).sendToTarget();
    }

    /**
     * 血氧波形的回调函数
     */
    @Override
    public void onSpO2WaveChanged(int amp) {
        // Samples are dropped while the fragment is hidden, detached from its activity or covered
        // by the open sliding menu. The null check has to come before the cast to MainActivity.
        if (!isHidden() && getActivity() != null && !((MainActivity) getActivity()).getmSlidingMenu().isMenuOpen())
            wfSpO2Wave.addAmplitude(amp);
    }

    /**
     * 发现脉率波的回调函数
     */
    @Override
    public void onPulseWaveDetected() {
        // Each pulse plays the beep at half volume on a newly created thread.
        if (isPulseBeepEable) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBeepSoundPool.play(mBeepID, 0.5F, 0.5F, 0, 0, 1F);
                }
            }).start();
        }
    }

    /**
     * 刷新显示数值
     */
    private void RefreshViews() {
        // These three values are read once for the invalid checks and the text fields, while the
        // ParamViews query the parser again.
        int spo2 = mParseRunnable.getOxiParams().getSpo2();
        int pr = mParseRunnable.getOxiParams().getPulseRate();
        int pi = mParseRunnable.getOxiParams().getPi();
        Log.i(MeasureFragment.class.getSimpleName(), "SpO2:" + spo2 + "\n PR:" + pr + "\npi:" + pi);
        if (!isHidden()) {
            mPRValueView.refreshValue(mParseRunnable.getOxiParams().getPulseRate());
            mSpO2ValueView.refreshValue(mParseRunnable.getOxiParams().getSpo2());
            mPIValueView.refreshValue(mParseRunnable.getOxiParams().getPi());
            // A value equal to its invalid sentinel is shown as "- -" instead of a number. The raw
            // PI value is converted with getFloatPi before display.
            if (spo2 == mParseRunnable.getOxiParams().SPO2_INVALID_VALUE)
                tvSpO2.setText("- -");
            else
                tvSpO2.setText(String.valueOf(spo2));

            if (pr == mParseRunnable.getOxiParams().PR_INVALID_VALUE)
                tvPulseRate.setText("- -");
            else tvPulseRate.setText(String.valueOf(pr));

            if (pi == mParseRunnable.getOxiParams().PI_INVALID_VALUE)
                tvPi.setText("- -");
            else tvPi.setText(String.valueOf(ParseRunnable.getFloatPi(pi)));
        }
    }

    /**
     * 开始记录数据至数据库
     */
    private void startRecord() {
        // This guard keeps only one timer running, so a second start, for example a plug-in after
        // a connect, adds no second writer.
        if (mRecordTimer == null) {
            mRecordTimer = new Timer();
            // Starts with no delay and repeats every 1000 ms, so the first check happens at once.
            // After that one row is written each second while the readings are valid; a minute of
            // valid readings yields about 60 rows.
            mRecordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. A row is skipped while the parser reports invalid
                    // parameters, and the user name is read from the activity each time.
                    if (mParseRunnable != null && mParseRunnable.getOxiParams().isParamsValid()) {
                        String name = ((MainActivity) getActivity()).currentUser.getName();
                        RecordDAO.insertRecord(new Record(name, System.currentTimeMillis(),
                                mParseRunnable.getOxiParams().getSpo2(),
                                mParseRunnable.getOxiParams().getPulseRate(),
                                mParseRunnable.getOxiParams().getPi()
                        ));
                        Log.i(TAG, "run: save ......" + System.currentTimeMillis());
                    }
                }
            }, 0L, 1000L /* 记录间隔*/);
        }
    }

    /**
     * 停止记录
     */
    private void stopRecord() {
        // Cancels the timer and clears the field, so that the next startRecord creates a fresh
        // Timer.
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
            mRecordTimer = null;
        }
    }

}
