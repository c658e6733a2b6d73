/*
 * Base of a loaded theme: keeps where it came from, the context it reads with and its options, and
 * leaves version, title, previews, freshness and release to subclasses.
 */
package themeengine;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class BaseTheme {
    public final ThemeSource source;
    public final Context context;
    public final ThemeOptions options;

    public BaseTheme(ThemeSource source, Context context, ThemeOptions options) {
        this.source = source;
        this.context = context;
        this.options = options;
    }

    public abstract boolean isUpToDate();

    public abstract int getVersion();

    public abstract CharSequence getTitle();

    public abstract List<BaseThemeItem> getPreviews();

    public abstract void release();

    /**
     * A preview entry holding either a ready Drawable or a resource id; this base getIcon returns
     * only the icon field and never resolves iconResId.
     */
    public static class BaseThemeItem {
        public Drawable icon;
        public int iconResId;

        public Drawable getIcon() {
            return icon;
        }
    }
}
