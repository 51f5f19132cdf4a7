// Replacement of the Base64 decoder of ksoap2-android (kobjects) for this project (the library
// is not served by Maven Central). Written from the callers in WebService and AudioDataHandler.
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;

/**
 * Decodes standard Base64 text. Line breaks and any other characters outside the alphabet are
 * skipped (the text saved with android.util.Base64.DEFAULT ends lines with a newline), and
 * decoding stops at the first '='. Text with no valid quantum, such as the "-1" default the
 * callers read from preferences, decodes to an empty array.
 */
public class Base64 {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                continue;
            }
            bits = ((bits << 6) | v) & 0xFFFF;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
