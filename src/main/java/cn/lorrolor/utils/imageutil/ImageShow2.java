/*
 * Loads images into ImageViews, and GIFs into WebViews, from a memory cache, a local file or the
 * network, decoding them at a reduced size on a background thread pool. A DisplayImage call first
 * runs setImageFromCache, which records the view-to-url mapping and shows the placeholder; on a
 * miss, queuePhoto wraps the request in a PhotoToLoad and runs a PhotosLoader on the pool. While a
 * url is downloading, later tasks for it only add their view to the waiting set in _downUrlViewMap
 * and end; both maps are guarded by a lock on PhotosLoader.class. ImageDisplayer then runs on the
 * main thread and gives the bitmap, or the failure drawable, to each waiting view still mapped to
 * that url.
 */
package cn.lorrolor.utils.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.common.XNThemeManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageShow2 {

    /**
     * 图片为表情 xxx 1
     */
    public static final int IMAGE_ICON = 1;
    /**
     * 图片为小图(压缩图) xxx 2
     */
    public static final int IMAGE_THUMB = 2;
    /**
     * 图片为大图 xxx 3
     */
    public static final int IMAGE_BIG = 3;
    /**
     * 图片为通用图片 xxx 4
     */
    public static final int IMAGE_NORMAL = 4;
    /**
     * 图片为GIF 5
     */
    public static final int IMAGE_GIF = 5;
    /**
     * 头像置灰 6
     */
    public static final int IMAGE_APP_ICON_GRAY = 6;
    /**
     * 头像 7
     */
    public static final int IMAGE_APP_ICON = 7;
    /**
     * 照片墙
     */
    public static final int IMAGE_PHOTO = 8;
    /**
     * 连接超时
     */
    private static final int TIME_OUT_CONNECT = 5 * 1000;
    /**
     * 读取超时
     */
    private static final int TIME_OUT_LOAD = 30 * 1000;
    /**
     * Cached pool, so threads are created on demand; each comes from DefaultThreadFactory with
     * priority 6 and is never a daemon.
     */
    Executor _executorService;
    private static ImageShow2 loader;

    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls build
     * only one, and the context passed on later calls is not used.
     */
    public static synchronized ImageShow2 getInstance(Context context) {
        if (loader == null) {
            loader = new ImageShow2(context);
        }
        return loader;
    }

    /**
     * Application context is kept, so the long-lived instance does not hold on to the caller's
     * context.
     */
    private Context _context;
    /**
     * Only assigned inside getBitmap, and only for IMAGE_NORMAL requests.
     */
    private ImageCache _fileCache;
    /**
     * Latest url requested for each view; weak keys let views be collected, and loaders and
     * ImageDisplayer compare against it to drop results a view no longer wants.
     */
    private Map<ImageView, String> _imageViewsMap = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    // 图片在内存中的缓存
    MemoryCache _memoryCache = new MemoryCache();
    /**
     * Screen width in pixels, passed as both the target width and the target height for decoding.
     */
    private int _defaultWidth;
    private boolean wifiLoader = true;// 是否wifi下加载
    /**
     * Urls with a download in progress; read and changed only under the PhotosLoader.class lock.
     */
    private HashSet<String> _downUrlMap;
    /**
     * Url to the views waiting for that download; ImageDisplayer removes the entry after
     * delivering to them.
     */
    private HashMap<String, HashSet<ImageView>> _downUrlViewMap;
    /**
     * One handler shared by all requests; each public DisplayImage call replaces it, so the latest
     * caller's handler receives message 100 for every load still in flight.
     */
    private Handler imagereadyhandler;
    /**
     * While true, cache lookups for most types show the placeholder and report success, so nothing
     * is queued.
     */
    private boolean isScroll = false;// 是否滚动

    private ImageShow2(Context context) {

        this._context = context.getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this._defaultWidth = dm.widthPixels / 1;
        // 线程池
        this._executorService = Executors.newCachedThreadPool(
                new DefaultThreadFactory(6, "lorrolor-imload"));
        this._downUrlMap = new HashSet<>();
        this._downUrlViewMap = new HashMap<>();
    }

    /**
     * 设置是否在wifi下下载
     */
    public void setWifiLoader(boolean wifiLoader) {
        // When false, cache misses are never queued, so the view keeps whatever the cache step
        // set.
        this.wifiLoader = wifiLoader;
    }

    /**
     * 设置是否滚动
     */
    public void setScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    /**
     * 请求显示图片
     *
     * @param imagetype
     * @param localdir
     * @param url
     * @param imageView
     */
    public void DisplayImage(int imagetype, String localdir, String url,
                             ImageView imageView, WebView webView, int defaultResult,
                             int failImage, Handler imagereadyhandler) {
        // A blank url falls back to localdir, which then also serves as the memory-cache key.
        if (url == null || url.trim().length() == 0) {
            url = localdir;
        }
        this.imagereadyhandler = imagereadyhandler;
        // This overload always asks for compression.
        DisplayImage(localdir, url, imageView, webView, defaultResult,
                this._defaultWidth, failImage, imagetype, true);
    }

    /**
     * 请求显示图片
     *
     * @param imagetype
     * @param localdir
     * @param url
     * @param imageView
     * @param webView
     * @param defaultResult
     * @param failImage
     * @param isCompress
     * @param imagereadyhandler
     */
    public void DisplayImage(int imagetype, String localdir, String url,
                             ImageView imageView, WebView webView, int defaultResult,
                             int failImage, boolean isCompress, Handler imagereadyhandler) {
        if (url == null || url.trim().length() == 0) {
            url = localdir;
        }
        this.imagereadyhandler = imagereadyhandler;
        DisplayImage(localdir, url, imageView, webView, defaultResult,
                this._defaultWidth, failImage, imagetype, isCompress);
    }

    /**
     * requiredSize is used for both the target width and the target height.
     */
    private void DisplayImage(String localdir, String url,
                              ImageView imageView, WebView webView, int defaultResult,
                              int requiredSize, int failImage, int imagetype, boolean isCompress) {
        // 从缓存中取出对应的图片
        // 缓存里没有对应的图片，则要去服务器去匹配
        // 首先在缓存(各级)中查找
        boolean iscontain = setImageFromCache(localdir, url, imageView,
                defaultResult, imagetype);
        // 没有必要执行后面的东西 返回
        if (iscontain) {
            return;
        }
        if (wifiLoader) {
            queuePhoto(localdir, url, imageView, webView, requiredSize,
                    failImage, imagetype, isCompress);// 创建图片下载任务
        }
    }

    /**
     * Returns true when the view's image is settled without a load. GIF: false and no mapping
     * recorded; "localresid": the resource is shown as the final image; IMAGE_BIG and
     * IMAGE_APP_ICON: false, so they always load and skip the memory cache; scrolling: placeholder
     * and true; otherwise placeholder, then a memory-cache hit returns true.
     */
    private boolean setImageFromCache(String localdir, String url,
                                      ImageView imageView, int defaultResult, int imagetype) {
        Bitmap bmp = null;
        if (imagetype == IMAGE_GIF) {
            return false;
        }
        if (localdir != null && localdir.equals("localresid")) {
            imageView.setImageResource(defaultResult);
            return true;
        }
        // 将此ImageView与url建立映射
        this._imageViewsMap.put(imageView, url);
        if (imagetype == IMAGE_BIG || imagetype == IMAGE_APP_ICON) {
            return false;
        }
        // 滚动状态，直接显示默认图片
        if (isScroll) {
            imageView.setImageResource(defaultResult);
            return true;
        }
        if (imageView == null) {
            return false;
        }
        // Placeholder first, so a recycled view does not keep showing its previous image during
        // the lookup or load.
        imageView.setImageResource(defaultResult);
        // 首先在内存缓存中查找
        bmp = this._memoryCache.get(url);
        if (bmp != null) {
            // Graying is applied to a copy at display time; the cache keeps the colour bitmap.
            if (imagetype == IMAGE_APP_ICON_GRAY)
                bmp = getGrayBitmap(bmp);
            imageView.setImageBitmap(bmp);
            return true;
        }
        return false;
    }

    /**
     * 读取灰色图片
     *
     * @param bmSrc
     * @return
     */
    private Bitmap getGrayBitmap(Bitmap bmSrc) {
        // Draws the source through a zero-saturation colour matrix onto a new bitmap of the same
        // size; the source is left unchanged.
        final int height = bmSrc.getHeight();
        final int width = bmSrc.getWidth();

        // ARGB_4444 keeps an alpha channel at 4 bits per channel.
        Bitmap bmpGray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmpGray);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(bmSrc, 0, 0, paint);

        return bmpGray;
    }

    private void queuePhoto(String localdir, String url, ImageView imageView,
                            WebView webView, int requiredSize, int failImage, int imagetype, boolean isCompress) {
        // One task per request; duplicate requests for a url are merged inside the task, not here.
        PhotoToLoad p = new PhotoToLoad(localdir, url, imageView, webView,
                requiredSize, failImage, isCompress);
        this._executorService.execute(new PhotosLoader(p, imagetype));
    }

    /**
     * True when the view's mapping is missing or names another url, so a newer request has
     * replaced this one; e.g. a view asked for A, then B: the task for A sees B and stops.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = this._imageViewsMap.get(photoToLoad.imageView);
        if ((tag == null) || (!(tag.equals(photoToLoad.url)))) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the pool: deduplicates by url, loads and decodes, caches, then posts an
     * ImageDisplayer to the main thread.
     */
    public class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        int imagetype;

        PhotosLoader(PhotoToLoad photoToLoad, int imagetype) {
            this.photoToLoad = photoToLoad;
            this.imagetype = imagetype;
        }

        @Override
        public void run() {
            // GIFs skip the reuse and dedup checks; the file is fetched to localdir and its path
            // handed to the WebView.
            if (imagetype == IMAGE_GIF) {
                String giflocaldir = loadGIF(photoToLoad.localdir,
                        photoToLoad.url);
                ImageDisplayer bd = new ImageDisplayer(null, photoToLoad,
                        giflocaldir, imagetype);
                loadImg(bd);
                return;
            }
            // Stale requests end before joining the waiting set.
            if (imageViewReused(photoToLoad)) {
                return;
            }
            // ImageDisplayer takes the same lock, since these plain HashMap and HashSet objects
            // are shared by pool threads and the main thread.
            synchronized (PhotosLoader.class) {
                if (_downUrlViewMap.get(photoToLoad.url) == null) {
                    HashSet<ImageView> _downUrls = new HashSet<>();
                    _downUrls.add(photoToLoad.imageView);
                    _downUrlViewMap.put(photoToLoad.url, _downUrls);
                } else {
                    HashSet<ImageView> _downUrls = _downUrlViewMap.get(photoToLoad.url);
                    _downUrls.add(photoToLoad.imageView);
                }
                // Another task is already downloading this url; this view joins its waiting set
                // and that task's ImageDisplayer serves it.
                if (_downUrlMap.contains(photoToLoad.url)) {
                    return;
                } else {
                    _downUrlMap.add(photoToLoad.url);
                }
            }
            Bitmap bmp = getBitmap(photoToLoad.localdir, photoToLoad.url,
                    photoToLoad.requiredSize, photoToLoad.requiredSize, imagetype, photoToLoad.isCompress);
            //如果是照片墙图片转正方形
            if (imagetype == IMAGE_PHOTO && bmp != null) {
                // Crops to the view's current width and height.
                bmp = BitmapUtil.centerCrop(bmp, photoToLoad.imageView.getWidth(), photoToLoad.imageView.getHeight());
            }
            synchronized (PhotosLoader.class) {
                // Released once decoding is done, so a later request for the url can start a new
                // download.
                _downUrlMap.remove(photoToLoad.url);
            }
            if (bmp != null) {
                // IMAGE_BIG results are never put in the memory cache.
                if (imagetype != IMAGE_BIG) {
                    _memoryCache.put(photoToLoad.url, bmp);
                    // When url and localdir differ, an entry stored under the localdir key, as a
                    // url-less request would make, is dropped so the image stays under one key.
                    if (!photoToLoad.url.equals(photoToLoad.localdir)
                            && _memoryCache.get(photoToLoad.localdir) != null) {
                        _memoryCache.remove(photoToLoad.localdir);
                    }
                }
                // Graying after caching keeps the colour version in the cache.
                if (imagetype == IMAGE_APP_ICON_GRAY) {
                    bmp = getGrayBitmap(bmp);
                }
            }

            // A null bitmap makes ImageDisplayer show failImage instead.
            ImageDisplayer bd = new ImageDisplayer(bmp, photoToLoad, null,
                    imagetype);
            loadImg(bd);
        }

        /**
         * 加载图片
         *
         * @param bd
         */
        private void loadImg(ImageDisplayer bd) {
            // Attached views post through their own queue; otherwise the main-looper Handler is
            // used, so the result is still delivered when the view is not attached, and GIF
            // results without a view are posted too.
            if (photoToLoad.imageView != null || imagetype == IMAGE_GIF) {
                // 未附加到窗口时通过主线程Handler投递
                if (photoToLoad.imageView != null
                        && ViewCompat.isAttachedToWindow(photoToLoad.imageView))
                    photoToLoad.imageView.post(bd);
                else {
                    new Handler(Looper.getMainLooper()).post(bd);
                }
            }

        }
    }

    /**
     * Runs on the main thread and applies a finished load to its views or its WebView.
     */
    class ImageDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        String giflocaldir;
        int imagetype;

        public ImageDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad,
                              String giflocaldir, int imagetype) {
            this.bitmap = bitmap;
            this.photoToLoad = photoToLoad;
            this.giflocaldir = giflocaldir;
            this.imagetype = imagetype;
        }

        public void run() {
            if (imagetype == IMAGE_GIF) {
                if (photoToLoad.webView != null && giflocaldir != null) {
                    String _data = "" + "file://" + giflocaldir;
                    // The WebView loads the downloaded GIF from a file URL.
                    photoToLoad.webView.loadUrl(_data);
                }
            } else {
                synchronized (PhotosLoader.class) {
                    HashSet<ImageView> _downUrls = _downUrlViewMap.get(photoToLoad.url);
                    if (_downUrls != null) {
                        for (ImageView imageView : _downUrls) {
                            // Sent once per waiting view, including views skipped below.
                            if (imagereadyhandler != null) {
                                imagereadyhandler.sendEmptyMessage(100);
                            }
                            // Each waiting view is checked on its own; a view now mapped to
                            // another url is skipped.
                            String tag = _imageViewsMap.get(imageView);
                            if (tag == null || !tag.equals(photoToLoad.url)) {
                                continue;
                            }
                            // A null bitmap means the load failed; failImage is resolved through
                            // XNThemeManager.
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                            else {
                                Drawable drawable = XNThemeManager
                                        .getDrawable(photoToLoad.failImage);
                                imageView.setImageDrawable(drawable);
                            }
                        }
                        // Removing the entry lets the next download of this url start a new
                        // waiting set.
                        _downUrlViewMap.remove(photoToLoad.url);
                    }
                }
            }
        }
    }

    /**
     * gif图片加载处理
     *
     * @param localdir
     * @param url
     * @return 返回加载到本地的gif图片地址
     */
    private String loadGIF(String localdir, String url) {
        // Reuses the file at localdir if it exists, otherwise downloads url into it; returns its
        // absolute path, or null on failure.
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;
        String giflocaldir = null;
        File file = null;
        try {
            file = new File(localdir);
            if (file.exists()) {
                giflocaldir = file.getAbsolutePath();
            } else {
                // Non-ASCII characters are percent-encoded before the URL is built.
                url = toURLEncoded(url);
                URL url1 = new URL(url);
                conn = (HttpURLConnection) url1.openConnection();
                conn.setConnectTimeout(TIME_OUT_CONNECT);
                conn.setReadTimeout(TIME_OUT_LOAD);
                conn.setInstanceFollowRedirects(true);
                conn.setDoInput(true);
                // Any status but 200 leaves the file absent and no path is returned.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    // Writes to the localdir path itself, so later calls find the file and skip
                    // the download.
                    os = new FileOutputStream(file);
                    byte[] b = new byte[1024];
                    int len = 0;
                    while ((len = is.read(b)) != -1) {
                        os.write(b, 0, len);
                    }
                    is.close();
                    os.close();
                    giflocaldir = file.getAbsolutePath();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // On failure the partial file is deleted only if the output stream had been opened.
            giflocaldir = null;
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
                file.delete();
            }
        }
        return giflocaldir;
    }

    /**
     * Picks the target file (from ImageCache by url for IMAGE_NORMAL, otherwise the localdir path
     * with its directory created), decodes it if usable, and otherwise downloads into it through
     * NHttpUitls and decodes the result.
     */
    private Bitmap getBitmap(String localdir, String url, int width,
                             int height, int imagetype, boolean isCompress) {
        Bitmap bitmap = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            File file = null;
            if (imagetype == IMAGE_NORMAL) {
                _fileCache = new ImageCache(_context);
                file = _fileCache.getFile(url);
            } else {
                // Splits at the last slash: "/sdcard/a/b.jpg" gives dir "/sdcard/a/" and filename
                // "b.jpg"; with no slash, dir is empty and filename is all of localdir.
                int position = localdir.lastIndexOf("/");
                String dir = localdir.substring(0, position + 1);
                String filename = localdir.substring(position + 1);
                file = getFilePath(dir, filename);
            }
            // 是照片墙图片而且本地已经有了，直接以file方式加载
            if (imagetype == IMAGE_PHOTO && file != null && file.exists()) {
                // For IMAGE_PHOTO an existing local file is final, even if decoding it gives null;
                // no download is tried.
                bitmap = decodeFile(file, isCompress, width, height, imagetype);
                return bitmap;
            }
            // 图片存在直接加载
            if (file.length() > 0) {
                // length() is 0 for a missing file, so both missing and empty files go to
                // download; a file that fails to decode also falls through and is downloaded over.
                bitmap = decodeFile(file, isCompress, width, height, imagetype);
                // 本地图片文件损坏，下载网络图片
                if (bitmap != null) {
                    return bitmap;
                }
            }
            // Only http and https urls are fetched; anything else returns the null bitmap.
            if (!URLUtil.isNetworkUrl(url))
                return bitmap;
            url = toURLEncoded(url);
            // file becomes whatever doGetFile returns; a null result leaves bitmap null.
            file = NHttpUitls.getInstance().doGetFile(url, file);
            if (file != null) {
                NLogger.t("图片").i("图片下载成功,path: %s", file.getAbsolutePath());
                bitmap = decodeFile(file, isCompress, width, height, imagetype);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;

    }

    /**
     * Percent-encodes, as UTF-8, each character whose default-charset encoding takes more than one
     * byte; ASCII such as "/", ":" and "?" is kept, so the URL's structure survives.
     */
    private String toURLEncoded(String paramString) {
        if (paramString != null) {
            try {
                for (int i = 0; i < paramString.length(); i++) {
                    if (("" + paramString.charAt(i)).getBytes().length > 1) {
                        String str2 = paramString.substring(i, i + 1);
                        String str1 = URLEncoder.encode(str2, "UTF-8");
                        // replace swaps every occurrence of that character at once, and the
                        // inserted "%" text is ASCII, so later positions skip it.
                        paramString = paramString.replace(str2, str1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return paramString;
    }

    /**
     * Creates the directory if needed and joins the name by plain concatenation, so directory must
     * end with a separator.
     */
    private File getFilePath(String directory, String name) {
        File file = null;
        try {
            file = new File(directory);
            if (!file.exists())
                file.mkdirs();
            file = new File(directory + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Names threads prefix, pool number, "-thread-", thread number, e.g.
     * "lorrolor-imload1-thread-1"; threads are non-daemon with the given priority.
     */
    private static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Static, so each factory instance gets its own pool number.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup _group;
        private final AtomicInteger _threadNumber = new AtomicInteger(1);
        private final String _namePrefix;
        private final int _threadPriority;

        DefaultThreadFactory(int threadPriority, String threadNamePrefix) {
            _threadPriority = threadPriority;
            SecurityManager s = System.getSecurityManager();
            _group = s != null ? s.getThreadGroup() : Thread.currentThread()
                    .getThreadGroup();
            _namePrefix = threadNamePrefix + poolNumber.getAndIncrement()
                    + "-thread-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(_group, r, _namePrefix
                    + _threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            // Priority 6 is one above Thread.NORM_PRIORITY.
            t.setPriority(_threadPriority);
            return t;
        }
    }

    /**
     * Carries one request's inputs from DisplayImage to the loader and displayer.
     */
    private class PhotoToLoad {
        public String localdir;
        public String url;
        public ImageView imageView;
        public WebView webView;
        private int requiredSize;
        public int failImage;
        public boolean isCompress = true;

        public PhotoToLoad(String localdir, String url, ImageView imageView,
                           WebView webView, int requiredSize, int failImage, boolean isCompress) {
            this.localdir = localdir;
            this.url = url;
            this.imageView = imageView;
            this.webView = webView;
            this.requiredSize = requiredSize;
            this.failImage = failImage;
            this.isCompress = isCompress;
        }
    }

    /**
     * 压缩图片
     *
     * @param bmpSource
     * @return
     */
    public static Bitmap compressImage(Bitmap bmpSource) {
        // The first encode is at quality 100; the source bitmap is never modified.
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        bmpSource.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
        int j = 90;
        // Re-encodes at quality 90, 80, 70 and so on until the JPEG is at most 100 KB; it stops
        // after quality 0 even if the result is still larger.
        while (localByteArrayOutputStream.toByteArray().length / 1024 > 100 && j >= 0) // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        {
            localByteArrayOutputStream.reset();// 重置baos即清空baos
            bmpSource.compress(Bitmap.CompressFormat.JPEG, j, localByteArrayOutputStream);// 这里压缩options%，把压缩后的数据存放到baos中
            j -= 10;
        }
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
                localByteArrayOutputStream.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // Decodes the final JPEG bytes into a new bitmap.
        Bitmap localBitmap = BitmapFactory.decodeStream(
                localByteArrayInputStream, null, null);// 把ByteArrayInputStream数据生成图片
        return localBitmap;
    }

    //解析缩放图片
    public static Bitmap decodeFile(File f, boolean isCompress, int width,
                                    int height, int imagetype) {
        // Two passes: a bounds-only decode reads the size, then a real decode uses the chosen
        // inSampleSize, and the result is rotated to the photo's recorded orientation.
        Bitmap b = null;
        try {
            // 此配置设定了只测量图片大小，而不做decode操作
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            o.inPurgeable = true;
            o.inInputShareable = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            // Sample choice: height more than 1.2 times the target gives 2, e.g. target 1080 and
            // image 1500 tall (1500 > 1296); else compression with a side over 1000 divides the
            // longer side by 500; else BitmapUtil.calculateInSampleSize decides.
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // 生成需要的大小的bitmap
            if (o.outHeight > height * 1.2) {
                opts.inSampleSize = 2;
                opts.outHeight = height;
                opts.outWidth = o.outWidth;
            } else {
                // 图片压缩处理
                if (isCompress && (o.outWidth > 1000 || o.outHeight > 1000)) {
                    // Integer division: 3000x2000 gives 6, 1200x900 gives 2.
                    opts.inSampleSize = Math.max(o.outHeight, o.outWidth) / 500;// 缩放比
                } else {
                    opts.inSampleSize = BitmapUtil.calculateInSampleSize(o,
                            width, height);
                }
            }
            try {
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inJustDecodeBounds = false;
                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null,
                        opts);// 这一步容易引发内存溢出
            } catch (OutOfMemoryError e) {
                fis.close();
                // One retry after an OutOfMemoryError, with ten times the sample size, e.g. 2
                // becomes 20.
                opts.inSampleSize = opts.inSampleSize * 10;
                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null,
                        opts);// 这一步容易引发内存溢出
            }
            fis.close();

            // 照片旋转
            int degree = BitmapUtil.readPictureDegree(f.getAbsolutePath());
            if (degree != 0) {
                b = BitmapUtil.rotaingBitmap(b, degree);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception makes the result null.
            b = null;
        }
        return b;
    }

    // 释放资源
    public static void destoryInstance() {
        // Drops the static reference; the next getInstance builds a new loader with empty caches
        // and maps.
        if (loader != null) {
            loader = null;
        }
    }

    /**
     * 释放消息
     */
    public void destoryHandler() {
        // Removes pending message 100 and clears the handler, so no messages are sent until the
        // next DisplayImage call sets one.
        if (imagereadyhandler != null) {
            imagereadyhandler.removeMessages(100);
        }
        imagereadyhandler = null;
    }
}
