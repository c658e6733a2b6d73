/*
 * Checked theme-loading failure, also thrown for unsupported URIs and use after release.
 */
package themeengine;

public class ThemeException extends Exception {
    public ThemeException() {
    }

    public ThemeException(String message) {
        super(message);
    }

    public ThemeException(Throwable cause) {
        super(cause);
    }
}
