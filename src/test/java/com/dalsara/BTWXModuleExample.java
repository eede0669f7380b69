package com.dalsara;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.utils.ResourceUtil;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.io.InputStream;
import java.util.Collections;
import java.util.TreeMap;
import java.util.UUID;

import calvatra.ResourceMapInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Weex host's part for BTWXModule on a Robolectric Activity, with a paired
 * device from Robolectric's Bluetooth shadows, calls the module as a page does and prints each
 * answer; then builds the face SDK's resource map and prints it. Run by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class BTWXModuleExample {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private int answers;

    private JSCallback print(final String call) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(call + " -> " + JSON.toJSONString(data));
                answers++;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Printer");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        BTWXModule module = new BTWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        module.isSupport(print("isSupport"));
        module.openBT(print("openBT"));
        module.listBondedBT(print("listBondedBT"));

        JSONObject connect = new JSONObject();
        connect.put("btAddress", ADDRESS);
        module.connectBT(connect, print("connectBT"));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        while (!socket.isConnected()) {
            Thread.sleep(10);
        }
        int before = answers;
        shadowOf(socket).getInputStreamFeeder().write("OK\r\n".getBytes("GBK"));
        while (answers == before) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }

        JSONObject send = new JSONObject();
        send.put("cmd", "PRINT\n");
        module.sendMsg(send, print("sendMsg"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[sink.available()];
        sink.read(received);
        System.out.println("device received: " + HexUtil.formatHexString(received));

        module.breakBT(print("breakBT"));
        module.destroy();
        System.out.println("destroy -> done");

        ResourceMapInitializer.buildResourceMap();
        System.out.println("ResourceUtil map: " + new TreeMap<>(ResourceUtil.getResourceMap()));
    }
}
