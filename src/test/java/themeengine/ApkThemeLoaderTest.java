/*
 * Tests the APK theme loader on the app's own theme. It covers reading title, version, size range
 * and previews, loading from a file or an asset URI, and noticing stale files. It also checks the
 * defaults given after release and the MD5 hex helpers.
 */
package themeengine;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lanvavik.core.app.App;
import com.lanvavik.theme.i_moonlight_c70dc88875.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkThemeLoaderTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * sourceType 1 reads the theme from the URI instead of an installed package.
     */
    private ApkThemeLoader load(Uri uri) throws ThemeException {
        ApkThemeLoader theme = new ApkThemeLoader(new ThemeSource(1, null, uri), app, new ThemeOptions());
        theme.loadFromPackage();
        return theme;
    }

    /** A theme APK on disk: a copy of the app's own. */
    private File themeApk() throws Exception {
        File apk = new File(app.getCacheDir(), "theme.apk");
        // A copy of the installed APK carries the same Moonlight theme resources; REPLACE_EXISTING
        // lets each call overwrite the last copy.
        Files.copy(new File(app.getApplicationInfo().sourceDir).toPath(), apk.toPath(), REPLACE_EXISTING);
        return apk;
    }

    @Test
    public void readsTheAppsOwnTheme() {
        ApkThemeLoader theme = app.bootstrap.theme;

        assertEquals("Moonlight", theme.getTitle().toString());
        assertEquals(3, theme.getVersion());
        assertArrayEquals(new int[]{2, 5}, theme.getSizeRange());
        List<BaseTheme.BaseThemeItem> previews = theme.getPreviews();
        // The two previews keep document order and resolve their icons from resource ids.
        assertEquals(2, previews.size());
        assertEquals(R.drawable.preview_1, previews.get(0).iconResId);
        assertEquals(R.drawable.preview_2, previews.get(1).iconResId);
        assertNotNull(previews.get(1).getIcon());
        assertTrue(theme.isUpToDate());
    }

    @Test
    public void loadsAFileAndGoesStaleWhenItChanges() throws Exception {
        File apk = themeApk();
        ApkThemeLoader theme = load(Uri.fromFile(apk));

        assertEquals("Moonlight", theme.getTitle().toString());
        assertTrue(theme.isUpToDate());
        // Setting the file's time a minute earlier makes the theme stale, and so does deleting the
        // file.
        assertTrue(apk.setLastModified(apk.lastModified() - 60_000));
        assertFalse(theme.isUpToDate());
        assertTrue(apk.delete());
        assertFalse(theme.isUpToDate());
    }

    @Test
    public void copiesAnAssetAndKeepsAnEqualCopy() throws Exception {
        Uri uri = Uri.parse("file:///android_asset/themes/theme.apk");
        ApkThemeLoader theme = load(uri);

        // The copy's name is the asset path with slashes replaced by underscores plus .apk, so
        // /android_asset/themes/theme.apk becomes _android_asset_themes_theme.apk.apk under
        // files/themes.
        File copy = new File(app.getFilesDir(), "themes/_android_asset_themes_theme.apk.apk");
        assertEquals(copy, theme.themeFile);
        assertEquals(3, theme.getVersion());

        // As in a new process: the copy is compared with the asset and, being equal, kept.
        ApkThemeLoader.loadedUris.clear();
        // A marked time that survives the reload shows that the loader compared and kept the copy
        // instead of writing it again.
        assertTrue(copy.setLastModified(1_000_000));
        load(uri);
        assertEquals(1_000_000, copy.lastModified());
    }

    @Test
    public void refusesOtherSchemesAndMissingAssets() {
        // A content URI is refused and a missing asset fails, both as ThemeException.
        assertThrows(ThemeException.class, () -> load(Uri.parse("content://themes/theme.apk")));
        assertThrows(ThemeException.class, () -> load(Uri.parse("file:///android_asset/none.apk")));
    }

    @Test
    public void givesDefaultsAfterRelease() throws Exception {
        ApkThemeLoader theme = load(Uri.fromFile(themeApk()));
        List<BaseTheme.BaseThemeItem> previews = theme.getPreviews();

        theme.release();

        // After release, resource access throws while the getters fall back: null title, version
        // 1, size range 1 to -1, and no previews.
        assertThrows(ThemeException.class, theme::requireResources);
        assertThrows(ThemeException.class, () -> theme.getXmlParser("apus_theme"));
        assertNull(theme.getTitle());
        assertEquals(1, theme.getVersion());
        assertArrayEquals(new int[]{1, -1}, theme.getSizeRange());
        assertTrue(theme.getPreviews().isEmpty());
        // A preview taken before release loses its icon as well.
        assertNull(previews.get(0).getIcon());
    }

    @Test
    public void hashesFilesAsHex() throws Exception {
        File file = new File(app.getCacheDir(), "abc");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        // The digest is 32 lowercase hex digits, and a missing file gives null; toHex writes two
        // digits per byte, so -1 gives ff and 10 gives 0a.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ApkThemeLoader.md5OfFile(file));
        assertNull(ApkThemeLoader.md5OfFile(new File(app.getCacheDir(), "none")));
        assertEquals("ff0a", ApkThemeLoader.toHex(new byte[]{-1, 10}));
    }
}
