/*
 * Reads a response stream fully into a UTF-8 string for this package.
 */
package com.meizu.statsapp.v3.gslb.urlconn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Utils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read or the decoding fails.
            in.close();
        }
    }
}
