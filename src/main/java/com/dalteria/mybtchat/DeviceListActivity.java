package com.dalteria.mybtchat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteria.myreader.R;

import java.util.Set;

/**
 * Lists paired devices and, after a scan, discovered ones; a tap returns the device's MAC address
 * in extra "device_address".
 */
public class DeviceListActivity extends Activity {

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle("选择蓝牙设备");

        // Backing out returns nothing.
        setResult(Activity.RESULT_CANCELED);

        mTitleView = (TextView) findViewById(R.id.title_new_devices);
        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Discovery results come from the system Bluetooth service.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter != null) {
            try {
                Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                if (pairedDevices != null) {
                    for (BluetoothDevice device : pairedDevices) {
                        mPairedDevicesArrayAdapter.add(deviceText(device));
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (mPairedDevicesArrayAdapter.getCount() == 0) {
            mPairedDevicesArrayAdapter.add("没有已配对的设备");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    /**
     * "name\naddress"; the address is always the last 17 characters.
     */
    private static String deviceText(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return (name != null ? name : "未知设备") + "\n" + device.getAddress();
    }

    private void cancelDiscovery() {
        if (mBtAdapter == null) {
            return;
        }
        try {
            mBtAdapter.cancelDiscovery();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void doDiscovery() {
        setTitle("正在搜索设备...");
        mTitleView.setVisibility(View.VISIBLE);
        if (mBtAdapter == null) {
            return;
        }
        try {
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter.startDiscovery();
        } catch (SecurityException e) {
            e.printStackTrace();
            setTitle("无法搜索设备");
        }
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            cancelDiscovery();
            String info = (String) av.getItemAtPosition(position);
            // Placeholder rows carry no address.
            if (info == null || info.indexOf('\n') < 0) {
                return;
            }
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(MyBtChat.EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // Paired devices are already in the upper list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String text = deviceText(device);
                    if (mNewDevicesArrayAdapter.getPosition(text) < 0) {
                        mNewDevicesArrayAdapter.add(text);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle("选择蓝牙设备");
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add("没有发现新设备");
                }
            }
        }
    };
}
