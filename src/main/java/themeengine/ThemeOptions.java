/*
 * Options given to every theme; the class holds no fields.
 */
package themeengine;

public class ThemeOptions {
}
