/*
 * Helpers for a byte-level scanner command protocol. The string constants hold command packets as
 * comma-separated "0xNN" tokens; outHexStringToBytes and outDecStringToBytes turn such text into
 * byte arrays; getChecksum computes a two-byte trailer; gotData classifies a received packet by
 * its second byte; and getSymbology names a code ID. Every method is static and keeps no state
 * beyond the public constant fields. gotData calls getSymbology for barcode packets, and the other
 * methods work independently of each other.
 */
package com.galvedex.peripherservice.scanner.sdk;

public class Utils {
    /**
     * Each multi-byte constant here ends in the getChecksum of the bytes before it. For
     * START_SESSION, the four bytes 0x04, 0xE4, 0x04, 0x00 sum to 236 and give 0xFF, 0x14. For
     * SUPPORT_URL, the first eight bytes sum to 694 and give 0xFD, 0x4A.
     */
    public static String STOP_SESSION = "0x04, 0xE5, 0x04, 0x00, 0xFF, 0x13";
    public static String START_SESSION = "0x04, 0xE4, 0x04, 0x00, 0xFF, 0x14";
    public static String REQUEST_REVISION = "0x04, 0xA3, 0x04, 0x00, 0xFF, 0x55";
    public static String SUPPORT_URL = "0x08,0xC6,0x04,0x08,0x00,0xF2,0xEA,0x00,0xFD,0x4A";
    public static String TEMP = "0x00";
    public static String UPC_A_ENABLE = "0x04, 0xD0, 0x04, 0x00, 0xFF, 0x28";
    public static String ACK = "0x04, 0xD0, 0x04, 0x00, 0xFF, 0x28";
    public static String PERM = "0x08";

    /**
     * Returns a pair of {symbology, text}, and an empty buffer gives {"", ""}. Otherwise the
     * branch chosen by unsigned byte 1 fills the pair; if byte 1 matches none of 0xD0, 0xD1, 0xF3,
     * 0xA4 or 0xC6, both entries stay null. showRawData appends a hex dump in most branches, but
     * the 0xC6 branch puts the dump in ret[1] whether or not it is set.
     */
    public static String[] gotData(byte[] tempBuffer, boolean showRawData) {

        String[] ret = new String[2];
        if (tempBuffer.length == 0){
            ret[0] = "";
            ret[1] = "";
            return ret;
        }
        int[] raw = new int[tempBuffer.length];
        StringBuilder RAW = new StringBuilder();

        for (int i = 0; i < tempBuffer.length; i++) {

            // Widens each signed byte to 0..255, so (byte) 0xE4, which is -28, becomes 228. The
            // dump writes each value in lowercase with no zero padding, so 0xE4 appears as "xe4 "
            // and 0x04 as "x4 ".
            raw[i] = tempBuffer[i];
            if (raw[i] < 0) {
                raw[i] = raw[i] + 256;
            }

            RAW.append("x" + Integer.toHexString(raw[i]) + " ");
        }
        String decodeData = RAW.toString();

        /* ACK package: byte 1 is 0xD0 */

        if (raw[1] == 208) {
            ret[0] = "";
            ret[1] = "ACK";
            if (showRawData)
                ret[1] += "\n\nRAW:  " + decodeData;
        }

        /* NAK package: byte 1 is 0xD1 */

        if (raw[1] == 209) {
            ret[0] = "";
            ret[1] = "NAK";
            if (showRawData)
                ret[1] += "\n\nRAW:  " + decodeData;
        }

        /* Barcode data package: byte 0 is the length, byte 1 is 0xF3,
         * byte 4 the symbology, barcode data starts at byte 5 */
        if (raw[1] == 243) {
            byte[] bDat = {};
            // The payload length is raw[0] - 5; for example raw[0] = 10 copies bytes 5..9. raw[0]
            // must be at least 5 and the buffer must hold at least raw[0] bytes, or the array
            // creation or the copy throws.
            int len = raw[0];
            if (len < 0) {
                len = len + 256;
            }
            len = len - 5;
            int codeID = raw[4];
            bDat = new byte[len];
            // codeID comes from the unsigned raw array, so it matches the int cases above 0x7F in
            // getSymbology; for example 0x8B gives "EAN-13 + 5".
            ret[0] = getSymbology(codeID);
            System.arraycopy(tempBuffer, 5, bDat, 0, len);

            try {
                ret[1] = new String(bDat,"UTF-8");
            } catch (Exception failed) {
            }

            if (showRawData)
                ret[1] += "\n\nRAW:  " + decodeData;
        }
        /* Firmware version package: byte 1 is 0xA4, the version text starts at byte 4 */
        if (raw[1] == 164) {
            ret[0] = "";
            try {
                String s = new String(tempBuffer, "UTF-8");
                String firmware = "Firmware:\n";
                // The text runs from index 4 to the next space. With no space there, indexOf gives
                // -1 and substring throws. ret[1] then stays null, so showRawData yields "null"
                // followed by the dump.
                ret[1] = firmware + s.substring(4, s.indexOf(" ", 4));
            } catch (Exception failed) {
                //do nothing
            }
            if (showRawData)
                ret[1] += "\n\nRAW:  " + decodeData;
        }
        /* Scanned URL/barcode package: byte 1 is 0xC6 */
        if (raw[1] == 198) {
            // Takes the third byte from the end of the buffer. Because raw is already unsigned,
            // ret[0] holds its decimal text, for example "242" for 0xF2.
            int codeID = raw[0 + tempBuffer.length - 3];
            String n = "";
            n += codeID;
            if (codeID < 0) {
                codeID = codeID + 256;
            }
            ret[0] = n;
            ret[1] = decodeData;
        }

        return ret;
    }

    /**
     * Computes the two's complement of the 16-bit sum of the unsigned bytes, high byte first, so
     * that the sum plus the checksum is 0 mod 65536. Example: 0x04, 0xE4, 0x04, 0x00 sum to 236 =
     * 0x00EC; inverting gives high 0xFF and low 0x13, the increment makes low 0x14, and the result
     * is {0xFF, 0x14}.
     */
    public static byte[] getChecksum(byte[] parray) {
        byte[] ret = new byte[2];
        long chk = 0;
        long chk2 = 0;

        int[] int_array = new int[parray.length];
        for (int i = 0; i < parray.length; i++) {
            int_array[i] = parray[i];
            if (int_array[i] < 0) {
                int_array[i] = int_array[i] + 256;
            }
            chk = chk + int_array[i];
        }

        chk = chk % 65536;

        int high = (int) chk / 256;
        int low = (int) chk % 256;

        high = high ^ 0xFF;
        low = low ^ 0xFF;

        // The increment can carry. A sum whose low byte is 0 inverts to 0xFF, which becomes 256
        // and bumps high; the -256 steps below then turn low into 0 and a high of 256 into 0, so a
        // sum of 0 yields {0x00, 0x00}.
        low++;
        if (low > 0xFF) {
            high++;
        }

        // Moves values in 128..255 into the signed byte range; the (byte) casts that follow would
        // produce the same bits anyway.
        if (high > 0x7F) {
            high = high - 256;
        }

        if (low > 0x7F) {
            low = low - 256;
        }

        ret[0] = (byte) high;
        ret[1] = (byte) low;

        return ret;
    }

    /**
     * Strips spaces, commas and newlines, then treats the text as four-character tokens ("0x" or
     * "0X" plus exactly two hex digits). The token count is length / 4, and leftover characters
     * are ignored. Example: "0x04, 0xE4" becomes "0x040xE4", two tokens; the token at offset 4
     * finds the x at index 5 and parses "E4" = 228, which is stored as -28.
     */
    public static byte[] outHexStringToBytes(String hex) {

        byte[] out;
        hex = hex.replace(" ", "");
        hex = hex.replace(",", "");
        hex = hex.replace("\n", "");
        int HexLen = hex.length() / 4;
        int[] int_array = new int[HexLen];
        out = new byte[HexLen];
        String strTemp;
        int i, j;

        for (i = 0, j = 0; j < HexLen; j++, i = i + 4) {

            // Searches the upper-cased text for the next X from offset i, so a lowercase or
            // capital x both work. If the two characters are not hex, parseInt fails and the byte
            // becomes '/' (47) instead of throwing.
            strTemp = hex.substring(hex.toUpperCase().indexOf("X", i) + 1, (hex.toUpperCase().indexOf("X", i) + 3));
            try {
                int_array[j] = Integer.parseInt(strTemp, 16);
            } catch (Exception failed) {
                int_array[j] = '/'; //default value
            }
            if (int_array[j] > 127) {
                out[j] = (byte) (int_array[j] - 256);
            } else {
                out[j] = (byte) int_array[j];
            }
        }
        return out;
    }

    /**
     * Parses space-separated decimal numbers into bytes and returns null if any token fails to
     * parse. Commas are deleted rather than turned into spaces, so "1,2" reads as 12. Each space
     * adds a token, so a doubled or trailing space produces an empty token and a null result.
     */
    public static byte[] outDecStringToBytes(String decimal) {
        byte[] out;
        int subcount = 1;
        String str = "";
        int i, j;
        decimal = decimal.replace(",", "");//devalidate commas
        decimal = decimal.replace("\n", " ");//remove new lines

        for (i = 0; i < decimal.length(); i++) {
            str = decimal.substring(i, i + 1);
            if (str.equals(" ")) {
                subcount++; //count the number of sub strings by count the number of spaces

            }
        }

        int[] array = new int[subcount]; //a int array with the length of the subcount
        out = new byte[subcount];

        if (subcount == 1) { //if there is only 1 byte to return
            try {
                array[0] = Integer.parseInt(decimal);
                if (array[0] < 127) {
                    array[0] = array[0] - 256;
                }
                out[0] = (byte) array[0];
                return out;
            } catch (Exception failed) {
                return null;
            }
        }

        try {
            array[0] = Integer.parseInt(decimal.substring(0, decimal.indexOf(" ")));

            if (array[0] < 127) {
                array[0] = array[0] - 256;
            }

            out[0] = (byte) array[0];

        } catch (Exception failed) {
            return null;
        }

        //set start and end values for string split.
        i = decimal.indexOf(" ");
        // i marks the space before the token being read, and j is the output index, starting at 1
        // because out[0] is filled above. Example "1 2 3": i starts at 1, the loop reads "2" up to
        // the space at index 3, moves i to 3, then reads "3" to the end of the string.
        j = 1;
        String substr;

        //parse the int value of the sub string
        for (; j < subcount; i = decimal.indexOf(" ", i + 1)) { //if there are still bytes to go
            int end = decimal.indexOf(" ", i + 1);
            substr = decimal.substring(i + 1, end < 0 ? decimal.length() : end);

            try {
                array[j] = Integer.parseInt(substr);
            } catch (Exception failed) {
                return null;
            }

            // Values 128..255 become their signed byte. Numbers outside 0..255 keep only their low
            // eight bits through the cast, so 300 becomes 44.
            if (array[j] > 127) {
                out[j] = (byte) (array[j] - 256);
            } else {
                out[j] = (byte) array[j];
            }
            j++;
        }

        return out;
    }

    /**
     * Expects an unsigned code ID in 0..255, as gotData passes it; a signed byte value such as
     * -117 matches no case. The names and codes differ from UsbTuTeScanner.getSymbology: for
     * example, 0x05 is "IATA" here and "IATA 2 of 5" there.
     */
    public static String getSymbology(int codeID) {
        String codeName = "";
        switch (codeID) {
            case 0x01:
                codeName = "Code 39";
                break;
            case 0x02:
                codeName = "Codabar";
                break;
            case 0x03:
                codeName = "Code 128";
                break;
            case 0x04:
                codeName = "Discrete 2 of 5";
                break;
            case 0x05:
                codeName = "IATA";
                break;
            case 0x06:
                codeName = "ITF";
                break;
            case 0x07:
                codeName = "Code 93";
                break;
            case 0x0E:
                codeName = "MSI";
                break;
            case 0x13:
                codeName = "Code 39 Full ASCII";
                break;
            case 0x08:
                codeName = "UPC-A";
                break;
            case 0x88:
                codeName = "UPC-A + 5";
                break;
            case 0x48:
                codeName = "UPC-A + 2";
                break;
            case 0x09:
                codeName = "UPC-E";
                break;
            case 0x89:
                codeName = "UPC-E + 5";
                break;
            case 0x49:
                codeName = "UPC-E + 2";
                break;
            case 0x90:
                codeName = "UPC-E1 + 5";
                break;
            case 0x50:
                codeName = "UPC-E1 + 2";
                break;
            case 0x0A:
                codeName = "EAN-8";
                break;
            case 0x8A:
                codeName = "EAN-8 + 5";
                break;
            case 0x4A:
                codeName = "EAN-8 + 2";
                break;
            case 0x0B:
                codeName = "EAN-13";
                break;
            case 0x8B:
                codeName = "EAN-13 + 5";
                break;
            case 0x4B:
                codeName = "EAN-13 + 2";
                break;
            case 0x0F:
                codeName = "EAN-128";
                break;
            case 0x10:
                codeName = "UPC-E1";
                break;
            case 0x11:
                codeName = "PDF-417";
                break;
            case 0x15:
                codeName = "Trioptic";
                break;
            case 0x16:
                codeName = "Bookland";
                break;
            case 0x17:
                codeName = "Coupon Code";
                break;
            case 0x19:
                codeName = "ISBT-128";
                break;
            case 0x1A:
                codeName = "Micro PDF";
                break;
            case 0x1B:
                codeName = "Data Matrix";
                break;
            case 0x1C:
                codeName = "QR Code";
                break;
            case 0x1E:
                codeName = "Postnet (US)";
                break;
            case 0x1F:
                codeName = "Planet (US)";
                break;
            case 0x20:
                codeName = "Code 32";
                break;
            case 0x21:
                codeName = "ISBT Concatenated";
                break;
            case 0x22:
                codeName = "Japan Postal";
                break;
            case 0x23:
                codeName = "Postal Australia";
                break;
            case 0x24:
                codeName = "Dutch Postal";
                break;
            case 0x25:
                codeName = "Maxicode";
                break;
            case 0x26:
                codeName = "Postbar";
                break;
            case 0x27:
                codeName = "UK Postal";
                break;
            case 0x30:
                codeName = "RSS-14";
                break;
            case 0x31:
                codeName = "RSS Limited";
                break;
            case 0x32:
                codeName = "RSS Expanded";
                break;
            case 0x5A:
                codeName = "TLC-39";
                break;
            case 0x28:
                codeName = "Macro PDF";
                break;
            case 0x51:
                codeName = "Composite (CC-A + EAN-128)";
                break;
            case 0x52:
                codeName = "Composite (CC-A + EAN-13)";
                break;
            case 0x53:
                codeName = "Composite (CC-A + EAN-8)";
                break;
            case 0x54:
                codeName = "Composite (CC-A + RSS Expanded)";
                break;
            case 0x55:
                codeName = "Composite (CC-A + RSS Limited)";
                break;
            case 0x56:
                codeName = "Composite (CC-A + RSS-14)";
                break;
            case 0x57:
                codeName = "Composite (CC-A + UPC-A)";
                break;
            case 0x58:
                codeName = "Composite (CC-A + UPC-E)";
                break;
            case 0x59:
                codeName = "Composite (CC-C + EAN-128)";
                break;
            case 0x61:
                codeName = "Composite (CC-B + EAN-128)";
                break;
            case 0x62:
                codeName = "Composite (CC-B + EAN-13)";
                break;
            case 0x63:
                codeName = "Composite (CC-B + EAN-8)";
                break;
            case 0x64:
                codeName = "Composite (CC-B + RSS Expanded)";
                break;
            case 0x65:
                codeName = "Composite (CC-B + RSS Limited)";
                break;
            case 0x66:
                codeName = "Composite (CC-B + RSS-14)";
                break;
            case 0x67:
                codeName = "Composite (CC-B + UPC-A)";
                break;
            case 0x68:
                codeName = "Composite (CC-B + UPC-E)";
                break;
            case 0x99:
                codeName = "MultiPacket";
                break;
            case 0x37:
                codeName = "Scanlet Webcode";
                break;
            case 0x38:
                codeName = "Cue CAT Code";
                break;
            case 0x9A:
                codeName = "Macro Micro PDF";
                break;
            case 0x0C:
                codeName = "Code 11";
                break;
            // Every unlisted ID, including 0, returns "Unknown symbol", so the empty initial value
            // is never returned.
            default:
                codeName = "Unknown symbol";
                break;
        }
        return codeName;
    }
}
