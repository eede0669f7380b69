/*
 * Exposes classic Bluetooth operations to Weex JavaScript: permission checks, switching the
 * adapter on and off, listing bonded and discovered devices, pairing and unpairing through
 * reflection, opening an RFCOMM socket, sending text, hex or file data, and disconnecting. Replies
 * are fastjson objects built from the code, msg and status keys. One shared socket links connectBT
 * to sendMsg, sendFile, connectStatus and close, so a connect must succeed before sending works.
 * Background threads post data and errors to a Handler, which forwards them to the most recent
 * pair, unpair or connect callback. Receiver events go to receiverListener, which routes them to
 * that same callback or to the search callback.
 */
package com.dalsara;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements BTListener so that the broadcast receiver registered here can hand its events back to
 * receiverListener.
 */
public class BTWXModule extends WXSDKEngine.DestroyableModule implements BTListener {
    /**
     * onRequestPermissionsResult does not check this code, so any permission result delivered to
     * the module is handled as the answer to one of these requests.
     */
    public static final int PERMISSION_CODE_FIRST = 18;
    /**
     * Keys shared by every JSON reply; code is 200 on success and -200 on failure throughout this
     * module.
     */
    public static final String RESULT_CODE = "code";
    public static final String RESULT_MSG = "msg";
    public static final String KEY_LIST = "list";
    public static final String RESULT_STATUS = "status";
    /**
     * Keyed by MAC address, so adding a device whose address is already present replaces the
     * earlier entry instead of duplicating it.
     */
    private final Map<String, BlueDevice> deviceMap = new HashMap<>();
    /**
     * Fetched once when the module is constructed; close() tests it for null before cancelling
     * discovery.
     */
    @SuppressLint("MissingPermission")
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The single RFCOMM socket. A null value means no socket exists. A socket that exists but is
     * not connected is reused by connectBT rather than recreated.
     */
    private BluetoothSocket mSocket;
    /**
     * Assigned only by sendFile and closed in close(); sendMsg writes through a local stream
     * instead.
     */
    private OutputStream outputStream;
    private BTReceiver btReceiver;
    /**
     * permissionCallback receives the hasPermission result and searchCallback receives discovery
     * events. callback belongs to the latest pairBT, removeBond or connectBT caller, and it
     * receives read data, thread errors and receiver events.
     */
    private JSCallback permissionCallback, searchCallback, callback;
    /**
     * 0 means a plain permission check and 1 means a search. After the user answers,
     * onRequestPermissionsResult uses this value to decide whether to reply or to start discovery.
     */
    private int type;
    /**
     * Lets the manual-permission toast appear at most once per batch of permission results; it is
     * reset after every batch.
     */
    private boolean isToast = true;
    private Thread readThread;
    private String btAddress;
    /**
     * Status code for the next message the Handler delivers. It is set to 200 before read data is
     * posted and to -200 before errors are posted, and handleMessage reads it at delivery time.
     */
    private int errorCode = -200;
    /**
     * Chooses hex formatting for received bytes; sendMsg also overwrites it, so sending with isHex
     * changes how later incoming data is reported.
     */
    private boolean isHex;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the module, so
     * worker threads post here and the JS callback runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            JSONObject obj = new JSONObject();
            // value is always set, and msg repeats it only for errors; for example,
            // sendErrorMessage("connect：timeout") yields value and msg both "connect：timeout" with
            // code -200.
            obj.put("value", msg.obj);
            if (errorCode < 0) {
                obj.put(RESULT_MSG, msg.obj);
            }
            obj.put(RESULT_CODE, errorCode);
            // Keep-alive lets the same JS callback receive any number of data and error messages.
            callback.invokeAndKeepAlive(obj);
        }
    };

    @SuppressWarnings("unused")
    @JSMethod
    public void hasPermission(JSCallback success) {
        // Stored before asking, because when permissions are missing the answer arrives later in
        // onRequestPermissionsResult, which invokes this callback.
        permissionCallback = success;
        // When the context is not an Activity, permissions cannot be requested and the callback is
        // never invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            List<String> request = new ArrayList<>();
            for (String s : getPermission()) {
                if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), s) != PackageManager.PERMISSION_GRANTED) {
                    request.add(s);
                }
            }
            // Only missing permissions are requested. Setting type to 0 makes the later result go
            // to permissionCallback rather than starting a search.
            if (!request.isEmpty()) {
                type = 0;
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), request.toArray(new String[0]), PERMISSION_CODE_FIRST);
            } else {
                // Everything is already granted, so the method replies status true at once without
                // a system dialog.
                JSONObject obj = new JSONObject();
                obj.put(RESULT_STATUS, true);
                permissionCallback.invoke(obj);
            }
        }
    }

    /**
     * Builds a new list on each call. The location permissions are included for discovery on older
     * releases.
     */
    private static List<String> getPermission() {
        List<String> tempPermission = new ArrayList<>();
        //普通权限
        tempPermission.add(Manifest.permission.BLUETOOTH_ADMIN);
        tempPermission.add(Manifest.permission.BLUETOOTH);
        //危险权限
        tempPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        tempPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Above API 30 (Android 12 and later), scan, connect and advertise are runtime permissions
        // and must be requested as well.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            tempPermission.add(Manifest.permission.BLUETOOTH_SCAN);
            tempPermission.add(Manifest.permission.BLUETOOTH_CONNECT);
            tempPermission.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        return tempPermission;
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void isSupport(JSCallback success) {
        // The status field holds whatever BlueUtils returns, and the callback is invoked once, as
        // in the other three adapter wrappers below.
        JSONObject obj = new JSONObject();
        obj.put(RESULT_STATUS, BlueUtils.isSupport());
        success.invoke(obj);
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void isOpen(JSCallback success) {
        JSONObject obj = new JSONObject();
        obj.put(RESULT_STATUS, BlueUtils.isOpen());
        success.invoke(obj);
    }

    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @JSMethod
    public void openBT(JSCallback success) {
        JSONObject obj = new JSONObject();
        obj.put(RESULT_STATUS, BlueUtils.openBT());
        success.invoke(obj);
    }

    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @JSMethod
    public void closeBT(JSCallback success) {
        JSONObject obj = new JSONObject();
        obj.put(RESULT_STATUS, BlueUtils.closeBT());
        success.invoke(obj);
    }

    //获取已配对设备
    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @JSMethod
    public void listBondedBT(JSCallback success) {
        // Rebuilds deviceMap from the bonded set, so the reply reflects current bonds and drops
        // devices found by earlier searches.
        putBondedDevice();
        JSONObject result = new JSONObject();
        // The list is always sent as a JSON string: "[]" when nothing is bonded, otherwise the
        // serialized BlueDevice values, so JS must parse it either way.
        if (deviceMap.size() == 0) {
            result.put(KEY_LIST, "[]");
        } else {
            result.put(KEY_LIST, JSON.toJSONString(deviceMap.values()));
        }
        // Code is 200 even for an empty list.
        result.put(RESULT_CODE, 200);
        success.invoke(result);
    }

    @SuppressLint("MissingPermission")
    private void putBondedDevice() {
        // Cleared first so entries found by an earlier discovery do not linger in the map.
        deviceMap.clear();
        Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
        // Each bonded device gets the fixed bonded status label and its Bluetooth type, keyed by
        // address.
        for (BluetoothDevice device : deviceSet) {
            BlueDevice blueDevice = new BlueDevice();
            blueDevice.setName(device.getName());
            blueDevice.setAddress(device.getAddress());
            blueDevice.setStatus("已配对");
            blueDevice.setType(device.getType());
            deviceMap.put(device.getAddress(), blueDevice);
        }
    }

    //搜索设备
    @SuppressWarnings("unused")
    @JSMethod
    public void listBT(JSCallback success) {
        // Stores the callback and sets type to 1 before any permission prompt, so a later grant
        // continues into searchBT.
        searchCallback = success;
        type = 1;
        List<String> request = new ArrayList<>();
        for (String s : getPermission()) {
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), s) != PackageManager.PERMISSION_GRANTED) {
                request.add(s);
            }
        }
        if (!request.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), request.toArray(new String[0]), PERMISSION_CODE_FIRST);
        } else {
            // With every permission held, discovery starts immediately; results reach
            // searchCallback through receiverListener with the action "listBT".
            searchBT();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = true;
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                // When the rationale check is false for a denied permission, the user has chosen
                // not to be asked again, so the only remedy is enabling it in settings, which the
                // toast points to.
                if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) mWXSDKInstance.getContext(), permissions[index])) {
                    if (isToast) {
                        Toast.makeText(mWXSDKInstance.getContext(), "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                        isToast = false;
                    }
                }
                isGranted = false;
            }
        }
        // Resets the flag so the next batch of results can show the toast again.
        isToast = true;
        if (isGranted) {
            if (type == 1) {
                searchBT();
            } else {
                JSONObject obj = new JSONObject();
                obj.put(RESULT_STATUS, true);
                permissionCallback.invoke(obj);
            }
        } else {
            // On a denial the reply goes to whichever callback matches type, with status false.
            JSONObject obj = new JSONObject();
            obj.put(RESULT_STATUS, false);
            if (type == 1) {
                searchCallback.invoke(obj);
            } else {
                permissionCallback.invoke(obj);
            }
        }
    }

    /**
     * Bails out with a toast and no callback when BlueUtils reports no adapter.
     */
    private void searchBT() {
        if (!BlueUtils.isSupport()) {
            Toast.makeText(mWXSDKInstance.getContext(), "没有找到蓝牙适配器", Toast.LENGTH_LONG).show();
            return;
        }
        if (!BlueUtils.isOpen()) {
            // Asks BlueUtils to enable Bluetooth when it is off, without waiting for the state
            // change before continuing.
            BlueUtils.openBT();
        }
        // Cancelling a running discovery first means startDiscovery begins a fresh scan.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Seeds deviceMap with bonded devices, and the receiver is registered before discovery
        // starts so no found events are missed.
        putBondedDevice();
        registerBroadcast();
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Each call replaces the receiver; pairBT, removeBond, connectBT and searchBT all call it, so
     * only the latest receiver stays registered.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        //蓝牙状态发生更改
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //搜索开始
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        //搜索结束
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //蓝牙连接状态更改
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        //查找设备
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        //设备的UUID
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        //配对请求
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        //设备绑定状态发生更改
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        //设备已连接
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        //设备断开连接
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        //注销之前注册的广播接收器，避免重复注册
        if (btReceiver != null) {
            // Unregistering the previous receiver stops two receivers from delivering every event
            // twice.
            mWXSDKInstance.getContext().unregisterReceiver(btReceiver);
        }
        btReceiver = new BTReceiver();
        // Hands this module to the receiver as its listener, which routes receiver events into
        // receiverListener.
        btReceiver.setListener(this);
        mWXSDKInstance.getContext().registerReceiver(btReceiver, intentFilter);
    }

    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @JSMethod
    public void stopSearch(JSCallback success) {
        // Without an Activity context the method returns and the callback is never invoked.
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put(RESULT_CODE, 200);
        // Not discovering counts as success. A cancelDiscovery that returns false gives status
        // false and code -200.
        if (bluetoothAdapter.isDiscovering()) {
            if (bluetoothAdapter.cancelDiscovery()) {
                result.put(RESULT_STATUS, true);
            } else {
                result.put(RESULT_CODE, -200);
                result.put(RESULT_STATUS, false);
            }
        } else {
            result.put(RESULT_STATUS, true);
        }
        success.invoke(result);
    }

    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @JSMethod
    public void findBT(JSONObject jsonObject, JSCallback success) {
        //传递的参数是地址
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // Saves the address in the shared field, which connectBT also writes.
        btAddress = jsonObject.getString("btAddress");
        BluetoothDevice device = BlueUtils.getBTDeviceByAddress(btAddress);
        JSONObject object = new JSONObject();
        // A blank BlueDevice is stored first, so the device key is present even when no device
        // matches the address.
        object.put("device", new BlueDevice());
        if (device != null) {
            BlueDevice blueDevice = new BlueDevice();
            blueDevice.setName(device.getName());
            blueDevice.setAddress(device.getAddress());
            // The status label is chosen by bond state: bonded devices get the bonded label and
            // all other states get the unbonded one.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                blueDevice.setStatus("未配对");
            } else {
                blueDevice.setStatus("已配对");
            }
            object.put("device", blueDevice);
        }
        success.invokeAndKeepAlive(object);
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void pairBT(JSONObject jsonObject, JSCallback success) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        //执行配对之前需要调用取消搜索操作
        if (BlueUtils.isSupport()) {
            bluetoothAdapter.cancelDiscovery();
        }
        //传递的参数是地址
        String address = jsonObject.getString("btAddress");
        JSONObject result = new JSONObject();
        // An empty or missing address returns -200 before any device lookup.
        if (TextUtils.isEmpty(address)) {
            result.put(RESULT_CODE, -200);
            result.put(RESULT_MSG, "蓝牙地址不能为空");
            success.invokeAndKeepAlive(result);
            return;
        }
        final BluetoothDevice device = BlueUtils.getBTDeviceByAddress(address);
        if (device == null) {
            result.put(RESULT_MSG, "未查到给定MAC的蓝牙设备");
            result.put(RESULT_CODE, -200);
            success.invokeAndKeepAlive(result);
            return;
        }
        // Only an unbonded device gets a pairing attempt; an already bonded one is answered with
        // code 200 below.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            //如果已经存在有设备在连接，则不能操作其它设备
            if (mSocket != null && mSocket.isConnected()) {
                result.put(RESULT_MSG, "已有设备正在连接，不能配对新设备");
                result.put(RESULT_CODE, -200);
                success.invokeAndKeepAlive(result);
                return;
            }
            //配对
            callback = success;
            registerBroadcast();
            // createBond is invoked on a worker thread. Exceptions are logged and posted through
            // sendErrorMessage, which reaches the callback with code -200.
            new Thread() {
                @Override
                public void run() {
                    try {
                        //使用反射调用配对方法
                        Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                        createBondMethod.invoke(device);
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "createBond：" + e.getMessage());
                        sendErrorMessage("createBond：" + e.getMessage());
                    }
                }
            }.start();
        } else {
            result.put(RESULT_MSG, "已配对");
            result.put(RESULT_CODE, 200);
            success.invokeAndKeepAlive(result);
        }
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void removeBond(JSONObject jsonObject, JSCallback success) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        //取消配对之前需要调用取消搜索操作
        if (BlueUtils.isSupport()) {
            bluetoothAdapter.cancelDiscovery();
        }
        //传递的参数是地址
        String address = jsonObject.getString("btAddress");
        JSONObject result = new JSONObject();
        if (TextUtils.isEmpty(address)) {
            result.put(RESULT_CODE, -200);
            result.put(RESULT_MSG, "蓝牙地址不能为空");
            success.invokeAndKeepAlive(result);
            return;
        }
        final BluetoothDevice device = BlueUtils.getBTDeviceByAddress(address);
        if (device == null) {
            result.put(RESULT_MSG, "未查到给定MAC的蓝牙设备");
            result.put(RESULT_CODE, -200);
            success.invokeAndKeepAlive(result);
            return;
        }
        // Mirrors pairBT, but only a bonded device gets removeBond; any other bond state is
        // answered with code 200.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            //如果已经存在有设备在连接，则不能操作其它设备
            if (mSocket != null && mSocket.isConnected()) {
                result.put(RESULT_MSG, "已有设备正在连接，不能操作其它设备");
                result.put(RESULT_CODE, -200);
                success.invokeAndKeepAlive(result);
                return;
            }
            //取消配对
            callback = success;
            registerBroadcast();
            // removeBond is invoked by reflection on a worker thread. The outcome arrives through
            // receiver events, and failures come back through sendErrorMessage.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        //使用反射调用取消配对方法
                        Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
                        removeBondMethod.invoke(device);
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "removeBond：" + e.getMessage());
                        sendErrorMessage("removeBond：" + e.getMessage());
                    }
                }
            }.start();
        } else {
            result.put(RESULT_MSG, "未配对");
            result.put(RESULT_CODE, 200);
            success.invokeAndKeepAlive(result);
        }
    }

    //连接蓝牙
    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @JSMethod
    public void connectBT(JSONObject jsonObject, JSCallback success) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // An already connected socket is reported as success without replacing callback or
        // starting another read thread.
        if (mSocket != null && mSocket.isConnected()) {
            JSONObject result = new JSONObject();
            result.put(RESULT_STATUS, true);
            result.put(RESULT_MSG, "已经连接，请勿重复连接");
            result.put(RESULT_CODE, 200);
            success.invokeAndKeepAlive(result);
            return;
        }
        // From here on, all read data and connection errors go to this callback.
        callback = success;
        btAddress = jsonObject.getString("btAddress");
        // A missing isHex reads as false, so received data is sent as text unless hex is
        // requested.
        isHex = jsonObject.getBooleanValue("isHex");
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(btAddress);
        registerBroadcast();
        // isSafety defaults to true only when the key is absent; an explicit false selects the
        // insecure socket.
        boolean isSecure = jsonObject.getBooleanValue("isSafety");
        if (!jsonObject.containsKey("isSafety")) {
            isSecure = true;
        }
        try {
            // A socket is created only when none exists. A socket left unconnected by an earlier
            // call is reused with its original secure or insecure mode.
            if (mSocket == null) {
                if (isSecure) {
                    //创建安全套接字
                    mSocket = bluetoothDevice.
                            createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } else {
                    //创建不安全套接字,免密连接
                    mSocket = bluetoothDevice.
                            createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
            }
            // Connecting and reading block, so both run on this thread and their results travel
            // back through the Handler.
            readThread = new Thread(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    // Discovery is cancelled before connecting because an active scan slows RFCOMM
                    // connections.
                    bluetoothAdapter.cancelDiscovery();
                    InputStream inputstream = null;
                    try {
                        if (!mSocket.isConnected()) {
                            mSocket.connect();
                        }
                    } catch (Exception e) {
                        // On a failed connect the error is posted, and the socket is closed and
                        // set to null, so the next connectBT builds a fresh one and the check
                        // below ends this thread.
                        sendErrorMessage("connect：" + e.getMessage());
                        Log.e("connectBT", e.getMessage());
                        try {
                            if (mSocket != null) {
                                mSocket.close();
                                mSocket = null;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            sendErrorMessage("close：" + ex.getMessage());
                        }
                    }
                    if (mSocket != null) {
                        try {
                            // Failing to get the input stream posts an error and ends the thread.
                            inputstream = mSocket.getInputStream();//获取蓝牙输入流
                        } catch (IOException e) {
                            e.printStackTrace();
                            sendErrorMessage("read：" + e.getMessage());
                            return;
                        }
                        byte[] buf = new byte[1024];
                        byte[] newBuf = new byte[1024];
                        int bytes, pos;
                        // The outer loop repeats reads until the socket is gone or disconnected,
                        // or a read throws.
                        while (true) {
                            try {
                                if (mSocket != null && mSocket.isConnected()) {
                                    do {
                                        //读取输入流
                                        bytes = inputstream.read(buf);
                                        if (bytes < 0) {
                                            //输入流已结束
                                            return;
                                        }
                                        // Every CR LF pair inside the chunk becomes a single LF;
                                        // for example, the four bytes A CR LF B become three bytes
                                        // A LF B, giving pos 3. A CR at the very end of a chunk is
                                        // kept as is.
                                        pos = 0;//截取有效内容
                                        for (int i = 0; i < bytes; i++) {
                                            if (buf[i] == '\r' && i + 1 < bytes && buf[i + 1] == '\n') {
                                                newBuf[pos] = '\n';
                                                i++;
                                            } else {
                                                newBuf[pos] = buf[i];
                                            }
                                            pos++;
                                        }
                                        Message message = handler.obtainMessage();
                                        //发送读取到数据信
                                        if (isHex) {
                                            // Only the first pos bytes are sent. Hex mode uses
                                            // HexUtil; text mode decodes with the platform default
                                            // charset.
                                            message.obj = HexUtil.formatHexString(Arrays.copyOf(newBuf, pos));
                                        } else {
                                            message.obj = new String(newBuf, 0, pos);
                                        }
                                        // Set before each send, so the Handler labels this chunk
                                        // as data with code 200.
                                        errorCode = 200;
                                        handler.sendMessage(message);
                                    } while (inputstream.available() != 0);
                                } else {
                                    //连接已关闭
                                    return;
                                }
                            } catch (IOException e) {
                                //连接断开、关闭或线程被中断时结束读取
                                e.printStackTrace();
                                // Closing the socket from close() or sendMsg makes the blocked
                                // read throw, and this break ends the thread.
                                break;
                            }
                        }
                    }
                }
            });
            readThread.start();
        } catch (Exception e) {
            // Catches errors from socket creation; these are reported directly with status false
            // and code -200.
            JSONObject result = new JSONObject();
            result.put(RESULT_STATUS, false);
            result.put(RESULT_MSG, "Socket" + e.getMessage());
            result.put(RESULT_CODE, -200);
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * Sets the code to -200 before posting, so handleMessage adds the text as both value and msg.
     */
    private void sendErrorMessage(String message) {
        Message mes = handler.obtainMessage();
        errorCode = -200;
        mes.obj = message;
        handler.sendMessage(mes);
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void connectStatus(JSCallback success) {
        // Starts as not connected and switches to connected only when the shared socket reports
        // isConnected. Code is 200 in both cases.
        JSONObject result = new JSONObject();
        result.put(RESULT_STATUS, false);
        result.put(RESULT_MSG, "未连接");
        if (mSocket != null && mSocket.isConnected()) {
            result.put(RESULT_STATUS, true);
            result.put(RESULT_MSG, "已经连接");
        }
        result.put(RESULT_CODE, 200);
        success.invoke(result);
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void breakBT(JSCallback success) {
        // close() sleeps for one second on the calling thread. The reply always reports success,
        // whatever the cleanup did.
        close();
        JSONObject result = new JSONObject();
        result.put(RESULT_STATUS, true);
        result.put(RESULT_MSG, "已断开连接");
        result.put(RESULT_CODE, 200);
        success.invoke(result);
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void sendMsg(JSONObject jsonObject, JSCallback success) {
        // Text commands are encoded as GBK unless a charset is given.
        String charset = jsonObject.getString("charset");
        if (TextUtils.isEmpty(charset)) {
            charset = "GBK";
        }
        String cmd = jsonObject.getString("cmd");
        isHex = jsonObject.getBooleanValue("isHex");
        if (isHex) {
            StringBuilder hexCmd = new StringBuilder();
            // Hex input is split on spaces, and single-digit tokens are zero-padded; for example,
            // "1 A2 3" becomes "01A203".
            String[] hexBytes = cmd.split(" ");
            for (String hexByte : hexBytes) {
                if (hexByte.length() == 1) {
                    hexByte = "0" + hexByte;
                }
                hexCmd.append(hexByte);
            }
            cmd = hexCmd.toString().trim();
        }
        // The Activity check comes after hex parsing, so a non-Activity context returns with no
        // reply.
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        JSONObject result = new JSONObject();
        if (isHex) {
            // Echoes the normalized hex string so the caller can see exactly what was sent.
            result.put("hexCmd", cmd);
        }
        if (mSocket != null && mSocket.isConnected()) {
            try {
                if (TextUtils.isEmpty(cmd)) {
                    result.put(RESULT_MSG, "请先输入数据");
                    result.put(RESULT_CODE, -200);
                } else {
                    OutputStream outputStream = mSocket.getOutputStream(); //获取蓝牙输出流
                    // The charset encoding runs first even in hex mode, where its result is then
                    // replaced by the decoded hex bytes; an unknown charset name throws an
                    // IOException and lands in the catch below.
                    byte[] btBuf = cmd.getBytes(charset);
                    if (isHex) {
                        btBuf = HexUtil.hexStringToBytes(cmd);
                    }
                    // Every LF is expanded to CR LF, counted first so the buffer is sized exactly;
                    // for example, a LF b (3 bytes, len 1) becomes a CR LF b (4 bytes). In hex
                    // mode each 0x0A byte gets a 0x0D inserted before it.
                    int len = 0;
                    for (int i = 0; i < btBuf.length; i++) {
                        if (btBuf[i] == '\n') {
                            len++;
                        }
                    }
                    byte[] sendBuf = new byte[btBuf.length + len];
                    int index = 0;
                    for (int i = 0; i < btBuf.length; i++) {
                        if (btBuf[i] == '\n') {
                            sendBuf[index] = '\r';
                            index++;
                            sendBuf[index] = '\n';
                        } else {
                            sendBuf[index] = btBuf[i];
                        }
                        index++;
                    }
                    outputStream.write(sendBuf); //写入输出流以发送消息
                    result.put(RESULT_MSG, "发送完成");
                    result.put(RESULT_CODE, 200);
                }
            } catch (IOException e) {
                // A write failure closes the socket and clears it, so connectStatus then reports
                // not connected and the next connectBT starts over.
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                result.put(RESULT_CODE, -200);
                result.put(RESULT_MSG, e.getMessage());
            }
            success.invokeAndKeepAlive(result);
        } else {
            result.put(RESULT_MSG, "尚未连接或连接断开");
            result.put(RESULT_CODE, -200);
            success.invokeAndKeepAlive(result);
        }
    }

    @SuppressWarnings("unused")
    @JSMethod
    public void sendFile(JSONObject jsonObject, JSCallback success) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // The path is read as an absolute file path on the device.
        String filePath = jsonObject.getString("filePath");
        JSONObject result = new JSONObject();
        if (mSocket != null && mSocket.isConnected()) {
            try {
                if (TextUtils.isEmpty(filePath)) {
                    result.put(RESULT_MSG, "请输入文件的绝对路径");
                    result.put(RESULT_CODE, -200);
                } else {
                    // try-with-resources closes the file. The socket stream is stored in the field
                    // so close() can close it later.
                    try (FileInputStream fis = new FileInputStream(filePath)) {
                        outputStream = mSocket.getOutputStream(); //获取蓝牙输出流
                        //循环读取文件内容并发送到接收端
                        byte[] buffer = new byte[4096];
                        int bytesLen;
                        // Copies the file in 4096-byte chunks until read returns -1, then flushes.
                        while ((bytesLen = fis.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesLen);
                        }
                        outputStream.flush();
                    }
                    result.put(RESULT_MSG, "发送完成");
                    result.put(RESULT_CODE, 200);
                }
            } catch (IOException e) {
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                result.put(RESULT_CODE, -200);
                result.put(RESULT_MSG, e.getMessage());
            }
            success.invokeAndKeepAlive(result);
        } else {
            result.put(RESULT_MSG, "尚未连接或连接断开");
            result.put(RESULT_CODE, -200);
            success.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void destroy() {
        // Runs when the Weex instance is destroyed and does the same cleanup as breakBT.
        close();
    }

    @SuppressLint("MissingPermission")
    private void close() {
        // Unregistering first stops receiver events from reaching the callbacks during teardown.
        if (btReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(btReceiver);
            btReceiver = null;
        }
        try {
            // Waits one second before closing the output stream from sendFile and then the socket.
            // Any exception in this block is only printed.
            Thread.sleep(1000);
            if (outputStream != null) {
                outputStream.close();
            }
            if (mSocket != null) {
                // Closing the socket aborts the read thread's blocking read, which throws and ends
                // that thread.
                mSocket.close();
                mSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Only the reference is dropped; the thread is not interrupted here and ends through the
        // socket close.
        if (readThread != null) {
            readThread = null;
        }
    }

    @Override
    public void receiverListener(JSONObject jsonObject, String action) {
        if (TextUtils.isEmpty(action)) {
            if (jsonObject.getIntValue(RESULT_CODE) == -300) {
                if (readThread != null) {
                    readThread.interrupt();
                }
            }
            if (callback != null) {
                callback.invokeAndKeepAlive(jsonObject);
            }
        } else if ("listBT".equals(action)) {
            if (searchCallback != null) {
                searchCallback.invokeAndKeepAlive(jsonObject);
            }
        } else {
            if (callback != null) {
                callback.invokeAndKeepAlive(jsonObject);
            }
        }
    }
}
