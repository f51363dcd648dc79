/*
 * Copies a file without overwriting. copyFile checks its inputs, refuses an existing destination
 * and creates missing parent folders. It then streams 8 KB at a time and removes a partial
 * destination when the copy fails, reporting the outcome as an int code.
 */
package cn.lorrolor.filecenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具。
 */
public class FileUtil {

    /**
     * Copies source to destPath.
     *
     * @return 0 copied, 1 the destination already exists (nothing done), 2 failed
     */
    public static int copyFile(File source, String destPath) {
        // Anything that is not an existing regular file, such as a folder or a missing path,
        // counts as a failure.
        if (source == null || destPath == null || !source.isFile()) {
            return 2;
        }
        File dest = new File(destPath);
        // The destination's contents are never compared; its existence alone returns 1.
        if (dest.exists()) {
            return 1;
        }
        File parent = dest.getParentFile();
        // If mkdirs fails, opening the output stream below throws, and the copy ends with code 2.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            copied = true;
        } catch (IOException e) {
            copied = false;
        } finally {
            close(in);
            close(out);
        }
        // Any IOException leaves copied false, so the partly written destination is deleted before
        // 2 is returned.
        if (!copied) {
            dest.delete();
            return 2;
        }
        return 0;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
