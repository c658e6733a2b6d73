package themeengine;

import com.lanvavik.theme.i_moonlight_c70dc88875.R;

/**
 * Read the TypedArray from ThemeAttrs.obtain with the R.styleable.ApusTheme_* indexes.
 */
public class ThemeStyleables {
    /** The attributes of the theme element, declared in res/values/attrs.xml. */
    public static final int[] attrs = R.styleable.ApusTheme;
}
