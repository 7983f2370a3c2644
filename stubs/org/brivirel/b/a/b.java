// Stand-in for the quick app engine's .rpk reader: a .rpk is a zip whose manifest.json holds "package" and
// "versionCode".
package org.brivirel.b.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class b {

    /** The package info in the .rpk at path; null when the file can't be read as one. */
    public static org.brivirel.e.a a(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            JSONObject manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return new org.brivirel.e.a(manifest.getString("package"), manifest.getInt("versionCode"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
