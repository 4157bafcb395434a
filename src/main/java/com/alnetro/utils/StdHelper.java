/*
 * Provides length-prefixed binary framing over streams, with overloads that default to standard
 * input. A number is sent as 8 little-endian bytes, and a byte array or string is sent as such a
 * length followed by its bytes. outputBytes and outputString write what readBytes and readString
 * read back.
 */
package com.alnetro.utils;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;

public class StdHelper {
    public static byte[] intToBytes(long val) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; ++i) {
            // The low byte comes first: 258 gives [2, 1, 0, 0, 0, 0, 0, 0].
            result[i] = (byte) (val >> (8 * i));
        }
        return result;
    }

    public static long bytesToInt(byte[] val) {
        assert (val.length == 8);
        long result = 0;
        for (int i = 0; i < 8; ++i) {
            long v = val[i];
            // Java bytes are signed, so -1 is mapped back to 255 before shifting.
            if (v < 0) {
                v += 256;
            }
            assert (v >= 0);
            result += v << (8 * i);
        }
        return result;
    }

    public static void outputInt(long i, OutputStream out) throws Exception {
        out.write(intToBytes(i));
    }

    public static void outputString(String s, OutputStream out) throws Exception {
        // Both sides use the platform default charset, so writer and reader must share it.
        outputBytes(s.getBytes(), out);
    }

    public static void outputBytes(byte[] b, OutputStream out) throws Exception {
        outputInt(b.length, out);
        out.write(b);
    }

    public static long readInt() throws Exception {
        return readInt(System.in);
    }

    public static long readInt(InputStream in) throws Exception {
        byte[] bytes = new byte[8];

        long bytesRead = in.readNBytes(bytes, 0, 8);
        if (bytesRead != 8) {
            // End of stream before all 8 bytes, including none at all, is reported as
            // InterruptedException.
            throw new InterruptedException();
        }
        assert (bytesRead == 8);
        return bytesToInt(bytes);
    }

    public static String readString(InputStream in) throws Exception {
        return new String(readBytes(in));
    }

    public static String readString() throws Exception {
        return new String(readBytes(System.in));
    }

    public static byte[] readBytes() throws Exception {
        return readBytes(System.in);
    }

    public static byte[] readBytes(InputStream in) throws Exception {
        long readSize = readInt(in);
        byte[] resultBytes = new byte[(int) readSize];

        int bytesRead = 0;
        while (bytesRead < readSize) {
            // A single read may return fewer bytes than asked, so this loop accumulates until the
            // prefixed length is filled.
            bytesRead += in.read(resultBytes, bytesRead, (int) (readSize - bytesRead));
        }
        return resultBytes;
    }

    public static void discard(int size) throws Exception {
        byte[] dummy = new byte[size];
        // Only one read call is made, so this relies on all bytes being available at once.
        int bytesRead = System.in.read(dummy);
        assert (bytesRead == size);
    }

    public static void discardLong() throws Exception {
        discard(8);
    }

    public static void discardString() throws Exception {
        // Reads the length prefix and payload from standard input and drops the result.
        readString();
    }

    public static boolean isStdInOpen() {
        // Checks only that the descriptor is valid, not whether data remains to be read.
        return FileDescriptor.in.valid();
    }
}
