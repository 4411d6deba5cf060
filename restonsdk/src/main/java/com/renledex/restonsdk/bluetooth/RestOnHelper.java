/*
 * Drives a RestOn sleep monitor over Bluetooth Low Energy: it scans for devices whose advertised
 * name passes SleepUtil.checkRestOn, connects, finds the write and notify characteristics, and
 * then exchanges framed DataPacket messages. Each request method checks the connection, runs on a
 * new thread, builds a packet with buildDataPacket and sends it through the synchronized
 * sendPacket. That method writes the packet in 20-byte chunks, then waits on the shared
 * receivePacketQueue for the reply that carries the same head sequence. Notifications are
 * reassembled byte by byte in onCharacteristicChanged: head-type-1 reports go to the low-power
 * broadcast or to the realtime or raw-data callbacks, and all other packets are queued for the
 * waiting request. connDevice must succeed before any request is accepted.
 */
package com.renledex.restonsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.renledex.restonsdk.bluetooth.DataPacket.BasePacket;
import com.renledex.restonsdk.bluetooth.DataPacket.DeviceStatus.DeviceStatusItem;
import com.renledex.restonsdk.bluetooth.DataPacket.HistoryQuery;
import com.renledex.restonsdk.bluetooth.DataPacket.HistorySummary;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgDeviceStatusReport;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgDeviceVersionResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgGetDevicePowerStatusResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgGetDeviceProductInfo;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgGetSamplingResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryDownRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryDownResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryQueryRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryQueryResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgLoginRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgLoginResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgLogoutRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgNoticeReport;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgNoticeReport.NoticeItem;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgRawDataResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgRealUpReport;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgResultCodeResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgSetAlarmTimePacket;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgSetSamplingRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgSetSleepRemindRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgUpgradeRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgUpgradeResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.restonsdk.bluetooth.DataPacket.StructureDesc;
import com.renledex.restonsdk.bluetooth.DataPacket.StructureDesc.FieldDesc;
import com.renledex.restonsdk.bluetooth.DataPacket.UpdateDetail;
import com.renledex.restonsdk.bluetooth.DataPacket.UpdateSummary;
import com.renledex.restonsdk.bluetooth.DataPacket.Version;
import com.renledex.restonsdk.domain.BleDevice;
import com.renledex.restonsdk.domain.Detail;
import com.renledex.restonsdk.domain.RealTimeData;
import com.renledex.restonsdk.domain.Summary;
import com.renledex.restonsdk.interfs.BleScanListener;
import com.renledex.restonsdk.interfs.BleStateChangedListener;
import com.renledex.restonsdk.interfs.Method;
import com.renledex.restonsdk.interfs.RawDataCallback;
import com.renledex.restonsdk.interfs.RealtimeDataCallback;
import com.renledex.restonsdk.interfs.ResultCallback;
import com.renledex.restonsdk.interfs.UpgradeCallback;
import com.renledex.restonsdk.util.SleepUtil;
import com.renledex.xiangshui.jni.AlgorithmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Most public methods return at once and deliver their result through a
 * ResultCallback on a worker thread, while the two-argument query methods and getDeviceId() block
 * the caller and must not run on the main thread.
 */
public class RestOnHelper {

    /**
     * The application context is stored, so a passed Activity is not kept alive by the singleton.
     */
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Scan length in milliseconds before stopScanTask ends the scan. For example,
     * connDevice(callback) reports false after 6 s if no device was found.
     */
    private static final int SCAN_PERIOD = 6000;
    /**
     * Milliseconds allowed between connectGatt and a successful service discovery before
     * connectTimeoutTask drops the link.
     */
    private static final int CONNECT_TIMEOUT = 12000;
    /**
     * Guards against starting a second LE scan or stopping a scan that is not running.
     */
    private boolean mScanning;
    /**
     * Receives scan events. Only one listener is held, so connDevice(callback) replaces any
     * listener that scanBleDevice set earlier.
     */
    private BleScanListener bleScanListener;
    private RealtimeDataCallback realtimeDataCallback;
    private RawDataCallback rawDataCallback;
    /**
     * Set after AlgorithmUtils.filterInit. It is cleared only when closeRawData succeeds, so
     * filterInit and filterEnd stay paired.
     */
    private boolean rawLibInit = false;

    /**
     * Connection states reported to BleStateChangedListener. STATE_DISCONNECTED has the same
     * value, 0, as BluetoothProfile.STATE_DISCONNECTED, which onConnectionStateChange stores
     * directly.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Every request method reads this field through checkConnect. It becomes STATE_CONNECTED only
     * in onServicesDiscovered, after both characteristics are found.
     */
    private int mConnectState = STATE_DISCONNECTED;

    /**
     * Requests are written to characteristic ffe9 of service ffe5. Replies and reports arrive as
     * notifications on ffe4 of service ffe0.
     */
    private static final UUID BLE_WRITE_SERVICE_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_WRITE_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_NOTIFY_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BLE_NOTIFY_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    /**
     * Client characteristic configuration descriptor. The notify flag is written to it so that the
     * device pushes ffe4 changes.
     */
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Intent action broadcast when a status report carries a low-battery item.
     */
    public static final String ACTION_LOW_POWER = "com.renledex.restonsdk.Device_LowPower";
    /**
     * Both characteristics are set in onServicesDiscovered. sendPacket writes nothing while
     * gcWrite is null.
     */
    private BluetoothGattCharacteristic gcWrite;
    private BluetoothGattCharacteristic gcNotify;
    /**
     * Set by connDevice and cleared by disconnect. Every GATT callback compares its gatt with this
     * field, so events from a closed connection are ignored.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Holds the replies that sendPacket waits for. Capacity is 100, and offer drops new packets
     * once it is full. The field is static, so it outlives any single connection, and stale
     * packets are skipped by sequence matching.
     */
    private static final BlockingQueue<DataPacket> receivePacketQueue = new LinkedBlockingQueue<>(100);
    /**
     * A copy-on-write list, so listeners can be added or removed while onBleStateChanged iterates.
     */
    private CopyOnWriteArrayList<BleStateChangedListener> bleStateListeners = new CopyOnWriteArrayList<>();

    private static RestOnHelper instance;

    /**
     * Double-checked locking on mLock. Only the first call's context is used, and later contexts
     * are ignored.
     */
    public static RestOnHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new RestOnHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Static lock object for getInstance. It is initialized with the class, so it exists before
     * getInstance can run.
     */
    private static final byte[] mLock = new byte[0];

    /**
     * The adapter may be null on hardware without Bluetooth, which is why isBluetoothOpen and
     * disconnect test it.
     */
    private RestOnHelper(final Context context) {

        mContext = context.getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

    }

    /**
     * Has no message handling of its own and only runs the delayed stopScanTask and
     * connectTimeoutTask. With no looper argument it binds to the thread that creates the
     * singleton.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Tells whether the phone declares BLE support, independent of whether Bluetooth is on.
     */
    public boolean isSupportBle() {
        return mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * False both when there is no adapter and when the radio is off. Scanning and connecting both
     * require true.
     */
    public boolean isBluetoothOpen() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests the adapter to turn on without waiting. isBluetoothOpen may still be false right
     * after this returns.
     */
    public void openBluetooth() {
        if (!isBluetoothOpen() && mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }
    }

    public int getConnectState() {
        return mConnectState;
    }

    /**
     * Null listeners and listeners already registered are ignored, so each one is notified once
     * per change.
     */
    public void addBleStateChangedListener(BleStateChangedListener listener) {
        if (listener != null && !bleStateListeners.contains(listener)) {
            bleStateListeners.add(listener);
        }
    }

    public void removeBleStateChangedListener(BleStateChangedListener listener) {
        bleStateListeners.remove(listener);
    }

    /**
     * Runs on whichever thread changed the state: the caller of connDevice or disconnect, or a
     * GATT binder thread.
     */
    private void onBleStateChanged(int state) {
        for (BleStateChangedListener listener : bleStateListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Only STATE_CONNECTED counts, so requests made while connecting fail at once.
     */
    private boolean checkConnect() {
        if (getConnectState() == STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the stored listener and scans for SCAN_PERIOD milliseconds.
     */
    public void scanBleDevice(BleScanListener listener) {
        bleScanListener = listener;
        scanBleDevice(SCAN_PERIOD);
    }

    /**
     * Works on a new thread. If Bluetooth is off it reports onBleScanFinish at once, without
     * onBleScanStart, so connDevice(callback) still finishes with false.
     */
    private void scanBleDevice(final int scanTime) {

        new Thread() {

            @Override
            public void run() {
                if (isBluetoothOpen()) {
                    // A call made while a scan is running does nothing, but the new listener
                    // stored by the caller still receives the running scan's events.
                    if (!mScanning) {
                        mScanning = true;
                        if (bleScanListener != null) {
                            bleScanListener.onBleScanStart();
                        }
                        // The stop timer is posted before the scan starts, so the scan always ends
                        // after scanTime unless stopScan cancels the timer first.
                        handler.postDelayed(stopScanTask, scanTime);
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    }
                } else {
                    if (bleScanListener != null) {
                        bleScanListener.onBleScanFinish();
                    }
                }
            }

        }.start();

    }

    /**
     * Runs on a new thread. onBleScanFinish fires only if a scan was running, so a second call
     * does not report a second finish.
     */
    public void stopScan() {

        new Thread() {

            @Override
            public void run() {
                // Clearing mScanning first makes a later timer or an onBleScan-triggered stop do
                // nothing.
                if (mScanning) {
                    mScanning = false;
                    handler.removeCallbacks(stopScanTask);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    if (bleScanListener != null) {
                        bleScanListener.onBleScanFinish();
                    }
                }
            }
        }.start();

    }

    /**
     * Posted by scanBleDevice. It stops the scan when no device was picked earlier.
     */
    private final Runnable stopScanTask = new Runnable() {

        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Turns each LE advertisement into a BleDevice for the scan listener, or drops it.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = null;
            // The name comes from the scan record through SleepUtil, not from the device's GATT
            // name, which becomes modelName.
            String rawName = SleepUtil.getBleDeviceName(0x00FF, scanRecord);
            // Names shorter than 12 characters are ignored.
            if (rawName != null && rawName.length() >= 12) {

                // A 12-character name gets an upper-cased two-letter prefix and a hyphen. For
                // example, "ab0123456789" becomes "AB-0123456789". Longer names are kept as they
                // are.
                if (rawName.length() == 12) {
                    deviceName = rawName.substring(0, 2).toUpperCase() + "-"
                            + rawName.substring(2);
                } else {
                    deviceName = rawName;
                }

                if (deviceName.toLowerCase().startsWith("t")) {
                    Log.i("", "");
                }

                // Only names accepted by SleepUtil.checkRestOn are reported.
                if (!SleepUtil.checkRestOn(deviceName)) {
                    return;
                }

                // deviceId and deviceName share the formatted name. loginDevice later sends
                // deviceId's bytes to the device.
                if (bleScanListener != null) {
                    BleDevice bleDevice = new BleDevice();
                    bleDevice.deviceId = deviceName;
                    bleDevice.deviceName = deviceName;
                    bleDevice.modelName = device.getName();
                    bleDevice.address = device.getAddress();
                    bleScanListener.onBleScan(bleDevice);
                }
            }

        }
    };


    /**
     * Skips delivery when no callback is given, so every public method accepts a null callback.
     */
    private void callbackResult(Method method, Object result, ResultCallback callback) {
        if (callback != null) {
            callback.onResult(method, result);
        }
    }

    private void callbackRealtimeData(RealTimeData realTimeData) {
        if (realtimeDataCallback != null) {
            realtimeDataCallback.handleRealtimeData(realTimeData);
        }
    }

    /**
     * The native filter returns five floats per input sample. Each output point takes elements 1,
     * 0 and 4 of its group, so sample i = 2 reads aResult[11], aResult[10] and aResult[14].
     * filterInit must already have run through seeRawData.
     */
    private void callbackRawData(int[] data) {
        if (rawDataCallback != null) {
            float[] aResult = AlgorithmUtils.filterParse(data, controlFlag);


            float[][] values = new float[data.length][3];


            for (int i = 0; i < data.length; i++) {
                float[] point = new float[3];
                point[0] = aResult[5 * i + 1];
                point[1] = aResult[5 * i + 0];
                point[2] = aResult[5 * i + 4];
                values[i] = point;
            }

            rawDataCallback.handleRawData(values);
        }
    }

    /**
     * Connects to the first RestOn device found by a scan. If the scan ends with no device,
     * connDevice(null, …) reports false.
     */
    public void connDevice(final ResultCallback callback) {

        scanBleDevice(new BleScanListener() {

            // Remembers the latest match, so the finish event, fired after stopScan, connects to
            // it.
            BleDevice bleDevice = null;

            @Override
            public void onBleScanStart() {

            }

            @Override
            public void onBleScanFinish() {
                // Called both by stopScan after a match and by the timed stop when nothing
                // matched, so callback receives exactly one CONNECT_DEVICE result.
                connDevice(bleDevice, callback);
            }

            @Override
            public void onBleScan(BleDevice bleDevice) {
                // Stopping at once makes the first advertisement seen win.
                this.bleDevice = bleDevice;
                stopScan();
            }
        });

    }

    /**
     * Starts a GATT connection. The true result arrives later, from onServicesDiscovered, and the
     * false result from connectTimeoutTask.
     */
    public void connDevice(BleDevice bleDevice, ResultCallback callback) {

        // A null device or Bluetooth being off fails at once, without touching the connection
        // state.
        if (bleDevice == null || !isBluetoothOpen()) {
            callbackResult(Method.CONNECT_DEVICE, false, callback);
            return;
        }

        // An existing connection counts as success. A call made while connecting returns without
        // any callback, and the first caller's connectCB stays in place.
        if (mConnectState == STATE_CONNECTED) {
            callbackResult(Method.CONNECT_DEVICE, true, callback);
            return;
        } else if (mConnectState == STATE_CONNECTING) {
            return;
        }

        // connectCB is shared with connectTimeoutTask and onServicesDiscovered, which report to
        // whichever callback was stored last.
        connectCB = callback;
        mConnectState = STATE_CONNECTING;
        onBleStateChanged(mConnectState);
        // If services are not discovered within 12 s, the link is dropped and connectCB is told
        // false. A timeout left from an earlier attempt is replaced.
        handler.removeCallbacks(connectTimeoutTask);
        handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);

        // The device is looked up by MAC address, so a BleDevice from an earlier scan can be
        // reused without scanning again.
        BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(bleDevice.address);

        // autoConnect is false, so the stack makes one direct attempt. Progress arrives through
        // mGattCallback.
        mBluetoothGatt = device.connectGatt(mContext, false,
                mGattCallback);
    }

    /**
     * Sends the device id, user id and time zone, and retries up to six times. A failed login
     * disconnects, so the caller must reconnect before trying again.
     */
    public void loginDevice(final BleDevice bleDevice, final int userId,
                            final ResultCallback callback) {

        // userId must be positive, and the link must be fully connected.
        if (bleDevice == null || userId <= 0 || !checkConnect()) {
            callbackResult(Method.LOGIN, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                boolean loginRes = false;

                // Seconds since the epoch, truncated to 32 bits and stored as a signed int.
                int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFFL);
                // field type 2: user id, field type 3: time zone offset in seconds
                FieldDesc[] fieldDescs = new FieldDesc[]{
                        new FieldDesc((byte) 2, (byte) 4),
                        new FieldDesc((byte) 3, (byte) 4)
                };

                // The structure descriptor tells the device which field types follow and their
                // byte widths, 4 bytes each here. values is filled in the same order.
                StructureDesc desc = new StructureDesc(fieldDescs);

                // Each value is picked by field type, not by position, so reordering fieldDescs
                // keeps the values matched. For example, a phone time zone of +8 hours sends
                // 28800.
                Object[] values = new Object[desc.descs.length];
                for (int i = 0; i < values.length; i++) {
                    switch (desc.descs[i].type) {
                        case 2:
                            values[i] = userId;
                            break;
                        case 3:
                            values[i] = (int) (SleepUtil.getTimeZone() * 60 * 60);
                            break;
                    }
                }

                // The same request object is resent on every retry.
                BasePacket content = new MsgLoginRequest(bleDevice.deviceId.getBytes(),
                        timestamp, desc, values);

                // Six attempts with 20 ms between them. Each attempt can block for the default 10
                // s sendPacket timeout when no reply arrives.
                for (int i = 0; i < 6; i++) {
                    MsgLoginResponse resp = (MsgLoginResponse) sendPacket((byte) 2, (byte) 0, content);
                    if (resp != null && resp.retCode == 0) {
                        loginRes = true;
                        break;
                    }
                    SystemClock.sleep(20);
                }

                // A rejected or missing login response ends the connection and notifies state
                // listeners before the false result is delivered.
                if (!loginRes) {
                    disconnect();
                }

                callbackResult(Method.LOGIN, loginRes, callback);

            }

        }.start();

    }

    /**
     * Runs on the handler thread once CONNECT_TIMEOUT passes without service discovery. It closes
     * the GATT and reports false to connectCB.
     */
    private Runnable connectTimeoutTask = new Runnable() {

        @Override
        public void run() {
            disconnect();
            callbackResult(Method.CONNECT_DEVICE, false, connectCB);
        }
    };
    /**
     * Callback of the latest connDevice attempt. It is never cleared, so a later
     * onServicesDiscovered reports to it again.
     */
    private ResultCallback connectCB;

    /**
     * Closes and forgets the GATT, and notifies listeners only when the state actually changes. It
     * returns early when no GATT exists, so calling it twice is harmless.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        // The GATT is set to null right after, so the callbacks' gatt comparison drops any late
        // events from it.
        mBluetoothGatt.close();
        mBluetoothGatt.disconnect();
        mBluetoothGatt = null;

        // When onConnectionStateChange has already set the state to disconnected, listeners are
        // not told a second time.
        if (mConnectState != STATE_DISCONNECTED) {
            mConnectState = STATE_DISCONNECTED;
            onBleStateChanged(mConnectState);
        }
    }

    /**
     * Sends a logout with the current timestamp. It does not disconnect, whatever the result.
     */
    public void logout(final ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.LOGOUT, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                boolean logoutRes = false;

                int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFFL);

                BasePacket content = new MsgLogoutRequest(timestamp);
                // The reply is read through the login response type. Success means a reply arrived
                // with retCode 0.
                MsgLoginResponse resp = (MsgLoginResponse) sendPacket(
                        (byte) 2, (byte) 1, content);

                if (resp != null && resp.retCode == 0) {

                    logoutRes = true;

                }

                callbackResult(Method.LOGOUT, logoutRes, callback);
            }

        }.start();

    }

    /**
     * Reports 1 while the device is sampling, 0 when it answered with another status, and -1 when
     * it is not connected or gave no valid reply.
     */
    public void getDeviceStatus(final ResultCallback callback) {
        if (!checkConnect()) {
            callbackResult(Method.GET_DEVICE_STATUS, -1, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                // Stays -1 unless a reply with retCode 0 arrives.
                int deviceStatus = -1;
                BasePacket content = new BasePacket();
                MsgGetSamplingResponse resp = (MsgGetSamplingResponse) sendPacket((byte) 2,
                        (byte) 26, content);

                if (resp != null && resp.retCode == 0) {
                    // Any status other than 1 is reported as 0.
                    if (resp.status == 1) {
                        deviceStatus = 1;
                    } else {
                        deviceStatus = 0;
                    }
                }
                callbackResult(Method.GET_DEVICE_STATUS, deviceStatus, callback);
            }
        }.start();
    }

    /**
     * Sends message 25 with 1 to start or 0 to stop sampling. It blocks and runs on the worker
     * threads of startCollect and stopCollect.
     */
    private boolean setDeviceStatus(byte status) {

        if (!checkConnect()) {
            return false;
        }

        int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFFL);
        // The device receives the phone's current time with the command.
        BasePacket content = new MsgSetSamplingRequest(timestamp, status);
        MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket((byte) 2,
                (byte) 25, content);
        if (resp != null && resp.retCode == 0) {
            return true;
        }

        return false;
    }

    /**
     * Starts sampling through setDeviceStatus(1) on a worker thread.
     */
    public void startCollect(final ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.START_COLLECT, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                // The connection is checked again inside setDeviceStatus, in case the link dropped
                // after the outer check.
                boolean res = setDeviceStatus((byte) 1);
                callbackResult(Method.START_COLLECT, res, callback);
            }

        }.start();

    }

    /**
     * Stops sampling through setDeviceStatus(0) on a worker thread.
     */
    public void stopCollect(final ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.STOP_COLLECT, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                boolean res = setDeviceStatus((byte) 0);
                callbackResult(Method.STOP_COLLECT, res, callback);
            }

        }.start();

    }

    /**
     * Asks the device to push realtime reports, notice item 0. The reports arrive as head-type-1
     * message 7 packets and go to callback through processRealtimeData.
     */
    public void seeRealtimeData(RealtimeDataCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.SEE_REALTIME_DATA, false, callback);
            return;
        }

        // The callback is stored before the request, so reports arriving right after the reply are
        // not lost. It stays stored after closeRealtimeData.
        realtimeDataCallback = callback;

        new Thread() {

            @Override
            public void run() {

                // Notice codes used by this class: 0 starts realtime, 1 stops realtime, 2 starts
                // raw data, 3 stops raw data, and 0x10 with 1 turns off the low-power warning.
                NoticeItem item = new NoticeItem((byte) 0);
                BasePacket content = new MsgNoticeReport(item);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 1, (byte) 6, content);

                boolean res = false;

                if (resp != null && resp.retCode == 0) {
                    res = true;
                }

                callbackResult(Method.SEE_REALTIME_DATA, res, callback);
            }

        }.start();

    }

    /**
     * Sends notice item 1 to stop realtime reports. Any reports already in flight still reach the
     * stored callback.
     */
    public void closeRealtimeData(ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.CLOSE_REALTIME_DATA, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {

                boolean res = false;

                // The same message type 6 as seeRealtimeData; only the notice code differs.
                NoticeItem item = new NoticeItem((byte) 1);
                BasePacket content = new MsgNoticeReport(item);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 1, (byte) 6, content);

                if (resp != null && resp.retCode == 0) {
                    res = true;
                }

                callbackResult(Method.CLOSE_REALTIME_DATA, res, callback);
            }

        }.start();

    }

    /**
     * Initializes the native filter once, then asks the device to push raw samples, which arrive
     * as message 29 packets and go through callbackRawData.
     */
    public void seeRawData(RawDataCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.SEE_RAW_DATA, false, callback);
            return;
        }

        // Runs before the request, so the filter is ready when the first raw packet arrives.
        if (!rawLibInit) {
            AlgorithmUtils.filterInit();
            rawLibInit = true;
        }

        rawDataCallback = callback;

        new Thread() {

            @Override
            public void run() {

                boolean res = false;

                // Notice item 2 starts the raw-data stream.
                NoticeItem item = new NoticeItem((byte) 2);
                BasePacket content = new MsgNoticeReport(item);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 1, (byte) 6, content);

                if (resp != null && resp.retCode == 0) {
                    res = true;
                }

                callbackResult(Method.SEE_RAW_DATA, res, callback);
            }

        }.start();

    }

    /**
     * Sends notice item 3 to stop the raw stream. The native filter is released only when the
     * device confirms.
     */
    public void closeRawData(ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.CLOSE_RAW_DATA, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {

                boolean res = false;

                NoticeItem item = new NoticeItem((byte) 3);
                BasePacket content = new MsgNoticeReport(item);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 1, (byte) 6, content);

                // On a failed reply the filter stays initialized and rawLibInit stays true, so a
                // later seeRawData does not run filterInit twice.
                if (resp != null && resp.retCode == 0) {
                    AlgorithmUtils.filterEnd();
                    rawLibInit = false;
                    res = true;
                }

                callbackResult(Method.CLOSE_RAW_DATA, res, callback);
            }

        }.start();

    }

    /**
     * Runs the blocking summary query on a worker thread. The list passed to the callback is null
     * on failure.
     */
    public void queryHistorySummary(final int startTime, final int endTime, final ResultCallback callback) {

        new Thread() {

            @Override
            public void run() {

                ArrayList<Summary> list = queryHistorySummary(startTime, endTime);

                callbackResult(Method.QUERY_HISTORY_SUMMARY, list, callback);
            }

        }.start();

    }

    /**
     * Blocks for up to five attempts of up to 10 s each. It returns null when not connected or
     * when no reply arrives, and an empty list when the device reports no records.
     */
    public ArrayList<Summary> queryHistorySummary(final int startTime, final int endTime) {
        ArrayList<Summary> list = null;
        if (!checkConnect()) {
            return list;
        }

        HistoryQuery query = new HistoryQuery(startTime, endTime);
        BasePacket content = new MsgHistoryQueryRequest(
                (byte) 0, query);

        // Between failed attempts it pauses 100 ms. No pause follows the last attempt, because the
        // loop is about to end.
        int tryTimes = 5;
        for (int i = 0; i < tryTimes; i++) {
            MsgHistoryQueryResponse summaryData = (MsgHistoryQueryResponse) sendPacket(
                    (byte) 2,
                    (byte) 9, content);

            if (summaryData == null) {
                if (i < tryTimes - 1) {
                    SystemClock.sleep(100);
                }
                continue;
            }

            HistorySummary[] summaries = summaryData.responseMsg;
            // A reply whose summary array is null is treated as zero records, not as a failure.
            int summDataLen = summaries == null ? 0 : summaries.length;

            list = new ArrayList<>(summDataLen);

            for (int j = 0; j < summDataLen; j++) {
                Summary summ = new Summary();
                summ.startTime = summaries[j].startTime;
                // The timezone is the phone's current setting when queried, not a value read from
                // the device.
                summ.timezone = SleepUtil.getTimeZone();
                summ.recordCount = summaries[j].recordCount;
                summ.timeStep = summaries[j].timeStep;
                summ.stopMode = summaries[j].stopMode;
                list.add(summ);
            }

            return list;
        }

        return list;
    }

    /**
     * Runs the blocking detail download on a worker thread. The Detail passed to the callback is
     * null on failure.
     */
    public void queryHistoryDetail(final Summary summ, final ResultCallback callback) {

        new Thread() {

            @Override
            public void run() {

                Detail detail = queryHistoryDetail(summ);

                callbackResult(Method.QUERY_HISTORY_DETAIL, detail, callback);
            }

        }.start();

    }

    /**
     * Downloads summ.recordCount samples in as many replies as the device needs. Each reply
     * continues at startIndex, and all four arrays are filled before a Detail is returned.
     */
    public Detail queryHistoryDetail(final Summary summ) {
        Detail detail = null;

        // A negative recordCount is rejected. A count of zero passes and yields a Detail with
        // empty arrays, because startIndex 0 already satisfies the end check.
        if (summ == null || summ.recordCount < 0 || !checkConnect()) {
            return detail;
        }

        final int count = summ.recordCount;
        final int startTime = summ.startTime;
        // The four arrays are indexed by record number, so replies that arrive in chunks land at
        // their absolute positions.
        byte[] breaths = new byte[count];
        short[] hearts = new short[count];
        byte[] status = new byte[count];
        byte[] statusValue = new byte[count];

        int startIndex = 0;
        // Ends only by break: when a request gets no reply after five tries, when a reply is empty
        // before all records are in, or when all records are received.
        while (true) {
            MsgHistoryDownResponse data = null;
            for (int i = 0; i < 5; i++) {
                // field types 0-3: breath rate, heart rate, status, status value
                FieldDesc[] fieldDescs = new FieldDesc[]{
                        new FieldDesc((byte) 0, (byte) 1),
                        new FieldDesc((byte) 1, (byte) 1),
                        new FieldDesc((byte) 2, (byte) 1),
                        new FieldDesc((byte) 3, (byte) 1),
                };

                StructureDesc desc = new StructureDesc(fieldDescs);

                // Every request asks for the full count, truncated to 16 bits, starting at
                // startIndex. The device decides how many rows to return.
                BasePacket content = new MsgHistoryDownRequest(startTime, startIndex, (short) (count & 0xFFFF), desc);

                data = (MsgHistoryDownResponse) sendPacket((byte) 2, (byte) 11, content);

                if (data != null) {
                    break;
                } else {
                    SystemClock.sleep(100);
                }
            }

            // A reply with count 0 while records remain would repeat the same request forever, so
            // it ends the download with detail null.
            if (data == null || (data.count <= 0 && startIndex < count) || data.values == null) {
                break;
            }

            // Rows beyond recordCount are dropped, so the arrays never overflow even if the device
            // returns too many.
            for (int j = 0; j < data.count && j < data.values.length && j + startIndex < count; j++) {
                int[] values = data.values[j];
                if (values == null) {
                    continue;
                }

                for (int i = 0; i < values.length && i < data.desc.descs.length; i++) {
                    switch (data.desc.descs[i].type) {
                        case 0:
                            breaths[j + startIndex] = (byte) (0xFF & values[i]);
                            break;
                        case 1:
                            // Heart rate is kept as a short but masked to one byte, so values
                            // range from 0 to 255.
                            hearts[j + startIndex] = (short) (0xFF & values[i]);
                            break;
                        case 2:
                            status[j + startIndex] = (byte) (0xFF & values[i]);
                            break;
                        case 3:
                            statusValue[j + startIndex] = (byte) (0xFF & values[i]);
                            break;
                    }
                }
            }
            // Example: with recordCount 300 and replies of 120 rows, startIndex goes 0, 120, 240,
            // 360. The last step reaches the count, and the Detail is built.
            startIndex += data.count;
            if (startIndex >= count) {
                detail = new Detail();
                detail.breathRate = breaths;
                detail.heartRate = hearts;
                detail.status = status;
                detail.statusValue = statusValue;
                break;
            } else {
                SystemClock.sleep(100);
            }

        }
        return detail;
    }

    /**
     * Formats the software version as major.minor, with minor padded to two digits. The version is
     * null when not connected or not confirmed.
     */
    public void getDeviceVersion(final ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.GET_DEVICE_VERSION, null, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                String version = null;

                MsgDeviceVersionResponse resp = (MsgDeviceVersionResponse) sendPacket(
                        (byte) 2, (byte) 20,
                        new BasePacket());
                if (resp != null && resp.retCode == 0) {
                    int major = 0xFF & resp.SWVersion.major;
                    int minor = 0xFF & resp.SWVersion.minor;
                    // For example, major 1 and minor 5 give "1.05". upgradeFirmware parses this
                    // two-decimal form back.
                    version = major + "." + String.format("%02d", minor);
                }
                callbackResult(Method.GET_DEVICE_VERSION, version, callback);

            }

        }.start();

    }

    /**
     * Reports the battery value from message 28, or -1 when not connected or when no valid reply
     * arrives.
     */
    public void getDevicePower(final ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.GET_DEVICE_POWER, -1, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {
                int power = -1;
                BasePacket content = new BasePacket();
                MsgGetDevicePowerStatusResponse resp = (MsgGetDevicePowerStatusResponse) sendPacket(
                        (byte) 2, (byte) 28, content);

                if (resp != null && resp.retCode == 0) {
                    // batteryPer is passed on as received.
                    power = resp.batteryPer;
                }
                callbackResult(Method.GET_DEVICE_POWER, power, callback);
            }

        }.start();

    }

    /**
     * Sends notice type 0x10 with value 1 to turn off the device's low-battery warning.
     */
    public void closeLowPowerWarn(final ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.CLOSE_LOWPOWER_WARNING, false, callback);
            return;
        }
        new Thread() {

            @Override
            public void run() {
                boolean res = false;

                NoticeItem item = new NoticeItem((byte) 0x10, (byte) 1);
                BasePacket content = new MsgNoticeReport(item);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 1, (byte) 6, content);

                if (resp != null && resp.retCode == 0) {
                    res = true;
                }

                callbackResult(Method.CLOSE_LOWPOWER_WARNING, res, callback);

            }

        }.start();

    }

    /**
     * Sends the auto-start schedule as message 30. The bytes pass to the device unchecked, so
     * range checks are the caller's job.
     */
    public void setAutoStart(final byte enable, final byte hour, final byte minute, final byte repeat,
                             ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.SET_AUTO_START, false, callback);
            return;
        }

        new Thread() {

            @Override
            public void run() {

                boolean res = false;

                // hour, minute and repeat go to the device as given, and enable switches the
                // schedule on or off.
                BasePacket content = new MsgSetSleepRemindRequest(enable, hour, minute, repeat);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 2, (byte) 30, content);

                if (resp != null && resp.retCode == 0) {
                    res = true;
                }

                callbackResult(Method.SET_AUTO_START, res, callback);
            }

        }.start();

    }

    /**
     * Sends the alarm settings as message 32. The result is true only when the device replies with
     * retCode 0.
     */
    public void setAlarmTime(final byte alarmOff, final byte autoGet, final byte autoMove, final byte hourOfDay, final byte minute, final byte repeat,
                             ResultCallback callback) {

        if (!checkConnect()) {
            callbackResult(Method.SET_ALARM_TIME, false, callback);
            return;
        }
        new Thread() {

            @Override
            public void run() {

                boolean res = false;

                // The packet is built from autoGet, autoMove, hourOfDay, minute and repeat.
                BasePacket content = new MsgSetAlarmTimePacket(autoGet, autoMove, hourOfDay, minute, repeat);

                MsgResultCodeResponse resp = (MsgResultCodeResponse) sendPacket(
                        (byte) 2, (byte) 32, content);

                if (resp != null && resp.retCode == 0) {
                    res = true;
                }

                callbackResult(Method.SET_ALARM_TIME, res, callback);

            }

        }.start();

    }

    /**
     * Runs the blocking getDeviceId() on a worker thread.
     */
    public void getDeviceId(final ResultCallback callback) {
        new Thread() {

            @Override
            public void run() {
                String deviceId = getDeviceId();
                callbackResult(Method.GET_DEVICE_ID, deviceId, callback);
            }

        }.start();

    }

    /**
     * Reads the product id with message 27. Success is judged by resp.result, not by retCode as in
     * the other replies.
     */
    public String getDeviceId() {
        String deviceMDID = null;

        if (!checkConnect()) {
            return deviceMDID;
        }

        BasePacket content = new MsgGetDeviceProductInfo();
        MsgGetDeviceProductInfo resp = (MsgGetDeviceProductInfo) sendPacket((byte) 2,
                (byte) 27, content);

        if (resp != null && resp.result == 0) {
            deviceMDID = resp.deviceMDID;
        }

        return deviceMDID;
    }

    /**
     * Runs the blocking upgrade on a worker thread. Progress goes to callback.onUpgrade, and the
     * final result goes to onResult.
     */
    public void upgradeFirmwareByThread(final short deviceType, final float versionCode, final int crcBin, final int crcDes,
                                        final File file, final UpgradeCallback callback) {
        new Thread() {

            @Override
            public void run() {
                boolean res = upgradeFirmware(deviceType, versionCode, crcBin, crcDes, file, callback);
                callbackResult(Method.UPGRADE_FIRMWARE, res, callback);
            }

        }.start();

    }

    /**
     * Announces the upgrade with an UpdateSummary, then streams the file in chunks of up to 512
     * bytes. It returns true only when every byte was acknowledged.
     */
    public boolean upgradeFirmware(final short deviceType, final float versionCode, final int crcBin, final int crcDes, File file,
                                   UpgradeCallback callback) {
        Version ver = null;

        // Only device types 1 and 9 have a target version tag. Any other type returns false before
        // anything is sent.
        if (deviceType == 1) {
            ver = new Version((byte) 'Z', (byte) '1');
        } else if (deviceType == 9) {
            ver = new Version((byte) 'Z', (byte) '2');
        }

        if (ver == null || file == null || !file.exists()) {
            return false;
        }

        // The float version is printed with two decimals, as getDeviceVersion shows a version, and
        // split on its decimal point. For example, 1.05f gives major 1, minor 5, and 1.1f minor 10.
        String strVer = String.format(Locale.US, "%.2f", versionCode);

        String[] devVerAry = strVer.trim().split("\\.");

        // The Locale.US format always gives one dot, so two parts are expected.
        if (devVerAry == null || devVerAry.length != 2)
            return false;

        int major = 0;
        int minor = 0;
        int fileLen = (int) file.length();

        major = Integer.valueOf(devVerAry[0]);
        minor = Integer.valueOf(devVerAry[1]);

        // The summary carries the target tag, the new version, the file length and both CRCs.
        UpdateSummary summary = new UpdateSummary(ver, new Version(
                (byte) (0xFF & major), (byte) (0xFF & minor)), fileLen, crcDes & 0xFFFFFFFF, crcBin & 0xFFFFFFFF);

        // If the device does not accept the summary in five tries, no data is sent.
        boolean res = sendUpdateSummary(summary, 5);

        if (res) {
            int startIndex = 0;
            int remain = fileLen;
            // Chunk size. For example, a 1300-byte file goes out as 512, 512 and 276 bytes at
            // offsets 0, 512 and 1024.
            final int maxCount = 512;
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                while (remain > 0) {
                    // The last chunk is whatever remains, at most maxCount bytes.
                    int count = remain > maxCount ? maxCount : remain;
                    byte[] buff = new byte[count];
                    in.read(buff);

                    UpdateDetail detail = new UpdateDetail(startIndex, (short) (buff.length & 0xFFFF), buff);
                    boolean sendDetailRes = false;
                    // The final chunk is passed 6000 as its timeout argument, and earlier chunks
                    // are passed 1000.
                    if (remain <= maxCount) {
                        sendDetailRes = sendUpdateDetail(detail, 5, 6000);
                    } else {
                        sendDetailRes = sendUpdateDetail(detail, 5, 1000);
                    }

                    if (sendDetailRes) {
                        startIndex += buff.length;
                        remain -= buff.length;
                        // Integer percent of bytes acknowledged. With the 1300-byte example this
                        // gives 39, then 78, then 100.
                        int progress = (int) (((float) (fileLen - remain)) / fileLen * 100);
                        if (callback != null) {
                            callback.onUpgrade(progress);
                        }
                    } else {
                        break;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // remain reaches 0 only if every chunk was acknowledged. A failed chunk or an
            // exception leaves it positive, so the method returns false.
            if (remain == 0) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Sends upgrade sub-message 0 under message 21. Only a reply with count exactly 1 counts as
     * accepted, with 100 ms between attempts.
     */
    private boolean sendUpdateSummary(UpdateSummary summary, int tryTimes) {

        if (!checkConnect()) {
            return false;
        }

        BasePacket content = new MsgUpgradeRequest((byte) 0, summary);

        MsgUpgradeResponse resp = null;
        for (int i = 0; i < tryTimes; i++) {
            resp = (MsgUpgradeResponse) sendPacket(
                    (byte) 2, (byte) 21, content);

            if (resp != null && resp.count == 1) {
                return true;
            }
            SystemClock.sleep(100);
        }

        return false;

    }

    /**
     * Sends one chunk as upgrade sub-message 1. Any positive count in the reply counts as an
     * acknowledgement, and up to tryTimes sends are made with 100 ms pauses.
     */
    private boolean sendUpdateDetail(UpdateDetail detail, int tryTimes, int timeout) {

        if (!checkConnect()) {
            return false;
        }

        BasePacket content = new MsgUpgradeRequest((byte) 1, detail);

        MsgUpgradeResponse resp = null;
        for (int i = 0; i < tryTimes; i++) {
            resp = (MsgUpgradeResponse) sendPacket(
                    (byte) 2, (byte) 21, content);

            if (resp != null && resp.count > 0) {
                return true;
            }
            SystemClock.sleep(100);
        }

        return false;
    }


    /**
     * Packs the request into a DataPacket: the body gets the message type and a packet sequence,
     * and fill writes the head with its type and head sequence.
     */
    private DataPacket buildDataPacket(byte packetType, byte msgType, BasePacket content) {
        // The head sequence is what sendPacket later compares with each reply to pair it with this
        // request.
        byte headSequence = DataPacket.getHeadSequence();
        short packetSequence = DataPacket.getPacketSequence();

        DataPacket pack = new DataPacket();
        pack.msg = new PacketBody(msgType, packetSequence, content);
        pack.fill(packetType, headSequence);

        return pack;
    }

    /**
     * Default wait of 10 s for the reply.
     */
    private BasePacket sendPacket(byte packetType, byte msgType, BasePacket basePack) {
        return sendPacket(packetType, msgType, basePack, 10 * 1000);
    }

    /**
     * Synchronized, so only one request is in flight at a time, and concurrent callers on worker
     * threads queue up here. It returns the reply body, or null when the write fails, the wait
     * times out or the thread is interrupted.
     */
    private synchronized BasePacket sendPacket(byte packetType, byte msgType, BasePacket basePack, int timeout) {

        DataPacket pack = buildDataPacket(packetType, msgType, basePack);

        // A failed write returns null without touching the queue.
        boolean res = sendPacket(pack);

        if (res) {

            DataPacket resultPack = null;

            // skip responses until the one answering this request arrives
            do {
                resultPack = null;
                try {
                    // Each poll restarts the full timeout, so a stream of unrelated packets can
                    // stretch the wait beyond timeout.
                    resultPack = receivePacketQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }

                if (resultPack == null) {
                    return null;
                }

            } while (resultPack.head.sequence != pack.head.sequence);

            // Only the reply body is returned. Callers cast it to the reply type they expect for
            // their message type.
            return resultPack.msg.content;
        }
        return null;

    }

    /**
     * Writes the encoded packet in 20-byte pieces. The result is that of the last write attempted,
     * and it is false when there is no GATT or write characteristic.
     */
    private boolean sendPacket(DataPacket pack) {
        boolean res = false;
        if (pack == null || pack.buffer == null) {
            return res;
        }
        byte[] buf = pack.buffer.array();

        int offset = 0;
        // Each write carries 20 bytes. For example, a 45-byte packet goes as 20, 20 and 5 bytes.
        int countPerSend = 20;
        int totalLength = pack.buffer.limit();
        int remaining = totalLength - offset;
        int countWrite = 0;
        do {
            countWrite = remaining < countPerSend ? remaining : countPerSend;

            // Without a GATT or write characteristic, the loop only advances the offset, and res
            // stays false.
            if (mBluetoothGatt != null && gcWrite != null) {
                byte[] send_buf = new byte[countWrite];
                System.arraycopy(buf, offset, send_buf, 0, countWrite);
                gcWrite.setValue(send_buf);
                // Each piece gets three tries, 20 ms apart. A piece that fails all three stops the
                // whole packet.
                int nRetry = 3;
                while (nRetry-- > 0) {
                    res = mBluetoothGatt.writeCharacteristic(gcWrite);
                    if (res) {
                        break;
                    }
                    SystemClock.sleep(20);
                }

                if (!res) {
                    break;
                }

                // Pause after each successful write before the next piece is handed to
                // writeCharacteristic.
                SystemClock.sleep(20);
            }

            offset += countWrite;
            remaining -= countWrite;

        } while (remaining > 0);

        return res;
    }

    /**
     * Parser state carried across notifications: headBuf holds the last matched head, headQueue is
     * the sliding window used by tryMatchHead, and matchedHead holds the head found there.
     */
    private byte[] headBuf = new byte[DataPacket.HEAD_LENGTH];
    private Queue headQueue = new Queue(9);

    /**
     * The packet being assembled. It is replaced at each new head, so the reference in
     * receivePacketQueue is not reused.
     */
    private DataPacket packet;
    private DataPacket.PacketHead matchedHead = new DataPacket.PacketHead();
    private ByteBuffer msgBuffer;

    /**
     * False while searching for a head, and true while msgBuffer is filling with the rest of the
     * packet.
     */
    private boolean bMatchFlag = false;

    /**
     * Handles connection, discovery and notification events for the current GATT only.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Events from a GATT other than the current one are ignored, including one replaced by
            // a newer connDevice.
            if (gatt != mBluetoothGatt) {
                return;
            }

            // A link-level connection is not yet reported as connected. The state changes only
            // after discovery finds both characteristics.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Listeners learn of the drop here. The following disconnect then finds the state
                // already disconnected and does not notify again.
                mConnectState = newState;
                onBleStateChanged(mConnectState);

                // 监听到的异常断开
                // The Gatt is closed and cleared, so the next connDevice builds a fresh one.
                disconnect();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }

            // A failed discovery changes nothing, and connectTimeoutTask later reports false.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothGattService writeService = gatt
                        .getService(BLE_WRITE_SERVICE_UUID);

                BluetoothGattService readService = gatt
                        .getService(BLE_NOTIFY_SERVICE_UUID);


                // If either service or characteristic is missing, the method returns and the
                // timeout stays pending, so the attempt ends as a failure.
                if (writeService == null || readService == null) {
                    return;
                }

                gcWrite = writeService.getCharacteristic(BLE_WRITE_UUID);
                gcNotify = readService.getCharacteristic(BLE_NOTIFY_UUID);

                if (gcWrite == null || gcNotify == null) {
                    return;
                }

                int charaRxProp = gcNotify.getProperties();
                if ((charaRxProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    setCharacteristicNotification(gcNotify, true);
                }

                // Cancelling the timeout before reporting success keeps connectTimeoutTask from
                // closing a working link.
                handler.removeCallbacks(connectTimeoutTask);

                // From here on checkConnect passes, and request methods may send.
                mConnectState = STATE_CONNECTED;
                onBleStateChanged(mConnectState);

                // The CONNECT_DEVICE success goes to the callback of the latest connDevice.
                callbackResult(Method.CONNECT_DEVICE, true, connectCB);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (gatt != mBluetoothGatt) {
                return;
            }

            if (BLE_NOTIFY_UUID.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                int len = data == null ? 0 : data.length;
                if (len > 0) {

                    // This is a byte-by-byte state machine. While bMatchFlag is false, bytes feed
                    // the head matcher. Once a head is found, bytes fill msgBuffer until it holds
                    // matchedHead.length bytes, and that length includes the 8 head bytes. A packet
                    // can therefore span many notifications, and one notification can end one
                    // packet and start the next.
                    for (byte ch : data) {

                        if (!bMatchFlag) {
                            // A head is accepted only if its declared length covers at least the
                            // head itself. A shorter value is dropped, and matching starts again.
                            if (tryMatchHead(headQueue, headBuf, ch, matchedHead)
                                    && matchedHead.length >= headBuf.length) {
                                bMatchFlag = true;
                                packet = new DataPacket();
                                // The buffer is sized to the whole packet, head included, and is
                                // big-endian to match DataPacket's fields.
                                msgBuffer = ByteBuffer.allocate(matchedHead.length)
                                        .order(ByteOrder.BIG_ENDIAN);
                                msgBuffer.limit(matchedHead.length);
                                msgBuffer.position(0);
                                packet.head.parse(headBuf);
                                // The head bytes are copied in first, so the buffer holds the
                                // whole frame for DataPacket.check.
                                msgBuffer.put(headBuf);
                            }
                        } else {

                            // Appends until the declared length is reached. Bytes after that point
                            // are handled by the next pass of the loop as the start of a new
                            // search.
                            if (msgBuffer.position() < msgBuffer.limit()) {
                                msgBuffer.put(ch);
                            }

                            // A complete frame is rewound and passed to both check and parse. A
                            // frame that fails either is dropped silently.
                            if (msgBuffer.position() == msgBuffer.limit()) {
                                bMatchFlag = false;
                                msgBuffer.position(0);
                                boolean checkOk = DataPacket.check(msgBuffer);
                                boolean parseOk = packet.parse(msgBuffer);
                                if (checkOk && parseOk) {
                                    // Head type 1 marks device-initiated reports, which are
                                    // handled here and never reach receivePacketQueue.
                                    if (packet.head.type == 1) {
                                        if (packet.msg.type == 5) { // status changed

                                            MsgDeviceStatusReport deviceStatus = (MsgDeviceStatusReport) packet.msg.content;

                                            // Only status items of type 1, low battery, trigger an
                                            // action: an ACTION_LOW_POWER broadcast for each such
                                            // item.
                                            for (DeviceStatusItem item : deviceStatus.status.items) {
                                                switch (item.type) {
                                                    case 1: // low battery
                                                        Intent intent = new Intent(ACTION_LOW_POWER);
                                                        mContext.sendBroadcast(intent);
                                                        break;
                                                }
                                            }

                                        } else if (packet.msg.type == 7) {
                                            processRealtimeData(packet);
                                        } else if (packet.msg.type == 29) {
                                            processRawData(packet);
                                        }
                                    } else {
                                        // All other packets are replies for sendPacket. offer
                                        // drops the packet when the queue already holds 100.
                                        receivePacketQueue.offer(packet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Turns on local notification delivery, then writes the enable value to the device's
     * descriptor. Both are needed for ffe4 changes to reach onCharacteristicChanged.
     */
    private void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(NOTIFY_DESCRIPTOR_UUID);
        descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Builds one RealTimeData per row of the report and hands each to the realtime callback in
     * order.
     */
    private void processRealtimeData(DataPacket pack) {
        RealTimeData realTimeData;
        MsgRealUpReport real = (MsgRealUpReport) pack.msg.content;
        for (int[] rowValues : real.values) {
            realTimeData = new RealTimeData();
            // Columns are matched to fields by the descriptor's type codes: 0 breath, 1 heart, 2
            // status, 5 sleep flag, 6 wake flag, 48 raw, 49 breath raw, 50 heart raw. Other codes
            // are ignored, and fields missing from the row keep their defaults.
            for (int i = 0; i < rowValues.length && i < real.desc.descs.length; i++) {
                switch (real.desc.descs[i].type) {
                    case 0:
                        realTimeData.breathRate = (byte) (0xFF & rowValues[i]);
                        break;
                    case 1:
                        realTimeData.heartRate = (short) (0xFFFF & rowValues[i]);
                        break;
                    case 2:
                        realTimeData.status = (byte) (0xFF & rowValues[i]);
                        break;
                    case 48:
                        realTimeData.raw = 0xFFFF & rowValues[i];
                        break;
                    case 5:
                        realTimeData.sleepFlag = 0xFFFF & rowValues[i];
                        break;
                    case 6:
                        realTimeData.wakeFlag = 0xFFFF & rowValues[i];
                        break;
                    case 49:
                        realTimeData.breathRaw = 0xFFFF & rowValues[i];
                        break;
                    case 50:
                        realTimeData.heartRaw = 0xFFFF & rowValues[i];
                        break;
                }
            }

            callbackRealtimeData(realTimeData);
        }
    }

    /**
     * Control flag passed to AlgorithmUtils.filterParse on each raw-data call.
     */
    private static byte controlFlag = 0;

    /**
     * Passes the report's sample values to callbackRawData, which filters them and calls the
     * raw-data callback.
     */
    private void processRawData(DataPacket pack) {
        MsgRawDataResponse rawData = (MsgRawDataResponse) pack.msg.content;
        callbackRawData(rawData.values);
    }

    // Slides incoming bytes through the queue until a valid packet head (0x12 0xEF .. .. 0x00) is found
    private boolean tryMatchHead(Queue queue, byte[] headBuf, byte ch,
                                 DataPacket.PacketHead head) {
        // Each byte is appended. Only when the window is full are its positions 0, 1 and 4
        // compared with the expected head bytes.
        queue.write(ch);
        if (queue.full()) {
            if (queue.get(0) == 0x12
                    && queue.get(1) == (byte) 0xef
                    && queue.get(4) == 0x00) {
                // Copies all but the last window byte into headBuf for parsing.
                for (int i = 0; i < queue.size() - 1; i++) {
                    headBuf[i] = queue.get(i);
                }
                // A head that parses is taken, and the window is cleared, so the next head search
                // starts from empty.
                if (head.parse(headBuf)) {
                    queue.clear();
                    return true;
                } else {
                    // A head with the right marker bytes that fails to parse drops two bytes from
                    // the window front.
                    queue.read();
                    queue.read();
                }
            } else {
                // With no marker match, the window slides by one byte, so a head is found at any
                // offset.
                queue.read();
            }
        }

        return false;
    }

}
