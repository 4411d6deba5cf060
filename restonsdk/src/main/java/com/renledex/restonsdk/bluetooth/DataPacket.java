/*
 * fill encodes a request: toBytes lets the content's write override fill a DataOutputStream, then
 * fill prepends the head and appends the CRC. parse goes the other way; it reads the head and body
 * head itself, picks the content class from the msg type through newReply, and that class's read
 * override consumes the rest. head and msg are reused by every parse on the same instance, and
 * buffer is set only by fill. The sequence counters are static and synchronized, so all packets
 * share them. parse does not test the CRC; check does that separately.
 */
package com.renledex.restonsdk.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One packet of the device protocol, big-endian: an 8-byte head (magic 0x12 0xEF, head type, head
 * sequence, length of the whole packet), a body (msg type, packet sequence, content) and a
 * CRC-16/CCITT-FALSE over every byte before it. Requests are encoded by fill, replies and reports
 * decoded by parse.
 */
public class DataPacket {

    /**
     * Two magic bytes, head type, head sequence and a 4-byte length.
     */
    static final int HEAD_LENGTH = 8;
    /**
     * Msg type byte plus a 2-byte packet sequence.
     */
    private static final int BODY_HEAD_LENGTH = 3;
    private static final int CRC_LENGTH = 2;

    /**
     * Shared by every DataPacket and handed out by getHeadSequence.
     */
    private static byte headSequence;
    private static short packetSequence;

    /**
     * Overwritten by each head that parses; fill sets type, sequence and length from its own
     * arguments.
     */
    public PacketHead head = new PacketHead();
    /**
     * Set by the caller before fill; parse replaces it only when decoding succeeds.
     */
    public PacketBody msg;
    public ByteBuffer buffer;

    /**
     * Returns the current value, then increments it; byte arithmetic wraps from 127 to -128, and
     * synchronized keeps two threads from being handed the same value.
     */
    public static synchronized byte getHeadSequence() {
        return headSequence++;
    }

    /**
     * Same as getHeadSequence for the 16-bit packet sequence, wrapping from 32767 to -32768.
     */
    public static synchronized short getPacketSequence() {
        return packetSequence++;
    }

    /**
     * Encodes msg behind a head of the given type and sequence. buffer then holds the packet from
     * position 0 to its limit.
     */
    public void fill(byte type, byte headSequence) {
        // The content is encoded first because the length in the head depends on its size.
        byte[] content = msg.content.toBytes();
        head.type = type;
        head.sequence = headSequence;
        // For example, a 13-byte content gives 8 + 3 + 13 + 2 = 26.
        head.length = HEAD_LENGTH + BODY_HEAD_LENGTH + content.length + CRC_LENGTH;

        // Sized exactly to the packet, so after the CRC the position equals the capacity.
        buffer = ByteBuffer.allocate(head.length);
        buffer.put((byte) 0x12).put((byte) 0xEF).put(type).put(headSequence).putInt(head.length);
        buffer.put(msg.type).putShort(msg.sequence).put(content);
        // ByteBuffer.allocate gives a backing array starting at offset 0, so the first position()
        // array bytes are exactly the bytes written so far.
        buffer.putShort(crc16(buffer.array(), buffer.position()));
        // Sets the limit to the packet length and the position back to 0 for whoever sends it.
        buffer.flip();
    }

    /**
     * True when the last two bytes before the limit are the CRC of all bytes before them. The
     * position is left as it is.
     */
    public static boolean check(ByteBuffer buffer) {
        // Reads the backing array from index 0, so the packet must start there; a buffer under 10
        // bytes gives false instead of reading out of range.
        int end = buffer.limit() - CRC_LENGTH;
        return end >= HEAD_LENGTH && buffer.getShort(end) == crc16(buffer.array(), end);
    }

    /**
     * Decodes a reply or report from position 0 into head and msg. False on a short buffer, a
     * wrong head or a msg type that the device does not send.
     */
    public boolean parse(ByteBuffer buffer) {
        int end = buffer.limit() - CRC_LENGTH;
        // At least 13 bytes, covering head, body head and CRC, must be present before anything is
        // read.
        if (end < HEAD_LENGTH + BODY_HEAD_LENGTH) {
            return false;
        }
        // The view ends before the CRC, so a content running into it underflows instead of reading
        // checksum bytes as data; the buffer's position is ignored and reading starts at index 0.
        ByteBuffer in = ByteBuffer.wrap(buffer.array(), 0, end);
        byte[] headBytes = new byte[HEAD_LENGTH];
        in.get(headBytes);
        byte type = in.get();
        short sequence = in.getShort();
        // Chosen before the head is checked; either failure gives false.
        BasePacket content = newReply(type);
        // When the head is valid but the type unknown, head already holds the new values while msg
        // keeps the previous packet's.
        if (!head.parse(headBytes) || content == null) {
            return false;
        }
        // Underflow means the content declares more items or bytes than the packet holds before
        // its CRC.
        try {
            content.read(in);
        } catch (BufferUnderflowException e) {
            return false;
        }
        msg = new PacketBody(type, sequence, content);
        return true;
    }

    /**
     * Maps the msg type to the class that reads its content; types 0 and 1 share MsgLoginResponse,
     * which reads one result code like MsgResultCodeResponse, and any unlisted type gives null.
     */
    private static BasePacket newReply(byte type) {
        switch (type) {
            case 0:
            case 1:
                return new MsgLoginResponse();
            case 5:
                return new MsgDeviceStatusReport();
            case 6:
            case 25:
            case 30:
            case 32:
                return new MsgResultCodeResponse();
            case 7:
                return new MsgRealUpReport();
            case 9:
                return new MsgHistoryQueryResponse();
            case 11:
                return new MsgHistoryDownResponse();
            case 20:
                return new MsgDeviceVersionResponse();
            case 21:
                return new MsgUpgradeResponse();
            case 26:
                return new MsgGetSamplingResponse();
            case 27:
                return new MsgGetDeviceProductInfo();
            case 28:
                return new MsgGetDevicePowerStatusResponse();
            case 29:
                return new MsgRawDataResponse();
            default:
                return null;
        }
    }

    /**
     * CRC-16 with initial value 0xFFFF and polynomial 0x1021, fed most significant bit first, with
     * no reflection and no final XOR, over data[0] to data[length - 1].
     */
    static short crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Each byte is XORed into the top 8 bits of the 16-bit register.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Bits shifted above bit 15 stay in the int but never reach the low 16 bits again,
                // so they do not change the result.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The cast keeps only the 16-bit register.
        return (short) crc;
    }

    private static String readString(ByteBuffer in) {
        // One unsigned length byte, 0 to 255, then that many bytes, decoded with the platform's
        // default charset.
        byte[] bytes = new byte[in.get() & 0xFF];
        in.get(bytes);
        return new String(bytes);
    }

    public static class PacketHead {
        public byte type;
        public byte sequence;
        public int length;

        /**
         * True when bytes 0-1 are the magic and byte 4, the top of the length, is 0.
         */
        public boolean parse(byte[] bytes) {
            // A non-zero byte 4 would mean a length of 2^24 or more, which is refused; type,
            // sequence and length change only after the check passes.
            if (bytes[0] != 0x12 || bytes[1] != (byte) 0xEF || bytes[4] != 0) {
                return false;
            }
            type = bytes[2];
            sequence = bytes[3];
            // Big-endian, bytes 4 to 7.
            length = ByteBuffer.wrap(bytes).getInt(4);
            return true;
        }
    }

    public static class PacketBody {
        public byte type;
        public short sequence;
        public BasePacket content;

        public PacketBody(byte type, short sequence, BasePacket content) {
            this.type = type;
            this.sequence = sequence;
            this.content = content;
        }
    }

    /**
     * A content with nothing in it; the messages below write or read their own fields.
     */
    public static class BasePacket {

        /**
         * The defaults write and read nothing, so a plain BasePacket is an empty content.
         */
        void write(DataOutputStream out) throws IOException {
        }

        void read(ByteBuffer in) {
        }

        /**
         * Collects whatever the write override produces into a byte array.
         */
        byte[] toBytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                write(new DataOutputStream(bytes));
            } catch (IOException e) {
                // a ByteArrayOutputStream does not throw
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }
    }

    public static class Version extends BasePacket {
        public byte major;
        public byte minor;

        public Version(byte major, byte minor) {
            this.major = major;
            this.minor = minor;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeByte(major);
            out.writeByte(minor);
        }
    }

    /**
     * The fields of the rows that follow it; each value takes its field's length in bytes.
     */
    public static class StructureDesc extends BasePacket {
        public FieldDesc[] descs;

        StructureDesc() {
        }

        public StructureDesc(FieldDesc[] descs) {
            this.descs = descs;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            // The count and each type and length go out as one byte each, so only their low 8 bits
            // are kept.
            out.writeByte(descs.length);
            for (FieldDesc desc : descs) {
                out.writeByte(desc.type);
                out.writeByte(desc.length);
            }
        }

        @Override
        void read(ByteBuffer in) {
            // Count read unsigned, 0 to 255, then two bytes per field; Java evaluates constructor
            // arguments left to right, so type is read before length.
            descs = new FieldDesc[in.get() & 0xFF];
            for (int i = 0; i < descs.length; i++) {
                descs[i] = new FieldDesc(in.get(), in.get());
            }
        }

        /**
         * Writes each value in descs[i].length bytes, high byte first, keeping only the low bytes:
         * length 2 and value 300 give 0x01 0x2C. A null value goes out as 0; values needs at least
         * descs.length entries, each a Number.
         */
        void writeRow(DataOutputStream out, Object[] values) throws IOException {
            for (int i = 0; i < descs.length; i++) {
                int value = values[i] == null ? 0 : ((Number) values[i]).intValue();
                for (int b = descs[i].length - 1; b >= 0; b--) {
                    out.writeByte(value >> (8 * b));
                }
            }
        }

        /**
         * Reads count rows, each field big-endian over its length taken unsigned; fields of 1 and
         * 2 bytes and bytes 15, 0, 200 give the row {15, 200}. A 4-byte field with its top bit set
         * comes out negative, and bytes beyond the fourth shift earlier ones out.
         */
        int[][] readRows(ByteBuffer in, int count) {
            int[][] rows = new int[count][descs.length];
            for (int[] row : rows) {
                for (int i = 0; i < descs.length; i++) {
                    for (int b = 0; b < (descs[i].length & 0xFF); b++) {
                        row[i] = (row[i] << 8) | (in.get() & 0xFF);
                    }
                }
            }
            return rows;
        }

        public static class FieldDesc {
            public byte type;
            public byte length;

            public FieldDesc(byte type, byte length) {
                this.type = type;
                this.length = length;
            }
        }
    }

    /**
     * Encodes the id length as one byte, the id, a 4-byte timestamp, the structure description and
     * then one row of values laid out by it.
     */
    public static class MsgLoginRequest extends BasePacket {
        private final byte[] deviceId;
        private final int timestamp;
        private final StructureDesc desc;
        private final Object[] values;

        public MsgLoginRequest(byte[] deviceId, int timestamp, StructureDesc desc, Object[] values) {
            this.deviceId = deviceId;
            this.timestamp = timestamp;
            this.desc = desc;
            this.values = values;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeByte(deviceId.length);
            out.write(deviceId);
            out.writeInt(timestamp);
            desc.write(out);
            desc.writeRow(out, values);
        }
    }

    /**
     * The content is only a 4-byte timestamp.
     */
    public static class MsgLogoutRequest extends BasePacket {
        private final int timestamp;

        public MsgLogoutRequest(int timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeInt(timestamp);
        }
    }

    /**
     * Timestamp, then one status byte: 5 bytes in all.
     */
    public static class MsgSetSamplingRequest extends BasePacket {
        private final int timestamp;
        private final byte status;

        public MsgSetSamplingRequest(int timestamp, byte status) {
            this.timestamp = timestamp;
            this.status = status;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeInt(timestamp);
            out.writeByte(status);
        }
    }

    /**
     * Writes its bytes as given, in constructor order; the subclasses below fix what each position
     * holds.
     */
    private static class ByteValues extends BasePacket {
        private final byte[] values;

        ByteValues(byte... values) {
            this.values = values;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.write(values);
        }
    }

    public static class MsgNoticeReport extends ByteValues {

        public MsgNoticeReport(NoticeItem item) {
            super(item.type, item.value);
        }

        public static class NoticeItem {
            public byte type;
            public byte value;

            /**
             * A notice given only a type sends 0 as its value.
             */
            public NoticeItem(byte type) {
                this(type, (byte) 0);
            }

            public NoticeItem(byte type, byte value) {
                this.type = type;
                this.value = value;
            }
        }
    }

    public static class HistoryQuery {
        public int startTime;
        public int endTime;

        public HistoryQuery(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Query type byte, then start and end times: 9 bytes.
     */
    public static class MsgHistoryQueryRequest extends BasePacket {
        private final byte queryType;
        private final HistoryQuery query;

        public MsgHistoryQueryRequest(byte queryType, HistoryQuery query) {
            this.queryType = queryType;
            this.query = query;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeByte(queryType);
            out.writeInt(query.startTime);
            out.writeInt(query.endTime);
        }
    }

    /**
     * Start time, start index, 2-byte count and the structure description: 10 bytes plus 1 + 2 per
     * field.
     */
    public static class MsgHistoryDownRequest extends BasePacket {
        private final int startTime;
        private final int startIndex;
        private final short count;
        private final StructureDesc desc;

        public MsgHistoryDownRequest(int startTime, int startIndex, short count, StructureDesc desc) {
            this.startTime = startTime;
            this.startIndex = startIndex;
            this.count = count;
            this.desc = desc;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeInt(startTime);
            out.writeInt(startIndex);
            out.writeShort(count);
            desc.write(out);
        }
    }

    /**
     * Device and firmware versions at 2 bytes each, then length and two CRCs at 4 bytes each: 16
     * bytes.
     */
    public static class UpdateSummary extends BasePacket {
        private final Version device;
        private final Version firmware;
        private final int fileLength;
        private final int crcDes;
        private final int crcBin;

        public UpdateSummary(Version device, Version firmware, int fileLength, int crcDes, int crcBin) {
            this.device = device;
            this.firmware = firmware;
            this.fileLength = fileLength;
            this.crcDes = crcDes;
            this.crcBin = crcBin;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            device.write(out);
            firmware.write(out);
            out.writeInt(fileLength);
            out.writeInt(crcDes);
            out.writeInt(crcBin);
        }
    }

    /**
     * The 2-byte length is written as passed, not computed from data.length, and data follows it
     * whole.
     */
    public static class UpdateDetail extends BasePacket {
        private final int startIndex;
        private final short length;
        private final byte[] data;

        public UpdateDetail(int startIndex, short length, byte[] data) {
            this.startIndex = startIndex;
            this.length = length;
            this.data = data;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeInt(startIndex);
            out.writeShort(length);
            out.write(data);
        }
    }

    /**
     * Kind 0 carries an UpdateSummary, kind 1 an UpdateDetail.
     */
    public static class MsgUpgradeRequest extends BasePacket {
        /**
         * Written as the first byte, before the part's own bytes.
         */
        private final byte kind;
        private final BasePacket part;

        public MsgUpgradeRequest(byte kind, BasePacket part) {
            this.kind = kind;
            this.part = part;
        }

        @Override
        void write(DataOutputStream out) throws IOException {
            out.writeByte(kind);
            part.write(out);
        }
    }

    public static class MsgSetSleepRemindRequest extends ByteValues {
        public MsgSetSleepRemindRequest(byte enable, byte hour, byte minute, byte repeat) {
            super(enable, hour, minute, repeat);
        }
    }

    public static class MsgSetAlarmTimePacket extends ByteValues {
        public MsgSetAlarmTimePacket(byte autoGet, byte autoMove, byte hourOfDay, byte minute, byte repeat) {
            super(autoGet, autoMove, hourOfDay, minute, repeat);
        }
    }

    /**
     * Empty as a request; the reply carries a result and the device's id.
     */
    public static class MsgGetDeviceProductInfo extends BasePacket {
        public byte result;
        public String deviceMDID;

        @Override
        void read(ByteBuffer in) {
            result = in.get();
            // A one-byte length, then that many id bytes.
            deviceMDID = readString(in);
        }
    }

    /**
     * Adds no fields, so a login reply is read as a single result code.
     */
    public static class MsgLoginResponse extends MsgResultCodeResponse {
    }

    public static class MsgResultCodeResponse extends BasePacket {
        public byte retCode;

        @Override
        void read(ByteBuffer in) {
            retCode = in.get();
        }
    }

    public static class MsgGetSamplingResponse extends BasePacket {
        public byte retCode;
        public byte status;

        @Override
        void read(ByteBuffer in) {
            retCode = in.get();
            // Result code, then status, one byte each.
            status = in.get();
        }
    }

    public static class MsgGetDevicePowerStatusResponse extends BasePacket {
        public byte retCode;
        public int batteryPer;

        @Override
        void read(ByteBuffer in) {
            retCode = in.get();
            // Read unsigned, so the value ranges 0 to 255 as sent.
            batteryPer = in.get() & 0xFF;
        }
    }

    public static class MsgDeviceVersionResponse extends BasePacket {
        public byte retCode;
        public Version SWVersion;

        @Override
        void read(ByteBuffer in) {
            retCode = in.get();
            // Left-to-right argument evaluation reads major before minor.
            SWVersion = new Version(in.get(), in.get());
        }
    }

    public static class MsgUpgradeResponse extends BasePacket {
        public int count;

        @Override
        void read(ByteBuffer in) {
            // A single unsigned 2-byte count, 0 to 65535.
            count = in.getShort() & 0xFFFF;
        }
    }

    public static class HistorySummary {
        public int startTime;
        public int recordCount;
        public int timeStep;
        public int stopMode;
    }

    public static class MsgHistoryQueryResponse extends BasePacket {
        public HistorySummary[] responseMsg;

        @Override
        void read(ByteBuffer in) {
            // Unsigned count byte, then 8 bytes per summary: 4-byte start time, unsigned 2-byte
            // record count, step byte and stop mode byte.
            responseMsg = new HistorySummary[in.get() & 0xFF];
            for (int i = 0; i < responseMsg.length; i++) {
                HistorySummary summary = new HistorySummary();
                summary.startTime = in.getInt();
                summary.recordCount = in.getShort() & 0xFFFF;
                summary.timeStep = in.get() & 0xFF;
                summary.stopMode = in.get() & 0xFF;
                responseMsg[i] = summary;
            }
        }
    }

    public static class MsgHistoryDownResponse extends BasePacket {
        public int count;
        public StructureDesc desc = new StructureDesc();
        public int[][] values;

        @Override
        void read(ByteBuffer in) {
            // Here the row count precedes the structure description, unlike MsgRealUpReport.
            count = in.getShort() & 0xFFFF;
            desc.read(in);
            values = desc.readRows(in, count);
        }
    }

    public static class MsgRealUpReport extends BasePacket {
        public StructureDesc desc = new StructureDesc();
        public int[][] values;

        @Override
        void read(ByteBuffer in) {
            desc.read(in);
            // The row count is one unsigned byte that follows the description.
            values = desc.readRows(in, in.get() & 0xFF);
        }
    }

    public static class MsgRawDataResponse extends BasePacket {
        public int[] values;

        @Override
        void read(ByteBuffer in) {
            // Unsigned 2-byte count, then that many 4-byte signed values.
            values = new int[in.getShort() & 0xFFFF];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.getInt();
            }
        }
    }

    public static class DeviceStatus {
        public DeviceStatusItem[] items;

        public static class DeviceStatusItem {
            public byte type;
            public byte value;
        }
    }

    public static class MsgDeviceStatusReport extends BasePacket {
        public DeviceStatus status = new DeviceStatus();

        @Override
        void read(ByteBuffer in) {
            // Unsigned count byte, then a type byte and a value byte per item.
            status.items = new DeviceStatus.DeviceStatusItem[in.get() & 0xFF];
            for (int i = 0; i < status.items.length; i++) {
                status.items[i] = new DeviceStatus.DeviceStatusItem();
                status.items[i].type = in.get();
                status.items[i].value = in.get();
            }
        }
    }
}
