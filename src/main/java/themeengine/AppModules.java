/*
 * Builds the app's downloader and its own theme: init creates the downloader by reflection from
 * the class name in Bootstrap.config, then loads the theme from the app's own installed package.
 */
package themeengine;

import com.lanvavik.core.app.App;

/**
 * The program's parts, created by init() once App.appContext is set.
 */
public class AppModules {
    public final App app;
    public Downloader downloader;
    public ApkThemeLoader theme;

    public AppModules(App app) {
        this.app = app;
    }

    public void init() {
        try {
            downloader = (Downloader) Class.forName(Bootstrap.config.downloaderClass)
                    .getDeclaredConstructor().newInstance();
            theme = new ApkThemeLoader(new ThemeSource(0, AppConfig.packageName, null),
                    App.appContext, new ThemeOptions());
            theme.loadFromPackage();
        } catch (Exception e) {
            // Any failure, including a null Bootstrap.config or a ThemeException, ends start-up as
            // an IllegalStateException; the downloader may already be set when the theme fails.
            throw new IllegalStateException(e);
        }
    }
}
