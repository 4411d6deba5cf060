/*
 * Calls SleepUtil's static helpers directly: the device name read from advertising bytes, Z1
 * detection and device type from an id, and the default zone's offset in hours.
 */
package com.renledex.restonsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.TimeZone;

public class SleepUtilTest {

    // flags (3 bytes), then a name record of 1 + 1 + nameLength bytes
    private static byte[] record(int nameLength) {
        // 3 flag bytes, a length byte and the 0xFF type byte, then the name, so record(12) is 17
        // bytes.
        byte[] data = new byte[5 + nameLength];
        data[0] = 2;
        data[1] = 1;
        data[2] = 6;
        data[3] = (byte) (nameLength + 1);
        data[4] = (byte) 0xFF;
        Arrays.fill(data, 5, data.length, (byte) 'a');
        return data;
    }

    @Test
    public void bleDeviceNameStopsAtThe31ByteLimit() {
        assertEquals("aaaaaaaaaaaa", SleepUtil.getBleDeviceName(0xFF, record(12)));
        // A 26-byte name gives a record of 3 + 2 + 26 = 31 bytes, and the name is still read. With
        // 27 the record is 32 bytes, and null comes back.
        assertEquals(26, SleepUtil.getBleDeviceName(0xFF, record(26)).length());
        assertNull(SleepUtil.getBleDeviceName(0xFF, record(27)));
        // Asking for type 0x09 finds no such record, so the result is null.
        assertNull(SleepUtil.getBleDeviceName(0x09, record(12)));
    }

    @Test
    public void z1IdsAreType1AndOthersType9() {
        assertTrue(SleepUtil.checkRestOnZ1("Z1-1234567890"));
        assertFalse(SleepUtil.checkRestOnZ1(null));
        assertEquals(1, SleepUtil.getDeviceTypeById("Z1-1234567890"));
        assertEquals(9, SleepUtil.getDeviceTypeById("AB-1234567890"));
    }

    @Test
    public void timeZoneIsInHoursWithParts() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            assertEquals(5.5f, SleepUtil.getTimeZone(), 0f);
        } finally {
            // Restoring the default keeps other tests in the same JVM from seeing +05:30.
            TimeZone.setDefault(saved);
        }
    }
}
