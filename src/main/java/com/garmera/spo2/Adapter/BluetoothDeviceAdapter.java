/*
 * Feeds a ListView straight from the caller's device list, with no copy. Each row is the
 * platform's two-line item layout, with the device name on the first line and its address on the
 * second. A row the list view hands back for reuse is filled again instead of being inflated anew.
 */
package com.garmera.spo2.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter over the caller's device list, one row per device with its name and address.
 */
public class BluetoothDeviceAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's own list, not a copy, so getCount and getView always read its current contents.
     */
    private ArrayList<BluetoothDevice> mDevices;

    public BluetoothDeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so a device's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the list view offers no row to reuse; attachToRoot is false
            // because the list view attaches the row itself.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = mDevices.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
