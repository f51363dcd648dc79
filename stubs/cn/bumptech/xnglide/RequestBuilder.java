/*
 * Stand-in for the image loader's RequestBuilder (package cn.bumptech.xnglide), which no package
 * registry serves. Written from the callers in cn.lorrolor (ImageShow, BitmapUtil,
 * ImplOnPullShowViewListener); no library code copied.
 *
 * Loads a File, a drawable resource id, or a String (http/https URL, file:// / content:// /
 * android.resource:// URI, or a plain path) on a background thread; the result goes to an
 * ImageView on the main thread, or, for downloadOnly, to a file in the cache folder.
 */
package cn.bumptech.xnglide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import cn.bumptech.xnglide.load.DataSource;
import cn.bumptech.xnglide.load.engine.GlideException;
import cn.bumptech.xnglide.load.resource.drawable.DrawableTransitionOptions;
import cn.bumptech.xnglide.request.FutureTarget;
import cn.bumptech.xnglide.request.RequestListener;
import cn.bumptech.xnglide.request.RequestOptions;
import cn.bumptech.xnglide.request.target.Target;

/**
 * Unlike Glide, this stub has no memory cache and no request lifecycle, so every into() fetches
 * and decodes again on its three-thread pool and hands the result to the main thread. It reports
 * DataSource LOCAL, REMOTE or DATA_DISK_CACHE, and never MEMORY_CACHE. Unlike Glide's into(),
 * which throws when it is not called on the main thread, this stub never checks the calling
 * thread.
 */
public class RequestBuilder {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private int n;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xnglide-" + (++n));
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The latest request of each view; an older one that finishes later is dropped. */
    private static final Map<ImageView, RequestBuilder> CURRENT = new WeakHashMap<ImageView, RequestBuilder>();

    private final Context context;
    private final Object model;
    private RequestListener<Drawable> listener;
    private RequestOptions options = new RequestOptions();
    private DrawableTransitionOptions transition;
    private float thumbnailMultiplier;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder listener(RequestListener<Drawable> requestListener) {
        listener = requestListener;
        return this;
    }

    public RequestBuilder apply(RequestOptions requestOptions) {
        // This replaces the earlier options, unlike Glide's apply(), which merges the given
        // options into the ones already set.
        options = requestOptions;
        return this;
    }

    public RequestBuilder transition(DrawableTransitionOptions transitionOptions) {
        transition = transitionOptions;
        return this;
    }

    /** Shows a copy at this fraction of the size first (values in (0, 1); others: no preview). */
    public RequestBuilder thumbnail(float sizeMultiplier) {
        // Glide throws IllegalArgumentException for a multiplier outside 0 to 1. This stub accepts
        // any value and shows no preview outside (0, 1). It also shows no preview for resource ids
        // or http(s) URLs.
        thumbnailMultiplier = sizeMultiplier;
        return this;
    }

    /** Loads into the view; must be called on the main thread. */
    public Target<Drawable> into(final ImageView view) {
        final ViewTarget target = new ViewTarget(view);
        synchronized (CURRENT) {
            CURRENT.put(view, this);
        }
        final int[] size = targetSize(view);
        if (options.isCenterCrop() && (viewSize(view)[0] <= 0 || viewSize(view)[1] <= 0)) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Glide clears the view's earlier request and shows the placeholder, or nothing, when the
        // load starts. This stub cancels nothing: the earlier work still runs, its result is only
        // dropped by isCurrent, and the old picture stays until the new one arrives.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (thumbnailMultiplier > 0f && thumbnailMultiplier < 1f && !(model instanceof Integer)
                            && !isRemote(model)) {
                        final Drawable preview = decode(Math.max(1, (int) (size[0] * thumbnailMultiplier)),
                                Math.max(1, (int) (size[1] * thumbnailMultiplier)), view, new DataSource[1]);
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isCurrent(view)) {
                                    view.setImageDrawable(preview);
                                }
                            }
                        });
                    }
                    final DataSource[] source = new DataSource[1];
                    final Drawable drawable = decode(size[0], size[1], view, source);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrent(view)) {
                                return;
                            }
                            if (listener == null || !listener.onResourceReady(drawable, model, target, source[0], true)) {
                                target.onResourceReady(drawable);
                            }
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrent(view)) {
                                return;
                            }
                            GlideException ge = e instanceof GlideException ? (GlideException) e
                                    : new GlideException("Failed to load " + model, e);
                            if (listener == null || !listener.onLoadFailed(ge, model, target, true)) {
                                target.onLoadFailed(options.getErrorId() != 0
                                        ? ContextCompat.getDrawable(context, options.getErrorId()) : null);
                            }
                        }
                    });
                }
            }
        });
        return target;
    }

    /** Fetches the model into a file (remote models into the cache folder); get() waits for it. */
    public FutureTarget<File> downloadOnly(int width, int height) {
        final FileTarget target = new FileTarget();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    target.onResourceReady(fetchFile(new DataSource[1]));
                } catch (Exception e) {
                    target.fail(e);
                }
            }
        });
        return target;
    }

    private boolean isCurrent(ImageView view) {
        synchronized (CURRENT) {
            return CURRENT.get(view) == this;
        }
    }

    private static boolean isRemote(Object m) {
        return m instanceof String && (((String) m).startsWith("http://") || ((String) m).startsWith("https://"));
    }

    private static int[] viewSize(ImageView view) {
        int w = view.getWidth();
        int h = view.getHeight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (w <= 0 && lp != null && lp.width > 0) {
            w = lp.width;
        }
        if (h <= 0 && lp != null && lp.height > 0) {
            h = lp.height;
        }
        return new int[]{w, h};
    }

    private int[] targetSize(ImageView view) {
        int[] s = viewSize(view);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{s[0] > 0 ? s[0] : dm.widthPixels, s[1] > 0 ? s[1] : dm.heightPixels};
    }

    /** Decodes the model at about width x height (never smaller), cropped when centerCrop is set. */
    private Drawable decode(int width, int height, ImageView view, DataSource[] source) throws Exception {
        if (model instanceof Integer) {
            source[0] = DataSource.LOCAL;
            Drawable d = ContextCompat.getDrawable(context, (Integer) model);
            if (d == null) {
                throw new GlideException("No drawable for resource " + model);
            }
            return d;
        }
        Bitmap bitmap;
        if (model instanceof String && (((String) model).startsWith("content://")
                || ((String) model).startsWith("android.resource://"))) {
            source[0] = DataSource.LOCAL;
            Uri uri = Uri.parse((String) model);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                closeQuietly(in);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
            in = context.getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            } finally {
                closeQuietly(in);
            }
        } else {
            File file = fetchFile(source);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        }
        if (bitmap == null) {
            throw new GlideException("Cannot decode " + model);
        }
        int[] vs = viewSize(view);
        if (options.isCenterCrop() && vs[0] > 0 && vs[1] > 0) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, vs[0], vs[1], ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static int sampleSize(int w, int h, int reqW, int reqH) {
        int sample = 1;
        if (w <= 0 || h <= 0) {
            return sample;
        }
        while (w / (sample * 2) >= reqW && h / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return sample;
    }

    /** The model as a local file: a download for http(s) URLs, a copy for resources. */
    private File fetchFile(DataSource[] source) throws Exception {
        if (model instanceof File) {
            source[0] = DataSource.LOCAL;
            return existing((File) model);
        }
        if (model instanceof Integer) {
            source[0] = DataSource.LOCAL;
            File out = new File(cacheDir(), "res_" + model);
            InputStream in = context.getResources().openRawResource((Integer) model);
            copy(in, out);
            return out;
        }
        if (!(model instanceof String) || ((String) model).length() == 0) {
            throw new GlideException("Unsupported model " + model);
        }
        String s = (String) model;
        if (isRemote(s)) {
            File out = new File(cacheDir(), cacheName(s));
            // Any non-empty file counts as a hit. Unlike Glide's size-limited LRU disk cache, this
            // folder is never bounded or evicted.
            if (out.isFile() && out.length() > 0) {
                source[0] = DataSource.DATA_DISK_CACHE;
                return out;
            }
            source[0] = DataSource.REMOTE;
            download(s, out);
            return out;
        }
        source[0] = DataSource.LOCAL;
        if (s.startsWith("file://")) {
            return existing(new File(Uri.parse(s).getPath()));
        }
        if (s.startsWith("content://") || s.startsWith("android.resource://")) {
            File out = new File(cacheDir(), cacheName(s));
            copy(context.getContentResolver().openInputStream(Uri.parse(s)), out);
            return out;
        }
        return existing(new File(s));
    }

    private static File existing(File f) throws GlideException {
        if (!f.isFile()) {
            throw new GlideException("File not found: " + f);
        }
        return f;
    }

    private File cacheDir() {
        File dir = new File(context.getCacheDir(), "xnglide");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** MD5 of the URL, plus the extension of its last path segment when it has a short one. */
    private static String cacheName(String url) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(url.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && path.length() - dot <= 5) {
                sb.append(path.substring(dot));
            }
        }
        return sb.toString();
    }

    private static void download(String url, File out) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new GlideException("HTTP " + code + " for " + url);
            }
            copy(conn.getInputStream(), out);
        } finally {
            conn.disconnect();
        }
    }

    /** Copies in to out through a temporary file; closes in. */
    private static void copy(InputStream in, File out) throws IOException {
        if (in == null) {
            throw new IOException("No stream for " + out.getName());
        }
        File tmp = new File(out.getPath() + ".tmp");
        OutputStream os = null;
        try {
            os = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(os);
        }
        if (!tmp.renameTo(out)) {
            tmp.delete();
            throw new IOException("Cannot write " + out);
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

    /** Sets the result on the view, cross-fading when a transition was given. */
    private class ViewTarget implements Target<Drawable> {
        private final ImageView view;

        ViewTarget(ImageView view) {
            this.view = view;
        }

        @Override
        public void onResourceReady(Drawable resource) {
            // Glide's cross-fade starts from the drawable the view already shows. This stub always
            // fades in from transparent, and it also fades a result that came from its file cache.
            if (transition != null && transition.getCrossFadeMillis() > 0) {
                TransitionDrawable fade = new TransitionDrawable(
                        new Drawable[]{new ColorDrawable(Color.TRANSPARENT), resource});
                fade.setCrossFadeEnabled(true);
                view.setImageDrawable(fade);
                fade.startTransition(transition.getCrossFadeMillis());
            } else {
                view.setImageDrawable(resource);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // Glide's ImageViewTarget sets the error drawable even when it is null, which clears
            // the view. This stub leaves the current picture, or the preview, in place.
            if (errorDrawable != null) {
                view.setImageDrawable(errorDrawable);
            }
        }
    }

    /** The file of a downloadOnly request. */
    private static class FileTarget implements FutureTarget<File> {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile File file;
        private volatile Exception error;
        private volatile boolean cancelled;

        @Override
        public void onResourceReady(File resource) {
            file = resource;
            done.countDown();
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            fail(new GlideException("Load failed"));
        }

        void fail(Exception e) {
            error = e;
            done.countDown();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (done.getCount() == 0) {
                return false;
            }
            // Unlike Glide, cancelling here only wakes the waiters: the download keeps running and
            // still writes its file.
            cancelled = true;
            done.countDown();
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public File get() throws InterruptedException, ExecutionException {
            // Glide's future throws IllegalArgumentException when get() is called on the main
            // thread before it is done. This stub blocks whatever thread calls it.
            done.await();
            return result();
        }

        @Override
        public File get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!done.await(timeout, unit)) {
                throw new TimeoutException();
            }
            return result();
        }

        private File result() throws ExecutionException {
            if (cancelled) {
                throw new java.util.concurrent.CancellationException();
            }
            if (error != null) {
                throw new ExecutionException(error);
            }
            return file;
        }
    }
}
