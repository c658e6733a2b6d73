/*
 * Checks that start-up leaves the Application in both context holders and builds the configured
 * downloader and the app's own theme.
 */
package com.lanvavik.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welmero.ext.download.ApolloDownloader;

import themeengine.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheAppWithItsDownloaderAndTheme() {
        App app = (App) RuntimeEnvironment.getApplication();

        assertSame(app, AppConfig.context);
        assertSame(app, App.appContext);
        // Holds only because ThemeConfig names this downloader's class for reflective creation.
        assertTrue(app.bootstrap.downloader instanceof ApolloDownloader);
        assertEquals("Moonlight", app.bootstrap.theme.getTitle().toString());
    }
}
