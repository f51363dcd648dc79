/*
 * Stand-in for the image loader's DataSource (package cn.bumptech.xnglide.load), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.load;

/** Where a loaded image came from. */
public enum DataSource {
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE
}
