/*
 * Keeps decoded bitmaps in an LRU map keyed by string and bounded in bytes to an eighth of the
 * heap limit; null keys, and null bitmaps on put, are ignored.
 */
package cn.lorrolor.utils.imageutil;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存（LRU，按字节计，最多占用可用内存的 1/8）
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache;

    public MemoryCache() {
        // Example: a 256 MB heap limit gives a 32 MB cache; the min keeps the size within int
        // range.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are measured by their byte count so that the limit, like maxSize, is in
                // bytes and not in entry count.
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }
}
