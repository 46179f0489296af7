package npi.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceData;

/**
 * Stand-in for the printer SDK's NCommon (not served by any registry): only the members this
 * project's files use. Shared constants and small helpers.
 *
 * Values fixed by the callers: SPP_UUID (compared with the device's service UUIDs to find the
 * serial port profile, so it is the standard SPP UUID); EXTEND_DATA_SIZE has an entry for every
 * item number 0 to 0x28 (the callers accept 1 to 0x28), item 1 holds at least 4 bytes (the USB
 * port reads byte 3) and item 0x1C holds 2 bytes (the firmware checksum); REQ_RESET_SETTING is
 * the 7-byte UDP header the reset reply's 8 bytes are appended to in a 16-byte buffer; the UDP
 * packets have the layout NUDPSocket parses (0x10 0x16 0x01, QFLAGS, two-character QID, 0x4E,
 * parameters, 0x00), with the QIDs NUDPSocket answers ("00" enumeration, "20" port lock, "21"
 * block send, "25" buffer clear, "98" reset); RENAMEPRINTER_CHECK contains "," because
 * NPrinterInf.inf separates its fields with commas.
 *
 * Values chosen by this stand-in (no call site fixes them): the request QFLAGS (0x80 for a query,
 * 0xC0 for a setting) and parameters ("01" on, "00" off); the other sizes in EXTEND_DATA_SIZE
 * (items 2 to 4, stored as text, 32 bytes; the rest 16 bytes; item 0 unused, 0 bytes); the font
 * section names in BCDFONTARRAY_1D ("BCD1D01" to "BCD1D10") and BCDFONTARRAY_2D ("BCD2D01" to
 * "BCD2D10"); the other characters in RENAMEPRINTER_CHECK; sendSize 4096 and sendInterval 0.
 */
public class NCommon {

    /** Serial Port Profile service UUID. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Largest block the Ethernet port writes at once (set by NSetWriteSize). */
    public static int sendSize = 4096;
    /** Pause in milliseconds after each job sent over Ethernet (set by NSetWriteSize). */
    public static int sendInterval = 0;

    /** Byte size of each extended information item, indexed by item number 0 to 0x28. */
    public static final int[] EXTEND_DATA_SIZE = new int[0x29];

    static {
        for (int i = 1; i < EXTEND_DATA_SIZE.length; i++) {
            EXTEND_DATA_SIZE[i] = 16;
        }
        EXTEND_DATA_SIZE[0] = 0;
        EXTEND_DATA_SIZE[1] = 4;
        EXTEND_DATA_SIZE[2] = 32;
        EXTEND_DATA_SIZE[3] = 32;
        EXTEND_DATA_SIZE[4] = 32;
        EXTEND_DATA_SIZE[0x1C] = 2;
    }

    /** Section names of the 1D barcode fonts in NBarcodeInf.inf. */
    public static final String[] BCDFONTARRAY_1D = {
            "BCD1D01", "BCD1D02", "BCD1D03", "BCD1D04", "BCD1D05",
            "BCD1D06", "BCD1D07", "BCD1D08", "BCD1D09", "BCD1D10"
    };

    /** Section names of the 2D barcode fonts in NBarcodeInf.inf. */
    public static final String[] BCDFONTARRAY_2D = {
            "BCD2D01", "BCD2D02", "BCD2D03", "BCD2D04", "BCD2D05",
            "BCD2D06", "BCD2D07", "BCD2D08", "BCD2D09", "BCD2D10"
    };

    /** Text a printer name may not contain. */
    public static final String[] RENAMEPRINTER_CHECK = {
            ",", "/", "\\", ":", "*", "?", "\"", "<", ">", "|"
    };

    private static final byte QF_QUERY = (byte) 0x80;
    private static final byte QF_SET = (byte) 0xC0;

    /** UDP: ask every printer on the network to announce itself (QID "00"). */
    public static final byte[] REQ_ENUMPRT_BUF = udp(QF_QUERY, "00", "");
    /** UDP: lock the printer's TCP port to this host (QID "20"). */
    public static final byte[] REQ_TCPLOCK = udp(QF_SET, "20", "01");
    /** UDP: release the TCP port lock (QID "20"). */
    public static final byte[] REQ_TCPUNLOCK = udp(QF_SET, "20", "00");
    /** UDP: block sending on (QID "21"). */
    public static final byte[] REQ_BLOCKSEND_ON = udp(QF_SET, "21", "01");
    /** UDP: block sending off (QID "21"). */
    public static final byte[] REQ_BLOCKSEND_OFF = udp(QF_SET, "21", "00");
    /** UDP: clear the printer's receive buffer (QID "25"). */
    public static final byte[] REQ_BUFFCLEAR = udp(QF_SET, "25", "");
    /** UDP: first step of a reset, asks for the check code (QID "98"). */
    public static final byte[] REQ_RESET_CONTACT = udp(QF_QUERY, "98", "");
    /**
     * UDP: header of the second reset step (QID "98"). The caller appends the 8-byte check code
     * from the printer's reply and a 0x00 terminator.
     */
    public static final byte[] REQ_RESET_SETTING = {0x10, 0x16, 0x01, QF_SET, '9', '8', 0x4E};

    private static byte[] udp(byte flags, String qid, String param) {
        byte[] p = param.getBytes();
        byte[] b = new byte[7 + p.length + 1];
        b[0] = 0x10;
        b[1] = 0x16;
        b[2] = 0x01;
        b[3] = flags;
        b[4] = (byte) qid.charAt(0);
        b[5] = (byte) qid.charAt(1);
        b[6] = 0x4E;
        System.arraycopy(p, 0, b, 7, p.length);
        b[b.length - 1] = 0x00;
        return b;
    }

    /** Sleeps, ignoring interruption. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Base folder for the SDK's files ("/npi/..." is appended by the callers): the app's external
     * files folder, or its internal files folder when there is none.
     */
    public static String getStoragePath(Context context) {
        if (context == null) {
            return "";
        }
        File dir = null;
        try {
            dir = context.getExternalFilesDir(null);
        } catch (Exception ignored) {
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /** Two uppercase hex digits, for example 0x1B gives "1B". */
    public static String byteToHexString(byte b) {
        return String.format(Locale.US, "%02X", b & 0xff);
    }

    /**
     * One byte from two hex digit characters, for example '1' and 'B' give 0x1B. A character that
     * is not a hex digit (such as the 0 byte the callers pass for a missing second digit) counts
     * as 0.
     */
    public static byte StrToHex(byte high, byte low) {
        return (byte) ((hexValue(high) << 4) | hexValue(low));
    }

    private static int hexValue(byte c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return 0;
    }

    /**
     * Flushes a pending half byte of the hex conversion: when {@code hexFlg} is 1 the single digit
     * in {@code oldData} is output as a byte of that value ("B" gives 0x0B). realData may be null
     * (counting pass); realSize always grows. Returns the new flag, 0.
     */
    public static int HexEChk(int hexFlg, byte oldData, byte[] realData, NInt realSize) {
        if (hexFlg == 1) {
            if (realData != null) {
                realData[realSize.getValue()] = StrToHex((byte) '0', oldData);
            }
            realSize.plusCount(1);
        }
        return 0;
    }

    /**
     * Special data after '<' (cnt points past it): decimal byte values separated by commas up to
     * '>', for example "<27,64>" gives 0x1B 0x40. realData may be null (counting pass). Returns 0,
     * or -90 when '>' is missing or a value is not 0 to 255 (the caller then stops converting).
     */
    public static int PasData(byte[] rawData, int rawSize, NInt cnt, byte[] realData, NInt realSize, NLogWriter log) {
        int value = -1;
        while (cnt.getValue() < rawSize) {
            byte b = rawData[cnt.getValue()];
            cnt.plusCount(1);
            if (b == ' ') {
                continue;
            }
            if (b >= '0' && b <= '9') {
                value = (value < 0 ? 0 : value * 10) + (b - '0');
                if (value > 255) {
                    break;
                }
                continue;
            }
            if (b == ',' || b == '>') {
                if (value >= 0) {
                    if (realData != null) {
                        realData[realSize.getValue()] = (byte) value;
                    }
                    realSize.plusCount(1);
                }
                value = -1;
                if (b == '>') {
                    return 0;
                }
                continue;
            }
            break;
        }
        if (log != null) {
            log.error("Special data error at " + cnt.getValue());
        }
        return -90;
    }

    /** A comment after '\'' (cnt points past it) runs to the end of the line and is skipped. */
    public static void CommentData(byte[] rawData, int rawSize, NInt cnt, byte[] realData, NInt realSize) {
        while (cnt.getValue() < rawSize) {
            byte b = rawData[cnt.getValue()];
            cnt.plusCount(1);
            if (b == '\n' || b == '\r') {
                return;
            }
        }
    }

    /** {@code src} turned clockwise by {@code angle} degrees, as a new bitmap. */
    public static Bitmap ImageRotate(Bitmap src, int angle) {
        if (src == null || angle % 360 == 0) {
            return src;
        }
        Matrix m = new Matrix();
        m.postRotate(angle);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /**
     * Bluetooth address text ("001122AABBCC", colons or dashes allowed) as 6 bytes, or null (after
     * logging) when it is not 12 hex digits.
     */
    public static byte[] devideBtAddress(String address, NLogWriter log) {
        String hex = address == null ? "" : address.replace(":", "").replace("-", "").trim();
        if (hex.length() != 12) {
            if (log != null) log.error("Bluetooth address error:" + address);
            return null;
        }
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            try {
                out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                if (log != null) log.error("Bluetooth address error:" + address);
                return null;
            }
        }
        return out;
    }

    /**
     * Reads data the printer sent over USB or Bluetooth. The reply protocol is not known here, so
     * this stand-in takes the first byte as the printer's status (0 to 255) and stores nothing in
     * {@code exData}. Returns -1 when there is no data. Because no extended item 1 is ever
     * stored, USB sends only pass the free-buffer check when it is switched off (NSetUSBProtocol
     * with 1).
     */
    public static int AnalysisRecvData(NDeviceData devData, byte[] data, NExDataArray exData) {
        if (data == null || data.length == 0) {
            return -1;
        }
        return data[0] & 0xff;
    }
}
