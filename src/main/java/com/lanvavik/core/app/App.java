/*
 * Sets up the theme engine when the process starts: attachBaseContext, which runs before onCreate,
 * passes fixed app values, the package name, label and icon to AppConfig and then starts Bootstrap
 * with ThemeConfig.config. onCreate publishes the static context and then initialises the
 * AppModules built for this instance.
 */
package com.lanvavik.core.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.lanvavik.theme.i_moonlight_c70dc88875.R;

import themeengine.AppConfig;
import themeengine.AppModules;
import themeengine.Bootstrap;
import themeengine.ThemeConfig;

public class App extends Application {
    @SuppressLint("StaticFieldLeak")
    public static volatile Context appContext;
    public final AppModules bootstrap = new AppModules(this);

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        AppConfig.init(this,
                667,
                "667.0.1001",
                true,
                getPackageName(),
                R.string.app_label,
                R.drawable.ic_app_icon);
        Bootstrap.init(ThemeConfig.config);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before bootstrap.init(), so code run from it can already read appContext.
        appContext = this;

        bootstrap.init();
    }
}
