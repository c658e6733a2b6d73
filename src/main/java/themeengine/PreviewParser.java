/*
 * Visitor for ThemeAttrs.walk that turns each visited element into a theme preview bound to the
 * loader, appending in document order to the shared list.
 */
package themeengine;

import android.content.res.XmlResourceParser;

import java.util.List;

/**
 * Adds a preview for each &lt;pic android:src="@drawable/..."/&gt; of the theme.
 */
public class PreviewParser implements ThemeAttrs.Visitor {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public final ApkThemeLoader loader;
    public final List<BaseTheme.BaseThemeItem> previews;

    public PreviewParser(ApkThemeLoader loader, List<BaseTheme.BaseThemeItem> previews) {
        this.loader = loader;
        this.previews = previews;
    }

    @Override
    public void visit(String path, XmlResourceParser parser) {
        ApkThemeLoader.ThemeIconProvider preview = loader.new ThemeIconProvider();
        // Reads android:src as a resource id, or 0 when it is absent or not a reference.
        preview.iconResId = parser.getAttributeResourceValue(ANDROID_NS, "src", 0);
        previews.add(preview);
    }
}
