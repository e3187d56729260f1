/*
 * Provides whole-file byte reads and writes, and the per-language path of the cached language
 * pack.
 */
package net.zallanor.logic.local;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zallanor.common.Const;

public class FileUtil {

    /**
     * @return the path of the cached language pack of Const.TARGET_LAN
     */
    public static String getFileLocation(Context context) {
        // Each language gets its own file: for example, TARGET_LAN "de" gives zallanor_lan_de.json
        // under the app's files directory, so switching languages leaves other caches intact.
        return new File(context.getFilesDir(), "zallanor_lan_" + Const.TARGET_LAN + ".json").getAbsolutePath();
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        // FileOutputStream replaces any existing content, and the stream is closed even when the
        // write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1; an empty file yields an empty array.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
