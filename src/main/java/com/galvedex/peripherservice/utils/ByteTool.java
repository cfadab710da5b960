/*
 * Static helpers that pack and unpack big-endian ints and shorts, decode bytes as ISO-8859-1
 * chars, and cut or extend byte arrays.
 */
package com.galvedex.peripherservice.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class ByteTool {

    public static int byte2Int(byte[] source, int byteOff) {
        // Reads four bytes most significant first; masking with 0xff stops negative bytes from
        // sign-extending. Bytes 00 00 01 02 give 258.
        return (source[byteOff] & 0xff) << 24 | (source[byteOff + 1] & 0xff) << 16
                | (source[byteOff + 2] & 0xff) << 8 | source[byteOff + 3] & 0xff;
    }

    public static short byte2short(byte[] source, int byteOff) {
        // Bytes FF FE give 0xFFFE, which the cast to short turns into -2.
        int targets = (source[byteOff] & 0xff) << 8 | source[byteOff + 1] & 0xff;
        return (short) targets;
    }


    public static void int2byte(int val, byte[] bytes, int byteOff) {
        // Writes the reverse of byte2Int, most significant byte first, so byte2Int on the result
        // gives val back.
        bytes[byteOff] = (byte) (val >> 24);
        bytes[byteOff + 1] = (byte) (val >> 16);
        bytes[byteOff + 2] = (byte) (val >> 8);
        bytes[byteOff + 3] = (byte) val;
    }

    public static char[] byteToChar(byte[] b) {
        Charset cs = Charset.forName("ISO-8859-1");
        ByteBuffer bb = ByteBuffer.allocate(b.length);
        bb.put(b);
        ((Buffer) bb).flip();
        CharBuffer cb = cs.decode(bb);
        return cb.array();
    }


    // 切掉前n位
    public static byte[] removePre(byte[] source, int n) {
        // When source is null or shorter than n, the same array comes back, not a copy; n equal to
        // the length gives an empty array.
        if (source == null || source.length < n) {
            return source;
        }
        byte[] target = new byte[source.length - n];
        System.arraycopy(source, n, target, 0, target.length);
        return target;
    }


    // 切掉后n位
    public static byte[] removeSuf(byte[] source, int n) {
        if (source == null || source.length < n) {
            return source;
        }
        byte[] target = new byte[source.length - n];
        System.arraycopy(source, 0, target, 0, target.length);
        return target;
    }

    // 头部插入
    public static byte[] addPreFromStr(byte[] source, String str) {
        // getBytes uses the platform default charset, so non-ASCII text may take more than one
        // byte per char.
        byte[] bytes = str.getBytes();
        byte[] target = new byte[source.length + bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            target[i] = bytes[i];
        }
        for (int i = 0; i < source.length; i++) {
            target[bytes.length + i] = source[i];
        }
        return target;
    }

    // 底部添加
    public static byte[] addSufFromStr(byte[] source, String str) {
        byte[] bytes = str.getBytes();
        byte[] target = new byte[source.length + bytes.length];
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }
        for (int i = 0; i < bytes.length; i++) {
            target[source.length + i] = bytes[i];
        }
        return target;
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

}
