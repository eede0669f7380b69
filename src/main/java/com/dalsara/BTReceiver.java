package com.dalsara;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

public class BTReceiver extends BroadcastReceiver {
    private BTListener listener;

    public void setListener(BTListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        JSONObject obj = new JSONObject();
        obj.put(BTWXModule.RESULT_CODE, 200);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            //找到设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BlueDevice blueDevice = new BlueDevice();
            blueDevice.setName(device.getName());
            blueDevice.setAddress(device.getAddress());
            blueDevice.setStatus(device.getBondState() == BluetoothDevice.BOND_BONDED ? "已配对" : "未配对");
            blueDevice.setType(device.getType());
            obj.put("device", blueDevice);
            listener.receiverListener(obj, "listBT");
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            //搜索结束
            obj.put(BTWXModule.RESULT_MSG, "搜索完成");
            listener.receiverListener(obj, "listBT");
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            //配对状态改变
            switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                case BluetoothDevice.BOND_BONDING:
                    obj.put(BTWXModule.RESULT_MSG, "正在配对");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    obj.put(BTWXModule.RESULT_MSG, "已配对");
                    break;
                default:
                    obj.put(BTWXModule.RESULT_MSG, "未配对");
                    break;
            }
            listener.receiverListener(obj, action);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            //连接断开
            obj.put(BTWXModule.RESULT_CODE, -300);
            obj.put(BTWXModule.RESULT_MSG, "连接断开");
            listener.receiverListener(obj, "");
        }
    }
}
