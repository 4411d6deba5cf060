/*
 * Simulates a BLE peripheral on Robolectric's Bluetooth shadows. switchOn starts one daemon thread
 * that hands every LE scan callback a name record every 100 ms, and sets a GATT connection
 * interceptor. accept then adds the write and notify services, and it wraps the app's callback so
 * each written chunk is queued to that thread. receive gathers the chunks into frames with a 0x12
 * 0xEF head, a length and a CRC-16 trailer. answer builds the reply for each message type from the
 * device's own fields. send splits every reply into notifications of at most 20 bytes, and
 * switchOff stops the thread.
 */
package com.renledex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Stand-in for the REST-ON sleep monitor, which cannot be had here: a plain BLE peripheral on
 * Robolectric's Bluetooth shadows. While switched on it advertises its name, accepts a GATT
 * connection, and answers each request from its own state on a thread of its own, with its own
 * small encoding of the wire protocol, in notifications of at most 20 bytes.
 */
public class RestOnDevice {

    private static final UUID WRITE_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_PAGE = 100;

    private final String name;
    private final String address;
    private final String modelName;
    private final List<Record> history = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService thread;

    // Touched on the device's thread only.
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte[] received = new byte[0];
    private short sequence;
    private boolean loggedIn;
    private boolean lowPowerWarning = true;
    private int sampling;
    private int battery = 100;
    private int major = 1;
    private int minor = 5;
    private byte[] autoStart;
    private byte[] alarm;
    private byte[] upgrade;
    private int upgraded;
    private int upgradeCrc;
    private int upgradeMajor;
    private int upgradeMinor;
    private ScheduledFuture<?> realtime;
    private ScheduledFuture<?> raw;
    private int tick;

    private static class Record {
        int startTime;
        int timeStep;
        int stopMode;
        int[][] rows;
    }

    public RestOnDevice(String name, String address, String modelName) {
        this.name = name;
        this.address = address;
        this.modelName = modelName;
    }

    /**
     * Adds a stored night: rows of breath rate, heart rate, status and status value.
     */
    public void addHistory(int startTime, int timeStep, int stopMode, int[][] rows) {
        Record record = new Record();
        record.startTime = startTime;
        record.timeStep = timeStep;
        record.stopMode = stopMode;
        record.rows = rows;
        history.add(record);
    }

    public void switchOn() {
        thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "RestOnDevice " + name);
            t.setDaemon(true);
            return t;
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(modelName);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        thread.scheduleAtFixedRate(() -> advertise(device), 0, 100, TimeUnit.MILLISECONDS);
    }

    public void switchOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(null);
        thread.shutdownNow();
    }

    /**
     * At or below 20 % the device reports low battery, unless the app turned the warning off.
     */
    public void setBattery(int percent) {
        thread.execute(() -> {
            battery = percent;
            if (percent <= 20 && lowPowerWarning) {
                send(1, sequence, 5, new byte[]{1, 1, (byte) percent});
            }
        });
    }

    private void advertise(BluetoothDevice device) {
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = (byte) 0xFF;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        try {
            for (BluetoothAdapter.LeScanCallback callback
                    : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, record);
            }
        } catch (ConcurrentModificationException e) {
            // a scan started or stopped meanwhile; the next round reaches it
        }
    }

    // Called inside connectGatt, before the app holds the gatt: the connection is reported later.
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic newNotify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        newNotify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(newNotify);
        shadow.addDiscoverableService(writeService);
        shadow.addDiscoverableService(notifyService);
        shadow.allowCharacteristicNotification(newNotify);

        BluetoothGattCallback newApp = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                newApp.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                newApp.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                thread.execute(() -> receive(chunk));
                newApp.onCharacteristicWrite(g, c, status);
            }
        });
        thread.execute(() -> {
            gatt = newGatt;
            app = newApp;
            notify = newNotify;
            received = new byte[0];
            loggedIn = false;
        });
        thread.schedule(() -> shadow.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
    }

    // Gathers written chunks into packets; a packet whose checksum fails is dropped.
    private void receive(byte[] chunk) {
        byte[] data = Arrays.copyOf(received, received.length + chunk.length);
        System.arraycopy(chunk, 0, data, received.length, chunk.length);
        int start = 0;
        while (data.length - start >= 8) {
            ByteBuffer in = ByteBuffer.wrap(data, start, data.length - start).slice();
            int length = in.getInt(4);
            if (in.get(0) != 0x12 || in.get(1) != (byte) 0xEF || in.get(4) != 0 || length < 13) {
                start++;
                continue;
            }
            if (in.remaining() < length) {
                break;
            }
            if (in.getShort(length - 2) == crc16(data, start, length - 2)) {
                in.limit(length - 2);
                answer(in);
            }
            start += length;
        }
        received = Arrays.copyOfRange(data, start, data.length);
    }

    private void answer(ByteBuffer in) {
        int headSequence = in.get(3);
        int msgType = in.get(8);
        in.position(11);
        ByteBuffer out = ByteBuffer.allocate(4096);
        switch (msgType) {
            case 0:
                byte[] id = new byte[in.get()];
                in.get(id);
                in.getInt();
                byte[] fields = new byte[2 * in.get()];
                in.get(fields);
                int userId = 0;
                for (int i = 0; i < fields.length; i += 2) {
                    int value = value(in, fields[i + 1]);
                    userId = fields[i] == 2 ? value : userId;
                }
                loggedIn = new String(id).equals(shownName()) && userId > 0;
                out.put((byte) (loggedIn ? 0 : 1));
                break;
            case 1:
                out.put((byte) (loggedIn ? 0 : 1));
                loggedIn = false;
                break;
            case 6:
                out.put(notice(in.get(), in.get()));
                break;
            case 9:
                queryHistory(in, out);
                break;
            case 11:
                pageHistory(in, out);
                break;
            case 20:
                out.put((byte) 0).put((byte) major).put((byte) minor);
                break;
            case 21:
                out.putShort((short) (in.get() == 0 ? upgradeSummary(in) : upgradeDetail(in)));
                break;
            case 25:
                in.getInt();
                sampling = in.get();
                out.put((byte) 0);
                break;
            case 26:
                out.put((byte) 0).put((byte) sampling);
                break;
            case 27:
                out.put((byte) 0).put((byte) name.length()).put(name.getBytes());
                break;
            case 28:
                out.put((byte) 0).put((byte) battery);
                break;
            case 30:
                autoStart = settings(in, 4, 1, out, autoStart);
                break;
            case 32:
                alarm = settings(in, 5, 2, out, alarm);
                break;
            default:
                return;
        }
        send(2, headSequence, msgType, Arrays.copyOf(out.array(), out.position()));
    }

    private static int value(ByteBuffer in, int length) {
        int value = 0;
        for (int b = 0; b < length; b++) {
            value = (value << 8) | (in.get() & 0xFF);
        }
        return value;
    }

    // Keeps the new values unless the hour, at index hourAt, is past 23 or the minute past 59.
    private static byte[] settings(ByteBuffer in, int count, int hourAt, ByteBuffer out, byte[] stored) {
        byte[] values = new byte[count];
        in.get(values);
        boolean ok = values[hourAt] >= 0 && values[hourAt] <= 23 && values[hourAt + 1] >= 0 && values[hourAt + 1] <= 59;
        out.put((byte) (ok ? 0 : 1));
        return ok ? values : stored;
    }

    private byte notice(int type, int value) {
        switch (type) {
            case 0:
                realtime = stream(realtime, this::sendRealtime, 1000);
                return 0;
            case 1:
                realtime = stream(realtime, null, 0);
                return 0;
            case 2:
                raw = stream(raw, this::sendRaw, 200);
                return 0;
            case 3:
                raw = stream(raw, null, 0);
                return 0;
            case 0x10:
                lowPowerWarning = value != 1;
                return 0;
            default:
                return 1;
        }
    }

    private ScheduledFuture<?> stream(ScheduledFuture<?> running, Runnable task, int period) {
        if (running != null) {
            running.cancel(false);
        }
        return task == null ? null : thread.scheduleAtFixedRate(task, 0, period, TimeUnit.MILLISECONDS);
    }

    // One row a second of simulated breath rate (1 byte), heart rate (2 bytes) and status.
    private void sendRealtime() {
        tick++;
        int breath = 16 + (int) Math.round(2 * Math.sin(tick / 10.0));
        int heart = 62 + (int) Math.round(6 * Math.sin(tick / 7.0));
        send(1, sequence, 7, new byte[]{3, 0, 1, 1, 2, 2, 1, 1,
                (byte) breath, (byte) (heart >> 8), (byte) heart, (byte) sampling});
    }

    // 25 samples at 125 Hz of a breathing wave at 0.25 Hz plus a heartbeat at 1.2 Hz.
    private void sendRaw() {
        ByteBuffer out = ByteBuffer.allocate(2 + 25 * 4).putShort((short) 25);
        for (int i = 0; i < 25; i++) {
            double t = tick++ / 125.0;
            out.putInt(2048 + (int) (400 * Math.sin(2 * Math.PI * 0.25 * t) + 80 * Math.sin(2 * Math.PI * 1.2 * t)));
        }
        send(1, sequence, 29, out.array());
    }

    private void queryHistory(ByteBuffer in, ByteBuffer out) {
        in.get();
        int from = in.getInt();
        int to = in.getInt();
        int countAt = out.position();
        out.put((byte) 0);
        for (Record record : history) {
            if (record.startTime >= from && record.startTime <= to) {
                out.putInt(record.startTime).putShort((short) record.rows.length)
                        .put((byte) record.timeStep).put((byte) record.stopMode);
                out.put(countAt, (byte) (out.get(countAt) + 1));
            }
        }
    }

    // Field types 0-3 are the record's columns: breath rate, heart rate, status, status value.
    private void pageHistory(ByteBuffer in, ByteBuffer out) {
        int startTime = in.getInt();
        int startIndex = in.getInt();
        int count = in.getShort() & 0xFFFF;
        byte[] fields = new byte[2 * in.get()];
        in.get(fields);
        int[][] rows = new int[0][];
        for (Record record : history) {
            rows = record.startTime == startTime ? record.rows : rows;
        }
        int n = Math.max(0, Math.min(MAX_PAGE, Math.min(count, rows.length - startIndex)));
        out.putShort((short) n).put((byte) (fields.length / 2)).put(fields);
        for (int r = startIndex; r < startIndex + n; r++) {
            for (int i = 0; i < fields.length; i += 2) {
                int value = fields[i] >= 0 && fields[i] < 4 ? rows[r][fields[i]] : 0;
                for (int b = fields[i + 1] - 1; b >= 0; b--) {
                    out.put((byte) (value >> (8 * b)));
                }
            }
        }
    }

    // Taken when it is meant for this device: Z1 for an id starting with Z1, else Z2.
    private int upgradeSummary(ByteBuffer in) {
        boolean forMe = in.get() == 'Z' && in.get() == (name.startsWith("Z1") ? '1' : '2');
        upgradeMajor = in.get();
        upgradeMinor = in.get();
        upgrade = forMe ? new byte[in.getInt()] : null;
        upgraded = 0;
        in.getInt();
        upgradeCrc = in.getInt();
        return forMe ? 1 : 0;
    }

    // Each detail must continue where the last ended; the version changes once all bytes match crcBin.
    private int upgradeDetail(ByteBuffer in) {
        int startIndex = in.getInt();
        int length = in.getShort();
        if (upgrade == null || startIndex != upgraded || upgraded + length > upgrade.length) {
            return 0;
        }
        in.get(upgrade, upgraded, length);
        upgraded += length;
        if (upgraded == upgrade.length) {
            CRC32 crc = new CRC32();
            crc.update(upgrade);
            if ((int) crc.getValue() == upgradeCrc) {
                major = upgradeMajor;
                minor = upgradeMinor;
            }
            upgrade = null;
        }
        return length;
    }

    private String shownName() {
        return name.length() == 12 ? name.substring(0, 2).toUpperCase() + "-" + name.substring(2) : name;
    }

    private void send(int headType, int headSequence, int msgType, byte[] content) {
        if (gatt == null || shadowOf(gatt).isClosed()) {
            return;
        }
        int length = 13 + content.length;
        ByteBuffer packet = ByteBuffer.allocate(length).put((byte) 0x12).put((byte) 0xEF)
                .put((byte) headType).put((byte) headSequence).putInt(length)
                .put((byte) msgType).putShort(sequence++).put(content);
        packet.putShort(crc16(packet.array(), 0, length - 2));
        for (int i = 0; i < length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(packet.array(), i, Math.min(length, i + 20));
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }

    private static short crc16(byte[] data, int from, int length) {
        int crc = 0xFFFF;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0);
            }
        }
        return (short) crc;
    }
}
