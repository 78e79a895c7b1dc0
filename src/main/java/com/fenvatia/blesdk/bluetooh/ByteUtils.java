/*
 * Builds and parses the byte frames exchanged with a BLE scale. Outgoing frames start with 0x0D,
 * carry their total length in byte 1 and a command code in byte 2, and end with an XOR checksum
 * over every byte after the header; numbers are packed big-endian through intToBytes or narrowed
 * through toByte. Incoming advertisement and measurement data arrive as hex strings:
 * parseDeviceType picks a device type code from them, and the weight parsers read fixed character
 * ranges scaled by 0.01. buildUserCommand also changes the sync flag and basis weight of the user
 * it encodes.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.common.EnumBleUserOpt;
import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.log.Log;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class ByteUtils {

    /**
     * Each byte becomes two upper-case hex digits, negative bytes included, so {0x0A, (byte)0xFF}
     * gives "0AFF"; null or empty input gives an empty string.
     */
    public static String toHexString(byte[] data) {
        String ret = "";
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length);
            for (byte b : data) {
                sb.append(String.format("%02X", b));
            }
            ret = sb.toString();
        }
        return ret;
    }


    /**
     * Writes data big-endian into the first four bytes of a new array, so length must be at least
     * 4 (a smaller buffer overflows) and any bytes past the fourth stay zero; 300 with length 4
     * gives 00 00 01 2C.
     */
    public static byte[] intToBytes(int data, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[length]);
        buffer.asIntBuffer().put(data);
        return buffer.array();
    }


    /**
     * @param cmd              指令
     * @param user             用户
     */
    public static byte[] buildUserUnitCommand(byte cmd, BleUserBase user) {
        // Basis weight is sent in hundredths, truncated to an int, and only its low two bytes go
        // out below: 65.5 becomes 6550, sent as 0x19 0x96, so weights above 655.35 wrap.
        byte[] bweight = intToBytes((int) (user.getBasisWeight() * 100f), 4);
        byte[] buserid = intToBytes(user.getUserId(), 4);
        // Frame layout: header, length 17, fixed code 0x10, operation, four-byte user id, height,
        // sex, age, waist, bust, two weight bytes, unit code, checksum.
        byte[] cmds = new byte[17];
        cmds[0] = 0x0D;
        cmds[1] = 0x11;
        cmds[2] = 0x10;
        cmds[3] = cmd;
        cmds[4] = buserid[0];
        cmds[5] = buserid[1];
        cmds[6] = buserid[2];
        cmds[7] = buserid[3];

        cmds[8] =  toByte(user.getHeight());
        cmds[9] =  toByte(user.getSex());
        // Ages under 18 are sent as 0 instead of the real age.
        if ( user.getAge() < 18 ) {
            cmds[10] =  toByte(0);
        } else {
            cmds[10] =  toByte(user.getAge());
        }
        cmds[11] =  toByte(user.getWaistLine());
        cmds[12] =  toByte(user.getBust());
        cmds[13] =  bweight[2];
        cmds[14] =  bweight[3];

        cmds[15] = toUnitCode(user.getUnit());
        // XOR checksum of bytes 1 to 15; the 0x0D header is left out.
        cmds[16] = (byte) (cmds[1] ^ cmds[2] ^ cmds[3] ^ cmds[4] ^ cmds[5] ^ cmds[6] ^ cmds[7] ^ cmds[8] ^ cmds[9] ^ cmds[10] ^ cmds[11] ^ cmds[12] ^ cmds[13] ^ cmds[14] ^ cmds[15]);
        Log.debug("ByteUtils", "setuserunit userid:" + user.getUserId() + " unit:" + user.getUnit());
        return cmds;
    }

    /**
     * Units 1 and 2 map to themselves; every other value, negative included, becomes 3.
     */
    public static byte  toUnitCode(int unit){
        int ret = 3;
        switch (unit){
            case 1:
                ret = 1;
                break;
            case 2:
                ret = 2;
                break;
            default:
                break;
        }
        return (byte)ret;
    }


    /**
     * Values above 256 give 0; otherwise the remainder mod 256 is folded into the signed byte
     * range, so 200 gives -56 (0xC8), 256 gives 0 and -200 gives 56.
     */
    public static byte toByte(int c) {
        if (c > 256) {
            return (byte) 0;
        } else {
            int temp = c % 256;
            if (c < 0) {
                if (temp < -128) {
                    temp = temp + 256;
                }
            } else {
                if (temp > 127) {
                    temp = temp - 256;
                }
            }
            return (byte) temp;
        }
    }
    /**
     * Nine-byte frame: header, length 9, code 0x11, big-endian timestamp, then only the lowest
     * byte of the weight truncated to an int (72.9 sends 72, 300 sends 44), then the XOR of bytes
     * 1 to 7.
     */
    public static byte[] buildWeightCommand(int timestamp, float weight) {
        byte[] btimestamp = intToBytes(timestamp, 4);
        byte[] bweight = intToBytes((int) weight, 4);
        byte[] cmds = new byte[9];
        cmds[0] = 0x0D;
        cmds[1] = 0x09;
        cmds[2] = 0x11;
        cmds[3] = btimestamp[0];
        cmds[4] = btimestamp[1];
        cmds[5] = btimestamp[2];
        cmds[6] = btimestamp[3];
        cmds[7] = bweight[3];
        cmds[8] = (byte) (cmds[1] ^ cmds[2] ^ cmds[3] ^ cmds[4] ^ cmds[5] ^ cmds[6] ^ cmds[7]);
        return cmds;
    }

    //根据广播数据解析设备类型
    public static int  parseDeviceType(String result){
        int  ret  = 999;
        int dataVersion = 0;
        // The input is a hex string whose characters 4-6 hold a byte count, and the string must be
        // exactly twice that long: with "0A" there it must be 20 characters, or 999 is returned.
        if(result != null && result.length()>6){
            int resultLen = Integer.valueOf(result.substring(4, 6), 16);
            if(result.length() == resultLen*2){
                if(result.length() > 8){
                    // Characters 6-8 select the device type; an unlisted code leaves 999.
                    String resultType = result.substring(6, 8);
                    if ("01".equals(resultType)) {
                        ret = 1013;
                    } else if ("02".equals(resultType)) {
                        ret = 1014;
                    } else if ("03".equals(resultType)) {
                        ret = 1005;
                    }else if ("04".equals(resultType)) {
                        ret = 1015;
                    }else if ("05".equals(resultType)) {
                        ret = 1019;
                    } else if("17".equals(resultType)){
                        ret = 1016;
                    } else if ("06".equals(resultType)) {
                        // Type 06 counts only when the version byte in characters 2-4 is at least
                        // 0x15 (21); otherwise 999 is returned.
                        dataVersion = Integer.parseInt(result.substring(2, 4), 16);
                        if (dataVersion >= 0x15) {
                            ret = 1017;
                        }
                        Log.debug("ByteUtils","positionToInt:data version:"+dataVersion);
                    }
                }
            }
        }

        return  ret;
    }

    /**
     *    获取 发送给体脂称最新的用户信息
     * @param curUserSyncState         当前 获取到的最新用户信息
     * @param curWeight                最新称重数据
     * @return                         指令
     */
    public static byte[]   buildUserCommand(BleUserBase curUserSyncState, float curWeight) {
        byte[] cmdUser = null;
        // The four branches cover every pairing of zero or positive basis weight with the sync
        // flag; a negative basis weight matches none and gives null, as a null user does. Each
        // branch marks the user synced. An unsynced user is sent as add-or-update and a synced one
        // as add-or-query.
        if(curUserSyncState != null) {
            if (curUserSyncState.getBasisWeight() == 0 && !curUserSyncState.isSyncBle()) {
                // Basis weight is filled in from the latest measurement before the frame is built,
                // so the frame carries curWeight instead of 0.
                curUserSyncState.setBasisWeight(curWeight);
                curUserSyncState.setSyncBle(true);
                cmdUser = buildUserUnitCommand(EnumBleUserOpt.USER_ADD_OR_UPDATE.getVal(), curUserSyncState);
            } else if (curUserSyncState.getBasisWeight() > 0 && curUserSyncState.isSyncBle()) {
                curUserSyncState.setSyncBle(true);
                cmdUser = buildUserUnitCommand(EnumBleUserOpt.USER_ADD_OR_QUERY.getVal(), curUserSyncState);
            }else if (curUserSyncState.getBasisWeight() > 0 && !curUserSyncState.isSyncBle()) {
                curUserSyncState.setSyncBle(true);
                cmdUser = buildUserUnitCommand(EnumBleUserOpt.USER_ADD_OR_UPDATE.getVal(), curUserSyncState);
            }else if (curUserSyncState.getBasisWeight() == 0 && curUserSyncState.isSyncBle()) {
                curUserSyncState.setSyncBle(true);
                cmdUser = buildUserUnitCommand(EnumBleUserOpt.USER_ADD_OR_QUERY.getVal(), curUserSyncState);
            }

        }
        return cmdUser;
    }



    /**
     * Four-byte frame: header, length 4, command code, and the XOR of bytes 1 and 2. The code is
     * 0x12 here, which is 18 decimal and matches the method name, as in the next three methods;
     * the checksum is 0x04 ^ 0x12 = 0x16.
     */
    public static byte[] buildCommand18() {
        byte[] hexCmd = new byte[4];
        hexCmd[0] = 0x0d;
        hexCmd[1] = 0x04;
        hexCmd[2] = 0x12;
        hexCmd[3] = (byte) (hexCmd[1] ^ hexCmd[2]);
        return hexCmd;
    }

    public static byte[] buildCommand19() {
        byte[] hexCmd = new byte[4];
        hexCmd[0] = 0x0d;
        hexCmd[1] = 0x04;
        hexCmd[2] = 0x13;
        hexCmd[3] = (byte) (hexCmd[1] ^ hexCmd[2]);
        return hexCmd;
    }

    public static byte[] buildCommand20() {
        byte[] hexCmd = new byte[4];
        hexCmd[0] = 0x0d;
        hexCmd[1] = 0x04;
        hexCmd[2] = 0x14;
        hexCmd[3] = (byte) (hexCmd[1] ^ hexCmd[2]);
        return hexCmd;
    }

    public static byte[] buildCommand21() {
        byte[] hexCmd = new byte[4];
        hexCmd[0] = 0x0d;
        hexCmd[1] = 0x04;
        hexCmd[2] = 0x15;
        hexCmd[3] = (byte) (hexCmd[1] ^ hexCmd[2]);
        return hexCmd;
    }

    public static byte[] buildCommand22() {
        // The only five-byte frame: code 0x16 plus the parameter byte 0x03, so the length is 5 and
        // the checksum covers bytes 1 to 3.
        byte[] hexCmd = new byte[5];
        hexCmd[0] = 0x0d;
        hexCmd[1] = 0x05;
        hexCmd[2] = 0x16;
        hexCmd[3] = 0x03;
        hexCmd[4] = (byte) (hexCmd[1] ^ hexCmd[2] ^ hexCmd[3]);
        return hexCmd;
    }

    public static byte[] buildCommand23() {
        byte[] hexCmd = new byte[4];
        hexCmd[0] = 0x0d;
        hexCmd[1] = 0x04;
        hexCmd[2] = 0x17;
        hexCmd[3] = (byte) (hexCmd[1] ^ hexCmd[2]);
        return hexCmd;
    }

    /**
     * Reads two characters for each output byte and accepts upper- and lower-case hex digits, so
     * "1a" and "1A" both give 0x1A.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        char[] chars = str.toCharArray();
        int[] val = new int[2];
        int i = 0, index = 0;
        while (i < chars.length) {
            for (int j = 0; j < 2; j++) {
                if (chars[i + j] >= '0' && chars[i + j] <= '9') {
                    val[j] = chars[i + j] - '0';
                } else if (chars[i + j] >= 'A' && chars[i + j] <= 'F') {
                    val[j] = chars[i + j] - 'A' + 10;
                } else if (chars[i + j] >= 'a' && chars[i + j] <= 'f') {
                    val[j] = chars[i + j] - 'a' + 10;
                }
            }
            // The high digit moves into the upper nibble and is combined with the low digit: '1'
            // and 'A' give 0x10 | 0x0A = 0x1A.
            val[0] = val[0] & 0x0F;
            val[0] <<= 4;
            val[1] = val[1] & 0x0F;
            bytes[index] = (byte) (val[0] | val[1]);
            i += 2;
            index++;
        }
        return bytes;
    }


    public static float parseWeight(String result) {
        float ret = 0f;
        try {
            if(result.length()*2 >= 20) {
                // Characters 16-20 hold a four-digit hex weight in hundredths: "1996" is 6550,
                // which gives 65.5. Any exception, such as a string too short for the substring,
                // is caught and 0 is returned.
                ret = Integer.parseInt(result.substring(16, 20), 16) * 0.01f;
                ret = roundFloat(ret, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }



    public static float parseSecondWeight(String result) {
        float ret = 0f;
        try {
            if(result.length()*2>=40) {
                // Same scheme as parseWeight, reading the four characters at 26-30.
                ret = Integer.parseInt(result.substring(26, 30), 16) * 0.01f;
                ret = roundFloat(ret, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static float roundFloat(float value, int places) {
        if (!Float.isNaN(value) && value != 0) {
            // The BigDecimal is built from the float's decimal string, not its binary value, so
            // the printed digits are rounded: 0.125f rounds half-up to 0.13. NaN and 0 skip
            // rounding and come back unchanged.
            BigDecimal b = new BigDecimal("" + value);
            return b.setScale(places, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return value;
    }
}
