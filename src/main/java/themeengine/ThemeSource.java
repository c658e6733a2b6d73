package themeengine;

import android.net.Uri;

/**
 * Where a theme comes from: sourceType 0 is an installed package, 1 a URI.
 */
public class ThemeSource {
    /**
     * Callers pass a null uri for type 0 and a null packageName for type 1.
     */
    public final int sourceType;
    public final String packageName;
    public final Uri uri;

    public ThemeSource(int sourceType, String packageName, Uri uri) {
        this.sourceType = sourceType;
        this.packageName = packageName;
        this.uri = uri;
    }
}
