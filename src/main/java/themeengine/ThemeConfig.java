package themeengine;

/**
 * Names what the engine creates for this app.
 */
public class ThemeConfig {
    /**
     * Renaming or moving the named downloader makes AppModules.init throw IllegalStateException.
     */
    public static final ThemeConfig config = new ThemeConfig();

    /** Created by name, which is what the downloader's @Keep is for. */
    public final String downloaderClass = "org.welmero.ext.download.ApolloDownloader";
}
