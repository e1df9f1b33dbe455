/*
 * Reads a whole stream into a UTF-8 string.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /**
     * 读完并关闭流，按 UTF-8 返回文本
     */
    public static String readStream(InputStream inputStream) throws IOException {
        // Closes the caller's stream when done or on error.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes only after every byte has arrived, so a multi-byte character split across
            // two reads stays whole.
            return out.toString("UTF-8");
        }
    }
}
