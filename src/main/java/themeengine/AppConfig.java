/*
 * Holds the app's identity and build settings in static fields, which init fills and any code
 * reads afterwards; until init runs, each field keeps its default of null, 0 or false.
 */
package themeengine;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The app's settings, handed over by App.attachBaseContext before anything else runs.
 */
public class AppConfig {
    /**
     * Keeps the Context passed to init; the start-up test finds it is the Application itself,
     * which lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static int versionCode;
    public static String versionName;
    public static boolean debug;
    public static String packageName;
    public static int labelResId;
    public static int iconResId;

    public static void init(Context context, int versionCode, String versionName, boolean debug,
                            String packageName, int labelResId, int iconResId) {
        AppConfig.context = context;
        AppConfig.versionCode = versionCode;
        AppConfig.versionName = versionName;
        AppConfig.debug = debug;
        AppConfig.packageName = packageName;
        AppConfig.labelResId = labelResId;
        AppConfig.iconResId = iconResId;
    }
}
