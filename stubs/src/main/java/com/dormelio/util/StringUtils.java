// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** String helpers for diagnostics: time stamps and hex dumps. */
public final class StringUtils
{
    private static final DateTimeFormatter STAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private StringUtils()
    {
    }

    /** Formats a time in milliseconds since the epoch as local "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String formatTimeStamp(long millis)
    {
        return STAMP.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Hex dump of len bytes of data from off, 16 per line, each line headed by its position
     * (startPos + index into data) and followed by the printable characters. The range is clamped
     * to the array, so a negative off or one running past the end dumps only the bytes present.
     */
    public static String dumpBytes(byte[] data, int off, int len, long startPos)
    {
        int from = Math.max(0, Math.min(off, data.length));
        int to = Math.max(from, Math.min(data.length, off + len));
        StringBuilder sb = new StringBuilder();
        for (int line = from; line < to; line += 16) {
            sb.append(String.format("%08x:", startPos + line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < to) {
                    int b = data[i] & 0xff;
                    sb.append(String.format(" %02x", b));
                    text.append((b >= 32 && b < 127) ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  ").append(text).append('\n');
        }
        return sb.toString();
    }
}
