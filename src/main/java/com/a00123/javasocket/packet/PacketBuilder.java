/*
 * Assembles and reads the binary frames exchanged with the server: each is the 16-byte header
 * described below plus a body, with multi-byte fields written high byte first by NetUtils. The
 * login and auth builders serialise device details as JSON into the body, while the wrap methods
 * frame caller-supplied bytes under a chosen command. The reading helpers check a received frame's
 * length field, pull out its command and sub command, and derive a reply header. wrapWithLength
 * puts a separate short prefix in front of any byte array.
 */
package com.a00123.javasocket.packet;

import android.os.Build;
import android.provider.Settings;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.util.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and inspects packets. The header is 16 bytes: body length (4), app id (4),
 * command (2), sub command (2), flag (1) and 3 further bytes, followed by the body.
 */
public class PacketBuilder {

    /**
     * Results of getPacketStatus; that method returns them narrowed to short.
     */
    public static final int STATUS_BAD_HEADER = 1;
    public static final int STATUS_RETRY = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_CODE_1009 = 4;

    /**
     * Commands that getPacketStatus classifies as STATUS_RETRY.
     */
    public static final int COMMAND_1002 = 1002;
    public static final int COMMAND_1003 = 1003;

    /**
     * The body is the JSON text's bytes in the platform default charset. If a put throws, the
     * exception is only printed and the keys added so far are still sent. The id is sent raw as
     * IMEI and hashed by md5Short as client_id.
     */
    public static byte[] buildLoginPacket(short port) {
        JSONObject json = new JSONObject();
        String id;
        try {
            id = Settings.Secure.getString(GYSocket.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            json.put("IMEI", id);
            json.put("client_id", NetUtils.md5Short(id));
            json.put("mobile_type", Build.MODEL);
            json.put("version", "Android 3.3.4");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = json.toString();
        byte[] packet = data.getBytes();
        // Example: a 100-byte body gives a 116-byte frame whose first four bytes are {0,0,0,100}.
        byte[] result = new byte[16 + packet.length];
        byte[] intArray = NetUtils.intToBytes(packet.length);
        for (int i = 0; i < intArray.length; i++) {
            result[i] = intArray[i];
        }
        intArray = NetUtils.intToBytes(SDKConfig.AppID);
        for (int i = 0; i < intArray.length; i++) {
            result[i + 4] = intArray[i];
        }
        // Command 1000 goes in bytes 8-9; the sub command in bytes 10-11 stays zero.
        byte[] byteArray = NetUtils.shortToBytes((short) 1000);
        for (int i = 0; i < byteArray.length; i++) {
            result[i + 8] = byteArray[i];
        }
        // Byte 12 is the flag, which every builder here sets to 1.
        result[12] = 1;

        // The port fills bytes 13-14 of the three trailing header bytes; byte 15 stays zero.
        byteArray = NetUtils.shortToBytes(port);
        for (int i = 0; i < byteArray.length; i++) {
            result[i + 13] = byteArray[i];
        }

        for (int i = 0; i < packet.length; i++) {
            result[i + 16] = packet[i];
        }

        return result;
    }

    /**
     * Frames the bytes with command 0 and sub command 0.
     */
    public static byte[] wrapPacket(byte[] bytes) {
        return wrapPacketWithCommand(bytes, (short) 0);
    }

    /**
     * Same layout as the login frame but with the caller's command, sub command 0 and bytes 13-15
     * zero. Example: 5 body bytes with command 1005 give 21 bytes starting {0,0,0,5, AppID bytes,
     * 0x03,0xED, 0,0, 1,0,0,0}.
     */
    public static byte[] wrapPacketWithCommand(byte[] bytes, short command) {
        byte[] packet = new byte[16 + bytes.length];
        byte[] intArray = NetUtils.intToBytes(bytes.length);
        for (int i = 0; i < intArray.length; i++) {
            packet[i] = intArray[i];
        }
        intArray = NetUtils.intToBytes(SDKConfig.AppID);
        for (int i = 0; i < intArray.length; i++) {
            packet[i + 4] = intArray[i];
        }
        byte[] byteArray = NetUtils.shortToBytes(command);
        for (int i = 0; i < byteArray.length; i++) {
            packet[i + 8] = byteArray[i];
        }
        packet[12] = 1;


        for (int i = 0; i < bytes.length; i++) {
            packet[i + 16] = bytes[i];
        }

        return packet;
    }

    /**
     * As wrapPacketWithCommand, but also writes the sub command into bytes 10-11.
     */
    public static byte[] wrapPacketWithSubCommand(byte[] bytes, short command, short subCommand) {
        byte[] packet = new byte[16 + bytes.length];
        byte[] intArray = NetUtils.intToBytes(bytes.length);
        for (int i = 0; i < intArray.length; i++) {
            packet[i] = intArray[i];
        }
        intArray = NetUtils.intToBytes(SDKConfig.AppID);
        for (int i = 0; i < intArray.length; i++) {
            packet[i + 4] = intArray[i];
        }
        byte[] byteArray = NetUtils.shortToBytes(command);
        for (int i = 0; i < byteArray.length; i++) {
            packet[i + 8] = byteArray[i];
        }

        byteArray = NetUtils.shortToBytes(subCommand);
        for (int i = 0; i < byteArray.length; i++) {
            packet[i + 10] = byteArray[i];
        }
        packet[12] = 1;


        for (int i = 0; i < bytes.length; i++) {
            packet[i + 16] = bytes[i];
        }

        return packet;
    }

    /**
     * Input shorter than a header, or with a length field that differs from the real body size, is
     * STATUS_BAD_HEADER. Only after that check does the command decide the result. Example: a
     * 20-byte array must start {0,0,0,4}. With command 1009 it gives STATUS_CODE_1009; with 1005
     * it gives STATUS_ERROR.
     */
    public static short getPacketStatus(byte[] bytes) {
        if (bytes.length >= 16) {
            // the length field must match the body length
            byte[] ba = NetUtils.intToBytes(bytes.length - 16);
            for (int i = 0; i < 4; i++) {
                if (ba[i] != bytes[i]) {
                    return STATUS_BAD_HEADER;
                }
            }
            short command = getCommand(bytes);

            if (command == COMMAND_1002 || command == COMMAND_1003) {
                return STATUS_RETRY;
            } else if (command == 1009) {
                return STATUS_CODE_1009;
            }
            return STATUS_ERROR;
        }
        return STATUS_BAD_HEADER;
    }

    /**
     * Identical to buildLoginPacket except for command 1004 in bytes 8-9, so any change to the
     * body or port layout has to be made in both.
     */
    public static byte[] buildAuthPacket(short port) {
        JSONObject json = new JSONObject();
        String id;
        try {
            id = Settings.Secure.getString(GYSocket.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            json.put("IMEI", id);
            json.put("client_id", NetUtils.md5Short(id));
            json.put("mobile_type", Build.MODEL);
            json.put("version", "Android 3.3.4");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data = json.toString();
        byte[] packet = data.getBytes();
        byte[] result = new byte[16 + packet.length];
        byte[] intArray = NetUtils.intToBytes(packet.length);
        for (int i = 0; i < intArray.length; i++) {
            result[i] = intArray[i];
        }
        intArray = NetUtils.intToBytes(SDKConfig.AppID);
        for (int i = 0; i < intArray.length; i++) {
            result[i + 4] = intArray[i];
        }
        byte[] byteArray = NetUtils.shortToBytes((short) 1004);
        for (int i = 0; i < byteArray.length; i++) {
            result[i + 8] = byteArray[i];
        }
        result[12] = 1;

        byteArray = NetUtils.shortToBytes(port);
        for (int i = 0; i < byteArray.length; i++) {
            result[i + 13] = byteArray[i];
        }

        for (int i = 0; i < packet.length; i++) {
            result[i + 16] = packet[i];
        }

        return result;
    }

    /**
     * Returns -1 for input shorter than a header. Otherwise it reads bytes 8-9 high byte first, so
     * {0x03,0xE8} gives 1000.
     */
    public static short getCommand(byte[] bytes) {
        if (bytes.length < 16) {
            return -1;
        } else {
            return NetUtils.bytesToShort(new byte[]{bytes[8], bytes[9]});
        }
    }

    /**
     * Same rule as getCommand, reading bytes 10-11.
     */
    public static short getSubCommand(byte[] bytes) {
        if (bytes.length < 16) {
            return -1;
        } else {
            return NetUtils.bytesToShort(new byte[]{bytes[10], bytes[11]});
        }
    }

    // copies the 16-byte header and sets its command to 1007
    public static byte[] extractHeader(byte[] bytes) {
        // Keeps the source frame's length field, app id, sub command and bytes 12-15. Only the
        // command changes, so the returned header still carries the source body length.
        byte[] header;
        if (bytes.length < 16) {
            // Too-short input yields an empty array rather than null.
            header = new byte[0];
        } else {
            header = new byte[16];
            for (int i = 0; i < header.length; i++) {
                header[i] = bytes[i];
            }
            byte[] byteArray = NetUtils.shortToBytes((short) 1007);
            for (int i = 0; i < byteArray.length; i++) {
                header[i + 8] = byteArray[i];
            }
        }
        return header;
    }

    // prefixes the data with a 2-byte total length and the 2-byte type 162
    public static byte[] wrapWithLength(byte[] bytes) {
        // Example: 10 data bytes give a 14-byte result starting {0,14,0,0xA2}, because the length
        // counts the 4 prefix bytes themselves. The cast to short turns totals above 32767 into
        // negative values.
        byte[] packet = new byte[4 + bytes.length];
        byte[] intArray = NetUtils.shortToBytes((short) packet.length);
        byte[] byteArray = NetUtils.shortToBytes((short) 162);
        for (int i = 0; i < intArray.length; i++) {
            packet[i] = intArray[i];
        }
        for (int i = 0; i < byteArray.length; i++) {
            packet[i + 2] = byteArray[i];
        }
        for (int i = 0; i < bytes.length; i++) {
            packet[i + 4] = bytes[i];
        }
        return packet;
    }
}
