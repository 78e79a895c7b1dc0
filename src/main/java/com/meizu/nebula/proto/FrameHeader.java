/*
 * Packs and unpacks a six-byte frame header held in one byte array; each setter masks in its own
 * bit field and returns this so calls can be chained. setEncryption and setInterval share the low
 * nibble of byte 2, so whichever runs last wins.
 */
package com.meizu.nebula.proto;

import com.meizu.push.compress.CompressionUtils;
import com.meizu.push.crypto.CryptoManager;

import java.nio.ByteBuffer;

/**
 * Six-byte frame header.
 * byte 0 - marker 0xF8; byte 1 - 0x06
 * byte 2 - encryption in bits {0..3}, compression in bits {4..7};
 * for PING the bits {0..3} hold the interval instead
 * byte 3 - request flag in bit {7}, signal in bits {0..6}
 * bytes 4..5 - body length, big-endian
 **/

public class FrameHeader {
    /**
     * getHeader returns this array itself, so a caller's writes change the header.
     */
    protected byte[] header = new byte[6];

    /**
     * please use setXXX func to config the data.
     */
    public FrameHeader() {
        header[0] = (byte) 0xF8;
        header[1] = 0x06;
    }

    /**
     * A buffer with a limit under 6 leaves every byte zero, so isValid fails on the marker. Reads
     * use absolute indexes, so the buffer's position is not moved.
     */
    public FrameHeader(ByteBuffer data) {
        if (data.limit() >= 6) {
            for (int i = 0; i < 6; ++i) {
                header[i] = data.get(i);
            }
        }
    }

    public byte[] getHeader() {
        return header;
    }

    public FrameHeader setRequest(boolean isRequest) {
        if (isRequest)
            header[3] |= 0x80;
        else
            header[3] &= ~0x80;
        return this;
    }

    public boolean isRequest() {
        return (header[3] & 0x80) != 0x00;
    }

    public FrameHeader setSignal(SignalType signal) {
        // The request bit is kept and the ordinal is ORed into bits 0..6; the largest ordinal, 19,
        // fits.
        header[3] = (byte) ((header[3] & 0x80) | (signal.ordinal()));
        return this;
    }

    public SignalType getSignal() {
        // The byte is sign-extended first: 0x83 becomes 0xFFFFFF83, the mask gives 0xFFFFFF03, and
        // fromValue's byte cast turns it into 3.
        return SignalType.fromValue(header[3] & ~0x80);
    }

    public FrameHeader setEncryption(CryptoManager.CryptoType type) {
        // The ordinal must stay below 16, or it spills into the compression nibble.
        header[2] = (byte) ((header[2] & 0xF0) | type.ordinal());
        return this;
    }

    public CryptoManager.CryptoType getEncryption() {
        return CryptoManager.CryptoType.fromId(header[2] & 0x0F);
    }

    public FrameHeader setCompression(CompressionUtils.CompressType type) {
        header[2] = (byte) ((header[2] & 0x0F) | (type.ordinal() << 4));
        return this;
    }

    public CompressionUtils.CompressType getCompression() {
        return CompressionUtils.CompressType.fromId((header[2] & 0xF0) >> 4);
    }

    public FrameHeader setBodyLength(int length) {
        // Only the low 16 bits are kept: 70000 (0x11170) is stored as 0x1170 and reads back as
        // 4464.
        header[4] = (byte) ((length >> 8) & 0xFF);
        header[5] = (byte) (length & 0xFF);
        return this;
    }

    public int getBodyLength() {
        return ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
    }

    public FrameHeader setInterval(int interval) {
        // Values outside 1..15 leave byte 2 unchanged.
        if (interval > 0 && interval <= 15) {
            header[2] = (byte) ((header[2] & 0xF0) | (interval & 0x0F));
        }
        return this;
    }

    /**
     * Byte 1 is not checked.
     */
    public boolean isValid() {
        return (header[0] == (byte) 0xF8
                && getBodyLength() >= 0
                && getSignal() != SignalType.NONE);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{request = ").append(isRequest()).append("; signal = ").append(getSignal());
        // For PING, byte 2's low nibble is shown as the interval rather than decoded as
        // encryption.
        if (getSignal() == SignalType.PING) {
            sb.append("; interval = ").append(header[2] & 0x0F);
        } else {
            sb.append("; compression = ").append(getCompression()).append("; encryption = ").append(getEncryption());
        }
        sb.append("; body_length = ").append(getBodyLength()).append("}");
        return sb.toString();
    }

    public enum SignalType {
        NONE,
        PING,
        AUTH,
        MSG_SYNC,
        MSG_PUSH,
        SERVER_MESSAGE,
        MSG_ACK,
        MSG_FIN,
        SUBSCRIBE,
        SMS,
        PRESENCE,
        ACCOUNT_STATUS,
        INVITE,
        ACK,
        BYE,
        UPDATE,
        ACCOUNT_UPDATE,
        REMOTE_CTL,
        REMOTE_CTL_CANCEL,
        CONTROL_CLIENT;

        public static SignalType fromValue(int value) {
            byte key = (byte) value;
            // Zero, negative bytes and values past the last constant all map to NONE.
            if (key <= NONE.ordinal() || key >= SignalType.values().length)
                return NONE;
            for (SignalType t : SignalType.values()) {
                if (t.ordinal() == key)
                    return t;
            }
            return NONE;
        }
    }
}
