/*
 * Drives RestOnHelper through a whole session and prints each result: scan, connect, login,
 * queries, live streams, history, settings, a low-power broadcast, a firmware upgrade and logout.
 * Asynchronous answers reach the test thread through one blocking queue. print and the scan
 * listener add one entry per answer, and await takes exactly one. So every call that answers must
 * be followed by exactly one await, or later waits pair with the wrong call. Streams bundles the
 * stream and upgrade callbacks and counts data rows, which awaitRows polls and resets, while the
 * history queries return directly and need no await.
 */
package com.renledex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renledex.restonsdk.bluetooth.RestOnHelper;
import com.renledex.restonsdk.domain.BleDevice;
import com.renledex.restonsdk.domain.Detail;
import com.renledex.restonsdk.domain.RealTimeData;
import com.renledex.restonsdk.domain.Summary;
import com.renledex.restonsdk.interfs.BleScanListener;
import com.renledex.restonsdk.interfs.Method;
import com.renledex.restonsdk.interfs.RawDataCallback;
import com.renledex.restonsdk.interfs.RealtimeDataCallback;
import com.renledex.restonsdk.interfs.ResultCallback;
import com.renledex.restonsdk.interfs.UpgradeCallback;
import com.renledex.restonsdk.util.SleepUtil;
import com.renledex.stubs.RestOnDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * An app's use of the SDK: every job once, against the device stand-in. Robolectric is the Android
 * host, so main hands this class to JUnit's runner, which starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Entries are only counted, never inspected; a null method is stored as the string "null"
     * because LinkedBlockingQueue rejects null elements.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final ResultCallback print = (method, obj) -> {
        System.out.println(method == null ? obj : method + ": " + obj);
        answers.add(String.valueOf(method));
    };
    /**
     * Counts stream callbacks since the last awaitRows; volatile so the polling loop there sees
     * increments made on whatever thread the callbacks run.
     */
    private volatile int rows;
    private final Streams streams = new Streams();

    /**
     * One object serves realtime, raw and upgrade callbacks; onResult forwards to print, so stream
     * start and stop and the upgrade result each add one answer.
     */
    private class Streams implements RealtimeDataCallback, RawDataCallback, UpgradeCallback {
        @Override
        public void handleRealtimeData(RealTimeData data) {
            System.out.println("realtime: breath " + data.breathRate + ", heart " + data.heartRate + ", status " + data.status);
            rows++;
        }

        @Override
        public void handleRawData(float[][] arr) {
            // Prints only the last row, so arr needs at least one row.
            System.out.println("raw: " + arr.length + " rows, last " + Arrays.toString(arr[arr.length - 1]));
            rows++;
        }

        @Override
        public void onUpgrade(int percent) {
            System.out.println("upgrade " + percent + " %");
        }

        @Override
        public void onResult(Method method, Object obj) {
            print.onResult(method, obj);
        }
    }

    /**
     * Runs the test class through JUnit, prints every failure trace and exits with 1 if any test
     * failed, 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Waits for the next answer while the main looper runs what is due.
    private void await() throws InterruptedException {
        // 1000 rounds of 20 ms polls give roughly 20 s before failing; the main looper is idled
        // each round so work posted to it can run and answer.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answers.poll(20, TimeUnit.MILLISECONDS) != null) {
                return;
            }
        }
        throw new AssertionError("the device did not answer");
    }

    /**
     * Waits up to 500 × 20 ms for count rows and returns without failing when time runs out; rows
     * goes back to 0 either way, so the next stream counts from 0.
     */
    private void awaitRows(int count) throws InterruptedException {
        for (int i = 0; i < 500 && rows < count; i++) {
            Thread.sleep(20);
        }
        rows = 0;
    }

    /**
     * Builds count rows of four values: 14 to 18 and 55 to 66 cycling with i, 1 for the first half
     * and 2 for the second (count 150: rows 0 to 74, then 75 to 149), and i % 4.
     */
    private static int[][] night(int count) {
        int[][] night = new int[count][];
        for (int i = 0; i < count; i++) {
            night[i] = new int[]{14 + i % 5, 55 + i % 12, i < count / 2 ? 1 : 2, i % 4};
        }
        return night;
    }

    @Test
    public void run() throws Exception {
        RestOnDevice device = new RestOnDevice("ab1234567890", "00:11:22:33:44:55", "REST-ON Z2");
        device.addHistory(1700000000, 60, 1, night(150));
        device.addHistory(1700090000, 60, 2, night(40));
        device.switchOn();

        Context context = RuntimeEnvironment.getApplication();
        // Makes Robolectric's package manager report Bluetooth LE as a system feature.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        RestOnHelper helper = RestOnHelper.getInstance(context);
        System.out.println("BLE supported: " + helper.isSupportBle());
        helper.openBluetooth();
        System.out.println("Bluetooth open: " + helper.isBluetoothOpen());
        helper.addBleStateChangedListener(state -> System.out.println("connect state: " + state));

        // A one-element array lets the anonymous listener keep the first device; later finds are
        // ignored, so the scan adds only one answer besides the finish.
        BleDevice[] found = new BleDevice[1];
        helper.scanBleDevice(new BleScanListener() {
            @Override
            public void onBleScanStart() {
                System.out.println("scan started");
            }

            @Override
            public void onBleScan(BleDevice bleDevice) {
                if (found[0] == null) {
                    found[0] = bleDevice;
                    System.out.println("found " + bleDevice + " model " + bleDevice.modelName);
                    answers.add(bleDevice);
                }
            }

            @Override
            public void onBleScanFinish() {
                print.onResult(null, "scan finished");
            }
        });
        // This await takes the found device; idleFor then advances the main looper clock six
        // seconds so delayed work runs, and the second await expects the entry added by
        // onBleScanFinish.
        await();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await();

        // Each request passes print, whose single answer is taken by the await right after it.
        helper.connDevice(print);
        await();
        helper.loginDevice(found[0], 0, print);
        await();
        helper.loginDevice(found[0], 7, print);
        await();
        helper.getDeviceVersion(print);
        await();
        helper.getDevicePower(print);
        await();
        helper.getDeviceId(print);
        await();
        helper.getDeviceStatus(print);
        await();
        helper.startCollect(print);
        await();

        // The await takes the stream's start answer via Streams.onResult; awaitRows then waits for
        // three data callbacks before the stream is closed.
        helper.seeRealtimeData(streams);
        await();
        awaitRows(3);
        helper.closeRealtimeData(print);
        await();

        helper.seeRawData(streams);
        await();
        awaitRows(3);
        helper.closeRawData(print);
        await();

        // Blocking calls that return their results directly; 0 to Integer.MAX_VALUE covers every
        // non-negative int start time.
        List<Summary> summaries = helper.queryHistorySummary(0, Integer.MAX_VALUE);
        for (Summary summary : summaries) {
            System.out.println("history from " + summary.startTime + ": " + summary.recordCount + " records every "
                    + summary.timeStep + " s, stop mode " + summary.stopMode);
            Detail detail = helper.queryHistoryDetail(summary);
            // Arrays.copyOf pads with zeros when a record holds fewer than 8 values.
            System.out.println("  breath " + Arrays.toString(Arrays.copyOf(detail.breathRate, 8)) + "..., heart "
                    + Arrays.toString(Arrays.copyOf(detail.heartRate, 8)) + "...");
        }

        helper.setAutoStart((byte) 1, (byte) 22, (byte) 30, (byte) 0x7F, print);
        await();
        helper.setAlarmTime((byte) 0, (byte) 1, (byte) 1, (byte) 7, (byte) 0, (byte) 0x1F, print);
        await();

        // The receiver's print call adds one answer, which the await after setBattery takes.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                print.onResult(null, "broadcast " + intent.getAction());
            }
        }, new IntentFilter(RestOnHelper.ACTION_LOW_POWER), Context.RECEIVER_NOT_EXPORTED);
        device.setBattery(15);
        await();
        helper.closeLowPowerWarn(print);
        await();

        // The CRC32 value is cast to int, keeping all 32 bits but possibly coming out negative.
        byte[] firmware = new byte[2000];
        Arrays.fill(firmware, (byte) 0x5A);
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        CRC32 crc = new CRC32();
        crc.update(firmware);
        helper.upgradeFirmwareByThread(SleepUtil.getDeviceTypeById(found[0].deviceId), 1.06f, (int) crc.getValue(), 0, file, streams);
        await();
        helper.getDeviceVersion(print);
        await();

        helper.stopCollect(print);
        await();
        helper.logout(print);
        await();
        // disconnect takes no callback, so no await follows it.
        helper.disconnect();
        System.out.println("disconnected, connect state: " + helper.getConnectState());
        device.switchOff();
    }
}
