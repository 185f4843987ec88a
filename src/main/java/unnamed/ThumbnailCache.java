/*
 * Keeps one lazily created, shared LRU map from file path to Bitmap, with sizes measured in
 * kilobytes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's memory cache of thumbnails, keyed by file path and bounded to an eighth of the memory
 * the app may use.
 */
public class ThumbnailCache {

    private static ThumbnailCache instance;
    private final LruCache<String, Bitmap> cache;

    private ThumbnailCache() {
        // For example, a maximum heap of 256 MB is 262144 KB, and one eighth of that gives room
        // for 32768 KB of bitmaps.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry counts its bitmap's bytes in whole kilobytes, the same unit as maxKb.
                // A bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot create two
     * caches.
     */
    public static synchronized ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    /**
     * The cached bitmap, or null when none is or it was recycled.
     */
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = cache.get(key);
        return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
