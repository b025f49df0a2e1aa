/*
 * Loads fonts from the app's assets under fonts/ and caches each Typeface by name in one static
 * map shared by all callers. Every lookup and insert happens under a lock on that map, so two
 * callers cannot load the same font at once.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.collection.SimpleArrayMap;

public abstract class TypefaceCache {
    private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<>();

    public static Typeface getTypeface(Context context, String typefaceName) {
        Typeface tf = null;
        synchronized (cache) {
            if (cache.containsKey(typefaceName)) {
                tf = cache.get(typefaceName);
            } else {
                // A failed load is not cached, so a missing font is retried on every call and
                // returns null each time.
                try {
                    AssetManager assetManager = context.getAssets();
                    // The name is appended to the folder, so for example "Title.ttf" is read from
                    // fonts/Title.ttf.
                    tf = Typeface.createFromAsset(assetManager, String.format("fonts/%s", typefaceName));
                    cache.put(typefaceName, tf);
                }
                catch(RuntimeException e) {
                    // missing or unreadable font asset
                    tf = null;
                }
            }
            return tf;
        }
    }
}
