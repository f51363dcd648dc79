/*
 * Stand-in for the skin library's SkinFileUtils (package solid.ren.skinlibrary.utils), which no
 * package registry serves. Written from the callers in cn.lorrolor (NSDKMsgUtils.setUpSkinFile).
 */
package solid.ren.skinlibrary.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Where skin files live, and copying the skins shipped in assets/skin there. */
public class SkinFileUtils {
    /** Folder of the app's assets that holds skin files. */
    public static final String ASSETS_SKIN_DIR = "skin";

    /** The skin folder: "skin" under the external cache folder, or the internal one without it. */
    public static String getSkinDir(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "skin");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies assets/skin/name to toDir/name.
     *
     * @return the path of the copy, or null when it failed
     */
    public static String copySkinAssetsToDir(Context context, String name, String toDir) {
        File dir = new File(toDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dest = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(ASSETS_SKIN_DIR + File.separator + name);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
            return dest.getAbsolutePath();
        } catch (IOException e) {
            dest.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
