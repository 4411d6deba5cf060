/*
 * Drives RestOnHelper through Robolectric's Bluetooth shadows against a RestOnDevice that
 * advertises, accepts the GATT connection and answers each request on its own thread. Each test
 * clears the helper's singleton and switches a device on. It then connects before sending any
 * request. Results arrive through ResultCallback and the stream callbacks and are put into
 * blocking queues. await idles the main looper between short polls, so it sees both callbacks the
 * helper posts to the main thread and those made on the device's thread. tearDown switches the
 * device off to stop its thread.
 */
package com.renledex.restonsdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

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
import com.renledex.stubs.RestOnDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class RestOnHelperTest {

    /**
     * The device intercepts GATT connections to this address only, so every BleDevice built here
     * carries it, whatever its id.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each callback value is wrapped in a one-element array because a LinkedBlockingQueue refuses
     * null elements, and some requests report null, such as a version read while disconnected.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * The Method argument is dropped: tests check only the value, one result per request, in the
     * order the requests were made.
     */
    private final ResultCallback callback = (method, obj) -> results.add(new Object[]{obj});
    private final BlockingQueue<RealTimeData> realtimeRows = new LinkedBlockingQueue<>();
    private final BlockingQueue<float[][]> rawRows = new LinkedBlockingQueue<>();
    private Context context;
    private RestOnHelper helper;
    private RestOnDevice device;

    /**
     * Upgrade progress may be reported off the test thread, so a copy-on-write list is used.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final Streams streams = new Streams();

    /**
     * One object serves as the realtime, raw and upgrade callback. Its onResult forwards to
     * callback, so the command's own true or false lands in results and await reads it like any
     * other result.
     */
    private class Streams implements RealtimeDataCallback, RawDataCallback, UpgradeCallback {
        @Override
        public void handleRealtimeData(RealTimeData data) {
            realtimeRows.add(data);
        }

        @Override
        public void handleRawData(float[][] arr) {
            rawRows.add(arr);
        }

        @Override
        public void onUpgrade(int percent) {
            progress.add(percent);
        }

        @Override
        public void onResult(Method method, Object obj) {
            callback.onResult(method, obj);
        }
    }

    // RestOnHelper keeps the first Context, adapter and Looper: each test starts a new one.
    @Before
    public void setUp() throws Exception {
        // The field belongs to the class, so null is passed as the target, and setting it to null
        // makes getInstance below build a fresh helper.
        Field instance = RestOnHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // The BLE feature is declared explicitly, so isSupportBle (asserted true in the first
        // test) does not depend on Robolectric's defaults.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        helper = RestOnHelper.getInstance(context);
        // A 12-character name: the helper shows it as "AB-1234567890" (first two letters
        // upper-cased, then a dash, then the rest). That is also the id the device accepts at
        // login.
        device = new RestOnDevice("ab1234567890", ADDRESS, "REST-ON Z2");
        // Must come before connect: switchOn installs the connection interceptor and starts
        // advertising every 100 ms.
        device.switchOn();
    }

    @After
    public void tearDown() {
        device.switchOff();
    }

    /**
     * Waits for the next callback result, running what is due on the main looper meanwhile.
     */
    private Object await() throws InterruptedException {
        // Up to 1000 rounds of a 20 ms poll, about 20 seconds, before the test fails with "no
        // result".
        for (int i = 0; i < 1000; i++) {
            // Robolectric runs main-looper tasks only when they are idled from the test thread, so
            // each round first runs whatever the helper has posted there.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result[0];
            }
        }
        throw new AssertionError("no result");
    }

    /**
     * Only deviceId and address are set. A wrong id still reaches the device at ADDRESS, which
     * lets the login test offer a foreign id over a working link.
     */
    private BleDevice bleDevice(String deviceId) {
        BleDevice bleDevice = new BleDevice();
        bleDevice.deviceId = deviceId;
        bleDevice.address = ADDRESS;
        return bleDevice;
    }

    private void connect() throws InterruptedException {
        helper.openBluetooth();
        helper.connDevice(bleDevice("AB-1234567890"), callback);
        // assertEquals against a boxed true fails for null or for any non-Boolean value, not only
        // for false.
        assertEquals(true, await());
    }

    @Test
    public void opensBluetoothConnectsTellsListenersAndDisconnects() throws Exception {
        assertTrue(helper.isSupportBle());
        assertFalse(helper.isBluetoothOpen());
        List<Integer> states = new CopyOnWriteArrayList<>();
        // Registered before connect so the listener sees both steps of connecting. The later
        // disconnect is not in the asserted list because it happens after the check.
        helper.addBleStateChangedListener(states::add);
        connect();
        assertTrue(helper.isBluetoothOpen());
        assertEquals(Arrays.asList(RestOnHelper.STATE_CONNECTING, RestOnHelper.STATE_CONNECTED), states);

        // After disconnect, requests still call back: version gives null and startCollect gives
        // false. The overload of queryHistorySummary without a callback returns null directly.
        helper.disconnect();
        assertEquals(RestOnHelper.STATE_DISCONNECTED, helper.getConnectState());
        helper.getDeviceVersion(callback);
        assertNull(await());
        helper.startCollect(callback);
        assertEquals(false, await());
        assertNull(helper.queryHistorySummary(0, 100));
    }

    @Test
    public void scanShowsTwelveCharacterNamesAndSkipsShorterOnes() throws Exception {
        // An 11-character name on a second address. The final loop requires every device left in
        // found to carry ADDRESS, so this one must never be reported.
        RestOnDevice shortName = new RestOnDevice("ab123456789", "00:11:22:33:44:66", "REST-ON");
        shortName.switchOn();
        BlockingQueue<BleDevice> found = new LinkedBlockingQueue<>();
        helper.openBluetooth();
        helper.scanBleDevice(new BleScanListener() {
            @Override
            public void onBleScanStart() {
                callback.onResult(null, "start");
            }

            @Override
            public void onBleScan(BleDevice bleDevice) {
                found.add(bleDevice);
            }

            @Override
            public void onBleScanFinish() {
                callback.onResult(null, "finish");
            }
        });
        assertEquals("start", await());
        found.poll(5, TimeUnit.SECONDS);
        BleDevice bleDevice = found.poll(5, TimeUnit.SECONDS);
        // Advances the main looper's clock by 6 seconds, so any scan stop the helper scheduled
        // within that time runs. "finish" is asserted right after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("finish", await());
        shortName.switchOff();

        assertEquals("AB-1234567890", bleDevice.deviceId);
        assertEquals("REST-ON Z2", bleDevice.modelName);
        for (BleDevice other : found) {
            assertEquals(ADDRESS, other.address);
        }
    }

    @Test
    public void connectsToTheDeviceAScanFinds() throws Exception {
        helper.openBluetooth();
        // No BleDevice is given. With only one device advertising, the helper must find it and
        // connect to it by itself.
        helper.connDevice(callback);
        assertEquals(true, await());
    }

    @Test
    public void aTimedOutOrLostConnectionIsClosedAndCanBeMadeAgain() throws Exception {
        // With the device off, no interceptor is set, so the connection is never reported. Idling
        // 12 seconds of main-looper time lets the helper give up and report false.
        device.switchOff();
        helper.openBluetooth();
        helper.connDevice(bleDevice("AB-1234567890"), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(false, await());

        device.switchOn();
        connect();
        // The helper's private gatt is read so its shadow can report the link as lost.
        Field field = RestOnHelper.class.getDeclaredField("mBluetoothGatt");
        field.setAccessible(true);
        BluetoothGatt gatt = (BluetoothGatt) field.get(helper);
        // the link is lost with status 0, as when the device goes out of range
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        // On this event alone the helper both marks itself disconnected and closes the gatt; the
        // test never calls disconnect.
        assertEquals(RestOnHelper.STATE_DISCONNECTED, helper.getConnectState());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void loginRefusesUserZeroAndForeignIdsThenLogsInAndOut() throws Exception {
        connect();
        // RestOnDevice logs in only when the id matches its shown name "AB-1234567890" and the
        // user id is above 0. So user 0 fails here, and "CD-1234567890" fails next.
        helper.loginDevice(bleDevice("AB-1234567890"), 0, callback);
        assertEquals(false, await());
        helper.loginDevice(bleDevice("CD-1234567890"), 7, callback);
        assertEquals(false, await());
        // After the refused logins the helper has dropped the link, so connect is needed again
        // before the good login.
        assertEquals(RestOnHelper.STATE_DISCONNECTED, helper.getConnectState());

        connect();
        helper.loginDevice(bleDevice("AB-1234567890"), 7, callback);
        assertEquals(true, await());
        // The device answers logout with success only while logged in, and it clears its flag
        // either way.
        helper.logout(callback);
        assertEquals(true, await());
    }

    @Test
    public void collectingShowsInTheDeviceStatus() throws Exception {
        connect();
        helper.getDeviceStatus(callback);
        // The status follows the value the device stores when collection starts or stops: 0
        // before, 1 while collecting, 0 after.
        assertEquals(0, await());
        helper.startCollect(callback);
        assertEquals(true, await());
        helper.getDeviceStatus(callback);
        assertEquals(1, await());
        helper.stopCollect(callback);
        assertEquals(true, await());
        helper.getDeviceStatus(callback);
        assertEquals(0, await());
    }

    @Test
    public void realtimeRowsArriveUntilClosed() throws Exception {
        connect();
        helper.seeRealtimeData(streams);
        assertEquals(true, await());
        // Rows come once a second. The device's curves keep breath at 16 ± 2 and heart at 62 ± 6,
        // which gives the ranges checked: 14..18 and 56..68.
        RealTimeData row = realtimeRows.poll(5, TimeUnit.SECONDS);
        assertTrue(row.breathRate >= 14 && row.breathRate <= 18);
        assertTrue(row.heartRate >= 56 && row.heartRate <= 68);

        helper.closeRealtimeData(callback);
        assertEquals(true, await());
        realtimeRows.clear();
        // A real sleep, because the device streams on its own thread in wall-clock time. 1.2 s
        // exceeds the 1 s row period, so any row still streamed would show up in the queue.
        Thread.sleep(1200);
        assertTrue(realtimeRows.isEmpty());
    }

    @Test
    public void rawRowsComeThroughTheFilter() throws Exception {
        connect();
        helper.seeRawData(streams);
        assertEquals(true, await());
        rawRows.poll(5, TimeUnit.SECONDS);
        float[][] rows = rawRows.poll(5, TimeUnit.SECONDS);
        // One row per sample: the device sends 25 samples in each raw batch, every 200 ms.
        assertEquals(25, rows.length);
        for (float[] row : rows) {
            // breathing wave, the signal less its baseline, and what is left for the heartbeat
            assertNotEquals(0f, row[1], 0f);
            assertEquals(row[1] - row[0], row[2], 1e-3f);
        }
        helper.closeRawData(callback);
        assertEquals(true, await());
    }

    /**
     * Rows cycle through small ranges so that neighbouring rows differ. For example, row 12 is
     * {12, 62, 0, 2}: breath is 10 + 12 % 10 and heart is 50 + 12 % 40.
     */
    private static int[][] rows(int count) {
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = new int[]{10 + i % 10, 50 + i % 40, i % 3, i % 5};
        }
        return rows;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historySummariesInARangeAndTheirDetailPageByPage() throws Exception {
        // Nights start at 1000, 5000 and 9000, and the range 900..6000 takes the first two. The
        // first night's 250 rows exceed the device's page of 100, so its detail spans pages of
        // 100, 100 and 50. The second night has no rows at all.
        device.addHistory(1000, 60, 1, rows(250));
        device.addHistory(5000, 30, 2, rows(0));
        device.addHistory(9000, 60, 1, rows(3));
        connect();
        helper.queryHistorySummary(900, 6000, callback);
        List<Summary> summaries = (List<Summary>) await();
        assertEquals(2, summaries.size());
        Summary night = summaries.get(0);
        assertEquals(Arrays.asList(1000, 250, 60, 1),
                Arrays.asList(night.startTime, night.recordCount, night.timeStep, night.stopMode));

        helper.queryHistoryDetail(night, callback);
        Detail detail = (Detail) await();
        int[][] expected = rows(250);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], detail.breathRate[i]);
            assertEquals(expected[i][1], detail.heartRate[i]);
            assertEquals(expected[i][2], detail.status[i]);
            assertEquals(expected[i][3], detail.statusValue[i]);
        }

        helper.queryHistoryDetail(summaries.get(1), callback);
        // A night with no rows still yields a Detail, with empty arrays.
        assertEquals(0, ((Detail) await()).heartRate.length);
    }

    @Test
    public void readsVersionPowerAndDeviceId() throws Exception {
        connect();
        helper.getDeviceVersion(callback);
        // Major 1 and minor 5 show as "1.05". After the upgrade below, 1 and 10 show as "1.10".
        assertEquals("1.05", await());
        // setBattery runs on the device's single thread, so the power request that follows is
        // answered only after the new value is stored.
        device.setBattery(80);
        helper.getDevicePower(callback);
        assertEquals(80, await());
        helper.getDeviceId(callback);
        // The id comes back as the device holds it: lower case, without the dash the scan shows.
        assertEquals("ab1234567890", await());
    }

    @Test
    public void setsAutoStartAndAlarmAndRefusesAnHourPast23() throws Exception {
        connect();
        // The device keeps a time only when the hour is 0..23 and the minute 0..59. Hour 24 below
        // is refused, and the earlier setting stays.
        helper.setAutoStart((byte) 1, (byte) 22, (byte) 30, (byte) 0x7F, callback);
        assertEquals(true, await());
        helper.setAutoStart((byte) 1, (byte) 24, (byte) 0, (byte) 0x7F, callback);
        assertEquals(false, await());
        helper.setAlarmTime((byte) 0, (byte) 1, (byte) 1, (byte) 7, (byte) 15, (byte) 0x1F, callback);
        assertEquals(true, await());
    }

    @Test
    public void lowBatteryIsBroadcastUntilTheWarningIsClosed() throws Exception {
        connect();
        // The receiver turns the broadcast's action into a result, so await sees it like a
        // callback value.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                callback.onResult(null, intent.getAction());
            }
        }, new IntentFilter(RestOnHelper.ACTION_LOW_POWER), Context.RECEIVER_NOT_EXPORTED);
        // 15 is at or below the device's 20 % threshold, so the device reports low battery
        // unprompted and the helper broadcasts ACTION_LOW_POWER.
        device.setBattery(15);
        assertEquals(RestOnHelper.ACTION_LOW_POWER, await());

        // Once the warning is closed, battery 10 sends no report, so the only result is the power
        // read. The last idle and the empty check make sure no broadcast followed.
        helper.closeLowPowerWarn(callback);
        assertEquals(true, await());
        device.setBattery(10);
        helper.getDevicePower(callback);
        assertEquals(10, await());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void upgradesFirmwareWithProgressAndRefusesBadTypesAndMissingFiles() throws Exception {
        connect();
        byte[] firmware = new byte[1300];
        new java.util.Random(1).nextBytes(firmware);
        File file = folder.newFile();
        Files.write(file.toPath(), firmware);
        CRC32 crc = new CRC32();
        // The CRC32 value is passed as an int. The device compares it with the CRC of the bytes it
        // received and takes the new version only if they match.
        crc.update(firmware);

        helper.upgradeFirmwareByThread((short) 9, 1.1f, (int) crc.getValue(), 0, file, streams);
        assertEquals(true, await());
        // The values fit 512-byte pieces with percentages rounded down: 512 × 100 / 1300 = 39,
        // then 1024 × 100 / 1300 = 78, then 100 at the end.
        assertEquals(Arrays.asList(39, 78, 100), progress);
        helper.getDeviceVersion(callback);
        assertEquals("1.10", await());

        // Type 9 is what SleepUtil.getDeviceTypeById gives this device's id. With type 5 the
        // upgrade ends in false.
        helper.upgradeFirmwareByThread((short) 5, 1.07f, (int) crc.getValue(), 0, file, streams);
        assertEquals(false, await());
        helper.upgradeFirmwareByThread((short) 9, 1.07f, 0, 0, new File(folder.getRoot(), "missing.bin"), streams);
        assertEquals(false, await());
    }

    /**
     * Feeds notifications to the helper as the platform does: a report split inside its head, one
     * after stray bytes, and two in one notification each come out whole.
     */
    @Test
    public void notificationsAreReassembledIntoWholePackets() throws Exception {
        connect();
        // Opening the stream hands the helper the callback, and closing it stops the device's own
        // rows. The rows counted below therefore come only from the injected chunks.
        helper.seeRealtimeData(streams);
        assertEquals(true, await());
        helper.closeRealtimeData(callback);
        assertEquals(true, await());
        realtimeRows.clear();

        // The helper's callback and gatt are private. They are read here so notifications can be
        // fed in directly, in pieces chosen by the test.
        Field field = RestOnHelper.class.getDeclaredField("mGattCallback");
        field.setAccessible(true);
        BluetoothGattCallback gattCallback = (BluetoothGattCallback) field.get(helper);
        field = RestOnHelper.class.getDeclaredField("mBluetoothGatt");
        field.setAccessible(true);
        BluetoothGatt gatt = (BluetoothGatt) field.get(helper);
        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));

        // The two packets must be told apart: the rows they produce carry breath rates 17 and 18,
        // as the last assertion expects.
        byte[] a = DataPacketTest.packet(1, 7, 1, 0, 1, 1, 17);
        byte[] b = DataPacketTest.packet(1, 7, 1, 0, 1, 1, 18);
        // Three stray bytes go before b, the first two matching the start of a packet head, so the
        // helper must skip a false start.
        byte[] strayThenB = new byte[b.length + 3];
        strayThenB[0] = 0x12;
        strayThenB[1] = (byte) 0xEF;
        System.arraycopy(b, 0, strayThenB, 3, b.length);
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        // In order: a split after 5 bytes (inside its head), the stray bytes then b, and finally a
        // and b back to back. The expected rows are 17, 18, 17, 18.
        for (byte[] chunk : new byte[][]{Arrays.copyOf(a, 5), Arrays.copyOfRange(a, 5, a.length), strayThenB, both}) {
            notify.setValue(chunk);
            gattCallback.onCharacteristicChanged(gatt, notify, chunk);
        }

        byte[] breathRates = new byte[realtimeRows.size()];
        for (int i = 0; i < breathRates.length; i++) {
            breathRates[i] = realtimeRows.poll().breathRate;
        }
        assertEquals(Arrays.toString(new byte[]{17, 18, 17, 18}), Arrays.toString(breathRates));
    }
}
