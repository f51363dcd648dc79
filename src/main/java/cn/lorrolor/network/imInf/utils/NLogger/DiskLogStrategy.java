package cn.lorrolor.network.imInf.utils.NLogger;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * Appends log lines to logs_N.csv on one background thread, in the app's own "logger" folder
 * (external files dir, else internal files dir; external storage while the SDK has no context);
 * a new file is begun when the current one passes MAX_BYTES.
 */
public class DiskLogStrategy implements LogStrategy {

    static final String FOLDER = "logger";
    /**
     * 500 KB; a file is only left once it has reached this size, so its last line can carry it a
     * little past.
     */
    private static final long MAX_BYTES = 500 * 1024;

    /**
     * One static daemon thread for all instances keeps lines in call order and never holds the app
     * open on exit.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "NLogger-disk");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void log(int priority, String tag, final String message) {
        // Writing is queued, so log returns before the line is on disk.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                write(message);
            }
        });
    }

    static File folder() {
        Context context = GlobalUtilFactory.appContext;
        File dir = null;
        if (context != null) {
            dir = context.getExternalFilesDir(FOLDER);
            if (dir == null) {
                dir = new File(context.getFilesDir(), FOLDER);
            }
        }
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
        }
        return dir;
    }

    private static void write(String line) {
        File dir = folder();
        // If the folder cannot be created, the line is dropped.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        int index = 0;
        File file = new File(dir, "logs_" + index + ".csv");
        // Picks the first file below MAX_BYTES, checked again for every line: with logs_0 and
        // logs_1 full, the line goes to logs_2. This class never deletes files.
        while (file.exists() && file.length() >= MAX_BYTES) {
            index++;
            file = new File(dir, "logs_" + index + ".csv");
        }
        Writer out = null;
        try {
            // Opened in append mode and closed after every line, so no file stays open between
            // writes.
            out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            out.write(line);
            out.write("\n");
        } catch (IOException e) {
            // a lost log line is not worth more
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
