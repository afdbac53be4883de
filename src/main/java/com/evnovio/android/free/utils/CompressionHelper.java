/*
 * Converts text to and from GZIP bytes in memory with java.util.zip streams. decompress reverses
 * compress and decodes bytes with the platform default charset, just as compress encodes text with
 * it.
 */
package com.evnovio.android.free.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressionHelper {

    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzipStream = new GZIPOutputStream(byteArrayOutputStream);

        gzipStream.write(str.getBytes());
        // Closing finishes the stream and writes the GZIP trailer; taking the bytes before this
        // would give an incomplete archive.
        gzipStream.close();

        byte[] compressed = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return compressed;
    }

    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipStream = new GZIPInputStream(byteArrayInputStream, 32);

        // The bytes are decoded once at the end, so no multi-byte character is split.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32];
        int bytesRead;

        // read returns -1 at the end of the GZIP data, and each pass copies only the bytesRead
        // bytes actually filled.
        while ((bytesRead = gzipStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }

        gzipStream.close();
        byteArrayInputStream.close();
        return output.toString();
    }
}
