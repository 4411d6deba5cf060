/*
 * Tests DataPacket's encoding, decoding and checksum. packet builds device-style replies by hand,
 * without fill, so parse and check are tested against bytes written out here, while fill's output
 * is compared byte by byte with the layout.
 */
package com.renledex.restonsdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryDownRequest;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryDownResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.MsgHistoryQueryResponse;
import com.renledex.restonsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.restonsdk.bluetooth.DataPacket.StructureDesc;
import com.renledex.restonsdk.bluetooth.DataPacket.StructureDesc.FieldDesc;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DataPacketTest {

    /**
     * A packet as the device sends it: head type, head sequence 0x21, msg type, packet sequence 0.
     */
    static byte[] packet(int headType, int msgType, int... content) {
        // 13 = 8 head bytes + 3 body-head bytes + 2 CRC bytes; only byte 7 holds the length, so
        // content must stay at or under 242 bytes.
        int length = 13 + content.length;
        byte[] p = new byte[length];
        byte[] head = {0x12, (byte) 0xEF, (byte) headType, 0x21, 0, 0, 0, (byte) length, (byte) msgType, 0, 0};
        System.arraycopy(head, 0, p, 0, head.length);
        for (int i = 0; i < content.length; i++) {
            p[11 + i] = (byte) content[i];
        }
        // CRC over everything but its own two bytes, stored high byte first, as check reads it
        // with a big-endian getShort.
        short crc = DataPacket.crc16(p, length - 2);
        p[length - 2] = (byte) (crc >> 8);
        p[length - 1] = (byte) crc;
        return p;
    }

    @Test
    public void fillEncodesHeadSequencesContentAndChecksum() {
        // The well-known check value of CRC-16/CCITT-FALSE for "123456789", pinning the algorithm.
        assertEquals((short) 0x29B1, DataPacket.crc16("123456789".getBytes(), 9));
        byte first = DataPacket.getHeadSequence();
        // The byte cast keeps this true when the counter wraps from 127 to -128.
        assertEquals((byte) (first + 1), DataPacket.getHeadSequence());

        DataPacket pack = new DataPacket();
        StructureDesc desc = new StructureDesc(new FieldDesc[]{new FieldDesc((byte) 1, (byte) 1)});
        pack.msg = new PacketBody((byte) 11, (short) 0x0102, new MsgHistoryDownRequest(1000, 200, (short) 250, desc));
        // Content is 4 + 4 + 2 + 1 + 2 = 13 bytes, so the length is 8 + 3 + 13 + 2 = 26.
        pack.fill((byte) 2, (byte) 9);

        byte[] expected = {0x12, (byte) 0xEF, 2, 9, 0, 0, 0, 26, 11, 1, 2,
                0, 0, 3, (byte) 0xE8, 0, 0, 0, (byte) 200, 0, (byte) 250, 1, 1, 1};
        byte[] bytes = Arrays.copyOf(pack.buffer.array(), pack.buffer.limit());
        assertArrayEquals(expected, Arrays.copyOf(bytes, 24));
        assertEquals(26, bytes.length);
        assertEquals(DataPacket.crc16(bytes, 24), ByteBuffer.wrap(bytes).getShort(24));
        assertEquals(9, pack.head.sequence);
    }

    @Test
    public void parseDecodesRepliesIntoTheClassOfTheirMsgType() {
        DataPacket pack = new DataPacket();
        // Count 2; the first summary is start 1000, 250 records, step 60, mode 1; the second is
        // start 0x1388 = 5000, 0x0100 = 256 records, step 30, mode 2.
        assertTrue(pack.parse(ByteBuffer.wrap(packet(2, 9, 2, 0, 0, 3, 0xE8, 0, 250, 60, 1, 0, 0, 0x13, 0x88, 1, 0, 30, 2))));
        assertEquals(2, pack.head.type);
        assertEquals(0x21, pack.head.sequence);
        DataPacket.HistorySummary[] summaries = ((MsgHistoryQueryResponse) pack.msg.content).responseMsg;
        assertEquals(2, summaries.length);
        assertEquals(5000, summaries[1].startTime);
        assertEquals(256, summaries[1].recordCount);
        assertEquals(30, summaries[1].timeStep);
        assertEquals(2, summaries[1].stopMode);

        // two rows of a breath rate (1 byte) and a heart rate (2 bytes)
        assertTrue(pack.parse(ByteBuffer.wrap(packet(2, 11, 0, 2, 2, 0, 1, 1, 2, 15, 0, 200, 16, 1, 44))));
        MsgHistoryDownResponse page = (MsgHistoryDownResponse) pack.msg.content;
        assertEquals(2, page.count);
        assertArrayEquals(new int[]{16, 300}, page.values[1]);

        // Msg type 99 has no reply class.
        assertFalse(pack.parse(ByteBuffer.wrap(packet(2, 99, 0))));
        // Declares two rows of a one-byte field but carries one byte, so the second row
        // underflows.
        assertFalse(pack.parse(ByteBuffer.wrap(packet(2, 11, 0, 2, 1, 0, 1, 15))));
    }

    @Test
    public void checkFailsWhenAnyByteChanges() {
        byte[] p = packet(2, 28, 0, 80);
        assertTrue(DataPacket.check(ByteBuffer.wrap(p)));
        // Flipping bit 0x40 in any byte, CRC bytes included, must fail, since a CRC catches every
        // single-bit change.
        for (int i = 0; i < p.length; i++) {
            byte[] changed = p.clone();
            changed[i] ^= 0x40;
            assertFalse("byte " + i, DataPacket.check(ByteBuffer.wrap(changed)));
        }
    }
}
