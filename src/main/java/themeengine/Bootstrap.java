/*
 * Holds the ThemeConfig that AppModules.init reads, so init must run before it.
 */
package themeengine;

public class Bootstrap {
    public static ThemeConfig config;

    public static void init(ThemeConfig config) {
        Bootstrap.config = config;
    }
}
