/*
 * Hides a text string in the lowest bit of each pixel's red, green and blue channels and reads it
 * back. embedWatermark writes a 32-bit big-endian byte count followed by the UTF-8 bytes, most
 * significant bit first, pixel by pixel from the top-left in row order. extractWatermark reads the
 * bits in the same order, decodes the count and returns that many bytes as text. The text only
 * comes back intact if the low bits of the pixels are unchanged between the two calls.
 */
package com.pelvonor.apm.kr.uniplugin_allmodule.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class WatermarkUtils {

    public static Bitmap embedWatermark(Bitmap original, String watermark) {
        // Working on a mutable ARGB_8888 copy leaves the caller's bitmap untouched. Alpha is read
        // and written back as is.
        Bitmap bmp = original.copy(Bitmap.Config.ARGB_8888, true);
        byte[] wmBytes = watermark.getBytes(StandardCharsets.UTF_8);

        // Create header (32 bits for length) + data bits
        boolean[] headerBits = bytesToBits(ByteBuffer.allocate(4).putInt(wmBytes.length).array());
        boolean[] dataBits = bytesToBits(wmBytes);
        boolean[] allBits = new boolean[headerBits.length + dataBits.length];
        System.arraycopy(headerBits, 0, allBits, 0, headerBits.length);
        System.arraycopy(dataBits, 0, allBits, headerBits.length, dataBits.length);

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int bitIdx = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bmp.getPixel(x, y);
                int a = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // After the last bit, the remaining pixels are written back with their values
                // unchanged. If the image has fewer than allBits.length channels, the tail of the
                // message is not stored.
                if (bitIdx < allBits.length) {
                    r = setLSB(r, allBits[bitIdx++]);
                }
                if (bitIdx < allBits.length) {
                    g = setLSB(g, allBits[bitIdx++]);
                }
                if (bitIdx < allBits.length) {
                    b = setLSB(b, allBits[bitIdx++]);
                }

                bmp.setPixel(x, y, Color.argb(a, r, g, b));
            }
        }
        return bmp;
    }

    public static String extractWatermark(Bitmap bmp) {
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            int maxBits = width * height * 3;
            boolean[] bits = new boolean[maxBits];
            int bitIdx = 0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = bmp.getPixel(x, y);

                    if (bitIdx < maxBits) bits[bitIdx++] = getLSB(Color.red(rgb));
                    if (bitIdx < maxBits) bits[bitIdx++] = getLSB(Color.green(rgb));
                    if (bitIdx < maxBits) bits[bitIdx++] = getLSB(Color.blue(rgb));
                }
            }

            // 40 bits is the 32-bit header plus one data byte. An empty watermark, with its length
            // of 0, is later rejected by the length test.
            if (bitIdx < 40) {
                Log.e("WatermarkDebug", "Not enough bits to contain watermark");
                return null;
            }

            boolean[] lengthBits = new boolean[32];
            System.arraycopy(bits, 0, lengthBits, 0, 32);
            int dataLength = bitsToInt(lengthBits);

            // A first header bit of 1 makes the length negative, which the <= 0 test catches. The
            // upper bound keeps the copy below within the bits actually read.
            if (dataLength <= 0 || dataLength > (bitIdx - 32) / 8) {
                Log.e("WatermarkDebug", "Invalid watermark length: " + dataLength);
                return null;
            }

            boolean[] wmBits = new boolean[dataLength * 8];
            System.arraycopy(bits, 32, wmBits, 0, wmBits.length);

            byte[] wmBytes = bitsToBytes(wmBits);
            return new String(wmBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("WatermarkDebug", "Error extracting watermark: " + e.getMessage());
            return null;
        }
    }

    // --- Helper methods ---

    private static int bitsToInt(boolean[] bits) {
        int value = 0;
        for (int i = 0; i < bits.length; i++) {
            // bits[0] lands in bit 31, so the header is read most significant bit first, as
            // ByteBuffer wrote it.
            if (bits[i]) value |= (1 << (31 - i));
        }
        return value;
    }

    private static boolean[] bytesToBits(byte[] bytes) {
        boolean[] bits = new boolean[bytes.length * 8];
        for (int i = 0; i < bytes.length; i++) {
            for (int j = 0; j < 8; j++) {
                // Masking with 1 after the shift removes the sign extension of negative bytes. For
                // example, 0x41 becomes false, true, false, false, false, false, false, true.
                bits[i * 8 + j] = ((bytes[i] >> (7 - j)) & 1) == 1;
            }
        }
        return bits;
    }

    private static byte[] bitsToBytes(boolean[] bits) {
        // Rounds up, so a trailing partial byte is kept with its bits in the high positions.
        byte[] bytes = new byte[(bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                bytes[i / 8] |= (1 << (7 - (i % 8)));
            }
        }
        return bytes;
    }

    private static boolean getLSB(int value) {
        return (value & 1) == 1;
    }

    private static int setLSB(int value, boolean bit) {
        // Clears bit 0 of a 0-255 channel, then sets it. For example, 201 with false gives 200,
        // and with true stays 201.
        return (value & 0xFE) | (bit ? 1 : 0);
    }


}
